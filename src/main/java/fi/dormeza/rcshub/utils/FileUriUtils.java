/*
 * Resolves file and content URIs to file system paths. getFilePathByUri tries getPath first, then
 * falls back to copying the content into the cache directory. getPath handles file URIs, storage
 * and media document URIs, and plain content URIs through a query for the data column. Query
 * failures are absorbed, and every failure path returns null.
 */
package fi.dormeza.rcshub.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns file and content URIs into file system paths.
 */
public class FileUriUtils {

    /**
     * Returns the file path of a file or content URI. Content that has no file path (a stream of
     * another application) is copied into the application's cache directory and that copy's path
     * is returned. Returns null when the content cannot be read.
     */
    public static String getFilePathByUri(Context context, Uri uri) {
        // A URI that already maps to a file is used in place, without making a copy.
        String path = getPath(context, uri);
        if (path != null) {
            return path;
        }
        // Only content URIs can be opened as a stream, so other schemes stop here.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        return copyToCache(context, uri);
    }

    /**
     * Returns the file path of a file URI, of a media or storage document URI, or of a content
     * URI whose provider has a data column; otherwise null.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // For a file URI the path part is the file path itself.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // A limit of 2 splits only at the first colon, so "primary:DCIM/a:b.jpg" gives
            // "primary" and "DCIM/a:b.jpg".
            String[] docId = DocumentsContract.getDocumentId(uri).split(":", 2);
            String authority = uri.getAuthority();
            // Only the primary volume is mapped to a path, and other volumes return null.
            if ("com.android.externalstorage.documents".equals(authority) && docId.length == 2
                    && "primary".equalsIgnoreCase(docId[0])) {
                return Environment.getExternalStorageDirectory() + "/" + docId[1];
            }
            // A media document id such as "image:42" is looked up as row 42 of the image
            // collection.
            if ("com.android.providers.media.documents".equals(authority) && docId.length == 2) {
                Uri contentUri;
                if ("image".equals(docId[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(docId[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(docId[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    return null;
                }
                return getDataColumn(context, ContentUris.withAppendedId(contentUri, Long.parseLong(docId[1])));
            }
            return null;
        }
        // A content URI that is not a document URI is queried directly for its data column.
        return getDataColumn(context, uri);
    }

    private static String getDataColumn(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first row is read.
                return cursor.getString(0);
            }
        } catch (Exception e) {
            // The provider has no data column
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri) {
        String name = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
            // The display name is preferred because it usually keeps the original file name and
            // extension.
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            // No display name
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (name == null) {
            // Without a display name, the last path segment of the URI is used instead.
            name = uri.getLastPathSegment();
        }
        // getName drops any directory parts, so a name like "x/y.jpg" becomes "y.jpg" and the copy
        // stays directly in the cache directory. A later copy with the same name replaces the
        // earlier one.
        File file = new File(context.getCacheDir(), new File(name).getName());
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // The path is returned only after the whole stream has been written.
            return file.getAbsolutePath();
        } catch (IOException e) {
            // A read or write failure gives null, just as unreadable content does.
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                // Closing failed
            }
        }
    }
}
