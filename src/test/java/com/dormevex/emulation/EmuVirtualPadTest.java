/*
 * Tests EmuVirtualPad, the on-screen pad, over an EmuLayout built for an SFC ROM type with the XY
 * and LR button flags. create lays out the items for a 720 by 1280 screen and builds the pad with
 * a handler that records each message's what, touch sends a one-pointer event and returns the
 * resulting bit mask, and press touches the centre of an item's rectangle. Items are named by
 * their layout index; the tests check buttons, d-pad directions, item messages, a disabled pad,
 * latched L and R, and turbo.
 */
package com.dormevex.emulation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.dormevex.engine.EmuEngine;
import com.dormevex.layout.EmuLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmuVirtualPadTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final List<Integer> messages = new ArrayList<>();
	private EmuLayout layout;
	private EmuVirtualPad pad;

	private void create() {
		layout = new EmuLayout(ctx, EmuEngine.ROM_TYPE_SFC | EmuEngine.FLAG_BUTTON_XY | EmuEngine.FLAG_BUTTON_LR);
		// Scale 2 and the screen size give the item rectangles that press and the d-pad touches
		// use.
		layout.init(2f);
		layout.updateLayout(ctx, 720, 1280);
		pad = new EmuVirtualPad(ctx, new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what)), layout);
		pad.init(ctx);
	}

	private int touch(int action, int x, int y) {
		// Each event is handled and then recycled; only the returned mask is kept.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		pad.onTouchEvent(event);
		event.recycle();
		return pad.getKeyState();
	}

	private int press(int item) {
		Rect r = layout.getItemRect(item);
		return touch(MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
	}

	@Test
	public void touchesPressButtonsAndDPadDirections() {
		create();
		// Item 1 is A, and item 7 covers A and B together.
		assertEquals(EmuEngine.EMU_PAD1_BUTTON_PRESS_A, press(1));
		// sliding onto A+B presses both; lifting releases everything
		Rect ab = layout.getItemRect(7);
		assertEquals(EmuEngine.EMU_PAD1_BUTTON_PRESS_A | EmuEngine.EMU_PAD1_BUTTON_PRESS_B,
				touch(MotionEvent.ACTION_MOVE, ab.centerX(), ab.centerY()));
		assertEquals(0, touch(MotionEvent.ACTION_UP, ab.centerX(), ab.centerY()));
		Rect d = layout.getItemRect(0);
		// D-pad item 0: near the right edge at mid height gives RIGHT, near the top-left corner
		// gives UP and LEFT, and the centre gives no direction.
		assertEquals(EmuEngine.EMU_PAD1_BUTTON_PRESS_RIGHT, touch(MotionEvent.ACTION_DOWN, d.right - 4, d.centerY()));
		assertEquals(EmuEngine.EMU_PAD1_BUTTON_PRESS_UP | EmuEngine.EMU_PAD1_BUTTON_PRESS_LEFT,
				touch(MotionEvent.ACTION_MOVE, d.left + 4, d.top + 4));
		assertEquals(0, touch(MotionEvent.ACTION_MOVE, d.centerX(), d.centerY()));
		// player 2 gets the same buttons 12 bits higher
		pad.setPad2Enabled(true);
		// Item 14 gives player 2's Y once the second pad is on.
		assertEquals(EmuEngine.EMU_PAD2_BUTTON_PRESS_Y, press(14));
	}

	@Test
	public void functionButtonsSendMessagesAndAHiddenPadKeepsTheMenu() {
		create();
		// Items 10, 11, 12 and 8 set no pad bits; each sends one message, 101, 102, 103 and 104 in
		// that order.
		for (int item : new int[] { 10, 11, 12, 8 }) {
			assertEquals(0, press(item));
			touch(MotionEvent.ACTION_UP, 0, 0);
		}
		// Disabled, item 1 presses nothing and item 10 sends nothing, but item 8 still sends 104,
		// as the final list shows.
		pad.setEnabled(false);
		assertEquals(0, press(1));
		touch(MotionEvent.ACTION_UP, 0, 0);
		press(10);
		touch(MotionEvent.ACTION_UP, 0, 0);
		press(8);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(101, 102, 103, 104, 104), messages);
	}

	@Test
	public void toggledLRLatchUntilTappedAgainAndTurboBlinks() {
		create();
		// With toggling on, a tap on item 5 leaves L set after lifting, and a second tap clears
		// it.
		pad.setEnableToggleLR(true);
		press(5);
		assertEquals(EmuEngine.EMU_PAD1_BUTTON_PRESS_L, touch(MotionEvent.ACTION_UP, 0, 0));
		press(5);
		assertEquals(0, touch(MotionEvent.ACTION_UP, 0, 0));

		// With this mask and item 1 held, the state is non-zero in 4 of 8 reads, counted per
		// getKeyState call.
		pad.setTurbo(0x1001);
		press(1);
		int pressed = 0;
		for (int i = 0; i < 8; i++) {
			pressed += pad.getKeyState() != 0 ? 1 : 0;
		}
		assertEquals(4, pressed);
	}
}
