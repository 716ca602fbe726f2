/*
 * Gates the two packages named in the constants behind a one-time Google Play license check. A
 * caller records the first launch with init, asks isCheckLicenseEnabled whether a check is due,
 * and then calls the static startCheckLicense, which builds an instance with that package's salt
 * and key. The instance shows a progress dialog, starts the check on a new thread, and has the
 * library's callback post the result back to the main thread through a Handler. An allowed result
 * is saved in shared preferences so no later check is requested; any other result shows a dialog
 * whose buttons report false to the listener.
 */
package com.dormevex.license;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class LicenseMan {
	/**
	 * Receives true only after an allowed check, and false only when a button of the error dialog
	 * is pressed.
	 */
	public interface Listener {
		public void onLicenseChecked(boolean allow);
	}

	private static final int RESULT_ALLOW = 0;
	private static final int RESULT_DONT_ALLOW = 1;
	private static final int RESULT_ERROR = 2;

	private static final String PREF_NAME = "license";
	private static final String PREF_CHECKED = "license_checked";
	private static final String PREF_FIRST_RUN_TIMESTAMP = "firstRunTimeStamp";
	private static final String PACKAGE_JGBA = "com.dormevex.johngba";
	private static final String PACKAGE_JGBC = "com.dormevex.johngbc";
	/**
	 * 900,000 ms; no check is due until this much time has passed since the stored first run.
	 */
	private static final long LICENSE_CHECK_PERIOD = 1000 * 60 * 15;  // 15分
	private static final long MILLIS_PER_MINUTE = 1000 * 60;
	private static final byte[] JGBA_SALT = new byte[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };
	private static final byte[] JGBC_SALT = new byte[]{ 19, 18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0 };
	private static final String JGBA_BASE64_PUBLIC_KEY = "YOUR_JGBA_BASE64_PUBLIC_KEY";
	private static final String JGBC_BASE64_PUBLIC_KEY = "YOUR_JGBC_BASE64_PUBLIC_KEY";
	private static final String JGBA_MARKET_URI = "market://details?id=com.dormevex.johngba";
	private static final String JGBC_MARKET_URI = "market://details?id=com.dormevex.johngbc";
	private Activity mParentActivity;
	private Listener mListener;
	private Handler mHandler;
	private ProgressDialog mProgressDialog;
	private Thread mThread;
	private LicenseChecker mLicenseChecker;
	private byte[] mSALT;
	private String mPublicKey;

	/*
	 *  アプリ最初の起動時はライセンスチェックの必要はないが、その時刻を保存するのに使用する
	 */
    public static void init(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		long firstRunTimeStamp = pref.getLong(PREF_FIRST_RUN_TIMESTAMP, 0);

		// The first-run time is written only when none is stored, so later calls keep the original
		// time; commit writes it synchronously.
		if (firstRunTimeStamp == 0) {
			long timestamp = System.currentTimeMillis();

			pref.edit().putLong(PREF_FIRST_RUN_TIMESTAMP, timestamp).commit();
		}
    }

	public static boolean isCheckLicenseEnabled(Context context) {
		String packageName = context.getPackageName();

		// Any other package never needs a check.
		if (!packageName.equals(PACKAGE_JGBA) && !packageName.equals(PACKAGE_JGBC))
		    return false;

		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		boolean licenseChecked = pref.getBoolean(PREF_CHECKED, false);

		// Once an allowed result has been saved, no further check is requested.
		if (licenseChecked)
			return false;

		long firstRunTimeStamp = pref.getLong(PREF_FIRST_RUN_TIMESTAMP, 0);
		long currentTimeStamp = System.currentTimeMillis();

		// Example: first run at T and now T+600,000 ms gives 600,000 < 900,000, so false; at
		// T+900,000 it becomes true. With no stored first run the default 0 makes the difference
		// the whole current time, so a check is due at once.
		return (currentTimeStamp - firstRunTimeStamp < LICENSE_CHECK_PERIOD) ? false : true;
	}

	/**
	 * ライセンスチェックを開始する。
	 */
	public static void startCheckLicense(Activity activity, Listener listener) {
		String packageName = activity.getPackageName();

		if (!packageName.equals(PACKAGE_JGBA) && !packageName.equals(PACKAGE_JGBC))
		    return;

		LicenseMan licenseMan;

		// Each package gets its own salt and public key.
		if (packageName.equals(PACKAGE_JGBA))
			licenseMan = new LicenseMan(activity, JGBA_SALT, JGBA_BASE64_PUBLIC_KEY, listener);
		else if (packageName.equals(PACKAGE_JGBC))
			licenseMan = new LicenseMan(activity, JGBC_SALT, JGBC_BASE64_PUBLIC_KEY, listener);
		else
			licenseMan = null;

		licenseMan.startCheckLicense();
    }

	LicenseMan(Activity activity, byte[] salt, String publicKey, Listener listener) {
		mParentActivity = activity;
		mSALT = salt;
		mPublicKey = publicKey;
		mListener = listener;
		// The dialog cannot be cancelled, so it stays up until onCheckFinished dismisses it.
		mProgressDialog = new ProgressDialog(mParentActivity);
		mProgressDialog.setMessage(mParentActivity.getString(R.string.msg_license_checking));
		mProgressDialog.setCancelable(false);
		// Bound to the main looper so the checker's results can update dialogs and call the
		// listener on the UI thread.
		mHandler = new Handler(Looper.getMainLooper());
    }

	private void startCheckLicense() {
		// The dialog is shown on the caller's thread before the check moves to a new thread.
		mProgressDialog.show();
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				checkLicense();
			}
		});
		mThread.start();
	}

	private void checkLicense() {
		String deviceId = Settings.Secure.getString(mParentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
		AESObfuscator obfuscator = new AESObfuscator(mSALT, mParentActivity.getPackageName(), deviceId);
		ServerManagedPolicy policy = new ServerManagedPolicy(mParentActivity, obfuscator);
		LicenseCheckerCallback callback;
		
		mLicenseChecker = new LicenseChecker(mParentActivity, policy, mPublicKey);
		callback = new LicenseCheckerCallback() {
			// 結果をメインスレッドへ渡す
			class Runnable implements java.lang.Runnable {
				private int mResult;
				private int mReason;

				Runnable(int result, int reason) {
					mResult = result;
					mReason = reason;
				}

				public void run() {
					onCheckFinished(mResult, mReason);
				}
			}

			@Override
			public void allow(int reason) {
				mHandler.post(new Runnable(RESULT_ALLOW, reason));
			}

			@Override
			public void dontAllow(int reason) {
				mHandler.post(new Runnable(RESULT_DONT_ALLOW, reason));
			}

			@Override
			public void applicationError(int errorCode) {
				mHandler.post(new Runnable(RESULT_ERROR, errorCode));
			}
		};
		
		// The result arrives later through one of the three callback methods, not as a return
		// value.
		mLicenseChecker.checkAccess(callback);
	}

	private void onCheckFinished(int result, int reason) {
		// Releases the checker's service connection before the UI is updated.
		mLicenseChecker.onDestroy();
		mProgressDialog.dismiss();
		// A refusal and an application error lead to the same dialog; the reason code is not used.
		if (result == RESULT_ALLOW) {
			setLicenseChecked(true);
			mListener.onLicenseChecked(true);
		}
		else
			showLicenseErrorDlg();
	}

	private void setLicenseChecked(boolean checked) {
		SharedPreferences pref = mParentActivity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		pref.edit().putBoolean(PREF_CHECKED, checked).commit();
		// Confirms the saved result to the user.
		Toast.makeText(mParentActivity, R.string.msg_license_purchased, Toast.LENGTH_LONG).show();
	}

	public void showLicenseErrorDlg() {
		// If the activity is closing, no dialog is shown and the listener is not called.
		if (mParentActivity.isFinishing())
			return;

		Uri uri;
		int msgID;
		String packageName = mParentActivity.getPackageName();
		if (packageName.equals(PACKAGE_JGBA)) {
			uri = Uri.parse(JGBA_MARKET_URI);
			msgID = R.string.msg_license_error_gba;
		}
		else if (packageName.equals(PACKAGE_JGBC)) {
			uri = Uri.parse(JGBC_MARKET_URI);
			msgID = R.string.msg_license_error_gbc;
		}
		else
			return;
		AlertDialog.Builder errorDlg = new AlertDialog.Builder(mParentActivity);
		errorDlg.setCancelable(false);
		errorDlg.setMessage(msgID);
		errorDlg.setTitle(R.string.title_license_error);
		// Both buttons report false; this one first tries to open the store page for the current
		// package, and a failure to start it is ignored.
		errorDlg.setPositiveButton(R.string.button_license_purchase, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
			    	Intent intent = new Intent(Intent.ACTION_VIEW, getMarketUri());

			    	// FLAG_ACTIVITY_NEW_TASK opens the store in its own task.
			    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mParentActivity.startActivity(intent);
				}
				catch (Exception e) {
				}
				mListener.onLicenseChecked(false);
			}
		});
		errorDlg.setNegativeButton(R.string.button_license_later, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mListener.onLicenseChecked(false);
			}
		});
		errorDlg.show();
	}

	/**
	 * Returns the store URI for the current package, or null for any other package.
	 */
	private Uri getMarketUri() {
		Uri uri;
		String packageName = mParentActivity.getPackageName();

		if (packageName.equals(PACKAGE_JGBA))
			uri = Uri.parse(JGBA_MARKET_URI);
		else if (packageName.equals(PACKAGE_JGBC))
			uri = Uri.parse(JGBC_MARKET_URI);
		else
			uri = null;

		return uri;
	}
}
