package fi.dormeza.rcshub.application;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Binds ContactListService for an activity and relays its callbacks to the registered contact
 * and favorite observers. Requests made before the service is connected are sent when it
 * connects. Observers get the callbacks on the thread the service calls on; they move to the
 * UI thread themselves.
 */
public class ContactListObserver implements ContactListServiceCallback {

    private static final String DTAG = "ContactListObserver";

    private final Context mContext;

    private ContactListService mContactListService = null;

    private boolean mIsBound = false;

    private boolean mContactListRequested = false;

    private boolean mFavoriteListRequested = false;

    /**
     * Last lists received from the service; they give the counts.
     */
    private ArrayList<ContactItem> mContactList = new ArrayList<ContactItem>();

    private ArrayList<ContactItem> mFavoriteList = new ArrayList<ContactItem>();

    private final CopyOnWriteArrayList<ContactStatusObserver> mContactObservers = new CopyOnWriteArrayList<ContactStatusObserver>();

    private final CopyOnWriteArrayList<FavoriteContactStatusObserver> mFavoriteObservers = new CopyOnWriteArrayList<FavoriteContactStatusObserver>();

    public ContactListObserver(Context context) {
        mContext = context;
    }

    public void doBindContactListService() {
        if (!mIsBound) {
            mIsBound = mContext.bindService(new Intent(mContext, ContactListService.class), mConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    public void doUnbindContactListService() {
        if (mIsBound) {
            if (mContactListService != null) {
                mContactListService.unregisterCallback(this);
                mContactListService = null;
            }
            mContext.unbindService(mConnection);
            mIsBound = false;
        }
    }

    public void registerContactStatusObserver(ContactStatusObserver observer) {
        if (observer != null && !mContactObservers.contains(observer)) {
            mContactObservers.add(observer);
        }
    }

    public void unregisterContactStatusObserver(ContactStatusObserver observer) {
        mContactObservers.remove(observer);
    }

    public void registerFavoriteContactStatusObserver(FavoriteContactStatusObserver observer) {
        if (observer != null && !mFavoriteObservers.contains(observer)) {
            mFavoriteObservers.add(observer);
        }
    }

    public void unregisterFavoriteContactStatusObserver(FavoriteContactStatusObserver observer) {
        mFavoriteObservers.remove(observer);
    }

    public int getContactCount() {
        return mContactList.size();
    }

    public int getFavoriteContactCount() {
        return mFavoriteList.size();
    }

    /**
     * False while the service is not connected or still fetching the contacts
     */
    public boolean isContactFetchFinished() {
        if (mContactListService == null) {
            return false;
        }
        return mContactListService.isContactListFetchFinished();
    }

    /**
     * Asks for the contact list. It arrives through contactListUpdated of the observers, at
     * once when the service has it, else when the fetch gives it.
     */
    public void getContactList() {
        if (mContactListService != null) {
            mContactListService.getContactList(this);
        } else {
            mContactListRequested = true;
        }
    }

    /**
     * Asks for the favorite list. It arrives through favoriteListUpdated of the observers.
     */
    public void getFavoriteContactList() {
        if (mContactListService != null) {
            mContactListService.getFavoriteContactList(this);
        } else {
            mFavoriteListRequested = true;
        }
    }

    /**
     * Returns true when a refresh of the custom contacts was started
     */
    public boolean updateCustomContacts() {
        if (mContactListService != null) {
            return mContactListService.updateCustomContacts();
        }
        return false;
    }

    @Override
    public void contactListUpdated(ArrayList<ContactItem> items, boolean finished) {
        mContactList = items;
        for (ContactStatusObserver observer : mContactObservers) {
            observer.contactListUpdated(items, finished);
        }
    }

    @Override
    public void contactUpdated(int position, ContactItem item) {
        for (ContactStatusObserver observer : mContactObservers) {
            observer.contactUpdated(position, item);
        }
    }

    @Override
    public void favoriteListUpdated(ArrayList<ContactItem> items) {
        mFavoriteList = items;
        for (FavoriteContactStatusObserver observer : mFavoriteObservers) {
            observer.favoriteListUpdated(items);
        }
    }

    @Override
    public void favoriteContactUpdated(ContactItem item) {
        for (FavoriteContactStatusObserver observer : mFavoriteObservers) {
            observer.favoriteContactUpdated(item);
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(DTAG, "onServiceConnected");
            mContactListService = ((ContactListService.LocalBinder) service).getService();
            mContactListService.registerCallback(ContactListObserver.this);
            if (mContactListRequested) {
                mContactListRequested = false;
                mContactListService.getContactList(ContactListObserver.this);
            }
            if (mFavoriteListRequested) {
                mFavoriteListRequested = false;
                mContactListService.getFavoriteContactList(ContactListObserver.this);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.d(DTAG, "onServiceDisconnected");
            mContactListService = null;
        }
    };
}
