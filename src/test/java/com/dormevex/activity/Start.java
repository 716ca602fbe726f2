package com.dormevex.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;


import com.dormevex.testsupport.Documents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start: runs the launcher in Robolectric as a device would, the host's part only, with
 * the system documents provider's stand-in in place. The storage is legacy and its permission is granted as a user would; the files of the folder
 * named by -Dstart.roms, if any, lie in the storage's top folder, picked as the ROM folder. It
 * prints what the screen shows and writes target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class Start {
	@Test
	public void start() throws Exception {
		ShadowEnvironment.setIsExternalStorageLegacy(true);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.POST_NOTIFICATIONS);
		Documents.register();
		String roms = System.getProperty("start.roms");
		if (roms != null && new File(roms).isDirectory()) {
			File storage = Environment.getExternalStorageDirectory();
			for (File f : new File(roms).listFiles()) {
				Files.copy(f.toPath(), new File(storage, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			// the ROM folder the user would pick
			PreferenceManager.getDefaultSharedPreferences(app).edit()
					.putString("RomList_RomRootDir", storage.getPath()).commit();
		}

		RomListActivity activity = Robolectric.buildActivity(RomListActivity.class).setup().get();
		// the first start scans the storage on another thread
		for (int i = 0; i < 50; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}

		System.out.println("Title: " + activity.getTitle());
		View root = activity.getWindow().getDecorView();
		printRows(root);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog:" + texts(dialog.getWindow().getDecorView()));
		}

		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		File png = new File("target/launcher.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + png.getAbsolutePath());
	}

	private static void printRows(View view) {
		if (view instanceof AbsListView && view.isShown()) {
			AbsListView list = (AbsListView) view;
			System.out.println("Rows: " + list.getCount());
			for (int i = 0; i < list.getChildCount(); i++) {
				System.out.println("  -" + texts(list.getChildAt(i)));
			}
		} else if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0
				&& !(view.getParent() instanceof androidx.appcompat.widget.Toolbar)) {
			System.out.println("Text: " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printRows(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static String texts(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			return " " + ((TextView) view).getText().toString().replace('\n', ' ');
		}
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
