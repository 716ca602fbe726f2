/*
 * Stand-in for the older Android Market licensing library, which cannot be had here. It has only
 * the members the app calls. The stand-in licence server always refuses: there is no key and no
 * way to pass the check.
 */
package com.android.vending.licensing;

import android.content.Context;

/**
 * Asks the licence server whether this user may use the app. The stand-in server always answers
 * {@link Policy.LicenseResponse#NOT_LICENSED}, on a thread of its own as a service reply arrives.
 */
public class LicenseChecker {
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	public void checkAccess(final LicenseCheckerCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				callback.onLicenseResult(Policy.LicenseResponse.NOT_LICENSED);
			}
		}, "LicenseChecker").start();
	}
}
