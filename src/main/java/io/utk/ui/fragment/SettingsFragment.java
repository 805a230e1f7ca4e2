/*
 * Hosts the app's preference screen inside a BaseFragment. init inflates a container layout, and
 * load places a Preferences child fragment into its layout_settings_preferences slot, which fills
 * itself from R.xml.preferences. The action bar uses the default colour, the settings title and no
 * subtitle, and no failure layout is asked for.
 */
package io.utk.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceFragmentCompat;

import io.utk.android.R;

/**
 * The app's settings (res/xml/preferences.xml), kept in the default preferences that the app reads
 * through PreferenceUtils.
 */
public class SettingsFragment extends BaseFragment {

    @Override
    public int actionBarColor() {
        return DEFAULT_COLOR;
    }

    @Override
    public CharSequence actionBarTitle() {
        return getSafeString(R.string.settings_title);
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public boolean needsFailureLayout() {
        return false;
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_settings, container, false);
    }

    @Override
    public void load() {
        // The child fragment manager brings an existing child back after a configuration change,
        // so a new Preferences is only added when the slot is empty; without the check, every load
        // would replace the restored instance.
        if (getChildFragmentManager().findFragmentById(R.id.layout_settings_preferences) == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.layout_settings_preferences, new Preferences())
                    .commit();
        }
    }

    public static class Preferences extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }
    }
}
