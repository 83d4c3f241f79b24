/*
 * A test ContentProvider that serves real files through document and tree URIs. tree() stores the
 * folder's parent in the static top and registers the provider under AUTHORITY. It must therefore
 * run before subtree() or document(), which build ids as paths relative to top. query answers
 * either one document or the sorted children of a folder, and openFile opens the named file
 * read-only.
 */
package com.velrilix;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

import org.robolectric.Robolectric;

/** Serves a folder through the documents URIs that Android's file picker hands out.
 *  Document ids are paths under the folder's parent. */
public class FolderDocuments extends ContentProvider {
    static final String AUTHORITY = "com.velrilix.test.documents";
    /**
     * Shared by every static helper and by the provider's calls; each tree() call replaces it.
     */
    static File top;

    /** Registers the provider over the folder's parent; returns the folder's tree URI. */
    static Uri tree(File folder) {
        // Using the parent makes the picked folder's own id its name: picking .../pick/Downloads
        // gives id Downloads, and a child gets Downloads/beta.iro.
        top = folder.getParentFile();
        Robolectric.buildContentProvider(FolderDocuments.class).create(AUTHORITY);
        return subtree(folder);
    }

    /** A folder under the registered one, picked as a tree of its own. */
    static Uri subtree(File folder) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, top.toPath().relativize(folder.toPath()).toString());
    }

    static Uri document(File f) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, top.toPath().relativize(f.toPath()).toString());
    }

    /**
     * The id column gets the id, the MIME column a directory type or octet-stream, and every other
     * column the file's name.
     */
    private static void row(MatrixCursor c, String[] projection, String id) {
        File f = new File(top, id);
        MatrixCursor.RowBuilder r = c.newRow();
        for (String col : projection)
            r.add(col.equals(Document.COLUMN_DOCUMENT_ID) ? id
                    : col.equals(Document.COLUMN_MIME_TYPE) ? (f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                    : f.getName());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String id = DocumentsContract.getDocumentId(uri);
        MatrixCursor c = new MatrixCursor(projection);
        // Only a path ending in /children lists a folder; any other path describes the single
        // document itself.
        if (!uri.getPath().endsWith("/children")) {
            row(c, projection, id);
            return c;
        }
        String[] names = new File(top, id).list();
        // Sorting returns children in name order, whatever order the file system lists them in.
        Arrays.sort(names);
        for (String n : names) row(c, projection, id + "/" + n);
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored; the file always opens read-only.
        return ParcelFileDescriptor.open(new File(top, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
