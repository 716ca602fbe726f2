package com.dormevex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.utils.BitmapUtils;
import com.dormevex.utils.FileNameMan;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Save-state slot list of the open ROM. Extras: "save" (true to pick a slot to save to) and
 * "path" (the ROM's raw path). Slots 0 to 9 are always listed; in load mode the undo state (-2)
 * and the backed-up auto state (-1) come first when their files exist, and empty slots cannot be
 * picked. A pick returns RESULT_OK with "state_name" (the row's title) and "state_id" (the slot);
 * back or up returns RESULT_CANCELED.
 */
public class StateListActivity extends BaseActivity {
	public static final String INTENT_SAVE = "save";
	public static final String INTENT_PATH = "path";
	public static final String RESULT_STATE_NAME = "state_name";
	public static final String RESULT_STATE_ID = "state_id";

	private static final int SLOT_COUNT = 10;

	private boolean mSave = false;
	private final ArrayList<Slot> mSlots = new ArrayList<Slot>();

	private static class Slot {
		int id;
		String name;
		FileEx state;
		FileEx bitmap;

		Slot(int id, String name, FileEx state, FileEx bitmap) {
			this.id = id;
			this.name = name;
			this.state = state;
			this.bitmap = bitmap;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_state_list);
		setToolBar(R.id.toolbar_state_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		mSave = intent.getBooleanExtra(INTENT_SAVE, false);
		setTitle(mSave ? R.string.title_state_save : R.string.title_state_load);

		FileEx rom = FileEx.fromPath(this, intent.getStringExtra(INTENT_PATH));
		int type = EmuEngine.getCurROMType();

		if (!mSave) {
			addIfExists(-2, getString(R.string.title_state_undo),
					FileNameMan.getUndoSaveStateFile(this, rom),
					FileNameMan.getUndoSaveStateBitmapFile(this, rom));
			// Entry 0 is the backed-up auto state, entry 1 its picture.
			ArrayList<FileEx> prev = FileNameMan.getPrevAutoSaveStateFileList(this, rom, type);
			addIfExists(-1, getString(R.string.title_state_auto_backup), prev.get(0), prev.get(1));
		}
		for (int i = 0; i < SLOT_COUNT; i++) {
			mSlots.add(new Slot(i, String.format(getString(R.string.title_state_format_slot), i + 1),
					FileNameMan.getSaveStateFile(this, rom, type, i),
					FileNameMan.getSaveStateBitmapFile(this, rom, type, i)));
		}

		ListView list = findViewById(R.id.list_state);
		list.setAdapter(new SlotAdapter());
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Slot slot = mSlots.get(position);
				Intent result = new Intent();
				result.putExtra(RESULT_STATE_NAME, slot.name);
				result.putExtra(RESULT_STATE_ID, slot.id);
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}

	private void addIfExists(int id, String name, FileEx state, FileEx bitmap) {
		if (state.exists()) {
			mSlots.add(new Slot(id, name, state, bitmap));
		}
	}

	private class SlotAdapter extends ArrayAdapter<Slot> {
		SlotAdapter() {
			super(StateListActivity.this, 0, mSlots);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Saving may go to any slot; loading needs a state file.
			return mSave || mSlots.get(position).state.exists();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.item_state_slot, parent, false);
			}
			Slot slot = mSlots.get(position);
			boolean exists = slot.state.exists();

			((TextView) view.findViewById(R.id.text_state_title)).setText(slot.name);
			((TextView) view.findViewById(R.id.text_state_time)).setText(exists
					? DateFormat.getDateTimeInstance().format(new Date(slot.state.lastModified()))
					: getString(R.string.title_state_empty));
			ImageView image = view.findViewById(R.id.image_state);
			image.setImageBitmap(exists && slot.bitmap.exists()
					? BitmapUtils.loadBitmap(StateListActivity.this, slot.bitmap, null) : null);
			view.setEnabled(isEnabled(position));
			return view;
		}
	}
}
