/*
 * Checks the key assignment screen. Each step taps a row, presses a key into the dialog waiting
 * for it, then builds a fresh EmuKeyPad that follows the new assignments. Keys assigned to pad
 * buttons show up as bits in getKeyState. Keys assigned to functions send messages to the handler,
 * whose what values the messages list records in order once the main looper is idled.
 */
package com.dormevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;


import com.dormevex.emu.R;
import com.dormevex.emulation.EmuKeyPad;
import com.dormevex.engine.EmuEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GamePadDeviceActivityTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Holds msg.what of each message the key pad sends. Read only after the main looper has been
	 * idled.
	 */
	private final List<Integer> messages = new ArrayList<>();
	private ListView list;

	private void start() {
		GamePadDeviceActivity activity = Robolectric.buildActivity(GamePadDeviceActivity.class).setup().get();
		list = activity.findViewById(R.id.list_gamepad_device);
	}

	/** Taps the row with the title and presses the key in the dialog that waits for it. */
	private void assign(String title, int keyCode) {
		for (int i = 0; i < list.getCount(); i++) {
			// Builds each row's view from the adapter to read its text1 title.
			TextView row = list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1);
			if (title.equals(row.getText().toString())) {
				list.performItemClick(null, i, i);
				// The waiting dialog takes the next key event as the row's assignment.
				ShadowAlertDialog.getLatestAlertDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
				return;
			}
		}
		// Fails at once when no row has that title.
		throw new AssertionError("no row " + title);
	}

	private EmuKeyPad keyPad() {
		// The callback returns the boolean from add, which is true for a list, so each message
		// counts as handled.
		return new EmuKeyPad(ctx, new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what)));
	}

	@Test
	public void keyAssignedToAPadButtonPressesItInTheGame() {
		start();
		// all four systems are supported: X/Y and L/R rows, then five functions
		assertEquals(17, list.getCount());
		assign("A", KeyEvent.KEYCODE_BUTTON_R2);
		// a key another row held moves to the new row
		assign("B", KeyEvent.KEYCODE_DPAD_UP);
		EmuKeyPad pad = keyPad();
		pad.onKeyDown(KeyEvent.KEYCODE_BUTTON_R2, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R2));
		pad.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		// After the assignments, R2 gives A and DPAD_UP gives B.
		assertEquals(EmuEngine.EMU_PAD1_BUTTON_PRESS_A | EmuEngine.EMU_PAD1_BUTTON_PRESS_B, pad.getKeyState());
		// onKeyDown returns false for BUTTON_A, so the pad does not consume that key.
		assertFalse(pad.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
	}

	@Test
	public void keyAssignedToAFunctionSendsItsMessage() {
		start();
		assign("Screenshot", KeyEvent.KEYCODE_BUTTON_THUMBL);
		assign("Menu", KeyEvent.KEYCODE_BUTTON_MODE);
		EmuKeyPad pad = keyPad();
		pad.onKeyDown(KeyEvent.KEYCODE_BUTTON_THUMBL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_THUMBL));
		pad.onKeyDown(KeyEvent.KEYCODE_BUTTON_MODE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_MODE));
		shadowOf(Looper.getMainLooper()).idle();
		// Three messages arrive, one for the screenshot key and then two for the menu key.
		assertEquals(List.of(200, 100, 104), messages);
		// Function keys set no pad bits.
		assertEquals(0, pad.getKeyState());
	}
}
