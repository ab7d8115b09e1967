/*
 * A retained fragment acts as a black, touch-swallowing overlay for the call screen, driven by the
 * proximity sensor. It starts hidden and listens to the sensor between onResume and onPause. After
 * enable(), it shows itself and hides the status bar when something is near, and reverses both
 * when the object moves away. After disable(), the next sensor event restores the call UI if the
 * overlay was up. A static flag lets other code ask whether the overlay is covering the screen.
 */
package fi.dormeza.rcshub.ipcall;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import fi.dormeza.rcshub.R;

public class IpCallProximityFragment extends Fragment {
    private static final String DTAG = "IpCallProximityFragment";

    /**
     * Readings below 2.0 count as near, in the sensor's centimetre units.
     */
    private final float PROXIMITY_THRESHOLD = 2.0f;
    private boolean mIsEnabled = false;
    /**
     * Static, so it is shared by all instances and outlives this one; isActivated reads it without
     * a fragment reference.
     */
    private static boolean mIsActivated = false;

    private SensorManager mSensorManager;
    private Sensor mProximity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(DTAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Retained across activity recreation, so the sensor fields and the enabled flag persist.
        setRetainInstance(true);

        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(DTAG, "onCreateView");
        View view = inflater.inflate(R.layout.ip_call_ui_black, container, false);

        // Swallow all touches while the overlay covers the call UI
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(DTAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // Starts with the call UI shown, which keeps this overlay hidden until the sensor reports
        // near.
        setIpCallUiVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        Log.d(DTAG, "onResume");
        super.onResume();
        // Listening only while resumed keeps the sensor off in the background; onPause unregisters
        // this same listener.
        mSensorManager.registerListener(mProximityDetector, mProximity, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onPause() {
        Log.d(DTAG, "onPause");
        super.onPause();
        mSensorManager.unregisterListener(mProximityDetector);
    }

    private SensorEventListener mProximityDetector = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // While disabled, the first event after an active overlay restores the status bar and
            // the call UI once; clearing the flag makes later events do nothing.
            if (!mIsEnabled) {
                if (mIsActivated) {
                    Activity fragmentActivity = getActivity();
                    if (fragmentActivity == null) {
                        return;
                    }

                    setTitlebarVisibility(View.VISIBLE);
                    setIpCallUiVisibility(View.VISIBLE);
                }
                mIsActivated = false;
                return;
            }

            if (Sensor.TYPE_PROXIMITY == event.sensor.getType()) {
                Activity fragmentActivity = getActivity();
                if (fragmentActivity == null) {
                    return;
                }

                float distance = event.values[0];
                Log.d(DTAG, "onSensorChanged distance: " + distance);
                // Near needs a non-negative reading under both the threshold and the sensor's
                // maximum range. With a maximum of 1.0, a reading of 0.0 is near and 1.0 is far.
                // With a maximum of 5.0, a reading of 3.0 is far because of the threshold.
                boolean isNear = (0.0 <= distance && distance < PROXIMITY_THRESHOLD &&
                		distance < event.sensor.getMaximumRange());

                int visibility = isNear ? View.INVISIBLE : View.VISIBLE;
                mIsActivated = isNear;

                setTitlebarVisibility(visibility);
                setIpCallUiVisibility(visibility);
            }
        }
    };

    public void enable() {
        Log.d(DTAG, "enable");
        mIsEnabled = true;
    }

    public void disable() {
        Log.d(DTAG, "disable");
        mIsEnabled = false;
    }

	private void setTitlebarVisibility(int visibility) {
        Log.d(DTAG, "setTitlebarVisibility");
        Window window = getActivity().getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Clearing FLAG_FULLSCREEN brings the status bar back and setting it hides it; the
        // attributes must be written back to the window for the change to apply.
        if (visibility == View.VISIBLE) {
            layoutParams.flags = layoutParams.flags & (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        getActivity().getWindow().setAttributes(layoutParams);
    }

    // The fragment is a black overlay: it is hidden while the call UI is visible
    private void setIpCallUiVisibility(int visibility) {
        Log.d(DTAG, "setIpCallUiVisibility");

        // The transaction shows or hides this fragment itself; commit schedules it rather than
        // applying it at once.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (visibility == View.VISIBLE) {
            ft.hide(this);
        } else {
            ft.show(this);
        }
        ft.commit();
    }

    public static boolean isActivated() {
        return mIsActivated;
    }
}
