/*
 * Tests StateListActivity, the list of save-state slots, both opened from a running GameActivity
 * and built straight from EmuEngine's open ROM. makeRom writes a small ROM into a temp folder and
 * makes the app folders before each test, and closeRom tears down any game and closes the engine's
 * ROM after it. fromGame opens the list from a game menu item and pauses the game, and backToGame
 * replays the list's result to the game and resumes it; the two share the started field, so they
 * must alternate. open builds the list from the engine's current ROM path, so a ROM must be open
 * first, and pick clicks a row and checks the finished list's slot id and name.
 */
package com.dormevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.utils.FileNameMan;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StateListActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context ctx = RuntimeEnvironment.getApplication();
	private FileEx rom;
	/**
	 * Only the first test starts a game; in the other it stays null, which closeRom checks.
	 */
	private ActivityController<GameActivity> game;
	/**
	 * The intent fromGame recorded, given back by backToGame as the request the result answers.
	 */
	private Intent started;

	@Before
	public void makeRom() throws Exception {
		// Legacy storage is set before the ROM is wrapped and the app folders are made.
		ShadowEnvironment.setIsExternalStorageLegacy(true);
		// A 32 KiB zeroed image with four fixed bytes at offset 0x104.
		byte[] gb = new byte[0x8000];
		gb[0x104] = (byte) 0xCE;
		gb[0x105] = (byte) 0xED;
		gb[0x106] = 0x66;
		gb[0x107] = 0x66;
		File f = new File(tmp.getRoot(), "Game.gb");
		Files.write(f.toPath(), gb);
		// The FileEx wrapper is kept for save-state file lookups, and its raw path is what the
		// game is launched with.
		rom = FileEx.fromPath(ctx, f.getPath());
		FileNameMan.makeDirs(ctx);
	}

	@After
	public void closeRom() {
		if (game != null) {
			game.pause().stop().destroy();
		}
		// The ROM is closed in both tests, including the one that opened it through
		// EmuEngine.openROM with no game.
		EmuEngine.closeROM(ctx);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** From the running game's menu to the list, with the game paused behind it. */
	private StateListActivity fromGame(int menuId) {
		shadowOf(game.get()).clickMenuItem(menuId);
		started = shadowOf(game.get()).getNextStartedActivity();
		// Pausing the game stands for it going behind the list, as it would once the list is
		// shown.
		game.pause();
		return Robolectric.buildActivity(StateListActivity.class, started).setup().get();
	}

	/** Hands the list's result to the game, which then resumes. */
	private void backToGame(Activity list) {
		// receiveResult delivers the list's result code and data to the game's result handler
		// before it resumes; the idle then runs what the game posted.
		shadowOf(game.get()).receiveResult(started, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		game.resume();
		idle();
	}

	/** Starts the list as GameActivity.showStateListActivity does. */
	private StateListActivity open(boolean save) {
		Intent i = new Intent(ctx, StateListActivity.class);
		i.putExtra("save", save);
		// The list finds its slot files from this path, so it only works while EmuEngine has a ROM
		// open.
		i.putExtra("path", EmuEngine.getCurROMFullPath());
		return Robolectric.buildActivity(StateListActivity.class, i).setup().get();
	}

	private ListView list(Activity a) {
		return a.findViewById(R.id.list_state);
	}

	private String title(ListView list, int position) {
		// A fresh row view from the adapter with no recycled view reads a position's title without
		// laying out the list.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.text_state_title)).getText().toString();
	}

	private void pick(Activity a, int position, int slot, String name) {
		list(a).performItemClick(null, position, position);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent data = shadowOf(a).getResultIntent();
		// The click must finish the list with RESULT_OK and the extras state_id and state_name;
		// the default of -100 makes a missing id fail.
		assertEquals(slot, data.getIntExtra("state_id", -100));
		assertEquals(name, data.getStringExtra("state_name"));
	}

	@Test
	public void gameSavesToASlotLoadsItAndReportsABrokenOne() throws Exception {
		Intent i = new Intent(ctx, GameActivity.class);
		i.putExtra("Path", rom.getRawPath());
		i.putExtra("Type", EmuEngine.ROM_TYPE_GBC);
		i.putExtra("AutoLoad", false);
		game = Robolectric.buildActivity(GameActivity.class, i).setup();
		game.windowFocusChanged(true);
		GameActivity g = game.get();
		long end = System.currentTimeMillis() + 10000;
		// Waits up to 10 seconds for ten frames, so there is a running state to save.
		while (g.mTotalFrames < 10 && System.currentTimeMillis() < end) {
			Thread.sleep(5);
			idle();
		}

		StateListActivity a = fromGame(R.id.menu_game_save_state);
		assertEquals(10, list(a).getAdapter().getCount());
		// Slot ids count from 0 and names from 1: position 2 gives id 2 and the name "Slot 3".
		pick(a, 2, 2, "Slot 3");
		backToGame(a);
		assertTrue(FileNameMan.getSaveStateFile(ctx, rom, EmuEngine.ROM_TYPE_GBC, 2).exists());

		a = fromGame(R.id.menu_game_load_state);
		ListView list = list(a);
		View row = list.getAdapter().getView(2, null, list);
		// A saved slot shows a time rather than the empty title, and a thumbnail bitmap.
		assertNotEquals(a.getString(R.string.title_state_empty),
				((TextView) row.findViewById(R.id.text_state_time)).getText().toString());
		assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.image_state)).getDrawable()).getBitmap());
		// Loading needs a state: empty slots cannot be picked.
		assertFalse(list.getAdapter().isEnabled(0));
		pick(a, 2, 2, "Slot 3");
		int toasts = ShadowToast.shownToastCount();
		backToGame(a);
		// A good load shows no toast, so the toast count is the same before and after.
		assertEquals(toasts, ShadowToast.shownToastCount());

		// The load kept an undo state, offered first from now on; a broken slot reports its name.
		Files.write(new File(FileNameMan.getSaveStateFile(ctx, rom, EmuEngine.ROM_TYPE_GBC, 5).getPath()).toPath(),
				new byte[] { 1, 2, 3 });
		a = fromGame(R.id.menu_game_load_state);
		// The undo row at position 0 shifts every slot down by one, so slot id 5, "Slot 6", sits
		// at position 6.
		assertEquals(a.getString(R.string.title_state_undo), title(list(a), 0));
		pick(a, 6, 5, "Slot 6");
		backToGame(a);
		assertEquals(String.format(a.getString(R.string.msg_format_state_load_error), "Slot 6"),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loadOffersUndoAndAutoBackupOnlyWhenPresentAndBackCancels() throws Exception {
		assertTrue(EmuEngine.openROM(ctx, rom, tmp.newFolder("save").getPath()));
		StateListActivity a = open(false);
		assertEquals(10, list(a).getAdapter().getCount());
		// With neither extra file present, the load list has only the ten slots, with slot 1
		// first.
		assertEquals("Slot 1", title(list(a), 0));

		int type = EmuEngine.getCurROMType();
		// Writing an undo file and a previous auto-save file is what makes their two rows appear
		// in a load list.
		assertTrue(EmuEngine.saveState(ctx, FileNameMan.getUndoSaveStateFile(ctx, rom)));
		assertTrue(EmuEngine.saveState(ctx, FileNameMan.getPrevAutoSaveStateFile(ctx, rom, type)));

		// Saving never offers them.
		assertEquals(10, list(open(true)).getAdapter().getCount());

		a = open(false);
		ListView list = list(a);
		// Twelve rows: undo at 0, auto backup at 1 and slot 1 at 2; picking them yields ids -2 and
		// -1.
		assertEquals(12, list.getAdapter().getCount());
		assertEquals(a.getString(R.string.title_state_undo), title(list, 0));
		assertEquals("Slot 1", title(list, 2));
		pick(a, 1, -1, a.getString(R.string.title_state_auto_backup));

		a = open(false);
		pick(a, 0, -2, a.getString(R.string.title_state_undo));

		a = open(false);
		// Back finishes the list with RESULT_CANCELED, so the caller gets no slot.
		a.onBackPressed();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}
}
