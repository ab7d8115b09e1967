package fi.dormeza.rcshub.ipcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.CallLog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.service.RemoteParty;
import fi.dormeza.rcshub.testutil.CallTestCase;
import fi.dormeza.rcshub.testutil.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * IP voice calls, out and in, with the remote party played through the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class IpCallTest extends CallTestCase {

    /**
     * Tag of the notification for an ongoing or held call. Missed calls use "VOIP_CALL_MISSED".
     */
    private static final String VOIP_CALL = "VOIP_CALL";

    /**
     * Asserts that exactly one call log row exists before returning it, so a duplicated log entry
     * also fails the tests that read it.
     */
    private ContentValues lastCallLogRow() {
        List<ContentValues> rows = callLog();
        assertEquals("one call log row", 1, rows.size());
        return rows.get(0);
    }

    @Test
    public void outgoingCallAnsweredTimedAndEnded() {
        IpCallActivity activity = callFromApp(ALICE, false);
        assertEquals("Calling…", status(activity));
        // The recorded states are expected to be only 1 while the call is unanswered.
        assertEquals(Arrays.asList(1), ipCallStates());

        RemoteParty.accepts(ALICE);
        idle();
        assertEquals(Arrays.asList(1, 2), ipCallStates());
        assertEquals("Ongoing Wi-Fi call", title(notification(VOIP_CALL, ALICE)));
        // Three seconds of fake clock are expected to show "00:03" in the status, and the log
        // duration below is also 3.
        advance(3000);
        assertEquals("00:03", status(activity));

        CompoundButton mute = (CompoundButton)activity.findViewById(R.id.ipCallUiMuteButton);
        CompoundButton speaker = (CompoundButton)activity.findViewById(R.id.ipCallUiSpeakerphoneButton);
        mute.performClick();
        speaker.performClick();
        assertTrue(mute.isChecked());
        assertTrue(speaker.isChecked());
        AudioManager audio = (AudioManager)app.getSystemService(Context.AUDIO_SERVICE);
        // The toggles must reach AudioManager, not only change the buttons' checked state.
        assertTrue(audio.isMicrophoneMute());
        assertTrue(audio.isSpeakerphoneOn());

        activity.findViewById(R.id.ipCallUiEndCallButton).performClick();
        idle();
        assertEquals("Call ended", status(activity));
        // Ending the call removes the ongoing notification.
        assertNull(notification(VOIP_CALL, ALICE));
        assertEquals(Arrays.asList(1, 2, 0), ipCallStates());
        ContentValues row = lastCallLogRow();
        assertEquals(ALICE, row.getAsString(CallLog.Calls.NUMBER));
        assertEquals(CallLog.Calls.OUTGOING_TYPE, (int)row.getAsInteger(CallLog.Calls.TYPE));
        assertEquals(3, (int)row.getAsInteger(CallLog.Calls.DURATION));
        long[] history = historyRow(ALICE);
        // The history row is checked field by field at indexes 0 to 2, and the duration at index 2
        // matches the call log.
        assertEquals(17, history[0]);
        assertEquals(1, history[1]);
        assertEquals(3, history[2]);
        // The screen finishes after a delay, so it is still open right after the call ends. The
        // test waits 1.5 seconds of fake clock and then expects it to be finishing.
        advance(1500);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void incomingCallRingsIsAnsweredHeldAndHungUp() {
        RemoteParty.calls(ALICE, false);
        idle();
        IpCallActivity activity = open(IpCallActivity.class);
        // An incoming call shows the ringing controls, and answering must hide them again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ipCallUiRingingControlsFragment).getVisibility());
        assertEquals("Incoming call", status(activity));
        assertEquals(Arrays.asList(1), ipCallStates());

        activity.findViewById(R.id.answerButton).performClick();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.ipCallUiRingingControlsFragment).getVisibility());
        assertEquals(Arrays.asList(1, 2), ipCallStates());
        advance(2000);
        assertEquals("00:02", status(activity));

        RemoteParty.holdsCall(ALICE, true);
        idle();
        assertEquals("On hold", status(activity));
        // Remote hold changes both the status and the notification title, and releasing the hold
        // restores the ongoing title.
        assertEquals(app.getString(R.string.label_ipcallui_notification_title_call_onhold), title(notification(VOIP_CALL, ALICE)));
        RemoteParty.holdsCall(ALICE, false);
        idle();
        assertEquals("Ongoing Wi-Fi call", title(notification(VOIP_CALL, ALICE)));

        RemoteParty.hangsUp(ALICE);
        idle();
        assertEquals("Call ended", status(activity));
        assertEquals(CallLog.Calls.INCOMING_TYPE, (int)lastCallLogRow().getAsInteger(CallLog.Calls.TYPE));
        // An answered incoming call logs as INCOMING_TYPE, with 16 in the history row's first
        // field, where the outgoing test found 17.
        assertEquals(16, historyRow(ALICE)[0]);
    }

    @Test
    public void incomingCallRejected() {
        RemoteParty.calls(ALICE, false);
        idle();
        IpCallActivity activity = open(IpCallActivity.class);
        activity.findViewById(R.id.rejectButton).performClick();
        idle();
        assertEquals("Call ended", status(activity));
        // Rejecting while it rings goes straight from state 1 to 0, and exactly one call log row
        // must still be written.
        assertEquals(Arrays.asList(1, 0), ipCallStates());
        assertEquals(17, historyRow(ALICE)[1]);
        assertEquals(1, callLog().size());
    }

    @Test
    public void callGivenUpByRemoteIsMissed() {
        RemoteParty.calls(ALICE, false);
        idle();
        IpCallActivity activity = open(IpCallActivity.class);
        // If the caller hangs up before the user answers, the call counts as missed: a
        // "VOIP_CALL_MISSED" notification appears, the log type is MISSED_TYPE, and the screen
        // closes after the delay.
        RemoteParty.hangsUp(ALICE);
        idle();
        assertEquals("Missed Wi-Fi call", title(notification("VOIP_CALL_MISSED", ALICE)));
        assertEquals(CallLog.Calls.MISSED_TYPE, (int)lastCallLogRow().getAsInteger(CallLog.Calls.TYPE));
        assertEquals(26, historyRow(ALICE)[1]);
        advance(1500);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missedCallsOfTwoContactsOpenTheirOwnChats() {
        String bob = "+358403333333";
        RemoteParty.join(bob);
        // Each caller rings and hangs up in turn, with the delay run out each time so that the
        // screen closes before the next call.
        for (String caller : Arrays.asList(ALICE, bob)) {
            RemoteParty.calls(caller, false);
            idle();
            RemoteParty.hangsUp(caller);
            idle();
            advance(1500);
        }
        // ALICE's missed-call notification must still point at her chat after bob's missed call. A
        // notification shared between contacts would carry bob's number here.
        Intent tapped = shadowOf(notification("VOIP_CALL_MISSED", ALICE).contentIntent).getSavedIntent();
        assertEquals(ALICE, tapped.getStringExtra("contact"));
    }

    @Test
    public void callRejectedByRemoteShowsBusy() {
        IpCallActivity activity = callFromApp(ALICE, false);
        RemoteParty.rejects(ALICE);
        idle();
        // A rejection by the remote on an outgoing call shows "Busy". It is still logged as
        // outgoing, and the states go from 1 to 0.
        assertEquals("Busy", status(activity));
        assertEquals(CallLog.Calls.OUTGOING_TYPE, (int)lastCallLogRow().getAsInteger(CallLog.Calls.TYPE));
        assertEquals(Arrays.asList(1, 0), ipCallStates());
    }

    @Test
    public void callToPartyNotOnNetworkOffersPhoneCall() {
        IpCallActivity activity = callFromApp(NOT_A_USER, false);
        AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
        assertNotNull("failure dialog", dialog);
        // Calling a number outside the network opens a dialog offering a regular call.
        assertEquals("Make a regular call instead?", ((TextView)dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The phone app's part: it takes the call intent
        Device.idle();
        Intent phoneCall = nextActivity();
        assertEquals(Intent.ACTION_CALL, phoneCall.getAction());
        assertEquals("tel:" + NOT_A_USER, phoneCall.getDataString());
        // The failed IP call attempt must still leave a call log row.
        assertFalse(callLog().isEmpty());
    }

    @Test
    public void callFromPhoneContactsApp() {
        // A raw contact with a phone data row holding ALICE is inserted. The handler gets the data
        // row's URI, as the phone's contacts app would send it, and has to resolve the number from
        // it.
        ContentValues raw = new ContentValues();
        raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.example");
        long rawId = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, raw));
        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        phone.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, ALICE);
        Uri data = app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);

        Intent fromContacts = new Intent(Intent.ACTION_VIEW, data).setClass(app, IpCallNativeContactsRequestHandler.class);
        IpCallNativeContactsRequestHandler handler = Robolectric.buildActivity(IpCallNativeContactsRequestHandler.class, fromContacts).setup().get();
        // The handler only forwards the call: it finishes at once, and the call screen that opens
        // afterwards is already dialling ALICE.
        assertTrue(handler.isFinishing());
        idle();
        IpCallActivity activity = open(IpCallActivity.class);
        assertEquals("Calling…", status(activity));
        assertEquals(ALICE, ipCallStateContacts().get(0));
    }

    @Test
    public void callStateTrackerFollowsCalls() {
        final List<Integer> psStates = new ArrayList<Integer>();
        IpCallCallStateListener.IPsCallStateListener listener = new IpCallCallStateListener.IPsCallStateListener() {
            public void handlePsCallStateChange(int state) {
                psStates.add(state);
            }
        };
        // The listener sits in a static registry of IpCallCallStateListener. The finally block
        // removes it even if an assertion fails, so it cannot keep collecting states outside this
        // test.
        IpCallCallStateListener.addPsCallStateListener(listener);
        try {
            IpCallActivity activity = establishedCall();
            // While connected, the static state is expected to be 2. After the end-call button it
            // must no longer count as active, and the listener must have seen 1, 2 and 0 in that
            // order.
            assertEquals(2, IpCallCallStateListener.getIpCallState());
            assertTrue(IpCallCallStateListener.isCallConnected(app));
            activity.findViewById(R.id.ipCallUiEndCallButton).performClick();
            idle();
            assertFalse(IpCallCallStateListener.isCallActive(app));
            assertEquals(Arrays.asList(1, 2, 0), psStates);
        } finally {
            IpCallCallStateListener.removePsCallStateListener(listener);
        }
    }
}
