/*
 * Exercises EmuEngine's static API on a synthetic Game Boy image: type detection, opening a ROM
 * with a save folder, running frames into a direct pixel buffer and a sound array, state save and
 * load, save RAM flushing, replacing one ROM with another, and the frame limit that ends in the
 * licence error. The engine keeps a single open ROM as global state, so the steps inside the test
 * depend on their order and tearDown closes the ROM after each test. Descriptor counts read from
 * /proc/self/fd check that files are released when a ROM is refused or replaced.
 */
package com.dormevex.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dormevex.fileutils.FileEx;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class EmuEngineTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context ctx = RuntimeEnvironment.getApplication();

	@After
	public void tearDown()
	{
		EmuEngine.closeROM(ctx);
	}

	private FileEx file(String name, byte[] data) throws Exception
	{
		// Files live in the JUnit temporary folder, which is removed after each test.
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), data);
		return FileEx.fromPath(ctx, f.getPath());
	}

	/** Descriptors this process holds on the file. */
	private static long descriptors(FileEx file) throws Exception
	{
		// toRealPath resolves links so it compares equal to the descriptor link targets; the file
		// must exist, because toRealPath fails on a missing path.
		Path target = Paths.get(file.getPath()).toRealPath();
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd")))
		{
			return fds.filter(fd -> {
				try
				{
					// Each entry under /proc/self/fd is a symbolic link to the open file; entries
					// that cannot be read, including ones closed while listing, count as no match.
					return Files.readSymbolicLink(fd).equals(target);
				}
				catch (IOException e)
				{
					return false;
				}
			}).count();
		}
	}

	private byte[] frame(int pad, ByteBuffer tex)
	{
		// Resetting before each frame starts every frame from the same state, so two pictures
		// taken with the same pad can be compared byte for byte.
		EmuEngine.reset();
		assertEquals(EmuEngine.EMU_FRAME_UPDATE_GRAPHIC, EmuEngine.doFrameDirect2(pad, tex, null, 0));
		byte[] pixels = new byte[tex.capacity()];
		// Rewinding lets get copy the whole buffer from index 0 wherever the engine left its
		// position.
		tex.rewind();
		tex.get(pixels);
		return pixels;
	}

	@Test
	public void gameRomRunsFramesKeepsSavesAndStopsAfterAMinute() throws Exception
	{
		// A 32 KiB image, zero except four bytes at 0x104, which getROMType in this test reports
		// as a GBC ROM.
		byte[] gb = new byte[0x8000];
		gb[0x104] = (byte) 0xCE;
		gb[0x105] = (byte) 0xED;
		gb[0x106] = 0x66;
		gb[0x107] = 0x66;
		FileEx rom = file("Game.gb", gb);
		// Other.nes only has to open, and then to refuse Game.gb's state.
		FileEx other = file("Other.nes", "NES\u001a-other".getBytes());
		FileEx junk = file("notes.txt", new byte[0x200]);

		assertEquals(EmuEngine.ROM_TYPE_GBC, EmuEngine.getROMType(ctx, rom));
		assertTrue(EmuEngine.isROM(ctx, rom));
		assertFalse(EmuEngine.isROM(ctx, junk));
		assertFalse(EmuEngine.isROM2(ctx, rom, EmuEngine.ROM_TYPE_GBA));
		// setSignature returns false for this three-byte array.
		assertFalse(EmuEngine.setSignature(new byte[] { 1, 2, 3 }, 3));

		// No ROM: frames are an engine error.
		assertEquals(EmuEngine.EMU_FRAME_UPDATE_ERROR, EmuEngine.doFrameDirect2(0, null, null, 0));

		File saveDir = tmp.newFolder("save");
		// A refused file keeps no descriptor open, which the next line checks.
		assertFalse(EmuEngine.openROM(ctx, junk, saveDir.getPath()));
		assertEquals(0, descriptors(junk));
		assertTrue(EmuEngine.openROM(ctx, rom, saveDir.getPath()));
		// The ROM name is the file name without its extension.
		assertEquals("Game", EmuEngine.getCurROMName());

		// The picture follows the pad: same pad same picture, d-pad right moves the marker.
		ByteBuffer tex = ByteBuffer.allocateDirect(EmuEngine.getBitmapWidth(0) * EmuEngine.getBitmapHeight(0) * 2);
		// The buffer takes 2 bytes per pixel at the mode-0 bitmap size.
		byte[] idle = frame(0, tex);
		assertArrayEquals(idle, frame(0, tex));
		assertFalse(Arrays.equals(idle, frame(EmuEngine.EMU_PAD1_BUTTON_PRESS_RIGHT, tex)));

		// Sound: silence of one frame's length, into the byte[] the audio path hands over.
		byte[] sound = new byte[EmuEngine.getSoundBufferLength()];
		Arrays.fill(sound, (byte) 1);
		// doFrameDirect returns 3 here, reports the full sound length as written, and overwrites
		// the 1s with zeros.
		assertEquals(3, EmuEngine.doFrameDirect(0, tex, sound, sound.length));
		assertEquals(sound.length, EmuEngine.getSoundLastWrittenSize());
		assertArrayEquals(new byte[sound.length], sound);

		// State round trip, SRAM written back as <rom name>.sav, another ROM's state refused.
		FileEx state = FileEx.fromPath(ctx, new File(tmp.getRoot(), "Game.st0").getPath());
		// The state file is written to the temporary folder and read back into the same ROM.
		assertTrue(EmuEngine.saveState(ctx, state));
		assertTrue(EmuEngine.loadState(ctx, state));
		EmuEngine.flushSaveRAM();
		// flushSaveRAM writes Game.sav into the save folder given to openROM.
		assertTrue(new File(saveDir, "Game.sav").length() > 0);
		// Opening a second ROM replaces the first without a closeROM call.
		assertTrue(EmuEngine.openROM(ctx, other, saveDir.getPath()));
		assertFalse(EmuEngine.loadState(ctx, state));
		// The open ROM holds one descriptor; the ROM it replaced holds none.
		assertEquals(1, descriptors(other));
		assertEquals(0, descriptors(rom));

		// Licence: 3600 frames after openROM, then the licence error; reset does not lift it.
		for (int i = 0; i < 3600; i++)
		{
			// Each of the 3600 frames after openROM returns a non-negative result, even with no
			// buffers.
			assertTrue(EmuEngine.doFrameDirect2(0, null, null, 0) >= 0);
		}
		EmuEngine.reset();
		// reset does not lift the limit: the next frame after reset returns the licence error.
		assertEquals(EmuEngine.EMU_FRAME_LICENSE_ERROR, EmuEngine.doFrameDirect2(0, tex, null, 0));

		EmuEngine.closeROM(ctx);
		assertFalse(EmuEngine.isOpened());
		// With no ROM open, frames return the update error again, even with a buffer and sound
		// array.
		assertEquals(EmuEngine.EMU_FRAME_UPDATE_ERROR, EmuEngine.doFrameDirect(0, tex, sound, 0));
	}
}
