// Stand-in for the licensing library's AESObfuscator: the licence server cannot be had here, so
// there is nothing to obfuscate. Only what FullVersionHelper uses.
package com.android.vending.licensing;

public class AESObfuscator {

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}

}
