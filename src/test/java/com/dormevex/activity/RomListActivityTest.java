/*
 * Exercises the ROM list screen on small files whose header bytes mark them as NES, GB or GBA
 * ROMs. Covered are scanning, cancelling, filters, search, favorites, the context menu, game
 * launch, folder choice, the update notice and scoped-storage grants. Most tests call legacy to
 * point the ROM root preference at a folder on plain external storage, then launch, which sets up
 * the screen and waits until no progress dialog shows. Menu actions go through menu, which picks
 * the drawer or options path by where the id lives, and row actions go through ctx with a faked
 * list position. names joins the list fragment's entries in order, so each step is checked as one
 * string.
 */
package com.dormevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dormevex.dbx.DbxConnectService;
import com.dormevex.emu.R;
import com.dormevex.grant.DirGrantMan;
import com.dormevex.testsupport.Documents;
import com.dormevex.ui.RomListFragment;
import com.dormevex.ui.ThemeMan;
import com.dormevex.utils.RomListPreferences;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The launcher's jobs on ROM files with the headers the engine stand-in reads. */
@RunWith(RobolectricTestRunner.class)
public class RomListActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final File ext = Environment.getExternalStorageDirectory();
	private ActivityController<RomListActivity> controller;

	@Before
	public void setUp() {
		// Granted for every test, including the scoped-storage one that skips legacy.
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
	}

	/**
	 * Switches to legacy storage and stores dir as the RomList_RomRootDir preference, so the
	 * screen scans that folder without asking for a document tree.
	 */
	private void legacy(String romDir) {
		ShadowEnvironment.setIsExternalStorageLegacy(true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File dir = new File(ext, romDir);
		dir.mkdirs();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
			.putString("RomList_RomRootDir", dir.getPath()).commit();
	}

	/** A ROM by extension: NES "NES\x1A", GB/GBC logo bytes at 0x104, GBA 0x96 at 0xB2. */
	private File rom(String path) throws Exception {
		// 512 bytes reach both the GB bytes at 0x104..0x107 and the GBA byte at 0xB2. Other
		// extensions, such as .sfc and .txt, are left all zero.
		byte[] b = new byte[0x200];
		if (path.endsWith(".nes")) System.arraycopy(new byte[] { 'N', 'E', 'S', 0x1A }, 0, b, 0, 4);
		if (path.endsWith(".gb")) System.arraycopy(new byte[] { (byte) 0xCE, (byte) 0xED, 0x66, 0x66 }, 0, b, 0x104, 4);
		if (path.endsWith(".gba")) b[0xB2] = (byte) 0x96;
		File f = new File(ext, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), b);
		return f;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until no progress dialog (scan, licence check) shows. */
	private static void waitProgress() throws Exception {
		// Runs up to 1000 rounds of 10 ms, about 10 seconds, before failing.
		for (int i = 0; i < 1000; i++) {
			idle();
			Dialog d = ShadowDialog.getLatestDialog();
			// Returns once the latest dialog is not a progress dialog or has been dismissed.
			if (!(d instanceof ProgressDialog) || !d.isShowing()) return;
			Thread.sleep(10);
		}
		fail("progress did not end");
	}

	private static boolean keepsScreenOn(Activity a) {
		// The scan sets FLAG_KEEP_SCREEN_ON on the window while it runs, which cancelStopsScan
		// watches to see it end.
		return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	private RomListActivity launch() throws Exception {
		controller = Robolectric.buildActivity(RomListActivity.class).setup();
		waitProgress();
		return controller.get();
	}

	private static String names(RomListActivity a) {
		// Returns the fragment's item names joined by spaces, for example "a b c", or "" when the
		// list is empty.
		RomListFragment f = (RomListFragment) a.getSupportFragmentManager().findFragmentById(R.id.romlist_romlist);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < f.getItemCount(); i++) s.append(f.getItem(i).name).append(' ');
		return s.toString().trim();
	}

	private static void menu(RomListActivity a, int id) {
		NavigationView nav = a.findViewById(R.id.romlist_nav_view);
		// Ids found in the drawer menu go to onNavigationItemSelected; any other id is sent as an
		// options item.
		if (nav.getMenu().findItem(id) != null) a.onNavigationItemSelected(nav.getMenu().findItem(id));
		else a.onOptionsItemSelected(new RoboMenuItem(id));
	}

	private static void ctx(RomListActivity a, int id, final int pos) {
		// The item's menu info carries pos as the adapter position, which the activity reads to
		// pick the ROM.
		a.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, pos, 0);
			}
		});
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static CharSequence message() {
		return shadowOf(dialog()).getMessage();
	}

	/** Checks a choice of the latest dialog and presses OK. */
	private static void choose(int which) {
		// clickOnItem checks the choice, and OK then applies it.
		shadowOf(dialog()).clickOnItem(which);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void firstStartScansTreeOrSaysNotFound() throws Exception {
		legacy("roms");
		RomListActivity a = launch();
		// The first launch finds nothing in the empty folder and says so in a dialog.
		assertEquals(app.getString(R.string.msg_romlist_not_found), message());

		rom("roms/a.gb");
		rom("roms/sub/b.nes");
		rom("roms/c.sfc");
		rom("roms/d.gba");
		rom("roms/readme.txt");
		rom("roms/.hidden/e.gb");
		rom("Dormevex/GBC/rom/f.gb");
		menu(a, R.id.menu_romlist_scan);
		waitProgress();
		// The scan lists ROMs in the root and in subfolders, c.sfc by extension alone, and f.gb
		// from the app's own rom folder. It skips the .txt file and the ROM under a dot folder.
		assertEquals("a b c d f", names(a));
	}

	@Test
	public void cancelStopsScan() throws Exception {
		legacy("roms");
		rom("Dormevex/GBC/rom/a.gb");
		// The scan blocks on opening this pipe until a writer comes, so Cancel comes mid-scan.
		final File fifo = new File(ext, "roms/wait.gb");
		// mkfifo must exit with 0, so the test needs that tool on the host.
		assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
		controller = Robolectric.buildActivity(RomListActivity.class).setup();
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
		idle();
		// The writer opens the pipe so the blocked scan can go on, see the cancel and end. As a
		// daemon thread it cannot keep the JVM alive.
		Thread writer = new Thread(() -> {
			try (FileOutputStream out = new FileOutputStream(fifo)) {
				out.write(new byte[0x200]);
			} catch (Exception e) {
			}
		});
		writer.setDaemon(true);
		writer.start();
		// The scan keeps the screen on until it has ended.
		for (int i = 0; i < 1000 && keepsScreenOn(controller.get()); i++) {
			Thread.sleep(10);
			idle();
		}
		assertFalse(keepsScreenOn(controller.get()));
		// The cancelled scan keeps nothing: even a.gb in the app's rom folder is unlisted, and the
		// stored list for key 4 stays empty.
		assertEquals("", names(controller.get()));
		assertTrue(RomListPreferences.loadRomList(app, 4).isEmpty());
	}

	@Test
	public void viewTypesContentTypesSearchAndFavorites() throws Exception {
		legacy("roms");
		rom("roms/a.gb");
		rom("roms/b.nes");
		rom("roms/c.sfc");
		rom("roms/d.gba");
		RomListActivity a = launch();
		// View types 0 and 1 show the list view; types 2 and 3 show the grid view.
		for (int type = 0; type < 4; type++) {
			menu(a, R.id.menu_romlist_view_type);
			shadowOf(dialog()).clickOnItem(type);
			assertEquals(type < 2, a.findViewById(R.id.romlist_listview).getVisibility() == View.VISIBLE);
			assertEquals(type >= 2, a.findViewById(R.id.romlist_gridview).getVisibility() == View.VISIBLE);
		}
		// Each system filter shows only its own ROMs. The all filter shows every ROM and sets the
		// title.
		int[] ids = { R.id.menu_romlist_type_nes, R.id.menu_romlist_type_sfc,
			R.id.menu_romlist_type_gbc, R.id.menu_romlist_type_gba, R.id.menu_romlist_type_all };
		String[] shown = { "b", "c", "a", "d", "a b c d" };
		for (int i = 0; i < ids.length; i++) {
			menu(a, ids[i]);
			assertEquals(shown[i], names(a));
		}
		assertEquals(app.getString(R.string.menu_romlist_type_all), a.getTitle().toString());

		// Marks row 2, c.sfc, as a favorite, so the favorites filter shows only it. Toggling row 0
		// of that filtered list removes it again.
		ctx(a, R.id.menu_romlistctx_favorites, 2);
		menu(a, R.id.menu_romlist_type_favorites);
		assertEquals("c", names(a));
		ctx(a, R.id.menu_romlistctx_favorites, 0);
		assertEquals("", names(a));
		assertFalse(RomListPreferences.isFavorites(app, RomListPreferences.loadRomList(app, 2).keySet().iterator().next()));

		menu(a, R.id.menu_romlist_type_all);
		Toolbar toolbar = a.findViewById(R.id.toolbar);
		toolbar.getMenu().findItem(R.id.menu_romlist_search).expandActionView();
		((SearchView) toolbar.getMenu().findItem(R.id.menu_romlist_search).getActionView()).setQuery("D", false);
		assertEquals("d", names(a));
	}

	@Test
	public void contextMenuRenameDeleteInfoDropbox() throws Exception {
		legacy("roms");
		rom("roms/a.gb");
		rom("roms/a2.gb");
		rom("roms/b.nes");
		RomListActivity a = launch();
		ctx(a, R.id.menu_romlistctx_show_info, 0);
		assertTrue(message().toString().contains("a.gb"));
		// The sync item reports that the companion app is not installed.
		ctx(a, R.id.menu_romlistctx_manage_dropbox, 0);
		assertEquals(app.getString(R.string.msg_romlist_dbxsync_install), message());

		File data = new File(ext, "Dormevex/GBC");
		// Creates the data subfolders under Dormevex/GBC where a GB ROM's save, state and cheat
		// files live.
		for (String dir : new String[] { "save", "state", "cheat" }) new File(data, dir).mkdirs();
		Files.write(new File(data, "save/a.sav").toPath(), new byte[] { 1 });
		ctx(a, R.id.menu_romlistctx_rename, 0);
		EditText edit = (EditText) shadowOf(dialog()).getView();
		// An invalid character and a name that is already taken each fail with their own toast
		// while the same dialog stays usable. "z" then succeeds.
		String[] tries = { "x:y", "a2", "z" };
		int[] errors = { R.string.msg_romlist_error_invalidchar, R.string.msg_romlist_error_rename, 0 };
		for (int i = 0; i < 3; i++) {
			edit.setText(tries[i]);
			dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			if (errors[i] != 0) assertEquals(app.getString(errors[i]), ShadowToast.getTextOfLatestToast());
		}
		assertEquals("a2 b z", names(a));
		// Renaming moves both the ROM file and its save file to the new name.
		assertTrue(new File(ext, "roms/z.gb").exists() && new File(data, "save/z.sav").exists());
		assertFalse(new File(ext, "roms/a.gb").exists() || new File(data, "save/a.sav").exists());

		// Delete data: auto state, save states, save file, cheats, all.
		String[] files = { "state/z.sta", "state/z.sta.png", "state/z.st0", "save/z.sav", "save/z.rtc", "cheat/z.cht" };
		// Each string marks the files above in order, 1 for deleted and 0 for kept. For example,
		// choice 1, "001000", removes only state/z.st0.
		String[] gone = { "110000", "001000", "000110", "000001", "111111" };
		for (int choice = 0; choice < 5; choice++) {
			for (String f : files) Files.write(new File(data, f).toPath(), new byte[] { 1 });
			// Row 2 is z after the rename, since the list reads "a2 b z".
			ctx(a, R.id.menu_romlistctx_del_data, 2);
			choose(choice);
			for (int i = 0; i < files.length; i++)
				assertEquals(files[i] + " " + choice, gone[choice].charAt(i) == '0', new File(data, files[i]).exists());
		}

		// Delete ROM: hide (file kept), delete, delete with data.
		ctx(a, R.id.menu_romlistctx_del_rom, 0);
		// Choice 0 hides a2 from the list but keeps its file.
		choose(0);
		assertEquals("b z", names(a));
		assertTrue(new File(ext, "roms/a2.gb").exists());
		Files.write(new File(data, "save/z.sav").toPath(), new byte[] { 1 });
		ctx(a, R.id.menu_romlistctx_del_rom, 0);
		// Choice 1 deletes b.nes, which is now row 0. Choice 2 then deletes z.gb together with its
		// save file.
		choose(1);
		ctx(a, R.id.menu_romlistctx_del_rom, 0);
		choose(2);
		assertEquals("", names(a));
		assertFalse(new File(ext, "roms/b.nes").exists() || new File(ext, "roms/z.gb").exists());
		assertFalse(new File(data, "save/z.sav").exists());
		assertTrue(RomListPreferences.loadRomList(app, 4).isEmpty());
	}

	@Test
	public void startGameHeaderButtonStartNewThenLicenceRefusal() throws Exception {
		legacy("roms");
		File romFile = rom("roms/a.gb");
		// Puts a save file next to the ROM itself.
		Files.write(new File(ext, "roms/a.sav").toPath(), new byte[] { 5 });
		RomListActivity a = launch();
		// Tapping row 0 starts GameActivity for a result with the canonical path, type 4 and
		// AutoLoad on. It also copies the save beside the ROM into the data folder and puts the
		// ROM first in the history.
		a.onItemClick(null, null, 0, 0);
		Intent game = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(romFile.getCanonicalPath(), game.getStringExtra("Path"));
		assertEquals(4, game.getIntExtra("Type", 0));
		assertTrue(game.getBooleanExtra("AutoLoad", false));
		assertTrue(new File(ext, "Dormevex/GBC/save/a.sav").exists());
		assertEquals("a.gb", RomListPreferences.loadHistoryList(app).keySet().iterator().next().getName());

		// The game leaves an auto state picture; the header shows it and its button starts the ROM.
		try (FileOutputStream out = new FileOutputStream(new File(ext, "Dormevex/GBC/state/a.sta.png"))) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Returning from the game refreshes the drawer header with the ROM's name, and the
		// header's button starts that ROM again.
		shadowOf(a).receiveResult(game, Activity.RESULT_OK, null);
		View header = ((NavigationView) a.findViewById(R.id.romlist_nav_view)).getHeaderView(0);
		assertEquals("a", ((TextView) header.findViewById(R.id.romlist_nav_heaer_text_name)).getText().toString());
		header.findViewById(R.id.romlist_nav_header_button).performClick();
		game = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(romFile.getCanonicalPath(), game.getStringExtra("Path"));
		shadowOf(a).receiveResult(game, Activity.RESULT_OK, null);
		// "Start new" sends AutoLoad as false.
		ctx(a, R.id.menu_romlistctx_start_new, 0);
		game = shadowOf(a).getNextStartedActivityForResult().intent;
		assertFalse(game.getBooleanExtra("AutoLoad", true));
		shadowOf(a).receiveResult(game, Activity.RESULT_OK, null);

		// 16 minutes after the first run the licence is checked first; the refusal starts nothing.
		app.getSharedPreferences("license", 0).edit()
			.putLong("firstRunTimeStamp", System.currentTimeMillis() - 16 * 60 * 1000).commit();
		a.onItemClick(null, null, 0, 0);
		waitProgress();
		assertEquals(app.getString(R.string.title_license_error), shadowOf(dialog()).getTitle().toString());
		assertNull(shadowOf(a).getNextStartedActivityForResult());
	}

	@Test
	public void romFolderDialogRescanFlagHelpAboutThemeDropbox() throws Exception {
		// The root preference points at an empty folder, so a.gb in roms is found only after the
		// folder is changed.
		legacy("other");
		rom("roms/a.gb");
		RomListActivity a = launch();
		menu(a, R.id.menu_romlist_romdir);
		ListView dirs = shadowOf(dialog()).getView().findViewById(R.id.dir_select_dialog_list);
		dirs.performItemClick(null, 0, 0); // ".." up to the storage folder
		for (int i = 0; i < dirs.getCount(); i++) {
			// Picks the roms entry by name because its position depends on the listing.
			if (dirs.getItemAtPosition(i).equals("roms")) {
				dirs.performItemClick(null, i, i);
				break;
			}
		}
		// OK stores the chosen folder and scans it.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitProgress();
		assertEquals("a", names(a));

		rom("roms/b.nes");
		// The search-flag intent sets the rescan flag. The next resume rescans, finds b.nes and
		// clears the flag.
		Robolectric.buildIntentService(DbxConnectService.class,
			new Intent(DbxConnectService.class.getName() + ".QUERY_SET_SEARCH_FLAG")).create().handleIntent();
		controller.pause().resume();
		waitProgress();
		assertEquals("a b", names(a));
		assertFalse(RomListActivity.getRescan(app));

		menu(a, R.id.menu_romlist_help);
		assertTrue(message().toString().contains("GBC"));
		menu(a, R.id.menu_romlist_dbxsync);
		assertEquals(app.getString(R.string.msg_romlist_dbxsync_install), message());
		menu(a, R.id.menu_romlist_about);
		// The started About intent is built into an activity so its version text can be read.
		Activity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_text_version)).getText().toString());

		menu(a, R.id.menu_romlist_theme);
		// Choosing theme 1 stores it, finishes the screen and starts a new RomListActivity.
		shadowOf(dialog()).clickOnItem(1);
		assertEquals(1, ThemeMan.getThemeIndex(app));
		assertTrue(a.isFinishing());
		assertEquals(RomListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void updateNoticeShownOnce() throws Exception {
		legacy("roms");
		// A stored version code of 0 makes launch open UpdateActivity.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("Update_VersionCode", 0).commit();
		RomListActivity a = launch();
		Intent notice = shadowOf(a).getNextStartedActivity();
		assertEquals(UpdateActivity.class.getName(), notice.getComponent().getClassName());
		// After the notice screen has run once, the next resume starts no activity.
		Robolectric.buildActivity(UpdateActivity.class, notice).setup();
		controller.pause().resume();
		waitProgress();
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void scopedStorageGrantsDataFolderAndRomTree() throws Exception {
		// Documents are registered without legacy storage or the write permission, so the screen
		// asks for folder grants instead of using plain paths.
		Documents.register();
		rom("roms/a.gb");
		rom("roms/sub/b.nes");
		controller = Robolectric.buildActivity(RomListActivity.class).setup();
		RomListActivity a = controller.get();
		// Data folder: the create dialog, then the picker, which makes the folder and answers.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
		// The test does the picker's work by hand: it makes the folder and returns its URI with
		// read, write and persistable grant flags.
		assertTrue(new File(ext, "Dormevex").mkdir());
		int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
			| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
			new Intent().setData(DirGrantMan.getPreferredDataDirPath()).addFlags(flags));
		// Pausing and resuming makes the screen check the data folder grant again.
		controller.pause().resume();
		assertTrue(DirGrantMan.isGrantedAccessDataDir(app));

		// ROM folder: the open dialog, then the tree picker; the scan reads the tree.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
		// A tree URI for the roms folder on primary storage.
		Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3Aroms");
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree).addFlags(flags));
		waitProgress();
		assertEquals("a b", names(a));
		a.onItemClick(null, null, 0, 0);
		// A ROM from a granted tree is started by content URI rather than by file path.
		assertTrue(shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("Path").startsWith("content://"));
	}
}
