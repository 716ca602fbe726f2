/*
 * Stand-in for the Google Play licensing library, which cannot be had here. It has only the
 * members the app calls. The stand-in licence server always refuses: there is no key and no way
 * to pass the check.
 */
package com.google.android.vending.licensing;

/**
 * Would obfuscate the policy data kept on the device. Nothing is stored here, so it only has to be
 * made.
 */
public class AESObfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
