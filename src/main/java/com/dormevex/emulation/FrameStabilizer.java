package com.dormevex.emulation;

import android.content.Context;
import android.widget.FrameLayout;

import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.utils.PreferencesMan;

/**
 * フレームレート安定化
 * エミュレーションスレッドのフレーム間隔を機種のフレームレート×速度倍率に合わせ、
 * 描画と音声出力を間引くかどうかを決めます
 */
public class FrameStabilizer
{
	public static final int PREF_FRAME_SKIP = R.string.pref_key_quality_frame_skip;
	public static final int DEF_FRAME_SKIP = 0; // 描画を間引くフレーム数(0:毎フレーム描画)

	private static final float DEF_FRAME_RATE = 60.0f;
	/**
	 * At most this many frames due to be drawn are dropped in a row while the thread is behind
	 * time.
	 */
	private static final int MAX_LATE_SKIP = 4;
	/**
	 * When the thread is behind by more than this many frames, it stops catching up and takes the
	 * current time as the new schedule.
	 */
	private static final int MAX_LATE_FRAMES = 6;

	private float mSpeed = 1.0f;
	private float mFrameRate = DEF_FRAME_RATE;
	private int mFrameSkip = DEF_FRAME_SKIP;
	private EmuAudio mAudio = null;

	private long mBaseTime = 0; // 予定時刻の起点(ns)
	private long mFrameCount = 0; // 起点からのフレーム数
	private long mEmulationTime = 0; // 直近フレームのエンジン実行時間(ns)
	private boolean mDrawFrame = true;
	private int mLateSkipCount = 0; // 遅れによる連続描画スキップ数
	private long mTotalFrames = 0;

	public FrameStabilizer(Context context, FrameLayout frame)
	{
	}

	public void init(Context context, EmuAudio audio)
	{
		mAudio = audio;
		mFrameSkip = Math.max(0, PreferencesMan.getInt(context, PREF_FRAME_SKIP, DEF_FRAME_SKIP));
		float rate = EmuEngine.getFrameRate();
		mFrameRate = rate > 0 ? rate : DEF_FRAME_RATE;
		reset();
	}

	public void uninit()
	{
		mAudio = null;
	}

	/**
	 * The layout pass stalls the UI, so the schedule starts over instead of catching up.
	 */
	public void updateLayout()
	{
		reset();
	}

	/**
	 * Starts the schedule again from now (after a pause, reset or speed change).
	 */
	public synchronized void reset()
	{
		mBaseTime = 0;
		mFrameCount = 0;
		mLateSkipCount = 0;
		mDrawFrame = true;
	}

	public synchronized float getSpeed()
	{
		return mSpeed;
	}

	public void setSpeed(float speed)
	{
		synchronized (this) {
			mSpeed = speed;
		}
		reset();
	}

	/**
	 * Nanoseconds one frame may take at the current speed.
	 */
	private synchronized long getFrameInterval()
	{
		return (long) (1000000000.0 / (mFrameRate * mSpeed));
	}

	public void sleep(int ms)
	{
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Decides whether the frame about to run is drawn: fast-forward draws one frame in every
	 * speed-multiple, the frame-skip preference drops that many frames between drawn ones, and a
	 * frame that would end after its slot (start time plus the last engine time) is not drawn (at
	 * most MAX_LATE_SKIP such frames in a row).
	 */
	public synchronized void notifyStartFrame()
	{
		long now = System.nanoTime();
		if (mBaseTime == 0) {
			mBaseTime = now;
			mFrameCount = 0;
		}

		int every = (mFrameSkip + 1) * Math.max(1, (int) mSpeed);
		boolean draw = (mTotalFrames % every) == 0;

		// 前フレームのエンジン時間がかかると次の予定時刻に間に合わない場合は遅れとみなす
		long interval = getFrameInterval();
		long due = mBaseTime + mFrameCount * interval;
		boolean late = now + mEmulationTime - due > interval;
		if (draw && late && mLateSkipCount < MAX_LATE_SKIP) {
			draw = false;
			mLateSkipCount++;
		} else if (draw) {
			mLateSkipCount = 0;
		}
		mDrawFrame = draw;
	}

	/**
	 * Waits until the next frame is due. A negative result (engine error) does not wait.
	 */
	public void notifyEndFrame(int result)
	{
		long wait;
		synchronized (this) {
			mTotalFrames++;
			if (result < 0) {
				return;
			}
			mFrameCount++;
			long interval = getFrameInterval();
			long now = System.nanoTime();
			long due = mBaseTime + mFrameCount * interval;
			wait = due - now;
			if (-wait > interval * MAX_LATE_FRAMES) {
				// 遅れすぎたら追いつこうとせず予定を今から組み直す
				mBaseTime = now;
				mFrameCount = 0;
				wait = 0;
			}
		}
		if (wait > 0) {
			try {
				Thread.sleep(wait / 1000000, (int) (wait % 1000000));
			} catch (InterruptedException e) {
			}
		}
	}

	public synchronized boolean shouldDrawFrame()
	{
		return mDrawFrame;
	}

	/**
	 * Sound is written only up to normal speed: at fast-forward the sound of every frame would
	 * not fit in real time.
	 */
	public synchronized boolean shouldWriteAudio()
	{
		return mAudio != null && mSpeed <= 1.0f;
	}

	public synchronized void setEmulationTime(long time)
	{
		mEmulationTime = time;
	}

	public static void setDefaultPreferences(Context context)
	{
		PreferencesMan.setDefInt(context, PREF_FRAME_SKIP, DEF_FRAME_SKIP);
	}
}
