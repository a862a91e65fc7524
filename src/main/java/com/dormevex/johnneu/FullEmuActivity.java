/*
 * Adds the license check to the emulator activity. The helper is built in createControls and
 * driven by the lifecycle callbacks. It reports back through mHandler messages, which this class
 * turns into a toast, an error dialog or finishing the activity.
 */
package com.dormevex.johnneu;

import android.os.Bundle;
import android.os.Message;

public class FullEmuActivity extends NesActivity {

	private FullVersionHelper mVersionHelper;

	@Override
	protected void onHandleMessage(Message msg) {
		super.onHandleMessage(msg);

		// The parent handles every message first, and then the helper IDs are dispatched here. The
		// null checks cover messages that arrive after destroyControls has cleared the helper.
		switch(msg.what) {
		case FullVersionHelper.HANDLER_ID_OK:
			if(mVersionHelper != null) {
				// cleanup joins the checker thread before any UI is shown.
				mVersionHelper.cleanup();
				mVersionHelper.showPurchaseMessage();
			}
			break;

		case FullVersionHelper.HANDLER_ID_NG:
			// show ng
			if(mVersionHelper != null) {
				mVersionHelper.cleanup();
				mVersionHelper.showLicenseErrorDlg();
			}
			break;

		case FullVersionHelper.HANDLER_ID_CLOSE:
			finish();
			break;

		case FullVersionHelper.HANDLER_ID_UNKNOWN:
			if(mVersionHelper != null) {
				mVersionHelper.cleanup();
			}
			break;

		case -1:
			// NG
			mVersionHelper.showLicenseErrorDlg();
			break;

		default:
			break;
		}
	}

	@Override
	protected void createControls() {
		super.createControls();

		mVersionHelper = new FullVersionHelper(
			this,
			mHandler,
			EmuDef.SALT,
			EmuDef.BASE64_PUBLIC_KEY,
			EmuDef.MARKET_URI
		);
	}

	@Override
	protected void destroyControls() {
		super.destroyControls();

		mVersionHelper = null;
	}

	// activity

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Relies on createControls having run during super.onCreate, since otherwise the helper is
		// still null here.
		mVersionHelper.onCreate();
	}

	@Override
	public void onDestroy() {
		// Helper cleanup runs before the parent tears down.
		mVersionHelper.onDestroy();

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		mVersionHelper.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		mVersionHelper.onResume();
	}

}
