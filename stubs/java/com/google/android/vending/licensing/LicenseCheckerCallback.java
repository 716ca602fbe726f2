/*
 * Stand-in for the Google Play licensing library, which cannot be had here. It has only the
 * members the app calls. The stand-in licence server always refuses: there is no key and no way
 * to pass the check.
 */
package com.google.android.vending.licensing;

/**
 * Result of {@link LicenseChecker#checkAccess}. It is called on the checker's own thread, not on
 * the UI thread.
 */
public interface LicenseCheckerCallback {
	public void allow(int reason);

	public void dontAllow(int reason);

	public void applicationError(int errorCode);
}
