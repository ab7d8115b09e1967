/*
 * Base activity that binds to ContactListService and mirrors its contact list in a static list
 * shared by every BaseActivity instance. When the service connects, an inner synchronizer
 * registers for callbacks and requests the full list. Each callback is posted to the UI thread and
 * then to a Handler, which rebuilds or patches the shared list and calls the overridable change
 * hooks on registered activities. Lifecycle methods add and remove the activity as a listener,
 * track foreground state for dialogs, and unbind on destroy.
 */
package fi.dormeza.rcshub.application;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.actionbarsherlock.view.MenuItem;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.settings.SimpleSettingsActivity;
import fi.dormeza.rcshub.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;

public class BaseActivity extends SiltaFragmentActivity {

	private static final String DTAG = "BaseActivity";
	
	/**
	 * Static, so one copy serves all activities. It stays null until the first full list arrives
	 * and is reset to null when the service disconnects.
	 */
	private static ArrayList<ContactItem> mContactList = null;
	
	protected boolean isContactListAvailable() {
		if (mContactList != null) {
			return true;
		}
		return false;
	}

	protected ArrayList<ContactItem> getContactList() {
		return mContactList;
	}

	/**
	 * Linear scan returning the first item whose number Utils.compareNumbers accepts. Returns null
	 * before the list has loaded.
	 */
	protected ContactItem getContactItem(String number) {
		if (mContactList != null) {
			for(Iterator<ContactItem> it = mContactList.iterator(); it.hasNext(); ) {
				ContactItem item = it.next();
				if (Utils.compareNumbers(item.getPhoneNumber(), number)) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Matches IDs exactly, skipping items without an ID. A null id or an unloaded list gives null.
	 */
	protected ContactItem getContactItemById(String id) {
		if (mContactList != null && id != null) {
			for(Iterator<ContactItem> it = mContactList.iterator(); it.hasNext(); ) {
				ContactItem item = it.next();
				if (item.getContactId() != null && item.getContactId().equals(id)) {
					return item;
				}
			}
		}
		return null;
	}
	
	protected void handleContactListChanged() {
	}

	protected void handleContactItemChanged(ContactItem item) {
	}

	/**
	 * Shown only while the activity is active; calls made while paused are dropped, not queued.
	 * The OK button just dismisses the dialog, and the dialog cannot be cancelled any other way.
	 */
	protected void showErrorMessage(String title, String message) {
		if (mIsActive) {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			if (title != null && !title.isEmpty()) {
				b.setTitle(title);
			}
			b.setMessage(message);
			b.setCancelable(false);
			b.setPositiveButton(getResources().getString(R.string.confirmation_ok),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
			});
			b.show();
		}
	}

	private boolean mIsBoundToContactListService = false;
	private ContactListService mContactListService = null;
	
	/**
	 * True from onCreate and onResume until onPause. It gates error dialogs and whether a freshly
	 * connected service registers this activity as a listener.
	 */
	private boolean mIsActive = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mIsActive = true;
		doBindContactListService();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The synchronizer exists only once the service has connected. On a first start this is
		// skipped, and onServiceConnected adds the listener instead.
		if (mContactListSynchronizer != null) {
			mContactListSynchronizer.addListener(this);
		}
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		mIsActive = true;
	}	

	@Override
	protected void onPause() {
		super.onPause();
		mIsActive = false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (mContactListSynchronizer != null) {
			mContactListSynchronizer.removeListener(this);
		}
		doUnbindContactListService();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.menu_item_settings:
                onSettingsItemSelected();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
    protected void onSettingsItemSelected()
    {
        Intent intent = new Intent(this, SimpleSettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

	/**
	 * Does nothing until the service is bound. Exceptions from the call are discarded, so callers
	 * get no failure signal.
	 */
	protected void updateContactList() {
		if (mContactListService != null) {
			try {
				mContactListService.updateContactList();
			} catch (Exception e) {
			}
		}
	}

	void doBindContactListService() {
		if (!mIsBoundToContactListService) {
			bindService(new Intent(this, ContactListService.class), mConnection,
					Context.BIND_AUTO_CREATE);
			mIsBoundToContactListService = true;
		}
	}

	/**
	 * The service reference is still held after unbindService, so the callback can be unregistered
	 * before both references are cleared.
	 */
	void doUnbindContactListService() {
		if (mIsBoundToContactListService) {
			unbindService(mConnection);
			mIsBoundToContactListService = false;
			if (mContactListSynchronizer != null) {
				mContactListService.unregisterCallback(mContactListSynchronizer);
				mContactListSynchronizer = null;
			}
			mContactListService = null;
		}
	}

	private ContactListSynchronizer mContactListSynchronizer = null;

	/**
	 * Receives service callbacks, which may arrive off the UI thread. It marshals them onto the UI
	 * thread so the shared list and the listeners are only touched there. Favourite callbacks are
	 * ignored.
	 */
	private class ContactListSynchronizer implements ContactListServiceCallback {

		private ArrayList<BaseActivity> mListeners = new ArrayList<BaseActivity>();
		
		/**
		 * The contains check keeps the list free of duplicates, so onStart and onServiceConnected
		 * can both add the same activity safely.
		 */
		public void addListener(BaseActivity listener) {
			if (!mListeners.contains(listener)) {
				mListeners.add(listener);
			}
		}
		
		public void removeListener(BaseActivity listener) {
			mListeners.remove(listener);
		}

		@Override
		public void contactListUpdated(final ArrayList<ContactItem> items, boolean finished) {
			runOnUiThread(new Runnable() {
				public void run() {
					Message msg = mHandler.obtainMessage();
					final Bundle data = new Bundle();
					// ArrayList.clone is shallow. It copies the list structure, and the Handler
					// later builds fresh ContactItem objects from the entries.
					data.putParcelableArrayList("contactlist", (ArrayList<ContactItem>)items.clone());
					msg.setData(data);
					msg.what = MSG_CONTACT_LIST_UPDATED;
					mHandler.sendMessage(msg);
				}
			});
		}

		@Override
		public void contactUpdated(final int position, final ContactItem item) {
			runOnUiThread(new Runnable() {
				public void run() {
					Message msg = mHandler.obtainMessage();
					final Bundle data = new Bundle();
					data.putParcelable("contact", item);
					data.putInt("position", position);
					msg.setData(data);
					msg.what = MSG_CONTACT_UPDATED;
					mHandler.sendMessage(msg);
				}
			});
		}

		@Override
		public void favoriteContactUpdated(ContactItem item) {
		}

		@Override
		public void favoriteListUpdated(ArrayList<ContactItem> items) {
		}

		public static final int MSG_CONTACT_LIST_UPDATED = 4;
		
		public static final int MSG_CONTACT_UPDATED = 6;

		/**
		 * Created when the synchronizer is constructed inside onServiceConnected, which runs on
		 * the main thread. Its messages are therefore handled there.
		 */
		Handler mHandler = new Handler() {

			// Replaces dst's contents with a new ContactItem built from each src entry, so the
			// shared list does not hold the service's objects.
			private void fillArray(ArrayList<ContactItem> src, ArrayList<ContactItem> dst) {
				
				dst.clear();
				
				for (int i = 0; i < src.size(); i++) {
					dst.add(new ContactItem(src.get(i)));
				}
			}
			
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case MSG_CONTACT_LIST_UPDATED:
						Log.d(DTAG, "handleMessage");
						// The first full update creates the shared list. Later updates clear and
						// refill it in place, so references held by other activities stay valid.
						if (mContactList == null) {
							mContactList = new ArrayList<ContactItem>();
						}
						ArrayList<ContactItem> items = msg.getData().getParcelableArrayList("contactlist");
						mContactList.clear();
						this.fillArray(items, mContactList);
						Log.d(DTAG, "handleMessage mContactList size: " + String.valueOf(mContactList.size()));
						for (BaseActivity a : mListeners) {
							a.handleContactListChanged();
						}
						break;
					case MSG_CONTACT_UPDATED:
						if (mContactList != null) {
							int position = msg.getData().getInt("position");
							ContactItem item = msg.getData().getParcelable("contact");
							// The position is used only as a bounds check. For example, with 3
							// contacts, position 5 is dropped, while position 1 updates whichever
							// item has the same contact ID.
							if (mContactList.size() > position) {
								updateContactItem(item);
								for (BaseActivity a : mListeners) {
									a.handleContactItemChanged(item);
								}
							}
						}
						break;
					default:
						super.handleMessage(msg);
						break;
				}
			}
		};
		
		/**
		 * Items with a null or empty ID are ignored. Only the first entry with a matching ID is
		 * updated in place, and an unmatched item is not added.
		 */
		private void updateContactItem(final ContactItem item) {
			if (item == null || item.getContactId() == null || item.getContactId().length() == 0) {
				return;
			}
			for (int i = 0; i < mContactList.size(); i++) {
				if (mContactList.get(i).getContactId() != null && mContactList.get(i).getContactId().equals(item.getContactId())) {
					mContactList.get(i).update(item);
					return;
				}
			}
		}
	}

	/**
	 * The synchronizer and its initial full-list request are created only on the first connection
	 * after it was cleared. Reconnects while it exists just re-add the listener.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(DTAG, "onServiceConnected");
			mContactListService = ((ContactListService.LocalBinder) service).getService();
			if (mContactListSynchronizer == null) {
				mContactListSynchronizer = new ContactListSynchronizer();
				mContactListService.registerCallback(mContactListSynchronizer);
				mContactListService.getContactList(mContactListSynchronizer);
			}
			if (mIsActive && mContactListSynchronizer != null) {
				mContactListSynchronizer.addListener(BaseActivity.this);
			}
		}

		// Clearing the static list makes isContactListAvailable false for every activity until a
		// new full list arrives.
		public void onServiceDisconnected(ComponentName className) {
			Log.d(DTAG, "onServiceDisconnected");
			if (mContactListSynchronizer != null) {
				mContactListService.unregisterCallback(mContactListSynchronizer);
				mContactListSynchronizer = null;
			}
			mContactListService = null;
			mContactList = null;
		}
	};

    @Override
    public void updateProfileMenuItemByStatus() {
        // Do nothing
    }

    @Override
    public void registrationStatusChanged(boolean registered) {
        // Do nothing
    }

    @Override
    public void serviceActivationStatusChanged(boolean activated) {
        // Do nothing
    }

    @Override
    public void capabilityPollingStatusChanged(boolean activated) {
        // Do nothing
    }

	/* ActionBarSherlock space */
	/**
	 * Actionbar operations
	 */
	public void setTitle(String title) {}
	/**
	 * These action bar methods ignore their arguments, so calls have no effect unless a subclass
	 * overrides them.
	 */
	public void setTitle(CharSequence title) {}
	public void setTitleWithIcon(CharSequence title, int icon) {}
	public void setSubtitle(String subTitle) {}

}
