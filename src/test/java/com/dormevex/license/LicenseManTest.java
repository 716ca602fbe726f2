/*
 * Runs both licence checks through the activities that start them and checks what follows a
 * refusal. In the ROM list, the GBC licence error appears and no game starts; on the game screen,
 * its own licence error appears and the activity finishes. Each test first writes a 32 KiB Game
 * Boy image to legacy external storage, with write and notification permissions granted. The
 * answer arrives on another thread, so waitForDialog and the list search poll with short sleeps
 * and idle the main looper between tries, so that posted UI work runs.
 */
package com.dormevex.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.dormevex.activity.RomListActivity;
import com.dormevex.johngbc.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

/**
 * Both licence checks against the stand-in servers, which always refuse.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseManTest {
	private Application mApp;
	private File mRom;

	@Before
	public void setUp() throws Exception {
		// With legacy storage, the ROM folder can be given below as a plain file path.
		ShadowEnvironment.setIsExternalStorageLegacy(true);
		mApp = RuntimeEnvironment.getApplication();
		shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.POST_NOTIFICATIONS);
		// a Game Boy ROM: the start of the Nintendo logo at 0x104
		byte[] rom = new byte[0x8000];
		rom[0x104] = (byte) 0xCE;
		rom[0x105] = (byte) 0xED;
		rom[0x106] = 0x66;
		rom[0x107] = 0x66;
		mRom = new File(Environment.getExternalStorageDirectory(), "test.gb");
		Files.write(mRom.toPath(), rom);
	}

	@Test
	public void refusedLicenceStopsGameStartFromRomList() throws Exception {
		// no check in the first 15 minutes after the first run; then one is due
		LicenseMan.init(mApp);
		// Right after init no check is due yet.
		assertFalse(LicenseMan.isCheckLicenseEnabled(mApp));
		// Moving the first-run stamp back by 15 minutes makes a check due.
		mApp.getSharedPreferences("license", Context.MODE_PRIVATE).edit()
				.putLong("firstRunTimeStamp", System.currentTimeMillis() - 15 * 60 * 1000).commit();
		assertTrue(LicenseMan.isCheckLicenseEnabled(mApp));
		// the ROM folder as the user picks it
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putString("RomList_RomRootDir", mRom.getParent()).commit();

		// setup drives the activity to resumed; the ROM scan then fills the list asynchronously.
		RomListActivity activity = Robolectric.buildActivity(RomListActivity.class).setup().get();
		AbsListView list = null;
		// Up to 200 tries 50 ms apart, about 10 s, until a shown list with at least one row
		// appears.
		for (int i = 0; i < 200 && list == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			list = findRows(activity.getWindow().getDecorView());
		}
		assertNotNull("the scan lists the ROM", list);
		// Activities started during setup are drained, so the null check after the click sees only
		// what the click started.
		while (shadowOf(activity).getNextStartedActivity() != null) {
		}

		// Clicking the first row runs the licence check before any game starts.
		activity.onItemClick(list, null, 0, 0);
		AlertDialog dialog = waitForDialog();
		assertEquals(mApp.getString(R.string.msg_license_error_gbc), shadowOf(dialog).getMessage().toString());
		// The negative button closes the dialog without starting the game.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull("the game does not start", shadowOf(activity).getNextStartedActivity());
		// The refusal is not stored, so a check is still due.
		assertTrue("nothing stored: the next start checks again", LicenseMan.isCheckLicenseEnabled(mApp));
	}

	@Test
	public void refusedLicenceClosesGbcGameScreen() throws Exception {
		// Path names the ROM, Type 4 is the GBC type used elsewhere in these tests, and AutoLoad
		// false skips loading a state.
		Intent intent = new Intent(mApp, MainActivity.class).putExtra("Path", mRom.getPath())
				.putExtra("Type", 4).putExtra("AutoLoad", false);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		AlertDialog dialog = waitForDialog();
		assertEquals(mApp.getString(com.dormevex.johngbc.R.string.msg_license_error),
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The negative button closes the game screen.
		assertTrue(activity.isFinishing());
	}

	/** The stand-in server answers on its own thread. */
	private static AlertDialog waitForDialog() throws InterruptedException {
		// Up to 200 tries 20 ms apart, about 4 s; ProgressDialog extends AlertDialog, so it is
		// skipped, and only a dialog that is showing counts.
		for (int i = 0; i < 200; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			if (latest != null && !(latest instanceof ProgressDialog) && latest.isShowing())
				return latest;
		}
		throw new AssertionError("no licence dialog");
	}

	private static AbsListView findRows(View view) {
		// A depth-first search that returns the first shown list with at least one row, or null if
		// there is none.
		if (view instanceof AbsListView && view.isShown() && ((AbsListView) view).getCount() > 0)
			return (AbsListView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				AbsListView found = findRows(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
