/*
 * Plays the engine's 16-bit PCM through a streaming AudioTrack. init reads the sound setting and
 * the engine's rate, channel count and frame length, then creates the track and two frame-sized
 * buffers that callers fetch through the getters. After each frame, write sends the part of the
 * byte buffer that the engine reports as written. mPaused is volatile and shared by pause, resume,
 * reset and isAvailable; uninit releases the track and buffers.
 */
package com.dormevex.emulation;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.utils.PreferencesMan;

import java.nio.ByteBuffer;

/**
 * 音声出力
 * エンジンが1フレームごとに書いた16bit PCMをAudioTrackへ流します
 */
public class EmuAudio
{
	public static final int PREF_ENABLE_SOUND = R.string.pref_key_audio_enable_sound;
	public static final boolean DEF_ENABLE_SOUND = true;

	private AudioTrack mAudioTrack = null;
	private byte[] mBuffer = null; // エンジンが1フレーム分の音声を書くバッファ
	private ByteBuffer mNativeBuffer = null;
	private volatile boolean mPaused = false;

	public EmuAudio(Context context)
	{
	}

	/**
	 * With sound off in the settings, no track is made and the engine is told not to make sound.
	 */
	public void init(Context context)
	{
		// Releases any earlier track, so calling init again does not leave an old one playing.
		uninit();

		boolean enabled = PreferencesMan.getBoolean(context, PREF_ENABLE_SOUND, DEF_ENABLE_SOUND);
		EmuEngine.setSoundEnabled(enabled);
		if (!enabled) {
			return;
		}

		int rate = EmuEngine.getSoundSampleRate();
		// A channel count of 1 gives mono; any other count is treated as stereo.
		int channels = EmuEngine.getSoundChannels() == 1
				? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
		int frameLen = EmuEngine.getSoundBufferLength();
		// A zero or negative rate or length leaves no track, so isAvailable is false and write
		// does nothing.
		if (rate <= 0 || frameLen <= 0) {
			return;
		}
		int minLen = AudioTrack.getMinBufferSize(rate, channels, AudioFormat.ENCODING_PCM_16BIT);
		try {
			// Buffer is at least the platform minimum and at least four frames: frameLen 2940
			// gives 11760 bytes unless minLen is larger.
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channels,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(minLen, frameLen * 4),
					AudioTrack.MODE_STREAM);
			// A track that failed to initialize is released and dropped, so later calls see null.
			if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
				mAudioTrack.release();
				mAudioTrack = null;
				return;
			}
		} catch (Exception e) {
			mAudioTrack = null;
			return;
		}
		mBuffer = new byte[frameLen];
		mNativeBuffer = ByteBuffer.allocateDirect(frameLen);
		mPaused = false;
		mAudioTrack.play();
	}

	public void uninit()
	{
		if (mAudioTrack != null) {
			try {
				// stop throws IllegalStateException on an uninitialized track; that is ignored so
				// release still runs.
				mAudioTrack.stop();
			} catch (Exception e) {
			}
			mAudioTrack.release();
			mAudioTrack = null;
		}
		mBuffer = null;
		mNativeBuffer = null;
	}

	public boolean isAvailable()
	{
		return mAudioTrack != null && !mPaused;
	}

	public void pause()
	{
		mPaused = true;
		if (mAudioTrack != null) {
			mAudioTrack.pause();
		}
	}

	public void resume()
	{
		mPaused = false;
		if (mAudioTrack != null) {
			mAudioTrack.play();
		}
	}

	/**
	 * Drops the sound still queued in the track.
	 */
	public void reset()
	{
		if (mAudioTrack != null) {
			mAudioTrack.pause();
			mAudioTrack.flush();
			// Playback restarts only when not paused, so a reset during a pause stays silent.
			if (!mPaused) {
				mAudioTrack.play();
			}
		}
	}

	public byte[] getBuffer()
	{
		return mBuffer;
	}

	public ByteBuffer getNativeBuffer()
	{
		return mNativeBuffer;
	}

	public int getBufferLen()
	{
		return mBuffer != null ? mBuffer.length : 0;
	}

	/**
	 * Writes what the engine put in the buffer during the last frame.
	 */
	public void write()
	{
		// Copied to locals so the null check and the write use the same objects even if uninit
		// clears the fields in between.
		AudioTrack track = mAudioTrack;
		byte[] buffer = mBuffer;
		if (track == null || buffer == null) {
			return;
		}
		// Clamped to the buffer: a reported 4000 bytes with a 2940-byte buffer writes 2940.
		int len = Math.min(EmuEngine.getSoundLastWrittenSize(), buffer.length);
		if (len > 0) {
			track.write(buffer, 0, len);
		}
	}

	public static void setDefaultPreferences(Context context)
	{
		PreferencesMan.setDefBoolean(context, PREF_ENABLE_SOUND, DEF_ENABLE_SOUND);
	}
}
