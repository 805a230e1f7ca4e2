/*
 * Checks the options editor's two tabs on the game's options file. The tuner tab reads values into
 * switches: gamma turns night vision on or off, and the custom skin name decides slim arms. Each
 * switch rewrites the file, and a reset button deletes the file. The manual tab lists every key:
 * value line, and picks an edit dialog by the value's type. Text and numbers get an EditText with
 * a matching keyboard, 0/1 gets a switch, and other values get no dialog. Saving writes all lines
 * back in their order.
 */
package io.utk.packtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.tools.colorchanger.ui.fragment.ColorChangerFragment;
import io.utk.tools.optionseditor.model.Option;
import io.utk.tools.optionseditor.ui.fragment.OptionsEditorTabs;
import io.utk.ui.activity.UTKActivity;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The options editor (home screen entry): the tuner's switches and reset, and the manual editor, on options.txt. */
@RunWith(RobolectricTestRunner.class)
public class OptionsEditorTest {
    /**
     * Option.MCPE_OPTIONS is the file both the editor and these assertions read and write.
     */
    private static final File OPTIONS = Option.MCPE_OPTIONS;

    @Before
    @After
    public void clear() {
        Tools.clear();
    }

    /**
     * The same eight lines every time, with only gamma varying. They include dev_new_thing, whose
     * value itself contains a colon.
     */
    private static void writeOptions(String gamma) throws Exception {
        Tools.write(OPTIONS, "game_language:en_US\nctrl_autojump:1\ngfx_renderdistance_new:8\naudio_sound:0.75\n"
                + "dev_new_thing:a:b\nmp_username:Steve\ngfx_gamma:" + gamma + "\ngame_lastcustomskinnew:Standard_Custom\n");
    }

    @Test
    public void theTunerSwitchesNightVisionAndSlimArmsOpensTheColourChangerAndResets() throws Exception {
        // A gamma of 800 makes the night vision switch start checked.
        writeOptions("800");
        UTKActivity activity = Tools.open(R.id.layout_home_btn_options_editor);
        OptionsEditorTabs editor = (OptionsEditorTabs) AppRunner.top(activity);
        View screen = editor.requireView();
        SwitchCompat nightVision = screen.findViewById(R.id.layout_mcpe_settings_editor_night_vision);
        SwitchCompat slimArms = screen.findViewById(R.id.layout_mcpe_settings_editor_skinny_arms);
        // The skin name Standard_Custom has no Slim suffix, so the slim arms switch starts
        // unchecked.
        assertTrue(nightVision.isChecked());
        assertFalse(slimArms.isChecked());
        // showing the options writes nothing
        assertTrue(Tools.read(OPTIONS).contains("\ngfx_gamma:800\n"));

        // Turning night vision off writes gamma 1.
        nightVision.performClick();
        AppRunner.idle();
        assertTrue(Tools.read(OPTIONS).contains("\ngfx_gamma:1\n"));
        // Slim arms appends Slim to the custom skin name. The startsWith check then confirms that
        // the first line is still in place.
        slimArms.performClick();
        AppRunner.idle();
        assertTrue(Tools.read(OPTIONS).contains("\ngame_lastcustomskinnew:Standard_CustomSlim\n"));
        assertTrue(Tools.read(OPTIONS).startsWith("game_language:en_US\n"));
        // Turning night vision on again writes 500, not the 800 first read, so the old value is
        // not restored.
        nightVision.performClick();
        AppRunner.idle();
        assertTrue(Tools.read(OPTIONS).contains("\ngfx_gamma:500\n"));
        assertTrue(nightVision.isChecked());

        // The tuner's colour changer button stacks the colour changer on top. Back returns to the
        // same editor instance, not a new one.
        screen.findViewById(R.id.layout_mcpe_settings_editor_color_changer).performClick();
        AppRunner.idle();
        assertTrue(AppRunner.top(activity) instanceof ColorChangerFragment);
        activity.onBackPressed();
        AppRunner.idle();
        assertSame(editor, AppRunner.top(activity));

        // Reset deletes the options file outright and reports it with a toast.
        screen.findViewById(R.id.layout_mcpe_settings_editor_reset).performClick();
        AppRunner.idle();
        assertFalse(OPTIONS.exists());
        assertEquals("Options deleted", String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theManualEditorEditsEachOptionWithTheDialogOfItsType() throws Exception {
        writeOptions("0.5");
        UTKActivity activity = Tools.open(R.id.layout_home_btn_options_editor);
        View screen = AppRunner.top(activity).requireView();
        // The tab label is matched in upper case, as the tab shows it.
        AppRunner.click(screen, activity.getString(R.string.options_tuner_tab_manual).toUpperCase());
        assertTrue(AppRunner.texts(screen).contains("game_language: en_US"));
        // split at the first ':' only
        assertTrue(AppRunner.texts(screen).contains("dev_new_thing: a:b"));

        // The value is typed with spaces around it and is saved as de_DE, so text values are
        // trimmed.
        edit(screen, "game_language: en_US", InputType.TYPE_CLASS_TEXT, " de_DE ");
        edit(screen, "gfx_renderdistance_new: 8", InputType.TYPE_CLASS_NUMBER, "12");
        // A value containing a decimal point gets a numeric keyboard that also accepts decimals. A
        // whole number like 8 gets a plain numeric keyboard.
        edit(screen, "audio_sound: 0.75", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, "0.5");
        // Keeps the last text dialog, so the check below can tell whether a later tap opened a new
        // dialog.
        Dialog textDialog = AppRunner.dialog();
        // A 0/1 value opens a dialog holding a switch instead of a text field.
        AppRunner.click(screen, "ctrl_autojump: 1");
        SwitchCompat autoJump = AppRunner.find(AppRunner.dialog().getWindow().getDecorView(), SwitchCompat.class);
        assertTrue(autoJump.isChecked());
        autoJump.setChecked(false);
        // Unchecking the switch saves 0. The expected file keeps every line in its original order,
        // including the untouched gfx_gamma:0.5.
        save();
        assertEquals("game_language:de_DE\nctrl_autojump:0\ngfx_renderdistance_new:12\naudio_sound:0.5\n"
                + "dev_new_thing:a:b\nmp_username:Steve\ngfx_gamma:0.5\ngame_lastcustomskinnew:Standard_Custom\n", Tools.read(OPTIONS));
        // The list shows the saved value only after it refreshes, so the test waits for the new
        // row text.
        assertTrue(AppRunner.waitForText(screen, "game_language: de_DE"));

        // an option of no known type opens no dialog
        Dialog last = AppRunner.dialog();
        // The switch dialog is a different dialog from the text one, so the identity check below
        // can detect a new dialog.
        assertNotSame(textDialog, last);
        // A value of a:b is neither a number, a 0/1 flag nor, it seems, text, so tapping it must
        // leave the latest dialog unchanged.
        AppRunner.click(screen, "dev_new_thing: a:b");
        assertSame(last, AppRunner.dialog());
    }

    @Test
    public void withoutAnOptionsFileTheEditorSaysSo() {
        UTKActivity activity = Tools.open(R.id.layout_home_btn_options_editor);
        // With no file, the editor shows the read error with the file's absolute path filled into
        // the message.
        assertTrue(AppRunner.dialogText().contains(activity.getString(R.string.options_tuner_error_failed_to_read, OPTIONS.getAbsolutePath())));
    }

    /** Taps the row, checks the dialog's keyboard, types the value and saves. */
    private static void edit(View screen, String row, int inputType, String value) {
        // Tapping a row opens its edit dialog, and the field is searched for in that dialog's
        // window.
        AppRunner.click(screen, row);
        EditText field = AppRunner.find(AppRunner.dialog().getWindow().getDecorView(), EditText.class);
        // The row text serves as the failure message, so a wrong keyboard type names the option.
        assertEquals(row, inputType, field.getInputType());
        field.setText(value);
        save();
    }

    /**
     * Presses the dialog's positive button and idles, so the write and the list refresh complete
     * before the next step.
     */
    private static void save() {
        ((AlertDialog) AppRunner.dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
    }
}
