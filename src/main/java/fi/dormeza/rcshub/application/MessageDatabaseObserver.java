package fi.dormeza.rcshub.application;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import fi.dormeza.rcshub.provider.messaging.RichMessagingData;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the message history (RichMessagingData.CONTENT_URI and its descendants) and tells the
 * registered observers about each change on the given handler's thread.
 */
public class MessageDatabaseObserver {

    private final Context mContext;

    private final ContentObserver mContentObserver;

    private boolean mConnected = false;

    /**
     * The list may change while observers are being told, for example when one unregisters
     * itself in its callback.
     */
    private final CopyOnWriteArrayList<MessageDatabaseChangeObserver> mObservers = new CopyOnWriteArrayList<MessageDatabaseChangeObserver>();

    public MessageDatabaseObserver(Handler handler, Context context) {
        mContext = context;
        // onChange runs on the handler's thread.
        mContentObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                for (MessageDatabaseChangeObserver observer : mObservers) {
                    observer.messageDatabaseChanged();
                }
            }
        };
    }

    /**
     * Starts watching the message history
     */
    public void connect() {
        if (!mConnected) {
            mContext.getContentResolver().registerContentObserver(RichMessagingData.CONTENT_URI, true, mContentObserver);
            mConnected = true;
        }
    }

    /**
     * Stops watching the message history
     */
    public void disconnect() {
        if (mConnected) {
            mContext.getContentResolver().unregisterContentObserver(mContentObserver);
            mConnected = false;
        }
    }

    public void registerObserver(MessageDatabaseChangeObserver observer) {
        if (observer != null && !mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public void unregisterObserver(MessageDatabaseChangeObserver observer) {
        mObservers.remove(observer);
    }
}
