/*
 * Stand-in for the Google Play licensing library, which cannot be had here. It has only the
 * members the app calls. The stand-in licence server always refuses: there is no key and no way
 * to pass the check.
 */
package com.google.android.vending.licensing;

/**
 * Decides from the server's replies whether the app may be used.
 */
public interface Policy {
	/**
	 * Reason handed to {@link LicenseCheckerCallback#dontAllow} when the server finds no licence.
	 */
	int NOT_LICENSED = 1;
}
