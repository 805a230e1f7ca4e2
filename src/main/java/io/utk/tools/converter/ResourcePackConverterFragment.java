/*
 * Fragment that guides the user through turning a picked .zip resource pack into an applied pack,
 * then launching the game. A file chosen in the pick dialog is stored in pickedResourcePack.
 * ConvertResourcePack then runs ResourcePackUtils.convert off the UI thread and stores its output
 * in convertedResourcePack. ApplyTexturePack hands that output to ResourcePackUtils.apply. Each
 * stage enables only the buttons valid for the next step through updateButtons. Both tasks share
 * one non-cancelable ProgressDialog, so the steps must run in order: pick, convert, apply, start.
 */
package io.utk.tools.converter;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import hugo.weaving.DebugLog;

import io.utk.android.R;
import io.utk.common.Toast;
import io.utk.content.PickContent;
import io.utk.tools.creator.texturepack.util.ResourcePackUtils;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.AdUtils;
import io.utk.util.AppUtils;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.ViewUtils;

import java.io.File;

public class ResourcePackConverterFragment extends BaseFragment  {

    public ResourcePackConverterFragment() {
    }

    /**
     * Set only when a conversion succeeds, and cleared on each new pick, so apply never works on
     * output from an earlier pack.
     */
    private File convertedResourcePack;
    /**
     * Holds a pick only after it passes the .zip checks in filePicked; null otherwise.
     */
    private File pickedResourcePack;
    private Button btnPick;
    private Button btnConvert;
    private Button btnApply;
    private Button btnStartMCPE;
    private ImageButton btnRemoveAds;
    private TextView tvLog;
    /**
     * Shared by both background tasks; it is created once in init, so init must run before any
     * click handler.
     */
    private ProgressDialog progressDialog;

    @Override
    public CharSequence actionBarTitle() {
        return getSafeString(R.string.home_resource_pack_converter);
    }

    @Override
    public int actionBarColor() {
        return 0xff3d5afe;
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    /**
     * Last conversion started; kept so a repeated convert click can cancel it before starting a
     * new one.
     */
    private ConvertResourcePack convertResourcePackTask;
    private TextView tvHello;
    private TextView tvName;

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.layout_resource_converter, container, false);
        btnPick = (Button) rootView.findViewById(R.id.layout_resource_converter_btn_pick);
        btnConvert = (Button) rootView.findViewById(R.id.layout_resource_converter_btn_convert);
        btnApply = (Button) rootView.findViewById(R.id.layout_resource_converter_btn_apply);
        btnStartMCPE = (Button) rootView.findViewById(R.id.layout_resource_converter_btn_start_mcpe);
        btnRemoveAds = (ImageButton) rootView.findViewById(R.id.layout_resource_converter_remove_ads);
        tvHello = (TextView) rootView.findViewById(R.id.layout_resource_converter_tv_hello);
        tvName = (TextView) rootView.findViewById(R.id.layout_resource_converter_tv_name);
        tvLog = (TextView) rootView.findViewById(R.id.layout_resource_converter_tv_log);
        // The fragment itself receives all five clicks, and onClick routes them by view id.
        btnPick.setOnClickListener(this);
        btnConvert.setOnClickListener(this);
        btnApply.setOnClickListener(this);
        btnStartMCPE.setOnClickListener(this);
        btnRemoveAds.setOnClickListener(this);

        ViewUtils.setTextViewHTML(tvHello, getSafeString(R.string.resource_converter_hello));

        // Non-cancelable so the user cannot trigger other steps while a task is still writing
        // files.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.layout_resource_converter_btn_apply:
                onClickApply();
                break;
            case R.id.layout_resource_converter_btn_convert:
                onClickConvert();
                break;
            case R.id.layout_resource_converter_btn_pick:
                onClickPick();
                break;
            case R.id.layout_resource_converter_btn_start_mcpe:
                onClickStartMCPE();
                break;
            case R.id.layout_resource_converter_remove_ads:
                onClickRemoveAds();
                break;
        }
    }

    /**
     * Arguments follow the workflow order. For example, (true, true, false, false) after a valid
     * pick allows only re-picking or converting.
     */
    private void updateButtons(boolean pick, boolean convert, boolean apply, boolean startMCPE) {
        btnPick.setEnabled(pick);
        btnConvert.setEnabled(convert);
        btnApply.setEnabled(apply);
        btnStartMCPE.setEnabled(startMCPE);
    }

    private void log(String m) {
        LogUtils.log(ResourcePackConverterFragment.class, m);
        // Each entry is followed by a blank line so successive messages stay visually separate in
        // the log view.
        tvLog.append(m + "\n\n");
    }

    private void vibrate() {
        Vibrator mVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // hasVibrator exists only from API 11; older devices are vibrated unconditionally with the
        // same 80 ms pulse.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (mVibrator.hasVibrator()) {
                mVibrator.vibrate(80);
            }
        } else {
            mVibrator.vibrate(80);
        }
    }

    /**
     * Resets all state before the dialog opens, so a pack converted earlier cannot be applied once
     * the user starts picking again.
     */
    private void onClickPick() {
        pickedResourcePack = null;
        convertedResourcePack = null;
        tvName.setVisibility(View.GONE);
        updateButtons(true, false, false, false);
        progressDialog.dismiss();
        PickContent pickContent = new PickContent();
        pickContent.setListener(new PickContent.PickerListener() {
            @Override
            public void filePicked(File file) {
                // The picker callback can arrive after the fragment is gone, and touching views
                // then would fail.
                if (!isLiving()) return;
                log("Picked " + file.getAbsolutePath());
                // Accepts only an existing, non-empty regular file whose name ends in .zip in any
                // letter case. For example, "Pack.ZIP" passes, while an empty "a.zip" or a
                // directory is rejected.
                if (file.exists() && file.isFile() && file.length() > 0 && file.getName().toLowerCase().endsWith(".zip")) {
                    pickedResourcePack = file;
                    tvName.setVisibility(View.VISIBLE);
                    // The replace is case-sensitive, so "Pack.zip" shows as "Pack" but "Pack.ZIP"
                    // is shown unchanged.
                    tvName.setText(pickedResourcePack.getName().replace(".zip", ""));
                    updateButtons(true, true, false, false);
                } else {
                    Toast.makeText(getActivity(), "Invalid file picked. Must be a valid Minecraft PC resource pack compressed as a .zip archive.", Toast.LENGTH_LONG).show();
                    log("Invalid file picked. Must be a valid Minecraft PC resource pack compressed as a .zip archive.");
                }
            }
        });
        pickContent.showDialog(getActivity(), Environment.getExternalStorageDirectory());
    }

    public void onClickConvert() {
        if (pickedResourcePack != null) {
            // Cancelling with interruption stops a conversion still running from an earlier click,
            // so two tasks never update the same dialog.
            if (convertResourcePackTask != null) convertResourcePackTask.cancel(true);
            convertResourcePackTask = new ConvertResourcePack(this, progressDialog);
            convertResourcePackTask.execute(pickedResourcePack);
        } else {
            updateButtons(true, false, false, false);
            Toast.makeText(getActivity(), "Pick a PC resource pack first", Toast.LENGTH_LONG).show();
        }
    }

    public void onClickApply() {
        if (convertedResourcePack != null) {
            // The task reads convertedResourcePack when it runs, not when it is created.
            new ApplyTexturePack().execute(true);
        } else if (pickedResourcePack != null) {
            // The branches report the furthest stage reached. A pick without a conversion
            // re-enables convert; no pick leaves only pick enabled.
            updateButtons(true, true, false, false);
            Toast.makeText(getActivity(), "Convert a resource pack first", Toast.LENGTH_LONG).show();
        } else if (pickedResourcePack == null) {
            updateButtons(true, false, false, false);
            Toast.makeText(getActivity(), "Pick a PC resource pack first", Toast.LENGTH_LONG).show();
        }
    }

    public void onClickStartMCPE() {
        // Launch targets are tried in a fixed order, and only the first installed one is opened.
        // If none is found, an error alert is shown.
        if (AppUtils.isMinecraftPEInstalled(getActivity()))
            AppUtils.open(getActivity(), "com.mojang.minecraftpe");
        else if (AppUtils.isBlockLauncherInstalled(getActivity())) {
            // Both package names are passed to open in turn, covering whichever of the two
            // variants is present.
            AppUtils.open(getActivity(), "net.zhuoweizhang.mcpelauncher");
            AppUtils.open(getActivity(), "net.zhuoweizhang.mcpelauncher.pro");
        } else if (AppUtils.isMCPEMasterInstalled(getActivity()))
            AppUtils.open(getActivity(), "com.groundhog.mcpemaster");
        else
            Helper.showErrorAlert(getActivity(), "Minecraft PE not installed on your device.", null, true);
    }


    public void onClickRemoveAds() {
        billingViewModel.launchBillingFlowToRemoveAds(requireActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Inner (non-static) task, so it reads and writes the fragment's fields directly. Errors are
     * returned as a "Fail: " string instead of being thrown.
     */
    private class ApplyTexturePack extends AsyncTask<Boolean, String, String> {
        @Override
        protected void onPreExecute() {
            Toast.makeText(getActivity(), "Applying Resource Pack...", Toast.LENGTH_LONG).show();
            progressDialog.setMessage("Applying Resource Pack...");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Boolean... params) {
            try {
                return ResourcePackUtils.apply(convertedResourcePack, params[0]);
            } catch (Exception e) {
                return "Fail: " + e.getLocalizedMessage();
            }
        }

        @Override
        @DebugLog
        protected void onPostExecute(String progress) {
            // The dialog is closed before the activity check, so it never stays on screen when the
            // fragment has detached.
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();
            if (getActivity() == null) return;
            if (progress.startsWith("Fail"))
                log("Failed to apply Texture Pack, " + progress);
            else {
                // After applying, only re-pick and start are enabled; apply is disabled until a
                // new conversion.
                updateButtons(true, false, false, true);
                log("Texture Pack applied, restart Minecraft PE to play it.");
                Toast.makeText(getActivity(), "Texture Pack applied, restart Minecraft PE to play it.", Toast.LENGTH_LONG).show();
            }
            vibrate();
        }
    }
    @Override
    public void onAdsStateChanged(boolean hasAds) {
        super.onAdsStateChanged(hasAds);
    }

    /**
     * Static nested task that reaches the fragment through an explicit reference. The nesting
     * still lets it call the private updateButtons, log and vibrate and set convertedResourcePack.
     */
    public static class ConvertResourcePack extends AsyncTask<File, String, Pair<String, File>> {
        private ResourcePackConverterFragment fragment;
        private ProgressDialog progressDialog;

        public ConvertResourcePack(ResourcePackConverterFragment fragment, ProgressDialog progressDialog) {
            this.fragment = fragment;
            this.progressDialog = progressDialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AdUtils.showSomeAds(fragment.getActivity(), 11);
            Toast.makeText(fragment.getActivity(), "Converting Resource Pack...", Toast.LENGTH_LONG).show();
            progressDialog.setMessage("Converting...");
            progressDialog.show();
        }

        @Override
        protected Pair<String, File> doInBackground(File... params) {
            try {
                if (params == null || params.length == 0)
                    throw new IllegalArgumentException("No resource pack file in params");

                // The task passes itself so the converter can report steps through progressUpdate.
                // The returned pair holds a message and the converted file.
                return ResourcePackUtils.convert(this, fragment.getActivity(), params[0]);
            } catch (Exception e) {
                // A missing argument and any converter exception both become a "Fail: " message
                // with a null file, which onPostExecute detects by prefix.
                return new Pair<>("Fail: " + e.getLocalizedMessage(), null);
            }
        }

        /**
         * publishProgress is protected in AsyncTask, so this public wrapper lets ResourcePackUtils
         * post messages. They are delivered to onProgressUpdate on the UI thread.
         */
        public void progressUpdate(String message) {
            publishProgress(message);
        }

        @Override
        @DebugLog
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Only the first published value is shown, and only while the dialog is still visible.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.setMessage(values[0]);

        }

        @Override
        @DebugLog
        protected void onPostExecute(Pair<String, File> result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing())
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException iae) {
                    LogUtils.log(ConvertResourcePack.class, "Failed to dismiss ProgressDialog", iae);
                }
            if (fragment.getActivity() == null) return;
            // On failure convert stays enabled so the same pick can be retried. On success the
            // converted file is stored and only pick and apply are enabled.
            if (result.first.startsWith("Fail")) {
                fragment.updateButtons(true, true, false, false);
                fragment.log("Converting finished unsuccessfully, maybe try a different resource pack?\nMessage: " + result.first);
            } else {
                fragment.convertedResourcePack = result.second;
                fragment.updateButtons(true, false, true, false);
                fragment.log(result.first);
                Toast.makeText(fragment.getActivity(), result.first, Toast.LENGTH_LONG).show();
            }
            fragment.vibrate();
        }
    }
}
