/*
 * Drives live video share inside an established IP call through the UI and a scripted remote
 * party. It then checks the VideoShareService state, the visible views, the notifications and the
 * toasts. An outgoing share starts from the call screen's share button and counts as accepted only
 * after RemoteParty.accepts and idle(). An incoming share arrives through RemoteParty.sharesVideo
 * and is answered on VideoShareInvitationActivity. The tests keep this order: call first, then
 * share, then the remote's answer, then idle() before any state is read.
 */
package fi.dormeza.rcshub.videoshare_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.ipcall.IpCallActivity;
import fi.dormeza.rcshub.service.RemoteParty;
import fi.dormeza.rcshub.testutil.CallTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/**
 * Live video share during an IP call, both ways.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoShareTest extends CallTestCase {

    /**
     * Passed together with ALICE to notification() to look up the paused-share notification.
     */
    private static final String PAUSED = "VIDEO_SHARE_PAUSED";

    private VideoShareService shareService() {
        // Read anew on each call, so each assertion sees the service the stack holds at that
        // moment; remoteVideoDeclined allows it to be null.
        return stack.service(VideoShareService.class);
    }

    /**
     * The user taps "Share video" on the call screen; it stays the one call screen.
     */
    private void shareOwnVideo(IpCallActivity activity) {
        // The click handler is called directly, with a null view.
        activity.onVideoShareButtonClick(null);
        // Starting a share must not open a second call screen: open() must return this very
        // instance.
        assertSame(activity, open(IpCallActivity.class));
    }

    /**
     * ALICE shares her video; the call screen asks the user.
     */
    private VideoShareInvitationActivity remoteSharesVideo() {
        RemoteParty.sharesVideo(ALICE);
        // advance(100) gives the incoming invitation time to be handled before the invitation
        // screen is looked up.
        advance(100);
        return open(VideoShareInvitationActivity.class);
    }

    @Test
    public void ownVideoSharedSwitchedPausedAndStopped() {
        IpCallActivity activity = establishedCall();
        shareOwnVideo(activity);
        assertTrue(shareService().isOutgoingShareOngoing());
        // The share is ongoing but not yet accepted until the remote answers; the acceptance shows
        // only after idle() runs the queued work.
        assertFalse(shareService().isOutgoingShareAccepted());
        RemoteParty.accepts(ALICE);
        idle();
        assertTrue(shareService().isOutgoingShareAccepted());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ipCallUiBigPreview).getVisibility());

        activity.findViewById(R.id.ipCallUiSwitchCameraButton).performClick();
        // Switching cameras must leave camera 1 as the last one opened, as Robolectric's camera
        // shadow records it.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // The paused notification must appear on pause and be gone again after resume.
        stack.topController().pause();
        assertEquals("Live video paused", title(notification(PAUSED, ALICE)));
        stack.topController().resume();
        assertNull(notification(PAUSED, ALICE));

        activity.findViewById(R.id.ipCallUiLiveVideoButton).performClick();
        idle();
        assertFalse(shareService().isShareOngoing());
    }

    @Test
    public void remoteVideoAcceptedThenSharedBothWays() {
        IpCallActivity activity = establishedCall();
        VideoShareInvitationActivity invitation = remoteSharesVideo();
        // Only the fixed end of the invitation text is checked.
        assertTrue(((TextView)invitation.findViewById(R.id.videoShareInvitationText)).getText().toString()
                .endsWith(" wants to share live video with you."));
        invitation.findViewById(R.id.videoShareInvitationAcceptButton).performClick();
        assertSame(activity, open(IpCallActivity.class));
        assertTrue(shareService().isIncomingShareOngoing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ipCallUiIncomingVideoView).getVisibility());

        shareOwnVideo(activity);
        RemoteParty.accepts(ALICE);
        idle();
        // Both directions at once: the incoming share survives the acceptance of the user's own
        // share, and the user's own preview now shows in the small view.
        assertTrue(shareService().isIncomingShareOngoing());
        assertTrue(shareService().isOutgoingShareAccepted());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ipCallUiSmallPreview).getVisibility());
    }

    @Test
    public void remoteVideoDeclined() {
        establishedCall();
        VideoShareInvitationActivity invitation = remoteSharesVideo();
        invitation.findViewById(R.id.videoShareInvitationDeclineButton).performClick();
        idle();
        assertTrue(invitation.isFinishing());
        // The service may be gone after a decline; either way, no share may be ongoing.
        assertFalse(shareService() != null && shareService().isShareOngoing());
    }

    @Test
    public void ownVideoRefusedByRemote() {
        IpCallActivity activity = establishedCall();
        shareOwnVideo(activity);
        RemoteParty.rejects(ALICE);
        idle();
        // The refusal is reported by a toast, and the service outlives the refused share.
        assertEquals("Live video was declined", ShadowToast.getTextOfLatestToast());
        assertNotNull(shareService());
        assertFalse(shareService().isOutgoingShareOngoing());
    }
}
