package com.dormevex.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dormevex.ui.ThemeMan;

/**
 * Base of the app's screens: applies the chosen theme and sets up the tool bar.
 */
public class BaseActivity extends AppCompatActivity {
	protected Toolbar mToolBar = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(ThemeMan.getThemeId(this));
		super.onCreate(savedInstanceState);
	}

	protected void setToolBar(int id) {
		mToolBar = findViewById(id);
		setSupportActionBar(mToolBar);
	}

	/**
	 * The tool bar's up button closes the screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
