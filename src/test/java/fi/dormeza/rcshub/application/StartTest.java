/*
 * Boots the app from its launcher intent inside an ActivityStack and follows where it lands: the
 * splash screen, the provisioning screen's number, country and password steps, or the home screen
 * when provisioned() has written the settings first. Activities are reached through the stack's
 * start, run for simulated time, settle, top, find and back; tearDown shuts the stack down and
 * resets the push library. Engine replies are imitated by broadcasting the app's own status
 * intents limited to its package. The crash test swaps in a SecurityManager so the handler's exit
 * call throws instead of ending the JVM, then restores the previous one.
 */
package fi.dormeza.rcshub.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.widget.SearchView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.SiltaUncaughtExceptionHandler;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.provider.settings.RcsSettingsData;
import fi.dormeza.rcshub.settings.SimpleSettingsActivity;
import fi.dormeza.rcshub.testutil.ActivityStack;
import fi.dormeza.rcshub.testutil.Device;
import fi.dormeza.rcshub.testutil.Screen;

import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * The start of the program as a phone runs it: the Application from the manifest (RcseMain), the
 * launcher intent, the engine stand-in started by the app; then provisioning, the home screen and
 * the crash handler RcseMain installs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A new stack per test, created in setUp after the stores and contacts provider are in place.
     */
    private ActivityStack stack;

    @Before
    public void setUp() throws Exception {
        Device.installStores(app);
        Device.resetContactLists();
        Device.installContactsProvider(app);
        stack = new ActivityStack(app);
    }

    @After
    public void tearDown() throws Exception {
        stack.shutDown();
        Device.resetPushLibrary();
    }

    private void launch() {
        // The package manager's launch intent for this package, the same entry point a phone's
        // launcher uses.
        stack.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Must run before launch: with number, IMS user name and the provisioning flag set, the app
     * goes straight home, as provisionedStartGoesHome shows.
     */
    private void provisioned() {
        RcsSettings settings = RcsSettings.getInstance();
        settings.setMsisdn("+358409999999");
        settings.setUserProfileImsUserName("+358409999999");
        settings.writeParameter(RcsSettingsData.INITIAL_PROVISIONING_DONE, RcsSettingsData.TRUE);
    }

    private static boolean shown(Activity activity, int id) {
        // True only for VISIBLE; INVISIBLE and GONE both count as hidden.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Lets the app's worker threads and the main looper run until the condition holds
     */
    private void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Ten seconds of wall time; the condition is tested first, so a true one returns at once,
        // and each later round sleeps 10 ms then runs the stack for 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(10);
            stack.run(Duration.ofMillis(10));
        }
    }

    private void click(View view) {
        view.performClick();
        // Settling after the click lets posted work finish before the caller asserts.
        stack.settle();
    }

    /** From the launcher to the number step of provisioning */
    private AutoConfigurationAuthenticationActivity toNumberStep() {
        launch();
        // Up to 60 steps of 100 ms, six simulated seconds, stopping early once the provisioning
        // screen is on top.
        for (int i = 0; i < 60 && !(stack.top() instanceof AutoConfigurationAuthenticationActivity); i++) {
            stack.run(Duration.ofMillis(100));
        }
        AutoConfigurationAuthenticationActivity screen = (AutoConfigurationAuthenticationActivity)stack.top();
        assertTrue(shown(screen, R.id.msisdnQueryLayout));
        return screen;
    }

    private void typeNumber(Activity screen, String countryCode, String number) {
        ((EditText)screen.findViewById(R.id.countryCodeEditText)).setText(countryCode);
        ((EditText)screen.findViewById(R.id.msisdnEditText)).setText(number);
        // The Done control is found by its label text.
        click(Screen.find(screen, "Done"));
    }

    @Test
    public void firstStartShowsSplashThenProvisioning() {
        launch();
        Activity splash = stack.find(SplashActivity.class);
        assertNotNull(splash);
        assertNotNull(splash.findViewById(R.id.siltaLogo).getBackground());
        // Six simulated seconds, after which the splash must be gone.
        stack.run(Duration.ofSeconds(6));
        assertNull(stack.find(SplashActivity.class));
        Activity top = stack.top();
        assertTrue(top instanceof AutoConfigurationAuthenticationActivity);
        assertTrue(Screen.texts(top).contains("Enter your phone number"));
    }

    @Test
    public void splashRecreatedGoesOnWhenServiceStarts() {
        launch();
        // Recreating the splash checks that the new instance still receives the status broadcast
        // sent afterwards.
        stack.topController().recreate();
        // The engine, started meanwhile, reports that it runs
        Intent started = new Intent("fi.dormeza.rcshub.SERVICE_STATUS");
        // setPackage limits delivery to the app's own receivers.
        started.setPackage(app.getPackageName());
        started.putExtra("status", 1);
        app.sendBroadcast(started);
        stack.run(Duration.ofSeconds(6));
        assertNull(stack.find(SplashActivity.class));
        assertTrue(stack.top() instanceof AutoConfigurationAuthenticationActivity);
    }

    @Test
    public void provisionedStartGoesHome() {
        provisioned();
        launch();
        // One simulated second is enough to reach home when already provisioned.
        stack.run(Duration.ofSeconds(1));
        assertTrue(stack.top() instanceof SiltaHomeActivity);
        assertNull(stack.find(AutoConfigurationAuthenticationActivity.class));
        assertTrue(RcsSettings.getInstance().isServiceRegistered());
    }

    @Test
    public void countryNumberAndPasswordLeadHome() {
        AutoConfigurationAuthenticationActivity screen = toNumberStep();
        // The country button opens the picker, which becomes the top activity.
        click(screen.findViewById(R.id.countryNameButton));
        CountryPickerActivity picker = (CountryPickerActivity)stack.top();
        SearchView search = (SearchView)Screen.menu(picker).findItem(R.id.menu_item_search).getActionView();
        search.setIconified(false);
        // "Finl" narrows the list to exactly one country; false means the query is not submitted.
        search.setQuery("Finl", false);
        stack.settle();
        ListView list = (ListView)picker.findViewById(R.id.countryListView);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        stack.settle();

        // The same screen instance returns to the top, so picking closed the picker instead of
        // starting a new screen.
        assertEquals(screen, stack.top());
        assertTrue(Screen.texts(screen).contains("[Finland]"));
        // The country code is read back from the field the picker filled; the MSISDN asserted
        // below is a plus sign, that code and 401234567 joined.
        typeNumber(screen, ((EditText)screen.findViewById(R.id.countryCodeEditText)).getText().toString(), "401234567");
        assertTrue(shown(screen, R.id.passwordQueryLayout));
        ((EditText)screen.findViewById(R.id.passwordEditText)).setText("secret");
        click(Screen.find(screen, "Done"));
        // 1.5 simulated seconds for the password step to lead home.
        stack.run(Duration.ofMillis(1500));

        assertTrue(stack.top() instanceof SiltaHomeActivity);
        assertNull(stack.find(AutoConfigurationAuthenticationActivity.class));
        assertEquals("+358401234567", RcsSettings.getInstance().getMsisdn());
        assertTrue(RcsSettings.getInstance().getIsInitialProvisioningDone());
        assertTrue(RcsSettings.getInstance().isServiceRegistered());
    }

    @Test
    public void invalidNumberAndEmptyPasswordAreRefused() {
        AutoConfigurationAuthenticationActivity screen = toNumberStep();
        // An empty number and a two-digit one are both refused with the same toast.
        typeNumber(screen, "358", "");
        assertEquals(app.getString(R.string.no_international_format), ShadowToast.getTextOfLatestToast());
        // Reset so the second assertion cannot pass on the first toast.
        ShadowToast.reset();
        typeNumber(screen, "358", "12");
        assertEquals(app.getString(R.string.no_international_format), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(screen, R.id.msisdnQueryLayout));
        // The recorded provisioning state reads 10 after the refused numbers and 13 once a number
        // is accepted but the password is empty.
        assertEquals(10, RcsSettings.getInstance().getProvisioningState());

        typeNumber(screen, "358", "401234567");
        assertTrue(shown(screen, R.id.passwordQueryLayout));
        // Done with the password field left empty.
        click(Screen.find(screen, "Done"));
        assertTrue(shown(screen, R.id.passwordQueryLayout));
        assertEquals(13, RcsSettings.getInstance().getProvisioningState());
        assertFalse(RcsSettings.getInstance().getIsInitialProvisioningDone());
    }

    @Test
    public void engineErrorOffersRetry() {
        AutoConfigurationAuthenticationActivity screen = toNumberStep();
        // The engine reports that the provisioning failed
        Intent error = new Intent("fi.dormeza.rcshub.PROVISIONING_STATUS");
        error.setPackage(app.getPackageName());
        error.putExtra("engineState", 6);
        app.sendBroadcast(error);
        stack.settle();
        assertTrue(shown(screen, R.id.activationErrorLayout));
        assertFalse(shown(screen, R.id.msisdnQueryLayout));

        // Retry hides the error layout and returns to the number query.
        click(screen.findViewById(R.id.errorRetryButton));
        assertTrue(shown(screen, R.id.msisdnQueryLayout));
        assertFalse(shown(screen, R.id.activationErrorLayout));
    }

    @Test
    public void homeTabsMenuSearchAndBack() throws Exception {
        provisioned();
        launch();
        stack.run(Duration.ofSeconds(1));
        final SiltaHomeActivity home = (SiltaHomeActivity)stack.top();
        ActionBar bar = home.getSupportActionBar();
        assertEquals(3, bar.getTabCount());
        assertTrue(Screen.texts(home).containsAll(java.util.Arrays.asList("Favorites", "Contacts", "Recent")));
        // Index 2 is the Recent tab, empty because no conversations were scripted.
        bar.selectTab(bar.getTabAt(2));
        waitFor("the Recent tab", new Callable<Boolean>() {
            public Boolean call() {
                return Screen.texts(home).contains("No conversations yet");
            }
        });
        bar.selectTab(bar.getTabAt(1));
        stack.settle();

        // Each menu item must start the expected activity; getNextStartedActivity takes intents
        // from the application's queue in order.
        assertTrue(Screen.clickMenuItem(home, R.id.menu_item_settings));
        assertEquals(SimpleSettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Screen.clickMenuItem(home, R.id.menu_item_profile));
        assertEquals(OwnContactsCardActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Screen.clickMenuItem(home, R.id.menu_item_new_contact));
        Intent insert = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        // Cleared so that leftovers cannot match a later check.
        shadowOf(app).clearNextStartedActivities();
        // Broadcasts already recorded are counted so only later ones are scanned; if four were
        // present, subList starts at index 4.
        final int sent = shadowOf(app).getBroadcastIntents().size();
        assertTrue(Screen.clickMenuItem(home, R.id.menu_item_refresh_contacts));
        waitFor("the engine polling capabilities", new Callable<Boolean>() {
            public Boolean call() {
                List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
                for (Intent intent : broadcasts.subList(sent, broadcasts.size())) {
                    if ("fi.dormeza.rcshub.capability.OPTIONS_POLLING_STATUS".equals(intent.getAction())) {
                        return true;
                    }
                }
                return false;
            }
        });

        SearchView search = (SearchView)Screen.menu(home).findItem(R.id.menu_item_search).getActionView();
        // Expanding the search must hide the New contact item from the menu.
        search.setIconified(false);
        stack.settle();
        assertFalse(search.isIconified());
        assertFalse(Screen.menuTitles(home).contains("New contact"));

        // The first back collapses the search and stays on home; the second leaves home, emptying
        // the stack.
        stack.back();
        assertEquals(home, stack.top());
        assertTrue(search.isIconified());
        stack.back();
        assertNull(stack.top());
    }

    @Test
    public void crashHandlerShowsDialogAndCleansUp() throws Exception {
        provisioned();
        launch();
        stack.run(Duration.ofSeconds(1));
        // The default handler in place after startup is the app's own.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof SiltaUncaughtExceptionHandler);
        NotificationManager notifications = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A posted notification lets the test see the handler cancel it, leaving none.
        notifications.notify(1, new Notification.Builder(app, "x").setSmallIcon(android.R.drawable.stat_notify_chat).build());
        // Cleared so the next started activity is the one the handler launches.
        shadowOf(app).clearNextStartedActivities();

        // The handler ends the process with System.exit: the test's JVM refuses it
        SecurityManager previous = System.getSecurityManager();
        // checkExit throws to refuse System.exit; checkPermission is empty so every other check
        // passes, including the restore below.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            handler.uncaughtException(Thread.currentThread(), new NullPointerException());
        } catch (RuntimeException forwarded) {
            // after the refused exit the handler hands the exception on
        } finally {
            // Restored in finally whether or not the handler throws.
            System.setSecurityManager(previous);
        }
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals("fi.dormeza.rcshub.SHOW_DIALOG_UNEXCEPTED_EXCEPTION", dialog.getAction());
        // The dialog action must resolve to FileTransferDialogActivity.
        assertEquals(fi.dormeza.rcshub.filetransfer.FileTransferDialogActivity.class.getName(),
                app.getPackageManager().resolveActivity(dialog, 0).activityInfo.name);
        assertEquals(0, shadowOf(notifications).size());
        // The handler must also kill the app's own process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
