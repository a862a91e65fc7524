/*
 * Compile-time settings for the full build: feature switches, file extensions and folders for
 * states, saves and cheats, license-check inputs and the store link. All are static finals, so
 * changing one means rebuilding, and FullEmuActivity reads the license values directly.
 */
package com.dormevex.johnneu;

import android.graphics.Color;

public class EmuDef {

	///////////////////////////////////////
	// common definition (for full-version)

	public static final String NETAPPNAME = "John NES";

	/**
	 * These switches are constant literals, so any branch on them is fixed at compile time.
	 */
	public static final boolean LITE_VERSION = false;
	public static final int EMU_INDEX = 0;
	public static final boolean FIX_OLDFILENAME	= true;
	public static final boolean DEF_REDIRECTDIR = false;
	public static final boolean PAD2 = true;

	/**
	 * Separate extensions for manual states, temporary writes, the automatic state and the
	 * matching preview bitmaps keep each kind of file apart.
	 */
	public static final String STATE_EXT_PREFIX = ".jn";
	public static final String STATE_EXT_TEMP = ".tmp";
	public static final String AUTO_STATE_EXT = ".jna";
	public static final String STATE_BITMAP_EXT_PREFIX = ".js";
	public static final String AUTO_STATE_BITMAP_EXT = ".jsa";
	public static final String IMPORT_SAVEFILE_EXT = "";

	public static final boolean BUTTON_XY = false;
	public static final boolean BUTTON_LR = false;
	public static final boolean FIXED_PITCH = false;
	public static final boolean STEREO = false;

	// placeholder salt
	public static final byte[] SALT = new byte[] {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0
	};

	public static final String BASE64_PUBLIC_KEY =
		"YOUR_BASE64_PUBLIC_KEY";

	public static final String BASE_PATH = "/Dormevex/";

	/**
	 * Every folder sits under BASE_PATH plus "NES/" and ends with "/", so file names append
	 * directly, e.g. STATE_PATH is "/Dormevex/NES/state/".
	 */
	public static final String STATE_PATH = BASE_PATH + "NES/" + "state/";

	public static final String AUTO_STATE_PATH = BASE_PATH + "NES/" + "autostate/";

	public static final String SAVE_PATH = BASE_PATH + "NES/" + "save/";

	public static final String CHEAT_PATH = BASE_PATH + "NES/" + "cheat/";

	/**
	 * Upper bound on manual save-state slots.
	 */
	public static final int STATE_MAX = 10;

	// icon
	public static final int APP_ICON_COLOR = Color.rgb(121, 54, 74);

	// other
	public static final String MARKET_URI = 
		"market://details?id=com.dormevex.johnneu";

	// layout-flags
	public static final int LAYOUT_FLAGS =
		0;

}
