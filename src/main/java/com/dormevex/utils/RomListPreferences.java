package com.dormevex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.grant.DirGrantMan;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stored ROM lists: one list per ROM type (filled by the scan), favorites and history (newest
 * first). Each list maps a file to its ROM type and keeps the stored order.
 */
public class RomListPreferences
{
	private static final String PREF_NAME = "RomListPreferences";
	private static final String KEY_ROMLIST = "RomList_";
	private static final String KEY_FAVORITES = "Favorites";
	private static final String KEY_HISTORY = "History";

	private static SharedPreferences getPrefs(Context ctx)
	{
		return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	private static String getRomListKey(int romType)
	{
		return KEY_ROMLIST + EmuEngine.getTypeName(romType);
	}

	/**
	 * A list is stored as a JSON array of [raw path, type] pairs.
	 */
	private static Map<FileEx, Integer> load(Context ctx, String key)
	{
		Map<FileEx, Integer> map = new LinkedHashMap<FileEx, Integer>();
		String s = getPrefs(ctx).getString(key, null);
		if (s == null)
		{
			return map;
		}
		try
		{
			JSONArray array = new JSONArray(s);
			for (int i = 0; i < array.length(); i++)
			{
				JSONArray entry = array.getJSONArray(i);
				map.put(FileEx.fromPath(ctx, entry.getString(0)), entry.getInt(1));
			}
		}
		catch (JSONException e)
		{
		}
		return map;
	}

	private static void save(Context ctx, String key, Map<FileEx, Integer> map)
	{
		JSONArray array = new JSONArray();
		for (Map.Entry<FileEx, Integer> entry : map.entrySet())
		{
			JSONArray pair = new JSONArray();
			pair.put(entry.getKey().getRawPath());
			pair.put(entry.getValue().intValue());
			array.put(pair);
		}
		getPrefs(ctx).edit().putString(key, array.toString()).commit();
	}

	/**
	 * Removes the entries whose raw path equals the file's; true if any was removed.
	 */
	private static boolean remove(Map<FileEx, Integer> map, FileEx file)
	{
		String path = file.getRawPath();
		boolean removed = false;
		for (FileEx key : new ArrayList<FileEx>(map.keySet()))
		{
			if (key.getRawPath().equals(path))
			{
				map.remove(key);
				removed = true;
			}
		}
		return removed;
	}

	/**
	 * Replaces oldFile by newFile in place, keeping the order; true if it was there.
	 */
	private static boolean replace(Context ctx, String key, FileEx oldFile, FileEx newFile)
	{
		Map<FileEx, Integer> map = load(ctx, key);
		Map<FileEx, Integer> result = new LinkedHashMap<FileEx, Integer>();
		String oldPath = oldFile.getRawPath();
		boolean found = false;
		for (Map.Entry<FileEx, Integer> entry : map.entrySet())
		{
			if (entry.getKey().getRawPath().equals(oldPath))
			{
				result.put(newFile, entry.getValue());
				found = true;
			}
			else
			{
				result.put(entry.getKey(), entry.getValue());
			}
		}
		if (found)
		{
			save(ctx, key, result);
		}
		return found;
	}

	public static Map<FileEx, Integer> loadRomList(Context ctx, int romType)
	{
		return load(ctx, getRomListKey(romType));
	}

	public static void saveRomList(Context ctx, int romType, Map<FileEx, Integer> list)
	{
		save(ctx, getRomListKey(romType), list);
	}

	public static Map<FileEx, Integer> loadFavoritesList(Context ctx)
	{
		return load(ctx, KEY_FAVORITES);
	}

	public static Map<FileEx, Integer> loadHistoryList(Context ctx)
	{
		return load(ctx, KEY_HISTORY);
	}

	public static boolean isFavorites(Context ctx, FileEx file)
	{
		String path = file.getRawPath();
		for (FileEx key : loadFavoritesList(ctx).keySet())
		{
			if (key.getRawPath().equals(path))
			{
				return true;
			}
		}
		return false;
	}

	public static void addToFavorites(Context ctx, FileEx file, int romType)
	{
		Map<FileEx, Integer> map = loadFavoritesList(ctx);
		remove(map, file);
		map.put(file, romType);
		save(ctx, KEY_FAVORITES, map);
	}

	public static void removeFromFavorites(Context ctx, FileEx file)
	{
		Map<FileEx, Integer> map = loadFavoritesList(ctx);
		if (remove(map, file))
		{
			save(ctx, KEY_FAVORITES, map);
		}
	}

	/**
	 * Puts the file at the head of the history.
	 */
	public static void addToHistory(Context ctx, FileEx file, int romType)
	{
		Map<FileEx, Integer> map = loadHistoryList(ctx);
		remove(map, file);
		Map<FileEx, Integer> result = new LinkedHashMap<FileEx, Integer>();
		result.put(file, romType);
		result.putAll(map);
		save(ctx, KEY_HISTORY, result);
	}

	/**
	 * Removes the file from its type's ROM list, the favorites and the history.
	 */
	public static void deletePath(Context ctx, int romType, FileEx file)
	{
		Map<FileEx, Integer> map = loadRomList(ctx, romType);
		if (remove(map, file))
		{
			saveRomList(ctx, romType, map);
		}
		removeFromFavorites(ctx, file);
		map = loadHistoryList(ctx);
		if (remove(map, file))
		{
			save(ctx, KEY_HISTORY, map);
		}
	}

	/**
	 * Points every stored entry of oldFile at newFile (after a rename).
	 */
	public static void replacePath(Context ctx, int romType, FileEx oldFile, FileEx newFile)
	{
		replace(ctx, getRomListKey(romType), oldFile, newFile);
		replace(ctx, KEY_FAVORITES, oldFile, newFile);
		replace(ctx, KEY_HISTORY, oldFile, newFile);
	}

	/**
	 * Releases the tree grants that neither a stored path nor the ROM root uses any more.
	 */
	public static void cleanupUriPermission(Context ctx, FileEx romRoot)
	{
		List<String> ids = new ArrayList<String>();
		List<FileEx> files = new ArrayList<FileEx>();
		for (int type : EmuEngine.ROM_TYPES)
		{
			files.addAll(loadRomList(ctx, type).keySet());
		}
		files.addAll(loadFavoritesList(ctx).keySet());
		files.addAll(loadHistoryList(ctx).keySet());
		if (romRoot != null)
		{
			files.add(romRoot);
		}
		for (FileEx file : files)
		{
			String id = FileEx.getTreeDocumentId(file);
			if (id != null && !ids.contains(id))
			{
				ids.add(id);
			}
		}
		DirGrantMan.cleanupUriPermission(ctx, ids);
	}
}
