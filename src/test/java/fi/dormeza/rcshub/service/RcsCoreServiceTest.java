/*
 * Exercises RcsCoreService end to end under Robolectric, using the app's own entry points:
 * LauncherUtils to start it, ClientApi subclasses to bind it, and broadcasts to observe it. setUp
 * installs the stores through Device and resets RemoteParty so that only ALICE is a network user;
 * BOB is never joined and so drives the failure paths. startProvisionedEngine marks the settings
 * provisioned and then launches. connect binds an API and waits for its connected callback.
 * broadcasts filters the intents the shadow application recorded. tearDown stops whatever engine
 * the test started.
 */
package fi.dormeza.rcshub.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import fi.dormeza.rcshub.provider.eab.ContactsManager;
import fi.dormeza.rcshub.provider.messaging.RichMessaging;
import fi.dormeza.rcshub.provider.messaging.RichMessagingData;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.provider.settings.RcsSettingsData;
import fi.dormeza.rcshub.service.api.client.ClientApi;
import fi.dormeza.rcshub.service.api.client.ClientApiListener;
import fi.dormeza.rcshub.service.api.client.ClientApiUtils;
import fi.dormeza.rcshub.service.api.client.capability.Capabilities;
import fi.dormeza.rcshub.service.api.client.capability.CapabilityApi;
import fi.dormeza.rcshub.service.api.client.contacts.ContactInfo;
import fi.dormeza.rcshub.service.api.client.messaging.GeolocMessage;
import fi.dormeza.rcshub.service.api.client.messaging.IChatEventListener;
import fi.dormeza.rcshub.service.api.client.messaging.IChatSession;
import fi.dormeza.rcshub.service.api.client.messaging.InstantMessage;
import fi.dormeza.rcshub.service.api.client.messaging.MessagingApi;
import fi.dormeza.rcshub.service.api.client.messaging.MessagingApiIntents;
import fi.dormeza.rcshub.testutil.Device;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * The core service stand-in, driven through the app's own calls: the launcher starts it, the
 * client APIs bind it, remote parties are played through RemoteParty.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RcsCoreServiceTest {
    /**
     * Joined as a remote party in setUp, so capability requests and chats to this number succeed.
     */
    private static final String ALICE = "+358401111111";
    /**
     * Never joined, so requests to this number show the non-RCS and error paths.
     */
    private static final String BOB = "+358402222222";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by whichever test starts the service. It stays null when nothing was started, and
     * tearDown then has nothing to stop.
     */
    private ServiceController<RcsCoreService> engine;

    @Before
    public void setUp() throws Exception {
        Device.installStores(app);
        // RemoteParty is used through static calls, so parties from an earlier test are cleared
        // before ALICE joins again.
        RemoteParty.leaveAll();
        RemoteParty.join(ALICE);
    }

    @After
    public void tearDown() {
        if (engine != null) {
            Device.stopEngine(app, engine);
        }
    }

    private void startProvisionedEngine() {
        // The MSISDN and the initial-provisioning flag are written before the launch. Without them
        // the engine starts in the provisioning dialogue instead, as
        // provisioningDialogueFromNumberToRegistered shows with its first state of 10.
        RcsSettings.getInstance().setMsisdn("+358409999999");
        RcsSettings.getInstance().writeParameter(RcsSettingsData.INITIAL_PROVISIONING_DONE, RcsSettingsData.TRUE);
        LauncherUtils.launchRcsService(app, false);
        // Builds the service from the start request the launcher recorded. The assertion requires
        // that such a request was made.
        engine = Device.startRequestedEngine(app);
        assertNotNull("the launcher asks for the core service", engine);
    }

    private <T extends ClientApi> T connect(T api) {
        // A one-element array lets the anonymous listener set a flag that this method reads
        // afterwards.
        final boolean[] connected = { false };
        api.addApiEventListener(new ClientApiListener() {
            public void handleApiConnected() {
                connected[0] = true;
            }

            public void handleApiDisconnected() {
            }

            public void handleApiDisabled() {
            }
        });
        api.connectApi();
        // Running the main looper lets the bind and the connected callback happen before the flag
        // is checked.
        Device.idle();
        assertTrue("API connected", connected[0]);
        return api;
    }

    /**
     * Returns every broadcast sent so far with the given action, in send order. Callers pick
     * entries by position, so that order matters.
     */
    private List<Intent> broadcasts(String action) {
        List<Intent> result = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                result.add(intent);
            }
        }
        return result;
    }

    @Test
    public void facadeConnectsToStartedEngine() throws Exception {
        startProvisionedEngine();
        assertTrue(ClientApiUtils.isServiceStarted(app));
        CapabilityApi api = connect(new CapabilityApi(app));
        assertTrue(api.isImsConnected(app));
        assertTrue(RcsSettings.getInstance().isServiceRegistered());
        // The first SERVICE_STATUS broadcast recorded must carry status 1.
        assertEquals(1, broadcasts(ClientApi.SERVICE_STATUS).get(0).getIntExtra("status", 0));
    }

    @Test
    public void capabilitiesOfNetworkUserAndOfOtherNumber() throws Exception {
        startProvisionedEngine();
        CapabilityApi api = connect(new CapabilityApi(app));
        // Both requests are made before one idle, and the answers are expected in request order.
        // ALICE's answer supports IM sessions, and the contacts store then counts ALICE as RCS and
        // BOB as NOT_RCS.
        api.requestCapabilities(ALICE);
        api.requestCapabilities(BOB);
        Device.idle();
        List<Intent> answers = broadcasts("fi.dormeza.rcshub.capability.CONTACT_CAPABILITIES");
        assertEquals(2, answers.size());
        assertEquals(ALICE, answers.get(0).getStringExtra("contact"));
        assertTrue(((Capabilities)answers.get(0).getParcelableExtra("capabilities")).isImSessionSupported());
        assertEquals(BOB, answers.get(1).getStringExtra("contact"));
        assertFalse(((Capabilities)answers.get(1).getParcelableExtra("capabilities")).isImSessionSupported());
        assertTrue(ContactsManager.getInstance().isRcsValidNumber(ALICE));
        assertEquals(ContactInfo.NOT_RCS, ContactsManager.getInstance().getContactInfo(BOB).getRcsStatus());
    }

    @Test
    public void provisioningDialogueFromNumberToRegistered() throws Exception {
        // The settings are left unprovisioned here, so the engine asks for a number first.
        LauncherUtils.launchRcsService(app, false);
        engine = Device.startRequestedEngine(app);
        assertEquals(10, lastEngineState());

        // What AutoConfigurationAuthenticationActivity sends on its done buttons
        Intent number = new Intent("fi.dormeza.rcshub.PROVISIONING_STATUS_TO_ENGINE");
        // Restricting the broadcast to the app's own package means only the app's receivers get
        // it. The extras are the state and the MSISDN.
        number.setPackage(app.getPackageName());
        number.putExtra("state", 14);
        number.putExtra("msisdn", "+358409999999");
        app.sendBroadcast(number);
        Device.idle();
        // After the number the engine must report state 13, and it is not yet registered.
        assertEquals(13, lastEngineState());
        assertFalse(RcsSettings.getInstance().isServiceRegistered());

        Intent password = new Intent("fi.dormeza.rcshub.PROVISIONING_STATUS_TO_ENGINE");
        password.setPackage(app.getPackageName());
        password.putExtra("state", 15);
        password.putExtra("password", "secret");
        app.sendBroadcast(password);
        Device.idle();
        // After the password the engine must report state 11. The last IMS_STATUS must be true,
        // and the settings must now hold the provisioning flag, the MSISDN and a configured
        // profile.
        assertEquals(11, lastEngineState());
        List<Intent> ims = broadcasts(ClientApi.IMS_STATUS);
        assertTrue(ims.get(ims.size() - 1).getBooleanExtra("status", false));
        RcsSettings settings = RcsSettings.getInstance();
        assertTrue(settings.getIsInitialProvisioningDone());
        assertTrue(settings.isServiceRegistered());
        assertEquals("+358409999999", settings.getMsisdn());
        assertTrue(settings.isUserProfileConfigured());
    }

    /**
     * Reads the engineState of the last PROVISIONING_STATUS broadcast, or 0 if that extra is
     * absent. At least one such broadcast must have been sent.
     */
    private int lastEngineState() {
        List<Intent> states = broadcasts("fi.dormeza.rcshub.PROVISIONING_STATUS");
        return states.get(states.size() - 1).getIntExtra("engineState", 0);
    }

    @Test
    public void chatMessageIsDeliveredAndChatToOtherNumberFails() throws Exception {
        startProvisionedEngine();
        MessagingApi api = connect(new MessagingApi(app));
        RecordingListener alice = new RecordingListener();
        IChatSession session = api.initiateOne2OneChatSession(ALICE, null);
        // The listener is added before idling, so the session-started callback is recorded.
        session.addSessionListener(alice);
        Device.idle();
        assertTrue(alice.started);
        String messageId = session.sendMessage("Hello");
        Device.idle();
        assertEquals(messageId + " delivered", alice.statuses.get(0));
        // The delivered message must be stored in RichMessaging with status 7.
        assertEquals(7, RichMessaging.getInstance().getMessagesIntData(messageId, RichMessagingData.KEY_STATUS));

        RecordingListener bob = new RecordingListener();
        // A chat to BOB never starts and reports an IM error instead, even though it carries a
        // first message.
        api.initiateOne2OneChatSession(BOB, "Hi").addSessionListener(bob);
        Device.idle();
        assertFalse(bob.started);
        assertTrue(bob.imError);
    }

    @Test
    public void chatFromRemotePartyArrivesAsInvitation() throws Exception {
        startProvisionedEngine();
        MessagingApi api = connect(new MessagingApi(app));
        // Plays an incoming chat from ALICE. The resulting CHAT_INVITATION carries the contact,
        // the first message and a session id that getChatSession must resolve.
        RemoteParty.sendsChat(ALICE, "Hi there");
        Device.idle();
        Intent invitation = broadcasts(MessagingApiIntents.CHAT_INVITATION).get(0);
        assertEquals(ALICE, invitation.getStringExtra("contact"));
        InstantMessage first = invitation.getParcelableExtra("firstMessage");
        assertEquals("Hi there", first.getTextMessage());
        IChatSession session = api.getChatSession(invitation.getStringExtra("sessionId"));
        assertNotNull(session);
        assertEquals(ALICE, session.getRemoteContact());
    }

    /**
     * Records only the session start, IM errors and delivery statuses (each as "msgId status"),
     * and ignores the other callbacks.
     */
    private static class RecordingListener extends IChatEventListener.Stub {
        boolean started = false;
        boolean imError = false;
        final List<String> statuses = new ArrayList<String>();

        public void handleSessionStarted() {
            started = true;
        }

        public void handleSessionAborted(int reason) {
        }

        public void handleSessionTerminatedByRemote() {
        }

        public void handleReceiveMessage(InstantMessage message) {
        }

        public void handleReceiveGeoloc(GeolocMessage geoloc) {
        }

        public void handleImError(int reason) {
            imError = true;
        }

        public void handleIsComposingEvent(String contact, boolean status) {
        }

        public void handleMessageDeliveryStatus(String msgId, String status) {
            statuses.add(msgId + " " + status);
        }

        public void handleConferenceEvent(String contact, String contactDisplayname, String state, String disconnectionMethod) {
        }

        public void handleAddParticipantSuccessful() {
        }

        public void handleAddParticipantFailed(String reason) {
        }
    }
}
