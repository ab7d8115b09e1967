// Stand-in for the device's media provider (authority media, android.provider.MediaStore), which Robolectric does
// not have: it answers the "scan_file" call with which Android hands a camera a content URI for a file:// output
// (Intent.migrateExtraStreamToClipData) and keeps nothing else. Registered by the tests as the device would have it:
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
import android.provider.MediaStore;

public class DeviceMediaProvider extends ContentProvider {

    private long mLastId = 0;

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
     * "scan_file": the file gets an entry among the images, whose URI comes back as
     * Intent.EXTRA_STREAM.
     */
    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            throw new UnsupportedOperationException(method);
        }
        Bundle result = new Bundle();
        result.putParcelable(Intent.EXTRA_STREAM,
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ++mLastId));
        return result;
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
