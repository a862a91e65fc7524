/*
 * Runs a game: onCreate loads the engine library and builds the EmuView, and if the Intent carries
 * a file that openROM accepts, it sizes a bitmap, a direct graphics buffer, a sound buffer and an
 * AudioTrack from what the engine reports. onResume starts run on its own thread only while the
 * engine is open, and onPause clears mRunning and joins that thread before pausing the track. Each
 * frame reads the view's pad state, steps the engine, hands the converted bitmap to the view and
 * writes sound to the track. A licence error from the engine reaches the main thread as message -1
 * through mHandler, which passes it to onHandleMessage.
 */
package com.dormevex.network;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johnneu.R;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Base activity: creates the controls and the handler, opens the ROM handed over as the Intent's
 * data and runs the frame loop on its own thread while resumed.
 */
public abstract class NetEmuActivity extends Activity implements Runnable {

	/**
	 * Bound to the main looper, so messages that the frame thread sends are handled on the UI
	 * thread.
	 */
	protected Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			onHandleMessage(msg);
		}
	};

	protected EmuView mView = null;

	// buttons of both pads that the frame loop releases on every other frame
	protected int mTurboKeyState = 0;
	protected boolean mHideVPad = false;
	protected boolean mPad2Enabled = false;

	private Bitmap mBitmap = null;
	private ByteBuffer mGraphicBuf = null;
	private byte[] mSoundBuf = null;
	private int mSamplesPerFrame = 0;
	private AudioTrack mAudioTrack = null;

	private Thread mThread = null;
	/**
	 * Cleared on the main thread by onPause and read by the frame loop on each pass, so volatile
	 * makes the change visible to it without locking.
	 */
	private volatile boolean mRunning = false;
	/**
	 * Read by the frame loop's thread on every odd frame.
	 */
	private volatile int mTurbo = 0;

	protected void onHandleMessage(Message msg) {
	}

	protected abstract void showControllerDlg();

	protected void createControls() {
		mView = new EmuView(this);
		setContentView(mView);
	}

	protected void destroyControls() {
		mView = null;
	}

	protected void setTurbo(int turboKeyState) {
		mTurbo = turboKeyState;
	}

	protected void setVPadEnabled(boolean enabled) {
		mView.setVPadEnabled(enabled);
	}

	// activity

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		EmuEngine.loadLib(this);

		createControls();

		Uri data = getIntent().getData();
		// Returning here leaves the bitmap, buffers and mAudioTrack null.
		if(data == null)
			return;

		File rom = new File(data.getPath());
		if(!EmuEngine.openROM(this, rom.getPath(), rom.getParent() + "/"))
			return;

		mBitmap = Bitmap.createBitmap(
			EmuEngine.getBitmapWidth(EmuEngine.EMU_BITMAP_TYPE_CUR),
			EmuEngine.getBitmapHeight(EmuEngine.EMU_BITMAP_TYPE_CUR),
			Bitmap.Config.ARGB_8888
		);
		// One byte per bitmap byte; for example, 256 x 240 ARGB_8888 pixels at 4 bytes each gives
		// 245760 bytes.
		mGraphicBuf = ByteBuffer.allocateDirect(mBitmap.getByteCount());

		// 16-bit samples
		int sampleRate = EmuEngine.getSoundSampleRate();
		int channels = EmuEngine.getSoundChannels();
		// The cast truncates; for example, 48000 Hz at 50 frames per second gives 960 samples, and
		// in mono the buffer is 960 x 1 x 2 = 1920 bytes.
		mSamplesPerFrame = (int)(sampleRate / EmuEngine.getFrameRate());
		mSoundBuf = new byte[mSamplesPerFrame * channels * 2];

		int channelConfig = (channels == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		// Stream mode, because run writes each frame's sound as it arrives.
		mAudioTrack = new AudioTrack(
			AudioManager.STREAM_MUSIC,
			sampleRate,
			channelConfig,
			AudioFormat.ENCODING_PCM_16BIT,
			AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT),
			AudioTrack.MODE_STREAM
		);
	}

	@Override
	public void onDestroy() {
		destroyControls();

		EmuEngine.closeROM();

		// The track is null when no ROM was opened.
		if(mAudioTrack != null)
			mAudioTrack.release();

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		// mThread is null when onResume started no loop; join waits until run has left its loop,
		// so the engine and the track are no longer used by it.
		if(mThread != null) {
			mRunning = false;
			try {
				mThread.join();
			} catch(InterruptedException e) {
				;
			}
			mThread = null;

			mAudioTrack.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The track is playing before the first frame writes to it.
		if(EmuEngine.isOpened()) {
			mAudioTrack.play();

			mRunning = true;
			mThread = new Thread(this);
			mThread.start();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.string.menu_main_controller, Menu.NONE, R.string.menu_main_controller);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.string.menu_main_controller) {
			showControllerDlg();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	// frame loop

	public void run() {
		// Nanoseconds per frame; at 60 frames per second this is 16666666.
		long frameTime = (long)(1000000000L / EmuEngine.getFrameRate());
		// nextTime advances by a fixed step rather than from the current time, so a late frame
		// shortens the next wait, and when behind, waitTime is not positive and no sleep happens.
		long nextTime = System.nanoTime();

		for(int frame = 0; mRunning; frame++) {
			int padState = mView.getPadState();
			// A held turbo button counts on even frames only, so it toggles at half the frame
			// rate.
			if((frame & 1) != 0)
				padState &= ~mTurbo;

			int result = EmuEngine.doFrameDirect(padState, mGraphicBuf, mSoundBuf, mSamplesPerFrame);

			// The errors are negative, so they are checked before masking.
			if(result == EmuEngine.EMU_FRAME_LICENSE_ERROR) {
				// The loop ends and the main thread is told through message -1.
				mHandler.sendEmptyMessage(-1);
				break;
			}

			if(result == EmuEngine.EMU_FRAME_UPDATE_ERROR)
				break;

			if((result & EmuEngine.EMU_FRAME_UPDATE_GRAPHIC) != 0) {
				// The same bitmap is refilled each time; setBitmap posts a redraw from this
				// thread.
				EmuEngine.convertTexBufToBitmap(mGraphicBuf, mBitmap);
				mView.setBitmap(mBitmap);
			}

			if((result & EmuEngine.EMU_FRAME_UPDATE_SOUND) != 0)
				mAudioTrack.write(mSoundBuf, 0, EmuEngine.getSoundLastWrittenSize());

			nextTime += frameTime;
			long waitTime = nextTime - System.nanoTime();
			if(waitTime > 0) {
				try {
					// Splits nanoseconds for Thread.sleep; for example, 16500000 ns becomes 16 ms
					// and 500000 ns.
					Thread.sleep(waitTime / 1000000L, (int)(waitTime % 1000000L));
				} catch(InterruptedException e) {
					;
				}
			}
		}
	}

}
