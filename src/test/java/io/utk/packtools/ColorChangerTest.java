/*
 * Checks the colour changer, which edits the mp_username line of the game's options file. Each
 * colour button inserts a § code at the cursor, and every change to the name field is written back
 * to the file at once. The other lines of the file stay untouched. A preview shows the name in
 * colour, with the codes hidden. Tools.clear runs around each test, so every case starts without
 * an options file unless it writes one.
 */
package io.utk.packtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.tools.colorchanger.ui.fragment.ColorChangerFragment;
import io.utk.tools.optionseditor.model.Option;
import io.utk.ui.activity.UTKActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The colour changer (home screen entry): the player name with colour codes, written to options.txt as one types. */
@RunWith(RobolectricTestRunner.class)
public class ColorChangerTest {
    /**
     * Listed in button order, so the sixteen clicks below insert the codes 0 to f in sequence.
     * Button 13 is index 12, giving c, and button 11 gives a.
     */
    private static final int[] BUTTONS = {R.id.layout_color_changer_btn_color_1, R.id.layout_color_changer_btn_color_2,
            R.id.layout_color_changer_btn_color_3, R.id.layout_color_changer_btn_color_4, R.id.layout_color_changer_btn_color_5,
            R.id.layout_color_changer_btn_color_6, R.id.layout_color_changer_btn_color_7, R.id.layout_color_changer_btn_color_8,
            R.id.layout_color_changer_btn_color_9, R.id.layout_color_changer_btn_color_10, R.id.layout_color_changer_btn_color_11,
            R.id.layout_color_changer_btn_color_12, R.id.layout_color_changer_btn_color_13, R.id.layout_color_changer_btn_color_14,
            R.id.layout_color_changer_btn_color_15, R.id.layout_color_changer_btn_color_16};

    /**
     * Clearing both before and after keeps options files from leaking between tests in either
     * direction.
     */
    @Before
    @After
    public void clear() {
        Tools.clear();
    }

    @Test
    public void theNameTakesColourCodesAtTheCursorIsSavedAsOneTypesAndShownInItsColours() throws Exception {
        // The name sits between two other options, so the write-back can be checked to keep the
        // lines around it and their order.
        Tools.write(Option.MCPE_OPTIONS, "game_language:en_US\nmp_username:Steve\ngfx_gamma:1\n");
        UTKActivity activity = Tools.open(R.id.layout_home_btn_color_changer);
        assertTrue(AppRunner.top(activity) instanceof ColorChangerFragment);
        View screen = AppRunner.top(activity).requireView();
        // The name is only loaded when this button is tapped, and tapping it hides the selection
        // view.
        screen.findViewById(R.id.layout_color_changer_btn_username).performClick();
        AppRunner.idle();
        assertEquals(View.GONE, screen.findViewById(R.id.layout_color_changer_selection).getVisibility());
        EditText name = screen.findViewById(R.id.layout_color_changer_et_text);
        assertEquals("Steve", name.getText().toString());

        // With the cursor at 0, the code goes in front of the name. No idle is needed, because the
        // file is checked right after the click.
        name.setSelection(0);
        screen.findViewById(R.id.layout_color_changer_btn_color_13).performClick();
        assertEquals("§cSteve", name.getText().toString());
        // The file is rewritten straight after the button click, with only the mp_username line
        // changed.
        assertEquals("game_language:en_US\nmp_username:§cSteve\ngfx_gamma:1\n", Tools.read(Option.MCPE_OPTIONS));
        name.setSelection(name.length());
        screen.findViewById(R.id.layout_color_changer_btn_color_11).performClick();
        // Typing alone, with no button, also rewrites the file, giving §cSteve§aX.
        name.getText().append("X");
        assertTrue(Tools.read(Option.MCPE_OPTIONS).contains("\nmp_username:§cSteve§aX\n"));

        // the preview: the name in its colours, the codes hidden
        TextView preview = screen.findViewById(R.id.layout_color_changer_tv_title);
        assertEquals("SteveX", preview.getText().toString());
        // Index 0 is the S, coloured by §c. Index 5 is the X, coloured by §a, and the two hidden
        // codes do not count towards the index.
        assertEquals(0xFFFF5555, colourAt((Spanned) preview.getText(), 0));
        assertEquals(0xFF55FF55, colourAt((Spanned) preview.getText(), 5));

        // the sixteen buttons give the codes 0 to f
        name.setText("");
        // Starting from an empty field, each click appends at the cursor, which stays at the end.
        for (int button : BUTTONS) {
            screen.findViewById(button).performClick();
        }
        assertEquals("§0§1§2§3§4§5§6§7§8§9§a§b§c§d§e§f", name.getText().toString());
        assertTrue(Tools.read(Option.MCPE_OPTIONS).contains("\nmp_username:§0§1§2§3§4§5§6§7§8§9§a§b§c§d§e§f\n"));
    }

    @Test
    public void withoutAnOptionsFileTheNameCannotBeRead() {
        // No options file was written, so tapping the username button has nothing to read and a
        // dialog reports the failure.
        UTKActivity activity = Tools.open(R.id.layout_home_btn_color_changer);
        AppRunner.top(activity).requireView().findViewById(R.id.layout_color_changer_btn_username).performClick();
        AppRunner.idle();
        assertTrue(AppRunner.dialogText().contains("Failed to read Minecraft PE username"));
    }

    /**
     * Returns the colour of the last ForegroundColorSpan covering the character at the given
     * index.
     */
    private static int colourAt(Spanned text, int at) {
        ForegroundColorSpan[] spans = text.getSpans(at, at + 1, ForegroundColorSpan.class);
        // Throws if no span covers the character, which fails the test as it should.
        return spans[spans.length - 1].getForegroundColor();
    }
}
