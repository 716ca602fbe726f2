package com.dormevex.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;

/**
 * The app's themes: the choice is kept in the preferences, and each activity applies it in
 * onCreate (see BaseActivity).
 */
public class ThemeMan {
	public interface OnThemeChangeListener {
		void onThemeChange();
	}

	private static final String PREF_THEME = "theme";

	/**
	 * Indexed by the stored choice, in the order of title_array_theme.
	 */
	private static final int[] THEMES = { R.style.AppTheme, R.style.AppTheme_Dark };

	public static int getThemeIndex(Context context) {
		int index = getPrefs(context).getInt(PREF_THEME, 0);
		return (index >= 0 && index < THEMES.length) ? index : 0;
	}

	public static int getThemeId(Context context) {
		return THEMES[getThemeIndex(context)];
	}

	/**
	 * The colour of a ROM type, for its icons and its notification.
	 */
	public static int getRomThemeColor(Context context, int romType) {
		switch (romType) {
		case EmuEngine.ROM_TYPE_NES:
			return context.getColor(R.color.nes_normal);
		case EmuEngine.ROM_TYPE_SFC:
			return context.getColor(R.color.sfc_normal);
		case EmuEngine.ROM_TYPE_GBA:
			return context.getColor(R.color.gba_normal);
		default:
			return context.getColor(R.color.gbc_normal);
		}
	}

	/**
	 * The listener is called only when another theme is chosen.
	 */
	public void showThemeDialog(final Context context, int titleId, final OnThemeChangeListener listener) {
		final int current = getThemeIndex(context);
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setTitle(titleId);
		dlg.setSingleChoiceItems(R.array.title_array_theme, current, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which != current) {
					getPrefs(context).edit().putInt(PREF_THEME, which).apply();
					if (listener != null) {
						listener.onThemeChange();
					}
				}
			}
		});
		dlg.setNegativeButton(R.string.button_cancel, null);
		dlg.show();
	}

	private static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
