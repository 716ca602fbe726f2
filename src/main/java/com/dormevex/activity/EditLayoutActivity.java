/*
 * Runs a full-screen editor in which the user drags and resizes the on-screen controls of an
 * emulator layout over a grid, then saves or leaves. onCreate builds an EmuLayout from the display
 * density and size, then adds a LayoutView. Each LayoutItem in that view reads and writes its
 * rectangle in that EmuLayout through getItemRect, so edits change the layout directly. Touches go
 * from LayoutView.onTouchEvent to onDown, onMove and onUp, which pick an item, snap the drag
 * distance to the layout unit and call LayoutItem.move or resize. A long press or the button-size
 * menu entry opens a context menu that applies a default size. Back shows the options as a dialog,
 * where Save calls EmuLayout.saveLayout before finishing and Cancel only calls finish.
 */
package com.dormevex.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.dormevex.ads.AdUtils;
import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.layout.EmuLayout;
import com.dormevex.ui.MenuDialog;
import com.dormevex.utils.PreferencesMan;

public class EditLayoutActivity extends BaseActivity {
	/**
	 * Intent extra key holding an ActivityInfo screen orientation; when it is absent the portrait
	 * default in mOrientation is kept.
	 */
	public  static final String			INTENT_ORIENTATION			= "Orientation";
	public	static final float			VPAD_ALPHA					= 0.6f;

	/**
	 * Preference keys are string resource ids read by loadPreferences; an unset key keeps the
	 * field's initial true.
	 */
	public	static final int			PREF_FULLSCREEN				= R.string.pref_key_layout_fullscreen;
	public	static final int			PREF_HIDE_NAVBAR			= R.string.pref_key_layout_hide_navbar;

	private boolean						mFullscreen					= true;
	private boolean						mHideNavBar					= true;
	private int							mOrientation				= ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	private EmuLayout					mLayout						= null;
	private FrameLayout					mFrame						= null;
	private LayoutView					mView						= null;
	/**
	 * While true, onDown skips the game screen item (layout index 9) so it can't be picked up; the
	 * fixed-screen menu entry toggles it and onPrepareOptionsMenu shows it as a check mark.
	 */
	private boolean						mFixedScreen				= true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences are loaded first because setFullScreen and the visibility listener below
		// read mFullscreen and mHideNavBar; requestWindowFeature must also come before
		// setContentView, as Android requires.
		loadPreferences();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_edit_layout);

		// hide action bar
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}

		mFrame = findViewById(R.id.FrameLayout_main);
		Intent intent = getIntent();
		// The intent value replaces the portrait default, and setRequestedOrientation then locks
		// the activity to it.
		mOrientation = intent.getIntExtra(INTENT_ORIENTATION, mOrientation);
		setRequestedOrientation(mOrientation);

		// init layout
		int specFlags = EmuEngine.getSpecFlags(EmuEngine.FLAG_TYPE_FULL) | EmuEngine.ROM_TYPE_NES;
		// mLayout must be created and given the density before LayoutView is built, since
		// LayoutView's constructor and LayoutItem's text constructor read mLayout.
		mLayout = new EmuLayout(this, specFlags);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mLayout.init(dm.density);

		// create view
		mView = new LayoutView(this);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = (Gravity.TOP | Gravity.LEFT);
		mFrame.addView(mView, layoutParams);
		// Registering lets openContextMenu(mView), called from onMenuItemSize and
		// onLongClickCheck, show the size menu built in onCreateContextMenu.
		registerForContextMenu(mView);

		// get screen size
		Point displaySize = new Point(0, 0);
		Display display = getWindowManager().getDefaultDisplay();
		// getRealSize includes the system bars, so the layout is first sized to the whole display;
		// LayoutView.onLayout later resizes it to the frame's own width and height.
		display.getRealSize(displaySize);
		mLayout.updateLayout(this, displaySize.x, displaySize.y);
		setFullScreen();
		// Visibility 0 means the system bars came back, for example after a swipe, so full-screen
		// mode is reapplied when nav bar hiding is on.
		mFrame.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				if (mHideNavBar == true) {
					if (visibility == 0) {
						setFullScreen();
					}
				}
			}
		});

		// The banner frame is added only outside landscape; getIdentifier looks the unit id up by
		// name and returns 0 when no such string resource exists.
		if (mOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			int resId = getResources().getIdentifier("app_ads_unitid_banner", "string", getPackageName());
			AdUtils.addAdFrame(this, resId);
		}
	}

	/**
	 * Only adds window flags and never clears them; it runs from onCreate, on regaining focus and
	 * from the visibility listener to restore the hidden bars.
	 */
	private void setFullScreen() {
		if (mFullscreen == true) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		if (mHideNavBar == true) {
			// IMMERSIVE_STICKY lets a swipe show the bars for a while without clearing these
			// flags.
			mFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus == true) {
			setFullScreen();
		}
	}

	private void loadPreferences() {
		mFullscreen = PreferencesMan.getBoolean(this, PREF_FULLSCREEN, mFullscreen);
		mHideNavBar = PreferencesMan.getBoolean(this, PREF_HIDE_NAVBAR, mHideNavBar);
	}

	@Override
	public void onBackPressed() {
		showPopupMenu();
	}

	// option menu
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and inflated on every call so the same method can also fill the
		// PopupMenu built in showPopupMenu.
		menu.clear();
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.editlayout, menu);
		if (mFixedScreen == true) {
			menu.findItem(R.id.menu_editlayout_fixed_screen).setChecked(true);
		}
		return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		if (id == R.id.menu_editlayout_reset) {
			onReset();
		} else if (id == R.id.menu_editlayout_items) {
			onItems();
		} else if (id == R.id.menu_editlayout_save) {
			onSave();
		} else if (id == R.id.menu_editlayout_cancel) {
			finish();
		} else if (id == R.id.menu_editlayout_menu_button_size) {
			onMenuItemSize();
		} else if (id == R.id.menu_editlayout_fixed_screen) {
			onFixedScreen();
		}
		return true;
	}

	// popup menu
	private void showPopupMenu() {
		// The PopupMenu serves only as a Menu to inflate into and is never shown; MenuDialog
		// displays its items and sends clicks back to onOptionsItemSelected.
		PopupMenu popupMenu = new PopupMenu(this, mView);
		onPrepareOptionsMenu(popupMenu.getMenu());
		MenuDialog dialog = new MenuDialog(this, popupMenu.getMenu());
		dialog.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return onOptionsItemSelected(item);
			}
		});
		dialog.show();
	}

	/**
	 * Offers sizes 0 to 4 and preselects the one matching getVPadSize, falling back to index 2
	 * (normal) when none matches; a current size of 3 preselects "large".
	 */
	private void showResetDialog() {
		AlertDialog.Builder	dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.menu_editlayout_reset);
		final int[] itemSize = {
				0, 1, 2, 3, 4
		};
		final String stringItems[] = {
				getString(R.string.menu_editlayout_button_smallest),
				getString(R.string.menu_editlayout_button_small),
				getString(R.string.menu_editlayout_button_normal),
				getString(R.string.menu_editlayout_button_large),
				getString(R.string.menu_editlayout_button_largest),
		};

		int checked = 2;
		for (int i = 0; i < itemSize.length; i++) {
			if (mLayout.getVPadSize() == itemSize[i]) {
				checked = i;
				break;
			}
		}
		dialog.setTitle(R.string.menu_editlayout_button_title);
		dialog.setSingleChoiceItems(stringItems, checked, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// restoreDefault resets the whole layout at the chosen size and clears the
				// selection, since the old selected item's handle would no longer fit its
				// rectangle.
				mView.restoreDefault(EditLayoutActivity.this, itemSize[which]);
				dialog.dismiss();
			}
		});
		dialog.setNegativeButton(getString(R.string.button_cancel), null);
		dialog.show();
	}

	private void onItems() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.menu_editlayout_items);
		// The flag order must match the entries of R.array.title_array_editlayout_items, because
		// the click listener maps positions 0 to 3 to vpad, quick save, quick load and fast
		// forward.
		boolean[] flags = new boolean[] {
				mLayout.isVpadEnabled(),
				mLayout.isQuickSaveEnabled(),
				mLayout.isQuickLoadEnabled(),
				mLayout.isFastForwardEnabled(),
		};
		dialog.setMultiChoiceItems(R.array.title_array_editlayout_items, flags, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				switch(which) {
				case 0:
					mLayout.setVPadEnabled(isChecked);
					break;
				case 1:
					mLayout.setQuickSaveEnabled(isChecked);
					break;
				case 2:
					mLayout.setQuickLoadEnabled(isChecked);
					break;
				case 3:
					mLayout.setFastForwardEnabled(isChecked);
					break;
				}
				// Redraws at once; LayoutItem.draw skips items whose isItemEnabled is false.
				mView.invalidate();
			}
		});
		dialog.setNegativeButton(getString(R.string.button_close), null);
		dialog.show();
	}

	/**
	 * One editable control on the canvas, tied to an EmuLayout entry by mItemIndex. It holds no
	 * rectangle of its own: getRect asks the layout, and move, resize and setSize write their
	 * results into the Rect that getRect returns. Items are drawn either from bitmaps (resource
	 * constructor) or as a coloured box with a label (text constructor).
	 */
	private class LayoutItem {
		/**
		 * NONE is at rest; MOVE draws the second bitmap and hides the handle; RESIZE drags the
		 * corner handle.
		 */
		private static final int	DRAG_MODE_NONE			= 0;
		private static final int	DRAG_MODE_MOVE			= 1;
		private static final int	DRAG_MODE_RESIZE		= 2;

		/**
		 * In dp, scaled by density in getHandleRect; at density 2.0 the handle is 80 px square.
		 */
		private static final int	HANDLE_SIZE				= 40;

		private boolean				mSelected				= false;

		private Bitmap				mBitmap1				= null;
		private Bitmap				mBitmap2				= null;
		private Rect				mRectSrc				= null;
		private int					mItemIndex				= 0;
		private boolean				mMovable;
		private boolean				mResizable;

		private Paint				mPaintBitmap			= new Paint();
		private Paint				mPaintText				= new Paint();
		private Paint				mPaintBack				= new Paint();
		private String				mText					= "";
		private int					mTextCenter				= 0;

		private LayoutView			mParent					= null;
		private Rect				mHandleRect				= null;
		/**
		 * Bit set from getHandleCorner: 1 left or 2 right, plus 4 top or 8 bottom; 0 while
		 * unselected.
		 */
		private int					mHandleCorner			= 0;
		private int					mDragMode				= DRAG_MODE_NONE;
		/**
		 * Copy of the rectangle taken when a drag starts; move and resize apply the total offset
		 * from the touch-down point to this copy, so offsets don't add up across move events.
		 */
		private Rect				mDragStartRect			= null;

		/**
		 * A resource id of 0 means no bitmap. mRectSrc comes from the first bitmap only, and the
		 * second bitmap is drawn with that same source rect. inScaled false keeps the pixels
		 * unscaled by density, and alpha 153 of 255 is 60% opacity.
		 */
		private LayoutItem(LayoutView parent, Context context, int itemIndex, int resId1, int resId2, boolean alphaCheck, boolean movable, boolean resizable) {
			mParent = parent;
			mItemIndex = itemIndex;
			mMovable = movable;
			mResizable = resizable;

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inScaled = false;
			Resources r = context.getResources();
			if (resId1 != 0) {
				mBitmap1 = BitmapFactory.decodeResource(r, resId1, opts);
				mRectSrc = new Rect(0, 0, mBitmap1.getWidth(), mBitmap1.getHeight());
			}
			if (resId2 != 0) {
				mBitmap2 = BitmapFactory.decodeResource(r, resId2, opts);
			}
			mPaintBitmap.setAntiAlias(true);
			if (alphaCheck == true) {
				mPaintBitmap.setAlpha(153);
			}
		}

		private LayoutItem(LayoutView parent, int itemIndex, int back, String text, boolean alphaCheck, boolean movable, boolean resizable) {
			mTextCenter = 0;

			mParent = parent;
			mItemIndex = itemIndex;
			mMovable = movable;
			mResizable = resizable;
			mText = text;
			mPaintBack.setColor(back);
			mPaintText.setColor(LayoutView.COLOR_TEXT);
			mPaintText.setTextSize(LayoutView.TEXT_SIZE * mLayout.getDensity());
			mPaintText.setAntiAlias(true);
			mPaintText.setTextAlign(Paint.Align.CENTER);
			if (alphaCheck == true) {
				mPaintBack.setAlpha(153);
				mPaintText.setAlpha(153);
			}
			Paint.FontMetrics	metrics = mPaintText.getFontMetrics();
			// Adding this offset to the box's centerY centres the text vertically; with ascent -26
			// and descent 7 it is -(-19/2) = 9 after truncation.
			mTextCenter = (int) -((metrics.ascent + metrics.descent) / 2);
		}

		/**
		 * An item with no rectangle never contains a point.
		 */
		private boolean contains(int x, int y) {
			Rect r = getRect();
			if (r == null) {
				return false;
			}
			return r.contains(x, y);
		}

		private void draw(Canvas canvas) {
			Rect rect = mLayout.getItemRect(mItemIndex);
			// Items without a rectangle, with an empty one, or disabled in the layout are not
			// drawn at all.
			if (rect == null || rect.isEmpty() == true) {
				return;
			}
			if (mLayout.isItemEnabled(mItemIndex) == false) {
				return;
			}
			if (mBitmap1 != null && mBitmap2 != null) {
				Bitmap bitmap = (mDragMode == DRAG_MODE_MOVE) ? mBitmap2 : mBitmap1;
				canvas.drawBitmap(bitmap, mRectSrc, rect, mPaintBitmap);
			} else if (mBitmap1 != null) {
				canvas.drawBitmap(mBitmap1, mRectSrc, rect, mPaintBitmap);
			} else {
				canvas.drawRect(rect, mPaintBack);
				canvas.drawText(mText, rect.centerX(), rect.centerY() + mTextCenter, mPaintText);
			}
			if (mMovable == true) {
				// Selected items get the thick red border and others the thin blue one; the handle
				// is hidden while moving.
				drawLines(canvas, rect, mSelected ? mParent.mPaintLine2 : mParent.mPaintLine);
			}
			if (mResizable == true) {
				if (mDragMode != DRAG_MODE_MOVE) {
					drawHandle(canvas);
				}
			}
		}

		private void drawLines(Canvas canvas, Rect rect, Paint paint) {
			canvas.drawLine(rect.left, rect.top, rect.left, rect.bottom, paint);
			canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, paint);
			canvas.drawLine(rect.right, rect.bottom, rect.right, rect.top, paint);
			canvas.drawLine(rect.right, rect.top, rect.left, rect.top, paint);
		}

		private void drawHandle(Canvas canvas) {
			if (mHandleRect == null) {
				return;
			}
			mParent.mHandleDrawable.setBounds(mHandleRect);
			mParent.mHandleDrawable.draw(canvas);
			drawLines(canvas, mHandleRect, mParent.mPaintLine2);
		}

		private Rect getRect() {
			return mLayout.getItemRect(mItemIndex);
		}

		/**
		 * Applies the default size for `size` from EmuLayout.getItemDefaultSize. With handle
		 * corner 10 (right and bottom), left 100, top 200 and a default of 80 by 60, the result is
		 * right 180 and bottom 260, with the top-left corner fixed. reviseSize gets the corner
		 * code opposite the handle. Corner 0 (an unselected item, as from onMenuItemSize) falls to
		 * the default case, which keeps the right and bottom edges.
		 */
		private void setSize(int size) {
			Rect srcRect = new Rect(getRect());
			Rect sizeRect = EmuLayout.getItemDefaultSize(mItemIndex, size, mLayout.getDensity(), mLayout.getLayoutFlags());
			int w = sizeRect.right - sizeRect.left;
			int h = sizeRect.bottom - sizeRect.top;
			// keep the edges opposite to the handle corner fixed
			switch (mHandleCorner) {
			case 6:
				srcRect.right = srcRect.left + w;
				srcRect.top = srcRect.bottom - h;
				EmuLayout.reviseSize(srcRect, mItemIndex, 9, mLayout.getLayoutUnit(), mLayout.getDensity());
				break;
			default:
				srcRect.left = srcRect.right - w;
				srcRect.top = srcRect.bottom - h;
				EmuLayout.reviseSize(srcRect, mItemIndex, 10, mLayout.getLayoutUnit(), mLayout.getDensity());
				break;
			case 10:
				srcRect.right = srcRect.left + w;
				srcRect.bottom = srcRect.top + h;
				EmuLayout.reviseSize(srcRect, mItemIndex, 5, mLayout.getLayoutUnit(), mLayout.getDensity());
				break;
			case 9:
				srcRect.left = srcRect.right - w;
				srcRect.bottom = srcRect.top + h;
				EmuLayout.reviseSize(srcRect, mItemIndex, 6, mLayout.getLayoutUnit(), mLayout.getDensity());
				break;
			}
			// The revised rect is clamped to the layout bounds and then copied field by field into
			// the layout's own Rect.
			EmuLayout.reviseRect(mLayout.getWidth(), mLayout.getHeight(), srcRect);
			Rect destRect = getRect();
			destRect.left = srcRect.left;
			destRect.right = srcRect.right;
			destRect.top = srcRect.top;
			destRect.bottom = srcRect.bottom;
			mHandleRect = getHandleRect(mHandleCorner);
		}

		/**
		 * Deselecting drops the handle, and both paths end any drag through setDragMode(NONE),
		 * which also clamps the rectangle.
		 */
		private void setSelected(boolean selected) {
			mSelected = selected;
			if (mResizable) {
				updateHandleRect();
			}
			setDragMode(DRAG_MODE_NONE);
		}

		/**
		 * NONE clamps the current rectangle into the layout, refreshes the combined AB and YB
		 * entries and drops the snapshot; MOVE and RESIZE copy the current rectangle as the drag
		 * start.
		 */
		private void setDragMode(int mode) {
			mDragMode = mode;
			switch (mode) {
			case DRAG_MODE_NONE:
				Rect rect = getRect();
				EmuLayout.reviseRect(mLayout.getWidth(), mLayout.getHeight(), rect);
				updateAB();
				mDragStartRect = null;
				break;
			case DRAG_MODE_MOVE:
			case DRAG_MODE_RESIZE:
				mDragStartRect = new Rect(getRect());
				break;
			}
		}

		private void updateHandleRect() {
			if (mSelected) {
				mHandleCorner = getHandleCorner();
				mHandleRect = getHandleRect(mHandleCorner);
			} else {
				mHandleCorner = 0;
				mHandleRect = null;
			}
		}

		/**
		 * With a view width of 1000 and a rect from 700 to 800, the 700 px of space on the left
		 * beats the 200 px on the right, giving bit 1. A top of 100 and bottom of 200 in a height
		 * of 1800 gives bit 8, so the corner is 9 and the handle goes below left.
		 */
		private int getHandleCorner() {
			Rect r = getRect();
			int corner = 0;
			// place the handle toward the side with more free space
			corner |= (r.left > mParent.getWidth() - r.right) ? 1 : 2;
			corner |= (r.top > mParent.getHeight() - r.bottom) ? 4 : 8;
			return corner;
		}

		/**
		 * The handle sits just outside the item, touching the chosen corner; 5 (top-left) and any
		 * other value use the default case.
		 */
		private Rect getHandleRect(int corner) {
			Rect rect = getRect();
			int hs = (int) (HANDLE_SIZE * mLayout.getDensity());
			Rect newRect;
			switch (corner) {
			default:
				newRect = new Rect(rect.left - hs, rect.top - hs, rect.left, rect.top);
				break;
			case 6:
				newRect = new Rect(rect.right, rect.top - hs, rect.right + hs, rect.top);
				break;
			case 9:
				newRect = new Rect(rect.left - hs, rect.bottom, rect.left, rect.bottom + hs);
				break;
			case 10:
				newRect = new Rect(rect.right, rect.bottom, rect.right + hs, rect.bottom + hs);
				break;
			}
			return newRect;
		}

		/**
		 * Needs mDragStartRect, so it runs only after setDragMode(DRAG_MODE_MOVE); dx and dy are
		 * the snapped totals since touch-down.
		 */
		private void move(int dx, int dy) {
			Rect rect = getRect();
			Rect newRect = new Rect(
					mDragStartRect.left + dx,
					mDragStartRect.top + dy,
					mDragStartRect.right + dx,
					mDragStartRect.bottom + dy
			);
			// revise rect
			EmuLayout.reviseRect(mLayout.getWidth(), mLayout.getHeight(), newRect);
			rect.left = newRect.left;
			rect.right = newRect.right;
			rect.top = newRect.top;
			rect.bottom = newRect.bottom;
			updateAB();
		}

		/**
		 * Only dx is used, so the handle moves along a diagonal. For corner 9, dx of -20 moves the
		 * left edge 20 left and the bottom 20 down, growing the item. For corner 6, dx of +20
		 * moves the right edge 20 right and the top 20 up. reviseSize gets the corner opposite the
		 * handle.
		 */
		private void resize(int dx, int dy) {
			Rect rect = getRect();
			Rect newRect = new Rect(mDragStartRect);
			// resize rect(resize rect anyway)
			switch (mHandleCorner) {
			case 9:
				newRect.left += dx;
				newRect.bottom -= dx;
				EmuLayout.reviseSize(newRect, mItemIndex, 6, mLayout.getLayoutUnit(), mLayout.getDensity());
				break;
			case 10:
				newRect.right += dx;
				newRect.bottom += dx;
				EmuLayout.reviseSize(newRect, mItemIndex, 5, mLayout.getLayoutUnit(), mLayout.getDensity());
				break;
			default:
				newRect.left += dx;
				newRect.top += dx;
				EmuLayout.reviseSize(newRect, mItemIndex, 10, mLayout.getLayoutUnit(), mLayout.getDensity());
				break;
			case 6:
				newRect.right += dx;
				newRect.top -= dx;
				EmuLayout.reviseSize(newRect, mItemIndex, 9, mLayout.getLayoutUnit(), mLayout.getDensity());
				break;
			}
			EmuLayout.reviseRect(mLayout.getWidth(), mLayout.getHeight(), newRect);
			rect.left = newRect.left;
			rect.right = newRect.right;
			rect.top = newRect.top;
			rect.bottom = newRect.bottom;

			mHandleRect = getHandleRect(mHandleCorner);
		}

		/**
		 * Indices 1, 2 and 14 are the A, B and Y buttons, as the drawables in LayoutView's
		 * constructor show; the combined AB and YB entries (7 and 15) can't be dragged and change
		 * only through these calls, after each move and when a drag ends.
		 */
		private void updateAB() {
			if (mLayout.isABEnabled()) {
				// A or B button
				if (mItemIndex == 1 || mItemIndex == 2) {
					mLayout.updateAB();
				}
			}
			if (mLayout.isYBEnabled()) {
				// Y or B button
				if (mItemIndex == 14 || mItemIndex == 2) {
					mLayout.updateYB();
				}
			}
		}
	}

	private void onReset() {
		showResetDialog();
	}

	private void onSave() {
		// Writes the layout before finish, because the edits live only in mLayout until then.
		mView.saveLayout();
		finish();
	}

	private void onMenuItemSize() {
		// Targets the menu button item whether or not it is selected, then opens the same size
		// menu a long press shows.
		mView.mLongClickItem = mView.mMenuItem;
		openContextMenu(mView);
	}

	private void onFixedScreen() {
		// Whichever way it is toggled, a selected game screen item is deselected, while any other
		// selection is kept.
		mFixedScreen ^= true;
		// deselect the game screen item
		if (mView.mSelectedItem == null || mView.mSelectedItem.mItemIndex != 9) {
			return;
		}
		mView.setSelectedItem(null);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Without a target item, the size menu is not added and the menu stays as super left it.
		if (mView.mLongClickItem == null) {
			return;
		}


		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.editlayout_button, menu);
		menu.setHeaderTitle(R.string.menu_editlayout_button_title);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (mView.mLongClickItem == null) {
			return true;
		}
		// Maps the five entries to sizes 0 to 4, and any other id gives 2; the target is cleared
		// afterwards, so each later size change needs a new long press or menu pick.
		int default_size = 2;
		int id = item.getItemId();
		if (id == R.id.menu_editlayout_button_smallest) {
			default_size = 0;
		} else if (id == R.id.menu_editlayout_button_small) {
			default_size = 1;
		} else if (id == R.id.menu_editlayout_button_normal) {
			default_size = 2;
		} else if (id == R.id.menu_editlayout_button_large) {
			default_size = 3;
		} else if (id == R.id.menu_editlayout_button_largest) {
			default_size = 4;
		}
		mView.mLongClickItem.setSize(default_size);
		mView.mLongClickItem = null;
		mView.invalidate();
		return true;
	}

	/**
	 * Draws the grid and the items and turns touches into selection, moving, resizing and long
	 * presses on mLayout.
	 */
	private class LayoutView extends View {
		private static final int		COLOR_LINE				= Color.BLUE;
		private static final int		COLOR_LINE2				= Color.RED;
		private static final int		COLOR_TEXT				= COLOR_LINE;
		private static final int		SELECTED_ITEM_LINE_STROKE	= 3;
		private static final int		TEXT_SIZE				= 14;

		/**
		 * Holds 16 slots. With every option on, the constructor fills exactly 16: 5 fixed, 2 for
		 * L/R, 1 AB, 2 for X/Y, 1 YB and 5 trailing. Unused slots stay null and are skipped. The
		 * array position differs from mItemIndex.
		 */
		private LayoutItem[]			mItems					= new LayoutItem[16];
		private LayoutItem				mMenuItem				= null;
		private LayoutItem				mGameFrameItem			= null;
		private LayoutItem				mSelectedItem			= null;
		private Paint					mPaintLines				= new Paint();
		private Paint					mPaintLine				= new Paint();
		private Paint					mPaintLine2				= new Paint();
		private Drawable				mHandleDrawable			= null;
		/**
		 * Set when the menu button (layout index 8) is pressed; a snapped move or a long press
		 * clears it, so only a plain tap opens the popup menu in onUp.
		 */
		private boolean					mShowMenu				= false;
		/**
		 * Touch-down point that onMove measures its total drag distance from.
		 */
		private int						mStartX					= 0;
		private int						mStartY					= 0;
		private Handler					mHandler				= new Handler(Looper.getMainLooper());
		private Runnable				mLongClickRunnable		= null;
		/**
		 * Target of the size context menu, set by a long press or onMenuItemSize and cleared once
		 * a size is chosen.
		 */
		private LayoutItem				mLongClickItem			= null;

		private LayoutView(Context context) {
			super(context);
			mPaintLines.setColor(Color.DKGRAY);
			mPaintLines.setAlpha(96);
			mPaintLine.setColor(COLOR_LINE);
			mPaintLine2.setColor(COLOR_LINE2);
			mPaintLine2.setStrokeWidth(SELECTED_ITEM_LINE_STROKE);

			// load resources
			ImageView hv = new ImageView(context);
			hv.setImageResource(R.drawable.edit_layout_zoom);
			mHandleDrawable = hv.getDrawable();

			mItems[0]		= new LayoutItem(this, context, 0,		R.drawable.game_dpad,			R.drawable.game_dpad2,			true,	true,	true);
			mItems[1]		= new LayoutItem(this, context, 1,		R.drawable.game_a_button,		R.drawable.game_a_button2,		true,	true,	true);
			mItems[2]		= new LayoutItem(this, context, 2,		R.drawable.game_b_button,		R.drawable.game_b_button2,		true,	true,	true);
			mItems[3]		= new LayoutItem(this, context, 3,		R.drawable.game_start,			R.drawable.game_start2,			true,	true,	true);

			// Next free slot; it starts at 5 and moves to 7 when L/R fill slots 5 and 6.
			int	i = 5;
			mItems[4]		= new LayoutItem(this, context, 4,		R.drawable.game_select,			R.drawable.game_select2,		true,	true,	true);
			if (mLayout.isLREnabled()) {
				mItems[5]	= new LayoutItem(this, context, 5,		R.drawable.game_l_button,		R.drawable.game_l_button2,		true,	true,	true);
				mItems[6]	= new LayoutItem(this, context, 6,		R.drawable.game_r_button,		R.drawable.game_r_button2,		true,	true,	true);
				i = 7;
			}
			if (mLayout.isABEnabled()) {
				// AB and YB boxes are neither movable nor resizable, so onDown never picks them
				// and they are only drawn.
				mItems[i++]					= new LayoutItem(this, 7,					Color.GRAY,		getString(R.string.msg_editlayout_ab), true, false, false);
			}
			if (mLayout.isXYEnabled()) {
				mItems[i++]					= new LayoutItem(this, context, 13,			R.drawable.game_x_button,		R.drawable.game_x_button2,		true,	true,	true);
				mItems[i++]					= new LayoutItem(this, context, 14,			R.drawable.game_y_button,		R.drawable.game_y_button2,		true,	true,	true);
			}
			if (mLayout.isYBEnabled()) {
				mItems[i++]					= new LayoutItem(this, 15,					Color.GRAY,		getString(R.string.msg_editlayout_yb), true, false, false);
			}
			mItems[i++]						= new LayoutItem(this, context, 10,	R.drawable.game_save_button,	0,							true,	true,	true);
			mItems[i++]						= new LayoutItem(this, context, 11,	R.drawable.game_load_button,	0,							true,	true,	true);
			mItems[i++]						= new LayoutItem(this, context, 12,	R.drawable.game_ff_button,		0,							true,	true,	true);
			mItems[i++]						= mMenuItem = new LayoutItem(this, context, 8, R.drawable.game_menu, R.drawable.game_menu2, true, true, true);
			// The game screen is movable but not resizable, so it never gets a handle or a
			// long-press timer.
			mItems[i++]						= mGameFrameItem = new LayoutItem(this, 9, Color.CYAN, getString(R.string.msg_editlayout_screen), true, true, false);
		}

		private void saveLayout() {
			mLayout.saveLayout(EditLayoutActivity.this);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			// The layout is recomputed only when the view's bounds changed, using the frame size
			// instead of the real display size from onCreate.
			if (changed == false) {
				return;
			}
			int w = mFrame.getWidth();
			int h = mFrame.getHeight();
			mLayout.updateLayout(EditLayoutActivity.this, w, h);
		}

		private void restoreDefault(Context context, int size) {
			mLayout.restoreDefault(context, size);
			setSelectedItem(null);
			invalidate();
		}

		/**
		 * Draws one line per whole unit, starting at 0. With width 1080 and unit 40, cw is 27 and
		 * lines go at x = 0 to 1040; the integer division leaves out any partial cell.
		 */
		private void drawLines(Canvas canvas) {
			int unit = mLayout.getLayoutUnit();
			int w = mLayout.getWidth();
			int h = mLayout.getHeight();
			int cw = w / unit;
			int ch = h / unit;
			for (int x = 0; x < cw; x++) {
				canvas.drawLine(x * unit, 0, x * unit, h, mPaintLines);
			}
			for (int y = 0; y < ch; y++) {
				canvas.drawLine(0,  y * unit, w, y * unit, mPaintLines);
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			drawLines(canvas);

			// draw items
			for (int i = mItems.length - 1; i >= 0; i--) {
				if (mItems[i] == null) {
					continue;
				}
				mItems[i].draw(canvas);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				onDown((int) event.getX(), (int) event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				onMove((int) event.getX(), (int) event.getY());
				break;
			case MotionEvent.ACTION_UP:
				onUp((int) event.getX(), (int) event.getY());
				break;
			}
			return true;
		}

		/**
		 * The old item is deselected before the new one is selected, so passing the current item
		 * deselects and reselects it.
		 */
		private void setSelectedItem(LayoutItem item) {
			if (mSelectedItem != null) {
				mSelectedItem.setSelected(false);
			}
			if (item != null) {
				item.setSelected(true);
			}
			mSelectedItem = item;
		}

		private void setLongClickRunnable() {
			mLongClickRunnable = new Runnable() {
				@Override
				public void run() {
					onLongClickCheck();
				}
			};
			// Fires after the system long-press timeout unless onMove or onUp cancels it first.
			mHandler.postDelayed(mLongClickRunnable, ViewConfiguration.getLongPressTimeout());
		}

		private void cancelLongClickRunnable() {
			if (mLongClickRunnable != null) {
				mHandler.removeCallbacks(mLongClickRunnable);
				mLongClickRunnable = null;
			}
		}

		/**
		 * The selected item's handle lies outside its rectangle, so it is checked first. Any other
		 * touch clears the selection and picks the first movable item under the point, which
		 * starts a move.
		 */
		private void onDown(int x, int y) {
			if (mSelectedItem != null) {
				if (mSelectedItem.mHandleRect != null) {
					if (mSelectedItem.mHandleRect.contains(x, y)) {
						mSelectedItem.setDragMode(LayoutItem.DRAG_MODE_RESIZE);
						mStartX = x;
						mStartY = y;
						return;
					}
				}
			}
			setSelectedItem(null);
			for (int i = 0; i < mItems.length; i++) {
				if (mItems[i] == null) {
					continue;
				}
				if (mItems[i].mMovable == false) {
					continue;
				}
				if (mItems[i].contains(x, y) == false || mItems[i].getRect() == null) {
					continue;
				}
				// the game screen can't be selected while it is fixed
				if (mFixedScreen == true && mItems[i].mItemIndex == 9) {
					continue;
				}
				setSelectedItem(mItems[i]);
				break;
			}
			if (mSelectedItem != null) {
				mSelectedItem.setDragMode(LayoutItem.DRAG_MODE_MOVE);
				mStartX = x;
				mStartY = y;
				if (mSelectedItem.mResizable == true) {
					setLongClickRunnable();
				}
				// menu button
				if (mSelectedItem.mItemIndex == 8) {
					mShowMenu = true;
				}
			}
			invalidate();
		}

		private void onMove(int x, int y) {
			// Nothing happens without a selected item, including after a long press, which ends
			// the drag.
			if (mSelectedItem == null) {
				return;
			}
			// snap the drag distance to the layout unit
			int dx = x - mStartX;
			int dy = y - mStartY;
			// Java's remainder keeps the sign of dx, so snapping rounds toward zero. With a unit
			// of 40, dx 95 becomes 80 and dx -95 becomes -80.
			dx = dx - (dx % mLayout.getLayoutUnit());
			dy = dy - (dy % mLayout.getLayoutUnit());
			// Moves under one unit are ignored, so small jitter doesn't cancel the long press or
			// the menu-button tap.
			if (dx == 0 && dy == 0) {
				return;
			}

			mShowMenu = false;
			cancelLongClickRunnable();
			if (mSelectedItem.mDragMode == LayoutItem.DRAG_MODE_MOVE) {
				mSelectedItem.move(dx, dy);
				invalidate();
			} else if (mSelectedItem.mDragMode == LayoutItem.DRAG_MODE_RESIZE) {
				mSelectedItem.resize(dx, dy);
				invalidate();
			}
		}

		private void onUp(int x, int y) {
			// The timer is cancelled first so a long press can't fire after the finger lifts.
			cancelLongClickRunnable();
			if (mSelectedItem == null) {
				return;
			}
			if (mShowMenu == true) {
				showPopupMenu();
				mShowMenu = false;
			}
			// A long press has already set the mode to NONE, so there is nothing to finish.
			if (mSelectedItem.mDragMode == LayoutItem.DRAG_MODE_NONE) {
				return;
			}
			mSelectedItem.setDragMode(LayoutItem.DRAG_MODE_NONE);
			// The selection stays after release, and the handle is placed again because the item
			// may now have more free space on another side.
			mSelectedItem.updateHandleRect();
			invalidate();
		}

		/**
		 * Runs on the main looper once the timeout passes without a snapped move or release. It
		 * ends the drag (clamping the rectangle), clears mShowMenu so release won't also open the
		 * popup, and opens the size menu for the selected item.
		 */
		private void onLongClickCheck() {
			if (mSelectedItem == null) {
				return;
			}
			if (mSelectedItem.getRect() == null) {
				return;
			}
			mShowMenu = false;
			mLongClickItem = mSelectedItem;
			mLongClickRunnable = null;
			mSelectedItem.setDragMode(LayoutItem.DRAG_MODE_NONE);
			invalidate();
			openContextMenu(LayoutView.this);
		}
	}
}
