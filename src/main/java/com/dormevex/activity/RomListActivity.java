/*
 * Runs the ROM library screen: a navigation drawer picks which content type the list shows, a
 * toolbar search filters it by text, and tapping an entry launches the emulator. onCreate loads
 * saved preferences, builds the drawer and the list fragment, and onResume then walks storage
 * permission, data-directory grant, first scan and pending rescan or reload flags in that order. A
 * launch passes through startGame's gates, may detour through a DbxConnect download, and ends in
 * GameActivity. onActivityResult routes each result back and clears mBusy. View types, content
 * type, last ROM and scroll position persist in the default SharedPreferences through
 * savePreferences.
 */
package com.dormevex.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.dormevex.ads.AdUtils;
import com.dormevex.dbx.DbxConnect;
import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.grant.DirGrantMan;
import com.dormevex.license.LicenseMan;
import com.dormevex.ui.DirSelectDialog;
import com.dormevex.ui.RomListFragment;
import com.dormevex.ui.RomScanDialog;
import com.dormevex.ui.ThemeMan;
import com.dormevex.utils.BitmapUtils;
import com.dormevex.utils.EnvironmentMan;
import com.dormevex.utils.FileNameMan;
import com.dormevex.utils.PreferencesMan;
import com.dormevex.utils.PurchaseMan;
import com.dormevex.utils.RomInfo;
import com.dormevex.utils.RomListPreferences;
import com.dormevex.utils.TextFormatter;

import java.util.ArrayList;

/**
 * Hosts the list fragment and the drawer, and takes list taps and drawer selections as their
 * listener; every drawer selection is handled by the same dispatch as toolbar menu items.
 */
public class RomListActivity extends BaseActivity
	implements AdapterView.OnItemClickListener,
	NavigationView.OnNavigationItemSelectedListener {

	/**
	 * Shares the value 1 with REQ_PERMISSION_STORAGE without conflict, because activity results
	 * and permission results arrive through different callbacks.
	 */
	private static final int REQ_CODE_EMUACTIVITY = 1;

	/**
	 * Keys in the default SharedPreferences; the view type is stored separately for portrait and
	 * landscape so each orientation keeps its own layout.
	 */
	private static final String PREF_VIEWTYPE_PORTRAIT = "RomList_ViewTypePortrait";
	private static final String PREF_VIEWTYPE_LANDSCAPE = "RomList_ViewTypeLandscape";
	private static final String PREF_SORTTYPE = "RomList_SortType";
	private static final String PREF_SORTREVERSE = "RomList_SortReverse";
	private static final String PREF_ROMROOTDIR = "RomList_RomRootDir";
	private static final String PREF_VIEW_CONTENTTYPE = "RomList_ContentType";
	private static final String PREF_LASTROM = "RomList_LastRom";
	private static final String PREF_LASTPOSITION = "RomList_LastPosition";
	/**
	 * The first-scan flag decides in onResume and onRomListScan whether to run a scan or to ask
	 * for a ROM directory first.
	 */
	private static final String PREF_SCANFINISH = "RomList_ScanFinish";
	/**
	 * Rescan and reload flags are set and read through the public static accessors below, and
	 * onResume clears each one after acting on it, so each request is handled once.
	 */
	private static final String PREF_RESCAN = "RomList_Rescan";
	private static final String PREF_RELOADVIEW = "RomList_ReloadView";

	/**
	 * Set when a game launch is under way and checked by startGame so a second tap cannot start
	 * another launch; onActivityResult clears it, and it is kept in the instance state so a
	 * recreated activity still blocks.
	 */
	private boolean mBusy = false;

	private RomListFragment mRomList;
	private DrawerLayout mDrawer;
	private NavigationView mNavView;
	private TextFormatter mFormatter;
	private RomScanDialog mRomScanDialog;
	private MenuItem mMenuItemSearch;

	/**
	 * The most recently started ROM; it feeds the drawer header, is persisted by path, and is what
	 * the notification-permission callback resumes launching.
	 */
	private RomInfo.Item mLastRomItem;

	private int mViewTypePort;
	private int mViewTypeLand;

	private int mSortType;
	private boolean mSortReverse;
	private int mContentType;
	private FileEx mRomRootDir;
	/**
	 * First visible list position to restore; -1 means none is pending, and during search mode it
	 * holds the position from before the search.
	 */
	private int mLastPosition;

	private boolean mSearchMode;

	/**
	 * Only hides the sort menu entry in onPrepareOptionsMenu; the sort handlers themselves stay in
	 * place.
	 */
	private static final boolean DISABLE_SORT = true;

	private static final int REQ_PERMISSION_STORAGE = 1;
	private static final int REQ_PERMISSION_NOTIFICATION = 2;

	private boolean isLandscape() {
		int orientation = getResources().getConfiguration().orientation;
		return orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * These defaults only cover the time before onCreate, where loadPreferences overwrites most of
	 * them.
	 */
	public RomListActivity() {
		mRomScanDialog = null;
		mRomList = null;
		mDrawer = null;
		mNavView = null;
		mMenuItemSearch = null;

		mLastRomItem = null;

		mViewTypePort = RomListFragment.VIEW_TYPE_LIST1;

		mViewTypeLand = RomListFragment.VIEW_TYPE_GRID_LARGE;

		mSortType = 0;
		mSortReverse = false;
		mContentType = RomListFragment.CONTENT_TYPE_ALL;

		mLastPosition = -1;

		mSearchMode = false;
	}

	/**
	 * Loads the native engine library before any list or game code needs it, then writes
	 * GameActivity's default preferences.
	 */
	private void initApplication() {
		EmuEngine.loadLib(this);
		GameActivity.setDefaultPreferences(this);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The sort item comes from the inflated romlist menu, so hiding it here runs each time the
		// menu is prepared.
		if (DISABLE_SORT) {
			MenuItem itemSortType = menu.findItem(R.id.menu_romlist_sort_type);
			itemSortType.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_romlist);

		setToolBar(R.id.toolbar);

		AdUtils.init(this);
		LicenseMan.init(this);

		setTitle(R.string.title_romlist);

		// If an emulation session is already open this screen closes at once, so a second library
		// never runs beside a running game; the early return also skips initRomList, which is why
		// onDestroy checks mRomList for null.
		if (EmuEngine.isOpened()) {
			finish();
			return;
		}

		UpdateActivity.updatePrefsFromJohn(this);

		initApplication();

		// Restores the busy flag so a launch begun before recreation still blocks new taps until
		// its result comes back.
		if (savedInstanceState != null) {
			mBusy = savedInstanceState.getBoolean("Busy");
		}

		// Preferences must load first because the drawer reads mContentType and mLastRomItem, and
		// initRomList reads the view types and mLastPosition.
		loadPreferences();
		initNavigationDrawer();
		initRomList();

		// Only legacy external storage can return false here; on other systems access goes through
		// document trees instead.
		if (!checkStoragePermission()) {
			requestStoragePermission();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Picks the view type saved for the new orientation, e.g. the large grid in landscape and
		// the list in portrait by default.
		switchListView();
	}

	/**
	 * Connects the toolbar toggle to the drawer, marks the current content type, tints the icons
	 * and removes the ROM-type entries the engine cannot run.
	 */
	public void initNavigationDrawer() {
		mDrawer = findViewById(R.id.romlist_drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer,
			mToolBar, R.string.navigation_drawer_open,
			R.string.navigation_drawer_close);
		mDrawer.addDrawerListener(toggle);
		toggle.syncState();

		mNavView = findViewById(R.id.romlist_nav_view);
		mNavView.setNavigationItemSelectedListener(this);
		updateNavViewContentType();

		// Icon color
		Menu menu = mNavView.getMenu();
		menu.findItem(R.id.menu_romlist_type_all).getIcon()
			.setColorFilter(0xff000000, PorterDuff.Mode.SRC_IN);
		menu.findItem(R.id.menu_romlist_type_favorites).getIcon()
			.setColorFilter(0xff000000, PorterDuff.Mode.SRC_IN);
		menu.findItem(R.id.menu_romlist_type_history).getIcon()
			.setColorFilter(0xff000000, PorterDuff.Mode.SRC_IN);
		menu.findItem(R.id.menu_romlist_type_nes).getIcon()
			.setColorFilter(getColor(R.color.nes_normal),
				PorterDuff.Mode.SRC_IN);
		menu.findItem(R.id.menu_romlist_type_sfc).getIcon()
			.setColorFilter(getColor(R.color.sfc_normal),
				PorterDuff.Mode.SRC_IN);
		menu.findItem(R.id.menu_romlist_type_gbc).getIcon()
			.setColorFilter(getColor(R.color.gbc_normal),
				PorterDuff.Mode.SRC_IN);
		menu.findItem(R.id.menu_romlist_type_gba).getIcon()
			.setColorFilter(getColor(R.color.gba_normal),
				PorterDuff.Mode.SRC_IN);

		// Hide rom type.
		final int romMenuIds[] = new int[]{
			R.id.menu_romlist_type_nes,
			R.id.menu_romlist_type_sfc,
			R.id.menu_romlist_type_gbc,
			R.id.menu_romlist_type_gba,
		};
		// With one supported type the "All" entry already shows every ROM, so all four type
		// entries are removed.
		if (EmuEngine.getSupportedRomTypeCount() == 1) {
			for (int id : romMenuIds) {
				menu.removeItem(id);
			}
		} else {
			// romMenuIds is indexed in parallel with EmuEngine.ROM_TYPES, so ROM_TYPES must keep
			// the same order and have no more than four entries; an entry whose bit is missing
			// from the supported mask loses its menu item, e.g. a mask holding only the first and
			// third types removes the second and fourth items.
			int romType = EmuEngine.getSupportedRomType();
			int romTypes[] = EmuEngine.ROM_TYPES;
			for (int i = 0; i < romTypes.length; i++) {
				if ((romType & romTypes[i]) == 0) {
					menu.removeItem(romMenuIds[i]);
				}
			}
		}

		PurchaseMan.preparePurchaseMenu(this, menu);

		updateNavigationHeaderView();
	}

	/**
	 * Any unknown content type falls back to checking "All", so the drawer always shows a checked
	 * entry.
	 */
	public void updateNavViewContentType() {
		switch (mContentType) {
			default:
			case RomListFragment.CONTENT_TYPE_ALL:
				mNavView.setCheckedItem(R.id.menu_romlist_type_all);
				break;
			case RomListFragment.CONTENT_TYPE_NES:
				mNavView.setCheckedItem(R.id.menu_romlist_type_nes);
				break;

			case RomListFragment.CONTENT_TYPE_SFC:
				mNavView.setCheckedItem(R.id.menu_romlist_type_sfc);
				break;

			case RomListFragment.CONTENT_TYPE_GBC:
				mNavView.setCheckedItem(R.id.menu_romlist_type_gbc);
				break;
			case RomListFragment.CONTENT_TYPE_GBA:
				mNavView.setCheckedItem(R.id.menu_romlist_type_gba);
				break;
			case RomListFragment.CONTENT_TYPE_FAVORITES:
				mNavView.setCheckedItem(R.id.menu_romlist_type_favorites);
				break;
			case RomListFragment.CONTENT_TYPE_HISTORY:
				mNavView.setCheckedItem(R.id.menu_romlist_type_history);
				break;
		}
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Closes the drawer before dispatching so any dialog the handler opens is not hidden
		// behind it.
		mDrawer.closeDrawer(Gravity.START);
		onOptionsItemSelected(item);
		return true;
	}

	@Override
	public void onBackPressed() {
		if (mDrawer.isDrawerOpen(Gravity.START)) {
			mDrawer.closeDrawer(Gravity.START);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Removes the current header at index 0 first, so at most one header exists, then rebuilds it
	 * from the last ROM's auto-save screenshot; without a last ROM or a loadable bitmap the drawer
	 * is left without a header.
	 */
	private void updateNavigationHeaderView() {
		View oldView = mNavView.getHeaderView(0);
		if (oldView != null) {
			mNavView.removeHeaderView(oldView);
		}
		if (mLastRomItem == null) {
			return;
		}
		FileEx file = FileNameMan.getAutoSaveBitmapFile(this,
			mLastRomItem.file, mLastRomItem.romType);
		Bitmap bitmap = BitmapUtils.loadBitmap(this, file, null);
		if (bitmap == null) {
			return;
		}
		// The bitmap is cropped square to fit the header image, and a null result also leaves the
		// drawer without a header.
		bitmap = BitmapUtils.getSquareBitmap(bitmap);
		if (bitmap == null) {
			return;
		}

		View headerLayout = getLayoutInflater().inflate(
			R.layout.romlist_nav_header, null);
		ImageView image = headerLayout.findViewById(R.id.romlist_nav_header_image);
		TextView text = headerLayout.findViewById(R.id.romlist_nav_heaer_text_name);
		FloatingActionButton button = headerLayout.findViewById(R.id.romlist_nav_header_button);
		image.setImageBitmap(bitmap);
		text.setText(mLastRomItem.name);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked again at click time because mLastRomItem can change after the header was
				// built; the launch uses the user's auto-load setting.
				if (mLastRomItem != null) {
					startGame(mLastRomItem,
						PreferencesMan.getAutoLoadState(RomListActivity.this));
					mDrawer.closeDrawer(Gravity.START);
				}
			}
		});

		mNavView.addHeaderView(headerLayout);
	}

	/**
	 * Builds the toolbar search field; each change of the query re-filters the list straight away,
	 * and expanding or collapsing the item saves and restores the scroll position.
	 */
	private void initSearchView(Menu menu) {
		mMenuItemSearch = menu.findItem(R.id.menu_romlist_search);
		final SearchView searchView = (SearchView)mMenuItemSearch.getActionView();
		searchView.setIconifiedByDefault(false);
		searchView.setSubmitButtonEnabled(false);
		// Keeps the field open inside the action view and asks for a search IME action without the
		// fullscreen extract editor.
		searchView.setIconified(false);
		searchView.setImeOptions( EditorInfo.IME_ACTION_SEARCH
			| EditorInfo.IME_FLAG_NO_EXTRACT_UI
			| EditorInfo.IME_FLAG_NO_FULLSCREEN);
		searchView.setQueryHint(getString(R.string.menu_romlist_search));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Filtering already happened as the text changed, so a submit only hides the
				// keyboard.
				searchView.clearFocus();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Sets the search word, re-applies the view type, refreshes and jumps to the top,
				// because the old position may not exist in the filtered results.
				mRomList.setSearchWord(newText);
				switchListView();
				mRomList.notifyDataSetChanged();
				mRomList.setSelection(0);
				return true;
			}
		});
		mMenuItemSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// Cycling the iconified state reopens the query field each time the item is
				// expanded.
				searchView.setIconified(true);
				searchView.setIconified(false);
				enterSearchMode();
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Clearing the query triggers onQueryTextChange with "", which restores the full
				// list before leaveSearchMode scrolls back.
				searchView.setQuery("", true);
				searchView.clearFocus();
				leaveSearchMode();
				return true;
			}
		});
	}

	/**
	 * The guard keeps a second expand from overwriting the saved pre-search position with a
	 * position inside the filtered list.
	 */
	private void enterSearchMode() {
		if (mSearchMode) {
			return;
		}
		mLastPosition = mRomList.getFirstVisiblePosition();
		mSearchMode = true;
	}

	/**
	 * Only restores when a search was entered, so a stray collapse does not move the list.
	 */
	private void leaveSearchMode() {
		if (! mSearchMode) {
			return;
		}
		mRomList.setSelection(mLastPosition);
		mSearchMode = false;
	}

	/**
	 * Collapsing fires the collapse listener, which clears the query and restores the position;
	 * callers do this before scanning, changing the ROM directory or sorting so those act on the
	 * full list.
	 */
	private void collapseSearchMode() {
		if (mMenuItemSearch.isActionViewExpanded()) {
			mMenuItemSearch.collapseActionView();
		}
	}

	/**
	 * Screen density is passed to the fragment, presumably for sizing items; the saved position is
	 * applied once and then reset to -1 so later reloads do not jump back to it.
	 */
	private void initRomList() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		mFormatter = new TextFormatter(this);
		mRomList = (RomListFragment)
			getSupportFragmentManager().findFragmentById(R.id.romlist_romlist);
		mRomList.init(metrics.density);
		mRomList.setOnItemClickListener(this);
		mRomList.setOnCreateContextMenuListener(this);

		int viewType = isLandscape() ? mViewTypeLand : mViewTypePort;
		// Whether data access is permitted is passed with the view type, so the list is set up
		// both with and without storage access.
		mRomList.setViewType(viewType, permittedDataAccess());

		updateRomList();
		mRomList.setSelection(mLastPosition);
		mLastPosition = -1;
	}

	/**
	 * Called after any change of orientation, permission, grant or item count, since the
	 * fragment's layout depends on all of them.
	 */
	private void switchListView() {
		mRomList.setViewType(isLandscape() ? mViewTypeLand : mViewTypePort, permittedDataAccess());
	}

	/**
	 * True only when storage permission holds (always on non-legacy storage) and the app's data
	 * directory has been granted.
	 */
	private boolean permittedDataAccess() {
		return checkStoragePermission()
			&& DirGrantMan.isGrantedAccessDataDir(this);
	}

	/**
	 * Takes the title from the drawer entry of the current content type, so the toolbar and the
	 * drawer show the same label; an unknown type leaves the title as it is.
	 */
	private void updateTitle() {
		int menuId = -1;
		switch (mContentType) {
			default:
				return;
			case RomListFragment.CONTENT_TYPE_ALL:
				menuId = R.id.menu_romlist_type_all;
				break;

			case RomListFragment.CONTENT_TYPE_NES:
				menuId = R.id.menu_romlist_type_nes;
				break;

			case RomListFragment.CONTENT_TYPE_SFC:
				menuId = R.id.menu_romlist_type_sfc;
				break;

			case RomListFragment.CONTENT_TYPE_GBC:
				menuId = R.id.menu_romlist_type_gbc;
				break;
			case RomListFragment.CONTENT_TYPE_GBA:
				menuId = R.id.menu_romlist_type_gba;
				break;
			case RomListFragment.CONTENT_TYPE_FAVORITES:
				menuId = R.id.menu_romlist_type_favorites;
				break;
			case RomListFragment.CONTENT_TYPE_HISTORY:
				menuId = R.id.menu_romlist_type_history;
				break;
		}
		Menu menu = mNavView.getMenu();
		MenuItem menuItem = menu.findItem(menuId);
		setTitle(menuItem.getTitle());
	}

	/**
	 * Reloads the list for the current content type and re-sorts it, which also scrolls to the
	 * top.
	 */
	private void updateRomList() {
		updateTitle();
		mRomList.loadContentList(mContentType);
		sortRomList(null);
	}

	/**
	 * Sorts with the stored type and direction, then scrolls to focusItem; a null item or one the
	 * fragment cannot find (index -1) scrolls to position 0.
	 */
	private void sortRomList(RomInfo.Item focusItem) {
		mRomList.sortItems(mSortType, mSortReverse);
		int pos = -1;
		if (focusItem != null) {
			pos = mRomList.findItem(focusItem);
		}
		mRomList.setSelection(pos == -1 ? 0 : pos);
	}

	@Override
	public void onPause() {
		super.onPause();

		// During a search mLastPosition already holds the pre-search position, and overwriting it
		// with a position in the filtered list would lose it.
		if (! mSearchMode) {
			mLastPosition = mRomList.getFirstVisiblePosition();
		}

		savePreferences();

		// Stops a running scan when the screen goes to the background.
		if (mRomScanDialog != null) {
			mRomScanDialog.stop();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		PreferencesMan.setRequestedOrientation(this);

		// An updated install hands control to UpdateActivity first and skips all the checks below.
		if (UpdateActivity.isUpdated()) {
			startActivity(new Intent(this, UpdateActivity.class), null);
			return;
		}

		// Only the first unmet step runs per resume, e.g. a fresh non-legacy install first asks
		// for the data directory, and on the next resume, with no scan done yet, asks for the ROM
		// directory.
		if (! checkStoragePermission()) {
			// Do nothing
		} else if (! DirGrantMan.isGrantedAccessDataDir(this)) {
			showDataDirDocumentTree();
		} else if (! getScanFinish()) {
			// Legacy storage can be scanned directly, while other systems must first pick a ROM
			// directory through a document tree.
			if (DirGrantMan.isExternalStorageLegacy()) {
				startRomScanDialog();
			} else {
				showRomDirDocumentTree();
			}
		} else if (getRescan(this)) {
			startRomScanDialog();
			setRescan(this, false);
		} else if (getReloadView(this)) {
			updateRomList();
			setReloadView(this, false);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		out.putBoolean("Busy", mBusy);
	}

	@Override
	public void onDestroy() {
		if (mRomList != null) {
			mRomList.uninit();
		}
		super.onDestroy();
	}

	/**
	 * The non-null guard allows only one scan at a time; missing storage permission or
	 * data-directory grant is requested instead of scanning.
	 */
	void startRomScanDialog() {
		if (mRomScanDialog != null) {
			return;
		}
		if (! checkStoragePermission()) {
			requestStoragePermission();
			return;
		}
		if (! DirGrantMan.isGrantedAccessDataDir(this)) {
			showDataDirDocumentTree();
			return;
		}
		// Always scans the embedded ROM directories, and adds the ROM root only when it is not
		// inside the data directory, so no directory is scanned twice.
		ArrayList<FileEx> scanDirs = FileNameMan.getEmbeddedRomDirs(this);
		if (! FileNameMan.isRelativeOfDataDir(this, mRomRootDir)) {
			scanDirs.add(mRomRootDir);
		}
		FileEx scanDirArray[] = scanDirs.toArray(new FileEx[scanDirs.size()]);
		mRomScanDialog = RomScanDialog.start(this, scanDirArray,
			new RomScanDialog.OnFinishScanListener() {
				@Override
				public void onFinishScan(boolean finished, int gameCount) {
					// On completion the list switches to "All" and is reloaded; no games found
					// shows the empty dialog and clears the first-scan flag so the next resume
					// asks again.
					if (finished) {
						RomListPreferences.cleanupUriPermission(RomListActivity.this,
							mRomRootDir);
						mContentType = RomListFragment.CONTENT_TYPE_ALL;
						updateNavViewContentType();
						updateRomList();
						savePreferences();
						if (gameCount == 0) {
							showEmptyDialog();
							setScanFinish(false);
						} else {
							setScanFinish(true);
						}
					}
					// Reset whether or not the scan finished, so a later scan can start.
					mRomScanDialog = null;
				}
			});
	}

	/**
	 * Two specific package names default to the single-line list in portrait; every other package
	 * defaults to the second list style.
	 */
	private int getDefaultPortraitViewType() {
		String s = getPackageName();
		if (s.equals("com.dormevex.johngbac")
			|| s.equals("com.dormevex.johnness")) {
			return RomListFragment.VIEW_TYPE_LIST1;
		} else {
			return RomListFragment.VIEW_TYPE_LIST2;
		}
	}

	private void loadPreferences() {
		SharedPreferences pref =
			PreferenceManager.getDefaultSharedPreferences(this);
		mViewTypePort = pref.getInt(PREF_VIEWTYPE_PORTRAIT,
			getDefaultPortraitViewType());
		mViewTypeLand = pref.getInt(PREF_VIEWTYPE_LANDSCAPE, RomListFragment.VIEW_TYPE_GRID_LARGE);

		mRomRootDir = FileEx.fromPath(this, pref.getString(PREF_ROMROOTDIR,
			EnvironmentMan.getDefaultRomDir()));
		mContentType = pref.getInt(PREF_VIEW_CONTENTTYPE, RomListFragment.CONTENT_TYPE_ALL);
		// Restored here but applied only once in initRomList, which then resets it to -1.
		mLastPosition = pref.getInt(PREF_LASTPOSITION, -1);
		createLastRomItem(pref.getString(PREF_LASTROM, null));
	}

	/**
	 * Writes synchronously with commit, so the values are stored before the next activity starts.
	 */
	private void savePreferences() {
		SharedPreferences pref =
			PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(PREF_VIEWTYPE_LANDSCAPE, mViewTypeLand);
		editor.putInt(PREF_VIEWTYPE_PORTRAIT, mViewTypePort);
		editor.putInt(PREF_SORTTYPE, mSortType);
		editor.putBoolean(PREF_SORTREVERSE, mSortReverse);
		editor.putString(PREF_ROMROOTDIR, mRomRootDir.getRawPath());
		editor.putInt(PREF_VIEW_CONTENTTYPE, mContentType);
		// The last ROM path is written only when one exists, so a null item keeps whatever path
		// was stored before.
		if (mLastRomItem != null) {
			String path = mLastRomItem.file.getRawPath();
			editor.putString(PREF_LASTROM, path);
		}
		editor.putInt(PREF_LASTPOSITION, mLastPosition);
		editor.commit();
	}

	/**
	 * A null path (nothing stored yet) is passed through to RomInfo.createRomInfoItem unchanged.
	 */
	private void createLastRomItem(String path) {
		mLastRomItem = RomInfo.createRomInfoItem(this, path);
	}

	private void setScanFinish(boolean finish) {
		SharedPreferences pref
			= PreferenceManager.getDefaultSharedPreferences(this);
		pref.edit().putBoolean(PREF_SCANFINISH, finish).commit();
	}

	private boolean getScanFinish() {
		SharedPreferences pref
			= PreferenceManager.getDefaultSharedPreferences(this);
		return pref.getBoolean(PREF_SCANFINISH, false);
	}

	/**
	 * Static so other screens can request a rescan or a list reload that this activity picks up in
	 * onResume.
	 */
	public static void setRescan(Context c, boolean rescan) {
		SharedPreferences pref
			= PreferenceManager.getDefaultSharedPreferences(c);
		pref.edit().putBoolean(PREF_RESCAN, rescan).commit();
	}

	public static boolean getRescan(Context c) {
		SharedPreferences pref
			= PreferenceManager.getDefaultSharedPreferences(c);
		return pref.getBoolean(PREF_RESCAN, false);
	}

	public static void setReloadView(Context c, boolean reload) {
		SharedPreferences pref
			= PreferenceManager.getDefaultSharedPreferences(c);
		pref.edit().putBoolean(PREF_RELOADVIEW, reload).commit();
	}

	public static boolean getReloadView(Context c) {
		SharedPreferences pref
			= PreferenceManager.getDefaultSharedPreferences(c);
		return pref.getBoolean(PREF_RELOADVIEW, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.romlist, menu);
		initSearchView(menu);
		return true;
	}

	/**
	 * Shared by the toolbar menu and the drawer; always returns true, even for ids it does not
	 * handle.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_romlist_scan) {
			collapseSearchMode();
			onRomListScan();
		} else if (id == R.id.menu_romlist_preferences) {
			showPreferencesActivity();
		} else if (id == R.id.menu_romlist_help) {
			showHelpDialog();
		} else if (id == R.id.menu_romlist_romdir) {
			collapseSearchMode();
			showRomDirDialog();
		} else if (id == R.id.menu_romlist_view_type) {
			onViewType();
		} else if (id == R.id.menu_romlist_sort_type) {
			collapseSearchMode();
			onSortType();
		} else if ((id == R.id.menu_romlist_dbxsync)) {
			DbxConnect.showPreferences(this, DbxConnect.REQ_CODE_DBXSYNC_PREF);
		} else if (id == R.id.menu_romlist_type_all) {
			onContentType(RomListFragment.CONTENT_TYPE_ALL);
		} else if (id == R.id.menu_romlist_type_favorites) {
			onContentType(RomListFragment.CONTENT_TYPE_FAVORITES);
		} else if (id == R.id.menu_romlist_type_history) {
			onContentType(RomListFragment.CONTENT_TYPE_HISTORY);
		} else if (id == R.id.menu_romlist_type_nes) {
			onContentType(RomListFragment.CONTENT_TYPE_NES);
		} else if (id == R.id.menu_romlist_type_sfc) {
			onContentType(RomListFragment.CONTENT_TYPE_SFC);
		} else if (id == R.id.menu_romlist_type_gbc) {
			onContentType(RomListFragment.CONTENT_TYPE_GBC);
		} else if (id == R.id.menu_romlist_type_gba) {
			onContentType(RomListFragment.CONTENT_TYPE_GBA);
		} else if (id == R.id.menu_romlist_about) {
			startActivity(new Intent(this, AboutActivity.class), null);
		} else if (id == R.id.menu_romlist_theme) {
			showThemeDialog();
		} else if (id == R.id.menu_purchase) {
			PurchaseMan.showPurchaseMessage(this);
		}
		return true;
	}

	private void onRomListScan() {
		// Scans directly when a scan has finished before or on legacy storage; otherwise the ROM
		// directory must be picked first, and onDocumentTreeResult then starts the scan.
		if (getScanFinish() || DirGrantMan.isExternalStorageLegacy()) {
			startRomScanDialog();
		} else {
			showRomDirDocumentTree();
		}
	}

	/**
	 * Offers the view types as a single-choice list for the current orientation.
	 */
	private void onViewType() {
		boolean landscape = isLandscape();
		AlertDialog.Builder dialog = new AlertDialog.Builder(RomListActivity.this);
		dialog.setTitle(R.string.menu_romlist_view_type);
		dialog.setNegativeButton(R.string.button_cancel, null);
		// The chosen index is stored directly as the view type, so the entries of
		// title_array_view_type must follow the order of the fragment's view-type constants.
		dialog.setSingleChoiceItems(R.array.title_array_view_type,
			(landscape ? mViewTypeLand : mViewTypePort),
			new DialogInterface.OnClickListener() {
			@Override
				public void onClick(DialogInterface dialog, int item) {
					if (item == -1) {
						return;
					}
					// landscape is captured when the dialog opens, so the choice is stored for
					// that orientation even if the device turns meanwhile.
					if (landscape) {
						mViewTypeLand = item;
					} else {
						mViewTypePort = item;
					}
					savePreferences();
					switchListView();
					dialog.dismiss();
				}
			}
		);
		dialog.show();
	}

	private void onSortType() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(RomListActivity.this);
		dialog.setTitle(R.string.menu_romlist_sort_type);
		dialog.setNegativeButton(R.string.button_cancel, null);
		dialog.setSingleChoiceItems(R.array.title_array_sort_type, mSortType,
			new DialogInterface.OnClickListener() {
			@Override
				public void onClick(DialogInterface dialog, int item) {
					if (item == -1) {
						return;
					}
					// Choosing the current sort type again flips the direction, while a new type
					// starts unreversed, e.g. type 2 chosen twice becomes reversed and then type 1
					// resets it to forward.
					if (mSortType == item) {
						mSortReverse = ! mSortReverse;
					} else {
						mSortReverse = false;
					}
					mSortType = item;
					savePreferences();
					// The first visible item is taken before sorting so the list scrolls back to
					// it afterward.
					RomInfo.Item focusItem = mRomList.getFirstVisibleItem();
					sortRomList(focusItem);
					dialog.dismiss();
				}
			}
		);
		dialog.show();
	}

	/**
	 * Choosing the type already shown does nothing, which keeps the scroll position.
	 */
	private void onContentType(int contentType) {
		if (mContentType != contentType) {
			mContentType = contentType;
			savePreferences();
			updateRomList();
		}
	}

	private void showPreferencesActivity() {
		// Request code 0 matches no case in onActivityResult, so returning from settings triggers
		// no list action here.
		startActivityForResult(new Intent(this, SettingActivity.class), 0);
	}

	private void showHelpDialog() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setMessage(mFormatter.getHelpText(this));
		dlg.setTitle(R.string.menu_help);
		dlg.setPositiveButton(R.string.button_ok, null);
		dlg.show();
	}

	private void showThemeDialog() {
		new ThemeMan().showThemeDialog(this, R.string.menu_romlist_theme,
			new ThemeMan.OnThemeChangeListener() {
			// A theme change finishes this activity and starts a new one so the new theme is
			// applied from onCreate.
			@Override
			public void onThemeChange() {
				finish();
				Intent intent = new Intent(RomListActivity.this,
					RomListActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A plain tap uses the user's auto-load setting; the context menu's "start new" passes
		// false instead.
		startGame(position, PreferencesMan.getAutoLoadState(this));
	}

	private void startGame(int index, boolean autoLoadState) {
		startGame(mRomList.getItem(index), autoLoadState);
	}

	/**
	 * Keeps the auto-load choice for startGameActivity, because the actual launch may happen later
	 * from a DbxConnect result or a permission callback.
	 */
	private boolean mAutoLoadState = false;

	/**
	 * Each gate returns without launching; the license and ad-consent callbacks call startGame
	 * again, so every earlier check runs again before going on.
	 */
	private void startGame(final RomInfo.Item item, boolean autoLoadState) {
		if (isFinishing()) {
			return;
		}

		if (EmuEngine.isOpened()) {
			return;
		}

		if (mBusy) {
			return;
		}

		// A missing ROM file only shows a toast; the list entry stays.
		if (! item.file.exists()) {
			Toast.makeText(this, R.string.msg_game_error_open_file,
				Toast.LENGTH_SHORT).show();
			return;
		}

		if (! checkStoragePermission()) {
			requestStoragePermission();
			return;
		}
		if (! DirGrantMan.isGrantedAccessDataDir(this)) {
			showDataDirDocumentTree();
			return;
		}

		if (LicenseMan.isCheckLicenseEnabled(this)) {
			LicenseMan.startCheckLicense(this, new LicenseMan.Listener() {
				@Override
				public void onLicenseChecked(boolean isValidLicense) {
					if (isValidLicense) {
						startGame(item, autoLoadState);
					}
				}
			});
			return;
		}

		if (AdUtils.isAdConsentRequired()) {
			AdUtils.showAdConsentForm(this, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					startGame(item, autoLoadState);
				}
			});
			return;
		}

		// Directories and imported save data are prepared before mBusy is set, and the item
		// becomes the last ROM and joins the history even if a later step stops the launch.
		FileNameMan.makeDirs(this);
		FileNameMan.importSaveFile(this, item.file, item.romType);

		mLastRomItem = item;
		savePreferences();
		addHistory(item);
		mBusy = true;
		mAutoLoadState = autoLoadState;

		// Asks for notification permission before the download step; onRequestPermissionsResult
		// continues with mLastRomItem, which was set to this item just above, whether or not
		// permission was granted.
		if (! checkNotificationPermission()) {
			requestNotificationPermission();
			return;
		}

		requestDownloadFromDbx(item.file, item.romType);
	}

	/**
	 * The raw path, ROM type and stored auto-load choice travel in the intent, and the result
	 * comes back under REQ_CODE_EMUACTIVITY.
	 */
	private void startGameActivity(FileEx file, int romType) {
		Intent intent = new Intent(this, GameActivity.class);
		intent.putExtra(GameActivity.INTENT_PATH, file.getRawPath());
		intent.putExtra(GameActivity.INTENT_TYPE, romType);
		intent.putExtra(GameActivity.INTENT_AUTOLOAD, mAutoLoadState);
		startActivityForResult(intent, REQ_CODE_EMUACTIVITY);
	}

	/**
	 * If DbxConnect starts its download activity, the game starts later from onDbxSyncResult;
	 * otherwise it starts at once.
	 */
	private void requestDownloadFromDbx(FileEx file, int romType) {
		if (DbxConnect.startDlUlActivity(this, file.getRawPath(), romType,
			DbxConnect.REQ_CODE_DBXSYNC_DL, false)) {
			return;
		}
		startGameActivity(file, romType);
	}

	/**
	 * Returns false when the result cannot be matched to a ROM or a download did not succeed,
	 * which makes onActivityResult clear mBusy.
	 */
	private boolean onDbxSyncResult(int requestCode,
		int resultCode, Intent data) {
		if (data == null) {
			return false;
		}
		String rawPath = data.getStringExtra(DbxConnect.INTENT_ROMPATH);
		if (rawPath == null) {
			return false;
		}
		// The list is searched by path first; a ROM not in the current view, e.g. one hidden by
		// the content filter, is matched against the last ROM instead.
		RomInfo.Item target = mRomList.updateItemFromPath(rawPath);
		if (target == null) {
			if (mLastRomItem.file.getRawPath().equals(rawPath)) {
				target = mLastRomItem;
			} else {
				return false;
			}
		}

		// The download may have replaced the auto-save screenshot, so the cached thumbnail is
		// refreshed before redrawing.
		updateAutoSaveStateBitmap(target.file, target.romType);
		mRomList.notifyDataSetChanged();

		// Only a successful download starts the game; other request codes only refresh the entry
		// and return true.
		if (requestCode == DbxConnect.REQ_CODE_DBXSYNC_DL) {
			if (resultCode != RESULT_OK) {
				return false;
			}
			startGameActivity(target.file, target.romType);
		}
		return true;
	}

	/**
	 * Refreshes the played ROM's thumbnail, item data and drawer header; any exception falls back
	 * to a full reload of the list.
	 */
	private void onEmuActivityFinish(int resultCode, Intent data) {
		try {
			updateAutoSaveStateBitmap(mLastRomItem.file,
				mLastRomItem.romType);
			mLastRomItem.update(this);

			updateNavigationHeaderView();
			// Only sort type 3 re-sorts after a successful return.
			if (resultCode == RESULT_OK && mSortType == 3) {
				sortRomList(null);
			}
			mRomList.notifyDataSetChanged();
		} catch (Exception e) {
			updateRomList();
		}
	}

	/**
	 * Points the fragment's bitmap cache at the ROM's auto-save screenshot so its thumbnail is
	 * reloaded.
	 */
	private void updateAutoSaveStateBitmap(FileEx romFile, int romType) {
		FileEx bitmapFile = FileNameMan.getAutoSaveBitmapFile(this,
			romFile, romType);
		mRomList.updateCachedBitmap(bitmapFile);
	}

	/**
	 * Skipped while finishing because the scan can end after the activity has begun to close.
	 */
	private void showEmptyDialog() {
		if (isFinishing()) {
			return;
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(EnvironmentMan.getAppName(this));
		dialog.setMessage(R.string.msg_romlist_not_found);
		dialog.setPositiveButton(R.string.button_ok, null);
		dialog.setNegativeButton(R.string.menu_help,
			new DialogInterface.OnClickListener() {
			@ Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					showHelpDialog();
				}
			}
		);
		dialog.show();
	}

	/**
	 * Legacy storage uses the built-in directory picker; other systems use a document tree whose
	 * result starts the scan in onDocumentTreeResult.
	 */
	private void showRomDirDialog() {
		if (! checkStoragePermission()) {
			requestStoragePermission();
			return;
		}
		if (! DirGrantMan.isGrantedAccessDataDir(this)) {
			showDataDirDocumentTree();
			return;
		}
		if (! DirGrantMan.isExternalStorageLegacy()) {
			showRomDirDocumentTree();
			return;
		}

		DirSelectDialog dlg = new DirSelectDialog(this);
		dlg.show(R.string.menu_romlist_romdir, mRomRootDir.getRawPath(),
			new DirSelectDialog.OnSelectDirListener() {
				@Override
				public void onSelectDir(String path) {
					// The new root is saved before scanning so a scan interrupted by onPause keeps
					// it.
					mRomRootDir = FileEx.fromPath(RomListActivity.this, path);
					savePreferences();
					startRomScanDialog();
				}
			});
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case DbxConnect.REQ_CODE_DBXSYNC_DL:
			case DbxConnect.REQ_CODE_DBXSYNC_SYNC:

				// mBusy stays set when the sync result starts the game, and is cleared by the
				// later REQ_CODE_EMUACTIVITY result.
				if (! onDbxSyncResult(requestCode, resultCode, data)) {
					mBusy = false;
				}
				break;
			case REQ_CODE_EMUACTIVITY:
				// Cleared before the refresh so a failure in onEmuActivityFinish cannot leave
				// launches blocked.
				mBusy = false;
				onEmuActivityFinish(resultCode, data);
				break;

			case REQ_CODE_DOCTREE_DATA:
			case REQ_CODE_DOCTREE_ROM:
				onDocumentTreeResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// No context menu while an emulation session is open.
		if (EmuEngine.isOpened()) {
			return;
		}
		getMenuInflater().inflate(R.menu.romlist_ctx, menu);
		AdapterView.AdapterContextMenuInfo mi =
			(AdapterView.AdapterContextMenuInfo) menuInfo;
		RomInfo.Item item = mRomList.getItem(mi.position);
		boolean isFav = RomListPreferences.isFavorites(this, item.file);
		MenuItem favMenu = menu.findItem(R.id.menu_romlistctx_favorites);
		// The favorites entry toggles its label by the item's current state, matching
		// addOrRemoveFavorites.
		favMenu.setTitle(isFav ? R.string.menu_romlistctx_remove_favorites
            : R.string.menu_romlistctx_add_favorites);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AdapterView.AdapterContextMenuInfo mi =
			(AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
		final RomInfo.Item item = mRomList.getItem(mi.position);

		int id = menuItem.getItemId();

		if (id == R.id.menu_romlistctx_start_new) {
			// Starts without loading the auto-save state, i.e. a fresh start.
			startGame(mi.position, false);
		} else if (id == R.id.menu_romlistctx_rename) {
			showRenameDialog(item);
		} else if (id == R.id.menu_romlistctx_del_data) {
			showDeleteDataFileDialog(item);
		} else if (id == R.id.menu_romlistctx_del_rom) {
			showDeleteRomFileDialog(item);
		} else if (id == R.id.menu_romlistctx_show_info) {
			showInformationDialog(item);
		} else if (id == R.id.menu_romlistctx_manage_dropbox) {
			DbxConnect.showManageDropboxDialog(this, item.file.getRawPath(),
				item.romType, item.name);
		} else if (id == R.id.menu_romlistctx_favorites) {
			addOrRemoveFavorites(item);
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Toggles the item's favorite state; in the favorites view a removed item also leaves the list
	 * and the section index is rebuilt.
	 */
	private void addOrRemoveFavorites(RomInfo.Item item) {
		if (RomListPreferences.isFavorites(this, item.file)) {
			//　お気に入り解除
			RomListPreferences.removeFromFavorites(this, item.file);

			if (mContentType == RomListFragment.CONTENT_TYPE_FAVORITES) {
				// お気に入り表示中の場合表示からも解除
				mRomList.removeItem(item);
				mRomList.buildSectionIndex();
				mRomList.notifyDataSetChanged();
			}
		} else {
			//　お気に入りリストに登録
			RomListPreferences.addToFavorites(this, item.file, item.romType);
		}
		// Redraws in every view so the item's favorite marker matches the new state.
		mRomList.notifyDataSetChanged();
	}

	private void addHistory(RomInfo.Item item) {
		//　履歴リストに登録
		RomListPreferences.addToHistory(this, item.file, item.romType);
	}

	/**
	 * Removes the ROM only from the stored lists and the view, leaving the file on disk, and
	 * releases URI permissions under the ROM root.
	 */
	private void hideRomFile(RomInfo.Item item) {
		RomListPreferences.deletePath(this, item.romType, item.file);
		RomListPreferences.cleanupUriPermission(this, mRomRootDir);
		mRomList.removeItem(item);
		mRomList.buildSectionIndex();
		mRomList.notifyDataSetChanged();
		// An empty list is saved and re-laid out, since the fragment's layout depends on whether
		// any item remains.
		if (mRomList.getItemCount() == 0) {
			savePreferences();
			switchListView();
		}
	}

	/**
	 * Deletes the auto-save state and its screenshot, dropping the cached bitmap too so no stale
	 * thumbnail stays, then refreshes and re-sorts the item so it keeps focus.
	 */
	private void deleteAutoSaveState(RomInfo.Item item) {
		FileEx autoSaveState = FileNameMan.getAutoSaveStateFile(this,
			item.file, item.romType);
		if (autoSaveState.exists()) {
			autoSaveState.delete();
		}
		FileEx autoSaveBitmap = FileNameMan.getAutoSaveBitmapFile(this,
			item.file, item.romType);
		if (autoSaveBitmap.exists()) {
			autoSaveBitmap.delete();
			mRomList.deleteCachedBitmap(autoSaveBitmap);
		}
		item.update(this);
		sortRomList(item);
	}

	private void deleteSaveState(RomInfo.Item item) {
		// Clears save-state slots 0 to 9 with their screenshots, skipping slots that do not exist.
		for (int i = 0; i < 10; i++) {
			FileEx saveState = FileNameMan.getSaveStateFile(this,
				item.file, item.romType, i);
			if (saveState.exists()) {
				saveState.delete();
			}
			FileEx bitmap = FileNameMan.getSaveStateBitmapFile(this,
				item.file, item.romType, i);
			if (bitmap.exists()) {
				bitmap.delete();
			}
		}
	}

	/**
	 * Removes the save file and the RTC file for the ROM, each only if present.
	 */
	private void deleteSaveFile(RomInfo.Item item) {
		FileEx saveFile = FileNameMan.getSaveFilePath(this,
			item.file, item.romType);
		if (saveFile.exists()) {
			saveFile.delete();
		}
		FileEx rtcFile = FileNameMan.getRtcFilePath(this,
			item.file, item.romType);
		if (rtcFile.exists()) {
			rtcFile.delete();
		}
	}

	private void deleteCheatFile(RomInfo.Item item) {
		FileEx cheatFile = FileNameMan.getCheatFilePath(this,
			item.file, item.romType);
		if (cheatFile.exists()) {
			cheatFile.delete();
		}
	}


	/**
	 * The auto-save step runs first because it also refreshes and re-sorts the item.
	 */
	private void deleteAllDataFile(RomInfo.Item item) {
		deleteAutoSaveState(item);
		deleteSaveFile(item);
		deleteSaveState(item);
		deleteCheatFile(item);
	}

	/**
	 * Deletes the file itself, then takes the same list and preference cleanup as hideRomFile.
	 */
	private void deleteRomFile(RomInfo.Item item) {
		if (item.file.exists()) {
			item.file.delete();
		}
		RomListPreferences.deletePath(this, item.romType, item.file);
		RomListPreferences.cleanupUriPermission(this, mRomRootDir);
		mRomList.removeItem(item);
		mRomList.buildSectionIndex();
		mRomList.notifyDataSetChanged();
		if (mRomList.getItemCount() == 0) {
			savePreferences();
			switchListView();
		}
	}

	/**
	 * Data files are deleted first because their paths are derived from the ROM file, which is
	 * deleted last.
	 */
	private void deleteRomFileAndAllDataFile(RomInfo.Item item) {
		deleteAllDataFile(item);
		deleteRomFile(item);
	}

	/**
	 * OK stays disabled until a choice is picked; positions 0, 1 and 2 of title_array_del_rom map
	 * to hide, delete and delete with data, so the array must keep that order.
	 */
	private void showDeleteRomFileDialog(final RomInfo.Item item) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(item.name);
		dialog.setNegativeButton(R.string.button_cancel, null);
		dialog.setPositiveButton(R.string.button_ok,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ListView listView = ((AlertDialog)dialog).getListView();
					int pos = listView.getCheckedItemPosition();
					switch (pos) {
						case 0:  hideRomFile(item);                break;
						case 1:  deleteRomFile(item);              break;
						case 2:  deleteRomFileAndAllDataFile(item); break;
					}
				}
			}
		);
		dialog.setSingleChoiceItems(R.array.title_array_del_rom, -1,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE)
						.setEnabled(which != -1);
				}
			}
		);
		dialog.show().getButton(AlertDialog.BUTTON_POSITIVE)
			.setEnabled(false);
	}


	/**
	 * Positions 0 to 4 of title_array_del_data map to auto-save, save states, save file, cheats
	 * and everything, so the array must keep that order.
	 */
	private void showDeleteDataFileDialog(final RomInfo.Item item) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(item.name);
		dialog.setNegativeButton(R.string.button_cancel, null);
		dialog.setPositiveButton(R.string.button_ok,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ListView listView = ((AlertDialog)dialog).getListView();
					int pos = listView.getCheckedItemPosition();
					switch (pos) {
						case 0:  deleteAutoSaveState(item);   break;
						case 1:  deleteSaveState(item);       break;
						case 2:  deleteSaveFile(item);        break;
						case 3:  deleteCheatFile(item);       break;
						case 4:  deleteAllDataFile(item);     break;
					}
				}
			}
		);
		dialog.setSingleChoiceItems(R.array.title_array_del_data, -1,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE)
						.setEnabled(which != -1);
				}
			}
		);
		dialog.show().getButton(AlertDialog.BUTTON_POSITIVE)
			.setEnabled(false);
	}

	private void showInformationDialog(final RomInfo.Item item) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.title_romlist_rom_info));
		dialog.setNegativeButton(R.string.button_ok, null);
		dialog.setMessage(mFormatter.getInformationText(this, item));
		dialog.show();
	}

	/**
	 * Keeps the extension from the last dot, e.g. "abc.zip" gives ".zip" and a name without a dot
	 * gives "", and lets the user edit only the base name.
	 */
	private void showRenameDialog(final RomInfo.Item item) {
		String ext = null;
		int extPos = item.nameExt.lastIndexOf(".");
		if (extPos == -1) {
			ext = "";
		} else {
			ext = item.nameExt.substring(extPos);
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.menu_romlistctx_rename));

		final EditText editText = new EditText(this);
		editText.setText(item.name);
		editText.setSingleLine();
		dialog.setView(editText);

		dialog.setNegativeButton(R.string.button_cancel, null);
		dialog.setPositiveButton(R.string.button_ok, null);

		final AlertDialog dlg = dialog.show();
		final String fext = ext;
		// A custom button listener replaces the default one so the dialog stays open after an
		// empty name, a bad character or a failed rename.
		dlg.getButton(AlertDialog.BUTTON_POSITIVE)
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String newbase = editText.getText().toString();
					if (newbase.length() == 0) {
						return;
					}
					// Dots are rejected too, so the kept extension stays the only suffix, e.g.
					// "New Name" becomes "New Name.zip".
					final char invalidChar[] = new char[] {
						'.', '*', '/', '\\', '"', ':', '?', '<', '>', '|'
					};
					for (int i =0; i < invalidChar.length; i++) {
						if (newbase.contains("" + invalidChar[i])) {
							Toast.makeText(RomListActivity.this, R.string.msg_romlist_error_invalidchar,
								Toast.LENGTH_SHORT).show();
							return;
						}
					}

					String newNameExt = newbase + fext;
					if (!  renameRomFile(item, newNameExt)) {
						Toast.makeText(RomListActivity.this,
							R.string.msg_romlist_error_rename,
							Toast.LENGTH_SHORT).show();
					} else {
						dlg.dismiss();
					}
				}
			});
	}


	/**
	 * Renames the ROM and every file in its save list as parallel lists, then refreshes the item,
	 * updates stored paths and re-sorts; returns false on a name clash or a failed rename.
	 */
	private boolean renameRomFile(RomInfo.Item item, String newNameExt) {
		// The old path is taken before item.update, which refreshes the item, so replacePath still
		// receives the previous path.
		String oldRomPath = item.file.getRawPath();
		FileEx dst_romfile = FileEx.fromUriWithChildPath(this, item.file.getParentUri(),
			newNameExt);
		ArrayList<FileEx> src_list =
			FileNameMan.createSaveFileList(this, item.file, item.romType);
		ArrayList<FileEx> dst_list =
			FileNameMan.createSaveFileList(this, dst_romfile, item.romType);
		// The ROM file goes last in both lists, so save files are renamed before the ROM.
		src_list.add(item.file);
		dst_list.add(dst_romfile);

		// Checks every destination before renaming anything, so a name clash stops the rename with
		// no file touched; identical pairs are skipped.
		for (int i = 0; i < src_list.size(); i++) {
			FileEx src = src_list.get(i);
			FileEx dst = dst_list.get(i);
			if (dst.equals(src)) {
				continue;
			}
			if (dst.exists()) {
				return false;
			}
		}

		for (int i = 0; i < src_list.size(); i++) {
			FileEx src = src_list.get(i);
			FileEx dst = dst_list.get(i);
			if (dst.equals(src)) {
				continue;
			}
			// Missing source files are skipped, and renameTo takes only the new name, so each file
			// stays in its parent directory.
			if (! src.exists()) {
				continue;
			}
			if (! src.renameTo(dst.getName())) {
				return false;
			}
		}

		FileEx oldRomPathEx = FileEx.fromPath(this, oldRomPath);
		item.update(this);
		RomListPreferences.replacePath(this, item.romType, oldRomPathEx, item.file);
		mRomList.buildSectionIndex();
		sortRomList(item);
		return true;
	}

	/**
	 * Returns false before Nougat, where isInMultiWindowMode does not exist.
	 */
	private boolean isInMultiWindow() {
		if (! EnvironmentMan.isNougatOrLater()) {
			return false;
		}
		return isInMultiWindowMode();
	}

	/**
	 * Only legacy external storage needs the write permission; other systems report true and
	 * depend on the document-tree grants.
	 */
	private boolean checkStoragePermission() {
		if (DirGrantMan.isExternalStorageLegacy()) {
			return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;
		} else {
			return true;
		}
	}

	private void requestStoragePermission() {
		requestPermissions(new String[] {
			Manifest.permission.WRITE_EXTERNAL_STORAGE },
			REQ_PERMISSION_STORAGE);
	}

	private boolean checkNotificationPermission() {
		// Notification permission exists only from TIRAMISU on, so older systems report it as
		// granted.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			return true;
		}
		return checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
			== PackageManager.PERMISSION_GRANTED;
	}

	private void requestNotificationPermission() {
		requestPermissions(new String[] {
			Manifest.permission.POST_NOTIFICATIONS },
			REQ_PERMISSION_NOTIFICATION);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode,
			permissions, grantResults);
		// Storage results re-apply the view type whatever the outcome, and notification results
		// resume the pending launch even if permission was denied.
		switch (requestCode) {
			case REQ_PERMISSION_STORAGE:
				switchListView();
				break;
			case REQ_PERMISSION_NOTIFICATION:
				if (mLastRomItem != null) {
					requestDownloadFromDbx(mLastRomItem.file,
						mLastRomItem.romType);
				}
				break;
		}
	}

	/**
	 * Both values differ from REQ_CODE_EMUACTIVITY, so onActivityResult can tell the document-tree
	 * results apart.
	 */
	private static final int REQ_CODE_DOCTREE_DATA = 100;
	private static final int REQ_CODE_DOCTREE_ROM = 101;

	private void showDataDirDocumentTree() {
		DirGrantMan.showDataDirDocumentTree(this,
			EnvironmentMan.getAppName(this), REQ_CODE_DOCTREE_DATA);
	}

	private void showRomDirDocumentTree() {
		DirGrantMan.showOpenRomDirDocumentTree(this,
			EnvironmentMan.getAppName(this), REQ_CODE_DOCTREE_ROM);
	}

	/**
	 * Ignores cancelled pickers and results without a URI.
	 */
	private void onDocumentTreeResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode != RESULT_OK) {
			return;
		}
		if (intent.getData() == null) {
			return;
		}
		Uri uri = intent.getData();
		switch (requestCode) {
			case REQ_CODE_DOCTREE_DATA:
				// Stores the grant for the data directory, then re-lays out the list now that data
				// may be readable.
				DirGrantMan.takeDataDirPermission(this, uri);
				switchListView();
				break;
			case REQ_CODE_DOCTREE_ROM:
				// Keeps the permission for the chosen tree, makes it the ROM root and starts a
				// scan; the flag is set at once so onResume does not ask for the directory again,
				// and a scan with no games sets it back to false.
				DirGrantMan.takePersistableUriPermission(this, uri);
				mRomRootDir = FileEx.fromUri(this, uri);
				startRomScanDialog();
				setScanFinish(true);
				break;
		}
	}
}
