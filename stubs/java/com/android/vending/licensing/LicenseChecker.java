// Stand-in for the licensing library's LicenseChecker: the licence server cannot be had here, so
// every check is refused. Only what FullVersionHelper uses.
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	// Always NOT_LICENSED: nothing passes the licence check.
	public void checkAccess(LicenseCheckerCallback callback) {
		callback.onLicenseResult(Policy.LicenseResponse.NOT_LICENSED);
	}

}
