/*
 * Tests the overlay that IncallUiService draws over the phone's own call screen, and the diversion
 * of a dialled number into a Wi-Fi IP call. Phone state changes are simulated by setting the
 * shadow TelephonyManager's state and broadcasting ACTION_PHONE_STATE_CHANGED. The overlay's
 * buttons are found by walking every view in the shadow window manager. The overlay only appears
 * for numbers the app has already learned are RCS users, so tests request ALICE's capabilities
 * first.
 */
package fi.dormeza.rcshub.incallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import fi.dormeza.rcshub.imageshare.ImageShareInitiateActivity;
import fi.dormeza.rcshub.ipcall.IpCallActivity;
import fi.dormeza.rcshub.ipcall.IpCallIntentApi;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.RcsCoreService;
import fi.dormeza.rcshub.testutil.CallTestCase;
import fi.dormeza.rcshub.videoshare_new.VideoShareService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The share overlay over the phone's call screen, and a phone call made a Wi-Fi call.
 */
@RunWith(RobolectricTestRunner.class)
public class IncallUiTest extends CallTestCase {

    /**
     * The phone's call state changes, as the telephony stack reports it.
     */
    private void phoneState(int state, String extraState, String number) {
        // The shadow's state is set before the broadcast, so receivers that query TelephonyManager
        // see the same state as the extras. idle then runs what the broadcast triggered.
        TelephonyManager tm = (TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(state, number);
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, extraState);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        idle();
    }

    /**
     * @return the buttons of the overlay shown over other apps, by class; empty when none is shown
     */
    private List<View> overlayButtons(Class<?> buttonClass) {
        // Collects matches from every root view the window manager holds, so the list is empty
        // once the overlay window is removed.
        List<View> found = new ArrayList<View>();
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : wm.getViews()) {
            collect(view, buttonClass, found);
        }
        return found;
    }

    /**
     * Depth-first search. A matching view is added but not searched inside, while other ViewGroups
     * are searched child by child.
     */
    private static void collect(View view, Class<?> buttonClass, List<View> found) {
        if (buttonClass.isInstance(view)) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                collect(((ViewGroup)view).getChildAt(i), buttonClass, found);
            }
        }
    }

    @Test
    public void overlayDuringPhoneCallWithRcsContact() {
        // The app knows ALICE as an RCS user
        RcsCoreService.getRunningService().requestCapabilities(ALICE);
        idle();
        phoneState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, ALICE);
        assertTrue(IncallUiService.isServiceRunning());
        // The overlay exists while the phone is ringing. get(0) fails if either button is missing.
        View videoButton = overlayButtons(IncallVideoShareButton.class).get(0);
        View pictureButton = overlayButtons(IncallPictureShareButton.class).get(0);

        phoneState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, ALICE);
        // The buttons are expected to be enabled once the call is answered.
        assertTrue(videoButton.isEnabled());
        assertTrue(pictureButton.isEnabled());

        // The buttons' android:onClick handlers of the overlay service
        IncallUiService overlay = stack.service(IncallUiService.class);
        overlay.onImageShareButtonClick(pictureButton);
        Intent picture = nextActivity();
        assertEquals(ImageShareInitiateActivity.class.getName(), picture.getComponent().getClassName());
        // The picture share is started for the number in the phone call, passed as the "contact"
        // extra.
        assertEquals(ALICE, picture.getStringExtra("contact"));
        overlay.onVideoShareButtonClick(videoButton);
        idle();
        open(IpCallActivity.class);
        // The video button goes through IpCallActivity and must leave an outgoing share running in
        // VideoShareService.
        assertTrue(stack.service(VideoShareService.class).isOutgoingShareOngoing());

        overlay.onIncallChatButtonClick(overlayButtons(IncallChatButton.class).get(0));
        assertEquals("fi.dormeza.rcshub.CHAT", nextActivity().getAction());

        // The idle state must stop the service and remove the overlay window.
        phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, ALICE);
        assertFalse(IncallUiService.isServiceRunning());
        assertTrue(overlayButtons(IncallVideoShareButton.class).isEmpty());
    }

    @Test
    public void noOverlayForPhoneCallWithOtherNumber() {
        // NOT_A_USER is not known as an RCS user, so no overlay service may start at all.
        phoneState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, NOT_A_USER);
        assertFalse(IncallUiService.isServiceRunning());
        assertNull(stack.service(IncallUiService.class));
    }

    @Test
    public void phoneCallMadeWifiCall() {
        RcsCoreService.getRunningService().requestCapabilities(ALICE);
        // Wi-Fi calls are switched on, and the active network is a connected Wi-Fi one. The test
        // expects both before a dialled number is diverted.
        RcsSettings.getInstance().setWifiCallsEnabled(true);
        ConnectivityManager cm = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        idle();

        // Starts as an empty string, so a null afterwards can only come from a receiver that
        // cleared the result data.
        final String[] placed = { "" };
        Intent outgoing = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
        outgoing.putExtra(Intent.EXTRA_PHONE_NUMBER, ALICE);
        // An ordered broadcast with ALICE as the initial result data, the way the phone app
        // announces a number it is about to dial. This final receiver sees what is left after the
        // app's receiver has run.
        app.sendOrderedBroadcast(outgoing, null, new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                placed[0] = getResultData();
            }
        }, null, 0, ALICE, null);
        idle();
        // Clearing the number to null cancels the phone call. The app then opens an IP call
        // instead.
        assertNull("the phone call is not placed", placed[0]);
        IpCallActivity call = open(IpCallActivity.class);
        // The call screen's intent must be marked as a Wi-Fi call. The first recorded IP call
        // state is expected to be 1.
        assertTrue(IpCallIntentApi.isWifiCall(call.getIntent()));
        assertNotNull(stack.service(fi.dormeza.rcshub.ipcall.IpCallService.class));
        assertEquals(1, (int)ipCallStates().get(0));
    }
}
