package com.dormevex.emulation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dormevex.activity.GameActivity;
import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.layout.EmuLayout;
import com.dormevex.utils.PreferencesMan;

import java.nio.ByteBuffer;

/**
 * ゲーム画面
 * エンジンが書いたテクスチャ(RGB565)をBitmapへ移してレイアウトの画面枠(項目9)に描き、
 * その上に画面上のパッド(EmuVirtualPad)を描きます。タッチはパッドへ渡します
 */
public class EmuView extends View
{
	public static final int PREF_FILTER = R.string.pref_key_video_filter;
	public static final boolean DEF_FILTER = true; // 拡大時に補間する

	private Handler mHandler = null;
	private EmuLayout mLayout = null;
	private EmuVirtualPad mVirtualPad = null;

	private final Object mBitmapLock = new Object(); // mBitmapをエミュレーションスレッドと共有
	private ByteBuffer mTexBuf = null;
	private Bitmap mBitmap = null;
	private final Paint mPaint = new Paint();
	private final Paint mPaintText = new Paint();
	private final Rect mDstRect = new Rect();
	private float mSpeed = 1.0f;

	public EmuView(Context context)
	{
		super(context);
	}

	public EmuView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setInitialParams(Context context, FrameLayout frame, Handler handler, EmuLayout layout)
	{
		mHandler = handler;
		mLayout = layout;
		mVirtualPad = new EmuVirtualPad(context, handler, layout);
		mPaintText.setColor(Color.WHITE);
		mPaintText.setAntiAlias(true);
		mPaintText.setTextSize(16 * context.getResources().getDisplayMetrics().density);
		mPaintText.setShadowLayer(2, 1, 1, Color.BLACK);
	}

	/**
	 * Makes the texture the engine draws into (large enough for the biggest picture of the
	 * engine) and the picture of the open ROM's size; a picture of that size is kept.
	 */
	public void init(Context context)
	{
		mPaint.setFilterBitmap(PreferencesMan.getBoolean(context, PREF_FILTER, DEF_FILTER));

		int w = EmuEngine.getBitmapWidth(EmuEngine.EMU_BITMAP_TYPE_CUR);
		int h = EmuEngine.getBitmapHeight(EmuEngine.EMU_BITMAP_TYPE_CUR);
		int size = Math.max(w * h,
				EmuEngine.getBitmapWidth(EmuEngine.EMU_BITMAP_TYPE_MAX)
				* EmuEngine.getBitmapHeight(EmuEngine.EMU_BITMAP_TYPE_MAX)) * 2;
		synchronized (mBitmapLock) {
			if (mTexBuf == null || mTexBuf.capacity() < size) {
				mTexBuf = ByteBuffer.allocateDirect(size);
			}
			if (mBitmap == null || mBitmap.getWidth() != w || mBitmap.getHeight() != h) {
				mBitmap = (w > 0 && h > 0) ? Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565) : null;
			}
		}
		mVirtualPad.init(context);
	}

	/**
	 * The last picture stays: a state saved while stopped (StateListActivity's result arrives
	 * before onResume) takes it as its thumbnail.
	 */
	public void uninit()
	{
		if (mVirtualPad != null) {
			mVirtualPad.uninit();
		}
	}

	/**
	 * The layout's rects changed (EmuLayout.updateLayout ran before).
	 */
	public void updateLayout()
	{
		mVirtualPad.updateLayout();
		invalidate();
	}

	/**
	 * Releases every touch and latched button of the pad.
	 */
	public void reset()
	{
		if (mVirtualPad != null) {
			mVirtualPad.reset();
		}
	}

	public void onPause()
	{
		reset();
	}

	public void onResume()
	{
		invalidate();
	}

	/**
	 * Redraws from the UI thread (the emulation thread is not drawing).
	 */
	public void requestRender()
	{
		invalidate();
	}

	/**
	 * Called by the emulation thread after a frame that drew: moves the texture into the picture
	 * and asks for a redraw. When the engine's picture size changed (SGB border), the picture is
	 * made again at the new size.
	 */
	public void requestDrawFrame()
	{
		int w = EmuEngine.getBitmapWidth(EmuEngine.EMU_BITMAP_TYPE_CUR);
		int h = EmuEngine.getBitmapHeight(EmuEngine.EMU_BITMAP_TYPE_CUR);
		synchronized (mBitmapLock) {
			if (mTexBuf == null || w <= 0 || h <= 0 || w * h * 2 > mTexBuf.capacity()) {
				return;
			}
			if (mBitmap == null || mBitmap.getWidth() != w || mBitmap.getHeight() != h) {
				mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			}
			EmuEngine.convertTexBufToBitmap(mTexBuf, mBitmap);
		}
		postInvalidate();
	}

	public ByteBuffer getTexBuf()
	{
		return mTexBuf;
	}

	/**
	 * A copy of the picture as shown last (for screenshots and state thumbnails), or null.
	 */
	public Bitmap createScreenBitmap()
	{
		synchronized (mBitmapLock) {
			if (mBitmap == null) {
				return null;
			}
			return mBitmap.copy(Bitmap.Config.RGB_565, false);
		}
	}

	/**
	 * Pad bits of the on-screen pad (read once per frame by the emulation thread).
	 */
	public int getKeyState()
	{
		return mVirtualPad.getKeyState();
	}

	public Rect getMenuButton()
	{
		return mVirtualPad.getMenuButton();
	}

	public void setVPadEnabled(boolean enabled)
	{
		mVirtualPad.setEnabled(enabled);
		invalidate();
	}

	public void setEnableToggleLR(boolean enable)
	{
		mVirtualPad.setEnableToggleLR(enable);
	}

	public void setPad2Enabled(boolean enable)
	{
		mVirtualPad.setPad2Enabled(enable);
	}

	public void setTurbo(int state)
	{
		mVirtualPad.setTurbo(state);
	}

	/**
	 * Any speed but 1x is shown in the screen's corner.
	 */
	public void setSpeed(float speed)
	{
		mSpeed = speed;
		postInvalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if (mHandler != null) {
			mHandler.sendEmptyMessage(GameActivity.HANDLER_NEED_UPDATE_SIZE);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (mVirtualPad == null) {
			return super.onTouchEvent(event);
		}
		if (mVirtualPad.onTouchEvent(event)) {
			invalidate();
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(Color.BLACK);
		if (mLayout == null) {
			return;
		}

		Rect screen = mLayout.getItemRect(9);
		if (screen != null && !screen.isEmpty()) {
			synchronized (mBitmapLock) {
				if (mBitmap != null) {
					fitRect(screen, mBitmap.getWidth(), mBitmap.getHeight(), mDstRect);
					canvas.drawBitmap(mBitmap, null, mDstRect, mPaint);
				}
			}
			if (mSpeed != 1.0f) {
				String text = (mSpeed < 1.0f) ? ("x1/" + Math.round(1 / mSpeed)) : ("x" + Math.round(mSpeed));
				canvas.drawText(text, screen.left + mPaintText.getTextSize() / 2,
						screen.top + mPaintText.getTextSize() * 3 / 2, mPaintText);
			}
		}

		if (mVirtualPad != null) {
			mVirtualPad.draw(canvas);
		}
	}

	/**
	 * The largest rect of the picture's aspect inside the screen rect, centred in it.
	 */
	private static void fitRect(Rect screen, int w, int h, Rect out)
	{
		int sw = screen.width();
		int sh = screen.height();
		if ((long) sw * h > (long) sh * w) {
			int dw = (int) ((long) sh * w / h);
			out.set(screen.centerX() - dw / 2, screen.top, screen.centerX() - dw / 2 + dw, screen.bottom);
		} else {
			int dh = (int) ((long) sw * h / w);
			out.set(screen.left, screen.centerY() - dh / 2, screen.right, screen.centerY() - dh / 2 + dh);
		}
	}

	public static void setDefaultPreferences(Context context)
	{
		PreferencesMan.setDefBoolean(context, PREF_FILTER, DEF_FILTER);
	}
}
