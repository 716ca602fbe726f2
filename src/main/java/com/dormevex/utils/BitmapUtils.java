/*
 * Static helpers that decode bitmaps from files and derive new ones. They give rounded corners,
 * centred square crops, a solid default fill and a circular marker. Each derived bitmap is a new
 * object; the caller decides whether to recycle the input.
 */
package com.dormevex.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;

import java.io.InputStream;

public class BitmapUtils {
    public static Bitmap loadBitmap(Context context, FileEx file, BitmapFactory.Options options) {
		// Null options fall back to the same no-scaling RGB_565 settings that BitmapCache uses.
		if( options == null ) {
			options = new BitmapFactory.Options();
	    	options.inScaled = false;
	    	options.inPreferredConfig = Bitmap.Config.RGB_565;
		}
		Bitmap bitmap = null;
		InputStream isR = null;
		try{
	    	isR = file.openInputStream();
	    	// Any failure while opening or decoding is swallowed and yields null. The stream is
	    	// closed in either case.
	    	bitmap = BitmapFactory.decodeStream(isR, null, options);
		} catch (Exception e) {
		} finally {
			try {
				if (isR != null) isR.close();
			} catch (Exception e) {
			}
		}

		return bitmap;
	}

    public static Bitmap getCroppedBitmap(Bitmap bitmap) {
	    int w = bitmap.getWidth();
	    int h = bitmap.getHeight();
	    Rect src = new Rect(0,0,w,h); 
	    RectF rect = new RectF(0,0,w,h);

        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Integer division comes first: h=100 gives radius 5, and any h below 20 gives 0, which
        // means square corners.
        float round = h/20;//Make the rounding of the rectangle's corner.
        canvas.drawRoundRect(rect, round, round, paint);
        // SRC_IN keeps source pixels only where the rounded rectangle was drawn, so the corners
        // become transparent in the ARGB_8888 output.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, src, src, paint);
        return output;
    }
    
    public static Bitmap getSquareBitmap(Bitmap bitmap) {
	    int w = bitmap.getWidth();
	    int h = bitmap.getHeight();
	    Rect src = null;
	    Rect dst = null;

	    Bitmap output;
	    // Keeps the centre along the longer side. For 200x100, output is 100x100 and src spans x
	    // 50 to 150. Equal sides take the else branch and copy the whole image.
	    if( w > h ) {
		    output = Bitmap.createBitmap(h, h, Bitmap.Config.ARGB_8888);
		    src = new Rect(w/2-h/2, 0, w/2+h/2, h); 
		    dst = new Rect(0, 0, h, h); 
	    } else {
		    output = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
		    src = new Rect(0, h/2-w/2, w, h/2+w/2); 
		    dst = new Rect(0, 0, w, w); 
	    }
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawBitmap(bitmap, src, dst, paint);
        return output;
    }

    public static Bitmap createBlankBitmap(int xSize, int ySize) {
		return Bitmap.createBitmap(xSize, ySize, Bitmap.Config.RGB_565);
	}
    
    /**
     * Opaque dark blue fill at the size the engine reports for EMU_BITMAP_TYPE_DEF. Any exception returns null.
     */
    public static Bitmap createDefaultBitmap(Resources resources, int type) {
		try {
		    Bitmap bitmap = Bitmap.createBitmap(EmuEngine.getBitmapWidth(EmuEngine.EMU_BITMAP_TYPE_DEF),
		    		EmuEngine.getBitmapHeight(EmuEngine.EMU_BITMAP_TYPE_DEF), Bitmap.Config.RGB_565);
		    Canvas canvas = new Canvas(bitmap);
		    // The fill is fully opaque, so the RGB_565 config loses nothing.
		    canvas.drawARGB(0xff, 0, 0, 0x22);//BLUE
		    return bitmap;
		} catch( Exception e ) {
		}
    	return null;
	}
    
    public static Bitmap createDefaultSquareBitmap(Resources resources, int type) {
    	// Crops the default fill to its centred square and recycles the full-size original.
    	Bitmap bitmap1 = createDefaultBitmap(resources, type);
 		Bitmap bitmap2 = getSquareBitmap(bitmap1);
        bitmap1.recycle();
    	return bitmap2;
    }

	public static Bitmap createCircleBitmap( int clr, float density ) {
		// The size scales with density: at density 2 the bitmap is 64x64.
		int xSize = (int) (density * 32);
		int ySize = (int) (density * 32);

		Bitmap bitmap = Bitmap.createBitmap(//圆形大小为32
				xSize,
				ySize,
				Bitmap.Config.ARGB_4444);

		Paint paint = new Paint();
		paint.setStrokeWidth(0.0f);
		paint.setAntiAlias(true);

		Canvas c = new Canvas(bitmap);

		paint.setColor(Color.BLACK);
		// The black disc fills the bitmap; ARGB_4444 keeps the area outside it transparent.
		c.drawCircle((float) (xSize / 2), (float) (ySize / 2), (float) (xSize / 2), paint);

		paint.setColor(clr);
		// The coloured disc is drawn over it with a radius smaller by 3·density. At density 2 that
		// is 32-6=26, leaving a 6 px black ring.
		c.drawCircle((float) (xSize / 2), (float) (ySize / 2), (float) (xSize / 2 - (int) (density * 3)), paint);

		return bitmap;
    }
}
