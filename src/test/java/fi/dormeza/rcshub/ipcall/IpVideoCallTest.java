/*
 * Drives IP video calls through the shared call test base: one call placed from the app with video
 * on and one incoming video call from the simulated remote party. Each test checks which video
 * views are visible, which camera id the Robolectric camera shadow last opened, the call timer or
 * status text, and the resulting call-log and call-history rows.
 */
package fi.dormeza.rcshub.ipcall;

import static org.junit.Assert.assertEquals;

import android.provider.CallLog;
import android.view.View;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.service.RemoteParty;
import fi.dormeza.rcshub.testutil.CallTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/**
 * IP video calls, out and in: the own camera in the small preview, the remote video in the big
 * view.
 */
@RunWith(RobolectricTestRunner.class)
public class IpVideoCallTest extends CallTestCase {

    /**
     * Reads a view's visibility by id; a layout without that id makes findViewById return null, so
     * this throws.
     */
    private static int visibility(IpCallActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void outgoingVideoCallShowsCameraAndRemoteVideo() {
        IpCallActivity activity = callFromApp(ALICE, true);
        assertEquals(View.VISIBLE, visibility(activity, R.id.ipCallUiSmallPreview));
        // Camera 0 is open before the remote side has answered; the switch button below must move
        // the call to camera 1.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        RemoteParty.accepts(ALICE);
        idle();
        assertEquals(View.VISIBLE, visibility(activity, R.id.ipCallUiIncomingVideoView));
        // Advancing the clock by 2000 ms must show in the status text as 00:02.
        advance(2000);
        assertEquals("00:02", status(activity));

        activity.findViewById(R.id.ipVideoCallUiSwitchCameraButton).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        activity.findViewById(R.id.ipCallUiEndCallButton).performClick();
        idle();
        // The newest call-log row must be of the outgoing type; the history row values that follow
        // are compared as plain numbers.
        assertEquals(CallLog.Calls.OUTGOING_TYPE, (int)callLog().get(0).getAsInteger(CallLog.Calls.TYPE));
        assertEquals(21, historyRow(ALICE)[0]);
    }

    @Test
    public void incomingVideoCallIsTakenAtOnce() {
        RemoteParty.calls(ALICE, true);
        idle();
        // No answer button is pressed in this test: opening the call screen after the incoming
        // video call already shows both the remote video and the own preview.
        IpCallActivity activity = open(IpCallActivity.class);
        assertEquals(View.VISIBLE, visibility(activity, R.id.ipCallUiIncomingVideoView));
        assertEquals(View.VISIBLE, visibility(activity, R.id.ipCallUiSmallPreview));
        assertEquals(2, (int)ipCallStates().get(1));
        RemoteParty.hangsUp(ALICE);
        idle();
        assertEquals("Call ended", status(activity));
        assertEquals(20, historyRow(ALICE)[0]);
        assertEquals(1, historyRow(ALICE)[1]);
    }
}
