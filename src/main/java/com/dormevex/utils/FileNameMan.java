package com.dormevex.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.grant.DirGrantMan;

import java.io.File;
import java.util.ArrayList;

/**
 * Storage layout. The data folder "Dormevex" is a plain folder under external storage on legacy
 * storage and the granted document tree otherwise. Below it, per ROM type name:
 * save/ROM.sav and .rtc, state/ROM.st0 .. .st9 (+ .png), the auto state ROM.sta (+ .png) and its
 * backups, cheat/ROM.cht and rom/ (embedded ROMs); screenshot/ at the top. The engine's temporary
 * save folder and the undo state live in the app's files folder.
 */
public class FileNameMan
{
	private static final String DATADIR_NAME = "Dormevex";
	private static final String DIR_SAVE = "save";
	private static final String DIR_STATE = "state";
	private static final String DIR_CHEAT = "cheat";
	private static final String DIR_ROM = "rom";
	private static final String DIR_SCREENSHOT = "screenshot";
	private static final String DIR_TEMPSAVE = "tmpsave";
	private static final String DIR_UNDO = "undo";

	private static final String EXT_SAVE = ".sav";
	private static final String EXT_RTC = ".rtc";
	private static final String EXT_STATE = ".st";
	private static final String EXT_AUTOSTATE = ".sta";
	private static final String EXT_UNDOSTATE = ".stu";
	private static final String EXT_BITMAP = ".png";
	private static final String EXT_PREV = ".bak";
	private static final String EXT_CHEAT = ".cht";

	/**
	 * The data folder: legacy storage gives the plain folder, scoped storage the granted tree
	 * (the preferred tree while none is granted).
	 */
	private static FileEx getDataDir(Context ctx)
	{
		if (DirGrantMan.isExternalStorageLegacy())
		{
			File dir = new File(Environment.getExternalStorageDirectory(), DATADIR_NAME);
			return FileEx.fromPath(ctx, dir.getPath());
		}
		String path = DirGrantMan.loadDataDirPath(ctx);
		if (path == null)
		{
			path = DirGrantMan.getPreferredDataDirPath().toString();
		}
		return FileEx.fromPath(ctx, path);
	}

	/**
	 * The ROM's file name without its extension ("a.gb" gives "a").
	 */
	private static String getRomName(FileEx rom)
	{
		String name = rom.getName();
		int pos = name.lastIndexOf('.');
		return (pos > 0) ? name.substring(0, pos) : name;
	}

	private static FileEx getChild(Context ctx, FileEx dir, String path)
	{
		return FileEx.fromUriWithChildPath(ctx, dir.getUri(), path);
	}

	private static FileEx getTypeFile(Context ctx, int type, String dir, String name)
	{
		String path = EmuEngine.getTypeName(type) + "/" + dir;
		if (name != null)
		{
			path += "/" + name;
		}
		return getChild(ctx, getDataDir(ctx), path);
	}

	private static void mkdir(FileEx dir)
	{
		if (!dir.exists())
		{
			dir.createDirectory();
		}
	}

	/**
	 * Creates the data folder tree (per supported type: save, state, cheat, rom) and the app's
	 * own working folders.
	 */
	public static void makeDirs(Context ctx)
	{
		new File(getTempSaveDir(ctx)).mkdirs();
		new File(ctx.getFilesDir(), DIR_UNDO).mkdirs();

		FileEx dataDir = getDataDir(ctx);
		if (DirGrantMan.isExternalStorageLegacy())
		{
			new File(dataDir.getPath()).mkdirs();
		}
		if (!dataDir.exists())
		{
			return;
		}
		for (int type : EmuEngine.ROM_TYPES)
		{
			if (!EmuEngine.isSupportedRomType(type))
			{
				continue;
			}
			String typeName = EmuEngine.getTypeName(type);
			mkdir(getChild(ctx, dataDir, typeName));
			mkdir(getChild(ctx, dataDir, typeName + "/" + DIR_SAVE));
			mkdir(getChild(ctx, dataDir, typeName + "/" + DIR_STATE));
			mkdir(getChild(ctx, dataDir, typeName + "/" + DIR_CHEAT));
			mkdir(getChild(ctx, dataDir, typeName + "/" + DIR_ROM));
		}
	}

	/**
	 * The embedded ROM folders (rom/ of each supported type).
	 */
	public static ArrayList<FileEx> getEmbeddedRomDirs(Context ctx)
	{
		ArrayList<FileEx> list = new ArrayList<FileEx>();
		for (int type : EmuEngine.ROM_TYPES)
		{
			if (EmuEngine.isSupportedRomType(type))
			{
				list.add(getTypeFile(ctx, type, DIR_ROM, null));
			}
		}
		return list;
	}

	/**
	 * True when dir is the data folder or lies within it.
	 */
	public static boolean isRelativeOfDataDir(Context ctx, FileEx dir)
	{
		if (dir == null)
		{
			return false;
		}
		String dataPath = getDataDir(ctx).getPath();
		String path = dir.getPath();
		if (dataPath == null || path == null)
		{
			return false;
		}
		return path.equals(dataPath) || path.startsWith(dataPath + "/");
	}

	public static FileEx getSaveFilePath(Context ctx, FileEx rom, int type)
	{
		return getTypeFile(ctx, type, DIR_SAVE, getRomName(rom) + EXT_SAVE);
	}

	public static FileEx getRtcFilePath(Context ctx, FileEx rom, int type)
	{
		return getTypeFile(ctx, type, DIR_SAVE, getRomName(rom) + EXT_RTC);
	}

	public static FileEx getCheatFilePath(Context ctx, FileEx rom, int type)
	{
		return getTypeFile(ctx, type, DIR_CHEAT, getRomName(rom) + EXT_CHEAT);
	}

	public static FileEx getSaveStateFile(Context ctx, FileEx rom, int type, int slot)
	{
		return getTypeFile(ctx, type, DIR_STATE, getRomName(rom) + EXT_STATE + slot);
	}

	public static FileEx getSaveStateBitmapFile(Context ctx, FileEx rom, int type, int slot)
	{
		return getTypeFile(ctx, type, DIR_STATE,
			getRomName(rom) + EXT_STATE + slot + EXT_BITMAP);
	}

	public static FileEx getAutoSaveStateFile(Context ctx, FileEx rom, int type)
	{
		return getTypeFile(ctx, type, DIR_STATE, getRomName(rom) + EXT_AUTOSTATE);
	}

	public static FileEx getAutoSaveBitmapFile(Context ctx, FileEx rom, int type)
	{
		return getTypeFile(ctx, type, DIR_STATE, getRomName(rom) + EXT_AUTOSTATE + EXT_BITMAP);
	}

	public static FileEx getPrevAutoSaveStateFile(Context ctx, FileEx rom, int type)
	{
		return getTypeFile(ctx, type, DIR_STATE, getRomName(rom) + EXT_AUTOSTATE + EXT_PREV);
	}

	private static FileEx getPrevAutoSaveBitmapFile(Context ctx, FileEx rom, int type)
	{
		return getTypeFile(ctx, type, DIR_STATE,
			getRomName(rom) + EXT_AUTOSTATE + EXT_BITMAP + EXT_PREV);
	}

	/**
	 * The auto state and its picture; entry i matches entry i of getPrevAutoSaveStateFileList.
	 */
	public static ArrayList<FileEx> getAutoSaveStateFileList(Context ctx, FileEx rom, int type)
	{
		ArrayList<FileEx> list = new ArrayList<FileEx>();
		list.add(getAutoSaveStateFile(ctx, rom, type));
		list.add(getAutoSaveBitmapFile(ctx, rom, type));
		return list;
	}

	public static ArrayList<FileEx> getPrevAutoSaveStateFileList(Context ctx, FileEx rom, int type)
	{
		ArrayList<FileEx> list = new ArrayList<FileEx>();
		list.add(getPrevAutoSaveStateFile(ctx, rom, type));
		list.add(getPrevAutoSaveBitmapFile(ctx, rom, type));
		return list;
	}

	public static FileEx getUndoSaveStateFile(Context ctx, FileEx rom)
	{
		File file = new File(new File(ctx.getFilesDir(), DIR_UNDO), getRomName(rom) + EXT_UNDOSTATE);
		return FileEx.fromPath(ctx, file.getPath());
	}

	public static FileEx getUndoSaveStateBitmapFile(Context ctx, FileEx rom)
	{
		File file = new File(new File(ctx.getFilesDir(), DIR_UNDO),
			getRomName(rom) + EXT_UNDOSTATE + EXT_BITMAP);
		return FileEx.fromPath(ctx, file.getPath());
	}

	/**
	 * Every file kept per ROM in the data folder, in a fixed order, so the lists of two ROMs of one
	 * type match entry by entry.
	 */
	public static ArrayList<FileEx> createSaveFileList(Context ctx, FileEx rom, int type)
	{
		ArrayList<FileEx> list = new ArrayList<FileEx>();
		list.add(getSaveFilePath(ctx, rom, type));
		list.add(getRtcFilePath(ctx, rom, type));
		for (int i = 0; i < 10; i++)
		{
			list.add(getSaveStateFile(ctx, rom, type, i));
			list.add(getSaveStateBitmapFile(ctx, rom, type, i));
		}
		list.addAll(getAutoSaveStateFileList(ctx, rom, type));
		list.addAll(getPrevAutoSaveStateFileList(ctx, rom, type));
		list.add(getCheatFilePath(ctx, rom, type));
		return list;
	}

	public static FileEx getScreenShotDir(Context ctx)
	{
		return getChild(ctx, getDataDir(ctx), DIR_SCREENSHOT);
	}

	public static boolean createScreenShotDir(Context ctx)
	{
		FileEx dir = getScreenShotDir(ctx);
		if (!dir.exists())
		{
			dir.createDirectory();
		}
		return dir.exists();
	}

	/**
	 * The plain folder handed to the engine as its save folder.
	 */
	public static String getTempSaveDir(Context ctx)
	{
		return new File(ctx.getFilesDir(), DIR_TEMPSAVE).getPath();
	}

	private static FileEx getTempSaveFile(Context ctx, FileEx rom, String ext)
	{
		File dir = new File(getTempSaveDir(ctx));
		dir.mkdirs();
		return FileEx.fromPath(ctx, new File(dir, getRomName(rom) + ext).getPath());
	}

	/**
	 * Copies a ROM.sav lying beside the ROM into the save folder when the save folder has none.
	 */
	public static void importSaveFile(Context ctx, FileEx rom, int type)
	{
		try
		{
			FileEx dst = getSaveFilePath(ctx, rom, type);
			if (dst.exists())
			{
				return;
			}
			Uri parent = rom.getParentUri();
			if (parent == null)
			{
				return;
			}
			FileEx src = FileEx.fromUriWithChildPath(ctx, parent, getRomName(rom) + EXT_SAVE);
			if (src.exists())
			{
				FileEx.copyFile(src, dst);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Copies the ROM's .sav and .rtc from the save folder into the temporary save folder; a file
	 * missing in the save folder is removed from the temporary one.
	 */
	public static void copySaveFileToTempSaveDir(Context ctx, FileEx rom, int type)
	{
		copyOrClear(getSaveFilePath(ctx, rom, type), getTempSaveFile(ctx, rom, EXT_SAVE));
		copyOrClear(getRtcFilePath(ctx, rom, type), getTempSaveFile(ctx, rom, EXT_RTC));
	}

	/**
	 * Copies the ROM's .sav and .rtc written by the engine back into the save folder.
	 */
	public static void copySaveFileFromTempSaveDir(Context ctx, FileEx rom, int type)
	{
		FileEx src = getTempSaveFile(ctx, rom, EXT_SAVE);
		if (src.exists())
		{
			FileEx.copyFile(src, getSaveFilePath(ctx, rom, type));
		}
		src = getTempSaveFile(ctx, rom, EXT_RTC);
		if (src.exists())
		{
			FileEx.copyFile(src, getRtcFilePath(ctx, rom, type));
		}
	}

	public static void clearSaveFileFromTempSaveDir(Context ctx, FileEx rom)
	{
		getTempSaveFile(ctx, rom, EXT_SAVE).delete();
		getTempSaveFile(ctx, rom, EXT_RTC).delete();
	}

	private static void copyOrClear(FileEx src, FileEx dst)
	{
		if (src.exists())
		{
			FileEx.copyFile(src, dst);
		}
		else if (dst.exists())
		{
			dst.delete();
		}
	}
}
