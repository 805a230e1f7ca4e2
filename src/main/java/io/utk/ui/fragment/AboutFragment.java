/*
 * Shows the about screen inside BaseFragment's frame and sets up the UserVoice SDK for help and
 * feedback. The screen turns off the failure layout. On load, it fills the version line from the
 * package manager's record of the installed app.
 */
package io.utk.ui.fragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

import io.utk.android.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.LogUtils;

/**
 * About the app: its name, version and what it is for. Help and feedback go through UserVoice.
 */
public class AboutFragment extends BaseFragment {

    private static final String USERVOICE_SITE = "feedback.app-site.example";

    /**
     * Sets UserVoice up for the app's feedback site; call before UserVoice.launchUserVoice.
     */
    public static void initUserVoice(UTKActivity activity) {
        UserVoice.init(new Config(USERVOICE_SITE), activity);
    }

    @Override
    public int actionBarColor() {
        return DEFAULT_COLOR;
    }

    @Override
    public CharSequence actionBarTitle() {
        return getSafeString(R.string.about_title);
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public boolean needsFailureLayout() {
        // The layout is static, so no progress or error overlay is made and onCreateView returns
        // just the wrapped view.
        return false;
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_about, container, false);
    }

    @Override
    public void load() {
        String version;
        try {
            // Reads the versionName of this app's own package; if the lookup throws
            // NameNotFoundException, the version falls back to "?" so the line still shows.
            version = utkActivity.getPackageManager().getPackageInfo(utkActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.log(AboutFragment.class, "Own package not found", e);
            version = "?";
        }
        ((TextView) getView().findViewById(R.id.layout_about_version)).setText(getString(R.string.about_version, version));
    }
}
