/*
 * Lets the signed-in user edit their own profile: it loads the user record with their avatar and
 * banner, then sends each change to the server. Name, email, bio and password are edited in
 * dialogs whose input is checked and sent as a multipart request. Avatar and banner images go
 * through an external picker and a crop activity before upload. userId and authToken come from
 * newInstance and survive recreation through the saved state, and user is filled by the profile
 * request. pickAndCropBundle carries the upload target from the picker result to the crop result.
 * A successful change updates the matching device account and leaves the screen.
 */
package io.utk.ui.features.user;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.android.R;
import io.utk.authentication.AuthHelper;
import io.utk.common.Toast;
import io.utk.content.GetContent;
import io.utk.content.GetContentListener;
import io.utk.ui.features.user.model.User;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.API;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.PreferenceUtils;
import io.utk.util.ProgressDialogUtils;
import io.utk.util.RemoveAgeFromString;
import io.utk.util.ViewUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.me.lewisdeane.ldialogs.CustomDialog;

/**
 * Listens for every click on its own views and sends each one to the image picker or to a text
 * dialog by view id.
 */
public class EditAccountFragment extends BaseFragment implements View.OnClickListener {

    //region member variables
    private long userId;
    /**
     * Sent as the "token" multipart parameter with every update; when empty, loadUserDetails shows
     * an error and makes no request.
     */
    private String authToken;
    /**
     * Null until the profile request returns a User or a saved copy is restored; the dialogs, the
     * validators and the account matching all read its current values.
     */
    private User user;

    private FloatingActionButton fabAvatar;
    private ImageView ivAvatar, ivBanner;
    private Button btnName, btnEmail, btnBio, btnChangePassword;

    /**
     * Written by showImageCropper and read and cleared by handleCroppedImage; it is not written to
     * the saved state, so it only lives in this instance.
     */
    private Bundle pickAndCropBundle;
    //endregion

    //region Constructor methods
    public static EditAccountFragment newInstance(long userId, String authToken) {
        // The fields are set directly rather than through an arguments bundle, which is why
        // onSaveInstanceState and onCreate keep them across recreation themselves.
        EditAccountFragment fragment = new EditAccountFragment();
        fragment.userId = userId;
        fragment.authToken = authToken;
        return fragment;
    }
    //endregion

    //region BaseFragment overridden methods
    @Override
    public MaterialMenuDrawable.IconState iconState() {
        // The X icon marks this screen as one that is closed rather than navigated back from.
        return MaterialMenuDrawable.IconState.X;
    }

    @Override
    public CharSequence actionBarTitle() {
        return getSafeString(R.string.edit_account_title);
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public int actionBarColor() {
        return DEFAULT_COLOR;
    }

    @Override
    public void addMenuItems(Menu menu) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation there is nothing to restore, and the values set by newInstance stay in
        // place.
        if (savedInstanceState == null) return;
        // The instanceof test also rejects a null user saved before loading finished, so the field
        // stays null in that case.
        if (savedInstanceState.containsKey("EditAccountFragment:User")
                && savedInstanceState.getParcelable("EditAccountFragment:User") instanceof User) {
            user = savedInstanceState.getParcelable("EditAccountFragment:User");
        }

        // The id and token are restored only as a pair, so a bundle holding just one of them
        // leaves both at their current values.
        if (savedInstanceState.containsKey("EditAccountFragment:UserId")
                && savedInstanceState.containsKey("EditAccountFragment:AuthToken")) {
            userId = savedInstanceState.getLong("EditAccountFragment:UserId");
            authToken = savedInstanceState.getString("EditAccountFragment:AuthToken");
        }
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here, because the view is returned to BaseFragment, which places it.
        View view = inflater.inflate(R.layout.layout_account_edit, container, false);

        fabAvatar = view.findViewById(R.id.layout_account_edit_avatar_fab);
        ivAvatar = view.findViewById(R.id.layout_account_edit_avatar);
        ivBanner = view.findViewById(R.id.layout_account_edit_banner);
        btnName = view.findViewById(R.id.layout_account_edit_name);
        btnEmail = view.findViewById(R.id.layout_account_edit_email);
        btnBio = view.findViewById(R.id.layout_account_edit_bio);
        btnChangePassword = view.findViewById(R.id.layout_account_edit_password);

        // The avatar image and its FAB share one branch in onClick, so both open the picker with
        // request code 1357.
        fabAvatar.setOnClickListener(this);
        ivAvatar.setOnClickListener(this);
        // ViewUtils.ripple returns the view it was given, which lets the listener be set in the
        // same call chain.
        ViewUtils.ripple(ivBanner).setOnClickListener(this);
        ViewUtils.ripple(btnName).setOnClickListener(this);
        ViewUtils.ripple(btnEmail).setOnClickListener(this);
        ViewUtils.ripple(btnBio).setOnClickListener(this);
        ViewUtils.ripple(btnChangePassword).setOnClickListener(this);

        // Must run after the buttons are found above, because it sets drawables on btnName and
        // btnEmail.
        setCompoundDrawables();
        return view;
    }

    @Override
    public void load() {
        loadUserDetails();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        final int viewId = v.getId();
        // request code 1357 picks the avatar, 1358 the banner
        if (viewId == R.id.layout_account_edit_avatar
                || viewId == R.id.layout_account_edit_avatar_fab) {
            // setPackage limits the intent to the app's own package; the chosen file path comes
            // back in the "single_path" extra read by onActivityResult.
            startActivityForResult(new Intent("luminous.ACTION_PICK")
                    .putExtra("color", -12876154)
                    .setPackage("io.utk.android"),
                    1357);

        } else if (viewId == R.id.layout_account_edit_banner) {
            startActivityForResult(new Intent("luminous.ACTION_PICK")
                    .putExtra("color", -12876154)
                    .setPackage("io.utk.android"), 1358);

        } else {
            // Name, email, bio and password go to showDialog; any other id makes it return without
            // showing a dialog.
            showDialog(v.getId());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // user can still be null here if loading never finished; onCreate then skips restoring it.
        outState.putParcelable("EditAccountFragment:User", user);
        outState.putLong("EditAccountFragment:UserId", userId);
        outState.putString("EditAccountFragment:AuthToken", authToken);
    }

    @Override
    @DebugLog
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are ignored once the fragment is no longer alive, when the user cancelled, or
        // when no intent was returned.
        if (!isLiving() || resultCode != Activity.RESULT_OK || data == null) return;

        // A picker result without "single_path" is not treated as a pick and falls through to the
        // crop check.
        if ((requestCode == 1357
                || requestCode == 1358)
                && data.hasExtra("single_path")) {

            final File imageFile = new File(data.getStringExtra("single_path"));
            ImageView imageView;
            String requestUrl, name;
            boolean isAvatar;

            // The request code picks the target view, the upload URL and the multipart field name,
            // for example 1358 gives ivBanner, the banner URL and "banner".
            switch (requestCode) {
                case 1357:
                    imageView = ivAvatar;
                    requestUrl = API.URL_USER_UPDATE_AVATAR;
                    name = "avatar";
                    isAvatar = true;
                    break;
                case 1358:
                    imageView = ivBanner;
                    requestUrl = API.URL_USER_UPDATE_BANNER;
                    name = "banner";
                    isAvatar = false;
                    break;
                default:
                    Toast.makeText(getActivity(),
                            "Were should we display this? o.O", Toast.LENGTH_SHORT).show();
                    return;
            }

            // Nothing is uploaded yet; the upload only starts after the crop activity returns its
            // result.
            showImageCropper(imageFile, isAvatar, imageView,
                    requestUrl, name);

        } else if (requestCode == Crop.REQUEST_CROP) {
            String dataString = data.toString();
            LogUtils.log(EditAccountFragment.class, "Cropped image, " + dataString);
            // Reads the upload target that showImageCropper stored in pickAndCropBundle.
            handleCroppedImage(data);
        }
    }
    //endregion

    private void loadUserDetails() {
        // Without a token no request is made, so the form stays in its error state.
        if (TextUtils.isEmpty(authToken)) {
            showError(true, getString(R.string.edit_account_error_auth_token));
            return;
        }

        showProgress(true);

        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(dm);

        // Both URLs are formed from userId with the app's fixed locale, so digit formatting does
        // not depend on the device language.
        String avatarUrl = String.format(Constants.STRING_FORMAT_LOCALE,
                API.URL_USER_AVATAR, userId);
        String bannerUrl = String.format(Constants.STRING_FORMAT_LOCALE,
                API.URL_USER_BANNER, userId);

        // Memory and network caches are both skipped so that a newly uploaded image shows instead
        // of an older cached copy.
        Picasso.get()
                .load(avatarUrl)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .placeholder(R.drawable.ic_blank_avatar)
                .centerCrop()
                .fit()
                .into(ivAvatar);

        Picasso.get()
                .load(bannerUrl)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .placeholder(R.drawable.bg_blur_1)
                .centerCrop()
                .fit()
                .into(ivBanner);

        GetContent mGetContent = new GetContent();
        mGetContent.setLoadListener(new GetContentListener() {
            @Override
            public void loadFinished(Exception exception, Object result) {
                // The request is asynchronous, so the fragment may already be gone; in that case
                // the views are not touched.
                if (!isLiving()) return;

                // Any other result, null included, is reported as an invalid response.
                if (result instanceof User) {
                    EditAccountFragment.this.user = (User) result;
                    btnName.setText(user.getDisplayName());
                    btnEmail.setText(user.getEmail());
                    // A bio made only of whitespace counts as empty, and the add-bio prompt is
                    // shown in its place.
                    btnBio.setText(TextUtils.isEmpty(user.getBio().trim())
                            ? getString(R.string.edit_account_add_bio) : user.getBio());
                    // The main content is shown only after all three buttons have their text.
                    showMain(true);
                } else {
                    showError(true, "Invalid Server Response received.");
                }
            }

            @Override
            public void empty() {
                showEmpty(true);
            }

            @Override
            public void error(Exception exception, int statusCode, String messageText) {
                showError(true, messageText);
            }
        });

        // Results arrive in the listener set above, not as a return value.
        mGetContent.getUser(getActivity(), userId, userId, authToken);
    }

    @DebugLog
    private void showDialog(int viewId) {
        // These stay null for an unknown view id, and the title check below then stops the method.
        String key = null, title = null, requestUrl = null;
        View customView;
        switch (viewId) {
            case R.id.layout_account_edit_bio:
                requestUrl = API.URL_USER_UPDATE_BIO;
                title = getString(R.string.edit_account_edit_bio);
                // The edit field is added before getEditText is called, so the hint, text and
                // input type below apply to that field.
                TextInputLayout inputBio = new TextInputLayout(getActivity());
                customView = inputBio;
                inputBio.addView(new TextInputEditText(getActivity()));
                inputBio.setHint(getString(R.string.account_about_me));
                inputBio.getEditText().setMinLines(6);
                // Each field starts with the current value, so an unchanged save sends the same
                // text again, except for email, which its own check rejects.
                inputBio.getEditText().setText(user.getBio());
                inputBio.getEditText().setInputType(
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                key = "bio";
                break;

            case R.id.layout_account_edit_email:
                requestUrl = API.URL_USER_UPDATE_EMAIL;
                title = getString(R.string.edit_account_edit_email);
                TextInputLayout inputEmail = new TextInputLayout(getActivity());
                customView = inputEmail;
                inputEmail.addView(new TextInputEditText(getActivity()));
                inputEmail.setHint(getString(R.string.generic_email));
                inputEmail.getEditText().setText(user.getEmail());
                inputEmail.getEditText().setInputType(
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                key = "email";
                break;

            case R.id.layout_account_edit_name:
                requestUrl = API.URL_USER_UPDATE_NAME;
                title = getString(R.string.edit_account_edit_username);
                TextInputLayout inputName = new TextInputLayout(getActivity());
                customView = inputName;
                inputName.addView(new TextInputEditText(getActivity()));
                inputName.setHint(getString(R.string.generic_username));
                inputName.getEditText().setText(user.getDisplayName());
                inputName.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
                key = "name";
                break;

            case R.id.layout_account_edit_password:
                requestUrl = API.URL_USER_UPDATE_PASSWORD;
                title = getString(R.string.edit_account_edit_password);
                // Inflated with no parent; getRequestParams later finds its old, new and repeat
                // fields by id.
                customView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.layout_account_edit_password, null, false);
                key = "password";
                break;
            default:
                customView = null;
        }

        // title and customView are set together in every known case, so this only stops ids that
        // no case handles.
        if (title == null || customView == null) return;
        CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(getActivity());
        dialogBuilder.setTitle(title);
        dialogBuilder.setPositiveText(R.string.generic_save);
        dialogBuilder.setPositiveColor(-12876154);
        dialogBuilder.setNegativeText(R.string.generic_cancel);
        dialogBuilder.setCustomView(customView);

        // Copied into final locals so the anonymous listener below can capture them.
        final View finalCustomView = customView;
        final String finalKey = key;
        final String finalRequestUrl = requestUrl;
        final int finalViewId = viewId;
        dialogBuilder.setClickListener(new CustomDialog.ClickListener() {
            @Override
            public void onConfirmClick(DialogInterface dialog) {
                // A confirm arriving after the fragment has died sends nothing.
                if (!isLiving()) return;
                final Pair<String, HashMap<String, List<String>>> pair;
                pair = getRequestParams(finalViewId, finalCustomView, finalKey);
                // An empty map means validation failed and a toast has already explained why, so
                // no request is sent.
                if (pair.second.isEmpty()) return;

                ProgressDialog progressDialog = ProgressDialogUtils.show(getActivity(),
                        "Updating " + finalKey);
                // The form fields plus me, token and deviceId are sent as multipart parameters,
                // with a timeout of 60 000 ms.
                Ion.with(getActivity())
                        .load(finalRequestUrl)
                        .progressDialog(progressDialog)
                        .noCache()
                        .setTimeout(1000 * 60)
                        .setMultipartParameters(pair.second)
                        .setMultipartParameter("me", Long.toString(userId))
                        .setMultipartParameter("token", authToken)
                        .setMultipartParameter("deviceId", Helper.getDeviceId(getActivity()))
                        .asString().setCallback(new FutureCallback<String>() {
                    @Override
                    @DebugLog
                    public void onCompleted(Exception e, String result) {
                        if (!isLiving()) return;
                        ProgressDialogUtils.cancel(progressDialog);

                        // Three outcomes: a non-empty, non-HTML body is parsed as JSON; a body
                        // starting with an HTML doctype is shown as an error page; anything else,
                        // such as an exception or an empty body, gives a generic alert.
                        if (e == null && !TextUtils.isEmpty(result)
                                && !result.startsWith("<!DOCTYPE html>")) {

                            // pair.first is the value that was sent, so the device account is
                            // updated with exactly what the server accepted.
                            handleRequestResponse(finalViewId, result, finalKey, pair.first);

                        } else if (!TextUtils.isEmpty(result)
                                && result.startsWith("<!DOCTYPE html>")) {
                            Helper.showErrorPage(getActivity(), finalRequestUrl, result);

                        } else {
                            Helper.showErrorAlert(getActivity(), "Something went wrong.", e, true);
                        }
                    }
                });

            }

            @Override
            public void onCancelClick(DialogInterface dialog) {
            }
        });

        dialogBuilder.show();

        // Only single-field dialogs are a TextInputLayout; the password view is skipped.
        if (customView instanceof TextInputLayout) {
            final EditText et = ((TextInputLayout) customView).getEditText();
            // Posting waits until the dialog's field is laid out, then puts the cursor after the
            // pre-filled text.
            et.post(new Runnable() {
                @Override
                public void run() {
                    et.setSelection(et.getText().length());
                }
            });
        }
    }

    @DebugLog
    private void showImageCropper(File imageFile, boolean isAvatar, ImageView imageView,
                                  String requestUrl, String key) {

        Uri source = Uri.fromFile(imageFile);
        // The crop output goes to the external cache directory under the original name plus
        // "-cropped", so "photo.jpg" becomes "photo.jpg-cropped" and a later crop of the same file
        // overwrites it.
        Uri destination = Uri.fromFile(new File(getActivity().getExternalCacheDir(),
                (imageFile.getName() + "-cropped")));

        // Only the view id is stored, not the view, and handleCroppedImage looks it up again in
        // the current view tree.
        pickAndCropBundle = new Bundle();
        pickAndCropBundle.putString("requestUrl", requestUrl);
        pickAndCropBundle.putString("key", key);
        pickAndCropBundle.putInt("imageViewId", imageView.getId());

        Crop crop = Crop.of(source, destination);
        // Avatars are cropped square (1:1) and banners wide (16:9).
        crop.withAspect(isAvatar ? 1 : 16, isAvatar ? 1 : 9);
        // Started from the activity, so the crop result reaches the activity first; this fragment
        // handles it when it is passed to onActivityResult.
        crop.start(getActivity());
    }

    @DebugLog
    private void handleCroppedImage(Intent data) {
        if (!isLiving()) return;

        // The crop library's error and output URI are both read from the result intent.
        final Throwable throwable = Crop.getError(data);
        final Uri resultUri = Crop.getOutput(data);
        final String resultUriString = String.valueOf(resultUri);
        final String resultUriFile = new File(resultUri.getPath()).getAbsolutePath();

        LogUtils.log(EditAccountFragment.class, "Picked uri: "
                + resultUriString + ", file: " + resultUriFile);

        // Any of a crop error, a missing output or a missing upload target stops the upload; the
        // alert includes the error's message when there is one.
        if (throwable != null || resultUri == null || pickAndCropBundle == null) {

            final String baseMessage = "Failed to crop image.";
            final String logMessage = throwable != null
                    ? baseMessage + "\n" + throwable.getLocalizedMessage()
                    : baseMessage;

            LogUtils.log(EditAccountFragment.class, logMessage, throwable);
            Helper.showErrorAlert(getActivity(), logMessage, throwable, true);
            return;
        }

        // The target is read and then cleared, so a second crop result cannot reuse it.
        String imageUrl = pickAndCropBundle.getString("requestUrl");
        final String name = pickAndCropBundle.getString("key");
        int viewId = pickAndCropBundle.getInt("imageViewId");
        ImageView imageView = getView().findViewById(viewId);
        pickAndCropBundle = null;

        // The cropped local file is shown at once, before the upload finishes.
        Picasso.get()
                .load(resultUri)
                .placeholder(R.drawable.utk_img_placeholder_small)
                .centerCrop()
                .fit()
                .into(imageView);

        // Invalidate current in-memory caches of the old images that we are replacing
        Picasso.get().invalidate(user.getAvatarUrl());
        // Both old URLs are invalidated whichever image is being replaced.
        Picasso.get().invalidate(user.getBannerUrl());

        ProgressDialog progressDialog = ProgressDialogUtils.show(getActivity(), "Uploading...");
        final String finalImageUrl = imageUrl;
        // The file goes under the field name from the bundle ("avatar" or "banner") together with
        // me and token; unlike the text updates, no deviceId or timeout is set here.
        Ion.with(getActivity())
                .load(imageUrl)
                .uploadProgressDialog(progressDialog)
                .noCache()
                .setMultipartFile(name, new File(resultUri.getPath()))
                .setMultipartParameter("me", Long.toString(userId))
                .setMultipartParameter("token", authToken)
                .asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (!isLiving()) return;
                ProgressDialogUtils.cancel(progressDialog);

                if (e == null && !TextUtils.isEmpty(result) && !result.startsWith(
                        "<!DOCTYPE html>")) {
                    try {
                        JSONObject json = new JSONObject(result);
                        // Only success 1 together with code 200 counts as done, for example
                        // {"success":1,"code":200}; a missing key throws and is reported as a
                        // parse failure below.
                        if (json.getInt("success") == 1 && json.getInt("code") == 200) {

                            Toast.makeText(getActivity(), R.string.edit_account_success,
                                    Toast.LENGTH_LONG).show();
                            // Leaves the edit screen once the upload is accepted.
                            utkActivity.onBackPressed();

                        } else {
                            Helper.showErrorAlert(getActivity(),
                                    json.getString("message") + "\n\nError Code: "
                                            + json.getInt("code"), null, true);
                        }

                    } catch (JSONException ex) {
                        Helper.showErrorAlert(getActivity(),
                                "Failed to parse Server Response.", ex, true);

                    }
                } else if (!TextUtils.isEmpty(result) && result.startsWith(
                        "<!DOCTYPE html>")) {
                    Helper.showErrorPage(getActivity(), finalImageUrl, result);

                } else {
                    Helper.showErrorAlert(getActivity(), "Something went wrong.", e, true);
                }
            }
        });
    }

    /**
     * Returns the value to send and its multipart map; an empty map always means the input was
     * rejected and a toast was shown, and first stays null unless the input is accepted.
     */
    private Pair<String, HashMap<String, List<String>>> getRequestParams(
            int viewId, View customView, String key) {

        HashMap<String, List<String>> paramsMap = new HashMap<>();
        Pair<String, HashMap<String, List<String>>> pair;
        pair = new Pair<>(null, paramsMap);

        if (viewId == R.id.layout_account_edit_password) {

            final EditText oldPassword = ((TextInputLayout) customView.findViewById(
                    R.id.layout_account_edit_password_old)).getEditText(),
                    newPassword = ((TextInputLayout) customView.findViewById(
                            R.id.layout_account_edit_password_new)).getEditText(),
                    repeatPassword = ((TextInputLayout) customView.findViewById(
                            R.id.layout_account_edit_password_repeat)).getEditText();

            // All three passwords are trimmed, so leading and trailing spaces are never sent.
            String oldPass = oldPassword.getText().toString().trim();
            String newPass = newPassword.getText().toString().trim();
            String repeatPass = repeatPassword.getText().toString().trim();
            // An empty field shows the same mismatch message as two different passwords.
            if (TextUtils.isEmpty(oldPass)
                    || TextUtils.isEmpty(newPass)
                    || TextUtils.isEmpty(repeatPass)) {
                Toast.makeText(getActivity(), R.string.edit_account_error_password_match,
                        Toast.LENGTH_LONG).show();
                return pair;
            }

            // The comparison is exact and case-sensitive.
            if (!newPass.equals(repeatPass) || !newPass.equals(repeatPass)) {
                Toast.makeText(getActivity(), R.string.edit_account_error_password_match,
                        Toast.LENGTH_LONG).show();
                return pair;
            }

            // Ion's multipart map takes a list of values per key, so each value is wrapped in a
            // one-element list.
            paramsMap.put("oldPassword", Collections.singletonList(oldPass));
            paramsMap.put("newPassword", Collections.singletonList(newPass));
            // The new password becomes first, and handleRequestResponse stores it on the matching
            // account.
            pair = new Pair<>(newPass, paramsMap);

        } else {
            TextInputLayout inputLayout = ((TextInputLayout) customView);
            // The empty check runs before the bio and email rules below.
            if (Helper.isEmpty(inputLayout)) {
                Toast.makeText(getActivity(), R.string.edit_account_error_field_empty,
                        Toast.LENGTH_LONG).show();
                return pair;
            }

            if (viewId == R.id.layout_account_edit_bio) {
                String input = inputLayout.getEditText().getText().toString();
                // The bio bounds 4 and 1000 are checked on the untrimmed text and also filled into
                // the error message.
                if (!Helper.checkLength(input, 4, 1000)) {
                    Toast.makeText(getActivity(), getString(R.string.edit_account_error_bio_length,
                            4, 1000),
                            Toast.LENGTH_LONG).show();
                    return pair;
                }

            } else if (viewId == R.id.layout_account_edit_email) {
                // Email is checked in this order: same as the current one (ignoring case), then
                // format, then length between 6 and 100.
                String email = inputLayout.getEditText().getText().toString().trim();
                if (user.getEmail().equalsIgnoreCase(email)) {
                    Toast.makeText(getActivity(), R.string.edit_account_error_email_not_different,
                            Toast.LENGTH_LONG).show();
                    return pair;
                }

                if (!Helper.isValidEmail(email)) {
                    Toast.makeText(getActivity(), R.string.edit_account_error_email_invalid,
                            Toast.LENGTH_LONG).show();
                    return pair;
                }

                if (!Helper.checkLength(email, 6, 100)) {
                    Toast.makeText(getActivity(), getString(R.string.authentication_error_email_length,
                            6, 100),
                            Toast.LENGTH_LONG).show();
                    return pair;
                }
            }

            // Name and bio are passed through censorAge and trimmed again, while email is sent as
            // typed after trimming.
            String newValue = inputLayout.getEditText().getText().toString().trim();
            if (viewId != R.id.layout_account_edit_email) {
                newValue = RemoveAgeFromString.INSTANCE.censorAge(newValue).trim();
            }
            paramsMap.put(key, Collections.singletonList(newValue));
            pair = new Pair<>(newValue, paramsMap);
        }

        return pair;
    }

    @SuppressLint("MissingPermission")
    private void handleRequestResponse(int viewId, String result, String key, String newValue) {
        try {
            JSONObject json = new JSONObject(result);
            if (json.getInt("success") == 1 && json.getInt("code") == 200) {

                if (viewId == R.id.layout_account_edit_name) {
                    // Java reads the array once when the loop starts, so the reassignment of
                    // utkAccounts inside it does not change what this loop visits.
                    for (Account ac : utkActivity.utkAccounts) {
                        final String accountName = ac.name.toLowerCase();
                        // if this account name is same as the previous name
                        if (accountName.equals(user.getDisplayName().toLowerCase())) {

                            AccountManager am = AccountManager.get(utkActivity);
                            // A failed rename shows an alert, but the success toast below still
                            // appears because the server already accepted the change.
                            if (AuthHelper.renameAccount(am, ac, newValue)) {
                                // The stored preferred account is renamed only when it held the
                                // old name; otherwise it would point to an account name that no
                                // longer exists.
                                final String preferredAcName = PreferenceUtils.getSavedString(
                                        utkActivity, "preferred_account");
                                // if this account is also the preferred one,
                                // then update preferred account too
                                if (preferredAcName.toLowerCase().equals(user.getDisplayName().toLowerCase())) {

                                    PreferenceUtils.save(utkActivity, "preferred_account", newValue);
                                    LogUtils.log(EditAccountFragment.class,
                                            "New preferred account name set to " + newValue);
                                }

                                // Reloads the activity's accounts after the rename.
                                utkActivity.initAccounts();
                                LogUtils.log(EditAccountFragment.class, "Renamed account to " + newValue);

                            } else {
                                Helper.showErrorAlert(getActivity(),
                                        getString(R.string.edit_account_error_save_username));
                            }

                            // Reread after every matched account, even when the rename failed.
                            utkActivity.utkAccounts = am.getAccountsByType("io.utk.account");
                        }
                    }

                } else if (viewId == R.id.layout_account_edit_email) {
                    for (Account ac : utkActivity.utkAccounts) {
                        final String accountName = ac.name.toLowerCase();

                        if (accountName.equals(user.getDisplayName().toLowerCase())) {
                            AccountManager am = AccountManager.get(utkActivity);
                            // The new email is kept as the account's "USER_EMAIL" user data.
                            am.setUserData(ac, "USER_EMAIL", newValue);
                            LogUtils.logv(EditAccountFragment.class, "Email for account "
                                    + ac.name + " changed to " + newValue);
                        }
                    }

                } else if (viewId == R.id.layout_account_edit_password) {
                    for (Account ac : utkActivity.utkAccounts) {
                        final String accountName = ac.name.toLowerCase();

                        if (accountName.equals(user.getDisplayName().toLowerCase())) {
                            AccountManager am = AccountManager.get(utkActivity);
                            // The stored account password is replaced with the new one, so later
                            // sign-ins use it.
                            am.setPassword(ac, newValue);
                            LogUtils.log(EditAccountFragment.class,
                                    "Password for account " + ac.name + " changed.");
                        }
                    }
                }


                // The message uses the request key, for example "Updated your bio".
                Toast.makeText(getActivity(), "Updated your " + key, Toast.LENGTH_LONG).show();
                utkActivity.onBackPressed();

            } else {
                // The server's own message and code are shown, and the dialog's value is not
                // applied to any account.
                Helper.showErrorAlert(getActivity(),
                        json.getString("message") + "\n\nError Code: " + json.getInt("code"),
                        null, true);
            }

        } catch (JSONException e) {
            Helper.showErrorAlert(getActivity(), "Failed to parse Server Response.", e, true);
        }
    }

    /**
     * One tinted drawable instance is shared by both buttons, so tinting it once colours both
     * pencils.
     */
    private void setCompoundDrawables() {
        final Drawable mDrawable = VectorDrawableCompat.create(getResources(),
                R.drawable.ic_pencil, null);

        DrawableCompat.setTint(mDrawable, -12876154);
        btnName.setCompoundDrawablesWithIntrinsicBounds(null, null, mDrawable, null);
        btnEmail.setCompoundDrawablesWithIntrinsicBounds(null, null, mDrawable, null);
    }

}
