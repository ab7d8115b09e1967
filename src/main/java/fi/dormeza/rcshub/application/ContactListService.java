/*
 * Builds the app's contact list from the Android contacts provider and adds RCS capability,
 * presence and photo-size data taken from ContactsManager. Several worker threads do the heavy
 * work: the first fetch, a capability refresh over the whole list, a favorites fetch, and a rescan
 * after address-book changes. Each worker posts its result to ContactHandlerClass, which updates
 * the static lists and calls every registered ContactListServiceCallback. A content observer,
 * throttled through CheckHandlerClass, triggers rescans, and broadcasts feed in capability
 * updates, first-fetch triggers and pauses during capability polling. One customer variant skips
 * the phone book and serves contacts and groups parsed from a contacts.json file instead.
 */
package fi.dormeza.rcshub.application;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.chat.ChatUtils;
import fi.dormeza.rcshub.ipcall.IpCallCallStateListener;
import fi.dormeza.rcshub.provider.eab.ContactsManager;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.api.client.ClientApiListener;
import fi.dormeza.rcshub.service.api.client.capability.Capabilities;
import fi.dormeza.rcshub.service.api.client.capability.CapabilityApi;
import fi.dormeza.rcshub.service.api.client.contacts.ContactInfo;
import fi.dormeza.rcshub.service.api.client.presence.PresenceInfo;
import fi.dormeza.rcshub.utils.ObjectUtils;
import fi.dormeza.rcshub.utils.PhoneUtils;
import fi.dormeza.rcshub.utils.StringUtils;
import fi.dormeza.rcshub.utils.Utils;
import fi.dormeza.rcshub.utils.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the phone book contact list and the favorites list in static lists shared by every
 * instance. Worker threads fill and change them; the address-book rescan changes the contact list
 * only while holding its lock, which ContactHandlerClass also holds while reading it.
 * ContactHandlerClass delivers copies to registered callbacks on the thread the service was
 * created on.
 */
@SuppressLint("HandlerLeak")
public class ContactListService extends Service implements IpCallCallStateListener.ICallStateListener {
	public static final String DTAG = "ContactListService";

	/**
	 * What code of the only message CheckHandlerClass reacts to. Only mCheckHandler's queue
	 * carries it, so hasMessages and removeMessages on that handler can tell whether a rescan is
	 * already scheduled.
	 */
	private static final int CHECK_MESSAGE = 5765;
	/**
	 * Delay in milliseconds. It debounces observer callbacks before a rescan, and it is also the
	 * retry period for THREAD_READY while a worker thread is still alive.
	 */
	private static final int MINIMUM_CHECK_PERIOD = 100;

	/**
	 * Message codes dispatched by the switch in ContactHandlerClass.doHandleMessage, so each value
	 * must stay distinct. The THREAD_READY, CONTACTLIST_UPDATE and FAVORITES_CONTACTLIST_UPDATE
	 * messages carry no list; the handler reads the shared static lists instead.
	 */
	public static final int THREAD_READY = 8;
	public static final int CONTACTLIST_UPDATE = 4;
	public static final int CONTACT_UPDATE = 6;
	public static final int CONTACT_CAPABILITIES_UPDATE = 5;
	public static final int DEFAULT_CONTACTLIST_UPDATE = 7;
	public static final int FAVORITES_CONTACTLIST_UPDATE_WITH_LIST_PARAM = 9;
	public static final int FAVORITE_CONTACT_UPDATE = 10;
	public static final int FAVORITES_CONTACTLIST_UPDATE = 11;

	/**
	 * Number of neusoft contacts.
	 */
	private static final int NEUSOFT_CONTACT_COUNT = 3;
	/**
	 * Static, so a list built by an earlier service instance survives into the next one, and
	 * isDefaultFetchDone counts such a list as already fetched. The rescan thread changes it under
	 * its monitor. The handler thread replaces it outright for DEFAULT_CONTACTLIST_UPDATE.
	 */
	private static final ArrayList<ContactItem> mContactItems = new ArrayList<ContactItem>();
	/**
	 * Favorite items are separate ContactItem objects, not shared with mContactItems.
	 * fillFavoriteArray copies them, so updateFavoriteItem has to update them apart from the main
	 * list.
	 */
	private static final ArrayList<ContactItem> mFavoriteItems = new ArrayList<ContactItem>();
	/**
	 * Provider rows left out of the visible list: rows with no usable number, and rows with no raw
	 * contact in a non-SIM account. They are still added into the rescan's row-count comparison
	 * and searched by the duplicate checks in handleItemAdded.
	 */
	private static final ArrayList<ContactItem> mSimContactItems = new ArrayList<ContactItem>();
	/**
	 * Contacts built from numbers in the settings. setNeusoftContactList rebuilds this list from
	 * scratch. Its size is subtracted when the list size is compared with the provider row count.
	 */
	private static final ArrayList<ContactItem> mNeusoftContacts = new ArrayList<ContactItem>();
	/**
	 * Contacts parsed from contacts.json by setCustomContactList. Their count is also subtracted
	 * in the rescan's row-count comparison.
	 */
	private static final ArrayList<ContactItem> mCustomContacts = new ArrayList<ContactItem>();
	private CapabilityApi mCapabilityApi;
	private ContactsContractObserver mContactsContractObserver;
	/**
	 * Worker thread handles. isAlive on these decides whether a new run may start or whether a
	 * change must only set mPhoneBookUpdated. mGetDefaultContactsTask is assigned only in
	 * firstFetch and never cleared, so the default fetch runs at most once per service instance.
	 */
	private GetAllContactsThread mGetContactsTask;
	private GetDefaultContactsThread mGetDefaultContactsTask;
	private GetFavoriteContactsTask mGetFavoriteContactsTask;
	private PhoneBookUpdatedThread mPhonebookUpdatedTask;
	/**
	 * Columns read by the default fetch and the rescan. Every column index is looked up by name,
	 * so the order here does not matter.
	 */
	String[] PROJECTION = new String[] { Contacts._ID, Contacts.DISPLAY_NAME,
			Contacts.HAS_PHONE_NUMBER, Contacts.PHOTO_ID, Contacts.STARRED, Contacts.LOOKUP_KEY };
	String[] PROJECTION_STARRED = new String[] { Contacts._ID,
			Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER,
			Contacts.PHOTO_ID, Contacts.STARRED, Contacts.LOOKUP_KEY };
	/**
	 * Only aggregate contacts with a phone number are queried. The rescan's cursor count therefore
	 * leaves out contacts that have no number.
	 */
	String SELECTION = Contacts.HAS_PHONE_NUMBER + "='1'";
	String SELECTION_STARRED = Contacts.HAS_PHONE_NUMBER + "='1' AND "
			+ Contacts.STARRED + "='1'";

	/**
	 * Iterated from the last entry down to the first on every delivery. A callback that
	 * unregisters itself during its own call then does not shift the entries that are still to be
	 * called.
	 */
	private final ArrayList<ContactListServiceCallback> mCallbacks = new ArrayList<ContactListServiceCallback>();
	CapabilityIntentReceiver mReceiver = null;
	/**
	 * Pending-change flag. It is set when an address-book change or refresh request arrives while
	 * a worker runs or polling is ongoing. THREAD_READY handling turns it into a rescan once every
	 * worker has finished, and PhoneBookUpdatedThread clears it as its first step.
	 */
	private boolean mPhoneBookUpdated = false;
	private boolean mObserverIsRegistered = false;
	private boolean mComparePopularityScores = false;
	private Logger logger = Logger.getLogger(getClass().getName());
	/**
	 * The default Handler constructor binds to the looper of the thread that constructs the
	 * service, and both handlers deliver on it.
	 */
	private CheckHandlerClass mCheckHandler = new CheckHandlerClass(this);
	private Handler mHandler = new ContactHandlerClass(this);
	private boolean mCapabilityApiConnected = false;
	RegistrationStateBroadcastReceiver mRegistrationReceiver = null;

	@SuppressLint("HandlerLeak")
	private static class CheckHandlerClass extends Handler {
		/**
		 * A weak reference lets a destroyed service be collected even while messages are still
		 * queued. After collection those messages are dropped.
		 */
		private final WeakReference<ContactListService> mService;

		CheckHandlerClass(ContactListService service) {
			mService = new WeakReference<ContactListService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Arrives MINIMUM_CHECK_PERIOD after the last observer callback, because each onChange
			// restarts the delay. contactListUpdated then starts a rescan, or defers it if a
			// worker is still alive.
			if (msg.what == CHECK_MESSAGE) {
				final ContactListService service = mService.get();
				if (null != service) {
					service.contactListUpdated();
				}
			}
		}
	};
	@SuppressLint("HandlerLeak")
	private static class ContactHandlerClass extends Handler {
		private final WeakReference<ContactListService> mService;

		ContactHandlerClass(ContactListService service) {
			mService = new WeakReference<ContactListService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			// An exception from one message is logged and swallowed, so the looper keeps
			// dispatching later messages.
			try {
				doHandleMessage(msg);
			} catch (final Exception e) {
				Log.w(DTAG, "handleMessage", e);
			}
		}

		private void doHandleMessage(Message msg) {
			final ContactListService service = mService.get();
			if (null == service) {
				return;
			}
			switch (msg.what) {
			// Sent by GetFavoriteContactsTask, first as growing partial lists and then as the full
			// list. Each delivery replaces the favorites, and callbacks receive a clone so they
			// cannot change the shared list.
			case FAVORITES_CONTACTLIST_UPDATE_WITH_LIST_PARAM:
				/*
				 * Favorite list updated
				 */
				ArrayList<ContactItem> itemArray = msg.getData()
						.getParcelableArrayList("contactlist");
				mCustomContacts.clear();
				mFavoriteItems.clear();
				mFavoriteItems.addAll(itemArray);
				final ArrayList<ContactItem> favoriteArray = (ArrayList<ContactItem>) mFavoriteItems
						.clone();
				for (int i = service.mCallbacks.size() - 1; i >= 0; --i) {
					service.mCallbacks.get(i).favoriteListUpdated(favoriteArray);
				}

				/*
				 * Start fetching the contact list if it is still empty.
				 */
				if (mContactItems.size() == 0) {
					service.firstFetch();
				}
				break;
			// Carries a partial or final list from GetDefaultContactsThread, or from firstFetch on
			// the variant path, and replaces the whole contact list with it. The finished flag
			// tells callbacks whether more lists follow.
			case DEFAULT_CONTACTLIST_UPDATE:
				Boolean finished = msg.getData().getBoolean("finished");
				itemArray = msg.getData().getParcelableArrayList("contactlist");
				mContactItems.clear();
				mContactItems.addAll(itemArray);
				ArrayList<ContactItem> itemArray2 = (ArrayList<ContactItem>) mContactItems
						.clone();
				for (int i = service.mCallbacks.size() - 1; i >= 0; --i) {
					service.mCallbacks.get(i).contactListUpdated(itemArray2,
							finished);
				}

				// After the final list, GetAllContactsThread refreshes capabilities, presence and
				// photo size for every item. fetchContactList only sets the pending flag if that
				// thread is already running.
				if (finished == true) {
					service.fetchContactList();
				}
				break;

			// The list is cloned under the lock because the rescan thread may be replacing or
			// sorting mContactItems at the same moment.
			case CONTACTLIST_UPDATE:
				synchronized (mContactItems) {
					itemArray2 = (ArrayList<ContactItem>) mContactItems.clone();
				}
				for (int i = service.mCallbacks.size() - 1; i >= 0; --i) {
					service.mCallbacks.get(i).contactListUpdated(itemArray2,
							true);
				}
				break;
			case FAVORITES_CONTACTLIST_UPDATE:
				final ArrayList<ContactItem> itemArray3 = (ArrayList<ContactItem>) mFavoriteItems
						.clone();
				for (int i = service.mCallbacks.size() - 1; i >= 0; --i) {
					service.mCallbacks.get(i).favoriteListUpdated(itemArray3);
				}

				/*
				 * Start fetching the contact list if it is still empty.
				 */
				if (mContactItems.size() == 0) {
					service.firstFetch();
				}
				break;
			// Posted by CapabilityIntentReceiver. Every contact item whose number matches is
			// updated and reported by its index. The scan as a whole ends at the first matching
			// item whose capabilities already equal the new ones, provided the presence flag is
			// not set. For example, if items 2 and 5 share the number and item 2 is already
			// current, item 5 is not visited.
			case CONTACT_CAPABILITIES_UPDATE:
				final String contact2 = msg.getData().getString("contact");
				final Capabilities caps2 = msg.getData().getParcelable("capabilities");
				if (contact2 != null && caps2 != null
						&& mContactItems != null) {
					synchronized (mContactItems) {
						int count = mContactItems.size();
						for (int i = 0; i < count; ++i) {
							ContactItem item = mContactItems.get(i);
							String number = item.getPhoneNumber();
							if ((number != null) && Utils.compareNumbers(number, contact2)) {
								if ((caps2 == null || !caps2.isPresenceStatusChanged())
										&& ObjectUtils.bothNullOrEqual(
												item.getCapabilities(), caps2)) {
									break;
								}
								if (caps2 != null) {
									// Presence is re-read from ContactsManager only when the
									// capabilities say it changed, and only for contacts the
									// manager marks as RCS.
									if (caps2.isPresenceStatusChanged()) {
										ContactInfo ci = ContactsManager
												.getInstance().getContactInfo(
														contact2);
										if (ci != null && ci.isRcsContact()) {
											item.setPresenceInfo(
													new PresenceInfo(ci
															.getPresenceInfo()),
													ci.getRegistrationState());
											item.setPresenceRelationship(ci
													.getRcsStatus());
										}
									}
									item.setCapabilities(caps2);
								}
								// Built-in and custom contacts keep the fixed RCS status they were
								// created with.
								if ((!item.isNeusoftContact())
										&& (!item.isCustomContact()))
									item.setRcsContactStatus(service
											.getRcsStatusInfo(contact2));
								// The index passed to contactUpdated refers to the current shared
								// list. It is valid only until a later message replaces that list.
								for (int y = service.mCallbacks.size() - 1; y >= 0; --y) {
									service.mCallbacks.get(y).contactUpdated(i, item);
								}
							}
						}
					}
				}
				// Favorites are matched the same way. Here every matching favorite gets its RCS
				// status from ContactsManager, with no exemption for built-in or custom entries.
				if (contact2 != null && caps2 != null
						&& mFavoriteItems != null) {
					final int count = mFavoriteItems.size();
					for (int i = 0; i < count; ++i) {
						final String number = mFavoriteItems.get(i)
								.getPhoneNumber();
						if ((number != null)
								&& Utils.compareNumbers(number, contact2)) {
							if ((caps2 == null || !caps2
									.isPresenceStatusChanged()) && ObjectUtils
									.bothNullOrEqual(mFavoriteItems.get(i)
											.getCapabilities(), caps2)) {
								break;
							}
							if (caps2 != null) {
								if (caps2.isPresenceStatusChanged()) {
									ContactInfo ci = ContactsManager
											.getInstance().getContactInfo(
													contact2);
									if (ci != null && ci.isRcsContact()) {
										mFavoriteItems.get(i)
												.setPresenceInfo(
														new PresenceInfo(ci
																.getPresenceInfo()),
														ci.getRegistrationState());
										mFavoriteItems
												.get(i)
												.setPresenceRelationship(
														ci.getRcsStatus());
									}
								}
								mFavoriteItems.get(i).setCapabilities(caps2);
							}
							mFavoriteItems.get(i).setRcsContactStatus(
									service.getRcsStatusInfo(contact2));
							for (int y = service.mCallbacks.size() - 1; y >= 0; --y) {
								service.mCallbacks.get(y).favoriteContactUpdated(
										mFavoriteItems.get(i));
							}
						}
					}
				}
				break;
			// The parcelled item serves only as a key. Callbacks receive the shared list's item
			// with the same contact id, which the worker has already updated in place before
			// posting. Only the first match is reported.
			case CONTACT_UPDATE:
				ContactItem contact = msg.getData().getParcelable("contact");
				if (contact != null && mContactItems != null) {
					synchronized (mContactItems) {
						final int count = mContactItems.size();
						for (int i = 0; i < count; ++i) {
							final String id = mContactItems.get(i).getContactId();
							if ((id != null) && id.equals(contact.getContactId())) {
								for (int y = service.mCallbacks.size() - 1; y >= 0; --y) {
									service.mCallbacks.get(y).contactUpdated(i, mContactItems.get(i));
								}
								break;
							}
						}
					}
				}
				break;
			// The index comes from updateFavoriteItem in the rescan thread. It is checked against
			// the current size because the favorites may have been replaced since the message was
			// sent.
			case FAVORITE_CONTACT_UPDATE:
				if (mFavoriteItems != null) {
					final int count = mFavoriteItems.size();
					final int index = msg.getData().getInt("index");
					if (0 <= index && index < count) {
						for (int y = service.mCallbacks.size() - 1; y >= 0; --y) {
							service.mCallbacks.get(y).favoriteContactUpdated(
									mFavoriteItems.get(index));
						}
					}
				}
				break;
			// Workers send this when they finish. If a change was flagged meanwhile and polling is
			// not ongoing, the handler re-posts itself every MINIMUM_CHECK_PERIOD until all
			// workers are done, then starts a rescan. During polling the flag stays set and
			// nothing is scheduled. With no pending change, a finished rescan's handle is cleared.
			case THREAD_READY:
				if (service.mPhoneBookUpdated) {
					if (service.isOptionsPollingOngoing() == true)
						service.mPhoneBookUpdated = true;
					else if (!service.isAllTasksFinished())
						service.mHandler.sendEmptyMessageDelayed(THREAD_READY, MINIMUM_CHECK_PERIOD);
					else
						service.contactListUpdated();
				} else if ((service.mPhonebookUpdatedTask != null)
						&& !service.mPhonebookUpdatedTask
						.isAlive()) /*
					 * mPhonebookUpdatedTask is
					 * still alive when
					 * sending the
					 * THREAD_READY
					 */
				{
					service.mPhonebookUpdatedTask = null;
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Records the capability API connection state, called back by CapabilityApi after connectApi
	 * in onCreate.
	 */
	protected ClientApiListener mCapabilityApiListener = new ClientApiListener() {
		public void handleApiDisabled() {
			mCapabilityApiConnected = false;
		}

		public void handleApiDisconnected() {
			mCapabilityApiConnected = false;
		}

		public void handleApiConnected() {
			mCapabilityApiConnected = true;
		}
	};

	/**
	 * Clients call getService on the returned LocalBinder, so binding gives a direct reference
	 * that works only for callers in the same process.
	 */
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Monitoring starts here rather than in onCreate, so binding alone does not register the
	 * observer. With START_STICKY the system may restart the service after killing it.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		startAddressBookMonitoring();
		return START_STICKY;
	}

	class CapabilityIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver runs on the main thread. Handing the work to mHandler keeps capability
			// updates in order with the other list messages.
			if (intent.getAction().equals("fi.dormeza.rcshub.capability.CONTACT_CAPABILITIES")) {
				Message msg = mHandler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putString("contact", intent.getStringExtra("contact"));
				bundle.putParcelable("capabilities",
						intent.getParcelableExtra("capabilities"));
				msg.setData(bundle);
				msg.what = CONTACT_CAPABILITIES_UPDATE;
				mHandler.sendMessage(msg);
			}
		}
	}

	public class RegistrationStateBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A registered status triggers the first fetch only while the contact list is still
			// empty. The fetch is posted so that it runs after the messages already queued.
			if (intent.getAction().equalsIgnoreCase("fi.dormeza.rcshub.IMS_STATUS")) {
				boolean status = intent.getBooleanExtra("status", false);
				if (status == true) {
					if (mContactItems.size() == 0) {
						mHandler.post(new Runnable() {
							public void run() {
								firstFetch();
							}
						});
					}
				}
			} else if (intent.getAction().equalsIgnoreCase("fi.dormeza.rcshub.capability.OPTIONS_POLLING_STATUS")) {
				Log.d(DTAG, "BroadcastReceiver OPTIONS_POLLING_STATUS");
				// The observer is unregistered while capability polling runs and registered again
				// once polling stops.
				final boolean status = intent.getBooleanExtra("ongoing", false);
				if (status == false) {
					startAddressBookMonitoring();
				} else {
					stopAddressBookMonitoring();
				}
			}
		}

	};

	/**
	 * Posted with a delay from handleCsCallStateChange and cancelled in onDestroy and when a new
	 * call starts.
	 */
	private Runnable mStartContactMonitorRunnable = new Runnable() {
		public void run() {
			Log.d(DTAG, "mStartContactMonitorRunnable run");
			startAddressBookMonitoring();
		}
	};

	@Override
	public void onDestroy() {
		// Receivers, the observer and a pending monitor restart are removed before the workers are
		// interrupted. Each worker checks interrupted() in its row loop, so it stops at the next
		// row rather than at once.
		super.onDestroy();
		if (mReceiver != null)
			unregisterReceiver(mReceiver);

		if (mRegistrationReceiver != null) {
			unregisterReceiver(mRegistrationReceiver);
		}

		mHandler.removeCallbacks(mStartContactMonitorRunnable);
		stopAddressBookMonitoring();
		if (mGetContactsTask != null)
			mGetContactsTask.interrupt();
		if (mGetDefaultContactsTask != null)
			mGetDefaultContactsTask.interrupt();
		if (mGetFavoriteContactsTask != null)
			mGetFavoriteContactsTask.interrupt();
		if (mPhonebookUpdatedTask != null)
			mPhonebookUpdatedTask.interrupt();
		// The listener is removed before disconnecting.
		mCapabilityApi.removeApiEventListener(mCapabilityApiListener);
		mCapabilityApi.disconnectApi();
		IpCallCallStateListener.removeCallStateListener(this);
	}

	@Override
	public void onCreate() {
		Log.d(DTAG, "onCreate");
		// ContactsManager must exist before any worker, getRawContactId or
		// findRcsCapableNumberAndUpdateCaps calls ContactsManager.getInstance().
		ContactsManager.createInstance(this);
		PhoneUtils.initialize(getApplicationContext());
		mReceiver = new CapabilityIntentReceiver();
		registerReceiver(mReceiver, new IntentFilter("fi.dormeza.rcshub.capability.CONTACT_CAPABILITIES"));
		// One receiver instance is registered for two actions, and onReceive tells them apart by
		// action string.
		mRegistrationReceiver = new RegistrationStateBroadcastReceiver();
		registerReceiver(mRegistrationReceiver, new IntentFilter("fi.dormeza.rcshub.IMS_STATUS"));
		registerReceiver(mRegistrationReceiver, new IntentFilter("fi.dormeza.rcshub.capability.OPTIONS_POLLING_STATUS"));
		mCapabilityApi = new CapabilityApi(ContactListService.this);
		mCapabilityApi.addApiEventListener(mCapabilityApiListener);
		mCapabilityApi.connectApi();
		IpCallCallStateListener.addCallStateListener(this);
	}

	/**
	 * Returns true only when a custom-contacts URL is configured and the download task has
	 * started. The refreshed lists arrive later through the handler, not through this return
	 * value.
	 */
	public boolean updateCustomContacts() {
		boolean status = false;
		if (RcsSettings.getInstance().getCustomContactsURL() != null 
				&& RcsSettings.getInstance().getCustomContactsURL().length() > 0) {
			UpdateCustomContactsTask updateTask = new UpdateCustomContactsTask();
			// From API 11 onward, executeOnExecutor with the thread pool lets the task run
			// alongside other AsyncTasks instead of waiting on the serial executor.
			if (Build.VERSION.SDK_INT >= 11) {
				updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				updateTask.execute();
			}
			status = true;
		}
		return status;
	}

	class UpdateCustomContactsTask extends AsyncTask<Void, Void, Void> {
		protected void onPreExecute() {
		}

		/**
		 * Downloads contacts.json into app storage and re-parses it. With forceupdate set to true,
		 * setCustomContactList downloads missing photos synchronously, so the photos exist before
		 * onPostExecute runs.
		 */
		protected Void doInBackground(Void... unused) {
			try {
				if (RcsSettings.getInstance().getCustomContactsURL() != null 
						&& RcsSettings.getInstance().getCustomContactsURL().length() > 0) {
					Utils.downloadFileFromURLAndSaveSync(getApplicationContext(), 
							RcsSettings.getInstance().getCustomContactsURL(), "contacts.json");
					setCustomContactList(true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return (null);
		}

		/**
		 * Runs on the main thread after the download. It replaces the shared contact list with
		 * copies of the custom contacts, then has the handler push both lists. Both message codes
		 * read the shared static lists, not the bundles.
		 */
		protected void onPostExecute(Void unused) {
			ArrayList<ContactItem> tempContacts = new ArrayList<ContactItem>();
			fillArray(mCustomContacts, mContactItems);
			Message msg = mHandler.obtainMessage();
			Bundle data = new Bundle();
			data.putParcelableArrayList("contactlist", tempContacts);
			msg.setData(data);
			msg.what = CONTACTLIST_UPDATE;
			mHandler.sendMessage(msg);
			ArrayList<ContactItem> tempFav = new ArrayList<ContactItem>();
			fillArray(mFavoriteItems, tempFav);
			Message msg2 = mHandler.obtainMessage();
			Bundle data2 = new Bundle();
			data.putParcelableArrayList("contactlist", tempFav);
			msg2.setData(data2);
			msg2.what = FAVORITES_CONTACTLIST_UPDATE;
			mHandler.sendMessage(msg2);
		}
	}

	/**
	 * The destination is cleared first, and each item is copied through the ContactItem copy
	 * constructor, so the two lists never share item objects.
	 */
	private static void fillArray(ArrayList<ContactItem> original, ArrayList<ContactItem> destination) {
		destination.clear();
		for (int i = 0; i < original.size(); i++) {
			destination.add(new ContactItem(original.get(i)));
		}
	}

	/**
	 * Register Service Callback for Activity.
	 *
	 * @param callback
	 */
	public void registerCallback(ContactListServiceCallback callback) {
		// Null and already registered callbacks are ignored, so each callback is called once per
		// event.
		if (callback != null && !mCallbacks.contains(callback)) {
			mCallbacks.add(callback);
		}
	}

	/**
	 * Unregister Service Callback for Activity.
	 *
	 * @param callback
	 */
	public void unregisterCallback(ContactListServiceCallback callback) {
		// Removing a callback that was never registered has no effect.
		mCallbacks.remove(callback);
	}

	/**
	 * Returns contact list clone.
	 *
	 * @param callback
	 * @return True if the list is fetched and delivered later, false otherwise
	 */
	public boolean getContactList(ContactListServiceCallback callback) {
		// On the variant path the custom list is parsed synchronously on the caller's thread when
		// the contact list is empty. Otherwise an empty list starts firstFetch and returns true,
		// and the passed callback is not kept, so it sees the result only if it is also
		// registered.
		if (RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("airbus")) {
			if (mContactItems.size() == 0) {
				setCustomContactList(false);
			}
			ArrayList<ContactItem> array = (ArrayList<ContactItem>) mContactItems.clone();
			callback.contactListUpdated(array, true);
		} else {
			if (mContactItems.size() > 0) {
				ArrayList<ContactItem> array = (ArrayList<ContactItem>) mContactItems.clone();
				callback.contactListUpdated(array, true);
			} else {
				firstFetch();
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns group and contact list clone.
	 *
	 * @param callback
	 * @return Always false
	 */
	public boolean getAlsoGroupContacts(ContactListServiceCallback callback) {
		// Only the variant path delivers anything. The favorites, which come from the group
		// entries, come first, followed by copies of the contacts. Any other variant returns false
		// without calling back.
		if (RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("airbus")) {
			if (mFavoriteItems.size() == 0) {
				setCustomContactList(false);
			}
			ArrayList<ContactItem> array = (ArrayList<ContactItem>) mFavoriteItems.clone();

			if (mContactItems.size() == 0) {
				setCustomContactList(false);
			}

			for (ContactItem item : mContactItems) {
				array.add(new ContactItem(item));
			}

			callback.contactListUpdated(array, true);
		}
		return false;
	}

	/**
	 * Returns contact list clone.
	 *
	 * @param callback
	 * @return True if the list is delivered later, false otherwise
	 */
	public boolean getContactListWhenReady(ContactListServiceCallback callback) {
		// Same variant handling as getContactList. In the other branch, a list that is still being
		// fetched or refreshed is not delivered to the passed callback.
		if (RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("airbus")) {
			if (mContactItems.size() == 0) {
				setCustomContactList(false);
			}
			ArrayList<ContactItem> array = (ArrayList<ContactItem>) mContactItems.clone();
			callback.contactListUpdated(array, true);
		} else {
			if (mContactItems.size() > 0) {
				// Returns true without calling back while either fetch thread runs. The list then
				// arrives only through registered callbacks.
				if ((mGetContactsTask != null && mGetContactsTask.isAlive()) || !isDefaultFetchDone()) {
					return true;
				} else {
					ArrayList<ContactItem> array = (ArrayList<ContactItem>) mContactItems.clone();
					callback.contactListUpdated(array, true);
				}
			} else {
				firstFetch();
				return true;
			}
		}
		return false;
	}

	/**
	 * False while the default fetch or the capability refresh thread is still alive, so callers
	 * can wait for the final list.
	 */
	public boolean isContactListFetchFinished() {
		if (RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("airbus")) {
			return true;
		} else if ((mGetContactsTask != null && mGetContactsTask.isAlive()) || !isDefaultFetchDone()) {
			return false;
		}
		return true;
	}

	/**
	 * Returns Favorite contact list clone.
	 *
	 * @param callback
	 */
	public void getFavoriteContactList(ContactListServiceCallback callback) {
		// Cached favorites are delivered at once. With none cached, a favorites thread starts
		// unless one is already alive, and its results reach only the registered callbacks through
		// FAVORITES_CONTACTLIST_UPDATE_WITH_LIST_PARAM.
		if (RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("airbus")) {
			if (mFavoriteItems.size() == 0) {
				setCustomContactList(false);
			}
			final ArrayList<ContactItem> array = (ArrayList<ContactItem>) mFavoriteItems.clone();
			callback.favoriteListUpdated(array);
		}
		else if (mFavoriteItems.size() > 0) {
			final ArrayList<ContactItem> array = (ArrayList<ContactItem>) mFavoriteItems.clone();
			callback.favoriteListUpdated(array);

		} else if (mGetFavoriteContactsTask == null
				|| (mGetFavoriteContactsTask != null && !mGetFavoriteContactsTask
				.isAlive())) {
			mGetFavoriteContactsTask = new GetFavoriteContactsTask();
			mGetFavoriteContactsTask.start();
		}
	}

	/**
	 * Public trigger for a rescan. It starts one at once or sets the pending flag, exactly like an
	 * observer-driven check.
	 */
	public void updateContactList() {
		contactListUpdated();
	}

	/**
	 * Walks the shared list, recomputes each item's RCS data and photo size on a copy, and writes
	 * the copy back only when it differs. Each change is reported with CONTACT_UPDATE, and the run
	 * always ends with THREAD_READY, even after an exception.
	 */
	private class GetAllContactsThread extends Thread {

		@Override
		public void run() {
			try {
				ContactsManager manager = ContactsManager.getInstance();
				for (int i = 0; i < mContactItems.size() && !interrupted(); i++) {

					ContactItem curitem = mContactItems.get(i);
					ContactItem newitem = new ContactItem(mContactItems.get(i));

					// Built-in and custom contacts are skipped because their capabilities are
					// fixed when they are created.
					if ((manager != null) && !curitem.isNeusoftContact() && !curitem.isCustomContact())
						findRcsCapableNumberAndUpdateCaps(
								newitem.getPhoneNumlist(), newitem);

					if (newitem.getUri() != null) {
						InputStream input = Contacts
								.openContactPhotoInputStream(
										getApplicationContext()
												.getContentResolver(),
										newitem.getUri());
						if (input != null) {
							try {
								// InputStream.available() serves as the photo size. The rescan
								// compares the same measure to detect photo changes.
								newitem.setIconSize(input.available());
								input.close();
							} catch (Exception e) {
							}
						}
					}

					ChatUtils.setContactItem(newitem);
					if (!ObjectUtils.bothNullOrEqual(newitem, curitem)) {
						mContactItems.get(i).update(newitem);
						Log.d("GetAllContactsTask", "Contact updated: "
								+ newitem.getPhoneNumber());
						Message msg = mHandler.obtainMessage();
						Bundle bundle = new Bundle();
						bundle.putParcelable("contact", newitem);
						msg.setData(bundle);
						msg.what = CONTACT_UPDATE;
						mHandler.sendMessage(msg);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Message msg = mHandler.obtainMessage();
			msg.what = THREAD_READY; // check thread status and start new thread
										// if needed.
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * On the variant path the custom contacts are sent as a final default list, and the handler
	 * then starts fetchContactList for it. Otherwise the default fetch starts only if none has
	 * ever started in this instance and no capability refresh is alive.
	 */
	private void firstFetch() {
		if (RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("airbus")) {
			/* Send custom contact list */
			if (mCustomContacts.size() == 0) {
				setCustomContactList(false);
			}
			ArrayList<ContactItem> tempContactItems = new ArrayList<ContactItem>();
			setCustomContactList(false);
			if (mCustomContacts.size() > 0)
				tempContactItems.addAll((ArrayList<ContactItem>) mCustomContacts.clone());

			Message msg = mHandler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("contactlist", tempContactItems);
			bundle.putBoolean("finished", true);
			msg.setData(bundle);
			msg.what = DEFAULT_CONTACTLIST_UPDATE;
			mHandler.sendMessage(msg);
		} else if ((mGetContactsTask == null || !mGetContactsTask.isAlive()) && mGetDefaultContactsTask == null) {
			/* Send contact List with Default parameters */
			mGetDefaultContactsTask = new GetDefaultContactsThread();
			mGetDefaultContactsTask.start();
		}
	}

	/**
	 * Only one capability refresh runs at a time. A second request becomes a pending rescan
	 * instead.
	 */
	private void fetchContactList() {
		if ((mGetContactsTask != null && mGetContactsTask.isAlive()) == true) {
			mPhoneBookUpdated = true;
		} else {
			mGetContactsTask = new GetAllContactsThread();
			mGetContactsTask.start();
		}
	}

	/**
	 * A rescan starts only when nothing else is running, including before the first fetch has
	 * finished. Otherwise the flag is set and the next THREAD_READY picks it up.
	 */
	private void contactListUpdated() {
		if (isAllTasksFinished()) {
			mPhonebookUpdatedTask = new PhoneBookUpdatedThread();
			mPhonebookUpdatedTask.start();
		} else {
			mPhoneBookUpdated = true;
		}
	}

	/**
	 * False until the default fetch has finished or a list from an earlier instance exists, so
	 * changes before the first fetch only set the pending flag.
	 */
	public boolean isAllTasksFinished() {
		return (((mPhonebookUpdatedTask == null) || (!mPhonebookUpdatedTask
				.isAlive()))
				&& ((mGetContactsTask == null) || (!mGetContactsTask.isAlive())) && isDefaultFetchDone());
	}

	/**
	 * A list left in the static fields by an earlier instance counts as fetched.
	 */
	private boolean isDefaultFetchDone() {
		return (mGetDefaultContactsTask == null) ? (mContactItems.size() > 0)
				: !mGetDefaultContactsTask.isAlive();
	}
	
	/**
	 * A failure querying the capability API counts as no polling, so rescans still go ahead.
	 */
	public boolean isOptionsPollingOngoing() {
		boolean isPollingOngoing = false;
		try {
			isPollingOngoing = mCapabilityApi.isCapabilityPollingOngoing();
		} catch (Exception e) {
			e.printStackTrace();
			isPollingOngoing = false;
		}
		return isPollingOngoing;
	}

	/**
	 * First full read of the phone book. Rows are sorted by display name, and a copy of the list
	 * so far is posted after every tenth kept contact. Number-less and SIM-only rows go to
	 * mSimContactItems. Built-in and custom contacts are then merged, the list is re-sorted with
	 * the locale collator, and a final list marked finished is posted.
	 */
	private class GetDefaultContactsThread extends Thread {

		@Override
		public void run() {
			ContactItem coupiesContact = null;
			ArrayList<ContactItem> tempContactItems = new ArrayList<ContactItem>();
			Cursor contacts = getContentResolver().query(Contacts.CONTENT_URI,
					PROJECTION, SELECTION, null, Contacts.DISPLAY_NAME);
			// A single empty Capabilities object is set on every item as a placeholder.
			// findRcsCapableNumberAndUpdateCaps replaces it when ContactsManager is available and
			// the item has a number.
			Capabilities caps = new Capabilities();

			if (contacts != null) {
				List<String> contactids = new ArrayList<String>();
				int contactKeyColumn = contacts
						.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY);
				int contactColumn = contacts
						.getColumnIndexOrThrow(ContactsContract.Contacts._ID);
				int nameColumn = contacts.getColumnIndexOrThrow(Contacts.DISPLAY_NAME);
				int favoriteColumn = contacts.getColumnIndexOrThrow(ContactsContract.Contacts.STARRED);
				while (!interrupted() && contacts.moveToNext()) {
					ContactItem contactItem = new ContactItem();

					String name = contacts.getString(nameColumn);
					contactItem.setName(name);

					String contactKey = contacts.getString(contactKeyColumn);
					String contactid = contacts.getString(contactColumn);
					long personid = contacts.getLong(contactColumn);
					boolean isSimContact = false;
					if (contactKey != null) {
						Uri uri = Contacts.getLookupUri(personid, contactKey);
						contactItem.setLookupUri(uri);
						contactItem.setCapabilities(caps);
						ArrayList<ContactPhoneNumbers> phonelist = getPhoneNumberByLookupKey(contactKey);
						if (phonelist.size() > 0) {
							contactItem.setPhoneNumList(phonelist);
							findRcsCapableNumberAndUpdateCaps(phonelist,
									contactItem);
							// An empty raw id means no non-SIM raw contact has a data row matching
							// this number and name, so the contact is treated as SIM-only.
							String rawid = getRawContactId(contactid,
									contactItem.getPhoneNumber(), name);
							if (StringUtils.isEmpty(rawid))
							{
								Log.d(DTAG, "Contact not in phone content");
								isSimContact = true;
							}
							else
							{
								contactItem.setContactId(rawid);
							}

						}
					}
					// Rows without a number never reach the visible list, but they are kept so
					// that the row counts in the rescan still add up.
					if (StringUtils.isEmpty(contactItem.getPhoneNumber())) {
						Log.d(DTAG, "GetDefaultContactsThread - CONTACT Without Number, skip");
						mSimContactItems.add(contactItem);
						continue;
					}
					final Uri uri = ContentUris.withAppendedId(
							Contacts.CONTENT_URI, personid);
					contactItem.setUri(uri);
					String favoriteStatus = contacts
							.getString(favoriteColumn);
					// STARRED is read as text and parsed, so "0" means not starred and any other
					// integer means starred.
					boolean favorite = (Integer.parseInt(favoriteStatus) != 0);
					contactItem.setFavoriteStatus(favorite);
					if (isSimContact) {
						mSimContactItems.add(contactItem);
					} else {
						// The contact flagged by isCoupiesContact is held aside and later inserted
						// at index 0 by sortAndAddCoupiesContact.
						if (contactItem.isCoupiesContact()) {
							coupiesContact = contactItem;
						} else {
							tempContactItems.add(contactItem);
							ChatUtils.setContactItem(contactItem);
							// Partial lists go out when the kept count reaches 10, 20, 30 and so
							// on, but never on the last row, because the final message follows.
							// Each partial list is a new copy, so later additions do not change a
							// message already sent.
							if (!contacts.isLast()) {
								if (tempContactItems.size() > 9
										&& tempContactItems.size() % 10 == 0) {
									Message msg = mHandler.obtainMessage();
									Bundle data = new Bundle();
									data.putParcelableArrayList("contactlist",
											new ArrayList<ContactItem>(tempContactItems));
									data.putBoolean("finished", false);
									msg.setData(data);
									msg.what = DEFAULT_CONTACTLIST_UPDATE;
									mHandler.sendMessage(msg);
								}
							}
						}
					}
				}
				contacts.close();
			}

			if ("OPENRCS".equals("OPENRCS")) {
				// Built-in contacts from settings are added before sorting, so they appear in name
				// order among the phone-book contacts.
				setNeusoftContactList();
				if (mNeusoftContacts.size() > 0)
					tempContactItems.addAll((ArrayList<ContactItem>) mNeusoftContacts
							.clone());
				Collections.sort(tempContactItems, new CustomComparator());
			}
			sortAndAddCoupiesContact(tempContactItems, coupiesContact);
			setCustomContactList(false);
			if (mCustomContacts.size() > 0) {
				tempContactItems.addAll((ArrayList<ContactItem>) mCustomContacts
						.clone());
				Collections.sort(tempContactItems, new CustomComparator());
			}
			// An interrupted run posts no final list, so no capability refresh is started from it.
			if (!interrupted()) {
				Message msg = mHandler.obtainMessage();
				Bundle data = new Bundle();
				data.putParcelableArrayList("contactlist", tempContactItems);
				data.putBoolean("finished", true);
				msg.setData(data);
				msg.what = DEFAULT_CONTACTLIST_UPDATE;
				mHandler.sendMessage(msg);
			}
		}

		/**
		 * Reads every phone row of the contact with this lookup key and converts each number to
		 * international form. Numbers that come out empty are dropped, so the result can be empty
		 * but is never null.
		 */
		private ArrayList<ContactPhoneNumbers> getPhoneNumberByLookupKey(
				String lookupKey) {
			String[] PHONENUM_PROJECTION = { Phone.NUMBER, Phone.TYPE,
					Phone.IS_PRIMARY };
			ArrayList<ContactPhoneNumbers> phoneNumberList = null;
			Cursor phonenums = getContentResolver().query(Phone.CONTENT_URI,
					PHONENUM_PROJECTION, Contacts.LOOKUP_KEY + "=?",
					new String[] { String.valueOf(lookupKey) }, null);

			phoneNumberList = new ArrayList<ContactPhoneNumbers>();
			if (phonenums != null) {
				while (phonenums.moveToNext()) {
					String phoneNumber = phonenums.getString(phonenums
							.getColumnIndex(Phone.NUMBER));

					phoneNumber = PhoneUtils
							.formatNumberToInternational(phoneNumber);

					if (!StringUtils.isEmpty(phoneNumber)) {
						int type = phonenums.getInt(phonenums
								.getColumnIndex(Phone.TYPE));
						int primary = phonenums.getInt(phonenums
								.getColumnIndex(Phone.IS_PRIMARY));
						String strtype = resolvePhoneNumberType(type);

						ContactPhoneNumbers contactitem = new ContactPhoneNumbers();
						contactitem.setPhoneNumber(phoneNumber);
						contactitem.setPhoneNumberType(strtype);
						contactitem.setPrimaryStatus(primary != 0);
						phoneNumberList.add(contactitem);
					}
				}
				phonenums.close();
			}
			return phoneNumberList;
		}
	}

	/**
	 * Counts the settings numbers that are not empty, from 0 to 3. The rescan compares this count
	 * with mNeusoftContacts to notice that a number has been cleared.
	 */
	private int getNeusoftContactCount() {
		int count = 0;
		if (!RcsSettings.getInstance().getNeusoftContactSales().isEmpty())
			count++;
		if (!RcsSettings.getInstance().getNeusoftContactHelpDesk().isEmpty())
			count++;
		if (!RcsSettings.getInstance().getNeusoftContactEchoService().isEmpty())
			count++;
		return count;
	}

	/**
	 * Sorts by locale-collated name first, so the held-aside contact ends up first only if nothing
	 * re-sorts the list afterwards.
	 */
	private void sortAndAddCoupiesContact(
			ArrayList<ContactItem> contactItems, ContactItem coupiesContact) {
		Collections.sort(contactItems, new CustomComparator());
		if (coupiesContact != null) {
			contactItems.add(0, coupiesContact);
		}
	}

	/**
	 * Maps a provider phone type to a localized label. Unknown and custom types get the same label
	 * as TYPE_OTHER.
	 */
	private String resolvePhoneNumberType(int type) {
		String strtype = null;
		switch (type) {
		case Phone.TYPE_HOME:
			strtype = getApplicationContext().getString(
					R.string.phoneTypeHome);
			break;
		case Phone.TYPE_MOBILE:
			strtype = getApplicationContext().getString(
					R.string.phoneTypeMobile);
			break;
		case Phone.TYPE_WORK:
			strtype = getApplicationContext().getString(
					R.string.phoneTypeWork);
			break;
		case Phone.TYPE_FAX_WORK:
			strtype = getApplicationContext().getString(
					R.string.phoneTypeFaxWork);
			break;
		case Phone.TYPE_FAX_HOME:
			strtype = getApplicationContext().getString(
					R.string.phoneTypeFaxHome);
			break;
		case Phone.TYPE_PAGER:
			strtype = getApplicationContext().getString(
					R.string.phoneTypePager);
			break;
		case Phone.TYPE_OTHER:
			strtype = getApplicationContext().getString(
					R.string.phoneTypeOther);
			break;
		case Phone.TYPE_CALLBACK:
			strtype = getApplicationContext().getString(
					R.string.phoneTypeCallback);
			break;
		case Phone.TYPE_CAR:
			strtype = getApplicationContext().getString(
					R.string.phoneTypeCar);
			break;
		case Phone.TYPE_COMPANY_MAIN:
			strtype = getApplicationContext().getString(
					R.string.phoneTypeCompanyMain);
			break;
		case Phone.TYPE_ISDN:
			strtype = getApplicationContext().getString(
					R.string.phoneTypeIsdn);
			break;
		case Phone.TYPE_MAIN:
			strtype = getApplicationContext().getString(
					R.string.phoneTypeMain);
			break;
		case Phone.TYPE_OTHER_FAX:
			strtype = getApplicationContext().getString(
					R.string.phoneTypeOtherFax);
			break;
		case Phone.TYPE_RADIO:
			strtype = getApplicationContext().getString(
					R.string.phoneTypeRadio);
			break;
		case Phone.TYPE_TELEX:
			strtype = getApplicationContext().getString(
					R.string.phoneTypeTelex);
			break;
		case Phone.TYPE_TTY_TDD:
			strtype = getApplicationContext().getString(
					R.string.phoneTypeTtyTdd);
			break;
		case Phone.TYPE_WORK_MOBILE:
			strtype = getApplicationContext().getString(
					R.string.phoneTypeWorkMobile);
			break;
		case Phone.TYPE_WORK_PAGER:
			strtype = getApplicationContext().getString(
					R.string.phoneTypeWorkPager);
			break;
		case Phone.TYPE_ASSISTANT:
			strtype = getApplicationContext().getString(
					R.string.phoneTypeAssistant);
			break;
		case Phone.TYPE_MMS:
			strtype = getApplicationContext().getString(
					R.string.phoneTypeMms);
			break;
		default:
			strtype = getApplicationContext().getString(
					R.string.phoneTypeOther);
		}
		return strtype;
	}

	/**
	 * Re-reads the phone book after a change and reconciles it with the shared list. The path
	 * depends on how the row count compares with the known count: fewer rows go to
	 * handleItemRemoved, more to handleItemAdded, and an equal count to a full rebuild that keeps
	 * unchanged items and sends in-place updates for changed ones.
	 */
	private class PhoneBookUpdatedThread extends Thread {
		public void run() {
			ContactItem coupiesContact = null;
			// The flag is cleared first, so a change that arrives during this run sets it again
			// and a later THREAD_READY starts another rescan.
			mPhoneBookUpdated = false;
			int newCount = getNeusoftContactCount();
			int earlierCount = mNeusoftContacts.size();
			// A cleared settings number only needs the built-in and custom entries rebuilt. The
			// phone book is not queried at all.
			if (newCount < earlierCount) {
				Log.d(DTAG, "PhoneBookUpdatedThread - neusoft contact removed");
				sendContactListUpdated();
				mHandler.sendEmptyMessage(THREAD_READY);
			} else {
				ArrayList<ContactItem> tempContactItems = new ArrayList<ContactItem>();
				Cursor contacts = getContentResolver().query(
						Contacts.CONTENT_URI, PROJECTION, SELECTION, null,
						Contacts.DISPLAY_NAME);
				if (contacts != null) {
					boolean rebuildfavorite = false;
					newCount = contacts.getCount();
					// The known count covers the phone-book rows behind the list. For example, 50
					// list items including 2 built-in and 1 custom, plus 4 SIM items, give 50 + 4
					// - 2 - 1 = 51, so a cursor with 50 rows takes the removal path.
					earlierCount = mContactItems.size() + mSimContactItems.size() - mNeusoftContacts.size() - mCustomContacts.size();

					if (newCount < earlierCount) {
						try {
							// The cursor is closed in finally because both handlers may throw
							// partway through.
							handleItemRemoved(contacts, newCount, earlierCount);
						} catch (Exception ex) {
							Log.e(DTAG, "handleItemRemoved", ex);
						} finally {
							contacts.close();
						}
						// The added and removed paths send THREAD_READY before returning, so a
						// pending mPhoneBookUpdated is picked up.
						mHandler.sendEmptyMessage(THREAD_READY);
						return;
					} else if (newCount > earlierCount) {
						try {
							handleItemAdded(contacts, newCount, earlierCount);
						} catch (Exception ex) {
							Log.e(DTAG, "handleItemAdded", ex);
						} finally {

							contacts.close();
						}
						mHandler.sendEmptyMessage(THREAD_READY);
						return;
					} else {
						/*
						 * Iterate and find differencies
						 */

						int i = 0;
						int contactKeyColumn = 0;
						int contactColumn = 0;
						int nameColumn = 0;
						int favoriteColumn = 0;

						ContactsManager manager = ContactsManager.getInstance();
						/*
						 * Builds up new list
						 */

						contactKeyColumn = contacts
								.getColumnIndexOrThrow(Contacts.LOOKUP_KEY);
						contactColumn = contacts
								.getColumnIndexOrThrow(ContactsContract.Contacts._ID);
						nameColumn = contacts
								.getColumnIndexOrThrow(Contacts.DISPLAY_NAME);
						favoriteColumn = contacts
								.getColumnIndexOrThrow(ContactsContract.Contacts.STARRED);
						i = 0;

						while (!interrupted() && contacts.moveToNext()) {
							String contactKey = contacts
									.getString(contactKeyColumn);
							String contactid = contacts
									.getString(contactColumn);
							long personid = contacts.getLong(contactColumn);
							String name = contacts.getString(nameColumn);

							boolean updated = false;
							// Falls back to a query by contact id when the lookup key yields no
							// numbers.
							ArrayList<ContactPhoneNumbers> phonelist = getPhoneNumberByLookupKey(contactKey);
							if (phonelist.size() == 0)
								phonelist = getPhoneNumberByContactId(contactid);
							ContactItem contactItem = new ContactItem();
							contactItem.setPhoneNumList(phonelist);
							findRcsCapableNumberAndUpdateCaps(phonelist,
									contactItem);
							String rawid = getRawContactId(contactid, contactItem.getPhoneNumber(), name);

							/* Sanity check */
							if (phonelist.size() == 0 || StringUtils.isEmpty(rawid)) {
								Log.d(DTAG, "PhoneBookUpdatedTask - skip number");
								continue;
							}

							Capabilities caps = manager
									.getContactCapabilities(contactItem
											.getPhoneNumber());

							ContactInfo myContact = manager
									.getContactInfo(contactItem.getPhoneNumber());

							String starredStatus = contacts
									.getString(favoriteColumn);
							boolean starred = false;
							if (Integer.parseInt(starredStatus) != 0)
								starred = true;

							ContactItem comparecontactitem = null;
							final Uri uri = ContentUris.withAppendedId(
									Contacts.CONTENT_URI, personid);
							// Existing items are matched by raw contact id, and -1 means the row
							// is new.
							i = getItemByRawContactId(rawid);
							if (i != -1 && i >= 0 && i < mContactItems.size()) {
								comparecontactitem = mContactItems.get(i);
							}

							/* Compares the photo stream size with the earlier one */
							InputStream input = null;
							boolean photocomparison = true;
							if (comparecontactitem != null && uri != null) {
								input = Contacts
										.openContactPhotoInputStream(
												getApplicationContext()
														.getContentResolver(),
												uri);
								int temp = 0;

								if (input != null) {
									try {
										temp = input.available();
										if (comparecontactitem.getIconSize() != temp)
											photocomparison = false;
									} catch (IOException e) {
										e.printStackTrace();
									}
								} else if (comparecontactitem.getIconSize() != temp) {
									photocomparison = false;
								}
							}
							// Number lists are compared element by element in order, so a
							// reordering alone counts as a change.
							int size = contactItem.getPhoneNumlist().size();
							boolean comparelistsizes = true;

							if (comparecontactitem == null
									|| comparecontactitem.getPhoneNumlist()
											.size() != size) {
								comparelistsizes = false;
							} else {

								for (int x = 0; x < size; x++) {
									if (!contactItem
											.getPhoneNumlist()
											.get(x)
											.equals(comparecontactitem
													.getPhoneNumlist().get(x))) {
										comparelistsizes = false;
										break;
									}
								}
							}
							ContactItem contact = null;

							/*
							 * Preview state of contact compare with
							 * the latest state of contact. If there is
							 * differencies add to list.
							 */
							if (comparecontactitem == null
									|| !photocomparison
									|| !ObjectUtils.bothNullOrEqual(
											comparecontactitem.getCapabilities(),
											caps)
									|| !ObjectUtils.bothNullOrEqual(
											comparecontactitem.getUri(), uri)
									|| comparecontactitem.isFavorite() != starred
									|| (!comparelistsizes)
									|| (!comparecontactitem.getPbName().equals(
											name))
									|| (RcsSettings.getInstance()
											.isSocialPresenceSupported() && (myContact == null || !ObjectUtils
											.bothNullOrEqual(
													comparecontactitem
															.getPresenceInfo(),
													myContact
															.getPresenceInfo())))) {
								updated = true;
								contact = new ContactItem();
								// A changed existing contact keeps its contact id. A new row gets
								// an item with no contact id.
								if (comparecontactitem != null) {
									if (comparecontactitem.isFavorite() != starred)
										rebuildfavorite = true;
									contact.setContactId(comparecontactitem
											.getContactId());
								}
							} else {
								/*
								 * No differencies in preview state and
								 * latest state of contact.
								 */
								contact = comparecontactitem;
							}

							// Every field is rebuilt from the current row, and
							// findRcsCapableNumberAndUpdateCaps runs again on the new item.
							if (updated) {
								contact.setName(name);
								contact.setPhoneNumList(phonelist);
								contact.setUri(uri);
								contact.setCapabilities(caps);
								Uri contactlookupuri = Contacts.getLookupUri(personid, contactKey);
								if (contactlookupuri != null)
									contact.setLookupUri(contactlookupuri);
								findRcsCapableNumberAndUpdateCaps(phonelist, contact);
								if (uri != null) {
									// The stream already opened for the comparison is reused for
									// the new size. It is closed further down on every path.
									if (input == null) {
										input = Contacts.openContactPhotoInputStream(
												getApplicationContext().getContentResolver(),
												uri);
									}
									if (input != null) {
										try {
											contact.setIconSize(input.available());
										} catch (IOException e) {
											e.printStackTrace();
										}
									} else {
										contact.setIconSize(0);
									}
								}
								contact.setFavoriteStatus(starred);
							}
							if (contact.isCoupiesContact()) {
								coupiesContact = contact;
							} else {
								tempContactItems.add(contact);
							}
							ChatUtils.setContactItem(contact);

							if (input != null) {
								try {
									input.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							/*
							 * Preview state of contact compare with
							 * the latest state of contact. If there is
							 * differencies
							 *
							 * Send notifications.
							 */
							if (updated && comparecontactitem != null
									&& i != -1
									&& i < mContactItems.size()) {
								mContactItems.get(i).update(contact);
								ChatUtils.setContactItem(contact);
								Message msg = mHandler.obtainMessage();
								Bundle bundle = new Bundle();
								bundle.putParcelable("contact",
										mContactItems.get(i));
								msg.setData(bundle);
								msg.what = CONTACT_UPDATE;
								mHandler.sendMessage(msg);
								// The same contact may also sit in the favorites as a separate
								// copy, so that copy is updated and announced by its index.
								int favpos = updateFavoriteItem(contact);
								if (favpos >= 0) {
									Message msg2 = mHandler.obtainMessage();
									Bundle bundle2 = new Bundle();
									bundle2.putInt("index", favpos);
									msg2.setData(bundle2);
									msg2.what = FAVORITE_CONTACT_UPDATE;
									mHandler.sendMessage(msg2);
								}
							}
						}
						contacts.close();

						if ("OPENRCS".equals("OPENRCS")) {
							setNeusoftContactList();
							if (mNeusoftContacts.size() > 0)
								tempContactItems
										.addAll((ArrayList<ContactItem>) mNeusoftContacts
												.clone());
							Collections.sort(tempContactItems,
									new CustomComparator());
						}

						sortAndAddCoupiesContact(tempContactItems, coupiesContact);
						setCustomContactList(false);
						if (mCustomContacts.size() > 0) {
							tempContactItems
									.addAll((ArrayList<ContactItem>) mCustomContacts
											.clone());
							Collections.sort(tempContactItems,
									new CustomComparator());
						}
						// The shared list is replaced only when the size changed, popularity
						// comparison is on, or a star changed. Otherwise the in-place updates sent
						// above stand. On this equal-count path THREAD_READY is sent only in this
						// branch, so a change flagged during a run with no replacement waits for the
						// next observer callback.
						if ((!interrupted())
								&& ((tempContactItems.size() != mContactItems
										.size()) || (mComparePopularityScores) || rebuildfavorite)) {
							Log.d("PhoneBookUpdatedTask", "doInBackground - update contact list");
							synchronized (mContactItems) {
								mContactItems.clear();
								mContactItems.addAll(tempContactItems);
							}

							Message msg = mHandler.obtainMessage();
							msg.what = CONTACTLIST_UPDATE;
							mHandler.sendMessage(msg);
							// A changed star makes the favorites get rebuilt from the star flags
							// of the new list.
							if (rebuildfavorite) {
								fillFavoriteArray();
								Message msg2 = mHandler.obtainMessage();
								msg2.what = FAVORITES_CONTACTLIST_UPDATE;
								mHandler.sendMessage(msg2);
							}
							msg = mHandler.obtainMessage();
							msg.what = THREAD_READY; // check thread status and
														// start new thread if
														// needed.
							mHandler.sendMessage(msg);
						}
					}
				}
			}
		}

		/**
		 * Returns the index of the first favorite whose contact id equals the item's, or -1. Two
		 * null ids count as equal.
		 */
		private int updateFavoriteItem(ContactItem contactItem) {
			if (contactItem != null && mFavoriteItems != null) {
				final int count = mFavoriteItems.size();
				for (int i = 0; i < count; ++i) {
					String contactid1 = contactItem.getContactId();
					String contactid2 = mFavoriteItems.get(i).getContactId();
					if (ObjectUtils.bothNullOrEqual(contactid1, contactid2)) {
						mFavoriteItems.get(i).update(contactItem);
						return i;
					}
				}
			}
			return -1;
		}

		/**
		 * Appends contacts added to the phone book, at most as many as the
		 * count has grown by.
		 */
		private void handleItemAdded(Cursor contacts, int newCount,
				int earlierCount) {
			Log.d(DTAG, "handleItemAdded");
			// Example: 52 rows against a known count of 50 means 2 contacts to add. The loop stops
			// after the second non-SIM item is appended, while SIM-only items do not count toward
			// the limit.
			int howmanyadded = newCount - earlierCount;

			Log.d(DTAG, "handleItemAdded: " + String.valueOf(howmanyadded));
			int contactKeyColumn = contacts
					.getColumnIndexOrThrow(Contacts.LOOKUP_KEY);
			int contactColumn = contacts
					.getColumnIndexOrThrow(ContactsContract.Contacts._ID);
			int nameColumn = contacts.getColumnIndexOrThrow(Contacts.DISPLAY_NAME);
			int favoriteColumn = contacts
					.getColumnIndexOrThrow(ContactsContract.Contacts.STARRED);
			while (!interrupted() && contacts.moveToNext()) {
				ContactItem contactItem = new ContactItem();
				String contactKey = contacts.getString(contactKeyColumn);
				String contactid = contacts.getString(contactColumn);
				long personid = contacts.getLong(contactColumn);

				boolean simcontact = false;
				String name = contacts.getString(nameColumn);
				Uri contactlookupuri = Contacts.getLookupUri(personid,
						contactKey);
				contactItem.setName(name);
				contactItem.setLookupUri(contactlookupuri);

				// Rows already in the list or the SIM list, matched by lookup value, get no
				// numbers loaded. The empty-number check below then drops them.
				if (!containsLookupKey(contactlookupuri)) {
					ArrayList<ContactPhoneNumbers> phonelist = getPhoneNumberByLookupKey(contactKey);
					if (phonelist.size() == 0)
						phonelist = getPhoneNumberByContactId(contactid);
					contactItem.setPhoneNumList(phonelist);
					findRcsCapableNumberAndUpdateCaps(phonelist, contactItem);
					String rawid = getRawContactId(contactid,
							contactItem.getPhoneNumber(), name);

					// The contact id is set only for a raw id that is not already listed. An empty
					// raw id marks the row as SIM-only.
					if ((!isRawContactAvailable(rawid)) && (phonelist.size() > 0)) {
						if (StringUtils.isEmpty(rawid))
							simcontact = true;
						else
							contactItem.setContactId(rawid);
					}
				}
				if (StringUtils.isEmpty(contactItem.getPhoneNumber())) {
					Log.d(DTAG, "handleItemAdded - INVALID CONTACT");
					continue;
				}

				final Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI,
						personid);

				contactItem.setUri(uri);

				if (uri != null) {
					InputStream input = Contacts.openContactPhotoInputStream(
							getApplicationContext().getContentResolver(), uri);

					if (input != null) {
						try {
							contactItem.setIconSize(input.available());
						} catch (IOException e) {
							e.printStackTrace();
						}
						try {
							input.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				String starredStatus = contacts.getString(favoriteColumn);
				boolean starred = false;
				if (Integer.parseInt(starredStatus) != 0)
					starred = true;
				contactItem.setFavoriteStatus(starred);

				if (simcontact)
					mSimContactItems.add(contactItem);
				else {
					synchronized (mContactItems) {
						mContactItems.add(contactItem);
					}
					howmanyadded--;
					if (howmanyadded == 0)
						break;
				}
			}
			// The list was appended to in cursor order, so sendContactListUpdated re-sorts it and
			// re-sends both lists.
			sendContactListUpdated();
		}

		/**
		 * Compares each stored lookup value with the string form of the URI, searching the SIM
		 * list as well as the main list.
		 */
		private boolean containsLookupKey(Uri lookupkey) {
			if (lookupkey != null) {
				int i = 0;
				for (i = 0; i < mContactItems.size(); i++) {
					if (mContactItems.get(i).getLookupUri() != null
							&& mContactItems.get(i).getLookupUri()
									.equals(lookupkey.toString()))
						return true;
				}

				for (i = 0; i < mSimContactItems.size(); i++) {
					if (mSimContactItems.get(i).getLookupUri() != null
							&& mSimContactItems.get(i).getLookupUri()
									.equals(lookupkey.toString()))
						return true;
				}
			}
			return false;
		}

		/**
		 * Empty and null stored ids never match. A null rawid returns false at once.
		 */
		private boolean isRawContactAvailable(String rawid) {
			if (rawid != null) {
				int i = 0;
				for (i = 0; i < mContactItems.size(); i++) {
					if (mContactItems.get(i).getContactId() != null
							&& mContactItems.get(i).getContactId().length() > 0
							&& mContactItems.get(i).getContactId()
									.equals(rawid))
						return true;
				}

				for (i = 0; i < mSimContactItems.size(); i++) {
					if (mSimContactItems.get(i).getContactId() != null
							&& mSimContactItems.get(i).getContactId().length() > 0
							&& mSimContactItems.get(i).getContactId()
									.equals(rawid))
						return true;
				}
			}
			return false;
		}

		/**
		 * Removes list items whose raw contact is no longer found in the phone
		 * book, at most as many as the count has shrunk by.
		 */
		private void handleItemRemoved(Cursor contacts, int newCount,
				int earlierCount) {
			Log.d(DTAG, "handleItemRemoved");
			ArrayList<String> rawcontact_keys = new ArrayList<String>();
			int contactKeyColumn = contacts
					.getColumnIndexOrThrow(Contacts.LOOKUP_KEY);
			int contactColumn = contacts
					.getColumnIndexOrThrow(ContactsContract.Contacts._ID);
			int nameColumn = contacts.getColumnIndexOrThrow(Contacts.DISPLAY_NAME);

			// Collects the raw ids of every current row that has a number.
			while (!interrupted() && contacts.moveToNext()) {
				String contactKey = contacts.getString(contactKeyColumn);
				String contactid = contacts.getString(contactColumn);
				String name = contacts.getString(nameColumn);
				ContactItem contactItem = new ContactItem();
				ArrayList<ContactPhoneNumbers> phonelist = getPhoneNumberByLookupKey(contactKey);
				if (phonelist.size() == 0)
					phonelist = getPhoneNumberByContactId(contactid);
				contactItem.setPhoneNumList(phonelist);
				if (!StringUtils.isEmpty(contactItem.getPhoneNumber())) {
					findRcsCapableNumberAndUpdateCaps(phonelist, contactItem);
					rawcontact_keys.add(getRawContactId(contactid,
							contactItem.getPhoneNumber(), name));
				}
			}
			// The list is walked backward so that removals do not shift indexes not yet visited.
			// Built-in and custom entries have ids that no row produces, and
			// sendContactListUpdated adds them back afterwards.
			for (int i = mContactItems.size() - 1; i >= 0; i--) {
				if (!rawcontact_keys.contains(mContactItems.get(i).getContactId()))
				{
					ChatUtils.removeContactPublicName(mContactItems.get(i).getPhoneNumber());
					synchronized (mContactItems) {
						mContactItems.remove(i);
					}
					earlierCount--;
					if ((earlierCount - newCount - mNeusoftContacts.size() - mCustomContacts.size()) == 0)
						break;
				}
			}
			sendContactListUpdated();
		}

		/**
		 * Drops the built-in and custom entries and creates them again, so changes in settings or
		 * contacts.json show up. It then sorts under the lock, refills the ChatUtils cache from
		 * the new order, and notifies the full list, followed by favorites rebuilt from the star
		 * flags.
		 */
		private void sendContactListUpdated() {
			if ("OPENRCS".equals("OPENRCS")) {
				removeNeusoftContacts();
				setNeusoftContactList();
				if (mNeusoftContacts.size() > 0)
					synchronized (mContactItems) {
						mContactItems.addAll((ArrayList<ContactItem>) mNeusoftContacts.clone());
					}
			}

			removeCustomContacts();
			setCustomContactList(false);
			if (mCustomContacts.size() > 0)
				synchronized (mContactItems) {
					mContactItems.addAll((ArrayList<ContactItem>) mCustomContacts.clone());
				}

			synchronized (mContactItems) {
				Collections.sort(mContactItems, new CustomComparator());
			}
			ChatUtils.clearRecentContacts();
			for (int i = 0; i < mContactItems.size(); i++)
				ChatUtils.setContactItem(mContactItems.get(i));

			Message msg = mHandler.obtainMessage();
			msg.what = CONTACTLIST_UPDATE;
			mHandler.sendMessage(msg);
			fillFavoriteArray();
			Message msg2 = mHandler.obtainMessage();
			msg2.what = FAVORITES_CONTACTLIST_UPDATE;
			mHandler.sendMessage(msg2);
		}

		/**
		 * Walks backward so that removals do not shift indexes not yet visited.
		 */
		private void removeNeusoftContacts() {
			for (int i = mContactItems.size() - 1; i >= 0; i--) {
				if (mContactItems.get(i).isNeusoftContact()) {
					ChatUtils.removeContactPublicName(mContactItems.get(i).getPhoneNumber());
					synchronized (mContactItems) {
						mContactItems.remove(i);
					}
				}
			}
		}

		/**
		 * Same backward walk as removeNeusoftContacts, selecting items by isCustomContact.
		 */
		private void removeCustomContacts() {
			for (int i = mContactItems.size() - 1; i >= 0; i--) {
				if (mContactItems.get(i).isCustomContact()) {
					ChatUtils.removeContactPublicName(mContactItems.get(i).getPhoneNumber());
					synchronized (mContactItems) {
						mContactItems.remove(i);
					}
				}
			}
		}

		/**
		 * The new favorites are built in a temporary list first, so mFavoriteItems is cleared only
		 * right before the refill.
		 */
		private void fillFavoriteArray() {
			ArrayList<ContactItem> temp = new ArrayList<ContactItem>();
			for (int i = 0; i < mContactItems.size(); i++) {
				if (mContactItems.get(i).isFavorite())
					temp.add(new ContactItem(mContactItems.get(i)));
			}
			mFavoriteItems.clear();
			mFavoriteItems.addAll(temp);
		}

		/**
		 * Returns the first index whose non-empty contact id equals rawid, or -1 when nothing
		 * matches or rawid is null.
		 */
		private int getItemByRawContactId(String rawid) {
			if (rawid != null) {
				for (int i = 0; i < mContactItems.size(); i++) {
					if (mContactItems.get(i).getContactId() != null
							&& mContactItems.get(i).getContactId().length() > 0
							&& mContactItems.get(i).getContactId()
									.equals(rawid))
						return i;
				}
				return -1;
			}
			return -1;
		}

		private ArrayList<ContactPhoneNumbers> getPhoneNumberByLookupKey(
				String lookupKey) {
			String[] PHONENUM_PROJECTION = { Phone.NUMBER, Phone.TYPE,
					Phone.IS_PRIMARY };
			ArrayList<ContactPhoneNumbers> phoneNumberList = null;
			Cursor phonenums = getContentResolver().query(Phone.CONTENT_URI,
					PHONENUM_PROJECTION, Contacts.LOOKUP_KEY + "=?",
					new String[] { String.valueOf(lookupKey) }, null);

			phoneNumberList = new ArrayList<ContactPhoneNumbers>();
			if (phonenums != null) {
				while (phonenums.moveToNext()) {
					String phoneNumber = phonenums.getString(phonenums
							.getColumnIndex(Phone.NUMBER));

					phoneNumber = PhoneUtils
							.formatNumberToInternational(phoneNumber);

					if (!StringUtils.isEmpty(phoneNumber)) {
						int type = phonenums.getInt(phonenums
								.getColumnIndex(Phone.TYPE));
						int primary = phonenums.getInt(phonenums
								.getColumnIndex(Phone.IS_PRIMARY));

						String strtype = resolvePhoneNumberType(type);

						ContactPhoneNumbers contactitem = new ContactPhoneNumbers();
						contactitem.setPhoneNumber(phoneNumber);
						contactitem.setPhoneNumberType(strtype);
						contactitem.setPrimaryStatus(primary != 0);
						phoneNumberList.add(contactitem);
					}
				}
				phonenums.close();
			}
			return phoneNumberList;
		}

		/**
		 * Same as getPhoneNumberByLookupKey but selects rows by Data.CONTACT_ID. The rescan uses
		 * it when the lookup-key query returns nothing.
		 */
		private ArrayList<ContactPhoneNumbers> getPhoneNumberByContactId(
				String Id) {
			String[] PHONENUM_PROJECTION = { Phone.NUMBER, Phone.TYPE,
					Phone.IS_PRIMARY };
			ArrayList<ContactPhoneNumbers> phoneNumberList = null;
			Cursor phonenums = getContentResolver().query(Phone.CONTENT_URI,
					PHONENUM_PROJECTION, Data.CONTACT_ID + "=?",
					new String[] { String.valueOf(Id) }, null);

			phoneNumberList = new ArrayList<ContactPhoneNumbers>();
			if (phonenums != null) {
				while (phonenums.moveToNext()) {
					String phoneNumber = phonenums.getString(phonenums
							.getColumnIndex(Phone.NUMBER));

					phoneNumber = PhoneUtils
							.formatNumberToInternational(phoneNumber);

					if (!StringUtils.isEmpty(phoneNumber)) {
						int type = phonenums.getInt(phonenums
								.getColumnIndex(Phone.TYPE));
						int primary = phonenums.getInt(phonenums
								.getColumnIndex(Phone.IS_PRIMARY));

						String strtype = resolvePhoneNumberType(type);

						ContactPhoneNumbers contactitem = new ContactPhoneNumbers();
						contactitem.setPhoneNumber(phoneNumber);
						contactitem.setPhoneNumberType(strtype);
						contactitem.setPrimaryStatus(primary != 0);
						phoneNumberList.add(contactitem);
					}
				}
				phonenums.close();
			}
			return phoneNumberList;
		}
	}

	/**
	 * Reads starred contacts that have a number, sorted by name. When Utils.getCoupiesName returns
	 * a name, the row with that exact display name is included even if it is not starred. A copy
	 * of the list so far is posted after every fourth contact, and custom favorites are appended
	 * before the final post.
	 */
	private class GetFavoriteContactsTask extends Thread {

		@Override
		public void run() {
			ArrayList<ContactItem> tempContactItems = new ArrayList<ContactItem>();
			String name = Utils.getCoupiesName();
			String selection = SELECTION_STARRED;
			String[] selectionArgs = null;
			if (name != null && name.length() > 0) {
				selection = "(" + Contacts.HAS_PHONE_NUMBER + "='1'" + " AND " + Contacts.STARRED + "='1') OR "
						+ Contacts.DISPLAY_NAME + "=?";
				selectionArgs = new String[] { name };
			}
			Cursor contacts = getContentResolver().query(Contacts.CONTENT_URI,
					PROJECTION_STARRED, selection, selectionArgs, Contacts.DISPLAY_NAME);
			Capabilities caps = new Capabilities();
			if (contacts != null) {
				List<String> contactids = new ArrayList<String>();
				int contactKeyColumn = contacts
						.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY);
				int contactColumn = contacts
						.getColumnIndexOrThrow(ContactsContract.Contacts._ID);
				int nameColumn = contacts.getColumnIndexOrThrow(Contacts.DISPLAY_NAME);
				while (!interrupted() && contacts.moveToNext()) {
					ContactItem contactItem = new ContactItem();

					name = contacts.getString(nameColumn);
					contactItem.setName(name);

					String contactKey = contacts.getString(contactKeyColumn);
					String contactid = contacts.getString(contactColumn);
					long personid = contacts.getLong(contactColumn);

					if (contactKey != null) {
						Uri uri = Contacts.getLookupUri(personid, contactKey);
						contactItem.setLookupUri(uri);
						contactItem.setCapabilities(caps);
						ArrayList<ContactPhoneNumbers> phonelist = getPhoneNumberByLookupKey(contactKey);
						if (phonelist.size() > 0) {
							contactItem.setPhoneNumList(phonelist);
							findRcsCapableNumberAndUpdateCaps(phonelist,
									contactItem);
							contactid = contacts.getString(contactColumn);
							String rawid = getRawContactId(contactid,
									contactItem.getPhoneNumber(), name);
							// A non-null raw id is stored even when it is empty, so an empty id is
							// stored for contacts with no matching non-SIM raw contact.
							if (rawid != null)
								contactItem.setContactId(rawid);
						}

					}

					if (StringUtils.isEmpty(contactItem.getPhoneNumber())) {
						Log.d(DTAG, "GetFavoriteContactsTask - Contact without number, skip");
						continue;
					}

					final Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, personid);
					contactItem.setUri(uri);
					// Every row is marked as a favorite, including the extra row matched by
					// display name.
					contactItem.setFavoriteStatus(true);

					/* Initiates bitmap size information */
					if (contactItem.getUri() != null) {
						InputStream input = Contacts.openContactPhotoInputStream(
										getApplicationContext().getContentResolver(),
										contactItem.getUri());

						if (input != null) {
							/* Try to fetch Picture */
							try {
								contactItem.setIconSize(input.available());
								/* we already have input. Close it. */
								input.close();
							} catch (Exception e) {
								/* Failed */
							}
						}
					}
					tempContactItems.add(contactItem);
					ChatUtils.setContactItem(contactItem);

					// Partial lists go out at 4, 8, 12 items and so on, but not on the last row,
					// because the final post follows.
					if (!contacts.isLast()) {
						if (tempContactItems.size() > 3
								&& tempContactItems.size() % 4 == 0)
							sendListUptaded(tempContactItems);
					}
				}
				contacts.close();
			}
			// Custom contacts are re-parsed here, and only those flagged as favorites join the
			// list.
			setCustomContactList(false);
			for (int i = 0; i < mCustomContacts.size(); i++) {
				if (mCustomContacts.get(i).isFavorite()) {
					tempContactItems.add(mCustomContacts.get(i));
				}
			}
			if (!interrupted())
				sendListUptaded(tempContactItems);
		}

		private void sendListUptaded(ArrayList<ContactItem> tempContactItems) {
			Message msg = mHandler.obtainMessage();
			Bundle data = new Bundle();
			data.putParcelableArrayList("contactlist", new ArrayList<ContactItem>(tempContactItems));
			msg.setData(data);
			msg.what = FAVORITES_CONTACTLIST_UPDATE_WITH_LIST_PARAM;
			mHandler.sendMessage(msg);
		}

		/**
		 * Same lookup-key phone query as in the other worker classes. It returns an empty list,
		 * never null, when nothing usable is found.
		 */
		private ArrayList<ContactPhoneNumbers> getPhoneNumberByLookupKey(
				String lookupKey) {
			String[] PHONENUM_PROJECTION = { Phone.NUMBER, Phone.TYPE,
					Phone.IS_PRIMARY };
			ArrayList<ContactPhoneNumbers> phoneNumberList = null;
			Cursor phonenums = getContentResolver().query(Phone.CONTENT_URI,
					PHONENUM_PROJECTION, Contacts.LOOKUP_KEY + "=?",
					new String[] { String.valueOf(lookupKey) }, null);

			phoneNumberList = new ArrayList<ContactPhoneNumbers>();
			if (phonenums != null) {
				while (phonenums.moveToNext()) {
					String phoneNumber = phonenums.getString(phonenums
							.getColumnIndex(Phone.NUMBER));

					phoneNumber = PhoneUtils
							.formatNumberToInternational(phoneNumber);

					if (!StringUtils.isEmpty(phoneNumber)) {
						int type = phonenums.getInt(phonenums
								.getColumnIndex(Phone.TYPE));
						int primary = phonenums.getInt(phonenums
								.getColumnIndex(Phone.IS_PRIMARY));

						String strtype = resolvePhoneNumberType(type);

						ContactPhoneNumbers contactitem = new ContactPhoneNumbers();
						contactitem.setPhoneNumber(phoneNumber);
						contactitem.setPhoneNumberType(strtype);
						contactitem.setPrimaryStatus(primary != 0);
						phoneNumberList.add(contactitem);
					}
				}
				phonenums.close();
			}
			return phoneNumberList;
		}
	}

	/**
	 * Marks each number as RCS-capable or not according to ContactsManager, and takes presence
	 * from the RCS numbers, the last one winning. Numbers without a ContactInfo are left unmarked.
	 * Capabilities are then looked up for whatever getPhoneNumber returns after this marking and
	 * stored as a new Capabilities object. Without a ContactsManager instance the item is left
	 * untouched.
	 */
	private void findRcsCapableNumberAndUpdateCaps(ArrayList<ContactPhoneNumbers> phonelists, ContactItem item) {
		boolean rcsstatus = false;
		ContactsManager manager = ContactsManager.getInstance();
		if (manager != null)
		{
			for (int i = 0; i < phonelists.size(); i++) {
				String number = phonelists.get(i).getPhoneNumber();
				ContactInfo myContact = manager
						.getContactInfo(number);
				if (myContact != null) {
					if (myContact.isRcsContact()) {
						rcsstatus = true;
						item.setAsRcsCapableNumber(number);
						item.setPresenceInfo(
								new PresenceInfo(myContact
										.getPresenceInfo()),
								myContact.getRegistrationState());
						item.setPresenceRelationship(myContact
								.getRcsStatus());
					} else {
						item.clearRcsCapableNumber(number);
					}
				}
			}
			if (item.getPhoneNumber() != null) {
				Capabilities caps = manager
						.getContactCapabilities(item.getPhoneNumber());
				if (caps != null)
					caps = new Capabilities(caps);
				item.setCapabilities(caps);
				item.setRcsContactStatus(rcsstatus);
			}
		}
	}

	/**
	 * Returns false when ContactsManager is missing or has no entry for the number.
	 */
	private boolean getRcsStatusInfo(String number) {
		boolean rcsstate = false;

		if (ContactsManager.getInstance() != null) {
			ContactInfo myContact = ContactsManager
					.getInstance().getContactInfo(number);
			if (myContact != null) {

				if (!myContact.isRcsContact()) {
					rcsstate = false;
				} else {
					rcsstate = true;
				}
			} else {
				rcsstate = false;
			}
		}
		return rcsstate;
	}

	/**
	 * Guarded by the flag, so repeated calls register a single observer. The observer's Handler
	 * binds to the calling thread's looper, so this method must run on a looper thread. The
	 * variant path never monitors.
	 */
	private void startAddressBookMonitoring() {
		if (RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("airbus")) {
			Log.d(DTAG, "startAddressBookMonitoring skipped due customer variant");
		} else {
			Log.d(DTAG, "startAddressBookMonitoring");
			if (!mObserverIsRegistered) {
				mContactsContractObserver = new ContactsContractObserver(
						new Handler());
				getContentResolver().registerContentObserver(Contacts.CONTENT_URI,
						true, mContactsContractObserver);
				mObserverIsRegistered = true;
			}
		}
	}

	private void stopAddressBookMonitoring() {
		Log.d(DTAG, "stopAddressBookMonitoring");
		if (mObserverIsRegistered) {
			getContentResolver().unregisterContentObserver(
					mContactsContractObserver);
			mObserverIsRegistered = false;
		}
	}

	/**
	 * Registered with notifyForDescendants set to true, so a change to any contact under
	 * Contacts.CONTENT_URI fires onChange.
	 */
	private class ContactsContractObserver extends ContentObserver {

		public ContactsContractObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			// Each callback within the delay pushes the check further out. For example, three
			// changes 40 ms apart lead to one rescan 100 ms after the last. While a worker runs or
			// polling is ongoing, only the pending flag is set.
			if ((isAllTasksFinished() == true) && (isOptionsPollingOngoing() == false)) {
				if (!mCheckHandler.hasMessages(CHECK_MESSAGE)) {
					mCheckHandler.sendEmptyMessageDelayed(CHECK_MESSAGE, MINIMUM_CHECK_PERIOD);
					if (logger.isActivated()) {
						logger.debug("New address book checking scheduled in " + MINIMUM_CHECK_PERIOD + " ms");
					}
				} else {
					if (logger.isActivated()) {
						logger.debug("restart address book checking scheduled in " + MINIMUM_CHECK_PERIOD + " ms");
					}
					mCheckHandler.removeMessages(CHECK_MESSAGE);
					mCheckHandler.sendEmptyMessageDelayed(CHECK_MESSAGE, MINIMUM_CHECK_PERIOD);
				}
			} else {
				mPhoneBookUpdated = true;
			}

		}
	}

	/**
	 * Returns the id of the first raw contact of the aggregate that is not in a SIM account and
	 * has a data row whose DATA1 matches the number and whose display name equals the name
	 * exactly. With no such row it returns an empty string. For example, with raw contacts 11 on
	 * the SIM and 12 on the device, only 12 is checked.
	 */
	private String getRawContactId(String contactId, String phonenumber, String name){
		String ret = new String("");
		Cursor rawContactCursor = getContentResolver().query(RawContacts.CONTENT_URI,
																			new String[]{RawContacts._ID},
																			ContactsContract.RawContacts.CONTACT_ID+"=?",
																			new String[]{String.valueOf(contactId)},
																			null);
		try {
			while(rawContactCursor.moveToNext() && ret.length() == 0)
			{
				String rawid = rawContactCursor.getString(0);
				if (!ContactsManager.getInstance().isSimAccount(Long.valueOf(rawid))) {
					/* If in default account */
					Cursor nameCursor = getContentResolver().query(Data.CONTENT_URI,
																	new String[]{Data.DATA1, Data.DISPLAY_NAME},
																	Data.RAW_CONTACT_ID+"=?",
																	new String[]{String.valueOf(rawid)},
																	null);
					if (nameCursor != null){
						while(nameCursor.moveToNext()) {
							String pn = nameCursor.getString(0);
							String displayname = nameCursor.getString(1);

							if (!StringUtils.isEmpty(pn) && (displayname != null)) {
								if (Utils.compareNumbers(pn, phonenumber) &&
									displayname.equals(name)) {
									ret = rawid;
									break;
								}
							}
						}
						nameCursor.close();
					}
				}
			}
		} finally {
			rawContactCursor.close();
		}
		return ret;
	}

	/**
	 * Define Binder object that clients can use this local Binder class object
	 * to bind to the service and call methods
	 *
	 */
	public class LocalBinder extends Binder {
		/**
		 * Returns the outer service instance itself, with no copy involved.
		 */
		ContactListService getService() {
			return ContactListService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Rebuilt from scratch on each call. A settings entry with an empty number yields no contact,
	 * so the list holds 0 to 3 items.
	 */
	private void setNeusoftContactList() {
		Log.d(DTAG, "setNeusoftContactList");

		mNeusoftContacts.clear();
		if ("OPENRCS".equals("OPENRCS")) {
			for (int i = 0; i < NEUSOFT_CONTACT_COUNT; i++) {
				ContactItem item = createNeusoftContact(i);
				if (item != null) {
					mNeusoftContacts.add(item);
					ChatUtils.setContactItem(item);
				}
			}
		}
	}

	/**
	 * A failed or missing contacts.json leaves the custom list empty and the favorites unchanged.
	 * The favorites are replaced by the parsed groups only when both arrays parse. Copies are
	 * stored in the lists while the parsed originals are registered with ChatUtils, and
	 * forceupdate is passed through to the photo downloads.
	 */
	private void setCustomContactList(boolean forceupdate) {
		Log.d(DTAG, "setCustomContactList");

		mCustomContacts.clear();
		ArrayList<ContactItem> temp = createCustomContactArray(forceupdate);
		ArrayList<ContactItem> temp2 = null;
		if (temp != null) {
			int i = 0;
			for (i = 0; i < temp.size(); i++) {
				ContactItem item = temp.get(i);
				if (item != null) {
					mCustomContacts.add(new ContactItem(item));
					ChatUtils.setContactItem(item);
				}
			}
			temp.clear();
			temp2 = createCustomGroupsArray(forceupdate);
			if (temp2 != null) {
				mFavoriteItems.clear();
				for (i = 0; i < temp2.size(); i++) {
					ContactItem item = temp2.get(i);
					if (item != null) {
						mFavoriteItems.add(new ContactItem(item));
						ChatUtils.setContactItem(item);
					}
				}
			}
		}
	}

	/**
	 * Indexes 0 to 2 select the three settings numbers, and any other index returns null. The ids
	 * are fixed strings, not provider raw ids, so getItemByRawContactId never matches them to a
	 * phone-book row. Every item created here is RCS and supports IM sessions.
	 */
	private ContactItem createNeusoftContact(int index) {
		ContactItem item = new ContactItem();
		ContactPhoneNumbers numberItem = new ContactPhoneNumbers();
		ArrayList<ContactPhoneNumbers> numbers = new ArrayList<ContactPhoneNumbers>();
		String name = null;
		String contact = null;

		if (index == 0) {
			numberItem.setPhoneNumber(RcsSettings.getInstance().getNeusoftContactSales());
			name = getApplicationContext().getString(R.string.contact_name_sales);
			contact = "NeusoftSales";
		} else if (index == 1) {
			numberItem.setPhoneNumber(RcsSettings.getInstance().getNeusoftContactHelpDesk());
			name = getApplicationContext().getString(R.string.contact_name_help_desk);
			contact = "NeusoftHelpDesk";
		} else if (index == 2) {
			numberItem.setPhoneNumber(RcsSettings.getInstance().getNeusoftContactEchoService());
			name = getApplicationContext().getString(R.string.contact_name_echo_service);
			contact = "NeusoftEchoService";
		} else {
			return null;
		}

		if (numberItem.getPhoneNumber() != null && numberItem.getPhoneNumber().length() != 0) {
			numberItem.setPhoneNumberType(getApplicationContext().getString(R.string.phoneTypeMobile));
			numberItem.setPrimaryStatus(true);
			numberItem.setRcsCapableNumberStatus(true);
			numbers.add(numberItem);
			item.setName(name);
			item.setPhoneNumList(numbers);
			item.setContactId(contact);
			item.setRcsContactStatus(true);
			Capabilities caps = new Capabilities();
			caps.setImSessionSupport(true);
			item.setCapabilities(caps);
		} else {
			item = null;
		}

		return item;
	}

	/**
	 * Reads contacts.json from the app assets first. Only if that fails and a URL is configured is
	 * the downloaded copy in app storage read. Every field is required, so one entry missing a key
	 * makes the whole list null. Ids get the prefix Custom unless they already start with it, so
	 * an id of 7 becomes Custom7.
	 */
	private ArrayList<ContactItem> createCustomContactArray(boolean forceupdate) {
		ArrayList<ContactItem> contactList = null;

		byte[] buffer = null;
		try {
			InputStream is = getApplicationContext().getAssets().open("contacts.json");
			int size = is.available();
			buffer = new byte[size];
			is.read(buffer);
			is.close();
		} catch (Exception e) {
		}

		if ((buffer == null) && (RcsSettings.getInstance().getCustomContactsURL().length() > 0)) {
			try {
				InputStream is = getApplicationContext().openFileInput("contacts.json");
				int size = is.available();
				buffer = new byte[size];
				is.read(buffer);
				is.close();
			} catch (Exception e) {
			}
		}

		if (buffer != null) {
			String jsonStr = new String(buffer);

			if (jsonStr.length() > 0) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);

					contactList = new ArrayList<ContactItem>();

					JSONArray contacts = jsonObj.getJSONArray("contacts");

					for (int i = 0; i < contacts.length(); i++) {
						JSONObject c = contacts.getJSONObject(i);

						String name = c.getString("name");
						String msisdn = c.getString("msisdn");
						String photo = c.getString("photo");
						String id = c.getString("id");
						String photourl = c.getString("photourl");
						boolean isFavorite = c.getBoolean("isFavorite");
						boolean isTelephonySupported = c.getBoolean("isTelephoneSupported");

						// A missing photo is downloaded synchronously when forceupdate is set, as
						// in the download task, and otherwise through
						// Utils.downloadFileFromURLAndSave.
						if (forceupdate) {
							if ((photourl.length() > 0) && (!Utils.isFileExist(getApplicationContext(), photo))) {
								Utils.downloadFileFromURLAndSaveSync(getApplicationContext(), photourl, photo);
							}
						} else {
							if ((photourl.length() > 0) && (!Utils.isFileExist(getApplicationContext(), photo))) {
								Utils.downloadFileFromURLAndSave(getApplicationContext(), photourl, photo);
							}
						}

						ArrayList<ContactPhoneNumbers> numbers = new ArrayList<ContactPhoneNumbers>();
						ContactItem item = new ContactItem();
						ContactPhoneNumbers numberItem = new ContactPhoneNumbers();

						numberItem.setPhoneNumberType(getApplicationContext().getString(R.string.phoneTypeMobile));
						numberItem.setPrimaryStatus(true);
						numberItem.setRcsCapableNumberStatus(true);
						numberItem.setPhoneNumber(msisdn);
						numbers.add(numberItem);

						item.setName(name);
						item.setPhoneNumList(numbers);
						if (!id.startsWith("Custom")) {
							id = "Custom" + id;
						}
						item.setContactId(id);
						item.setCustomContactPhotoname(photo);
						item.setRcsContactStatus(true);
						item.setFavoriteStatus(isFavorite);
						item.setTelephonySupport(isTelephonySupported);
						Capabilities caps = new Capabilities();
						caps.setImSessionSupport(true);
						item.setCapabilities(caps);
						contactList.add(item);
					}
				} catch (final JSONException e) {
					e.printStackTrace();
					contactList = null;
				}
			} else {
				Log.e("ServiceHandler", "Couldn't get any data from the url");
			}
		}
		return contactList;
	}

	/**
	 * Parses the groups array of the same file with the same rules as createCustomContactArray. It
	 * also reads the read-only flag and marks each item as a group.
	 */
	private ArrayList<ContactItem> createCustomGroupsArray(
			boolean forceupdate) {
		ArrayList<ContactItem> groupList = null;

		byte[] buffer = null;
		try {
			InputStream is = getApplicationContext().getAssets().open(
					"contacts.json");
			int size = is.available();
			buffer = new byte[size];
			is.read(buffer);
			is.close();
		} catch (Exception e) {
		}

		if ((buffer == null)
				&& (RcsSettings.getInstance().getCustomContactsURL()
						.length() > 0)) {
			try {
				InputStream is = getApplicationContext().openFileInput(
						"contacts.json");
				int size = is.available();
				buffer = new byte[size];
				is.read(buffer);
				is.close();
			} catch (Exception e) {
			}
		}

		if (buffer != null) {
			String jsonStr = new String(buffer);

			if (jsonStr.length() > 0) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);

					groupList = new ArrayList<ContactItem>();

					JSONArray contacts = jsonObj.getJSONArray("groups");

					for (int i = 0; i < contacts.length(); i++) {
						JSONObject c = contacts.getJSONObject(i);

						String name = c.getString("name");
						String msisdn = c.getString("msisdn");
						String photo = c.getString("photo");
						String id = c.getString("id");
						String photourl = c.getString("photourl");
						boolean isFavorite = c.getBoolean("isFavorite");
						boolean isTelephonySupported = c
								.getBoolean("isTelephoneSupported");
						boolean isReadOnly = c.getBoolean("isReadOnly");

						if (forceupdate) {
							if ((photourl.length() > 0)
									&& (!Utils.isFileExist(
											getApplicationContext(), photo))) {
								Utils.downloadFileFromURLAndSaveSync(
										getApplicationContext(), photourl,
										photo);
							}
						} else {
							if ((photourl.length() > 0)
									&& (!Utils.isFileExist(
											getApplicationContext(), photo))) {
								Utils.downloadFileFromURLAndSave(
										getApplicationContext(), photourl,
										photo);
							}
						}

						ArrayList<ContactPhoneNumbers> numbers = new ArrayList<ContactPhoneNumbers>();
						ContactItem item = new ContactItem();
						ContactPhoneNumbers numberItem = new ContactPhoneNumbers();

						numberItem
								.setPhoneNumberType(getApplicationContext()
										.getString(R.string.phoneTypeMobile));
						numberItem.setPrimaryStatus(true);
						numberItem.setRcsCapableNumberStatus(true);
						numberItem.setPhoneNumber(msisdn);
						numbers.add(numberItem);

						item.setName(name);
						item.setPhoneNumList(numbers);
						if (!id.startsWith("Custom")) {
							id = "Custom" + id;
						}
						item.setContactId(id);
						item.setCustomContactPhotoname(photo);
						item.setRcsContactStatus(true);
						item.setFavoriteStatus(isFavorite);
						item.setTelephonySupport(isTelephonySupported);
						item.setReadOnlyChat(isReadOnly);
						item.setGroup(true);
						Capabilities caps = new Capabilities();
						caps.setImSessionSupport(true);
						item.setCapabilities(caps);
						groupList.add(item);
					}
				} catch (final JSONException e) {
					e.printStackTrace();
					groupList = null;
				}
			} else {
				Log.e("ServiceHandler", "Couldn't get any data from the url");
			}
		}
		return groupList;
	}

	/**
	 * Compares display names with the collator for the default locale. An item with a null name,
	 * or a null item, compares equal to any other.
	 */
	public class CustomComparator implements Comparator<ContactItem> {
		@Override
		public int compare(ContactItem arg0, ContactItem arg1) {
			Collator collator = Collator.getInstance(Locale.getDefault());
			if (arg0 != null && arg1 != null && arg0.getPbName() != null && arg1.getPbName() != null)
				return collator.compare(arg0.getPbName(), arg1.getPbName());
			return 0;
		}
	}

	/**
	 * Any non-zero call state stops address-book monitoring and cancels a pending restart. State 0
	 * schedules a restart 5000 ms later if the observer is not registered. For example, a call
	 * that ends and a new one that starts within those 5 seconds removes the pending restart.
	 */
	@Override
	public void handleCsCallStateChange(int state) {
		Log.d(DTAG, "handleCsCallStateChange newState: " + state);

		try {
			if (0 != state) {
				mHandler.removeCallbacks(mStartContactMonitorRunnable);
				stopAddressBookMonitoring();
			}
			else {
				if (mObserverIsRegistered == false) {
					mHandler.postDelayed(mStartContactMonitorRunnable, 5000);
				}
			}
		} catch (Exception e) {
			Log.w(DTAG, "handleCsCallStateChange start", e);
		}
	}

}
