/*
 * Shows the visible items of an Android Menu as a tappable list inside an AlertDialog. Tapping an
 * item passes it to the click listener and then dismisses the dialog. The adapter copies the
 * visible items once, in the constructor, so later changes to visibility are not reflected. Both
 * listeners must be set before show, and the dismiss listener is attached to the dialog that show
 * returns.
 */
package com.dormevex.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.emu.R;

import java.util.ArrayList;

public class MenuDialog implements AdapterView.OnItemClickListener
{
	private Context mContext;
	private MenuItem.OnMenuItemClickListener mMenuItemClickListener = null;
	private DialogInterface.OnDismissListener mDismissListener = null;
	private LayoutInflater mInflater = null;
	private AlertDialog mDialog = null;
	private ListView mListView = null;
	private MenuAdapter mAdapter = null;

	public MenuDialog(Context context, Menu menu)
	{
		mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mAdapter = new MenuAdapter(menu);
	}

	public void setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener listener)
	{
		mMenuItemClickListener = listener;
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener listener)
	{
		mDismissListener = listener;
	}

	public void show()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		mListView = new ListView(mContext);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		builder.setView(mListView);
		builder.setCancelable(true);
		// builder.show() creates and displays the dialog. Keeping it lets onItemClick dismiss it.
		mDialog = builder.show();

		// OnDismissListenerは表示後のダイアログに設定する
		if (mDismissListener != null) {
			mDialog.setOnDismissListener(mDismissListener);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		MenuItem.OnMenuItemClickListener listener = mMenuItemClickListener;
		if (listener != null) {
			// Subtracts any header rows from the position. None are added here, so the offset is
			// 0.
			listener.onMenuItemClick(mAdapter.getItem(position - mListView.getHeaderViewsCount()));
		}
		// Dismisses even when no listener is set.
		mDialog.dismiss();
	}

	public class MenuAdapter extends BaseAdapter
	{
		/**
		 * Positions index this filtered list, not the Menu, because hidden items are dropped.
		 */
		ArrayList<MenuItem> mMenuItems = new ArrayList<MenuItem>();

		public MenuAdapter(Menu menu)
		{
			for (int i = 0; i < menu.size(); i ++) {
				MenuItem item = menu.getItem(i);
				if (!item.isVisible()) {
					continue;
				}
				mMenuItems.add(item);
			}
		}

		@Override
		public int getCount()
		{
			return mMenuItems.size();
		}

		@Override
		public MenuItem getItem(int position)
		{
			return mMenuItems.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Uses the menu item's own id rather than the position.
			MenuItem item = mMenuItems.get(position);
			return item.getItemId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view;
			MenuItem item = mMenuItems.get(position);
			// convertView is never reused, so each row is freshly inflated. That is why the check
			// mark only needs setting when the item is checked.
			if (item.isCheckable()) {
				CheckedTextView textView = (CheckedTextView) mInflater.inflate(R.layout.menu_dialog_item2, null);
				view = textView;
				textView.setText(item.getTitle());
				if (item.isChecked()) {
					textView.setChecked(true);
				}
			} else {
				TextView textView = (TextView) mInflater.inflate(R.layout.menu_dialog_item1, null);
				view = textView;
				textView.setText(item.getTitle());
			}
			return view;
		}
	}
}
