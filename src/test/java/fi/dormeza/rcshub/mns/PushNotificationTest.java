/*
 * Tests how pushed MNS notifications reach the device and what each kind does on screen. An
 * in-process push server started through PushHost sends a payload of short XML tags to the
 * registered user, nextPopUp returns the pop-up activity, and the test clicks its controls and
 * then waits with runUntil for the web request, feedback view or delivery receipt that should
 * follow. In these payloads <t> selects the pop-up kind, <x> holds the text, <w> a base address
 * that the chosen answer word is appended to, <nN> the answer words and <i> an image the server
 * serves from putFile. The user is registered before each test and the host is stopped after it.
 */
package fi.dormeza.rcshub.mns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.neusoft.mnslib.c2dm.C2DMManager;
import com.neusoft.mnslib.ui.MNSNotificationDisplayer;

import devicestub.DeviceCalendarProvider;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.LauncherUtils;
import fi.dormeza.rcshub.testutil.PushHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import mnsserver.MnsPushServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Notifications the MNS server pushes to a registered device: the pop-up of each built-in kind with its text,
 * image, buttons and feedback; fetched (category 9) and app-specific (category 10) payloads; receipts.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /**
     * Number that each test registers and sends its pushes to.
     */
    private static final String USER = "+358401234567";

    private MnsPushServer server;
    private Application app;
    private String web;

    @Before
    public void setUp() throws Exception {
        // The server must be running before registration, and web is read from it so that
        // addresses inside the payloads point back to the same server.
        server = PushHost.start();
        app = RuntimeEnvironment.getApplication();
        web = server.webBase();
        PushHost.registerUser(USER);
    }

    @After
    public void tearDown() throws Exception {
        PushHost.stop();
    }

    /**
     * Encodes a blank 40 by 30 RGB image as PNG bytes, enough for the pop-up to decode and show a
     * drawable.
     */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Casts the view with this id to TextView; a missing or non-text view makes the test fail with
     * an exception.
     */
    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void pollShowsTextImageAndSendsTheAnswerAndReceipt() throws Exception {
        server.putFile("/img/lunch.png", png());
        // send returns the notification number; its receipt is later matched as that number and
        // the registration id joined by a colon.
        int n = server.send(USER, "<p><t>2</t><x>Lunch on Friday?</x><w>" + web + "/poll/7?answer=</w>"
                + "<n0>no</n0><n1>yes</n1><i>" + web + "/img/lunch.png</i></p>");

        MNSNotificationDisplayer popUp = PushHost.nextPopUp();
        assertEquals(popUp.getString(R.string.mns_notif_popup_title), text(popUp, R.id.mns_notif_title_area));
        assertEquals("Lunch on Friday?", text(popUp, R.id.mns_notif_poll_poll_text));
        ImageView image = (ImageView) popUp.findViewById(R.id.mns_notif_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotNull(image.getDrawable());
        // Arrival also starts the vibrator; the shadow records the pattern that was used, compared
        // here as given.
        assertArrayEquals(new long[] { 500, 500, 500, 500 },
                shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());

        popUp.findViewById(R.id.mns_notif_poll_button_accept).performClick();
        // Accept picks the <n1> word, so the request must be the <w> base with yes appended.
        PushHost.runUntil("the answer", () -> server.webRequests().contains("/poll/7?answer=yes"));
        // Waits until the feedback switcher shows its second child, where the ok text is then
        // read.
        PushHost.runUntil("the thanks", () -> ((ViewSwitcher) popUp.findViewById(R.id.mns_notif_feedback_switcher))
                .getDisplayedChild() == 1);
        assertEquals(popUp.getString(R.string.mns_notif_feedback_ok), text(popUp, R.id.mns_notif_feedback_info_text));
        PushHost.runUntil("the receipt", () -> server.receipts().contains(n + ":" + C2DMManager.getRegistrationId()));
    }

    @Test
    public void basicShowsTextAndImageThatOpensTheLink() throws Exception {
        server.putFile("/img/offer.png", png());
        // The text is XML-escaped in the payload, so the pop-up must show a plain ampersand.
        server.send(USER, "<p><t>0</t><x>Welcome &amp; enjoy</x><i>" + web + "/img/offer.png</i><o>1</o>"
                + "<r>www.example.org/offer</r></p>");

        MNSNotificationDisplayer popUp = PushHost.nextPopUp();
        assertEquals("Welcome & enjoy", text(popUp, R.id.mns_notif_basic_text_area));
        popUp.findViewById(R.id.mns_notif_image).performClick();
        Intent view = shadowOf(popUp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.example.org/offer", view.getDataString());
    }

    @Test
    public void surveySendsTheRating() throws Exception {
        server.send(USER, "<p><t>4</t><x>How was the service?</x><w>" + web + "/survey/3?stars=</w>"
                + "<n2>one</n2><n3>two</n3><n4>three</n4><n5>four</n5><n6>five</n6></p>");

        MNSNotificationDisplayer popUp = PushHost.nextPopUp();
        assertEquals("How was the service?", text(popUp, R.id.mns_notif_survey_survey_area_text));
        ((RatingBar) popUp.findViewById(R.id.mns_notif_survey_survey_area_rating)).setRating(4);
        // After the rating is set to 4, accept sends the word from <n5>: ratings one to five map
        // onto <n2> through <n6>, so the request ends in four.
        popUp.findViewById(R.id.mns_notif_survey_button_accept).performClick();
        PushHost.runUntil("the rating", () -> server.webRequests().contains("/survey/3?stars=four"));
    }

    @Test
    public void customActionShowsItsButtonsAndOpensItsAddress() throws Exception {
        String data = Base64.getEncoder().encodeToString("www.example.org/app".getBytes("UTF-8"));
        server.send(USER, "<p><t>6</t><h>Update</h><x>A new version is out</x><y>Get it</y><n>Later</n>"
                + "<e>0</e><s>" + data + "</s></p>");

        MNSNotificationDisplayer popUp = PushHost.nextPopUp();
        // The <h> heading is shown upper-cased.
        assertEquals("UPDATE", text(popUp, R.id.mns_notif_custom_action_text_area_title));
        assertEquals("A new version is out", text(popUp, R.id.mns_notif_custom_action_text_area_content));
        assertEquals("Get it", text(popUp, R.id.mns_notif_custom_action_button_accept_text));
        assertEquals("Later", text(popUp, R.id.mns_notif_custom_action_button_reject_text));
        popUp.findViewById(R.id.mns_notif_custom_action_button_accept).performClick();
        assertEquals("http://www.example.org/app", shadowOf(popUp).getNextStartedActivity().getDataString());
    }

    @Test
    public void acceptedInvitationAnswersAndGoesIntoTheCalendar() throws Exception {
        // The calendar provider is registered under the CalendarContract authority, so both the
        // app's insert and the query below reach it.
        DeviceCalendarProvider calendar = Robolectric.setupContentProvider(DeviceCalendarProvider.class,
                CalendarContract.AUTHORITY);
        calendar.addCalendar("me@example.org", "me@example.org");
        server.send(USER, "<p><t>7</t><h>Team meeting</h><x>Quarterly review</x><l>Room 4</l>"
                + "<b>20270115T0900Z</b><d>20270115T1000Z</d><w>" + web + "/invite/9?r=</w><n0>no</n0><n1>yes</n1></p>");

        MNSNotificationDisplayer popUp = PushHost.nextPopUp();
        assertEquals("TEAM MEETING", text(popUp, R.id.mns_notif_calendar_event_calendar_title));
        assertEquals("Room 4", text(popUp, R.id.mns_notif_calendar_event_calendar_location));
        // Accept answers yes through the <w> address and adds the event; the event title comes
        // from <x>, not from the <h> heading.
        popUp.findViewById(R.id.mns_notif_calendar_event_button_accept).performClick();
        PushHost.runUntil("the answer", () -> server.webRequests().contains("/invite/9?r=yes"));
        assertEquals(popUp.getString(R.string.mns_notif_event_added_ok),
                text(popUp, R.id.mns_notif_calendar_event_info_text));
        Cursor events = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[] { CalendarContract.Events.TITLE, CalendarContract.Events.EVENT_LOCATION }, null, null, null);
        assertTrue(events.moveToFirst());
        assertEquals("Quarterly review", events.getString(0));
        assertEquals("Room 4", events.getString(1));
    }

    @Test
    public void invitationGoesIntoALocalCalendarAtItsTimeInTheOtherSeason() throws Exception {
        // The default zone is saved here and restored in finally so the change does not leak into
        // later tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Helsinki"));
        try {
            Robolectric.setupContentProvider(DeviceCalendarProvider.class, CalendarContract.AUTHORITY)
                    .addCalendar("Phone", null);
            // Picks a day in the season opposite to the present one in Helsinki time: run in
            // summer it uses the January day, run in winter the July day. The event must still
            // start at 09:00 UTC, which the default zone's offset for today would not give.
            String day = TimeZone.getDefault().inDaylightTime(new Date()) ? "20270115" : "20270715";
            server.send(USER, "<p><t>7</t><h>Team meeting</h><x>Quarterly review</x><l>Room 4</l>"
                    + "<b>" + day + "T0900Z</b><d>" + day + "T1000Z</d></p>");

            PushHost.nextPopUp().findViewById(R.id.mns_notif_calendar_event_button_accept).performClick();
            Cursor events = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                    new String[] { CalendarContract.Events.DTSTART }, null, null, null);
            assertTrue(events.moveToFirst());
            // Expected start is that day at 09:00 UTC in epoch milliseconds, exactly what the
            // Z-suffixed <b> value states.
            assertEquals(LocalDate.parse(day, DateTimeFormatter.BASIC_ISO_DATE).atTime(9, 0)
                    .toInstant(ZoneOffset.UTC).toEpochMilli(), events.getLong(0));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void fetchablePayloadIsFetchedFromTheServer() throws Exception {
        // sendFetchable delivers the payload through the fetch path, and the shown text must match
        // the payload held by the server.
        server.sendFetchable(USER, "<p><t>0</t><x>Fetched from the server</x></p>");

        MNSNotificationDisplayer popUp = PushHost.nextPopUp();
        assertEquals("Fetched from the server", text(popUp, R.id.mns_notif_basic_text_area));
    }

    @Test
    public void messagesWaitingInACustomPayloadStartsTheActivatedService() throws Exception {
        // The RCS service is marked activated before the custom payload arrives.
        RcsSettings.getInstance().setServiceActivationState(true);

        // A JSON custom payload rather than XML; the test expects its t value w to signal waiting
        // messages.
        int n = server.sendCustom(USER, "{\"t\":\"w\"}");

        // The most recently started other service must be the core service class; earlier entries
        // in the list are not checked.
        PushHost.runUntil("the RCS service start", () -> !PushHost.otherServices().isEmpty()
                && LauncherUtils.CORE_SERVICE_CLASS.equals(
                        PushHost.otherServices().get(PushHost.otherServices().size() - 1).getComponent().getClassName()));
        PushHost.runUntil("the receipt", () -> server.receipts().contains(n + ":" + C2DMManager.getRegistrationId()));
    }

    @Test
    public void payloadOfAnUnknownKindShowsNothing() throws Exception {
        // <t>3</t> names no pop-up kind the displayer handles.
        int n = server.send(USER, "<p><t>3</t><x>What is this?</x></p>");

        // A receipt is still sent for the unknown kind; pumping afterwards gives any late pop-up
        // the chance to start, and none may start and nothing may have crashed.
        PushHost.runUntil("the receipt", () -> server.receipts().contains(n + ":" + C2DMManager.getRegistrationId()));
        PushHost.pump();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(PushHost.crashes().isEmpty());
    }
}
