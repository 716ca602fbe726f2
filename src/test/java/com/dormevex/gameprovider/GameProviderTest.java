/*
 * Sets up GameProvider under the package's ".gameprovider" authority, records three ROM files
 * through RomListPreferences as a type-4 ROM list, favorites and history, and reads them back as
 * another app would through the ContentResolver. The root lists one folder per ROM type in a fixed
 * order. A type folder merges its list, favorites and history without duplicates, and its files
 * open for reading only.
 */
package com.dormevex.gameprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;

import com.dormevex.fileutils.FileEx;
import com.dormevex.utils.RomListPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** Another app reads the listed ROMs as the provider's read-only document tree. */
@RunWith(RobolectricTestRunner.class)
public class GameProviderTest {
	@Test
	public void servesListedRomsReadOnly() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		String pkg = ctx.getPackageName();
		// setupContentProvider registers the provider under this authority, so the resolver calls
		// below reach it.
		GameProvider provider = Robolectric.setupContentProvider(GameProvider.class, pkg + ".gameprovider");
		File dir = new File(Environment.getExternalStorageDirectory(), "roms");
		dir.mkdirs();
		FileEx[] roms = new FileEx[3];
		String[] names = { "a.gb", "b.gb", "n.nes" };
		for (int i = 0; i < 3; i++) {
			// Each file holds two bytes, its index and then 9, so b.gb starts with 1 and is 2
			// bytes long.
			Files.write(new File(dir, names[i]).toPath(), new byte[] { (byte) i, 9 });
			roms[i] = FileEx.fromPath(ctx, new File(dir, names[i]).getPath());
		}
		Map<FileEx, Integer> list = new LinkedHashMap<>();
		list.put(roms[0], 4);
		// The type-4 list holds only a.gb; b.gb joins GBC through favorites, and n.nes is a
		// favorite of type 1.
		RomListPreferences.saveRomList(ctx, 4, list);
		RomListPreferences.addToFavorites(ctx, roms[1], 4);
		RomListPreferences.addToFavorites(ctx, roms[2], 1);
		RomListPreferences.addToHistory(ctx, roms[0], 4);
		// The history repeats a.gb and b.gb, which still appear only once in the folder.
		RomListPreferences.addToHistory(ctx, roms[1], 4);

		ContentResolver resolver = ctx.getContentResolver();
		Cursor root = resolver.query(Uri.parse("content://" + pkg + ".gameprovider/children"),
			new String[] { Document.COLUMN_DOCUMENT_ID }, null, null, null);
		ArrayList<String> dirs = new ArrayList<>();
		while (root.moveToNext()) dirs.add(root.getString(0));
		root.close();
		// The folders come in this fixed order, whatever order the ROMs were added in.
		assertEquals("[NES, SNES, GBC, GBA]", dirs.toString());

		// A type's files: its ROM list, then favorites and history not in it, each file once.
		FileEx[] files = FileEx.fromGameProviderPath(ctx, pkg, "GBC", null).listFiles();
		// GBC holds only a.gb and b.gb: a.gb from the list, b.gb from favorites, and n.nes, stored
		// under type 1, is not shown here.
		assertEquals(2, files.length);
		assertEquals("a.gb", files[0].getName());
		assertEquals("b.gb", files[1].getName());
		assertEquals(2, files[1].length());

		Uri one = files[1].getUri();
		try (FileInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(
				resolver.openFileDescriptor(one, "r"))) {
			// The first byte read is 1, the index written into b.gb.
			assertEquals(1, in.read());
		}
		assertEquals("application/octet-stream", resolver.getType(one));
		// A write open returns null instead of a descriptor.
		assertNull(provider.openFile(one, "w"));
		// b.gb asked for under NES, a folder it is not listed in, has no type.
		assertNull(resolver.getType(Uri.parse("content://" + pkg + ".gameprovider/NES/" + Uri.encode(roms[1].getPath()))));
	}
}
