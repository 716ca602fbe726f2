/*
 * Drives SettingActivity under Robolectric: open builds it from an intent, runs the main looper,
 * then finds the PreferenceFragment in the setting container, and the tests work that fragment
 * through its list rows and dialogs. The helpers share the activity and fragment fields, so open
 * must run before pref, tap, pick or nextStarted, and each open replaces both. The tests check
 * which preference sections appear when the screen is reached from the ROM list, how the
 * fullscreen box governs the navbar and clock boxes, that picking a vibrate length and tapping
 * entries take effect, and that choices stored here hold once a GameActivity runs a ROM.
 */
package com.dormevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.utils.FileNameMan;
import com.dormevex.utils.PreferencesMan;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	/**
	 * A fresh folder for each test; only the last test writes into it, and JUnit deletes it
	 * afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The Robolectric application, reused as the context for intents and for the default shared
	 * preferences.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private SettingActivity activity;
	private PreferenceFragment fragment;

	/**
	 * setup() runs create, start and resume; the idle then runs anything posted to the main looper
	 * during setup, such as a pending fragment transaction, before the fragment is looked up by
	 * container id.
	 */
	private void open(Intent intent) {
		activity = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.setting_container);
	}

	/**
	 * Looks a preference up by its key string, so a key whose entry is in none of the inflated
	 * screens gives null, as the first test expects for the purchase key.
	 */
	private Preference pref(int key) {
		return fragment.findPreference(activity.getString(key));
	}

	/** Taps the row of the preference, as the settings list does. */
	private void tap(int key) {
		// The adapter item is matched by identity with the Preference object, so the row index
		// counts category rows as the adapter has them; performItemClick at that index runs the
		// same click path as a user tap, and no match fails the test.
		ListView list = fragment.getView().findViewById(android.R.id.list);
		Preference p = pref(key);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == p) {
				list.performItemClick(null, i, i);
				// Idling here lets work posted by the click, such as showing a dialog, finish
				// before the caller asserts.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no row for " + activity.getString(key));
	}

	/** Taps a list entry and picks item n of its dialog. */
	private void pick(int key, int n) {
		tap(key);
		// The latest dialog is the one the tap just opened; clickOnItem picks entry n, counted
		// from 0.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(n);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent nextStarted() {
		// Each call takes the next recorded start off the shadow's queue, so successive calls give
		// intents in start order.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void opensFromTheRomListWithSectionsOfTheEngine() {
		ShadowEnvironment.setIsExternalStorageLegacy(true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		RomListActivity romList = Robolectric.buildActivity(RomListActivity.class).setup().get();
		// The intent the ROM list's preferences item starts is the one passed to open, so the real
		// launch path is what gets tested.
		shadowOf(romList).clickMenuItem(R.id.menu_romlist_preferences);
		Intent intent = shadowOf(romList).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());

		open(intent);
		assertEquals(activity.getString(R.string.title_setting), activity.getTitle().toString());
		// The stand-in engine supports all four types: the GBC section is in.
		assertNotNull(pref(R.string.pref_key_other_sgb));
		assertNotNull(pref(R.string.pref_key_other_gb_palette));
		assertNotNull(pref(R.string.pref_key_audio_enable_sound));
		// Some supported type has X and Y buttons: the pad file with the Y+B entry.
		assertNotNull(pref(R.string.pref_key_vpad_yb_button));
		// Purchasing is off, so the purchase file is never loaded.
		assertNull(pref(R.string.pref_key_purchase_remove_ads));
	}

	@Test
	public void fullscreenOffDisablesAndUnchecksNavbarAndClock() {
		open(new Intent(app, SettingActivity.class));
		CheckBoxPreference navbar = (CheckBoxPreference) pref(R.string.pref_key_layout_hide_navbar);
		CheckBoxPreference clock = (CheckBoxPreference) pref(R.string.pref_key_layout_clock_battery);
		// With nothing stored, both dependent boxes start enabled and checked.
		assertTrue(navbar.isEnabled() && navbar.isChecked() && clock.isEnabled() && clock.isChecked());

		// The tap turns fullscreen off; the reads with default true show that the cleared navbar
		// and clock values are written to storage too, not only shown unchecked.
		tap(R.string.pref_key_layout_fullscreen);
		assertFalse(PreferencesMan.getBoolean(activity, R.string.pref_key_layout_fullscreen, true));
		assertFalse(navbar.isEnabled() || navbar.isChecked() || clock.isEnabled() || clock.isChecked());
		assertFalse(PreferencesMan.getBoolean(activity, R.string.pref_key_layout_hide_navbar, true));
		assertFalse(PreferencesMan.getBoolean(activity, R.string.pref_key_layout_clock_battery, true));

		// Back on: both can be chosen again, but stay off until chosen.
		tap(R.string.pref_key_layout_fullscreen);
		assertTrue(navbar.isEnabled() && clock.isEnabled());
		assertFalse(navbar.isChecked() || clock.isChecked());

		// A screen opened with fullscreen stored off starts with both disabled.
		Context ctx = app;
		// commit() writes at once, so the values are stored before the next open reads them;
		// hide_navbar is stored true to show that the screen still clears it when fullscreen is
		// off.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putBoolean(ctx.getString(R.string.pref_key_layout_fullscreen), false)
				.putBoolean(ctx.getString(R.string.pref_key_layout_hide_navbar), true).commit();
		open(new Intent(app, SettingActivity.class));
		// The new open replaced the fragment, so the old navbar reference would point at the first
		// screen's preference and must be fetched again.
		navbar = (CheckBoxPreference) pref(R.string.pref_key_layout_hide_navbar);
		assertFalse(navbar.isEnabled() || navbar.isChecked());
		assertFalse(pref(R.string.pref_key_layout_clock_battery).isEnabled());
	}

	@Test
	public void vibrateLengthPreviewsAndEntriesOpenTheirScreens() {
		open(new Intent(app, SettingActivity.class));

		pick(R.string.pref_key_vpad_vibrate_length, 4); // 50 ms
		// Picking the entry both previews the length on the vibrator, whose shadow records the
		// last duration, and stores it as an int.
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(50, shadowOf(vibrator).getMilliseconds());
		assertEquals(50, PreferencesMan.getInt(activity, R.string.pref_key_vpad_vibrate_length, 0));

		tap(R.string.pref_key_vpad_edit_layout_portrait);
		Intent intent = nextStarted();
		assertEquals(EditLayoutActivity.class.getName(), intent.getComponent().getClassName());
		// The orientation travels as the int extra "Orientation"; the default of -1 makes a
		// missing extra fail the check.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, intent.getIntExtra("Orientation", -1));

		tap(R.string.pref_key_vpad_edit_layout_landscape);
		intent = nextStarted();
		assertEquals(EditLayoutActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, intent.getIntExtra("Orientation", -1));
		// create() alone is enough for the editor to apply the orientation taken from the extra.
		EditLayoutActivity editor = Robolectric.buildActivity(EditLayoutActivity.class, intent).create().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, editor.getRequestedOrientation());

		tap(R.string.pref_key_gamepad_settings);
		assertEquals(GamePadDeviceActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void settingsChosenHereChangeTheGame() throws Exception {
		open(new Intent(app, SettingActivity.class));
		// These three choices are stored before the game starts; the last asserts show the game
		// honoring each of them.
		tap(R.string.pref_key_audio_enable_sound);
		pick(R.string.pref_key_other_sgb, 0);
		pick(R.string.pref_key_layout_orientation, 2);

		ShadowEnvironment.setIsExternalStorageLegacy(true);
		// The app folders are made after legacy storage is set, as the game run below works in
		// them.
		FileNameMan.makeDirs(app);
		// A 32 KiB zeroed image with four fixed bytes at offset 0x104, written as Game.gb.
		byte[] gb = new byte[0x8000];
		System.arraycopy(new byte[] { (byte) 0xCE, (byte) 0xED, 0x66, 0x66 }, 0, gb, 0x104, 4);
		File rom = tmp.newFile("Game.gb");
		Files.write(rom.toPath(), gb);
		Intent i = new Intent(app, GameActivity.class);
		i.putExtra("Path", rom.getPath());
		i.putExtra("Type", EmuEngine.ROM_TYPE_GBC);
		i.putExtra("AutoLoad", false);
		ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class, i).setup();
		// setup() does not report window focus, so it is sent here as a device would once the
		// window is shown.
		c.windowFocusChanged(true);
		GameActivity g = c.get();
		// Polls for at most 10 seconds until three frames have run, sleeping 5 ms and running the
		// main looper on each pass; at the deadline the loop just ends and the asserts run anyway.
		for (long end = System.currentTimeMillis() + 10000; g.mTotalFrames < 3 && System.currentTimeMillis() < end; ) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Bitmap width 160 shows no border, no sound is written because the tap turned sound off,
		// and orientation entry 2 gives sensor landscape.
		assertEquals(160, EmuEngine.getBitmapWidth(0)); // SGB off: no border
		assertEquals(0, EmuEngine.getSoundLastWrittenSize());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, g.getRequestedOrientation());
		// Tearing the game down stops it before the next test starts.
		c.pause().stop().destroy();
	}
}
