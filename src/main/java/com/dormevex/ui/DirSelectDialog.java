/*
 * Shows a modal dialog for browsing folders from a starting path and reports the chosen path to a
 * listener. show builds an AlertDialog around the view from initDirList. That view's DirAdapter
 * both supplies the rows and handles taps: it moves mCurrentPath up or down, and searchDir
 * refreshes the list, the path header and the scroll position. OK reports the directory being
 * shown, Default reports the default ROM directory, and Cancel reports nothing. Each show call
 * replaces mAdapter and mListener.
 */
package com.dormevex.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.emu.R;
import com.dormevex.fileutils.FileEx;
import com.dormevex.utils.EnvironmentMan;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DirSelectDialog
{
	private Context mContext;
	private LayoutInflater mInflater;
	private DirAdapter mAdapter;
	/**
	 * Assigned in show and read by the OK and Default buttons.
	 */
	private OnSelectDirListener mListener = null;

	public DirSelectDialog(Context context)
	{
		mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private class DirAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
	{
		/**
		 * A pseudo-entry that moves up one level. It is listed only when a parent exists.
		 */
		static final String PARENT_DIR_NAME = "..";

		/**
		 * Holds bare names, not paths. onItemClick rebuilds the full path by appending the name to
		 * mCurrentPath.
		 */
		ArrayList<String> mFileArray = new ArrayList<String>();
		FileNameComparator mComparator = new FileNameComparator();
		/**
		 * Starts at the dir passed to show. The OK button reports whatever this holds when
		 * pressed.
		 */
		File mCurrentPath;
		int mTitleId;
		LayoutInflater mInflater;
		ListView mListView;
		TextView mTextView;

		/**
		 * The constructor does not list anything. initDirList calls searchDir after assigning
		 * mAdapter, which searchDir relies on.
		 */
		private DirAdapter(Context context, int titleId, String dir, ListView listView, TextView textView)
		{
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mTitleId = titleId;
			mCurrentPath = new File(dir);
			mListView = listView;
			mTextView = textView;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public Object getItem(int position)
		{
			return mFileArray.get(position);
		}

		@Override
		public int getCount()
		{
			return mFileArray.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			// Reuses a recycled row when one is given and inflates only when none is.
			if (view == null) {
				view = mInflater.inflate(R.layout.dialog_dir_select_item, null);
			}

			String dirName = mFileArray.get(position);
			TextView textName = view.findViewById(R.id.dir_select_dialog_item_name);
			textName.setText(dirName);

			ImageView imageView = view.findViewById(R.id.dir_select_dialog_item_image);
			// Only the pseudo-entry gets the up arrow; every other row shows a folder icon.
			if (dirName.equals(PARENT_DIR_NAME)) {
				imageView.setImageResource(R.drawable.dir_select_dialog_arrow_upward);
			} else {
				imageView.setImageResource(R.drawable.dir_select_dialog_folder);
			}

			return view;
		}

		/*
		 * 指定されたパスに存在するディレクトリをリストアップ
		 */
		private void searchDir()
		{
			mFileArray.clear();

			// The root has no parent, so no ".." row appears there.
			File parentPath = mCurrentPath.getParentFile();
			if (parentPath != null) {
				mFileArray.add(PARENT_DIR_NAME);
			}

			String str;
			try {
				File files[] = FileEx.listFiles(mContext, mCurrentPath);
				// An unreadable path yields null and is handled like an exception, leaving only
				// ".." (if any) in an unsorted list.
				if (files == null) {
					throw new Exception();
				}
				for (int i = 0; i < files.length; i ++) {
					str = files[i].getName();
					// Plain files are skipped, so only folders can be chosen or entered.
					if (files[i].isDirectory()) {
						mFileArray.add(str);
					}
				}
				// The sort ignores case and includes "..". For example, "..", "Games" and "apps"
				// sort as "..", "apps", "Games", but a name starting with "-" would sort before
				// "..".
				Collections.sort(mFileArray, mComparator);
			}
			catch (Exception ignored)
			{
			}

			// mAdapter is this same adapter, already assigned by initDirList.
			mAdapter.notifyDataSetChanged();
			// For example, the title text followed by ": /sdcard/ROMs".
			mTextView.setText(mContext.getText(mTitleId) + ": " + mCurrentPath.getPath());
			// Scrolls back to the top after each change of directory.
			mListView.setSelection(0);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			String fileName = (String) getItem(position);
			if (fileName.equals(PARENT_DIR_NAME)) {
				File newPath = mCurrentPath.getParentFile();
				if (newPath != null) {
					mCurrentPath = newPath;
					searchDir();
				}
				return;
			}
			// For example, "/sdcard" plus "NES" becomes "/sdcard/NES". searchDir then lists it,
			// and a failure there leaves an empty list.
			mCurrentPath = new File(mCurrentPath.getPath() + File.separator + fileName);
			searchDir();
		}
	}

	private class FileNameComparator implements Comparator<String>
	{
		@Override
		public int compare(String lhs, String rhs)
		{
			return lhs.compareToIgnoreCase(rhs);
		}
	}

	private View initDirList(int titleId, String dir)
	{
		View view = mInflater.inflate(R.layout.dialog_dir_select, null);
		TextView textView = view.findViewById(R.id.dir_select_dialog_path);
		ListView listView = view.findViewById(R.id.dir_select_dialog_list);

		// ListView
		mAdapter = new DirAdapter(mContext, titleId, dir, listView, textView);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(mAdapter);

		mAdapter.searchDir();

		return view;
	}

	/*
	 * 場所を選択するダイアログの表示
	 */
	public void show(int titleId, String dir, OnSelectDirListener listener)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);

		// Listener
		mListener = listener;

		// Views
		dialog.setView(initDirList(titleId, dir));

		// Positive
		dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// If the user never navigated, this is the starting dir.
				mListener.onSelectDir(mAdapter.mCurrentPath.getPath());
			}
		});

		// Default
		dialog.setNeutralButton(R.string.button_default, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Ignores any browsing and reports the default ROM directory.
				mListener.onSelectDir(EnvironmentMan.getDefaultRomDir());
			}
		});

		// Negative
		dialog.setNegativeButton(R.string.button_cancel, null);
		dialog.show();
	}

	public interface OnSelectDirListener
	{
		void onSelectDir(String dirName);
	}
}
