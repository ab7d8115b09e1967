/*
 * Runs a background service that queues outgoing and incoming file and location transfers, drives
 * them through the messaging API and keeps per-contact notifications in step with their progress.
 * Start intents add work: outgoing files go into a pending list and incoming sessions into a
 * queue, and both APIs are connected if they are not already. A one-to-one outgoing item is sent
 * only after a capability answer marks it as supported, and sends start only while fewer than
 * MAX_FILE_SESSION_COUNT session ids are tracked as ongoing. A second list keeps per-item flags
 * (ongoing, sent, failed) that the notification code counts by contact and direction. Engine
 * callbacks post their work to a handler, update those flags, show a single or plural result and
 * then try the next pending file. The service stops itself once the ongoing and outgoing pending
 * lists are both empty.
 */
package fi.dormeza.rcshub.filetransfer;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ReceiverCallNotAllowedException;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.ContactItem;
import fi.dormeza.rcshub.application.SiltaHomeActivity;
import fi.dormeza.rcshub.chat.ChatSessionUtils;
import fi.dormeza.rcshub.chat.ChatUtils;
import fi.dormeza.rcshub.chat.GenericChatSessionHandler;
import fi.dormeza.rcshub.platform.AndroidFactory;
import fi.dormeza.rcshub.provider.messaging.RichMessaging;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.api.client.ClientApiException;
import fi.dormeza.rcshub.service.api.client.capability.Capabilities;
import fi.dormeza.rcshub.service.api.client.messaging.GeolocPush;
import fi.dormeza.rcshub.service.api.client.messaging.IFileTransferEventListener;
import fi.dormeza.rcshub.service.api.client.messaging.IFileTransferSession;
import fi.dormeza.rcshub.utils.PhoneUtils;
import fi.dormeza.rcshub.utils.Utils;
import fi.dormeza.rcshub.utils.logger.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Lint warnings for handlers declared as inner classes and for newer-API calls are suppressed for
 * the whole class. The two listener interfaces are how the messaging and capability API wrappers,
 * both built with this service as their listener, report connection changes and capability answers
 * back to it.
 */
@SuppressLint({
    "HandlerLeak", "NewApi"
})
public class FileTransferService extends Service
        implements FileTransferMessagingApiListener, FileTransferCapabilityListener
{

    // Broadcast action that the Receiver registered in onCreate listens for. The broadcast must
    // carry the session id under FT_INTENT_EXTRA_SESSION_ID, or Receiver ignores it.
    public static String CANCEL_INTENT = "fi.dormeza.rcshub.CANCEL_FILETRANSFER";

    // Extra key holding an ArrayList of FileSendingData parcelables. Each start intent's list is
    // appended to mAllFiles, not swapped in for it.
    public static String FT_INTENT_EXTRA_FILES = "files";

    // Extra key for the remote contact of an incoming one-to-one transfer. It is reduced to a bare
    // number with PhoneUtils.extractNumberFromUri before the session is queued.
    public static String FT_INTENT_EXTRA_CONTACT = "contact";

    // Extra key for the incoming file name. An empty value is treated the same as a missing one
    // and becomes null.
    public static String FT_INTENT_EXTRA_FILE_NAME = "filename";

    // Extra key for the engine session id. An incoming start intent without it queues nothing, and
    // the cancel broadcast uses the same key.
    public static String FT_INTENT_EXTRA_SESSION_ID = "session";

    // Extra key read into mAutoAccepted. When true, receiveFile does not call acceptSession, and
    // the receiving-started notification uses default sound and vibration if the contact's chat is
    // not open.
    public static String FT_INTENT_EXTRA_AUTO_ACCEPTED = "autoaccepted";

    // Extra key that chooses the branch in onStartService: true queues one incoming session, false
    // turns mAllFiles into outgoing pending items.
    public static String FT_INTENT_EXTRA_INCOMING = "isIncoming";

    // Extra key marking an incoming transfer as a shared location. It is stored on the queued item
    // and later selects the location-style notifications instead of the file ones.
    public static String FT_INTENT_EXTRA_LOCATION_SHARE = "locationshare";

    // Extra key for group transfers. Outgoing files are merged into one pending item for all
    // contacts, and incoming ones are queued without a contact.
    public static String FT_INTENT_EXTRA_GROUP_CHAT = "groupChat";

    public static String fT_INTENT_EXTRA_CONTRIBITIONID = "contributionId";

    // Notification tags. Each is paired with the per-contact numeric id from removeInvalidChars,
    // so a contact has at most one notification per tag at a time, and removeFtNotifications
    // clears them tag by tag.
    public static String FT_MESSAGE_TAG = "FileTransferCompleted";

    // Tag of the single-file sending notification. cancelSingleNotification removes it for
    // outgoing entries, and updateProgress redraws under it.
    public static String FT_SENDING_TAG = "FileSending";

    // Tag of the summary shown while a contact has several unfinished outgoing items. It is also
    // the tag cancelled once the sent or failed summary takes over and nothing is unfinished.
    public static String FT_SENDING_PLURAL_TAG = "FileSendingPlural";

    // Tag of the single-file receiving notification, the incoming counterpart of FT_SENDING_TAG.
    public static String FT_RECEIVING_TAG = "FileReceiving";

    public static String FT_RECEIVING_PLURAL_TAG = "FileReceivingPlural";

    // Tags of the done and failed summaries. They use their own tags so a contact can see the
    // sent, failed and running summaries side by side.
    public static String FT_SENT_PLURAL_TAG = "FileSentPlural";

    public static String FT_RECEIVED_PLURAL_TAG = "FileReceivedPlural";

    public static String FT_SENDING_FAILED_PLURAL_TAG = "FileSendingFailedPlural";

    public static String FT_RECEIVING_FAILED_PLURAL_TAG = "FileReceivingFailedPlural";

    // Passed as cancelTagOnFinish when no second notification should be cancelled.
    // showPluralFileTransferNotification skips the extra cancel for a zero-length tag.
    public static String FT_TAG_EMPTY = "";

    // Read once when the class is initialised and not re-read while it stays loaded. sendFile and
    // sendNextFile compare mOngoingSessions.size() against it before starting a send.
    public static int MAX_FILE_SESSION_COUNT = RcsSettings.getInstance()
            .getMaxFileTransferSessions();

    // Handler on the thread that ran onStartService, rebuilt on every start command. Engine
    // callbacks post their list and notification work through it. It is null until the first start
    // command, which is why sendNextFile checks it.
    private Handler mHandler;

    // Files received through start intents and not yet turned into pending items. The outgoing
    // branch of onStartService empties it after copying every entry.
    private ArrayList<FileSendingData> mAllFiles = new ArrayList<FileSendingData>();

    private Logger logger = Logger.getLogger(getClass().getName());

    // Receives the cancel messages that Receiver forwards. It is rebuilt on every start command,
    // and Receiver drops the cancel while this is still null.
    private Handler mMessageHandler;

    // Wrapper over the messaging API, built with this service as listener. Its connected callback
    // resumes sends and receives that were queued before the connection existed.
    private FileTrasferMessagingApi mMessagingApi = new FileTrasferMessagingApi(this);

    // Wrapper over the capability API. Answers to requestCapabilities arrive in
    // handleFtCapabilities, which is what releases one-to-one outgoing items for sending.
    private FileTransferCapabilityApi mFtCapabilityApi = new FileTransferCapabilityApi(this);

    private Receiver mReceiver = null;

    // Guards against registering the cancel receiver twice in onCreate and against unregistering
    // it when it was never registered.
    private boolean mReceiverRegistered = false;

    // Auto-accept flag from the most recent start intent. It is service-wide, so a later intent
    // changes the value used for every incoming session that receiveFile handles afterwards.
    private boolean mAutoAccepted = false;

    // Session ids of transfers started and not yet ended. Its size is the running count compared
    // with MAX_FILE_SESSION_COUNT, and an empty list, together with no pending items, lets
    // checkStopSelf stop the service.
    private ArrayList<String> mOngoingSessions = null;

    // Per-item notification bookkeeping: one entry per created outgoing item or accepted incoming
    // item, flagged ongoing, sent or failed. Counts by contact and direction taken from it decide
    // between single and plural notifications. Entries stay after finishing until removeAllItems
    // clears that contact.
    private ArrayList<OngoingTransferData> mOngoingTransferSessions = null;

    // Outgoing items waiting for a capability answer or a free session slot. Items leave it when
    // they start sending, are cancelled, or their contact lacks support.
    private List<FileTransferPendingData> mPendingSessions = null;

    // Incoming sessions waiting for receiveFile. They are taken first-in first-out, one per call.
    private Queue<FileTransferPendingData> mPendingIncomingSessions = null;

    // Direction flag of the most recent start intent. Being a field, it reflects only that intent,
    // not the earlier ones.
    private boolean isIncoming = false;

    // Returns null, so clients can only start this service and cannot bind to it.
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    // Registers the cancel receiver and the capability receiver, creates the four collections,
    // then starts connecting both APIs. If the system refuses a receiver registration, the service
    // stops before any list is created.
    @Override
    public void onCreate() {
        Log.d("FileTransferService", "onCreate");

        try {
            if (!mReceiverRegistered) {
                mReceiver = new Receiver();
                registerReceiver(mReceiver, new IntentFilter(CANCEL_INTENT));
                mReceiverRegistered = true;
            }
            // Registered inside the same try block, so a refused registration here also stops the
            // service.
            mFtCapabilityApi.registerReceiver(getApplicationContext());

        } catch (ReceiverCallNotAllowedException e) {
            e.printStackTrace();
            Log.d("FileTransferService", "Register receiver exception, stop service");
            stopSelf();
            return;
        }

        // Each collection is created only when absent, so existing entries are never discarded
        // here.
        if (mOngoingSessions == null) {
            mOngoingSessions = new ArrayList<String>();
        }
        if (mOngoingTransferSessions == null) {
            mOngoingTransferSessions = new ArrayList<OngoingTransferData>();
        }
        if (mPendingSessions == null) {
            mPendingSessions = new LinkedList<FileTransferPendingData>();
        }
        if (mPendingIncomingSessions == null) {
            mPendingIncomingSessions = new LinkedList<FileTransferPendingData>();
        }

        // Connecting is asynchronous. Work queued by onStartService in the meantime is picked up
        // by handleMessagingApiConnected and handleCapApiConnected.
        connectMessagingApi();
        connectCapabilityApi();

    }

    // START_STICKY lets the system recreate the service after it is killed and call this again
    // with a null intent, which onStartService answers with checkStopSelf.
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("FileTransferService", "onStartCommand");
        onStartService(intent, startId);
        return START_STICKY;
    }

    // Turns one start intent into pending work and acts on it at once if the messaging API is
    // connected. Otherwise it only starts the connection and leaves the work to
    // handleMessagingApiConnected. Both handlers are rebuilt here on the calling thread's looper.
    @SuppressLint("HandlerLeak")
    public void onStartService(Intent intent, int startid) {

        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                int i = msg.what;
                return;

            }
        };

        // A null intent, or one without extras, adds nothing; the service then stops only if
        // nothing is ongoing or pending.
        if (intent == null || intent.getExtras() == null) {
            checkStopSelf();
            return;
        }

        // Files are appended, so the list builds up across start intents until the outgoing branch
        // consumes it.
        final ArrayList<FileSendingData> files = intent.getExtras().getParcelableArrayList(
                FT_INTENT_EXTRA_FILES);
        if (files != null) {
            for (int i = 0; i < files.size(); i++) {
                mAllFiles.add(files.get(i));
            }
        }

        final String fileName = intent.getExtras().getString(FT_INTENT_EXTRA_FILE_NAME);
        final String contact = intent.getExtras().getString(FT_INTENT_EXTRA_CONTACT);
        final String session = intent.getExtras().getString(FT_INTENT_EXTRA_SESSION_ID);
        // The intent and its extras are known to be non-null at this point, so these branches take
        // their values from the extras.
        if (intent != null && intent.getExtras() != null) {
            mAutoAccepted = intent.getExtras().getBoolean(FT_INTENT_EXTRA_AUTO_ACCEPTED, false);
            isIncoming = intent.getExtras().getBoolean(FT_INTENT_EXTRA_INCOMING, false);
        }
        final boolean locationShare;
        if (intent != null && intent.getExtras() != null) {
            locationShare = intent.getExtras().getBoolean(FT_INTENT_EXTRA_LOCATION_SHARE, false);
        } else {
            locationShare = false;
        }

        final boolean isGroupChat;
        if (intent != null && intent.getExtras() != null) {
            isGroupChat = intent.getExtras().getBoolean(FT_INTENT_EXTRA_GROUP_CHAT, false);
        } else {
            isGroupChat = false;
        }

        Log.d("FileTransferService", "onStart\n\tmFileName: " + fileName + "\n\tcontact: "
                + contact + "\n\tSession: " + session + "\n\tisIncoming: " + isIncoming);
        // Example: an empty filename extra becomes null, exactly like a missing one.
        final String incomingFileName = (fileName == null || fileName.length() == 0) ? null : fileName;

        // Runs on this handler's looper when Receiver forwards a cancel. The pending item is
        // dropped before the engine session is cancelled as not failed, and checkStopSelf then
        // stops the service if both lists are empty.
        mMessageHandler = new Handler() {
            @Override
            public void handleMessage(Message arg) {
                super.handleMessage(arg);
                final String session = arg.getData().getString("session");
                Log.d("FileTransferService", "Cancel session: " + session);

                removePendingSession(session);
                cancelFileTransfer(session, false);
                checkStopSelf();
            }
        };

        if (!isIncoming) {

            // Group send: every file adds its contact to one list, while the file name, compressed
            // name, session id and geolocation come from the first file with a non-null value.
            // Example: three files for A, B and C named f1, f2 and f3 give one pending item with
            // contacts [A, B, C] and file f1.
            if (isGroupChat) {
                ArrayList<String> contacts = new ArrayList<String>();
                String file = null;
                String compressedFile = null;
                String sessionId = null;
                GeolocPush geolocPush = null;
                for (int i = 0; i < mAllFiles.size(); i++) {
                    String contact2 = PhoneUtils.extractNumberFromUri(mAllFiles.get(i).getContact());
                    contacts.add(contact2);
                    if (file == null) {
                        file = mAllFiles.get(i).getFileName();
                    }
                    if (compressedFile == null) {
                        compressedFile = mAllFiles.get(i).getCompressedFileName();
                    }
                    if (sessionId == null) {
                        sessionId = mAllFiles.get(i).getSessionId();
                    }

                    if (geolocPush == null && mAllFiles.get(i).isLocationFile()) {
                        geolocPush = mAllFiles.get(i).getGeolocPush();
                    }
                }
                mPendingSessions.add(new FileTransferPendingData(contacts, file, compressedFile,
                        sessionId, geolocPush));

            } else {
                // One-to-one send: one pending item per file. Location files carry their
                // GeolocPush, and other files carry their compressed file name.
                for (int i = 0; i < mAllFiles.size(); i++) {
                    final String contact2 = PhoneUtils.extractNumberFromUri(mAllFiles.get(i)
                            .getContact());
                    if (mAllFiles.get(i).isLocationFile()) {
                        mPendingSessions.add(new FileTransferPendingData(contact2, mAllFiles.get(i)
                                .getFileName(), mAllFiles.get(i).getGeolocPush()));
                    } else {
                        mPendingSessions.add(new FileTransferPendingData(contact2, mAllFiles.get(i)
                                .getFileName(), mAllFiles.get(i).getCompressedFileName()));
                    }
                }
            }

            // Clear all files as they move to pending sessions
            mAllFiles.clear();
        } else {
            // Incoming: only an intent with a session id queues work. Group items carry no
            // contact, and one-to-one items carry the extracted number and no compressed file.
            if (session != null) {
                Log.d("FileTransferService", "receive file: " + incomingFileName);
                FileTransferPendingData temp;

                if (isGroupChat) {
                    temp = new FileTransferPendingData(incomingFileName, isGroupChat);
                } else {
                    final String contact2 = PhoneUtils.extractNumberFromUri(contact);
                    String compFile = null;
                    temp = new FileTransferPendingData(contact2, incomingFileName, compFile);
                }
                // The session id must be set because receiveFile uses it to read the stored status
                // and to look up the engine session.
                temp.setSession(session);
                temp.setLocationShare(locationShare);
                mPendingIncomingSessions.add(temp);
            }
        }

        // With the API connected, work starts now. Otherwise the connect call below leads to
        // handleMessagingApiConnected running the same steps later.
        if (mMessagingApi.isApiConnected()) {
            if (!isIncoming) {

                // The first pending item decides the mode. A group item gets an ongoing entry with
                // an empty contact, marked as a group, and is sent at once without any capability
                // check.
                if (mPendingSessions.get(0).isGroupChat()) {
                    OngoingTransferData groupFtData = new OngoingTransferData(mPendingSessions
                            .get(0).getSession(), "", false, false, true);
                    mOngoingTransferSessions.add(groupFtData);
                    sendFile(null, true);

                } else {
                    // One-to-one: waiting sessions and notifications are created first, then
                    // capabilities are requested. The send itself starts only from
                    // handleFtCapabilities.
                    createPendingBubblesAndShowNotification();
                    if (mFtCapabilityApi.isApiConnected()) {
                        requestCapabilitiesAndSendFile();
                    } else if (!mFtCapabilityApi.isApiConnecting()) {
                        connectCapabilityApi();
                    }
                }
            }

            // Each call handles one queued session. receiveFile moves on to the next one by itself
            // only when it skips an item or fails on it.
            if (!mPendingIncomingSessions.isEmpty()) {
                receiveFile();
            }
        } else if (!(mMessagingApi.isApiConnecting() || mMessagingApi.isApiConnected())) {
            connectMessagingApi();
        }

    }

    // Drops the first pending item with this session id. When that contact has no other pending
    // item left, its outstanding capability request is cancelled. A null id or no match leaves the
    // list unchanged.
    private void removePendingSession(String sessionId) {
        String contact = null;
        if (mPendingSessions != null && sessionId != null) {
            for (int i = 0; i < mPendingSessions.size(); i++) {
                if (mPendingSessions.get(i).getSession().equals(sessionId)) {
                    contact = mPendingSessions.get(i).getContact();
                    mPendingSessions.remove(i);
                    break;
                }
            }
        }

        // The check runs after removal, so getFirstSessionByContact no longer sees the removed
        // item and finds only the contact's other items.
        if (contact != null && mFtCapabilityApi != null && getFirstSessionByContact(contact) == null) {
            mFtCapabilityApi.cancelCapRequest(contact);
        }
    }

    /**
     * Engine callbacks run on the binder thread, so the removal is posted to the main thread,
     * where mOngoingSessions is changed.
     */
    private void removeOngoingSession(final String sessionId) {
        mHandler.post(new Runnable() {
            public void run() {
                if (mOngoingSessions.contains(sessionId)) {
                    mOngoingSessions.remove(sessionId);
                }
            }
        });
    }

    // Removes every pending item for the contact. Walking from the end keeps the indexes of
    // unvisited items valid after each removal. Example: [A, B, A] loses index 2, then index 0,
    // leaving [B].
    private void removePendingSessionsForContact(String contact) {
        if (mPendingSessions != null && contact != null) {
            for (int ind = mPendingSessions.size() - 1; ind >= 0; ind--) {
                if (mPendingSessions.get(ind).getContact().equals(contact)) {
                    mPendingSessions.remove(ind);
                }
            }
        }

    }

    // Undoes onCreate: unregisters the cancel receiver only if it was registered, then the
    // capability receiver, then disconnects both APIs. Pending items and shown notifications are
    // left as they are.
    @Override
    public void onDestroy() {
        Log.d("FiletransferService", "onDestroy");

        if (mReceiverRegistered)
        {
            unregisterReceiver(mReceiver);
            mReceiverRegistered = false;
        }
        mFtCapabilityApi.unregisterReceiver();
        mFtCapabilityApi.disconnectApi();
        mMessagingApi.disconnectApi();
    }

    // Stops the service and returns true when no session is ongoing and no outgoing item is
    // pending. The incoming queue is not part of this test.
    private boolean checkStopSelf() {
        boolean ret = false;
        // Stop this service if all sessions are finished
        if (mOngoingSessions.isEmpty() && mPendingSessions.isEmpty()) {
            stopSelf();
            ret = true;
        }
        return ret;
    }

    // Starts one outgoing transfer and returns true once the engine call has been posted. It
    // returns false when nothing qualifies, when the session limit is reached, or when no pending
    // item is ready. The chosen item leaves mPendingSessions and its id joins mOngoingSessions
    // right away, before the posted engine call runs, so the next call sees the higher count and
    // cannot pick the same item.
    private boolean sendFile(final String contact, boolean groupChat) {
        Log.d("FileTransferService", "Sessions pending size " + mPendingSessions.size());

        // Group sends never count as ongoing for a contact. For one-to-one sends, an outgoing
        // transfer already ongoing to the same contact lets the method continue even when the
        // pending list is empty.
        boolean isOngoing = (!groupChat && isTransferOngoing(contact, true));

        Log.d("FileTransferService", "Is ongoing file transfer for contact" + contact
                + ", ongoing: " + isOngoing);
        if (mPendingSessions.isEmpty() && !isOngoing) {
            return false;
        }

        Log.d("FileTransferService", "Maximum Sessions setting " + MAX_FILE_SESSION_COUNT);
        Log.d("FileTransferService", "Sessions running " + mOngoingSessions.size());
        // Max sessions reached, return
        if (mOngoingSessions.size() >= MAX_FILE_SESSION_COUNT) {
            return false;
        }
        // For group sends this takes the first group item. For one-to-one sends it takes the first
        // item of this contact that a capability answer marked as supported.
        FileTransferPendingData tempPendingData = getAndRemoveFirstSessionForSending(contact,
                groupChat);

        if (tempPendingData == null) {
            return false;
        }
        final String currentContact = tempPendingData.getContact();
        final String currentFilename = tempPendingData.getFileName();
        final String compressedFilename = tempPendingData.getCompessedFileName();
        final String ftSessionId = tempPendingData.getSession();
        final boolean isNotifyShown = tempPendingData.getOutgoingNotifyShown();
        final boolean isLocationShare = tempPendingData.isLocationFile();
        final boolean isThumbnailSupported = tempPendingData.getThumbnailCapability();
        final GeolocPush geoloc = tempPendingData.getGeolocPush();
        final boolean isHTTPFtSupported = tempPendingData.getHttpFtCapability();

        // The waiting session id set in createPendingBubblesAndShowNotification keys both the
        // ongoing entry and the engine call.
        setItemOngoing(ftSessionId, true);
        mOngoingSessions.add(ftSessionId);

        // Without a file name, or without a contact for a one-to-one send, nothing is posted; the
        // id stays in mOngoingSessions and false is returned.
        if ((groupChat || currentContact != null) && currentFilename != null) {

            // Runs later on mHandler's thread. Any exception inside is caught at the end and only
            // logged, and a client API exception may also show a toast.
            mHandler.post(new Runnable() {
                public void run() {
                    try {
                        IFileTransferSession session = null;
                        String session2 = "";
                        final String contentName = Utils.getContentLabelForFile(
                                FileTransferService.this, currentFilename);
                        Log.d("FileTransferService", "transferFile " + currentFilename);

                        // The engine may return a group session whose id differs from the waiting
                        // one, so the waiting id in mOngoingSessions is swapped for the returned
                        // one when a session exists.
                        if (groupChat) {

                            if (isLocationShare) {

                                session = mMessagingApi.transferGroupChatGeolocFile(geoloc,
                                        currentContact, currentFilename, ftSessionId);

                                mOngoingSessions.remove(ftSessionId);

                                if (session != null) {
                                    session2 = session.getSessionID();
                                    mOngoingSessions.add(session2);
                                }

                            } else {

                                session = mMessagingApi.transferGroupChatFile(currentContact,
                                        currentFilename, compressedFilename, ftSessionId);

                                mOngoingSessions.remove(ftSessionId);

                                if (session != null) {
                                    session2 = session.getSessionID();
                                    mOngoingSessions.add(session2);
                                }
                            }
                        } else if (isLocationShare) {

                            session = mMessagingApi.transferGeolocFile(geoloc, currentContact,
                                    currentFilename, ftSessionId, isHTTPFtSupported);
                        } else {

                            session = mMessagingApi.transferFile(currentContact, currentFilename,
                                    compressedFilename, ftSessionId, isThumbnailSupported,
                                    isHTTPFtSupported);
                        }

                        // After a failed start is recorded, sendNextFile gets a chance to start
                        // another item. Only if it starts none does checkStopSelf decide whether
                        // to stop. For one-to-one sends the notification path also calls
                        // sendNextFile.
                        if (session == null) {
                            // Transfer could not be started: mark it failed
                            // and show the failure notification.

                            mOngoingSessions.remove(ftSessionId);
                            setFinished(ftSessionId, true);

                            if (!groupChat) {
                                if (isLocationShare(ftSessionId)) {
                                    if (isLocationShare(ftSessionId)) {
                                        showLocationShareResultNotification(currentContact,
                                                ftSessionId, getGeolocLabel(ftSessionId), false,
                                                true, false);
                                    }
                                } else {
                                    showResultNotification(
                                            currentContact,
                                            contentName,
                                            getApplicationContext().getResources().getString(
                                                    R.string.ft_transfer_failed_dlg_title),
                                            baseIconOutgoingFailedResourceId, ftSessionId,
                                            contentName);
                                }
                            }

                            if (!sendNextFile(currentContact)) {

                                checkStopSelf();
                            }

                        } else {
                            // From here on the engine's session id keys the listener, the
                            // notifications and the ongoing list. It can differ from ftSessionId.
                            final String currentSessionId = session.getSessionID();

                            // Listener for this one outgoing session. Its callbacks come through
                            // the AIDL stub, so each one posts its work to mHandler with a short
                            // delay. The session id, file name, group flag and contact are
                            // captured when the listener is created.
                            session.addSessionListener(new IFileTransferEventListener.Stub() {
                                final String sessionId = new String(currentSessionId);

                                final String filename = new String(currentFilename);

                                final boolean mIsGroupChat = groupChat;

                                // For group sends the contact is an empty string; the callbacks
                                // that show notifications first check mIsGroupChat.
                                final String sessionContact = getContact();

                                // Creation time of the listener. It is the timestamp passed to the
                                // pre-API-11 progress notification in updateProgress.
                                long when = System.currentTimeMillis();

                                private final String getContact() {
                                    String contactTemp = new String("");
                                    if (!groupChat) {
                                        contactTemp = new String(currentContact);
                                    }

                                    return contactTemp;
                                }

                                // Start needs no work: the sending notification was already shown
                                // when the waiting session was created, or is shown after the
                                // listener is attached.
                                public void handleSessionStarted() {

                                }

                                // After 100 ms the id leaves the ongoing list. For one-to-one
                                // sends, capabilities are refreshed, the entry is marked failed
                                // and a sending-cancelled or failed-location notification is
                                // shown, and that notification path then tries the next file.
                                public void handleSessionAborted(int reason) {
                                    mHandler.postDelayed(new Runnable() {
                                        public void run() {

                                            if (mOngoingSessions.contains(sessionId)) {

                                                mOngoingSessions.remove(sessionId);
                                            }

                                            try {
                                                if (!mIsGroupChat) {
                                                    sendCapabilityRequest(sessionContact);
                                                    setFinished(sessionId, true);

                                                    if (isLocationShare(currentSessionId)) {
                                                        showLocationShareResultNotification(
                                                                currentContact, currentSessionId,
                                                                getGeolocLabel(currentSessionId),
                                                                false, true, false);
                                                    } else {
                                                        showResultNotification(
                                                                sessionContact,
                                                                contentName,
                                                                getApplicationContext()
                                                                        .getResources()
                                                                        .getString(
                                                                                R.string.ft_notification_sending_canceled),
                                                                baseIconOutgoingFailedResourceId,
                                                                sessionId, contentName);
                                                    }

                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                if (logger.isActivated() && e.getMessage() != null) {
                                                    logger.error(e.getMessage());
                                                }
                                            }

                                        }
                                    }, 100);

                                }

                                // Same clean-up as an abort, but after 10 ms and with the text
                                // chosen by error code: 101 and 103 show sending-cancelled, 102
                                // the declined text, and any other code the generic failure title.
                                // Location items get the failed location notification whatever the
                                // code.
                                public void handleTransferError(int error) {
                                    mHandler.postDelayed(new Runnable() {
                                        public void run() {
                                            if (mOngoingSessions.contains(sessionId)) {
                                                mOngoingSessions.remove(sessionId);
                                            }

                                            try {
                                                if (!mIsGroupChat) {
                                                    // get capabilities after
                                                    // failed transfer
                                                    sendCapabilityRequest(sessionContact);
                                                    setFinished(sessionId, true);
                                                    switch (error) {
                                                        case 101:
                                                            if (isLocationShare(currentSessionId)) {
                                                                showLocationShareResultNotification(
                                                                        currentContact,
                                                                        currentSessionId,
                                                                        getGeolocLabel(currentSessionId),
                                                                        false, true, false);
                                                            } else {
                                                                showResultNotification(
                                                                        sessionContact,
                                                                        contentName,
                                                                        getApplicationContext()
                                                                                .getResources()
                                                                                .getString(
                                                                                        R.string.ft_notification_sending_canceled),
                                                                        baseIconOutgoingFailedResourceId,
                                                                        sessionId, contentName);
                                                            }
                                                            break;
                                                        case 102:
                                                            if (isLocationShare(currentSessionId)) {
                                                                showLocationShareResultNotification(
                                                                        currentContact,
                                                                        currentSessionId,
                                                                        getGeolocLabel(currentSessionId),
                                                                        false, true, false);
                                                            } else {
                                                                showResultNotification(
                                                                        sessionContact,
                                                                        contentName,
                                                                        getApplicationContext()
                                                                                .getResources()
                                                                                .getString(
                                                                                        R.string.ft_notification_receiving_declined),
                                                                        baseIconOutgoingFailedResourceId,
                                                                        sessionId, contentName);
                                                            }
                                                            break;
                                                        case 103:
                                                            if (isLocationShare(currentSessionId)) {
                                                                showLocationShareResultNotification(
                                                                        currentContact,
                                                                        currentSessionId,
                                                                        getGeolocLabel(currentSessionId),
                                                                        false, true, false);
                                                            } else {
                                                                showResultNotification(
                                                                        sessionContact,
                                                                        contentName,
                                                                        getApplicationContext()
                                                                                .getResources()
                                                                                .getString(
                                                                                        R.string.ft_notification_sending_canceled),
                                                                        baseIconOutgoingFailedResourceId,
                                                                        sessionId, contentName);
                                                            }
                                                            break;
                                                        default:
                                                            if (isLocationShare(currentSessionId)) {
                                                                showLocationShareResultNotification(
                                                                        currentContact,
                                                                        currentSessionId,
                                                                        getGeolocLabel(currentSessionId),
                                                                        false, true, false);
                                                            } else {
                                                                showResultNotification(
                                                                        sessionContact,
                                                                        contentName,
                                                                        getApplicationContext()
                                                                                .getResources()
                                                                                .getString(
                                                                                        R.string.ft_transfer_failed_dlg_title),
                                                                        baseIconOutgoingFailedResourceId,
                                                                        sessionId, contentName);
                                                            }
                                                            break;
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                if (logger.isActivated() && e.getMessage() != null) {
                                                    logger.error(e.getMessage());
                                                }
                                            }

                                        }

                                    }, 10);

                                }

                                // Success: after 10 ms the id leaves the ongoing list and the
                                // entry is marked sent, then the sent or location-sent
                                // notification follows for one-to-one sends.
                                public void handleFileTransfered(String filename) {
                                    mHandler.postDelayed(new Runnable() {
                                        public void run() {
                                            try {
                                                Log.d("FileTransferService", "TRANSFERED SESSION ID:  "
                                                        + sessionId);
                                                if (mOngoingSessions.contains(sessionId)) {
                                                    mOngoingSessions.remove(sessionId);
                                                }

                                                // The entry must be marked sent before the
                                                // notification, because showResultNotification and
                                                // showPluralResultNotification count these flags to
                                                // pick and fill their text.
                                                setFinished(sessionId, false);

                                                if (!mIsGroupChat) {
                                                    if (isLocationShare(currentSessionId)) {
                                                        showLocationShareResultNotification(
                                                                currentContact, currentSessionId,
                                                                getGeolocLabel(currentSessionId),
                                                                false, false, true);
                                                    } else {
                                                        showResultNotification(
                                                                sessionContact,
                                                                contentName,
                                                                AndroidFactory
                                                                        .getApplicationContext()
                                                                        .getResources()
                                                                        .getString(
                                                                                R.string.ft_notification_sent_singular),
                                                                baseIconOutgoingOKResourceId,
                                                                sessionId, contentName);
                                                    }
                                                }

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                if (logger.isActivated() && e.getMessage() != null) {
                                                    logger.error(e.getMessage());
                                                }
                                            }
                                        }
                                    }, 10);
                                }

                                // The finished test runs on the callback's thread before the
                                // removal is posted. An entry already marked sent or failed, or a
                                // session without any entry, counts as finished and gets no extra
                                // notification. Otherwise, after 100 ms, a one-to-one send is
                                // marked failed and shown as cancelled.
                                public void handleSessionTerminated() {
                                    boolean finished = isTransferSessionFinished(sessionId);
                                    removeOngoingSession(sessionId);

                                    if (!finished) {
                                        mHandler.postDelayed(new Runnable() {
                                            public void run() {
                                                try {
                                                    if (!mIsGroupChat) {

                                                        setFinished(sessionId, true);
                                                        if (isLocationShare(currentSessionId)) {
                                                            showLocationShareResultNotification(
                                                                    currentContact,
                                                                    currentSessionId,
                                                                    getGeolocLabel(currentSessionId),
                                                                    false, true, false);
                                                        } else {
                                                            showResultNotification(
                                                                    sessionContact,
                                                                    contentName,
                                                                    getApplicationContext()
                                                                            .getResources()
                                                                            .getString(
                                                                                    R.string.ft_notification_sending_canceled),
                                                                    baseIconOutgoingFailedResourceId,
                                                                    sessionId, contentName);
                                                        }
                                                    }

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    if (logger.isActivated()) {
                                                        logger.error(e.getMessage());
                                                    }
                                                }
                                            }

                                        }, 100);
                                    }
                                }

                                // Same as handleSessionTerminated, with a capability refresh for
                                // the contact when the entry had not finished.
                                public void handleSessionTerminatedByRemote() {
                                    boolean finished = isTransferSessionFinished(sessionId);
                                    removeOngoingSession(sessionId);

                                    if (!finished) {
                                        mHandler.postDelayed(new Runnable() {
                                            public void run() {

                                                try {
                                                    if (!mIsGroupChat) {
                                                        // get capabilities after
                                                        // cancelled transfer
                                                        sendCapabilityRequest(sessionContact);
                                                        setFinished(sessionId, true);
                                                        if (isLocationShare(currentSessionId)) {
                                                            showLocationShareResultNotification(
                                                                    currentContact,
                                                                    currentSessionId,
                                                                    getGeolocLabel(currentSessionId),
                                                                    false, true, false);
                                                        } else {
                                                            showResultNotification(
                                                                    sessionContact,
                                                                    contentName,
                                                                    getApplicationContext()
                                                                            .getResources()
                                                                            .getString(
                                                                                    R.string.ft_notification_sending_canceled),
                                                                    baseIconOutgoingFailedResourceId,
                                                                    sessionId, contentName);
                                                        }
                                                    }

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    if (logger.isActivated()) {
                                                        logger.error(e.getMessage());
                                                    }
                                                }

                                            }

                                        }, 100);
                                    }

                                }

                                // Progress is drawn only for one-to-one, non-location sends that
                                // are still in the ongoing list. The work is posted twice, with
                                // the inner post adding 50 ms, and updateProgress checks the
                                // ongoing list again because the session may end in between.
                                public void handleTransferProgress(final long currentSize,
                                        final long totalSize) {

                                    if (mOngoingSessions.contains(sessionId)) {
                                        if (!mIsGroupChat && !isLocationShare(currentSessionId)) {
                                            mHandler.post(new Runnable() {
                                                public void run() {

                                                    try {
                                                        mHandler.postDelayed(new Runnable() {
                                                            public void run() {
                                                                try {
                                                                    updateProgress(currentSize,
                                                                            totalSize, sessionId,
                                                                            filename, when,
                                                                            baseIconOutgoingResourceId,
                                                                            sessionContact);
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                    if (logger.isActivated()
                                                                            && e.getMessage() != null) {
                                                                        logger.error(e.getMessage());
                                                                    }
                                                                }
                                                            }
                                                        }, 50);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        if (logger.isActivated()
                                                                && e.getMessage() != null) {
                                                            logger.error(e.getMessage());
                                                        }
                                                    }
                                                }

                                            });
                                        }
                                    }
                                }
                            });
                            // HTTP-based sessions are started explicitly here, after the listener
                            // is attached.
                            if (session.isHttpTransfer()) {
                                session.startHttpTransfer();

                            }

                            // The sending notification is shown only for items that did not get
                            // one when their waiting session was created. Items from
                            // createPendingBubblesAndShowNotification already have the flag set.
                            if (isNotifyShown == false) {

                                if (!groupChat) {
                                    FileTransferService.this.showFileTransferNotification(
                                            currentSessionId, getApplicationContext().getResources()
                                                    .getString(R.string.message_item_info_pending),
                                            getApplicationContext().getResources().getString(
                                                    R.string.message_item_status_sending_mb),
                                            contentName, currentContact);
                                }

                            }
                        }

                    } catch (ClientApiException e) {
                        // Only this exact message text produces the toast. Other client API errors
                        // are only logged.
                        e.printStackTrace();
                        if (e.getMessage() != null
                                && e.getMessage()
                                        .equals("The max number of file transfer sessions is achieved: cancel the initiation")) {
                            Toast.makeText(
                                    getApplication(),
                                    getApplicationContext().getResources().getString(
                                            R.string.ft_transfer_failed_dlg_title),
                                    Toast.LENGTH_LONG).show();
                        }
                        if (logger.isActivated() && e.getMessage() != null) {
                            logger.error("ClientApiException" + e.getMessage());
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        if (logger.isActivated() && e.getMessage() != null) {
                            logger.error("RemoteException" + e.getMessage());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (logger.isActivated() && e.getMessage() != null) {
                            logger.error("Error on sending file " + e.getMessage());
                        }
                    }

                }

            });

            // True means the send was posted to the handler, not that the engine accepted it.
            return true;
        }

        return false;
    }

    // Takes the head of the incoming queue. Items whose stored status is already final only get a
    // result notification, and an engine session in state 2 only gets the received notification.
    // Any other item gets an ongoing entry, a listener, acceptance unless auto-accepted, and a
    // progress or plural notification. Skipped or failing items move on to the next queued one,
    // while a successful setup handles just this one. Callers check that the queue is non-empty
    // first.
    private void receiveFile() {
        try {
            Log.d("FiletransferService", "receiveFile()");
            FileTransferPendingData tempPendingData = mPendingIncomingSessions.remove();
            final String currentContact = tempPendingData.getContact();
            final String currentFilename = tempPendingData.getFileName();
            final String contentName = Utils
                    .getContentLabelForFile(this, currentFilename);

            final boolean locationShare = tempPendingData.isLocationFile();

            final boolean isGroupSession = tempPendingData.isGroupChat();

            final String session = tempPendingData.getSession();

            // The stored message status is checked before touching the engine, so a transfer
            // already recorded as finished or failed is only reported and not accepted again.
            // Group items skip this check.
            if (!isGroupSession && (showReveivingFinished(session, currentContact, currentFilename)
                    || showReveivingFailed(session, currentContact, currentFilename))) {
                if (!mPendingIncomingSessions.isEmpty()) {
                    receiveFile();
                } else {
                    checkStopSelf();
                }
                return;
            }

            // A session the engine no longer knows returns null, and the item is then dropped
            // without any notification.
            IFileTransferSession session1 = mMessagingApi.getFileTransferSession(session);

            if (session1 != null) {

                int State = session1.getSessionState();
                Log.d("FiletransferService", "receiveFile() getSessionState: " + State);
                if (State == 2 && !isGroupSession) {
                    // Transfer already completed: only show the result and
                    // continue with the next one.
                    try {
                        showResultNotification(
                                currentContact,
                                contentName,
                                AndroidFactory
                                        .getApplicationContext()
                                        .getResources()
                                        .getString(R.string.ft_notification_received_singular),
                                baseIconIncomingOKResourceId, session, contentName);
                    } catch (Resources.NotFoundException e1) {
                        e1.printStackTrace();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    if (!mPendingIncomingSessions.isEmpty()) {
                        receiveFile();
                    } else {
                        checkStopSelf();
                    }
                    return;
                }

                // The engine's own id and chat id are used from here on. The chat id and the
                // remote contact feed the group notification when the file arrives.
                final String currentSessionId = session1.getSessionID();
                final String contributionId = session1.getChatID();

                final String contact = session1.getRemoteContact();

                // Incoming entry: not outgoing, keyed by the engine session id, with the queued
                // contact and the location and group flags.
                OngoingTransferData receivingData = new OngoingTransferData(currentSessionId,
                        currentContact, false, locationShare, isGroupSession);

                // Added to both lists before the listener is attached, so progress and end
                // callbacks find the id in mOngoingSessions.
                mOngoingSessions.add(currentSessionId);
                mOngoingTransferSessions.add(receivingData);

                session1.addSessionListener(new IFileTransferEventListener.Stub() {
                    final String sessionId = new String(currentSessionId);

                    final String filename = new String(currentFilename);

                    long when = System.currentTimeMillis();

                    // Start only logs, on the handler thread.
                    public void handleSessionStarted() {
                        mHandler.post(new Runnable() {
                            public void run() {
                                Log.d("FileTransferService", "Session Start: " + sessionId
                                        + "filename: " + filename);
                            }
                        });

                    }

                    // The id is removed at once through removeOngoingSession. After 100 ms, a
                    // one-to-one item is marked failed and shown as receiving-cancelled. Location
                    // items pass incoming and failed together, for which
                    // showLocationShareResultNotification returns without showing anything.
                    public void handleSessionAborted(int reason) {
                        removeOngoingSession(sessionId);

                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    if (!isGroupSession) {
                                        sendCapabilityRequest(currentContact);
                                        setFinished(currentSessionId, true);
                                        if (isLocationShare(currentSessionId)) {
                                            showLocationShareResultNotification(currentContact,
                                                    currentSessionId, "", true, true, false);
                                        } else {
                                            showResultNotification(
                                                    currentContact,
                                                    contentName,
                                                    getApplicationContext()
                                                            .getResources()
                                                            .getString(
                                                                    R.string.ft_notification_receiving_canceled),
                                                    baseIconIncomingFailedResourceId, sessionId,
                                                    contentName);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (logger.isActivated() && e.getMessage() != null) {
                                        logger.error(e.getMessage());
                                    }
                                }
                            }
                        }, 100);

                    }

                    // Unlike the outgoing listener, this marks the entry failed for group sessions
                    // too. For one-to-one items, 101 shows receiving-cancelled, 102 and 103 share
                    // the declined text, and any other code shows the generic failure title.
                    public void handleTransferError(int error) {
                        mHandler.postDelayed(new Runnable() {
                            public void run() {

                                try {
                                    if (mOngoingSessions.contains(sessionId)) {
                                        mOngoingSessions.remove(sessionId);
                                    }

                                    setFinished(currentSessionId, true);
                                    if (!isGroupSession) {
                                        // get capabilities after failed transfer
                                        sendCapabilityRequest(currentContact);

                                        switch (error) {
                                            case 101:
                                                if (isLocationShare(currentSessionId)) {
                                                    showLocationShareResultNotification(
                                                            currentContact, currentSessionId, "",
                                                            true, true, false);
                                                } else {
                                                    showResultNotification(
                                                            currentContact,
                                                            contentName,
                                                            getApplicationContext()
                                                                    .getResources()
                                                                    .getString(
                                                                            R.string.ft_notification_receiving_canceled),
                                                            baseIconIncomingFailedResourceId,
                                                            sessionId, contentName);
                                                }
                                                break;
                                            case 102:
                                            case 103:
                                                if (isLocationShare(currentSessionId)) {
                                                    showLocationShareResultNotification(
                                                            currentContact, currentSessionId, "",
                                                            true, true, false);
                                                } else {
                                                    showResultNotification(
                                                            currentContact,
                                                            contentName,
                                                            getApplicationContext()
                                                                    .getResources()
                                                                    .getString(
                                                                            R.string.ft_notification_receiving_declined),
                                                            baseIconIncomingFailedResourceId,
                                                            sessionId, contentName);
                                                }
                                                break;
                                            default:
                                                if (isLocationShare(currentSessionId)) {
                                                    showLocationShareResultNotification(
                                                            currentContact, currentSessionId, "",
                                                            true, true, false);
                                                } else {
                                                    showResultNotification(
                                                            currentContact,
                                                            contentName,
                                                            getApplicationContext()
                                                                    .getResources()
                                                                    .getString(
                                                                            R.string.ft_transfer_failed_dlg_title),
                                                            baseIconIncomingFailedResourceId,
                                                            sessionId, contentName);
                                                }
                                                break;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (logger.isActivated() && e.getMessage() != null) {
                                        logger.error(e.getMessage());
                                    }
                                }
                            }
                        }, 100);
                    }

                    // Only an unfinished one-to-one item is treated as cancelled. A finished item
                    // or a group item just leaves the ongoing list.
                    public void handleSessionTerminated() {
                        boolean finished = isTransferSessionFinished(sessionId);
                        removeOngoingSession(sessionId);
                        if (!finished && !isGroupSession) {
                            mHandler.postDelayed(new Runnable() {
                                public void run() {
                                    try {
                                        setFinished(currentSessionId, true);
                                        if (isLocationShare(currentSessionId)) {
                                            showLocationShareResultNotification(currentContact,
                                                    currentSessionId, "", true, true, false);
                                        } else {
                                            showResultNotification(
                                                    currentContact,
                                                    contentName,
                                                    getApplicationContext()
                                                            .getResources()
                                                            .getString(
                                                                    R.string.ft_notification_receiving_canceled),
                                                    baseIconIncomingFailedResourceId, sessionId,
                                                    contentName);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        if (logger.isActivated() && e.getMessage() != null) {
                                            logger.error(e.getMessage());
                                        }
                                    }

                                }

                            }, 100);
                        }

                    }

                    // Same as handleSessionTerminated for incoming items, plus a capability
                    // refresh for the sender when the item had not finished.
                    public void handleSessionTerminatedByRemote() {
                        boolean finished = isTransferSessionFinished(sessionId);
                        removeOngoingSession(sessionId);
                        if (!finished && !isGroupSession) {
                            mHandler.postDelayed(new Runnable() {
                                public void run() {
                                    try {
                                        if (!isGroupSession) {

                                            sendCapabilityRequest(currentContact);
                                            setFinished(currentSessionId, true);
                                            if (!isGroupSession) {
                                                if (isLocationShare(currentSessionId)) {
                                                    showLocationShareResultNotification(
                                                            currentContact, currentSessionId, "",
                                                            true, true, false);
                                                } else {
                                                    showResultNotification(
                                                            currentContact,
                                                            contentName,
                                                            getApplicationContext()
                                                                    .getResources()
                                                                    .getString(
                                                                            R.string.ft_notification_receiving_canceled),
                                                            baseIconIncomingFailedResourceId,
                                                            sessionId, contentName);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        if (logger.isActivated() && e.getMessage() != null) {
                                            logger.error(e.getMessage());
                                        }

                                    }

                                }

                            }, 100);
                        }

                    }

                    // Progress for incoming one-to-one files is posted once with a 10 ms delay,
                    // using the queued contact and the listener's creation time.
                    public void handleTransferProgress(final long currentSize, final long totalSize) {
                        if (mOngoingSessions.contains(sessionId)) {
                            if (!isGroupSession && !isLocationShare(currentSessionId)) {
                                mHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        try {
                                            updateProgress(currentSize, totalSize, sessionId,
                                                    filename, when, baseIconIncomingResourceId,
                                                    currentContact);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            if (logger.isActivated() && e.getMessage() != null) {
                                                logger.error(e.getMessage());
                                            }
                                        }
                                    }
                                }, 10);
                            }
                        }

                    }

                    // Success: after 100 ms the entry is marked sent. Group items then get a group
                    // chat notification built from the chat id and remote contact; one-to-one
                    // items get the received or location-shared notification.
                    public void handleFileTransfered(final String filename) {
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    if (mOngoingSessions.contains(sessionId)) {
                                        mOngoingSessions.remove(sessionId);
                                    }

                                    setFinished(currentSessionId, false);

                                    if (isGroupSession) {
                                        showIncomingGroupFileTransferResultNotification(sessionId,
                                                contributionId, filename, locationShare, contact);
                                    } else {
                                        if (isLocationShare(currentSessionId)) {
                                            showLocationShareResultNotification(currentContact,
                                                    currentSessionId,
                                                    getGeolocLabel(currentSessionId), true, false,
                                                    false);
                                        } else {
                                            showResultNotification(
                                                    currentContact,
                                                    contentName,
                                                    AndroidFactory
                                                            .getApplicationContext()
                                                            .getResources()
                                                            .getString(
                                                                    R.string.ft_notification_received_singular),
                                                    baseIconIncomingOKResourceId, sessionId,
                                                    contentName);
                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (logger.isActivated() && e.getMessage() != null) {
                                        logger.error(e.getMessage());
                                    }
                                }
                            }
                        }, 100);
                    }

                });
                // start download if http transfer
                if (session1.isHttpTransfer()) {
                    // As for sending, the HTTP download is started explicitly, only after the
                    // listener exists.
                    session1.startHttpTransfer();
                }

                // Accept session
                if (!mAutoAccepted) {
                    // When the start intent marked the session as auto-accepted, acceptSession is
                    // not called here.
                    session1.acceptSession();
                }

                if (!isGroupSession) {
                    // With more than one unfinished incoming item from this contact, the single
                    // notification is replaced by a plural summary. With exactly one, a 0%
                    // receiving notification is shown unless it is a location share. Example: a
                    // second file arriving from the same contact gives a count of 2 and a
                    // receiving-2-files title.
                    if (1 < getOngoingItemCountByContact(currentContact, false)) {

                        try {
                            cancelSingleNotification(session);
                            OngoingTransferData ongoingData = getItemBySessionId(session);
                            showPluralResultNotification(ongoingData, currentContact, session);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {

                        if (!locationShare) {
                            showFileReceivingStartedNotification(session1.getFilesize(), session,
                                    currentFilename, System.currentTimeMillis(),
                                    baseIconIncomingResourceId, currentContact);
                        }
                    }
                }

            }
        } catch (Exception e) {
            // Any failure during setup drops this item, which was already dequeued, and moves on
            // to the next queued one or to the stop check.
            e.printStackTrace();
            if (!mPendingIncomingSessions.isEmpty()) {
                receiveFile();
            } else {
                checkStopSelf();
            }
        }

    }

    // Disabled and disconnected events only log; queued work stays until the next connection.
    public void handleMessagingApiDisabled() {
        Log.d("FileTransferService", "handleApiDisabled");
    }

    // Runs the steps that onStartService skips while the API is down. Group items are sent
    // directly; one-to-one items get waiting sessions and notifications, then a capability
    // request, connecting the capability API first if needed. Then one queued incoming session is
    // handled.
    public void handleMessagingApiConnected() {
        Log.d("FileTransferService", "handleApiConnected");
        if (mPendingSessions != null && !mPendingSessions.isEmpty()) {

            if (mPendingSessions.get(0).isGroupChat()) {
                sendFile(null, true);

            } else {
                // API just connected - create bubbles for pending data

                createPendingBubblesAndShowNotification();

                if (mFtCapabilityApi.isApiConnected()) {
                    requestCapabilitiesAndSendFile();
                } else if (!mFtCapabilityApi.isApiConnecting()) {
                    connectCapabilityApi();
                }

            }
        }

        if (!mPendingIncomingSessions.isEmpty()) {
            receiveFile();
        }

    }

    public void handleMessagingApiDisconnected() {
        Log.d("FileTransferService", "handleMessagingApiDisconnected");
    }

    public void handleCapApiDisabled() {
        Log.d("FileTransferService", "handleCapApiDisabled");
    }

    // Capability requests also need the messaging API. With it connected, pending items get their
    // requests now; otherwise it is connected, and its connected callback requests them.
    public void handleCapApiConnected() {
        Log.d("FileTransferService", "handleCapApiConnected");
        if (mMessagingApi.isApiConnected()) {
            if (mPendingSessions != null && !mPendingSessions.isEmpty()) {
                requestCapabilitiesAndSendFile();
            }
        } else if (!mMessagingApi.isApiConnecting()) {
            connectMessagingApi();
        }

    }

    public void handleCapApiDisconnected() {
        Log.d("FileTransferService", "handleCapApiConnected");
    }

    // Applies a capability answer to every pending item of the contact, then either starts the
    // next file or fails all of the contact's items. For location items the decision follows
    // geolocation push support instead, and the last location item seen decides it. Example: file
    // transfer supported but geoloc push not, with a photo and a location pending: sendFile
    // becomes false and both items fail.
    public void handleFtCapabilities(String contact, Capabilities capabilities) {
        boolean fileTrasferSupported = capabilities.isFileTransferSupported();

        if (mPendingSessions != null && fileTrasferSupported) {
            boolean sendFile = true;
            for (FileTransferPendingData ftData : mPendingSessions) {
                if (ftData.getContact().equals(contact)) {
                    ftData.setFtCapability(fileTrasferSupported);
                    ftData.setThumbnailCapability(capabilities.isFileTransferThumbnailSupported());

                    ftData.setGeolocPushCapability(capabilities.isGeolocationPushSupported());

                    ftData.setHttpFtCapability(capabilities.isFileTransferHttpSupported());
                    if (ftData.isLocationFile()) {
                        // A location item's file transfer flag is also overwritten with geoloc
                        // push support, so getAndRemoveFirstSessionForSending skips it when push
                        // is missing.
                        sendFile = capabilities.isGeolocationPushSupported();

                        ftData.setFtCapability(capabilities.isGeolocationPushSupported());
                    }
                }
            }

            // sendNextFile may start this contact's next file and also one for another contact
            // that still has unfinished items.
            if (sendFile) {
                sendNextFile(contact);
            } else {
                fileTrasferSupported = false;
            }
        }
        // Failure path: every entry of the contact is marked failed, and one result notification,
        // plural if the contact has several entries, is shown for the first pending item. After
        // that the entries and pending items are removed and a dialog is started.
        if (fileTrasferSupported == false && mPendingSessions != null) {
            FileTransferPendingData ftData = getFirstSessionByContact(contact);
            if (ftData != null) {
                try {
                    setAllFinished(contact, true);
                    if (isLocationShare(ftData.getSession())) {
                        showLocationShareResultNotification(contact, ftData.getSession(),
                                getGeolocLabel(ftData.getSession()), false, true, false);
                    } else {

                        final String contentName = Utils.getContentLabelForFile(
                                getApplicationContext(), ftData.getFileName());
                        showResultNotification(
                                contact,
                                contentName,
                                getApplicationContext().getResources().getString(
                                        R.string.ft_transfer_failed_dlg_title),
                                baseIconOutgoingFailedResourceId, ftData.getSession(), contentName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The notification is shown before removeAllItems, because it reads the contact's
            // entries to choose single or plural form.
            removeAllItems(contact, true);
            removePendingSessionsForContact(contact);

            setSessionsAsFailed(contact);

            // The dialog type follows the first pending item found before the removal.
            if (ftData != null && ftData.isLocationFile()) {
                showGeolocPushNotAvailableDialog(contact);
            } else {
                showNotAvailableDialog(contact);
            }

            checkStopSelf();
        }
    }

    // Cancels, as failed, the engine session of every pending item of the contact that has one,
    // and removes those items. Walking backwards keeps removals from skipping items.
    private void setSessionsAsFailed(String contact) {
        int sessionCount = mPendingSessions.size();

        for (int i = sessionCount - 1; i >= 0; i--) {
            if (mPendingSessions.get(i).getContact().equals(contact)) {

                if (mPendingSessions.get(i).getSession() != null) {
                    cancelFileTransfer(mPendingSessions.get(i).getSession(), true);
                }

                mPendingSessions.remove(i);
            }
        }
    }

    // For every pending item without a session id, asks the engine for a waiting session, which
    // supplies the id, records an outgoing entry and marks its notification as shown. Then it
    // shows one notification per contact: a plural sending summary when the contact has several
    // unfinished outgoing entries, otherwise a single file or location notification.
    private void createPendingBubblesAndShowNotification() {
        if (mPendingSessions != null) {
            ArrayList<OngoingTransferData> outGoingArray = new ArrayList<OngoingTransferData>();
            for (int i = 0; i < mPendingSessions.size(); i++) {
                FileTransferPendingData firstElement = mPendingSessions.get(i);
                if (firstElement.getSession() == null) {
                    // Session not created yet: create it and show bubble

                    final String elementContact = firstElement.getContact();
                    final String compressed = firstElement.getCompessedFileName();
                    final String fileName = firstElement.getFileName();
                    final boolean location = firstElement.isLocationFile();
                    final boolean thumbnail = firstElement.getThumbnailCapability();

                    IFileTransferSession fTsession = null;

                    try {
                        if (location) {
                            final GeolocPush geoloc = firstElement.getGeolocPush();

                            fTsession = mMessagingApi.createWaitingGeolocFileTransfer(geoloc,
                                    elementContact, fileName);
                        } else {

                            fTsession = mMessagingApi.createWaitingFileTransfer(elementContact,
                                    fileName, compressed, thumbnail);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A null session clears the whole pending list, not just this item. Entries
                    // built earlier in this loop are discarded too, because the method returns
                    // before addOngoingData.
                    if (fTsession == null) {
                        mPendingSessions.clear();

                        showServiceNotAvailableDialog();
                        checkStopSelf();
                        return;
                    } else {
                        try {
                            firstElement.setSession(fTsession.getSessionID());
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    // The flag keeps sendFile from showing the sending notification a second time
                    // for this item.
                    firstElement.setOutgoingNotifyShown(true);

                    OngoingTransferData outgoing = new OngoingTransferData();
                    outgoing.mContact = elementContact;

                    if (firstElement.getSession() != null) {
                        outgoing.mSessionId = firstElement.getSession();
                    }
                    outgoing.mIsLocationShare = location;
                    if (location) {
                        final GeolocPush geoloc = firstElement.getGeolocPush();
                        if (geoloc != null) {
                            outgoing.mGeolocLabel = geoloc.getLabel();
                        }
                    }
                    outgoing.mIsOutgoing = true;

                    outGoingArray.add(outgoing);
                }
            }

            try {
                addOngoingData(outGoingArray);

                // shownContacts makes the notification step run once per contact even when several
                // new items share that contact.
                ArrayList<String> shownContacts = new ArrayList<String>();

                for (int ind = 0; ind < outGoingArray.size(); ind++) {
                    if (!shownContacts.contains(outGoingArray.get(ind).mContact)) {
                        final int itemCount = this.getOngoingItemCountByContact(
                                outGoingArray.get(ind).mContact, true);
                        // Example: two new files to the same contact give an itemCount of 2, so
                        // the single notification is cancelled and a sending-2-files summary is
                        // shown. With the contact's chat open, the contact's notifications are
                        // cleared instead.
                        if (1 < itemCount) {

                            if (!showNotification(outGoingArray.get(ind).mContact)) {
                                Log.d("FileTransferService", "isChatActivityAliveWithContact: 1");
                                removeFtNotifications(outGoingArray.get(ind).mContact,
                                        outGoingArray.get(ind).mSessionId);
                            } else {
                                cancelSingleNotification(outGoingArray.get(ind).mSessionId);

                                showPluralFileTransferNotification(
                                        getApplicationContext().getResources().getString(
                                                R.string.ft_notification_sending_plural, itemCount),
                                        getMessageLabel(outGoingArray.get(ind).mContact,
                                                R.string.ft_notification_to),
                                        baseIconOutgoingResourceId,
                                        outGoingArray.get(ind).mContact, FT_SENDING_PLURAL_TAG,
                                        FT_TAG_EMPTY, false, true);
                            }
                        } else if (outGoingArray.get(ind).mIsLocationShare) {

                            // Single items get a notification only while the contact still has a
                            // pending item, which remains true until it starts sending.
                            if (getFirstSessionByContact(outGoingArray.get(ind).mContact) != null) {
                                showLocationShareResultNotification(
                                        outGoingArray.get(ind).mContact,
                                        outGoingArray.get(ind).mSessionId,
                                        getGeolocLabel(outGoingArray.get(ind).mSessionId), false,
                                        false, false);
                            }
                        } else if (!outGoingArray.get(ind).mIsLocationShare) {
                            FileTransferPendingData firstElement = getFirstSessionByContact(outGoingArray
                                    .get(ind).mContact);
                            if (firstElement != null) {
                                showFileTransferNotification(
                                        outGoingArray.get(ind).mSessionId,
                                        getApplicationContext().getResources().getString(
                                                R.string.message_item_info_pending),
                                        getApplicationContext().getResources().getString(
                                                R.string.message_item_status_sending_mb),
                                        Utils.getContentLabelForFile(this,
                                                firstElement.getFileName()),
                                        outGoingArray.get(ind).mContact);
                            }
                        }
                    }
                    shownContacts.add(outGoingArray.get(ind).mContact);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private void addOngoingData(ArrayList<OngoingTransferData> array) {
        for (int i = 0; i < array.size(); i++) {
            mOngoingTransferSessions.add(array.get(i));
        }
    }

    // Returns the first pending item whose contact equals the given one, or null. The contact must
    // be non-null, since equals is called on it.
    private FileTransferPendingData getFirstSessionByContact(String contact) {
        if (mPendingSessions != null) {
            boolean done = false;

            for (int i = 0; i < mPendingSessions.size() && done == false; i++) {
                FileTransferPendingData firstElement = mPendingSessions.get(i);
                if (contact.equals(firstElement.getContact())) {
                    return firstElement;
                }
            }
        }
        return null;
    }

    // Finds, removes and returns at most one pending item: the first group item for group sends,
    // or for one-to-one sends the first item of the contact already marked supported. Items still
    // waiting for an answer are skipped, so null means nothing of this contact is ready.
    private FileTransferPendingData getAndRemoveFirstSessionForSending(String contact,
            boolean groupChat) {
        FileTransferPendingData result = null;
        if (mPendingSessions == null) {
            return result;
        }
        boolean done = false;
        for (int i = 0; i < mPendingSessions.size() && done == false; i++) {
            FileTransferPendingData firstElement = mPendingSessions.get(i);
            if (groupChat) {
                if (firstElement.isGroupChat()) {

                    result = firstElement;
                    mPendingSessions.remove(i);
                    done = true;
                }
            } else {
                if (firstElement.getFtCapability() &&

                firstElement.getContact().equals(contact)) {
                    result = firstElement;
                    mPendingSessions.remove(i);
                    done = true;
                }
            }
        }

        return result;
    }

    // Sends a capability request for every pending item not yet marked supported, so a contact
    // with several items is asked once per item. The send starts later from handleFtCapabilities.
    // If a request cannot be sent, the item is removed and its waiting session is cancelled as
    // failed.
    private void requestCapabilitiesAndSendFile() {
        if (mPendingSessions != null) {
            for (int i = 0; i < mPendingSessions.size(); i++) {
                FileTransferPendingData firstElement = mPendingSessions.get(i);
                if (firstElement.getFtCapability() == false) {
                    final String elementContact = firstElement.getContact();
                    if (!mFtCapabilityApi.requestCapabilities(elementContact)) {
                        // Cancel file transfer because the capability
                        // request failed.
                        String session = firstElement.getSession();
                        int sizeBefore = mPendingSessions.size();
                        removePendingSession(session);
                        // The index steps back only when removePendingSession actually removed an
                        // item, so the item that moved into this index is not skipped. Example: at
                        // i = 1 the size drops from 3 to 2, i becomes 0, and the loop continues at
                        // index 1.
                        if (mPendingSessions.size() < sizeBefore) {
                            i--;
                        }
                        cancelFileTransfer(session, true);

                    }
                }
            }
        }
    }

    // Shows the receiving notification at 0% under FT_RECEIVING_TAG and the contact's numeric id,
    // replacing any single notification for the session. When the contact's chat is open it clears
    // the contact's transfer notifications instead.
    private void showFileReceivingStartedNotification(long TotalSize, final String sessionId,
            final String fileName, long when, int iconType, String contact) throws Exception {

        final int progress = 0;
        if (!showNotification(contact)) {
            Log.d("FileTransferService", "isChatActivityAliveWithContact: 1");
            removeFtNotifications(contact, sessionId);

            return;
        }
        final String notifTitle = Utils.getContentLabelForFile(this, fileName);
        // Sizes are divided by 1000 for display. Example: a 2,500,000-byte file shows 2500 as its
        // total.
        final String textLabel = AndroidFactory.getApplicationContext().getResources()
                .getString(R.string.ft_notification_downloaded_size, 0, 0, TotalSize / 1000);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Notification notification = new Notification(iconType, notifTitle, when);

        notification.contentIntent = createPendingIntent(contact);
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        notification.contentView = createNotificationViewWithProgress(textLabel, fileName, iconType,
                progress);

        if (contact != null) {
            String phoneNumber = PhoneUtils.formatNumberToInternational(contact);
            // Sound and vibration are added only for auto-accepted files whose contact chat is not
            // open.
            if (!ChatSessionUtils.isOneToOneChatActiveWith(phoneNumber) && mAutoAccepted) {
                notification.defaults |= Notification.DEFAULT_ALL;
            }
        }

        cancelSingleNotification(sessionId);

        // The id is the contact's digits after removeInvalidChars. The int cast keeps the low 32
        // bits of the parsed number, and any non-digit left over makes parseLong throw.
        int notifyContact = (int) Long.parseLong(removeInvalidChars(contact));

        notificationManager.notify(FT_RECEIVING_TAG, notifyContact, notification);
    }

    // Replaces the contact's notification under notifyTag; when isFinished is set it also cancels
    // the one under cancelTagOnFinish, such as the running summary once the sent summary takes
    // over. isOngoing decides whether the notification can be swiped away. API 11 and later use
    // the compat builder; older versions use the done layout with the given icon.
    @SuppressLint("NewApi")
    private void showPluralFileTransferNotification(final String title, final String message,
            final int iconType, final String contact, final String notifyTag,
            final String cancelTagOnFinish, final boolean isFinished, final boolean isOngoing)
            throws Exception {
        Log.d("showPluralFileTransferNotification", "contact:" + contact + ", isFinished:"
                + isFinished + ", cancelTagOnFinish:" + cancelTagOnFinish + ", notifyTag:"
                + notifyTag);
        Intent intent = createChatIntent(contact, getApplicationContext());

        // The contact's numeric form is also the PendingIntent request code.
        String requestCodeString = removeInvalidChars(contact);
        int reguestCode = (int) Long.parseLong(requestCodeString);
        PendingIntent contentIntent = PendingIntent.getActivity(this, reguestCode, intent,
                PendingIntent.FLAG_ONE_SHOT);

        String notifTitle = title;
        Notification notification;
        if (Build.VERSION.SDK_INT >= 11) {

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());

            builder.setContentIntent(contentIntent)
                    .setSmallIcon(2130837888)
                    .setLargeIcon(ChatUtils.getChatContactBitmap(getApplicationContext(), contact, false))
                    .setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(title)
                    .setContentText(message);
            notification = builder.build();

        } else {
            RemoteViews notificationContentView;
            notificationContentView = new RemoteViews(this.getPackageName(),
                    R.layout.filetransfer_notification_done);
            notificationContentView.setImageViewResource(R.id.file_notif_image_done, iconType);
            notificationContentView.setTextViewText(R.id.file_notif_textTitle_done, title);
            notificationContentView.setTextViewText(R.id.file_notif_textMessage_done, message);

            notification = new Notification(iconType, notifTitle, System.currentTimeMillis());
            notification.contentIntent = contentIntent;

            notification.contentView = notificationContentView;
        }
        // This assignment replaces the flags the builder set, so only these flags remain.
        if (isOngoing) {
            notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
        } else {
            notification.flags = Notification.FLAG_AUTO_CANCEL;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        int notifyContact = (int) Long.parseLong(removeInvalidChars(contact));

        // Cancelled first, so the new notification is posted fresh under the same tag and id.
        notificationManager.cancel(notifyTag, notifyContact);

        if (isFinished && cancelTagOnFinish.length() > 0) {
            notificationManager.cancel(cancelTagOnFinish, notifyContact);
        }

        notificationManager.notify(notifyTag, notifyContact, notification);
    }

    // Shows the pending/sending notification for an outgoing file under FT_SENDING_TAG and the
    // contact id, after clearing the session-keyed notification and the entry's single
    // notification. With the contact's chat open it clears notifications instead.
    private void showFileTransferNotification(final String sessionId, final String title,
            final String message, String fileName, String contact) throws Exception {

        if (!showNotification(contact)) {
            Log.d("FileTransferService", "isChatActivityAliveWithContact: 1");
            removeFtNotifications(contact, sessionId);
            return;
        }

        Intent intent = createChatIntent(contact, getApplicationContext());

        String requestCodeString = removeInvalidChars(contact);
        int reguestCode = (int) Long.parseLong(requestCodeString);
        PendingIntent contentIntent = PendingIntent.getActivity(this, reguestCode, intent,
                PendingIntent.FLAG_ONE_SHOT);

        RemoteViews notificationContentView;

        // Only the part after the last slash is shown. Example: dir/photo.jpg becomes photo.jpg.
        if (fileName.contains("/")) {
            fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
        }

        final String notifTitle = title;
        Notification notification;
        if (Build.VERSION.SDK_INT >= 11) {

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());

            builder.setContentIntent(contentIntent)
                    .setSmallIcon(2130837888)
                    .setLargeIcon(ChatUtils.getChatContactBitmap(getApplicationContext(), contact, false))
                    .setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(title)
                    .setContentText(Utils.getContentLabelForFile(this, fileName));
            notification = builder.build();
            notification.flags = Notification.FLAG_ONGOING_EVENT;

        } else {
            notificationContentView = new RemoteViews(this.getPackageName(),
                    R.layout.filetransfer_notification_layout);

            notificationContentView.setImageViewResource(R.id.file_notif_image,
                    baseIconIncomingResourceId);
            notificationContentView.setTextViewText(R.id.file_notif_textTitle, title);
            notificationContentView.setTextViewText(R.id.file_notif_textMessage,
                    Utils.getContentLabelForFile(this, fileName));

            notification = new Notification(baseIconIncomingResourceId, notifTitle,
                    System.currentTimeMillis());
            notification.contentIntent = contentIntent;

            int progess = 0;

            notificationContentView.setProgressBar(R.id.file_notif_progress, 100, progess,
                    false);
            notification.contentView = notificationContentView;

            notification.flags = Notification.FLAG_ONGOING_EVENT;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Session-keyed notifications use the session id as tag and its last three characters,
        // parsed as a number, as id. Example: a session ending in 042 uses id 42. An id shorter
        // than three characters, or ending in non-digits, makes this throw.
        notificationManager.cancel(sessionId,
                Integer.parseInt(sessionId.substring((sessionId.length() - 3), sessionId.length())));

        cancelSingleNotification(sessionId);

        int notifyContact = (int) Long.parseLong(removeInvalidChars(contact));

        notificationManager.notify(FT_SENDING_TAG, notifyContact, notification);
    }

    // Redraws the single progress notification of an ongoing transfer. When the contact has more
    // than one entry in that direction, it draws nothing and leaves the plural summary in place.
    // The notification is posted only when an entry exists for the session, under the sending or
    // receiving tag by direction.
    @SuppressLint("NewApi")
    private void updateProgress(long CurrentSize, long TotalSize, final String sessionId,
            final String fileName, long when, int iconType, String contact) throws Exception {

        if (mOngoingSessions.contains(sessionId)) {
            if (!showNotification(contact)) {
                Log.d("FileTransferService", "isChatActivityAliveWithContact: 1");
                removeFtNotifications(contact, sessionId);

                return;
            } else {

                OngoingTransferData ongoingData = getItemBySessionId(sessionId);
                boolean isOutgoing;
                String currentContact;
                if (ongoingData != null) {
                    isOutgoing = ongoingData.mIsOutgoing;
                    currentContact = ongoingData.mContact;
                    int totalItemCountForContact = getItemCountByContact(currentContact,
                            isOutgoing);
                    if (1 < totalItemCountForContact) {
                        return;
                    }
                }

                // Float division keeps the fraction before scaling. Example: 750,000 of 3,000,000
                // bytes gives 25, and the text shows 750 and 3000. A total of zero gives a
                // non-finite value, which the int cast turns into 0 or Integer.MAX_VALUE.
                final int progress = (int) ((float) CurrentSize / (float) TotalSize * 100);
                final String contentName = Utils.getContentLabelForFile(this, fileName);
                Intent intent = createChatIntent(contact, getApplicationContext());
                PendingIntent content = PendingIntent.getActivity(this,
                        (int) Long.parseLong(removeInvalidChars(contact)), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                RemoteViews notificationContentView;
                final String notifTitle = contentName;
                final String textLabel = AndroidFactory
                        .getApplicationContext()
                        .getResources()
                        .getString(R.string.ft_notification_downloaded_size, progress,
                                CurrentSize / 1000, TotalSize / 1000);
                Notification notification;

                if (Build.VERSION.SDK_INT >= 11) {

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(
                            getApplicationContext());
                    builder.setContentIntent(content)
                            .setSmallIcon(2130837888)
                            .setLargeIcon(ChatUtils.getChatContactBitmap(getApplicationContext(), contact, false))
                            .setWhen(System.currentTimeMillis()).setAutoCancel(true)
                            .setContentTitle(notifTitle).setContentText(textLabel);
                    notification = builder.build();
                    // FLAG_ONLY_ALERT_ONCE keeps repeated progress updates from alerting again.
                    notification.flags = Notification.FLAG_ONLY_ALERT_ONCE
                            | Notification.FLAG_ONGOING_EVENT;

                } else {
                    final String shortTitle = contentName;
                    notificationContentView = new RemoteViews(this.getPackageName(),
                            R.layout.filetransfer_notification_layout);
                    notificationContentView.setImageViewResource(R.id.file_notif_image, iconType);
                    notificationContentView.setTextViewText(R.id.file_notif_textTitle, shortTitle);
                    notificationContentView.setTextViewText(R.id.file_notif_textMessage, textLabel);
                    notificationContentView.setProgressBar(R.id.file_notif_progress, 100,
                            progress, false);
                    notification = new Notification(iconType, notifTitle, when);
                    notification.contentIntent = content;

                    notification.flags = Notification.FLAG_ONGOING_EVENT;
                    notification.contentView = notificationContentView;
                }
                String parsedContact = removeInvalidChars(contact);

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                int notifyContact = (int) Long.parseLong(parsedContact);
                if (ongoingData != null) {
                    if (ongoingData.mIsOutgoing) {
                        notificationManager.notify(FT_SENDING_TAG, notifyContact, notification);
                    } else {
                        notificationManager.notify(FT_RECEIVING_TAG, notifyContact, notification);
                    }
                }
            }
        }
    }

    // Builds up to three summaries for one contact and direction from the entry counts:
    // unfinished, done and failed, each under its own tag. The done and failed summaries cancel
    // the running summary once nothing is unfinished. When every entry has ended, the contact's
    // entries are cleared so the next batch counts from zero, and then the next pending file is
    // tried.
    private void showPluralResultNotification(OngoingTransferData ongoingData, String contact,
            String sessionId) throws Exception {
        Log.d("FileTransferService", "showPluralResultNotification");

        if (!showNotification(contact)) {
            Log.d("FileTransferService", "isChatActivityAliveWithContact: 1");
            removeFtNotifications(contact, sessionId);
            if (!sendNextFile(contact)) {

                checkStopSelf();
            }
            return;
        } else {

            boolean isOutgoing;
            String currentContact;
            if (ongoingData != null) {
                isOutgoing = ongoingData.mIsOutgoing;
                currentContact = ongoingData.mContact;

                int ongoingCountForContact = getOngoingItemCountByContact(currentContact,
                        isOutgoing);
                int transferredItemCount = getTransferredItemCountByContact(currentContact,
                        isOutgoing);
                // Example: three outgoing files, two sent and one failed: no running summary, a
                // sent-2 summary and a failed-to-send summary, the running one cancelled, and the
                // entries removed.
                boolean isFinished = isTransferFinished(currentContact, isOutgoing);
                int failedItemCount = getFailedItemCountByContact(currentContact, isOutgoing);

                if (ongoingCountForContact > 0) {
                    int iconResource = baseIconOutgoingResourceId;
                    String ftTag = FT_SENDING_PLURAL_TAG;
                    String title;
                    String message;
                    if (!isOutgoing) {
                        ftTag = FT_RECEIVING_PLURAL_TAG;
                        iconResource = baseIconIncomingResourceId;
                        if (ongoingCountForContact > 1) {
                            title = getApplicationContext()
                                    .getResources()
                                    .getString(R.string.ft_notification_receiving_plural,
                                            ongoingCountForContact);
                        } else {
                            title = getApplicationContext().getResources().getString(
                                    R.string.ft_notification_receiving_singular);
                        }
                        message = getMessageLabel(contact, R.string.label_invite_dlg_from);
                    } else {
                        if (ongoingCountForContact > 1) {
                            title = getApplicationContext()
                                    .getResources()
                                    .getString(R.string.ft_notification_sending_plural,
                                            ongoingCountForContact);
                        } else {
                            title = getApplicationContext().getResources().getString(
                                    R.string.ft_notification_sending_singular);
                        }
                        message = getMessageLabel(contact, R.string.ft_notification_to);
                    }
                    // The running summary passes its own tag as the cancel tag with isFinished
                    // false, so only the usual replace-by-tag happens.
                    showPluralFileTransferNotification(title, message, iconResource, contact,
                            ftTag, ftTag, false, true);
                }

                if (transferredItemCount > 0) {
                    int iconResource = baseIconOutgoingOKResourceId;
                    String ftTag = FT_SENT_PLURAL_TAG;
                    String ftTagOnFinish = FT_SENDING_PLURAL_TAG;
                    String title;
                    String message;
                    if (!isOutgoing) {
                        ftTag = FT_RECEIVED_PLURAL_TAG;
                        ftTagOnFinish = FT_RECEIVING_PLURAL_TAG;
                        iconResource = baseIconIncomingOKResourceId;
                        if (transferredItemCount > 1) {
                            title = getApplicationContext().getResources().getString(
                                    R.string.ft_notification_received_plural,
                                    transferredItemCount);
                        } else {
                            title = getApplicationContext().getResources().getString(
                                    R.string.ft_notification_received_singular);
                        }
                        message = getMessageLabel(contact, R.string.label_invite_dlg_from);
                    } else {
                        if (transferredItemCount > 1) {
                            title = getApplicationContext().getResources().getString(
                                    R.string.ft_notification_sent_plural, transferredItemCount);
                        } else {
                            title = getApplicationContext().getResources().getString(
                                    R.string.ft_notification_sent_singular);
                        }
                        message = getMessageLabel(contact, R.string.ft_notification_to);
                    }
                    showPluralFileTransferNotification(title, message, iconResource, contact,
                            ftTag, ftTagOnFinish, (ongoingCountForContact == 0), false);
                }

                if (failedItemCount > 0) {
                    int iconResource = baseIconOutgoingFailedResourceId;
                    String ftTag = FT_SENDING_FAILED_PLURAL_TAG;
                    String ftTagOnFinish = FT_SENDING_PLURAL_TAG;
                    String title;
                    String message;
                    if (!isOutgoing) {
                        ftTag = FT_RECEIVING_FAILED_PLURAL_TAG;
                        ftTagOnFinish = FT_RECEIVING_PLURAL_TAG;
                        iconResource = baseIconIncomingFailedResourceId;
                        if (failedItemCount > 1) {
                            title = getApplicationContext().getResources().getString(
                                    R.string.ft_notification_failed_to_receive_plural,
                                    failedItemCount);
                        } else {
                            title = getApplicationContext().getResources().getString(
                                    R.string.ft_notification_failed_to_receive_singular);
                        }
                        message = getMessageLabel(contact, R.string.label_invite_dlg_from);
                    } else {
                        if (failedItemCount > 1) {
                            title = getApplicationContext().getResources().getString(
                                    R.string.ft_notification_failed_to_send_plural,
                                    failedItemCount);
                        } else {
                            title = getApplicationContext().getResources().getString(
                                    R.string.ft_notification_failed_to_send_singular);
                        }
                        message = getMessageLabel(contact, R.string.ft_notification_to);
                    }
                    showPluralFileTransferNotification(title, message, iconResource, contact,
                            ftTag, ftTagOnFinish, (ongoingCountForContact == 0), false);
                }

                cancelSingleNotification(sessionId);
                // A non-empty contact is required, so group entries, which have an empty contact,
                // are never cleared here.
                if (isFinished && currentContact.length() > 0) {
                    removeAllItems(currentContact, isOutgoing);
                }
            }
            if (!sendNextFile(contact)) {

                checkStopSelf();
            }
        }
    }

    // Shows the final notification for one transfer, then lets sendNextFile start more work,
    // stopping the service if it starts none. An open chat with the contact clears notifications
    // instead, and a contact with more than one entry in that direction gets the plural summary.
    // Otherwise a single auto-cancelling notification replaces the progress one under the chat
    // message tag and the contact id. message is the body text and title the heading.
    @SuppressLint("NewApi")
    private void showResultNotification(String contact, String message, String title,
            int iconType, String sessionId, String fileName) throws Exception {

        Log.d("FileTransferService", "showResultNotification");
        // A missing session or an empty contact skips the notification; a non-null contact still
        // gets its next file tried.
        if (sessionId == null || contact == null || contact.length() == 0) {
            Log.d("FileTransferService", "showResultNotification session id null");
            if (contact != null) {
                if (!sendNextFile(contact)) {

                    checkStopSelf();
                }
            }
            return;
        }

        if (!showNotification(contact)) {
            Log.d("FileTransferService", "isChatActivityAliveWithContact: 1");
            removeFtNotifications(contact, sessionId);
            if (!sendNextFile(contact)) {

                checkStopSelf();
            }
            return;
        }

        OngoingTransferData ongoingData = getItemBySessionId(sessionId);

        if (ongoingData != null) {
            // Example: a contact with three outgoing entries gets the plural summary here instead
            // of a single result.
            if (1 < getItemCountByContact(ongoingData.mContact, ongoingData.mIsOutgoing)) {
                showPluralResultNotification(ongoingData, contact, sessionId);
                return;
            }
        }

        Intent intent = createChatIntent(contact, getApplicationContext());

        String requestCodeString = removeInvalidChars(contact);
        int reguestCode = (int) Long.parseLong(requestCodeString);
        PendingIntent contentIntent = PendingIntent.getActivity(this, reguestCode, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Notification notification;
        if (Build.VERSION.SDK_INT >= 11) {
            // For this customer variant, prefix the message with the sender alias
            if(RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("airbus")){
                
                // When the customer variant setting matches that one value, messages from custom
                // contacts are prefixed only if a non-empty alias is stored for the session.
                ContactItem item = ChatUtils.getContactItem(contact);
                if(item != null && item.isCustomContact()) {
                    String alias  =  RichMessaging.getInstance().getMessagesStringData(sessionId, "alias");
                    if(alias != null && alias.length() > 0) {
                        message = getApplicationContext().getResources().getString(R.string.label_recent_last_message, alias, message);
                    }
                }
                
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            builder.setContentIntent(contentIntent).setSmallIcon(2130837888)
                    .setLargeIcon(ChatUtils.getChatContactBitmap(getApplicationContext(), contact, false))
                    .setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(title)
                    .setContentText(message);
            notification = builder.build();
        } else {

            RemoteViews notificationContentView = new RemoteViews(this.getPackageName(),
                    R.layout.filetransfer_notification_done);

            notificationContentView.setImageViewResource(R.id.file_notif_image_done, iconType);
            notificationContentView.setTextViewText(R.id.file_notif_textTitle_done, title);
            notificationContentView.setTextViewText(R.id.file_notif_textMessage_done, message);

            notification = new Notification(iconType, message, System.currentTimeMillis());

            notification.flags = Notification.FLAG_AUTO_CANCEL;

            notification.contentView = notificationContentView;

            notification.contentIntent = contentIntent;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The session-keyed and untagged notifications for the contact are cleared before posting,
        // so only this result remains for the contact under the chat message tag.
        notificationManager.cancel(sessionId,
                Integer.parseInt(sessionId.substring((sessionId.length() - 3), sessionId.length())));

        String notifyContact = removeInvalidChars(contact);

        if (logger.isActivated()) {
            logger.info("showNotification FT completed notify, contact(" +
                    contact + ")");
        }
        if (ongoingData != null) {
            cancelSingleNotification(ongoingData.mSessionId);
        }
        notificationManager.cancel((int) Long.parseLong(notifyContact));

        notificationManager.notify(GenericChatSessionHandler.CHAT_MESSAGE_TAG,
                (int) Long.parseLong(notifyContact), notification);
        if (!sendNextFile(contact)) {

            checkStopSelf();
        }
    }

    // Announces a file received in a group chat, but only when a chat id is known and that group
    // chat is not open. Nothing is shown when the chat's participants cannot be read. It is posted
    // with the chat id as tag and id 1, so each group chat has one such notification and a newer
    // file replaces it.
    @SuppressLint("NewApi")
    private void showIncomingGroupFileTransferResultNotification(String sessionId,
            String contributionId, String fileName, boolean locationShare, String contact)
            throws Exception {

        Log.d("FileTransferService", "showIncomingGroupFileTransferResultNotification");

        Context context = getApplicationContext();
        // Don't display any notification if the group chat is active
        if (contributionId != null && !ChatSessionUtils.isGroupChatActive(contributionId)) {

            String contactNumber = PhoneUtils.extractNumberFromUri(contact);
            String nameToShow = ChatUtils.getContactNameFromNumber(contactNumber, null, context);

            String from;
            // For location shares the sender's public name is used when one is found. Errors while
            // resolving it are ignored, and the extracted number is used.
            if (locationShare && contact != null) {
                try {
                    contact = PhoneUtils.extractNumberFromUri(contact);
                    String temp = ChatUtils.getContactPublicName(contact);
                    if (temp != null) {
                        contact = temp;
                    }
                } catch (Exception e) {

                }

                from = context.getResources().getString(
                        R.string.lp_notification_ticker_shared_location,
                        contact);
            } else {
                from = Utils.getContentLabelForFile(context, fileName);
            }

            String tickerText;
            String notifTitle;

            notifTitle = context.getResources().getString(R.string.label_group_chat);
            tickerText = notifTitle;

            Intent invitation = new Intent();
            List<String> participants = RichMessaging.getInstance().getGroupChatParticipants(
                    contributionId);
            // The participants go into the intent as contact items, so the group chat screen
            // opened by the notification receives them.
            if (participants != null) {
                invitation.putParcelableArrayListExtra("participants",
                        ChatUtils.createContactItemList((ArrayList<String>) participants, context));
                PendingIntent contentIntent = createGroupChatContentIntent(context, invitation,
                        sessionId, contributionId);
                Notification notification;
                if (Build.VERSION.SDK_INT >= 11) {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                    notifTitle = context.getString(R.string.chat_new_message, nameToShow);
                    builder.setContentIntent(contentIntent)
                            .setSmallIcon(2130837888)
                            .setLargeIcon(ChatUtils.getChatContactBitmap(getApplicationContext(), contactNumber, true))
                            .setTicker(context.getString(R.string.chat_new_message_ticker,
                                    nameToShow, tickerText))
                            .setWhen(System.currentTimeMillis()).setAutoCancel(true)
                            .setContentTitle(notifTitle).setDefaults(Notification.DEFAULT_ALL)
                            .setContentText(Utils.getContentLabelForFile(context, fileName));
                    notification = builder.build();
                } else {
                    notification = new Notification(2130837888, notifTitle,
                            System.currentTimeMillis());
                    notification.defaults = Notification.DEFAULT_ALL;
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    notification.tickerText = tickerText;

                    notification.setLatestEventInfo(context, notifTitle, from, contentIntent);
                }
              
                NotificationManager manager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);

                manager.notify(contributionId, 1, notification);
                Utils.illuminateDisplay(context);
            }
        }
    }

    /**
     * Creates the content intent that opens the group chat.
     */
    public static PendingIntent createGroupChatContentIntent(Context context, Intent activityIntent, String sessionId,
            String contributionId) {

        // Use a per-session request code so that each session gets its own
        // PendingIntent
        int requestCode = 1;
        // Example: session abc uses "abc".hashCode() as the request code. With no session, every
        // such intent shares code 1, and FLAG_UPDATE_CURRENT then overwrites their extras.
        if (sessionId != null) {
            requestCode = sessionId.hashCode();
        }
        // Clear any component already set on the intent
        activityIntent.setComponent(null);

        // Dual-pane devices open the home activity in its recent view. Others are resolved by the
        // group chat action alone, which is why any component was cleared.
        if (Utils.isDualPaneLayoutSupported(context)) {
            activityIntent.setClass(context.getApplicationContext(), SiltaHomeActivity.class);
            activityIntent.putExtra("openRecentView", true);
        } else {
            activityIntent.setAction(ChatUtils.NEUSOFT_GROUP_CHAT);
        }

        activityIntent.putExtra("sessionId", sessionId);
        activityIntent.putExtra("isStoreAndForward", false);
        activityIntent.putExtra("contributionId", contributionId);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, requestCode, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // Shows the outcome of a location share under the chat message tag and contact id, then tries
    // the next pending file. Sent gives location-sent; an incoming success gives shared-location;
    // an outgoing failure gives share-failed, with an explanation replacing the label; an outgoing
    // share not yet sent gives location-sending.
    @SuppressLint("NewApi")
    private void showLocationShareResultNotification(String contact, String sessionId,
            String label, boolean incoming, boolean failed, boolean sent) throws Exception {
        Log.d("FileTransferService", "showLocationShareResultNotification");

        // A null session, or an incoming failure, returns before anything is shown and without
        // trying the next file.
        if (sessionId == null || (incoming && failed)) {

            return;
        }

        if (!showNotification(contact)) {
            removeFtNotifications(contact, sessionId);
            if (!sendNextFile(contact)) {

                checkStopSelf();
            }
            return;
        }

        Intent intent = createChatIntent(contact, getApplicationContext());

        String requestCodeString = removeInvalidChars(contact);
        int reguestCode = (int) Long.parseLong(requestCodeString);
        PendingIntent contentIntent = PendingIntent.getActivity(this, reguestCode, intent,
                PendingIntent.FLAG_ONE_SHOT);

        RemoteViews notificationContentView;
        // The custom view is built on every version but attached only on versions before API 11.
        notificationContentView = new RemoteViews(this.getPackageName(),
                R.layout.filetransfer_notification_done);
        notificationContentView.setImageViewResource(R.id.file_notif_image_done,
                2130837888);
        String title;
        if (!sent) {
            if (incoming && !failed) {
                title = getMessageLabel(contact,
                        R.string.lp_notification_ticker_shared_location);
            } else if (!incoming && failed) {
                title = getMessageLabel(contact,
                        R.string.lp_notification_location_share_failed_title);
                label = getMessageLabel(contact,
                        R.string.lp_notification_location_share_failed_unavailable_descr);
            } else if (!incoming && !failed) {
                title = getMessageLabel(contact, R.string.lp_notification_location_sending);

            } else {
                return;
            }
        } else {
            title = getMessageLabel(contact, R.string.lp_notification_location_sent);
        }
        notificationContentView.setTextViewText(R.id.file_notif_textTitle_done, title);
        notificationContentView.setTextViewText(R.id.file_notif_textMessage_done, label);
        Notification notification;

        // On API 11 and later every case uses default sound and vibration; older versions add them
        // only for incoming shares.
        if (Build.VERSION.SDK_INT >= 11) {

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());

            builder.setContentIntent(contentIntent)
                    .setSmallIcon(2130837888)
                    .setLargeIcon(ChatUtils.getChatContactBitmap(getApplicationContext(), contact, false))
                    .setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(title)
                    .setDefaults(Notification.DEFAULT_ALL).setContentText(label);
            notification = builder.build();
        } else {
            notification = new Notification(2130837888, title,
                    System.currentTimeMillis());

            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            if (incoming) {
                notification.defaults |= Notification.DEFAULT_ALL;
            }

            notification.contentView = notificationContentView;

            notification.tickerText = title;

            notification.contentIntent = contentIntent;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(sessionId,
                Integer.parseInt(sessionId.substring((sessionId.length() - 3),
                        sessionId.length())));

        String notifyContact = removeInvalidChars(contact);

        notificationManager.cancel((int) Long.parseLong(notifyContact));

          
        notificationManager.notify(
                GenericChatSessionHandler.CHAT_MESSAGE_TAG,
                (int) Long.parseLong(notifyContact),
                notification);
     

        if (!sendNextFile(contact)) {

            checkStopSelf();
        }
    }

    // Fills the progress layout with a determinate bar on a 0–100 scale, the file name as title
    // and the size text as message.
    @SuppressWarnings("deprecation")
    private RemoteViews createNotificationViewWithProgress(String textLabel, String contentName,
            int iconType, int progress) {

        RemoteViews notificationContentView;
        notificationContentView = new RemoteViews(this.getPackageName(),
                R.layout.filetransfer_notification_layout);

        notificationContentView.setImageViewResource(R.id.file_notif_image, iconType);
        notificationContentView.setTextViewText(R.id.file_notif_textTitle, contentName);
        notificationContentView.setTextViewText(R.id.file_notif_textMessage, textLabel);
        notificationContentView.setProgressBar(R.id.file_notif_progress, 100, progress, false);

        return notificationContentView;
    }

    // FLAG_ONE_SHOT makes the intent usable once, and the contact's numeric form is the request
    // code.
    private PendingIntent createPendingIntent(String contact) {

        Intent intent = createChatIntent(contact, getApplicationContext());

        String requestCodeString = removeInvalidChars(contact);
        int reguestCode = (int) Long.parseLong(requestCodeString);
        PendingIntent contentIntent = PendingIntent.getActivity(this, reguestCode, intent,
                PendingIntent.FLAG_ONE_SHOT);

        return contentIntent;
    }

    // Builds the intent that opens the one-to-one chat with the contact, marked as a file
    // transfer. CLEAR_TOP and SINGLE_TOP reuse an existing chat activity rather than stacking
    // another one.
    private static Intent createChatIntent(String contact, Context context) {

        Intent intent = new Intent();
        if (Utils.isDualPaneLayoutSupported(context)) {
            intent.setClass(context, SiltaHomeActivity.class);
            intent.putExtra("openRecentView", true);
        } else {
            intent.setAction(ChatUtils.NEUSOFT_SINGLE_CHAT);
        }
        intent.putExtra("contact", contact); //$NON-NLS-1$
        intent.putExtra("isChatGroup", false); //$NON-NLS-1$
        intent.putExtra("isStoreAndForward", false);
        intent.putExtra("isFileTransfer", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;

    }

    // Turns a cancel broadcast into a message on mMessageHandler, so the cancel runs on that
    // handler's thread. Broadcasts without a session id, or arriving before the first start
    // command, are dropped.
    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.d("FileTransferService.Receiver", "Receiver onReceive");
            if (intent.getAction().equals(CANCEL_INTENT)) {
                Log.d("FileTransferService.Receiver", CANCEL_INTENT);
                final Bundle sessionData = new Bundle();
                final String session = intent.getExtras().getString(FT_INTENT_EXTRA_SESSION_ID);
                sessionData.putString(FT_INTENT_EXTRA_SESSION_ID, session);
                if (session != null) {
                    if (mMessageHandler != null) {
                        Message msg = mMessageHandler.obtainMessage();
                        msg.setData(sessionData);
                        mMessageHandler.sendMessage(msg);
                    }
                }
            }
        }
    }

    // Notification bookkeeping for one item, matched by session id. mIsSent and mIsFailed are set
    // by setFinished and make the item count as finished, while mIsOngoing is set by
    // setItemOngoing when sending starts. By default an entry is outgoing, not yet sent, with
    // empty strings.
    private class OngoingTransferData {
        public String mSessionId = "";

        public String mContact = "";

        public String mGeolocLabel = "";

        public boolean mIsOutgoing = true;

        public boolean mIsSent = false;

        public boolean mIsFailed = false;

        public boolean mIsOngoing = false;

        public boolean mIsLocationShare = false;

        public boolean mIsGroupChat = false;

        public OngoingTransferData() {

        }

        public OngoingTransferData(String sessionId, String contact, boolean isOutgoing,
                boolean isLocationShare) {
            mSessionId = sessionId;
            mContact = contact;
            mIsOutgoing = isOutgoing;
            mIsLocationShare = isLocationShare;
        }

        public OngoingTransferData(String sessionId, String contact, boolean isOutgoing,
                boolean isLocationShare, boolean isGroupChat) {
            mSessionId = sessionId;
            mContact = contact;
            mIsOutgoing = isOutgoing;
            mIsLocationShare = isLocationShare;
            mIsGroupChat = isGroupChat;
        }

    }

    // Values for multiple notifications start
    private static int baseIconOutgoingResourceId = 2130837888;

    // This and the neighbouring icon fields hold the same value, so direction and outcome do not
    // change the notification icon.
    private static int baseIconIncomingResourceId = 2130837888;

    private static int baseIconOutgoingFailedResourceId = 2130837888;

    private static int baseIconIncomingFailedResourceId = 2130837888;

    private static int baseIconOutgoingOKResourceId = 2130837888;

    private static int baseIconIncomingOKResourceId = 2130837888;

    // Values for multiple notifications end

    private boolean isTransferFinished(String contact, boolean isOutgoing) {
        // True unless some entry of the contact in this direction is neither sent nor failed. A
        // contact with no entries counts as finished.
        boolean result = true;
        for (int i = 0; i < mOngoingTransferSessions.size(); i++) {
            if (mOngoingTransferSessions.get(i).mContact.equals(contact)
                    && mOngoingTransferSessions.get(i).mIsOutgoing == isOutgoing) {
                if (mOngoingTransferSessions.get(i).mIsFailed == false
                        && mOngoingTransferSessions.get(i).mIsSent == false) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    // Looks for an entry of the contact and direction with mIsOngoing set. Walking backwards lets
    // it drop null entries, or entries without a contact, as it goes.
    private boolean isTransferOngoing(String contact, boolean isOutgoing) {

        for (int index = mOngoingTransferSessions.size() - 1; index >= 0; index--) {
            if (mOngoingTransferSessions.get(index) != null
                    && mOngoingTransferSessions.get(index).mContact != null) {
                if ((mOngoingTransferSessions.get(index).mContact.equals(contact))
                        && (mOngoingTransferSessions.get(index).mIsOutgoing == isOutgoing)
                        && mOngoingTransferSessions.get(index).mIsOngoing == true) {
                    return true;
                }
            } else {
                mOngoingTransferSessions.remove(index);
            }
        }
        return false;
    }

    // Uses the first entry with this session id. An unknown id gives false, so callers fall back
    // to the file notifications.
    private boolean isLocationShare(String sessionId) {
        boolean result = false;
        for (int i = 0; i < mOngoingTransferSessions.size(); i++) {
            if (mOngoingTransferSessions.get(i).mSessionId.equals(sessionId)) {
                result = mOngoingTransferSessions.get(i).mIsLocationShare;
                break;
            }
        }
        return result;
    }

    // Outgoing location entries keep the label copied from their GeolocPush. Incoming ones parse
    // the stored message data for the session, returning an empty string when there is none or it
    // cannot be parsed. Non-location entries and unknown ids also give an empty string.
    private String getGeolocLabel(String sessionId) {
        String label = "";
        for (int i = 0; i < mOngoingTransferSessions.size(); i++) {
            if (mOngoingTransferSessions.get(i).mSessionId.equals(sessionId)) {
                if (mOngoingTransferSessions.get(i).mIsLocationShare) {
                    if (mOngoingTransferSessions.get(i).mIsOutgoing) {
                        label = mOngoingTransferSessions.get(i).mGeolocLabel;
                    } else {
                        String data = RichMessaging.getInstance().getMessagesStringData(sessionId,
                                "_data");
                        if (data == null || data.length() == 0) {
                            return "";
                        }
                        final GeolocPush geoloc = GeolocPush.formatStrToGeoloc(data);
                        if (geoloc == null) {
                            return "";
                        } else {
                            label = geoloc.getLabel();
                        }
                    }
                }
                break;
            }
        }
        return label;
    }

    // An unknown session id counts as finished, so termination callbacks for items without an
    // entry show no cancel notification.
    private boolean isTransferSessionFinished(String sessionId) {
        boolean result = true;
        for (int i = 0; i < mOngoingTransferSessions.size(); i++) {
            if (mOngoingTransferSessions.get(i).mSessionId.equals(sessionId)) {
                if (mOngoingTransferSessions.get(i).mIsFailed == true
                        || mOngoingTransferSessions.get(i).mIsSent == true) {
                    result = true;
                } else {
                    result = false;
                }
                break;
            }
        }

        return result;
    }

    /**
     * Show receiving finished.
     * 
     * @param sessionId
     * @return true if transfer has finished false if it's not finished.
     */
    private boolean showReveivingFinished(final String sessionId, final String contact,
            String fileName) {
        // Reads the stored status for the session. For one of the finished values it shows the
        // received notification and returns true, which tells receiveFile to skip the item. A null
        // session id returns false.
        if (sessionId != null) {
            final int status = RichMessaging.getInstance().getMessagesIntData(sessionId,
                    "status");
            Log.d("FileTransferService", "showReveivingFinished status: " + status);

            // Status values of a finished transfer
            if (status == 1 || status == 7 || status == 8 || status == 5) {
                try {
                    final String contentName = Utils.getContentLabelForFile(this,
                            fileName);
                    showResultNotification(
                            contact,
                            contentName,
                            AndroidFactory.getApplicationContext().getResources()
                                    .getString(R.string.ft_notification_received_singular),
                            baseIconIncomingOKResourceId, sessionId, contentName);
                } catch (Resources.NotFoundException e1) {

                    e1.printStackTrace();
                } catch (Exception e1) {

                    e1.printStackTrace();
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Show receiving failed.
     * 
     * @param sessionId
     * @return true if transfer has failed false if it hasn't failed.
     */
    private boolean showReveivingFailed(final String sessionId, final String contact,
            String fileName) {
        // Failed values get the generic failure title with the outgoing-failed icon, shown through
        // showResultNotification, which also tries the next pending file.
        if (sessionId != null) {
            final int status = RichMessaging.getInstance().getMessagesIntData(sessionId,
                    "status");
            // Status values of a failed transfer
            if (status == 2 || status == 20 || status == 17) {
                try {
                    final String contentName = Utils.getContentLabelForFile(this,
                            fileName);
                    showResultNotification(
                            contact,
                            contentName,
                            getApplicationContext().getResources().getString(
                                    R.string.ft_transfer_failed_dlg_title),
                            baseIconOutgoingFailedResourceId, sessionId, contentName);
                } catch (Resources.NotFoundException e1) {

                    e1.printStackTrace();
                } catch (Exception e1) {

                    e1.printStackTrace();
                }

                return true;
            }
        }
        return false;
    }

    // Deletes every entry of the contact in one direction, walking backwards so removals do not
    // skip entries. It always returns true.
    private boolean removeAllItems(final String contact, final boolean isOutgoing) {
        for (int index = mOngoingTransferSessions.size() - 1; index >= 0; index--) {
            if ((mOngoingTransferSessions.get(index).mContact.equals(contact))
                    && (mOngoingTransferSessions.get(index).mIsOutgoing == isOutgoing)) {
                mOngoingTransferSessions.remove(index);
            }
        }
        return true;
    }

    // Marks every entry with this session id failed or sent and no longer ongoing. Neither flag is
    // cleared, so a later call with the other value leaves both set.
    private void setFinished(String sessionId, boolean failed) {
        for (int i = 0; i < mOngoingTransferSessions.size(); i++) {
            if (mOngoingTransferSessions.get(i).mSessionId.equals(sessionId)) {
                if (failed == true) {
                    mOngoingTransferSessions.get(i).mIsFailed = true;
                } else {
                    mOngoingTransferSessions.get(i).mIsSent = true;
                }
                mOngoingTransferSessions.get(i).mIsOngoing = false;
            }
        }
    }

    // Sets the ongoing flag on every entry with this session id; unknown ids change nothing.
    private void setItemOngoing(String sessionId, boolean ongoing) {
        for (int i = 0; i < mOngoingTransferSessions.size(); i++) {
            if (mOngoingTransferSessions.get(i).mSessionId.equals(sessionId)) {
                mOngoingTransferSessions.get(i).mIsOngoing = ongoing;
            }
        }
    }

    // Like setFinished, but for every entry of the contact in both directions.
    private void setAllFinished(String contact, boolean failed) {
        for (int i = 0; i < mOngoingTransferSessions.size(); i++) {
            if (mOngoingTransferSessions.get(i).mContact.equals(contact)) {
                if (failed == true) {
                    mOngoingTransferSessions.get(i).mIsFailed = true;
                } else {
                    mOngoingTransferSessions.get(i).mIsSent = true;
                }
                mOngoingTransferSessions.get(i).mIsOngoing = false;
            }
        }
    }

    // Returns the first entry with the id, or null if there is none.
    private OngoingTransferData getItemBySessionId(String sessionId) {
        OngoingTransferData result = null;
        for (int i = 0; i < mOngoingTransferSessions.size(); i++) {
            if (mOngoingTransferSessions.get(i).mSessionId.equals(sessionId)) {
                result = mOngoingTransferSessions.get(i);
                break;
            }
        }

        return result;
    }

    // Cancels the single notification of the session's entry under the sending or receiving tag,
    // by its direction. An unknown session does nothing.
    private void cancelSingleNotification(String sessionId) {
        OngoingTransferData ongoingData = getItemBySessionId(sessionId);
        if (ongoingData == null) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String contact = ongoingData.mContact;

        int notifyContact = (int) Long.parseLong(removeInvalidChars(contact));

        if (ongoingData.mIsOutgoing) {
            notificationManager.cancel(FT_SENDING_TAG, notifyContact);
        } else {
            notificationManager.cancel(FT_RECEIVING_TAG, notifyContact);
        }
    }

    // Turns a contact into the digits used as notification id and request code: text up to and
    // including the first '+' is dropped, then everything from the first '@'. Example: x+123456@y
    // becomes 123456. A contact without either character is returned unchanged, and null stays
    // null.
    private static String removeInvalidChars(String contact) {
        if (contact == null) {
            return null;
        }
        String parsedContact = contact;
        final int colonLocation = parsedContact.indexOf("+");
        if (colonLocation != -1) {
            parsedContact = parsedContact.substring(colonLocation + 1);
        }
        int _location = parsedContact.indexOf("@");

        if (_location != -1) {
            parsedContact = parsedContact.substring(0, _location);
        }

        return parsedContact;
    }

    // Connects only when neither connected nor connecting, so repeated calls do not start parallel
    // connections.
    private void connectCapabilityApi() {
        if (!mFtCapabilityApi.isApiConnected() && !mFtCapabilityApi.isApiConnecting()) {
            mFtCapabilityApi.connectApi();
        }
    }

    // Same guard for the messaging API. Its connected callback then runs the queued work.
    private void connectMessagingApi() {
        if (!mMessagingApi.isApiConnected() && !mMessagingApi.isApiConnecting()) {

            Context context = getApplicationContext();

            mMessagingApi.connectApi(context);
        }
    }

    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context. This variant
    // carries the contact whose capabilities rule out the transfer.
    private void showNotAvailableDialog(String contact) {
        Intent intent = new Intent();
        intent.setAction("fi.dormeza.rcshub.SHOW_DIALOG_NO_CAPS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("contact", contact);

        getApplicationContext().startActivity(intent);
    }

    // Same action as the no-capabilities dialog, but with a flag instead of a contact; it is used
    // when no waiting session could be created.
    private void showServiceNotAvailableDialog() {
        Intent intent = new Intent();
        intent.setAction("fi.dormeza.rcshub.SHOW_DIALOG_NO_CAPS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("serviceNotAvailable", true);
        getApplicationContext().startActivity(intent);
    }

    // Same pattern with the geolocation push action, used when a location share fails for the
    // contact.
    private void showGeolocPushNotAvailableDialog(String contact) {
        Intent intent = new Intent();
        intent.setAction("fi.dormeza.rcshub.SHOW_DIALOG_NO_GEOLOC_PUSH");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("contact", contact);
        getApplicationContext().startActivity(intent);
    }

    // Counts entries of the contact and direction that are neither sent nor failed. Example:
    // entries that are sent, failed and still running give 1.
    private int getOngoingItemCountByContact(String contact, boolean isOutgoing) {
        int count = 0;
        for (int i = 0; i < mOngoingTransferSessions.size(); i++) {
            if (mOngoingTransferSessions.get(i).mContact.equals(contact)
                    && mOngoingTransferSessions.get(i).mIsOutgoing == isOutgoing) {
                if (mOngoingTransferSessions.get(i).mIsFailed == false
                        && mOngoingTransferSessions.get(i).mIsSent == false) {
                    count++;
                }
            }
        }
        return count;
    }

    // Counts every entry of the contact and direction, whatever its state. This total decides
    // between single and plural notifications.
    private int getItemCountByContact(String contact, boolean isOutgoing) {
        int count = 0;
        for (int i = 0; i < mOngoingTransferSessions.size(); i++) {
            if (mOngoingTransferSessions.get(i).mContact.equals(contact)
                    && mOngoingTransferSessions.get(i).mIsOutgoing == isOutgoing) {
                count++;
            }
        }
        return count;
    }

    // Counts entries of the contact and direction that are marked sent; it feeds the done summary.
    private int getTransferredItemCountByContact(String contact, boolean isOutgoing) {
        int count = 0;
        for (int i = 0; i < mOngoingTransferSessions.size(); i++) {
            if (mOngoingTransferSessions.get(i).mContact.equals(contact)
                    && mOngoingTransferSessions.get(i).mIsOutgoing == isOutgoing) {
                if (mOngoingTransferSessions.get(i).mIsSent == true) {
                    count++;
                }
            }
        }
        return count;
    }

    // Counts entries of the contact and direction that are marked failed; it feeds the failed
    // summary.
    private int getFailedItemCountByContact(String contact, boolean isOutgoing) {
        int count = 0;
        for (int i = 0; i < mOngoingTransferSessions.size(); i++) {
            if (mOngoingTransferSessions.get(i).mContact.equals(contact)
                    && mOngoingTransferSessions.get(i).mIsOutgoing == isOutgoing) {
                if (mOngoingTransferSessions.get(i).mIsFailed == true) {
                    count++;
                }
            }
        }
        return count;
    }

    // Distinct contacts of outgoing entries, in the order they first appear.
    private ArrayList<String> getSendingContactList() {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < mOngoingTransferSessions.size(); i++) {
            if (mOngoingTransferSessions.get(i).mIsOutgoing == true) {
                if (!list.contains(mOngoingTransferSessions.get(i).mContact)) {
                    list.add(mOngoingTransferSessions.get(i).mContact);
                }
            }
        }
        return list;
    }

    // Returns the first contact, in entry order, that has an unfinished outgoing entry and no
    // transfer marked ongoing, or null.
    private String getFirstPendingContact() {
        ArrayList<String> contactList = getSendingContactList();
        String contact = null;
        for (int i = 0; i < contactList.size(); i++) {
            if (isTransferFinished(contactList.get(i), true) == false
                    && isTransferOngoing(contactList.get(i), true) == false) {
                return contactList.get(i);
            }
        }
        return contact;
    }

    // Formats the string resource with the contact's display name, looked up from its extracted
    // number.
    private String getMessageLabel(String contact, int resource) {
       String displayname = ChatUtils.getContactNameFromNumber(PhoneUtils.extractNumberFromUri(contact), getApplicationContext());
        return getApplicationContext().getResources().getString(resource, displayname);
    }

    // False when a one-to-one chat with the contact is open; callers then clear notifications
    // instead of showing them.
    private boolean showNotification(String contact) {
        String phoneNumber = PhoneUtils.extractNumberFromUri(contact);

        if (ChatSessionUtils.isOneToOneChatActiveWith(phoneNumber)) {
            return false;
        }

        return true;
    }

    // Acts only while the capability API is connected: it requests the contact's capabilities and
    // then calls cancelCapRequest for the same contact. Errors are only printed.
    private void sendCapabilityRequest(String contact) {
        if (logger.isActivated()) {
            logger.info("sendCapabilityRequest, contact(" +
                    contact + ")");
        }
        try {
            if (mFtCapabilityApi.isApiConnected()) {
                mFtCapabilityApi.requestCapabilities(contact);
                mFtCapabilityApi.cancelCapRequest(contact);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Clears everything this service may show for the contact: the session-keyed notification when
    // a session id is given, then the chat message notification and each transfer tag under the
    // contact id.
    private void removeFtNotifications(String contact, String sessionId) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (logger.isActivated()) {
            logger.info("removeFtNotifications, contact(" +
                    contact + ")");
        }

        if (sessionId != null) {
            notificationManager.cancel(sessionId,
                    Integer.parseInt(sessionId.substring((sessionId.length() - 3), sessionId
                            .length())));
        }

        String notifyContact = removeInvalidChars(contact);

        notificationManager.cancel(
                GenericChatSessionHandler.CHAT_MESSAGE_TAG,
                (int) Long.parseLong(notifyContact));

        notificationManager.cancel(
                FT_MESSAGE_TAG,
                (int) Long.parseLong(notifyContact));

        notificationManager.cancel(
                FT_RECEIVED_PLURAL_TAG,
                (int) Long.parseLong(notifyContact));

        notificationManager.cancel(
                FT_RECEIVING_FAILED_PLURAL_TAG,
                (int) Long.parseLong(notifyContact));

        notificationManager.cancel(
                FT_SENT_PLURAL_TAG,
                (int) Long.parseLong(notifyContact));

        notificationManager.cancel(
                FT_SENDING_FAILED_PLURAL_TAG,
                (int) Long.parseLong(notifyContact));

        notificationManager.cancel(
                FT_SENDING_PLURAL_TAG,
                (int) Long.parseLong(notifyContact));

        notificationManager.cancel(
                FT_RECEIVING_PLURAL_TAG,
                (int) Long.parseLong(notifyContact));

        notificationManager.cancel(
                FT_SENDING_TAG,
                (int) Long.parseLong(notifyContact));

        notificationManager.cancel(
                FT_RECEIVING_TAG,
                (int) Long.parseLong(notifyContact));
    }

    // First continues with this contact when nothing is ongoing for it, then, while slots remain,
    // with the first contact that still has unfinished outgoing entries. The result is the last
    // sendFile outcome. Nothing happens before the first start command or with no pending items.
    // Example: with a limit of 2 and one running, A's file starts, the count reaches 2, and the
    // second step is skipped.
    private boolean sendNextFile(String contact) {
        Log.d("FiletransferService", "sendNextFile contact:" + contact + ", ongoing size: "
                + mOngoingSessions.size());
        boolean ret = false;
        if (mHandler != null && !mPendingSessions.isEmpty()) {
            if (!isTransferOngoing(contact, true) && mOngoingSessions.size() < MAX_FILE_SESSION_COUNT) {
                ret = sendFile(contact, false);
            }
            if (mOngoingSessions.size() < MAX_FILE_SESSION_COUNT) {
                String nextContact = getFirstPendingContact();
                if (nextContact != null) {
                    Log.d("FiletransferService", "sendNextFile nextContact:" + contact);
                    ret = sendFile(nextContact, false);
                }
            }
        }
        return ret;
    }

    // Looks up the engine session by id and cancels it, passing isFailed on. It acts only when the
    // returned session carries the same id, and every error is printed and swallowed.
    private void cancelFileTransfer(String sessionId, boolean isFailed) {
        IFileTransferSession fileTransferSession = null;
        if (sessionId != null) {
            try {
                fileTransferSession = mMessagingApi.getFileTransferSession(sessionId);

                if (fileTransferSession != null) {
                    Log.d("FileTransferService", "Session  cancel: "
                            + fileTransferSession.getSessionID());
                    if (sessionId.equals(fileTransferSession.getSessionID())) {
                        try {
                            fileTransferSession.cancelSession(isFailed);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (ClientApiException e) {
                e.printStackTrace();
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Static variant that takes a Context instead of using the service. It shows an
    // auto-cancelling notification with the done layout unless the contact's one-to-one chat is
    // open, clears the session-keyed and untagged notifications, and posts under the chat message
    // tag.
    static void showFileTransferNotification(String contact, String message, String title, String sessionId, String fileName, Context context, boolean restartNotification) throws Exception {
        Log.d("FileTransferService", "showFileTransferNotification");

        if (sessionId == null) {
            Log.d("FileTransferService", "showResultNotification session id null");
            return;
        }

        if (ChatSessionUtils.isOneToOneChatActiveWith(contact)) {
            Log.d("FileTransferService", "isChatActivityAliveWithContact: 1");
            return;
        }

        Intent intent = createChatIntent(contact, context);

        String requestCodeString = removeInvalidChars(contact);
        int reguestCode = (int) Long.parseLong(requestCodeString);
        PendingIntent contentIntent = PendingIntent.getActivity(context, reguestCode, intent,
                PendingIntent.FLAG_ONE_SHOT);

        RemoteViews notificationContentView;

        notificationContentView = new RemoteViews(context.getPackageName(),
                R.layout.filetransfer_notification_done);

        notificationContentView.setImageViewResource(R.id.file_notif_image_done,
                baseIconIncomingResourceId);
        notificationContentView.setTextViewText(R.id.file_notif_textTitle_done, title);
        notificationContentView.setTextViewText(R.id.file_notif_textMessage_done, message);

        Notification notification = new Notification(baseIconIncomingResourceId, message,
                System.currentTimeMillis());

        notification.flags = Notification.FLAG_AUTO_CANCEL;

        notification.contentView = notificationContentView;

        notification.contentIntent = contentIntent;

        // The constructor set the message as ticker text; clearing it lets a re-posted
        // notification appear without a ticker.
        if (restartNotification) {
            notification.tickerText = null;
        }

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(NOTIFICATION_SERVICE);

        notificationManager.cancel(sessionId,
                Integer.parseInt(sessionId.substring((sessionId.length() - 3), sessionId.length())));

        String notifyContact = removeInvalidChars(contact);

        notificationManager.cancel((int) Long.parseLong(notifyContact));

        notificationManager.notify(
                GenericChatSessionHandler.CHAT_MESSAGE_TAG,
                (int) Long.parseLong(notifyContact),
                notification);
    }


}
