/*
 * Seeds missing preferences with defaults and turns the stored orientation choice into an
 * activity's requested orientation. Each accessor turns the key resource into its string first, so
 * callers pass resource ids, never raw keys. The setDef methods never overwrite a stored value, so
 * setDefaultPreferences only fills in keys that have never been written.
 */
package com.dormevex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;

import com.dormevex.emu.R;

/**
 * Reads and writes the default shared preferences by the string resource of each key.
 * ListPreference stores its values as strings, so getInt and getFloat read both forms.
 */
public class PreferencesMan {
	public static final int PREF_AUTO_LOAD_STATE = R.string.pref_key_other_auto_load_state;
	public static final boolean DEF_AUTO_LOAD_STATE = true;

	/**
	 * Stored values: 0 follows the sensor, 1 portrait, 2 landscape.
	 */
	public static final int PREF_ORIENTATION = R.string.pref_key_layout_orientation;
	public static final int DEF_ORIENTATION = 0;

	private static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean getBoolean(Context context, int keyRes, boolean def) {
		return getPrefs(context).getBoolean(context.getString(keyRes), def);
	}

	/**
	 * The typed read is tried first; a value kept as a string, as setDefInt writes it, makes
	 * getInt throw ClassCastException, and the string is then parsed, so a stored "2" gives 2.
	 */
	public static int getInt(Context context, int keyRes, int def) {
		SharedPreferences prefs = getPrefs(context);
		String key = context.getString(keyRes);
		try {
			return prefs.getInt(key, def);
		} catch (ClassCastException e) {
			return Integer.parseInt(prefs.getString(key, String.valueOf(def)));
		}
	}

	public static float getFloat(Context context, int keyRes, float def) {
		SharedPreferences prefs = getPrefs(context);
		String key = context.getString(keyRes);
		try {
			return prefs.getFloat(key, def);
		} catch (ClassCastException e) {
			// Same fallback as getInt: a string such as "1.5" is parsed to 1.5f.
			return Float.parseFloat(prefs.getString(key, String.valueOf(def)));
		}
	}

	public static void setFloat(Context context, int keyRes, float value) {
		getPrefs(context).edit().putFloat(context.getString(keyRes), value).apply();
	}

	public static void setDefBoolean(Context context, int keyRes, boolean value) {
		String key = context.getString(keyRes);
		SharedPreferences prefs = getPrefs(context);
		// Only an absent key is written, so a value the user already chose survives; apply()
		// commits asynchronously.
		if (!prefs.contains(key)) {
			prefs.edit().putBoolean(key, value).apply();
		}
	}

	/**
	 * Stored as a string, as the ListPreference that shows it keeps it.
	 */
	public static void setDefInt(Context context, int keyRes, int value) {
		String key = context.getString(keyRes);
		SharedPreferences prefs = getPrefs(context);
		if (!prefs.contains(key)) {
			prefs.edit().putString(key, String.valueOf(value)).apply();
		}
	}

	public static void setDefFloat(Context context, int keyRes, float value) {
		String key = context.getString(keyRes);
		SharedPreferences prefs = getPrefs(context);
		if (!prefs.contains(key)) {
			prefs.edit().putFloat(key, value).apply();
		}
	}

	/**
	 * Seeds the auto load state flag and the orientation choice; the orientation is seeded as the
	 * string "0".
	 */
	public static void setDefaultPreferences(Context context) {
		setDefBoolean(context, PREF_AUTO_LOAD_STATE, DEF_AUTO_LOAD_STATE);
		setDefInt(context, PREF_ORIENTATION, DEF_ORIENTATION);
	}

	public static boolean getAutoLoadState(Context context) {
		return getBoolean(context, PREF_AUTO_LOAD_STATE, DEF_AUTO_LOAD_STATE);
	}

	public static void setRequestedOrientation(Activity activity) {
		// The stored value goes through getInt, so either an int or a string works; 1 and 2 pick
		// the sensor-driven portrait or landscape, and 0 or any other value leaves the orientation
		// unspecified.
		switch (getInt(activity, PREF_ORIENTATION, DEF_ORIENTATION)) {
		case 1:
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			break;
		case 2:
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			break;
		default:
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			break;
		}
	}
}
