/*
 * A retained fragment shows the answer and reject buttons for an incoming call and forwards taps
 * to its host activity, which must implement RingingActionListener. The host is captured in
 * onAttach. Once the activity is created, the buttons are wired unless the host reports the call
 * is no longer ringing, in which case they get no click handlers.
 */
package fi.dormeza.rcshub.ipcall;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fi.dormeza.rcshub.R;

public class IpCallRingingControlsFragment extends Fragment {
	/**
	 * isRinging decides whether the buttons get wired; the other two callbacks are invoked by the
	 * buttons.
	 */
	public interface RingingActionListener {
		public boolean isRinging();
		public void onAnswerAction();
		public void onRejectAction();
	}
    private static final String DTAG = "IpCallRingingControlsFragment";

    private RingingActionListener mActionListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(DTAG, "onCreate");
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(DTAG, "onCreateView");
        return inflater.inflate(R.layout.ip_call_ui_ringing_controls, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(DTAG, "onActivityCreated mIsIncoming: " + (mActionListener != null && mActionListener.isRinging()));
        super.onActivityCreated(savedInstanceState);
        // A null listener still gets buttons, because the click handlers check for null again
        // before calling.
        if (mActionListener == null || mActionListener.isRinging()) {
            setupButtons();
        }
    }

    @Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(DTAG, "onDestroyView");
	}

	@Override
    public void onAttach(Activity activity) {
        Log.d(DTAG, "onAttach");
        super.onAttach(activity);
        // The cast fails at attach time, with a message naming the activity, so a host without the
        // interface is caught before any tap. Because the instance is retained, each new activity
        // replaces the listener here.
        try {
            mActionListener = (RingingActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement RingingActionListener");
        }
    }

    /**
     * Searches the fragment's own view, which exists only after onCreateView returned it;
     * onActivityCreated runs after that.
     */
    private View findViewById(int id) {
        return getView().findViewById(id);
    }

    private void setupButtons() {
        setupAnswerButton();
        setupRejectSlider();
    }

    private void setupAnswerButton() {
        findViewById(R.id.answerButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActionListener != null) {
                    mActionListener.onAnswerAction();
                }
            }
        });
    }

    private void setupRejectSlider() {
        // Reject is a single click on rejectButton, which calls onRejectAction on the host.
        findViewById(R.id.rejectButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActionListener != null) {
                    mActionListener.onRejectAction();
                }
            }
        });
    }
}
