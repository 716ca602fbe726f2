/*
 * Checks FrameStabilizer by driving it through the same per-frame call order the game loop uses:
 * notifyStartFrame, shouldDrawFrame, setEmulationTime, then notifyEndFrame. The timing test
 * measures real wall-clock time, so it asserts lower bounds and ratios rather than exact
 * durations. The frame-skip preference written near the end is read by the stabilizer that make()
 * builds next.
 */
package com.dormevex.emulation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.dormevex.emu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Frame pacing, speed and the draw/sound decisions GameActivity.doFrame asks for. */
@RunWith(RobolectricTestRunner.class)
public class FrameStabilizerTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	private FrameStabilizer make() {
		// Each call builds a new stabilizer and initialises it with its own EmuAudio, so
		// preferences written before the call are seen by it.
		FrameStabilizer fs = new FrameStabilizer(ctx, null);
		fs.init(ctx, new EmuAudio(ctx));
		return fs;
	}

	/** n frames as GameActivity.emulateFrame runs them, the engine taking emuTime ns each. */
	private static boolean[] run(FrameStabilizer fs, int n, long emuTime) {
		boolean[] drawn = new boolean[n];
		for (int i = 0; i < n; i++) {
			fs.notifyStartFrame();
			// shouldDrawFrame is asked after the frame has started and before its engine time is
			// reported, as in each real frame.
			drawn[i] = fs.shouldDrawFrame();
			fs.setEmulationTime(emuTime);
			fs.notifyEndFrame(3);
		}
		return drawn;
	}

	private static long millis(FrameStabilizer fs, int n) {
		long t0 = System.nanoTime();
		run(fs, n, 0);
		// The engine time is zero, so the measured time is the pacing delay alone; the integer
		// division truncates to whole milliseconds.
		return (System.nanoTime() - t0) / 1000000;
	}

	@Test
	public void framesArePacedAtTheEngineRateTimesTheSpeed() {
		FrameStabilizer fs = make();
		long normal = millis(fs, 30); // 60 fps
		// At 60 frames a second, 30 frames take 500 ms; the 490 bound leaves room for timer
		// granularity.
		assertTrue(normal >= 490);
		fs.setSpeed(16);
		long fast = millis(fs, 30);
		// At speed 16 the same 30 frames take about 500 / 16 = 31 ms, so the result must be at
		// least 30 ms and well under half the normal time.
		assertTrue(fast >= 30 && fast < normal / 2);
		fs.setSpeed(0.5f);
		// At half speed each interval doubles: 6 frames at 1/60 s take 100 ms, doubled to 200 ms,
		// checked against 195.
		assertTrue(millis(fs, 6) >= 195);
	}

	@Test
	public void drawingFollowsSpeedFrameSkipAndLatenessSoundOnlyUpToNormalSpeed() {
		FrameStabilizer fs = make();
		assertTrue(fs.shouldWriteAudio());
		fs.setSpeed(4);
		assertFalse(fs.shouldWriteAudio());
		boolean[] drawn = run(fs, 12, 0);
		for (int i = 0; i < drawn.length; i++) {
			// At speed 4 only indices 0, 4 and 8 may be drawn; a multiple of four may still be
			// skipped.
			assertTrue(!drawn[i] || i % 4 == 0);
		}

		// An engine slower than the frame interval: four drawings dropped, then one drawn.
		fs.setSpeed(1);
		// The engine time is reported before the run, so the lateness is already there when the
		// first frame of the run is asked.
		fs.setEmulationTime(1000000000L);
		assertArrayEquals(new boolean[] { false, false, false, false, true, false },
				run(fs, 6, 1000000000L));

		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putInt(ctx.getString(R.string.pref_key_quality_frame_skip), 1).commit();
		fs = make();
		// With frame skip 1 at normal speed, only even indices (0, 2, 4) may be drawn.
		drawn = run(fs, 6, 0);
		for (int i = 0; i < drawn.length; i++) {
			assertTrue(!drawn[i] || i % 2 == 0);
		}
		fs.uninit();
		// After uninit no sound is written, even at normal speed.
		assertFalse(fs.shouldWriteAudio());
	}
}
