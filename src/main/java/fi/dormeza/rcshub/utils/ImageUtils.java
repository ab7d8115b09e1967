package fi.dormeza.rcshub.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    /**
     * EXIF tags copied to a scaled copy of an image. Image size tags are left out, as the copy
     * has its own size.
     */
    private static final String[] EXIF_TAGS = {
        ExifInterface.TAG_DATETIME,
        ExifInterface.TAG_MAKE,
        ExifInterface.TAG_MODEL,
        ExifInterface.TAG_FLASH,
        ExifInterface.TAG_FOCAL_LENGTH,
        ExifInterface.TAG_WHITE_BALANCE,
        ExifInterface.TAG_EXPOSURE_TIME,
        ExifInterface.TAG_APERTURE_VALUE,
        ExifInterface.TAG_ISO_SPEED_RATINGS,
        ExifInterface.TAG_GPS_LATITUDE,
        ExifInterface.TAG_GPS_LATITUDE_REF,
        ExifInterface.TAG_GPS_LONGITUDE,
        ExifInterface.TAG_GPS_LONGITUDE_REF,
        ExifInterface.TAG_GPS_ALTITUDE,
        ExifInterface.TAG_GPS_ALTITUDE_REF,
        ExifInterface.TAG_GPS_TIMESTAMP,
        ExifInterface.TAG_GPS_DATESTAMP,
        ExifInterface.TAG_GPS_PROCESSING_METHOD
    };

    /**
     * Copies the EXIF tags of the JPEG srcPath into the JPEG dstPath. With copyOrientation the
     * orientation tag is copied too, for a copy whose pixels were not rotated.
     */
    public static void copyExifTags(String srcPath, String dstPath, boolean copyOrientation) throws IOException {
        ExifInterface src = new ExifInterface(srcPath);
        ExifInterface dst = new ExifInterface(dstPath);
        for (String tag : EXIF_TAGS) {
            String value = src.getAttribute(tag);
            if (value != null) {
                dst.setAttribute(tag, value);
            }
        }
        if (copyOrientation) {
            String orientation = src.getAttribute(ExifInterface.TAG_ORIENTATION);
            if (orientation != null) {
                dst.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            }
        }
        dst.saveAttributes();
    }

    /**
     * Makes a chat background from the image: at most maxWidth pixels wide, saved as a JPEG
     * file in the application's private files. Returns the new file's path, or null when the
     * image cannot be read or written.
     */
    public static String createWallpaper(String imagePath, Context context, int maxWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (options.outWidth / (sample * 2) >= maxWidth) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        if (bitmap == null) {
            return null;
        }
        if (bitmap.getWidth() > maxWidth) {
            int height = (int) ((long) bitmap.getHeight() * maxWidth / bitmap.getWidth());
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, maxWidth, height, true);
            bitmap.recycle();
            bitmap = scaled;
        }
        File file = new File(context.getFilesDir(), "wallpaper_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                file.delete();
                return null;
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            file.delete();
            return null;
        } finally {
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // Closing failed
                }
            }
        }
    }
}
