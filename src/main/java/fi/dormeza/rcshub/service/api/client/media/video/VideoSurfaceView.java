package fi.dormeza.rcshub.service.api.client.media.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Surface view showing the received video: each decoded picture is drawn scaled to the view,
 * and the view keeps the aspect ratio of the video.
 */
public class VideoSurfaceView extends SurfaceView implements VideoSurface, SurfaceHolder.Callback {

    /**
     * Aspect ratio (width / height), 0 when not set
     */
    private float mAspectRatio = 0f;

    /**
     * Is the surface created
     */
    private boolean mIsSurfaceCreated = false;

    /**
     * Last picture drawn
     */
    private Bitmap mImage = null;

    public VideoSurfaceView(Context context) {
        super(context);
        init();
    }

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Set the aspect ratio of the video
     *
     * @param width Video width
     * @param height Video height
     */
    public void setAspectRatio(int width, int height) {
        float ratio = (width > 0 && height > 0) ? (float) width / (float) height : 0f;
        if (ratio != mAspectRatio) {
            mAspectRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mAspectRatio > 0f) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            if (width > 0 && height > 0) {
                // Fit the video inside the space given
                if (width > height * mAspectRatio) {
                    width = (int) (height * mAspectRatio);
                } else {
                    height = (int) (width / mAspectRatio);
                }
                setMeasuredDimension(width, height);
            }
        }
    }

    /*
     * (non-Javadoc) see VideoSurface#init()
     */
    @Override
    public void init() {
        getHolder().addCallback(this);
    }

    /*
     * (non-Javadoc) see VideoSurface#setImage(Bitmap)
     */
    @Override
    public synchronized void setImage(Bitmap bitmap) {
        mImage = bitmap;
        drawImage(bitmap);
    }

    /*
     * (non-Javadoc) see VideoSurface#clearImage()
     */
    @Override
    public synchronized void clearImage() {
        mImage = null;
        drawImage(null);
    }

    /**
     * Returns the last picture drawn, null if none
     */
    public synchronized Bitmap getImage() {
        return mImage;
    }

    /**
     * Draw a picture scaled to the surface, or black when null
     */
    private void drawImage(Bitmap bitmap) {
        if (!mIsSurfaceCreated) {
            return;
        }
        SurfaceHolder holder = getHolder();
        Canvas canvas = null;
        try {
            canvas = holder.lockCanvas();
            if (canvas != null) {
                canvas.drawColor(Color.BLACK);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, null,
                            new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                }
            }
        } catch (Exception e) {
            // Surface gone
        } finally {
            if (canvas != null) {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    @Override
    public synchronized void surfaceCreated(SurfaceHolder holder) {
        mIsSurfaceCreated = true;
        drawImage(mImage);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        synchronized (this) {
            drawImage(mImage);
        }
    }

    @Override
    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
        mIsSurfaceCreated = false;
    }
}
