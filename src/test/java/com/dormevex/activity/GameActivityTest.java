/*
 * Drives the game screen under Robolectric. Each test writes a 32 KiB GB ROM into external
 * storage, starts GameActivity or MainActivity with the Path, Type and AutoLoad extras, and then
 * checks frames, files, dialogs and notifications. The engine's state is static and process-wide,
 * so makeRom and closeGame close any ROM left open before and after each test. The controller
 * field lets closeGame tear down whichever screen start built last. The emulation runs on its own
 * thread that posts to the main looper, so waitFor and runFrames poll by sleeping and draining
 * that looper until a frame count or condition is reached.
 */
package com.dormevex.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.dormevex.emu.R;
import com.dormevex.emulation.EmuVirtualPad;
import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.johngbc.MainActivity;
import com.dormevex.service.NotifyService;
import com.dormevex.utils.FileNameMan;
import com.dormevex.utils.PreferencesMan;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The game screen started as RomListActivity.startGame starts it, on a GB ROM and the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The GBC type code is sent as the Type extra and passed to every FileNameMan path lookup. The
	 * test and the activity therefore resolve the same file names, even though the ROM file ends
	 * in .gb.
	 */
	private final int gbc = EmuEngine.ROM_TYPE_GBC;
	private FileEx rom;
	/**
	 * Set by start. closeGame tears it down unless the test already destroyed the screen.
	 */
	private ActivityController<? extends GameActivity> controller;

	@Before
	public void makeRom() throws Exception {
		// Closes any ROM a previous test left open, because the engine's state outlives each test
		// instance.
		if (EmuEngine.isOpened()) {
			EmuEngine.closeROM(app); // the engine is one per JVM
		}
		// Legacy external storage plus the write permission keep the app on plain file paths under
		// the storage directory. Without them it goes through the document-grant dialogs that the
		// scoped storage test in RomListActivityTest covers.
		ShadowEnvironment.setIsExternalStorageLegacy(true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Fills the image with a varying pattern so the ROM is not all zeros. For example, byte 1
		// is 37 and byte 7 is 259 & 0xFF = 3.
		byte[] gb = new byte[0x8000];
		for (int i = 0; i < gb.length; i++) {
			gb[i] = (byte) (i * 37);
		}
		// Writes the same four bytes at 0x104 that RomListActivityTest.rom writes for .gb files.
		// The all-zero file in the last test lacks them and is refused.
		gb[0x104] = (byte) 0xCE;
		gb[0x105] = (byte) 0xED;
		gb[0x106] = 0x66;
		gb[0x107] = 0x66;
		File f = new File(Environment.getExternalStorageDirectory(), "roms/Game.gb");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), gb);
		// The raw path of this FileEx is what start sends as the Path extra.
		rom = FileEx.fromPath(app, f.getPath());
		// Creates the app's data folders before any save, state or screenshot file is written into
		// them.
		FileNameMan.makeDirs(app);
	}

	@After
	public void closeGame() {
		// A test may have destroyed the screen already through finishGame. The isDestroyed check
		// keeps the lifecycle from being driven a second time.
		if (controller != null && !controller.get().isDestroyed()) {
			controller.pause().stop().destroy();
		}
		if (EmuEngine.isOpened()) {
			EmuEngine.closeROM(app);
		}
	}

	/**
	 * Builds the same launch intent RomListActivity sends and runs create, start and resume
	 * through setup. Focus is then reported explicitly, because the pause test shows that focus
	 * loss pauses the game.
	 */
	private <T extends GameActivity> T start(Class<T> cls, boolean autoLoad) {
		Intent i = new Intent(app, cls);
		i.putExtra("Path", rom.getRawPath());
		i.putExtra("Type", gbc);
		i.putExtra("AutoLoad", autoLoad);
		ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
		controller = c;
		c.windowFocusChanged(true);
		return c.get();
	}

	/**
	 * Runs the messages already queued on the main looper, including those the emulation thread
	 * posted.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (the emulation thread posts to it). */
	private static void waitFor(BooleanSupplier condition) throws Exception {
		// Gives up after 10 seconds, so the final assertTrue fails the test instead of the loop
		// spinning forever.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			// The 5 ms sleep lets the emulation thread advance between looper drains.
			Thread.sleep(5);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Waits for n frames beyond the count at call time. For example, at 40 frames with n = 10 it
	 * returns once mTotalFrames reaches 50.
	 */
	private static void runFrames(GameActivity a, int n) throws Exception {
		long end = a.mTotalFrames + n;
		waitFor(() -> a.mTotalFrames >= end);
	}

	private void finishGame() {
		controller.pause().stop().destroy();
	}

	private AlertDialog latestDialog() {
		// Dialogs are often shown from posted messages, so the looper is drained first. The result
		// is null when no dialog has been shown in this test.
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** The button's message goes through the main looper. */
	private static void click(AlertDialog dlg, int which) {
		dlg.getButton(which).performClick();
		idle();
	}

	private File file(FileEx f) {
		return new File(f.getPath());
	}

	/**
	 * Writes an 8 KiB save file with every byte set to value, at the path FileNameMan gives for
	 * this ROM. The exit test tells 0x55 apart from a zeroed SRAM by its first byte.
	 */
	private void writeSav(int value) throws Exception {
		byte[] sav = new byte[0x2000];
		Arrays.fill(sav, (byte) value);
		File f = file(FileNameMan.getSaveFilePath(app, rom, gbc));
		Files.write(f.toPath(), sav);
	}

	@Test
	public void romOpensAndFramesDrawTheEnginePictureIntoTheView() throws Exception {
		// Written before start so the activity finds a save file to copy into the engine's temp
		// folder when the ROM opens.
		writeSav(0x55);
		AtomicInteger sound = new AtomicInteger();
		// Sums the bytes written to any AudioTrack, showing that sound output ran.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> sound.addAndGet(data.length));
		GameActivity a = start(GameActivity.class, false);
		// The save file went to the engine's folder before the ROM opened.
		assertTrue(new File(FileNameMan.getTempSaveDir(app), "Game.sav").exists());
		assertEquals("Game", EmuEngine.getCurROMName());
		assertTrue(a.mThread.isStarted());

		runFrames(a, 10);
		// The engine drew into the view's texture; the picture has the SGB border's size.
		ByteBuffer tex = a.mView.getTexBuf();
		// Covers 256 × 224 pixels at 2 bytes each. More than 1000 non-zero bytes shows a drawn
		// picture rather than a cleared buffer.
		int nonZero = 0;
		for (int i = 0; i < 256 * 224 * 2; i++) {
			nonZero += tex.get(i) != 0 ? 1 : 0;
		}
		assertTrue(nonZero > 1000);
		Bitmap shot = a.mView.createScreenBitmap();
		assertEquals(256, shot.getWidth());
		assertEquals(224, shot.getHeight());
		assertTrue(sound.get() > 0);
	}

	@Test
	public void pauseWaitsForTheThreadAndActivityPauseWritesSramAndAutoState() throws Exception {
		GameActivity a = start(GameActivity.class, false);
		runFrames(a, 5);
		// pauseEmulation returns only once the thread has stopped running frames.
		a.pauseEmulation();
		// A frame count that stays frozen across 100 ms shows the thread is parked, not merely
		// between frames.
		long frames = a.mTotalFrames;
		Thread.sleep(100);
		assertEquals(frames, a.mTotalFrames);
		a.resumeEmulation();
		runFrames(a, 3);

		// Focus loss sets mPaused. onPause then stops the thread and writes the SRAM, the auto
		// state and its picture.
		controller.windowFocusChanged(false);
		assertTrue(a.mPaused);
		controller.pause();
		assertFalse(a.mThread.isStarted());
		assertTrue(file(FileNameMan.getSaveFilePath(app, rom, gbc)).length() > 0);
		assertTrue(file(FileNameMan.getAutoSaveStateFile(app, rom, gbc)).length() > 0);
		assertTrue(file(FileNameMan.getAutoSaveBitmapFile(app, rom, gbc)).exists());

		controller.resume();
		// Drains the looper before checking that resume started the thread again.
		idle();
		assertTrue(a.mThread.isStarted());
	}

	@Test
	public void exitWithSaveKeepsAutoStateWithoutSaveRestoresItAndAutoLoadLoadsIt() throws Exception {
		GameActivity a = start(GameActivity.class, false);
		runFrames(a, 5);
		// Exit asks for confirmation. The positive button keeps the auto state and returns
		// RESULT_OK.
		shadowOf(a).clickMenuItem(R.id.menu_game_exit);
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		finishGame();
		File auto = file(FileNameMan.getAutoSaveStateFile(app, rom, gbc));
		byte[] first = Files.readAllBytes(auto.toPath());
		assertFalse(file(FileNameMan.getPrevAutoSaveStateFile(app, rom, gbc)).exists());

		// The auto state holds an SRAM of zeros; the save file now differs.
		writeSav(0x55);
		// AutoLoad true loads the auto state saved by the first run when the ROM opens.
		a = start(GameActivity.class, true);
		runFrames(a, 5);
		shadowOf(a).clickMenuItem(R.id.menu_game_exit);
		// The neutral button exits without saving. It returns RESULT_CANCELED and leaves the auto
		// state byte-for-byte as before this run.
		click(latestDialog(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		finishGame();
		assertArrayEquals(first, Files.readAllBytes(auto.toPath()));
		// The loaded auto state's SRAM was written back to the save file.
		byte[] sav = Files.readAllBytes(file(FileNameMan.getSaveFilePath(app, rom, gbc)).toPath());
		// A first byte of 0 instead of 0x55 shows that the save file came from the loaded auto
		// state's SRAM.
		assertEquals(0, sav[0]);
	}

	@Test
	public void popupMenuResetKeepsUndoStateAndScreenshotsAreNumbered() throws Exception {
		GameActivity a = start(GameActivity.class, false);
		runFrames(a, 5);
		// The pad's menu button pauses and pops the menu up; purchase stays out of it.
		a.mHandler.sendEmptyMessage(EmuVirtualPad.MSG_MENU);
		ListView items = (ListView) shadowOf(latestDialog()).getView();
		assertTrue(a.mPaused);
		// The popup has nine entries, with reset at position 6.
		assertEquals(9, items.getCount());
		assertEquals(a.getString(R.string.menu_game_reset), ((MenuItem) items.getItemAtPosition(6)).getTitle());
		items.performItemClick(null, 6, 0);
		// Confirming the reset leaves an undo state file behind.
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(file(FileNameMan.getUndoSaveStateFile(app, rom)).exists());

		// Two screenshots of one ROM: the second gets a " (1)" suffix instead of overwriting
		// Game.png, and the toast names that file.
		shadowOf(a).clickMenuItem(R.id.menu_game_screenshot);
		shadowOf(a).clickMenuItem(R.id.menu_game_screenshot);
		File dir = file(FileNameMan.getScreenShotDir(app));
		assertTrue(new File(dir, "Game.png").length() > 0);
		assertTrue(new File(dir, "Game (1).png").length() > 0);
		assertEquals(String.format(a.getString(R.string.msg_game_format_save_screenshot), "Game (1).png"),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void speedDialogFastForwardToggleAndControllerRows() throws Exception {
		GameActivity a = start(GameActivity.class, false);
		runFrames(a, 3);
		shadowOf(a).clickMenuItem(R.id.menu_game_fastforward);
		// Item 4 of the speed list is 4x. The choice goes to the frame stabilizer and is stored
		// under PREF_FF_SPEED.
		shadowOf(latestDialog()).clickOnItem(4);
		assertEquals(4f, a.mFrameStabilizer.getSpeed(), 0);
		assertEquals(4f, PreferencesMan.getFloat(a, GameActivity.PREF_FF_SPEED, 0), 0);

		// The fast-forward message (pad or key) toggles between 1x and the stored fast-forward speed.
		a.mHandler.sendEmptyMessage(EmuVirtualPad.MSG_FAST_FORWARD);
		idle();
		assertEquals(1f, a.mFrameStabilizer.getSpeed(), 0);
		a.mHandler.sendEmptyMessage(EmuVirtualPad.MSG_FAST_FORWARD);
		idle();
		assertEquals(4f, a.mFrameStabilizer.getSpeed(), 0);

		// A GB ROM has no X/Y, L/R or player 2 rows.
		shadowOf(a).clickMenuItem(R.id.menu_game_controller);
		AlertDialog dlg = latestDialog();
		// Only three rows are shown for a GB ROM.
		assertEquals(3, dlg.getListView().getAdapter().getCount());
		// Checking row 1 records the turbo choice in mTurboKeyState.
		shadowOf(dlg).clickOnItem(1);
		assertEquals(0x1001, a.mTurboKeyState);
	}

	@Test
	public void engineErrorMinusOneEndsTheGameAndMinus100StopsFrames() throws Exception {
		GameActivity a = start(GameActivity.class, false);
		runFrames(a, 2);
		// A minute of frames goes by while paused; the next frame is refused.
		a.pauseEmulation();
		for (int i = 0; i < 3600; i++) {
			EmuEngine.doFrameDirect(0, null, null, 0);
		}
		long frames = a.mTotalFrames;
		a.resumeEmulation();
		waitFor(() -> !a.mThread.isAlive());
		assertEquals(frames, a.mTotalFrames);
		assertTrue(a.mThread.isStarted());
		assertFalse(a.isFinishing());
		finishGame();

		GameActivity b = start(GameActivity.class, false);
		runFrames(b, 2);
		b.pauseEmulation();
		// Closing the ROM under the paused thread makes the next frame fail. The activity then
		// finishes with RESULT_CANCELED and the emulation error toast.
		EmuEngine.closeROM(app);
		b.resumeEmulation();
		waitFor(b::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
		assertEquals(b.getString(R.string.msg_game_error_emulation), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void notificationWhileRomIsOpenRebuiltOnSyncGoneAfterClose() throws Exception {
		GameActivity a = start(GameActivity.class, false);
		// Opening the ROM starts NotifyService. Robolectric only records started services, so the
		// service is built by hand from that intent.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NotifyService.class.getName(), started.getComponent().getClassName());
		ServiceController<NotifyService> sc = Robolectric.buildService(NotifyService.class, started).create();
		Notification n = shadowOf(sc.get()).getLastForegroundNotification();
		assertEquals("Game", n.extras.getString(Notification.EXTRA_TEXT));
		// The notification is ongoing and shows the ROM name as its text.
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		runFrames(a, 3);
		controller.pause(); // writes the auto state picture and sends ACTION_SYNC
		idle();
		// After the sync, the notification carries the auto state picture as its large icon.
		assertNotNull(shadowOf(sc.get()).getLastForegroundNotification().getLargeIcon());

		// Drains earlier stop records so that the next one read is the stop caused by destroying
		// the screen.
		while (shadowOf(app).getNextStoppedService() != null) {
			// the stop before the start in NotifyService.openROM
		}
		// Destroying the screen closes the ROM and stops the service.
		controller.stop().destroy();
		Intent stopped = shadowOf(app).getNextStoppedService();
		assertEquals(NotifyService.class.getName(), stopped.getComponent().getClassName());
		assertFalse(EmuEngine.isOpened());
		sc.destroy();
	}

	@Test
	public void gbcMainActivityAppliesSgbModeAndShowsLicenceDialogThatCloses() throws Exception {
		// SGB off and GB palette 3 are stored before start so that MainActivity applies them when
		// the ROM opens.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putInt(app.getString(R.string.pref_key_other_sgb), GameActivity.SGB_DISABLED)
				.putInt(app.getString(R.string.pref_key_other_gb_palette), 3).commit();
		MainActivity a = start(MainActivity.class, false);
		runFrames(a, 3);
		Bitmap shot = a.mView.createScreenBitmap();
		// With SGB disabled, the picture is 160 × 144 rather than the 256 × 224 of the first test.
		assertEquals(160, shot.getWidth());
		assertEquals(144, shot.getHeight());

		// GB palette 3 is in the picture (pixel 0,0 is a tile's).
		int px = (a.mView.getTexBuf().get(0) & 0xFF) | (a.mView.getTexBuf().get(1) & 0xFF) << 8;
		assertTrue(Arrays.asList(0xE7FC, 0x9FD3, 0x5445, 0x4308).contains(px));

		// The stand-in licence server refuses: the dialog's button closes the screen.
		waitFor(() -> latestDialog() != null);
		AlertDialog dlg = latestDialog();
		// The negative button closes the screen.
		click(dlg, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void gbcMainActivityTurboABlinksAOnlyAndIsShownChecked() throws Exception {
		MainActivity a = start(MainActivity.class, false);
		waitFor(() -> latestDialog() != null); // the licence dialog, out of the way first
		shadowOf(a).clickMenuItem(R.id.menu_game_controller);
		// Row 1 of the controller dialog turns on turbo for the A row.
		shadowOf(latestDialog()).clickOnItem(1);
		// Pausing leaves the loop below as the only reader of the key state, so each call is one
		// sample.
		a.pauseEmulation();
		a.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		a.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		int aFrames = 0;
		for (int i = 0; i < 8; i++) {
			// what emulateFrame hands the engine
			int keys = a.mView.getKeyState() | a.mKeyPad.getKeyState();
			assertEquals(EmuEngine.EMU_PAD1_BUTTON_PRESS_UP, keys & EmuEngine.EMU_PAD1_BUTTON_PRESS_UP);
			aFrames += (keys & EmuEngine.EMU_PAD1_BUTTON_PRESS_A) != 0 ? 1 : 0;
		}
		// Across 8 samples, A is set in 4 because turbo alternates it, while UP, held without
		// turbo, is set in all 8.
		assertEquals(4, aFrames);
		shadowOf(a).clickMenuItem(R.id.menu_game_controller);
		// Reopening the controller dialog shows row 1 still checked.
		assertTrue(latestDialog().getListView().isItemChecked(1));
	}

	@Test
	public void gbcMainActivityOnAFileThatIsNoRomClosesWithItsMessage() throws Exception {
		// A 32 KiB file of zeros lacks the header bytes at 0x104, so opening it fails.
		File f = new File(Environment.getExternalStorageDirectory(), "roms/Broken.gb");
		Files.write(f.toPath(), new byte[0x8000]);
		Intent i = new Intent(app, MainActivity.class);
		i.putExtra("Path", f.getPath());
		i.putExtra("Type", gbc);
		i.putExtra("AutoLoad", true);
		// as on a device, a screen that finishes in onCreate is neither started nor resumed
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).create();
		assertTrue(c.get().isFinishing());
		assertEquals(app.getString(R.string.msg_game_error_open_file), ShadowToast.getTextOfLatestToast());
		// Only create ran, so destroy is called directly.
		c.destroy();
	}
}
