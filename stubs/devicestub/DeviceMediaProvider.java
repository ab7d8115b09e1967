// Stand-in for the device's media provider (authority media, android.provider.MediaStore), which Robolectric does
// not have: it answers the "scan_file" call with which Android hands a camera a content URI for a file:// output
// (Intent.migrateExtraStreamToClipData), keeps the file the call names and opens it for that URI (openFile), through
// which the camera writes its picture. Registered by the tests as the device would have it:
// ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, DeviceMediaProvider.attach(context)).
package devicestub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class DeviceMediaProvider extends ContentProvider {

    private long mLastId = 0;

    private final Map<Uri, File> mFiles = new HashMap<Uri, File>();

    /**
     * Creates the provider for the authority media and attaches it to the context.
     */
    public static DeviceMediaProvider attach(Context context) {
        DeviceMediaProvider provider = new DeviceMediaProvider();
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        info.exported = true;
        provider.attachInfo(context, info);
        return provider;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * "scan_file": the file (its path is the argument) gets an entry among the images, whose URI
     * comes back as Intent.EXTRA_STREAM.
     */
    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            throw new UnsupportedOperationException(method);
        }
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ++mLastId);
        mFiles.put(uri, new File(arg));
        Bundle result = new Bundle();
        result.putParcelable(Intent.EXTRA_STREAM, uri);
        return result;
    }

    /**
     * Opens the file of an entry that scan_file made.
     */
    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = mFiles.get(uri);
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("insert " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update " + uri);
    }
}
