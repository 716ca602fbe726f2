/*
 * Runs one game ROM on screen and keeps its save data in step with the emulation. onCreate copies
 * the save file to a temp directory, backs up earlier auto states, opens the ROM through
 * NotifyService and builds the view, audio, key pad, cheat and thread objects. onResume then
 * starts emulation and onPause stops it. On its own thread, EmuThread calls emulateFrame, which
 * picks up pause requests under mSyncThreadLock and runs doFrame against EmuEngine. UI-thread
 * actions such as state saves, screenshots and speed changes first pause through
 * requestSyncThreadState, which blocks until the emulation thread acknowledges. Messages from the
 * thread, view and key pad reach onHandleMessage through mHandler on the main looper.
 */
package com.dormevex.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.dormevex.ads.AdUtils;
import com.dormevex.dbx.DbxConnect;
import com.dormevex.emu.R;
import com.dormevex.emulation.EmuAudio;
import com.dormevex.emulation.EmuCheat;
import com.dormevex.emulation.EmuKeyPad;
import com.dormevex.emulation.EmuThread;
import com.dormevex.emulation.EmuView;
import com.dormevex.emulation.EmuVirtualPad;
import com.dormevex.emulation.FrameStabilizer;
import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.layout.EmuLayout;
import com.dormevex.service.NotifyService;
import com.dormevex.ui.GameToast;
import com.dormevex.ui.InfoViews;
import com.dormevex.ui.MenuDialog;
import com.dormevex.utils.EnvironmentMan;
import com.dormevex.utils.FileNameMan;
import com.dormevex.utils.GBCustomPalette;
import com.dormevex.utils.PreferencesMan;
import com.dormevex.utils.PurchaseMan;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * エミュレータ稼働画面
 * ゲーム画面を表示してエミュレーションを実行します
 * エミュレータ制御、UIの対応（メニュー、オプション画面など）
 */
public class GameActivity extends BaseActivity implements EmuThread.Callback{
	/**
	 * Intent extra keys. onCreate reads them and setResult echoes the path and type back to the
	 * caller. A missing AutoLoad extra counts as true.
	 */
	protected static final String INTENT_PATH = "Path";
	protected static final String INTENT_TYPE = "Type";
	protected static final String INTENT_AUTOLOAD = "AutoLoad";

	/**
	 * Passed to mFrameStabilizer.sleep on each emulateFrame call made while paused, so the paused
	 * loop waits between checks instead of spinning.
	 */
	protected static final int THREAD_PAUSE_INTERVAL = 10; // 一時停止中のスリープ間隔

	/**
	 * Applied to the UI thread in onCreate. The emulation value is applied to the emulation thread
	 * in onEmuThreadStart. Java thread priorities run from 1 to 10, so 10 is the maximum.
	 */
	protected static final int THREAD_PRIORITY_UI = 10; // スレッド優先順位(UI)
	protected static final int THREAD_PRIORITY_EMU = 6; // スレッド優先順位(エミュレーション)

	/**
	 * Request codes for startActivityForResult. onActivityResult routes on them, and
	 * setShowAdOnResume uses them to pick the ad behaviour.
	 */
	protected static final int REQ_CODE_PREFERENCES = 1; // アプリ設定呼び出し
	protected static final int REQ_CODE_STATE_LOAD = 2; // ステート一覧(ロード)呼び出し
	protected static final int REQ_CODE_STATE_SAVE = 3; // ステート一覧(セーブ)呼び出し
	protected static final int REQ_CODE_CHEATLIST = 4; // チート一覧呼び出し

	/**
	 * Attempt count shared by saveState and by the rename and delete loops in backupPrevSaveState
	 * and rollbackPrevSaveState.
	 */
	protected static final int ERROR_RETRY = 3; // セーブ等の失敗時のリトライ回数
	
	/**
	 * doFrame posts this when the engine returns -100.
	 */
	public static final int HANDLER_LICENSE_ERROR = -1; // ライセンスエラー
	/**
	 * Posted by doFrame on EmuEngine.EMU_FRAME_UPDATE_ERROR. The handler shows a toast and
	 * finishes with a cancelled result.
	 */
	public static final int HANDLER_EMULATE_ERROR = -2; // エミュエンジンエラー
	public static final int HANDLER_NEED_UPDATE_SIZE = 2; // 画面更新が必要
	/**
	 * startEmulation posts this message. The handler starts mThread only after a forced layout, so
	 * the first frame runs against a laid-out view.
	 */
	public static final int HANDLER_INIT_UPDATE_SIZE = 3; // スレッド開始時の画面更新
	public static final int HANDLER_REQUEST_RENDER = 4; // サーフェイス再描画要求

	/**
	 * Entries line up by index with R.array.title_array_speed in showSpeedSelectDlg and setSpeed.
	 * Index 2 (1/1f) is normal speed, and 2/1f equals DEF_FF_SPEED.
	 */
	protected final float[] SPEED_TABLE = { 1/4f, 1/2f, 1/1f, 2/1f, 4/1f, 8/1f, 16/1f, };
	
	// 設定関連
	public static final int PREF_MAIN_FULLSCREEN = R.string.pref_key_layout_fullscreen;

	/**
	 * Preference keys are string resource ids, which PreferencesMan resolves.
	 */
	public static final int PREF_ENABLE_CHEAT = R.string.pref_key_other_enable_cheat;
	public static final int PREF_FF_SPEED = R.string.pref_key_other_ff_speed;
	public static final int PREF_AUTO_HIDE_VPAD = R.string.pref_key_vpad_auto_hide_vpad;
	public static final int PREF_HIDE_NAVBAR = R.string.pref_key_layout_hide_navbar;
	public static final int PREF_CLOCK_BATTERY = R.string.pref_key_layout_clock_battery;

	public static final boolean DEF_MAIN_FULLSCREEN = true;
	public static final boolean DEF_ENABLE_CHEAT = true;
	public static final boolean DEF_AUTO_HIDE_VPAD = true;
	public static final boolean DEF_CLOCK_BATTERY = true;
	public static final boolean DEF_HIDE_NAVBAR = true;
	public static final float DEF_FF_SPEED = 2.0f;

	// GBC(GB)設定
	public static final int PREF_GB_PALETTE = 
					R.string.pref_key_other_gb_palette; // GBパレット
	public static final int PREF_SGB_BORDER = 
					R.string.pref_key_other_sgb_border; // SGB枠
	public static final int PREF_SGB = 
					R.string.pref_key_other_sgb; // SGBモード

	/**
	 * SGB modes read from PREF_SGB. setGBCColorSettings turns them into the two flags for
	 * EmuEngine.setGBCGraphicSettings. For example, 2 gives (true, true).
	 */
	public static final int SGB_DISABLED = 0; // DISABLED
	public static final int SGB_ENABLED = 1; // ENABLED
	public static final int SGB_ENABLED_WITH_BORDER = 2; // ENABLED WITH BORDER
	public static final int DEF_SGB = SGB_ENABLED_WITH_BORDER; // SGB有効(枠あり)

	public static final int DEF_GB_PALETTE = 0; // GBパレットデフォルト

	protected FrameLayout mFrame = null; // エミュレーション画面を配置するレイアウト
	protected EmuView mView = null;
	protected EmuAudio mAudio = null;
	protected EmuKeyPad mKeyPad = null;
	protected EmuCheat mCheat = null;
	/**
	 * destroyControls sets this to null, so the handler cases and the pause and resume methods
	 * check it before use.
	 */
	protected EmuThread mThread = null;

	protected FrameStabilizer mFrameStabilizer = null;
	protected EmuLayout mLayout = null;
	protected InfoViews mInfoViews = null;
	protected AdUtils mAdUtils = null;
	
	/**
	 * Starts true. syncThreadState sets it on the emulation thread, or requestSyncThreadState sets
	 * it directly when that thread is not alive. Either way the write happens under
	 * mSyncThreadLock.
	 */
	protected boolean mPaused = true; // Pause状態
	/**
	 * OR of the turbo masks toggled in showControllerDlg. setTurbo pushes the whole value to the
	 * key pad and the view.
	 */
	protected int mTurboKeyState = 0; // ターボ状態
	protected boolean mPad2Enabled = false; // Player2有効状態
	protected DisplayMetrics mDisplayMetrics = new DisplayMetrics(); // ディスプレイサイズ
	/**
	 * Set by every doFrame call and cleared by saveAutoState, so an auto state is written only
	 * when at least one frame ran since the last one.
	 */
	protected boolean mSaveAutoState = false; // オートステートセーブ要求フラグ
	/**
	 * Set by every doFrame call. flushSaveRAM and rollbackPrevSaveState clear it. closeROM copies
	 * the save file back only while it is set.
	 */
	protected boolean mRamDirty = false; // RAMダーティーフラグ
	protected boolean mHideVPad = false; // vPadを隠す
	protected boolean mAutoHideVPad = DEF_AUTO_HIDE_VPAD; // vPadを自動的に隠す
	protected boolean mHideNavBar = DEF_HIDE_NAVBAR; // ナビバーを隠す
	protected boolean mToggleLR = false; // L, Rのトグル有効，無効フラグ
	protected boolean mFullscreen = DEF_MAIN_FULLSCREEN; // フルスクリーン
	protected boolean mEnableCheat = DEF_ENABLE_CHEAT; // チートの有効
	protected float mFFSpeed = DEF_FF_SPEED; // 早送り倍率
	/**
	 * Written by the UI thread. The emulation thread copies it into mPaused on its next
	 * emulateFrame call.
	 */
	protected boolean mRequestPause = true; // スレッドのポーズ要求
	/**
	 * Guards mPaused and mRequestPause, and serves as the wait/notify monitor between
	 * requestSyncThreadState and syncThreadState.
	 */
	protected Object mSyncThreadLock = new Object(); // スレッド同期ロック
	/**
	 * Set by either exit button in the exit dialog and passed to mAdUtils.onDestroy.
	 */
	protected boolean mExitByUser = false; // ユーザーによる終了フラグ
	protected boolean mShowClockBattery = DEF_CLOCK_BATTERY; // 時計とバッテリー情報を表示する
	protected PopupMenu mPopupMenu = null; // ポップアップメニュー
	/**
	 * Reset in openROM, incremented once per executed frame in doFrame, and turned into h:mm:ss by
	 * getPlayTime.
	 */
	protected long mTotalFrames = 0; // 合計フレーム数
	/**
	 * Only one game toast is kept. Each new message cancels the previous one first so they do not
	 * queue up.
	 */
	protected GameToast mGameToast = null; // ゲームトースト

	/**
	 * Bound to the main looper, so messages that doFrame sends from the emulation thread are
	 * handled on the UI thread.
	 */
	protected Handler mHandler = new Handler(Looper.getMainLooper()) {
	    @Override
	    public void handleMessage(Message msg) {
	        onHandleMessage(msg);
	    }
	};
	
	protected void onHandleMessage(Message msg) {
		switch (msg.what) {
		case HANDLER_EMULATE_ERROR:
			Toast.makeText(this, R.string.msg_game_error_emulation, Toast.LENGTH_SHORT).show();
			finish(false);
			break;
		case HANDLER_NEED_UPDATE_SIZE:
			// mThread is null after destroyControls, so a message that arrives after teardown is
			// ignored.
			if (mThread != null) {
				updateLayout(false);
			}
			break;
		case HANDLER_INIT_UPDATE_SIZE:
			if (mThread != null) {
				updateLayout(true);
				// This is the only call in this class that starts the emulation thread. It runs
				// after startEmulation has set everything up and the forced layout has given the
				// view its size.
				mThread.start(); // enter emulation thread
			}
			break;
		case HANDLER_REQUEST_RENDER:
			if (mView != null) {
				mView.requestRender();
			}
			break;
		// The menu message opens the popup menu only while running. Auto-hide hides the vPad only
		// when it is on.
		case EmuVirtualPad.MSG_MENU:
			if (!mPaused) {
				showPopupMenu();
			}
			break;
		case EmuKeyPad.MSG_AUTO_HIDE_VPAD:
			// vPadを自動的に隠す
			if (mAutoHideVPad) {
				mHideVPad = true;
				setVPadEnabled(!mHideVPad);
			}
			break;
		// The screenshot, quick save, quick load and fast-forward cases pause first, and
		// pauseEmulation blocks until the emulation thread stops. The screenshot, state save or
		// load, or speed change therefore never overlaps a running frame.
		case EmuKeyPad.MSG_SCREENSHOT:
			// pauseEmulation returns early when already paused, and resumeEmulation when not
			// paused. A key pressed while paused therefore leaves the pause state as it was.
			pauseEmulation();
			saveScreenshot();
			resumeEmulation();
			break;
		case EmuVirtualPad.MSG_QUICK_SAVE:
			pauseEmulation();
			onKeyQuickSave();
			resumeEmulation();
			break;
		case EmuVirtualPad.MSG_QUICK_LOAD:
			pauseEmulation();
			onKeyQuickLoad();
			resumeEmulation();
			break;
		case EmuVirtualPad.MSG_FAST_FORWARD:
			pauseEmulation();
			onKeyFastForward();
			resumeEmulation();
			break;
		}
	}
	
	// **************************************
	// エミュレータ操作系
	// **************************************

	protected void createControls() {
		// Called once from onCreate, and only after EmuEngine reports the ROM open, because
		// EmuLayout is built from the current spec flags.
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

		mFrame = findViewById(R.id.game_framelayout);
		mLayout = new EmuLayout(this, EmuEngine.getSpecFlags(EmuEngine.FLAG_TYPE_CUR));
		mView = findViewById(R.id.game_emuview);
		mView.setInitialParams(this, mFrame, mHandler, mLayout);
		mAudio = new EmuAudio(this);
		mKeyPad = new EmuKeyPad(this, mHandler);
		mCheat = new EmuCheat();
		mThread = new EmuThread(this);
		mFrameStabilizer = new FrameStabilizer(this, mFrame);
		mInfoViews = new InfoViews(this, mDisplayMetrics.density, mFrame);

		mFrame.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int flags) {
				// A nonzero flags value means some system bar is still hidden. Only a full return
				// to visible bars while emulation runs re-applies hideNavBar(true).
				if (flags != 0) {
					return;
				}
				if (mThread == null || mPaused) {
					return;
				}

				hideNavBar(true);
			}
		});
	}

	/**
	 * Releases the key pad, info views, view and layout, and sets every control field to null.
	 * After this, the handler's null checks skip their work.
	 */
	protected void destroyControls() {
		if (mKeyPad != null) {
			mKeyPad.onDestroy();
			mKeyPad = null;
		}
		if (mInfoViews != null) {
			mInfoViews.onDestroy(this);
			mInfoViews = null;
		}

		if (mView != null) {
			mView.uninit();
			mView = null;
		}
		if (mLayout != null) {
			mLayout.uninit();
			mLayout = null;
		}
		mAudio = null;
		mCheat = null;
		mThread = null;
		mFrameStabilizer = null;
	}

	/**
	 * Returns true without reopening when a ROM is already open. This happens when an activity
	 * restored from saved state has the engine still loaded.
	 */
	protected boolean openROM(FileEx fileEx, int type) {
		if (EmuEngine.isOpened()) {
			return true;
		}

		String tmpPath = FileNameMan.getTempSaveDir(this);
		// The ROM is opened with the temp save directory that onCreate filled. While running, the
		// engine works on that copy, not on the save file next to the ROM.
		if (!NotifyService.openROM(getApplicationContext(), fileEx, tmpPath)) {
			Toast.makeText(this, R.string.msg_game_error_open_file, Toast.LENGTH_SHORT).show();
			return false;
		}
		// A new session starts with no undo state and a play time of zero.
		deleteUndoState();
		mTotalFrames = 0;

		return true;
	}

	/**
	 * Does nothing when no ROM is open, so a second call, for example from onDestroy after
	 * rollbackPrevSaveState, returns at once.
	 */
	protected void closeROM() {
		if (!EmuEngine.isOpened()) {
			return;
		}
		
		//Undo用のセーブステートを消す
		deleteUndoState();

		//作業ディレクトリのセーブファイルを書き戻す
		int type = EmuEngine.getCurROMType();
		FileEx fileEx = EmuEngine.getCurRomFile();
		NotifyService.closeROM(this);
		// Copies back only while frames have run since the last flush. The temp copy is cleared
		// either way.
		if (mRamDirty) {
			FileNameMan.copySaveFileFromTempSaveDir(this, fileEx, type);
		}
		FileNameMan.clearSaveFileFromTempSaveDir(this, fileEx);
	}

	/**
	 * Passes the launch path and type with the upload flag set to DbxConnect.startDlUlService.
	 * onDestroy calls it after the ROM is closed and the save file has been written back.
	 */
	protected void startDbxDlUlService() {
		boolean upload = true;
		String pathFrom = getIntent().getStringExtra(INTENT_PATH);
		int typeFrom = getIntent().getIntExtra(INTENT_TYPE, 0);
		DbxConnect.startDlUlService(this, pathFrom, typeFrom, upload);
	}

	/**
	 * The result always carries the original path and type. Only the result code tells success
	 * from cancel.
	 */
	protected void setResult(boolean success) {
		String pathFrom = getIntent().getStringExtra(INTENT_PATH);
		int typeFrom = getIntent().getIntExtra(INTENT_TYPE, 0);
		Intent result = new Intent();
		result.putExtra(INTENT_PATH, pathFrom);
		result.putExtra(INTENT_TYPE, typeFrom);

		setResult(success ? RESULT_OK : RESULT_CANCELED, result);
	}

	protected void finish(boolean success) {
		setResult(success);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_game);
		Thread.currentThread().setPriority(THREAD_PRIORITY_UI);

        //ActionBarを隠す
        if (getSupportActionBar() != null) {
        	getSupportActionBar().hide();
        }
        
		String pathFrom = getIntent().getStringExtra(INTENT_PATH);
		int typeFrom = getIntent().getIntExtra(INTENT_TYPE, 0);
		// Defaults to true when the extra is absent.
		Boolean autoLoad = getIntent().getBooleanExtra(INTENT_AUTOLOAD, true);

		//パスからFileExを作る
		FileEx fileEx = FileEx.fromPath(this, pathFrom);

		//セーブファイルを作業ディレクトリにコピーする
		FileNameMan.copySaveFileToTempSaveDir(this, fileEx, typeFrom);

		//ゲームオープン
		if (savedInstanceState == null) {
			//既存のオートステートを退避する
			backupPrevSaveState(pathFrom, typeFrom);
			openROM(fileEx, typeFrom);
		} else {
			autoLoad = true;
			openROM(fileEx, typeFrom);
		}
		// On open failure the backups are restored and the temp save copy is removed before
		// finishing. rollbackPrevSaveState stops at its isOpened checks, so it does not touch the
		// uncreated controls.
		if (!EmuEngine.isOpened()) {
			//退避したオートステートを元に戻す
			rollbackPrevSaveState(fileEx, typeFrom);
			//作業ディレクトリのセーブファイルを消す
			FileNameMan.clearSaveFileFromTempSaveDir(this, fileEx);
			finish(false);
			return;
		}
		
		// mAdUtils must exist before createControls and onResume, because onResume, onPause and
		// updateLayout call it without a null check.
		initAds();

		createControls();
		initEmulation();
		
		// Runs after initEmulation, so the loaded state gets cheats from resetCheat with the
		// freshly read preference.
		if (autoLoad) {
			loadAutoState();
		}

		mInfoViews.onCreate(this);
	}

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		super.onMultiWindowModeChanged(isInMultiWindowMode);
		// Resumes only when the window has focus. Otherwise onWindowFocusChanged resumes later.
		if (hasWindowFocus()) {
			resumeEmulation();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Order matters. stopEmulation flushes save RAM and writes the auto state while the ROM is
	 * still open. closeROM then copies the save file back and clears the temp copy, and the sync
	 * service starts last.
	 */
	@Override
	public void onDestroy() {
		stopEmulation();
		destroyControls();
		destroyAds();
		closeROM();

		startDbxDlUlService();
		super.onDestroy();

}

	@Override
	public void onPause() {
		super.onPause();

		// Stopping writes save RAM and the auto state, so the broadcast below goes out after the
		// files are current.
		stopEmulation();
		
		mView.onPause();
		mKeyPad.onPause();
		mAdUtils.onPause();
		
		Intent i = new Intent();
		i.setAction(NotifyService.ACTION_SYNC);
		sendBroadcast(i);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Once restriction is enabled on the layout it stays on, so the toast appears only on the
		// resume that switches it on.
		if (AdUtils.isRestrictionEnabled(this)
				&& !mLayout.getRestrictionEnabled()) {
			mLayout.setRestrictionEnabled(true);
			Toast.makeText(this, getString(R.string.msg_game_restriction), 
					Toast.LENGTH_LONG).show();
		}
		
		
		mView.onResume();
		mKeyPad.onResume();

		// Runs after the view and key pad resume. startEmulation returns early if the thread is
		// already started.
		startEmulation();

		mAdUtils.onResume();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilt on every call. showPopupMenu also calls this to fill its own menu, so both menus
		// show the same items and cheat visibility.
		menu.clear();
		getMenuInflater().inflate(R.menu.game, menu);
		menu.findItem(R.id.menu_game_cheat).setVisible(mEnableCheat);

		PurchaseMan.preparePurchaseMenu(this, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_game_reset) {
        	showResetDlg();
        	return true;
        }
        if (id == R.id.menu_game_preferences) {
        	showPreferencesActivity();
        	return true;
        }
        if (id == R.id.menu_game_exit) {
        	showExitDlg();
        	return true;
        }
        if (id == R.id.menu_game_load_state) {
        	showStateListActivity(REQ_CODE_STATE_LOAD);
        	return true;
        }
        if (id == R.id.menu_game_save_state) {
        	showStateListActivity(REQ_CODE_STATE_SAVE);
        	return true;
        }
        if (id == R.id.menu_game_controller) {
        	showControllerDlg();
        	return true;
        }
        if (id == R.id.menu_game_screenshot) {
        	saveScreenshot();
        	return true;
        }
        if (id == R.id.menu_game_fastforward) {
        	showSpeedSelectDlg();
        	return true;
        }
        if (id == R.id.menu_game_cheat) {
        	showCheatListActivity();
        	return true;
        }
        if (id == R.id.menu_purchase) {
        	PurchaseMan.showPurchaseMessage(this);
        	return true;
        }
		// Unknown ids return false so the caller can handle them.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key pad gets first chance at every key, including Back.
		if (mKeyPad.onKeyDown(keyCode, event)) {
			return true;
		}

		//タッチスクリーンが無い場合はポップアップメニューを呼び出す
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (EnvironmentMan.isExistTouchScreen(this)) {
				showExitDlg();	
			} else {
				showPopupMenu();
			}
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (mKeyPad.onKeyUp(keyCode, event)) {
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Regaining focus clears held input in the view and key pad before resuming, so no key
		// stays stuck from before. Losing focus, for example to a dialog, pauses the game.
		if (hasFocus) {
			mView.reset();
			mKeyPad.reset();
			resumeEmulation();
		} else {
			pauseEmulation();
		}
	}

	protected void showPreferencesActivity() {
		startActivityForResult(new Intent(this, SettingActivity.class),
				REQ_CODE_PREFERENCES);
	}

	protected void showStateListActivity(int req) {
		if (!EmuEngine.isOpened()) {
			return;
		}

		// Any request code other than the save code opens the list in load mode.
		boolean save = false;
		if (req == REQ_CODE_STATE_LOAD) {
			save = false;
		} else if (req == REQ_CODE_STATE_SAVE) {
			save = true;
		}
		Intent i = new Intent(this, StateListActivity.class);
		i.putExtra(StateListActivity.INTENT_SAVE, save);
		i.putExtra(StateListActivity.INTENT_PATH, EmuEngine.getCurROMFullPath());
		startActivityForResult(i, req);
	}

	protected void showCheatListActivity() {
		if (!EmuEngine.isOpened()) {
			return;
		}
		if (!mEnableCheat) {
			return;
		}

		// A GBA ROM opens GbaCheatListActivity. All other types open CheatListActivity.
		Intent intent = new Intent(this,
				EmuEngine.getCurROMType() == EmuEngine.ROM_TYPE_GBA
				? GbaCheatListActivity.class : CheatListActivity.class);
		startActivityForResult(intent, REQ_CODE_CHEATLIST);
	}

	protected void onPreferencesActivityResult(int resultCode, Intent data) {

	}

	protected void onCheatListActivityResult(int resultCode, Intent data) {

	}

	protected AlertDialog.Builder createExitDlgBuilder() {
		// The exit prompt shows the play time from getPlayTime after the message.
		String playtime = getPlayTime();
		
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(EnvironmentMan.getAppName(this));
		adb.setMessage(getString(R.string.msg_game_exit) + " " + playtime);
		adb.setPositiveButton(R.string.button_game_exit_with_save,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mExitByUser = true;
						// Exit with save keeps the current auto state and discards the backups
						// made at launch.
						deletePrevSaveState(EmuEngine.getCurRomFile(), EmuEngine.getCurROMType());
						finish(true);
					}
				});
		adb.setNeutralButton(R.string.button_game_exit_without_save,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mExitByUser = true;
						// Exit without save stops emulation, which writes a fresh auto state.
						// rollbackPrevSaveState then replaces the auto state files with the
						// backups made at launch.
						rollbackPrevSaveState(EmuEngine.getCurRomFile(), EmuEngine.getCurROMType());
						finish(false);
					}
				});
		adb.setNegativeButton(R.string.button_cancel, null);

		return adb;
	}

	protected void showExitDlg() {
		// With no ROM open the activity finishes at once with a cancelled result.
		if (!EmuEngine.isOpened()) {
			finish(false);
			return;
		}

		AlertDialog.Builder adb = createExitDlgBuilder();
        adb.show();
	}

	protected void showResetDlg() {
		if (!EmuEngine.isOpened()) {
			return;
		}
		
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(R.string.menu_game_reset);
		adb.setMessage(R.string.msg_game_reset);
		adb.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// resetEmulation saves an undo state first, so a confirmed reset can be undone
				// from the state list.
				resetEmulation();
			}
		});
		adb.setNegativeButton(R.string.button_cancel, null);
		adb.show();
	}

	protected void showControllerDlg() {
		if (!EmuEngine.isOpened()) {
			return;
		}

		// Each row shows as checked when any bit of its mask is set in mTurboKeyState.
		boolean ta = (mTurboKeyState & 0x1001) != 0;
		boolean tb = (mTurboKeyState & 0x2002) != 0;
		boolean tx = (mTurboKeyState & 0x400400) != 0;
		boolean ty = (mTurboKeyState & 0x800800) != 0;
		
		final ArrayList<Integer> titleIds = new ArrayList<>();
		final ArrayList<Boolean> values = new ArrayList<>();

		titleIds.add(R.string.title_game_ctrl_hide_vpad);
		values.add(mHideVPad);
		titleIds.add(R.string.title_game_ctrl_turbo_a);
		values.add(ta);
		titleIds.add(R.string.title_game_ctrl_turbo_b);
		values.add(tb);
		// Optional rows are appended only when the engine flag is on, so positions vary. The click
		// handler therefore looks up the row by its title resource id in titleIds, not by
		// position.
		if (EmuEngine.flagOn(EmuEngine.FLAG_TYPE_CUR, EmuEngine.FLAG_BUTTON_XY)) {
			titleIds.add(R.string.title_game_ctrl_turbo_x);
			values.add(tx);
			titleIds.add(R.string.title_game_ctrl_turbo_y);
			values.add(ty);
		}
		if (EmuEngine.flagOn(EmuEngine.FLAG_TYPE_CUR, EmuEngine.FLAG_BUTTON_LR)) {
			titleIds.add(R.string.title_game_ctrl_toggle_lr);
			values.add(mToggleLR);
		}
		if (EmuEngine.flagOn(EmuEngine.FLAG_TYPE_CUR, EmuEngine.FLAG_PAD2)) {
			titleIds.add(R.string.title_game_ctrl_player2);
			values.add(mPad2Enabled);
		}

		// titles and checks are parallel arrays in titleIds order. The dialog's which index points
		// into that order.
		boolean[] checks = new boolean[values.size()];
		for (int i = 0; i < checks.length; i++) {
			checks[i] = values.get(i);
		}

		String[] titles = new String[titleIds.size()];
		for (int i = 0; i < titleIds.size(); i++) {
			titles[i] = getString(titleIds.get(i));
		}

		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(R.string.menu_game_controller);
		adb.setPositiveButton(R.string.button_ok, null);
		adb.setMultiChoiceItems(titles, checks, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				int titleId = titleIds.get(which);
				if (titleId == R.string.title_game_ctrl_hide_vpad) {
					mHideVPad = isChecked;
					setVPadEnabled(!mHideVPad);
				} else if (titleId == R.string.title_game_ctrl_turbo_a) {
					if (isChecked) {
						// Each turbo row ORs its mask in when checked and clears it with AND NOT
						// when unchecked. For example, from 0x1001 checking B gives 0x3003, and
						// then unchecking A gives 0x2002.
						mTurboKeyState |= 0x1001;
					} else {
						mTurboKeyState &= ~0x1001;
					}
					setTurbo(mTurboKeyState);
				} else if (titleId == R.string.title_game_ctrl_turbo_b) {
					if (isChecked) {
						mTurboKeyState |= 0x2002;
					} else {
						mTurboKeyState &= ~0x2002;
					}
					setTurbo(mTurboKeyState);
				} else if (titleId == R.string.title_game_ctrl_turbo_x) {
					if (isChecked) {
						mTurboKeyState |= 0x400400;
					} else {
						mTurboKeyState &= ~0x400400;
					}
					setTurbo(mTurboKeyState);
				} else if (titleId == R.string.title_game_ctrl_turbo_y) {
					if (isChecked) {
						mTurboKeyState |= 0x800800;
					} else {
						mTurboKeyState &= ~0x800800;
					}
					setTurbo(mTurboKeyState);
				} else if (titleId == R.string.title_game_ctrl_toggle_lr) {
					mToggleLR = isChecked;
					mView.setEnableToggleLR(mToggleLR);
				} else if (titleId == R.string.title_game_ctrl_player2) {
					mPad2Enabled = isChecked;
					mView.setPad2Enabled(mPad2Enabled);
				}
			}
		});
		adb.show();
	}

	protected void showSpeedSelectDlg() {
		if (!EmuEngine.isOpened()) {
			return;
		}

		// Finds the table index of the current speed to preselect it. A speed not in the table
		// preselects index 0, which is 1/4.
		float spd = mFrameStabilizer.getSpeed();
		int i = 0;
		for (i = 0; i < SPEED_TABLE.length; i++) {
			if (spd == SPEED_TABLE[i]) {
				break;
			}
		}
		if (i >= SPEED_TABLE.length) {
			i = 0;
		}

		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(R.string.menu_game_speed);
		adb.setNegativeButton(R.string.button_cancel, null);
		adb.setSingleChoiceItems(R.array.title_array_speed, i, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setSpeed(SPEED_TABLE[which]);
				// Choosing 1x leaves mFFSpeed alone. Any other pick becomes the fast-forward
				// target and is saved. For example, picking 1/2 makes the fast-forward key toggle
				// between 1 and 0.5.
				if (SPEED_TABLE[which] != 1) {
					mFFSpeed = SPEED_TABLE[which];
					PreferencesMan.setFloat(GameActivity.this, PREF_FF_SPEED, mFFSpeed);
				}
				dialog.dismiss();
			}
		});
		adb.show();
	}

	/**
	 * Writes the current screen to fileEx, as JPEG at quality 90 for state thumbnails or as
	 * lossless PNG. Returns false when no bitmap is available or writing throws. The stream is
	 * closed and the bitmap recycled on both paths.
	 */
	protected boolean saveScreenShotFile(FileEx fileEx, boolean useJpegFormat) {
		boolean result = false;
		Bitmap bitmap = mView.createScreenBitmap();
		if (bitmap == null) {
			return false;
		}

		OutputStream os = null;
		try {
			os = fileEx.openOutputStream();
			if (useJpegFormat) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
			} else {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			}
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

		bitmap.recycle();

		return result;
	}

	//Media Scannerにファイルを登録する
	protected void registerScreenShotFile(String path, boolean useJpegFormat) {
		String[] paths = new String[] { path };
		String[] mimeTypes = new String[] { (useJpegFormat ? "image/jpeg"	: "image/png") };
		MediaScannerConnection.scanFile(getApplicationContext(), paths, mimeTypes, null);
	}

	protected void saveScreenshot() {
		//ロムが無ければ終わり
		if (!EmuEngine.isOpened()) {
			return;
		}
		//スクリーンショットのフォルダを作る
		if (!FileNameMan.createScreenShotDir(this)) {
			Toast.makeText(this, getString(R.string.msg_game_error_screenshot), Toast.LENGTH_SHORT).show();
			return;
		}

		FileEx dirEx = FileNameMan.getScreenShotDir(this);
		// Tries names in order until one does not exist. For example, when "Game.png" and "Game
		// (1).png" exist, it writes "Game (2).png". The loop ends after the first free name,
		// whether the write succeeded or failed.
		for (int i = 0; true; ++i) {
			//スクリーンショットのファイル名を(i>=1 : "ROM名 (x).png", else "ROM名.png")とする
			String fileName = i == 0 ? (EmuEngine.getCurRomFile().getDisplayName()
					+ ".png") : (EmuEngine.getCurRomFile().getDisplayName()
					+ " (" + i + ")" + ".png");

			FileEx fileEx = FileEx.fromUriWithChildPath(this, dirEx.getUri(), fileName);
			if (!fileEx.exists()) {
				if (saveScreenShotFile(fileEx, false)) {
					registerScreenShotFile(fileEx.getRawPath(), false);
					Toast.makeText(this, String.format(
							getString(R.string.msg_game_format_save_screenshot), fileEx.getName()), Toast.LENGTH_SHORT).show();
		        } else {
		        	Toast.makeText(this, getString(R.string.msg_game_error_screenshot), Toast.LENGTH_SHORT).show();
		        }
				break;
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQ_CODE_PREFERENCES:
			onPreferencesActivityResult(resultCode, data);
			break;
		case REQ_CODE_STATE_LOAD:
		case REQ_CODE_STATE_SAVE:
			onStateListActivityResult(requestCode, resultCode, data);
			break;
		case REQ_CODE_CHEATLIST:
			onCheatListActivityResult(resultCode, data);
		}
		// Runs for every request code, including ones the switch above does not handle.
		setShowAdOnResume(requestCode);
	}

	protected void onStateListActivityResult(int requestCode, 
			int resultCode, Intent data) {
		// The result code is checked first, because data is only read on RESULT_OK.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (!EmuEngine.isOpened()) {
			return;
		}

		String fileName = data.getStringExtra(StateListActivity.RESULT_STATE_NAME);
		// -100 stands for a missing slot extra, and onSaveState and onLoadState also treat it as
		// cancel.
		int slot = data.getIntExtra(StateListActivity.RESULT_STATE_ID, -100);
		if (slot == -100) {
			return;
		}

		switch (requestCode) {
		case REQ_CODE_STATE_LOAD:
			onLoadState(fileName, slot);
			break;
		case REQ_CODE_STATE_SAVE:
			onSaveState(fileName, slot);
			break;
		}
	}

	protected void onSaveState(String fileName, int slot) {
		//セーブをキャンセル
		if (slot == -100 || slot == -1) {
			return;
		}

		int type = EmuEngine.getCurROMType();
		FileEx fileEx = FileNameMan.getSaveStateFile(this,
				EmuEngine.getCurRomFile(), type, slot);
		FileEx bitmapFile = FileNameMan.getSaveStateBitmapFile(this,
				EmuEngine.getCurRomFile(), type, slot);
		//ファイルに書き出し
		if (mGameToast != null) {
			mGameToast.cancel();
			mGameToast = null;
		}
		if (!saveState(fileEx)) {
			String format = getString(R.string.msg_format_state_save_error);
			mGameToast = GameToast.makeText(this, String.format(format, fileName), 2000);
			mGameToast.show();
			return;
		}
		// A thumbnail is written next to the state only after the state itself saved.
		saveScreenShotFile(bitmapFile, true);

		//セーブが完了
		String format = getString(R.string.msg_format_state_save);
		mGameToast = GameToast.makeText(this, String.format(format), 2000);
		mGameToast.show();
	}

	protected boolean onLoadState(String fileName, int index) {
		int type = EmuEngine.getCurROMType();

		//ロードをキャンセル
		if (index == -100) {
			return false;
		}

		FileEx fileEx = null;
		// -2 loads the undo state without saving a new undo first, so loading undo does not
		// overwrite itself. -1 and slot loads save an undo state before loading, even if the load
		// then fails.
		switch (index) {
		case -2:
			//Undo用ステートを読み込む
			fileEx = FileNameMan.getUndoSaveStateFile(this,
					EmuEngine.getCurRomFile());
			break;
		case -1:
			//退避したオートステートを読み込む
			fileEx = FileNameMan.getPrevAutoSaveStateFile(this,
					EmuEngine.getCurRomFile(), type);
			saveUndoState();
			break;
		default:
			//スロットのステートを読み込む
			fileEx = FileNameMan.getSaveStateFile(this,
					EmuEngine.getCurRomFile(), type, index);
			saveUndoState();
			break;
		}

		//ロードを実行
		if (!loadState(fileEx)) {
			String format = getString(R.string.msg_format_state_load_error);
			Toast toast = Toast.makeText(this, String.format(format, fileName), Toast.LENGTH_SHORT);
			//メッセージは上段に出す
			toast.setGravity(Gravity.TOP, 0, 0);
			toast.show();
			return false;
		}

		return true;
	}

	/**
	 * Display metrics are read again first, because density and size can change between stops. The
	 * view is uninitialised before the layout is rebuilt, then initialised against it.
	 */
	protected void initLayout() {
		//レイアウトを作り直す
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		mView.uninit();
		mLayout.init(mDisplayMetrics.density);
		mView.init(this);
	}

	protected void uninitLayout() {
		//既存オブジェクトを片付ける
		mView.uninit();
		mLayout.uninit();
	}

	protected void updateLayout(boolean force) {
		try {
			// Skips the work unless forced or the frame size differs from what the layout last
			// used. setVPadEnabled forces it, and HANDLER_NEED_UPDATE_SIZE does not.
			if (!force && !mLayout.isLayoutChanged(mFrame)) {
				return;
			}

			mLayout.updateLayout(this, mFrame.getWidth(), mFrame.getHeight());
			mView.updateLayout();
			mFrameStabilizer.updateLayout();

			// While paused the emulation thread draws nothing, so a render request posted to the
			// handler shows the new layout.
			if (mPaused) { // エミュレーション停止中はrequestRender()で画面更新
				mHandler.sendEmptyMessage(HANDLER_REQUEST_RENDER);
			}
			
			// Open menus are dismissed, since they were placed for the old layout. Any exception
			// in this method is swallowed.
			if (mPopupMenu != null) {
				mPopupMenu.dismiss();
			}
			closeOptionsMenu();

			mAdUtils.resetBannerAd();
		} catch (Exception e) {
		}
	}

	/**
	 * エミュレーションを初期化します
	 */
	protected void initEmulation() {
		loadPreferences();

		mTurboKeyState = 0;
		setTurbo(mTurboKeyState);
		mToggleLR = false;
		mView.setEnableToggleLR(mToggleLR);
		mPad2Enabled = false;
		mView.setPad2Enabled(mPad2Enabled);
	}

	/**
	 * エミュレーションを開始します
	 * そのほかのUI的な設定を開始します
	 */
	protected boolean startEmulation() {
		// Returns false when no ROM is open or the thread is already started, so a repeated
		// onResume does not set everything up twice.
		if (!EmuEngine.isOpened()) {
			return false;
		}
		if (mThread.isStarted()) {
			return false;
		}

		// Apply preferences
		loadPreferences();
		
		PreferencesMan.setRequestedOrientation(this);

		initLayout();
		mAudio.init(this);
		mKeyPad.init(this);
		mFrameStabilizer.init(this, mAudio);
		resetCheat();
		
		setFullscreen(true);
		hideNavBar(true);
		mView.reset();
		mView.setKeepScreenOn(true);

		// The thread is not started here. The handler starts it after a forced layout, once this
		// method has returned to the message loop.
		mHandler.sendEmptyMessage(HANDLER_INIT_UPDATE_SIZE);

		setGBCColorSettings();

		return true;
	}

	/**
	 * エミュレーションを終了します
	 * そのほかのUI状の設定を終了します
	 */
	protected void stopEmulation() {
		// The thread is stopped before save RAM is flushed and the auto state written, and only
		// then are the layout, cheats, audio, key pad and stabilizer released.
		if (!EmuEngine.isOpened()) {
			return;
		}
		if (!mThread.isStarted()) {
			return;
		}
		mThread.stop();
		flushSaveRAM();
		saveAutoState();
		uninitLayout();
		
		mCheat.uninit(true);
		mAudio.uninit();
		mKeyPad.uninit();
		mFrameStabilizer.uninit();
		
		setFullscreen(false);
		hideNavBar(false);
		mView.setKeepScreenOn(false);
	}
	
	/**
	 * エミュレータを一時停止します
	 */
	protected void pauseEmulation() {
		// No-op before the controls exist, after they are torn down, or when already paused.
		// requestSyncThreadState blocks until the emulation thread has taken the pause, and only
		// then is audio paused.
		if (mThread == null) {
			return;
		}
		if (mPaused) {
			return;
		}

		requestSyncThreadState(true);
		mAudio.pause();
		hideNavBar(false);
		mView.setKeepScreenOn(false);
	}

	/**
	 * エミュレータを再開します
	 */
	protected void resumeEmulation() {
		// Mirror of pauseEmulation. Screen, nav bar, audio and the frame stabilizer are prepared
		// first, and the unpause request is issued last so the thread resumes into a ready state.
		if (mThread == null) {
			return;
		}
		if (!mPaused) {
			return;
		}

		mView.setKeepScreenOn(true);
		hideNavBar(true);
		mAudio.resume();
		mFrameStabilizer.reset();
		requestSyncThreadState(false);	
	}

	/**
	 * スレッドの一時停止要求をします
	 * また、一時停止までブロッキングします
	 * @param pause 要求状態
	 */
	protected void requestSyncThreadState(boolean pause) {
		synchronized (mSyncThreadLock) {
			// With no live emulation thread nothing would call notify, so both flags are set
			// directly instead of waiting.
			if (!mThread.isAlive()) {
				mPaused = mRequestPause = pause;
				return;
			}
			try {
				mRequestPause = pause;
				// wait releases the lock, letting the emulation thread enter syncThreadState, copy
				// the request into mPaused and notify. Interrupts are swallowed.
				mSyncThreadLock.wait(); //同期確立時に通知
			} catch (Exception e) { }
		}
	}

	/**
	 * スレッドの一時停止状態を同期します
	 * @return 同期状態に変更した場合はtrueにします
	 */
	protected boolean syncThreadState() {
		// Called on the emulation thread at the start of every emulateFrame. It wakes the waiting
		// UI thread only when the paused state actually changes.
		boolean syncChanged = false;
		
		synchronized (mSyncThreadLock) {
			if (mPaused != mRequestPause) {
				mPaused = mRequestPause;
				mSyncThreadLock.notify(); //同期確立を通知
				syncChanged = true;
			}
		}

		return syncChanged;
	}

	protected boolean isSyncedThreadState() {
		boolean ret;
		synchronized (mSyncThreadLock) {
			// True when no pause or resume request is pending.
			ret = (mPaused == mRequestPause);
		}
		return ret;
	}

	/**
	 * エミュレーションをリセットします
	 */
	protected void resetEmulation() {
		//Undo用に状態を保存する
		saveUndoState();
		//ここからReset
		mView.reset();
		mAudio.reset();
		mKeyPad.reset();
		mFrameStabilizer.reset();
		EmuEngine.reset();
	}

	/**
	 * セーブステートのロードを行います
	 * ロード後にチートを再設定します
	 * @param fileEx 読み込むセーブステートのFileEx
	 * @return 実行結果
	 */
	protected boolean loadState(FileEx fileEx) {
		// Cheats are re-applied only after a successful load. A failed load leaves the cheats as
		// they were.
		if (!EmuEngine.loadState(this, fileEx)) {
			return false;
		}
		resetCheat();
		return true;
	}
	
	/**
	 * セーブステートのセーブを行います
	 * @param fileEx 保存先のセーブステートのFileEx
	 * @return 実行結果
	 */
	protected boolean saveState(FileEx fileEx) {
		// Up to ERROR_RETRY attempts. It returns false only after all of them fail.
		for (int i = 0; i < ERROR_RETRY; i++) { // リトライ付きのセーブを行う
			if (EmuEngine.saveState(this, fileEx)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * オートセーブを実行します
	 */
	protected void saveAutoState() {
		if (!EmuEngine.isOpened()) {
			return;
		}
		//フレームが実行されていなければ保存しない
		if (!mSaveAutoState) {
			return;
		}

		int type = EmuEngine.getCurROMType();
		FileEx file = EmuEngine.getCurRomFile();
		
		//オートステートファイルに上書き
		saveState(FileNameMan.getAutoSaveStateFile(this, file, type));
		saveScreenShotFile(FileNameMan.getAutoSaveBitmapFile(this, file, type), true);
		mSaveAutoState = false;
	}

	/**
	 * オートセーブからロードを実行します
	 */
	protected void loadAutoState() {
		if (EmuEngine.getCurRomFile() == null) {
			return;
		}

		FileEx fileEx = FileNameMan.getAutoSaveStateFile(this, EmuEngine.getCurRomFile(), EmuEngine.getCurROMType());
		// On a fresh launch, backupPrevSaveState has renamed the auto state to its backup name.
		// The auto file is then absent and the backup is loaded instead. The load result is
		// ignored.
		if (!fileEx.exists()) {
			// 無ければ退避したオートステートを使う
			fileEx = FileNameMan.getPrevAutoSaveStateFile(this, EmuEngine.getCurRomFile(), EmuEngine.getCurROMType());
		}

		loadState(fileEx);
	}

	/**
	 * Undo用セーブステートのセーブを実行します
	 */
	protected void saveUndoState() {
		// The undo state is written unconditionally, overwriting any earlier undo, with a JPEG
		// thumbnail beside it.
		saveState(FileNameMan.getUndoSaveStateFile(this, EmuEngine.getCurRomFile()));
		saveScreenShotFile(
				FileNameMan.getUndoSaveStateBitmapFile(this, EmuEngine.getCurRomFile()), true);
	}

	/**
	 * Undo用セーブステートを削除します
	 */
	protected void deleteUndoState() {
		// Called from openROM and closeROM, so an undo state never carries over from one session
		// to the next.
		FileEx fileEx = FileNameMan.getUndoSaveStateFile(this, EmuEngine.getCurRomFile());
		if (fileEx.exists()) {
			fileEx.delete();
		}
		fileEx = FileNameMan.getUndoSaveStateBitmapFile(this, EmuEngine.getCurRomFile());
		if (fileEx.exists()) {
			fileEx.delete();
		}
	}

	/**
	 * SRAMの内容を保存します
	 */
	public void flushSaveRAM() {
		// Does nothing unless frames have run since the last flush. The engine writes its RAM to
		// the temp save file, which is then copied beside the ROM before the flag is cleared.
		if (!EmuEngine.isOpened()) {
			return;
		}
		if (!mRamDirty) {
			return;
		}

		EmuEngine.flushSaveRAM();
		FileNameMan.copySaveFileFromTempSaveDir(this, EmuEngine.getCurRomFile(), EmuEngine.getCurROMType());
		mRamDirty = false;
	}

	@Override
	public void onEmuThreadStart() {
		// Runs on the emulation thread, so the lower priority applies to that thread only.
		Thread.currentThread().setPriority(THREAD_PRIORITY_EMU);
	}

	@Override
	public void onEmuThreadExit() {
	}

	/**
	 * エミュレーション1フレーム分を実行します
	 * @return 実行結果
	 */
	@Override
	public boolean emulateFrame() {
		// Pending pause or resume requests take effect before any frame work. While paused, the
		// method sleeps and returns true so the thread keeps polling.
		syncThreadState();
		
		if (mPaused) {
			mFrameStabilizer.sleep(THREAD_PAUSE_INTERVAL);
			return true;
		}

		mFrameStabilizer.notifyStartFrame();
		// Touch input from the view and hardware keys from the key pad are ORed, so a button
		// pressed on either counts.
		int keyState = mView.getKeyState() | mKeyPad.getKeyState();
		int emuFrameResult = doFrame(keyState);
		mFrameStabilizer.notifyEndFrame(emuFrameResult);

		// Any negative result from doFrame makes this return false.
		if (emuFrameResult < 0) {
			return false;
		}
		return true;
	}

	/**
	 * エミュレーション1フレームを実行します
	 * @param keyState キー入力状態
	 * @return 実行結果
	 */
	protected int doFrame(int keyState) {
		ByteBuffer drawBuf = null;
		// The stabilizer decides whether this frame is drawn. When it is not, the engine gets a
		// null draw buffer.
		if (mFrameStabilizer.shouldDrawFrame()) {
			drawBuf = mView.getTexBuf();
		}

		byte[] audioBuf = null;
		ByteBuffer audioBuf2 = null;
		int audioLen = 0;
		if (mAudio.isAvailable() && (mFrameStabilizer.shouldWriteAudio())) {
			audioBuf = mAudio.getBuffer();
			audioBuf2 = mAudio.getNativeBuffer();
			audioLen = mAudio.getBufferLen();
		}

		// Wall time of the engine call in nanoseconds goes to the stabilizer for its pacing.
		long emuTime = System.nanoTime();
		int execResult;
		// The byte-array path is used when the audio object provides a buffer. Otherwise the
		// native ByteBuffer path is used. When audio is skipped, both buffers are null, the length
		// is 0, and doFrameDirect2 runs.
		if (audioBuf != null) {
			execResult = EmuEngine.doFrameDirect(keyState, drawBuf, audioBuf, audioLen);
		} else {
			execResult = EmuEngine.doFrameDirect2(keyState, drawBuf, audioBuf2, audioLen);
		}
		mFrameStabilizer.setEmulationTime(System.nanoTime() - emuTime);

		// -100 and EMU_FRAME_UPDATE_ERROR return at once after posting their handler message. Any
		// other negative value goes on to the flag tests below.
		if (execResult < 0) {
			if (execResult == -100) {
				mHandler.sendEmptyMessage(HANDLER_LICENSE_ERROR);
				return execResult;
			}
			if (execResult == EmuEngine.EMU_FRAME_UPDATE_ERROR) {
				mHandler.sendEmptyMessage(HANDLER_EMULATE_ERROR);
				return execResult;
			}
		}

		// bit1: 音声出力あり
		if (mFrameStabilizer.shouldWriteAudio()) {
			// Sound is written only when the stabilizer still allows audio and the engine reports
			// new sound.
			if ((execResult & EmuEngine.EMU_FRAME_UPDATE_SOUND) == EmuEngine.EMU_FRAME_UPDATE_SOUND) {
				mAudio.write();
			}
		}

		// bit0: 画面描画あり
		if ((execResult & EmuEngine.EMU_FRAME_UPDATE_GRAPHIC) == EmuEngine.EMU_FRAME_UPDATE_GRAPHIC) {
			mView.requestDrawFrame();
		}

		// Each executed frame marks save RAM and the auto state as needing a write, whether or not
		// the game changed its RAM.
		++mTotalFrames;
		
		mRamDirty = true;
		mSaveAutoState = true;

		return execResult;
	}

	protected void setFullscreen(boolean fullscreen) {
		// The clock and battery overlay is visible only in fullscreen mode with its preference on.
		// Leaving fullscreen always hides it.
		if (fullscreen) {
			if (mFullscreen) {
	        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				mInfoViews.setVisibility(mShowClockBattery ? View.VISIBLE : View.INVISIBLE);
			} else {
				mInfoViews.setVisibility(View.INVISIBLE);
			}
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mInfoViews.setVisibility(View.INVISIBLE);
		}
	}

	protected void hideNavBar(boolean hide) {
		if (hide) {
			int uioptions = 0;
	        // The nav bar preference together with fullscreen gives sticky immersive hiding.
	        // Fullscreen alone only dims the bars with low profile. Otherwise the flags are
	        // cleared to 0.
	        if (mHideNavBar && mFullscreen) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
	        	uioptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION 
			                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	        } else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
	        	if (mFullscreen) {
	        		uioptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
	        	}
	        }
	        mFrame.setSystemUiVisibility(uioptions);
		} else {
			// Un-hiding resets the system UI only when the nav bar preference is off. With it on,
			// the flags are left as they are.
			if (!mHideNavBar) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
				mFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	        }
		}
	}

	/**
	 * The same mask goes to both input sources, because emulateFrame ORs their key states.
	 */
	public void setTurbo(int state) {
		mKeyPad.setTurbo(state);
		mView.setTurbo(state);
	}

	public void setSpeed(float speed) {
		// A toast naming the speed appears only for values in SPEED_TABLE. Any speed is still
		// applied to the stabilizer and the view.
		for (int i = 0; i < SPEED_TABLE.length; ++i) {
			if (speed == SPEED_TABLE[i]) {
				String[] selection = getResources().getStringArray(R.array.title_array_speed);
				if (mGameToast != null) {
					mGameToast.cancel();
					mGameToast = null;
				}
				mGameToast = GameToast.makeText(this, getString(R.string.menu_game_speed) + ": " + selection[i], 2000);
				mGameToast.show();
				break;
			}
		}

		mFrameStabilizer.setSpeed(speed);
		mView.setSpeed(speed);
	}

	public void setVPadEnabled(boolean enabled) {
		mView.setVPadEnabled(enabled);
		// The vPad changes the usable screen area, so the layout is rebuilt at once.
		updateLayout(true);
	}

	protected void resetCheat() {
		// Cheats are torn down and rebuilt with the current mEnableCheat. startEmulation and
		// loadState rely on this to re-apply cheats.
		mCheat.uninit(true);
		mCheat.init(this, mEnableCheat);
	}

	/**
	 * Called from initEmulation and every startEmulation, so it reflects the stored settings each
	 * time emulation starts.
	 */
	protected void loadPreferences() {
		mFullscreen = PreferencesMan.getBoolean(this, PREF_MAIN_FULLSCREEN, DEF_MAIN_FULLSCREEN);
		mEnableCheat = PreferencesMan.getBoolean(this, PREF_ENABLE_CHEAT, DEF_ENABLE_CHEAT);
		mFFSpeed = PreferencesMan.getFloat(this, PREF_FF_SPEED, DEF_FF_SPEED);
		mAutoHideVPad = PreferencesMan.getBoolean(this, PREF_AUTO_HIDE_VPAD, DEF_AUTO_HIDE_VPAD);
		mHideNavBar = PreferencesMan.getBoolean(this, PREF_HIDE_NAVBAR, DEF_HIDE_NAVBAR);
		mShowClockBattery = PreferencesMan.getBoolean(this, PREF_CLOCK_BATTERY, DEF_CLOCK_BATTERY);		
		
		loadGBCPreferences();
	}

	/**
	 * Registers defaults for this activity's keys, then for the layout, view, vPad, audio and
	 * stabilizer, then the GB/GBC keys. It needs no activity instance.
	 */
	public static void setDefaultPreferences(Context context) {
		PreferencesMan.setDefaultPreferences(context);
		
		PreferencesMan.setDefBoolean(context, PREF_MAIN_FULLSCREEN, DEF_MAIN_FULLSCREEN);
		PreferencesMan.setDefBoolean(context, PREF_ENABLE_CHEAT, DEF_ENABLE_CHEAT);
		PreferencesMan.setDefFloat(context, PREF_FF_SPEED, DEF_FF_SPEED);
		PreferencesMan.setDefBoolean(context, PREF_AUTO_HIDE_VPAD, DEF_AUTO_HIDE_VPAD);
		PreferencesMan.setDefBoolean(context, PREF_HIDE_NAVBAR, DEF_HIDE_NAVBAR);
		PreferencesMan.setDefBoolean(context, PREF_CLOCK_BATTERY, DEF_CLOCK_BATTERY);

		EmuLayout.setDefaultPreferences(context);
		EmuView.setDefaultPreferences(context);
		EmuVirtualPad.setDefaultPreferences(context);
		EmuAudio.setDefaultPreferences(context);
		FrameStabilizer.setDefaultPreferences(context);
		
		setDefaultGBCPreferences(context);
	}

	protected void onKeyQuickSave() {
		// Quick save and quick load both use slot index 0, labelled with the slot 1 title.
		onSaveState(getString(R.string.title_state_slot1), 0);
	}

	protected void onKeyQuickLoad() {
		onLoadState(getString(R.string.title_state_slot1), 0);
	}

	protected void onKeyFastForward() {
    	// Toggles between normal speed and mFFSpeed. At 1 it goes to 2.0 with the default setting,
    	// and at any other speed it returns to 1.
    	setSpeed(mFrameStabilizer.getSpeed() == 1 ? mFFSpeed : 1);
	}

	protected void showPopupMenu() {
		mView.getMenuButton();
		pauseEmulation();

		// The PopupMenu serves only as a source of a Menu object. onPrepareOptionsMenu fills it,
		// and MenuDialog shows it, sending clicks to onOptionsItemSelected. Emulation is paused
		// first.
		PopupMenu pm = new PopupMenu(this, null);
		onPrepareOptionsMenu(pm.getMenu());
		MenuDialog menuDlg = new MenuDialog(this, pm.getMenu());
		menuDlg.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return onOptionsItemSelected(item);
			}
		});
		menuDlg.show();
	}
	
	private void backupPrevSaveState(String pathFrom, int typeFrom) {
		// Runs only while no ROM is open, so the new session's auto state cannot be moved by
		// mistake.
		if (EmuEngine.isOpened()) {
			return;
		}

		//オートステートを退避する
		FileEx fileEx = FileEx.fromPath(this, pathFrom);
		ArrayList<FileEx> files = FileNameMan.getAutoSaveStateFileList(this, fileEx, typeFrom);
		ArrayList<FileEx> tmpfiles = FileNameMan.getPrevAutoSaveStateFileList(this, fileEx, typeFrom);
		// Files are paired by index between the auto state list and the backup list. An existing
		// backup is deleted before the current auto state is renamed onto its name, with up to
		// ERROR_RETRY attempts. A failure on one file does not stop the others.
		for (int i = 0; i < files.size(); ++i) {
			try {
				FileEx dFile = FileEx.fromUri(this, files.get(i).getUri());
				if (!dFile.exists()) {
					continue;
				}
				FileEx file = tmpfiles.get(i);
				if (file.exists()) {
					file.delete();
				}
				for (int j = 0; j < ERROR_RETRY; ++j) {
					if (dFile.renameTo(file.getName())) {
						break;
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Removes every backup file that exists. Errors on one file are ignored, and the loop moves on
	 * to the next.
	 */
	protected void deletePrevSaveState(FileEx fileEx, int typeFrom) {
		//退避したオートステートを消去
		ArrayList<FileEx> files = FileNameMan.getPrevAutoSaveStateFileList(this, fileEx, typeFrom);
		for (int i = 0; i < files.size(); ++i) {
			try {
				FileEx dFile = files.get(i);
				if (!dFile.exists()) {
					continue;
				}
				dFile.delete();
			} catch (Exception e) {
			}
		}
	}

	protected void rollbackPrevSaveState(FileEx fileEx, int typeFrom) {
		// Emulation is stopped and the ROM closed first. The auto state written during the stop is
		// then deleted and replaced by the backup at the same index. Where no backup exists, the
		// auto state is only deleted.
		stopEmulation();
		closeROM();
		
		//退避したオートステートを元に戻す
		ArrayList<FileEx> tmpfiles = FileNameMan.getPrevAutoSaveStateFileList(this, fileEx, typeFrom);
		ArrayList<FileEx> files = FileNameMan.getAutoSaveStateFileList(this, fileEx, typeFrom);
		for (int i = 0; i < tmpfiles.size(); ++i) {
			try {
				FileEx dFile = tmpfiles.get(i);
				FileEx file = files.get(i);
				if (file.exists()) {
					for (int j = 0; j < ERROR_RETRY; ++j) {
						if (file.delete()) {
							break;
						}
					}
				}
				if (dFile.exists()) {
					for (int j = 0; j < ERROR_RETRY; ++j) {
						if (dFile.renameTo(file.getName())) {
							break;
						}
					}
				}
			} catch (Exception e) {
			}
		}

		// Save RAM was already flushed during the stop, so the flag is cleared for any later
		// closeROM.
		mRamDirty = false;
	}

	protected String getPlayTime() {
		//60フレームを1秒として換算する
		long hours = mTotalFrames / 216000;
		long minutes = mTotalFrames % 216000 / 3600;
		long seconds = mTotalFrames % 216000 % 3600 / 60;

		return hours > 0 ? 
				 String.format("%1$d:%2$02d:%3$02d", hours, minutes, seconds)
				:String.format("%1$d:%2$02d", minutes, seconds);
	}

	/**
	 * GB(GBC)用の既定設定を登録します
	 */
	public static void setDefaultGBCPreferences(Context context) {
		int supportedRomType = EmuEngine.getSupportedRomType();
		if ((supportedRomType & EmuEngine.ROM_TYPE_GBC) == 0) {
			return;
		}

		PreferencesMan.setDefInt(context, PREF_GB_PALETTE, DEF_GB_PALETTE);
		// Reads the SGB border preference to pick the default SGB mode: off gives SGB_ENABLED,
		// otherwise SGB_ENABLED_WITH_BORDER. This applies only when GBC is a supported type.
		if (!PreferencesMan.getBoolean(context, PREF_SGB_BORDER, true)) {
			PreferencesMan.setDefInt(context, PREF_SGB, SGB_ENABLED);
		} else {
			PreferencesMan.setDefInt(context, PREF_SGB, SGB_ENABLED_WITH_BORDER);
		}
	}

	/**
	 * These keep their defaults until loadGBCPreferences reads them. They stay unchanged when the
	 * engine lacks GBC support.
	 */
	protected int mGBPalette = DEF_GB_PALETTE;
	protected int mSGB = DEF_SGB;
	protected void loadGBCPreferences() {
		int supportedRomType = EmuEngine.getSupportedRomType();
		if ((supportedRomType & EmuEngine.ROM_TYPE_GBC) == 0) {
			return;
		}

		mGBPalette = PreferencesMan.getInt(this
				, PREF_GB_PALETTE, DEF_GB_PALETTE);
		mSGB = PreferencesMan.getInt(this
				, PREF_SGB, DEF_SGB);
	}

	protected void setGBCColorSettings() {
		// Applies only to GBC-type ROMs. Unknown mode values fall through to the default case,
		// which enables SGB with its border, and the palette is set after.
		if (EmuEngine.getCurROMType() != EmuEngine.ROM_TYPE_GBC) {
			return;
		}
		
		switch (mSGB) {
		case SGB_DISABLED:
			EmuEngine.setGBCGraphicSettings(false, false);
			break;
		case SGB_ENABLED:
			EmuEngine.setGBCGraphicSettings(true, false);
			break;
		case SGB_ENABLED_WITH_BORDER:
		default:
			EmuEngine.setGBCGraphicSettings(true, true);
			break;
		}
		GBCustomPalette.setColor(mGBPalette);
	}

	//広告の初期化
	protected void initAds() {
		// Ad unit ids are looked up by resource name at runtime. getIdentifier returns 0 when no
		// such string resource exists.
		int id = getResources().getIdentifier("app_ads_unitid_interstitial"
				, "string", getPackageName());
		int idBanner = getResources().getIdentifier("app_ads_unitid_banner"
				, "string", getPackageName());
		mAdUtils = new AdUtils(this, id, idBanner);
	}
	
	protected void destroyAds() {
		if (mAdUtils != null) {
			// Passes whether the user exited through the exit dialog. The field is set to null so
			// destroyAds can be called more than once.
			mAdUtils.onDestroy(mExitByUser);
			mAdUtils = null;
		}
	}
	
	protected void setShowAdOnResume(int request) {
		// Returning from preferences, a state save or the cheat list sets the ad-on-resume flag.
		// Any other request, state load included, clears it.
		switch (request) {
		case REQ_CODE_PREFERENCES:
		case REQ_CODE_STATE_SAVE:
		case REQ_CODE_CHEATLIST:
			mAdUtils.setShowAdOnResume(true);
			break;
		default:
			mAdUtils.setShowAdOnResume(false);
			break;
		}
	}
}
