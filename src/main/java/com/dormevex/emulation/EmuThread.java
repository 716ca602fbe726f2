package com.dormevex.emulation;

import com.dormevex.engine.EmuEngine;

/**
 * エミュレーションスレッド
 * 停止要求があるか、Callback.emulateFrame()がfalseを返すまでフレームを繰り返し実行します
 */
public class EmuThread implements Runnable
{
	public interface Callback
	{
		void onEmuThreadStart();
		void onEmuThreadExit();
		/**
		 * @return false stops the thread
		 */
		boolean emulateFrame();
	}

	private final Callback mCallback;
	private Thread mThread = null; // start()からstop()までの間だけ保持
	private volatile boolean mStopRequest = false;

	public EmuThread(Callback callback)
	{
		mCallback = callback;
	}

	/**
	 * A new thread is made on every start, so start() may follow stop() again.
	 */
	public synchronized void start()
	{
		if (mThread != null) {
			return;
		}
		mStopRequest = false;
		mThread = new Thread(this, "EmuThread");
		mThread.start();
	}

	/**
	 * Blocks until the thread has left its loop. A thread that already ended on its own (an engine
	 * error) is only forgotten.
	 */
	public void stop()
	{
		Thread thread;
		synchronized (this) {
			thread = mThread;
			if (thread == null) {
				return;
			}
			mStopRequest = true;
		}
		boolean interrupted = false;
		while (thread.isAlive()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		synchronized (this) {
			mThread = null;
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * True from start() until stop(), even when the loop ended on its own.
	 */
	public synchronized boolean isStarted()
	{
		return mThread != null;
	}

	/**
	 * True while the thread is running its loop.
	 */
	public synchronized boolean isAlive()
	{
		return mThread != null && mThread.isAlive();
	}

	@Override
	public void run()
	{
		mCallback.onEmuThreadStart();
		EmuEngine.setEmulationThread();
		while (!mStopRequest) {
			if (!mCallback.emulateFrame()) {
				break;
			}
		}
		mCallback.onEmuThreadExit();
	}
}
