/*
 * Checks where FileNameMan places save, RTC, state, cheat and screenshot files, and how it moves
 * save files. Under legacy storage everything lies in the Dormevex folder on external storage,
 * with one folder per ROM type containing save, state and cheat subfolders, and file names built
 * from the ROM's base name; undo state and the temp save folder lie in the app's private files. A
 * save beside the ROM is imported only while none exists, and the temp folder round trip carries
 * the .sav and the .rtc next to it. Under scoped storage the same layout lives in the granted
 * document tree, and paths come back in volume:relative form.
 */
package com.dormevex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.grant.DirGrantMan;
import com.dormevex.testsupport.Documents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Storage layout and the save file moves around a game. */
@RunWith(RobolectricTestRunner.class)
public class FileNameManTest {
	private final Context mContext = RuntimeEnvironment.getApplication();
	private final File mExt = Environment.getExternalStorageDirectory();

	private static File write(File f, int value) throws Exception {
		// Missing parent folders are created; each file holds one byte.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[] { (byte) value });
		return f;
	}

	private static int read(File f) throws Exception {
		// Only the first byte is returned, sign-extended from byte to int.
		return Files.readAllBytes(f.toPath())[0];
	}

	@Test
	public void legacyPathsLieUnderDormevexPerType() throws Exception {
		ShadowEnvironment.setIsExternalStorageLegacy(true);
		FileEx rom = FileEx.fromPath(mContext, write(new File(mExt, "roms/My Game.gb"), 1).getPath());
		int gbc = EmuEngine.ROM_TYPE_GBC;
		// The canonical form is used because the returned paths come back resolved.
		String data = new File(mExt, "Dormevex").getCanonicalPath();

		assertEquals(data + "/GBC/save/My Game.sav", FileNameMan.getSaveFilePath(mContext, rom, gbc).getPath());
		assertEquals(data + "/GBC/save/My Game.rtc", FileNameMan.getRtcFilePath(mContext, rom, gbc).getPath());
		// The slot number becomes the extension: slot 3 gives .st3, and its picture adds .png.
		assertEquals(data + "/GBC/state/My Game.st3", FileNameMan.getSaveStateFile(mContext, rom, gbc, 3).getPath());
		assertEquals(data + "/GBC/state/My Game.st3.png", FileNameMan.getSaveStateBitmapFile(mContext, rom, gbc, 3).getPath());
		assertEquals(data + "/GBC/state/My Game.sta", FileNameMan.getAutoSaveStateFile(mContext, rom, gbc).getPath());
		assertEquals(data + "/GBC/cheat/My Game.cht", FileNameMan.getCheatFilePath(mContext, rom, gbc).getPath());
		assertEquals(data + "/screenshot", FileNameMan.getScreenShotDir(mContext).getPath());
		// The backups sit beside the auto state, so a plain rename moves it aside and back.
		assertEquals(FileNameMan.getAutoSaveStateFile(mContext, rom, gbc).getParentDir(),
			FileNameMan.getPrevAutoSaveStateFile(mContext, rom, gbc).getParentDir());
		// There are two earlier auto-state files.
		assertEquals(2, FileNameMan.getPrevAutoSaveStateFileList(mContext, rom, gbc).size());
		// Undo state and the engine's folder are the app's own.
		String files = mContext.getFilesDir().getCanonicalPath();
		// Undo state is tied only to the ROM, not its type, and lies under the canonical private
		// files folder.
		assertTrue(FileNameMan.getUndoSaveStateFile(mContext, rom).getPath().startsWith(files));
		// getTempSaveDir returns a path string, compared against the unresolved files folder path.
		assertTrue(FileNameMan.getTempSaveDir(mContext).startsWith(mContext.getFilesDir().getPath()));

		FileNameMan.makeDirs(mContext);
		// makeDirs creates a rom and a state folder for each type, here NES and GBA.
		assertTrue(new File(data, "NES/rom").isDirectory());
		assertTrue(new File(data, "GBA/state").isDirectory());
		// Four embedded ROM folders, one per type.
		assertEquals(4, FileNameMan.getEmbeddedRomDirs(mContext).size());
		assertTrue(FileNameMan.createScreenShotDir(mContext));
		assertTrue(FileNameMan.isRelativeOfDataDir(mContext, FileEx.fromPath(mContext, data + "/GBC/rom")));
		// data + "Old" shares the prefix but is a sibling folder, so it does not count as inside
		// the data folder.
		assertFalse(FileNameMan.isRelativeOfDataDir(mContext, FileEx.fromPath(mContext, data + "Old")));
		assertFalse(FileNameMan.isRelativeOfDataDir(mContext, rom));
	}

	@Test
	public void saveFileImportedAndMovedThroughTempDir() throws Exception {
		ShadowEnvironment.setIsExternalStorageLegacy(true);
		FileEx rom = FileEx.fromPath(mContext, write(new File(mExt, "roms/a.gb"), 1).getPath());
		File saved = new File(mExt, "Dormevex/GBC/save/a.sav");
		File temp = new File(FileNameMan.getTempSaveDir(mContext), "a.sav");
		FileNameMan.makeDirs(mContext);

		// A save beside the ROM is imported once; an existing save is never overwritten.
		write(new File(mExt, "roms/a.sav"), 7);
		// The first import copies roms/a.sav, holding 7, into the data folder's save folder.
		FileNameMan.importSaveFile(mContext, rom, EmuEngine.ROM_TYPE_GBC);
		assertEquals(7, read(saved));
		write(new File(mExt, "roms/a.sav"), 8);
		FileNameMan.importSaveFile(mContext, rom, EmuEngine.ROM_TYPE_GBC);
		// The second import finds a save already there and keeps the 7.
		assertEquals(7, read(saved));

		FileNameMan.copySaveFileToTempSaveDir(mContext, rom, EmuEngine.ROM_TYPE_GBC);
		// The temp copy holds the stored save's byte.
		assertEquals(7, read(temp));
		write(temp, 9);
		write(new File(temp.getParentFile(), "a.rtc"), 5);
		// Copying back moves both a.sav and the a.rtc beside it into the save folder.
		FileNameMan.copySaveFileFromTempSaveDir(mContext, rom, EmuEngine.ROM_TYPE_GBC);
		assertEquals(9, read(saved));
		assertEquals(5, read(new File(mExt, "Dormevex/GBC/save/a.rtc")));
		// An empty save is copied as an empty file, not taken for a failed copy.
		Files.write(temp.toPath(), new byte[0]);
		// A zero-length temp save still produces a zero-length a.sav.
		FileNameMan.copySaveFileFromTempSaveDir(mContext, rom, EmuEngine.ROM_TYPE_GBC);
		assertTrue(saved.exists());
		assertEquals(0, saved.length());
		FileNameMan.clearSaveFileFromTempSaveDir(mContext, rom);
		// Clearing removes both the .sav and the .rtc from the temp folder.
		assertFalse(temp.exists());
		assertFalse(new File(temp.getParentFile(), "a.rtc").exists());
	}

	@Test
	public void scopedPathsLieInGrantedTree() throws Exception {
		// Legacy storage is not set here, so the data folder is reached through the granted tree,
		// which needs the documents provider registered first.
		Documents.register();
		assertTrue(new File(mExt, "Dormevex").mkdir());
		// The grant must be taken before any FileNameMan path is asked for, so those paths resolve
		// inside the tree.
		DirGrantMan.takeDataDirPermission(mContext, DirGrantMan.getPreferredDataDirPath());
		FileEx rom = FileEx.fromPath(mContext, write(new File(mExt, "roms/a.gb"), 1).getPath());

		FileNameMan.makeDirs(mContext);
		// Folders made through the tree appear as real folders on external storage.
		assertTrue(new File(mExt, "Dormevex/GBC/save").isDirectory());
		FileEx sav = FileNameMan.getSaveFilePath(mContext, rom, EmuEngine.ROM_TYPE_GBC);
		assertEquals("primary:Dormevex/GBC/save/a.sav", sav.getPath());
		// The raw path starts with the stored tree path, while getPath gives the volume:relative
		// form.
		assertTrue(sav.getRawPath().startsWith(DirGrantMan.loadDataDirPath(mContext)));

		write(new File(FileNameMan.getTempSaveDir(mContext), "a.sav"), 3);
		FileNameMan.copySaveFileFromTempSaveDir(mContext, rom, EmuEngine.ROM_TYPE_GBC);
		// The byte copied from the temp folder reaches the real file under the granted folder.
		assertArrayEquals(new byte[] { 3 }, Files.readAllBytes(new File(mExt, "Dormevex/GBC/save/a.sav").toPath()));
	}
}
