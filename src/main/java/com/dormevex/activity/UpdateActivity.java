package com.dormevex.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dormevex.emu.R;
import com.dormevex.utils.EnvironmentMan;

/**
 * The notice shown once after the app has been updated. updatePrefsFromJohn marks the update when
 * the stored version code is older than the installed one; showing the notice clears the mark.
 */
public class UpdateActivity extends BaseActivity {

	private static final String PREF_VERSIONCODE = "Update_VersionCode";

	private static boolean sUpdated = false;

	private static long getVersionCode(Context ctx) {
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			return info.getLongVersionCode();
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * Stores the installed version code; a first run (nothing stored) marks no update.
	 */
	public static void updatePrefsFromJohn(Context ctx) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		long installed = getVersionCode(ctx);
		long stored = pref.getLong(PREF_VERSIONCODE, -1);
		if (stored == installed) {
			return;
		}
		if (stored != -1 && stored < installed) {
			sUpdated = true;
		}
		pref.edit().putLong(PREF_VERSIONCODE, installed).commit();
	}

	public static boolean isUpdated() {
		return sUpdated;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		setToolBar(R.id.toolbar);
		setTitle(R.string.title_update);
		sUpdated = false;

		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		TextView text = findViewById(R.id.update_text_message);
		text.setText(getString(R.string.format_update_message,
			EnvironmentMan.getAppName(this), version));
		Button button = findViewById(R.id.update_button_close);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
