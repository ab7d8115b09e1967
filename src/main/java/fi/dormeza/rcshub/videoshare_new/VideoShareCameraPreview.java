package fi.dormeza.rcshub.videoshare_new;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Surface view showing the camera preview of an outgoing video. The camera manager draws the
 * preview on it once its surface exists.
 */
public class VideoShareCameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Listener of the surface state
     */
    interface ISurfaceListener {
        void surfaceReady(SurfaceHolder holder);

        void surfaceGone();
    }

    private boolean mIsSurfaceReady = false;

    private ISurfaceListener mSurfaceListener = null;

    public VideoShareCameraPreview(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public VideoShareCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public VideoShareCameraPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getHolder().addCallback(this);
    }

    /**
     * Is the surface ready for drawing
     */
    synchronized boolean isSurfaceReady() {
        return mIsSurfaceReady;
    }

    /**
     * Set the listener of the surface state; null removes it
     */
    synchronized void setSurfaceListener(ISurfaceListener listener) {
        mSurfaceListener = listener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        ISurfaceListener listener;
        synchronized (this) {
            mIsSurfaceReady = true;
            listener = mSurfaceListener;
        }
        if (listener != null) {
            listener.surfaceReady(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The camera keeps drawing on the same surface
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        ISurfaceListener listener;
        synchronized (this) {
            mIsSurfaceReady = false;
            listener = mSurfaceListener;
        }
        if (listener != null) {
            listener.surfaceGone();
        }
    }
}
