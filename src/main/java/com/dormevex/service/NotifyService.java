/*
 * Runs a foreground service whose ongoing notification shows the ROM currently open in EmuEngine,
 * using its auto-save screenshot as the picture and a color chosen by ROM type. openROM opens a
 * ROM and then restarts the service so that onCreate builds a new notification; closeROM closes
 * the ROM and stops the service. While the service runs, a broadcast with ACTION_SYNC rebuilds the
 * notification through showNotification. onCreate creates the channel before it posts, and
 * onDestroy removes the notification and unregisters the receiver that onCreate registered.
 */
package com.dormevex.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.IBinder;

import com.dormevex.activity.RomListActivity;
import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.ui.ThemeMan;
import com.dormevex.utils.BitmapUtils;
import com.dormevex.utils.EnvironmentMan;
import com.dormevex.utils.FileNameMan;

public class NotifyService extends Service
{
	/**
	 * Built from the class name, so the value is "com.dormevex.service.NotifyService.SYNC".
	 * Sending it while the service runs refreshes the notification.
	 */
	public static final String ACTION_SYNC = NotifyService.class.getName() + ".SYNC";

	/**
	 * The same instance must be passed to unregisterReceiver in onDestroy, so it is created once
	 * per service instance.
	 */
	private SyncEventReceiver mReceiver = new SyncEventReceiver();
	/**
	 * Set by showNotification and cleared by deleteNotification, so it is null while nothing is
	 * shown.
	 */
	private Notification.Builder mBuilder = null;

//========================================================================================
// Lifecycle
//========================================================================================

	@Override
	public IBinder onBind(Intent intent)
	{
		// The service is only started and stopped, never bound.
		return null;
	}

	/**
	 * The channel must exist before showNotification posts, because on Oreo and later the builder
	 * names that channel's id.
	 */
	@Override
	public void onCreate()
	{
		// NotificationChannelの作成
		createNotificationChannel(this);

		// Intentの受け取り登録
		IntentFilter filter = new IntentFilter(ACTION_SYNC);
		registerReceiver(mReceiver, filter);

		// Notificationを表示
		showNotification();
	}

	@Override
	public void onDestroy()
	{
		deleteNotification();

		// Intentの受け取り登録解除
		unregisterReceiver(mReceiver);
	}

//========================================================================================
// Private Functions
//========================================================================================

	private void showNotification()
	{
		// PendingIntent
		Intent intent = new Intent(this, RomListActivity.class);
		// MAIN plus LAUNCHER plus RESET_TASK_IF_NEEDED makes a tap act like a launcher tap, which
		// brings the existing task forward.
		intent.setAction(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds.
		// FLAG_IMMUTABLE is required on newer Android versions.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// LargeIcon（画面のBitmap）を読み込む
		Bitmap largeIcon = loadScreenBitmap();

		// Notificationを作成
		mBuilder = new Notification.Builder(this);
		// An ongoing notification cannot be swiped away while the service runs.
		mBuilder.setOngoing(true);
		mBuilder.setContentIntent(pendingIntent);
		mBuilder.setSmallIcon(EnvironmentMan.getNotifyIconId(this));
		// largeIcon may be null when no screenshot could be loaded.
		mBuilder.setLargeIcon(largeIcon);
		mBuilder.setStyle(new Notification.BigPictureStyle().bigLargeIcon(largeIcon).bigPicture(largeIcon));

		// ROM名
		String romName = EmuEngine.getCurROMName();
		// Nougat and later show a fixed title with the ROM name as text. Older versions put the
		// app name in the title and append the "running" text.
		if (EnvironmentMan.isNougatOrLater()) {
			mBuilder.setContentTitle(getString(R.string.msg_notify_title));
			mBuilder.setContentText(romName);
		} else {
			mBuilder.setContentTitle(EnvironmentMan.getAppName(this));
			mBuilder.setContentText(romName + " " + getString(R.string.msg_notify_running));
		}

		// 背景色
		int romType = EmuEngine.getCurROMType();
		int romThemeColor = ThemeMan.getRomThemeColor(this, romType);
		// The channel id reads the same string resource used in createNotificationChannel. Only
		// Oreo and later can colorize the notification; 7.1 gets only the accent color.
		if (EnvironmentMan.isOreoOrLater()) {
			mBuilder.setChannelId(getString(R.string.notify_channel_name));
			mBuilder.setColor(romThemeColor);
			mBuilder.setColorized(true);
		}
		else if (EnvironmentMan.isNougat1OrLater()) {
			mBuilder.setColor(romThemeColor);
		}

		// Notifyを表示
		startForeground(1, mBuilder.build());
	}

	private void deleteNotification()
	{
		// Passing true also removes the notification that startForeground posted.
		stopForeground(true);
		mBuilder = null;
	}

	private Bitmap loadScreenBitmap()
	{
		Bitmap largeIcon = null;
		try {
			// Any failure, such as no open ROM or a missing file, falls through to return null.
			FileEx filename = FileNameMan.getAutoSaveBitmapFile(this, EmuEngine.getCurRomFile(), EmuEngine.getCurROMType());
			largeIcon = BitmapUtils.loadBitmap(this, filename, null);
		}
		catch (Exception ignored) {
		}
		return largeIcon;
	}

	private class SyncEventReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Rebuilds the whole notification. Because startForeground uses the same id, 1, the
			// new one replaces the old.
			showNotification();
		}
	}

//========================================================================================
// Public Functions
//========================================================================================

	public static boolean openROM(Context context, FileEx romFile, String savePath)
	{
		FileNameMan.makeDirs(context);
		// On failure the service is left as it was, and the method returns false.
		if (!EmuEngine.openROM(context, romFile, savePath)) {
			return false;
		}
		Intent serviceIntent = new Intent(context, NotifyService.class);
		// A running service does not rerun onCreate on a second start, so it is stopped first to
		// force a fresh notification for the new ROM.
		context.stopService(serviceIntent);
		EnvironmentMan.startService(context, serviceIntent);
		return true;
	}

	public static void closeROM(Context context)
	{
		// The service is stopped even when no ROM was open.
		if (EmuEngine.isOpened()) {
			EmuEngine.closeROM(context);
		}
		Intent serviceIntent = new Intent(context, NotifyService.class);
		context.stopService(serviceIntent);
	}

	public static void createNotificationChannel(Context context)
	{
		// Notification channels exist only from Oreo on, so earlier versions skip this.
		if (!EnvironmentMan.isOreoOrLater()) {
			return;
		}
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// LOW importance posts without sound. Private lock-screen visibility hides the ROM name on
		// a secure lock screen.
		NotificationChannel channel = new NotificationChannel(
				context.getString(R.string.notify_channel_name), context.getString(R.string.title_notify_channel),
				NotificationManager.IMPORTANCE_LOW);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		notificationManager.createNotificationChannel(channel);
	}
}
