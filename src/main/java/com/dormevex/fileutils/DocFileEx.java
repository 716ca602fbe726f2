/*
 * Represents a document reached through the external-storage documents provider and delegates
 * every operation to DocumentsContract calls or DocumentUtils column queries on mUri. The
 * constructors normalize tree URIs into document URIs, optionally appending a path suffix to the
 * document id. Parent, rename target and creation location all come from cutting the document id
 * at its last '/'. listFiles builds child instances with their MIME type already set, so
 * isDirectory on a child needs no further query. A successful renameTo replaces mUri with the URI
 * the provider returns.
 */
package com.dormevex.fileutils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

class DocFileEx extends FileEx {

    /**
     * Authority checked by isDocumentAuthority; a URI with any other authority passes through
     * createDocumentUri untouched.
     */
    static final String EXTERNAL_STORAGE_PROVIDER_AUTHORITY = "com.android.externalstorage.documents";

    /**
     * Document URI for this item, built under the original tree when the authority matches, and
     * replaced by the provider's returned URI after a successful rename.
     */
    Uri mUri;


    protected DocFileEx(Context context, Uri uri) {
        super(context);
        mUri = createDocumentUri(uri, null);
    }

    protected DocFileEx(Context context, Uri uri, String suffix) {
        super(context);
        mUri = createDocumentUri(uri, suffix);
    }

    protected DocFileEx(Context context, String uriStr) {
        super(context);
        Uri treeUri =  Uri.parse(uriStr);
        mUri = createDocumentUri(treeUri, null);
    }

    /**
     *  Normalization for document URI.
     *  A tree URI is turned into a document URI; suffix, if given, is appended to the document id.
     */
    private Uri createDocumentUri(Uri uri, String suffix) {
        if (!isDocumentAuthority(uri)) {
            return uri;
        }
        if (suffix == null) {
            // Without a suffix, a plain tree URI becomes the document URI of the tree's root
            // document, while a URI that is already a document URI is kept as is.
            return !DocumentsContract.isDocumentUri(mContext, uri) ?
                    DocumentsContract.buildDocumentUriUsingTree(
                            uri, DocumentsContract.getTreeDocumentId(uri)
                    ) : uri;
        }
        // suffix is joined to the id with no separator, so it must carry its own leading '/'.
        // For example, tree id "primary:Games" plus "/a.sav" gives "primary:Games/a.sav".
        if (!DocumentsContract.isDocumentUri(mContext, uri)) {
            String treeDocId = DocumentsContract.getTreeDocumentId(uri);
            return DocumentsContract.buildDocumentUriUsingTree(
                    uri, treeDocId + suffix
            );
        } else {
            String docId = DocumentsContract.getDocumentId(uri);
            return DocumentsContract.buildDocumentUriUsingTree(
                    uri, docId + suffix
            );
        }
    }

    private boolean isDocumentAuthority(@NonNull Uri uri) {
        // Precondition: the URI must have an authority, since equals is called directly on the
        // result of getAuthority.
        return uri.getAuthority().equals(EXTERNAL_STORAGE_PROVIDER_AUTHORITY);
    }

    @Override @NonNull public Uri getParentUri() {
        // The parent id is the document id up to its last '/', so "primary:Games/a.sav" gives
        // "primary:Games".
        String parentPath = getParentId();
        return DocumentsContract.buildDocumentUriUsingTree(mUri, parentPath);
    }

    @Override public boolean createFile() {
        return createFile(null);
    }

    @Override public boolean createDirectory() {
        return createFile(Document.MIME_TYPE_DIR);
    }

    @Override public String getName() {
        // The name is the part of the document id after its last '/', so "primary:Games/a.sav"
        // yields "a.sav"; an id with no '/', such as "primary:Games", is returned whole.
        return getNameFromPath(getPath());
    }

    /**
     * ドキュメントIDをパスとして返す
     */
    @Override public String getPath() {
        return DocumentsContract.getDocumentId(mUri);
    }

    @Override public String getRawPath() {
        return mUri.toString();
    }

    @Override public boolean exists() {
        return exists(mUri);
    }

    /**
     * Cached MIME type, filled lazily by isDirectory or set by listFiles from the child query; it
     * is not refreshed once set.
     */
    String mType = null;

    @Override public boolean isDirectory() {
        if (mType == null) {
            mType = getRawType(mUri);
        }
        return Document.MIME_TYPE_DIR.equals(mType);
    }

    @Override public long lastModified() {
        return DocumentUtils.queryForLong(mContext, mUri, Document.COLUMN_LAST_MODIFIED, 0);
    }

    @Override public long length() {
        return DocumentUtils.queryForLong(mContext, mUri, Document.COLUMN_SIZE, 0);
    }

    @Override public boolean delete() {
        try {
            return DocumentsContract.deleteDocument(mContext.getContentResolver(), mUri);
        } catch (Exception e) {
            return false;
        }
    }

    @Override public FileEx[] listFiles() {
        ContentResolver resolver = mContext.getContentResolver();
        String docId = DocumentsContract.getDocumentId(mUri);
        // Children are listed through the tree-based children URI of this document id, asking only
        // for id and MIME type.
        Uri uri  = DocumentsContract.buildChildDocumentsUriUsingTree(mUri, docId);
        ArrayList<FileEx> result = new ArrayList<>();
        Cursor c = null;
        try {
            c = resolver.query(uri, new String[]{
                        Document.COLUMN_DOCUMENT_ID,
                    Document.COLUMN_MIME_TYPE}
                    , null, null, null);
            // Any exception, including one from a null cursor, ends the loop; the method then
            // returns whatever was collected, which may be an empty array.
            while (c.moveToNext()) {
                final String docIdChild = c.getString(0);
                final String mimeType = c.getString(1);
                Uri docUri = DocumentsContract.buildDocumentUriUsingTree(mUri, docIdChild);
                DocFileEx file = new DocFileEx(mContext, docUri);
                // Setting the cached type here means isDirectory on the child does not query the
                // provider again.
                file.mType = mimeType;
                result.add(file);
            }
        }catch(Exception e){
            // do nothing.
        }
        finally {
            DocumentUtils.closeQuietly(c);
        }

        return result.toArray(new FileEx[result.size()]);
    }

    @Override public boolean renameTo(@NonNull String newName) {
        String parentDir = getParentId();
        // Target URI in the same parent directory; if a document already exists there, the rename
        // is refused before the provider is asked.
        Uri uri = DocumentsContract.buildDocumentUriUsingTree(mUri, parentDir + "/" + newName);


        if (exists(uri)) {
            return false;
        }
        try {
            // On success the provider returns the renamed document's URI, which becomes mUri; a
            // null result leaves mUri unchanged and gives false.
            uri = DocumentsContract.renameDocument(mContext.getContentResolver(), mUri, newName);
            if (uri != null) {
                mUri = uri;
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    @Override public boolean canRead() {
        if ( mContext.checkCallingOrSelfUriPermission(mUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                != PackageManager.PERMISSION_GRANTED
        ){
            return false;
        }

        // Read permission alone is not enough: the document must also report a MIME type, and a
        // missing or empty type gives false.
        final String mimeType = getRawType(mUri);

        return !(TextUtils.isEmpty(mimeType));
    }

    @Override public boolean canWrite() {
        if ( mContext.checkCallingOrSelfUriPermission(mUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                != PackageManager.PERMISSION_GRANTED
        ){
            return false;
        }
        final String mimeType = getRawType(mUri);

        if (TextUtils.isEmpty(mimeType)) {
            return false;
        }
        // With flags at 0, none of the branches below match and the result is false.
        final int flags = DocumentUtils.queryForInt(mContext, mUri, Document.COLUMN_FLAGS, 0);

        // Deletion shall be possible even if no update flag

        // どんなファイルでも変更可能
        if ((flags & Document.FLAG_SUPPORTS_WRITE) != 0) {
            return true;
        }
        // ディレクトリは子の作成が可能なら変更可能
        else if (Document.MIME_TYPE_DIR.equals(mimeType) &&
                (flags & Document.FLAG_DIR_SUPPORTS_CREATE) != 0) {
            return true;
        }
        // どんなファイルでも削除可能
        else if (!TextUtils.isEmpty(mimeType) &&
                (flags & Document.FLAG_SUPPORTS_DELETE) != 0) {
            return true;
        }
        return false;
    }

    @Override public boolean isSystem() {
        return false;
    }


    @Override public Uri getUri() {
        return mUri;
    }

    @Nullable
    private String getParentId() {
        String docId = DocumentsContract.getDocumentId(mUri);
        return getParentPath(docId);
    }

    private boolean exists(Uri uri) {
        // Existence means the provider returns a non-null document id for the URI.
        return  DocumentUtils.queryForString(mContext, uri, Document.COLUMN_DOCUMENT_ID) != null;
    }



    private boolean createFile(String mimetype) {
        // Creation is refused if the document exists. Otherwise the name and parent come from this
        // document id, so "primary:Games/a.sav" is created as "a.sav" inside "primary:Games".
        if (exists()) {
            return false;
        }
        String name = getName();
        String parentDir = getParentId();
        Uri uri = DocumentsContract.buildDocumentUriUsingTree(mUri, parentDir);
        boolean result = false;
        try {
            // createFile() passes a null mimetype through to createDocument as is; MIME_TYPE_DIR
            // makes a directory instead.
            uri = DocumentsContract.createDocument(mContext.getContentResolver(), uri, mimetype, name);
            result = uri != null;
        } catch (Exception e) {
            // do nothing
        }
        return result;
    }


    private String getRawType(Uri uri) {
       return DocumentUtils.queryForString(mContext, uri, Document.COLUMN_MIME_TYPE);
    }
}
