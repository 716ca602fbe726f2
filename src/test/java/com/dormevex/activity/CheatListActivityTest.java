/*
 * Robolectric tests for the cheat list screens. Each test opens a small generated ROM through
 * EmuEngine so that the cheat file path of that ROM is known, then drives the list, the add dialog
 * and item clicks, and reads the file's text after each step. The file holds one line per cheat:
 * enabled flag, name and code separated by tabs, with line breaks inside a code written as a
 * backslash and n. One test also runs GameActivity to check that enabled cheats reach the running
 * game and that the preference switch drops them and hides the menu entry.
 */
package com.dormevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CheatListActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context ctx = RuntimeEnvironment.getApplication();
	private File cheatFile;

	@Before
	public void setUp() {
		// Runs before every test, so each starts with legacy external storage reported and the app
		// folders made.
		ShadowEnvironment.setIsExternalStorageLegacy(true);
		FileNameMan.makeDirs(ctx);
	}

	@After
	public void closeRom() {
		// Closing after every test keeps the ROM opened by one test from staying current in the
		// engine for the next.
		EmuEngine.closeROM(ctx);
	}

	private void openRom(String name, int at, byte[] magic) throws Exception {
		// The ROM is 0x8000 zero bytes with the given bytes copied at offset at; openROM must
		// accept it or the assert fails.
		byte[] data = new byte[0x8000];
		System.arraycopy(magic, 0, data, at, magic.length);
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), data);
		FileEx rom = FileEx.fromPath(ctx, f.getPath());
		assertTrue(EmuEngine.openROM(ctx, rom, tmp.newFolder().getPath()));
		// The path is derived after opening, from the ROM and the current type, so the tests read
		// the very file the activity writes.
		cheatFile = new File(FileNameMan.getCheatFilePath(ctx, rom, EmuEngine.getCurROMType()).getPath());
	}

	private void openGbRom() throws Exception {
		openRom("Game.gb", 0x104, new byte[] { (byte) 0xCE, (byte) 0xED, 0x66, 0x66 });
	}

	/** Starts the list as GameActivity.showCheatListActivity does. */
	private <T extends CheatListActivity> T open(Class<T> cls) {
		return Robolectric.buildActivity(cls, new Intent(ctx, cls)).setup().get();
	}

	private String file() throws Exception {
		return new String(Files.readAllBytes(cheatFile.toPath()), StandardCharsets.UTF_8);
	}

	/** Types into the add dialog and presses OK; returns the dialog. */
	private AlertDialog add(CheatListActivity a, String name, String code) {
		// When a refused code left the dialog open, the same dialog is filled again instead of
		// opening a new one through the add button.
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (d == null || !d.isShowing()) {
			a.findViewById(R.id.button_cheat_add).performClick();
			d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		}
		((EditText) d.findViewById(R.id.edit_cheat_name)).setText(name);
		((EditText) d.findViewById(R.id.edit_cheat_code)).setText(code);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return d;
	}

	/** Yellow 4x4 marks the stand-in engine draws for each code it holds, counted in the game's picture. */
	private int codesInPicture(GameActivity g) throws Exception {
		// Waits for three more frames, for at most ten seconds, idling the main looper so posted
		// work runs between sleeps.
		long frames = g.mTotalFrames + 3;
		for (long end = System.currentTimeMillis() + 10000; g.mTotalFrames < frames && System.currentTimeMillis() < end; ) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ByteBuffer tex = g.mView.getTexBuf();
		int yellow = 0;
		// Reads the texture as little-endian 16-bit values; each mark covers 4x4 = 16 of them, so
		// 32 matching values give 2 codes.
		for (int i = 0; i + 1 < tex.capacity(); i += 2) {
			yellow += ((tex.get(i) & 0xFF) | (tex.get(i + 1) & 0xFF) << 8) == 0xFFE0 ? 1 : 0;
		}
		return yellow / 16;
	}

	@Test
	public void gameTakesTheEnabledCodesAndHidesTheEntryWhenCheatsAreOff() throws Exception {
		openGbRom();
		File f = new File(EmuEngine.getCurROMFullPath());
		// The ROM is closed so that GameActivity opens it itself from the Path extra.
		EmuEngine.closeROM(ctx);
		Intent i = new Intent(ctx, GameActivity.class);
		i.putExtra("Path", f.getPath());
		i.putExtra("Type", EmuEngine.ROM_TYPE_GBC);
		i.putExtra("AutoLoad", false);
		ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class, i).setup();
		c.windowFocusChanged(true);
		GameActivity g = c.get();

		shadowOf(g).clickMenuItem(R.id.menu_game_cheat);
		Intent started = shadowOf(g).getNextStartedActivity();
		c.pause();
		CheatListActivity a = Robolectric.buildActivity(CheatListActivity.class, started).setup().get();
		add(a, "On", "01FF12C3");
		add(a, "Off", "ABC-DEF");
		((ListView) a.findViewById(R.id.list_cheat)).performItemClick(null, 1, 1);
		// The row click just before turned the second cheat off, so only the first of the two
		// added cheats stays enabled.
		a.onBackPressed();
		// The game gets a cancelled result and is resumed, as after returning from the list; one
		// code must then appear in its picture.
		shadowOf(g).receiveResult(started, Activity.RESULT_CANCELED, null);
		c.resume();
		assertEquals(1, codesInPicture(g));

		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putBoolean(ctx.getString(R.string.pref_key_other_enable_cheat), false).commit();
		// Pausing and resuming after the preference change must bring the count to 0.
		c.pause().resume();
		assertEquals(0, codesInPicture(g));
		Menu menu = new PopupMenu(g, null).getMenu();
		g.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.menu_game_cheat).isVisible());
		c.pause().stop().destroy();
	}

	@Test
	public void addRefuseEnableDisableDelete() throws Exception {
		openGbRom();
		CheatListActivity a = open(CheatListActivity.class);
		ListView list = a.findViewById(R.id.list_cheat);
		assertEquals(0, list.getAdapter().getCount());

		// A refused code shows a toast, keeps the dialog open and writes no file.
		AlertDialog d = add(a, "Lives", "NOT-A-CODE!");
		assertEquals(a.getString(R.string.msg_cheat_invalid_code), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		assertFalse(cheatFile.exists());

		// Spaces around the code are trimmed before it is checked and stored.
		d = add(a, "Lives", " 01FF12C3 ");
		assertFalse(d.isShowing());
		assertEquals("1\tLives\t01FF12C3\n", file());

		// Each click on a row flips its enabled flag and rewrites the file at once.
		list.performItemClick(null, 0, 0);
		assertEquals("0\tLives\t01FF12C3\n", file());
		list.performItemClick(null, 0, 0);
		assertEquals("1\tLives\t01FF12C3\n", file());

		// A long click asks before deleting; after confirming, the list is empty and the file
		// stays as an empty text.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals("", file());
	}

	@Test
	public void cheatFileReadingAndWritingRules() throws Exception {
		openGbRom();
		// Windows line ends, a line of too few fields, an escaped line break, UTF-8 names.
		Files.write(cheatFile.toPath(), ("1\tÉnergie\t01FF12C3\r\n"
				+ "broken line\n"
				+ "0\tTwo\t01FF12C3\\n01FE12C3\n").getBytes(StandardCharsets.UTF_8));
		CheatListActivity a = open(CheatListActivity.class);
		ListView list = a.findViewById(R.id.list_cheat);
		// The line with too few fields is skipped, so two cheats remain, and the escaped line
		// break becomes a real one inside the code.
		assertEquals(2, list.getAdapter().getCount());
		CheatListActivity.Cheat two = (CheatListActivity.Cheat) list.getAdapter().getItem(1);
		assertFalse(two.enabled);
		assertEquals("01FF12C3\n01FE12C3", two.code);

		// Any change rewrites the whole file: the Windows line end becomes a plain one, the broken
		// line is gone and the code's line break is escaped again.
		list.performItemClick(null, 1, 1);
		assertEquals("1\tÉnergie\t01FF12C3\n1\tTwo\t01FF12C3\\n01FE12C3\n", file());

		// A tab in a name would split the line.
		add(a, "A\tB", "ABC-DEF");
		// The tab in the name is written as a space.
		assertTrue(file().endsWith("1\tA B\tABC-DEF\n"));
	}

	@Test
	public void gbaListTakesCodesOfSeveralLines() throws Exception {
		openRom("Game.gba", 0xB2, new byte[] { (byte) 0x96 });
		GbaCheatListActivity a = open(GbaCheatListActivity.class);
		a.findViewById(R.id.button_cheat_add).performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		EditText code = d.findViewById(R.id.edit_cheat_code);
		// The GBA dialog takes codes of several lines.
		assertTrue((code.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);

		// One invalid line refuses the whole code.
		add(a, "Money", "82000000 0001\nnot a code");
		assertEquals(a.getString(R.string.msg_cheat_invalid_code), ShadowToast.getTextOfLatestToast());
		// Each line is trimmed, empty lines are dropped and the rest are joined with an escaped
		// line break.
		add(a, "Money", " 82000000 0001\n\n82000002 00000002 \n");
		assertFalse(d.isShowing());
		assertEquals("1\tMoney\t82000000 0001\\n82000002 00000002\n", file());
	}
}
