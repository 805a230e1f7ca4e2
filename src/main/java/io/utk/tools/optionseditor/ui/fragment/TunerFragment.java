/*
 * Offers shortcut controls over the shared options list. A night vision switch maps to gfx_gamma,
 * a skinny arms switch maps to game_lastcustomskinnew, one button deletes the options file and
 * another opens the color changer. load sets the switches from the parent's list with their change
 * listeners detached, so only user toggles write through OptionUtils. After any click or toggle,
 * the parent OptionsEditorTabs reloads, re-reading the file and calling load here again.
 */
package io.utk.tools.optionseditor.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import io.utk.android.R;
import io.utk.common.Toast;
import io.utk.tools.colorchanger.ui.fragment.ColorChangerFragment;
import io.utk.tools.optionseditor.model.Option;
import io.utk.tools.optionseditor.util.OptionUtils;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.AppUtils;
import io.utk.util.Helper;
import io.utk.util.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class TunerFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    /**
     * Set only by newInstance, together with utkActivity; the color changer button navigates
     * through utkActivity.
     */
    private OptionsEditorTabs optionsEditor;

    private Button btnReset, btnColorChanger;

    private SwitchCompat switchNightVision;
    private SwitchCompat switchSkinnyArms;

    private UTKActivity utkActivity;

    public static TunerFragment newInstance(UTKActivity utkActivity, OptionsEditorTabs optionsEditor)
    {
        TunerFragment fragment = new TunerFragment();
        fragment.utkActivity = utkActivity;
        fragment.optionsEditor = optionsEditor;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.layout_mcpe_options_editor, container, false);
        btnReset = (Button) view.findViewById(R.id.layout_mcpe_settings_editor_reset);
        btnColorChanger = (Button) view.findViewById(R.id.layout_mcpe_settings_editor_color_changer);
        switchNightVision = (SwitchCompat) view.findViewById(R.id.layout_mcpe_settings_editor_night_vision);
        switchSkinnyArms = (SwitchCompat) view.findViewById(R.id.layout_mcpe_settings_editor_skinny_arms);

        ViewUtils.ripple(btnReset).setOnClickListener(this);
        ViewUtils.ripple(btnColorChanger).setOnClickListener(this);
        // The switches also get onClick. No case there matches their ids, so a tap only adds a
        // parent reload on top of the one onCheckedChanged already does.
        ViewUtils.ripple(switchNightVision).setOnClickListener(this);
        ViewUtils.ripple(switchSkinnyArms).setOnClickListener(this);
        switchNightVision.setOnCheckedChangeListener(this);
        switchSkinnyArms.setOnCheckedChangeListener(this);
        return view;
    }


    @Override
    public void onResume()
    {
        super.onResume();
        load();
    }

    public void load()
    {
        if (isRemoving() || isDetached() || !isAdded())
            return;
        else if (optionsEditor == null || optionsEditor.options == null || optionsEditor.options.isEmpty())
            return;

        // The switches show the options read; only the user's changes write them back.
        switchNightVision.setOnCheckedChangeListener(null);
        switchSkinnyArms.setOnCheckedChangeListener(null);
        // Either option may be absent, and its switch then keeps its current state.
        Option gamma = OptionUtils.getOption(optionsEditor.options, "gfx_gamma");
        if (gamma != null && !TextUtils.isEmpty(gamma.getValue()))
        {
            try
            {
                double value = Double.parseDouble(gamma.getValue());
                // A gamma of 500 or more counts as night vision: 500 is on and 1 is off, the two
                // values onCheckedChanged writes.
                switchNightVision.setChecked(value >= 500);
            }
            catch (NumberFormatException e)
            {
                // On a parse failure the switch is left as it was.
                Helper.showErrorAlert(getActivity(), "Invalid gamma value (" + gamma.getValue() + ")", e, true);
            }
        }

        Option customSkin = OptionUtils.getOption(optionsEditor.options, "game_lastcustomskinnew");
        if (customSkin != null)
        {
            String value = customSkin.getValue();
            // A null value becomes empty so equals is safe. Anything other than exactly
            // Standard_CustomSlim turns the switch off.
            if (TextUtils.isEmpty(value))
                value = "";
            switchSkinnyArms.setChecked(value.equals("Standard_CustomSlim"));
        }
        // Reattached only after both setChecked calls, so programmatic changes never trigger a
        // write.
        switchNightVision.setOnCheckedChangeListener(this);
        switchSkinnyArms.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v)
    {
        if (!isAdded() || optionsEditor == null || optionsEditor.options == null || optionsEditor.options.isEmpty())
            return;

        switch (v.getId())
        {
            // A missing file counts as already reset; only a failed delete stops here, before the
            // success toast.
            case R.id.layout_mcpe_settings_editor_reset:
                File file = Option.MCPE_OPTIONS;
                if (file.exists())
                {
                    if (!file.delete())
                    {
                        Helper.showErrorAlert(getActivity(), "Failed to delete options file (" + file.getAbsolutePath() + ")", null, true);
                        return;
                    }
                }
                Toast.makeText(getActivity(), "Options deleted", Toast.LENGTH_SHORT).show();
                // Opens the game only when it is installed; otherwise only the toast is shown.
                if (AppUtils.isMinecraftPEInstalled(getActivity()))
                {
                    Toast.makeText(getActivity(), "Go to the Minecraft settings to get the default options back", Toast.LENGTH_LONG).show();
                    AppUtils.open(getActivity(), "com.mojang.minecraftpe");
                }
                break;
            case R.id.layout_mcpe_settings_editor_color_changer:
                utkActivity.switchFragments(new ColorChangerFragment());
                break;
        }
        // Runs for every id that reaches here, including the switches and the color changer.
        optionsEditor.load();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (!isAdded() || optionsEditor == null || optionsEditor.options == null || optionsEditor.options.isEmpty())
            return;

        if (buttonView.getId() == switchNightVision.getId())
        {
            // 1 and 500 fall on either side of the 500 threshold in load, so the switch reads back
            // as it was set.
            int gamma = isChecked ? 500 : 1;
            try
            {
                // Written by key; unlike the manual editor, no Option object is needed.
                OptionUtils.setOption("gfx_gamma", Integer.toString(gamma));
            }
            catch (IOException e)
            {
                Helper.showErrorAlert(getActivity(), "Failed to save option.", e, true);
            }
        }
        else if (buttonView.getId() == switchSkinnyArms.getId())
        {
            String value = isChecked ? "Standard_CustomSlim" : "Standard_Custom";
            try
            {
                OptionUtils.setOption("game_lastcustomskinnew", value);
            }
            catch (IOException e)
            {
                Helper.showErrorAlert(getActivity(), "Failed to save option.", e, true);
            }
        }

        // Runs even after a failed save, so load resets the switches from whatever the parent
        // reads back.
        optionsEditor.load();
    }
}
