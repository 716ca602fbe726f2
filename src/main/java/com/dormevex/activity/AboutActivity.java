/*
 * Screen that shows the app's name and its installed version name, below the themed tool bar that
 * BaseActivity sets up.
 */
package com.dormevex.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.dormevex.emu.R;
import com.dormevex.utils.EnvironmentMan;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setToolBar(R.id.toolbar);
		setTitle(R.string.menu_romlist_about);

		// If the package lookup fails, this stays empty and the version line shows the format text
		// with a blank version.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		TextView name = findViewById(R.id.about_text_name);
		name.setText(EnvironmentMan.getAppName(this));
		TextView versionView = findViewById(R.id.about_text_version);
		versionView.setText(getString(R.string.format_about_version, version));
	}
}
