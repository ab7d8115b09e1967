/*
 * Shared Robolectric fixture for the file transfer tests. setUpDevice installs the stores, makes
 * ALICE the only remote party, provisions the device as ME, starts the engine and registers free
 * storage. tearDownDevice destroys the services this class started, then the engine, then resets
 * the push library. Robolectric only records the startService calls the app makes, so
 * runStartedServices pops each recorded intent and delivers it to one controller per service
 * class, keeping those controllers in mServices for teardown. The other helpers build test files
 * and contacts, and read the message history through RichMessaging and its content provider.
 */
package fi.dormeza.rcshub.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import fi.dormeza.rcshub.provider.messaging.RichMessaging;
import fi.dormeza.rcshub.provider.messaging.RichMessagingData;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.provider.settings.RcsSettingsData;
import fi.dormeza.rcshub.service.LauncherUtils;
import fi.dormeza.rcshub.service.RcsCoreService;
import fi.dormeza.rcshub.service.RemoteParty;
import fi.dormeza.rcshub.testutil.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * What the file transfer and location tests share: a provisioned app with the engine started,
 * Alice a network user, files made by the test, and the app's own services started as Android
 * would start them.
 */
public abstract class FileTransferTestBase {
    protected static final String ALICE = "+358401111111";
    protected static final String ME = "+358409999999";

    protected final Application app = RuntimeEnvironment.getApplication();
    protected ServiceController<RcsCoreService> engine;
    protected NotificationManager notifications;
    /**
     * Holds the controllers built by runStartedServices, at most one per service class. All are
     * destroyed in tearDownDevice.
     */
    private final List<ServiceController<? extends Service>> mServices = new ArrayList<ServiceController<? extends Service>>();

    @Before
    public void setUpDevice() throws Exception {
        Device.installStores(app);
        // Drops remote parties left over from earlier tests, so ALICE is the only one.
        RemoteParty.leaveAll();
        RemoteParty.join(ALICE);
        RcsSettings.getInstance().setMsisdn(ME);
        RcsSettings.getInstance().writeParameter(RcsSettingsData.INITIAL_PROVISIONING_DONE, RcsSettingsData.TRUE);
        LauncherUtils.launchRcsService(app, false);
        engine = Device.startRequestedEngine(app);
        notifications = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        // the device's storage has room
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    @After
    public void tearDownDevice() throws Exception {
        // App services are destroyed before the engine is stopped.
        for (ServiceController<? extends Service> service : mServices) {
            service.destroy();
        }
        // engine is still null if setUpDevice threw before assigning it.
        if (engine != null) {
            Device.stopEngine(app, engine);
        }
        Device.resetPushLibrary();
    }

    /**
     * A file of the given size with known content, in the app's files folder.
     */
    protected File makeFile(String name, int size) throws Exception {
        // Files go under the app's external files directory.
        File file = new File(app.getExternalFilesDir(null), name);
        // mkdirs also creates any subfolders named in the file name.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Content cycles through the lowercase letters: byte i is 'a' + i % 26, so byte 27 is
            // 'b'. Receiving tests compare received bytes against this file.
            data[i] = (byte)('a' + i % 26);
        }
        // The whole file is written in one call. A size of 0 gives an empty file.
        out.write(data);
        out.close();
        return file;
    }

    /**
     * Starts the app's services it asked for (startService), as Android would, and runs what
     * waits on the main thread.
     */
    @SuppressWarnings("unchecked")
    protected void runStartedServices() {
        // Idles first, so startService calls already posted to the main looper get recorded.
        Device.idle();
        Intent intent;
        // The loop drains the queue, including services that the delivered intents start in turn.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            // Intents with no component, or aimed at another package, are skipped.
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                continue;
            }
            try {
                Class<? extends Service> cls = (Class<? extends Service>)Class.forName(component.getClassName());
                // RcsCoreService starts go to the engine controller from setUp, not to a second
                // instance.
                ServiceController<? extends Service> controller = cls == RcsCoreService.class ? engine : null;
                // A repeated start of the same class reuses its controller, so every start of that
                // class reaches one instance.
                for (ServiceController<? extends Service> running : mServices) {
                    if (running.get().getClass() == cls) {
                        controller = running;
                    }
                }
                if (controller == null) {
                    // A new service is created once and kept for teardown.
                    controller = Robolectric.buildService(cls, intent).create();
                    mServices.add(controller);
                }
                // Each start command is delivered with startId 0 and flags 0.
                controller.withIntent(intent).startCommand(0, 0);
            } catch (ClassNotFoundException e) {
                // A class name missing from the classpath fails the test.
                throw new AssertionError(e);
            }
            // Idles after each start, so the work it posts runs before the next intent is
            // delivered.
            Device.idle();
        }
        // what the services post with a short delay
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    protected <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        // setup() runs create, start and resume. The idle then runs what the activity posted.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        Device.idle();
        return controller;
    }

    protected AlertDialog latestDialog() {
        // dialogs shown with a short delay
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("a dialog is shown", dialog);
        return dialog;
    }

    /**
     * The values of a column of the message history rows of the given mime type
     */
    protected String historyValue(String sessionId, String column) {
        // Returns what RichMessaging.getMessagesStringData gives for this id and column. Tests
        // pass a transfer's message id and treat null as not yet stored.
        return RichMessaging.getInstance().getMessagesStringData(sessionId, column);
    }

    /**
     * A column of the transfer row of the file
     */
    protected String historyValueOfFile(File file, String column) {
        // Matches rows whose data column equals the file's absolute path.
        Cursor c = app.getContentResolver().query(RichMessagingData.CONTENT_URI, new String[] { column },
                RichMessagingData.KEY_DATA + "=?", new String[] { file.getAbsolutePath() }, null);
        try {
            // Fails unless exactly one row matches, so a duplicated or missing transfer is caught.
            assertEquals("one transfer of " + file, 1, c.getCount());
            c.moveToFirst();
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    /**
     * The user adds a contact in the phone book (the device's contacts provider must be installed).
     *
     * @return the contact's id
     */
    protected long addContact(String name, String number) {
        // A raw contact is inserted first, and its id ties the name and phone rows to it.
        ContentValues raw = new ContentValues();
        raw.put(ContactsContract.RawContacts.ACCOUNT_NAME, "me@example.com");
        raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.google");
        long rawId = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, raw));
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
        // After the inserts, the aggregated contact id is read back from the raw contact row.
        Cursor c = app.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] { ContactsContract.RawContacts.CONTACT_ID }, ContactsContract.RawContacts._ID + "=?",
                new String[] { String.valueOf(rawId) }, null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    protected String lookupKey(long contactId) {
        // Looks up the aggregated contact by its id and returns its lookup key.
        Cursor c = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[] { ContactsContract.Contacts.LOOKUP_KEY }, ContactsContract.Contacts._ID + "=?",
                new String[] { String.valueOf(contactId) }, null);
        try {
            c.moveToFirst();
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    /**
     * @return the message id of the latest file transfer row, or null
     */
    protected String latestTransfer() {
        // Only rows of type 6, 7 or 19 are considered, newest by timestamp first.
        Cursor c = app.getContentResolver().query(RichMessagingData.CONTENT_URI, null,
                RichMessagingData.KEY_TYPE + " IN (6,7,19)", null, RichMessagingData.KEY_TIMESTAMP + " DESC");
        try {
            // Gives null when no such row exists.
            return c.moveToFirst() ? c.getString(c.getColumnIndex(RichMessagingData.KEY_MESSAGE_ID)) : null;
        } finally {
            c.close();
        }
    }
}
