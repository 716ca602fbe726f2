package com.dormevex.emulation;

import android.content.Context;

import com.dormevex.activity.CheatListActivity;
import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.utils.FileNameMan;

/**
 * チート設定
 * 開いているROMのチートファイル(CheatListActivityが読み書きする)から有効なコードをエンジンへ登録します
 */
public class EmuCheat
{
	public EmuCheat()
	{
	}

	/**
	 * Adds the enabled codes of the open ROM's cheat file. Nothing is added when cheats are off in
	 * the settings, no ROM is open or the file is missing; a code the engine refuses is skipped.
	 */
	public void init(Context context, boolean enable)
	{
		if (!enable || !EmuEngine.isOpened()) {
			return;
		}
		FileEx file = FileNameMan.getCheatFilePath(context, EmuEngine.getCurRomFile(),
				EmuEngine.getCurROMType());
		if (file == null) {
			return;
		}

		for (CheatListActivity.Cheat cheat : CheatListActivity.readCheatFile(file)) {
			if (cheat.enabled) {
				EmuEngine.addCheatCode(cheat.code);
			}
		}
	}

	/**
	 * @param clear true removes the codes from the engine as well
	 */
	public void uninit(boolean clear)
	{
		if (clear && EmuEngine.isOpened()) {
			EmuEngine.clearCheatCode();
		}
	}
}
