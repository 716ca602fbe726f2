package com.dormevex.activity;

import android.os.Bundle;

import com.dormevex.emu.R;
import com.dormevex.ui.SettingFragment;

/**
 * Settings screen: a tool bar with an up button over SettingFragment.
 * Opened from the ROM list and from the game; it returns no result.
 */
public class SettingActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		setToolBar(R.id.toolbar_setting);
		setTitle(R.string.title_setting);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(R.id.setting_container, new SettingFragment())
					.commit();
		}
	}
}
