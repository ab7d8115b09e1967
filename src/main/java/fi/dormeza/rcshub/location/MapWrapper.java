package fi.dormeza.rcshub.location;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Helper class to detect gestures on the wrapped map view.
 */
public class MapWrapper extends FrameLayout {
	/**
	 * Indicates if map is moving or not
	 */
	private boolean mIsMoving = false;

	/**
	 * Indicates if map is flinging or not
	 */
	private boolean mIsFlinging = false;

	/**
	 * Listener for map gesture events
	 */
	private OnMapGestureListener mMapGestureListener = null;

	/**
	 * Every callback returns false, so the detector only observes. Events still reach the wrapped
	 * map.
	 */
	private GestureDetector mGestureDetector = new GestureDetector(
			getContext(), new GestureDetector.OnGestureListener() {
				public boolean onDown(MotionEvent e) {
					handleMapPressed();
					return false;
				}

				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
					// A fling with zero velocity counts as the end of movement. Any other fling
					// starts movement.
					if (velocityX == 0 && velocityY == 0) {
						mIsFlinging = false;
						handleMovementEnded();
					} else {
						handleMovementStarted();
						mIsFlinging = true;
					}
					return false;
				}

				public void onLongPress(MotionEvent e) {
					handleMovementStarted();
				}

				public boolean onScroll(MotionEvent e1, MotionEvent e2,
						float distanceX, float distanceY) {
					handleMovementStarted();
					return false;
				}

				public void onShowPress(MotionEvent e) {
				}

				public boolean onSingleTapUp(MotionEvent e) {
					return false;
				}
			});

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Application context
	 */
	public MapWrapper(Context context) {
		super(context);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Application context
	 * @param attrs
	 *            Attributes
	 */
	public MapWrapper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Application context
	 * @param attrs
	 *            Attributes
	 * @param defStyle
	 *            The default style to apply to this view. If 0, no style will
	 *            be applied (beyond what is included in the theme). This may
	 *            either be an attribute resource, whose value will be retrieved
	 *            from the current theme, or an explicit style resource.
	 */
	public MapWrapper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Set map gesture listener
	 * 
	 * @param listener
	 *            OnMapGestureListener
	 */
	public void setOnMapGestureListener(OnMapGestureListener listener) {
		mMapGestureListener = listener;
	}

	/**
	 * Map pressed
	 */
	private void handleMapPressed() {
		// Accept event only if map is not moving or flinging
		if (!mIsMoving && !mIsFlinging) {
			if (mMapGestureListener != null) {
				mMapGestureListener.onMapPressed();
			}
		}
	}

	/**
	 * Listen movement start.
	 */
	private void handleMovementStarted()
	{
		// Movement start is reported once, until a matching end clears the flag.
		if (!mIsMoving) {
			mIsMoving = true;
			if (mMapGestureListener != null) {
				mMapGestureListener.onMapMovementStarted();
			}
		}
	}

	/**
	 * Listen to movement end.
	 */
	private void handleMovementEnded()
	{
		// Handle movement end event only if map is moving but not fling.
		// This is to avoid additional end event when fling goes into end of
		// fling action message.
		if (mIsMoving && !mIsFlinging) {
			mIsMoving = false;
			if (mMapGestureListener != null) {
				mMapGestureListener.onMapMovementEnded();
			}
		}
	}

	/**
	 * Map came to rest, for example at the end of a fling
	 */
	public void handleMapStopped() {
		if (mIsFlinging) {
			mIsFlinging = false;
			handleMovementEnded();
		}
	}

	/**
	 * Map released
	 */
	private void handleMapReleased()
	{
		if (mMapGestureListener != null) {
			mMapGestureListener.onMapReleased();
		}
	}

	/**
	 * Every touch passes through here before reaching the children. The super result is returned,
	 * so children are never cut off.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (mGestureDetector != null) {
			mGestureDetector.onTouchEvent(event);
		}

		// Without masking, only the final pointer lifting matches. ACTION_POINTER_UP has other
		// values.
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP: {
			// Ending movement comes before the release is reported.
			handleMovementEnded();
			handleMapReleased();
			break;
		}
		}

		return super.onInterceptTouchEvent(event);
	}

	/**
	 * Map gesture listener interface.
	 * 
	 */
	public interface OnMapGestureListener {
		public void onMapPressed();

		public void onMapReleased();

		public void onMapMovementStarted();

		public void onMapMovementEnded();
	}
}
