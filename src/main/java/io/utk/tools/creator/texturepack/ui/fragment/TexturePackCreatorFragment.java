/*
 * Edits one texture pack held in a CreateTexturePack. When the screen resumes, the pack is saved
 * and then loaded in the background, and it is saved again on pause. Export, apply, resolution
 * change and low-memory reload also run as AsyncTasks, and all of them share one ProgressDialog.
 * Every button and the icon route through onClick, which ignores taps until the pack reports it is
 * loaded. Export can chain into upload or share through its completion action. A new icon goes
 * through an external picker, a square crop and a resize to 64x64 before the pack's icon cache is
 * reset.
 */
package io.utk.tools.creator.texturepack.ui.fragment;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.UTKApplication;
import io.utk.analytics.ContentType;
import io.utk.android.R;
import io.utk.common.Toast;
import io.utk.common.showcase.ShowcaseOverlay;
import io.utk.content.ContentUtil;
import io.utk.tools.creator.texturepack.model.CreateTexturePack;
import io.utk.tools.creator.texturepack.util.ResourcePackUtils;
import io.utk.ui.features.upload.AddContentTabs;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.AdUtils;
import io.utk.util.AppUtils;
import io.utk.util.Helper;
import io.utk.util.ImageUtils;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.ViewUtils;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.exception.ZipException;

import org.json.JSONException;

import uk.me.lewisdeane.ldialogs.CustomDialog;

public class TexturePackCreatorFragment extends BaseFragment
                                     implements View.OnClickListener,
                                                CompoundButton.OnCheckedChangeListener {

    @Override
    public boolean overrideBackPress() {
        return true;
    }

    @Override
    public CharSequence actionBarTitle() {
        // Before any pack exists, for example when there is no saved state and newInstance was not
        // used, the title falls back to the placeholder string instead of the pack name.
        return currentTexturePack == null ? getString(R.string.texturescreator_title_placeholder) : currentTexturePack.getName();
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public int actionBarColor() {
        // A fixed ARGB colour int; showPackIconPicker passes the same value as the picker's
        // "color" extra.
        return -12756226;
    }

    @Override
    public void addMenuItems(Menu menu) {
        super.addMenuItems(menu);
        // The base class adds its items first, and then the inherited search item is hidden and
        // disabled. The null checks cover a missing menu or a search item the base class never
        // created.
        if (menu != null && itemSearch != null) {
            itemSearch.setEnabled(false);
            itemSearch.setVisible(false);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Shows ads with argument 9 and returns false, so this method does not consume the back
        // press itself.
        AdUtils.showSomeAds(getActivity(), 9);
        return false;
    }

    /**
     * The pack is kept only in the field, not in fragment arguments. After recreation it is
     * rebuilt in onCreate from the two keys that onSaveInstanceState writes.
     */
    public static TexturePackCreatorFragment newInstance(String name, File baseArchive) {
        TexturePackCreatorFragment fragment = new TexturePackCreatorFragment();
        fragment.currentTexturePack = new CreateTexturePack(name, baseArchive);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start leaves currentTexturePack as set by newInstance, or null if the fragment
        // was built some other way.
        if (savedInstanceState == null) {
            // Nothing to restore.
            return;
        }

        // The pack is rebuilt only when both keys are present and the path is non-null. Otherwise
        // currentTexturePack stays unset, and load, save, onClick, onCheckedChanged and
        // onActivityResult all return without acting.
        if (savedInstanceState.containsKey("TexturePackCreatorFragment:name") &&
                savedInstanceState.containsKey("TexturePackCreatorFragment:file") &&
                savedInstanceState.getString("TexturePackCreatorFragment:file") != null) {
            currentTexturePack = new CreateTexturePack(savedInstanceState.getString("TexturePackCreatorFragment:name"),
                    new File(savedInstanceState.getString("TexturePackCreatorFragment:file")));
        }
    }

    /**
     * Action buttons. Export, upload and share all produce a zip through ExportTexturePack, and
     * apply installs the pack through ApplyTexturePack.
     */
    private Button btnExport;
    private Button btnUpload;
    private Button btnApply;
    private Button btnShare;

    /**
     * Category buttons. Each opens PartListFragment with a fixed index from 0 to 6, in the order
     * declared here.
     */
    private Button btnBlocks;
    private Button btnItems;
    private Button btnArmor;
    private Button btnMobs;
    private Button btnArt;
    private Button btnGui;
    private Button btnVarious;

    private TextView tvResolution;
    private ImageView ivIcon;
    private TextView tvName;
    private SwitchCompat lowMemorySwitch;

    /**
     * The single pack being edited. Every background task reads and changes it, and it is handed
     * directly to PartListFragment when a category is opened.
     */
    private CreateTexturePack currentTexturePack;
    /**
     * One dialog shared by the five tasks. Each task sets the message in onPreExecute and closes
     * the dialog in onPostExecute, so the last task to start decides the text shown.
     */
    private ProgressDialog progressDialog;

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstances) {
        // The casts below depend on the layout declaring these exact view types under these ids.
        View view = inflater.inflate(R.layout.layout_create_texturepack, container, false);
        // Buttons
        btnExport = (Button) view.findViewById(R.id.layout_create_texturepack_export);
        btnUpload = (Button) view.findViewById(R.id.layout_create_texturepack_upload);
        btnApply = (Button) view.findViewById(R.id.layout_create_texturepack_apply);
        btnShare = (Button) view.findViewById(R.id.layout_create_texturepack_share);
        btnBlocks = (Button) view.findViewById(R.id.layout_create_texturepack_blocks);
        btnItems = (Button) view.findViewById(R.id.layout_create_texturepack_items);
        btnArmor = (Button) view.findViewById(R.id.layout_create_texturepack_armor);
        btnMobs = (Button) view.findViewById(R.id.layout_create_texturepack_mobs);
        btnArt = (Button) view.findViewById(R.id.layout_create_texturepack_art);
        btnGui = (Button) view.findViewById(R.id.layout_create_texturepack_gui);
        btnVarious = (Button) view.findViewById(R.id.layout_create_texturepack_various);
        // TextViews
        ivIcon = (ImageView) view.findViewById(R.id.layout_create_texturepack_iv_icon);
        tvName = (TextView) view.findViewById(R.id.layout_create_texturepack_name);
        tvResolution = (TextView) view.findViewById(R.id.layout_create_texturepack_resolution);

        lowMemorySwitch = (SwitchCompat) view.findViewById(R.id.layout_create_texturepack_low_memory_switch);

        // Not cancelable, so the user cannot dismiss it while a task runs; the tasks close it
        // themselves.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);

        // ripple returns the view it decorates, which lets the click listener be chained. All
        // these clicks go to onClick, which tells them apart by view id.
        ViewUtils.ripple(btnExport).setOnClickListener(this);
        ViewUtils.ripple(btnUpload).setOnClickListener(this);
        ViewUtils.ripple(btnApply).setOnClickListener(this);
        ViewUtils.ripple(btnShare).setOnClickListener(this);
        ViewUtils.ripple(btnBlocks).setOnClickListener(this);
        ViewUtils.ripple(btnItems).setOnClickListener(this);
        ViewUtils.ripple(btnArmor).setOnClickListener(this);
        ViewUtils.ripple(btnMobs).setOnClickListener(this);
        ViewUtils.ripple(btnArt).setOnClickListener(this);
        ViewUtils.ripple(btnGui).setOnClickListener(this);
        ViewUtils.ripple(btnVarious).setOnClickListener(this);
        ViewUtils.ripple(ivIcon).setOnClickListener(this);
        ViewUtils.ripple(tvResolution).setOnClickListener(this);
        // A click on the switch also reaches onClick, but no branch there matches its id. The
        // toggle is acted on only through onCheckedChanged.
        ViewUtils.ripple(lowMemorySwitch).setOnClickListener(this);

        // This area has no field, so onClick matches it against the resource id directly.
        view.findViewById(R.id.layout_create_texturepack_name_edit_clickable_area).setOnClickListener(this);

        lowMemorySwitch.setOnCheckedChangeListener(this);
        AdUtils.showSomeAds(getActivity(), 5);

        return view;
    }

    @Override
    public boolean needsInternet() {
        return false;
    }

    @Override
    public boolean needsFailureLayout() {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the name and the absolute source path go into the bundle, under the keys that
        // onCreate reads back. The edited contents are persisted by save, not by the bundle.
        if (currentTexturePack != null) {
            outState.putString("TexturePackCreatorFragment:name", currentTexturePack.getName());
            outState.putString("TexturePackCreatorFragment:file", currentTexturePack.getSourceFile().getAbsolutePath());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Starts a background save whenever the fragment pauses, for example when a category
        // screen replaces it.
        save();
    }

    @Override
    public void onDetach() {
        if (currentTexturePack != null) {
            // Drops the pack's held data when the fragment leaves its activity. The pack object
            // itself stays in the field.
            currentTexturePack.clear();
        }
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both calls start AsyncTasks through execute, which runs tasks one after another by
        // default. Because of that, the save finishes before a load begins, and load only starts a
        // task when the pack is not yet loaded.
        save();
        load();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // This guard also blocks the icon, name and resolution taps until LoadTexturePack has
        // finished.
        if (currentTexturePack == null || !currentTexturePack.isLoaded()) {
            // This texture pack is not loaded.
            // Do nothing.
            return;
        }

        // Exports to a timestamped zip in the external cache, then ExportTexturePack action 1
        // opens the upload screen. For example, a pack named "Pack" at millisecond 123 goes to
        // tp_exported/Pack-123.zip.
        if (v.getId() == btnUpload.getId()) {
            // Go upload this TP
            new ExportTexturePack(1).execute(
                    new File(getActivity().getExternalCacheDir(), "tp_exported/" + currentTexturePack.getName()
                            + "-" + System.currentTimeMillis() + ".zip"));
        } else if (v.getId() == btnExport.getId()) {
            // Export this TP
            final TextInputLayout ilName = new TextInputLayout(getActivity());
            // A fresh text field prefilled with the current pack name, used as the dialog's custom
            // view.
            ilName.addView(new TextInputEditText(getActivity()));
            ilName.setHint(getString(R.string.texturescreator_export_dialog_input_hint));
            ilName.getEditText().setText(currentTexturePack.getName());

            CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
            builder.setTitle(getSafeString(R.string.texturescreator_export_dialog_title));
            builder.setContent(getSafeString(R.string.texturescreator_export_dialog_body));
            builder.setPositiveColor(-12876154);
            builder.setPositiveText(R.string.texturescreator_export_dialog_positive);
            builder.setNegativeText(getSafeString(R.string.generic_cancel));
            builder.setCustomView(ilName);
            builder.setClickListener(new CustomDialog.ClickListener() {
                @Override
                public void onConfirmClick(DialogInterface dialog) {
                    // An empty entry shows a toast and returns before any export starts.
                    if (Helper.isEmpty(ilName)) {
                        Toast.makeText(getActivity(), R.string.texturescreator_list_name_picker_error_empty, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The trimmed name is passed through Helper.clean and then used as the zip
                    // name inside ContentUtil.TEXTUREPACK_DIRECTORY. For example, " Pack " becomes
                    // Pack.zip if clean leaves it unchanged.
                    String name = Helper.clean(ilName.getEditText().getText().toString().trim());
                    File file = new File(ContentUtil.TEXTUREPACK_DIRECTORY, name + ".zip");
                    new ExportTexturePack(0).execute(file);
                }

                @Override
                public void onCancelClick(DialogInterface dialog) {

                }
            });
            builder.show();
        } else if (v.getId() == btnApply.getId()) {
            // Apply TP to MCPE.
            if (new File(ResourcePackUtils.MINECRAFTPE_RESOURCE_PACKS_DIRECTORY, currentTexturePack.getName()).exists()) {
                // Duplicate texture exists!
                // Popup a overwrite dialog.
                utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder()
                        .setCategory("Textures Creator")
                        .setAction("Apply")
                        .setLabel("Duplicate exists")
                        .build());
                // Both buttons call apply: "yes" passes true and "no" passes false, and the
                // tracker labels these as overwrite and keep both.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.texturescreator_apply_overwrite_dialog_body, currentTexturePack.getName()));
                builder.setPositiveButton(R.string.texturescreator_apply_overwrite_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Overwrite the archive.
                        utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder()
                                .setCategory("Textures Creator")
                                .setAction("Apply")
                                .setLabel("Duplicate overwrite")
                                .build());
                        // The flag given to execute reaches currentTexturePack.apply as params[0].
                        new ApplyTexturePack().execute(true);
                        AdUtils.showSomeAds(getActivity(), 3);
                    }
                });
                builder.setNegativeButton(R.string.texturescreator_apply_overwrite_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder()
                                .setCategory("Textures Creator")
                                .setAction("Apply")
                                .setLabel("Duplicate keep both")
                                .build());
                        new ApplyTexturePack().execute(false);
                        AdUtils.showSomeAds(getActivity(), 3);
                    }
                });
                builder.show();
            } else {
                // When no folder with the pack's name exists, apply runs with false and no prompt
                // is shown.
                new ApplyTexturePack().execute(false);
                AdUtils.showSomeAds(getActivity(), 3);
            }
        } else if (v.getId() == btnShare.getId()) {
            // Share the TP file with another app.
            if (currentTexturePack.getExportedFile() == null) {
                // Texture Pack is not exported yet, export it!
                new ExportTexturePack(2).execute(
                        new File(getActivity().getExternalCacheDir(), "tp_exported/" + currentTexturePack.getName()
                                + "-" + System.currentTimeMillis() + ".zip"));
            } else {
                // Texture Pack is already exported, go share it!
                try {
                    // getUriForFile needs a provider authority of the package name plus
                    // ".fileprovider", and it needs the file to sit under a path that provider
                    // exposes.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(),
                            getActivity().getPackageName() + ".fileprovider", currentTexturePack.getExportedFile()));
                    intent.setType("application/zip");
                    // The zip goes out as a content link of the app's file provider; the read-URI grant
                    // is set so the receiving app can open it. A missing share target is caught below
                    // and reported with a toast.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.texturescreator_share_error_no_app_found, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (v.getId() == btnBlocks.getId()) {
            // Index 0 is blocks. The other buttons pass 1 through 6 in declaration order, and
            // PartListFragment receives the same pack instance.
            utkActivity.switchFragments(PartListFragment.newInstance(currentTexturePack, 0));
        } else if (v.getId() == btnItems.getId()) {
            utkActivity.switchFragments(PartListFragment.newInstance(currentTexturePack, 1));
        } else if (v.getId() == btnArmor.getId()) {
            utkActivity.switchFragments(PartListFragment.newInstance(currentTexturePack, 2));
        } else if (v.getId() == btnMobs.getId()) {
            utkActivity.switchFragments(PartListFragment.newInstance(currentTexturePack, 3));
        } else if (v.getId() == btnArt.getId()) {
            utkActivity.switchFragments(PartListFragment.newInstance(currentTexturePack, 4));
        } else if (v.getId() == btnGui.getId()) {
            utkActivity.switchFragments(PartListFragment.newInstance(currentTexturePack, 5));
        } else if (v.getId() == btnVarious.getId()) {
            utkActivity.switchFragments(PartListFragment.newInstance(currentTexturePack, 6));
        } else if (v.getId() == ivIcon.getId()) {
            showPackIconPicker();
        } else if (v.getId() == R.id.layout_create_texturepack_name_edit_clickable_area) {
            utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder()
                    .setCategory("Textures Creator")
                    .setAction("Name")
                    .setLabel("Click")
                    .build());
            // The screen shows the new name once the dialog closes.
            currentTexturePack.showNameChangeDialog(getActivity()).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    load();
                    // actionBarTitle reads the pack name, so the action bar is rebuilt after a
                    // rename.
                    initActionBar();
                }
            });
        } else if (v.getId() == tvResolution.getId()) {
            // The field is prefilled with getResolution(true) and limited to numeric input.
            final TextInputLayout ilResolution = new TextInputLayout(getActivity());
            ilResolution.addView(new TextInputEditText(getActivity()));
            ilResolution.setHint(getString(R.string.texturescreator_change_resolution_dialog_input_hint));
            ilResolution.getEditText().setText(Integer.toString(currentTexturePack.getResolution(true)));
            ilResolution.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);

            CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
            builder.setTitle(R.string.texturescreator_change_resolution_dialog_title);
            builder.setContent(R.string.texturescreator_change_resolution_dialog_body);
            builder.setPositiveText(R.string.texturescreator_change_resolution_dialog_positive);
            builder.setPositiveColor(-12876154);
            builder.setNegativeText(R.string.generic_cancel);
            builder.setCustomView(ilResolution);
            builder.setClickListener(new CustomDialog.ClickListener() {
                @Override
                public void onConfirmClick(DialogInterface dialog) {
                    try {
                        // Empty text or a number that does not fit in an int throws
                        // NumberFormatException, which leads to the not-a-number alert below.
                        int resolution = Integer.parseInt(ilResolution.getEditText().getText().toString().trim());

                        // Only powers of two from 8 to 512 pass: 8, 16, 32, 64, 128, 256 and 512.
                        // For example, 48 fails the power test, while 4 and 1024 fail the range
                        // test. All of these failures show the same alert.
                        if (!NumberUtils.isPower2(resolution) || resolution < 8 || resolution > 512) {
                            Helper.showErrorAlert(getActivity(),
                                    getSafeString(R.string.texturescreator_change_resolution_error_power_of_two));
                        } else {
                            // The value reaches setResolution on the background thread. After a
                            // successful change, onPostExecute updates the label and may switch on
                            // low-memory mode.
                            new ChangeResolution().execute(resolution);
                        }
                    } catch (NumberFormatException e) {
                        Helper.showErrorAlert(getActivity(), getString(
                                R.string.texturescreator_change_resolution_error_not_a_number,
                                ilResolution.getEditText().getText().toString().trim()
                        ));
                    }
                }

                @Override
                public void onCancelClick(DialogInterface dialog) {

                }
            });
            builder.show();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The whole pack is reloaded after the mode changes. ChangeResolution's setChecked(true)
        // also arrives here when it actually flips the switch, which causes a reload.
        if (isLiving() && currentTexturePack != null && buttonView.getId() == lowMemorySwitch.getId()) {
            currentTexturePack.enableLowMemoryMode(isChecked);
            new LoadTexturePack().execute();
        }
    }

    @Override
    public void load() {
        if (isLiving() && currentTexturePack != null) {
            // The icon and name are shown at once from whatever the pack holds. LoadTexturePack
            // sets the icon again and fills the resolution label once the pack is loaded.
            ivIcon.setImageBitmap(currentTexturePack.getPackIcon());
            tvName.setText(currentTexturePack.getName());
            if (!currentTexturePack.isLoaded()) {
                new LoadTexturePack().execute();
            }
        }
    }

    private void save() {
        // isLiving and a present pack are required, so an unrestored fragment never starts a save
        // task.
        if (isLiving() && currentTexturePack != null) {
            new SaveTexturePack().execute();
        }
    }

    private void showPackIconPicker() {
        utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder()
                .setCategory("Textures Creator")
                .setAction("Icon")
                .setLabel("Click")
                .build());
        // An explicit intent to this app's package. Its result comes back with request code 18871,
        // which onActivityResult matches.
        Intent intent = new Intent("luminous.ACTION_PICK")
                .putExtra("color", -12756226)
                .setPackage("io.utk.android");
        startActivityForResult(intent, 18871);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked; a result with no Intent is dropped here, as are results that
        // arrive after the fragment is no longer living.
        if (!isLiving() || data == null || currentTexturePack == null) {
            // Not living, no data or no texture pack
            return;
        }
        if (requestCode == 18871) {
            // The picker returns a file path in "single_path". The crop is written beside the
            // source's name with "-cropped" added, in the external cache, and is forced to a 1:1
            // aspect.
            File file = new File(data.getStringExtra("single_path"));
            Crop crop = Crop.of(
                            Uri.fromFile(file),
                            Uri.fromFile(new File(getActivity().getExternalCacheDir(), file.getName() + "-cropped")));
            crop.withAspect(1, 1);
            // The crop is started on the activity, so its result is matched here by
            // Crop.REQUEST_CROP only if the activity passes it on to this fragment.
            crop.start(getActivity());
        } else if (requestCode == Crop.REQUEST_CROP) {
            handleCroppedImage(data);
        }
    }

    private void handleCroppedImage(Intent data) {
        // Either a reported error or a missing output URI counts as a failed crop. The error may
        // be null when only the output is missing.
        Throwable error = Crop.getError(data);
        Uri output = Crop.getOutput(data);
        if (error != null || output == null) {
            // Cropping failed or the output is null
            String message = "Failed to crop image.";
            if (error != null) {
                message += ("\n" + error.getLocalizedMessage());
            }
            LogUtils.log(TexturePackCreatorFragment.class, message, error);
            Helper.showErrorAlert(getActivity(), message, error, true);
            return;
        }
        try {
            // After a resize failure the alert is shown, but the steps below still run. They
            // refresh the view from whatever file is at getPackIconFile.
            resizePackIcon(new File(output.getPath()), currentTexturePack.getPackIconFile());
        } catch (IOException e) {
            Helper.showErrorAlert(getActivity(),
                    "Failed to resize image (Path: " + output.getPath() + ")",
                    e, true);
        }
        // The pack's cached bitmap is reset and Picasso's cache entry for the icon file is
        // dropped, so the next load reads the new file instead of a stale copy.
        currentTexturePack.resetPackIcon();
        Picasso.get().invalidate(currentTexturePack.getPackIconFile());
        load();
    }

    private void resizePackIcon(File source, File destination) throws IOException {
        Bitmap output;
        // Only the width is read. The crop was 1:1, so the height is taken to match.
        int width = ImageUtils.getBitmapSizeFromFile(source).first;
        LogUtils.log(TexturePackCreatorFragment.class, "Raw source has width/height: " + width);
        // Large images are subsampled while decoding to limit memory, then scaled to exactly
        // 64x64. For example, 300 px gives a scale of 4.6875 and a sample size of 4, so about 75
        // px is decoded. The decoder may round a sample size down to a power of two: 200 px gives
        // 3, which decodes as 2, about 100 px.
        if (width > 64) {
            float scale = width / 64f;
            int sampleSize = (int) Math.round(Math.floor(Math.min(scale, scale)));
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            Bitmap tempBitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), options);
            if (tempBitmap == null) {
                throw new IOException("Failed to sample decode image file ("
                        + source.getAbsolutePath() + ")");
            }
            LogUtils.log(TexturePackCreatorFragment.class,
                    String.format(Constants.STRING_FORMAT_LOCALE, "Sampled pack icon has size: %dx%d",
                            tempBitmap.getWidth(), tempBitmap.getHeight()));
            // Filtering is off, so scaling uses nearest-neighbour pixels. The result is saved
            // before either bitmap is recycled.
            output = Bitmap.createScaledBitmap(tempBitmap, 64, 64, false);
            ImageUtils.saveBitmap(output, destination);
            tempBitmap.recycle();
        } else {
            // Images 64 px wide or smaller are decoded in full and scaled to 64x64, so a 32 px
            // icon is enlarged.
            Bitmap tempBitmap = BitmapFactory.decodeFile(source.getAbsolutePath());
            if (tempBitmap == null) {
                throw new IOException("Failed to decode image file ("
                        + source.getAbsolutePath() + ")");
            }
            output = Bitmap.createScaledBitmap(tempBitmap, 64, 64, false);
            ImageUtils.saveBitmap(output, destination);
            tempBitmap.recycle();
        }
        output.recycle();
    }

    private void showShowcaseOverlay() {
        // Four targets with fixed ids. LoadTexturePack calls this after each successful load, and
        // ShowcaseOverlay decides which of them to show.
        ShowcaseOverlay.show(this,
                new ShowcaseOverlay.ShowcaseTarget(81, ivIcon,
                        getString(R.string.showcase_textures_change_icon_title),
                        getString(R.string.showcase_textures_change_icon_subtitle)
                ),
                new ShowcaseOverlay.ShowcaseTarget(82, tvName,
                        getString(R.string.showcase_textures_creator_rename_title),
                        getString(R.string.showcase_textures_creator_rename_subtitle)
                ),
                new ShowcaseOverlay.ShowcaseTarget(83, btnApply,
                        getString(R.string.showcase_textures_creator_apply_title),
                        getString(R.string.showcase_textures_creator_apply_subtitle)
                ),
                new ShowcaseOverlay.ShowcaseTarget(84, btnUpload,
                        getString(R.string.showcase_textures_creator_upload_title),
                        getString(R.string.showcase_textures_creator_upload_subtitle)
                )
        );
    }

    /**
     * Loads the pack off the main thread. The status string is "success" or the error text, and
     * onPostExecute compares it to choose between an alert and updating the views.
     */
    private class LoadTexturePack extends AsyncTask<String, String, String> {

        private int resolution;

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.texturescreator_loading_progress));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                currentTexturePack.load();
                // Read on the background thread and kept in a field, so onPostExecute can fill the
                // label without touching the pack again.
                resolution = currentTexturePack.getResolution(true);
                return "success";
            } catch (Exception e) {
                LogUtils.log(LoadTexturePack.class, "Failed to load Texture Pack (extract)", e);
                // Adding an empty string turns a null message into "null", so status is never null
                // when equals is called on it.
                return "" + e.getLocalizedMessage();
            }
        }

        @Override
        protected void onPostExecute(String status) {
            if (!isLiving()) {
                // Fragment is not living. Don't do anything.
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            // Any other status is the exception text, which is inserted into the localized error
            // alert.
            if (!status.equals("success")) {
                Helper.showErrorAlert(getActivity(), getString(R.string.texturescreator_loading_error, status));
                return;
            }
            ivIcon.setImageBitmap(currentTexturePack.getPackIcon());
            // The same value fills both placeholders of the label.
            tvResolution.setText(getString(R.string.texturescreator_change_resolution_label, resolution, resolution));
            showShowcaseOverlay();
        }
    }

    private class SaveTexturePack extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            // The dialog is shown only while the fragment is living. The background save still
            // runs either way, because save is also called from onPause.
            if (!isLiving()) {
                return;
            }
            progressDialog.setMessage(getString(R.string.texturescreator_save_progress_title));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Any exception from save becomes the status text instead of propagating off the
                // background thread.
                currentTexturePack.save();
                return "success";
            } catch (Exception e) {
                LogUtils.log(LoadTexturePack.class, "Failed to save Texture Pack", e);
                return "" + e.getLocalizedMessage();
            }
        }

        @Override
        @DebugLog
        protected void onPostExecute(String status) {
            if (!isLiving()) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                // A failing cancel is logged instead of thrown, so the status check below still
                // runs.
                try {
                    progressDialog.cancel();
                } catch (IllegalArgumentException e) {
                    LogUtils.log(TexturePackCreatorFragment.class, "Failed to cancel ProgressDialog.", e);
                }
            }
            if (!status.equals("success")) {
                Helper.showErrorAlert(getActivity(), getString(R.string.texturescreator_save_error, status));
                return;
            }
            LogUtils.log(SaveTexturePack.class, "Saved Texture Pack");
        }
    }

    private class ChangeResolution extends AsyncTask<Integer, String, String> {

        int resolution;

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.texturescreator_change_resolution_progress));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Integer... params) {
            // Kept in a field so onPostExecute can decide on low-memory mode and fill the label.
            resolution = params[0];
            try {
                currentTexturePack.setResolution(resolution);
                return "success";
            } catch (IOException | NullPointerException e) {
                LogUtils.log(ChangeResolution.class, "Failed to change resolution to "
                        + resolution, e);
                return "" + e.getLocalizedMessage();
            }
        }

        @Override
        @DebugLog
        protected void onPostExecute(String status) {
            if (!isLiving()) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            if (!status.equals("success")) {
                // Something went wrong.
                Helper.showErrorAlert(getActivity(), getString(R.string.texturescreator_change_resolution_error, status));
                return;
            }
            // Values 32 to 512 turn on low-memory mode. setChecked triggers onCheckedChanged, and
            // so a reload, only if the switch was off. Values 8 and 16 leave the switch as it is.
            if (resolution >= 32) {
                // Enable low memory mode
                lowMemorySwitch.setChecked(true);
            }
            Toast.makeText (getActivity(), R.string.texturescreator_change_resolution_success, 1).show();
            tvResolution.setText(getString(R.string.texturescreator_change_resolution_label, resolution, resolution));
        }
    }

    /**
     * Applies the pack off the main thread. The Boolean parameter is passed straight to apply and
     * is true only after the overwrite prompt is accepted.
     */
    private class ApplyTexturePack extends AsyncTask<Boolean, String, String> {

        @Override
        protected void onPreExecute() {
            Toast.makeText(getActivity(), R.string.texturescreator_apply_progress, Toast.LENGTH_LONG).show();
            progressDialog.setMessage(getString(R.string.texturescreator_apply_progress));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Boolean... params) {
            try {
                // Only IOException and JSONException are turned into a status here.
                currentTexturePack.apply(params[0]);
                return "success";
            } catch (IOException | JSONException e) {
                LogUtils.log(LoadTexturePack.class, "Failed to apply Resource Pack", e);
                return "" + e.getLocalizedMessage();
            }
        }

        @Override
        @DebugLog
        protected void onPostExecute(String status) {
            if (!isLiving()) {
                return;
            }
            if (isLiving() && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            if (!status.equals("success")) {
                Helper.showErrorAlert(getActivity(), getString(R.string.texturescreator_apply_error, status));
            } else {
                // On success, a dialog offers to open the app with the hard-coded package through
                // AppUtils.open, and a toast repeats the success text.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.texturescreator_apply_success_title);
                builder.setMessage(R.string.texturescreator_apply_success_body);
                builder.setPositiveButton(R.string.texturescreator_apply_success_open_mc, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.open(getActivity(), "com.mojang.minecraftpe");
                    }
                });
                builder.setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                });
                builder.show();
                Toast.makeText(getActivity(), R.string.texturescreator_apply_success_body, Toast.LENGTH_LONG).show();
            }
            // The vibration runs after both success and failure, for 100 ms, and only on devices
            // that report a vibrator.
            Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(100);
            }
        }

    }

    private class ExportTexturePack extends AsyncTask<File, String, String> {

        /**
         * Read in onPostExecute to choose what follows a successful export. Values outside 0 to 2
         * do nothing further.
         */
        private int completionAction;

        /**
         * @param completionAction An integer representing an action to perform after export is completed.
         *                         0 - Do nothing. Show a message.
         *                         1 - Upload this Texture Pack
         *                         2 - Share this Texture Pack
         */
        private ExportTexturePack(int completionAction) {
            this.completionAction = completionAction;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.texturescreator_export_progress));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(File... params) {
            try {
                // The target file comes from the caller: the cache for upload and share, or the
                // pack directory for the export dialog.
                currentTexturePack.export(params[0]);
                return "success";
            } catch (IOException | ZipException e) {
                LogUtils.log(LoadTexturePack.class, "Failed to export Texture Pack", e);
                return "" + e.getLocalizedMessage();
            }
        }

        @Override
        @DebugLog
        protected void onPostExecute(String status) {
            if (!isLiving()) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            if (!status.equals("success")) {
                Helper.showErrorAlert(getActivity(), getString(R.string.texturescreator_export_error, status));
                return;
            }
            // Action 0 toasts the absolute path of the file the pack reports as exported.
            if (completionAction == 0) {
                Toast.makeText (getActivity(), "Texture Pack exported to "
                        + currentTexturePack.getExportedFile().getAbsolutePath(), 1).show();
            } else if (completionAction == 1) {
                // Go to upload this TP
                UTKApplication.getInstance().getAnalytics2().trackUpload(ContentType.TEXTURE);
                // The stored upload count is raised by one before the upload screen opens, even
                // though the upload itself has not happened yet.
                int totalUploads = UTKApplication.getInstance().getUserTracker().getTotalUploads();
                UTKApplication.getInstance().getUserTracker().setTotalUploads(totalUploads + 1);
                // The exported zip is handed to the upload tabs with the fixed type argument 6.
                utkActivity.switchFragments(AddContentTabs.newInstance(6, currentTexturePack.getExportedFile()));
            } else if (completionAction == 2) {
                // Re-enters onClick as if share were tapped. The loaded check passes, and the
                // exported-file check now decides whether the share intent is sent.
                onClick(btnShare);
            }

        }

    }
}
