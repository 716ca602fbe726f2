package com.dormevex.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;


import com.dormevex.engine.EmuEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmuLayoutTest {
	private static final int GBC = EmuEngine.ROM_TYPE_GBC;
	private static final int SNES = EmuEngine.ROM_TYPE_SFC | EmuEngine.FLAG_BUTTON_XY | EmuEngine.FLAG_BUTTON_LR;

	private final Context ctx = RuntimeEnvironment.getApplication();

	private EmuLayout layout(int flags, int w, int h) {
		EmuLayout layout = new EmuLayout(ctx, flags);
		layout.init(2f);
		layout.updateLayout(ctx, w, h);
		return layout;
	}

	@Test
	public void defaultLayoutFollowsFlagsAndOrientation() {
		EmuLayout gb = layout(GBC, 720, 1280);
		assertEquals(16, gb.getLayoutUnit());
		assertNull(gb.getItemRect(5));
		assertNull(gb.getItemRect(13));
		assertNull(gb.getItemRect(15));
		// portrait: the screen over the whole width at the top, at the GB picture's shape
		assertEquals(new Rect(0, 0, 720, 648), gb.getItemRect(9));
		Rect area = new Rect(0, 0, 720, 1280);
		for (int i : new int[] { 0, 1, 2, 3, 4, 7, 8, 10, 11, 12 }) {
			assertFalse("item " + i, gb.getItemRect(i).isEmpty());
			assertTrue("item " + i, area.contains(gb.getItemRect(i)));
		}

		// landscape: the screen over the whole height in the middle; L, R, X, Y, Y+B with the flags
		EmuLayout snes = layout(SNES, 1280, 720);
		assertEquals(new Rect(229, 0, 1051, 720), snes.getItemRect(9));
		for (int i : new int[] { 5, 6, 13, 14, 15 }) {
			assertTrue("item " + i, new Rect(0, 0, 1280, 720).contains(snes.getItemRect(i)));
		}
		// A+B and Y+B lie halfway between their buttons
		Rect a = snes.getItemRect(1), b = snes.getItemRect(2), y = snes.getItemRect(14);
		assertEquals((a.centerX() + b.centerX()) / 2, snes.getItemRect(7).centerX());
		assertEquals((y.centerY() + b.centerY()) / 2, snes.getItemRect(15).centerY());
	}

	@Test
	public void reviseSizeKeepsPresetRangeShapeAndAnchorCorner() {
		Rect min = EmuLayout.getItemDefaultSize(3, 0, 2f, 0);
		Rect max = EmuLayout.getItemDefaultSize(3, 4, 2f, 0);
		assertEquals(new Rect(0, 0, 67, 34), min);
		assertEquals(new Rect(0, 0, 157, 78), max);

		// too small, left-top fixed: grows to the smallest preset at the start button's shape
		Rect r = new Rect(100, 100, 110, 110);
		EmuLayout.reviseSize(r, 3, 5, 16, 2f);
		assertEquals(new Rect(100, 100, 167, 134), r);
		// too large, right-bottom fixed
		r = new Rect(0, 0, 1000, 1000);
		EmuLayout.reviseSize(r, 3, 10, 16, 2f);
		assertEquals(new Rect(1000 - 157, 1000 - 79, 1000, 1000), r);
		// in range: the width stays, the height follows it; right-top and left-bottom fixed
		r = new Rect(0, 0, 120, 10);
		EmuLayout.reviseSize(r, 3, 6, 16, 2f);
		assertEquals(new Rect(0, 0, 120, 60), r);
		r = new Rect(0, 0, 120, 10);
		EmuLayout.reviseSize(r, 3, 9, 16, 2f);
		assertEquals(new Rect(0, -50, 120, 10), r);
	}

	@Test
	public void reviseRectMovesTheRectInsideTheArea() {
		Rect r = new Rect(-10, 690, 90, 790);
		EmuLayout.reviseRect(1280, 720, r);
		assertEquals(new Rect(0, 620, 100, 720), r);
		r = new Rect(1250, -5, 1350, 95);
		EmuLayout.reviseRect(1280, 720, r);
		assertEquals(new Rect(1180, 0, 1280, 100), r);
		// larger than the area: the left and top edges stay at 0
		r = new Rect(-50, 10, 1400, 800);
		EmuLayout.reviseRect(1280, 720, r);
		assertEquals(new Rect(0, 0, 1450, 790), r);
	}

	@Test
	public void togglesHidePadOrFunctionButtonsButNeverTheMenu() {
		EmuLayout layout = layout(SNES, 720, 1280);
		layout.setVPadEnabled(false);
		layout.setQuickLoadEnabled(false);
		assertFalse(layout.isItemEnabled(0));
		assertFalse(layout.isItemEnabled(13));
		assertFalse(layout.isItemEnabled(11));
		assertTrue(layout.isItemEnabled(10));
		assertTrue(layout.isItemEnabled(8));
		assertTrue(layout.isItemEnabled(9));
		layout.setRestrictionEnabled(true);
		assertFalse(layout.isItemEnabled(10));
		assertFalse(layout.isItemEnabled(12));
		// items the flags leave out are never enabled
		assertFalse(layout(GBC, 720, 1280).isItemEnabled(5));
	}

	@Test
	public void savedLayoutIsPerOrientationAndMovesWithItsNearestEdges() {
		EmuLayout layout = layout(GBC, 720, 1280);
		Rect a = new Rect(layout.getItemRect(1));
		Rect select = new Rect(layout.getItemRect(4));
		Rect landA = new Rect(layout(GBC, 1280, 720).getItemRect(1));
		layout.getItemRect(1).offset(-16, -32);
		layout.setQuickSaveEnabled(false);
		layout.saveLayout(ctx);

		// the stored portrait layout on a shorter area: bottom items keep their distance to the
		// bottom edge, left ones to the left edge
		EmuLayout shorter = layout(GBC, 720, 1200);
		a.offset(-16, -32 - 80);
		assertEquals(a, shorter.getItemRect(1));
		select.offset(0, -80);
		assertEquals(select, shorter.getItemRect(4));
		assertFalse(shorter.isQuickSaveEnabled());
		// landscape keeps its own (default) layout
		EmuLayout land = layout(GBC, 1280, 720);
		assertEquals(landA, land.getItemRect(1));
		assertTrue(land.isQuickSaveEnabled());
	}

	@Test
	public void defaultLayoutsOfTheSmallestPhoneHaveNoOverlappingTouchItems() {
		int[] romFlags = { EmuEngine.ROM_TYPE_NES, EmuEngine.ROM_TYPE_GBA | EmuEngine.FLAG_BUTTON_LR, SNES };
		int[] touchItems = { 0, 1, 2, 3, 4, 5, 6, 8, 10, 11, 12, 13, 14 };
		for (int flags : romFlags) {
			for (int[] size : new int[][] { { 320, 470 }, { 470, 320 } }) {
				EmuLayout layout = new EmuLayout(ctx, flags);
				layout.init(1f);
				layout.updateLayout(ctx, size[0], size[1]);
				for (int i : touchItems) {
					for (int j : touchItems) {
						Rect a = layout.getItemRect(i), b = layout.getItemRect(j);
						assertFalse(flags + " " + size[0] + ": items " + i + ", " + j,
								i < j && a != null && b != null && Rect.intersects(a, b));
					}
				}
			}
		}
	}
}
