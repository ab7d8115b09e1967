/*
 * Exercises location sharing end to end under Robolectric. The in-call overlay's share path opens
 * the map picker, and its caption and place come back as an activity result and are sent. A
 * received location push opens on the map, and a failed send is resent and then forwarded through
 * the contact picker. A location received during a phone call opens the in-call map, from which
 * the own position is sent back. Each test starts activities itself, hands results back with
 * receiveResult, runs queued services with runStartedServices and then reads the outcome from the
 * transfer history by transfer id.
 */
package fi.dormeza.rcshub.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.ContactListService;
import fi.dormeza.rcshub.application.InviteContactsActivity;
import fi.dormeza.rcshub.chat.ChatUtils;
import fi.dormeza.rcshub.filetransfer.FileTransferInitiateActivity;
import fi.dormeza.rcshub.filetransfer.FileTransferReceiveActivity;
import fi.dormeza.rcshub.filetransfer.FileTransferTestBase;
import fi.dormeza.rcshub.incallui.IncallLocationTransferInitiateActivity;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.provider.settings.RcsSettingsData;
import fi.dormeza.rcshub.service.RemoteParty;
import fi.dormeza.rcshub.service.api.client.messaging.GeolocPush;
import fi.dormeza.rcshub.testutil.Device;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Location share: picking a place on the map and sending it, a received location on the map,
 * resend and forward, and the in-call map.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationShareTest extends FileTransferTestBase {

    /**
     * MIME type that each sent or received location transfer must have in the history.
     */
    private static final String GEOLOC = "application/rcspushlocation+xml";

    /**
     * The contact list service runs, as the app starts it (the location screens bind it).
     */
    @Before
    public void startContactList() throws Exception {
        // Resetting first keeps contact lists left by an earlier test out of this one; the
        // provider is installed before the service that the location screens bind is started.
        Device.resetContactLists();
        Device.installContactsProvider(app);
        Device.startAppService(app, ContactListService.class);
    }

    /** The device knows where it is. */
    private void deviceIsAt(double latitude, double longitude) {
        // Enables the GPS provider in the location shadow and then injects a fix stamped with the
        // current time; calling it again replaces the last fix, which the first test uses to move
        // the device after a place has been captioned.
        LocationManager manager = (LocationManager)app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
    }

    /**
     * Reads a private field by reflection; getDeclaredField finds only fields declared on the
     * runtime class itself, not inherited ones, and an unknown name throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Returns a fresh ArrayList on each call, because putStringArrayListExtra needs an ArrayList
     * and Arrays.asList on its own returns a fixed-size list of another type.
     */
    private ArrayList<String> alice() {
        return new ArrayList<String>(Arrays.asList(ALICE));
    }

    /**
     * Turns on automatic acceptance of incoming transfers so a received location completes when
     * queued services run, with no user tap; the auto-accept value is written as it stands.
     */
    private void autoAcceptFiles() {
        RcsSettings.getInstance().writeParameter(RcsSettingsData.AUTO_ACCEPT_FILE_TRANSFER, RcsSettingsData.TRUE);
        RcsSettings.getInstance().setFtAutoAcceptValue(2);
    }

    @Test
    public void placePickedOnMapIsSentFromInCallOverlay() throws Exception {
        // First fix: the place that must end up in the sent location even after the device moves.
        deviceIsAt(60.1699, 24.9384);
        // what the in-call overlay's location button starts
        Intent share = new Intent(app, FileTransferInitiateActivity.class)
                .setAction(FileTransferInitiateActivity.FILE_TRANSFER_FROM_APP)
                .putStringArrayListExtra("participants", alice())
                .putExtra("geolocPushCapable", RcsSettings.getInstance().isGeoLocationPushSupported())
                .putExtra("groupChat", false).putExtra("mimetype", 4);
        // Starting the initiate activity with the overlay's intent must launch the map picker for
        // a result at once, so the next started-for-result intent is the one fed to
        // LocationPushActivity below.
        Activity initiate = start(FileTransferInitiateActivity.class, share).get();
        ShadowActivity.IntentForResult pick = shadowOf(initiate).getNextStartedActivityForResult();
        assertEquals(LocationPushActivity.class.getName(), pick.intent.getComponent().getClassName());

        ActivityController<LocationPushActivity> controller = start(LocationPushActivity.class, pick.intent);
        LocationPushActivity map = controller.get();
        // Idles the main looper 600 ms of virtual time so work posted by the map screen has run
        // before the caption button is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        map.findViewById(R.id.editCaptionButton).performClick();
        // The caption dialog's view is cast straight to EditText, so the test depends on the
        // dialog's view being the text field itself.
        AlertDialog caption = latestDialog();
        ((EditText)shadowOf(caption).getView()).setText("Central station");
        caption.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals("Central station", ((TextView)map.findViewById(R.id.locationCaptionText)).getText().toString());
        deviceIsAt(60.2055, 24.6559); // a new fix leaves the captioned place
        Device.idle();
        map.sendLocation(); // the menu's "done"
        assertTrue(map.isFinishing());
        // The map is torn down before its result is handed back, matching the order in which the
        // finished picker's result would reach its caller.
        controller.pause().stop().destroy();
        // The map's result code and intent are passed back to the initiate activity by hand,
        // because the two activities were started separately here.
        shadowOf(initiate).receiveResult(pick.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        // Sending happens in services started once the result arrives; running them is what
        // creates the history row read next.
        runStartedServices();

        String id = latestTransfer();
        assertEquals(GEOLOC, historyValue(id, "mime_type"));
        // Status is compared as the string the history stores; every transfer that succeeds in
        // this class is expected to have this same value.
        assertEquals("1", historyValue(id, "status"));
        GeolocPush sent = GeolocPush.formatStrToGeoloc(historyValue(id, "_data"));
        assertEquals("Central station", sent.getLabel());
        // Both coordinates match the first fix (60.1699, 24.9384), not the later one (60.2055,
        // 24.6559), and the label is the typed caption.
        assertEquals(60.1699, sent.getLatitude(), 0.0001);
        assertEquals(24.9384, sent.getLongitude(), 0.0001);
    }

    @Test
    public void receivedLocationOpensOnMap() throws Exception {
        // Auto-accept lets the pushed location finish as soon as the started services run.
        autoAcceptFiles();
        String id = RemoteParty.sendsLocation(ALICE, "Cafe Ekberg", 60.1628, 24.9407);
        runStartedServices();
        assertEquals("1", historyValue(id, "status"));
        assertEquals(GEOLOC, historyValue(id, "mime_type"));

        // what the chat opens when the location bubble is tapped
        GeolocPush push = GeolocPush.formatStrToGeoloc(historyValue(id, "_data"));
        // Each field of the decoded push goes into its own extra, plus a contact name that the
        // marker shows as its title.
        Intent open = new Intent(app, LocationPushActivity.class).putExtra("location", true)
                .putExtra("label", push.getLabel()).putExtra("latitude", push.getLatitude())
                .putExtra("longitude", push.getLongitude()).putExtra("altitude", push.getAltitude())
                .putExtra("accuracy", push.getAccuracy()).putExtra("contact_name", "Alice");
        ActivityController<LocationPushActivity> controller = start(LocationPushActivity.class, open);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The marker is reachable only through the private field; it is read after the 600 ms idle
        // so the map has had time to place it.
        Marker marker = (Marker)field(controller.get(), "mMarker");
        assertNotNull(marker);
        assertEquals(60.1628, marker.getPosition().latitude, 0.0001);
        assertEquals(24.9407, marker.getPosition().longitude, 0.0001);
        // The push label becomes the marker snippet and the contact name its title, not the other
        // way round.
        assertEquals("Cafe Ekberg", marker.getSnippet());
        assertEquals("Alice", marker.getTitle());
        controller.pause().stop().destroy();
    }

    @Test
    public void failedLocationIsResentAndForwarded() throws Exception {
        // ALICE first answers transfers and is then made to reject, so this location ends in the
        // failed status asserted below.
        RemoteParty.answersTransfers(ALICE);
        GeolocPush push = new GeolocPush("Office", 60.2, 24.8, 15, 0, 30f);
        Intent first = new Intent(app, FileTransferInitiateActivity.class)
                .setAction(FileTransferInitiateActivity.GEOLOCATION_FROM_APP)
                .putStringArrayListExtra("participants", alice()).putExtra("geoPush", push);
        start(FileTransferInitiateActivity.class, first);
        runStartedServices();
        RemoteParty.rejects(ALICE);
        runStartedServices();
        String failed = latestTransfer();
        assertEquals("17", historyValue(failed, "status"));

        // the chat's "resend" of the failed location
        RemoteParty.leaveAll();
        // ALICE rejoins after everyone is dropped so that the resend below reaches her and
        // completes.
        RemoteParty.join(ALICE);
        // The resend copies the first intent's action and participants, rebuilds the location from
        // the XML stored for the failed transfer, and names the failed transfer as messageId.
        Intent resend = new Intent(first).putExtra("geoPush", GeolocPush.formatStrToGeoloc(historyValue(failed, "_data")))
                .putExtra("messageId", failed);
        start(FileTransferInitiateActivity.class, resend);
        runStartedServices();
        // Resending under the failed id removes that history row, and the resent location gets a
        // new id.
        assertNull("the failed one is replaced", historyValue(failed, "status"));
        String resent = latestTransfer();
        assertEquals("1", historyValue(resent, "status"));
        assertEquals("Office", GeolocPush.formatStrToGeoloc(historyValue(resent, "_data")).getLabel());

        // the chat's "forward": the user picks whom to send it to
        Intent forward = new Intent(app, FileTransferInitiateActivity.class)
                .setAction(FileTransferInitiateActivity.GEOLOCATION_FROM_APP_WITHOUT_CONTACT)
                .putExtra("geoPush", push).putExtra("messageId", resent);
        // The forward action carries no participants, so the initiate activity first opens the
        // contact picker for a result.
        Activity activity = start(FileTransferInitiateActivity.class, forward).get();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(InviteContactsActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The picker's answer is a parcelable list of contact items built from ALICE's number,
        // under the same participants key the other intents use.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(
                "participants", ChatUtils.createContactItemList(alice(), app)));
        runStartedServices();
        String forwarded = latestTransfer();
        // Forwarding creates another transfer with its own id, addressed to ALICE.
        assertTrue(!forwarded.equals(resent));
        assertEquals("1", historyValue(forwarded, "status"));
        assertEquals(ALICE, historyValue(forwarded, "contact"));
    }

    @Test
    public void locationReceivedInCallOpensInCallMapAndOwnIsSentBack() throws Exception {
        // frames come at the display's pace, as on the device (the map's indicator bounces
        // while shown)
        ShadowChoreographer.setPaused(true);
        // With the choreographer paused, frames advance only as the looper idles, 16 ms apart, so
        // each idle below steps any running animation frame by frame.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        deviceIsAt(60.17, 24.93);
        // The phone is put off hook so the location arrives while a call is in progress.
        shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        autoAcceptFiles();
        String id = RemoteParty.sendsLocation(ALICE, "Meet here", 60.1710, 24.9414);
        runStartedServices();

        Intent launcher = shadowOf(app).getNextStartedActivity();
        assertEquals(FileTransferReceiveActivity.class.getName(), launcher.getComponent().getClassName());
        assertTrue(launcher.getBooleanExtra(FileTransferReceiveActivity.INTENT_EXTRA_LAUNCH_LOCATION_SHARE, false));
        Activity receive = start(FileTransferReceiveActivity.class, launcher).get();
        // The receive activity starts the in-call map only after an idle; the test waits 1100 ms
        // of virtual time before looking for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Intent mapIntent = shadowOf(receive).getNextStartedActivity();
        assertEquals(IncallLocationActivity.class.getName(), mapIntent.getComponent().getClassName());
        // The map intent carries the received transfer's id as sessionId, tying the map to that
        // push.
        assertEquals(id, mapIntent.getStringExtra("sessionId"));

        ActivityController<IncallLocationActivity> controller = start(IncallLocationActivity.class, mapIntent);
        IncallLocationActivity map = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The marker for the received location is read from its private field once the map has had
        // 600 ms to place it.
        Marker friend = (Marker)field(map, "mReceivedMarker");
        assertNotNull("the friend's location is on the map", friend);
        assertEquals(60.1710, friend.getPosition().latitude, 0.0001);
        assertEquals(24.9414, friend.getPosition().longitude, 0.0001);

        // Sending from the in-call map starts IncallLocationTransferInitiateActivity instead of
        // sending directly.
        map.sendLocation();
        Intent send = shadowOf(map).getNextStartedActivity();
        assertEquals(IncallLocationTransferInitiateActivity.class.getName(), send.getComponent().getClassName());
        // the user closes the map (its new-location indicator bounces while it is open)
        controller.pause().stop().destroy();
        // The started intent is only recorded, so the test launches that activity itself with it
        // before running the services that send.
        start(IncallLocationTransferInitiateActivity.class, send);
        runStartedServices();
        String sent = latestTransfer();
        // The reply is a new transfer, distinct from the received one, addressed to ALICE and
        // stored with the location MIME type.
        assertTrue(!sent.equals(id));
        assertEquals(ALICE, historyValue(sent, "contact"));
        assertEquals("1", historyValue(sent, "status"));
        assertEquals(GEOLOC, historyValue(sent, "mime_type"));
    }
}
