/*
 * Static environment queries: API-level checks, device traits (touch input, display shape), a
 * service start that adapts to the API level, and per-package resource lookups.
 */
package com.dormevex.utils;

import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;

import com.dormevex.emu.R;

public class EnvironmentMan {
    // Android API Version
	public static boolean isNougatOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

	public static boolean isNougat1OrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
	}

	public static boolean isOreoOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	public static boolean isAndroidROrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
	}
	public static boolean isExistTouchScreen( Context context ) {
		UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		int mode = uiModeManager.getCurrentModeType();
		// The mode check comes first, so a TV reports no touch screen even if the touchscreen
		// feature is declared.
		if (mode == Configuration.UI_MODE_TYPE_TELEVISION ) {
			// TV is treated as screen without touch panel
			return false;
		}

		PackageManager packageManager = context.getPackageManager();
		if( packageManager.hasSystemFeature("android.hardware.touchscreen")) {
			return true;
		}
		return false;
	}

	public static boolean hasRoundedCornersDisplay( Context context ) {
		DisplayManager	manager = (DisplayManager)context.getSystemService( Context.DISPLAY_SERVICE );
		Display display = manager.getDisplay(Display.DEFAULT_DISPLAY);
		Point displaySize = new Point();
		// getRealSize includes system bar areas, so the ratio uses the full panel.
		display.getRealSize(displaySize);

		// Taking the longer side as h makes the test independent of orientation. 2340x1080 gives
		// about 2.17 (true); 1920x1080 gives about 1.78 (false).
		float h = (float)(displaySize.y > displaySize.x ? displaySize.y : displaySize.x);
		float w = (float)(displaySize.y > displaySize.x ? displaySize.x : displaySize.y);

		// Display ratio of 2:1 or more = rounded corner display
		return h / w >= 2.0f ? true : false;
	}

	public static ComponentName startService( Context context, Intent intent) {
		if (EnvironmentMan.isOreoOrLater()) {	// Android 8 or later
			// On API 26+ the started service is expected to call startForeground soon after
			// starting.
			return context.startForegroundService(intent);
		} else {
			return context.startService(intent);
		}
	}

    public static String getAppName( Context context ) {
        // Looks up app_name by name in the running package's resources, so the result follows
        // whichever package this code is built into.
        return context.getString(context.getResources().getIdentifier(
                "app_name", "string", context.getPackageName()));
    }

	public static int getNotifyIconId(Context context) {
		String packageName = context.getPackageName();

		// Each branch pairs a full and a lite package name with one system icon; any other package
		// gets the generic notification icon.
		if (packageName.equals("com.dormevex.johngba") || packageName.equals("com.dormevex.johngbalite")) {
			return R.drawable.icon_a_gba;
		} else if (packageName.equals("com.dormevex.johngbc") || packageName.equals("com.dormevex.johngbclite")) {
			return R.drawable.icon_a_gbc;
		} else if (packageName.equals("com.dormevex.johnsnes") || packageName.equals("com.dormevex.johnsneslite")) {
			return R.drawable.icon_a_sfc;
		} else if (packageName.equals("com.dormevex.johnnes") || packageName.equals("com.dormevex.johnneslite")) {
			return R.drawable.icon_a_nes;
		}

		return R.drawable.icon_notify;
	}
	public static String getDefaultRomDir() {
		return "/";
	}
}
