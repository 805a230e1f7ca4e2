/*
 * Builds and submits an upload form for one of six content kinds: map, mod, seed, server, skin or
 * texture pack, chosen by contentType 1 to 6. Setup happens in posted runnables. onCreateView
 * wires the buttons, the progress dialog and the tag and screenshot lists. onResume then attaches
 * draft-saving text watchers, shows the groups the type needs and refills fields from preferences
 * keyed by hint and type. Picker dialogs, activity results and background zip tasks fill shared
 * fields: the chosen files, the screenshot list and the server country. submitContent validates in
 * a fixed order and asks for tags when none are chosen; doSubmit sends one multipart request whose
 * JSON reply either opens the new content or shows an error.
 */
package io.utk.ui.features.upload;

import android.accounts.Account;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.textfield.TextInputLayout;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.viewpagerindicator.UnderlinePageIndicator;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.UTKApplication;
import io.utk.analytics.ContentType;
import io.utk.android.R;
import io.utk.common.Toast;
import io.utk.content.ContentUtil;
import io.utk.content.MapUtil;
import io.utk.content.PickContent;
import io.utk.content.model.Country;
import io.utk.content.model.Skin;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.localcontent.model.LocalMap;
import io.utk.ui.features.localcontent.model.LocalMod;
import io.utk.ui.features.localcontent.model.LocalSkin;
import io.utk.ui.features.localcontent.model.LocalTexturePack;
import io.utk.ui.features.user.model.LoggedInUser;
import io.utk.ui.fragment.BaseFragment;
import io.utk.ui.fragment.ContentViewFragmentStatic;
import io.utk.ui.fragment.PickScreenshotFragment;
import io.utk.util.API;
import io.utk.util.AdUtils;
import io.utk.util.Helper;
import io.utk.util.ImageUtils;
import io.utk.util.LocaleUtils;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.PreferenceUtils;
import io.utk.util.ShareUtils;
import io.utk.util.ViewUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for its five buttons. Form state lives in fields shared by UI
 * callbacks, dialogs, the two AsyncTasks and the upload callback. Only the tasks' doInBackground
 * runs off the main thread.
 */
public class AddContentFragment extends Fragment implements View.OnClickListener {
    /**
     * Content kind, judging by the submit messages: 1 map, 2 mod, 3 seed, 4 server, 5 skin, 6
     * texture pack. It indexes AddContentTabs.CONTENT_TITLES as contentType - 1, so it must be at
     * least 1. It also selects the API URL, the tag array, the screenshot request code and the
     * suffix of every draft key.
     */
    private int contentType;
    /**
     * Pairs a content type with a file handed in at creation. initFile uses it only when its first
     * value equals contentType. It is not saved in the instance state, so it is null after the
     * system recreates the fragment.
     */
    private Pair<Integer, File> initalFile;

    /**
     * Set in onCreate by casting the host activity. Its utkAccounts fill the account spinner, its
     * loggedInUsers supply uid and token at submit, and switchFragments opens the uploaded
     * content.
     */
    private UTKActivity utkActivity;

    private TextInputLayout etName, etDescription, etVideo, etSeed, etIp, etPort, etResolution;
    private Spinner targetVersion;
    private ImageView ivBanner;
    /**
     * Constraint layout Groups, so prepareLayout and onActivityResult can show or hide a whole
     * section with one visibility call.
     */
    private Group groupServerProperties, groupFilePicker, groupScreenshotPreviews, groupScreenshots, groupProgress, groupTargetVersion, groupResolution;
    private ViewPager viewPager;
    private UnderlinePageIndicator indicator;
    private TextView tvResolutionMirror, tvFilePath, tvProgressTitle, tvProgress;
    private Spinner accountSpinner;
    private SeekBar contentProgress;
    private Button btnChooseCountry, btnChooseBanner, btnChooseScreenshot, btnChooseFile, btnSubmit;

    /**
     * Country code from the country picker. It stays null until a country is chosen and is then
     * sent as a null "country" value.
     */
    private String serverCountry;
    /**
     * Each file is set by its picker, a background compression task or initFile. compressedMapFile
     * holds either the zip made by CompressMapTask or a file picked directly from storage.
     */
    private File bannerFile, compressedMapFile, modFile, skinFile, texturePackFile;
    /**
     * One-based indexes into the current type's tag array. The list is created in the posted
     * setup, cleared whenever the tag dialog opens, and emptied by doSubmit after the tags are
     * copied out.
     */
    private List<Integer> tagList;
    /**
     * Screenshots that passed the size check. Each picker result rebuilds the list, and
     * ScreenshotsFragmentPagerAdapter reads it live for its count and pages.
     */
    private List<File> screeniesList;

    /**
     * One non-cancelable dialog reused for map and mod compression and for upload progress. It is
     * created in the posted setup, so it is null until that runnable has run.
     */
    private ProgressDialog progressDialog;

    /**
     * Writes the fields directly instead of using fragment arguments. Only contentType is put into
     * the saved state (onSaveInstanceState) and restored (onCreate).
     */
    public static AddContentFragment newInstance(int contentType, Pair<Integer, File> initalFile) {
        AddContentFragment layout = new AddContentFragment();
        layout.contentType = contentType;
        layout.initalFile = initalFile;
        return layout;
    }

    /**
     * Walks the hierarchy depth first and shakes every empty TextInputLayout except the optional
     * video field, whatever its visibility. submitContent calls it before validating, so all empty
     * fields shake at once even though only the first failing field gets an error message.
     */
    private static void shakeAll(ViewGroup group) {
        int n = group.getChildCount();
        for (int a = 0; a < n; a++) {
            View view = group.getChildAt(a);
            if (view instanceof TextInputLayout) {
                TextInputLayout inputLayout = (TextInputLayout) view;
                if (Helper.isEmpty(inputLayout) && inputLayout.getId() != R.id.layout_add_content_video) {
                    shake(view);
                }
            } else if (view instanceof ViewGroup)
                shakeAll((ViewGroup) view);
        }
    }

    private static void shake(View v) {
        // Animation starts after 100 ms.
        YoYo.with(Techniques.Shake).delay(100).playOn(v);
    }

    private void addTextWatchers(final ViewGroup group) {
        for (int a = 0; a < group.getChildCount(); a++) {
            final View view = group.getChildAt(a);
            // Recurses into ordinary ViewGroups but not into a TextInputLayout's own children.
            // Each field's watcher is attached in a posted runnable, which runs after the
            // runnables queued before it.
            if (view instanceof ViewGroup && !(view instanceof TextInputLayout))
                addTextWatchers((ViewGroup) view);
            else if (view instanceof TextInputLayout) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        ((TextInputLayout) view).getEditText().addTextChangedListener(new CustomTextWatcher(((TextInputLayout) view)));
                    }
                });
            }
        }
    }

    private void saveEditText(TextInputLayout inputLayout) {
        // The draft key is the field's current hint plus "_" plus contentType; a hint "Seed" under
        // type 3 gives "Seed_3". The value is trimmed. Because prepareLayout rewrites the name
        // hint, the name field's key depends on that rewrite having happened.
        PreferenceUtils.saveInBackground(inputLayout.getContext(), inputLayout.getHint() + "_" + contentType, ViewUtils.getTextString(inputLayout).trim());
    }

    private void clearEditTexts() {
        // Empties each bound field and stores the empty string as its draft, so the next
        // populateEditTexts finds length 0 and leaves the field blank. The null checks cover calls
        // made before onCreateView has bound the views.
        for (TextInputLayout inputLayout : new TextInputLayout[]{etName, etDescription, etVideo, etSeed, etResolution, etIp, etPort}) {
            if (inputLayout != null) {
                inputLayout.getEditText().setText("");
                saveEditText(inputLayout);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // contentType is set by newInstance rather than through arguments. A recreated fragment
        // would otherwise keep the default 0 and break every contentType - 1 index.
        if (savedInstanceState != null && savedInstanceState.containsKey("AddContentFragment:ContentType"))
            contentType = savedInstanceState.getInt("AddContentFragment:ContentType");
        utkActivity = ((UTKActivity) getActivity());
    }

    @Override
    @DebugLog
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Views are only looked up here; listeners, the dialog and the lists are created in the
        // posted runnable below.
        final View rootView = inflater.inflate(R.layout.layout_add_content, container, false);
        accountSpinner = (Spinner) rootView.findViewById(R.id.layout_add_content_account_spinner);
        etName = (TextInputLayout) rootView.findViewById(R.id.layout_add_content_name);
        etDescription = (TextInputLayout) rootView.findViewById(R.id.layout_add_content_description);
        etVideo = (TextInputLayout) rootView.findViewById(R.id.layout_add_content_video);
        etSeed = (TextInputLayout) rootView.findViewById(R.id.layout_add_content_seed);
        etResolution = (TextInputLayout) rootView.findViewById(R.id.layout_add_content_texturepack_resolution);
        etIp = (TextInputLayout) rootView.findViewById(R.id.layout_add_content_server_ip);
        etPort = (TextInputLayout) rootView.findViewById(R.id.layout_add_content_server_port);
        targetVersion = (Spinner) rootView.findViewById(R.id.layout_add_content_target_version_spinner);
        ivBanner = (ImageView) rootView.findViewById(R.id.layout_add_content_server_banner);
        groupServerProperties = (Group) rootView.findViewById(R.id.layout_add_content_server_properties_group);
        groupScreenshots = (Group) rootView.findViewById(R.id.layout_add_content_screenshot_group);
        groupScreenshotPreviews = (Group) rootView.findViewById(R.id.layout_add_content_screenshot_preview);
        groupProgress = (Group) rootView.findViewById(R.id.layout_add_content_progress_group);
        groupResolution = (Group) rootView.findViewById(R.id.layout_container_texturepack_resolution_group);
        groupTargetVersion = (Group) rootView.findViewById(R.id.layout_add_content_target_version_group);
        groupFilePicker = (Group) rootView.findViewById(R.id.layout_add_content_file_group);
        viewPager = (ViewPager) rootView.findViewById(R.id.layout_add_content_screenshot_viewpager);
        indicator = (UnderlinePageIndicator) rootView.findViewById(R.id.layout_add_content_screenshot_indicator);
        tvResolutionMirror = (TextView) rootView.findViewById(R.id.layout_add_content_texturepack_resolution_mirror);
        TextView tvServerNameNote = (TextView) rootView.findViewById(R.id.layout_add_content_server_name_note);
        tvFilePath = (TextView) rootView.findViewById(R.id.layout_add_content_file_path);
        tvProgressTitle = (TextView) rootView.findViewById(R.id.layout_add_content_progress_title);
        tvProgress = (TextView) rootView.findViewById(R.id.layout_add_content_progress_count);
        contentProgress = (SeekBar) rootView.findViewById(R.id.layout_add_content_progress_seekbar);
        btnChooseCountry = (Button) rootView.findViewById(R.id.layout_add_content_server_country_btn);
        btnChooseBanner = (Button) rootView.findViewById(R.id.layout_add_content_server_banner_btn);
        btnChooseScreenshot = (Button) rootView.findViewById(R.id.layout_add_content_screenshot_btn);
        btnChooseFile = (Button) rootView.findViewById(R.id.layout_add_content_file_choose_btn);
        btnSubmit = (Button) rootView.findViewById(R.id.layout_add_content_submit_btn);

        // Runs once the view is attached and only if the fragment is still added and not being
        // removed. tagList and screeniesList are created here, and submitContent and doSubmit
        // depend on this having run.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded() && !isRemoving() && rootView != null) {
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setCancelable(false);
                        ViewUtils.ripple(btnChooseCountry).setOnClickListener(AddContentFragment.this);
                        ViewUtils.ripple(btnChooseBanner).setOnClickListener(AddContentFragment.this);
                        ViewUtils.ripple(btnChooseScreenshot).setOnClickListener(AddContentFragment.this);
                        ViewUtils.ripple(btnChooseFile).setOnClickListener(AddContentFragment.this);
                        ViewUtils.ripple(btnSubmit).setOnClickListener(AddContentFragment.this);
                        screeniesList = new ArrayList<>();
                        tagList = new ArrayList<>();
                        contentProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Mirrors the seek bar as a percentage; progress 75 shows "75%".
                                // doSubmit sends the same number as "progress".
                                tvProgress.setText(String.valueOf(progress) + "%");
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        });
                }
            }
        });
        return rootView;
    }

    @DebugLog
    @Override
    public void onResume() {
        super.onResume();
        // The steps below queue posted runnables in a fixed order: watcher attachment, layout
        // preparation, then draft restore. Restored text therefore passes through the watchers and
        // is saved back.
        if (getView() == null)
            return;
        addTextWatchers(((ViewGroup) getView()));
        prepareLayout();
        // Drafts are keyed by the fields' hints, so they are read after the posted layout
        // preparation has put the type's name into the name hint.
        getView().post(new Runnable() {
            @Override
            public void run() {
                if (getView() != null)
                    populateEditTexts(((ViewGroup) getView()));
            }
        });
        // Runs synchronously and shows a preselected file's path, but only for a matching content
        // type.
        initFile();
    }

    @DebugLog
    @Override
    public void onPause() {
        // Name and description are saved for every type. Seed is saved only for type 3, IP and
        // port for 4, and resolution for 6. Every field is also saved on each edit by
        // CustomTextWatcher.
        saveEditText(etName);
        saveEditText(etDescription);
        switch (contentType) {
            case 1:
                break;
            case 2:
                break;
            case 3:
                saveEditText(etSeed);
                break;
            case 4:
                saveEditText(etIp);
                saveEditText(etPort);
                break;
            case 5:
                break;
            case 6:
                saveEditText(etResolution);
                break;
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same key that onCreate checks.
        outState.putInt("AddContentFragment:ContentType", contentType);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_add_content_server_country_btn:
                showCountryPicker();
                break;
            case R.id.layout_add_content_server_banner_btn: {
                // Banner pick request; the intent is limited to this app's package. It is started
                // from the parent fragment with request code 18000, which onActivityResult matches
                // together with the "single_path" extra.
                Intent i = new Intent("luminous.ACTION_PICK").putExtra("color", -2818048).setPackage("io.utk.android");
                getParentFragment().startActivityForResult(i, 18000);
            }
            break;
            case R.id.layout_add_content_screenshot_btn: {
                // Multi-pick request coloured per type. The request code is contentType + 18002,
                // e.g. 18004 for a mod, which onActivityResult compares with the "all_path" extra.
                Intent i = new Intent("luminous.ACTION_MULTIPLE_PICK").putExtra("color", BaseFragment.getColor(contentType)).setPackage("io.utk.android");
                getParentFragment().startActivityForResult(i, contentType + 18002);
            }
            break;
            case R.id.layout_add_content_submit_btn:
                submitContent();
                break;
            case R.id.layout_add_content_file_choose_btn:
                // Seeds (3) and servers (4) have their file group hidden by prepareLayout, so any
                // other type reaching here falls to the generic alert.
                switch (contentType) {
                    case 1:
                        showMapPicker();
                        break;
                    case 2:
                        showModPicker();
                        break;
                    case 5:
                        showSkinPicker();
                        break;
                    case 6:
                        showTexturePackPicker();
                        break;
                    default:
                        Helper.showErrorAlert(getActivity(), "Magic just happened...", null, true);
                        break;
                }
                break;
        }
    }

    @DebugLog
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores cancelled picks, missing data, and results arriving after the fragment has been
        // removed.
        if (!isAdded() || resultCode != Activity.RESULT_OK || data == null)
            return;
        if (requestCode == (contentType + 18002) && data.hasExtra("all_path")) {
            String[] strings = data.getStringArrayExtra("all_path");
            if (strings.length <= 0)
                return;
            // More than 20 paths are rejected before the list is touched, so the earlier selection
            // stays. Otherwise the list is emptied and rebuilt from this result only.
            if (strings.length > 20) {
                Helper.showErrorAlert(getActivity(), getString(R.string.upload_choose_screenshots_error_max));
                return;
            } else if (screeniesList == null)
                screeniesList = new ArrayList<>();
            else if (screeniesList.size() != 0)
                screeniesList.clear();
            String invalidScreenies = "";
            for (String f : strings) { // let's check if the dimensions are valid
                // Each image is measured. 800 x 150 fails on height and is listed in the error
                // alert; 400 x 200 passes exactly. Passing files are still kept when others fail.
                Pair<Integer, Integer> pair = ImageUtils.getBitmapSizeFromFile(new File(f));
                int width = pair.first;
                int height = pair.second;
                if (width < 400 || height < 200) { // 80k pixels
                    invalidScreenies += f + "\n";
                    continue;
                }
                screeniesList.add(new File(f));
            }
            if (!TextUtils.isEmpty(invalidScreenies))
                Helper.showErrorAlert(getActivity(), getString(R.string.upload_choose_screenshots_error_invalid, invalidScreenies));
            // If every file failed, the previous pager adapter stays in place even though the list
            // is now empty.
            if (screeniesList.isEmpty())
                return;
            groupScreenshots.setVisibility(View.VISIBLE);
            groupScreenshotPreviews.setVisibility(View.VISIBLE);
            // A fresh adapter is set for every result. An offscreen limit equal to the list size
            // keeps every preview page alive, e.g. 5 screenshots keep 5 pages on each side.
            viewPager.setAdapter(new ScreenshotsFragmentPagerAdapter(getChildFragmentManager()));
            viewPager.setOffscreenPageLimit(screeniesList.size());
            indicator.setViewPager(viewPager);
        } else if (requestCode == 18000 && data.hasExtra("single_path")) {
            // A path that is not a regular file is refused and leaves any earlier banner in place.
            File f = new File(data.getStringExtra("single_path"));
            if (!f.isFile()) {
                Helper.showErrorAlert(getActivity(), getString(R.string.upload_server_choose_banner_error_invalid));
                return;
            }
            Pair<Integer, Integer> pair = ImageUtils.getBitmapSizeFromFile(f);
            int width = pair.first;
            int height = pair.second;
            // The too-small alert does not stop the file from being kept and previewed.
            // submitContent later checks the banner's size and ImageUtils.isValidImage with bounds
            // 250 and 10000.
            if (width < 400 || height < 200) // 80k pixels
                Helper.showErrorAlert(getActivity(), getString(R.string.upload_server_choose_banner_error_too_small));
            bannerFile = f;
            Picasso.get().load(bannerFile).placeholder(R.drawable.utk_img_placeholder_small).centerCrop().fit().into(ivBanner);
            ivBanner.setVisibility(View.VISIBLE);
        }
    }

    private void prepareLayout() {
        if (getView() == null)
            return;
        // Posted so it runs after the runnables already queued. Optional sections are hidden
        // first, then the ones this type uses are shown.
        getView().post(new Runnable() {
            @Override
            public void run() {
                etSeed.setVisibility(View.GONE);
                groupServerProperties.setVisibility(View.GONE);
                groupProgress.setVisibility(View.GONE);
                groupTargetVersion.setVisibility(View.GONE);
                groupFilePicker.setVisibility(View.GONE);
                // replace text with correct type
                etName.setHint(etName.getHint().toString().replaceAll("(%contentName%)", AddContentTabs.CONTENT_TITLES[contentType - 1]));
                // Each run reads the current text, so only the first run finds the placeholder.
                // For type 6, every %contentName% becomes CONTENT_TITLES[5].
                tvFilePath.setText(tvFilePath.getText().toString().trim().replaceAll("(%contentName%)", AddContentTabs.CONTENT_TITLES[contentType - 1]));
                tvProgressTitle.setText(tvProgressTitle.getText().toString().trim().replaceAll("(%contentName%)", AddContentTabs.CONTENT_TITLES[contentType - 1]));
                btnChooseFile.setText(btnChooseFile.getText().toString().trim().replaceAll("(%contentName%)", AddContentTabs.CONTENT_TITLES[contentType - 1]));
                btnSubmit.setText(btnSubmit.getText().toString().trim().replaceAll("(%contentName%)", AddContentTabs.CONTENT_TITLES[contentType - 1]));
                // groupScreenshots and groupResolution are not reset in the hide step above. Types
                // 5 and 6 set them explicitly; the others keep the layout's own visibility.
                switch (contentType) {
                    case 1:
                        groupProgress.setVisibility(View.VISIBLE);
                        groupFilePicker.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        groupProgress.setVisibility(View.VISIBLE);
                        groupTargetVersion.setVisibility(View.VISIBLE);
                        groupFilePicker.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        etSeed.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        groupServerProperties.setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        // Skins show no screenshot picker, which matches submitContent waiving the
                        // two-screenshot minimum for type 5.
                        groupScreenshots.setVisibility(View.GONE);
                        groupProgress.setVisibility(View.VISIBLE);
                        groupFilePicker.setVisibility(View.VISIBLE);
                        break;
                    case 6:
                        groupResolution.setVisibility(View.VISIBLE);
                        groupProgress.setVisibility(View.VISIBLE);
                        groupTargetVersion.setVisibility(View.VISIBLE);
                        groupFilePicker.setVisibility(View.VISIBLE);
                        break;
                }

                // Filled inside the same posted run, so it happens every time the fragment
                // resumes.
                initAccountSpinner();
            }
        });
    }

    private void submitContent() {
        if (getView() instanceof ViewGroup)
            shakeAll((ViewGroup) getView());
        // The checks run in order and the first failure wins: name length via Helper.checkLength
        // with 6 and 100, description with 10 and 4000, at least two screenshots unless type 5,
        // then 1 to 4 tags. When tags are missing, the tag dialog opens; its OK button calls this
        // method again, which repeats every check.
        if (Helper.isEmpty(etName))
            etName.setError(getString(R.string.upload_error_no_name));
        else if (!Helper.checkLength(ViewUtils.getTextString(etName), 6, 100))
            etName.setError(getString(R.string.upload_error_invalid_length, 6, 100));
        else if (Helper.isEmpty(etDescription))
            etDescription.setError(getString(R.string.upload_error_no_description));
        else if (!Helper.checkLength(ViewUtils.getTextString(etDescription), 10, 4000))
            etDescription.setError(getString(R.string.upload_error_invalid_length, 10, 4000));
        else if (screeniesList.size() < 2 && contentType != 5)
            Helper.showErrorAlert(getActivity(), getString(R.string.upload_choose_screenshots_error_min, screeniesList.size()));
        else if (tagList == null || tagList.isEmpty() || tagList.size() > 4)
            showTagPicker();
        else {
            // Per-type checks. Any failure returns before the progress dialog is shown or a
            // request is built.
            switch (contentType) {
                case 1:
                    // A map must be a real file of at least 1024 bytes. The upper limit is
                    // 50,000,000 bytes, counted in decimal units.
                    if (compressedMapFile == null || !compressedMapFile.isFile() || compressedMapFile.length() < 1024) {
                        Helper.showErrorAlert(getActivity(), "Something is wrong with your selected Map, please try choosing one again.", null, true);
                        return;
                    } else if (compressedMapFile.length() > 50000000) { // no more than 50MBs
                        Helper.showErrorAlert(getActivity(), "Selected Map size (" + NumberUtils.getHumanReadableByteCount(compressedMapFile.length(), true) + ") is too big to be submitted, please pick one " +
                                "with less than 50 megabytes.", null, true);
                        return;
                    }
                    progressDialog.setMessage("Submitting Map...");
                    break;
                case 2:
                    // A mod only needs to be an existing file of at least 32 bytes; its kind is
                    // sent separately as "format".
                    if (modFile == null || !modFile.isFile() || modFile.length() < 32) {
                        Helper.showErrorAlert(getActivity(), "Something is wrong with your selected Mod, please try choosing one again.", null, true);
                        return;
                    }
                    progressDialog.setMessage("Submitting Mod...");
                    break;
                case 3:
                    if (Helper.isEmpty(etSeed)) {
                        etSeed.setError("Enter your Seed here");
                        return;
                    }
                    progressDialog.setMessage("Submitting Seed...");
                    break;
                case 4:
                    // Both field errors can be set in one pass. The port's integer check runs only
                    // inside this branch, that is, when a field is empty.
                    if (Helper.isEmpty(etIp) || Helper.isEmpty(etPort)) {
                        if (Helper.isEmpty(etIp))
                            etIp.setError("Enter the Server IP/hostname/domain here");
                        if (Helper.isEmpty(etPort) || !NumberUtils.isInteger(ViewUtils.getTextString(etPort).trim()))
                            etPort.setError("Enter the port here");
                        return;
                    }
                    // The banner is optional. When one is set, it must be at least 1024 bytes and
                    // pass ImageUtils.isValidImage with bounds 250 and 10000.
                    if (bannerFile != null) {
                        if (!bannerFile.isFile() || bannerFile.length() < 1024) { // 1KB
                            Helper.showErrorAlert(getActivity(), "Your selected banner is invalid.", null, true);
                            return;
                        } else if (!ImageUtils.isValidImage(getActivity(), bannerFile, 250, 10000)) {
                            Helper.showErrorAlert(getActivity(), "The banner must be a jpg/jpeg, png or gif file and the resolution should be between 250 and 10000", null, true);
                            return;
                        }
                    }
                    progressDialog.setMessage("Submitting Server...");
                    break;
                case 5:
                    // Content rules for skins are left to Skin.isValidSkin.
                    if (skinFile == null || !skinFile.isFile() || !Skin.isValidSkin(skinFile)) {
                        Helper.showErrorAlert(getActivity(), "Your selected Skin is invalid.", null, true);
                        return;
                    }
                    progressDialog.setMessage("Submitting Skin...");
                    break;
                case 6:
                    // The ".zip" suffix test is case-sensitive, so "pack.ZIP" is refused; the
                    // archive must be at least 1024 bytes.
                    if (texturePackFile == null || !texturePackFile.isFile() || !texturePackFile.getName().endsWith(".zip") || texturePackFile.length() < 1024) {
                        Helper.showErrorAlert(getActivity(), "The selected Texture Pack is invalid.", null, true);
                        return;
                    }
                    if (Helper.isEmpty(etResolution)) {
                        etResolution.setError("Resolution missing");
                        return;
                    }
                    // The regex removes an "x" followed by digits, so "32x32" and "32" both become
                    // "32". The result must be an integer no greater than 1024.
                    if (!NumberUtils.isInteger(ViewUtils.getTextString(etResolution).trim().replaceAll("(x)([0-9]+)", "")) ||
                            Integer.parseInt(ViewUtils.getTextString(etResolution).trim().replaceAll("(x)([0-9]+)", "")) > 1024) {
                        etResolution.setError("Invalid resolution");
                        return;
                    }
                    // For example, "48x48" reduces to 48, which fails here. The lower bound of 8
                    // is shown only by the live CustomTextWatcher message, not enforced here.
                    if (!NumberUtils.isPower2(Integer.parseInt(ViewUtils.getTextString(etResolution).trim().replaceAll("(x)([0-9]+)", "")))) {
                        etResolution.setError("Must be a power of 2 (e.g. 16 or 32)");
                        return;
                    }
                    progressDialog.setMessage("Submitting Texture Pack...");
                    break;
                default:
                    return;
            }
            // The dialog switches to indeterminate here; doSubmit then hands it to Ion's
            // uploadProgressDialog for the upload.
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            doSubmit();
        }
    }

    private void doSubmit() {
        String apiUrl = "";
        // An unknown type leaves apiUrl as the empty string.
        switch (contentType) {
            case 1:
                apiUrl = API.URL_MAP_SUBMIT;
                break;
            case 2:
                apiUrl = API.URL_MOD_SUBMIT;
                break;
            case 3:
                apiUrl = API.URL_SEED_SUBMIT;
                break;
            case 4:
                apiUrl = API.URL_SERVER_SUBMIT;
                break;
            case 5:
                apiUrl = API.URL_SKIN_SUBMIT;
                break;
            case 6:
                apiUrl = API.URL_TEXTUREPACK_SUBMIT;
                break;
        }
        // Tags are copied as strings and then cleared, so the next submission fails the tag check
        // and reopens the tag dialog.
        List<String> tagStringList = new ArrayList<>();
        for (Integer i : tagList)
            tagStringList.add(Integer.toString(i));
        tagList.clear();
        // Every field is sent for every type; fields hidden for the type send whatever text they
        // hold, often empty. A map upload, for example, also sends seed, ip and port. "country" is
        // a singleton null until a country is picked.
        final Map<String, List<String>> payload = new HashMap<>();
        payload.put("tags[]", tagStringList);
        payload.put("name", Collections.singletonList(ViewUtils.getTextString(etName).trim()));
        payload.put("description", Collections.singletonList(ViewUtils.getTextString(etDescription).trim()));
        payload.put("progress", Collections.singletonList(Integer.toString(contentProgress.getProgress())));
        // Read from the version spinner even when its group is hidden for the type.
        payload.put("target", Collections.singletonList(((String) targetVersion.getItemAtPosition(targetVersion.getSelectedItemPosition()))));
        // getModFormat returns -1 unless modFile is set, so non-mod uploads send "-1".
        payload.put("format", Collections.singletonList(Integer.toString(getModFormat())));
        payload.put("seed", Collections.singletonList(ViewUtils.getTextString(etSeed).trim()));
        payload.put("resolution", Collections.singletonList(ViewUtils.getTextString(etResolution).trim().replaceAll("(x)([0-9]+)", "")));
        payload.put("ip", Collections.singletonList(ViewUtils.getTextString(etIp).trim()));
        payload.put("port", Collections.singletonList(ViewUtils.getTextString(etPort).trim()));
        payload.put("country", Collections.singletonList(serverCountry));
        payload.put("language", Collections.singletonList(Integer.toString(LocaleUtils.getUserLanguage().getId())));
        // The video id is the only optional text field and is left out when empty.
        if (!Helper.isEmpty(etVideo))
            payload.put("video_id", Collections.singletonList(ViewUtils.getTextString(etVideo).trim()));
        // The spinner lists utkAccounts names, but credentials come from loggedInUsers matched
        // case-insensitively by name. The first match adds "me" (its uid) and "token". With no
        // match, neither key is sent.
        String chosenUserAccount = accountSpinner.getSelectedItem().toString();
        for (LoggedInUser account : utkActivity.loggedInUsers) {
            if (!account.getName().toLowerCase().equals(chosenUserAccount.toLowerCase()))
                continue;
            payload.put("me", Collections.singletonList(Long.toString(account.getUid())));
            payload.put("token", Collections.singletonList(account.getToken()));
            LogUtils.log(AddContentFragment.class, "Uploading with " + account.toString());
            break;
        }

        // increase timeout to maximum so we don't experience disconnections while uploading
        Builders.Any.B request = Ion.with(getActivity()).load(apiUrl).uploadProgressDialog(progressDialog).noCache().setTimeout(Integer.MAX_VALUE);
        // Every screenshot goes under the same "pics[]" part name, in selection order.
        for (File f : screeniesList)
            request.setMultipartFile("pics[]", f);
        // One file part per type. Seeds add none, and a server adds "banner" only when one was
        // chosen.
        switch (contentType) {
            case 1:
                request.setMultipartFile("map", compressedMapFile);
                break;
            case 2:
                request.setMultipartFile("mod", modFile);
                break;
            case 5:
                request.setMultipartFile("skin", skinFile);
                break;
            case 4:
                if (bannerFile != null)
                    request.setMultipartFile("banner", bannerFile);
                break;
            case 6:
                request.setMultipartFile("texturepack", texturePackFile);
                break;
        }
        // When an ad is available, the user is told the upload continues in the background.
        if (AdUtils.isAdAvailable())
            Toast.makeText(getActivity(), R.string.upload_progress_background, Toast.LENGTH_LONG).show();
        // Final copy so the callback can pass the URL to the error page.
        final String finalRequestUrl = apiUrl;
        request.setMultipartParameters(payload).asString().setCallback(new FutureCallback<String>() {
            @DebugLog
            @Override
            public void onCompleted(Exception e, String jsonString) {
                // A reply arriving after the fragment has left is ignored entirely, including the
                // dialog.
                if (isAdded() && !isDetached() && !isRemoving()) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.cancel();
                    // Failure covers an exception, an empty body, or an HTML page. An HTML body is
                    // shown as an error page together with the request URL; the other cases get
                    // the generic alert.
                    if (e != null || TextUtils.isEmpty(jsonString) || jsonString.startsWith("<!DOCTYPE html>")) {
                        if (!TextUtils.isEmpty(jsonString) && jsonString.startsWith("<!DOCTYPE html>"))
                            Helper.showErrorPage(getActivity(), finalRequestUrl, jsonString);
                        else
                            Helper.showErrorAlert(getActivity(), "Something went wrong.", e, true);
                        return;
                    }
                    try {
                        JSONObject json = new JSONObject(jsonString);
                        // Success needs both success == 1 and code 201. A missing key makes getInt
                        // throw JSONException, which ends in the parse-failure alert.
                        if (json.getInt("success") == 1 && json.getInt("code") == HttpURLConnection.HTTP_CREATED) {
                            Toast.makeText(getActivity(), R.string.upload_success, Toast.LENGTH_LONG).show();
                            // Clearing writes empty drafts, so the form starts blank next time;
                            // the upload count is then raised.
                            clearEditTexts();
                            trackUpload();
                            // optLong gives 0 when "id" is absent, which goes back instead of
                            // opening the content.
                            long contentId = json.optLong("id");
                            if (contentId > 0) {
                                utkActivity.switchFragments(ContentViewFragmentStatic.newInstance(null, contentType, contentId), Long.toString(contentId), true);
                                try {
                                    String shareBody = getString(R.string.share_dialog_body_upload_generic);
                                    // The share link uses the name as submitted in the payload. A
                                    // NullPointerException while sharing is logged so the
                                    // navigation already done still stands.
                                    ShareUtils.showShareDialog(2, getActivity(), shareBody, ShareUtils.getShareUrl(contentType, contentId, payload.get("name").get(0)), null,
                                            null);
                                } catch (NullPointerException shareNpe) {
                                    LogUtils.log(AddContentFragment.class, "Failed to show share dialog", shareNpe);
                                }
                            } else {
                                LogUtils.log(AddContentFragment.class, "No content id returned from API.");
                                utkActivity.onBackPressed();
                            }
                        } else if (json.getInt("success") == 0 && json.getInt("code") == 429) // rate limit
                            Toast.makeText(getActivity(), R.string.upload_error_rate_limit, Toast.LENGTH_LONG).show();
                        else
                            Helper.showErrorAlert(getActivity(), json.getString("message") + "\n\nError Code: " + json.getInt("code"));
                    } catch (JSONException pe) {
                        // Reached for a non-JSON body or a reply without "success" or "code".
                        Helper.showErrorAlert(getActivity(), "Failed to parse server response.", pe, true);
                    }
                }
            }
        });
    }

    /**
     * Skips tracking when ContentUtil has no ContentType for this value. Otherwise it records the
     * upload and raises the stored total by one; a total of 3 becomes 4.
     */
    private void trackUpload() {
        ContentType type = ContentUtil.getContentType(contentType);
        if (type == null)
            return;
        UTKApplication.getInstance().getAnalytics2().trackUpload(type);
        int totalUploads = UTKApplication.getInstance().getUserTracker().getTotalUploads();
        UTKApplication.getInstance().getUserTracker().setTotalUploads(totalUploads + 1);
    }

    /**
     * Clears the list, so every opening starts with nothing checked (the checked array is null).
     * The dialog is not cancelable; only OK closes it.
     */
    private void showTagPicker() {
        tagList.clear();
        String[] content = null;
        switch (contentType) {
            case 1:
                content = getResources().getStringArray(R.array.map_tags);
                break;
            case 2:
                content = getResources().getStringArray(R.array.mod_tags);
                break;
            case 3:
                content = getResources().getStringArray(R.array.seed_tags);
                break;
            case 4:
                content = getResources().getStringArray(R.array.server_tags);
                break;
            case 5:
                content = getResources().getStringArray(R.array.skin_tags);
                break;
            case 6:
                content = getResources().getStringArray(R.array.texturepack_tags);
                break;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle("Categories");
        builder.setMultiChoiceItems(content, null, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                // Rows map to one-based tags: checking rows 0 and 2 gives [1, 3]. Unchecking
                // removes the Integer value, not the element at that index.
                if (b)
                    tagList.add(i + 1);
                else if (tagList.contains(i + 1))
                    tagList.remove(Integer.valueOf(i + 1));
            }
        });
        builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // An empty list or more than four tags shows a toast and reopens a cleared dialog.
                // Otherwise submitContent runs the whole validation again.
                if (tagList.size() == 0 || tagList.size() > 4) {
                    Toast.makeText(getActivity(), "Select between 1 and 4 Tags.", Toast.LENGTH_SHORT).show();
                    showTagPicker();
                } else
                    submitContent();
            }
        });
        builder.create().show();
    }

    private void showMapPicker() {
        // Row 0 is the storage picker and row n is locals[n - 1]. compressedMapFile is not reset
        // when this opens.
        final List<String> larrayList = new ArrayList<>();
        LocalMap[] locals = ContentUtil.getMaps();
        int count = locals.length;
        larrayList.add("Pick from sdcard");
        for (LocalMap localMap : locals)
            larrayList.add(localMap.getName());
        final LocalMap[] content = locals;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select a " + AddContentTabs.CONTENT_TITLES[0]);
        builder.setCancelable(true);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, larrayList);
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    PickContent pickContent = new PickContent();
                    pickContent.setListener(new PickContent.PickerListener() {
                        @Override
                        public void filePicked(File f) {
                            // A file picked from storage is used as the map archive as it is,
                            // without compression.
                            if (f.exists() && f.isFile()) {
                                compressedMapFile = f;
                                tvFilePath.setVisibility(View.VISIBLE);
                                tvFilePath.setText(compressedMapFile.getAbsolutePath() + " (" + NumberUtils.getHumanReadableByteCount(compressedMapFile.length(), true) + ")");
                            } else
                                Helper.showErrorAlert(getActivity(), "Invalid Map selected. Path: " + f.getAbsolutePath(), null, true);
                        }
                    });
                    pickContent.showDialog(getActivity(), Environment.getExternalStorageDirectory());
                } else {
                    File mapFile = content[which - 1].getFile();
                    // A local map must be a non-empty directory. It is zipped by CompressMapTask,
                    // which then sets compressedMapFile.
                    if (mapFile.exists() && mapFile.isDirectory() && mapFile.listFiles().length > 0)
                        new CompressMapTask().execute(mapFile);
                    else
                        Helper.showErrorAlert(getActivity(), "Invalid Map selected. Path: " + mapFile.getAbsolutePath(), null, true);
                }
            }
        });
        builder.show();
    }

    private void showModPicker() {
        // Cleared on opening, so closing the dialog without a choice leaves no mod selected.
        modFile = null;
        final List<String> larrayList = new ArrayList<>();
        larrayList.add("Pick from sdcard");
        LocalMod[] locals = ContentUtil.getMods();
        int count = locals.length;
        for (LocalMod localMod : locals)
            larrayList.add(localMod.getName());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select a " + AddContentTabs.CONTENT_TITLES[1]);
        builder.setCancelable(true);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, larrayList);
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    PickContent pickContent = new PickContent();
                    pickContent.setListener(new PickContent.PickerListener() {
                        @Override
                        public void filePicked(File f) {
                            if (f.exists() && f.isFile()) {
                                modFile = f;
                                tvFilePath.setVisibility(View.VISIBLE);
                                tvFilePath.setText(modFile.getAbsolutePath() + " (" + NumberUtils.getHumanReadableByteCount(modFile.length(), true) + ")");
                            } else
                                Helper.showErrorAlert(getActivity(), "Invalid Mod selected.", null, true);
                        }
                    });
                    pickContent.showDialog(getActivity(), Environment.getExternalStorageDirectory());
                } else {
                    // The folder is found by joining ContentUtil.MOD_DIRECTORY with the displayed
                    // name, so this works only when a LocalMod's name is its folder name.
                    File f = new File(ContentUtil.MOD_DIRECTORY, larrayList.get(which));
                    if (f.exists() && f.isDirectory() && f.listFiles().length > 0)
                        new CompressModTask().execute(f);
                    else
                        Helper.showErrorAlert(getActivity(), "Invalid Mod selected.", null, true);
                }
            }
        });
        builder.show();
    }

    private void showSkinPicker() {
        // Cleared on opening, like modFile. The adapter shows each LocalSkin through its toString.
        skinFile = null;
        final List<Object> larrayList = new ArrayList<>();
        larrayList.add(getString(R.string.skincreator_pick_dialog_sdcard));
        LocalSkin[] locals = ContentUtil.getSkins();
        int count = locals.length;
        larrayList.addAll(Arrays.asList(locals));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select a " + AddContentTabs.CONTENT_TITLES[4]);
        builder.setCancelable(true);
        ArrayAdapter<Object> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, larrayList);
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    PickContent pickContent = new PickContent();
                    pickContent.setListener(new PickContent.PickerListener() {
                        @Override
                        public void filePicked(File f) {
                            if (f.exists() && f.isFile()) {
                                skinFile = f;
                                tvFilePath.setVisibility(View.VISIBLE);
                                tvFilePath.setText(skinFile.getAbsolutePath());
                            } else
                                Helper.showErrorAlert(getActivity(), "Invalid Skin selected.", null, true);
                        }
                    });
                    pickContent.showDialog(getActivity(), Environment.getExternalStorageDirectory());
                } else {
                    // Rows from 1 on hold LocalSkin objects. A local skin is used directly, with
                    // no compression step.
                    File f = ((LocalSkin) larrayList.get(which)).getFile();
                    if (f.exists() && f.isFile()) {
                        skinFile = f;
                        tvFilePath.setVisibility(View.VISIBLE);
                        tvFilePath.setText(skinFile.getAbsolutePath());
                    } else
                        Helper.showErrorAlert(getActivity(), "Invalid Skin selected.", null, true);
                }
            }
        });
        builder.show();
    }

    private void showTexturePackPicker() {
        // Lists already-compressed packs, so both branches end with a file and no background task.
        texturePackFile = null;
        final List<Object> larrayList = new ArrayList<>();
        larrayList.add("Pick from sdcard");
        LocalTexturePack[] locals = ContentUtil.getCompressedTexturePacks();
        int count = locals.length;
        larrayList.addAll(Arrays.asList(locals));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select a " + AddContentTabs.CONTENT_TITLES[5]);
        builder.setCancelable(true);
        ArrayAdapter<Object> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, larrayList);
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    PickContent pickContent = new PickContent();
                    pickContent.setListener(new PickContent.PickerListener() {
                        @Override
                        public void filePicked(File file) {
                            if (file.exists() && file.isFile()) {
                                texturePackFile = file;
                                tvFilePath.setVisibility(View.VISIBLE);
                                tvFilePath.setText(file.getAbsolutePath() + " (" + NumberUtils.getHumanReadableByteCount(file.length(), true) + ")");
                            } else
                                Helper.showErrorAlert(getActivity(), "Invalid Texture Pack selected.", null, true);
                        }
                    });
                    pickContent.showDialog(getActivity(), Environment.getExternalStorageDirectory());
                } else {
                    File f = ((LocalTexturePack) larrayList.get(which)).getFile();
                    if (f.exists() && f.isFile()) {
                        texturePackFile = f;
                        tvFilePath.setVisibility(View.VISIBLE);
                        tvFilePath.setText(texturePackFile.getAbsolutePath() + " (" + NumberUtils.getHumanReadableByteCount(texturePackFile.length(), true) + ")");
                    } else
                        Helper.showErrorAlert(getActivity(), "Invalid Texture Pack selected.", null, true);
                }
            }
        });
        builder.show();
    }

    private void showCountryPicker() {
        // The dialog is not cancelable. Choosing stores the country code, shows the country name,
        // and loads a flag image into the button.
        final CountryPickerAdapter adapter = new CountryPickerAdapter(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Pick Country");
        builder.setCancelable(false);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Country item = adapter.getItem(i);
                serverCountry = item.getCode();
                btnChooseCountry.setText(item.getName());
                // This string is only logged; the load below formats the same pattern with
                // Constants.STRING_FORMAT_LOCALE.
                String flagUrl = String.format("http://www.iplocation.net/images/flags/%1$s.gif", item.getCode());
                LogUtils.log(AddContentFragment.class, "Loading flag from: " + flagUrl);
                Picasso.get().load(String.format(Constants.STRING_FORMAT_LOCALE, "http://www.iplocation.net/images/flags/%1$s.gif", item.getCode())).into(new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // Each Target callback first returns if the fragment is detached, before
                        // touching resources or the button.
                        if (isDetached())
                            return;
                        btnChooseCountry.setCompoundDrawables(new BitmapDrawable(getResources(), bitmap), null, null, null);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        if (isDetached())
                            return;
                        LogUtils.log(AddContentFragment.class, "Failed to load flag", e);
                        btnChooseCountry.setCompoundDrawables(getResources().getDrawable(R.drawable.ic_error_red_48dp), null, null, null);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        if (isDetached())
                            return;
                        btnChooseCountry.setCompoundDrawables(getResources().getDrawable(R.drawable.ic_refresh_black_48dp), null, null, null);
                    }
                });
            }
        });
        builder.show();
    }

    private void populateEditTexts(ViewGroup layout) {
        // Reads drafts with the same hint-and-type key as saveEditText. Only non-empty drafts are
        // restored, each in a posted runnable, so fields without a draft keep their current text.
        for (int a = 0; a < layout.getChildCount(); a++) {
            View v = layout.getChildAt(a);
            if (v instanceof TextInputLayout) {
                final TextInputLayout inputLayout = (TextInputLayout) v;
                final String saved = PreferenceUtils.getSavedString(getActivity(), inputLayout.getHint() + "_" + contentType);
                if (saved.length() > 0) {
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            inputLayout.getEditText().setText(saved);
                        }
                    });
                }
            } else if (v instanceof ViewGroup)
                populateEditTexts(((ViewGroup) v));
        }
    }

    private void initAccountSpinner() {
        // Returns when the fragment has no activity, e.g. when the posted layout run fires after
        // detaching.
        if (getActivity() == null)
            return;
        List<String> accounts = new ArrayList<>();
        for (Account a : utkActivity.utkAccounts)
            accounts.add(a.name);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, accounts);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accountSpinner.setAdapter(dataAdapter);

        // Preselects the account whose name equals the activity's current account; otherwise the
        // first entry stays selected.
        if (utkActivity.currentUserAccount != null) {
            for (int a = 0; a < accounts.size(); a++) {
                if (accounts.get(a).equals(utkActivity.currentUserAccount.name)) {
                    accountSpinner.setSelection(a);
                    break;
                }
            }
        }
        // With one account or none, the spinner is hidden but keeps the selection doSubmit reads.
        if (accounts.size() <= 1)
            accountSpinner.setVisibility(View.GONE);
    }

    private void initFile() {
        // Only applies when the handed-in file's type matches this form.
        if (initalFile == null || initalFile.first != contentType)
            return;
        switch (initalFile.first) {
            case 1:
                File mapFile = initalFile.second;
                break;
            case 2:
                modFile = initalFile.second;
                break;
            case 5:
                skinFile = initalFile.second;
                break;
            case 6:
                texturePackFile = initalFile.second;
                break;
            default:
                return;
        }
        // Types 3 and 4 return at default, so a path is shown only for types 1, 2, 5 and 6.
        tvFilePath.setVisibility(View.VISIBLE);
        tvFilePath.setText(initalFile.second.getAbsolutePath() + " (" + NumberUtils.getHumanReadableByteCount(initalFile.second.length(), true) + ")");
    }

    private int getModFormat() {
        if (modFile == null)
            return -1;
        // The extension is matched after lower-casing: "Pack.MCADDON" gives 4, "x.js" gives 0,
        // "a.zip" gives 1, and an unlisted extension gives -1.
        String name = modFile.getName().toLowerCase();
        if (name.endsWith(".js"))
            return 0;
        else if (name.endsWith(".mpkg") || name.endsWith(".mpep") || name.endsWith(".modpkg") || name.endsWith(".zip"))
           return 1;
        else if (name.endsWith(".apk"))
            return 2;
        else if (name.endsWith(".mod"))
            return 3;
        else if (name.endsWith(".mcaddon") || name.endsWith(".mcworld"))
            return 4;
        return -1;
    }

    /**
     * Attached to every field by addTextWatchers. It saves drafts on every change, and for the
     * resolution field it shows a live hint.
     */
    private class CustomTextWatcher implements TextWatcher {
        private TextInputLayout inputLayout;

        public CustomTextWatcher(TextInputLayout textLayout) {
            inputLayout = textLayout;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (inputLayout.getId() == R.id.layout_add_content_texturepack_resolution) {
                // Non-integer text counts as 0. The checks run in order: power of two first, then
                // at least 8, then at most 1024. "16" shows "x16", "12" fails the power test, and
                // "4" fails the minimum.
                int i = (NumberUtils.isInteger(s.toString())) ? Integer.parseInt(s.toString()) : 0;
                if (!NumberUtils.isPower2(i))
                    tvResolutionMirror.setText("Must be a power of 2 (e.g. 16 or 32)");
                else if (i < 8)
                    tvResolutionMirror.setText("Must be at least 8");
                else if (i > 1024)
                    tvResolutionMirror.setText("Must be no more than 1024");
                else
                    tvResolutionMirror.setText("x" + s.toString());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Saving after every edit keeps the stored draft equal to the field's latest text.
            saveEditText(inputLayout);
        }
    }

    private class ScreenshotsFragmentPagerAdapter extends FragmentStatePagerAdapter {

        public ScreenshotsFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Reads screeniesList live; onActivityResult sets a new adapter each time the list is
            // rebuilt.
            return screeniesList.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets only the screenshot's path.
            return PickScreenshotFragment.newInstance(screeniesList.get(position).getPath());
        }
    }

    private class CompressMapTask extends AsyncTask<File, Integer, String> {
        String userName;

        @Override
        public void onPreExecute() {
            // The account name is read here on the main thread, so doInBackground does not touch
            // the spinner.
            userName = accountSpinner.getSelectedItem().toString();
            progressDialog.setMessage("Compressing Map...");
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(File... files) {
            String resultFilePath;
            try {
                // Failures are returned as "FAIL " plus the exception message, which may be
                // "null", instead of throwing across threads.
                resultFilePath = MapUtil.compressMapSynchronous(getActivity(), files[0], userName).getAbsolutePath();
            } catch (Exception e) {
                LogUtils.log(CompressMapTask.class, "Failed to compress Map.", e);
                resultFilePath = "FAIL " + e.getLocalizedMessage();
            }
            return resultFilePath;
        }

        @Override
        public void onPostExecute(String fileName) {
            progressDialog.cancel();
            // An absolute path starts with "/", so a real result never starts with "FAIL".
            // replaceFirst drops only the prefix, so "FAIL disk full" is shown as " disk full".
            if (fileName.startsWith("FAIL"))
                Helper.showErrorAlert(getActivity(), fileName.replaceFirst("(FAIL)", ""), null, true);
            else {
                compressedMapFile = new File(fileName);
                tvFilePath.setVisibility(View.VISIBLE);
                tvFilePath.setText(compressedMapFile.getAbsolutePath() + " (" + NumberUtils.getHumanReadableByteCount(compressedMapFile.length(), true) + ")");
            }
        }
    }

    private class CompressModTask extends AsyncTask<File, Integer, String> {
        @Override
        public void onPreExecute() {
            progressDialog.setMessage("Compressing Mod...");
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(File... files) {
            // A mod folder is sent zipped, as a map folder is; failures come back as with maps.
            try {
                // Uses compressFolderSynchronous with "mods/" rather than the map compressor, and
                // passes no account name.
                return MapUtil.compressFolderSynchronous(getActivity(), files[0], "mods/").getAbsolutePath();
            } catch (Exception e) {
                LogUtils.log(CompressModTask.class, "Failed to compress Mod.", e);
                return "FAIL " + e.getLocalizedMessage();
            }
        }

        @Override
        public void onPostExecute(String fileName) {
            progressDialog.cancel();
            if (fileName.startsWith("FAIL"))
                Helper.showErrorAlert(getActivity(), fileName.replaceFirst("(FAIL)", ""), null, true);
            else {
                // modFile now points at the archive, so getModFormat works from the archive's name
                // rather than the folder's.
                modFile = new File(fileName);
                tvFilePath.setVisibility(View.VISIBLE);
                tvFilePath.setText(modFile.getAbsolutePath() + " (" + NumberUtils.getHumanReadableByteCount(modFile.length(), true) + ")");
            }
        }
    }
}
