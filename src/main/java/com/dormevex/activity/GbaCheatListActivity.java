package com.dormevex.activity;

import android.text.InputType;
import android.widget.EditText;

import com.dormevex.engine.EmuEngine;

/**
 * Cheat list for GBA ROMs, whose codes run over several lines: the code field takes many lines,
 * and the engine must accept the code as a whole.
 */
public class GbaCheatListActivity extends CheatListActivity {
	@Override
	protected void setupCodeInput(EditText edit) {
		edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		edit.setMinLines(3);
	}

	/**
	 * Lines are trimmed and blank ones dropped; the engine checks the whole code, as EmuCheat
	 * later hands it over.
	 */
	@Override
	protected String checkCode(String input) {
		StringBuilder sb = new StringBuilder();
		for (String line : input.split("\n")) {
			line = line.trim();
			if (line.length() > 0) {
				if (sb.length() > 0) {
					sb.append('\n');
				}
				sb.append(line);
			}
		}
		String code = sb.toString();
		return EmuEngine.isValidCheatCode(code) ? code : null;
	}
}
