/*
 * Builds the display strings of the ROM list from the engine's type names, the fields of a ROM
 * item and string resources. The help text joins the names of the supported types, and the
 * information text fills an item's extra data on first use before combining its name, folder,
 * type, size and last-played text. formatLastPlayed reads resources through the context given to
 * the constructor, while the other methods use the context passed to each call.
 */
package com.dormevex.utils;

import android.content.Context;

import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Texts of the ROM list: help, ROM information, last played, type name and file size.
 */
public class TextFormatter
{
	private Context mContext;

	public TextFormatter(Context context)
	{
		mContext = context;
	}

	public String getHelpText(Context ctx)
	{
		StringBuilder types = new StringBuilder();
		for (int type : EmuEngine.ROM_TYPES)
		{
			if (EmuEngine.isSupportedRomType(type))
			{
				// Types are joined with ", " in ROM_TYPES order, so none is put before the first;
				// if no type is supported, the help gets an empty list.
				if (types.length() > 0)
				{
					types.append(", ");
				}
				types.append(getRomTypeString(ctx, type));
			}
		}
		return ctx.getString(R.string.format_romlist_help, types.toString());
	}

	public String getInformationText(Context ctx, RomInfo.Item item)
	{
		// fillSubInfo runs only while the item reports it unfilled, so later calls reuse the
		// filled fields.
		if (!item.isSubInfoFilled())
		{
			item.fillSubInfo(ctx);
		}
		return ctx.getString(R.string.format_romlist_rom_info,
			item.name, item.nameExt, item.dir,
			getRomTypeString(ctx, item.romType),
			formatFileSize(item.size),
			formatLastPlayed(item.lastPlayedDay, item.lastPlayed));
	}

	/**
	 * "Not played yet" for 0, then today, yesterday, "n days ago" within a week, else the date.
	 */
	public String formatLastPlayed(int lastPlayedDay, long lastPlayed)
	{
		if (lastPlayed == 0)
		{
			return mContext.getString(R.string.text_romlist_not_played);
		}
		// The checks run in order: a lastPlayed of 0 wins over any day count, and any day count of
		// 0 or below reads as today.
		if (lastPlayedDay <= 0)
		{
			return mContext.getString(R.string.text_romlist_today);
		}
		if (lastPlayedDay == 1)
		{
			return mContext.getString(R.string.text_romlist_yesterday);
		}
		// A count of 6 gives the "days ago" text with 6; 7 and above fall through to the medium
		// date of the lastPlayed timestamp.
		if (lastPlayedDay < 7)
		{
			return mContext.getString(R.string.format_romlist_days_ago, lastPlayedDay);
		}
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(lastPlayed));
	}

	public String getRomTypeString(Context ctx, int romType)
	{
		String name = EmuEngine.getTypeName(romType);
		// A type the engine has no name for gives an empty string, never null.
		return (name == null) ? "" : name;
	}

	public String formatFileSize(long size)
	{
		// Units are binary: 1536 gives "1.5 KB" and 1048576 gives "1.0 MB"; Locale.ROOT keeps the
		// decimal point a dot in every locale.
		if (size < 1024)
		{
			return size + " B";
		}
		if (size < 1024 * 1024)
		{
			return String.format(Locale.ROOT, "%.1f KB", size / 1024.0);
		}
		return String.format(Locale.ROOT, "%.1f MB", size / (1024.0 * 1024.0));
	}
}
