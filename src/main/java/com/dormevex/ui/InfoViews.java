/*
 * Overlays a clock in the bottom-left corner and a battery percentage in the bottom-right corner
 * of a given FrameLayout. The constructor adds both text views. onCreate starts a clock refresh
 * every five seconds on a main-looper Handler and registers for battery broadcasts. onDestroy must
 * get the same context, so that it can unregister and stop the refresh. The battery text stays
 * empty until a broadcast reports a present battery with a known status.
 */
package com.dormevex.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dormevex.utils.EnvironmentMan;

import java.text.DateFormat;
import java.util.Date;

public class InfoViews
{
	/**
	 * ARGB components giving a mostly opaque light gray for both labels.
	 */
	private static final int COLOR_ALPHA = 224;
	private static final int COLOR_GRAY = 192;

	private TextView mTextViewClock;
	private TextView mTextViewBattery;
	private DateFormat mTimeFormat = null;
	private Handler mHandler;
	/**
	 * -1 means no reading yet, and updateBatteryPercent leaves the text blank while it holds.
	 */
	private int mBatteryLevel = -1;

	public InfoViews(Context context, float density, FrameLayout layout)
	{
		// Follows the device's 12- or 24-hour setting.
		mTimeFormat = android.text.format.DateFormat.getTimeFormat(context);

		mTextViewClock = new TextView(context);
		mTextViewClock.setGravity(Gravity.LEFT);
		mTextViewClock.setTextColor(Color.argb(COLOR_ALPHA, COLOR_GRAY, COLOR_GRAY, COLOR_GRAY));

		mTextViewBattery = new TextView(context);
		mTextViewBattery.setGravity(Gravity.RIGHT);
		mTextViewBattery.setTextColor(Color.argb(COLOR_ALPHA, COLOR_GRAY, COLOR_GRAY, COLOR_GRAY));

		boolean isRound = EnvironmentMan.hasRoundedCornersDisplay(context);

		FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp1.gravity = Gravity.BOTTOM | Gravity.LEFT;
		// On rounded displays the label is inset by 16 dp, for example (int)(16 * 2.75) = 44 px.
		if (isRound) {
			lp1.leftMargin = (int)(16 * density);
		}
		layout.addView(mTextViewClock, lp1);

		FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp2.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		if (isRound) {
			lp2.rightMargin = (int)(16 * density);
		}
		layout.addView(mTextViewBattery, lp2);
	}

	public void setVisibility(int visibility)
	{
		mTextViewClock.setVisibility(visibility);
		mTextViewBattery.setVisibility(visibility);
	}

//========================================================================================
// Lifecycle
//========================================================================================

	public void onCreate(Context context)
	{
		// Any message triggers updateTime, which queues the next one, forming a self-sustaining
		// loop until onDestroy clears the queue.
		mHandler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				updateTime();
			}
		};
		mTextViewClock.setText("");
		mTextViewBattery.setText("");
		// Shows the time at once and schedules the next tick.
		updateTime();

		// Registration of Battery Changed BroadcastReceiver
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// Battery-changed is a sticky broadcast, so the receiver gets the current state soon after
		// registering.
		context.registerReceiver(mBroadcastReceiver, filter);
	}

	public void onDestroy(Context context)
	{
		// Unregistration of BroadcastReceiver
		context.unregisterReceiver(mBroadcastReceiver);
		// Stops the clock refresh that onCreate started.
		mHandler.removeCallbacksAndMessages(null);
	}

//========================================================================================
// Private Functions
//========================================================================================

	private void updateTime()
	{
		// Set Time
		Date date = new Date();
		// After setting the text, a message is queued 5000 ms ahead, so the shown minute can lag
		// by up to five seconds.
		mTextViewClock.setText(mTimeFormat.format(date));

		// Set Next Time
		mHandler.sendMessageDelayed(new Message(), 1000 * 5);
	}

	private void updateBatteryPercent()
	{
		if (mBatteryLevel == -1) {
			return;
		}
		mTextViewBattery.setText(mBatteryLevel + "%");
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctxt, Intent intent) {
			if (!intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				return;
			}
			// With no battery present, or an unknown status, the previous value is kept.
			if (!intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false)) {
				return;
			}
			if (intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN) == BatteryManager.BATTERY_STATUS_UNKNOWN) {
				return;
			}

			int p = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int s = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			// Level 45 on scale 50 gives 90. A missing level gives -1, which equals the sentinel,
			// so nothing is shown.
			mBatteryLevel = (int) (p * 100.0f / s);

			updateBatteryPercent();
		}
	};
}
