/*
 * Builds one row per assignable key from EmuKeyPad's parallel arrays, then lets the user remap
 * each row. The three lists mPrefs, mDefKeys and mTitles share the row index, and every lookup by
 * position reads all three in step. Rows read their key from preferences each time they are drawn.
 * setKey writes the new key and blanks the other rows through one editor, and then redraws the
 * list.
 */
package com.dormevex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.emu.R;
import com.dormevex.emulation.EmuKeyPad;
import com.dormevex.engine.EmuEngine;
import com.dormevex.utils.PreferencesMan;

import java.util.ArrayList;

/**
 * Gamepad mapping: the pad buttons (X/Y and L/R only when a supported system has them) and the
 * functions (menu, quick save, quick load, fast-forward, screenshot), each with its key. Tapping
 * a row waits for a key press and stores that key where EmuKeyPad reads it; another row holding
 * the same key loses it.
 */
public class GamePadDeviceActivity extends BaseActivity {
	/**
	 * Preference key resource, default key and title of each row.
	 */
	private ArrayList<Integer> mPrefs = new ArrayList<>();
	/**
	 * Same index as mPrefs; getKey falls back to this when nothing is stored. Function rows get 0,
	 * which getKeyName shows as no key.
	 */
	private ArrayList<Integer> mDefKeys = new ArrayList<>();
	/**
	 * Taken from the title arrays by the EmuKeyPad index, so those string arrays must list items
	 * in BUTTON_BITS and FUNCTION_PREFS order.
	 */
	private ArrayList<String> mTitles = new ArrayList<>();
	/**
	 * Backed by mPrefs, so it only sets the row count; getView overwrites both text lines.
	 */
	private ArrayAdapter<Integer> mAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gamepad_device);
		setToolBar(R.id.toolbar_gamepad_device);
		setTitle(R.string.title_gamepad_device);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		String[] buttons = getResources().getStringArray(R.array.title_array_gamepad_buttons);
		// Index i walks BUTTON_BITS, BUTTON_PREFS, BUTTON_DEF_KEYS and the title array together. A
		// skipped button shifts later rows, so a row position can differ from i: with X and Y
		// dropped, L is index 8 but row 6.
		for (int i = 0; i < EmuKeyPad.BUTTON_BITS.length; i++) {
			int bit = EmuKeyPad.BUTTON_BITS[i];
			// X and Y rows are kept only when EmuEngine.flagOn(FLAG_TYPE_FULL, FLAG_BUTTON_XY) is
			// true; the L/R test below works the same way.
			if ((bit & (EmuEngine.EMU_PAD1_BUTTON_PRESS_X | EmuEngine.EMU_PAD1_BUTTON_PRESS_Y)) != 0
					&& !EmuEngine.flagOn(EmuEngine.FLAG_TYPE_FULL, EmuEngine.FLAG_BUTTON_XY)) {
				continue;
			}
			if ((bit & (EmuEngine.EMU_PAD1_BUTTON_PRESS_L | EmuEngine.EMU_PAD1_BUTTON_PRESS_R)) != 0
					&& !EmuEngine.flagOn(EmuEngine.FLAG_TYPE_FULL, EmuEngine.FLAG_BUTTON_LR)) {
				continue;
			}
			mPrefs.add(EmuKeyPad.BUTTON_PREFS[i]);
			mDefKeys.add(EmuKeyPad.BUTTON_DEF_KEYS[i]);
			mTitles.add(buttons[i]);
		}
		String[] functions = getResources().getStringArray(R.array.title_array_gamepad_functions);
		for (int i = 0; i < EmuKeyPad.FUNCTION_PREFS.length; i++) {
			mPrefs.add(EmuKeyPad.FUNCTION_PREFS[i]);
			mDefKeys.add(0);
			mTitles.add(functions[i]);
		}

		mAdapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_list_item_2, android.R.id.text1, mPrefs) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The superclass fills text1 with the Integer resource id; both lines are then
				// replaced.
				View view = super.getView(position, convertView, parent);
				((TextView) view.findViewById(android.R.id.text1)).setText(mTitles.get(position));
				((TextView) view.findViewById(android.R.id.text2)).setText(getKeyName(getKey(position)));
				return view;
			}
		};
		ListView listView = findViewById(R.id.list_gamepad_device);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showKeyDialog(position);
			}
		});
	}

	/**
	 * Reads preferences on every call, so a key stored by setKey shows up at the next redraw.
	 */
	private int getKey(int position) {
		return PreferencesMan.getInt(this, mPrefs.get(position), mDefKeys.get(position));
	}

	private String getKeyName(int keyCode) {
		if (keyCode == 0) {
			return getString(R.string.msg_gamepad_key_none);
		}
		String name = KeyEvent.keyCodeToString(keyCode);
		// "KEYCODE_" is 8 characters, so KEYCODE_BUTTON_A is shown as BUTTON_A.
		return name.startsWith("KEYCODE_") ? name.substring(8) : name;
	}

	/**
	 * Waits for a key press (Back cancels) and stores it for the row.
	 */
	private void showKeyDialog(final int position) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(mTitles.get(position));
		adb.setMessage(R.string.msg_gamepad_press_key);
		adb.setNegativeButton(R.string.button_cancel, null);
		adb.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning false leaves Back to the dialog's default handling, which cancels
				// without assigning.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return false;
				}
				// Key-up and other actions are consumed without assigning, so only the press is
				// stored.
				if (event.getAction() != KeyEvent.ACTION_DOWN) {
					return true;
				}
				setKey(position, keyCode);
				dialog.dismiss();
				return true;
			}
		});
		adb.show();
	}

	private void setKey(int position, int keyCode) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		for (int i = 0; i < mPrefs.size(); i++) {
			// Compares effective keys, defaults included. If Down gets DPAD_UP while Up is still
			// on its default, Up's preference is written as 0 and shows no key.
			if (i != position && getKey(i) == keyCode) {
				editor.putInt(getString(mPrefs.get(i)), 0);
			}
		}
		// Goes through the same editor as the clears above. apply updates the in-memory
		// preferences at once, so the notify below redraws the new values.
		editor.putInt(getString(mPrefs.get(position)), keyCode);
		editor.apply();
		mAdapter.notifyDataSetChanged();
	}
}
