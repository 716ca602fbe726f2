/*
 * Stand-in for the Google Play licensing library, which cannot be had here. It has only the
 * members the app calls. The stand-in licence server always refuses: there is no key and no way
 * to pass the check.
 */
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * The policy that follows the server's reply. The stand-in server always refuses, so there is
 * nothing to keep.
 */
public class ServerManagedPolicy implements Policy {
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
