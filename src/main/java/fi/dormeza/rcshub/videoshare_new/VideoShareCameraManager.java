package fi.dormeza.rcshub.videoshare_new;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import fi.dormeza.rcshub.service.api.client.media.video.LiveVideoPlayer;
import fi.dormeza.rcshub.service.api.client.media.video.VideoCodec;

import java.util.List;

/**
 * Camera of an outgoing video: opens the selected camera, shows its preview on a
 * {@link VideoShareCameraPreview} and feeds the preview frames to the {@link LiveVideoPlayer}.
 */
@SuppressWarnings("deprecation")
public class VideoShareCameraManager {

    private static final String DTAG = "VideoShareCameraManager";

    private Context mContext;

    /**
     * Selected camera
     */
    private int mCameraId = 0;

    /**
     * Open camera, null when no preview runs
     */
    private Camera mCamera = null;

    /**
     * Preview view and player of the running preview
     */
    private VideoShareCameraPreview mPreview = null;

    private LiveVideoPlayer mPlayer = null;

    /**
     * Draws the preview once the surface is created
     */
    private final VideoShareCameraPreview.ISurfaceListener mSurfaceListener = new VideoShareCameraPreview.ISurfaceListener() {
        public void surfaceReady(SurfaceHolder holder) {
            Camera camera = mCamera;
            if (camera != null) {
                try {
                    camera.setPreviewDisplay(holder);
                } catch (Exception e) {
                    Log.e(DTAG, "surfaceReady", e);
                }
            }
        }

        public void surfaceGone() {
            // The preview goes on without a display until stopped
        }
    };

    /**
     * Constructor
     *
     * @param context Context
     */
    public VideoShareCameraManager(Context context) {
        mContext = context;
    }

    /**
     * Returns the number of cameras of the device
     */
    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    /**
     * Start the camera preview on the view, feeding the frames to the player
     *
     * @param preview Preview view
     * @param player Outgoing video player
     */
    public synchronized void startPreview(VideoShareCameraPreview preview, LiveVideoPlayer player) {
        Log.d(DTAG, "startPreview - CAMERA: " + mCameraId);
        stopPreview();
        if (getNumberOfCameras() <= 0) {
            Log.d(DTAG, "startPreview - NO CAMERA");
            return;
        }
        if (mCameraId >= getNumberOfCameras()) {
            mCameraId = 0;
        }
        try {
            mCamera = Camera.open(mCameraId);
        } catch (RuntimeException e) {
            Log.e(DTAG, "startPreview - CAMERA NOT AVAILABLE", e);
            mCamera = null;
            return;
        }
        mPreview = preview;
        mPlayer = player;
        try {
            setPreviewSize(mCamera, player.getVideoCodec());
            mCamera.setDisplayOrientation(getDisplayOrientation());
            mCamera.setPreviewCallback(player);
            preview.setSurfaceListener(mSurfaceListener);
            if (preview.isSurfaceReady()) {
                mCamera.setPreviewDisplay(preview.getHolder());
            }
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e(DTAG, "startPreview", e);
            stopPreview();
        }
    }

    /**
     * Stop the camera preview and release the camera
     */
    public synchronized void stopPreview() {
        if (mPreview != null) {
            mPreview.setSurfaceListener(null);
        }
        if (mCamera != null) {
            Log.d(DTAG, "stopPreview");
            try {
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
            } catch (Exception e) {
                Log.e(DTAG, "stopPreview", e);
            }
            mCamera.release();
            mCamera = null;
        }
        mPreview = null;
        mPlayer = null;
    }

    /**
     * Select the next camera; a running preview continues on it
     */
    public synchronized void switchToNextCamera() {
        int numberOfCameras = getNumberOfCameras();
        if (numberOfCameras < 2) {
            return;
        }
        mCameraId = (mCameraId + 1) % numberOfCameras;
        Log.d(DTAG, "switchToNextCamera - CAMERA: " + mCameraId);
        if (mCamera != null) {
            VideoShareCameraPreview preview = mPreview;
            LiveVideoPlayer player = mPlayer;
            startPreview(preview, player);
        }
    }

    /**
     * Returns the clockwise rotation (0, 90, 180 or 270) the camera image needs to be upright
     * on the screen as it is held now
     */
    public int getCameraImageRotation() {
        if (getNumberOfCameras() <= 0) {
            return 0;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Math.min(mCameraId, getNumberOfCameras() - 1), info);
        int degrees = getScreenRotationDegrees();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation + degrees) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Rotation of the preview on the screen
     */
    private int getDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        int degrees = getScreenRotationDegrees();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Compensate the mirror
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Rotation of the screen from its natural orientation, in degrees
     */
    private int getScreenRotationDegrees() {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return 0;
        }
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Use the supported preview size closest to the codec size
     */
    private void setPreviewSize(Camera camera, VideoCodec codec) {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty()) {
            return;
        }
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - codec.getWidth()) + Math.abs(size.height - codec.getHeight());
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        parameters.setPreviewSize(best.width, best.height);
        camera.setParameters(parameters);
    }
}
