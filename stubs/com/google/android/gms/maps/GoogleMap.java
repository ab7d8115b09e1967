// Stand-in for Google Play services maps (com.google.android.gms.maps.GoogleMap): a plain map that keeps its
// markers, camera and listeners. Camera moves report onCameraChange on the main looper afterwards, as the
// device does; taps and drags on the map fragment's plain view (Web Mercator projection, no tiles) click
// markers and info windows or pan the camera.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap implements Marker.Owner {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    /** Marker icon box and info window size, in dp. */
    private static final float MARKER_SIZE = 48f;
    private static final float INFO_WINDOW_WIDTH = 160f;
    private static final float INFO_WINDOW_HEIGHT = 56f;

    private View mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private boolean mMyLocationEnabled = false;
    private OnMarkerClickListener mMarkerClickListener;
    private OnInfoWindowClickListener mInfoWindowClickListener;
    private OnMarkerDragListener mMarkerDragListener;
    private OnMyLocationButtonClickListener mMyLocationButtonClickListener;
    private OnCameraChangeListener mCameraChangeListener;

    GoogleMap(View view) {
        mView = view;
    }

    /** The fragment made a new view for this map. */
    void setView(View view) {
        mView = view;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(resolve(update));
    }

    /**
     * The plain map has nothing to animate: the camera lands at once and reports the change.
     */
    public void animateCamera(CameraUpdate update) {
        setCamera(resolve(update));
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        mMarkers.add(marker);
        return marker;
    }

    @Override
    public void onMarkerRemoved(Marker marker) {
        mMarkers.remove(marker);
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    /**
     * Kept as given: markers added through MarkerOptions are not draggable, so it is not called.
     */
    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        mMarkerDragListener = listener;
    }

    /**
     * Kept as given: the plain map draws no "my location" button, so it is not called.
     */
    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        mMyLocationButtonClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    // ---- the plain view's gestures (SupportMapFragment) ----

    /**
     * A tap: an info window gets onInfoWindowClick, a marker onMarkerClick (when the listener does
     * not consume it, the marker's info window opens and the camera centres on it), the bare map
     * closes the info windows.
     */
    void onTap(float x, float y) {
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMarkers.get(i);
            if (marker.isInfoWindowShown() && hitsInfoWindow(marker, x, y)) {
                if (mInfoWindowClickListener != null) {
                    mInfoWindowClickListener.onInfoWindowClick(marker);
                }
                return;
            }
        }
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMarkers.get(i);
            if (hitsMarker(marker, x, y)) {
                if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(marker)) {
                    for (Marker other : mMarkers) {
                        other.hideInfoWindow();
                    }
                    marker.showInfoWindow();
                    setCamera(new CameraPosition(marker.getPosition(), mCameraPosition.zoom));
                }
                return;
            }
        }
        for (Marker marker : mMarkers) {
            marker.hideInfoWindow();
        }
    }

    /**
     * A finger drag by (dx, dy) pixels moves the map with it, without reporting yet.
     */
    void onPan(float dx, float dy) {
        double[] centre = toWorld(mCameraPosition.target, mCameraPosition.zoom);
        LatLng target = fromWorld(centre[0] - dx, centre[1] - dy, mCameraPosition.zoom);
        mCameraPosition = new CameraPosition(target, mCameraPosition.zoom);
    }

    /**
     * The drag has ended: the camera change is reported.
     */
    void onPanEnd() {
        setCamera(mCameraPosition);
    }

    // ---- camera ----

    private void setCamera(CameraPosition position) {
        mCameraPosition = position;
        final CameraPosition reported = position;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCameraChangeListener != null) {
                    mCameraChangeListener.onCameraChange(reported);
                }
            }
        });
    }

    private CameraPosition resolve(CameraUpdate update) {
        if (update.mBounds == null) {
            return new CameraPosition(update.mTarget, clampZoom(update.mZoom));
        }
        if (mView.getWidth() == 0 || mView.getHeight() == 0) {
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
        }
        int width = mView.getWidth() - 2 * update.mPadding;
        int height = mView.getHeight() - 2 * update.mPadding;
        LatLngBounds bounds = update.mBounds;
        double[] sw = toWorld(bounds.southwest, 0);
        double[] ne = toWorld(bounds.northeast, 0);
        double spanX = Math.max(ne[0] - sw[0], 1e-9);
        double spanY = Math.max(sw[1] - ne[1], 1e-9);
        double zoom = Math.min(log2(Math.max(width, 1) / spanX), log2(Math.max(height, 1) / spanY));
        LatLng centre = fromWorld((sw[0] + ne[0]) / 2, (sw[1] + ne[1]) / 2, 0);
        return new CameraPosition(centre, clampZoom((float) zoom));
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    // ---- projection ----

    private double worldSize(float zoom) {
        return 256.0 * mView.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    private double[] toWorld(LatLng position, float zoom) {
        double size = worldSize(zoom);
        double sin = Math.sin(Math.toRadians(position.latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        double x = (position.longitude + 180.0) / 360.0 * size;
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
        return new double[] { x, y };
    }

    private LatLng fromWorld(double x, double y, float zoom) {
        double size = worldSize(zoom);
        double longitude = x / size * 360.0 - 180.0;
        double n = Math.PI - 2 * Math.PI * y / size;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(latitude, longitude);
    }

    /** Screen position of a point on the view. */
    private float[] toScreen(LatLng position) {
        double[] centre = toWorld(mCameraPosition.target, mCameraPosition.zoom);
        double[] point = toWorld(position, mCameraPosition.zoom);
        return new float[] { (float) (point[0] - centre[0] + mView.getWidth() / 2.0),
                (float) (point[1] - centre[1] + mView.getHeight() / 2.0) };
    }

    private float dp(float value) {
        return value * mView.getResources().getDisplayMetrics().density;
    }

    /** The marker icon stands on its position, centred. */
    private boolean hitsMarker(Marker marker, float x, float y) {
        float[] p = toScreen(marker.getPosition());
        float half = dp(MARKER_SIZE) / 2;
        return x >= p[0] - half && x <= p[0] + half && y >= p[1] - dp(MARKER_SIZE) && y <= p[1];
    }

    /** The info window sits above the marker icon, centred. */
    private boolean hitsInfoWindow(Marker marker, float x, float y) {
        float[] p = toScreen(marker.getPosition());
        float half = dp(INFO_WINDOW_WIDTH) / 2;
        float bottom = p[1] - dp(MARKER_SIZE);
        return x >= p[0] - half && x <= p[0] + half && y >= bottom - dp(INFO_WINDOW_HEIGHT) && y <= bottom;
    }
}
