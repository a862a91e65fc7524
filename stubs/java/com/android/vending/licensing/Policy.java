// Stand-in for the licensing library's Policy: the licence server cannot be had here. Only what
// FullVersionHelper uses.
package com.android.vending.licensing;

public interface Policy {

	public enum LicenseResponse {
		LICENSED,
		NOT_LICENSED,
		NOT_MARKET_MANAGED
	}

}
