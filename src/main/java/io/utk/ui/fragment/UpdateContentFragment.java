/*
 * Lets a signed-in user upload a new version of an existing map, mod, skin or texture pack, with a
 * version number, a changelog, a progress value and, for some types, a target game version. The
 * content and user objects come in through newInstance, and every handler returns early when
 * content is null. onResume fills the progress bar and shows only the rows that apply to the
 * content type. The file buttons open a per-type picker that sets one of four File fields,
 * compressing map and mod folders in the background first. The submit button checks the form and
 * that field, then doSubmit sends everything as one multipart request whose JSON reply decides
 * between going back and showing an error.
 */
package io.utk.ui.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.android.R;
import io.utk.common.Toast;
import io.utk.content.ContentUtil;
import io.utk.content.MapUtil;
import io.utk.content.PickContent;
import io.utk.content.model.Content;
import io.utk.content.model.Map;
import io.utk.content.model.Mod;
import io.utk.content.model.Skin;
import io.utk.content.model.TexturePack;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.localcontent.model.LocalContent;
import io.utk.ui.features.localcontent.model.LocalMap;
import io.utk.ui.features.localcontent.model.LocalMod;
import io.utk.ui.features.localcontent.model.LocalSkin;
import io.utk.ui.features.localcontent.model.LocalTexturePack;
import io.utk.ui.features.upload.AddContentTabs;
import io.utk.ui.features.user.model.LoggedInUser;
import io.utk.util.API;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a separate File field for each content type, but only the field that matches
 * content.getContentType() is ever checked or uploaded.
 */
public class UpdateContentFragment extends Fragment implements View.OnClickListener {

    /**
     * Set by the mod picker, either directly from a picked file or by CompressModTask from a
     * chosen folder; showModPicker clears it to null before offering choices.
     */
    private File modFile;
    private File skinFile;
    private File texturePackFile;
    /**
     * Holds either the archive built by CompressMapTask from a world folder or a file picked as-is
     * from storage; submitContent requires 1024 to 50,000,000 bytes.
     */
    private File compressedMapFile;

    /**
     * Index 0, 1 and 2 are sent as version_major, version_minor and version_patch, and each must
     * parse as an integer before anything is submitted.
     */
    private EditText[] etVersion = new EditText[3];
    private FloatLabeledEditText etChangelog;
    private Spinner targetVersion;
    private TextView tvFilePath;
    private TextView tvProgress;
    private TextView tvProgressTitle;
    private Button btnChooseFile;
    private Button btnSubmit;
    private SeekBar contentProgress;
    /**
     * One dialog is shared by both compression tasks and the upload, so the last caller's message
     * and indeterminate setting win.
     */
    private ProgressDialog progressDialog;

    /**
     * Both are assigned only by newInstance; the framework's no-argument construction leaves them
     * null.
     */
    private Content content;
    private LoggedInUser user;
    /**
     * Static, assigned in onCreate, and used only to call onBackPressed after a successful update.
     */
    private static UTKActivity utkActivity;

    /**
     * Sets the fields directly on the new instance, so callers must use this instead of the
     * constructor to get a working form.
     */
    public static UpdateContentFragment newInstance(Content content, LoggedInUser user) {
        UpdateContentFragment fragment = new UpdateContentFragment();
        fragment.content = content;
        fragment.user = user;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the host activity is a UTKActivity; any other host throws
        // ClassCastException here.
        utkActivity = (UTKActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_content_update, container,false);
        etVersion[0] = (EditText) view.findViewById(R.id.layout_update_content_version_1);
        etVersion[1] = (EditText) view.findViewById(R.id.layout_update_content_version_2);
        etVersion[2] = (EditText) view.findViewById(R.id.layout_update_content_version_3);
        etChangelog = (FloatLabeledEditText) view.findViewById(R.id.layout_update_content_changelog);
        tvFilePath = (TextView) view.findViewById(R.id.layout_update_content_file_path);
        tvProgressTitle = (TextView) view.findViewById(R.id.layout_update_content_progress_title);
        tvProgress = (TextView) view.findViewById(R.id.layout_update_content_progress_count);
        targetVersion = (Spinner) view.findViewById(R.id.layout_update_content_target_version_spinner);
        contentProgress = (SeekBar) view.findViewById(R.id.layout_update_content_progress_seekbar);
        btnChooseFile = (Button) view.findViewById(R.id.layout_update_content_file_choose_btn);
        btnSubmit = (Button) view.findViewById(R.id.layout_update_content_submit_btn);
        progressDialog = new ProgressDialog(getActivity());
        // Not cancelable, so the user cannot dismiss it by tapping outside while compression or
        // upload is still running.
        progressDialog.setCancelable(false);

        // ripple returns the view it was given, which lets the listener be set in the same
        // statement; both buttons share the onClick below, which tells them apart by id.
        ViewUtils.ripple(btnChooseFile).setOnClickListener(this);
        ViewUtils.ripple(btnSubmit).setOnClickListener(this);

        // Keeps the percentage label in step with the bar, including changes made in code, so
        // setProgress in onResume also updates the label.
        contentProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The bar value is shown with a percent sign, for example 40 becomes "40%".
                tvProgress.setText(i + "%");
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        return view;
    }

    @Override
    public void onResume() {
        // Runs on every resume, so the bar is reset from the content object each time the fragment
        // returns to the foreground.
        super.onResume();

        // Content types: 1 = map, 2 = mod, 5 = skin, 6 = texture pack
        if (content != null && (content.getContentType() == 1 || content.getContentType() == 2 ||
                content.getContentType() == 5 || content.getContentType() == 6)) {
            // Stays -1 only if no case matches, which the surrounding check rules out.
            int progress = -1;

            switch (content.getContentType()) {
                case 1:
                    progress = ((Map) content).getProgress();
                    break;
                case 2:
                    progress = ((Mod) content).getProgress();
                    break;
                case 5:
                    progress = ((Skin) content).getProgress();
                    break;
                case 6:
                    progress = ((TexturePack) content).getProgress();
                    break;
            }

            contentProgress.setProgress(progress);
            // Called after the bar is set so the layout reflects the content type; repeat calls
            // are harmless because the placeholder text is gone after the first replacement.
            prepareLayout();
        }
    }

    @Override
    public void onClick(View view) {
        if (content == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.layout_update_content_submit_btn:
                submitContent();
                break;
            case R.id.layout_update_content_file_choose_btn:
                // Each content type gets its own picker; any other type makes this button do
                // nothing.
                switch (content.getContentType()) {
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
                }
                break;
        }
    }

    /**
     * Hides the progress, target version and file rows first, then reveals only those that apply
     * to the type. Maps and skins get progress and file, while mods and texture packs also get the
     * target version row. The rows are the parent groups of those views, not the views themselves.
     */
    private void prepareLayout() {
        if (content == null) {
            return;
        }

        ((ViewGroup) contentProgress.getParent()).setVisibility(View.GONE);
        ((ViewGroup) targetVersion.getParent()).setVisibility(View.GONE);
        ((ViewGroup) btnChooseFile.getParent()).setVisibility(View.GONE);
        // The title index is the content type minus one, for example type 6 reads
        // CONTENT_TITLES[5], so that array needs at least six entries.
        tvFilePath.setText((tvFilePath.getText().toString().trim()).replace("%contentName%", AddContentTabs.CONTENT_TITLES[content.getContentType() - 1]));
        tvProgressTitle.setText(tvProgressTitle.getText().toString().trim().replace("%contentName%", AddContentTabs.CONTENT_TITLES[content.getContentType() - 1]));
        btnChooseFile.setText(btnChooseFile.getText().toString().trim().replace("%contentName%", AddContentTabs.CONTENT_TITLES[content.getContentType() - 1]));
        btnSubmit.setText(btnSubmit.getText().toString().trim().replace("%contentName%", AddContentTabs.CONTENT_TITLES[content.getContentType() - 1]));

        switch (content.getContentType()) {
            case 1:
                ((ViewGroup) contentProgress.getParent()).setVisibility(View.VISIBLE);
                ((ViewGroup) btnChooseFile.getParent()).setVisibility(View.VISIBLE);
                break;
            case 2:
                ((ViewGroup) contentProgress.getParent()).setVisibility(View.VISIBLE);
                ((ViewGroup) targetVersion.getParent()).setVisibility(View.VISIBLE);
                ((ViewGroup) btnChooseFile.getParent()).setVisibility(View.VISIBLE);
                break;
            case 5:
                ((ViewGroup) contentProgress.getParent()).setVisibility(View.VISIBLE);
                ((ViewGroup) btnChooseFile.getParent()).setVisibility(View.VISIBLE);
                break;
            case 6:
                ((ViewGroup) contentProgress.getParent()).setVisibility(View.VISIBLE);
                ((ViewGroup) targetVersion.getParent()).setVisibility(View.VISIBLE);
                ((ViewGroup) btnChooseFile.getParent()).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure: version fields, then changelog
     * presence, changelog length, and finally the file for the current type. Only when all pass is
     * the shared dialog shown and doSubmit called.
     */
    private void submitContent() {
        if (content == null) {
            return;
        }

        if (getView() instanceof ViewGroup) {
            // Runs before validation, so every empty text field shakes whenever submit is pressed,
            // even when the error reported below concerns something else.
            shakeAll((ViewGroup) getView());
        }

        // All three parts must be present and integer, for example "1", "2", "x" fails on the
        // third and nothing is submitted.
        if (Helper.isEmpty(etVersion[0]) || Helper.isEmpty(etVersion[1]) || Helper.isEmpty(etVersion[2]) ||!NumberUtils.isInteger(etVersion[0].getText().toString().trim()) ||
                !NumberUtils.isInteger(etVersion[1].getText().toString().trim()) ||!NumberUtils.isInteger(etVersion[2].getText().toString().trim())) {
            Toast.makeText(getActivity(), "You have to enter a new version number", Toast.LENGTH_LONG).show();

            return;
        }

        if (Helper.isEmpty(etChangelog)) {
            etChangelog.setError("Enter a Changelog here");

            return;
        }

        // The bounds are the ones passed to Helper.checkLength, 10 and 255 characters, applied to
        // the changelog text as returned by getTextString.
        if (!Helper.checkLength(etChangelog.getTextString(), 10, 255)) {
            etChangelog.setError("You should use between 10 and 255 characters");

            return;
        }

        switch (content.getContentType()) {
            case 1:
                // A map archive smaller than 1024 bytes is treated as broken, as is a null or
                // non-regular file.
                if (compressedMapFile == null || !compressedMapFile.isFile() || compressedMapFile.length() < 1024) {
                    Helper.showErrorAlert(getActivity(), "Something is wrong with your selected Map, please try choosing one again.", null, true);

                    return;
                }

                // The limit is in decimal units, 50,000,000 bytes, so a file of 52,428,800 bytes
                // (50 binary megabytes) is rejected.
                if (compressedMapFile.length() > (50*1000*1000)) {
                    Helper.showErrorAlert(getActivity(),
                            "Selected Map size (" + NumberUtils.getHumanReadableByteCount(compressedMapFile.length(), true) +
                            ") is to big to be submitted, please pick one" + "with less than 50 Megabytes.", null, true);

                    return;
                }

                progressDialog.setMessage("Submitting Map...");
                break;
            case 2:
                // A mod only needs to be a regular file of at least 32 bytes.
                if (modFile == null || !modFile.isFile() || modFile.length() < 32) {
                    Helper.showErrorAlert(getActivity(), "Something is wrong with your selected Mod, please try choosing one again.", null, true);

                    return;
                }

                progressDialog.setMessage("Submitting Mod...");
                break;
            case 5:
                // Beyond being a regular file, the skin must pass Skin.isValidSkin.
                if (skinFile == null || !skinFile.isFile() || !Skin.isValidSkin(skinFile)) {
                    Helper.showErrorAlert(getActivity(), "Your selected Skin is invalid.", null, true);

                    return;
                }

                progressDialog.setMessage("Submitting Skin...");
                break;
            case 6:
                // The name check is case-sensitive, so "pack.ZIP" is rejected, and the archive
                // must be at least 1024 bytes.
                if (texturePackFile == null || !texturePackFile.isFile() || !texturePackFile.getName().endsWith(".zip") || texturePackFile.length() < 1024) {
                    Helper.showErrorAlert(getActivity(), "The selected Texture Pack is invalid.", null, true);

                    return;
                }

                progressDialog.setMessage("Submitting Texture Pack...");
                break;
            // Unknown types return before the dialog appears, so nothing is left spinning.
            default:
                return;
        }

        // Starts indeterminate; Ion's uploadProgressDialog below then drives the same dialog while
        // bytes are sent.
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        doSubmit();
    }

    private void doSubmit() {
        // The update URL template takes the content type and the content id in that order,
        // formatted with the app's fixed locale.
        final String url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_CONTENT_UPDATE, content.getContentType(), content.getId());
        File fileToUpload = null;
        String fieldName = null;

        // Repeats the type dispatch from submitContent to pick the validated file and its
        // multipart field name; the default branch cannot be reached after that validation.
        switch (content.getContentType()) {
            case 1:
                fileToUpload = compressedMapFile;
                fieldName = "map";
                break;
            case 2:
                fileToUpload = modFile;
                fieldName = "mod";
                break;
            case 5:
                fileToUpload = skinFile;
                fieldName = "skin";
                break;
            case 6:
                fileToUpload = texturePackFile;
                fieldName = "texturepack";
                break;
            default:
                return;
        }

        // Sends one multipart POST with noCache, containing the file plus progress, changelog,
        // target version, the three version parts, the user id as "me" and the session token. The
        // target value is read from the spinner even when its row is hidden, and the cast requires
        // the spinner's items to be Strings.
        Ion.with(getActivity()).load(url).uploadProgressDialog(progressDialog).noCache()
                .setMultipartFile(fieldName, fileToUpload)
                .setMultipartParameter("progress", Integer.toString(contentProgress.getProgress()))
                .setMultipartParameter("changelog", etChangelog.getTextString().trim())
                .setMultipartParameter("target", (String) targetVersion.getItemAtPosition(targetVersion.getSelectedItemPosition()))
                .setMultipartParameter("version_major", etVersion[0].getText().toString().trim())
                .setMultipartParameter("version_minor", etVersion[1].getText().toString().trim())
                .setMultipartParameter("version_patch", etVersion[2].getText().toString().trim())
                .setMultipartParameter("me", Long.toString(user.getUid()))
                .setMultipartParameter("token", user.getToken()).asString().setCallback(new FutureCallback<String>() {
                    @DebugLog
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // The reply can arrive after the fragment has left its activity; touching
                        // dialogs or getActivity() then would act on a dead screen, so it is
                        // ignored.
                        if (!isAdded() || isDetached() || isRemoving()) {
                            return;
                        }

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }

                        // A failed request, an empty body or an HTML page all count as errors; an
                        // HTML page is shown in full with its URL, the rest as a generic alert
                        // carrying the exception.
                        if (e != null || TextUtils.isEmpty(result) || result.startsWith("<!DOCTYPE html>")) {
                            if (!TextUtils.isEmpty(result) && result.startsWith("<!DOCTYPE html>")) {
                                Helper.showErrorPage(getActivity(), url, result);
                            } else {
                                Helper.showErrorAlert(getActivity(), "Something went wrong.", e, true);
                            }

                            return;
                        }

                        try {
                            // The body must be a JSON object with integer "success" and "code"
                            // keys; a missing key or non-JSON body throws JSONException and ends
                            // in the parse error alert below.
                            JSONObject response = new JSONObject(result);

                            if (response.getInt("success") == 1 && response.getInt("code") == 200) {
                                Toast.makeText(getActivity(), "Updated!", Toast.LENGTH_LONG).show();

                                // On success the activity's back action closes this form.
                                utkActivity.onBackPressed();
                            } else if (response.getInt("success") == 0 && response.getInt("code") == 429) {
                                Toast.makeText(getActivity(), "You're trying to submit too fast. Try again later.", Toast.LENGTH_LONG).show();
                            } else {
                                // Any other reply shows the server's message with its code, for
                                // example code 403 ends the text with "Error Code: 403".
                                Helper.showErrorAlert(getActivity(), response.getString("message") + "\n\nError Code: " + response.getInt("code"), null, true);
                            }
                        } catch (JSONException ex) {
                            Helper.showErrorAlert(getActivity(), "Failed to parse Server Response.", ex, true);
                        }
                    }
                });
    }

    /**
     * Compresses a chosen world folder off the main thread. The String result carries either the
     * archive's absolute path or a message starting with "FAIL", and onPostExecute tells them
     * apart by that prefix.
     */
    private class CompressMapTask extends AsyncTask<File, Integer, String> {

        @Override
        public void onPreExecute() {
            progressDialog.setMessage("Compressing Map...");
            // Made determinate for compression, unlike the indeterminate upload dialog, though
            // nothing here publishes progress.
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(File... voids) {
            try {
                // The argument is the world folder; the owner tag passed along is the user's name
                // and id joined by a pipe, for example "alex|42".
                return MapUtil.compressMapSynchronous(getActivity(), voids[0], user.getName() + "|" + user.getUid()).getAbsolutePath();
            } catch (Exception e) {
                LogUtils.log(CompressMapTask.class, "Failed to compress Map.", e);

                // Exceptions are turned into the "FAIL " sentinel so onPostExecute, back on the
                // main thread, can show the message.
                return "FAIL " + e.getLocalizedMessage();
            }
        }

        @Override
        public void onPostExecute(String file) {
            progressDialog.cancel();

            if (file.startsWith("FAIL")) {
                // The regex removes only the first "FAIL", so "FAIL Disk full" is shown as " Disk
                // full" with its leading space.
                Helper.showErrorAlert(getActivity(), file.replaceFirst("(FAIL)", ""), null, true);
            } else {
                // The archive path becomes the map to upload and is shown with its human-readable
                // size.
                compressedMapFile = new File(file);

                tvFilePath.setVisibility(View.VISIBLE);
                tvFilePath.setText(compressedMapFile.getAbsolutePath() + " (" + NumberUtils.getHumanReadableByteCount(compressedMapFile.length(), true) + ")");
            }
        }
    }

    /**
     * Compresses a chosen mod folder in the background, as a map folder is, and stores the result
     * as modFile, which is the file that is uploaded for mods.
     */
    private class CompressModTask extends AsyncTask<File, Integer, String> {

        @Override
        public void onPreExecute() {
            progressDialog.setMessage("Compressing Mod...");
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(File... voids) {
            try {
                // Uses the same compression routine and owner tag as the map task, applied to the
                // mod folder.
                return MapUtil.compressMapSynchronous(getActivity(), voids[0], user.getName() + "|" + user.getUid()).getAbsolutePath();
            } catch (Exception e) {
                LogUtils.log(CompressModTask.class, "Failed to compress Mod.", e);
                return "FAIL " + e.getLocalizedMessage();
            }
        }

        @Override
        public void onPostExecute(String file) {
            progressDialog.cancel();

            if (file.startsWith("FAIL")) {
                // Strips the sentinel the same way as the map task before showing the error.
                Helper.showErrorAlert(getActivity(), file.replaceFirst("(FAIL)", ""), null, true);
            } else {
                // Replaces the modFile that showModPicker cleared, so submit sees the compressed
                // mod.
                modFile = new File(file);

                tvFilePath.setVisibility(View.VISIBLE);
                tvFilePath.setText(modFile.getAbsolutePath() + " (" + NumberUtils.getHumanReadableByteCount(modFile.length(), true) + ")");
            }
        }
    }

    /**
     * Row 0 of the list is the storage picker, and each later row i is the map at index i - 1 of
     * the array returned by ContentUtil.getMaps.
     */
    private void showMapPicker() {
        final List<Object> availableMaps = new ArrayList<>();
        final LocalMap[] actualAvailableMaps = ContentUtil.getMaps();

        availableMaps.add("Pick from sdcard");

        for (LocalMap map : actualAvailableMaps) {
            availableMaps.add(map.getName());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select a " + AddContentTabs.CONTENT_TITLES[0]);
        builder.setCancelable(true);
        builder.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, availableMaps),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == 0) {
                            PickContent picker = new PickContent();
                            picker.setListener(new PickContent.PickerListener() {
                                @Override
                                public void filePicked(File file) {
                                    // A file picked from storage is used as the map archive
                                    // directly, with no compression.
                                    if (!file.exists() || !file.isFile()) {
                                        Helper.showErrorAlert(getActivity(), "Invalid Map selected. Path: " + file.getAbsolutePath(), null, true);

                                        return;
                                    }

                                    compressedMapFile = file;
                                    tvFilePath.setVisibility(View.VISIBLE);
                                    tvFilePath.setText(compressedMapFile.getAbsolutePath() + " (" + NumberUtils.getHumanReadableByteCount(compressedMapFile.length(), true) + ")");
                                }
                            });
                            picker.showDialog(getActivity(), Environment.getExternalStorageDirectory());
                        } else {
                            // The one-row offset maps the tap to the array, for example tapping
                            // the third row (i = 2) selects actualAvailableMaps[1].
                            File mapDir = actualAvailableMaps[i-1].getFile();

                            // The short-circuit order matters: listFiles is reached only once the
                            // path is known to be a directory, and an empty folder is rejected.
                            if (!mapDir.exists() || !mapDir.isDirectory() || mapDir.listFiles().length < 1) {
                                Helper.showErrorAlert(getActivity(), "Invalid Map selected. Path: " +
                                        actualAvailableMaps[i-1].getFile().getAbsolutePath(), null, true);
                            } else {
                                // Compression runs in the background and sets compressedMapFile
                                // only when it succeeds.
                                new CompressMapTask().execute(mapDir);
                            }
                        }
                    }
                });

        builder.show();
    }

    private void showModPicker() {
        // Cleared first so a cancelled or failed choice cannot leave an earlier mod in place for
        // submit.
        modFile = null;

        final List<Object> availableMods = new ArrayList<>();
        final LocalMod[] actualAvailableMods = ContentUtil.getMods();

        availableMods.add("Pick from sdcard");

        for (LocalMod map : actualAvailableMods) {
            availableMods.add(map.getName());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select a " + AddContentTabs.CONTENT_TITLES[1]);
        builder.setCancelable(true);
        builder.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, availableMods),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == 0) {
                            PickContent picker = new PickContent();
                            picker.setListener(new PickContent.PickerListener() {
                                @Override
                                public void filePicked(File file) {
                                    if (!file.exists() || !file.isFile()) {
                                        Helper.showErrorAlert(getActivity(), "Invalid Mod selected.", null, true);

                                        return;
                                    }

                                    modFile = file;
                                    tvFilePath.setVisibility(View.VISIBLE);
                                    tvFilePath.setText(modFile.getAbsolutePath() + " (" + NumberUtils.getHumanReadableByteCount(modFile.length(), true) + ")");
                                }
                            });
                            picker.showDialog(getActivity(), Environment.getExternalStorageDirectory());
                        } else {
                            // Rebuilds the folder path from MOD_DIRECTORY and the displayed name,
                            // indexing the list that includes the header row, so no offset is
                            // needed here.
                            File file = new File(ContentUtil.MOD_DIRECTORY, (String) availableMods.get(i));

                            if (!file.exists() || !file.isDirectory() || file.listFiles().length < 1) {
                                Helper.showErrorAlert(getActivity(), "Invalid Mod selected.", null, true);
                            } else {
                                // A valid, non-empty mod folder is compressed; the archive is
                                // stored by CompressModTask.
                                new CompressModTask().execute(file);
                            }
                        }
                    }
                });

        builder.show();
    }

    private void showSkinPicker() {
        // Cleared first so submit fails validation unless a new skin is actually chosen.
        skinFile = null;

        final List<Object> availableSkins = new ArrayList<>();
        final LocalSkin[] actualAvailableSkins = ContentUtil.getSkins();

        availableSkins.add("Pick from sdcard");
        // The LocalSkin objects themselves are added, so the list shows each one's toString and
        // the tap handler can read the file back out.
        availableSkins.addAll(Arrays.asList(actualAvailableSkins));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select a " + AddContentTabs.CONTENT_TITLES[4]);
        builder.setCancelable(true);
        builder.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, availableSkins),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == 0) {
                            PickContent picker = new PickContent();
                            picker.setListener(new PickContent.PickerListener() {
                                @Override
                                public void filePicked(File file) {
                                    if (!file.exists() || !file.isFile()) {
                                        Helper.showErrorAlert(getActivity(), "Invalid Skin selected.", null, true);

                                        return;
                                    }

                                    skinFile = file;
                                    tvFilePath.setVisibility(View.VISIBLE);
                                    tvFilePath.setText(skinFile.getAbsolutePath());
                                }
                            });
                            picker.showDialog(getActivity(), Environment.getExternalStorageDirectory());
                        } else {
                            // Index i works directly because the header row shares the list with
                            // the skins; the cast relies on every later entry being a
                            // LocalContent.
                            File file = ((LocalContent) availableSkins.get(i)).getFile();

                            if (!file.exists() || !file.isFile()) {
                                Helper.showErrorAlert(getActivity(), "Invalid Skin selected.", null, true);
                            } else {
                                skinFile = file;
                                tvFilePath.setVisibility(View.VISIBLE);
                                tvFilePath.setText(skinFile.getAbsolutePath());
                            }
                        }
                    }
                });

        builder.show();
    }

    private void showTexturePackPicker() {
        texturePackFile = null;

        final List<Object> availableTexturePacks = new ArrayList<>();
        // Only compressed texture packs are offered, matching the .zip and size checks applied on
        // submit.
        final LocalTexturePack[] actualAvailableTexturePacks = ContentUtil.getCompressedTexturePacks();

        availableTexturePacks.add("Pick from sdcard");
        availableTexturePacks.addAll(Arrays.asList(actualAvailableTexturePacks));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select a " + AddContentTabs.CONTENT_TITLES[5]);
        builder.setCancelable(true);
        builder.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, availableTexturePacks),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == 0) {
                            PickContent picker = new PickContent();
                            picker.setListener(new PickContent.PickerListener() {
                                @Override
                                public void filePicked(File file) {
                                    if (!file.exists() || !file.isFile()) {
                                        Helper.showErrorAlert(getActivity(), "Invalid Texture Pack selected.", null, true);

                                        return;
                                    }

                                    texturePackFile = file;
                                    tvFilePath.setVisibility(View.VISIBLE);
                                    tvFilePath.setText(texturePackFile.getAbsolutePath() + " (" + NumberUtils.getHumanReadableByteCount(texturePackFile.length(), true) + ")");
                                }
                            });
                            picker.showDialog(getActivity(), Environment.getExternalStorageDirectory());
                        } else {
                            // Same lookup as the skin picker: the entry at i is the pack object
                            // itself, and its file must be a regular file.
                            File file = ((LocalContent) availableTexturePacks.get(i)).getFile();

                            if (!file.exists() || !file.isFile()) {
                                Helper.showErrorAlert(getActivity(), "Invalid Texture Pack selected.", null, true);
                            } else {
                                texturePackFile = file;
                                tvFilePath.setVisibility(View.VISIBLE);
                                tvFilePath.setText(texturePackFile.getAbsolutePath() + " (" + NumberUtils.getHumanReadableByteCount(texturePackFile.length(), true) + ")");
                            }
                        }
                    }
                });

        builder.show();
    }

    /**
     * Walks the view tree depth-first, recursing into nested groups so fields inside inner layouts
     * are also checked.
     */
    private static void shakeAll(ViewGroup layout) {
        final int childCount = layout.getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View child = layout.getChildAt(i);

            if (child instanceof ViewGroup) {
                shakeAll((ViewGroup) child);
            } else if (child instanceof EditText) {
                if (Helper.isEmpty((EditText) child)) {
                    shake(child);
                }
            }
        }
    }

    private static void shake(View v) {
        // Each empty field plays the shake animation after a 100 ms delay, and the fields shake
        // independently.
        YoYo.with(Techniques.Shake).delay(100).playOn(v);
    }
}
