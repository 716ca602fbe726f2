package com.dormevex.layout;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.View;

import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.utils.PreferencesMan;

/**
 * Rects of the on-screen pad items and of the game screen, one layout per orientation, kept in
 * the preferences. Item indices: 0 d-pad, 1 A, 2 B, 3 start, 4 select, 5 L, 6 R, 7 A+B, 8 menu,
 * 9 screen, 10 quick save, 11 quick load, 12 fast-forward, 13 X, 14 Y, 15 Y+B.
 * The layout is made for the size given to updateLayout; a wider than high area is landscape.
 */
public class EmuLayout {
	public static final int PREF_AB_BUTTON = R.string.pref_key_vpad_ab_button;
	public static final int PREF_YB_BUTTON = R.string.pref_key_vpad_yb_button;
	public static final boolean DEF_AB_BUTTON = true;
	public static final boolean DEF_YB_BUTTON = true;

	private static final int PREF_LAYOUT_PORTRAIT = R.string.pref_key_emulayout_portrait;
	private static final int PREF_LAYOUT_LANDSCAPE = R.string.pref_key_emulayout_landscape;

	private static final int ITEM_COUNT = 16;
	private static final int DEF_VPAD_SIZE = 2;

	/**
	 * The grid the editor snaps to, in dp.
	 */
	private static final int LAYOUT_UNIT_DP = 8;

	/**
	 * Scale of the size presets smallest, small, normal, large, largest.
	 */
	private static final float[] SIZE_SCALES = { 0.6f, 0.8f, 1.0f, 1.2f, 1.4f };

	/**
	 * Width and height in dp of each item at the normal size. The screen (9) takes the ROM's
	 * picture size instead.
	 */
	private static final int[][] ITEM_SIZES = {
		{ 128, 128 },	// 0 d-pad
		{ 56, 56 },		// 1 A
		{ 56, 56 },		// 2 B
		{ 56, 28 },		// 3 start
		{ 56, 28 },		// 4 select
		{ 72, 36 },		// 5 L
		{ 72, 36 },		// 6 R
		{ 28, 28 },		// 7 A+B
		{ 40, 40 },		// 8 menu
		{ 0, 0 },		// 9 screen
		{ 40, 40 },		// 10 quick save
		{ 40, 40 },		// 11 quick load
		{ 40, 40 },		// 12 fast-forward
		{ 56, 56 },		// 13 X
		{ 56, 56 },		// 14 Y
		{ 28, 28 },		// 15 Y+B
	};

	/**
	 * Picture sizes in the order of EmuEngine.ROM_TYPES.
	 */
	private static final int[][] SCREEN_SIZES = {
		{ 256, 240 }, { 256, 224 }, { 160, 144 }, { 240, 160 },
	};

	private int mLayoutFlags;
	private float mDensity = 1.0f;
	private int mLayoutUnit = LAYOUT_UNIT_DP;
	private int mWidth = 0;
	private int mHeight = 0;
	private boolean mLandscape = false;
	private boolean mLoaded = false;
	private Rect[] mRects = new Rect[ITEM_COUNT];
	private int mVPadSize = DEF_VPAD_SIZE;
	private boolean mVPadEnabled = true;
	private boolean mQuickSaveEnabled = true;
	private boolean mQuickLoadEnabled = true;
	private boolean mFastForwardEnabled = true;
	private boolean mRestrictionEnabled = false;
	private boolean mABEnabled;
	private boolean mYBEnabled;

	public EmuLayout(Context context, int layoutFlags) {
		mLayoutFlags = layoutFlags;
		loadPreferences(context);
		createRects();
	}

	private void loadPreferences(Context context) {
		mABEnabled = PreferencesMan.getBoolean(context, PREF_AB_BUTTON, DEF_AB_BUTTON);
		mYBEnabled = isXYEnabled() && PreferencesMan.getBoolean(context, PREF_YB_BUTTON, DEF_YB_BUTTON);
	}

	public static void setDefaultPreferences(Context context) {
		PreferencesMan.setDefBoolean(context, PREF_AB_BUTTON, DEF_AB_BUTTON);
		PreferencesMan.setDefBoolean(context, PREF_YB_BUTTON, DEF_YB_BUTTON);
	}

	private void createRects() {
		for (int i = 0; i < ITEM_COUNT; i++) {
			mRects[i] = isItemPresent(i) ? new Rect() : null;
		}
	}

	/**
	 * The next updateLayout reads the stored layout again.
	 */
	public void init(float density) {
		mDensity = density;
		mLayoutUnit = Math.max(1, Math.round(LAYOUT_UNIT_DP * density));
		mLoaded = false;
	}

	public void uninit() {
		mLoaded = false;
		mWidth = 0;
		mHeight = 0;
		createRects();
	}

	public float getDensity() {
		return mDensity;
	}

	public int getLayoutUnit() {
		return mLayoutUnit;
	}

	public int getLayoutFlags() {
		return mLayoutFlags;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public boolean isLREnabled() {
		return (mLayoutFlags & EmuEngine.FLAG_BUTTON_LR) != 0;
	}

	public boolean isXYEnabled() {
		return (mLayoutFlags & EmuEngine.FLAG_BUTTON_XY) != 0;
	}

	public boolean isABEnabled() {
		return mABEnabled;
	}

	public boolean isYBEnabled() {
		return mYBEnabled;
	}

	public int getVPadSize() {
		return mVPadSize;
	}

	public boolean isVpadEnabled() {
		return mVPadEnabled;
	}

	public void setVPadEnabled(boolean enabled) {
		mVPadEnabled = enabled;
	}

	public boolean isQuickSaveEnabled() {
		return mQuickSaveEnabled;
	}

	public void setQuickSaveEnabled(boolean enabled) {
		mQuickSaveEnabled = enabled;
	}

	public boolean isQuickLoadEnabled() {
		return mQuickLoadEnabled;
	}

	public void setQuickLoadEnabled(boolean enabled) {
		mQuickLoadEnabled = enabled;
	}

	public boolean isFastForwardEnabled() {
		return mFastForwardEnabled;
	}

	public void setFastForwardEnabled(boolean enabled) {
		mFastForwardEnabled = enabled;
	}

	/**
	 * The restriction takes the quick save, quick load and fast-forward buttons away.
	 */
	public boolean getRestrictionEnabled() {
		return mRestrictionEnabled;
	}

	public void setRestrictionEnabled(boolean enabled) {
		mRestrictionEnabled = enabled;
	}

	/**
	 * L/R only with FLAG_BUTTON_LR, X/Y only with FLAG_BUTTON_XY, Y+B only with X/Y.
	 */
	private boolean isItemPresent(int index) {
		switch (index) {
		case 5:
		case 6:
			return isLREnabled();
		case 7:
			return mABEnabled;
		case 13:
		case 14:
			return isXYEnabled();
		case 15:
			return mYBEnabled;
		default:
			return index >= 0 && index < ITEM_COUNT;
		}
	}

	/**
	 * Whether the item is shown and used: the pad's buttons follow the pad toggle; the menu
	 * button and the screen are always there.
	 */
	public boolean isItemEnabled(int index) {
		if (!isItemPresent(index)) {
			return false;
		}
		switch (index) {
		case 8:
		case 9:
			return true;
		case 10:
			return mQuickSaveEnabled && !mRestrictionEnabled;
		case 11:
			return mQuickLoadEnabled && !mRestrictionEnabled;
		case 12:
			return mFastForwardEnabled && !mRestrictionEnabled;
		default:
			return mVPadEnabled;
		}
	}

	/**
	 * The stored rect itself (callers change it in place), or null for an item the ROM's flags
	 * leave out.
	 */
	public Rect getItemRect(int index) {
		if (index < 0 || index >= ITEM_COUNT) {
			return null;
		}
		return mRects[index];
	}

	public boolean isLayoutChanged(View frame) {
		return frame.getWidth() != mWidth || frame.getHeight() != mHeight;
	}

	/**
	 * Lays the items out for an area of w x h. The first call after init reads the stored layout
	 * of the area's orientation (or makes the default one); later calls move the items with the
	 * edge they are nearest to.
	 */
	public void updateLayout(Context context, int w, int h) {
		if (w <= 0 || h <= 0) {
			// not measured yet: nothing to place, the stored layout is read with the real size
			mWidth = w;
			mHeight = h;
			mLoaded = false;
			createRects();
			return;
		}
		boolean landscape = w > h;
		if (!mLoaded || landscape != mLandscape) {
			mLandscape = landscape;
			mLoaded = true;
			// A+B and Y+B may have been switched in the settings since
			loadPreferences(context);
			createRects();
			if (!loadLayout(context, w, h)) {
				mWidth = w;
				mHeight = h;
				setDefaultLayout();
			}
			return;
		}
		moveRects(mWidth, mHeight, w, h);
		mWidth = w;
		mHeight = h;
	}

	private void moveRects(int oldW, int oldH, int w, int h) {
		for (int i = 0; i < ITEM_COUNT; i++) {
			Rect r = mRects[i];
			if (r == null || r.isEmpty()) {
				continue;
			}
			int dx = (r.centerX() > oldW / 2) ? (w - oldW) : 0;
			int dy = (r.centerY() > oldH / 2) ? (h - oldH) : 0;
			r.offset(dx, dy);
			reviseRect(w, h, r);
		}
	}

	public void restoreDefault(Context context, int size) {
		mVPadSize = size;
		setDefaultLayout();
	}

	/**
	 * Width and height of the item at the size preset (0 smallest .. 4 largest), as
	 * Rect(0, 0, w, h). The screen's size is the picture of the first ROM type in the flags.
	 */
	public static Rect getItemDefaultSize(int index, int size, float density, int layoutFlags) {
		if (size < 0 || size >= SIZE_SCALES.length) {
			size = DEF_VPAD_SIZE;
		}
		float scale = SIZE_SCALES[size] * density;
		int w = ITEM_SIZES[index][0];
		int h = ITEM_SIZES[index][1];
		if (index == 9) {
			int[] s = getScreenSize(layoutFlags);
			w = s[0];
			h = s[1];
		}
		return new Rect(0, 0, Math.round(w * scale), Math.round(h * scale));
	}

	private static int[] getScreenSize(int layoutFlags) {
		for (int i = 0; i < EmuEngine.ROM_TYPES.length; i++) {
			if ((layoutFlags & EmuEngine.ROM_TYPES[i]) != 0) {
				return SCREEN_SIZES[i];
			}
		}
		return SCREEN_SIZES[0];
	}

	/**
	 * Keeps a resized rect within the size presets' range (smallest .. largest, and at least one
	 * layout unit) and at the item's shape, with the corner given fixed: 1 left, 2 right, 4 top,
	 * 8 bottom (5 left-top, 6 right-top, 9 left-bottom, 10 right-bottom).
	 */
	public static void reviseSize(Rect rect, int index, int corner, int unit, float density) {
		Rect min = getItemDefaultSize(index, 0, density, 0);
		Rect max = getItemDefaultSize(index, SIZE_SCALES.length - 1, density, 0);
		int w = rect.width();
		w = Math.max(w, Math.max(min.width(), unit));
		w = Math.min(w, Math.max(max.width(), unit));
		int h = (ITEM_SIZES[index][0] == 0) ? w : Math.round((float) w * ITEM_SIZES[index][1] / ITEM_SIZES[index][0]);

		if ((corner & 2) != 0) {
			rect.left = rect.right - w;
		} else {
			rect.right = rect.left + w;
		}
		if ((corner & 8) != 0) {
			rect.top = rect.bottom - h;
		} else {
			rect.bottom = rect.top + h;
		}
	}

	/**
	 * Moves the rect inside 0, 0, w, h; a rect larger than the area keeps its left/top edge at 0.
	 */
	public static void reviseRect(int w, int h, Rect rect) {
		if (rect.right > w) {
			rect.offset(w - rect.right, 0);
		}
		if (rect.left < 0) {
			rect.offset(-rect.left, 0);
		}
		if (rect.bottom > h) {
			rect.offset(0, h - rect.bottom);
		}
		if (rect.top < 0) {
			rect.offset(0, -rect.top);
		}
	}

	/**
	 * A+B: a square of half the smaller button, centred between the centres of A and B.
	 */
	public void updateAB() {
		updateBetween(7, 1, 2);
	}

	/**
	 * Y+B: as A+B, between Y and B.
	 */
	public void updateYB() {
		updateBetween(15, 14, 2);
	}

	private void updateBetween(int index, int index1, int index2) {
		Rect r = mRects[index];
		Rect r1 = mRects[index1];
		Rect r2 = mRects[index2];
		if (r == null || r1 == null || r2 == null) {
			return;
		}
		int half = Math.min(r1.width(), r2.width()) / 4;
		int cx = (r1.centerX() + r2.centerX()) / 2;
		int cy = (r1.centerY() + r2.centerY()) / 2;
		r.set(cx - half, cy - half, cx + half, cy + half);
	}

	private Rect sized(int index) {
		return getItemDefaultSize(index, mVPadSize, mDensity, mLayoutFlags);
	}

	private void place(int index, int left, int top) {
		Rect r = mRects[index];
		if (r == null) {
			return;
		}
		Rect s = sized(index);
		r.set(left, top, left + s.width(), top + s.height());
		reviseRect(mWidth, mHeight, r);
	}

	/**
	 * Portrait: the screen at the top over the whole width, the pad below it (from the bottom up:
	 * start and select, d-pad and buttons, L and R). Landscape: the screen over the whole height
	 * in the middle, the pad at both sides. Quick save, quick load,
	 * fast-forward and menu make a row in the middle, below the screen (portrait; no lower than
	 * above L and R) or at the top (landscape).
	 */
	private void setDefaultLayout() {
		int w = mWidth;
		int h = mHeight;
		int m = mLayoutUnit;
		if (w <= 0 || h <= 0) {
			createRects();
			return;
		}

		// screen
		int[] ss = getScreenSize(mLayoutFlags);
		int rowTop;
		if (mLandscape) {
			int sw = Math.min(w, h * ss[0] / ss[1]);
			mRects[9].set((w - sw) / 2, 0, (w - sw) / 2 + sw, h);
			rowTop = m;
		} else {
			int sh = Math.min(h, w * ss[1] / ss[0]);
			mRects[9].set(0, 0, w, sh);
			rowTop = sh + m;
		}

		// start, select
		Rect st = sized(3);
		if (mLandscape) {
			place(4, m, h - m - st.height());
			place(3, w - m - st.width(), h - m - st.height());
		} else {
			place(4, w / 2 - m / 2 - st.width(), h - m - st.height());
			place(3, w / 2 + m / 2, h - m - st.height());
		}
		int bottom = h - 2 * m - st.height();

		// d-pad
		Rect dp = sized(0);
		place(0, m, bottom - dp.height());

		// A, B (X, Y)
		Rect bs = sized(1);
		int bw = bs.width();
		int bh = bs.height();
		if (isXYEnabled()) {
			int cx = w - m - bw * 3 / 2;
			int cy = bottom - bh * 3 / 2;
			place(1, cx + bw / 2, cy - bh / 2);
			place(2, cx - bw / 2, cy + bh / 2);
			place(13, cx - bw / 2, cy - bh * 3 / 2);
			place(14, cx - bw * 3 / 2, cy - bh / 2);
		} else {
			place(1, w - m - bw, bottom - bh * 3 / 2);
			place(2, w - m - bw * 2, bottom - bh);
		}
		updateAB();
		updateYB();

		// L, R: above the d-pad and the buttons (portrait), at the top corners (landscape)
		Rect ls = sized(5);
		int padHeight = Math.max(dp.height(), isXYEnabled() ? bh * 3 : bh * 3 / 2);
		int lrTop = mLandscape ? m : bottom - padHeight - m - ls.height();
		place(5, m, lrTop);
		place(6, w - m - ls.width(), lrTop);

		// quick save, quick load, fast-forward, menu
		int[] row = { 10, 11, 12, 8 };
		int rowWidth = 0;
		int rowHeight = 0;
		for (int index : row) {
			rowWidth += sized(index).width();
			rowHeight = Math.max(rowHeight, sized(index).height());
		}
		rowWidth += m * (row.length - 1);
		if (!mLandscape) {
			// never lower than the line of L and R, which keeps it off the pad
			rowTop = Math.min(rowTop, lrTop - m - rowHeight);
		}
		int x = (w - rowWidth) / 2;
		for (int index : row) {
			place(index, x, rowTop);
			x += sized(index).width() + m;
		}
	}

	private int getLayoutKey() {
		return mLandscape ? PREF_LAYOUT_LANDSCAPE : PREF_LAYOUT_PORTRAIT;
	}

	/**
	 * Stored form: "width,height,size,pad,save,load,ff" then ";index,left,top,right,bottom" for
	 * every item.
	 */
	public void saveLayout(Context context) {
		StringBuilder sb = new StringBuilder();
		sb.append(mWidth).append(',').append(mHeight).append(',').append(mVPadSize)
				.append(',').append(mVPadEnabled ? 1 : 0).append(',').append(mQuickSaveEnabled ? 1 : 0)
				.append(',').append(mQuickLoadEnabled ? 1 : 0).append(',').append(mFastForwardEnabled ? 1 : 0);
		for (int i = 0; i < ITEM_COUNT; i++) {
			Rect r = mRects[i];
			if (r == null) {
				continue;
			}
			sb.append(';').append(i).append(',').append(r.left).append(',').append(r.top)
					.append(',').append(r.right).append(',').append(r.bottom);
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString(context.getString(getLayoutKey()), sb.toString()).apply();
	}

	/**
	 * Reads the stored layout of the current orientation and fits it to w x h. Items the stored
	 * layout lacks (another ROM's flags) take their default place. False when none is stored.
	 */
	private boolean loadLayout(Context context, int w, int h) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String data = prefs.getString(context.getString(getLayoutKey()), null);
		if (data == null) {
			return false;
		}
		try {
			String[] parts = data.split(";");
			String[] head = parts[0].split(",");
			int oldW = Integer.parseInt(head[0]);
			int oldH = Integer.parseInt(head[1]);
			mVPadSize = Integer.parseInt(head[2]);
			mVPadEnabled = head[3].equals("1");
			mQuickSaveEnabled = head[4].equals("1");
			mQuickLoadEnabled = head[5].equals("1");
			mFastForwardEnabled = head[6].equals("1");

			mWidth = oldW;
			mHeight = oldH;
			setDefaultLayout();
			for (int i = 1; i < parts.length; i++) {
				String[] v = parts[i].split(",");
				int index = Integer.parseInt(v[0]);
				if (index < 0 || index >= ITEM_COUNT || mRects[index] == null) {
					continue;
				}
				mRects[index].set(Integer.parseInt(v[1]), Integer.parseInt(v[2]),
						Integer.parseInt(v[3]), Integer.parseInt(v[4]));
			}
			updateAB();
			updateYB();
		} catch (RuntimeException e) {
			return false;
		}
		moveRects(mWidth, mHeight, w, h);
		mWidth = w;
		mHeight = h;
		return true;
	}
}
