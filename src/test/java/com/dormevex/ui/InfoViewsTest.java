/*
 * Checks that the clock label of InfoViews keeps refreshing while it is created and stops after
 * onDestroy. Each time, the label is blanked and the main looper's fake clock is advanced six
 * seconds. The label is taken as the first child that InfoViews adds to the frame.
 */
package com.dormevex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The clock label of the game screen refreshes between onCreate and onDestroy only. */
@RunWith(RobolectricTestRunner.class)
public class InfoViewsTest {
	@Test
	public void clockStopsRefreshingAfterDestroy() {
		Context ctx = RuntimeEnvironment.getApplication();
		FrameLayout frame = new FrameLayout(ctx);
		InfoViews info = new InfoViews(ctx, 1f, frame);
		TextView clock = (TextView) frame.getChildAt(0);

		info.onCreate(ctx);
		clock.setText("");
		// idleFor advances Robolectric's clock and runs the posted work that falls due, so no real
		// waiting happens.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertNotEquals("", clock.getText().toString());

		info.onDestroy(ctx);
		clock.setText("");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// The label stays blank because no refresh is left pending after onDestroy.
		assertEquals("", clock.getText().toString());
	}
}
