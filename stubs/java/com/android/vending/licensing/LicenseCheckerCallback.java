// Stand-in for the licensing library's LicenseCheckerCallback: the licence server cannot be had
// here. Only what FullVersionHelper uses.
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

	public void onLicenseResult(Policy.LicenseResponse response);

}
