/*
 * Robolectric tests for the layout editor. Each test starts EditLayoutActivity with an orientation
 * extra, sends synthetic touches to its view and picks entries of the menu dialog that back opens,
 * then saves or cancels. The result is checked by building a fresh EmuLayout for the view's size,
 * which reads what is stored, so item rectangles from before and after compare directly.
 */
package com.dormevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;


import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.layout.EmuLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EditLayoutActivityTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private EditLayoutActivity activity;
	private View view;

	/** Starts the editor as SettingFragment does: 1 portrait, 0 landscape. */
	private void start(int orientation) {
		Intent intent = new Intent(ctx, EditLayoutActivity.class).putExtra("Orientation", orientation);
		activity = Robolectric.buildActivity(EditLayoutActivity.class, intent).setup().get();
		// Touches go to the editor view, and its size sets the area that saved() lays the stored
		// layout out in.
		view = ((FrameLayout) activity.findViewById(R.id.FrameLayout_main)).getChildAt(0);
	}

	/** The layout as stored (the default when none is), for the editor's area. */
	private EmuLayout saved() {
		// A new layout is built on each call, so it reflects what is stored at that moment rather
		// than the editor's state.
		EmuLayout layout = new EmuLayout(ctx, EmuEngine.getSpecFlags(EmuEngine.FLAG_TYPE_FULL) | EmuEngine.ROM_TYPE_NES);
		layout.init(ctx.getResources().getDisplayMetrics().density);
		layout.updateLayout(ctx, view.getWidth(), view.getHeight());
		return layout;
	}

	private Rect saved(int item) {
		return new Rect(saved().getItemRect(item));
	}

	private void touch(int action, int x, int y) {
		// Down time, event time and meta state are all 0; the view reads only action and position.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private void drag(int x, int y, int dx, int dy) {
		// A drag is a single move step between down and up.
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
		touch(MotionEvent.ACTION_UP, x + dx, y + dy);
	}

	/** Back opens the menu dialog; picks the entry. */
	private void menu(int id) {
		// Entries are found by item id, not position, so their order does not matter; a missing id
		// fails the test.
		activity.onBackPressed();
		ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItemId(i) == id) {
				list.performItemClick(null, i, id);
				return;
			}
		}
		throw new AssertionError("no menu entry " + id);
	}

	private void clickDialogItem(int position) {
		// lays the list out: a multi-choice row takes its check mark when it is drawn
		shadowOf(Looper.getMainLooper()).idle();
		// The looper is idled first so the list rows are laid out before the click.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
	}

	@Test
	public void dragMovesTheItemBySnappedSteps() {
		start(1);
		Rect a = saved(1);
		// The drag of (-21, -13) is expected to move the item by (-16, -8), each step truncated
		// toward zero to a multiple of 8.
		drag(a.centerX(), a.centerY(), -21, -13);
		menu(R.id.menu_editlayout_save);
		a.offset(-16, -8);
		assertEquals(a, saved(1));
	}

	@Test
	public void handleResizesTheSelectedItem() {
		start(1);
		Rect a = saved(1);
		// A tap selects the item; the handle drag then resizes it so that its right and bottom
		// edges stay and it becomes 72 square.
		touch(MotionEvent.ACTION_DOWN, a.centerX(), a.centerY());
		touch(MotionEvent.ACTION_UP, a.centerX(), a.centerY());
		// A lies right and low: its handle is outside its left-top corner
		drag(a.left - 20, a.top - 20, -16, -16);
		menu(R.id.menu_editlayout_save);
		assertEquals(new Rect(a.right - 72, a.bottom - 72, a.right, a.bottom), saved(1));
	}

	@Test
	public void longPressOpensTheSizeMenu() {
		start(1);
		Rect a = saved(1);
		touch(MotionEvent.ACTION_DOWN, a.centerX(), a.centerY());
		// Holding the touch for a second opens the size menu of 5 entries; entry 4 makes the item
		// 78 square, anchored at its right and bottom.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(5, dialog.getListView().getAdapter().getCount());
		clickDialogItem(4);
		touch(MotionEvent.ACTION_UP, a.centerX(), a.centerY());
		menu(R.id.menu_editlayout_save);
		assertEquals(new Rect(a.right - 78, a.bottom - 78, a.right, a.bottom), saved(1));
	}

	@Test
	public void resetPutsEveryItemAtTheChosenSize() {
		start(1);
		menu(R.id.menu_editlayout_reset);
		// Reset with entry 0 gives pad size 0, item 1 a width of 34 and item 0 a width of 77.
		clickDialogItem(0);
		menu(R.id.menu_editlayout_save);
		EmuLayout layout = saved();
		assertEquals(0, layout.getVPadSize());
		assertEquals(34, layout.getItemRect(1).width());
		assertEquals(77, layout.getItemRect(0).width());
	}

	@Test
	public void itemTogglesAreSaved() {
		start(1);
		menu(R.id.menu_editlayout_items);
		// The first two entries turn off the virtual pad and quick save; quick load and fast
		// forward stay on.
		clickDialogItem(0);
		clickDialogItem(1);
		menu(R.id.menu_editlayout_save);
		EmuLayout layout = saved();
		assertFalse(layout.isVpadEnabled());
		assertFalse(layout.isQuickSaveEnabled());
		assertTrue(layout.isQuickLoadEnabled());
		assertTrue(layout.isFastForwardEnabled());
	}

	@Test
	public void screenMovesOnlyWhenNotFixed() {
		start(1);
		Rect screen = saved(9);
		// The screen starts fixed, so this drag of 16 is dropped; after the toggle the drag of 24
		// moves it.
		drag(screen.centerX(), screen.centerY(), 0, 16);
		menu(R.id.menu_editlayout_fixed_screen);
		drag(screen.centerX(), screen.centerY(), 0, 24);
		menu(R.id.menu_editlayout_save);
		screen.offset(0, 24);
		assertEquals(screen, saved(9));
	}

	@Test
	public void menuButtonSizeUsesTheSizeMenu() {
		start(1);
		Rect menuButton = saved(8);
		menu(R.id.menu_editlayout_menu_button_size);
		// Entry 0 makes the menu button 24 square, anchored at its right and bottom.
		clickDialogItem(0);
		menu(R.id.menu_editlayout_save);
		assertEquals(new Rect(menuButton.right - 24, menuButton.bottom - 24, menuButton.right, menuButton.bottom), saved(8));
	}

	@Test
	public void saveKeepsTheLayoutOfItsOrientationAndCloses() {
		// With landscape qualifiers and orientation 0, saving must store the landscape layout and
		// leave the portrait key absent.
		RuntimeEnvironment.setQualifiers("+land");
		start(0);
		assertTrue(view.getWidth() > view.getHeight());
		Rect a = saved(1);
		drag(a.centerX(), a.centerY(), -16, -16);
		menu(R.id.menu_editlayout_save);
		assertTrue(activity.isFinishing());
		a.offset(-16, -16);
		assertEquals(a, saved(1));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(ctx).contains("emulayout_portrait"));
	}

	@Test
	public void cancelDropsTheChanges() {
		start(1);
		Rect a = saved(1);
		drag(a.centerX(), a.centerY(), -16, -16);
		// Cancel closes the editor and leaves the stored layout as it was.
		menu(R.id.menu_editlayout_cancel);
		assertTrue(activity.isFinishing());
		assertEquals(a, saved(1));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(ctx).contains("emulayout_portrait"));
	}

	@Test
	public void backOpensTheMenuInsteadOfLeaving() {
		start(1);
		// Back opens the menu of 6 entries instead of finishing, and the fixed-screen entry at
		// position 5 starts checked.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals(6, list.getAdapter().getCount());
		assertEquals(R.id.menu_editlayout_fixed_screen, list.getAdapter().getItemId(5));
		assertTrue(((android.view.MenuItem) list.getAdapter().getItem(5)).isChecked());
	}
}
