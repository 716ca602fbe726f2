/*
 * Manages the storage-access grants the app needs when external storage is not legacy: a writable
 * data directory named SAVEDIR_NAME at the root of primary storage, and optional ROM directories.
 * showDataDirDocumentTree shows a create or open dialog, depending on whether that directory
 * already exists, and the dialog starts a system document picker with reqCode. The picked URI is
 * meant to come back through takeDataDirPermission, which persists the grant and stores the URI in
 * default shared preferences. isGrantedAccessDataDir later checks that stored URI, and
 * cleanupUriPermission releases other persisted grants that are no longer listed. The static
 * mDialog allows only one dialog at a time.
 */
package com.dormevex.grant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevex.common.R;
import com.dormevex.fileutils.FileEx;

import java.util.List;

public class DirGrantMan {
	/**
	 * Tree URI of the primary storage root, used as the create picker's initial location.
	 */
	private static final String ROOTDIR_URI = "content://com.android.externalstorage.documents/tree/primary%3A/document/primary%3A";
	private static final int FLAG_GRANT_PERMISSIONS = Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION;
	private static final String SAVEDIR_NAME = "Dormevex";
	/**
	 * Tree URI of the data directory, with "%3A" being the encoded colon; its directory part must
	 * stay equal to SAVEDIR_NAME.
	 */
	private static final String SAVEDIR_URI = "content://com.android.externalstorage.documents/tree/primary%3ADormevex/document/primary%3ADormevex";

	/**
	 * Shared guard for both dialog builders: it is non-null while a dialog is showing, so a second
	 * request is ignored, and each dismiss listener clears it.
	 */
	private static Dialog mDialog = null;

	/**
	 * commit writes synchronously, so the path is stored before this returns.
	 */
	public static void saveDataDirPath(Context context, Uri path) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("SaveBasePath", path.toString()).commit();
	}

	public static String loadDataDirPath(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("SaveBasePath", null);
	}

	public static boolean isExternalStorageLegacy() {
		// Below Android 11 (VERSION_CODES.R), storage is always treated as legacy.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return true;
		return Environment.isExternalStorageLegacy();
	}
	public static boolean isGrantedAccessDataDir(Context context) {
		// Otherwise it needs the directory on disk, a saved URI, and write access through that
		// URI; any missing step gives false.
		if (isExternalStorageLegacy()) return true;
		if(!isExistDataDir(context)) return false;
		String datadirPath = loadDataDirPath(context);
		if(datadirPath == null) return false;
		return FileEx.fromPath(context, datadirPath).canWrite();
	}

	public static void takeDataDirPermission(Context context, Uri uri) {
		// Only the preferred directory is accepted, and the grant is taken before the URI is
		// saved.
		if (!isPreferredDataDirPath(context, uri)) return;
		takePersistableUriPermission(context, uri);
		saveDataDirPath(context, uri);
	}
	public static void showDataDirDocumentTree(Activity activity, String appName, int reqCode) {
		if (isExternalStorageLegacy()) return;
		// On legacy storage nothing is shown. The appName argument fills the dialog's format
		// string.
		if(isExistDataDir(activity)) {
			showOpenDataDirDocumentTree(activity, appName, reqCode);
		} else {
			showCreateDataDirDocumentTree(activity, appName, reqCode);
		}
	}
	private static boolean isExistDataDir(Context context) {
		// Builds a plain file path under the external storage directory, not a content URI.
		Uri datadirUri = Uri.parse(Environment.getExternalStorageDirectory()+"/"+SAVEDIR_NAME);
		FileEx fileEx = FileEx.fromPath(context, datadirUri.toString());
		return fileEx.exists();
	}
	public static Uri getPreferredDataDirPath() {
		return Uri.parse(SAVEDIR_URI);
	}
	public static boolean isPreferredDataDirPath(Context context, Uri uri) {
		FileEx preferred, file;
		file = FileEx.fromUri(context, uri);
		// True only when the picked URI, after passing through FileEx, equals SAVEDIR_URI exactly.
		// Otherwise a toast asks for a change of location if the parent differs, or for a rename
		// if only the name differs and the URI is a document URI.
		if(SAVEDIR_URI.equals(file.getUri().toString())) {
			return true;
		}
		preferred = FileEx.fromPath(context, SAVEDIR_URI);
		if(!preferred.getParentDir().equals(file.getParentDir())) {
			Toast.makeText(context, R.string.grant_message_change_location, Toast.LENGTH_LONG).show();
			return false;
		}

		boolean isDocument = DocumentsContract.isDocumentUri(context, uri);
		if(!preferred.getName().equals(file.getName())) {
			Toast.makeText(context, isDocument ? R.string.grant_message_change_name : R.string.grant_message_change_location, Toast.LENGTH_LONG).show();
			return false;
		}
		return false;
	}
	private static Uri getRootPath() {
		return Uri.parse(ROOTDIR_URI);
	}
	public static void showCreateDataDirDocumentTree(final Activity activity, String appName, final int reqCode) {
		// Picker is ACTION_CREATE_DOCUMENT with the directory MIME type, suggested name
		// SAVEDIR_NAME and the storage root as initial location. Its result returns to the
		// activity under reqCode.
		if (mDialog != null) return;

		LayoutInflater layoutInflater = LayoutInflater.from(activity);
		LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.dialog_grant_dir, null);
		String message = activity.getString(R.string.grant_format_create_datadir);
		message = String.format(message, appName);

		ImageView iconView = layout.findViewById(R.id.imageView);
		iconView.setImageDrawable(activity.getDrawable(R.mipmap.grant_create_datadir));

		TextView msgView = layout.findViewById(R.id.textViewMessage);
		msgView.setText(Html.fromHtml(message));

		TextView titleView = layout.findViewById(R.id.textViewTitle);
		titleView.setText(R.string.grant_title_create_datadir);

		ImageView titleIconView = layout.findViewById(R.id.imageViewTitle);
		titleIconView.setImageDrawable(activity.getDrawable(R.drawable.create_data_dir));

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		builder.setView(layout);
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				mDialog = null;
			}

		});

		builder.setPositiveButton(R.string.button_next, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				intent.addFlags(FLAG_GRANT_PERMISSIONS);
				intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, getRootPath());
				intent.setType(Document.MIME_TYPE_DIR);
				intent.putExtra(Intent.EXTRA_TITLE, SAVEDIR_NAME);
				// If the picker cannot start, the exception is swallowed and no result arrives.
				try {
					activity.startActivityForResult(intent, reqCode);
				} catch (Exception ignored) {
				}
			}
		});

		// show returns the dialog, which then serves as the guard until onDismiss clears it.
		mDialog = builder.show();
	}
	public static void showOpenDataDirDocumentTree(final Activity activity, String appName, final int reqCode) {
		// Starts the picker at the preferred data directory.
		showOpenDocumentTree(activity,
			activity.getString(R.string.grant_title_open_datadir),
			String.format(activity.getString(R.string.grant_format_open_datadir), appName),
			R.drawable.grant_data_dir,
			getPreferredDataDirPath(),
			reqCode
		);
	}
	public static void showOpenRomDirDocumentTree(final Activity activity, String appName, final int reqCode) {
		// Passes no initial location, so the picker opens at its own default.
		showOpenDocumentTree(activity,
			activity.getString(R.string.grant_title_open_romdir),
			String.format(activity.getString(R.string.grant_format_open_romdir), appName),
			R.drawable.open_rom_dir,
			null,
			reqCode
		);
	}

	/**
	 * Builds the same dialog layout as the create variant, but with the caller's title, message
	 * and title icon, and it launches ACTION_OPEN_DOCUMENT_TREE.
	 */
	public static void showOpenDocumentTree(final Activity activity, String title, String message, int iconId, final Uri initialPath, final int reqCode) {
		if (mDialog != null) return;

		LayoutInflater layoutInflater = LayoutInflater.from(activity);
		LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.dialog_grant_dir, null);

		ImageView iconView = layout.findViewById(R.id.imageView);
		// The main image stays the open-datadir mipmap whatever iconId is passed.
		iconView.setImageDrawable(activity.getDrawable(R.mipmap.grant_open_datadir));

		TextView msgView = layout.findViewById(R.id.textViewMessage);
		msgView.setText(Html.fromHtml(message));

		TextView titleView = layout.findViewById(R.id.textViewTitle);
		titleView.setText(title);

		ImageView titleIconView = layout.findViewById(R.id.imageViewTitle);
		titleIconView.setImageDrawable(activity.getDrawable(iconId));

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		builder.setView(layout);
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_next, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				intent.addFlags(FLAG_GRANT_PERMISSIONS);
				if (initialPath != null) {
					intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialPath);
				}
				try {
					activity.startActivityForResult(intent, reqCode);
				} catch (Exception ignored) {
				}
			}
		});
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				mDialog = null;
			}

		});

		mDialog = builder.show();
	}

	// 削除されたdocumentIdを使っている場合は、uriのパーミッションを削除
	public static void cleanupUriPermission(Context context, List<String> documentIds) {
		boolean delete;
		String datadirpath = loadDataDirPath(context);
		for(UriPermission uriPermission : context.getContentResolver().getPersistedUriPermissions()) {
			Uri uri = uriPermission.getUri();
			// The grant for the saved data directory is always kept, whatever documentIds holds.
			if(uri.toString().equals(datadirpath)) continue;
			String documentId;
			try {
				// getTreeDocumentId throws for URIs that are not trees; such grants are skipped
				// and kept.
				documentId = DocumentsContract.getTreeDocumentId(uriPermission.getUri());
			} catch (Exception e) {
				continue;
			}

			// Linear scan: a grant survives only if its tree document id equals an entry of
			// documentIds, so an empty list releases every other tree grant.
			delete = true;
			for(String itemId : documentIds) {
				if(documentId.equals(itemId)) {
					delete = false;
					break;
				}
			}
			if(delete) {
				context.getContentResolver().releasePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		}
	}
	
	public static void takePersistableUriPermission(Context context, Uri uri) {
		// Compares URI strings with the persisted grants and returns on a match, so a grant
		// already held is not taken again.
		for(UriPermission uriPermission : context.getContentResolver().getPersistedUriPermissions()) {
			if(uriPermission.getUri().toString().equals(uri.toString())) {
				return;
			}
		}
		// Requests both read and write, the same flags the pickers were launched with.
		context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}
}
