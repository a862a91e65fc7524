/*
 * Extends the native NES bridge with checks and helpers used around opening and closing a ROM.
 * Before a ROM opens, the app's first signing certificate bytes and the byte size of the APK's
 * certificate entry are gathered and passed to the native initEngine. A failed check only shows a
 * toast, and the ROM still opens. closeROM pairs the native close with uninitEngine, so each
 * openROM through this class should be matched by this closeROM. The EMU_* constants mirror the
 * NES_* ones in the parent class and add L, R, X and Y masks of zero.
 */
package com.dormevex.engine;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class EmuEngine extends NesEngine {

	// EMU_FRAME_RESULT
	public static final int EMU_FRAME_LICENSE_ERROR = -100;

	/**
	 * Update results are separate bits, so graphic and sound together give 1 | 2 = 3, while the
	 * error and license values are negative.
	 */
	public static final int EMU_FRAME_UPDATE_ERROR		= -1;	// 0xFFFFFFFF
	public static final int EMU_FRAME_UPDATE_GRAPHIC	= 1;	// 0x00000001
	public static final int EMU_FRAME_UPDATE_SOUND		= 2;	// 0x00000002

	// EMU_BITMAP_TYPE
	public static final int EMU_BITMAP_TYPE_CUR = 0;
	public static final int EMU_BITMAP_TYPE_DEF = 1;
	public static final int EMU_BITMAP_TYPE_MIN = 2;
	public static final int EMU_BITMAP_TYPE_MAX = 3;

	// EMU_BITMAP_FORMAT
	public static final int EMU_BITMAP_FORMAT_RGB565 = 0;
	public static final int EMU_BITMAP_FORMAT_RGBA8888 = 1;

	// EMU_PAD1_BUTTON
	public static final int EMU_PAD1_BUTTON_PRESS_L         = 0x00000000;
	public static final int EMU_PAD1_BUTTON_PRESS_R         = 0x00000000;
	public static final int EMU_PAD1_BUTTON_PRESS_START     = 0x00000008;
	public static final int EMU_PAD1_BUTTON_PRESS_SELECT    = 0x00000004;
	public static final int EMU_PAD1_BUTTON_PRESS_DOWN      = 0x00000020;
	public static final int EMU_PAD1_BUTTON_PRESS_UP        = 0x00000010;
	public static final int EMU_PAD1_BUTTON_PRESS_RIGHT     = 0x00000080;
	public static final int EMU_PAD1_BUTTON_PRESS_LEFT      = 0x00000040;
	public static final int EMU_PAD1_BUTTON_PRESS_A		    = 0x00000001;
	public static final int EMU_PAD1_BUTTON_PRESS_B		    = 0x00000002;
	public static final int EMU_PAD1_BUTTON_PRESS_X		    = 0x00000000;
	public static final int EMU_PAD1_BUTTON_PRESS_Y		    = 0x00000000;

	// EMU_PAD2_BUTTON
	public static final int EMU_PAD2_BUTTON_PRESS_L         = 0x00000000;
	public static final int EMU_PAD2_BUTTON_PRESS_R         = 0x00000000;
	public static final int EMU_PAD2_BUTTON_PRESS_START     = 0x00020000;
	public static final int EMU_PAD2_BUTTON_PRESS_SELECT    = 0x00010000;
	public static final int EMU_PAD2_BUTTON_PRESS_DOWN      = 0x00002000;
	public static final int EMU_PAD2_BUTTON_PRESS_UP        = 0x00001000;
	public static final int EMU_PAD2_BUTTON_PRESS_RIGHT     = 0x00008000;
	public static final int EMU_PAD2_BUTTON_PRESS_LEFT      = 0x00004000;
	public static final int EMU_PAD2_BUTTON_PRESS_A		    = 0x00000100;
	public static final int EMU_PAD2_BUTTON_PRESS_B		    = 0x00000200;
	public static final int EMU_PAD2_BUTTON_PRESS_X		    = 0x00000000;
	public static final int EMU_PAD2_BUTTON_PRESS_Y		    = 0x00000000;

	// Engine

	private static byte[] getSignature(Context context) {
		// Returns the first signing certificate's encoded bytes, or null when there is none or the
		// package lookup throws.
		try {
			PackageInfo info =
				context.getPackageManager().getPackageInfo(
					context.getPackageName(),
					PackageManager.GET_SIGNATURES
				);

			if(info.signatures.length == 0)
				return null;

			return info.signatures[0].toByteArray();

		} catch(Exception e) {
			;
		}

		return null;
	}

	// total byte size of the APK's META-INF/CERT.RSA entry
	private static long getCertSize(Context context) {		
		// Counts the bytes actually read rather than using the entry's header size, and stays 0 if
		// the entry is missing or reading fails.
		long size = 0;
		byte[] buffer = new byte[2048];

		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
				context.getPackageName(),
				0
			);

			ZipInputStream zis = new ZipInputStream(
				new BufferedInputStream(
					new FileInputStream(pInfo.applicationInfo.sourceDir)
				)
			);

			while(true) {
				ZipEntry ze = zis.getNextEntry();
				if(ze == null)
					break;

				if(ze.isDirectory())
					continue;

				// Only the first matching entry is read, because the break after the inner loop
				// ends the scan.
				if(!ze.getName().equals("META-INF/CERT.RSA"))
					continue;

				while(true) {
					int readSize = zis.read(buffer);
					if(readSize == -1)
						break;

					size += readSize;
				}

				break;
			}

			zis.close();

		} catch(Exception ee) {
			;
		}

		return size;
	}

	public static boolean openROM(Context context, String romFilename, String parentDir) {
		// Both values are computed fresh on each call, and initEngine receives null and 0 when the
		// lookups fail.
		if(!initEngine(getSignature(context), getCertSize(context))) {
			Toast.makeText(
				context,
				"invalid apk (cracked apk?)\n" + "This app will stop after a minute.",
				Toast.LENGTH_LONG
			).show();
		}

		// Delegates to the native two-argument overload, which takes no Context.
		return openROM(
			romFilename,
			parentDir
		);
	}

	public static void closeROM() {
		// The native close runs before uninitEngine, so the engine is still initialized while the
		// ROM is released.
		NesEngine.closeROM();

		uninitEngine();
	}

	public static int getSoundLastWrittenSize() {
		return getSoundBufferLength();
	}

	public static String getROMFullPath() {
		// Returns null when no ROM is open. Otherwise the path and the name with extension are
		// joined as they are, with no separator inserted.
		if(!isOpened())
			return null;

		return getROMPath() + getROMNameExt();
	}

}
