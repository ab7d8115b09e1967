package fi.dormeza.rcshub.service.api.client.media.video;

import android.hardware.Camera;

import fi.dormeza.rcshub.core.ims.protocol.rtp.codec.video.NativeVideoCodec;
import fi.dormeza.rcshub.core.ims.protocol.rtp.format.video.Orientation;
import fi.dormeza.rcshub.service.api.client.media.IVideoPlayer;

/**
 * Live video player: the outgoing stream of a media session fed by the camera preview. Each
 * preview frame is encoded and kept as the next frame to send, with the orientation advice the
 * receiver uses to show it upright.
 */
@SuppressWarnings("deprecation")
public class LiveVideoPlayer extends IVideoPlayer.Stub implements Camera.PreviewCallback {

    /**
     * Codec of the outgoing stream
     */
    private VideoCodec mVideoCodec;

    /**
     * Orientation advice sent with the frames
     */
    private Orientation mOrientation = Orientation.NONE;

    /**
     * Last encoded frame
     */
    private byte[] mLastFrame = null;

    /**
     * Number of frames encoded
     */
    private long mFrameCount = 0;

    /**
     * Constructor
     */
    public LiveVideoPlayer() {
        mVideoCodec = VideoCodec.getPreferredCodec();
    }

    /**
     * Returns the codec of the outgoing stream
     */
    public VideoCodec getVideoCodec() {
        return mVideoCodec;
    }

    /**
     * Set the orientation advice of the camera image
     */
    public synchronized void setOrientation(Orientation orientation) {
        mOrientation = orientation;
    }

    public synchronized Orientation getOrientation() {
        return mOrientation;
    }

    /**
     * Returns the last encoded frame, null before the first
     */
    public synchronized byte[] getLastFrame() {
        return mLastFrame;
    }

    /**
     * Number of frames encoded so far
     */
    public synchronized long getFrameCount() {
        return mFrameCount;
    }

    /*
     * (non-Javadoc) see Camera.PreviewCallback#onPreviewFrame(byte[], Camera)
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data == null || camera == null) {
            return;
        }
        Camera.Size size;
        try {
            size = camera.getParameters().getPreviewSize();
        } catch (Exception e) {
            // Camera released
            return;
        }
        if (size == null) {
            return;
        }
        byte[] frame = NativeVideoCodec.encodeFrame(data, size.width, size.height);
        if (frame != null) {
            synchronized (this) {
                mLastFrame = frame;
                mFrameCount++;
            }
        }
    }
}
