package com.dormevex.emulation;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;

import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.utils.PreferencesMan;

/**
 * Hardware keys (keyboard, gamepad) to pad 1 bits, by the key stored for each pad button in
 * GamePadDeviceActivity. The keys of the functions send their message to the game's handler
 * (104 menu, 101 quick save, 102 quick load, 103 fast-forward, 100 screenshot), and the first key
 * after init or reset sends 200 (auto-hide the on-screen pad).
 */
public class EmuKeyPad {
	public static final int MSG_SCREENSHOT = 100;
	public static final int MSG_AUTO_HIDE_VPAD = 200;

	/**
	 * Pad buttons in the order GamePadDeviceActivity lists them, their preference keys and default
	 * keys.
	 */
	public static final int[] BUTTON_BITS = {
		EmuEngine.EMU_PAD1_BUTTON_PRESS_UP,
		EmuEngine.EMU_PAD1_BUTTON_PRESS_DOWN,
		EmuEngine.EMU_PAD1_BUTTON_PRESS_LEFT,
		EmuEngine.EMU_PAD1_BUTTON_PRESS_RIGHT,
		EmuEngine.EMU_PAD1_BUTTON_PRESS_A,
		EmuEngine.EMU_PAD1_BUTTON_PRESS_B,
		EmuEngine.EMU_PAD1_BUTTON_PRESS_X,
		EmuEngine.EMU_PAD1_BUTTON_PRESS_Y,
		EmuEngine.EMU_PAD1_BUTTON_PRESS_L,
		EmuEngine.EMU_PAD1_BUTTON_PRESS_R,
		EmuEngine.EMU_PAD1_BUTTON_PRESS_START,
		EmuEngine.EMU_PAD1_BUTTON_PRESS_SELECT,
	};
	public static final int[] BUTTON_PREFS = {
		R.string.pref_key_gamepad_key_up,
		R.string.pref_key_gamepad_key_down,
		R.string.pref_key_gamepad_key_left,
		R.string.pref_key_gamepad_key_right,
		R.string.pref_key_gamepad_key_a,
		R.string.pref_key_gamepad_key_b,
		R.string.pref_key_gamepad_key_x,
		R.string.pref_key_gamepad_key_y,
		R.string.pref_key_gamepad_key_l,
		R.string.pref_key_gamepad_key_r,
		R.string.pref_key_gamepad_key_start,
		R.string.pref_key_gamepad_key_select,
	};
	public static final int[] BUTTON_DEF_KEYS = {
		KeyEvent.KEYCODE_DPAD_UP,
		KeyEvent.KEYCODE_DPAD_DOWN,
		KeyEvent.KEYCODE_DPAD_LEFT,
		KeyEvent.KEYCODE_DPAD_RIGHT,
		KeyEvent.KEYCODE_BUTTON_A,
		KeyEvent.KEYCODE_BUTTON_B,
		KeyEvent.KEYCODE_BUTTON_X,
		KeyEvent.KEYCODE_BUTTON_Y,
		KeyEvent.KEYCODE_BUTTON_L1,
		KeyEvent.KEYCODE_BUTTON_R1,
		KeyEvent.KEYCODE_BUTTON_START,
		KeyEvent.KEYCODE_BUTTON_SELECT,
	};

	/**
	 * Functions: messages and preference keys; no key by default.
	 */
	public static final int[] FUNCTION_MESSAGES = {
		EmuVirtualPad.MSG_MENU, EmuVirtualPad.MSG_QUICK_SAVE, EmuVirtualPad.MSG_QUICK_LOAD,
		EmuVirtualPad.MSG_FAST_FORWARD, MSG_SCREENSHOT
	};
	public static final int[] FUNCTION_PREFS = {
		R.string.pref_key_gamepad_key_menu,
		R.string.pref_key_gamepad_key_quick_save,
		R.string.pref_key_gamepad_key_quick_load,
		R.string.pref_key_gamepad_key_fast_forward,
		R.string.pref_key_gamepad_key_screenshot,
	};

	/**
	 * Turbo bits are pressed for TURBO_FRAMES frames, then released for as many.
	 */
	private static final int TURBO_FRAMES = 2;

	private Handler mHandler;
	private int[] mButtonKeys = new int[BUTTON_BITS.length];
	private int[] mFunctionKeys = new int[FUNCTION_MESSAGES.length];
	private int mTurbo = 0;
	private int mTurboCount = 0;
	private boolean mAutoHideSent = false;
	private volatile int mKeyState = 0;

	public EmuKeyPad(Context context, Handler handler) {
		mHandler = handler;
		init(context);
	}

	/**
	 * The key stored for the pad button (index in BUTTON_PREFS) or its default.
	 */
	public static int getButtonKey(Context context, int index) {
		return PreferencesMan.getInt(context, BUTTON_PREFS[index], BUTTON_DEF_KEYS[index]);
	}

	/**
	 * The key stored for the function (index in FUNCTION_PREFS), 0 for none.
	 */
	public static int getFunctionKey(Context context, int index) {
		return PreferencesMan.getInt(context, FUNCTION_PREFS[index], 0);
	}

	/**
	 * Reads the keys again (they may have changed in the settings).
	 */
	public void init(Context context) {
		for (int i = 0; i < BUTTON_BITS.length; i++) {
			mButtonKeys[i] = getButtonKey(context, i);
		}
		for (int i = 0; i < FUNCTION_MESSAGES.length; i++) {
			mFunctionKeys[i] = getFunctionKey(context, i);
		}
		reset();
	}

	public void uninit() {
		reset();
	}

	public void onPause() {
		reset();
	}

	public void onResume() {
	}

	public void onDestroy() {
		reset();
		mHandler = null;
	}

	public void reset() {
		mKeyState = 0;
		mAutoHideSent = false;
	}

	public void setTurbo(int state) {
		mTurbo = state;
	}

	/**
	 * Called once per frame from the emulation thread: the held bits, with turbo bits blinking.
	 */
	public int getKeyState() {
		return applyTurbo(mKeyState, mTurbo, ++mTurboCount);
	}

	/**
	 * The turbo bits of state released in every other run of TURBO_FRAMES frames; the on-screen
	 * pad blinks by the same rule.
	 */
	static int applyTurbo(int state, int turbo, int frame) {
		if (((frame / TURBO_FRAMES) & 1) != 0) {
			state &= ~turbo;
		}
		return state;
	}

	private int getBits(int keyCode) {
		int bits = 0;
		for (int i = 0; i < BUTTON_BITS.length; i++) {
			if (mButtonKeys[i] == keyCode) {
				bits |= BUTTON_BITS[i];
			}
		}
		return bits;
	}

	private void sendMessage(int what) {
		if (mHandler != null) {
			mHandler.sendEmptyMessage(what);
		}
	}

	/**
	 * @return true when the key is a pad button's or a function's (consumed)
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (!mAutoHideSent && !event.isSystem()) {
			mAutoHideSent = true;
			sendMessage(MSG_AUTO_HIDE_VPAD);
		}

		boolean handled = false;
		int bits = getBits(keyCode);
		if (bits != 0) {
			mKeyState |= bits;
			handled = true;
		}
		for (int i = 0; i < FUNCTION_MESSAGES.length; i++) {
			if (mFunctionKeys[i] != 0 && mFunctionKeys[i] == keyCode) {
				if (event.getRepeatCount() == 0) {
					sendMessage(FUNCTION_MESSAGES[i]);
				}
				handled = true;
			}
		}
		return handled;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;
		int bits = getBits(keyCode);
		if (bits != 0) {
			mKeyState &= ~bits;
			handled = true;
		}
		for (int i = 0; i < FUNCTION_MESSAGES.length; i++) {
			if (mFunctionKeys[i] != 0 && mFunctionKeys[i] == keyCode) {
				handled = true;
			}
		}
		return handled;
	}
}
