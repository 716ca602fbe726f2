package com.dormevex.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A short message drawn over the game screen. Unlike Toast it is a view of the activity, so it
 * shows in fullscreen mode and goes away with cancel().
 */
public class GameToast {
	private final Activity mActivity;
	private final TextView mView;
	private final int mDuration;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mHide = new Runnable() {
		@Override
		public void run() {
			cancel();
		}
	};

	private GameToast(Activity activity, String text, int duration) {
		mActivity = activity;
		mDuration = duration;
		mView = new TextView(activity);
		mView.setText(text);
		mView.setTextColor(Color.WHITE);
		mView.setBackgroundColor(0xC0000000);
		int pad = (int) (8 * activity.getResources().getDisplayMetrics().density);
		mView.setPadding(pad, pad, pad, pad);
	}

	/**
	 * @param duration milliseconds the message stays
	 */
	public static GameToast makeText(Context context, String text, int duration) {
		return new GameToast((Activity) context, text, duration);
	}

	public void show() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		mActivity.addContentView(mView, params);
		mHandler.postDelayed(mHide, mDuration);
	}

	public void cancel() {
		mHandler.removeCallbacks(mHide);
		ViewGroup parent = (ViewGroup) mView.getParent();
		if (parent != null) {
			parent.removeView(mView);
		}
	}
}
