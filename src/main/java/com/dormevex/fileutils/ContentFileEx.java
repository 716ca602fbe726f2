/*
 * Wraps one content URI that does not belong to the external-storage documents provider as a
 * read-only FileEx. Name, modification time and size come from MediaStore columns queried through
 * DocumentUtils. Every create, write, delete, rename and listing call reports failure or an empty
 * result.
 */
package com.dormevex.fileutils;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore.MediaColumns;

import androidx.annotation.NonNull;

class ContentFileEx extends FileEx {

    /**
     * The content URI exactly as passed in; getUri and getRawPath hand it back unchanged.
     */
    Uri mUri;

    protected ContentFileEx(Context context, Uri uri) {
        super(context);
        mUri = uri;
    }


    // Read-only single content; no directory or write operations
    @Override public boolean canRead() {
        return true;
    }

    @Override public boolean canWrite() {
        return false;
    }

    @Override public boolean createFile() {
        return false;
    }

    @Override public boolean createDirectory() {
        return false;
    }

    @Override public String getName() {
        return DocumentUtils.queryForString(mContext, mUri, MediaColumns.DISPLAY_NAME);
    }

    @Override public String getPath() {
        return mUri.getPath();
    }

    @Override public String getRawPath() {
        return mUri.toString();
    }


    /**
     * Existence rests on the display-name query: when DISPLAY_NAME yields null, the item counts as
     * missing.
     */
    @Override public boolean exists() {
        return getName() != null;
    }

    @Override public boolean isDirectory() {
        return false;
    }

    @Override public long lastModified() {
       // DATE_MODIFIED holds seconds; the other entries give milliseconds.
       return DocumentUtils.queryForLong(mContext, mUri, MediaColumns.DATE_MODIFIED, 0) * 1000;
    }

    @Override public long length() {
        return DocumentUtils.queryForLong(mContext, mUri, MediaColumns.SIZE, 0);
    }

    @Override public boolean delete() {
        return false;
    }


    /**
     * An empty array rather than null, so callers can iterate the result without a null check.
     */
    @Override public FileEx[] listFiles() {
        return new FileEx[]{};
    }

    @Override public boolean renameTo(@NonNull String name) {
        return false;
    }

    @Override public Uri getUri() {
        return mUri;
    }


    @Override public boolean isSystem() {
        return false;
    }

    @Override public Uri getParentUri() {
        return null;
    }
}
