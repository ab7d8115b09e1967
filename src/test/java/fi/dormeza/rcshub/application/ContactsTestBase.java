package fi.dormeza.rcshub.application;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.Window;

import com.actionbarsherlock.widget.SearchView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.provider.settings.RcsSettingsData;
import fi.dormeza.rcshub.service.LauncherUtils;
import fi.dormeza.rcshub.service.RcsCoreService;
import fi.dormeza.rcshub.service.RemoteParty;
import fi.dormeza.rcshub.testutil.Device;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;

/**
 * What the contact screens' tests share: a provisioned app over a phone book with Alice (a
 * network user, starred) and Bob (not a network user), the contact list service and the engine
 * started as the app starts them, and what a user does on the screens.
 */
public abstract class ContactsTestBase {
    protected static final String ALICE = "+358401111111";
    protected static final String BOB = "+358402222222";
    protected static final String ME = "+358409999999";

    protected final Application app = RuntimeEnvironment.getApplication();
    protected ServiceController<RcsCoreService> engine;
    protected ServiceController<ContactListService> contactListService;

    @Before
    public void setUpDevice() throws Exception {
        Device.installStores(app);
        Device.resetContactLists();
        Device.installContactsProvider(app);
        RemoteParty.leaveAll();
        RemoteParty.join(ALICE);
        addContact("Bob Builder", BOB, false);
        addContact("Alice Wonder", ALICE, true);
        // What the provisioning left
        RcsSettings.getInstance().setMsisdn(ME);
        RcsSettings.getInstance().setUserProfileImsUserName(ME);
        RcsSettings.getInstance().writeParameter(RcsSettingsData.INITIAL_PROVISIONING_DONE, RcsSettingsData.TRUE);
        knownFromEarlierRun();
        // What RcseMain asked for and what the launcher asks for
        contactListService = Device.startAppService(app, ContactListService.class);
        LauncherUtils.launchRcsService(app, false);
        engine = Device.startRequestedEngine(app);
    }

    /**
     * What the app's stores keep from an earlier run, before the app fetches the contacts.
     */
    protected void knownFromEarlierRun() {
    }

    @After
    public void tearDownDevice() throws Exception {
        if (engine != null) {
            Device.stopEngine(app, engine);
        }
        Device.resetPushLibrary();
    }

    /**
     * The user adds a contact in the phone book.
     *
     * @return the contact's id
     */
    protected long addContact(String name, String number, boolean starred) {
        ContentValues raw = new ContentValues();
        raw.put(ContactsContract.RawContacts.ACCOUNT_NAME, "me@example.com");
        raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.google");
        Uri rawUri = app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, raw);
        long rawId = ContentUris.parseId(rawUri);
        ContentValues nameRow = new ContentValues();
        nameRow.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        nameRow.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        nameRow.put(StructuredName.DISPLAY_NAME, name);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, nameRow);
        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        phone.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phone.put(Phone.NUMBER, number);
        phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);
        long contactId = contactId(name);
        if (starred) {
            ContentValues star = new ContentValues();
            star.put(ContactsContract.Contacts.STARRED, 1);
            app.getContentResolver().update(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
                    star, null, null);
        }
        return contactId;
    }

    /**
     * The user adds a number to a contact in the phone book.
     */
    protected void addNumber(String name, String number, int type) {
        Cursor c = app.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] { ContactsContract.RawContacts._ID }, ContactsContract.RawContacts.CONTACT_ID + "=?",
                new String[] { String.valueOf(contactId(name)) }, null);
        c.moveToFirst();
        long rawId = c.getLong(0);
        c.close();
        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        phone.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phone.put(Phone.NUMBER, number);
        phone.put(Phone.TYPE, type);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);
    }

    protected long contactId(String name) {
        Cursor c = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[] { ContactsContract.Contacts._ID }, ContactsContract.Contacts.DISPLAY_NAME + "=?",
                new String[] { name }, null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    /**
     * The user deletes a contact in the phone book.
     */
    protected void deleteContact(String name) {
        app.getContentResolver().delete(
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId(name)), null, null);
    }

    /**
     * Lets the app's worker threads and the main looper run until the condition holds; the
     * looper's clock moves on 10 ms a round.
     */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /**
     * Opens the home screen on the tab.
     */
    protected ActivityController<SiltaHomeActivity> openHome(int tab) {
        ActivityController<SiltaHomeActivity> home = Robolectric.buildActivity(SiltaHomeActivity.class).setup();
        home.get().getSupportActionBar().selectTab(home.get().getSupportActionBar().getTabAt(tab));
        Device.idle();
        return home;
    }

    /**
     * The activity's options menu as the action bar shows it.
     */
    protected static Menu showMenu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /**
     * The user types the text in the search field of the menu.
     */
    protected static void search(Menu menu, String text) {
        ViewGroup wrapper = (ViewGroup)menu.findItem(R.id.menu_item_search).getActionView();
        SearchView searchView = (SearchView)wrapper.getChildAt(0);
        searchView.setIconified(false);
        searchView.setQuery(text, false);
    }

    protected static boolean clickMenu(Activity activity, int itemId) {
        return Shadows.shadowOf(activity).clickMenuItem(itemId);
    }

    /**
     * The latest start request of the app's service.
     */
    protected Intent startedService(Class<?> serviceClass) {
        Intent found = null;
        Intent intent;
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && serviceClass.getName().equals(intent.getComponent().getClassName())) {
                found = intent;
            }
        }
        return found;
    }

    protected Intent nextStartedActivity() {
        return Shadows.shadowOf(app).getNextStartedActivity();
    }
}
