package com.dormevex.johnneu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.Policy;
import com.android.vending.licensing.ServerManagedPolicy;

public class FullVersionHelper {

	/**
	 * Message codes posted to mHandler, each handled by one branch in the activity's switch.
	 */
	public static final int HANDLER_ID_OK = 10000;
	public static final int HANDLER_ID_NG = 10001;
	public static final int HANDLER_ID_CLOSE = 10002;
	public static final int HANDLER_ID_UNKNOWN = 10003;

	private Thread mThread = null;
	private LicenseChecker mChecker = null;

	private Activity mParent = null;
	private Handler mHandler = null;

	private String mUri = null;
	private byte[] mSALT = null;
	private String mBASE64_PUBLIC_KEY = null;

	public FullVersionHelper(
		Activity parent,
		Handler handler,
		byte[] mySALT,
		String myBASE64_PUBLIC_KEY,
		String uri
	) {
		mParent = parent;
		mHandler = handler;
		mSALT = mySALT;
		mBASE64_PUBLIC_KEY = myBASE64_PUBLIC_KEY;
		mUri = uri;
	}

	public void onCreate() {
		mThread = new Thread(
			new Runnable() {
				public void run() {
					// The device ID joins the salt and package name as key material, so license
					// data the policy stores is tied to this device and app.
					String deviceId = Settings.Secure.getString(
						mParent.getContentResolver(),
						Settings.Secure.ANDROID_ID
					);

					AESObfuscator obfuscator = new AESObfuscator(
						mSALT,
						mParent.getPackageName(),
						deviceId
					);

					Policy policy = new ServerManagedPolicy(
						mParent,
						obfuscator
					);

					mChecker = new LicenseChecker(
						mParent,
						policy,
						mBASE64_PUBLIC_KEY
					);

					mChecker.checkAccess(
						new LicenseCheckerCallback() {

							@Override
							public void onLicenseResult(Policy.LicenseResponse response) {
								// Both NOT_LICENSED and NOT_MARKET_MANAGED count as failure, and
								// any response other than these and LICENSED goes to UNKNOWN.
								if(response == Policy.LicenseResponse.NOT_LICENSED
								|| response == Policy.LicenseResponse.NOT_MARKET_MANAGED
								) {
									// Posting through the handler moves the result onto the
									// handler's thread, where the dialogs and toasts are shown.
									mHandler.sendEmptyMessage(HANDLER_ID_NG);
								} else if(response == Policy.LicenseResponse.LICENSED) {
									mHandler.sendEmptyMessage(HANDLER_ID_OK);
								} else {
									mHandler.sendEmptyMessage(HANDLER_ID_UNKNOWN);
								}
							}

						}
					);
				}
			}
		);

		mThread.start();
	}

	public void onDestroy() {
		cleanup();
	}

	public void onPause() {
	}

	public void onResume() {
	}

	/**
	 * Waits for the worker to finish and ignores an interrupt. Clearing mThread makes any later
	 * call return at once.
	 */
	public void cleanup() {
		if(mThread != null) {
			try {
				mThread.join();
			} catch(InterruptedException e) {
				;
			}
		}

		mThread = null;
	}

	public void showLicenseErrorDlg() {
		// No dialog is built for an activity that is already finishing.
		if(mParent.isFinishing())
			return;

		AlertDialog.Builder ad = new AlertDialog.Builder(
			mParent
		);

		ad.setTitle(R.string.app_name);
		ad.setMessage(R.string.msg_license_error);
		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				mHandler.sendEmptyMessage(HANDLER_ID_CLOSE);
			}
		});
		ad.setPositiveButton(
			R.string.button_purchase,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Opens the stored URI, and FLAG_ACTIVITY_NEW_TASK starts the target in its
					// own task. The activity is then closed.
					Intent intent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse(mUri)
					);

					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					mParent.startActivity(intent);

                                        mHandler.sendEmptyMessage(HANDLER_ID_CLOSE);
				}
			}
		);
		ad.setNegativeButton(
			R.string.button_later,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
                                        mHandler.sendEmptyMessage(HANDLER_ID_CLOSE);
				}
			}
		);
		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				mHandler.sendEmptyMessage(HANDLER_ID_CLOSE);
			}
		});

		ad.show();
	}

	public void showPurchaseMessage() {
		// The preference flag records that the toast was shown, so it appears only once until app
		// data is cleared. commit writes the flag synchronously.
		String key = mParent.getString(R.string.pref_key_purchase_message);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mParent);
		if(pref.getBoolean(key, false))
			return;

		Toast.makeText(
			mParent,
			R.string.msg_purchased,
			Toast.LENGTH_LONG
		).show();

		pref.edit().putBoolean(key, true).commit();
	}

}
