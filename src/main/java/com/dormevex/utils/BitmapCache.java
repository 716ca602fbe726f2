/*
 * Keeps decoded thumbnail bitmaps in an LruCache keyed by file path and reshapes each one at load
 * time to the current type: unchanged, rounded corners or centre-square. Bitmaps leaving the cache
 * are recycled, so a bitmap handed out earlier becomes unusable once its entry is evicted, removed
 * or replaced. The nested task runs getBitmap on a background thread and sets the result on an
 * ImageView.
 */
package com.dormevex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import com.dormevex.fileutils.FileEx;

public class BitmapCache extends LruCache<String, Bitmap> {
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_ROUND = 1;
	public static final int TYPE_SQUARE = 2;

	int			mBitmapType = TYPE_NORMAL;
	Bitmap      mBlankBitmap;
    Context 	mContext;
    BitmapFactory.Options mOptions = new BitmapFactory.Options(); 

    public BitmapCache(Context context) {
    	// sizeOf is not overridden, so each entry counts as 1 and the cache holds up to 256
    	// bitmaps whatever their byte size.
    	super(256);

    	mContext = context;
    	mOptions.inScaled = false;
    	// RGB_565 uses half the memory of ARGB_8888 but drops alpha; inScaled=false stops density
    	// scaling at decode time.
    	mOptions.inPreferredConfig = Bitmap.Config.RGB_565;

		mBlankBitmap = BitmapUtils.createBlankBitmap(1, 1);
    }

	public void setType( int type ) {
		mBitmapType = type;
		// Entries already cached were shaped for the old type, so they are all evicted and
		// recycled.
		clear();
	}
	
    public Bitmap getBlankBitmap() {
    	return mBlankBitmap;
    }


	@Override
	protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
		// Also runs on explicit remove and evictAll, so each of those frees the bitmap's pixels.
		if( !oldValue.isRecycled() ) {
			oldValue.recycle();
		}
	}

    public boolean isCached(String fileFullPath) {
        return (get(fileFullPath) != null ) ? true : false;
    }

    public Bitmap getCachedBitmap(FileEx file) {
		if (file == null) return null;

		String keyName = getKeyName(file);
		return get(keyName);
	}
    public Bitmap getBitmap(FileEx file) {
    	if (file == null) return null;

     	String keyName = getKeyName(file);
    	Bitmap bitmap = get(keyName);
 	    if( bitmap != null) {
	    	return bitmap;
	    } else {
	    	if( ! file.exists()) {	// if the file doesn't exist, return null
	    		return null;
	    	}
    		// Decoding happens on the calling thread; a missing or undecodable file returns null
    		// and nothing is cached.
    		Bitmap newBmp = BitmapUtils.loadBitmap(mContext, file, mOptions);
    		if (newBmp == null) {
    			return null;
    		}

    		switch (mBitmapType) {
			case TYPE_NORMAL:
				bitmap = newBmp;
				break;
			case TYPE_ROUND:
				bitmap = BitmapUtils.getCroppedBitmap(newBmp);
				// The rounded and square variants are new bitmaps, so the decoded source is
				// recycled at once.
				newBmp.recycle();
				break;
			case TYPE_SQUARE:
				bitmap = BitmapUtils.getSquareBitmap(newBmp);
				newBmp.recycle();
				break;
			}

	    	put(keyName, bitmap);
	    	return bitmap;
	    }
    }

    public void clear() {
		evictAll();
	}

    public void update(FileEx file) {
    	// Remove any
    	remove(file);
    	// Add cache
    	getBitmap(file);
    }

    public void remove(FileEx file) {
    	String keyName = getKeyName(file);
    	remove(keyName);
    }

    private String getKeyName(FileEx file) {
    	return file.getPath();
    }

    public static class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap>{
		private FileEx mFile;

		private ImageView mImageView;
	    private BitmapCache mBitmapCache;

	    public BitmapLoadTask(FileEx file, ImageView imageView, BitmapCache bitmapcache) {
	    	mFile = file;
	    	mImageView = imageView;
	    	mBitmapCache = bitmapcache;
	    }

		@Override
		protected Bitmap doInBackground(Void... params)
		{
			return mBitmapCache.getBitmap(mFile);
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// A failed load leaves the view showing whatever it had before.
			if( result != null) {
				mImageView.setImageBitmap(result);
			}
		}
    }

}
