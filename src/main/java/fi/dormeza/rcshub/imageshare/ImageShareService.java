/*
 * Sends an image to a contact and receives or declines images shared by a contact, over
 * RichCallApi image sharing sessions, and shows each transfer's progress and result as
 * notifications. onStartCommand turns every valid start intent into a Transfer and adds it to
 * mTransfers. The transfer starts at once if the API is connected; otherwise it waits in
 * mWaitingTransfers until handleApiConnected. API and session callbacks are posted to mHandler,
 * which is created in onCreate on the main thread, so the lists and flags are changed on that
 * thread. A Transfer is finished through finish only once, guarded by mIsFinished. finish posts
 * the result, drops the transfer and stops the service once mTransfers is empty, and losing the
 * API fails every transfer.
 */
package fi.dormeza.rcshub.imageshare;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.chat.ChatUtils;
import fi.dormeza.rcshub.service.api.client.ClientApiListener;
import fi.dormeza.rcshub.service.api.client.richcall.IImageSharingEventListener;
import fi.dormeza.rcshub.service.api.client.richcall.IImageSharingSession;
import fi.dormeza.rcshub.service.api.client.richcall.RichCallApi;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Image share service: sends an image to the other party of a call, and receives (or declines)
 * an image the other party shares, over the core's image sharing sessions. The progress and the
 * result of each transfer are shown as notifications.
 */
public class ImageShareService extends Service {

    private static final String TAG = "ImageShareService";

    /**
     * Notification tag of the transfers
     */
    private static final String NOTIFICATION_TAG = "ImageShare";

    /**
     * Error code of a share declined by the remote
     */
    private static final int ERROR_DECLINED = 102;

    /**
     * Start extras
     */
    static final String EXTRA_CONTACT = "contact";
    static final String EXTRA_FILENAME = "filename";
    /**
     * For outgoing shares this file name takes priority over EXTRA_FILENAME.
     */
    static final String EXTRA_COMPRESSED_FILENAME = "compressedImageFileName";
    static final String EXTRA_SESSION_ID = "sessionId";
    static final String EXTRA_SIZE = "size";
    static final String EXTRA_IS_INCOMING = "isIncoming";
    static final String EXTRA_ACCEPT = "accept";

    /**
     * Every API and session callback is posted here, so shared state is only touched on the thread
     * that created the handler.
     */
    private Handler mHandler;

    private NotificationManager mNotificationManager;

    private RichCallApi mApi;

    /**
     * Decides whether a new transfer starts at once or waits in mWaitingTransfers.
     * handleApiConnected sets it and apiLost clears it.
     */
    private boolean mIsApiConnected = false;

    /**
     * Transfers waiting for the API
     */
    private final List<Transfer> mWaitingTransfers = new ArrayList<Transfer>();

    /**
     * Transfers going on
     */
    private final List<Transfer> mTransfers = new ArrayList<Transfer>();

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        mHandler = new Handler();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mApi = new RichCallApi(getApplicationContext());
        // The listener is registered before connectApi, so the connected callback cannot arrive
        // before anyone is listening.
        mApi.addApiEventListener(mApiListener);
        mApi.connectApi();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // A null intent adds no transfer, and the service is not stopped here.
        if (intent != null) {
            Transfer transfer;
            String contact = intent.getStringExtra(EXTRA_CONTACT);
            if (intent.getBooleanExtra(EXTRA_IS_INCOMING, false)) {
                // If the accept flag is missing, the invitation is treated as accepted.
                transfer = new Transfer(contact, intent.getStringExtra(EXTRA_FILENAME),
                        intent.getStringExtra(EXTRA_SESSION_ID), intent.getBooleanExtra(EXTRA_ACCEPT, true));
            } else {
                // Prefers the compressed copy and falls back to the original file.
                String file = intent.getStringExtra(EXTRA_COMPRESSED_FILENAME);
                if (file == null) {
                    file = intent.getStringExtra(EXTRA_FILENAME);
                }
                // A null session id is what makes the constructor mark this transfer as outgoing.
                transfer = new Transfer(contact, file, null, true);
            }
            // A transfer needs a contact, plus a file for sending or a session id for receiving.
            // Without them it is dropped.
            if (transfer.mContact == null || (transfer.mFile == null && transfer.mSessionId == null)) {
                Log.d(TAG, "onStartCommand - MISSING EXTRAS");
                // A bad start must not keep the service alive when no other transfer is running.
                stopIfIdle();
            } else {
                mTransfers.add(transfer);
                // A declined invitation has no transfer to show, so it gets no progress
                // notification.
                if (transfer.mIsOutgoing || transfer.mAccept) {
                    transfer.showProgressNotification();
                }
                if (mIsApiConnected) {
                    transfer.start();
                } else {
                    mWaitingTransfers.add(transfer);
                    // Asks for the connection again, because apiLost may have left the API
                    // disconnected after an earlier connection.
                    mApi.connectApi();
                }
            }
        }
        // The service is not recreated after being killed, so transfers that were running then are
        // not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Drops callbacks that are still queued, so none of them runs against the destroyed
        // service.
        mHandler.removeCallbacksAndMessages(null);
        mApi.removeApiEventListener(mApiListener);
        mApi.disconnectApi();
    }

    /**
     * Stop the service when no transfer is left
     */
    private void stopIfIdle() {
        // Every path that removes a transfer calls this, so the service stops as soon as the last
        // transfer ends.
        if (mTransfers.isEmpty()) {
            stopSelf();
        }
    }

    private final ClientApiListener mApiListener = new ClientApiListener() {
        public void handleApiConnected() {
            mHandler.post(new Runnable() {
                public void run() {
                    mIsApiConnected = true;
                    // The queue is copied and emptied before the loop, so each waiting transfer is
                    // started once, from the copy.
                    List<Transfer> transfers = new ArrayList<Transfer>(mWaitingTransfers);
                    mWaitingTransfers.clear();
                    for (Transfer transfer : transfers) {
                        transfer.start();
                    }
                }
            });
        }

        // A disabled API is handled the same way as a disconnected one.
        public void handleApiDisabled() {
            mHandler.post(new Runnable() {
                public void run() {
                    apiLost();
                }
            });
        }

        public void handleApiDisconnected() {
            mHandler.post(new Runnable() {
                public void run() {
                    apiLost();
                }
            });
        }
    };

    /**
     * The core is not available: every transfer fails
     */
    private void apiLost() {
        // Later starts queue again and reconnect instead of calling a disconnected API.
        mIsApiConnected = false;
        mWaitingTransfers.clear();
        // finish removes the transfer from mTransfers, so the loop runs over a copy to avoid a
        // ConcurrentModificationException. Waiting transfers are also in mTransfers, so they fail
        // too.
        List<Transfer> transfers = new ArrayList<Transfer>(mTransfers);
        for (Transfer transfer : transfers) {
            // Error 0 matches no special case, so the result is shown with the generic "Failed to
            // ..." title.
            transfer.finish(false, 0);
        }
    }

    /**
     * One image transfer
     */
    private class Transfer {
        final String mContact;
        final String mFile;
        final boolean mIsOutgoing;
        final boolean mAccept;
        /**
         * Fixed at construction, so the progress and result notifications of one transfer replace
         * each other under the same id.
         */
        final int mNotificationId;
        /**
         * Empty for outgoing transfers until start reads it from the new session.
         */
        String mSessionId;
        IImageSharingSession mSession = null;
        /**
         * Set by finish or by a rejection. It stops a transfer from being started, updated or
         * finished a second time.
         */
        boolean mIsFinished = false;

        /**
         * These callbacks arrive off the main thread, so each one posts its work to mHandler.
         */
        final IImageSharingEventListener.Stub mListener = new IImageSharingEventListener.Stub() {
            public void handleSessionStarted() {
                Log.d(TAG, "handleSessionStarted");
            }

            public void handleSessionAborted(int reason) {
                // Aborts and remote hang-ups pass error 0, which gives the generic failure title.
                post(false, 0, null);
            }

            public void handleSessionTerminatedByRemote() {
                post(false, 0, null);
            }

            public void handleSharingProgress(final long currentSize, final long totalSize) {
                mHandler.post(new Runnable() {
                    public void run() {
                        // A progress event that arrives late is ignored, so it cannot replace the
                        // result notification with an ongoing one.
                        if (!mIsFinished) {
                            showProgress(currentSize, totalSize);
                        }
                    }
                });
            }

            public void handleSharingError(int error) {
                post(false, error, null);
            }

            public void handleImageTransfered(String filename) {
                // The received file name is kept so the result notification can open the picture.
                post(true, 0, filename);
            }

            // The file name is stored before finish, because showResultNotification reads
            // mReceivedFile.
            private void post(final boolean success, final int error, final String filename) {
                mHandler.post(new Runnable() {
                    public void run() {
                        if (filename != null) {
                            mReceivedFile = filename;
                        }
                        finish(success, error);
                    }
                });
            }
        };

        /**
         * File received from the remote
         */
        String mReceivedFile = null;

        Transfer(String contact, String file, String sessionId, boolean accept) {
            mContact = contact;
            mFile = file;
            mSessionId = sessionId;
            mIsOutgoing = sessionId == null;
            mAccept = accept;
            // Outgoing transfers have no session id yet, so the file name is used in the key. For
            // example, contact plus session id gives (contact + sessionId).hashCode().
            mNotificationId = (contact + (sessionId != null ? sessionId : file)).hashCode();
        }

        /**
         * Start the transfer with the API connected
         */
        void start() {
            // A transfer already failed by apiLost is not started when the API reconnects.
            if (mIsFinished) {
                return;
            }
            try {
                if (mIsOutgoing) {
                    mSession = mApi.initiateImageSharing(mContact, mFile);
                    // A null session from the API fails the transfer right away, with the generic
                    // failure notification.
                    if (mSession == null) {
                        finish(false, 0);
                        return;
                    }
                    mSessionId = mSession.getSessionID();
                    mSession.addSessionListener(mListener);
                } else {
                    mSession = mApi.getImageSharingSession(mSessionId);
                    if (mSession == null) {
                        finish(false, 0);
                        return;
                    }
                    if (mAccept) {
                        // The listener is attached before acceptSession, so events caused by the
                        // acceptance are not missed.
                        mSession.addSessionListener(mListener);
                        mSession.acceptSession();
                    } else {
                        mSession.rejectSession();
                        // A rejection skips finish, so no result notification is posted. None is
                        // needed, because no progress notification was shown either.
                        mIsFinished = true;
                        mTransfers.remove(this);
                        stopIfIdle();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "start", e);
                // Any exception from the API calls, such as a remote call failing, turns into a
                // failed transfer.
                finish(false, 0);
            }
        }

        /**
         * End of the transfer: the result is shown and the transfer forgotten
         */
        void finish(boolean success, int error) {
            // finish can be reached from session events, from apiLost and from failures in start,
            // and only the first call counts.
            if (mIsFinished) {
                return;
            }
            mIsFinished = true;
            if (mSession != null) {
                try {
                    // Detaching the listener stops further events. If detaching fails, the error
                    // is logged and the transfer still finishes.
                    mSession.removeSessionListener(mListener);
                } catch (Exception e) {
                    Log.e(TAG, "finish", e);
                }
            }
            // Uses the same tag and id as the progress notification, so the result replaces it.
            // The result is not ongoing, so the user can dismiss it.
            showResultNotification(success, error);
            mTransfers.remove(this);
            stopIfIdle();
        }

        private String getContactName() {
            return ChatUtils.getContactNameFromNumber(mContact, ImageShareService.this);
        }

        private NotificationCompat.Builder createBuilder(String title) {
            return new NotificationCompat.Builder(ImageShareService.this)
                    .setSmallIcon(R.drawable.ic_file_share)
                    .setContentTitle(title)
                    .setWhen(System.currentTimeMillis());
        }

        void showProgressNotification() {
            // The progress stays indeterminate until the first progress event gives sizes.
            String title = mIsOutgoing ? "Sending picture" : "Receiving picture";
            NotificationCompat.Builder builder = createBuilder(title)
                    .setContentText((mIsOutgoing ? "To " : "From ") + getContactName())
                    .setOngoing(true)
                    .setProgress(0, 0, true);
            mNotificationManager.notify(NOTIFICATION_TAG, mNotificationId, builder.build());
        }

        void showProgress(long currentSize, long totalSize) {
            String title = mIsOutgoing ? "Sending picture" : "Receiving picture";
            NotificationCompat.Builder builder = createBuilder(title)
                    .setContentText((mIsOutgoing ? "To " : "From ") + getContactName())
                    .setOngoing(true);
            if (totalSize > 0) {
                // Shows a percentage computed in long arithmetic: 512 of 2048 bytes gives 512 *
                // 100 / 2048 = 25. A total of zero or less switches to an indeterminate bar
                // instead of dividing by zero.
                builder.setProgress(100, (int) (currentSize * 100 / totalSize), false);
            } else {
                builder.setProgress(0, 0, true);
            }
            mNotificationManager.notify(NOTIFICATION_TAG, mNotificationId, builder.build());
        }

        void showResultNotification(boolean success, int error) {
            String title;
            if (success) {
                title = mIsOutgoing ? "Picture sent" : "Picture received";
            } else if (error == ERROR_DECLINED) {
                // ERROR_DECLINED gets its own wording. Every other error, and 0, falls through to
                // the generic failure title.
                title = mIsOutgoing ? "Picture declined" : "Picture not received";
            } else {
                title = mIsOutgoing ? "Failed to send picture" : "Failed to receive picture";
            }
            // Stays a bare intent, with no action or data, unless the transfer succeeded and a
            // file is known.
            Intent intent = new Intent();
            // An outgoing result opens the file that was sent (possibly the compressed copy). An
            // incoming result opens the name from handleImageTransfered, which is null if that
            // event never came.
            String file = mIsOutgoing ? mFile : mReceivedFile;
            if (success && file != null) {
                // Opening the notification shows the picture
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(file)), "image/*");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            NotificationCompat.Builder builder = createBuilder(title)
                    .setContentText((mIsOutgoing ? "To " : "From ") + getContactName())
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(ImageShareService.this, mNotificationId,
                            intent, PendingIntent.FLAG_UPDATE_CURRENT));
            mNotificationManager.notify(NOTIFICATION_TAG, mNotificationId, builder.build());
        }
    }
}
