/*
 * Robolectric tests of the settings activity, opened over a running engine. setUp seeds the
 * stores, the contacts provider and the settings with one number and finished provisioning, starts
 * the contact list service and the engine the way the launcher asks for them, and then builds the
 * activity. Helpers type into fields and press the Done menu item. awaitServiceRequest watches the
 * shadow application's service queues, because the screen starts and stops the engine
 * asynchronously. tearDown stops the engine only if one is still running, because the restart test
 * swaps engine for a new controller.
 */
package fi.dormeza.rcshub.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.ContactListService;
import fi.dormeza.rcshub.application.SiltaHomeActivity;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.provider.settings.RcsSettingsData;
import fi.dormeza.rcshub.service.LauncherUtils;
import fi.dormeza.rcshub.service.RcsCoreService;
import fi.dormeza.rcshub.testutil.Device;
import fi.dormeza.rcshub.testutil.Screen;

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
import org.robolectric.shadows.ShadowToast;

/**
 * The technical settings screen: Done stores the fields and restarts the engine, which comes back
 * started; an empty account field is refused; capabilities are updated while registered.
 */
@RunWith(RobolectricTestRunner.class)
public class TechnicalSettingsTest {
    private static final String ME = "+358409999999";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<RcsCoreService> engine;
    private ActivityController<SettingsActivity> screen;

    @Before
    public void setUp() throws Exception {
        Device.installStores(app);
        Device.resetContactLists();
        Device.installContactsProvider(app);
        RcsSettings settings = RcsSettings.getInstance();
        settings.setMsisdn(ME);
        settings.setUserProfileImsUserName(ME);
        settings.writeParameter(RcsSettingsData.INITIAL_PROVISIONING_DONE, RcsSettingsData.TRUE);
        // what RcseMain and the launcher ask for
        Device.startAppService(app, ContactListService.class);
        LauncherUtils.launchRcsService(app, false);
        // The returned controller is kept in engine so that tearDown, or the restart test, can
        // stop it.
        engine = Device.startRequestedEngine(app);
        // as the splash screen opens it
        screen = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup();
        Device.idle();
    }

    @After
    public void tearDown() throws Exception {
        screen.pause().stop().destroy();
        // The engine may already be gone if a test stopped it without starting it again.
        if (RcsCoreService.getRunningService() != null) {
            Device.stopEngine(app, engine);
        }
        Device.resetPushLibrary();
    }

    private void type(int id, String text) {
        ((EditText)screen.get().findViewById(id)).setText(text);
    }

    private void tapDone() {
        shadowOf(screen.get()).clickMenuItem(R.id.menu_item_done);
        Device.idle();
    }

    /**
     * Polls up to 500 times with a 10 ms sleep each time, so it gives up after roughly 5 seconds
     * and returns null. Each round runs pending work and then drains the chosen queue. Requests
     * for other services are taken off the queue and dropped, so a later call cannot see them.
     */
    private Intent awaitServiceRequest(boolean stop) throws InterruptedException {
        // the screen starts and stops the engine through AsyncTasks
        for (int i = 0; i < 500; i++) {
            Device.idle();
            Intent intent;
            // stop picks the stopped-service queue, otherwise the started-service queue.
            while ((intent = stop ? shadowOf(app).getNextStoppedService() : shadowOf(app).getNextStartedService()) != null) {
                if (LauncherUtils.CORE_SERVICE_CLASS.equals(intent.getComponent().getClassName())) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void doneStoresFieldsAndRestartsEngine() throws Exception {
        type(R.id.setup_password, "secret");
        type(R.id.setup_realm, "ims.example");
        type(R.id.setup_proxy_server_addr, "proxy.ims.example");
        type(R.id.setup_port, "5070");
        type(R.id.edit_chat_server, "conf");
        type(R.id.setup_maximum_chat_message_id, "700");
        type(R.id.setup_message_store_url_id, "127.0.0.1:3143");
        type(R.id.setup_message_store_user_name_id, "me");
        ((CheckBox)screen.get().findViewById(R.id.ft_capability)).setChecked(false);
        // silk first, amr third
        ((Spinner)screen.get().findViewById(R.id.silk_priority_spinner)).setSelection(1);
        ((Spinner)screen.get().findViewById(R.id.amr_priority_spinner)).setSelection(3);
        // A click rather than setChecked, so the box's click listener runs. Afterwards the FT
        // protocol is expected to be HTTP and the server field is stored.
        screen.get().findViewById(R.id.http_ft_capability).performClick();
        type(R.id.http_ft_server_text, "http://127.0.0.1:8080/ft/");
        tapDone();

        // The screen only queues the stop request, so the test stops the engine itself. It then
        // waits for the start request and starts the engine from that intent, and engine now holds
        // the new controller.
        assertNotNull("the engine is stopped", awaitServiceRequest(true));
        Device.stopEngine(app, engine);
        Intent start = awaitServiceRequest(false);
        assertNotNull("the engine is started again", start);
        engine = Device.startEngine(app, start);
        assertTrue(RcsSettings.getInstance().isServiceRegistered());

        RcsSettings settings = RcsSettings.getInstance();
        assertEquals(ME, settings.getUserProfileImsUserName());
        assertEquals("secret", settings.getUserProfileImsPassword());
        assertEquals("ims.example", settings.getUserProfileImsDomain());
        assertEquals(ME + "@ims.example", settings.getUserProfileImsPrivateId());
        assertEquals("proxy.ims.example", settings.getImsProxyAddrForMobile());
        assertEquals(5070, settings.getImsProxyPortForMobile());
        assertEquals("sip:conf@ims.example", settings.getImConferenceUri());
        assertEquals(700, settings.getMaxChatMessageLength());
        assertEquals("127.0.0.1:3143", settings.getMessageStoreUrl());
        assertEquals("me", settings.getMessageStoreUserName());
        assertFalse(settings.isFileTransferSupported());
        // Spinner positions 1 and 3 leave opus in the middle slot.
        assertEquals("silk", settings.getVoIPCodecs()[0]);
        assertEquals("opus", settings.getVoIPCodecs()[1]);
        assertEquals("amr", settings.getVoIPCodecs()[2]);
        assertEquals("HTTP", settings.getFtProtocol());
        assertEquals("http://127.0.0.1:8080/ft/", settings.getFtHttpServer());
        // the limits not touched keep their values
        assertEquals(10240, settings.getMaxFileTransferSize());
        assertEquals(2048, settings.getWarningMaxFileTransferSize());
        assertEquals(3072, settings.getMaxImageSharingSize());
        assertTrue(settings.isServiceActivated());

        // back to the main screen
        assertTrue(screen.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        // The next started activity must carry the main-screen action, and resolving it through
        // the package manager shows which activity handles it.
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals("fi.dormeza.rcshub.rcseMain", main.getAction());
        ResolveInfo home = app.getPackageManager().resolveActivity(main, 0);
        assertEquals(SiltaHomeActivity.class.getName(), home.activityInfo.name);
    }

    @Test
    public void doneKeepsAutoAcceptOfFilesOff() throws Exception {
        // Asserts the stored value is false first, so the check after Done shows the value was
        // kept rather than turned off.
        assertFalse(RcsSettings.getInstance().isFileTransferAutoAccepted());
        tapDone();
        assertFalse("the box not touched keeps the stored value", RcsSettings.getInstance().isFileTransferAutoAccepted());
        assertNotNull("the engine is stopped", awaitServiceRequest(true));
    }

    @Test
    public void emptyAccountIsRefused() throws Exception {
        // Clearing the account field must bring up the account error dialog, leave the result as
        // RESULT_CANCELED and keep the screen open.
        type(R.id.setup_identity, "");
        tapDone();
        assertEquals(app.getString(R.string.setup_error_label_set_account),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen.get()).getResultCode());
        assertFalse(screen.get().isFinishing());
        Intent stop;
        // Drains every stop request and fails if any of them names the core service.
        while ((stop = shadowOf(app).getNextStoppedService()) != null) {
            assertFalse("the engine keeps running",
                    LauncherUtils.CORE_SERVICE_CLASS.equals(stop.getComponent().getClassName()));
        }
    }

    @Test
    public void capabilitiesUpdatedWhileRegistered() throws Exception {
        // The button is looked up by its label after buttonMoreDetails is clicked. Clicking it
        // must store the cleared image-share box and show the done toast.
        screen.get().findViewById(R.id.buttonMoreDetails).performClick();
        ((CheckBox)screen.get().findViewById(R.id.image_share_capability)).setChecked(false);
        View update = Screen.find(screen.get(), "Update capabilities");
        assertNotNull("button shown", update);
        update.performClick();
        assertFalse(RcsSettings.getInstance().isImageSharingSupported());
        assertEquals(app.getString(R.string.label_done), ShadowToast.getTextOfLatestToast());
    }
}
