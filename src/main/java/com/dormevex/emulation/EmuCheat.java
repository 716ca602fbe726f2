package com.dormevex.emulation;

import android.content.Context;

import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.utils.FileNameMan;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * チート設定
 * 開いているROMのチートファイル(CheatListActivityが書く)から有効なコードをエンジンへ登録します
 * ファイル形式: UTF-8、1行1件で「有効(0/1) TAB 名前 TAB コード」、コード中の改行は「\n」の2文字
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
		if (file == null || !file.exists()) {
			return;
		}

		InputStream is = null;
		try {
			is = file.openInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] cols = line.split("\t", 3);
				if (cols.length < 3 || !cols[0].equals("1")) {
					continue;
				}
				EmuEngine.addCheatCode(cols[2].trim().replace("\\n", "\n"));
			}
		} catch (Exception e) {
		}
		if (is != null) {
			try {
				is.close();
			} catch (Exception e) {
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
