/*
 * Java face of the native "nesengine" library, loaded once at class initialization. It exposes
 * static native calls for ROM loading, per-frame emulation, save states, cheats and bitmap
 * conversion. The class has no instance state, so every call works on the one native engine. A
 * failed automatic load is caught and recorded in libLoaded, which lets loadLib retry from an
 * absolute path before any native method is called.
 */
package com.dormevex.engine;

import android.content.Context;
import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class NesEngine {

	// NES_FRAME_RESULT
	public static final int NES_FRAME_LICENSE_ERROR = -100;

	public static final int NES_FRAME_UPDATE_ERROR	= -1;	// 0xFFFFFFFF
	public static final int NES_FRAME_UPDATE_GRAPHIC = 1;	// 0x00000001
	public static final int NES_FRAME_UPDATE_SOUND = 2;		// 0x00000002

	// NES_BITMAP_TYPE
	public static final int NES_BITMAP_TYPE_CUR = 0;
	public static final int NES_BITMAP_TYPE_DEF = 1;
	public static final int NES_BITMAP_TYPE_MIN = 2;
	public static final int NES_BITMAP_TYPE_MAX = 3;

	// NES_BITMAP_FORMAT
	public static final int NES_BITMAP_FORMAT_RGB565 = 0;
	public static final int NES_BITMAP_FORMAT_RGBA8888 = 1;

	// NES_PAD1_BUTTON
	public static final int NES_PAD1_BUTTON_PRESS_START		= 0x00000008;
	public static final int NES_PAD1_BUTTON_PRESS_SELECT	= 0x00000004;
	public static final int NES_PAD1_BUTTON_PRESS_DOWN		= 0x00000020;
	public static final int NES_PAD1_BUTTON_PRESS_UP		= 0x00000010;
	public static final int NES_PAD1_BUTTON_PRESS_RIGHT		= 0x00000080;
	public static final int NES_PAD1_BUTTON_PRESS_LEFT		= 0x00000040;
	public static final int NES_PAD1_BUTTON_PRESS_A		    = 0x00000001;
	public static final int NES_PAD1_BUTTON_PRESS_B		    = 0x00000002;

	// NES_PAD2_BUTTON
	public static final int NES_PAD2_BUTTON_PRESS_START		= 0x00020000;
	public static final int NES_PAD2_BUTTON_PRESS_SELECT	= 0x00010000;
	public static final int NES_PAD2_BUTTON_PRESS_DOWN		= 0x00002000;
	public static final int NES_PAD2_BUTTON_PRESS_UP		= 0x00001000;
	public static final int NES_PAD2_BUTTON_PRESS_RIGHT		= 0x00008000;
	public static final int NES_PAD2_BUTTON_PRESS_LEFT		= 0x00004000;
	public static final int NES_PAD2_BUTTON_PRESS_A		    = 0x00000100;
	public static final int NES_PAD2_BUTTON_PRESS_B		    = 0x00000200;

	// NES_SOUND_FILTER
	public static final int NES_SOUND_FILTER_NONE			= 0;
	public static final int NES_SOUND_FILTER_LOWPASS		= 1;
	public static final int NES_SOUND_FILTER_LOWPASS_WEIGHTED	= 2;

	private static final String LIBNAME = "nesengine";
	/**
	 * Set by the static initializer or by loadLib. loadLib returns at once when this is already
	 * true, so this class loads the library at most once.
	 */
	private static boolean libLoaded = false;
	static {
		try {
			System.loadLibrary(LIBNAME);
			libLoaded = true;
		} catch(UnsatisfiedLinkError e) {
			libLoaded = false;
		}
	}

	// fallback: load the library from the app's data directory
	public static void loadLib(Context context) {
		if(libLoaded)
			return;

		// System.load needs an absolute path, e.g. "/data/data/<package>/lib/libnesengine.so". A
		// missing file throws UnsatisfiedLinkError and leaves libLoaded false.
		String filename = "/data/data/" + context.getPackageName()
						+ "/lib/lib" + LIBNAME + ".so";

		System.load(filename);

		// Reached only if System.load did not throw.
		libLoaded = true;
	}

	public static native boolean convertTexBufToBitmap(ByteBuffer texBuf, Bitmap canvas);

	/**
	 * EmuEngine.openROM calls this with the signing certificate bytes and the certificate entry
	 * size, and uninitEngine is the paired teardown.
	 */
	public static native boolean initEngine(byte[] buf, long size);
	public static native void uninitEngine();

	public static native void setEmulationThread();

	public static native void setGraphicSettings(boolean settingFlip);
	public static native void setSoundEnabled(boolean playing);

	public static native void clearCheatCode();
	public static native boolean isValidCheatCode(String code);
	public static native boolean addCheatCode(String code);

	public static native boolean openROM(String romFilename, String parentDir);
	public static native int getBitmapWidth(int bitmapType);
	public static native int getBitmapHeight(int bitmapType);

	public static native int getROMSize(String romFilename);
	public static native boolean isROM(String romFilename);

	public static native int getSoundChannels();
	public static native int getSoundSampleRate();

	public static native float getFrameRate();
	/**
	 * Takes the pad state as one int, which is the form the PAD masks above combine into. The two
	 * variants' signatures differ only in the sound buffer: a byte array here and a ByteBuffer in
	 * doFrameDirect2.
	 */
	public static native int doFrameDirect(int padState, ByteBuffer graphicBuf, byte[] soundBuf, int desiredSamples);
	public static native int doFrameDirect2(int padState, ByteBuffer graphicBuf, ByteBuffer soundBuf, int desiredSamples);

	public static native void flushSaveRAM();
	/**
	 * EmuEngine.closeROM calls this and then uninitEngine.
	 */
	public static native void closeROM();

	public static native void reset();

	public static native boolean loadState(String stateFilename);
	public static native boolean saveState(String stateFilename);
	public static native boolean getStateBitmap(String stateFilename, Bitmap canvas);

	public static native int getSoundBufferLength();
	public static native boolean isOpened();
	public static native String getROMPath();
	public static native String getROMName();
	public static native String getROMNameExt();
	public static native int getROMCRC();
	public static native String getROMSaveBasePath(String romFilename);

}
