/*
 * A skin PNG item with content type 5. A static helper points the game's skin option, through
 * OptionUtils, at the file the game loads as the custom skin.
 */
package io.utk.ui.features.localcontent.model;

import android.os.Environment;

import io.utk.tools.optionseditor.model.Option;
import io.utk.tools.optionseditor.util.OptionUtils;

import java.io.File;
import java.io.IOException;

/**
 * A skin PNG; its name is the file name without ".png".
 */
public class LocalSkin extends LocalContent {
    /**
     * The file the game loads as the player's custom skin.
     */
    public static final File CUSTOM_SKIN_FILE = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftpe/custom.png");

    private static final String OPTION_CUSTOM_SKIN = "game_lastcustomskinnew";

    public LocalSkin(File png) {
        // The case-insensitive pattern strips only a trailing .png. So "Steve.PNG" becomes
        // "Steve", while "a.png.bak" keeps its full name.
        super(png, png.getName().replaceAll("(?i)\\.png$", ""));
    }

    @Override
    public int getContentType() {
        return 5;
    }

    /**
     * Makes the game use CUSTOM_SKIN_FILE: the skin option is set to the custom skin, keeping the
     * slim-arms variant when it is already chosen. Needs the game's options.txt.
     */
    public static void enableCustomSkin() throws IOException {
        Option current = OptionUtils.getOption(OPTION_CUSTOM_SKIN);
        // When the slim custom variant is already chosen, nothing is written, so calling this
        // again does not switch slim arms back to standard.
        if (current != null && "Standard_CustomSlim".equals(current.getValue())) {
            return;
        }
        // Any other value, or a missing option, is replaced by the standard custom skin.
        OptionUtils.setOption(OPTION_CUSTOM_SKIN, "Standard_Custom");
    }
}
