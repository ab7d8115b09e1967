package fi.dormeza.rcshub.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.provider.CallLog;
import android.widget.TextView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.incallui.IncallUiService;
import fi.dormeza.rcshub.ipcall.IpCallActivity;
import fi.dormeza.rcshub.ipcall.IpCallCallStateListener;
import fi.dormeza.rcshub.ipcall.IpCallIntentApi;
import fi.dormeza.rcshub.ipcall.IpCallService;
import fi.dormeza.rcshub.provider.messaging.RichMessagingData;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.provider.settings.RcsSettingsData;
import fi.dormeza.rcshub.service.LauncherUtils;
import fi.dormeza.rcshub.service.RemoteParty;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Calls and shares under test: the app is started and registered with the engine stand-in, a
 * network user (ALICE) is in the directory; the remote side is played through RemoteParty. Tests
 * act within the first seconds after registration.
 */
public abstract class CallTestCase {
    protected static final String ALICE = "+358401111111";

    protected static final String NOT_A_USER = "+358402222222";

    protected final Application app = RuntimeEnvironment.getApplication();

    /**
     * Does Android's part: the app's activities and services
     */
    protected ActivityStack stack;

    @Before
    public void startRegistered() throws Exception {
        // A phone, with a back and a front camera
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // The call state the app keeps in a static field, as a new process has it
        Field ipCallState = IpCallCallStateListener.class.getDeclaredField("mIpCallState");
        ipCallState.setAccessible(true);
        ipCallState.set(null, 0);
        Field overlayRunning = IncallUiService.class.getDeclaredField("mIsServiceRunning");
        overlayRunning.setAccessible(true);
        overlayRunning.set(null, false);
        Device.resetContactLists();
        Device.installStores(app);
        Device.installContactsProvider(app);
        RemoteParty.leaveAll();
        RemoteParty.join(ALICE);
        RcsSettings.getInstance().setMsisdn("+358409999999");
        RcsSettings.getInstance().writeParameter(RcsSettingsData.INITIAL_PROVISIONING_DONE, RcsSettingsData.TRUE);
        stack = new ActivityStack(app);
        LauncherUtils.launchRcsService(app, false);
        stack.settle();
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    @After
    public void stop() throws Exception {
        stack.shutDown();
        Device.resetPushLibrary();
    }

    /**
     * Runs what waits, the app's service requests included.
     */
    protected void idle() {
        stack.settle();
    }

    /**
     * Lets the time pass on the main thread.
     */
    protected void advance(long ms) {
        stack.run(Duration.ofMillis(ms));
    }

    /**
     * @return the activity the app has brought to the front, which is to be of the class
     */
    protected <T extends Activity> T open(Class<T> activityClass) {
        idle();
        if (!activityClass.isInstance(stack.top())) {
            throw new AssertionError("expected " + activityClass.getSimpleName() + " on top, was " + stack.top());
        }
        return activityClass.cast(stack.top());
    }

    protected Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected List<Intent> broadcasts(String action) {
        List<Intent> result = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                result.add(intent);
            }
        }
        return result;
    }

    /**
     * @return the IP call states broadcast so far (IP_CALL_STATE)
     */
    protected List<Integer> ipCallStates() {
        List<Integer> states = new ArrayList<Integer>();
        for (Intent intent : broadcasts("fi.dormeza.rcshub.ipcall.action.IP_CALL_STATE")) {
            states.add(intent.getIntExtra("IP_CALL_STATE", -1));
        }
        return states;
    }

    /**
     * @return the numbers of the IP call state broadcasts so far
     */
    protected List<String> ipCallStateContacts() {
        List<String> numbers = new ArrayList<String>();
        for (Intent intent : broadcasts("fi.dormeza.rcshub.ipcall.action.IP_CALL_STATE")) {
            numbers.add(intent.getStringExtra("IP_CALL_CONTACT_NUMBER"));
        }
        return numbers;
    }

    protected Notification notification(String tag, String number) {
        NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(tag, (int)Long.parseLong(number.replaceAll("[^\\d]", "")));
    }

    /**
     * @return the titles of the notifications shown
     */
    protected List<String> notificationTitles() {
        NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> titles = new ArrayList<String>();
        for (Notification notification : shadowOf(nm).getAllNotifications()) {
            titles.add(title(notification));
        }
        return titles;
    }

    protected static String title(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /**
     * @return the rows written to the system call log
     */
    protected List<ContentValues> callLog() {
        List<ContentValues> rows = new ArrayList<ContentValues>();
        for (ShadowContentResolver.InsertStatement insert : shadowOf(app.getContentResolver()).getInsertStatements()) {
            if (CallLog.Calls.CONTENT_URI.equals(insert.getUri())) {
                rows.add(insert.getContentValues());
            }
        }
        return rows;
    }

    /**
     * What the call buttons of the contact card, a favourite tile and the chat send
     */
    protected IpCallActivity callFromApp(String number, boolean video) {
        Intent intent = video ? IpCallIntentApi.createOutgoingIpVideoCallIntent(number, "")
                : IpCallIntentApi.createOutgoingIpCallIntent(number, "");
        app.startService(intent.setClass(app, IpCallService.class));
        idle();
        return open(IpCallActivity.class);
    }

    /**
     * A voice call with ALICE that ALICE has answered
     */
    protected IpCallActivity establishedCall() {
        IpCallActivity activity = callFromApp(ALICE, false);
        RemoteParty.accepts(ALICE);
        idle();
        return activity;
    }

    protected static String status(Activity activity) {
        return ((TextView)activity.findViewById(R.id.ipCallUiVoipStatus)).getText().toString();
    }

    /**
     * @return type, status and duration of the last row of the number in the message history
     *         (the Recent tab)
     */
    protected long[] historyRow(String number) {
        Cursor c = app.getContentResolver().query(RichMessagingData.CONTENT_URI,
                new String[] { RichMessagingData.KEY_TYPE, RichMessagingData.KEY_STATUS, RichMessagingData.KEY_DURATION },
                RichMessagingData.KEY_CONTACT + "=?", new String[] { number }, null);
        try {
            if (!c.moveToLast()) {
                throw new AssertionError("no history row of " + number);
            }
            return new long[] { c.getLong(0), c.getLong(1), c.getLong(2) };
        } finally {
            c.close();
        }
    }
}
