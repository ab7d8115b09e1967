/*
 * Turns raw touch events into two callbacks: a left or right swipe, judged from a fling's
 * distance, speed and vertical drift, and a single tap. The owner must forward its touch events to
 * onTouchEvent. They pass through a GestureDetector that calls back into this class's own
 * overrides, which then notify the listener.
 */
package fi.dormeza.rcshub.utils;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class SwipeDetector extends GestureDetector.SimpleOnGestureListener {
	private SimpleSwipeListener mListener;
	private GestureDetector mDetector;
	private Activity mContext;
	/**
	 * Given in raw pixels and not scaled for density, unlike the two thresholds set in the
	 * constructor.
	 */
	private int mMaxSwipeOffPath = 150;
	private int mSwipeMinDistance;
	private int mSwipeMinVelocity;
	private boolean mRunning = true;

	public final static int SWIPE_LEFT = 1;
	public final static int SWIPE_RIGHT = 2;

	public interface SimpleSwipeListener {
		void onSwipe(int direction);
		void onSingleTap();
	}

	public SwipeDetector(Activity context, SimpleSwipeListener listener) {
		mContext = context;
		mDetector = new GestureDetector(context, this);
		mListener = listener;

		final ViewConfiguration vc = ViewConfiguration.get(mContext);
		// Twice the touch slop. For example, a slop of 16 pixels requires more than 32 pixels of
		// horizontal travel.
		mSwipeMinDistance = vc.getScaledTouchSlop()*2;
		mSwipeMinVelocity = vc.getScaledMinimumFlingVelocity();
	}

	public void onTouchEvent(MotionEvent event){
		if(mRunning)
			mDetector.onTouchEvent(event);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
						   float velocityY) {
		boolean result = false;
		// GestureDetector can pass a null first event; no swipe is reported in that case.
		if (e1 == null || e2 == null)
			return result;
		final float xDistance = Math.abs(e1.getX() - e2.getX());
		final float yDistance = Math.abs(e1.getY() - e2.getY());
		final float velocityXAbs = Math.abs(velocityX);
		final float velocityYAbs = Math.abs(velocityY);

		// A horizontal swipe: little vertical drift, fast and long enough
		if (yDistance < this.mMaxSwipeOffPath && velocityXAbs > this.mSwipeMinVelocity
				&& xDistance > this.mSwipeMinDistance) {
			// A start point to the right of the end point means the finger moved leftward.
			if (e1.getX() > e2.getX()) {
				mListener.onSwipe(SWIPE_LEFT);
			} else {
				mListener.onSwipe(SWIPE_RIGHT);
			}

			result = true;
		}

		return result;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		mListener.onSingleTap();

		return true;
	}


}
