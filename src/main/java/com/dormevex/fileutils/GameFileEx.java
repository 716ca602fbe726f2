/*
 * Presents entries of a per-package content provider whose authority is the package name plus
 * ".gameprovider" as read-only FileEx objects. URIs are built from the provider root, then a type
 * segment, then an encoded child name. Name, type, size and date come from DocumentsContract
 * column queries on that URI. listFiles queries the "children" sub-path and gives each child the
 * size and last-modified values from that query, so later length and lastModified calls skip the
 * query when those values are non-zero. Every write, create, delete and rename call reports
 * failure.
 */
package com.dormevex.fileutils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract.Document;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

class GameFileEx extends FileEx {
    Uri mUri;

    private final static String URI_FORMAT = "content://%1$s.gameprovider/";



    protected GameFileEx(Context context, Uri uri) {
        super(context);
        mUri = uri;
    }

    protected GameFileEx(Context context, String packageName) {
        super(context);
        mUri = Uri.parse(getProvider(packageName));
    }


    protected GameFileEx(@NonNull Context context, Uri uri, long size, long lastModified) {
        super(context);
        mUri = uri;
        mSize = size;
        mLastModified = lastModified;
    }

    protected GameFileEx(Context context, String packageName, String typeName, String child) {
        super(context);
        if (child == null) {
            // Without a child the URI points at the type itself, such as the provider root
            // followed by "saves".
            mUri = Uri.parse(getProvider(packageName) + typeName);
        } else {
            // child is encoded so that any '/' in it stays within one path segment; typeName is
            // inserted as given.
            mUri = Uri.parse(getProvider(packageName) + typeName + "/" + Uri.encode(child));
        }
    }

    @Override
    public boolean createFile() {
        return false;
    }

    @Override
    public boolean createDirectory() {
        return false;
    }

    @Override
    public String getName() {
        String fullName = getPath();
        if (fullName == null) {
            return null;
        }
        return getNameFromPath(fullName);
    }

    @Override
    public String getPath() {
        List<String> names = mUri.getPathSegments();
        if (names.size() <= 0) return null;
        // With one segment the path is that segment; otherwise the second segment, the child, is
        // returned and any deeper segments are ignored. For ".../saves/slot1" this gives "slot1".
        return names.get((names.size() == 1) ? 0 :1);
    }

    @Override
    public String getRawPath() {
        return mUri.toString();
    }

    @Override
    public boolean exists() {
        // Existence, and readability in canRead, both rest on the provider returning a MIME type
        // for the URI.
        return getRawType() != null;
    }

    @Override
    public boolean isDirectory() {
        return Document.MIME_TYPE_DIR.equals(getRawType());
    }

    long mSize;
    long mLastModified;

    @Override
    public long lastModified() {
        // use the value cached by listFiles() if set
        if (mLastModified != 0) {
            return mLastModified;
        }
        // Also reached when the cached value is a genuine 0, which then triggers a fresh query
        // with 0 as its default.
        return DocumentUtils.queryForLong(mContext, mUri, Document.COLUMN_LAST_MODIFIED, 0);
    }

    @Override
    public long length() {
        // use the value cached by listFiles() if set
        if (mSize != 0) {
            return mSize;
        }
        return DocumentUtils.queryForLong(mContext, mUri, Document.COLUMN_SIZE, 0);
    }

    @Override
    public boolean delete() {
        return false;
    }

    @Override
    public FileEx[] listFiles() {
        ContentResolver resolver = mContext.getContentResolver();

        ArrayList<FileEx> result = new ArrayList<>();
        // Children are listed by appending "children" to this URI, as in ".../saves/children".
        Uri uri = mUri.buildUpon().appendPath("children").build();

        Cursor c = null;
        try {
            c = resolver.query(uri, new String[]{
                    Document.COLUMN_DOCUMENT_ID, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED
            }, null, null, null);

            while (c.moveToNext()) {
                String child = c.getString(c.getColumnIndex(Document.COLUMN_DOCUMENT_ID));
                // appendPath encodes the child id as one segment, matching the layout the
                // four-argument constructor builds.
                Uri childUri = mUri.buildUpon().appendPath(child).build();
                long size = c.getLong(c.getColumnIndex(Document.COLUMN_SIZE));
                long lastMod = c.getLong(c.getColumnIndex(Document.COLUMN_LAST_MODIFIED));
                result.add(new GameFileEx(mContext, childUri, size, lastMod));
            }
        }catch (Exception e) {
            // Any failure returns null rather than an empty array; the finally block still closes
            // the cursor.
            return null;
        }
        finally {
            DocumentUtils.closeQuietly(c);
        }
        return result.toArray(new FileEx[result.size()]);
    }


    @Override
    public boolean renameTo(@NonNull String newName) {
         return false;
    }

    @Override
    public boolean canRead() {
        return getRawType() != null;
    }

    @Override
    public boolean canWrite() {
        return false;
    }

    @Override
    public Uri getUri() {
        return mUri;
    }

    @Override
    public boolean isSystem() {
        return false;
    }

    @Override
    public Uri getParentUri() {
        return null;
    }

    private static String getProvider(String packageName) {
        return String.format(URI_FORMAT, packageName);
    }

    private String getRawType() {
        return  DocumentUtils.queryForString(mContext, mUri, Document.COLUMN_MIME_TYPE);
    }

}
