/*
 * An IntentService that stays in the foreground while it handles intents, showing an ongoing
 * notification from onCreate until onDestroy. Intents are processed one at a time on the service's
 * worker thread. Only the set-search-flag action has an effect, which is setting RomListActivity's
 * rescan flag.
 */
package com.dormevex.dbx;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import com.dormevex.activity.RomListActivity;
import com.dormevex.emu.R;
import com.dormevex.service.NotifyService;
import com.dormevex.utils.EnvironmentMan;

public class DbxConnectService extends IntentService {
  private static final String ACTION_QUERY_ROMLIST =
      DbxConnectService.class.getName() + ".QUERY_ROMLIST";
  private static final String ACTION_SET_SEARCH_FLAG =
      DbxConnectService.class.getName() + ".QUERY_SET_SEARCH_FLAG";


  public DbxConnectService() {
    super(DbxConnectService.class.getName());
  }

  @Override
  public void onCreate() {
    // The channel is created before startForeground so that, on Oreo and later, the notification
    // has a channel to post into.
    NotifyService.createNotificationChannel(this);
    super.onCreate();
    showNotification();
  }

  @Override
  public void onDestroy() {
    deleteNotification();
    super.onDestroy();
  }

  private void showNotification() {
    Intent intent = new Intent(this, RomListActivity.class);
    intent.setAction(Intent.ACTION_MAIN);
    // Tapping the notification brings the ROM list to the front the way the launcher would.
    // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    PendingIntent pendingIntent = PendingIntent.getActivity(
        this,
        0,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder = new Notification.Builder(this);
    builder.setOngoing(true);
    builder.setContentIntent(pendingIntent);
    builder.setSmallIcon(EnvironmentMan.getNotifyIconId(this));
    builder.setContentTitle(EnvironmentMan.getAppName(this));
    builder.setContentText(getString(R.string.msg_notify_synchronizing));
    if (EnvironmentMan.isOreoOrLater()) {
      builder.setChannelId(getString(R.string.notify_channel_name));
    }
    Notification notification = builder.build();
    // Foreground notification id 2; stopForeground(true) in onDestroy removes this notification
    // again.
    startForeground(2, notification);
  }

  private void deleteNotification() {
    stopForeground(true);
  }


  @Override
  protected void onHandleIntent(Intent intent) {
    // Any other action, including ACTION_QUERY_ROMLIST, passes through without effect.
    if (intent.getAction().equals(ACTION_SET_SEARCH_FLAG)) {
      RomListActivity.setRescan(this, true);
    }
  }
}
