package fi.dormeza.rcshub.platform.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;

/**
 * File-system facade. The one implementation is AndroidFileFactory.
 */
public abstract class FileFactory {

    private static FileFactory mFactory = null;

    public static FileFactory getFactory() {
        if (mFactory == null) {
            mFactory = new AndroidFileFactory();
        }
        return mFactory;
    }

    /**
     * Opens a private application file for writing, replacing an earlier file of that name.
     */
    public abstract OutputStream openFileForOutput(String name) throws FileNotFoundException;

    /**
     * Path of the private application file of that name; the file need not exist.
     */
    public abstract File getFileStreamPath(String name) throws FileNotFoundException;

    /**
     * Directory where taken photos and videos are stored.
     */
    public abstract String getPhotoRootDirectory();
}
