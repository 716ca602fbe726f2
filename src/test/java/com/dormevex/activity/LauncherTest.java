/*
 * Starts the ROM list screen with legacy storage and the write permission granted, then checks the
 * action bar, the title and that the start-side drawer opens. The grants come before setup so the
 * screen stays on the plain-path flow instead of asking for document folders.
 */
package com.dormevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dormevex.emu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	@Test
	public void launcherOpensWithToolbarAndDrawer() {
		ShadowEnvironment.setIsExternalStorageLegacy(true);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		RomListActivity activity = Robolectric.buildActivity(RomListActivity.class).setup().get();

		assertNotNull(activity.getSupportActionBar());
		assertEquals(activity.getString(R.string.title_romlist), activity.getTitle().toString());
		DrawerLayout drawer = activity.findViewById(R.id.romlist_drawer_layout);
		// Passing false opens the drawer without animation, so isDrawerOpen is true at once.
		drawer.openDrawer(GravityCompat.START, false);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
	}
}
