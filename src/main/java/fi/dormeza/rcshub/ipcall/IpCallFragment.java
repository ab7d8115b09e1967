package fi.dormeza.rcshub.ipcall;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

/**
 * Abstract fragment for UI events and items handling in audio and video call
 * fragments
 * 
 */
public abstract class IpCallFragment extends Fragment implements IIpCallFragment{

    /**
     * Current listener
     */
    protected IIpCallFragmentListener mFragmentListener;
    
    /**
     * Current context
     */
    protected Context mContext;
    
    /**
     * DTAG for debugging
     */
    private static final String DTAG = "IpCallFragment";
    
    /**
     * Contact number -key constant
     */
    protected static final String KEY_CONTACT_NUMBER = "contactNumber";
    
    /**
     * Contact display name -key constant
     */
    protected static final String KEY_CONTACT_DISPLAY_NAME = "contactDisplayName";
    
    /**
     * Contact number
     */
    protected String mContactNumber;
    
    /**
     * Contact display name
     */
    protected String mContactDisplayName;
    
    /**
     * Delayed task which stops the fragment and unlocks the screen orientation
     */
    private Runnable mFinishTask;
    
    /**
     * Main handler
     */
    protected Handler mHandler = new Handler();
    
    /**
     * Placeholder view returned by findViewById while the activity
     * is not available
     */
    private View mFakeViewDuringConfigurationChange;
    
    /**
     * Fragment events
     */
    protected enum FragmentEvent { 
        INITIALIZED, 
        STARTING,
        STARTED, 
        STOPPING, 
        STOPPED 
    };

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
     */
    @Override 
    public void onAttach(Activity activity) {
        Log.d(DTAG, "onAttach");
        super.onAttach(activity);
        try {
            mFragmentListener = (IIpCallFragmentListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IIpCallFragmentListener");
        }
        mContext = activity.getApplicationContext();
    }

    
    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override 
    public void onCreate(Bundle savedInstanceState) {
        Log.d(DTAG, "onCreate");
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mContactNumber = args.getString(KEY_CONTACT_NUMBER);
        mContactDisplayName = args.getString(KEY_CONTACT_DISPLAY_NAME);
        mFakeViewDuringConfigurationChange = new View(mContext); 
    }
    
    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(DTAG, "onCreateView");
        return null;
    }
    
    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDetach()
     */
    @Override
    public void onDetach() {
        Log.d(DTAG, "onDetach");
        super.onDetach();
        mFragmentListener = null;
    }
    
    /**
     * Is video enabled
     * 
     * @return true if video enabled
     */
    public boolean isVideoEnabled() {
        Log.d(DTAG, "isVideoEnabled");
        return false;
    }

    /**
     * Is audio enabled
     * 
     * @return true if audio enabled
     */
    public boolean isAudioEnabled() {
        Log.d(DTAG, "isAudioEnabled");
        return false;
    }
    
    /**
     * Is ringing
     * 
     * @return true is ringing
     */
    public boolean isRinging() {
        Log.d(DTAG, "isRinging");
        return false;
    }
    
    /**
     * Is call on hold
     * 
     * @return true if call on hold
     */
    public boolean isCallOnHold() {
        Log.d(DTAG, "isCallOnHold");
        return false;
    }
    
    /**
     * Is call connected
     * 
     * @return true if call connected
     */
    public boolean isCallConnected() {
        Log.d(DTAG, "isCallConnected");
        return false;
    }
    
    /**
     * Get audio manager implementation
     * 
     * @return audio manager
     */
    public IIpCallAudioManager getAudioManager() {
        return null;
    }
    
    /**
     * Runs the specified action on the UI thread
     * 
     * @param action the action to run on the UI thread
     */
    protected final void runOnUiThread(Runnable action) {
    	IpCallActivity activity = (IpCallActivity)getActivity();
    	if (activity != null) {
    		activity.runOnUiThread(action);
    	} else {
    		Log.d(DTAG, "runOnUiThread - ACTIVITY NOT READY");
    	}
    }
    
    /**
     * Finds a view that was identified by the id attribute from the XML that was
     * processed in onCreate(android.app.Bundle).
     * 
     * @param id The id to search for.
     * @return The view if found or null otherwise; the placeholder view
     *         if the activity is not available.
     */
    protected View findViewById(int id) {
    	IpCallActivity activity = (IpCallActivity)getActivity();
    	View ret = null;
    	if (activity != null) {
    		ret = getActivity().findViewById(id);
    	} else {
    		Log.d(DTAG, "findViewById - ACTIVITY NOT READY");
    		ret = mFakeViewDuringConfigurationChange;
    	}
    	return ret;
    }
    
    /**
     * Set toggle button checked state
     * 
     * @param id toggle button id
     * @param checked checked
     */
    protected void setToggleButtonChecked(int id, boolean checked) {
    	IpCallActivity activity = (IpCallActivity)getActivity();
    	if (activity != null) {
    		ToggleButton toggle = (ToggleButton)findViewById(id);
    		toggle.setChecked(checked);
    	} else {
    		Log.d(DTAG, "setToggleButtonChecked - ACTIVITY NOT READY");
    	}
    }
    
    /**
     * Lock current screen orientation
     */
    protected void lockCurrentScreenOrientation() {
        Log.d(DTAG, "lockCurrentScreenOrientation");
        IpCallActivity activity = (IpCallActivity)getActivity();
        if (activity != null) {
            activity.lockCurrentScreenOrientation();
        } else {
            Log.d(DTAG, "lockScreenOrientation - ACTIVITY NOT READY");
        }
    }
    
    /**
     * Lock screen orientation
     * 
     * @param orientation orientation
     */
    protected void lockScreenOrientation(int orientation) {
        Log.d(DTAG, "lockScreenOrientation");
        IpCallActivity activity = (IpCallActivity)getActivity();
        if (activity != null) {
            activity.lockScreenOrientation(orientation);
        } else {
            Log.d(DTAG, "lockScreenOrientation - ACTIVITY NOT READY");
        }
    }
    
    /**
     * Unlock screen orientation
     */
    protected void unlockScreenOrientation() {
        Log.d(DTAG, "unlockScreenOrientation");
        IpCallActivity activity = (IpCallActivity)getActivity();
        if (activity != null && !"OPENRCS".equalsIgnoreCase("vowifi")) {
            activity.unlockScreenOrientation();
        } else {
            Log.d(DTAG, "unlockScreenOrientation - ACTIVITY NOT READY");
        }
    }
    
    /**
     * Notify event 
     * 
     * @param uiEvent notified event
     */
    protected void notifyEvent(FragmentEvent uiEvent) {
        Log.d(DTAG, "notifyEvent");
        notifyEvent(uiEvent, false);
    }

    /**
     * Notify event
     * 
     * @param uiEvent notified event
     * @param reconnect true if re-connect fragmentation event
     */
    protected void notifyEvent(final FragmentEvent uiEvent, final boolean reconnect) {
        Runnable action = new Runnable() {
            // This method is run on the UI thread.
            public void run() {
                doNotifyEvent(uiEvent, reconnect);
            }
        };
        mHandler.post(action);
    }

    /**
     * Stop after delay. The screen is locked to current orientation for the
     * delay time and unlocked afterwards.
     * 
     * @param delay stop delay in milliseconds
     */
    protected void stopAfter(int delay) {
        Log.d(DTAG, "stopAfter");
        if (mFinishTask == null) {
            // Lock screen for time.
            lockCurrentScreenOrientation();
            mFinishTask = new Runnable() {
                // This method is run on the UI thread.
                public void run() {
                    Log.d(DTAG, "stopAfter - RUN");
                    onFragmentStopped();
                    unlockScreenOrientation();
                    notifyEvent(FragmentEvent.STOPPED);
                    mFinishTask = null;
                }
            };
            mHandler.postDelayed(mFinishTask, delay);
        }
    }
    
    /**
     * On Fragment stopped. Override if needed
     */
    protected void onFragmentStopped() {
        
    }
    
    /**
     * Is IP call on hold
     * 
     * @return true if IP call on hold 
     */
    protected boolean isIpCallOnHold() {
    	boolean ret = false;
    	IpCallActivity activity = (IpCallActivity)getActivity();
    	if (activity != null) {
    		ret = activity.isIpCallOnHold();
    	} else {
    		Log.d(DTAG, "isIpCallOnHold - ACTIVITY NOT READY");
    	}
    	return ret;
    }

    /**
     * Do Notify event
     * 
     * @param uiEvent notified event
     * @param reconnect reconnection state
     */
    private void doNotifyEvent(FragmentEvent uiEvent, boolean reconnect) {
        Log.d(DTAG, "doNotifyEvent");
        if (mFragmentListener == null) {
            Log.d(DTAG, "doNotifyEvent - NO LISTENER");
        } else {
            switch(uiEvent) {
            case INITIALIZED:
                mFragmentListener.onFragmentInitialized(this, reconnect);
                break;
            case STARTING:
                mFragmentListener.onFragmentStarting(this, reconnect);
                break;
            case STARTED:
                mFragmentListener.onFragmentStarted(this, reconnect);
                break;
            case STOPPING:
                mFragmentListener.onFragmentStopping(this);
                break;
            case STOPPED:
                mFragmentListener.onFragmentStopped(this);
                break;
            default:
                break;
            }
        }
    }
}
