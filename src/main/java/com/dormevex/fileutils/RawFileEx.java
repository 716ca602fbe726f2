/*
 * Wraps a local filesystem path as a FileEx backed by java.io.File. All file operations use the
 * canonical form of the path, while the path as given is kept for symbolic-link detection. Streams
 * are opened directly on the file instead of through the ContentResolver, and listing, renaming
 * and the isSystem checks work on path strings. Children are new instances built from the paths
 * returned by FileEx.listFiles, so the synthetic root and volume listings apply here too.
 */
package com.dormevex.fileutils;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class RawFileEx extends FileEx{

    RawFileEx(Context context, @NonNull String path) {
        super(context);
        // A link shows only on the path as given, since mFile follows it.
        mGivenFile = new File(path);
        try {
            // Canonicalization removes "." and ".." steps and resolves links; for example,
            // "/a/./b/../c" becomes "/a/c" when no links are involved. If it throws, the path is
            // used unchanged.
            mFile = new File(path).getCanonicalFile();
        } catch (IOException e) {
            mFile = new File(path);
        }
    }
    /**
     * The file that every operation acts on; renameTo replaces it with the new file.
     */
    File mFile;
    private final File mGivenFile;



    @Override
    public boolean createFile() {
        try {
            return mFile.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean createDirectory() {
        return mFile.mkdir();
    }

    @Override
    public String getName() {
        return mFile.getName();
    }

    @Override
    public String getPath() {
        return mFile.getPath();
    }

    @Override
    public String getRawPath() {
        // The same as getPath: the canonical path, not the string that was passed in.
        return mFile.getPath();
    }

    @Override
    public boolean exists() {
        return mFile.exists();
    }

    @Override
    public boolean isDirectory() {
        return mFile.isDirectory();
    }

    @Override
    public long lastModified() {
        return mFile.lastModified();
    }

    @Override
    public long length() {
        return mFile.length();
    }

    @Override
    public boolean delete() {
        return mFile.delete();
    }

    @Override
    public FileEx[] listFiles() {
        File[] children = FileEx.listFiles(mContext, mFile);
        if (children == null) {
            // Null when the directory cannot be listed, and it is passed on as is.
            return null;
        }
        FileEx[] result = new FileEx[children.length];
        for (int i = 0; i < children.length; i++ ) {
            result[i] = new RawFileEx(mContext, children[i].getPath());
        }
        return result;
    }

    @Override
    public boolean renameTo(@NonNull String name) {
        String parentPath = FileEx.getParentPath(mFile.getPath());
        // The new name stays in the same directory, so renaming "/sdcard/Games/a.sav" to "b.sav"
        // targets "/sdcard/Games/b.sav"; an existing target refuses the rename.
        String newPath = (parentPath == null) ? name : parentPath + "/" + name;
        File newFile = new File(newPath);
        if (newFile.exists()) {
            return false;
        }
        if (mFile.renameTo(newFile)) {
            mFile = newFile;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean canRead() {
        return mFile.canRead();
    }

    @Override
    public boolean canWrite() {
        return mFile.canWrite();
    }

    @Override
    public Uri getUri() {
        // A file URI of the canonical path, which fromPath turns back into a RawFileEx.
        return Uri.fromFile(mFile);
    }

    @Override
    public Uri getParentUri() {
        // The root has no parent: null, as the other entries give when they have none.
        File parent = mFile.getParentFile();
        return parent == null ? null : Uri.fromFile(parent);
    }

    @Override
    public boolean isSystem() {

        // Any one test is enough to make the entry a system entry. The system and exclusive checks
        // compare the canonical path exactly, the link check uses the path as given, and
        // dot-prefixed names count as hidden.
        if (isSystemDir(mFile)) return true;
        if (isExclusiveDir(mFile)) return true;
        if (isSymbolicLink(mGivenFile)) return true;
        if (isHidden(mFile)) return true;

        return false;
    }


    @Override
    public InputStream openInputStream() throws FileNotFoundException {
        return new FileInputStream(mFile);
    }

    @Override
    public OutputStream openOutputStream() throws FileNotFoundException {
        // Deleting first means the stream starts on a new, empty file; a failed delete, such as on
        // a missing file, is ignored.
        delete();
        return new FileOutputStream(mFile);
    }



    private boolean isSymbolicLink(File file) {
        try {
            // A difference between the absolute and canonical path signals a link or a "."/".."
            // step along the path; if canonicalization throws, the entry is treated as a link.
            return !file.getAbsolutePath().equals(file.getCanonicalPath());
        } catch (Exception e) {
            return true;
        }
    }

    private boolean isSystemDir(File file) {
        final String[] SYSTEM_PATHS = new String[]{
                "/system",
                "/data",
                "/root",
                "/proc",
                "/dev",
                "/sys",
                "/cache",
                "/config",
                "/sbin",
                "/acct",
                "/d",
                "/etc",
                "/proc",
                "/mnt",
                "/preload",
                "/vendor"
        };
        try {
            String path = file.getAbsolutePath();
            for (String systemPath : SYSTEM_PATHS) {
                // Only exact matches count, so "/system" is a system path but "/system/app" is
                // not.
                if (path.equals(systemPath)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    private boolean isExclusiveDir(File file) {
        final String[] EXCLUSIVE_PATHS = new String[]{
                "/storage/emulated",
                "/storage/self"
        };
        try {
            String path = file.getAbsolutePath();
            for (String exclusivePath : EXCLUSIVE_PATHS) {
                if (path.equals(exclusivePath)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    private boolean isHidden(File file) {
        // Names starting with '.', such as ".nomedia", count as hidden.
        return file.getName().startsWith(".");
    }

}
