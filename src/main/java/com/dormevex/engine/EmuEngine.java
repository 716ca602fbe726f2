/*
 * Wraps a native emulation library whose calls take paths, and adapts Android file handles to it.
 * Each wrapper opens a descriptor on a FileEx, passes the native side an "FD:<fd>:<path>" string,
 * and closes the descriptor once the call returns. The exception is openROM, which keeps the
 * descriptor in static state together with the file until closeROM or the next successful open.
 * ROM types and feature flags are bit masks. Three parallel arrays map each type to its flag set
 * and display name, and getSupportedRomType narrows them at run time.
 */
package com.dormevex.engine;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import com.dormevex.fileutils.FileEx;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class EmuEngine
{
	/**
	 * Index i of ROM_TYPES, FLAGS_TYPES and TYPE_NAMES describes the same system, so the three
	 * arrays must keep the same order and length.
	 */
	public static final int[] ROM_TYPES =
	{
		EmuEngine.ROM_TYPE_NES,
		EmuEngine.ROM_TYPE_SFC,
		EmuEngine.ROM_TYPE_GBC,
		EmuEngine.ROM_TYPE_GBA
	};
	public static final int[] FLAGS_TYPES =
	{
		EmuEngine.FLAGS_NES,
		EmuEngine.FLAGS_SFC,
		EmuEngine.FLAGS_GBC,
		EmuEngine.FLAGS_GBA
	};
	public static final String[] TYPE_NAMES =
	{
		"NES",
		"SNES",
		"GBC",
		"GBA"
	};
	public static final int EMU_FRAME_UPDATE_ERROR = -1;
	public static final int EMU_FRAME_LICENSE_ERROR = -100;
	public static final int EMU_FRAME_UPDATE_GRAPHIC = 1;
	public static final int EMU_FRAME_UPDATE_SOUND = 2;
	/**
	 * Pad 1 buttons use bits 0 to 11. Each pad 2 constant is the matching pad 1 bit shifted left
	 * by 12, for example A is 0x1 for pad 1 and 0x1000 for pad 2, so both pads fit in 24 bits of
	 * one int.
	 */
	public static final int EMU_PAD1_BUTTON_PRESS_A = 0x00000001;
	public static final int EMU_PAD1_BUTTON_PRESS_B = 0x00000002;
	public static final int EMU_PAD1_BUTTON_PRESS_SELECT = 0x00000004;
	public static final int EMU_PAD1_BUTTON_PRESS_START = 0x00000008;
	public static final int EMU_PAD1_BUTTON_PRESS_UP = 0x00000010;
	public static final int EMU_PAD1_BUTTON_PRESS_DOWN = 0x00000020;
	public static final int EMU_PAD1_BUTTON_PRESS_LEFT = 0x00000040;
	public static final int EMU_PAD1_BUTTON_PRESS_RIGHT = 0x00000080;
	public static final int EMU_PAD1_BUTTON_PRESS_L = 0x00000100;
	public static final int EMU_PAD1_BUTTON_PRESS_R = 0x00000200;
	public static final int EMU_PAD1_BUTTON_PRESS_X = 0x00000400;
	public static final int EMU_PAD1_BUTTON_PRESS_Y = 0x00000800;
	public static final int EMU_PAD2_BUTTON_PRESS_A = 0x00001000;
	public static final int EMU_PAD2_BUTTON_PRESS_B = 0x00002000;
	public static final int EMU_PAD2_BUTTON_PRESS_SELECT = 0x00004000;
	public static final int EMU_PAD2_BUTTON_PRESS_START = 0x00008000;
	public static final int EMU_PAD2_BUTTON_PRESS_UP = 0x00010000;
	public static final int EMU_PAD2_BUTTON_PRESS_DOWN = 0x00020000;
	public static final int EMU_PAD2_BUTTON_PRESS_LEFT = 0x00040000;
	public static final int EMU_PAD2_BUTTON_PRESS_RIGHT = 0x00080000;
	public static final int EMU_PAD2_BUTTON_PRESS_L = 0x00100000;
	public static final int EMU_PAD2_BUTTON_PRESS_R = 0x00200000;
	public static final int EMU_PAD2_BUTTON_PRESS_X = 0x00400000;
	public static final int EMU_PAD2_BUTTON_PRESS_Y = 0x00800000;

	/**
	 * Each value ORs a ROM_TYPE bit with FLAG_* bits. For example NES 0x111 is ROM_TYPE_NES 0x1,
	 * FLAG_PAD2 0x10 and FLAG_CHANGE_ASPECT_RATE 0x100, and SFC 0x1f2 adds the XY, LR and
	 * KEEP_DEFRES bits to SFC's type bit 0x2.
	 */
	private static final int FLAGS_NES = 0x00000111;
	private static final int FLAGS_SFC = 0x000001f2;
	private static final int FLAGS_GBA = 0x00000048;
	private static final int FLAGS_GBC = 0x00000004;

	public static final int ROM_TYPE_NES = 0x00000001;
	public static final int ROM_TYPE_SFC = 0x00000002;
	public static final int ROM_TYPE_GBC = 0x00000004;
	public static final int ROM_TYPE_GBA = 0x00000008;
	/**
	 * Covers the four ROM_TYPE bits, so a FLAGS_* value ANDed with it gives back its type bit, for
	 * example 0x1f2 & 0xf = 0x2.
	 */
	public static final int ROM_MASK = 0x0000000f;

	public static final int FLAG_PAD2 = 0x00000010;
	public static final int FLAG_BUTTON_XY = 0x00000020;
	public static final int FLAG_BUTTON_LR = 0x00000040;
	public static final int FLAG_KEEP_DEFRES = 0x00000080;
	public static final int FLAG_CHANGE_ASPECT_RATE = 0x00000100;

	public static final int FLAG_TYPE_FULL = 0;
	public static final int FLAG_TYPE_CUR = 1;

	public static final int EMU_BITMAP_TYPE_CUR = 0;
	public static final int EMU_BITMAP_TYPE_DEF = 1;
	public static final int EMU_BITMAP_TYPE_MIN = 2;
	public static final int EMU_BITMAP_TYPE_MAX = 3;

	private static final String LIBNAME = "emuengine";
	/**
	 * Set by the static block when the library loads from the default search path.
	 * loadLib(Context) reads it to decide whether to try the fallback location.
	 */
	private static boolean loadLib = false;

	static
	{
		// A missing library is caught here so class initialisation still succeeds. Any native call
		// made before some load succeeds will throw.
		try
		{
			System.loadLibrary(LIBNAME);
			loadLib = true;
		}
		catch (UnsatisfiedLinkError err)
		{
			loadLib = false;
		}
	}

	/**
	 * Stays open as long as the engine has the ROM opened from it. It is replaced only by a
	 * successful openROM and closed by closeROM(Context).
	 */
	private static ParcelFileDescriptor mRomFD = null;
	private static FileEx mRomFile = null;

	/**
	 * Matches only a single exact type bit, so a combined mask such as 0x3 or an unknown value
	 * returns null.
	 */
	public static final String getTypeName(int type)
	{
		for (int i = 0; i < ROM_TYPES.length; ++i)
		{
			if (type == ROM_TYPES[i])
			{
				return TYPE_NAMES[i];
			}
		}
		return null;
	}

	/**
	 * True if any bit overlaps. A mask of several types passes when at least one of them is
	 * supported, and 0 always gives false.
	 */
	public static final boolean isSupportedRomType(int romtype)
	{
		int supportedRomType = getSupportedRomType();

		if ((romtype & supportedRomType) != 0)
		{
			return true;
		}

		return false;
	}

	public static final int getSupportedRomTypeCount()
	{
		int supportedRomType = getSupportedRomType();
		int count = 0;

		for (int type : ROM_TYPES)
		{
			if ((type & supportedRomType) != 0)
			{
				count++;
			}
		}

		return count;
	}

	/**
	 * Loads the library from a path built from the package name under /data/data. Unlike the
	 * static block, a failure here is not caught and the UnsatisfiedLinkError reaches the caller.
	 */
	public static void loadLib(final Context ctx)
	{
		if (loadLib == false)
		{
			System.load("/data/data/" + ctx.getPackageName() + "/lib/lib" + LIBNAME + ".so");
			loadLib = true;
		}
	}

	/**
	 * FULL ORs the flag sets of every supported type, for example supported 0x5 gives 0x111 |
	 * 0x004 = 0x115. CUR returns the set for the ROM the engine reports as open. Any other type,
	 * or a CUR query with no known type, returns 0.
	 */
	public static int getSpecFlags(int type)
	{
		if (type == FLAG_TYPE_FULL)
		{
			int supportedRomType = getSupportedRomType();
			int flag = 0;

			for (int i = 0; i < ROM_TYPES.length; ++i)
			{
				if ((supportedRomType & ROM_TYPES[i]) == ROM_TYPES[i])
				{
					flag |= FLAGS_TYPES[i];
				}
			}

			return flag;
		}
		else if (type == FLAG_TYPE_CUR)
		{
			int romType = EmuEngine.getCurROMType();

			if (romType == ROM_TYPE_NES)
			{
				return FLAGS_NES;
			}
			else if (romType == ROM_TYPE_SFC)
			{
				return FLAGS_SFC;
			}
			else if (romType == ROM_TYPE_GBC)
			{
				return FLAGS_GBC;
			}
			else if (romType == ROM_TYPE_GBA)
			{
				return FLAGS_GBA;
			}
		}

		return 0;
	}

	/**
	 * Requires every bit in flag to be set, so a multi-bit flag needs all of its bits, and flag 0
	 * is always true.
	 */
	public static boolean flagOn(int type, int flag)
	{
		return ((getSpecFlags(type) & flag) == flag) ? true : false;
	}

	/**
	 * Returns the first signing certificate's bytes, or null when there are none or the package
	 * lookup throws.
	 */
	private static byte[] getSignature(Context ctx)
	{
		try
		{
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);

			if (pi.signatures.length == 0)
			{
				return null;
			}

			return pi.signatures[0].toByteArray();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Reads the app's own APK as a zip and counts the uncompressed bytes of the first
	 * non-directory entry named META-INF/CERT.RSA. If that entry is absent or anything throws, the
	 * result is 0.
	 */
	private static long getCertSize(Context ctx)
	{
		long ret = 0;

		try
		{
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(pi.applicationInfo.sourceDir)));

			ZipEntry zipEntry;
			int count;
			byte[] buffer = new byte[2048];

			while ((zipEntry = zis.getNextEntry()) != null)
			{
				if (!zipEntry.isDirectory() && zipEntry.getName().equals("META-INF/CERT.RSA"))
				{
					while ((count = zis.read(buffer)) != -1)
					{
						ret += count;
					}

					break;
				}
			}

			zis.close();
		}
		catch (Exception e)
		{
		}

		return ret;
	}

	/**
	 * The same pattern is used by the path-based wrappers below: open, call native with the FD
	 * string, close. Any exception yields the default 0 or false, so a failure looks the same as
	 * "not a ROM".
	 */
	public static int getROMType(Context ctx, FileEx file)
	{
		int ret = 0;

		try
		{
			ParcelFileDescriptor pfd = file.openFileDescriptor("r");
			ret = getROMType(createFileDescriptorPath(pfd, file));
			pfd.close();
		}
		catch (Exception ioe)
		{
		}

		return ret;
	}

	public static int getROMTypeForZip(Context ctx, FileEx file)
	{
		int ret = 0;

		try
		{
			ParcelFileDescriptor pfd = file.openFileDescriptor("r");
			// The ".zip" suffix is added to the descriptor string itself, for example
			// "FD:42:/sdcard/game.bin.zip", so the native side can treat the content as an archive
			// whatever the file is called.
			ret = getROMType(createFileDescriptorPath(pfd, file) + ".zip");
			pfd.close();
		}
		catch (Exception ioe)
		{
		}

		return ret;
	}

	public static boolean isROM(Context ctx, FileEx file)
	{
		boolean ret = false;

		try
		{
			ParcelFileDescriptor pfd = file.openFileDescriptor("r");
			ret = isROM(createFileDescriptorPath(pfd, file));
			pfd.close();
		}
		catch (Exception ioe)
		{
		}

		return ret;
	}

	public static boolean isROM2(Context ctx, FileEx file, int filterRomType)
	{
		boolean ret = false;

		try
		{
			ParcelFileDescriptor pfd = file.openFileDescriptor("r");
			ret = isROM2(createFileDescriptorPath(pfd, file), filterRomType);
			pfd.close();
		}
		catch (Exception ioe)
		{
		}

		return ret;
	}

	public static int getROMSize(Context ctx, FileEx file)
	{
		int ret = 0;

		try
		{
			ParcelFileDescriptor pfd = file.openFileDescriptor("r");
			ret = getROMSize(createFileDescriptorPath(pfd, file));
			pfd.close();
		}
		catch (Exception ioe)
		{
		}

		return ret;
	}

	/**
	 * A null savePath returns false before any descriptor is opened.
	 */
	public static boolean openROM(Context ctx, final FileEx file, final String savePath)
	{
		if (savePath == null)
		{
			return false;
		}

		// The signature bytes and certificate entry size go to the native side before each open. A
		// false result only shows a toast, and the open still goes ahead.
		if (setSignature(getSignature(ctx), getCertSize(ctx)) == false)
		{
			Toast.makeText(ctx, "invalid apk (cracked apk?)\nThis app will stop after a minute.", Toast.LENGTH_LONG).show();
		}

		boolean ret = false;

		try
		{
			ParcelFileDescriptor pfd = file.openFileDescriptor("r");
			ret = openROM(createFileDescriptorPath(pfd, file), savePath);

			// mRomFile and mRomFD change only on success, so a failed open leaves the previous
			// values in place and closes its own descriptor. The engine has closed the previous
			// ROM on success, so its descriptor is closed too.
			if (ret == true)
			{
				ParcelFileDescriptor prevFD = mRomFD;
				mRomFile = file;
				mRomFD = pfd;
				if (prevFD != null) prevFD.close();
			}
			else
			{
				pfd.close();
			}
		}
		catch (Exception ioe)
		{
		}

		return ret;
	}

	/**
	 * The native close runs first, while the descriptor is still open. The Java state is then
	 * cleared, so getCurRomFile and getCurROMFullPath return null afterwards.
	 */
	public static void closeROM(Context ctx)
	{
		closeROM();

		if (mRomFD != null)
		{
			try
			{
				mRomFD.close();
			}
			catch (IOException ioe)
			{
			}

			mRomFD = null;
		}

		mRomFile = null;
	}

	/**
	 * Comes from the Java-side FileEx kept by openROM, not from the native getCurROMPath.
	 */
	public static String getCurROMFullPath()
	{
		if (mRomFile != null)
		{
			return mRomFile.getRawPath();
		}

		return null;
	}

	public static FileEx getCurRomFile()
	{
		return mRomFile;
	}

	public static boolean saveState(Context ctx, FileEx file)
	{
		boolean ret = false;

		try
		{
			// Mode "wt" opens for writing and truncates, so any earlier content of the state file
			// is replaced.
			ParcelFileDescriptor pfd = file.openFileDescriptor("wt");
			ret = saveState(createFileDescriptorPath(pfd, file));
			pfd.close();
		}
		catch (Exception ioe)
		{
		}

		return ret;
	}

	public static boolean loadState(Context ctx, FileEx file)
	{
		boolean ret = false;

		try
		{
			ParcelFileDescriptor pfd = file.openFileDescriptor("r");
			ret = loadState(createFileDescriptorPath(pfd, file));
			pfd.close();
		}
		catch (Exception ioe)
		{
		}

		return ret;
	}

	// Builds the "FD:<fd>:<path>" string the native engine uses to access an open descriptor
	private static String createFileDescriptorPath(ParcelFileDescriptor pfd, FileEx file)
	{
		int fd = pfd.getFd();
		String path = file.getPath();

		return "FD:" + fd + ":" + path;
	}

	public static native void closeROM();

	/**
	* Get current registered ROMname
	*/
	public static native String getCurROMName();

	/**
	* Get current registered ROMname with its extension
	*/
	public static native String getCurROMNameExt();

	/**
	* Get current registered full path of ROM
	*/
	public static native String getCurROMPath();

	public static native int getCurROMType();
	public static native int getCurROMCRC();
	public static native void setEmulationThread();
	public static native int doFrameDirect(int pad, ByteBuffer texbuffer, byte[] soundBuf, int soundLen);
	public static native int doFrameDirect2(int pad, ByteBuffer texbuffer, ByteBuffer soundBuf, int soundLen);
	public static native float getFrameRate();
	public static native int getSoundLastWrittenSize();
	public static native void setSoundEnabled(boolean enable);
	public static native boolean isValidCheatCode(String code);
	public static native boolean addCheatCode(String data);
	public static native void clearCheatCode();
	public static native void setGBCGraphicSettings(boolean sgb, boolean sgbBorder);
	public static native void setGBCCustomPalette(boolean enable, int color0, int color1, int color2, int color3);
	public static native boolean isOpened();
	public static native boolean loadState(String path);
	public static native boolean saveState(String path);
	public static native void reset();
	public static native void flushSaveRAM();
	public static native boolean convertTexBufToBitmap(ByteBuffer buffer, Bitmap bmp);
	/**
	 * These take a type argument, and the EMU_BITMAP_TYPE_* constants (current, default, minimum,
	 * maximum) are the values named for it.
	 */
	public static native int getBitmapWidth(int type);
	public static native int getBitmapHeight(int type);

	/**
	* Get available ROM type supported by the engine
	* @return supported ROM_TYPE_*
	*/
	public static native int getSupportedRomType();

	/**
	 * These path overloads receive the "FD:" strings built by createFileDescriptorPath from the
	 * Context wrappers above.
	 */
	public static native int getROMType(String path);
	public static native boolean isROM(String path);
	public static native boolean isROM2(String path, int filterRomType);
	public static native int getROMSize(String path);
	public static native boolean openROM(String path, String savePath);
	public static native boolean setSignature(byte[] signature, long size);

	public static native int getSoundSampleRate();
	public static native int getSoundChannels();
	public static native int getSoundBufferLength();
}
