/*
 * Stand-in for the Google Play licensing library, which cannot be had here. It has only the
 * members the app calls. The stand-in licence server always refuses: there is no key and no way
 * to pass the check.
 */
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Asks the licence server whether this user may use the app. The stand-in server always answers
 * {@link Policy#NOT_LICENSED}, on a thread of its own as a service reply arrives.
 */
public class LicenseChecker {
	private Thread mReplyThread;
	private boolean mDestroyed;

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	public synchronized void checkAccess(final LicenseCheckerCallback callback) {
		if (mDestroyed)
			return;
		mReplyThread = new Thread(new Runnable() {
			@Override
			public void run() {
				reply(callback);
			}
		}, "LicenseChecker");
		mReplyThread.start();
	}

	private synchronized void reply(LicenseCheckerCallback callback) {
		// No reply once onDestroy has run.
		if (!mDestroyed)
			callback.dontAllow(Policy.NOT_LICENSED);
	}

	/**
	 * Stops any reply still to come.
	 */
	public synchronized void onDestroy() {
		mDestroyed = true;
		if (mReplyThread != null) {
			mReplyThread.interrupt();
			mReplyThread = null;
		}
	}
}
