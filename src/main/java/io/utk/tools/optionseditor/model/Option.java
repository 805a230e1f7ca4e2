/*
 * Holds one entry of the game's options file as a type code, key and string value, together with
 * the file's path and the known option keys grouped by the kind of value they hold.
 */
package io.utk.tools.optionseditor.model;

import android.os.Environment;

import java.io.File;

public class Option {

    public static final File MCPE_OPTIONS = new File( Environment.getExternalStorageDirectory( ), "games/com.mojang/minecraftpe/options.txt" );

    /**
     * These four lists partition the known keys by value kind; a key found in none of them is not
     * covered by these constants.
     */
    public static final String[] STRING_OPTIONS = { "mp_username", "game_language", "game_skintypefull", "game_lastcustomskinnew" };
	public static final String[] BOOLEAN_OPTIONS = { "game_thirdperson", "mp_server_visible", "mp_xboxlive_visible", "game_limitworldsize", "ctrl_invertmouse", "ctrl_islefthanded", "ctrl_usetouchscreen", "ctrl_usetouchjoypad", "ctrl_swapjumpandsneak", "ctrl_autojump", "feedback_vibration", "gfx_viewbobbing", "gfx_fancygraphics", "gfx_fancyskies", "gfx_animatetextures", "gfx_hidegui", "dev_autoloadlevel", "dev_showchunkmap", "dev_disablefilesystem" };
	public static final String[] INTEGER_OPTIONS = { "game_difficulty", "game_difficulty_new", "game_flatworldlayers", "gfx_renderdistance_new", "gfx_gamma", "old_game_version_major", "old_game_version_minor", "old_game_version_patch", "old_game_version_beta" };
	public static final String[] FLOAT_OPTIONS = { "gfx_pixeldensity", "ctrl_sensitivity", "audio_sound", "audio_music", "vr_sensitivity" };

	/**
	 * Only stored and returned here; the constructor does not check that it matches the lists
	 * above.
	 */
	private int type;
	private String key, value;

	public Option( int type, String key, String value ) {

		this.type = type;
		this.key = key;
		this.value = value;
	}

	public int getType( ) {
		return type;
	}

	public String getKey( ) {
		return key;
	}

	public String getValue( ) {
		return value;
	}

    @Override public String toString( ) {
        return "Option{" + "type=" + type + ", key='" + key + '\'' + ", value='" + value + '\'' + '}';
    }
}
