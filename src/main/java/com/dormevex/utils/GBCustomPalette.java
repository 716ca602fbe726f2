/*
 * Holds a fixed table of fourteen four-color palettes and applies one by index through
 * EmuEngine.setGBCCustomPalette, always with the custom palette enabled.
 */
package com.dormevex.utils;

import com.dormevex.engine.EmuEngine;

public class GBCustomPalette {
	/**
	 * Each row holds four colors, passed in order to setGBCCustomPalette. Row 0 is the default index.
	 */
	private static final int palettes[][] = {
		{ 0xF0F0F0, 0xC0C0C0, 0x808080, 0x404040 },
		
		{ 0xECFCFA, 0x87B8DE, 0x405060, 0x3C404C },
		{ 0xFFFFE0, 0xE6E0B0, 0xFF901E, 0x604040 },
		{ 0xE0FFE0, 0x98FB98, 0x578B2E, 0x406040 },
		{ 0xF0F0F0, 0xCBC0FF, 0x4763FF, 0x404060 },
		{ 0xB3DEF5, 0x3F85CD, 0x2D52A0, 0x204060 },
		{ 0xFFF0FF, 0xFF9AD6, 0xFF319C, 0x402040 },
		{ 0xFFFFE0, 0x98FB98, 0xFF901E, 0x504040 },
		{ 0xFFFFE0, 0xCBC0FF, 0xFF901E, 0x504040 },
		{ 0xE0FFE0, 0xE6E0B0, 0x578B2E, 0x405040 },
		{ 0xE0FFE0, 0xCBC0FF, 0x578B2E, 0x405040 },
		{ 0xF0F0F0, 0xE6E0B0, 0x4763FF, 0x404050 },
		{ 0xF0F0F0, 0x98FB98, 0x4763FF, 0x404050 },
		
		{ 0x000000, 0x000000, 0x000000, 0x000000 }
	};
	
	/**
	 * The index goes straight into the array, so any value outside 0 to 13 throws
	 * ArrayIndexOutOfBoundsException before the engine is called.
	 */
	public static void setColor(int index) {
		int[] palettecolors = palettes[index];
		EmuEngine.setGBCCustomPalette(true,
				palettecolors[0],
				palettecolors[1],
				palettecolors[2],
				palettecolors[3]);
	}
}
