package com.dormevex.emulation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;

import com.dormevex.activity.EditLayoutActivity;
import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.layout.EmuLayout;
import com.dormevex.utils.PreferencesMan;

/**
 * The on-screen pad: draws the layout's items over the game screen and turns touches into pad
 * bits (EmuEngine.EMU_PAD1_BUTTON_PRESS_*). The quick save, quick load, fast-forward and menu
 * buttons (items 10, 11, 12, 8) send 101, 102, 103, 104 to the handler. Turbo bits blink while
 * held, L/R can latch (toggle), and player 2 moves the bits to pad 2. A hidden pad keeps only its
 * menu button.
 */
public class EmuVirtualPad {
	public static final int PREF_VIBRATE_LENGTH = R.string.pref_key_vpad_vibrate_length;
	public static final int DEF_VIBRATE_LENGTH = 0;

	public static final int MSG_QUICK_SAVE = 101;
	public static final int MSG_QUICK_LOAD = 102;
	public static final int MSG_FAST_FORWARD = 103;
	public static final int MSG_MENU = 104;

	private static final int PAD_BITS = 0x00000fff;
	private static final int LR_BITS = EmuEngine.EMU_PAD1_BUTTON_PRESS_L | EmuEngine.EMU_PAD1_BUTTON_PRESS_R;

	/**
	 * Pad bits of the items 0..15; the d-pad's bits come from the touch's direction.
	 */
	private static final int[] ITEM_BITS = {
		0,
		EmuEngine.EMU_PAD1_BUTTON_PRESS_A,
		EmuEngine.EMU_PAD1_BUTTON_PRESS_B,
		EmuEngine.EMU_PAD1_BUTTON_PRESS_START,
		EmuEngine.EMU_PAD1_BUTTON_PRESS_SELECT,
		EmuEngine.EMU_PAD1_BUTTON_PRESS_L,
		EmuEngine.EMU_PAD1_BUTTON_PRESS_R,
		EmuEngine.EMU_PAD1_BUTTON_PRESS_A | EmuEngine.EMU_PAD1_BUTTON_PRESS_B,
		0, 0, 0, 0, 0,
		EmuEngine.EMU_PAD1_BUTTON_PRESS_X,
		EmuEngine.EMU_PAD1_BUTTON_PRESS_Y,
		EmuEngine.EMU_PAD1_BUTTON_PRESS_Y | EmuEngine.EMU_PAD1_BUTTON_PRESS_B,
	};

	/**
	 * Messages of the items 0..15 (0: none).
	 */
	private static final int[] ITEM_MESSAGES = {
		0, 0, 0, 0, 0, 0, 0, 0, MSG_MENU, 0, MSG_QUICK_SAVE, MSG_QUICK_LOAD, MSG_FAST_FORWARD, 0, 0, 0,
	};

	/**
	 * Images (released, pressed) of the items drawn; 7, 9 and 15 have none.
	 */
	private static final int[][] ITEM_IMAGES = {
		{ R.drawable.game_dpad, R.drawable.game_dpad2 },
		{ R.drawable.game_a_button, R.drawable.game_a_button2 },
		{ R.drawable.game_b_button, R.drawable.game_b_button2 },
		{ R.drawable.game_start, R.drawable.game_start2 },
		{ R.drawable.game_select, R.drawable.game_select2 },
		{ R.drawable.game_l_button, R.drawable.game_l_button2 },
		{ R.drawable.game_r_button, R.drawable.game_r_button2 },
		null,
		{ R.drawable.game_menu, R.drawable.game_menu2 },
		null,
		{ R.drawable.game_save_button, 0 },
		{ R.drawable.game_load_button, 0 },
		{ R.drawable.game_ff_button, 0 },
		{ R.drawable.game_x_button, R.drawable.game_x_button2 },
		{ R.drawable.game_y_button, R.drawable.game_y_button2 },
		null,
	};

	private static final int ITEM_COUNT = 16;
	private static final int MAX_POINTERS = 10;

	private Context mContext;
	private Handler mHandler;
	private EmuLayout mLayout;
	private Bitmap[][] mBitmaps = new Bitmap[ITEM_COUNT][];
	private Paint mPaint = new Paint();
	private Vibrator mVibrator = null;
	private int mVibrateLength = DEF_VIBRATE_LENGTH;

	private boolean mEnabled = true;
	private boolean mToggleLR = false;
	private boolean mPad2Enabled = false;
	private int mTurbo = 0;
	private int mTurboCount = 0;

	/**
	 * Items under each pointer (bit per item), and the pad bits of the pointers together.
	 */
	private int[] mPointerItems = new int[MAX_POINTERS];
	private int[] mPointerBits = new int[MAX_POINTERS];
	private int mPressedItems = 0;
	private int mToggleState = 0;
	private volatile int mKeyState = 0;

	public EmuVirtualPad(Context context, Handler handler, EmuLayout layout) {
		mContext = context;
		mHandler = handler;
		mLayout = layout;
		mPaint.setFilterBitmap(true);
		mPaint.setAlpha((int) (EditLayoutActivity.VPAD_ALPHA * 255));
	}

	public static void setDefaultPreferences(Context context) {
		PreferencesMan.setDefInt(context, PREF_VIBRATE_LENGTH, DEF_VIBRATE_LENGTH);
	}

	/**
	 * Reads the vibrate length and loads the images.
	 */
	public void init(Context context) {
		mContext = context;
		mVibrateLength = PreferencesMan.getInt(context, PREF_VIBRATE_LENGTH, DEF_VIBRATE_LENGTH);
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inScaled = false;
		Resources r = context.getResources();
		for (int i = 0; i < ITEM_COUNT; i++) {
			if (ITEM_IMAGES[i] == null || mLayout.getItemRect(i) == null) {
				mBitmaps[i] = null;
				continue;
			}
			Bitmap b1 = BitmapFactory.decodeResource(r, ITEM_IMAGES[i][0], opts);
			Bitmap b2 = (ITEM_IMAGES[i][1] != 0) ? BitmapFactory.decodeResource(r, ITEM_IMAGES[i][1], opts) : b1;
			mBitmaps[i] = new Bitmap[] { b1, b2 };
		}
		reset();
	}

	public void uninit() {
		for (int i = 0; i < ITEM_COUNT; i++) {
			mBitmaps[i] = null;
		}
		reset();
	}

	/**
	 * Releases every touch and latched button.
	 */
	public void reset() {
		for (int i = 0; i < MAX_POINTERS; i++) {
			mPointerItems[i] = 0;
			mPointerBits[i] = 0;
		}
		mPressedItems = 0;
		mToggleState = 0;
		mKeyState = 0;
	}

	/**
	 * The layout's rects changed: touches held over the old places are released.
	 */
	public void updateLayout() {
		reset();
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
		reset();
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setEnableToggleLR(boolean enable) {
		mToggleLR = enable;
		mToggleState = 0;
		updateKeyState();
	}

	public void setPad2Enabled(boolean enable) {
		mPad2Enabled = enable;
		updateKeyState();
	}

	/**
	 * Turbo bits as GameActivity keeps them (pad 1 and pad 2 bits together).
	 */
	public void setTurbo(int state) {
		mTurbo = state;
	}

	/**
	 * A copy of the menu button's rect (empty when it has none yet).
	 */
	public Rect getMenuButton() {
		Rect r = mLayout.getItemRect(8);
		return (r == null) ? new Rect() : new Rect(r);
	}

	/**
	 * Called once per frame from the emulation thread: the pressed bits, with turbo bits blinking.
	 */
	public int getKeyState() {
		return EmuKeyPad.applyTurbo(mKeyState, mTurbo, ++mTurboCount);
	}

	private boolean isItemShown(int index) {
		if (!mLayout.isItemEnabled(index)) {
			return false;
		}
		// a hidden pad keeps only the menu button
		return mEnabled || index == 8;
	}

	public void draw(Canvas canvas) {
		for (int i = 0; i < ITEM_COUNT; i++) {
			if (mBitmaps[i] == null || !isItemShown(i)) {
				continue;
			}
			Rect rect = mLayout.getItemRect(i);
			if (rect == null || rect.isEmpty()) {
				continue;
			}
			boolean pressed = (mPressedItems & (1 << i)) != 0;
			if ((i == 5 || i == 6) && (mToggleState & ITEM_BITS[i]) != 0) {
				pressed = true;
			}
			Bitmap bitmap = mBitmaps[i][pressed ? 1 : 0];
			if (bitmap != null) {
				canvas.drawBitmap(bitmap, null, rect, mPaint);
			}
		}
	}

	/**
	 * @return true when what the pad shows changed (redraw it)
	 */
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		int oldItems = mPressedItems;
		int oldState = mKeyState;
		int newPressed = 0;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_MOVE:
			for (int p = 0; p < event.getPointerCount(); p++) {
				int id = event.getPointerId(p);
				if (id >= MAX_POINTERS) {
					continue;
				}
				boolean down = (action == MotionEvent.ACTION_DOWN)
						|| (action == MotionEvent.ACTION_POINTER_DOWN && p == event.getActionIndex());
				newPressed |= onPointer(id, (int) event.getX(p), (int) event.getY(p), down);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP: {
			int id = event.getPointerId(event.getActionIndex());
			if (id < MAX_POINTERS) {
				mPointerItems[id] = 0;
				mPointerBits[id] = 0;
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			for (int i = 0; i < MAX_POINTERS; i++) {
				mPointerItems[i] = 0;
				mPointerBits[i] = 0;
			}
			break;
		}

		int items = 0;
		for (int i = 0; i < MAX_POINTERS; i++) {
			items |= mPointerItems[i];
		}
		mPressedItems = items;
		updateKeyState();

		if (newPressed != 0 && mVibrateLength > 0 && mVibrator != null) {
			mVibrator.vibrate(mVibrateLength);
		}
		return oldItems != mPressedItems || oldState != mKeyState;
	}

	/**
	 * Finds the items under one pointer and keeps them and their bits.
	 * @return the items newly pressed by this pointer (bit per item)
	 */
	private int onPointer(int id, int x, int y, boolean down) {
		int items = 0;
		int bits = 0;
		for (int i = 0; i < ITEM_COUNT; i++) {
			if (i == 9 || !isItemShown(i)) {
				continue;
			}
			Rect r = mLayout.getItemRect(i);
			if (r == null || !r.contains(x, y)) {
				continue;
			}
			items |= 1 << i;
			bits |= (i == 0) ? getDPadBits(r, x, y) : ITEM_BITS[i];
		}
		int newItems = items & ~mPointerItems[id];
		if (down == false) {
			// a sliding finger presses buttons but doesn't repeat the function buttons
			for (int i = 0; i < ITEM_COUNT; i++) {
				if (ITEM_MESSAGES[i] != 0) {
					newItems &= ~(1 << i);
				}
			}
		}
		for (int i = 0; i < ITEM_COUNT; i++) {
			if ((newItems & (1 << i)) == 0) {
				continue;
			}
			if (ITEM_MESSAGES[i] != 0 && mHandler != null) {
				mHandler.sendEmptyMessage(ITEM_MESSAGES[i]);
			}
			if (mToggleLR && (i == 5 || i == 6)) {
				mToggleState ^= ITEM_BITS[i];
			}
		}
		mPointerItems[id] = items;
		mPointerBits[id] = bits;
		return newItems;
	}

	/**
	 * Eight directions: the d-pad's area is cut into 45 degree sectors around its centre; a touch
	 * in the middle eighth presses nothing.
	 */
	private static int getDPadBits(Rect r, int x, int y) {
		float dx = x - r.exactCenterX();
		float dy = y - r.exactCenterY();
		float dead = Math.min(r.width(), r.height()) / 8f;
		if (dx * dx + dy * dy < dead * dead) {
			return 0;
		}
		double angle = Math.toDegrees(Math.atan2(-dy, dx));
		if (angle < 0) {
			angle += 360;
		}
		int sector = (int) ((angle + 22.5) / 45) % 8;
		final int[] dirs = {
			EmuEngine.EMU_PAD1_BUTTON_PRESS_RIGHT,
			EmuEngine.EMU_PAD1_BUTTON_PRESS_RIGHT | EmuEngine.EMU_PAD1_BUTTON_PRESS_UP,
			EmuEngine.EMU_PAD1_BUTTON_PRESS_UP,
			EmuEngine.EMU_PAD1_BUTTON_PRESS_UP | EmuEngine.EMU_PAD1_BUTTON_PRESS_LEFT,
			EmuEngine.EMU_PAD1_BUTTON_PRESS_LEFT,
			EmuEngine.EMU_PAD1_BUTTON_PRESS_LEFT | EmuEngine.EMU_PAD1_BUTTON_PRESS_DOWN,
			EmuEngine.EMU_PAD1_BUTTON_PRESS_DOWN,
			EmuEngine.EMU_PAD1_BUTTON_PRESS_DOWN | EmuEngine.EMU_PAD1_BUTTON_PRESS_RIGHT,
		};
		return dirs[sector];
	}

	private void updateKeyState() {
		int bits = 0;
		for (int i = 0; i < MAX_POINTERS; i++) {
			bits |= mPointerBits[i];
		}
		if (mToggleLR) {
			bits = (bits & ~LR_BITS) | mToggleState;
		}
		bits &= PAD_BITS;
		mKeyState = mPad2Enabled ? (bits << 12) : bits;
	}
}
