package fi.dormeza.rcshub.application;

import android.content.Intent;
import android.view.KeyEvent;

/**
 * Interface of a tab fragment of the home screen. The home activity forwards its events through
 * it.
 */
public interface ISiltaActivityFragment {
    /**
     * The tab of this fragment was left
     */
    public void onTabFocusLost();

    /**
     * Registration or service activation status changed
     */
    public void handleServiceStatusChanged(boolean isRegistered, boolean isServiceActivated, String statusText);

    /**
     * Returns true when the fragment consumed the back key
     */
    public boolean onBackPressed();

    public void handleActivityResult(int requestCode, int resultCode, Intent data);

    public void newIntentReceived(Intent intent);

    /**
     * Returns true when the fragment consumed the key event
     */
    public boolean dispatchKeyEvent(KeyEvent event);

    public void capabilityPollingStatusChanged(boolean ongoing);

    public String getFragmentName();
}
