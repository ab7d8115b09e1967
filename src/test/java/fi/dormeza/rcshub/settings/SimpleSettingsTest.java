/*
 * Drives SimpleSettingsActivity through an ActivityController, with the core service already
 * running. setUp marks the user provisioned, turns on AutoAcceptFileTransfer so that row is shown,
 * and starts ContactListService and the core service as the app would. open and close run the
 * activity lifecycle. tapRow and choose act as the user. awaitServiceRequest and aliceCapabilities
 * poll for about 5 s, because the screen and the app's receivers work on threads of their own.
 * tearDown closes any open screen, stops the engine if it is still running and resets the push
 * library.
 */
package fi.dormeza.rcshub.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.ContactListService;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.provider.settings.RcsSettingsData;
import fi.dormeza.rcshub.service.LauncherUtils;
import fi.dormeza.rcshub.service.RcsCoreService;
import fi.dormeza.rcshub.service.RemoteParty;
import fi.dormeza.rcshub.service.api.client.capability.Capabilities;
import fi.dormeza.rcshub.service.api.client.contacts.ContactsApi;
import fi.dormeza.rcshub.testutil.Device;
import fi.dormeza.rcshub.testutil.Screen;
import fi.dormeza.rcshub.utils.RestartCoreService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The user settings screen: the service switched off and on, the user's choices stored in
 * RcsSettings and shown again on the next start, contacts fetched, About.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleSettingsTest {
    private static final String ALICE = "+358401111111";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced whenever a test restarts the service, so that tearDown stops the current instance.
     */
    private ServiceController<RcsCoreService> engine;
    /**
     * Null once the screen is closed; close sets it back to null so tearDown does not destroy the
     * activity twice.
     */
    private ActivityController<SimpleSettingsActivity> screen;

    @Before
    public void setUp() throws Exception {
        Device.installStores(app);
        Device.installContactsProvider(app);
        RemoteParty.leaveAll();
        RemoteParty.join(ALICE);
        RcsSettings settings = RcsSettings.getInstance();
        settings.setMsisdn("+358409999999");
        settings.setUserProfileImsUserName("+358409999999");
        settings.writeParameter(RcsSettingsData.INITIAL_PROVISIONING_DONE, RcsSettingsData.TRUE);
        // as the technical settings' Done stores it (the auto-accept row is shown only then)
        settings.writeParameter("AutoAcceptFileTransfer", RcsSettingsData.TRUE);
        // what RcseMain and the launcher ask for
        Device.resetContactLists();
        Device.startAppService(app, ContactListService.class);
        LauncherUtils.launchRcsService(app, false);
        engine = Device.startRequestedEngine(app);
    }

    @After
    public void tearDown() throws Exception {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        // Tests may already have stopped the engine themselves, so whether the service is still
        // running decides the stop, not whether the field is set.
        if (RcsCoreService.getRunningService() != null) {
            Device.stopEngine(app, engine);
        }
        Device.resetPushLibrary();
    }

    private SimpleSettingsActivity open() {
        // setup runs create, start and resume, and idling then lets work posted during those steps
        // finish.
        screen = Robolectric.buildActivity(SimpleSettingsActivity.class).setup();
        Device.idle();
        return screen.get();
    }

    private void close() {
        screen.pause().stop().destroy();
        screen = null;
    }

    /**
     * Taps the row showing the label.
     */
    private void tapRow(String label) {
        // The label may sit in a child view, so the loop walks up the parents to the first
        // clickable view, which is the row itself.
        View view = Screen.find(screen.get(), label);
        assertNotNull("row " + label + " shown", view);
        while (!view.isClickable()) {
            view = (View)view.getParent();
        }
        view.performClick();
        Device.idle();
    }

    /**
     * Picks an entry of the choice dialog the row opened.
     */
    private void choose(int index) {
        // Acts on the most recent dialog, so the previous tap must have opened one.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        Device.idle();
    }

    private String text(int id) {
        return ((TextView)screen.get().findViewById(id)).getText().toString();
    }

    /**
     * Polls up to 500 rounds with a 10 ms sleep each, about 5 s. Each round drains the recorded
     * start or stop queue. Intents for other classes are consumed and discarded, so a later call
     * will not see them. Returns null on timeout.
     */
    private Intent awaitServiceRequest(boolean stop, String serviceClass) throws InterruptedException {
        // the screen starts and stops the engine on threads of its own
        for (int i = 0; i < 500; i++) {
            Device.idle();
            Intent intent;
            while ((intent = stop ? shadowOf(app).getNextStoppedService() : shadowOf(app).getNextStartedService()) != null) {
                if (serviceClass.equals(intent.getComponent().getClassName())) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        return null;
    }

    /**
     * @return Alice's chat, file and IP call capabilities once they are all as expected (the app's
     *         receiver changes them on a thread of its own), else as they are after 5 s
     */
    private List<Boolean> aliceCapabilities(boolean expected) throws InterruptedException {
        List<Boolean> caps = null;
        // caps starts as null, so the loop runs at least once. It stops as soon as all three flags
        // equal the expected value; a reading such as [false, true, true] while waiting for false
        // keeps it polling.
        for (int i = 0; i < 500 && !Arrays.asList(expected, expected, expected).equals(caps); i++) {
            Thread.sleep(10);
            Device.idle();
            Capabilities known = new ContactsApi(app).getContactInfo(ALICE).getCapabilities();
            caps = Arrays.asList(known.isImSessionSupported(), known.isFileTransferSupported(), known.isIPVoiceCallSupported());
        }
        return caps;
    }

    @Test
    public void serviceSwitchedOffAndOn() throws Exception {
        // Asked directly on the running service, so all three of ALICE's capabilities start out
        // true.
        RcsCoreService.getRunningService().requestCapabilities(ALICE);
        assertEquals(Arrays.asList(true, true, true), aliceCapabilities(true));
        open();
        CheckBox service = (CheckBox)screen.get().findViewById(R.id.joynFeaturesCheckBox);
        assertTrue(service.isChecked());

        tapRow("joyn services");
        // Only the stop request is recorded, so the test stops the engine itself on the next line.
        assertNotNull("the engine is stopped", awaitServiceRequest(true, LauncherUtils.CORE_SERVICE_CLASS));
        Device.stopEngine(app, engine);
        assertFalse(RcsSettings.getInstance().isServiceActivated());
        assertEquals(app.getString(R.string.status_joyn_services_disabled), text(R.id.joynServicesStatusTextSimpleSettings));
        assertEquals(Arrays.asList(false, false, false), aliceCapabilities(false));

        tapRow("joyn services");
        Intent start = awaitServiceRequest(false, LauncherUtils.CORE_SERVICE_CLASS);
        assertNotNull("the engine is started", start);
        // The recorded start intent is reused to build the new engine, as the system would.
        engine = Device.startEngine(app, start);
        assertTrue(RcsSettings.getInstance().isServiceActivated());
        assertTrue(RcsSettings.getInstance().isServiceRegistered());
        // Once the service is back on, the disabled-status text is hidden.
        assertEquals(View.GONE, screen.get().findViewById(R.id.joynServicesStatusTextSimpleSettings).getVisibility());
        assertEquals(Arrays.asList(true, true, true), aliceCapabilities(true));
    }

    @Test
    public void choicesAreStoredAndShownOnNextStart() throws Exception {
        RcsSettings settings = RcsSettings.getInstance();
        // The receipts setting is toggled from whatever its current value is, so the test does not
        // depend on its default.
        boolean receipts = settings.isImDisplayedNotificationActivated();
        // Wi-Fi calls start off, so the tap below must turn them on.
        settings.setWifiCallsEnabled(false);
        open();
        ((EditText)screen.get().findViewById(R.id.displayNameEditText)).setText("Anna");
        tapRow("Send read receipts");
        tapRow("Wi-Fi calls");
        tapRow(app.getString(R.string.setting_item_enable_wifi_calls_when_signal_strength_above));
        // The third entry must store a signal strength of 30, which the screen shows again through
        // percent_format.
        choose(2);
        tapRow("Compress images");
        choose(2);
        tapRow("Automatically accept incoming files");
        choose(1);
        tapRow("Image size in chat");
        choose(1);
        tapRow("Show contacts");
        choose(1);
        tapRow("Services enabled when roaming");
        choose(1);
        // Choosing to stay enabled while roaming opens a confirmation with the acceptance message.
        // Only the positive button makes roaming authorised.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.settings_item_services_enabled_when_roaming_acceptance),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        // Closing runs pause, stop and destroy. The name typed with setText is expected in the
        // settings only after this, and reopening then checks that every row is read back from
        // RcsSettings.
        close();

        assertEquals("Anna", settings.getUserProfileImsDisplayName());
        assertEquals(!receipts, settings.isImDisplayedNotificationActivated());
        assertTrue(settings.isWifiCallsEnabled());
        assertEquals(30, settings.getVoWiFiCallSignalStrength());
        assertEquals(2, settings.getImageCompressionValue());
        assertEquals(1, settings.getFtAutoAcceptValue());
        assertTrue(settings.showLargeFtIconInChatView());
        assertTrue(settings.showSiltaContacts());
        assertTrue(settings.isRoamingAuthorized());

        open();
        assertEquals("Anna", text(R.id.displayNameEditText));
        assertEquals(!receipts, ((CheckBox)screen.get().findViewById(R.id.sendReadReceiptsCheckBox)).isChecked());
        assertTrue(((CheckBox)screen.get().findViewById(R.id.enableWifiCallsLayoutCheckBox)).isChecked());
        assertEquals(app.getString(R.string.percent_format, 30), text(R.id.wifiCallSignalStrengthLayoutDescription));
        assertEquals(app.getString(R.string.setting_item_option_always), text(R.id.imageCompressLabelValue));
        assertEquals(app.getString(R.string.setting_item_option_in_home_network_only), text(R.id.autoAcceptFileLabelValue));
        assertEquals(app.getString(R.string.setting_item_option_large), text(R.id.ftIconSizeLabelValue));
        assertEquals(app.getString(R.string.setting_item_option_silta_contacts), text(R.id.contactListFilterLabelValue));
        assertEquals(app.getString(R.string.setting_item_option_always), text(R.id.enableWhileRoamingLabelValue));
    }

    @Test
    public void choiceChangedElsewhereIsKeptOnResume() throws Exception {
        RcsSettings settings = RcsSettings.getInstance();
        boolean receipts = settings.isImDisplayedNotificationActivated();
        open();
        screen.pause();
        // The value is changed behind the paused screen. On resume, the checkbox must show the new
        // value and the screen must not write its older one back.
        settings.setImDisplayedNotificationActivated(!receipts);
        screen.resume();
        Device.idle();
        assertEquals(!receipts, settings.isImDisplayedNotificationActivated());
        assertEquals(!receipts, ((CheckBox)screen.get().findViewById(R.id.sendReadReceiptsCheckBox)).isChecked());
    }

    @Test
    public void roamingAllowedWhileRoamingRestartsEngine() throws Exception {
        // The active network is a connected mobile network that is roaming, so authorising roaming
        // must lead to a restart of the engine.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        mobile.setRoaming(true);
        shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
        open();
        tapRow("Services enabled when roaming");
        choose(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertTrue(RcsSettings.getInstance().isRoamingAuthorized());

        Intent restart = awaitServiceRequest(false, RestartCoreService.class.getName());
        assertNotNull("the restart is watched", restart);
        // The restart service's start is only recorded, so it is built and run here with the
        // recorded intent.
        Robolectric.buildService(RestartCoreService.class, restart).create().startCommand(0, 0);
        assertNotNull("the engine is stopped", awaitServiceRequest(true, LauncherUtils.CORE_SERVICE_CLASS));
        // the user has left the screen (with it open, the screen's licence check would switch the
        // service off when the engine reports it stopped)
        close();
        Device.stopEngine(app, engine);
        Intent relaunch = null;
        Intent intent;
        // Drains the recorded starts and keeps the last one that has EXTRA_BOOT set, which is the
        // relaunch that follows the stop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getBooleanExtra(LauncherUtils.EXTRA_BOOT, false)) {
                relaunch = intent;
            }
        }
        assertNotNull("relaunched once stopped", relaunch);
        engine = Device.startEngine(app, relaunch);
        assertTrue(RcsSettings.getInstance().isServiceRegistered());
    }

    @Test
    public void contactsFetchedAndAboutShown() throws Exception {
        open();
        tapRow("Refresh contacts");
        String done = app.getString(R.string.setting_item_refresh_done);
        // The refresh finishes on another thread, so the label is polled for about 5 s until it
        // shows the done text.
        for (int i = 0; i < 500 && !done.equals(text(R.id.fetchContactsLabelValue)); i++) {
            Thread.sleep(10);
            Device.idle();
        }
        assertEquals(done, text(R.id.fetchContactsLabelValue));

        tapRow("About");
        // The About text is label_app_about formatted with the rcs_core_app_version string.
        String about = app.getString(R.string.label_app_about, app.getString(R.string.rcs_core_app_version));
        assertEquals(about, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
