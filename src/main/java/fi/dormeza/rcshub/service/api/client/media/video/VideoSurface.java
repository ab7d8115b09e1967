/*
 * Surface that shows video frames as bitmaps: init, clear, or set an image.
 */
package fi.dormeza.rcshub.service.api.client.media.video;

import android.graphics.Bitmap;

public interface VideoSurface {
    public void init();
    void clearImage();
    void setImage(Bitmap bitmap);
}
