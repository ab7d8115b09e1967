/*
 * Checks push registration against the in-process push server. A receiver registered in setUp
 * collects every registration-complete broadcast in arrival order, and each test waits on that
 * list to see what was reported. Registration starts once the IMS user name is written and the
 * host clock is advanced, after which the server's record and the broadcast extras are compared. A
 * server error ends with push disabled, while an unavailable push service is reported as retrying
 * and succeeds on the next retry.
 */
package fi.dormeza.rcshub.mns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.CheckBox;

import com.google.android.gsf.GooglePushService;
import com.neusoft.mnslib.c2dm.C2DMManager;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.ContactListService;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.settings.SimpleSettingsActivity;
import fi.dormeza.rcshub.testutil.Device;
import fi.dormeza.rcshub.testutil.PushHost;

import java.util.ArrayList;
import java.util.List;

import mnsserver.MnsPushServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Registration for push: the app (RcseMain) starts the push glue, which registers once the IMS user name is
 * known; turning push off unregisters; errors come back as the settings screen reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    private static final String USER = "+358401234567";

    private MnsPushServer server;
    private Application app;
    /**
     * Filled by the receiver below, one entry per broadcast in arrival order: index 0 is the
     * registration result and index 1 the next result, from unregistering or a retry.
     */
    private final List<Intent> completions = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        server = PushHost.start();
        app = RuntimeEnvironment.getApplication();
        // Registered before any pump, so no completion broadcast can arrive before it is
        // listening.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completions.add(intent);
            }
        }, new IntentFilter(MnsApi.REGISTRATION_COMPLETE));
    }

    @After
    public void tearDown() throws Exception {
        PushHost.stop();
    }

    /**
     * Pumps once before the user name exists, then writes the name and advances 10 s of host time,
     * and waits for the first completion whether it reports success or failure.
     */
    private void registerUser() throws Exception {
        PushHost.pump();
        RcsSettings.getInstance().setUserProfileImsUserName(USER);
        PushHost.advance(10000);
        PushHost.runUntil("registration result", () -> !completions.isEmpty());
    }

    @Test
    public void registersWithTheServerOnceTheImsUserNameIsKnown() throws Exception {
        PushHost.pump();
        assertTrue(server.registrations().isEmpty());

        registerUser();

        MnsPushServer.Registration r = server.registrationOf(USER);
        // The device id must be 32 lowercase hex characters.
        assertTrue(r.deviceId.matches("[0-9a-f]{32}"));
        assertEquals("YOUR_APP_SECRET", r.appSecret);
        assertEquals(C2DMManager.getRegistrationId(), r.registrationId);
        Intent done = completions.get(0);
        assertTrue(done.getBooleanExtra(MnsApi.EXTRA_REGISTRATION_VALID, false));
        assertEquals(r.registrationId, done.getStringExtra(MnsApi.EXTRA_REGISTRATION_ID));
    }

    @Test
    public void turningPushOffInTheSettingsUnregisters() throws Exception {
        registerUser();
        Device.installContactsProvider(app);
        Device.startAppService(app, ContactListService.class);
        SimpleSettingsActivity settings = Robolectric.buildActivity(SimpleSettingsActivity.class).setup().get();
        CheckBox box = (CheckBox) settings.findViewById(R.id.enableNotificationsCheckBox);
        assertTrue(box.isChecked());

        settings.findViewById(R.id.notificationsLayout).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.enableNotificationsProgressBar).getVisibility());
        // Unregistering is over when the second completion has arrived and the checkbox is visible
        // again after its progress bar was shown.
        PushHost.runUntil("unregistration", () -> completions.size() == 2 && box.getVisibility() == View.VISIBLE);

        assertFalse(box.isChecked());
        assertTrue(server.registrations().isEmpty());
        // Unregistering sends the same completion broadcast, with valid set to false.
        assertFalse(completions.get(1).getBooleanExtra(MnsApi.EXTRA_REGISTRATION_VALID, true));
    }

    @Test
    public void serverErrorStatusIsReported() throws Exception {
        // The server answers registration with status 500, which is reported in the error text as
        // not retrying and leaves push disabled.
        server.failWith(500);

        registerUser();

        Intent done = completions.get(0);
        assertFalse(done.getBooleanExtra(MnsApi.EXTRA_REGISTRATION_VALID, true));
        assertEquals("Got status 500", done.getStringExtra(MnsApi.EXTRA_REGISTRATION_ERROR));
        assertFalse(done.getBooleanExtra(MnsApi.EXTRA_REGISTRATION_RETRYING, true));
        assertFalse(C2DMManager.isEnabled());
    }

    @Test
    public void pushServiceNotAvailableIsReportedAndRetried() throws Exception {
        // The push service's own error string is passed through unchanged as the registration
        // error.
        GooglePushService.setRegistrationError("SERVICE_NOT_AVAILABLE");

        registerUser();

        Intent failed = completions.get(0);
        assertEquals("SERVICE_NOT_AVAILABLE", failed.getStringExtra(MnsApi.EXTRA_REGISTRATION_ERROR));
        assertTrue(failed.getBooleanExtra(MnsApi.EXTRA_REGISTRATION_RETRYING, false));
        assertNull(server.registrationOf(USER));

        // the service is back: the retry alarm (10 s) registers
        GooglePushService.setRegistrationError(null);
        PushHost.advance(10000);
        PushHost.runUntil("retried registration", () -> completions.size() == 2);
        assertTrue(completions.get(1).getBooleanExtra(MnsApi.EXTRA_REGISTRATION_VALID, false));
        // The retried registration reaches the server with the current registration id.
        assertEquals(C2DMManager.getRegistrationId(), server.registrationOf(USER).registrationId);
    }
}
