/*
 * Tests the broadcast receivers that the system or the engine triggers: boot, package replaced and
 * charger connected, plus what follows once the engine has started. setUp installs the stores and
 * contacts provider, clears RemoteParty, joins Alice and writes settings so provisioning counts as
 * done. tearDown stops an engine left running and resets the push library. Receivers ask for the
 * core service through intents that Robolectric only records, so tests pick the started intent,
 * start the engine through Device, and poll with short sleeps where the app works on threads of
 * its own. Started and stopped services are read from queues that each read consumes.
 */
package fi.dormeza.rcshub.contactsobserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.provider.settings.RcsSettingsData;
import fi.dormeza.rcshub.service.LauncherUtils;
import fi.dormeza.rcshub.service.RcsCoreService;
import fi.dormeza.rcshub.service.RemoteParty;
import fi.dormeza.rcshub.service.api.client.messaging.InstantMessage;
import fi.dormeza.rcshub.testutil.Device;
import fi.dormeza.rcshub.utils.LoggingService;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * The receivers the system and the engine wake: boot, package replaced, charger connected, and the
 * registration state receiver with its licence check and logging start.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundReceiversTest {
    /**
     * The remote contact that sends the unread chat, joined to the network in setUp.
     */
    private static final String ALICE = "+358401111111";
    /**
     * The user's own number, written as MSISDN and IMS user name.
     */
    private static final String ME = "+358409999999";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by each test that starts the engine so tearDown can stop it; it stays null otherwise.
     */
    private ServiceController<RcsCoreService> engine;

    @Before
    public void setUp() throws Exception {
        Device.installStores(app);
        Device.installContactsProvider(app);
        RemoteParty.leaveAll();
        RemoteParty.join(ALICE);
        RcsSettings settings = RcsSettings.getInstance();
        settings.setMsisdn(ME);
        settings.setUserProfileImsUserName(ME);
        // Initial provisioning is marked done and the provisioning state set to 11 before any
        // receiver runs, as every test's starting point.
        settings.writeParameter(RcsSettingsData.INITIAL_PROVISIONING_DONE, RcsSettingsData.TRUE);
        settings.setProvisioningState(11);
    }

    @After
    public void tearDown() throws Exception {
        // Stops the engine only if this test started one and the service still runs;
        // bootRestartsNotificationsOfUnreadChats has already stopped it itself.
        if (engine != null && RcsCoreService.getRunningService() != null) {
            Device.stopEngine(app, engine);
        }
        Device.resetPushLibrary();
    }

    /**
     * Waits for what the app does on threads of its own (AsyncTasks), running the main looper.
     */
    private ServiceController<RcsCoreService> awaitEngineStart() throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about five seconds of wall time, running the
        // main looper before each check, and returns null if no start request appears.
        for (int i = 0; i < 500; i++) {
            Device.idle();
            ServiceController<RcsCoreService> started = Device.startRequestedEngine(app);
            if (started != null) {
                return started;
            }
            Thread.sleep(10);
        }
        return null;
    }

    private Intent nextStarted(String serviceClass) {
        Intent intent;
        // Consumes started service intents until one matches the class name. Non-matching intents
        // are dropped, so a later call no longer sees them; the result is null when the queue runs
        // out.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (serviceClass.equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private boolean wasStarted(Class<?> service) {
        return nextStarted(service.getName()) != null;
    }

    private boolean wasStopped(String serviceClass) {
        Intent intent;
        // Consumes stopped service intents in the same way, returning true at the first whose
        // component class matches.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            if (serviceClass.equals(intent.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bootRestartsNotificationsOfUnreadChats() throws Exception {
        // Starts the engine, has Alice send a chat that stays unread, then stops the engine.
        // Broadcasts are cleared so only those after boot are searched, and the stop must leave no
        // notifications.
        LauncherUtils.launchRcsService(app, false);
        engine = Device.startRequestedEngine(app);
        RemoteParty.sendsChat(ALICE, "Are you there?");
        Device.idle();
        Device.stopEngine(app, engine);
        shadowOf(app).clearBroadcastIntents();
        NotificationManager notifications = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("a stop clears the notifications", 0, shadowOf(notifications).size());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent restarted = null;
        // Polls up to 1000 times, 10 ms apart, for the chat invitation broadcast, because the boot
        // handling does not finish within one idle.
        for (int i = 0; i < 1000 && restarted == null; i++) {
            Device.idle();
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if ("fi.dormeza.rcshub.messaging.CHAT_INVITATION".equals(intent.getAction())) {
                    restarted = intent;
                }
            }
            Thread.sleep(10);
        }
        assertNotNull("the unread chat is announced again", restarted);
        assertEquals(ALICE, restarted.getStringExtra("contact"));
        // The rebroadcast must carry Alice as contact, the restart flag and the first message's
        // text.
        assertTrue(restarted.getBooleanExtra("restartNotification", false));
        assertEquals("Are you there?", ((InstantMessage)restarted.getParcelableExtra("firstMessage")).getTextMessage());
        // One more idle lets the notification from the rebroadcast be posted before counting.
        Device.idle();
        assertEquals("the chat is notified again", 1, shadowOf(notifications).size());
    }

    @Test
    public void packageReplacedRelaunchesEngine() throws Exception {
        // the system sends it with the package's URI; Robolectric registers manifest receivers by
        // their actions only, so the test sends the action alone
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED));
        Device.idle();
        // The receiver must ask for the core service with EXTRA_BOOT true; the test starts the
        // engine from that intent and checks that it registered.
        Intent start = nextStarted(LauncherUtils.CORE_SERVICE_CLASS);
        assertNotNull("the core service is started", start);
        assertTrue(start.getBooleanExtra(LauncherUtils.EXTRA_BOOT, false));
        engine = Device.startEngine(app, start);
        assertTrue(RcsSettings.getInstance().isServiceRegistered());
    }

    @Test
    public void chargerStartsEngine() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // The charger receiver's start request does not appear within one idle, so
        // awaitEngineStart polls for it.
        engine = awaitEngineStart();
        assertNotNull("the core service is started", engine);
        assertTrue(RcsSettings.getInstance().isServiceRegistered());
    }

    @Test
    public void loggingServiceStartsWithEngineWhenTurnedOn() throws Exception {
        // Writing RdLogging as true before launch must make the engine start LoggingService.
        RcsSettings.getInstance().writeParameter("RdLogging", RcsSettingsData.TRUE);
        LauncherUtils.launchRcsService(app, false);
        engine = Device.startRequestedEngine(app);
        assertTrue(wasStarted(LoggingService.class));
    }

    @Test
    public void licenceCheckSwitchesEngineOffAfterExpiry() throws Exception {
        LauncherUtils.launchRcsService(app, false);
        engine = Device.startRequestedEngine(app);
        assertTrue(RcsSettings.getInstance().isServiceRegistered());
        // Without RdLogging written, no LoggingService start must be recorded.
        assertFalse(wasStarted(LoggingService.class));

        // Ten seconds of main looper time let the licence check run. Afterwards the service is
        // deactivated, the core service stop is recorded, and the toast joins the expiry title and
        // body with a space.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(RcsSettings.getInstance().isServiceActivated());
        assertTrue(wasStopped(LauncherUtils.CORE_SERVICE_CLASS));
        assertEquals(app.getString(R.string.error_license_expired_title) + " "
                + app.getString(R.string.error_license_expired_body), ShadowToast.getTextOfLatestToast());
    }
}
