package com.dormevex.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Walks the given folders and their subfolders for files the engine recognises. Posts 2 when it
 * enters a folder, 3 when it finds a ROM and 1 when it ends (also after a cancel).
 */
public class RomScanRunnable implements Runnable
{
	public volatile boolean mCancel = false;
	public volatile String mSearchPath = "";

	private Activity mActivity;
	private FileEx[] mDirs;
	private Handler mHandler;
	private final Map<Integer, Map<FileEx, Integer>> mRomLists =
		new LinkedHashMap<Integer, Map<FileEx, Integer>>();
	private final HashSet<String> mFoundPaths = new HashSet<String>();
	private volatile int mTotalCount = 0;

	public RomScanRunnable(Activity activity, FileEx[] dirs, Handler handler)
	{
		mActivity = activity;
		mDirs = dirs;
		mHandler = handler;
		for (int type : EmuEngine.ROM_TYPES)
		{
			mRomLists.put(type, new LinkedHashMap<FileEx, Integer>());
		}
	}

	@Override
	public void run()
	{
		try
		{
			for (FileEx dir : mDirs)
			{
				if (mCancel)
				{
					break;
				}
				if (dir != null && dir.exists())
				{
					scanDir(dir);
				}
			}
		}
		catch (Exception e)
		{
		}
		mHandler.sendEmptyMessage(1);
	}

	private void scanDir(FileEx dir)
	{
		mSearchPath = dir.getPath();
		mHandler.sendEmptyMessage(2);

		FileEx[] files = dir.listFiles();
		if (files == null)
		{
			return;
		}
		for (FileEx file : files)
		{
			if (mCancel)
			{
				return;
			}
			if (file.isSystem())
			{
				continue;
			}
			if (file.isDirectory())
			{
				scanDir(file);
				continue;
			}
			int type = EmuEngine.getROMType(mActivity, file);
			if (type == 0 || !EmuEngine.isSupportedRomType(type))
			{
				continue;
			}
			Map<FileEx, Integer> list = mRomLists.get(type);
			// A folder reached twice (a ROM folder holding the data folder) adds nothing twice.
			if (list == null || !mFoundPaths.add(file.getRawPath()))
			{
				continue;
			}
			list.put(file, type);
			mTotalCount++;
			mHandler.sendEmptyMessage(3);
		}
	}

	public int getTotalRomPathCount()
	{
		return mTotalCount;
	}

	/**
	 * Replaces the stored ROM list of every supported type with what this scan found.
	 */
	public void saveRomListPreferences(Context ctx)
	{
		for (Map.Entry<Integer, Map<FileEx, Integer>> entry : mRomLists.entrySet())
		{
			if (EmuEngine.isSupportedRomType(entry.getKey()))
			{
				RomListPreferences.saveRomList(ctx, entry.getKey(), entry.getValue());
			}
		}
	}
}
