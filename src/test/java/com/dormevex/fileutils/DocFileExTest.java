/*
 * Checks DocFileEx through FileEx on a granted document tree. Each test registers the documents
 * provider, creates the Dormevex folder on external storage, takes the grant as the app does, and
 * then works through FileEx handles built from the tree URI plus child names. Results are checked
 * both through FileEx and through plain java.io files under the same folder, which shows that
 * writes reach the real storage. Paths of document files come back in volume:relative form.
 */
package com.dormevex.fileutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.dormevex.grant.DirGrantMan;
import com.dormevex.testsupport.Documents;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Scoped storage: the data folder granted as a document tree, used through DocFileEx over the
 * system documents provider.
 */
@RunWith(RobolectricTestRunner.class)
public class DocFileExTest {
	private Context mContext;
	private File mDataDir;

	@Before
	public void setUp() {
		Documents.register();
		mContext = RuntimeEnvironment.getApplication();
		mDataDir = new File(Environment.getExternalStorageDirectory(), "Dormevex");
		// mkdir returns false if the folder already exists, which fails the setup.
		assertTrue(mDataDir.mkdir());
	}

	/** The picker's answer taken as the app takes it; the data folder is then the granted tree. */
	private FileEx grantDataDir() {
		// The grant is taken for the preferred path; loadDataDirPath then returns what
		// FileEx.fromPath turns into the tree root.
		DirGrantMan.takeDataDirPermission(mContext, DirGrantMan.getPreferredDataDirPath());
		assertTrue(DirGrantMan.isGrantedAccessDataDir(mContext));
		return FileEx.fromPath(mContext, DirGrantMan.loadDataDirPath(mContext));
	}

	private static void write(FileEx file, byte[] data) throws Exception {
		// The auto-close stream closes the descriptor together with itself, so the write is
		// complete when the block ends.
		try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(file.openFileDescriptor("w"))) {
			out.write(data);
		}
	}

	private static byte[] read(FileEx file) throws Exception {
		try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(file.openFileDescriptor("r"))) {
			return in.readAllBytes();
		}
	}

	@Test
	public void createListWriteReadRenameDeleteInGrantedTree() throws Exception {
		FileEx root = grantDataDir();
		assertTrue(root.isDirectory());

		// fromUriWithChildPath may name a child that does not exist yet; createDirectory then
		// makes it.
		FileEx dir = FileEx.fromUriWithChildPath(mContext, root.getUri(), "GBC");
		assertTrue(dir.createDirectory());
		FileEx sav = FileEx.fromUriWithChildPath(mContext, dir.getUri(), "game.sav");
		// Opening with "w" creates the missing file before writing.
		write(sav, new byte[] { 1, 2, 3 });
		assertEquals("primary:Dormevex/GBC/game.sav", sav.getPath());
		assertArrayEquals(new byte[] { 1, 2, 3 }, read(sav));
		// The same three bytes are readable through java.io at the real location under the data
		// folder.
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(mDataDir, "GBC/game.sav").toPath()));
		assertEquals(3, sav.length());
		assertFalse(sav.isDirectory());

		// The root lists only GBC, because game.sav lies inside it.
		FileEx[] children = root.listFiles();
		assertEquals(1, children.length);
		assertEquals("GBC", children[0].getName());
		assertTrue(children[0].isDirectory());
		assertEquals("game.sav", dir.listFiles()[0].getName());

		// renameTo updates the handle itself, so the following getName and read use the new name.
		assertTrue(sav.renameTo("other.sav"));
		assertEquals("other.sav", sav.getName());
		assertArrayEquals(new byte[] { 1, 2, 3 }, read(sav));

		// Deleting the folder also removes other.sav inside it, and the real folder disappears
		// from storage.
		assertTrue(dir.delete());
		assertFalse(dir.exists());
		assertFalse(new File(mDataDir, "GBC").exists());
	}

	@Test
	public void takenNamesAreNotOverwritten() throws Exception {
		FileEx root = grantDataDir();
		FileEx a = FileEx.fromUriWithChildPath(mContext, root.getUri(), "a.sav");
		FileEx b = FileEx.fromUriWithChildPath(mContext, root.getUri(), "b.sav");
		write(a, new byte[] { 1 });
		write(b, new byte[] { 2 });

		// renaming onto a sibling's name fails and leaves both files as they were
		assertFalse(a.renameTo("b.sav"));
		// A failed rename leaves the handle's name unchanged as well as both files' contents.
		assertEquals("a.sav", a.getName());
		assertArrayEquals(new byte[] { 1 }, read(a));
		assertArrayEquals(new byte[] { 2 }, read(b));
		// creating an existing file fails; listing a missing folder gives no children, not null
		assertFalse(a.createFile());
		// A folder that does not exist lists as an empty array.
		assertEquals(0, FileEx.fromUriWithChildPath(mContext, root.getUri(), "none").listFiles().length);
	}
}
