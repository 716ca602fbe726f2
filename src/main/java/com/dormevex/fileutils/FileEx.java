/*
 * Defines a file abstraction over plain paths, external-storage document trees, other content URIs
 * and a per-package game provider, and picks the concrete type from the scheme and authority of a
 * path or URI string. Shared behaviour sits here and relies only on the abstract methods: copying,
 * opening streams and descriptors through the ContentResolver, splitting names and extensions, and
 * ordering and equality by URI. Opening for writing calls createFile first, and the resolver then
 * opens the URI. The static listFiles adds a synthetic root and volume listing used by plain-path
 * directories.
 */
package com.dormevex.fileutils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.FileUtils;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class FileEx implements Comparable<FileEx> {
    private static final String EXTERNAL_STORAGE_PROVIDER_AUTHORITY = "com.android.externalstorage.documents";
    /**
     * Context whose ContentResolver the subclasses use for queries and streams.
     */
    protected Context mContext;

    private static final String SCHEME_FILE = "file://";
    private static final String SCHEME_CONTENT = "content://";

    private static boolean isDocumentProviderUri(@NonNull Uri uri) {
        return uri.getAuthority().equals(EXTERNAL_STORAGE_PROVIDER_AUTHORITY);
    }

    public static FileEx fromPath(Context context, String uriStr) {
        if (uriStr.startsWith(SCHEME_FILE)) { 
            return new RawFileEx(context, Uri.decode(uriStr.substring(SCHEME_FILE.length())));
        } else if (uriStr.startsWith(SCHEME_CONTENT)) {
            Uri uri = Uri.parse(uriStr);
            if (isDocumentProviderUri(uri)) { 
                return new DocFileEx(context, uriStr);
            } else {
                return new ContentFileEx(context, uri);
            }
        } else {
            return new RawFileEx(context, uriStr);
        }
    }

    public static FileEx fromUri(Context context, Uri uri) {

        return fromPath(context, uri.toString());
    }

    public static FileEx fromUriWithChildPath(Context context, Uri parentUri, @NonNull String childPath) {
        // Ensures exactly one leading '/', so "a.sav" and "/a.sav" both append as "/a.sav",
        // because fromUriWithAppendPath joins the suffix without a separator.
        if (!childPath.startsWith("/")) {
            childPath = "/" + childPath;
        }
        return fromUriWithAppendPath(context, parentUri, childPath);

    }


    public static FileEx fromUriWithAppendPath(Context context, Uri parentUri, @NonNull String suffix) {
        String uri = parentUri.toString();
        if (uri.startsWith(SCHEME_FILE)) {
           return new RawFileEx(context, Uri.decode(uri.substring(SCHEME_FILE.length()))+ suffix);
        } else if (uri.startsWith(SCHEME_CONTENT)) {
            if (isDocumentProviderUri(parentUri)) {
                return new DocFileEx(context, parentUri, suffix);
            } else {
                // For a content URI outside the documents provider the suffix is not used, and the
                // parent URI itself is wrapped.
                return new ContentFileEx(context, parentUri);
            }
        } else {
           // For other schemes only the URI's path is kept, with the suffix appended directly.
           return new RawFileEx(context, parentUri.getPath() + suffix);
        }

    }

    // Game Provider
    public static FileEx fromGameProvider(Context context, String packageName) {
        return new GameFileEx(context, packageName);
    }

    public static FileEx fromGameProviderPath(Context context, String packageName, String typeName, String child) {
        return new GameFileEx(context, packageName, typeName, child);
    }


    // Static methods

    /**
     * Copy file
     *
     * @param src  source file
     * @param dest dest file ( created implicitly )
     * @return true if success
     */
    public static boolean copyFile(FileEx src, FileEx dest) {

        InputStream in = null;
        OutputStream out = null;
        // Set only after the whole stream is copied; any exception, including a failure to open
        // either side, leaves it false.
        boolean result = false;
        try {
            in = src.openInputStream();
            out = dest.openOutputStream();
            // On Q and later FileUtils.copy does the copy; like the loop below, an empty source
            // gives an empty dest and counts as success.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                FileUtils.copy(in, out);
                result = true;
            } else {
                byte[] buf = new byte[32768];
                int len;
                while (-1 != (len = in.read(buf))) {
                    out.write(buf, 0, len);
                }
                result = true;
            }
        } catch (Exception e) {
            // copy error
        } finally {
            // Output is closed first, and errors from either close are ignored, so they never
            // change result.
            try {
                if (out != null) out.close();
            } catch (IOException e) {
            }
            try {
                if (in != null) in.close();
            } catch (IOException e) {
            }
        }
        if (!result) {
            // On failure the possibly partial destination is deleted, and the outcome of that
            // delete is ignored.
            dest.delete();
        }
        return result;
    }

    /**********************
     * Abstract methods
     **********************/
    public abstract boolean createFile();
    public abstract boolean createDirectory();

    public abstract boolean canRead();

    public abstract boolean canWrite();

    public abstract Uri getUri();

    public abstract String getName();

    public abstract String getPath();

    public abstract String getRawPath();

    public abstract boolean exists();

    public abstract boolean isDirectory();

    public abstract boolean isSystem();

    public abstract long lastModified();

    public abstract long length();

    public abstract Uri getParentUri();

    public abstract boolean delete();

    public abstract FileEx[] listFiles();

    public abstract boolean renameTo(@NonNull String newName);


    // Constructor
    protected FileEx(Context context) {
        mContext = context;
    }

    @Override
    public int compareTo(FileEx other) {
        // Orders by the full URI string, so the order is lexicographic over scheme, authority and
        // path rather than by name.
        return getUri().toString().compareTo(other.getUri().toString());
    }

    // Equal when the URIs are, as compareTo orders them (GameProvider and the rename rely on it).
    @Override
    public boolean equals(Object o) {
        return (o instanceof FileEx) && compareTo((FileEx) o) == 0;
    }

    @Override
    public int hashCode() {
        // Hashes the same string that compareTo compares, which keeps hashCode consistent with
        // equals.
        return getUri().toString().hashCode();
    }

    @NonNull
    public InputStream openInputStream() throws FileNotFoundException {
        return mContext.getContentResolver().openInputStream(getUri());
    }

    @NonNull
    public OutputStream openOutputStream() throws FileNotFoundException {
        // The result of createFile is ignored, since it is false for an existing file; mode "wt"
        // then truncates that file before writing.
        createFile();
        return mContext.getContentResolver().openOutputStream(getUri(), "wt");
    }

    public ParcelFileDescriptor openFileDescriptor(String mod)  throws FileNotFoundException {
        // Only "w" and "wt" create the file first; other modes such as "r" or "rw" open the URI
        // without creating it.
        if (mod.equals("w") || mod.equals("wt")) {
            createFile();
        }
        return mContext.getContentResolver().openFileDescriptor(getUri(), mod);
    }


    public String getDisplayName() {
        String name = getName();
        int lastPos = name.lastIndexOf(".");

        // The extension is cut as getExt finds it. "game.sav" and "a.sav" give "game" and "a",
        // but ".sav" stays whole.
        if (lastPos > 0) {
            return name.substring(0, lastPos);
        } else {
            return name;
        }
    }

    public String getExt() {
        String name = getName();
        int lastPos = name.lastIndexOf(".");
        if (lastPos > 0) {
            return name.substring(lastPos);
        } else {
            return "";
        }
    }

    public String getParentDir() {
        String path = getPath();
        // Cuts the name's length off the end of the path, so "primary:Games/a.sav" with name
        // "a.sav" gives "primary:Games/", keeping the trailing '/'.
        return path.substring(0, path.length() - getName().length());
    }

    // return null if the path has no '/'
    @Nullable
    protected static String getParentPath(@NonNull String docId) {
        // For example, "primary:Games/a.sav" gives "primary:Games", while "/a" gives an empty
        // string.
        int last = docId.lastIndexOf('/');
        if (last == -1) {
            return null;
        }
        return docId.substring(0, last);
    }
    protected static String getNameFromPath(@NonNull String path) {
        // Returns the text after the last '/', or the whole string when there is none, because
        // lastIndexOf gives -1 and the substring then starts at 0.
        return path.substring(path.lastIndexOf('/') + 1, path.length());
    }
    // Tree document id of the file's uri, or null if it has none

    @Nullable
    public static String getTreeDocumentId(FileEx fileEx) {
        String id = null;
        try {
            // getTreeDocumentId throws for URIs that are not tree URIs, such as file URIs; the
            // exception is caught and null is returned.
            id = DocumentsContract.getTreeDocumentId(fileEx.getUri());
        } catch (Exception e) {

        }
        return id;
    }

    public static File[] listFiles(Context context, File file) {
        // A path with no parent, such as "/", gets a synthetic listing of "/sdcard" and "/storage"
        // instead of its real contents.
        if (file.getParent() == null) {
            return new File[]{
                    new File("/sdcard"), new File("/storage")
            };
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From Android R on, "/storage" lists the directories of non-primary volumes from
            // StorageManager instead of its own entries.
            if ("/storage".equals(file.getPath())) {
                return FileEx.getExternalRootDirs(context);
            }
        }
        return file.listFiles();
    }

    private static File[] getExternalRootDirs(Context context) {
        File[] dirs = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

            List<File> fileList = new ArrayList<File>();
            List<StorageVolume> volumeList = sm.getStorageVolumes();
            for ( int i=0; i<volumeList.size(); i++) {
                StorageVolume storageVolume = volumeList.get(i);
                // The primary volume is skipped because the root listing already offers "/sdcard";
                // volumes whose getDirectory is null are left out as well.
                if (storageVolume.isPrimary()) {
                    // do nothing
                }else {
                    File f = storageVolume.getDirectory();
                    if (f != null) {
                        fileList.add(f);
                    }
                }
            }
            dirs = new File[fileList.size()];
            fileList.toArray(dirs);
        }
        // Stays null below Android R; listFiles only calls this on R and later.
        return dirs;
    }



}
