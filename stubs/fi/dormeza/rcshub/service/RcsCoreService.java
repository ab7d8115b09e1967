// Stands in for the RCS core service, the RCS engine and the IMS network behind it, which are not rebuilt
// (no SIP, MSRP or RTP). It runs in-process as the Service the app starts and hands the client API facades
// the binder they bind for. It does what the app waits for, from the app's own input, and keeps its state in
// memory: the provisioning dialogue (PROVISIONING_STATUS / PROVISIONING_STATUS_TO_ENGINE), registration
// (IMS_STATUS), capabilities of the network's users (RemoteParty keeps the directory; the address book is polled
// at registration and every CapabilityPollingPeriod seconds), presence, terms, and the chat, group chat, file
// transfer, IP call, video share and image share sessions. It creates the app's account when it starts and broadcasts the service activation when it registers. Remote
// parties are played through RemoteParty.
package fi.dormeza.rcshub.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.addressbook.AuthenticationService;
import fi.dormeza.rcshub.core.ims.ImsModule;
import fi.dormeza.rcshub.core.ims.service.SessionIdGenerator;
import fi.dormeza.rcshub.platform.AndroidFactory;
import fi.dormeza.rcshub.provider.eab.ContactsManager;
import fi.dormeza.rcshub.provider.messaging.RichMessaging;
import fi.dormeza.rcshub.provider.messaging.RichMessagingData;
import fi.dormeza.rcshub.provider.messagestore.MessageStoreManager;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.provider.settings.RcsSettingsData;
import fi.dormeza.rcshub.service.api.client.ClientApi;
import fi.dormeza.rcshub.service.api.client.capability.Capabilities;
import fi.dormeza.rcshub.service.api.client.capability.ICapabilityApi;
import fi.dormeza.rcshub.service.api.client.contacts.ContactInfo;
import fi.dormeza.rcshub.service.api.client.ipcall.IIPCallApi;
import fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession;
import fi.dormeza.rcshub.service.api.client.media.INativeAudioPlayer;
import fi.dormeza.rcshub.service.api.client.media.IVideoPlayer;
import fi.dormeza.rcshub.service.api.client.media.IVideoRenderer;
import fi.dormeza.rcshub.service.api.client.messaging.GeolocPush;
import fi.dormeza.rcshub.service.api.client.messaging.GroupChatInfo;
import fi.dormeza.rcshub.service.api.client.messaging.IChatSession;
import fi.dormeza.rcshub.service.api.client.messaging.IFileTransferSession;
import fi.dormeza.rcshub.service.api.client.messaging.IGroupChatSessionListener;
import fi.dormeza.rcshub.service.api.client.messaging.IMessagingApi;
import fi.dormeza.rcshub.service.api.client.messaging.InstantMessage;
import fi.dormeza.rcshub.service.api.client.messaging.MessagingApiIntents;
import fi.dormeza.rcshub.service.api.client.presence.IPresenceApi;
import fi.dormeza.rcshub.service.api.client.presence.PhotoIcon;
import fi.dormeza.rcshub.service.api.client.presence.PresenceInfo;
import fi.dormeza.rcshub.service.api.client.richcall.IImageSharingSession;
import fi.dormeza.rcshub.service.api.client.richcall.IRichCallApi;
import fi.dormeza.rcshub.service.api.client.richcall.IVideoSharingSession;
import fi.dormeza.rcshub.service.api.client.terms.ITermsApi;
import fi.dormeza.rcshub.utils.PhoneUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The RCS core service.
 */
public class RcsCoreService extends Service {

    public static final String PROVISIONING_STATUS = "fi.dormeza.rcshub.PROVISIONING_STATUS";

    public static final String PROVISIONING_STATUS_TO_ENGINE = "fi.dormeza.rcshub.PROVISIONING_STATUS_TO_ENGINE";

    public static final String CONTACT_CAPABILITIES = "fi.dormeza.rcshub.capability.CONTACT_CAPABILITIES";

    public static final String OPTIONS_POLLING_STATUS = "fi.dormeza.rcshub.capability.OPTIONS_POLLING_STATUS";

    public static final String MY_PRESENCE_INFO_CHANGED = "fi.dormeza.rcshub.presence.MY_PRESENCE_INFO_CHANGED";

    public static final String MY_CONTACT_PHOTO_CHANGED = "fi.dormeza.rcshub.presence.MY_CONTACT_PHOTO_CHANGED";

    public static final String CONTACT_INFO_CHANGED = "fi.dormeza.rcshub.presence.CONTACT_INFO_CHANGED";

    public static final String IP_CALL_INVITATION = "fi.dormeza.rcshub.richcall.IP_CALL_INVITATION";

    public static final String VIDEO_SHARING_INVITATION = "fi.dormeza.rcshub.richcall.VIDEO_SHARING_INVITATION";

    public static final String IMAGE_SHARING_INVITATION = "fi.dormeza.rcshub.richcall.IMAGE_SHARING_INVITATION";

    /**
     * End-user confirmation request or acknowledgement from the network (extras "id", "subject",
     * "text", "pin", "acceptButtonLabel", "rejectButtonLabel"; "status" on an acknowledgement).
     */
    public static final String END_USER_CONFIRMATION_REQUEST = "fi.dormeza.rcshub.terms.END_USER_CONFIRMATION_REQUEST";

    /**
     * Provisioning states of the engine (extra "engineState" of PROVISIONING_STATUS)
     */
    static final int PROVISIONING_NO_NETWORK = 8;
    static final int PROVISIONING_RETRY = 9;
    static final int PROVISIONING_MSISDN_NEEDED = 10;
    static final int PROVISIONING_DONE = 11;
    static final int PROVISIONING_PASSWORD_NEEDED = 13;
    static final int PROVISIONING_MSISDN_GIVEN = 14;
    static final int PROVISIONING_PASSWORD_GIVEN = 15;

    /**
     * Error of a session the network could not set up (the remote party is not a network user or
     * does not support the service). 101 to 103 and 113 have their own meanings.
     */
    static final int ERROR_INITIATION_FAILED = 100;

    /**
     * Error of a session declined by the remote party
     */
    static final int ERROR_DECLINED = 102;

    /**
     * Home domain given to a user provisioned without one
     */
    private static final String DEFAULT_HOME_DOMAIN = "ims.rcshub.example";

    private static final int SERVICE_NOTIFICATION_ID = 1000;

    private static volatile RcsCoreService sRunning = null;

    private Handler mHandler;

    private ImsModule mImsModule;

    private final MessageStoreManager mMessageStoreManager = new MessageStoreManager();

    private boolean mStarted = false;

    private volatile boolean mRegistered = false;

    private volatile boolean mPolling = false;

    final Map<String, EngineChatSession> mChatSessions = new LinkedHashMap<String, EngineChatSession>();

    final Map<String, EngineFileTransferSession> mFileTransfers = new LinkedHashMap<String, EngineFileTransferSession>();

    final Map<String, EngineIpCallSession> mCalls = new LinkedHashMap<String, EngineIpCallSession>();

    final Map<String, EngineVideoSharingSession> mVideoShares = new LinkedHashMap<String, EngineVideoSharingSession>();

    final Map<String, EngineImageSharingSession> mImageShares = new LinkedHashMap<String, EngineImageSharingSession>();

    private final List<String> mTermsRequests = new CopyOnWriteArrayList<String>();

    private final Map<String, String> mTermsAnswers = new ConcurrentHashMap<String, String>();

    final List<String> mBlockedContacts = new CopyOnWriteArrayList<String>();

    final List<IGroupChatSessionListener> mGroupChatListeners = new CopyOnWriteArrayList<IGroupChatSessionListener>();

    private final BroadcastReceiver mProvisioningReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleProvisioningInput(intent);
        }
    };

    /**
     * @return the running core service, or null
     */
    public static RcsCoreService getRunningService() {
        return sRunning;
    }

    /**
     * Shows or removes the notification telling that the RCS service has no account.
     */
    public static void addRcsServiceNotification(boolean show) {
        Context ctx = AndroidFactory.getApplicationContext();
        NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!show) {
            nm.cancel(SERVICE_NOTIFICATION_ID);
            return;
        }
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (intent == null) {
            intent = new Intent();
        }
        PendingIntent content = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        CharSequence title = ctx.getApplicationInfo().loadLabel(ctx.getPackageManager());
        Notification notification = new Notification.Builder(ctx)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(title)
                .setContentText("RCS account missing")
                .setContentIntent(content)
                .build();
        nm.notify(SERVICE_NOTIFICATION_ID, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Context ctx = getApplicationContext();
        AndroidFactory.setApplicationContext(ctx);
        RcsSettings.createInstance(ctx);
        RichMessaging.createInstance(ctx);
        ContactsManager.createInstance(ctx);
        mHandler = new Handler(Looper.getMainLooper());
        mImsModule = new ImsModule(this);
        registerReceiver(mProvisioningReceiver, new IntentFilter(PROVISIONING_STATUS_TO_ENGINE));
        sRunning = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!mStarted) {
            mStarted = true;
            AuthenticationService.createRcsAccount(this, getString(R.string.rcs_core_account_username), true);
            sendServiceStatus(1);
            if (RcsSettings.getInstance().getIsInitialProvisioningDone()) {
                registerToNetwork();
            } else {
                askProvisioning();
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        sRunning = null;
        unregisterReceiver(mProvisioningReceiver);
        synchronized (this) {
            mChatSessions.clear();
            mFileTransfers.clear();
            for (EngineIpCallSession call : mCalls.values()) {
                call.closeAudio();
            }
            mCalls.clear();
            mVideoShares.clear();
            mImageShares.clear();
        }
        if (mRegistered) {
            mRegistered = false;
            mHandler.removeCallbacks(mPollingTimer);
            mImsModule.getCallManager().stopCallMonitoring();
            mMessageStoreManager.stopPeriodicTimer();
            RcsSettings.getInstance().setServiceRegisteredState(false);
            Intent ims = new Intent(ClientApi.IMS_STATUS);
            ims.putExtra("status", false);
            ims.putExtra("reason", 0);
            broadcast(ims);
        }
        sendServiceStatus(3);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        if (ICapabilityApi.class.getName().equals(action)) {
            return mCapabilityApi;
        } else if (IPresenceApi.class.getName().equals(action)) {
            return mPresenceApi;
        } else if (ITermsApi.class.getName().equals(action)) {
            return mTermsApi;
        } else if (IMessagingApi.class.getName().equals(action)) {
            return mMessagingApi;
        } else if (IIPCallApi.class.getName().equals(action)) {
            return mIpCallApi;
        } else if (IRichCallApi.class.getName().equals(action)) {
            return mRichCallApi;
        }
        return null;
    }

    // ---------------------------------------------------------------- start, provisioning, registration

    /**
     * Sends a broadcast to the app (the receivers its manifest declares get it too).
     */
    void broadcast(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void sendServiceStatus(int status) {
        Intent intent = new Intent(ClientApi.SERVICE_STATUS);
        intent.putExtra("status", status);
        broadcast(intent);
    }

    private void sendProvisioningState(int state) {
        RcsSettings.getInstance().setProvisioningState(state);
        Intent intent = new Intent(PROVISIONING_STATUS);
        intent.putExtra("engineState", state);
        intent.putExtra("localconf", false);
        broadcast(intent);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Asks the user for what the sign-in still needs: the number, then the password.
     */
    private void askProvisioning() {
        if (!isNetworkAvailable()) {
            sendProvisioningState(PROVISIONING_NO_NETWORK);
        } else if (TextUtils.isEmpty(RcsSettings.getInstance().getMsisdn())) {
            sendProvisioningState(PROVISIONING_MSISDN_NEEDED);
        } else {
            sendProvisioningState(PROVISIONING_PASSWORD_NEEDED);
        }
    }

    private void handleProvisioningInput(Intent intent) {
        RcsSettings settings = RcsSettings.getInstance();
        switch (intent.getIntExtra("state", 0)) {
            case PROVISIONING_MSISDN_GIVEN: {
                String msisdn = intent.getStringExtra("msisdn");
                if (!TextUtils.isEmpty(msisdn)) {
                    settings.setMsisdn(msisdn);
                }
                askProvisioning();
                break;
            }
            case PROVISIONING_PASSWORD_GIVEN: {
                String password = intent.getStringExtra("password");
                String msisdn = settings.getMsisdn();
                if (TextUtils.isEmpty(password) || TextUtils.isEmpty(msisdn)) {
                    askProvisioning();
                    break;
                }
                // The sign-in service takes any password
                String domain = settings.getUserProfileImsDomain();
                if (TextUtils.isEmpty(domain)) {
                    domain = DEFAULT_HOME_DOMAIN;
                    settings.setUserProfileImsDomain(domain);
                }
                settings.setUserProfileImsUserName(msisdn);
                settings.setUserProfileImsPrivateId(msisdn + "@" + domain);
                settings.setUserProfileImsPassword(password);
                settings.writeParameter(RcsSettingsData.INITIAL_PROVISIONING_DONE, RcsSettingsData.TRUE);
                sendProvisioningState(PROVISIONING_DONE);
                registerToNetwork();
                break;
            }
            case PROVISIONING_RETRY:
                if (settings.getIsInitialProvisioningDone()) {
                    registerToNetwork();
                } else {
                    askProvisioning();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Registers after the receivers of the current broadcasts have run.
     */
    private void registerToNetwork() {
        mHandler.post(new Runnable() {
            public void run() {
                if (sRunning != RcsCoreService.this || mRegistered) {
                    return;
                }
                mRegistered = true;
                RcsSettings.getInstance().setServiceRegisteredState(true);
                mImsModule.getCallManager().startCallMonitoring();
                mMessageStoreManager.startPeriodicTimer(RcsSettings.getInstance().getMessageStoreSyncTimer());
                Intent intent = new Intent(ClientApi.IMS_STATUS);
                intent.putExtra("status", true);
                broadcast(intent);
                // The activation the app's receivers compare the settings' switches with
                Intent activation = new Intent("fi.dormeza.rcshub.IMS_SERVICE_ACTIVATION_STATUS");
                activation.putExtra("status", RcsSettings.getInstance().isServiceActivated());
                broadcast(activation);
                sendPendingChatMessages();
                mPollingTimer.run();
            }
        });
    }

    /**
     * Polls the capabilities of the address book, then again every CapabilityPollingPeriod
     * seconds while registered when that is above 0.
     */
    private final Runnable mPollingTimer = new Runnable() {
        public void run() {
            pollCapabilities();
            int period = RcsSettings.getInstance().getCapabilityPollingPeriod();
            if (period > 0) {
                mHandler.postDelayed(this, period * 1000L);
            }
        }
    };

    /**
     * Opens a chat with each contact that has messages waiting for a session in the history
     * (stored pending while not registered); the session sends them once established.
     */
    private void sendPendingChatMessages() {
        List<String> contacts = new ArrayList<String>();
        Cursor c = getContentResolver().query(RichMessagingData.CONTENT_URI,
                new String[] { RichMessagingData.KEY_CONTACT }, RichMessagingData.KEY_TYPE + "=1 AND "
                        + RichMessagingData.KEY_STATUS + "=19", null, null);
        if (c != null) {
            while (c.moveToNext()) {
                if (!contacts.contains(c.getString(0))) {
                    contacts.add(c.getString(0));
                }
            }
            c.close();
        }
        for (String contact : contacts) {
            if (findOneToOneChat(contact) == null) {
                EngineChatSession session = new EngineChatSession(this, format(contact), null, null, null, false);
                synchronized (this) {
                    mChatSessions.put(session.getSessionId(), session);
                }
                session.start();
            }
        }
    }

    boolean isRegistered() {
        return mRegistered;
    }

    // ---------------------------------------------------------------- helpers for the sessions

    void post(Runnable runnable) {
        mHandler.post(runnable);
    }

    static String newId() {
        return SessionIdGenerator.getNewId();
    }

    /**
     * @return the number in international form
     */
    static String format(String contact) {
        return PhoneUtils.extractNumberFromUri(contact);
    }

    /**
     * Adds a row (see historyRow) to the message history.
     */
    void addHistory(ContentValues values) {
        getContentResolver().insert(RichMessagingData.CONTENT_URI, values);
    }

    /**
     * @return a row of the message history (type and status as RichMessagingData lists them),
     *         time-stamped now
     */
    static ContentValues historyRow(int type, int status, String messageId, String contact, String sessionId, String chatId) {
        ContentValues values = new ContentValues();
        values.put(RichMessagingData.KEY_TYPE, type);
        values.put(RichMessagingData.KEY_STATUS, status);
        values.put(RichMessagingData.KEY_MESSAGE_ID, messageId);
        values.put(RichMessagingData.KEY_CONTACT, contact);
        values.put(RichMessagingData.KEY_CHAT_SESSION_ID, sessionId);
        values.put(RichMessagingData.KEY_CHAT_ID, chatId);
        values.put(RichMessagingData.KEY_TIMESTAMP, System.currentTimeMillis());
        values.put(RichMessagingData.KEY_IS_READ, 1);
        return values;
    }

    void updateHistory(String messageId, ContentValues values) {
        getContentResolver().update(RichMessagingData.CONTENT_URI, values,
                RichMessagingData.KEY_MESSAGE_ID + "=?", new String[] { messageId });
    }

    void setHistoryStatus(String messageId, int status) {
        ContentValues values = new ContentValues();
        values.put(RichMessagingData.KEY_STATUS, status);
        updateHistory(messageId, values);
    }

    /**
     * Copies a file a remote party sends into the received files folder.
     *
     * @return the received file
     */
    static String copyToReceivedFiles(String file) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "rcs/files");
        dir.mkdirs();
        File target = new File(dir, new File(file).getName());
        InputStream in = new FileInputStream(file);
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
        return target.getPath();
    }

    synchronized void removeChat(EngineChatSession session) {
        mChatSessions.values().remove(session);
    }

    synchronized void removeFileTransfer(EngineFileTransferSession session) {
        mFileTransfers.values().remove(session);
    }

    synchronized void removeCall(EngineIpCallSession session) {
        mCalls.values().remove(session);
    }

    synchronized void removeVideoShare(EngineVideoSharingSession session) {
        mVideoShares.values().remove(session);
    }

    synchronized void removeImageShare(EngineImageSharingSession session) {
        mImageShares.values().remove(session);
    }

    /**
     * @return the one-to-one chat session with the contact that is invited or established, or null
     */
    synchronized EngineChatSession findOneToOneChat(String contact) {
        for (EngineChatSession session : mChatSessions.values()) {
            if (!session.isGroup() && session.isOpen() && PhoneUtils.compareNumbers(session.getRemote(), contact)) {
                return session;
            }
        }
        return null;
    }

    synchronized EngineChatSession findGroupChat(String chatId) {
        for (EngineChatSession session : mChatSessions.values()) {
            if (session.isGroup() && session.isOpen() && session.getChatId().equals(chatId)) {
                return session;
            }
        }
        return null;
    }

    /**
     * Video and image shares end with the call they belong to.
     */
    public void abortRichcallSessions() {
        List<EngineVideoSharingSession> videos;
        List<EngineImageSharingSession> images;
        synchronized (this) {
            videos = new ArrayList<EngineVideoSharingSession>(mVideoShares.values());
            images = new ArrayList<EngineImageSharingSession>(mImageShares.values());
        }
        for (EngineVideoSharingSession video : videos) {
            video.abort();
        }
        for (EngineImageSharingSession image : images) {
            image.abort();
        }
    }

    // ---------------------------------------------------------------- capabilities

    /**
     * Asks the network for the capabilities of the contact: the answer is stored in the contacts'
     * RCS data and broadcast (CONTACT_CAPABILITIES, extras "contact", "capabilities"). A file
     * transfer waiting for the contact starts when the contact can take it.
     */
    public void requestCapabilities(String contact) {
        if (!mRegistered) {
            return;
        }
        String number = format(contact);
        Capabilities caps = RemoteParty.getCapabilities(number);
        ContactsManager cm = ContactsManager.getInstance();
        ContactInfo info = cm.getContactInfo(number);
        if (caps != null) {
            int status = info.getRcsStatus();
            if (status == ContactInfo.NOT_RCS || status == ContactInfo.NO_INFO) {
                info.setRcsStatus(ContactInfo.RCS_CAPABLE);
            }
            info.setRegistrationState(ContactInfo.REGISTRATION_STATUS_ONLINE);
        } else {
            caps = new Capabilities();
            info.setRcsStatus(ContactInfo.NOT_RCS);
            info.setRegistrationState(ContactInfo.REGISTRATION_STATUS_OFFLINE);
        }
        info.setCapabilities(caps);
        // A capability answer carries no presence: the stored one stays
        info.setPresenceInfo(null);
        cm.setContactInfo(info);
        Intent intent = new Intent(CONTACT_CAPABILITIES);
        intent.putExtra("contact", number);
        intent.putExtra("capabilities", caps);
        broadcast(intent);
    }

    /**
     * @return the numbers of the device's address book, in international form
     */
    private List<String> getAddressBookNumbers() {
        List<String> numbers = new ArrayList<String>();
        Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                String number = format(c.getString(0));
                if (number != null && !numbers.contains(number)) {
                    numbers.add(number);
                }
            }
            c.close();
        }
        return numbers;
    }

    private void sendPollingStatus(boolean ongoing) {
        Intent intent = new Intent(OPTIONS_POLLING_STATUS);
        intent.putExtra("ongoing", ongoing);
        broadcast(intent);
    }

    /**
     * Asks the capabilities of each number of the address book, unless a poll is ongoing.
     */
    private void pollCapabilities() {
        if (!mRegistered || mPolling) {
            return;
        }
        mPolling = true;
        sendPollingStatus(true);
        post(new Runnable() {
            public void run() {
                for (String number : getAddressBookNumbers()) {
                    requestCapabilities(number);
                }
                mPolling = false;
                sendPollingStatus(false);
            }
        });
    }

    private final ICapabilityApi.Stub mCapabilityApi = new ICapabilityApi.Stub() {
        public boolean isImsConnected() {
            return mRegistered;
        }

        public void requestCapabilities(String contact) {
            RcsCoreService.this.requestCapabilities(contact);
        }

        public void refreshAllCapabilities() {
            pollCapabilities();
        }

        public boolean isCapabilityPollingOngoing() {
            return mPolling;
        }
    };

    // ---------------------------------------------------------------- presence

    /**
     * Stores the presence sharing state of the contact and tells the app.
     */
    void setPresenceSharing(String contact, int rcsStatus) {
        ContactsManager cm = ContactsManager.getInstance();
        String number = format(contact);
        ContactInfo info = cm.getContactInfo(number);
        info.setRcsStatus(rcsStatus);
        info.setCapabilities(cm.getContactCapabilities(number));
        if (rcsStatus == ContactInfo.RCS_ACTIVE) {
            info.setPresenceInfo(null);
        } else {
            // The contact's presence is no longer shared with the user
            PresenceInfo none = new PresenceInfo();
            none.setPresenceStatus(null);
            info.setPresenceInfo(none);
        }
        cm.setContactInfo(info);
        sendContactInfoChanged(number);
    }

    /**
     * Stores what the contact published (status text, favourite link) and tells the app.
     */
    void setContactPresenceInfo(String contact, PresenceInfo presence) {
        ContactsManager cm = ContactsManager.getInstance();
        String number = format(contact);
        ContactInfo info = cm.getContactInfo(number);
        info.setPresenceInfo(presence);
        info.setCapabilities(cm.getContactCapabilities(number));
        cm.setContactInfo(info);
        sendContactInfoChanged(number);
    }

    /**
     * CONTACT_INFO_CHANGED, and the contact's capabilities marked "presence status changed" so
     * that the screens read the contact's presence again.
     */
    private void sendContactInfoChanged(String number) {
        Intent intent = new Intent(CONTACT_INFO_CHANGED);
        intent.putExtra("contact", number);
        broadcast(intent);
        Capabilities known = ContactsManager.getInstance().getContactCapabilities(number);
        Capabilities caps = known != null ? new Capabilities(known) : new Capabilities();
        caps.setPresenceStatusChanged(true);
        Intent capabilities = new Intent(CONTACT_CAPABILITIES);
        capabilities.putExtra("contact", number);
        capabilities.putExtra("capabilities", caps);
        broadcast(capabilities);
    }

    private final IPresenceApi.Stub mPresenceApi = new IPresenceApi.Stub() {
        public boolean isImsConnected() {
            return mRegistered;
        }

        public boolean refreshMyServiceCapabilities() {
            return mRegistered;
        }

        public boolean setMyPresenceInfo(PresenceInfo info) {
            if (!mRegistered) {
                return false;
            }
            ContactsManager cm = ContactsManager.getInstance();
            PhotoIcon oldPhoto = cm.getMyPresenceInfo().getPhotoIcon();
            PhotoIcon newPhoto = info.getPhotoIcon();
            cm.setMyPresenceInfo(info);
            Intent intent = new Intent(MY_PRESENCE_INFO_CHANGED);
            intent.putExtra("presenceStatus", info.getPresenceStatus());
            broadcast(intent);
            if (!Arrays.equals(oldPhoto != null ? oldPhoto.getContent() : null,
                    newPhoto != null ? newPhoto.getContent() : null)) {
                broadcast(new Intent(MY_CONTACT_PHOTO_CHANGED));
            }
            return true;
        }

        public boolean inviteContact(String contact) {
            if (!mRegistered || RemoteParty.getCapabilities(contact) == null) {
                return false;
            }
            mBlockedContacts.remove(format(contact));
            // Inviting a contact whose invitation waits answers it: sharing starts
            boolean invited = ContactsManager.getInstance().getContactInfo(format(contact))
                    .getRcsStatus() == ContactInfo.RCS_PENDING;
            setPresenceSharing(contact, invited ? ContactInfo.RCS_ACTIVE : ContactInfo.RCS_PENDING_OUT);
            return true;
        }

        public boolean revokeContact(String contact) {
            if (!mRegistered) {
                return false;
            }
            setPresenceSharing(contact, ContactInfo.RCS_REVOKED);
            return true;
        }

        public boolean unblockContact(String contact) {
            if (!mRegistered) {
                return false;
            }
            mBlockedContacts.remove(format(contact));
            setPresenceSharing(contact, RemoteParty.getCapabilities(contact) != null
                    ? ContactInfo.RCS_CAPABLE : ContactInfo.NOT_RCS);
            return true;
        }

        public List<String> getBlockedContacts() {
            return new ArrayList<String>(mBlockedContacts);
        }
    };

    // ---------------------------------------------------------------- terms

    /**
     * Sends the app an end-user confirmation request of the network.
     *
     * @return the id of the request
     */
    String requestConfirmation(String subject, String text, boolean pin) {
        String id = newId();
        mTermsRequests.add(id);
        Intent intent = new Intent(END_USER_CONFIRMATION_REQUEST);
        intent.putExtra("id", id);
        intent.putExtra("subject", subject);
        intent.putExtra("text", text);
        intent.putExtra("pin", pin);
        intent.putExtra("acceptButtonLabel", "Accept");
        intent.putExtra("rejectButtonLabel", "Decline");
        broadcast(intent);
        return id;
    }

    /**
     * Sends the app the network's acknowledgement of an end-user confirmation.
     */
    void acknowledgeConfirmation(String subject, String text, String status) {
        Intent intent = new Intent(END_USER_CONFIRMATION_REQUEST);
        intent.putExtra("id", newId());
        intent.putExtra("subject", subject);
        intent.putExtra("text", text);
        intent.putExtra("status", status);
        broadcast(intent);
    }

    /**
     * @return the user's answer to the request ("accepted" or "rejected", then the PIN sent with
     *         it, if any), or null while unanswered
     */
    String getConfirmationAnswer(String id) {
        return mTermsAnswers.get(id);
    }

    private boolean answerTerms(String id, String answer, String pin) {
        if (!mRegistered || !mTermsRequests.remove(id)) {
            return false;
        }
        mTermsAnswers.put(id, pin != null ? answer + " " + pin : answer);
        return true;
    }

    private final ITermsApi.Stub mTermsApi = new ITermsApi.Stub() {
        public boolean acceptTerms(String id, String pin) {
            return answerTerms(id, "accepted", pin);
        }

        public boolean rejectTerms(String id, String pin) {
            return answerTerms(id, "rejected", pin);
        }
    };

    // ---------------------------------------------------------------- messaging

    /**
     * A chat message from a remote party: it goes to the open chat session with the party, or
     * opens a new one (CHAT_INVITATION).
     */
    void receiveChatMessage(String from, String text) {
        String contact = format(from);
        EngineChatSession session = findOneToOneChat(contact);
        if (session != null) {
            session.receiveMessage(contact, text);
            return;
        }
        inviteToChat(contact, text, MessagingApiIntents.CHAT_INVITATION, null);
    }

    /**
     * The remote party sets up a new chat session with the text as first message, which replaces
     * the open session with the user (CHAT_SESSION_REPLACED).
     */
    void replaceChat(String from, String text) {
        String contact = format(from);
        EngineChatSession old = findOneToOneChat(contact);
        if (old != null) {
            old.cancelSession();
        }
        inviteToChat(contact, text, MessagingApiIntents.CHAT_SESSION_REPLACED,
                old != null ? old.getSessionId() : null);
    }

    /**
     * A remote party invites the user to a new group chat with the others and a subject
     * (CHAT_INVITATION of a group chat).
     *
     * @return the contribution id of the group chat
     */
    String inviteToGroupChat(String from, List<String> others, String subject) {
        List<String> participants = new ArrayList<String>();
        participants.add(format(from));
        for (String other : others) {
            participants.add(format(other));
        }
        EngineChatSession session = new EngineChatSession(this, null, null, participants, subject, true);
        synchronized (this) {
            mChatSessions.put(session.getSessionId(), session);
        }
        session.invited();
        Intent intent = new Intent(MessagingApiIntents.CHAT_INVITATION);
        intent.putExtra("contact", format(from));
        intent.putExtra("sessionId", session.getSessionId());
        intent.putExtra("contributionId", session.getChatId());
        intent.putExtra("subject", subject);
        intent.putExtra("isGroupChat", true);
        intent.putExtra("isStoreAndForward", false);
        intent.putExtra("autoAccept", false);
        broadcast(intent);
        return session.getChatId();
    }

    /**
     * The group chat invitation the user has not answered expires
     * (GROUP_CHAT_INVITATION_EXPIRED).
     */
    void expireGroupInvitation(String chatId) {
        EngineChatSession session = findGroupChat(chatId);
        if (session != null) {
            session.rejectSession();
        }
        Intent intent = new Intent(MessagingApiIntents.GROUP_CHAT_INVITATION_EXPIRED);
        intent.putExtra("contributionId", chatId);
        broadcast(intent);
    }

    private void inviteToChat(String contact, String text, String action, String replacedSessionId) {
        boolean autoAccept = RcsSettings.getInstance().isChatAutoAccepted();
        EngineChatSession session = new EngineChatSession(this, contact, null, null, null, true);
        synchronized (this) {
            mChatSessions.put(session.getSessionId(), session);
        }
        if (autoAccept) {
            session.established();
        }
        InstantMessage first = session.storeIncomingMessage(contact, text);
        Intent intent = new Intent(action);
        intent.putExtra("replacedSessionId", replacedSessionId);
        intent.putExtra("contact", contact);
        intent.putExtra("sessionId", session.getSessionId());
        intent.putExtra("isGroupChat", false);
        intent.putExtra("isStoreAndForward", false);
        intent.putExtra("autoAccept", autoAccept);
        intent.putExtra("firstMessage", first);
        broadcast(intent);
    }

    /**
     * A file offered by a remote party (FILE_TRANSFER_INVITATION).
     */
    String receiveFile(String from, String path) {
        String contact = format(from);
        return offerFile(EngineFileTransferSession.incoming(this, contact, path), contact);
    }

    /**
     * A location pushed by a remote party: offered as a file transfer of a location
     * (FILE_TRANSFER_INVITATION with "locationshare").
     */
    String receiveGeoloc(String from, GeolocPush geoloc) {
        String contact = format(from);
        String file;
        try {
            File loc = File.createTempFile("LOC", ".loc", getCacheDir());
            OutputStream out = new FileOutputStream(loc);
            out.write(GeolocPush.formatGeolocToStr(geoloc).getBytes());
            out.close();
            file = loc.getPath();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return offerFile(EngineFileTransferSession.incomingGeoloc(this, contact, file, geoloc), contact);
    }

    /**
     * A file offered by a remote party in a group chat the user is in (FILE_TRANSFER_INVITATION
     * with "isGroupTransfer" and the chat's "chatId").
     */
    String receiveGroupFile(String from, String chatId, String path) {
        EngineChatSession chat = findGroupChat(chatId);
        if (chat == null) {
            throw new IllegalStateException("No open group chat " + chatId);
        }
        return offerFile(EngineFileTransferSession.incoming(this, format(from), chat, path), format(from));
    }

    private String offerFile(EngineFileTransferSession session, String contact) {
        synchronized (this) {
            mFileTransfers.put(session.getSessionId(), session);
        }
        // The operator allows it and the user's choice is "in home network only" (this network
        // is always home) or "always"
        boolean autoAccept = RcsSettings.getInstance().isFileTransferAutoAccepted()
                && RcsSettings.getInstance().getFtAutoAcceptValue() != 0;
        Intent intent = new Intent(MessagingApiIntents.FILE_TRANSFER_INVITATION);
        intent.putExtra("contact", contact);
        intent.putExtra("sessionId", session.getSessionId());
        intent.putExtra("filename", session.getName());
        intent.putExtra("size", session.getFilesize());
        intent.putExtra("filesize", session.getFilesize());
        intent.putExtra("locationshare", session.isGeoloc());
        intent.putExtra("isGroupTransfer", session.getChatID() != null);
        intent.putExtra("chatId", session.getChatID());
        intent.putExtra("autoaccepted", autoAccept);
        intent.putExtra("pendingFtInvitiations", pendingOffersFrom(contact));
        if (autoAccept) {
            // The engine takes an auto-accepted file itself; the app follows the transfer
            session.acceptSession();
        }
        broadcast(intent);
        return session.getSessionId();
    }

    private synchronized int pendingOffersFrom(String contact) {
        int count = 0;
        for (EngineFileTransferSession session : mFileTransfers.values()) {
            if (session.isIncoming() && session.getSessionState() == EngineFileTransferSession.STATE_NOT_STARTED
                    && PhoneUtils.compareNumbers(session.getRemote(), contact)) {
                count++;
            }
        }
        return count;
    }

    /**
     * A remote party cancels the files it offered and the user has not answered
     * (CANCEL_FILE_TRANSFER_INVITATION).
     */
    void cancelFileOffers(String from) {
        String contact = format(from);
        List<EngineFileTransferSession> offers = new ArrayList<EngineFileTransferSession>();
        synchronized (this) {
            for (EngineFileTransferSession session : mFileTransfers.values()) {
                if (session.isIncoming() && session.getSessionState() == EngineFileTransferSession.STATE_NOT_STARTED
                        && PhoneUtils.compareNumbers(session.getRemote(), contact)) {
                    offers.add(session);
                }
            }
        }
        for (EngineFileTransferSession session : offers) {
            session.remoteCancels();
            Intent intent = new Intent(MessagingApiIntents.CANCEL_FILE_TRANSFER_INVITATION);
            intent.putExtra("contact", contact);
            intent.putExtra("sessionId", session.getSessionId());
            intent.putExtra("filename", session.getName());
            intent.putExtra("size", session.getFilesize());
            intent.putExtra("filesize", session.getFilesize());
            intent.putExtra("isGroupChat", false);
            intent.putExtra("pendingFtInvitiations", pendingOffersFrom(contact));
            broadcast(intent);
        }
    }

    /**
     * The remote party answers the files and locations sent to it and waiting for its answer.
     */
    void answerTransfersTo(String number, boolean accept) {
        List<EngineFileTransferSession> waiting = new ArrayList<EngineFileTransferSession>();
        synchronized (this) {
            for (EngineFileTransferSession session : mFileTransfers.values()) {
                if (session.isAwaitingAnswerOf(number)) {
                    waiting.add(session);
                }
            }
        }
        for (EngineFileTransferSession session : waiting) {
            session.remoteAnswers(accept);
        }
    }

    /**
     * Sends a message outside of a session; it is stored and reported delivered, or failed when
     * the contact is not a network user.
     */
    private void sendStandalone(String contact, String text) {
        final String number = format(contact);
        final String messageId = newId();
        ContentValues values = historyRow(1, 4, messageId, number, messageId, null);
        values.put(RichMessagingData.KEY_DATA, text);
        values.put(RichMessagingData.KEY_MIME_TYPE, "text/plain");
        addHistory(values);
        post(new Runnable() {
            public void run() {
                if (RemoteParty.getCapabilities(number) != null) {
                    RichMessaging.getInstance().setChatMessageDeliveryStatus(messageId, "delivered", number);
                } else {
                    RichMessaging.getInstance().setChatMessageDeliveryStatus(messageId, "failed", number);
                }
            }
        });
    }

    private EngineChatSession startGroupChat(String chatId, List<String> participants, String subject) {
        EngineChatSession session = new EngineChatSession(this, null, chatId, participants, subject, false);
        synchronized (this) {
            mChatSessions.put(session.getSessionId(), session);
        }
        session.start();
        return session;
    }

    /**
     * Sends a file or a location; a waiting transfer (created before the app knew the remote
     * party could take it) is sent when the app transfers it under its session id.
     */
    private EngineFileTransferSession startFileTransfer(String contact, String file, String sessionId, GeolocPush geoloc, boolean waiting) {
        if (sessionId != null) {
            EngineFileTransferSession created;
            synchronized (this) {
                created = mFileTransfers.get(sessionId);
            }
            if (created != null && created.isWaitingFor(contact)) {
                created.start();
                return created;
            }
        }
        EngineFileTransferSession session = EngineFileTransferSession.outgoing(this, format(contact), null,
                file, sessionId, geoloc, waiting);
        synchronized (this) {
            mFileTransfers.put(session.getSessionId(), session);
        }
        if (!waiting) {
            session.start();
        }
        return session;
    }

    EngineFileTransferSession startGroupFileTransfer(EngineChatSession chat, String file, String sessionId, GeolocPush geoloc) {
        EngineFileTransferSession session = EngineFileTransferSession.outgoing(this,
                TextUtils.join(";", chat.getParticipants()), chat, file, sessionId, geoloc, false);
        synchronized (this) {
            mFileTransfers.put(session.getSessionId(), session);
        }
        session.start();
        return session;
    }

    private final IMessagingApi.Stub mMessagingApi = new IMessagingApi.Stub() {
        public boolean isImsConnected() {
            return mRegistered;
        }

        public IChatSession initiateOne2OneChatSession(String contact, String firstMessage) {
            if (!mRegistered) {
                return null;
            }
            EngineChatSession session = new EngineChatSession(RcsCoreService.this, format(contact), null, null,
                    null, false);
            synchronized (RcsCoreService.this) {
                mChatSessions.put(session.getSessionId(), session);
            }
            if (!TextUtils.isEmpty(firstMessage)) {
                session.createPendingMessage(firstMessage);
            }
            session.start();
            return session;
        }

        /**
         * The subject goes out as the first message of the new group chat.
         */
        public IChatSession initiateAdhocGroupChatSession(List<String> participants, String subject) {
            if (!mRegistered) {
                return null;
            }
            EngineChatSession session = startGroupChat(newId(), participants, subject);
            if (!TextUtils.isEmpty(subject)) {
                session.createPendingMessage(subject);
            }
            return session;
        }

        public IChatSession rejoinGroupChatSession(String chatId) {
            if (!mRegistered) {
                return null;
            }
            EngineChatSession session = findGroupChat(chatId);
            if (session != null) {
                return session;
            }
            GroupChatInfo info = RichMessaging.getInstance().getGroupChatInfo(chatId);
            if (info == null || info.getParticipants().isEmpty()) {
                return EngineChatSession.failedRejoin(RcsCoreService.this, chatId);
            }
            return startGroupChat(chatId, info.getParticipants(), info.getSubject());
        }

        public IChatSession restartGroupChatSession(String chatId) {
            if (!mRegistered) {
                return null;
            }
            GroupChatInfo info = RichMessaging.getInstance().getGroupChatInfo(chatId);
            if (info == null || info.getParticipants().isEmpty()) {
                return null;
            }
            return startGroupChat(chatId, info.getParticipants(), info.getSubject());
        }

        public IChatSession getChatSession(String id) {
            synchronized (RcsCoreService.this) {
                return mChatSessions.get(id);
            }
        }

        public IChatSession getActiveChatSessionWith(String contact) {
            return findOneToOneChat(contact);
        }

        public IChatSession getGroupChatSession(String chatId) {
            return findGroupChat(chatId);
        }

        public List<IBinder> getChatSessions() {
            List<IBinder> result = new ArrayList<IBinder>();
            synchronized (RcsCoreService.this) {
                for (EngineChatSession session : mChatSessions.values()) {
                    if (session.isOpen()) {
                        result.add(session);
                    }
                }
            }
            return result;
        }

        public void addGroupChatSessionListener(IGroupChatSessionListener listener) {
            mGroupChatListeners.add(listener);
        }

        public void removeGroupChatSessionListener(IGroupChatSessionListener listener) {
            mGroupChatListeners.remove(listener);
        }

        public void sendStandaloneMessage(String contact, String text) {
            sendStandalone(contact, text);
        }

        public void forwardMessage(List<String> contacts, String text) {
            for (String contact : contacts) {
                sendStandalone(contact, text);
            }
        }

        public void setMessageDeliveryStatus(String contact, String msgId, String status) {
            // The report goes to the remote party; nothing comes back
        }

        public IFileTransferSession transferFile(String contact, String file, boolean thumbnail, String compressedFile, String sessionId, boolean http) {
            if (!mRegistered) {
                return null;
            }
            return startFileTransfer(contact, TextUtils.isEmpty(compressedFile) ? file : compressedFile, sessionId, null, false);
        }

        public IFileTransferSession transferGeolocFile(GeolocPush geoloc, String contact, String file, String sessionId, boolean http) {
            if (!mRegistered) {
                return null;
            }
            return startFileTransfer(contact, file, sessionId, geoloc, false);
        }

        public IFileTransferSession createWaitingTrasferSession(String contact, String file, boolean thumbnail, String compressedFile) {
            return startFileTransfer(contact, TextUtils.isEmpty(compressedFile) ? file : compressedFile, null, null, true);
        }

        public IFileTransferSession createWaitingGeolocTrasferSession(GeolocPush geoloc, String contact, String file) {
            return startFileTransfer(contact, file, null, geoloc, true);
        }

        public IFileTransferSession getFileTransferSession(String id) {
            synchronized (RcsCoreService.this) {
                return mFileTransfers.get(id);
            }
        }

        public void downloadHttpFile(String messageId) {
            // Files are carried in the sessions; there are no files waiting on an HTTP server
        }
    };

    // ---------------------------------------------------------------- IP calls

    /**
     * A call from a remote party (IP_CALL_INVITATION).
     */
    String receiveCall(String from, boolean video) {
        String contact = format(from);
        EngineIpCallSession session = EngineIpCallSession.incoming(this, contact, video);
        synchronized (this) {
            mCalls.put(session.getSessionID(), session);
        }
        sendCallInvitation(session, false);
        return session.getSessionID();
    }

    void sendCallInvitation(EngineIpCallSession session, boolean missed) {
        Intent intent = new Intent(IP_CALL_INVITATION);
        intent.putExtra("contact", session.getRemoteContact());
        intent.putExtra("sessionId", session.getSessionID());
        intent.putExtra("video_call", session.isVideo());
        intent.putExtra("missed", missed);
        broadcast(intent);
    }

    private final IIPCallApi.Stub mIpCallApi = new IIPCallApi.Stub() {
        public IIPCallSession initiateCall(String contact, INativeAudioPlayer audioPlayer, IVideoPlayer videoPlayer, IVideoRenderer videoRenderer) {
            if (!mRegistered) {
                return null;
            }
            EngineIpCallSession session = EngineIpCallSession.outgoing(RcsCoreService.this, format(contact),
                    audioPlayer, videoPlayer, videoRenderer);
            synchronized (RcsCoreService.this) {
                mCalls.put(session.getSessionID(), session);
            }
            session.start();
            return session;
        }

        public IIPCallSession getIPCallSession(String id) {
            synchronized (RcsCoreService.this) {
                return mCalls.get(id);
            }
        }
    };

    // ---------------------------------------------------------------- video and image share

    /**
     * A live video share of a remote party (VIDEO_SHARING_INVITATION).
     */
    String receiveVideoShare(String from) {
        String contact = format(from);
        EngineVideoSharingSession session = new EngineVideoSharingSession(this, contact, true);
        synchronized (this) {
            mVideoShares.put(session.getSessionID(), session);
        }
        Intent intent = new Intent(VIDEO_SHARING_INVITATION);
        intent.putExtra("contact", contact);
        intent.putExtra("sessionId", session.getSessionID());
        broadcast(intent);
        return session.getSessionID();
    }

    /**
     * An image shared by a remote party (IMAGE_SHARING_INVITATION).
     */
    String receiveImageShare(String from, String path) {
        String contact = format(from);
        EngineImageSharingSession session = new EngineImageSharingSession(this, contact, path, true);
        synchronized (this) {
            mImageShares.put(session.getSessionID(), session);
        }
        Intent intent = new Intent(IMAGE_SHARING_INVITATION);
        intent.putExtra("contact", contact);
        intent.putExtra("sessionId", session.getSessionID());
        intent.putExtra("filename", session.getFilename());
        intent.putExtra("size", session.getFilesize());
        intent.putExtra("filesize", session.getFilesize());
        broadcast(intent);
        return session.getSessionID();
    }

    private final IRichCallApi.Stub mRichCallApi = new IRichCallApi.Stub() {
        public IVideoSharingSession initiateLiveVideoSharing(String contact, IVideoPlayer player) {
            if (!mRegistered) {
                return null;
            }
            EngineVideoSharingSession session = new EngineVideoSharingSession(RcsCoreService.this, format(contact), false);
            synchronized (RcsCoreService.this) {
                mVideoShares.put(session.getSessionID(), session);
            }
            session.start();
            return session;
        }

        public IVideoSharingSession getVideoSharingSession(String id) {
            synchronized (RcsCoreService.this) {
                return mVideoShares.get(id);
            }
        }

        public IImageSharingSession initiateImageSharing(String contact, String file) {
            if (!mRegistered) {
                return null;
            }
            EngineImageSharingSession session = new EngineImageSharingSession(RcsCoreService.this, format(contact), file, false);
            synchronized (RcsCoreService.this) {
                mImageShares.put(session.getSessionID(), session);
            }
            session.start();
            return session;
        }

        public IImageSharingSession getImageSharingSession(String id) {
            synchronized (RcsCoreService.this) {
                return mImageShares.get(id);
            }
        }
    };
}
