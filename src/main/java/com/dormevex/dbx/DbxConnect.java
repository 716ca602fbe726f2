/*
 * Connects the app to a separate Dropbox sync companion package by sending it explicit intents for
 * its activities and its service. Download and upload requests carry the ROM path, the
 * companion-side emulator index from getEmuIndex, the upload flag and a redirect flag.
 * showManageDropboxDialog reuses the private startDlUlActivity, with an action chosen from a
 * single-choice list. showPreferences and showManageDropboxDialog fall back to a dialog that leads
 * to the market listing when the companion is missing. Launch failures are swallowed and show up
 * only as a false return.
 */
package com.dormevex.dbx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Button;
import android.widget.ListView;

import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.utils.EnvironmentMan;

public class DbxConnect {

  /**
   * Emulator indexes sent in the EmuIndex extra; getEmuIndex maps ROM types to these, and any
   * unrecognised type gets -1.
   */
  public static final int EMU_UNKNOWN = -1;
  public static final int EMU_NES = 0;
  public static final int EMU_GBC = 1;
  public static final int EMU_GBA = 2;
  public static final int EMU_SNES = 3;

  /**
   * Extra keys put on every intent sent to the companion package.
   */
  public static final String INTENT_EMUINDEX = "EmuIndex";
  public static final String INTENT_ROMPATH = "RomPath";
  public static final String INTENT_PATHLIST = "PathList";
  public static final String INTENT_REDIRECTDIR = "RedirectDir";
  public static final String INTENT_UPLOAD = "Upload";
  public static final String INTENT_SENDER = "Sender";
  /**
   * The class names below are suffixes appended to the package name, for example
   * com.dormevex.dbxsync plus .DbxDlUlActivity.
   */
  private static final String DBXSYNC_PACKAGE_NAME = "com.dormevex.dbxsync";
  private static final String DBXSYNC_PREF_ACTIVITY = ".DbxSyncPrefActivity";
  private static final String DBXSYNC_DLUL_ACTIVITY = ".DbxDlUlActivity";
  private static final String DBXSYNC_DLUL_SERVICE = ".DbxDlUlService";
  /**
   * Action strings are built from the package and service names, e.g.
   * com.dormevex.dbxsync.DbxDlUlService.SYNCHRONIZEDATA.
   */
  private static final String DBXSYNC_ACTION_SYNCHRONIZE_DATA =
      DBXSYNC_PACKAGE_NAME + DBXSYNC_DLUL_SERVICE + ".SYNCHRONIZEDATA";
  /**
   * Unlike the other actions, this one is prefixed by the package name only, without the service
   * name.
   */
  private static final String DBXSYNC_ACTION_ROMLIST = DBXSYNC_PACKAGE_NAME + ".ROMLIST";
  private static final String DBXSYNC_ACTION_UPLOAD_GAME =
      DBXSYNC_PACKAGE_NAME + DBXSYNC_DLUL_SERVICE + ".UPLOADGAME";
  private static final String DBXSYNC_ACTION_DELETE_DATA =
      DBXSYNC_PACKAGE_NAME + DBXSYNC_DLUL_SERVICE + ".DELETEDATA";

  /**
   * Codes for startActivityForResult, returned to the calling activity's onActivityResult. Only
   * PREF and SYNC are passed in the shown calls, because the delete and upload requests from the
   * manage dialog use 0.
   */
  public static final int REQ_CODE_DBXSYNC_PREF = 1000;
  public static final int REQ_CODE_DBXSYNC_DL = 1001;
  public static final int REQ_CODE_DBXSYNC_UL = 1002;
  public static final int REQ_CODE_DBXSYNC_SYNC = 1003;


  /**
   * Any exception from the lookup, such as NameNotFoundException when the package is absent, is
   * taken to mean the companion is not installed.
   */
  public static boolean isDbxSyncInstalled(Context context) {
    try {
      context.getPackageManager().getApplicationInfo(
          DBXSYNC_PACKAGE_NAME, PackageManager.GET_META_DATA);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Returns true only when the companion's versionCode is 2000 or higher. A missing package lands
   * in the empty catch and leaves the result false.
   */
  public static boolean isDbxSyncV2Installed(Context context) {
    boolean installed = false;
    try {
      PackageManager pm = context.getPackageManager();
      PackageInfo packageInfo = pm.getPackageInfo(DBXSYNC_PACKAGE_NAME, 0);
      if (packageInfo.versionCode >= 2000) {
        installed = true;
      }
    } catch (Exception e) {
    }
    return installed;
  }


  /**
   * True means the companion was found and its preferences screen was requested. False means the
   * install dialog was shown instead.
   */
  public static boolean showPreferences(Activity activity, int requestCode) {
    boolean result = false;
    if (isDbxSyncInstalled(activity)) {
      showPreferencesInternal(activity, requestCode);
      result = true;
    } else {
      showMarketInternal(activity);
    }
    return result;
  }

  /**
   * Launches the preference activity by explicit class name with RedirectDir=true. Any launch
   * exception yields false.
   */
  private static boolean showPreferencesInternal(Activity activity, int requestCode) {
    try {
      Intent intent = new Intent();
      intent.setClassName(DBXSYNC_PACKAGE_NAME, DBXSYNC_PACKAGE_NAME + DBXSYNC_PREF_ACTIVITY);
      intent.putExtra(INTENT_REDIRECTDIR, true);
      activity.startActivityForResult(intent, requestCode);
      return true;
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * The activity parameter is final so that the anonymous OK listener can capture it and open the
   * market listing; Cancel only dismisses the dialog.
   */
  private static void showMarketInternal(final Activity activity) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(R.string.menu_romlist_dbxsync);
    builder.setMessage(R.string.msg_romlist_dbxsync_install);
    builder.setPositiveButton(
        R.string.button_ok,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            sendMarketIntent(activity);
          }
        });
    builder.setNegativeButton(R.string.button_cancel, null);
    builder.show();
  }

  /**
   * The market URI opens the store's details page for the companion. NEW_TASK is set because the
   * context may not be an activity. An exception, such as having no store app to handle the URI,
   * is ignored.
   */
  private static void sendMarketIntent(Context context) {
    Uri uri = Uri.parse("market://details?id=" + DBXSYNC_PACKAGE_NAME);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      context.startActivity(intent);
    } catch (Exception e) {
    }
  }


  /**
   * The public overloads pass a null action, so the intent carries no action and only its extras
   * describe the request.
   */
  public static boolean startDlUlActivity(
      Activity activity, String romPath, int emuType, int requestCode, boolean upload) {
    return startDlUlActivity(activity, null, romPath, emuType, requestCode, upload);
  }

  public static boolean startDlUlService(
      Activity activity, String romPath, int emuType, boolean upload) {
    return startDlUlService(activity, null, romPath, emuType, upload);
  }

  /**
   * With requestCode 0 the activity starts without a result; any other value uses
   * startActivityForResult so the caller gets onActivityResult. Returns false if the companion is
   * missing or the launch throws.
   */
  private static boolean startDlUlActivity(
      Activity activity,
      String action,
      String romPath,
      int emuType,
      int requestCode,
      boolean upload) {
    if (isDbxSyncInstalled(activity)) {
      FileEx.fromPath(activity, romPath);
      try {
        String className = DBXSYNC_PACKAGE_NAME + DBXSYNC_DLUL_ACTIVITY;
        Intent intent = new Intent();
        intent.setClassName(DBXSYNC_PACKAGE_NAME, className);
        intent.putExtra(INTENT_EMUINDEX, getEmuIndex(emuType));
        intent.putExtra(INTENT_ROMPATH, romPath);
        intent.putExtra(INTENT_UPLOAD, upload);
        intent.putExtra(INTENT_REDIRECTDIR, true);
        // Sender names the requesting package, taken from the calling activity's component.
        intent.putExtra(INTENT_SENDER, activity.getComponentName().getPackageName());
        intent.setAction(action);
        if (requestCode == 0) {
          activity.startActivity(intent);
        } else {
          activity.startActivityForResult(intent, requestCode);
        }
        return true;
      } catch (Exception e) {
      }
    }
    return false;
  }

  /**
   * Sends the same extras as the activity variant except Sender, started through
   * EnvironmentMan.startService. The caller learns only whether the start call went through.
   */
  private static boolean startDlUlService(
      Activity activity, String action, String romPath, int emuType, boolean upload) {
    if (isDbxSyncInstalled(activity)) {
      FileEx.fromPath(activity, romPath);
      try {
        String className = DBXSYNC_PACKAGE_NAME + DBXSYNC_DLUL_SERVICE;
        Intent intent = new Intent();
        intent.setClassName(DBXSYNC_PACKAGE_NAME, className);
        intent.putExtra(INTENT_EMUINDEX, getEmuIndex(emuType));
        intent.putExtra(INTENT_ROMPATH, romPath);
        intent.putExtra(INTENT_UPLOAD, upload);
        intent.putExtra(INTENT_REDIRECTDIR, true);
        intent.setAction(action);
        EnvironmentMan.startService(activity, intent);
        return true;
      } catch (Exception e) {
      }
    }
    return false;
  }

  /**
   * Requires the V2 companion (versionCode 2000 or higher) and otherwise shows the install dialog
   * and returns without building the list.
   */
  public static void showManageDropboxDialog(
      final Activity activity, final String romPath, final int emuType, String title) {
    if (!isDbxSyncV2Installed(activity)) {
      showMarketInternal(activity);
      return;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(title);
    builder.setNegativeButton(R.string.button_cancel, null);
    // On OK, the checked position picks the action. Position 0 synchronizes and passes a result
    // request code; position 1 deletes data and position 2 uploads the game, both with code 0. All
    // three pass upload=true.
    builder.setPositiveButton(
        R.string.button_ok,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            AlertDialog alertDialog = (AlertDialog) dialog;
            ListView listView = alertDialog.getListView();
            // This is -1 when nothing is checked, which matches no case, but OK stays disabled
            // until an item is chosen.
            int checked = listView.getCheckedItemPosition();
            switch (checked) {
              case 0:
                {
                  DbxConnect.startDlUlActivity(
                      activity, DBXSYNC_ACTION_SYNCHRONIZE_DATA, romPath, emuType, REQ_CODE_DBXSYNC_SYNC, true);
                  break;
                }
              case 1:
                {
                  DbxConnect.startDlUlActivity(
                      activity, DBXSYNC_ACTION_DELETE_DATA, romPath, emuType, 0, true);
                  break;
                }
              case 2:
                {
                  DbxConnect.startDlUlActivity(
                      activity, DBXSYNC_ACTION_UPLOAD_GAME, romPath, emuType, 0, true);
                  break;
                }
            }
          }
        });
    // The list starts with no item checked (-1), and selecting an item enables OK. The entries
    // come from the array resource, and their order must match the positions in the switch above.
    builder.setSingleChoiceItems(R.array.title_array_manage_drobox, -1, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        AlertDialog alertDialog = (AlertDialog) dialog;
        Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setEnabled(which != -1);
      }
    });

    // An AlertDialog's buttons exist only after show(), so disabling OK has to come after this
    // call, because getButton would return null before it.
    AlertDialog alertDialog = builder.show();
    Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
    button.setEnabled(false);
  }


  // Maps the app's emulator type flags to DbxSync's emulator index.
  private static int getEmuIndex(int emuType) {
    // Types are matched exactly: ROM_TYPE_SFC, for example, gives EMU_SNES (3), and any value
    // outside the four cases gives EMU_UNKNOWN.
    switch (emuType) {
      case EmuEngine.ROM_TYPE_NES:
        return EMU_NES;
      case EmuEngine.ROM_TYPE_SFC:
        return EMU_SNES;
      case EmuEngine.ROM_TYPE_GBC:
        return EMU_GBC;
      case EmuEngine.ROM_TYPE_GBA:
        return EMU_GBA;
      default:
        return EMU_UNKNOWN;
    }
  }
}
