// Stand-in for the licensing library's ServerManagedPolicy: the licence server cannot be had here,
// so there is no answer to keep. Only what FullVersionHelper uses.
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}

}
