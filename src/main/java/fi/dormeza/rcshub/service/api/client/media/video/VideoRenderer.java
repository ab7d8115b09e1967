package fi.dormeza.rcshub.service.api.client.media.video;

import android.graphics.Bitmap;

import fi.dormeza.rcshub.core.ims.protocol.rtp.codec.video.NativeVideoCodec;
import fi.dormeza.rcshub.service.api.client.media.IVideoRenderer;

/**
 * Video renderer of the incoming stream of a media session: each received frame is decoded and
 * shown on the video surface. A change in the picture size is reported to the resize listener.
 */
public class VideoRenderer extends IVideoRenderer.Stub {

    /**
     * Listener of picture size changes of the incoming video
     */
    public interface IVideoResizeListener {
        public void handleVideoResized(int width, int height);
    }

    /**
     * Negotiated codec
     */
    private VideoCodec mVideoCodec;

    /**
     * Surface showing the video
     */
    private VideoSurface mSurface = null;

    /**
     * Resize listener
     */
    private IVideoResizeListener mResizeListener = null;

    /**
     * Current picture size
     */
    private int mWidth;

    private int mHeight;

    /**
     * Number of frames shown
     */
    private long mFrameCount = 0;

    /**
     * Constructor
     */
    public VideoRenderer() {
        mVideoCodec = VideoCodec.getPreferredCodec();
        mWidth = mVideoCodec.getWidth();
        mHeight = mVideoCodec.getHeight();
    }

    /**
     * Returns the video codec negotiated for the incoming stream
     */
    public VideoCodec getVideoCodec() {
        return mVideoCodec;
    }

    /**
     * Set the surface showing the video; null detaches the current surface
     */
    public synchronized void setVideoSurface(VideoSurface surface) {
        mSurface = surface;
    }

    /**
     * Set the resize listener; null removes it
     */
    public synchronized void setVideoResizeListener(IVideoResizeListener listener) {
        mResizeListener = listener;
    }

    /**
     * Number of frames shown so far
     */
    public synchronized long getFrameCount() {
        return mFrameCount;
    }

    /**
     * Received encoded frame of the incoming stream
     *
     * @param frame Encoded frame
     */
    public void putFrame(byte[] frame) {
        Bitmap picture = NativeVideoCodec.decodeFrame(frame);
        if (picture == null) {
            return;
        }
        VideoSurface surface;
        IVideoResizeListener listener = null;
        synchronized (this) {
            mFrameCount++;
            surface = mSurface;
            if (picture.getWidth() != mWidth || picture.getHeight() != mHeight) {
                mWidth = picture.getWidth();
                mHeight = picture.getHeight();
                listener = mResizeListener;
            }
        }
        if (listener != null) {
            listener.handleVideoResized(picture.getWidth(), picture.getHeight());
        }
        if (surface != null) {
            surface.setImage(picture);
        }
    }
}
