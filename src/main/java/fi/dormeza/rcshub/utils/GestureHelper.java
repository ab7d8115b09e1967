package fi.dormeza.rcshub.utils;

import android.content.Context;
import android.view.ViewConfiguration;

/**
 * Tells drags from taps and snaps dragged positions to a grid.
 */
public class GestureHelper {

    /**
     * Grid step in density-independent pixels.
     */
    private static final int GRID_SIZE_DP = 8;

    private final int mTouchSlop;

    private final int mGridSize;

    private int mStartX = 0;

    private int mStartY = 0;

    public GestureHelper(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mGridSize = Math.max(1, Math.round(GRID_SIZE_DP * context.getResources().getDisplayMetrics().density));
    }

    /**
     * Records the raw screen point where the touch began.
     */
    public void setIsDragGestureStartPoint(int rawX, int rawY) {
        mStartX = rawX;
        mStartY = rawY;
    }

    /**
     * True once the touch has moved beyond the touch slop from its start point.
     */
    public boolean isDragGesture(int rawX, int rawY) {
        int dx = rawX - mStartX;
        int dy = rawY - mStartY;
        return dx * dx + dy * dy > mTouchSlop * mTouchSlop;
    }

    /**
     * Returns currentPos moved by delta and snapped to the nearest grid line.
     */
    public int getPositionInGrid(int currentPos, int delta) {
        return Math.round((currentPos + delta) / (float) mGridSize) * mGridSize;
    }
}
