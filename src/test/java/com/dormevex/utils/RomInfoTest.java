package com.dormevex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.widget.SectionIndexer;

import com.dormevex.fileutils.FileEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stored lists (RomListPreferences) and the list model (RomInfo): search, sort, sections. */
@RunWith(RobolectricTestRunner.class)
public class RomInfoTest {
	private final Context mContext = RuntimeEnvironment.getApplication();

	private FileEx rom(String name) {
		return FileEx.fromPath(mContext, new File(Environment.getExternalStorageDirectory(), name).getPath());
	}

	private static ArrayList<String> names(Map<FileEx, Integer> map) {
		ArrayList<String> list = new ArrayList<>();
		for (FileEx f : map.keySet()) list.add(f.getName());
		return list;
	}

	private static String names(RomInfo info) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < info.getItemCount(); i++) s.append(info.getItem(i).name).append(' ');
		return s.toString().trim();
	}

	@Test
	public void listsKeepOrderAndFollowRenameAndDelete() {
		RomListPreferences.addToHistory(mContext, rom("a.gb"), 4);
		RomListPreferences.addToHistory(mContext, rom("b.nes"), 1);
		RomListPreferences.addToHistory(mContext, rom("a.gb"), 4);
		// Newest first, each path once (a new FileEx of the same path is the same entry).
		assertEquals("[a.gb, b.nes]", names(RomListPreferences.loadHistoryList(mContext)).toString());

		RomListPreferences.addToFavorites(mContext, rom("a.gb"), 4);
		assertTrue(RomListPreferences.isFavorites(mContext, rom("a.gb")));
		Map<FileEx, Integer> list = new LinkedHashMap<>();
		list.put(rom("a.gb"), 4);
		list.put(rom("c.gb"), 4);
		RomListPreferences.saveRomList(mContext, 4, list);

		RomListPreferences.replacePath(mContext, 4, rom("a.gb"), rom("z.gb"));
		assertEquals("[z.gb, c.gb]", names(RomListPreferences.loadRomList(mContext, 4)).toString());
		assertEquals("[z.gb, b.nes]", names(RomListPreferences.loadHistoryList(mContext)).toString());
		assertTrue(RomListPreferences.isFavorites(mContext, rom("z.gb")));
		assertEquals(Integer.valueOf(4), RomListPreferences.loadFavoritesList(mContext).values().iterator().next());

		RomListPreferences.deletePath(mContext, 4, rom("z.gb"));
		assertEquals("[c.gb]", names(RomListPreferences.loadRomList(mContext, 4)).toString());
		assertEquals("[b.nes]", names(RomListPreferences.loadHistoryList(mContext)).toString());
		assertFalse(RomListPreferences.isFavorites(mContext, rom("z.gb")));
		assertTrue(RomListPreferences.loadRomList(mContext, 1).isEmpty());
	}

	@Test
	public void searchSortAndSectionIndex() throws Exception {
		ShadowEnvironment.setIsExternalStorageLegacy(true);
		Map<FileEx, Integer> gbc = new LinkedHashMap<>();
		gbc.put(rom("x/beta.gb"), 4);
		gbc.put(rom("y/Alpha.gb"), 4);
		gbc.put(rom("x/apple.gb"), 4);
		RomListPreferences.saveRomList(mContext, 4, gbc);
		Map<FileEx, Integer> nes = new LinkedHashMap<>();
		nes.put(rom("y/car.nes"), 1);
		RomListPreferences.saveRomList(mContext, 1, nes);

		RomInfo info = new RomInfo();
		info.createItemList(mContext, 0x0F);
		info.sortItems(0, false);
		assertEquals("Alpha apple beta car", names(info));
		SectionIndexer indexer = info.getIndexer();
		assertArrayEquals(new Object[] { "A", "B", "C" }, indexer.getSections());
		assertEquals(2, indexer.getPositionForSection(1));
		assertEquals(0, indexer.getSectionForPosition(1));
		assertEquals(2, indexer.getSectionForPosition(3));

		info.sortItems(0, true);
		assertEquals("car beta apple Alpha", names(info));
		info.sortItems(1, false);
		assertEquals("car Alpha apple beta", names(info));
		info.sortItems(2, false);
		assertEquals("apple beta Alpha car", names(info));

		// Last played: newest auto state first, never played last.
		File state = new File(Environment.getExternalStorageDirectory(), "Dormevex/GBC/state");
		state.mkdirs();
		File old = new File(state, "beta.sta");
		File recent = new File(state, "apple.sta");
		assertTrue(old.createNewFile() && recent.createNewFile());
		old.setLastModified(1000000000000L);
		recent.setLastModified(1500000000000L);
		info.createItemList(mContext, 0x0F);
		info.sortItems(3, false);
		assertEquals("apple beta Alpha car", names(info));
		assertEquals(0, info.getItem(2).lastPlayed);

		// Search ignores case and filters the sections too; an empty word shows all again.
		info.setSearchWord("AP");
		assertEquals("apple", names(info));
		assertArrayEquals(new Object[] { "A" }, info.getIndexer().getSections());
		assertEquals(-1, info.findItem(rom("x/beta.gb").getRawPath()));
		info.setSearchWord("");
		assertEquals(4, info.getItemCount());

		info.createItemList(mContext, 1);
		assertEquals("car", names(info));
	}
}
