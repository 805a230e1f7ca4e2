/*
 * Lets the user insert §-prefixed color codes into a Minecraft PE username or map name and writes
 * the result straight back. The username button loads the current name into the edit text, and the
 * color buttons insert a code at the cursor. Every text change, whether typed, loaded or inserted,
 * goes through CustomTextWatcher. The watcher renders a colored preview into the title via toHtml,
 * stores the raw string and saves it at once. currentChangeMode is the shared state that picks the
 * target: 19 saves to the username option, 20 to the level.dat of the map chosen in showMapPicker,
 * and any other value shows an error alert.
 */
package io.utk.tools.colorchanger.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import hugo.weaving.DebugLog;

import io.utk.android.R;
import io.utk.common.Toast;
import io.utk.content.MapUtil;
import io.utk.tools.optionseditor.util.OptionUtils;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.ViewUtils;
import io.utk.util.nbt.Level;
import io.utk.util.nbt.LevelDatUtils;
import io.utk.widget.KenBurnsView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Handles its own clicks: the color buttons, the two mode buttons and the title all route to
 * onClick.
 */
public class ColorChangerFragment extends BaseFragment implements View.OnClickListener {
    private Button btnUsername;
    private Button btnMapName;
    /**
     * Last color picked by a color button; it starts as the pair for code '0', the first entry of
     * getColorCodes.
     */
    private Pair<Integer, Character> currentColor = new Pair<>(0, '0');
    /**
     * Holds exactly 16 buttons after init; handleColorButtonClick accepts a click only if its id
     * matches one of these.
     */
    private Button[] colorButtons;
    private FrameLayout layoutSelection;
    private EditText etText;
    /**
     * Full current text of the edit text, § codes included; the watcher sets it just before each
     * save, and it is written verbatim as the username or level name.
     */
    private String rawColorizedString;
    private TextView tvTitle;
    /**
     * Stays 0 until the username button sets 19; while it is 0, every text change makes
     * saveColorizedString show "No change mode selected".
     */
    private int currentChangeMode;
    /**
     * Set together with currentMapLevel when a map is picked; a map-name save needs both to be
     * non-null.
     */
    private File currentMap;
    private Level currentMapLevel;

    /**
     * Builds a new list on every call: '0'-'9' and 'a'-'f' with RGB ints, then 'g'-'z', 36 pairs
     * in all. Each character appears once, so lookups by character find at most one pair.
     */
    public static ArrayList<Pair<Integer, Character>> getColorCodes() {
        List<Pair<Integer, Character>> colorCodes = new ArrayList<>();
        colorCodes.add(new Pair<>(0x00000000, '0'));
        colorCodes.add(new Pair<>(0x000000AA, '1'));
        colorCodes.add(new Pair<>(0x0000AA00, '2'));
        colorCodes.add(new Pair<>(0x0000AAAA, '3'));
        colorCodes.add(new Pair<>(0x00AA0000, '4'));
        colorCodes.add(new Pair<>(0x00AA00AA, '5'));
        colorCodes.add(new Pair<>(0x00FFAA00, '6'));
        colorCodes.add(new Pair<>(0x00AAAAAA, '7'));
        colorCodes.add(new Pair<>(0x00555555, '8'));
        colorCodes.add(new Pair<>(0x005555FF, '9'));
        colorCodes.add(new Pair<>(0x0055FF55, 'a'));
        colorCodes.add(new Pair<>(0x0055FFFF, 'b'));
        colorCodes.add(new Pair<>(0x00FF5555, 'c'));
        colorCodes.add(new Pair<>(0x00FF55FF, 'd'));
        colorCodes.add(new Pair<>(0x00FFFF55, 'e'));
        colorCodes.add(new Pair<>(0x00FFFFFF, 'f'));
        // Codes g - z all map to black
        colorCodes.add(new Pair<>(0x00000000, 'g'));
        colorCodes.add(new Pair<>(0x00000000, 'h'));
        colorCodes.add(new Pair<>(0x00000000, 'i'));
        colorCodes.add(new Pair<>(0x00000000, 'j'));
        colorCodes.add(new Pair<>(0x00000000, 'k'));
        colorCodes.add(new Pair<>(0x00000000, 'l'));
        colorCodes.add(new Pair<>(0x00000000, 'm'));
        colorCodes.add(new Pair<>(0x00000000, 'n'));
        colorCodes.add(new Pair<>(0x00000000, 'o'));
        colorCodes.add(new Pair<>(0x00000000, 'p'));
        colorCodes.add(new Pair<>(0x00000000, 'q'));
        colorCodes.add(new Pair<>(0x00000000, 'r'));
        colorCodes.add(new Pair<>(0x00000000, 's'));
        colorCodes.add(new Pair<>(0x00000000, 't'));
        colorCodes.add(new Pair<>(0x00000000, 'u'));
        colorCodes.add(new Pair<>(0x00000000, 'v'));
        colorCodes.add(new Pair<>(0x00000000, 'w'));
        colorCodes.add(new Pair<>(0x00000000, 'x'));
        colorCodes.add(new Pair<>(0x00000000, 'y'));
        colorCodes.add(new Pair<>(0x00000000, 'z'));

        // The cast holds because the list was created as an ArrayList.
        return (ArrayList<Pair<Integer, Character>>) colorCodes;
    }

    @DebugLog
    public static CharSequence toHtml(String raw) {
        //  Every "§<code>" closes the current font tag and opens one with the code's color.
        for (Pair<Integer, Character> stringCharacterPair : getColorCodes()) {
            // For example, "a§cb" becomes "a</font><font color="16733525">b", because 0x00FF5555
            // is written as its decimal string. The replacement text contains no "§", so the order
            // of replacements doesn't change the result. A character after § that is not in the
            // table, such as an uppercase letter, stays as literal text.
            raw = raw.replace("§" + stringCharacterPair.second, "</font><font color=\"" + stringCharacterPair.first +
                    "\">");
        }

        LogUtils.log(ColorChangerFragment.class, "Raw html: " + raw);
        // The outer font tag gives the first inserted closing tag something to close and closes
        // the last opened one.
        CharSequence result = Html.fromHtml("<font>" + raw + "</font>");
        return result;
    }

    @Override
    public CharSequence actionBarTitle() {
        return getSafeString(R.string.home_color_changer);
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.layout_color_changer, container, false);

        // The array size must match the assignments below; each button's tag is read later as a
        // one-character color code.
        colorButtons = new Button[16];
        colorButtons[0] = (Button) view.findViewById(R.id.layout_color_changer_btn_color_1);
        colorButtons[1] = (Button) view.findViewById(R.id.layout_color_changer_btn_color_2);
        colorButtons[2] = (Button) view.findViewById(R.id.layout_color_changer_btn_color_3);
        colorButtons[3] = (Button) view.findViewById(R.id.layout_color_changer_btn_color_4);
        colorButtons[4] = (Button) view.findViewById(R.id.layout_color_changer_btn_color_5);
        colorButtons[5] = (Button) view.findViewById(R.id.layout_color_changer_btn_color_6);
        colorButtons[6] = (Button) view.findViewById(R.id.layout_color_changer_btn_color_7);
        colorButtons[7] = (Button) view.findViewById(R.id.layout_color_changer_btn_color_8);
        colorButtons[8] = (Button) view.findViewById(R.id.layout_color_changer_btn_color_9);
        colorButtons[9] = (Button) view.findViewById(R.id.layout_color_changer_btn_color_10);
        colorButtons[10] = (Button) view.findViewById(R.id.layout_color_changer_btn_color_11);
        colorButtons[11] = (Button) view.findViewById(R.id.layout_color_changer_btn_color_12);
        colorButtons[12] = (Button) view.findViewById(R.id.layout_color_changer_btn_color_13);
        colorButtons[13] = (Button) view.findViewById(R.id.layout_color_changer_btn_color_14);
        colorButtons[14] = (Button) view.findViewById(R.id.layout_color_changer_btn_color_15);
        colorButtons[15] = (Button) view.findViewById(R.id.layout_color_changer_btn_color_16);
        tvTitle = (TextView) view.findViewById(R.id.layout_color_changer_tv_title);
        etText = (EditText) view.findViewById(R.id.layout_color_changer_et_text);
        layoutSelection = (FrameLayout) view.findViewById(R.id.layout_color_changer_selection);
        btnUsername = (Button) view.findViewById(R.id.layout_color_changer_btn_username);
        btnMapName = (Button) view.findViewById(R.id.layout_color_changer_btn_map_name);

        for (Button b : colorButtons) {
            ViewUtils.ripple(b).setOnClickListener(this);
        }
        ViewUtils.ripple(btnUsername).setOnClickListener(this);
        ViewUtils.ripple(btnMapName).setOnClickListener(this);
        // Starts empty; only the watcher's preview fills it, and tapping it shows a hint.
        tvTitle.setText("");
        tvTitle.setOnClickListener(this);
        // Programmatic setText calls in this class also reach the watcher, so loading a value
        // saves it straight back.
        etText.addTextChangedListener(new CustomTextWatcher(etText));

        final KenBurnsView kenBurnsView = (KenBurnsView) view.findViewById(R.id.bg_kenburns);
        // Gives the animated background the three blurred drawables.
        kenBurnsView.setResourceIds(R.drawable.bg_blur_1, R.drawable.bg_blur_2, R.drawable.bg_blur_3);
        return view;
    }

    @Override
    public int actionBarColor() {
        return 0xFFD50000;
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
    public void onClick(View v) {
        super.onClick(v);
        // The title and the two mode buttons have fixed ids; every other view falls to the default
        // branch.
        switch (v.getId()) {
            case R.id.layout_color_changer_tv_title:
                Toast.makeText(getActivity(), "Pick one of the colors above", android.widget.Toast.LENGTH_LONG).show();
                break;
            case R.id.layout_color_changer_btn_username:
                // 19: change the player's username
                currentChangeMode = 19;
                letsDoSomeColorMagic();
                break;
            case R.id.layout_color_changer_btn_map_name:
                Toast.makeText(getActivity(), "Coming soon!", android.widget.Toast.LENGTH_SHORT).show();
                break;
            default:
                // Views that are not Buttons are ignored; handleColorButtonClick still rejects
                // Buttons that are not color buttons.
                if (v instanceof Button) {
                    handleColorButtonClick((Button) v);
                }
                break;
        }
    }

    /**
     * Hides the selection layout, then loads the source text for the mode into etText. Because
     * setText fires the watcher, the loaded value is previewed and saved back unchanged. An
     * unknown mode restores the selection layout.
     */
    private void letsDoSomeColorMagic() {
        layoutSelection.setVisibility(View.GONE);
        switch (currentChangeMode) {
            case 19: // username
                try {
                    // Any exception thrown while reading the option is caught and reported with
                    // the error alert below.
                    String username = OptionUtils.getOption("mp_username").getValue();
                    LogUtils.log(ColorChangerFragment.class, "Looks like the username is " + username);
                    etText.setText(username);
                } catch (Exception e) {
                    Helper.showErrorAlert(getActivity(), "Failed to read Minecraft PE username, make sure to have " +
                            "started Minecraft PE at least once.", e, true);
                }
                break;
            case 20: // map name
                showMapPicker();
                break;
            default:
                layoutSelection.setVisibility(View.VISIBLE);
                Toast.makeText(getActivity(), "u wot m8?", android.widget.Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private void showMapPicker() {
        // Lists one candidate per entry of MAP_DIRECTORY, expecting a level.dat inside each.
        final List<File> mapFiles = new ArrayList<>(Arrays.asList(MapUtil.MAP_DIRECTORY.listFiles()));
        List<String> mapNameList = new ArrayList<>();
        Iterator<File> iterator = mapFiles.iterator();
        // An entry stays in mapFiles only if its level.dat reads and has a non-empty name; the
        // continue skips the removal at the bottom of the loop.
        while (iterator.hasNext()) {
            File mapFile = iterator.next();
            File file = new File(mapFile, "level.dat");
            try {
                Level level = LevelDatUtils.read(file);
                if (!TextUtils.isEmpty(level.getLevelName())) {
                    mapNameList.add(level.getLevelName());
                    continue;
                }
                String filePath = file.getAbsolutePath();
                LogUtils.log(ColorChangerFragment.class, "Map name is empty?? " + filePath);
            } catch (IOException e) {
                String filePath = file.getAbsolutePath();
                LogUtils.log(ColorChangerFragment.class, "Failed to read map name form " + filePath, e);
            }

            // Keep the file list aligned with the name list shown in the dialog
            iterator.remove();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Pick a map");
        // Back presses and outside taps don't close the dialog, so it ends with a pick.
        builder.setCancelable(false);
        builder.setAdapter(
                new ArrayAdapter<>(
                        getActivity(),
                        android.R.layout.simple_list_item_1,
                        mapNameList
                ),
                new DialogInterface.OnClickListener() {
                    @DebugLog
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes mapFiles directly, which works only because the loop
                        // removed every entry that has no shown name.
                        File mapFile = mapFiles.get(which);
                        String filePath = mapFile.getAbsolutePath();
                        LogUtils.log(ColorChangerFragment.class, "Picked map " + filePath + " with position " + which);

                        try {
                            // level.dat is read again here. Both fields are set only after the
                            // read succeeds, so a failure keeps the previous map.
                            currentMapLevel = LevelDatUtils.read(new File(mapFile, "level.dat"));
                            currentMap = mapFile;
                            // This setText fires the watcher, which saves to this map at once if
                            // the mode is 20.
                            etText.setText(currentMapLevel.getLevelName());
                        } catch (IOException e) {
                            Helper.showErrorAlert(
                                    getActivity(),
                                    "Failed to read level.dat (" + new File(mapFile, "level.dat").getAbsolutePath() +
                                            ")",
                                    e,
                                    true);
                        }
                    }
                });
        builder.show();
    }

    /**
     * Runs on every text change, so each keystroke or inserted code is written straight to
     * storage.
     */
    private void saveColorizedString() {
        String rawString = this.rawColorizedString;
        int changeMode = this.currentChangeMode;
        LogUtils.log(ColorChangerFragment.class, "Attempting to save colorized string (" + rawString + ") for change" +
                " mode " + changeMode);
        switch (currentChangeMode) {
            case 19: // username
                try {
                    OptionUtils.setOption("mp_username", this.rawColorizedString);
                    String username = this.rawColorizedString;
                    LogUtils.log(ColorChangerFragment.class, "Username (" + username + ") saved!");
                } catch (IOException e) {
                    Helper.showErrorAlert(getActivity(), "Failed to save username, make sure Minecraft PE was started " +
                            "at least once, so the options.txt file gets created.", e, true);
                }
                break;
            case 20: // map name
                // Without a picked map there is no level.dat to write.
                if (currentMapLevel == null || currentMap == null) {
                    Helper.showErrorAlert(getActivity(), "No map selected", null, true);
                    break;
                }

                try {
                    // Replaces the name in the parsed level, then writes the whole level back to
                    // the same level.dat.
                    currentMapLevel.setLevelName(this.rawColorizedString);
                    LevelDatUtils.write(currentMapLevel, new File(currentMap, "level.dat"));
                } catch (IOException e) {
                    Helper.showErrorAlert(getActivity(), "Failed to save map name to " + new File(currentMap,
                            "level.dat").getAbsolutePath(), e, true);
                }
                break;
            default:
                Helper.showErrorAlert(getActivity(), "No change mode selected", null, true);
                break;
        }
    }

    /**
     * Inserts the code of the clicked color button at the cursor. For example, with "Steve", the
     * cursor at 2 and tag "c", the text becomes "St§ceve" and the cursor moves to 4.
     */
    private void handleColorButtonClick(Button b) {
        boolean isColorButton = false;
        for (Button button : colorButtons) {
            if (b.getId() == button.getId()) {
                isColorButton = true;
                break;
            }
        }

        if (!isColorButton) {
            String thisButton = b.toString();
            LogUtils.log(ColorChangerFragment.class, "Clicked button is not a color button (" + thisButton + ")");
            return;
        }

        // The tag must be a String; only its first character is used as the code.
        char colorTag = ((String) b.getTag()).charAt(0);
        Pair<Integer, Character> pair = null;
        for (Pair<Integer, Character> c : getColorCodes()) {
            if (c.second == colorTag) {
                pair = c;
                break;
            }
        }

        if (pair == null) {
            LogUtils.log(ColorChangerFragment.class, "No color code found for tag (" + colorTag + ")");
            return;
        }
        currentColor = pair;

        int position = etText.getSelectionStart();
        // The text is trimmed before insertion, so the saved string never keeps leading or
        // trailing spaces once a color is inserted.
        String text = etText.getText().toString().trim();

        // Stops insert from throwing when the cursor lies beyond the trimmed text.
        if (position <= text.length()) {
            StringBuilder stringBuilder = new StringBuilder(text);
            stringBuilder.insert(position, "§" + currentColor.second);
            text = stringBuilder.toString();
            etText.setText(text);
            // +2 places the cursor after "§" and the code character, so the next typed text takes
            // the new color.
            etText.setSelection(position + 2);

            String color = String.valueOf(currentColor.first);
            char resultCode = currentColor.second;
            LogUtils.log(ColorChangerFragment.class, "New color selected: " + color + " and " + resultCode);
            Toast.makeText(getActivity(), "New color selected", android.widget.Toast.LENGTH_SHORT).show();
        } else {
            int textLength = text.length();
            LogUtils.log(ColorChangerFragment.class, "Failed to change color, position: " + position + "; text " +
                    "length: " + textLength);
        }
    }

    @Override
    public boolean needsInternet() {
        return false;
    }

    /**
     * Keeps the preview, rawColorizedString and storage in step with etText.
     */
    private class CustomTextWatcher implements TextWatcher {
        //  The edit text is not used.
        public CustomTextWatcher(EditText et) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        @DebugLog
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            tvTitle.setText(toHtml(s.toString()));
            // Must be set before saveColorizedString, which reads this field rather than its
            // argument.
            rawColorizedString = s.toString();
            saveColorizedString();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
