/*
 * Stand-in for the older Android Market licensing library, which cannot be had here. It has only
 * the members the app calls. The stand-in licence server always refuses: there is no key and no
 * way to pass the check.
 */
package com.android.vending.licensing;

/**
 * Decides from the server's replies whether the app may be used.
 */
public interface Policy {
	/**
	 * The server's answer, handed to {@link LicenseCheckerCallback#onLicenseResult}.
	 */
	public enum LicenseResponse {
		LICENSED,
		NOT_LICENSED,
		NOT_MARKET_MANAGED
	}
}
