/*
 * Adds a license check, run by FullVersionHelper, to the GbcActivity emulator screen. The helper
 * is built in createControls, dropped in destroyControls, started in onCreate and joined in
 * onDestroy. onHandleMessage turns its handler messages into an error dialog, a one-time purchase
 * toast, or finish().
 */
package com.dormevex.johngbc;

import android.os.Bundle;
import android.os.Message;

public class FullEmuActivity extends GbcActivity {
	private FullVersionHelper mVersionHelper;

	@Override
	protected void onHandleMessage(Message msg) {
		super.onHandleMessage(msg);
		switch (msg.what) {
		// Code -1 shows the same error dialog as a failed license, but without joining the check
		// thread first.
		case -1:
			mVersionHelper.showLicenseErrorDlg();
			break;
		// cleanup joins the check thread before the dialog is built, so the background work has
		// ended when the user answers.
		case FullVersionHelper.HANDLER_ID_NG:
			if (mVersionHelper != null) {
				mVersionHelper.cleanup();
				mVersionHelper.showLicenseErrorDlg();
			}
			break;
		case FullVersionHelper.HANDLER_ID_OK:
			if (mVersionHelper != null) {
				mVersionHelper.cleanup();
				mVersionHelper.showPurchaseMessage();
			}
			break;
		case FullVersionHelper.HANDLER_ID_UNKNOWN:
			if (mVersionHelper != null)
				mVersionHelper.cleanup();
			break;
		// Every button and the cancel path of the license error dialog send this id, so leaving
		// that dialog always ends the activity.
		case FullVersionHelper.HANDLER_ID_CLOSE:
			finish();
			break;
		}
	}

	@Override
	protected void createControls() {
		super.createControls();

		// onCreate uses this helper straight after super.onCreate; it is missing only when the
		// ROM did not open and the screen is closing.
		mVersionHelper = new FullVersionHelper(
				this, mHandler,
				EmuDef.SALT,
				"YOUR_BASE64_PUBLIC_KEY",
				"market://details?id=com.dormevex.johngbc"
		);
	}

	@Override
	protected void destroyControls() {
		super.destroyControls();
		mVersionHelper = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mVersionHelper != null)
			mVersionHelper.onCreate();
	}

	@Override
	public void onDestroy() {
		// The helper joins its thread here, before the base class tears down the screen.
		if (mVersionHelper != null)
			mVersionHelper.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		mVersionHelper.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mVersionHelper.onResume();
	}
}
