/*
 * Exposes a native emulator library to Java through static JNI methods, together with the int
 * constants that callers pass to them or compare their results against. The static initializer
 * tries to load the library by name when the class is first used. If that fails, loadLib(Context)
 * must run before any native method, or the first native call throws UnsatisfiedLinkError. None of
 * the native methods take an engine handle, so ROM, save and frame state are kept inside the
 * library between calls.
 */
package com.dormevex.engine;

import android.content.Context;
import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class GbcEngine {
	/**
	 * The two error codes are negative, apart from the update flags. GRAPHIC and SOUND are
	 * separate bits, so both together make 0x03.
	 */
	public static final int GBC_FRAME_LICENSE_ERROR  = -100;
	public static final int GBC_FRAME_UPDATE_ERROR	 = -1;
	public static final int GBC_FRAME_UPDATE_GRAPHIC = 0x01;
	public static final int GBC_FRAME_UPDATE_SOUND   = 0x02;

	/**
	 * Each button is one bit of the keyState mask passed to doFrameDirect.
	 */
	public static final int GBC_BUTTON_PRESS_RIGHT  = 0x01;
	public static final int GBC_BUTTON_PRESS_LEFT   = 0x02;
	public static final int GBC_BUTTON_PRESS_UP     = 0x04;
	public static final int GBC_BUTTON_PRESS_DOWN   = 0x08;

	/**
	 * The four directions use the low four bits and A, B, SELECT and START the high four, so RIGHT
	 * pressed with A gives 0x11 and all eight buttons give 0xFF.
	 */
	public static final int GBC_BUTTON_PRESS_A      = 0x10;
	public static final int GBC_BUTTON_PRESS_B      = 0x20;
	public static final int GBC_BUTTON_PRESS_SELECT = 0x40;
	public static final int GBC_BUTTON_PRESS_START  = 0x80;

	/**
	 * CUR is 0 and DEF is 1. MIN is derived as DEF + 1 = 2 and MAX as MIN + 1 = 3. These are
	 * graphicType values for the bitmap size and frame calls.
	 */
	public static final int GBC_BITMAP_TYPE_CUR = 0;
	public static final int GBC_BITMAP_TYPE_DEF = 1;
	public static final int GBC_BITMAP_TYPE_MIN = GBC_BITMAP_TYPE_DEF + 1;
	public static final int GBC_BITMAP_TYPE_MAX = GBC_BITMAP_TYPE_MIN + 1;

	public static final int GBC_BITMAP_FORMAT_RGB565   = 0;
	public static final int GBC_BITMAP_FORMAT_RGBA8888 = 1;

	private static final String LIBNAME = "gbcengine";
	/**
	 * Records whether the native library is linked. It starts true and is then overwritten by the
	 * static block below, which runs after this initializer.
	 */
	private static boolean loadLib = true;

	static {
		// UnsatisfiedLinkError is caught so the class still initializes when loading by name
		// fails, leaving loadLib(Context) as the second attempt.
		try {
			System.loadLibrary(LIBNAME);
			loadLib = true;
		} catch (UnsatisfiedLinkError e) {
			loadLib = false;
		}
	}

	public native static boolean initEngine(byte[] romPageData, long dataSize);
	public native static void uninitEngine();
	public native static void setEmulationThread();

	public native static void setGraphicSettings(boolean sgb, boolean sgb_border);
	public native static void setCustomPalette(boolean enabled, int bgColor, int obj0Color, int obj1Color, int winColor);

	public native static boolean isOpened();
	public native static void closeROM();
	public native static boolean addCheatCode(String code);
	public native static boolean isValidCheatCode(String code);
	public native static void clearCheatCode();
	public native static void flushSaveRAM();
	public native static void reset();

	public native static boolean getStateBitmap(String ssPath, Bitmap bmp);
	public native static boolean saveState(String ssPath);
	public native static boolean loadState(String ssPath);

	public native static boolean isROM(String fileName);
	public native static boolean openROM(String romPath, String saveRAMPath);
	public native static String getROMPath();
	public native static String getROMName();
	public native static String getROMNameExt();
	public native static int getROMSize(String romPath);
	public native static String getROMSaveBasePath(String romPath);

	public native static float getFrameRate();
	public native static int getSoundSampleRate();
	public native static int getSoundChannels();
	public native static int getSoundBufferLength();
	public native static int getSoundLastWrittenSize();
	public native static void setSoundEnabled(boolean enable);
	public native static int doFrameDirect2(int keyState, ByteBuffer soundBuf, ByteBuffer graphicBuf, int graphicType);
	public native static int doFrameDirect(int keyState, ByteBuffer soundBuf, byte[] graphicBuf, int graphicType);
	public native static int getBitmapWidth(int graphicType);
	public native static int getBitmapHeight(int graphicType);

	public native static boolean convertTexBufToBitmap(ByteBuffer graphicBuf, Bitmap bmpInOut);

	/**
	 * Does nothing once either load has succeeded, so it can be called on every start.
	 */
	public static void loadLib(Context context) {
		if (loadLib)
			return;
		// fall back to loading the library from the app's own lib directory
		String libPath = "/data/data/" + context.getPackageName() + "/lib/lib" + LIBNAME + ".so";
		// System.load needs an absolute path, built here from the package name: package p gives
		// /data/data/p/lib/libgbcengine.so. If this throws UnsatisfiedLinkError, the next line
		// never runs and the flag stays false.
		System.load(libPath);
		loadLib = true;
	}
}
