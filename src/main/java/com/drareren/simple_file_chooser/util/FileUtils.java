/*
 * Turns uris from the document picker, MediaStore or plain files into file-system paths. getPath
 * chooses a branch by authority and scheme. External-storage documents are rebuilt from their id,
 * while downloads, media documents and other content uris are looked up through getDataColumn,
 * which reads the _data column from a content query. Callers must handle null, which comes back
 * when no branch knows the uri or the query finds no row.
 */
package com.drareren.simple_file_chooser.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;

/**
 * File paths for file, MediaStore and document uris, and the display name of a document tree.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * The file path behind a uri, or null when none is known.
     */
    public static String getPath(Context context, Uri uri) {
        // Checked first: a document inside a tree is not a document uri below Nougat.
        // Its id is "volume:relative/path", the volume being "primary" or a removable one.
        if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
            // Limit 2 keeps any later colons inside the relative part. "primary:Movies/Clips"
            // becomes the external storage directory plus "/Movies/Clips", and "1234-ABCD:DCIM"
            // becomes "/storage/1234-ABCD/DCIM".
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            String root = "primary".equalsIgnoreCase(split[0])
                    ? Environment.getExternalStorageDirectory().getPath()
                    : "/storage/" + split[0];
            return root + "/" + split[1];
        }

        if (DocumentsContract.isDocumentUri(context, uri)) {
            String id = DocumentsContract.getDocumentId(uri);

            if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // From Oreo a download may carry its path as "raw:/storage/..."
                if (id.startsWith("raw:")) {
                    // Drops the four characters of "raw:" and leaves the absolute path.
                    return id.substring(4);
                }
                // Otherwise the id is a numeric row id appended to the public downloads uri; id
                // "42" queries row 42 there.
                Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
                return getDataColumn(context, contentUri, null, null);
            }

            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // "image:12", "video:12" or "audio:12"
                String[] split = id.split(":");
                Uri contentUri;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else {
                    // Any type other than image or video is looked up as audio.
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Other content uris are asked for their _data column directly.
            return getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        // Also reached for document uris whose authority is neither downloads nor media.
        return null;
    }

    /**
     * The _data column of the first row the query returns, or null.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        try {
            // moveToFirst is false on an empty result, which gives null; getColumnIndexOrThrow
            // throws if the provider has no _data column.
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow("_data")) : null;
        } finally {
            // Runs on both the return and a thrown exception, so the cursor is always closed.
            cursor.close();
        }
    }

    /**
     * The display name of the folder a document-tree uri points at.
     */
    public static String getFileNameFromExternalUri(Context context, Uri uri) {
        return DocumentFile.fromTreeUri(context, uri).getName();
    }
}
