package com.dormevex.johngbc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.Policy;
import com.android.vending.licensing.ServerManagedPolicy;

public class FullVersionHelper {
	/**
	 * OK, NG and UNKNOWN come from the license callback, and CLOSE from the error dialog. All are
	 * handled in the activity's handler switch.
	 */
	public static final int HANDLER_ID_OK      = 10000;
	public static final int HANDLER_ID_NG      = 10001;
	public static final int HANDLER_ID_CLOSE   = 10002;
	public static final int HANDLER_ID_UNKNOWN = 10003;

	private Thread mThread = null;
	private LicenseChecker mChecker = null;

	private Activity mParent = null;
	private Handler mHandler = null;
	private String mUri = null;
	private byte[] mSALT = null;
	private String mBASE64_PUBLIC_KEY = null;

	public FullVersionHelper(Activity parent, Handler handler, byte[] SALT, String BASE64_PUBLIC_KEY, String uri) {
		mParent = parent;
		mHandler = handler;
		mSALT = SALT;
		mBASE64_PUBLIC_KEY = BASE64_PUBLIC_KEY;
		mUri = uri;
	}

	public void onCreate() {
		// The policy and checker are built off the calling thread, and mChecker is assigned from
		// inside it.
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				String deviceId = Settings.Secure.getString(mParent.getContentResolver(), Settings.Secure.ANDROID_ID);
				AESObfuscator aes = new AESObfuscator(mSALT, mParent.getPackageName(), deviceId);
				Policy policy = new ServerManagedPolicy(mParent, aes);
				mChecker = new LicenseChecker(mParent, policy, mBASE64_PUBLIC_KEY);

				mChecker.checkAccess(new LicenseCheckerCallback() {
					@Override
					public void onLicenseResult(Policy.LicenseResponse response) {
						// NOT_LICENSED and NOT_MARKET_MANAGED both count as a failure, LICENSED
						// counts as success, and any other response is reported as UNKNOWN.
						if (response == Policy.LicenseResponse.NOT_LICENSED || response == Policy.LicenseResponse.NOT_MARKET_MANAGED)
							mHandler.sendEmptyMessage(HANDLER_ID_NG);
						else if (response == Policy.LicenseResponse.LICENSED)
							mHandler.sendEmptyMessage(HANDLER_ID_OK);
						else
							mHandler.sendEmptyMessage(HANDLER_ID_UNKNOWN);
					}
				});
			}
		});

		mThread.start();
	}

	public void onDestroy() {
		cleanup();
	}

	public void onPause() {
	}

	public void onResume() {
	}

	/**
	 * Blocks the caller until the thread's run() returns, or until an interrupt ends the wait.
	 * Clearing mThread makes any later call return at once.
	 */
	public void cleanup() {
		if (mThread != null) {
			try {
				mThread.join();
			} catch (InterruptedException e) { }
		}

		mThread = null;
	}

	public void showLicenseErrorDlg() {
		// Returns early while the activity is finishing, since a dialog cannot be shown on a
		// closing window.
		if (mParent.isFinishing())
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(mParent);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.msg_license_error);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mHandler.sendEmptyMessage(HANDLER_ID_CLOSE);
			}
		});
		builder.setPositiveButton(R.string.button_purchase, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Opens mUri in a new task, then closes this screen.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUri));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mParent.startActivity(intent);
				mHandler.sendEmptyMessage(HANDLER_ID_CLOSE);
			}
		});
		builder.setNegativeButton(R.string.button_later, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mHandler.sendEmptyMessage(HANDLER_ID_CLOSE);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mHandler.sendEmptyMessage(HANDLER_ID_CLOSE);
			}
		});
		builder.show();
	}

	public void showPurchaseMessage() {
		String keyPurchasedMessage = mParent.getString(R.string.pref_key_purchase_message);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mParent);
		// Returns if the flag is already set, so the toast appears once per install.
		if (prefs.getBoolean(keyPurchasedMessage, false))
			return;

		Toast.makeText(mParent, R.string.msg_purchased, Toast.LENGTH_LONG).show();
		// commit writes the flag synchronously before returning.
		prefs.edit().putBoolean(keyPurchasedMessage, true).commit();
	}
}
