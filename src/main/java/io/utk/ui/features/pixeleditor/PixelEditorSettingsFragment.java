/*
 * Shows two switches that mirror two saved booleans and writes each change straight back to
 * preferences. init inflates the layout and seeds the switches from the saved values, with the
 * grid on and single pixel off when nothing is saved. Only then does it attach this fragment as
 * their listener. onCheckedChanged tells the switches apart by identity and saves under the
 * matching key.
 */
package io.utk.ui.features.pixeleditor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import io.utk.android.R;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.PreferenceUtils;

/**
 * Settings of the pixel editor: show the grid, and draw single pixels (a tap paints one pixel, a
 * drag moves the canvas). The editor reads both again when it resumes.
 */
public class PixelEditorSettingsFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {

    private SwitchCompat switchGrid;
    private SwitchCompat switchSinglePixel;

    @Override
    public CharSequence actionBarTitle() {
        return getSafeString(R.string.pixeleditor_settings_title);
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
    public boolean needsInternet() {
        return false;
    }

    @Override
    public boolean needsFailureLayout() {
        return false;
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_pixel_editor_settings, container, false);
        switchGrid = (SwitchCompat) view.findViewById(R.id.layout_pixel_editor_settings_show_grid);
        switchSinglePixel = (SwitchCompat) view.findViewById(R.id.layout_pixel_editor_settings_single_pixel);

        switchGrid.setChecked(PreferenceUtils.getSavedBoolean(getActivity(), "pe__show_grid", true));
        switchSinglePixel.setChecked(PreferenceUtils.getSavedBoolean(getActivity(), "pe__single_pixel", false));
        // The listeners are attached after setChecked, so seeding the switches does not save the
        // same values back.
        switchGrid.setOnCheckedChangeListener(this);
        switchSinglePixel.setOnCheckedChangeListener(this);
        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The keys here must stay the same as the ones read in init, or a change would not show
        // the next time the screen opens.
        if (buttonView == switchGrid) {
            PreferenceUtils.save(getActivity(), "pe__show_grid", isChecked);
        } else if (buttonView == switchSinglePixel) {
            PreferenceUtils.save(getActivity(), "pe__single_pixel", isChecked);
        }
    }
}
