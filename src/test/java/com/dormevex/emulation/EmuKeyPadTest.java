/*
 * Tests EmuKeyPad, which turns hardware key events into a pad bit mask read through getKeyState
 * and sends some events as handler messages. The handler appends each message's what to a list on
 * the main looper, so the looper must be idled before the list is checked. The tests cover the
 * default key map and the first-key message that reset re-arms, turbo blinking only the buttons of
 * its mask, and key assignments read from default shared preferences, including function keys that
 * only send messages.
 */
package com.dormevex.emulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;


import com.dormevex.engine.EmuEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmuKeyPadTest {
	private static final int A = EmuEngine.EMU_PAD1_BUTTON_PRESS_A;
	private static final int B = EmuEngine.EMU_PAD1_BUTTON_PRESS_B;
	private static final int UP = EmuEngine.EMU_PAD1_BUTTON_PRESS_UP;

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final List<Integer> messages = new ArrayList<>();
	/**
	 * Records each message's what in arrival order; entries appear only once the main looper runs.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what));

	private boolean down(EmuKeyPad pad, int keyCode) {
		// A plain down event with a repeat count of 0, so it counts as a first press.
		return pad.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	private boolean up(EmuKeyPad pad, int keyCode) {
		return pad.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void defaultKeysPressPadBitsAndTheFirstKeyHidesThePad() {
		EmuKeyPad pad = new EmuKeyPad(ctx, handler);
		// Back is not consumed, so the system still handles it, and DPAD_UP and BUTTON_A map to UP
		// and A by default.
		assertFalse(down(pad, KeyEvent.KEYCODE_BACK));
		assertTrue(down(pad, KeyEvent.KEYCODE_DPAD_UP));
		assertTrue(down(pad, KeyEvent.KEYCODE_BUTTON_A));
		// An unmapped key is not consumed and changes no bits.
		assertFalse(down(pad, KeyEvent.KEYCODE_Z));
		assertEquals(UP | A, pad.getKeyState());
		assertTrue(up(pad, KeyEvent.KEYCODE_DPAD_UP));
		assertEquals(A, pad.getKeyState());
		idle();
		// Back (a system key) sends nothing; the first other key sends 200 once until reset
		assertEquals(Arrays.asList(200), messages);
		// reset clears the held bits and re-arms the first-key message, so the B press below sends
		// 200 again.
		pad.reset();
		assertEquals(0, pad.getKeyState());
		down(pad, KeyEvent.KEYCODE_BUTTON_B);
		idle();
		assertEquals(Arrays.asList(200, 200), messages);
	}

	@Test
	public void turboBlinksOnlyItsButtons() {
		EmuKeyPad pad = new EmuKeyPad(ctx, handler);
		// With this mask, A is set in 4 of 8 reads, counted per getKeyState call, while held B
		// stays set in every read.
		pad.setTurbo(0x1001);
		down(pad, KeyEvent.KEYCODE_BUTTON_A);
		down(pad, KeyEvent.KEYCODE_BUTTON_B);
		int aFrames = 0;
		for (int i = 0; i < 8; i++) {
			int state = pad.getKeyState();
			assertEquals(B, state & B);
			aFrames += (state & A) != 0 ? 1 : 0;
		}
		assertEquals(4, aFrames);
		// A mask of 0 makes both held buttons steady again.
		pad.setTurbo(0);
		for (int i = 0; i < 4; i++) {
			assertEquals(A | B, pad.getKeyState());
		}
	}

	@Test
	public void storedKeysAndFunctionKeysSendTheirMessages() {
		// The stored key codes are committed before the pad is built, so X now presses B and F5
		// and F12 send messages.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putInt("gamepad_key_quick_save", KeyEvent.KEYCODE_F5)
				.putInt("gamepad_key_screenshot", KeyEvent.KEYCODE_F12)
				.putInt("gamepad_key_b", KeyEvent.KEYCODE_X)
				.commit();
		EmuKeyPad pad = new EmuKeyPad(ctx, handler);
		assertTrue(down(pad, KeyEvent.KEYCODE_X));
		assertEquals(B, pad.getKeyState());
		assertTrue(down(pad, KeyEvent.KEYCODE_F5));
		// a held key's repeats send nothing more
		pad.onKeyDown(KeyEvent.KEYCODE_F5, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F5, 1));
		assertTrue(up(pad, KeyEvent.KEYCODE_F5));
		assertTrue(down(pad, KeyEvent.KEYCODE_F12));
		assertEquals(B, pad.getKeyState());
		idle();
		// Expected order: 200 for the first key X, one message for F5 despite its repeat, then one
		// for F12; B stays the only set bit throughout.
		assertEquals(Arrays.asList(200, 101, 100), messages);
	}
}
