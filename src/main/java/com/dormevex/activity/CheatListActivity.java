package com.dormevex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.utils.FileNameMan;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Cheat list of the open ROM, kept in its cheat file (FileNameMan.getCheatFilePath), which
 * EmuCheat.init reads when the game resumes. The file is UTF-8 text, one cheat a line:
 * "enabled TAB name TAB code", enabled being 0 or 1 and a line break inside the code stored as
 * the two characters backslash and n. Tap a row to switch it on or off, long press to delete,
 * "Add" to enter a name and a code the engine accepts. Every change is written at once.
 */
public class CheatListActivity extends BaseActivity {
	public static class Cheat {
		public boolean enabled;
		public String name;
		public String code;

		public Cheat(boolean enabled, String name, String code) {
			this.enabled = enabled;
			this.name = name;
			this.code = code;
		}
	}

	protected FileEx mCheatFile = null;
	protected final ArrayList<Cheat> mCheats = new ArrayList<Cheat>();
	protected CheatAdapter mAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cheat_list);
		setToolBar(R.id.toolbar_cheat_list);
		setTitle(R.string.title_cheat_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mCheatFile = FileNameMan.getCheatFilePath(this, EmuEngine.getCurRomFile(),
				EmuEngine.getCurROMType());
		mCheats.addAll(readCheatFile(mCheatFile));

		ListView list = findViewById(R.id.list_cheat);
		list.setEmptyView(findViewById(R.id.text_cheat_empty));
		mAdapter = new CheatAdapter();
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cheat cheat = mCheats.get(position);
				cheat.enabled = !cheat.enabled;
				onCheatsChanged();
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showDeleteDialog(mCheats.get(position));
				return true;
			}
		});

		findViewById(R.id.button_cheat_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddDialog();
			}
		});
	}

	/**
	 * Sets up the code field of the add dialog: one line here.
	 */
	protected void setupCodeInput(EditText edit) {
		edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
				| InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
	}

	/**
	 * The code to store for what was typed, or null when the engine refuses it.
	 */
	protected String checkCode(String input) {
		String code = input.trim();
		return EmuEngine.isValidCheatCode(code) ? code : null;
	}

	protected void showAddDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_cheat_edit, null);
		final EditText editName = view.findViewById(R.id.edit_cheat_name);
		final EditText editCode = view.findViewById(R.id.edit_cheat_code);
		setupCodeInput(editCode);

		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(R.string.title_cheat_add);
		adb.setView(view);
		adb.setPositiveButton(R.string.button_ok, null);
		adb.setNegativeButton(R.string.button_cancel, null);
		final AlertDialog dialog = adb.show();
		// Set after show so that a refused code keeps the dialog open with what was typed.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = checkCode(editCode.getText().toString());
				if (code == null) {
					Toast.makeText(CheatListActivity.this, R.string.msg_cheat_invalid_code,
							Toast.LENGTH_SHORT).show();
					return;
				}
				// A tab would split the line of the cheat file.
				String name = editName.getText().toString().trim().replace('\t', ' ');
				mCheats.add(new Cheat(true, name, code));
				onCheatsChanged();
				dialog.dismiss();
			}
		});
	}

	protected void showDeleteDialog(final Cheat cheat) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(R.string.title_cheat_delete);
		adb.setMessage(String.format(getString(R.string.msg_format_cheat_delete), cheat.name));
		adb.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mCheats.remove(cheat);
				onCheatsChanged();
			}
		});
		adb.setNegativeButton(R.string.button_cancel, null);
		adb.show();
	}

	protected void onCheatsChanged() {
		mAdapter.notifyDataSetChanged();
		if (!writeCheatFile(mCheatFile, mCheats)) {
			Toast.makeText(this, R.string.msg_cheat_save_error, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reads a cheat file; a missing or unreadable file gives an empty list, and a line with fewer
	 * than three fields is skipped.
	 */
	public static ArrayList<Cheat> readCheatFile(FileEx file) {
		ArrayList<Cheat> cheats = new ArrayList<Cheat>();
		if (!file.exists()) {
			return cheats;
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(file.openInputStream(),
					StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] fields = line.split("\t", 3);
				if (fields.length < 3) {
					continue;
				}
				cheats.add(new Cheat(fields[0].trim().equals("1"), fields[1],
						fields[2].trim().replace("\\n", "\n")));
			}
		} catch (Exception e) {
		}
		if (reader != null) {
			try {
				reader.close();
			} catch (Exception e) {
			}
		}
		return cheats;
	}

	public static boolean writeCheatFile(FileEx file, List<Cheat> cheats) {
		StringBuilder sb = new StringBuilder();
		for (Cheat cheat : cheats) {
			sb.append(cheat.enabled ? "1" : "0").append('\t')
					.append(cheat.name).append('\t')
					.append(cheat.code.replace("\n", "\\n")).append('\n');
		}
		OutputStream os = null;
		boolean result = false;
		try {
			os = file.openOutputStream();
			os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
			os.flush();
			result = true;
		} catch (Exception e) {
		}
		if (os != null) {
			try {
				os.close();
			} catch (Exception e) {
			}
		}
		return result;
	}

	protected class CheatAdapter extends ArrayAdapter<Cheat> {
		CheatAdapter() {
			super(CheatListActivity.this, 0, mCheats);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.item_cheat, parent, false);
			}
			Cheat cheat = mCheats.get(position);
			((CheckBox) view.findViewById(R.id.check_cheat_enabled)).setChecked(cheat.enabled);
			((TextView) view.findViewById(R.id.text_cheat_name)).setText(cheat.name);
			((TextView) view.findViewById(R.id.text_cheat_code)).setText(cheat.code);
			return view;
		}
	}
}
