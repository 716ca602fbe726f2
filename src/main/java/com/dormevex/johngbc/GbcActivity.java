/*
 * Extends the generic game screen with settings for this emulator: a controller dialog that hides
 * the virtual pad and toggles turbo on two buttons, the SGB mode, and a color palette.
 * loadPreferences reads the SGB mode and palette index into fields. startEmulation pushes them
 * into EmuEngine, but only after the base class succeeds. setDefaultPreferences seeds their
 * defaults and picks the SGB default from an older border flag.
 */
package com.dormevex.johngbc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dormevex.activity.GameActivity;
import com.dormevex.utils.GBCustomPalette;
import com.dormevex.utils.PreferencesMan;
import com.dormevex.engine.EmuEngine;

public class GbcActivity extends GameActivity {
	/**
	 * These are the values stored under PREF_SGB; startEmulation turns them into the two flags of
	 * setGBCGraphicSettings.
	 */
	public static final int SGB_DISABLED = 0;
	public static final int SGB_ENABLED = 1;
	public static final int SGB_ENABLED_WITH_BORDER = 2;

	public static final int DEF_SGB = SGB_ENABLED_WITH_BORDER;
	public static final int PREF_SGB = R.string.pref_key_other_sgb;
	public static final int PREF_SGB_BORDER = R.string.pref_key_other_sgb_border;

	public static final int DEF_GB_PALETTE = 0;
	public static final int PREF_GB_PALETTE = R.string.pref_key_other_gb_palette;

	protected int mSGB = DEF_SGB;
	protected int mGBPalette = DEF_GB_PALETTE;

	@Override
	protected void showControllerDlg() {
		// Shows no dialog unless a ROM is open.
		if (!EmuEngine.isOpened())
			return;

		// A box starts checked when either bit of its mask is set, so a state of 0x0001 already
		// shows turbo A as on.
		boolean turboA = (mTurboKeyState & 0x1001) != 0;
		boolean turboB = (mTurboKeyState & 0x2002) != 0;
		// The order must match the array resource, because onClick switches on the index: 0 is the
		// pad, 1 is turbo A and 2 is turbo B.
		boolean[] items = new boolean[] { mHideVPad, turboA, turboB };

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.menu_main_controller);
		alert.setPositiveButton(R.string.button_ok, null);

		alert.setMultiChoiceItems(R.array.title_array_controller_settings, items, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				switch (which) {
				case 0:
					mHideVPad = isChecked;
					// The stored flag means hidden, so it is inverted before the pad is enabled or
					// disabled.
					setVPadEnabled(!mHideVPad);
					break;
				case 1:
					// Only the A bits change and the other turbo bits stay as they are; for
					// example 0x2002 with A checked becomes 0x3003.
					mTurboKeyState = isChecked
							? (mTurboKeyState |  0x1001)
							: (mTurboKeyState & ~0x1001);
					setTurbo(mTurboKeyState);
					break;
				case 2:
					// Unchecking B on 0x3003 clears 0x2002 and leaves 0x1001.
					mTurboKeyState = isChecked
							? (mTurboKeyState |  0x2002)
							: (mTurboKeyState & ~0x2002);
					setTurbo(mTurboKeyState);
					break;
				}
			}
		});

		alert.show();
	}

	@Override
	protected boolean startEmulation() {
		if (!super.startEmulation())
			return false;

		// Any value other than 0 or 1, for example a stored 5, falls through default to the border
		// case.
		switch (mSGB) {
		case SGB_DISABLED:
			EmuEngine.setGBCGraphicSettings(false, false);
			break;
		case SGB_ENABLED:
			EmuEngine.setGBCGraphicSettings(true, false);
			break;
		default:
		case SGB_ENABLED_WITH_BORDER:
			EmuEngine.setGBCGraphicSettings(true, true);
			break;
		}
		
		// mGBPalette must be a row index of the palette table, from 0 to 13.
		GBCustomPalette.setColor(mGBPalette);

		return true;
	}

	@Override
	protected void loadPreferences() {
		super.loadPreferences();

		mGBPalette = PreferencesMan.getInt(this, PREF_GB_PALETTE, DEF_GB_PALETTE);
		mSGB = PreferencesMan.getInt(this, PREF_SGB, DEF_SGB);
	}

	public static void setDefaultPreferences(Context context) {
		GameActivity.setDefaultPreferences(context);

		PreferencesMan.setDefInt(context, PREF_GB_PALETTE, DEF_GB_PALETTE);

		// the old sgb border setting decides the default sgb mode.
		boolean sgb_border = PreferencesMan.getBoolean(context, PREF_SGB_BORDER, true);
		if (!sgb_border) {
			PreferencesMan.setDefInt(context, PREF_SGB, SGB_ENABLED);
		} else {
			PreferencesMan.setDefInt(context, PREF_SGB, DEF_SGB);
		}
	}
}
