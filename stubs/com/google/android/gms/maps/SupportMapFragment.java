// Stand-in for Google Play services maps (com.google.android.gms.maps.SupportMapFragment): shows a plain,
// empty view in place of map tiles; taps and drags on it go to its GoogleMap.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapView view = new MapView(inflater.getContext());
        if (mMap == null) {
            mMap = new GoogleMap(view);
        } else {
            mMap.setView(view);
        }
        view.mMap = mMap;
        return view;
    }

    /**
     * Null until the fragment's view exists, as on the device.
     */
    public final GoogleMap getMap() {
        return mMap;
    }

    private static class MapView extends View {
        private final int mTouchSlop;
        private GoogleMap mMap;
        private float mDownX;
        private float mDownY;
        private float mLastX;
        private float mLastY;
        private boolean mPanning;

        MapView(Context context) {
            super(context);
            mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = mLastX = event.getX();
                    mDownY = mLastY = event.getY();
                    mPanning = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!mPanning && Math.hypot(event.getX() - mDownX, event.getY() - mDownY) > mTouchSlop) {
                        mPanning = true;
                    }
                    if (mPanning) {
                        // Drags pan with no fling, while the Play services map keeps moving after
                        // a fling.
                        mMap.onPan(event.getX() - mLastX, event.getY() - mLastY);
                        mLastX = event.getX();
                        mLastY = event.getY();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (mPanning) {
                        mMap.onPan(event.getX() - mLastX, event.getY() - mLastY);
                        mMap.onPanEnd();
                    } else {
                        mMap.onTap(event.getX(), event.getY());
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    if (mPanning) {
                        mMap.onPanEnd();
                    }
                    return true;
                // Second fingers and other actions are ignored, so there is no pinch zoom, unlike
                // the Play services map.
                default:
                    return true;
            }
        }
    }
}
