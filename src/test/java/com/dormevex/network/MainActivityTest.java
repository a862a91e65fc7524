/*
 * Drives MainActivity under Robolectric: each test launches it with an ACTION_VIEW Intent,
 * optionally carrying a ROM file written to a temporary folder, and keeps its controller so
 * tearDown pauses, stops and destroys every activity still listed. Since the frame loop runs on
 * its own thread, waitForDialog polls the main looper until a new dialog appears. The tests cover
 * each way out of the licence error dialog, the purchased toast shown once, opening and playing a
 * ROM and closing it, the controller dialog's options, and the dialog raised again from the frame
 * loop.
 */
package com.dormevex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johnneu.EmuDef;
import com.dormevex.johnneu.FullVersionHelper;
import com.dormevex.johnneu.MainActivity;
import com.dormevex.johnneu.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's jobs, each from MainActivity's own start, through the licensing stand-in and the
 * nesengine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/**
	 * openROMAndPlay removes its own controller after destroying it, so tearDown does not destroy
	 * it a second time.
	 */
	private final List<ActivityController<MainActivity>> mControllers = new ArrayList<>();

	@After
	public void tearDown() {
		for(ActivityController<MainActivity> controller : mControllers)
			controller.pause().stop().destroy();
	}

	private MainActivity launch(File rom) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if(rom != null)
			intent.setData(Uri.fromFile(rom));

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
		mControllers.add(controller);
		// setup runs create, start, post-create, resume and visible, so onResume has started the
		// frame loop when a ROM opened.
		return controller.setup().get();
	}

	private File writeROM(byte[] header) throws Exception {
		// TemporaryFolder.newFile fails if the name already exists, so each test may call this
		// once.
		File rom = mFolder.newFile("game.nes");
		Files.write(rom.toPath(), header);
		return rom;
	}

	// Runs the main looper until a dialog other than the given one shows.
	private AlertDialog waitForDialog(AlertDialog previous) throws Exception {
		// Up to 1000 rounds with a 10 ms sleep, about 10 seconds, before failing.
		for(int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();

			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Compared by identity, so a dialog already seen that is still the latest is not taken
			// as new.
			if(dialog != null && dialog != previous)
				return dialog;

			Thread.sleep(10);
		}

		throw new AssertionError("no dialog");
	}

	private AlertDialog waitForLicenseError() throws Exception {
		AlertDialog dialog = waitForDialog(null);
		assertEquals(
			getString(R.string.msg_license_error),
			shadowOf(dialog).getMessage().toString()
		);
		return dialog;
	}

	private static String getString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	// touches pad 1's button in the given cell of the bottom half
	private void touch(EmuView view, float column, float row) {
		// Centre of a cell, using the same integer cell size as EmuView; on a 1080 x 1920 view,
		// column 9 row 1 gives x = 9.5 x 108 = 1026 and y = 960 + 1.5 x 240 = 1320.
		float x = (column + 0.5f) * (view.getWidth() / 10);
		float y = view.getHeight() / 2 + (row + 0.5f) * (view.getHeight() / 8);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	@Test
	public void launchShowsLicenseErrorAndLaterCloses() throws Exception {
		// Even without a ROM the licence error dialog is expected.
		MainActivity activity = launch(null);

		assertTrue(((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0) instanceof EmuView);

		waitForLicenseError().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(activity.isFinishing());
	}

	@Test
	public void licenseErrorBackCloses() throws Exception {
		MainActivity activity = launch(null);

		waitForLicenseError().cancel();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(activity.isFinishing());
	}

	@Test
	public void licenseErrorPurchaseOpensMarketInNewTask() throws Exception {
		MainActivity activity = launch(null);

		waitForLicenseError().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(EmuDef.MARKET_URI), intent.getData());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void purchasedToastShowsOnce() throws Exception {
		MainActivity activity = launch(null);
		waitForLicenseError();

		// Two OK messages are sent, and only one toast is expected.
		activity.mHandler.sendEmptyMessage(FullVersionHelper.HANDLER_ID_OK);
		activity.mHandler.sendEmptyMessage(FullVersionHelper.HANDLER_ID_OK);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(getString(R.string.msg_purchased), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void openROMAndPlay() throws Exception {
		boolean[] tone = new boolean[1];
		// Records whether any audio byte written to a track is nonzero.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			for(byte b : data)
				tone[0] |= (b != 0);
		});

		File rom = writeROM(new byte[] { 'N', 'E', 'S', 0x1A, 1, 1, 0, 0 });
		MainActivity activity = launch(rom);

		assertEquals(rom.getPath(), EmuEngine.getROMFullPath());
		// Opening this ROM is expected to show a toast starting with "invalid apk".
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("invalid apk"));

		// A lights the frame's first band and sounds
		touch(activity.mView, 9, 1);
		assertEquals(EmuEngine.EMU_PAD1_BUTTON_PRESS_A, activity.mView.getPadState());

		// Waits up to about 10 seconds for nonzero sound from the frame loop.
		for(int i = 0; i < 1000 && !tone[0]; i++)
			Thread.sleep(10);
		// The view's private bitmap field is read by reflection to inspect the last frame.
		Bitmap frame = ReflectionHelpers.getField(activity.mView, "mBitmap");
		assertEquals(Color.WHITE, frame.getPixel(128, 7));
		assertFalse(Color.WHITE == frame.getPixel(128, 22));
		assertTrue(tone[0]);

		// Removed from the list before being destroyed, so tearDown skips it; afterwards the
		// engine must report closed.
		mControllers.remove(0).pause().stop().destroy();
		assertFalse(EmuEngine.isOpened());
	}

	@Test
	public void controllerDialog() throws Exception {
		// nothing shows while no ROM is open
		MainActivity activity = launch(null);
		AlertDialog licenseDialog = waitForLicenseError();
		activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.string.menu_main_controller));
		// With no ROM open, choosing the menu item shows nothing, so the latest dialog is still
		// the licence one.
		assertSame(licenseDialog, ShadowAlertDialog.getLatestAlertDialog());

		activity = launch(writeROM(new byte[] { 'N', 'E', 'S', 0x1A }));
		// This launch's own licence dialog is awaited first, so the controller dialog can be told
		// apart from it.
		licenseDialog = waitForDialog(licenseDialog);
		activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.string.menu_main_controller));
		AlertDialog dialog = waitForDialog(licenseDialog);
		assertEquals(4, shadowOf(dialog).getItems().length);

		// turbo A, for both pads
		shadowOf(dialog).clickOnItem(1);
		assertEquals(EmuEngine.EMU_PAD1_BUTTON_PRESS_A | EmuEngine.EMU_PAD2_BUTTON_PRESS_A, activity.mTurboKeyState);

		// pad 2: its A is pad 1's turned 180 degrees into the top half
		shadowOf(dialog).clickOnItem(3);
		EmuView view = activity.mView;
		// EmuView mirrors this point: x becomes W - W/20 = 19W/20, the centre of column 9, and y
		// becomes H/2 + 3H/16 = H/2 + 1.5 x H/8, the centre of row 1, which is the A cell.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.getWidth() / 20, view.getHeight() / 2 - view.getHeight() / 16 * 3, 0));
		assertEquals(EmuEngine.EMU_PAD2_BUTTON_PRESS_A, view.getPadState());

		// a hidden pad sets no bits
		shadowOf(dialog).clickOnItem(0);
		// With the pad hidden, onTouchEvent collects no buttons, so pressing A's cell leaves the
		// state at 0.
		touch(view, 9, 1);
		assertEquals(0, view.getPadState());
	}

	@Test
	public void frameLoopLicenseErrorShowsDialog() throws Exception {
		launch(writeROM(new byte[] { 'N', 'E', 'S', 0x1A }));
		AlertDialog licenseDialog = waitForLicenseError();
		// Dismissed so that waitForDialog can tell a second licence dialog apart from this one.
		licenseDialog.dismiss();

		// the rest of the minute's frames that the refused integrity check allows
		ByteBuffer graphicBuf = ByteBuffer.allocateDirect(256 * 240 * 4);
		byte[] soundBuf = new byte[735 * 2];
		// The engine is stepped 60 x 60 times from the test thread with an empty pad, after which
		// a second licence dialog is expected.
		for(int i = 0; i < 60 * 60; i++)
			EmuEngine.doFrameDirect(0, graphicBuf, soundBuf, 735);

		AlertDialog dialog = waitForDialog(licenseDialog);
		assertEquals(getString(R.string.msg_license_error), shadowOf(dialog).getMessage().toString());
	}

}
