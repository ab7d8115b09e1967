/*
 * Drives the end-user confirmation flow under Robolectric. RemoteParty injects a network request
 * or acknowledgement into the running engine, the test takes the activity the app started, builds
 * it and works its AlertDialog. setUp writes the number and the provisioning flag before launching
 * the service, and tearDown stops the engine and resets the push library so no state carries over.
 * Answers pressed in the dialog are read back from RemoteParty by polling, because they are sent
 * off the main thread.
 */
package fi.dormeza.rcshub.euc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.provider.settings.RcsSettingsData;
import fi.dormeza.rcshub.service.LauncherUtils;
import fi.dormeza.rcshub.service.RcsCoreService;
import fi.dormeza.rcshub.service.RemoteParty;
import fi.dormeza.rcshub.testutil.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * End-user confirmation: a request of the network shown as dialog and notification and answered
 * through TermsApi; an acknowledgement shown.
 */
@RunWith(RobolectricTestRunner.class)
public class EndUserConfirmationTest {
    private static final String SUBJECT = "Terms of use";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The engine controller started in setUp. tearDown needs it to stop the engine.
     */
    private ServiceController<RcsCoreService> engine;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        Device.installStores(app);
        // The number and the provisioning flag are written before launchRcsService, so the launch
        // finds a provisioned device.
        RcsSettings.getInstance().setMsisdn("+358409999999");
        RcsSettings.getInstance().writeParameter(RcsSettingsData.INITIAL_PROVISIONING_DONE, RcsSettingsData.TRUE);
        LauncherUtils.launchRcsService(app, false);
        engine = Device.startRequestedEngine(app);
        notifications = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() throws Exception {
        Device.stopEngine(app, engine);
        Device.resetPushLibrary();
    }

    /**
     * The network's message arrives; the activity the receiver starts is shown.
     */
    private AlertDialog show(Class<?> activityClass) {
        // Lets the main looper run what the incoming message queued, so the app's startActivity is
        // recorded.
        Device.idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        // Fails if the message started a different screen than expected.
        assertEquals(activityClass.getName(), started.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, where it shows its dialog.
        // The following idle runs anything posted then, before the latest dialog is fetched.
        Robolectric.buildActivity(activityClass.asSubclass(Activity.class), started).setup();
        Device.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String message(AlertDialog dialog) {
        // The text is read from the R.id.message view in the dialog's layout.
        return ((TextView)dialog.findViewById(R.id.message)).getText().toString();
    }

    private String awaitAnswer(String id) throws InterruptedException {
        // the dialog answers on a thread of its own
        for (int i = 0; i < 500 && RemoteParty.confirmationAnswer(id) == null; i++) {
            Thread.sleep(10);
            Device.idle();
        }
        return RemoteParty.confirmationAnswer(id);
    }

    @Test
    public void requestIsShownAndAccepted() throws Exception {
        // false means no PIN is asked. The returned id keys the answer RemoteParty records.
        String id = RemoteParty.sendsConfirmationRequest(SUBJECT, "Accept the terms at http://terms.example", false);
        AlertDialog dialog = show(EndUserConfirmationRequestActivity.class);
        assertTrue(dialog.isShowing());
        assertEquals(SUBJECT, shadowOf(dialog).getTitle().toString());
        assertEquals("Accept the terms at http://terms.example", message(dialog));
        // While the request is pending, a notification sits under tag "euc" and id 444444444.
        assertNotNull(shadowOf(notifications).getNotification("euc", 444444444));
        Button accept = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Accept", accept.getText().toString());

        accept.performClick();
        assertEquals("accepted", awaitAnswer(id));
        // Answering the request removes its notification.
        assertNull(shadowOf(notifications).getNotification("euc", 444444444));
    }

    @Test
    public void requestWithPinIsRejected() throws Exception {
        // true asks for a PIN, so the dialog shows the PIN editor.
        String id = RemoteParty.sendsConfirmationRequest(SUBJECT, "Enter your PIN", true);
        AlertDialog dialog = show(EndUserConfirmationRequestActivity.class);
        EditText pin = (EditText)dialog.findViewById(R.id.pinEditor);
        assertEquals(View.VISIBLE, pin.getVisibility());
        Button accept = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Until a PIN is typed, accept is disabled and its label asks for the PIN.
        assertFalse("accepting needs the PIN", accept.isEnabled());
        assertEquals(app.getString(R.string.euc_pin_requested), accept.getText().toString());
        pin.setText("4321");
        // Typing any PIN enables accept and restores its "Accept" label.
        assertTrue(accept.isEnabled());
        assertEquals("Accept", accept.getText().toString());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Only the prefix is checked, so the answer may carry more after "rejected".
        assertTrue(awaitAnswer(id).startsWith("rejected"));
        assertNull(shadowOf(notifications).getNotification("euc", 444444444));
    }

    @Test
    public void requestWithoutTextClosesItsScreen() throws Exception {
        // A request with null text.
        RemoteParty.sendsConfirmationRequest(SUBJECT, null, false);
        Device.idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(EndUserConfirmationRequestActivity.class, started).setup().get();
        // Without text, the activity finishes itself during setup instead of showing a dialog.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void acknowledgementIsShown() throws Exception {
        // An acknowledgement carries a subject, a text and the status of the earlier answer.
        RemoteParty.sendsConfirmationAck(SUBJECT, "Your answer was received", "accepted");
        AlertDialog dialog = show(EndUserConfirmationAckDialog.class);
        assertTrue(dialog.isShowing());
        assertEquals(SUBJECT, shadowOf(dialog).getTitle().toString());
        assertEquals("Your answer was received", message(dialog));
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.label_ok), ok.getText().toString());
        // OK closes the dialog once the looper has run.
        ok.performClick();
        Device.idle();
        assertFalse(dialog.isShowing());
    }
}
