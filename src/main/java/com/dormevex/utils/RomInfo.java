package com.dormevex.utils;

import android.content.Context;
import android.widget.SectionIndexer;

import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

/**
 * The ROM list model behind RomListFragment: the items of one content type, the search word that
 * filters them, their sort order (title_array_sort_type: 0 name, 1 type, 2 folder, 3 last played;
 * the history keeps its order, newest first) and the section index of the visible items.
 */
public class RomInfo
{
	public static class Item
	{
		public FileEx file;
		public int romType;
		/** File name without the extension. */
		public String name;
		/** File name with the extension. */
		public String nameExt;
		/** Folder part of the path, ending with '/'. */
		public String dir;
		public long size;
		/** Time of the auto state file; 0 means never played. */
		public long lastPlayed;
		/** Days from the last play to today; 0 is today. */
		public int lastPlayedDay;
		private boolean mSubInfoFilled = false;

		Item(FileEx file, int romType)
		{
			this.file = file;
			this.romType = romType;
			updateName();
		}

		private void updateName()
		{
			nameExt = file.getName();
			int pos = nameExt.lastIndexOf('.');
			name = (pos > 0) ? nameExt.substring(0, pos) : nameExt;
			dir = file.getParentDir();
		}

		public boolean isSubInfoFilled()
		{
			return mSubInfoFilled;
		}

		/**
		 * Reads the size and the last played time (files access; not for the UI thread of a long
		 * list).
		 */
		public void fillSubInfo(Context ctx)
		{
			size = file.length();
			lastPlayed = FileNameMan.getAutoSaveStateFile(ctx, file, romType).lastModified();
			lastPlayedDay = (lastPlayed == 0) ? 0 : getDaysFrom(lastPlayed);
			mSubInfoFilled = true;
		}

		/**
		 * Reads the names again from the file (after a rename) and the sub info.
		 */
		public void update(Context ctx)
		{
			updateName();
			fillSubInfo(ctx);
		}
	}

	private static int getDaysFrom(long time)
	{
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		Calendar now = Calendar.getInstance();
		int days = 0;
		// Counts whole calendar days between the two dates.
		while (then.get(Calendar.YEAR) < now.get(Calendar.YEAR)
			|| (then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
			&& then.get(Calendar.DAY_OF_YEAR) < now.get(Calendar.DAY_OF_YEAR)))
		{
			then.add(Calendar.DAY_OF_YEAR, 1);
			days++;
		}
		return days;
	}

	private Context mContext = null;
	private boolean mHistory = false;
	private ArrayList<Item> mAllItems = new ArrayList<Item>();
	private ArrayList<Item> mItems = new ArrayList<Item>();
	private String mSearchWord = "";
	private ArrayList<String> mSections = new ArrayList<String>();
	private ArrayList<Integer> mSectionPositions = new ArrayList<Integer>();

	private final SectionIndexer mIndexer = new SectionIndexer()
	{
		@Override
		public Object[] getSections()
		{
			return mSections.toArray();
		}

		@Override
		public int getPositionForSection(int section)
		{
			if (mSectionPositions.isEmpty())
			{
				return 0;
			}
			section = Math.max(0, Math.min(section, mSectionPositions.size() - 1));
			return mSectionPositions.get(section);
		}

		@Override
		public int getSectionForPosition(int position)
		{
			int section = 0;
			for (int i = 0; i < mSectionPositions.size(); i++)
			{
				if (mSectionPositions.get(i) <= position)
				{
					section = i;
				}
			}
			return section;
		}
	};

	public void clear()
	{
		mAllItems.clear();
		mItems.clear();
		buildSectionIndex();
	}

	private void start(Context ctx, boolean history)
	{
		mContext = ctx.getApplicationContext();
		mHistory = history;
		mAllItems.clear();
	}

	private void addItems(Map<FileEx, Integer> list, int typeMask)
	{
		for (Map.Entry<FileEx, Integer> entry : list.entrySet())
		{
			int type = entry.getValue();
			if ((type & typeMask) != 0 && EmuEngine.isSupportedRomType(type))
			{
				mAllItems.add(new Item(entry.getKey(), type));
			}
		}
		applySearchWord();
	}

	/**
	 * Items of the scanned ROM lists of every type in typeMask.
	 */
	public void createItemList(Context ctx, int typeMask)
	{
		start(ctx, false);
		for (int type : EmuEngine.ROM_TYPES)
		{
			if ((type & typeMask) != 0)
			{
				addItems(RomListPreferences.loadRomList(ctx, type), type);
			}
		}
		applySearchWord();
	}

	public void createFavoritesList(Context ctx)
	{
		start(ctx, false);
		addItems(RomListPreferences.loadFavoritesList(ctx), EmuEngine.ROM_MASK);
	}

	public void createHistoryList(Context ctx)
	{
		start(ctx, true);
		addItems(RomListPreferences.loadHistoryList(ctx), EmuEngine.ROM_MASK);
	}

	/**
	 * The item of a stored path (history first, then the type lists), or null.
	 */
	public static Item createRomInfoItem(Context ctx, String path)
	{
		if (path == null)
		{
			return null;
		}
		ArrayList<Map<FileEx, Integer>> lists = new ArrayList<Map<FileEx, Integer>>();
		lists.add(RomListPreferences.loadHistoryList(ctx));
		for (int type : EmuEngine.ROM_TYPES)
		{
			lists.add(RomListPreferences.loadRomList(ctx, type));
		}
		for (Map<FileEx, Integer> list : lists)
		{
			for (Map.Entry<FileEx, Integer> entry : list.entrySet())
			{
				if (entry.getKey().getRawPath().equals(path))
				{
					return new Item(entry.getKey(), entry.getValue());
				}
			}
		}
		return null;
	}

	public int getItemCount()
	{
		return mItems.size();
	}

	public Item getItem(int position)
	{
		if (position < 0 || position >= mItems.size())
		{
			return null;
		}
		return mItems.get(position);
	}

	public int findItem(Item item)
	{
		int pos = mItems.indexOf(item);
		if (pos != -1 || item == null)
		{
			return pos;
		}
		return findItem(item.file.getRawPath());
	}

	public int findItem(String path)
	{
		for (int i = 0; i < mItems.size(); i++)
		{
			if (mItems.get(i).file.getRawPath().equals(path))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Re-reads the item of the path (any item, also one the search hides); null if not listed.
	 */
	public Item updateItemFromPath(Context ctx, String path)
	{
		for (Item item : mAllItems)
		{
			if (item.file.getRawPath().equals(path))
			{
				item.update(ctx);
				return item;
			}
		}
		return null;
	}

	public void removeItem(Item item)
	{
		mAllItems.remove(item);
		mItems.remove(item);
	}

	/**
	 * Shows only the items whose name holds the word (case ignored); empty or null shows all.
	 */
	public void setSearchWord(String word)
	{
		mSearchWord = (word == null) ? "" : word;
		applySearchWord();
	}

	private void applySearchWord()
	{
		mItems.clear();
		String word = mSearchWord.toLowerCase(Locale.ROOT);
		for (Item item : mAllItems)
		{
			if (word.length() == 0 || item.name.toLowerCase(Locale.ROOT).contains(word))
			{
				mItems.add(item);
			}
		}
		buildSectionIndex();
	}

	private static String getSectionName(Item item)
	{
		if (item.name.length() == 0)
		{
			return "#";
		}
		char c = Character.toUpperCase(item.name.charAt(0));
		return Character.isLetterOrDigit(c) ? String.valueOf(c) : "#";
	}

	/**
	 * One section for each run of visible items starting with the same letter.
	 */
	public void buildSectionIndex()
	{
		mSections.clear();
		mSectionPositions.clear();
		String last = null;
		for (int i = 0; i < mItems.size(); i++)
		{
			String section = getSectionName(mItems.get(i));
			if (!section.equals(last))
			{
				mSections.add(section);
				mSectionPositions.add(i);
				last = section;
			}
		}
	}

	public SectionIndexer getIndexer()
	{
		return mIndexer;
	}

	private static int compareName(Item a, Item b)
	{
		int r = a.name.compareToIgnoreCase(b.name);
		return (r != 0) ? r : a.nameExt.compareToIgnoreCase(b.nameExt);
	}

	/**
	 * Sorts by name (0), type (1), folder (2) or last played, newest first (3); the others break
	 * ties by name. reverse turns the order round.
	 */
	public void sortItems(int sortType, final boolean reverse)
	{
		final int type = sortType;
		// The history keeps its own order, newest first.
		if (mHistory)
		{
			applySearchWord();
			return;
		}
		if (type == 3 && mContext != null)
		{
			for (Item item : mAllItems)
			{
				if (!item.isSubInfoFilled())
				{
					item.fillSubInfo(mContext);
				}
			}
		}
		Comparator<Item> comparator = new Comparator<Item>()
		{
			@Override
			public int compare(Item a, Item b)
			{
				int r = 0;
				switch (type)
				{
					case 1:
						r = Integer.compare(a.romType, b.romType);
						break;
					case 2:
						r = a.dir.compareToIgnoreCase(b.dir);
						break;
					case 3:
						r = Long.compare(b.lastPlayed, a.lastPlayed);
						break;
				}
				if (r == 0)
				{
					r = compareName(a, b);
				}
				return reverse ? -r : r;
			}
		};
		Collections.sort(mAllItems, comparator);
		applySearchWord();
	}
}
