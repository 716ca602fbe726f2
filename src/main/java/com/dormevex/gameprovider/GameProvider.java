/*
 * Serves emulator ROM files read-only through a content provider whose URIs form a two-level tree:
 * a root, one directory per supported ROM type named by its type name, and files under each
 * directory addressed by their path. query and getType route each URI through the matcher built in
 * attachInfo. File lookups turn the first path segment into a ROM type, then search the stored ROM
 * list for that type, then favorites, then history, for an entry whose path equals the second
 * segment. Rows are filled column by column from the caller's projection.
 */
package com.dormevex.gameprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MatrixCursor.RowBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.utils.RomListPreferences;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class GameProvider extends ContentProvider {
	/**
	 * Codes returned by mMatcher; query and getType switch on them, and UriMatcher.NO_MATCH falls
	 * through to their default branch.
	 */
	private static final int MATCH_ROOT = 1;
	private static final int MATCH_ROOT_CHILDREN = 2;
	private static final int MATCH_DIRS = 3;
	private static final int MATCH_DIR_CHILDREN = 4;
	private static final int MATCH_FILE = 5;
	/**
	 * MIME type reported for every ROM file, both by getType and in the mime-type column of file
	 * rows.
	 */
	private static final String FILE_TYPE = "application/octet-stream";
	private UriMatcher mMatcher;
	private String mAuthority;

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		// The patterns need the authority from the manifest entry, so the matcher is built here;
		// it is ready before super.attachInfo, which is what goes on to call onCreate.
		mAuthority = info.authority;
		mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mMatcher.addURI(mAuthority, null, MATCH_ROOT);
		mMatcher.addURI(mAuthority,"children", MATCH_ROOT_CHILDREN);
		mMatcher.addURI(mAuthority,"/*", MATCH_DIRS);
		// UriMatcher prefers exact text over "*", so a second segment of "children" lists a
		// directory while any other second segment is taken as a file path.
		mMatcher.addURI(mAuthority,"/*/children", MATCH_DIR_CHILDREN);
		mMatcher.addURI(mAuthority,"/*/*", MATCH_FILE);
		super.attachInfo(context, info);
	}
	
	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor;
		Uri fileUri;
		Context context;
		String path;
		int romType;
		switch (mMatcher.match(uri)) {
			case MATCH_ROOT_CHILDREN: 
				return queryDirs(projection);
			case MATCH_ROOT:
				cursor = new MatrixCursor(projection, 0);
				addRoot(cursor, projection);
				break;
			case MATCH_DIRS:
				romType = getRomType(uri);
				// An unknown or unsupported type name yields null rather than an empty cursor.
				if(romType == 0) return null;
				cursor = new MatrixCursor(projection, 0);
				addDir(cursor, projection, EmuEngine.getTypeName(romType));
				break;
			case MATCH_DIR_CHILDREN:
				// queryFiles itself returns null when getRomType gives 0.
				return queryFiles(getRomType(uri), projection);
			case MATCH_FILE:
				romType = getRomType(uri);
				path = getPath(uri);
				// The file resolves only if its path appears, with this same ROM type, in one of
				// the three stored lists.
				fileUri = getUriFromRomList(romType, path);
				if (fileUri == null) return null;
				cursor = new MatrixCursor(projection, 0);
				context = getContext();
				// addFile skips a file that no longer exists, so this cursor can come back with
				// zero rows.
				addFile(cursor, projection, FileEx.fromUri(context, fileUri));
				break;
			default:
				return null;
		}
		
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// Mirrors the routing in query; "children" listings get no type, and a file gets FILE_TYPE
		// only when it resolves.
		switch(mMatcher.match(uri)) {
			case MATCH_ROOT:
				return Document.MIME_TYPE_DIR;
			case MATCH_DIRS:
				if(getRomType(uri) == 0) return null;
				return Document.MIME_TYPE_DIR;
			case MATCH_FILE:
				Uri fileUri = getUriFromRomList(getRomType(uri), getPath(uri));
				if (fileUri ==null) return null;
				return FILE_TYPE;
			default:
				return null;
		}
	}

	/**
	 * The provider is read-only; delete, insert and update report no rows affected and no new URI.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
	
	private Cursor queryDirs(String[] projection) {
		// Accepts only a projection of exactly the document id column; any other projection
		// returns null.
		if(projection.length != 1 || !projection[0].equals(DocumentsContract.Document.COLUMN_DOCUMENT_ID)) return null;
		MatrixCursor cursor = new MatrixCursor(projection, 0);
		// Used as a bit mask: each ROM_TYPES entry is tested against it, and where it matches,
		// TYPE_NAMES at the same index becomes a directory row. If ROM_TYPES held {1, 2, 4} and
		// the mask were 5, the first and third names would be listed.
		int romTypes = EmuEngine.getSupportedRomType();
		for(int i = 0; i < EmuEngine.ROM_TYPES.length; i++) {
			if((EmuEngine.ROM_TYPES[i] & romTypes) != 0) {
				addDir(cursor, projection, EmuEngine.TYPE_NAMES[i]);
			}
		}
		return cursor;
	}
	
	/**
	 * The lists are tried in order (ROM list for this type, favorites, history), and the first
	 * match wins.
	 */
	private Uri getUriFromRomList(int romType, String path) {
		if (romType == 0 || path == null) return null;
		Context context = getContext();
		Uri fileUri = getUri(romType, path, RomListPreferences.loadRomList(context, romType));
		if (fileUri != null) return fileUri;
		fileUri = getUri(romType, path, RomListPreferences.loadFavoritesList(context));
		if (fileUri != null) return fileUri;
		return getUri(romType, path, RomListPreferences.loadHistoryList(context));

	}
	
	private Uri getUri(int romType, String path, Map<FileEx, Integer> list) {
		for(Entry<FileEx, Integer> item : list.entrySet()) {
			// Entries of other ROM types are skipped, so the same path under a different type
			// directory does not resolve.
			if(item.getValue() != romType) continue;
			FileEx file = item.getKey();
			if (path.equals(file.getPath())) return file.getUri();
		}
		return null;
	}

	private Cursor queryFiles(int romType, String[] projection) {
		if(romType == 0) return null;
		Context context = getContext();
		Map<FileEx, Integer> romList = RomListPreferences.loadRomList(context, romType);
		List<FileEx> fileList;
		// Seeds the duplicate check with the ROM list's keys; contains relies on FileEx equality.
		fileList = new ArrayList<>(romList.keySet());

		MatrixCursor cursor = new MatrixCursor(projection, 0);
		for(Entry<FileEx, Integer> item : romList.entrySet()) {
			addFile(cursor, projection, item.getKey());
		}
		// 追加
		Map<FileEx, Integer> favoritesList = RomListPreferences.loadFavoritesList(context);
		// Favorites of this type are appended unless already listed, and are added to fileList as
		// they go.
		for(Entry<FileEx, Integer> item : favoritesList.entrySet()) {
			if(item.getValue() != romType) continue;
			FileEx file = item.getKey();
			if(fileList.contains(file)) continue;
			fileList.add(file);
			addFile(cursor, projection, item.getKey());
		}
		Map<FileEx, Integer> historyList = RomListPreferences.loadHistoryList(context);
		// History entries of this type are appended unless fileList already holds them.
		for(Entry<FileEx, Integer> item : historyList.entrySet()) {
			if(item.getValue() != romType) continue;
			FileEx file = item.getKey();
			if(fileList.contains(file)) continue;
			addFile(cursor, projection, item.getKey());
		}
		return cursor;
	}
	
	private String getPath(Uri uri) {
		List<String> segs = uri.getPathSegments();
		// A one-segment URI, such as a type directory, has no file path and yields null, which
		// getUriFromRomList treats as not found.
		if(segs.size() <= 1) return null;
		return segs.get(1);
	}
	
	private int getRomType(Uri uri) {
		List<String> segs = uri.getPathSegments();
		// 0 means no type: it is returned for an empty path, an unknown name, or a name whose ROM
		// type the engine does not support.
		if(segs.size() == 0) return 0;
		String typeName = segs.get(0);
		for(int i = 0; i < EmuEngine.TYPE_NAMES.length; i++) {
			if(EmuEngine.TYPE_NAMES[i].equals(typeName)) {
				int romType = EmuEngine.ROM_TYPES[i];
				if(!EmuEngine.isSupportedRomType(romType)) return 0;
				return romType;
			}
		}
		return 0;
	}
	
	private void addFile(MatrixCursor cursor, String[] projection, FileEx fileEx) {
		// A file row's document id is its path, the same string getPath later extracts from a file
		// URI. Columns other than the four handled here get no value.
		if(!fileEx.exists()) return;
		RowBuilder row = cursor.newRow();
		for(String colname : projection) {
			if(colname.equals(DocumentsContract.Document.COLUMN_MIME_TYPE)) {
				row.add(colname, FILE_TYPE);
			} else if(colname.equals(DocumentsContract.Document.COLUMN_DOCUMENT_ID)) {
				row.add(colname, fileEx.getPath());
			} else if(colname.equals(DocumentsContract.Document.COLUMN_SIZE)) {
				row.add(colname, fileEx.length());
			} else if(colname.equals(DocumentsContract.Document.COLUMN_LAST_MODIFIED)) {
				row.add(colname, fileEx.lastModified());
			}
		}
	}

	private void addDir(MatrixCursor cursor, String[] projection, String typeName) {
		// A directory's document id is its type name, matching the first segment that getRomType
		// reads back. Size and last-modified are 0.
		RowBuilder row = cursor.newRow();
		for(String colname : projection) {
			if(colname.equals(DocumentsContract.Document.COLUMN_MIME_TYPE)) {
				row.add(colname, Document.MIME_TYPE_DIR);
			} else if(colname.equals(DocumentsContract.Document.COLUMN_DOCUMENT_ID)) {
				row.add(colname, typeName);
			} else if(colname.equals(DocumentsContract.Document.COLUMN_SIZE)) {
				row.add(colname, 0);
			} else if(colname.equals(DocumentsContract.Document.COLUMN_LAST_MODIFIED)) {
				row.add(colname, 0);
			}
		}
	}

	private void addRoot(MatrixCursor cursor, String[] projection) {
		RowBuilder row = cursor.newRow();
		for(String colname : projection) {
			if(colname.equals(DocumentsContract.Document.COLUMN_MIME_TYPE)) {
				row.add(colname, Document.MIME_TYPE_DIR);
			} else if(colname.equals(DocumentsContract.Document.COLUMN_DOCUMENT_ID)) {
				// The root row carries a null document id.
				row.add(colname, null);
			} else if(colname.equals(DocumentsContract.Document.COLUMN_SIZE)) {
				row.add(colname, 0);
			} else if(colname.equals(DocumentsContract.Document.COLUMN_LAST_MODIFIED)) {
				row.add(colname, 0);
			}
		}
	}
	
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		int romType = getRomType(uri);
		String path = getPath(uri);

		Uri fileUri = getUriFromRomList(romType, path);
		if(fileUri == null) return null;
		// Any mode containing "w" returns null, so only read modes reach FileEx. An unresolvable
		// URI also returns null rather than throwing FileNotFoundException.
		if(mode.indexOf("w") != -1) {
			return null;
		}
		Context context = getContext();
		return FileEx.fromUri(context, fileUri).openFileDescriptor(mode);
	}

}
