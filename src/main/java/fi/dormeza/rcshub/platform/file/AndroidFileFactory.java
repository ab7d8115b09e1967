/*
 * Implements FileFactory by handing private-file operations to the application context that
 * AndroidFactory holds, the photo directory to RcsSettings, and free-space queries to StatFs on
 * the external storage path. The file methods read that shared context on every call, so it must
 * be set before the first of them runs.
 */
package fi.dormeza.rcshub.platform.file;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import fi.dormeza.rcshub.platform.AndroidFactory;
import fi.dormeza.rcshub.provider.settings.RcsSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;

/**
 * FileFactory over the application context's private files and the external storage.
 */
public class AndroidFileFactory extends FileFactory {

    public static AndroidFileFactory getFactory() {
        // The cast holds because FileFactory.getFactory only ever creates an AndroidFileFactory.
        return (AndroidFileFactory) FileFactory.getFactory();
    }

    @Override
    public OutputStream openFileForOutput(String name) throws FileNotFoundException {
        return AndroidFactory.getApplicationContext().openFileOutput(name, Context.MODE_PRIVATE);
    }

    @Override
    public File getFileStreamPath(String name) throws FileNotFoundException {
        return AndroidFactory.getApplicationContext().getFileStreamPath(name);
    }

    @Override
    public String getPhotoRootDirectory() {
        return RcsSettings.getInstance().getPhotoRootDirectory();
    }

    /**
     * Bytes available to the application on the external storage.
     */
    public long FreeSpaceOnSD() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBytes();
    }
}
