/*
 * Builds the emulator's settings screen by stacking preference XML resources, with some sections
 * chosen by engine flags, the supported ROM types and whether purchases are enabled. It then wires
 * listeners onto preferences found by key. Every addPreferencesFromResource call must come before
 * the findPreference lookups, because a key only resolves once its XML has been added. The
 * fullscreen checkbox controls the enabled and checked state of two dependent checkboxes, both
 * when the screen opens and on each change. Purchase wiring and the purchase check run only when
 * purchases are enabled.
 */
package com.dormevex.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.dormevex.activity.EditLayoutActivity;
import com.dormevex.activity.GamePadDeviceActivity;
import com.dormevex.activity.SettingActivity;
import com.dormevex.ads.AdPreferences;
import com.dormevex.utils.PurchaseMan;
import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;

public class SettingFragment extends PreferenceFragment
{
   @Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    addPreferencesFromResource(R.xml.pref_quality);
	    addPreferencesFromResource(R.xml.pref_layout);
	    
	    // Only one of the two video XML variants is added, depending on whether the full-type
	    // aspect-rate flag is on.
	    if(EmuEngine.flagOn(EmuEngine.FLAG_TYPE_FULL, EmuEngine.FLAG_CHANGE_ASPECT_RATE))
	    	addPreferencesFromResource(R.xml.pref_video1);
	    else
	    	addPreferencesFromResource(R.xml.pref_video2);

	    addPreferencesFromResource(R.xml.pref_audio);

	    // Likewise, the button-XY flag picks exactly one of the two virtual-pad XML variants.
	    if(EmuEngine.flagOn(EmuEngine.FLAG_TYPE_FULL, EmuEngine.FLAG_BUTTON_XY))
	    	addPreferencesFromResource(R.xml.pref_vpad1);
	    else
	    	addPreferencesFromResource(R.xml.pref_vpad2);

	    addPreferencesFromResource(R.xml.pref_gamepad);
	    
	    // The GBC section is added only when GBC is set in the supported ROM type mask.
	    if((EmuEngine.getSupportedRomType() & EmuEngine.ROM_TYPE_GBC) != 0)
		    addPreferencesFromResource(R.xml.pref_gbc);
	    
	    addPreferencesFromResource(R.xml.pref_other);
	    
	    // The purchase section exists only under this condition, so the remove-ads lookup further
	    // down returns null otherwise and is skipped.
	    if (PurchaseMan.isPurchaseEnabled()) {
            addPreferencesFromResource(R.xml.pref_purchase);
        }

	    {
	    	// The result is used without a null check, so the gamepad key must be defined in one
	    	// of the XML files added above.
	    	Preference pref = findPreference(getString(R.string.pref_key_gamepad_settings));
	    	pref.setIntent(new Intent(getParent(), GamePadDeviceActivity.class));
	    }
 

		// Both edit-layout entries open the same editor activity and differ only in the
		// orientation constant passed to it.
		Preference.OnPreferenceClickListener portraitListener = new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showEditLayoutActivity(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				return true;
			}
		};
		{
			Preference pref = findPreference(getString(R.string.pref_key_vpad_edit_layout_portrait));
			pref.setOnPreferenceClickListener(portraitListener);
		}
				
		Preference.OnPreferenceClickListener landscapeListener = new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showEditLayoutActivity(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				return true;
			}
		};
		{
			Preference pref = findPreference(getString(R.string.pref_key_vpad_edit_layout_landscape));
			pref.setOnPreferenceClickListener(landscapeListener);
		}
				


		final Preference fullscreenPreference = findPreference(getString(R.string.pref_key_layout_fullscreen));
		// The dependent hide-navbar and clock/battery checkboxes are assumed present whenever the
		// fullscreen preference is, and are used without null checks.
		if(fullscreenPreference != null) {
			final CheckBoxPreference hideNavbarPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_layout_hide_navbar));
			final CheckBoxPreference clockBatteryPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_layout_clock_battery));

			Preference.OnPreferenceChangeListener fullscreenListener = new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object value) {
					// The listener runs before the new value is stored, so it reads the incoming
					// value; parsing its string form turns Boolean.TRUE into true.
					Boolean checked = Boolean.valueOf(value.toString());
					// Turning fullscreen on only re-enables the dependents and leaves them
					// unchecked. Turning it off disables them and also clears them.
					if( checked ) {
						// enable hideNavbar
						hideNavbarPref.setEnabled(true);
						clockBatteryPref.setEnabled(true);

					} else {
						// disable hideNavbar
						hideNavbarPref.setEnabled(false);
						hideNavbarPref.setChecked(false);
						clockBatteryPref.setEnabled(false);
						clockBatteryPref.setChecked(false);
					}
					return true;
				}
			};
			fullscreenPreference.setOnPreferenceChangeListener(fullscreenListener);
			// The same off-state is applied when the screen opens, so the dependents match a
			// fullscreen value that was already saved.
			if (!((CheckBoxPreference)fullscreenPreference).isChecked()) {
				hideNavbarPref.setChecked(false);
				hideNavbarPref.setEnabled(false);
				clockBatteryPref.setChecked(false);
				clockBatteryPref.setEnabled(false);
			}
		}

		// purchase
       {
			Preference pref = findPreference(getString(R.string.pref_key_purchase_remove_ads));
			if( pref != null ) {
				Preference.OnPreferenceClickListener clicklistener = new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						startPurchase();
						return true;
					}
				};
				pref.setOnPreferenceClickListener(clicklistener);
			}
		}
		
		// Preference(Vibrate time)
		{
			Preference pref = findPreference(getString(R.string.pref_key_vpad_vibrate_length));
			if( pref != null ) {
				Preference.OnPreferenceChangeListener vibrateLengthListener = new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference arg0, Object newValue)
					{
						// The value arrives as a string such as "50" and is parsed to 50, which
						// plays a 50 ms vibration as a preview. A non-numeric string makes
						// parseInt throw.
						String strNewValue = (String) newValue;
						int milliSeconds = Integer.parseInt(strNewValue);
						
						Vibrator vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
						if( vibrator != null && vibrator.hasVibrator() ) {
							vibrator.vibrate(milliSeconds);
						}
						
						// Returning true lets the new length be saved even when the device has no
						// vibrator.
						return true;
					}
				};
				pref.setOnPreferenceChangeListener(vibrateLengthListener);
			}
		}
		
		// Runs after the purchase preference has been added, so a remove-ads purchase already made
		// shows as disabled from the start.
		if (PurchaseMan.isPurchaseEnabled()) {
            checkPurchase();
        }
	}

    private SettingActivity getParent()
    {
	    // Throws ClassCastException if the fragment is hosted by any activity other than
	    // SettingActivity.
	    return (SettingActivity) getActivity();
    }

	//start--start edit layout activity
	private void showEditLayoutActivity(int orientation) {
	    Intent intent = new Intent(getParent(), EditLayoutActivity.class);
	    // The editor receives an ActivityInfo orientation constant under its INTENT_ORIENTATION
	    // key.
	    intent.putExtra(EditLayoutActivity.INTENT_ORIENTATION, orientation);
	    startActivity(intent);
	}
	//end--start edit layout activity

	private void startPurchase() {
		PurchaseMan.startPurchase(getActivity());
	}
	
	/**
	 * Public so it can run again after a purchase. Once ads are disabled, the remove-ads entry is
	 * greyed out and its summary changes to the already-purchased message.
	 */
	public void checkPurchase() {
        if (!AdPreferences.getAdsEnabled(getContext())) {
            Preference pref = findPreference(getString(R.string.pref_key_purchase_remove_ads));
            if( pref != null ) {
                pref.setEnabled(false);
                pref.setSummary(R.string.msg_already_purchased);
            }
        }
    }

}
