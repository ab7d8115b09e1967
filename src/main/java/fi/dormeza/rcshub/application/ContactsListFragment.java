/*
 * Shows the device contact list in a ListView, filters it by search text and by an RCS-only
 * setting, and on dual-pane layouts hosts a chat session fragment beside the list. Contact data
 * arrives from a ContactListObserver through contactListUpdated and contactUpdated. These hop to
 * the UI thread and post messages to ContactHandler, which copies items into the static
 * mContactItems list, feeds the adapter and reruns the filter; the filter listeners then pick the
 * empty-state text or restore the checked row. A CapabilityApi connection is opened in
 * onActivityCreated and closed in onDestroy, and it drives the refresh-status bar and the
 * capability refresh task. mSearchText, mCurCheckPosition and mChatFragment are the state shared
 * between the menu, the filter listeners and the chat pane, and onAttach must run before
 * onCreateView because the list code needs mContext and mHandler.
 */
package fi.dormeza.rcshub.application;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.chat.ChatSessionFragment;
import fi.dormeza.rcshub.chat.ChatUtils;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.api.client.ClientApiListener;
import fi.dormeza.rcshub.service.api.client.CoreServiceNotAvailableException;
import fi.dormeza.rcshub.service.api.client.capability.CapabilityApi;
import fi.dormeza.rcshub.utils.RoundedRectBitmapDrawable;
import fi.dormeza.rcshub.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The overridden observer callbacks receive contact pushes, and the overridden host callbacks let
 * the activity forward back presses, key events, activity results and tab focus changes here.
 */
public class ContactsListFragment extends SiltaFragment implements ContactStatusObserver, ISiltaActivityFragment {
	/**
	 * Root view from onCreateView, set back to null in onDestroyView; many helpers check it so
	 * late callbacks do no view work once the view is gone.
	 */
	private View mView = null;

	/**
	 * The hosting activity, set in onAttach. The code casts it to Activity, ISiltaActivityIf and
	 * SiltaFragmentActivity, so the host must be all three.
	 */
	protected Context mContext = null;
	private ContactsListAdapter mListAdapter = null;
	private ListView mContactListView = null;
	private ContactHandler mHandler = null;
	public static final String DTAG = "ContactsListFragment";
	private ChatSessionFragment mChatFragment;
	/**
	 * Copy of RcsSettings.showSiltaContacts(), read in createView and compared again in onResume;
	 * when it differs there the adapter filter flags are reset and the list is refiltered.
	 */
	private boolean mShowSiltaContacts = false;
	/**
	 * Set by the first contactListUpdated call; after that, a rebuilt list view starts invisible
	 * until its first filter pass completes.
	 */
	private boolean mIsContactListUpdated = false;
	private Filter.FilterListener mListFilterListener = null;
	private Filter.FilterListener mSearchFilterListener = null;
	private SearchView mSearchView = null;
	/**
	 * Current search query; null or empty means no search. While it is non-null, ContactHandler
	 * refilters with it and the search listener instead of the plain list listener.
	 */
	private String mSearchText = null;
	private String mTitleStatus = null;
	private boolean mDualPane = false;
	private boolean mSearchModeExternallyOpened = false;
	/**
	 * Checked row in dual-pane mode; -1 equals ListView.INVALID_POSITION, meaning no chat is open.
	 * It is kept across recreation under the "currentPosition" key.
	 */
	private int mCurCheckPosition = -1;
	/**
	 * Contact id of the row that was checked when a non-empty search was closed;
	 * mListFilterListener uses it to find and re-check that row after the list is refiltered, then
	 * clears it.
	 */
	private String mCurrentItemsContactId = null;
	private CapabilityApi mCapabilityApi;
	private boolean mServiceRegistered = true;

	// ContactListObserver is used to handle contact list updates
	private ContactListObserver mContactListObserver = null;
	/**
	 * Static, so it outlives fragment instances. setSiltaContactsList fills it with the RCS
	 * contacts of mContactItems, and createList passes it as the adapter's starting array when
	 * only RCS contacts are shown.
	 */
	private static ArrayList<ContactItem> mInitialSiltaContactItems = new ArrayList<ContactItem>();
	private RcsSettings mSettings = null;

	/**
	 * Request code sent with the contact insert intent in openAddContactUi.
	 */
	private static final int INSERT_CONTACT_ACTIVITY_REQUEST_CODE = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.contacts_list_view, container, false);
		// Read before createView, because createList and the filter listeners branch on mDualPane.
		mDualPane = mView.getResources().getBoolean(R.bool.dual_pane);

		createView();

		return mView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// destroyView removes the embedded chat fragment first; mView is cleared after it so the
		// removal can still reach the fragment manager.
		destroyView();
		mView = null;
	}

	@Override
	public void onAttach(Activity activity) {
		Log.d(DTAG, "onAttach");
		super.onAttach(activity);
		mContext = activity;
		// The handler is created here, before the view exists, so observer callbacks and posted
		// tasks always find it. It holds the fragment only weakly.
		mHandler = new ContactHandler(this);
	}

	/**
	 * Asks the capability service to refresh all contacts off the UI thread. If the core service
	 * is not available, it posts a task to the UI thread that sets
	 * mRefreshContactsAfterCapsApiConnected and reconnects; handleApiConnected then sees the flag,
	 * clears it and calls startContactListRefresh once more.
	 */
	public class ReguestAllContactsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				mCapabilityApi.refreshAllCapabilities();
			} catch (CoreServiceNotAvailableException e) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mRefreshContactsAfterCapsApiConnected = true;
						connectCapabilityApi();
					}
				});
			} catch (Exception e) {
				// Any other failure is only printed; the refresh-status bar is driven separately
				// by capabilityPollingStatusChanged.
				e.printStackTrace();
			}

			return null;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Get contact service observer to receive updates from contact service
		mContactListObserver = ((ISiltaActivityIf) (mContext)).getContactServiceObserver();
		// Connected before the polling check at the end of this method; if that query throws
		// because the API is not ready, the catch hides the refresh bar.
		connectCapabilityApi();
		mTitleStatus = ((ISiltaActivityIf) (mContext)).getTitleStatusText();

		if (mContactListObserver != null) {
			mContactListObserver.registerContactStatusObserver(this);
			// Shows the loading text when the observer holds no contacts yet, or when in RCS-only
			// mode the fetch is still running, for example with 120 contacts cached but the fetch
			// unfinished.
			if (mContactListObserver.getContactCount() == 0
					|| (mShowSiltaContacts && !mContactListObserver.isContactFetchFinished())) {
				showFetchingContacts();
			}
			// The return value is not used here; the list is filled only from the messages that
			// contactListUpdated and contactUpdated post to ContactHandler.
			mContactListObserver.getContactList();
		}

		setStatusTitleText(mTitleStatus);
		if (mDualPane) {
			// Check if we were saved the selected list position
			if (savedInstanceState != null) {
				// Because the instance is retained, the bundle may be null and mCurCheckPosition
				// then keeps its value from the earlier view.
				mCurCheckPosition = savedInstanceState.getInt("currentPosition");
			}
			mContactListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			if (mCurCheckPosition != ListView.INVALID_POSITION) {
				mContactListView.setSelection(mCurCheckPosition);
			}
			// On phone mode the chat item click listener is set in the createList call
			showChatSessionItem(mCurCheckPosition);
		}

		// Shows the refresh bar only while capability polling runs; any exception, such as an API
		// not yet connected, counts as not polling.
		try {
			if (mCapabilityApi.isCapabilityPollingOngoing()) {
				mView.findViewById(R.id.refreshContactsStatusLayout).setVisibility(View.VISIBLE);
			} else {
				mView.findViewById(R.id.refreshContactsStatusLayout).setVisibility(View.GONE);
			}
		} catch (Exception e) {
			mView.findViewById(R.id.refreshContactsStatusLayout).setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(DTAG, "onCreate");
		super.onCreate(savedInstanceState);

		// A retained instance keeps mCapabilityApi, mChatFragment, mCurCheckPosition and the
		// observer registration across configuration changes, while only the view is rebuilt
		// through onCreateView and onDestroyView.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Read back in onActivityCreated, in dual-pane mode only.
		savedInstanceState.putInt("currentPosition", mCurCheckPosition);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Destroys the contacts list view.
	 */
	private void destroyView() {
		// Clearing this lets createList build a fresh list and adapter for the next view.
		mContactListView = null;

		// Only dual-pane layouts embed a chat fragment. Unless the activity is finishing, the chat
		// gets a focus-lost call and is then removed when its "view" argument is 1, the value
		// showChatSessionItem passes to newInstance, so a chat fragment added by another screen
		// stays.
		if (mDualPane) {
			try {
				boolean activityFinishing = false;
				// A null context is treated like a finishing activity: no focus-lost call and no
				// removal.
				if (mContext == null || ((Activity) mContext).isFinishing()) {
					activityFinishing = true;
				}
				if (!activityFinishing && mChatFragment != null) {
					mChatFragment.onFragmentFocusLost();
				}
				ChatSessionFragment currentFragment = (ChatSessionFragment) getSherlockActivity()
						.getSupportFragmentManager().findFragmentById(R.id.chat_fragment);
				boolean fragmentAddedInThisView = false;
				if (!activityFinishing && currentFragment != null && currentFragment.isAdded()
						&& currentFragment.isFragmentsViewCreated()) {
					Bundle args = currentFragment.getArguments();
					if (args != null) {
						int viewType = args.getInt("view");
						if (1 == viewType) {
							fragmentAddedInThisView = true;
						}
					}
				}
				if (fragmentAddedInThisView) {
					FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
					ft.remove(currentFragment);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					// executePendingTransactions applies the removal at once, so a later
					// showChatSessionItem cannot find the old fragment in R.id.chat_fragment.
					ft.commitAllowingStateLoss();
					getSherlockActivity().getSupportFragmentManager().executePendingTransactions();
				}
			} catch (Exception e) {
			} finally {
				// Cleared even when any step above throws, so no later call reaches a fragment
				// that was torn down.
				mChatFragment = null;
			}
		}

	}

	/**
	 * Load or create a chat session fragment.
	 * 
	 * @param index
	 */
	void showChatSessionItem(int index) {
		// Stored first, so even an invalid index is remembered; on phone layouts storing it is the
		// only effect.
		mCurCheckPosition = index;
		Intent intent;
		if (mDualPane) {
			mContactListView.setItemChecked(index, true);

			ChatSessionFragment currentFragment = (ChatSessionFragment) getSherlockActivity()
					.getSupportFragmentManager().findFragmentById(R.id.chat_fragment);
			boolean fragmentAddedInThisView = false;
			// Reuses the fragment in the pane only when this list created it (argument "view"
			// equals 1) and its view exists; otherwise a new fragment replaces whatever is there.
			if (currentFragment != null && currentFragment.isAdded() && currentFragment.isFragmentsViewCreated()) {
				Bundle args = currentFragment.getArguments();
				if (args != null) {
					int viewType = args.getInt("view");
					if (1 == viewType) {
						fragmentAddedInThisView = true;
					}
				}
			}
			if (fragmentAddedInThisView) {
				// Hides, delivers the new intent, then shows again, so switching contacts fades
				// the pane. The hide is executed at once so it is applied before
				// onNewIntentReceived runs.
				if (currentFragment.isVisible()) {
					FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
					ft.hide(currentFragment);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.commitAllowingStateLoss();
					getSherlockActivity().getSupportFragmentManager().executePendingTransactions();
				}

				// A valid index must be in 0..count-1. With 3 rows, index 5 falls to the empty
				// view and mChatFragment becomes null, so the menu and back handling treat the
				// pane as empty.
				if (mCurCheckPosition != ListView.INVALID_POSITION && mListAdapter.getCount() != 0
						&& mListAdapter.getCount() > index && index >= 0) {
					intent = createIntent(mListAdapter.getItem(index), false);
					mChatFragment = currentFragment;
				} else {
					intent = createIntent(null, true);
					mChatFragment = null;
				}

				currentFragment.onNewIntentReceived(intent);
				FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
				ft.show(currentFragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commitAllowingStateLoss();
			} else {
				ChatSessionFragment fragment;
				if (mCurCheckPosition != ListView.INVALID_POSITION && mListAdapter.getCount() != 0
						&& mListAdapter.getCount() > index && index >= 0) {
					intent = createIntent(mListAdapter.getItem(index), false);
					// View type 1 marks the fragment as created by this list; destroyView and the
					// reuse check above look for that value.
					fragment = ChatSessionFragment.newInstance(index, intent, 1);
					mChatFragment = fragment;
				} else {
					intent = createIntent(null, true);
					fragment = ChatSessionFragment.newInstance(index, intent, 1);
					mChatFragment = null;
				}

				FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.chat_fragment, fragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commitAllowingStateLoss();
			}

			// Posted through mHandler, so the search view is closed and the options menu rebuilt
			// after this call returns.
			updateMenu();
		}
	}

	/**
	 * Create an intent from a contact item. Used on tablets.
	 * 
	 * @param item
	 * @param emptyView
	 * @return Intent
	 */
	private Intent createIntent(ContactItem item, boolean emptyView) {

		// Both branches use the same ChatUtils action; the empty case only adds "showEmptyView".
		Intent intent = new Intent();

		if (item != null && emptyView == false) {
			String number = item.getPhoneNumber();

			intent.setAction(ChatUtils.NEUSOFT_SINGLE_CHAT);
			intent.putExtra("contact", number);

			// Uses the known contact for the number if ChatUtils finds one; otherwise builds a
			// minimal item with that single number as its primary mobile number, the item's alias
			// and RCS status set.
			ContactItem contact = ChatUtils.getContactItem(number);
			if (contact == null) {
				contact = new ContactItem();
				ArrayList<ContactPhoneNumbers> contactNumbers = new ArrayList<ContactPhoneNumbers>();
				ContactPhoneNumbers contactNumber = new ContactPhoneNumbers();
				contactNumber.setPhoneNumber(number);
				contactNumber.setPrimaryStatus(true);
				contactNumber.setPhoneNumberType(getString(R.string.phoneTypeMobile));
				contactNumbers.add(contactNumber);
				contact.setPhoneNumList(contactNumbers);
				contact.setAlias(item.getAlias());
				contact.setRcsContactStatus(true);

			}

			intent.putExtra("contactItem", contact);
			intent.putExtra("isOriginator", true);
			intent.putExtra("chatOpenVkb", false);

		} else {
			intent.setAction(ChatUtils.NEUSOFT_SINGLE_CHAT);
			intent.putExtra("showEmptyView", true);
		}

		return intent;
	}

	/**
	 * Creates a contacts list view and an adapter for the list.
	 */
	private void createView() {

		// Set contact list filtering parameters
		mSettings = RcsSettings.getInstance();
		// If the settings instance is null, mShowSiltaContacts keeps its previous value, false on
		// a new instance.
		if (mSettings != null) {
			mShowSiltaContacts = mSettings.showSiltaContacts();
		}

		// createList must run before the listeners below and before setupUnknownNumberTextPhoto,
		// which reads mListAdapter.
		createList();

		if (mDualPane) {
			mView.findViewById(R.id.bottomActionMenuButtonPanel).setVisibility(View.VISIBLE);
		}

		// Runs after each empty-query filter pass. With no match it shows the loading text or the
		// RCS empty message; with matches it shows the list and, in dual-pane mode, restores the
		// checked row.
		mListFilterListener = new Filter.FilterListener() {
			@Override
			public void onFilterComplete(int count) {
				if (mView != null) {
					mView.findViewById(R.id.visibleAlphabetText).setVisibility(View.GONE);
					mContactListView.setVisibility(View.VISIBLE);

					// Zero results: loading text while the observer has nothing and is still
					// fetching, the empty message once fetching is finished, and loading text in
					// every other case.
					if (count == 0) {
						if (mContactListObserver != null && mContactListObserver.getContactCount() == 0
								&& !mContactListObserver.isContactFetchFinished()) {
							showFetchingContacts();
						} else if (mContactListObserver != null && mContactListObserver.isContactFetchFinished()) {
							showNoJoynContacts();
						} else {
							showFetchingContacts();
						}
					} else {
						mView.findViewById(R.id.frameLayout).setVisibility(View.VISIBLE);
						mView.findViewById(R.id.visibleAlphabetText).setVisibility(View.VISIBLE);
						int itemCount = 0;
						if (mListAdapter != null) {
							itemCount = mListAdapter.getCount();
						}

						// Check adapter item count and if contact fetch is not done, show the loading text
						if (itemCount > 0
								|| (mContactListObserver != null && mContactListObserver.isContactFetchFinished())) {
							hideNoContactsText();
							if (mDualPane) {
								// Reopens the checked chat if there is one; otherwise, when a
								// one-to-one chat stayed open while a search was closed, it finds
								// that contact's new row by id and re-checks it without reloading
								// the chat.
								if (mCurCheckPosition != ListView.INVALID_POSITION) {
									showChatSessionItem(mCurCheckPosition);
								} else if (mChatFragment != null && mCurrentItemsContactId != null
										&& !mChatFragment.isGroupChat()) {
									int index = getChatItemIndexByContactId(mCurrentItemsContactId);
									if (index != ListView.INVALID_POSITION && index < mContactListView.getCount()) {
										mCurCheckPosition = index;
										mContactListView.setItemChecked(index, true);
										// Scroll is posted with a delay so it is applied after the
										// list has taken the new filter result.
										setListSelection();
									}
								}
								// Cleared on every dual-pane pass, so a later refilter cannot
								// re-check an old contact.
								mCurrentItemsContactId = null;
							}
						} else {
							if (mShowSiltaContacts) {
								showFetchingContacts();
							}
						}
					}
				}
			}
		};

		// Runs after each query filter pass. Zero results pick the empty message matching the
		// current mode, and the unknown-number row is refreshed after every pass.
		mSearchFilterListener = new Filter.FilterListener() {
			@Override
			public void onFilterComplete(int count) {
				if (mView != null) {
					if (count == 0) {
						mView.findViewById(R.id.visibleAlphabetText).setVisibility(View.GONE);
						if (mShowSiltaContacts) {
							showNoJoynContacts();
						} else {
							showNoContacts();
						}
					} else {
						mView.findViewById(R.id.frameLayout).setVisibility(View.VISIBLE);
						mView.findViewById(R.id.visibleAlphabetText).setVisibility(View.VISIBLE);
						hideNoContactsText();
					}
					showSearchFieldNumberIfNeeded();
				}
			}
		};

		setupUnknownNumberTextPhoto();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(DTAG, "onResume");

		// Asks the observer again on every resume; any new data comes back through the observer
		// callbacks.
		if (mContactListObserver != null) {
			Log.d(DTAG, "onResume getContactList");
			mContactListObserver.getContactList();
		}

		if (mSettings != null) {
			// The setting may have been changed on the settings screen while paused; the flags are
			// reset and the list refiltered with an empty query.
			if (mShowSiltaContacts != mSettings.showSiltaContacts()) {
				mShowSiltaContacts = mSettings.showSiltaContacts();

				if (mShowSiltaContacts) {
					mListAdapter.setContactListFilterFlags(2);
				} else {
					mListAdapter.setContactListFilterFlags(6);
				}
				mListAdapter.getFilter().filter("", mListFilterListener);
			} else {
				// With the setting unchanged, only the empty-state text is updated to match the
				// current counts.
				if (mContactListObserver.getContactCount() == 0 && !mContactListObserver.isContactFetchFinished()) {
					showFetchingContacts();
				} else if (mShowSiltaContacts && mListAdapter.getCount() == 0) {
					showNoJoynContacts();
				} else if (!mShowSiltaContacts && mListAdapter.getCount() == 0) {
					showNoContacts();
				} else {
					hideNoContactsText();
				}
			}
		}

		// Re-applies a query that survived pause and resume to the search view from the last
		// onPrepareOptionsMenu and filters with it again.
		if (mSearchText != null && mSearchText.length() > 0) {
			mSearchView.setIconified(false);
			mSearchView.setQuery(mSearchText, false);
			mListAdapter.getFilter().filter(mSearchText, mSearchFilterListener);
			mSearchView.setVisibility(View.VISIBLE);
		}

		// Same polling check as in onActivityCreated, since polling may have started or stopped
		// while paused.
		try {
			if (mCapabilityApi.isCapabilityPollingOngoing()) {
				mView.findViewById(R.id.refreshContactsStatusLayout).setVisibility(View.VISIBLE);
			} else {
				mView.findViewById(R.id.refreshContactsStatusLayout).setVisibility(View.GONE);
			}
		} catch (Exception e) {
			mView.findViewById(R.id.refreshContactsStatusLayout).setVisibility(View.GONE);
		}


		try {
			// Status text from the host; failures are ignored and the current title stays.
			mTitleStatus = ((ISiltaActivityIf) (mContext)).getTitleStatusText();
			setStatusTitleText(mTitleStatus);
		} catch (Exception e) {
		}
	}
	

	@Override
	public void onDetach() {
		Log.d(DTAG, "onDetach");
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(DTAG, "onDestroy");

		// With a retained instance this runs only when the fragment is really destroyed, not on
		// rotation, so registration and the API connection live as long as the fragment.
		if (mContactListObserver != null) {
			mContactListObserver.unregisterContactStatusObserver(this);
		}
		mCapabilityApi.removeApiEventListener(mCapabilityApiListener);
		mCapabilityApi.disconnectApi();
		
		if (mListAdapter != null) {
			// Frees the adapter's cached avatar bitmaps.
			mListAdapter.releaseBitmapCache();
		}
	}

	public void openAddContactUi() {
		
	    try {

	        // Standard insert action with the contacts directory type, which opens the system
	        // new-contact screen; a failure to start it, such as no matching activity, is
	        // swallowed.
	        Intent i = new Intent("android.intent.action.INSERT");
	        i.setType("vnd.android.cursor.dir/contact");
	        startActivityForResult(i, INSERT_CONTACT_ACTIVITY_REQUEST_CODE);

	    } catch (Exception e) {

	    }
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * True while search mode was opened by a call from outside through makeSearchViewVisible or
	 * toggleSearchViewVisibility, rather than by tapping the search view.
	 */
	public boolean isSearchModeExternallyOpened() {
		return mSearchModeExternallyOpened;
	}

	public void toggleSearchViewVisibility() {
		makeSearchViewVisible(!isSearchModeExternallyOpened());
	}

	/**
	 * Closing resets the adapter edit count, clears the filter and forgets the query. The menu is
	 * always invalidated, and onPrepareOptionsMenu expands the search view while the flag is true.
	 */
	public void makeSearchViewVisible(boolean makeVisible) {
		if (mSearchModeExternallyOpened != makeVisible) {
			mSearchModeExternallyOpened = makeVisible;
			if (!makeVisible) {
				if (mListAdapter != null) {
					mListAdapter.setTextEditCount(0);
					mListAdapter.getFilter().filter("");
				}
				mSearchText = null;
			}
		}
		updateMenu();
	}

	private void setupUnknownNumberTextPhoto() {
		// Placeholder avatar for the unknown-number row, shown as a rounded image only when the
		// adapter shows avatars, which createList decides.
		ImageView photo = (ImageView) mView.findViewById(R.id.search_avatar);

		if (mListAdapter.getShowAvatars()) {
			photo.setVisibility(ImageView.VISIBLE);
			Bitmap defaultIcon = BitmapFactory.decodeResource(getResources(),
					R.drawable.bg_contact_list_empty_contact_image);
			photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
			photo.setImageDrawable(new RoundedRectBitmapDrawable(defaultIcon, mContext.getResources()
					.getDimensionPixelSize(R.dimen.contact_list_avatar_corner_radius), 0));
		} else {
			photo.setVisibility(ImageView.GONE);
		}
	}

	/**
	 * Create a list view and an adapter for it
	 */
	private void createList() {
		// Get the contacts list view and create an adapter
		if (mContactListView == null) {
			// An empty static list means no data yet: show the progress bar and hide the letter
			// header. With cached data and RCS-only mode, the RCS subset is rebuilt first because
			// it becomes the adapter's array.
			if (mContactItems.size() == 0) {
				showProgressBar(true);
				mView.findViewById(R.id.visibleAlphabetText).setVisibility(View.GONE);
			} else if (mShowSiltaContacts)
				setSiltaContactsList();
			mContactListView = (ListView) mView.findViewById(R.id.contactsListView);
			// The adapter gets the static list itself, and ContactHandler later replaces its array
			// through updateItemArray.
			mListAdapter = new ContactsListAdapter(mContext, R.layout.contact_item, (mShowSiltaContacts ? mInitialSiltaContactItems
					: mContactItems), mDualPane);
			if (mShowSiltaContacts) {
				mListAdapter.setContactListFilterFlags(2);
			} else {
				mListAdapter.setContactListFilterFlags(6);
			}
			mContactListView.setAdapter(mListAdapter);
			mContactListView.setFastScrollEnabled(true);
			// A view rebuilt after data has arrived starts invisible; mListFilterListener makes it
			// visible when the filter finishes, so unfiltered rows are not drawn.
			if (mIsContactListUpdated) {
				mContactListView.setVisibility(View.INVISIBLE);
				mListAdapter.getFilter().filter("", mListFilterListener);
			}

			// Avatars are dropped only in dual-pane mode when Utils reports too little space; the
			// width checked is the right pane width there and the screen width otherwise.
			int width = mView.getResources().getDisplayMetrics().widthPixels;
			if (mDualPane) {
				width = Utils.getRightDualLayoutPaneWidth(mContext);
			}

			if (mDualPane && !Utils.isEnoughSpaceForAvatars(width, mContext)) {
				mListAdapter.setShowAvatars(false);
				mView.findViewById(R.id.headerAvatarPadding).setVisibility(View.GONE);
			} else {
				mListAdapter.setShowAvatars(true);
				mView.findViewById(R.id.headerAvatarPadding).setVisibility(View.VISIBLE);
			}

			mContactListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// The letter header follows the first visible row on every scroll.
					setHeaderText(firstVisibleItem);
				}

			});

			mContactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@SuppressLint("NewApi")
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// Dual-pane opens the chat in the side pane; phones open the contact card,
					// with a scene transition on Lollipop and later.
					if (mDualPane) {
						showChatSessionItem(position);
					} else {
						ContactItem item = mListAdapter.getItem(position);
						Intent intent = ContactsCardActivity.createIntent(item);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							getActivity().startActivity(
									intent,
									ActivityOptions.makeSceneTransitionAnimation(getActivity()).toBundle());
						} else
							startActivity(intent);
					}
				}
			});
		}
	}

	/**
	 * Handle the header text
	 * 
	 */
	private void setHeaderText(int firstVisibleItem) {
		// Shows the upper-cased first character of the first visible row's phonebook name in the
		// default locale, e.g. "anna" shows "A".
		if (mListAdapter != null && mListAdapter.getCount() > 0 && firstVisibleItem < mListAdapter.getCount()) {
			ContactItem contactItem = mListAdapter.getItem(firstVisibleItem);
			if (contactItem != null) {
				String first = contactItem.getPbName().substring(0, 1);
				TextView alphabeticValue = (TextView) mView.findViewById(R.id.visibleAlphabetText);
				alphabeticValue.setText(first.toUpperCase(Locale.getDefault()));
			}
		}
	}

	/**
	 * Go to invite contacts activity
	 */
	public void onInviteContactsSelected() {
		// Show invite contacts activity
		Intent intent = new Intent(mContext, InviteContactsActivity.class);
		// Extras read by InviteContactsActivity to set its selection mode.
		intent.putExtra("chat_select", true);
		// Pass selection mode flag
		intent.putExtra("selection_mode_text", 3);
		intent.setFlags(1077936128);
		startActivity(intent);
	}

	public void showProgressBar(boolean show) {
		if (mView != null) {
			// Does nothing once the view is gone, because ContactHandler may call it late.
			ProgressBar progressBar = (ProgressBar) mView.findViewById(R.id.contacts_list_progressbar);
			if (show) {
				progressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Finds the first entry of the static list with the same non-empty contact id, records whether
	 * name, icon and RCS status already match, then merges the new data in. Returns true only for
	 * a match that was already equal; no match, a null item or an empty id return false, so the
	 * caller refreshes.
	 */
	private boolean updateContactItem(ContactItem item) {
		boolean ret = false;
		if (item != null) {
			if (item.getContactId() != null && item.getContactId().length() != 0) {
				for (int i = 0; i < mContactItems.size(); i++) {
					if (mContactItems.get(i).getContactId() != null
							&& mContactItems.get(i).getContactId().equals(item.getContactId())) {

						ret = mContactItems.get(i).contactNameAndIconAndRcsStatusEquals(item);
						mContactItems.get(i).update(item);
						break;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * This function receives contact list updates from ContactServiceObserver
	 * 
	 * @param list
	 */
	@Override
	public void contactListUpdated(final ArrayList<ContactItem> list, final boolean fetchFinished) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!((Activity) mContext).isFinishing()) {
					if(RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("airbus")){
					// For this customer variant the refresh bar, shown by startContactListRefresh,
					// is hidden once a list arrives.
					mView.findViewById(R.id.refreshContactsStatusLayout).setVisibility(View.GONE);
					}
					// From now on, a rebuilt view waits for its first filter pass before showing
					// the list.
					mIsContactListUpdated = true;
					Message msg = mHandler.obtainMessage();
					Bundle data = new Bundle();
					data.putParcelableArrayList("contactlist", (ArrayList<? extends Parcelable>) list.clone());
					data.putBoolean("finished", fetchFinished);
					msg.setData(data);
					msg.what = ContactHandler.CONTACT_LIST_REFRESH;
					mHandler.sendMessage(msg);
					mUpdateNeeded = false;
				}
			}
		});
	}

	/**
	 * This function receives contact updates from ContactServiceObserver
	 * 
	 * @param position
	 * @param item
	 */
	@Override
	public void contactUpdated(final int position, final ContactItem item) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!((Activity) mContext).isFinishing()) {
					Message msg = mHandler.obtainMessage();
					Bundle data = new Bundle();
					data.putParcelable("contact", item);
					data.putInt("position", position);
					msg.setData(data);
					msg.what = ContactHandler.REFRESH_CONTACT;
					mHandler.sendMessage(msg);
				}
			}
		});
	}

	private boolean mUpdateNeeded = false;

	/**
	 * Static with a WeakReference, so queued messages do not keep a destroyed fragment alive. It
	 * reaches the static mContactItems directly and the fragment's fields through the reference.
	 */
	static class ContactHandler extends Handler {
		private final WeakReference<ContactsListFragment> mFragment;
		final private static int REFRESH_CONTACT = 6;
		final private static int CONTACT_LIST_REFRESH = 4;

		ContactHandler(ContactsListFragment activity) {
			mFragment = new WeakReference<ContactsListFragment>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ContactsListFragment fragment = mFragment.get();
			// Messages are dropped once the fragment is collected or its activity is finishing.
			if (fragment != null && !((Activity) fragment.mContext).isFinishing()) {
				switch (msg.what) {
				case CONTACT_LIST_REFRESH:

					if (fragment.mListAdapter != null && mContactItems != null) {
						ArrayList<ContactItem> items = msg.getData().getParcelableArrayList("contactlist");
						msg.getData().getBoolean("finished");
						mContactItems.clear();
						// Each item is copied into the shared static list, which the adapter then
						// receives, and the progress bar is hidden.
						fillArray(items, mContactItems);
						fragment.mListAdapter.updateItemArray(mContactItems);
						fragment.showProgressBar(false);

						// Refilters with the live query so the results stay consistent while new
						// data arrives.
						if (fragment.mSearchText != null) {
							fragment.mListAdapter.getFilter().filter(fragment.mSearchText, fragment.mSearchFilterListener);
						} else {
							fragment.mListAdapter.getFilter().filter("", fragment.mListFilterListener);
						}
					}
					break;
				case REFRESH_CONTACT:
					if (fragment.mListAdapter != null && mContactItems != null) {
						int position = msg.getData().getInt("position");
						ContactItem item = (ContactItem) msg.getData().getParcelable("contact");
						if (mContactItems.size() > position) {
							boolean sameItem = false;
							// In RCS-only mode a changed item can enter or leave the filtered
							// list, for example when its RCS status changes, so the filter is run
							// again; in all-contacts mode a redraw is enough.
							if (fragment.mShowSiltaContacts) {
								sameItem = fragment.updateContactItem(item);
								if (!sameItem) {
									if (fragment.mContactListObserver != null
											&& fragment.mContactListObserver.getContactCount() == 0
											&& !fragment.mContactListObserver.isContactFetchFinished()) {
										fragment.showFetchingContacts();
									} else if (fragment.mSearchText != null) {
										fragment.mListAdapter.getFilter().filter(fragment.mSearchText,
												fragment.mSearchFilterListener);
									} else {
										fragment.mListAdapter.getFilter().filter("", fragment.mListFilterListener);
									}
								}
							} else {
								sameItem = fragment.updateContactItem(item);
							}
							// A redraw is skipped when the merged item's name, icon and RCS status
							// did not change.
							if (!sameItem) {
								fragment.mListAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				default:
					super.handleMessage(msg);
				} 
			}else {
				Log.d(DTAG, "ContactHandler::handleMessage activity finishing");
			}
		}
	}

	/**
	 * Offers a row that opens a contact card for the typed text when every character passes
	 * PhoneNumberUtils.isDialable, e.g. "+35840" shows the row and "anna" hides it.
	 */
	private void showSearchFieldNumberIfNeeded() {
		if (mView != null) {
			View unknownNumberText = mView.findViewById(R.id.unknownNumberLayout);
			if (mSearchText != null && mSearchText.length() > 0) {
				for (int i = 0; i < mSearchText.length(); i++) {
					char c = mSearchText.charAt(i);
					if (!PhoneNumberUtils.isDialable(c)) {
						unknownNumberText.setVisibility(View.GONE);
						return;
					}
				}
				TextView textView = (TextView) mView.findViewById(R.id.search_contact_name);
				textView.setText(mSearchText);
				textView.setVisibility(View.VISIBLE);
				// The text is stored as the tag so the click handler reads the value current at
				// click time.
				unknownNumberText.setTag(mSearchText);
				unknownNumberText.setVisibility(View.VISIBLE);
				unknownNumberText.setOnClickListener(new View.OnClickListener() {

					@SuppressLint("NewApi")
					@Override
					public void onClick(View button) {
						try {
							String text = (String) button.getTag();
							if (text != null) {
								ArrayList<ContactPhoneNumbers> numbers = new ArrayList<ContactPhoneNumbers>();
								ContactItem contact = new ContactItem();
								ContactPhoneNumbers number = new ContactPhoneNumbers();
								number.setPhoneNumber(text);
								number.setPrimaryStatus(true);
								numbers.add(number);

								contact.setPhoneNumList(numbers);
								// Opens the contact card for a new item holding only this primary
								// number.
								Intent detailsIntent = ContactsCardActivity.createIntent(contact);
								startActivity(detailsIntent);
							}
						} catch (Exception e) {

						}

					}
				});
			} else {
				TextView textView = (TextView) mView.findViewById(R.id.search_contact_name);
				textView.setText("");
				unknownNumberText.setTag("");
				unknownNumberText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Empty message for RCS-only mode, plus an underlined link that switches the filter to all
	 * contacts.
	 */
	private void showNoJoynContacts() {
		if (mView != null) {
			TextView emptyListText = (TextView) mView.findViewById(R.id.noContactsStatusText);

			if (emptyListText != null) {
				emptyListText.setText(getString(R.string.label_no_joyn_contacts));
				emptyListText.setVisibility(View.VISIBLE);
				mView.findViewById(R.id.visibleAlphabetText).setVisibility(View.GONE);

			}

			// The invite button appears only when no search text is entered.
			if (("OPENRCS".equals("OPENRCS") || "OPENRCS".equals("newnet") || "OPENRCS".equals("newnetbeta"))
					&& (mSearchText == null || mSearchText.isEmpty())) {
				mView.findViewById(R.id.invitePeopleToSiltaButton).setVisibility(View.VISIBLE);
				mView.findViewById(R.id.invitePeopleToSiltaButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onInvitePeopleToSiltaButtonClick(v);
					}
				});
			}
			TextView textDetailed = (TextView) mView.findViewById(R.id.noContactsStatusTextDetail);
			if (textDetailed != null) {
				textDetailed.setVisibility(View.VISIBLE);
				textDetailed.setClickable(true);
				textDetailed.setTextColor(getResources().getColor(R.color.general_accented_background));

				String text = getResources().getString(R.string.label_show_all_contacts);
				SpannableString content = new SpannableString(text);
				content.setSpan(new UnderlineSpan(), 0, text.length(), 0);
				textDetailed.setText(content);
				textDetailed.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onShowAllContactsClick(v);
					}
				});
			}
		}
	}

	/**
	 * Empty message for all-contacts mode; the invite button and detail link are hidden.
	 */
	private void showNoContacts() {
		if (mView != null) {
			TextView emptyListText = (TextView) mView.findViewById(R.id.noContactsStatusText);
			if (emptyListText != null) {
				emptyListText.setText(getString(R.string.label_no_contacts));
				emptyListText.setVisibility(View.VISIBLE);
				mView.findViewById(R.id.visibleAlphabetText).setVisibility(View.GONE);
			}
			mView.findViewById(R.id.invitePeopleToSiltaButton).setVisibility(View.GONE);
			TextView textDetailed = (TextView) mView.findViewById(R.id.noContactsStatusTextDetail);
			if (textDetailed != null) {
				textDetailed.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Hides every empty-state element and brings back the letter header.
	 */
	private void hideNoContactsText() {
		if (mView != null) {
			TextView emptyListText = (TextView) mView.findViewById(R.id.noContactsStatusText);
			if (emptyListText != null) {
				emptyListText.setVisibility(View.GONE);
				mView.findViewById(R.id.visibleAlphabetText).setVisibility(View.VISIBLE);
			}
			mView.findViewById(R.id.invitePeopleToSiltaButton).setVisibility(View.GONE);
			TextView textDetailed = (TextView) mView.findViewById(R.id.noContactsStatusTextDetail);
			if (textDetailed != null) {
				textDetailed.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Loading state: the status text says contacts are loading and the invite button is hidden.
	 */
	private void showFetchingContacts() {
   
		Log.d(DTAG, "showFetchingContacts");
		if (mView != null) {
			TextView text = (TextView) mView.findViewById(R.id.noContactsStatusText);
			if (text != null) {
				text.setVisibility(View.VISIBLE);
				text.setText(getString(R.string.label_loading_contacts));
			}
			mView.findViewById(R.id.invitePeopleToSiltaButton).setVisibility(View.GONE);
			TextView textDetailed = (TextView) mView.findViewById(R.id.noContactsStatusTextDetail);
			if (textDetailed != null) {
				textDetailed.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Saves the setting as off and also updates mShowSiltaContacts, so onResume sees no change and
	 * does not filter a second time; it then refilters with the live query if there is one.
	 */
	private void onShowAllContactsClick(View v) {
		// Show toast about filtering options
		Toast.makeText(mContext.getApplicationContext(), R.string.change_filtering_options_later_via_settings_toast,
				Toast.LENGTH_LONG).show();

		// Save setting
		mSettings.setShowSiltaContacts(false);
		mShowSiltaContacts = false;

		// Refresh contact list
		mListAdapter.setContactListFilterFlags(6);
		String filter = "";
		if (mSearchText != null && !mSearchText.isEmpty()) {
			filter = mSearchText;
		}
		if (!filter.isEmpty()) {
			mListAdapter.getFilter().filter(filter, mSearchFilterListener);
		} else {
			mListAdapter.getFilter().filter(filter, mListFilterListener);
		}
	}

	private void onInvitePeopleToSiltaButtonClick(View v) {
		((SiltaFragmentActivity) mContext).enableHapticFeedBack(v);
		onInviteContactsSelected();
	}

	/**
	 * Rebuilds the static RCS subset from mContactItems; both lists share the same item objects.
	 */
	private void setSiltaContactsList() {
		mInitialSiltaContactItems.clear();
		for (ContactItem item : mContactItems) {
			if (item.isRcsContact()) {
				mInitialSiltaContactItems.add(item);
			}
		}
	}

	/**
	 * A null status leaves the view untouched; an empty one hides the text.
	 */
	private void setStatusTitleText(String status) {

		if (mView != null && status != null) {
			TextView textView = (TextView) mView.findViewById(R.id.contactsListStatusText);

			if (textView != null) {
				if (status != null && status.length() != 0) {
					textView.setVisibility(View.VISIBLE);
					textView.setText(status);
				} else {
					textView.setVisibility(View.GONE);
				}
				mTitleStatus = status;
			}
		}
	}

	/**
	 * Posted so it runs after the current click or transaction. The search is closed first because
	 * the selected chat changed, then the menu is rebuilt.
	 */
	private void updateMenu() {
		Runnable updateTask = new Runnable() {
			@Override
			public void run() {
				try {
					closeSearchViewOnChatFragmentChange();
					getSherlockActivity().supportInvalidateOptionsMenu();
				} catch (Exception e) {
				}
			}
		};
		mHandler.post(updateTask);
	}

	/**
	 * Scrolls to the checked row after a 30 ms delay, and only while that row is still valid.
	 */
	private void setListSelection() {
		Runnable updateTask = new Runnable() {
			@Override
			public void run() {
				try {
					if (mCurCheckPosition != ListView.INVALID_POSITION) {
						mContactListView.setSelection(mCurCheckPosition);
					}
				} catch (Exception e) {
				}
			}
		};
		mHandler.postDelayed(updateTask, 30);
	}

	/**
	 * Unknown items go to the chat fragment in dual-pane mode; otherwise they are reported as not
	 * handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_item_refresh_contacts:
			startContactListRefresh();
			break;

		case R.id.menu_item_new_contact:
			openAddContactUi();
			break;
		case R.id.invite_contacts_menu_item:
			onInviteContactsSelected();
			break;
		default:
			if (mDualPane && mChatFragment != null) {
				handled = mChatFragment.optionsItemSelected(item);
			} else {
				handled = false;
			}

			break;
		}
		return handled;
	}

	/**
	 * Sets the menu item visibilities and the search view listeners.
	 * 
	 * @param menu
	 */
	@Override
	@SuppressLint("NewApi")
	public void onPrepareOptionsMenu(final Menu menu) {
		// These menu items are phone-only; in dual-pane mode the bottom action panel is used
		// instead.
		final boolean showChatMenuItem = !mDualPane;
		final boolean showAddContactMenuItem = !mDualPane;
		final boolean showSettingsMenuItem = !mDualPane;
		final boolean showSearchMenuItem = !mDualPane;
		final boolean showInviteContactsMenuItem = !mDualPane
				&& ("OPENRCS".equals("OPENRCS") || "OPENRCS".equals("newnet") || "OPENRCS".equals("newnetbeta"));

		if (!mSettings.getCustomerVariant().equalsIgnoreCase("airbus")) {
			menu.findItem(R.id.menu_item_chat).setVisible(showChatMenuItem);
			menu.findItem(R.id.menu_item_new_contact).setVisible(showAddContactMenuItem);
		} else {
			menu.findItem(R.id.menu_item_chat).setVisible(false);
			menu.findItem(R.id.menu_item_new_contact).setVisible(false);
		}
		// Refresh is shown only on phones while the service is registered.
		menu.findItem(R.id.menu_item_refresh_contacts).setVisible(
				mDualPane || !RcsSettings.getInstance().isServiceRegistered() ? false : true);
		menu.findItem(R.id.menu_item_settings).setVisible(showSettingsMenuItem);
		menu.findItem(R.id.menu_item_search).setVisible(showSearchMenuItem);
		menu.findItem(R.id.invite_contacts_menu_item).setVisible(showInviteContactsMenuItem);
		menu.findItem(R.id.menu_refresh_list).setVisible(false); // always false on
																	// contacts
																	// list
		setChatButtonVisibility(RcsSettings.getInstance().isServiceActivated());

		// The chat fragment adds its own items, but add participants stays hidden here; without a
		// chat, the chat items are removed.
		if (mDualPane && mChatFragment != null) {
			mChatFragment.prepareOptionsMenu(menu);
			menu.findItem(R.id.menu_item_add_participants).setVisible(false);
		} else {
			ChatSessionFragment.hideChatItemsFromMenu(getSiltaActivity(), menu);
		}

		// Dual-pane uses a search view from the activity layout, hidden until opened; phones use
		// the search action view. Listeners are bound again on each menu preparation.
		if (mDualPane && !isDetached()) {
			mSearchView = (SearchView) getActivity().findViewById(R.id.fragmentSearchView);
			mSearchView.setVisibility(View.GONE);
		} else {
			mSearchView = (SearchView) menu.findItem(R.id.menu_item_search).getActionView();
		}

		mSearchView.setOnQueryTextListener(mQueryListener);
		mSearchView.setQueryHint(mContext.getString(R.string.hint_search));
		mSearchView.setOnSearchClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setMenuItemVisibilitiesForSearchMode(menu);

				v.requestFocus();

			}
		});
		// Captured so the close listener can restore the visibilities from before the search.
		final boolean addContactVisible = showAddContactMenuItem;
		final boolean chatVisible = showChatMenuItem;
		final boolean settingsVisible = showSettingsMenuItem;
		final boolean inviteVisible = showInviteContactsMenuItem;

		// Restores the menu items, clears the filter, resets the outside-opened flag and forgets
		// the query; returning false lets the search view collapse as usual.
		mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				try {
					menu.findItem(R.id.menu_item_refresh_contacts).setVisible(
							mDualPane || !RcsSettings.getInstance().isServiceRegistered() ? false : true);
					if (!mSettings.getCustomerVariant().equalsIgnoreCase("airbus")) {
						menu.findItem(R.id.menu_item_new_contact).setVisible(addContactVisible);
						menu.findItem(R.id.menu_item_chat).setVisible(chatVisible);
					} else {
						menu.findItem(R.id.menu_item_new_contact).setVisible(false);
						menu.findItem(R.id.menu_item_chat).setVisible(false);
					}
					menu.findItem(R.id.menu_item_settings).setVisible(settingsVisible);
					menu.findItem(R.id.invite_contacts_menu_item).setVisible(inviteVisible);
					if (mListAdapter != null) {
						mListAdapter.setTextEditCount(0);
						mListAdapter.getFilter().filter("");
					}
					if (mSearchModeExternallyOpened) {
						mSearchModeExternallyOpened = false;
						updateMenu();
					}
				} catch (Exception e) {
					Log.d(DTAG, "SearchView:onClose", e);
				}
				mSearchText = null;
				return false;
			}
		});

		// Reopens search mode after the menu is rebuilt, when it was opened from outside.
		if (isSearchModeExternallyOpened()) {
			setMenuItemVisibilitiesForSearchMode(menu);
			mSearchView.setVisibility(View.VISIBLE);
			mSearchView.setIconified(false);
			mSearchView.requestFocus();
		}
	}

	/**
	 * Labels for the dual-pane bottom action menu, taken from a string array resource.
	 */
	public List<String> getItemsForBottomActionMenuDropdown() {
		return Arrays.asList(getResources().getStringArray(R.array.contacts_fragment_tablet_menu));
	}

	private void setMenuItemVisibilitiesForSearchMode(Menu menu) {
		menu.findItem(R.id.menu_item_new_contact).setVisible(false);
		menu.findItem(R.id.menu_item_chat).setVisible(false);
		menu.findItem(R.id.menu_item_settings).setVisible(false);
		menu.findItem(R.id.invite_contacts_menu_item).setVisible(false);
		menu.findItem(R.id.menu_item_refresh_contacts).setVisible(false);
	}

	/**
	 * When the tab loses focus, the chat is told, the status text is refreshed, and any search is
	 * fully reset. Exceptions are ignored.
	 */
	@Override
	public void onTabFocusLost() {
		try {
			if (mChatFragment != null) {
				mChatFragment.onFragmentFocusLost();
			}

			try {
				mTitleStatus = ((ISiltaActivityIf) (mContext)).getTitleStatusText();
				setStatusTitleText(mTitleStatus);
			} catch (Exception e) {
			}

			if (mSearchView != null) {
				mSearchView.setQuery("", false);
				mSearchView.clearFocus();
				if (!mSearchView.isIconified()) {
					mSearchView.setIconified(true);
				}
				mListAdapter.setTextEditCount(0);
				mListAdapter.getFilter().filter("");
				if (mDualPane) {
					mSearchView.setVisibility(View.GONE);
				}
				mSearchModeExternallyOpened = false;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The reason code becomes the status title, and the new-chat button follows whether the
	 * service is activated.
	 */
	@Override
	public void handleServiceStatusChanged(boolean serviceRegistered, boolean serviceActivated, String reasonCode) {
		setStatusTitleText(reasonCode);
		setChatButtonVisibility(serviceActivated);
		mServiceRegistered = serviceRegistered;

		if (mChatFragment != null) {
			mChatFragment.onRegistrationStatusChanged(serviceRegistered);
		}
	}

	/**
	 * Back handling order: close the chat share menu, then close the search, then in dual-pane
	 * mode clear the chat pane and uncheck its row, finally finish the activity when no chat is
	 * open. Phones return false once no search is open.
	 */
	@Override
	public boolean onBackPressed() {
		boolean handled = false;
		if (mChatFragment != null && mChatFragment.isShareMenuOpen()) {
			mChatFragment.closeShareMenu();
			handled = true;
			// If search view is visible
		} else if (mSearchView != null && !mSearchView.isIconified()) {
			mSearchView.setQuery(null, false);
			mSearchView.setIconified(true);
			if (mDualPane) {
				mSearchView.setVisibility(View.GONE);
			}
			mSearchModeExternallyOpened = false;
			handled = true;
		} else if (mDualPane) {
			if (mChatFragment != null) {
				mChatFragment.onNewIntentReceived(createIntent(null, true));
				mChatFragment = null;
				if (mCurCheckPosition != ListView.INVALID_POSITION && mCurCheckPosition < mContactListView.getCount()) {
					mContactListView.setItemChecked(mCurCheckPosition, false);
					mCurCheckPosition = ListView.INVALID_POSITION;
				}
				updateMenu();
			} else {
				((Activity) mContext).finish();
			}
			handled = true;
		}
		return handled;
	}

	/**
	 * Helper function for cloning arrays
	 * 
	 * @param original
	 * @param destination
	 */
	private static void fillArray(ArrayList<ContactItem> original, ArrayList<ContactItem> destination) {
		// Copies each item with the ContactItem copy constructor, so later changes to the source
		// do not reach the destination.
		destination.clear();
		for (int i = 0; i < original.size(); i++) {
			destination.add(new ContactItem(original.get(i)));
		}
	}

	/**
	 * Static list shared by every instance and by ContactHandler; it survives fragment recreation,
	 * so createList can show cached data at once.
	 */
	private static ArrayList<ContactItem> mContactItems = new ArrayList<ContactItem>();

	public ChatSessionFragment getChatSessionFragment() {
		return mChatFragment;
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are only forwarded, in dual-pane mode, to an open chat fragment.
		if (mDualPane) {
			// Only handle this from the ChatSessionFragment
			if (mChatFragment != null) {
				mChatFragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void newIntentReceived(Intent intent) {
	}

	/**
	 * The new-chat button exists only in the dual-pane bottom panel.
	 */
	private void setChatButtonVisibility(boolean activated) {
		if (mDualPane && mView != null) {
			ImageButton button = (ImageButton) mView.findViewById(R.id.bottomActionMenuButtonNewChat);
			if (activated) {
				button.setVisibility(View.VISIBLE);
			} else {
				button.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Resets the search. If text had been entered, the checked position refers to the filtered
	 * list, so it saves the checked row's contact id, unchecks it and refilters through
	 * mListFilterListener, which re-checks that contact at its new row, e.g. row 2 under "an" may
	 * become row 14.
	 */
	private void closeSearchViewOnChatFragmentChange() {
		if (mSearchView != null) {
			int letterCount = 0;
			letterCount = mSearchText == null ? 0 : mSearchText.length();
			mSearchView.setQuery("", false);
			mSearchView.clearFocus();
			mSearchText = null;
			if (!mSearchView.isIconified()) {
				mSearchView.setIconified(true);
			}
			if (mDualPane) {
				mSearchView.setVisibility(View.GONE);
			}
			if (letterCount > 0) {
				mCurCheckPosition = ListView.INVALID_POSITION;
				int position = mContactListView.getCheckedItemPosition();
				if (position != ListView.INVALID_POSITION) {
					ContactItem item = (ContactItem) mContactListView.getItemAtPosition(position);
					mContactListView.setItemChecked(position, false);
					if (item != null) {
						mCurrentItemsContactId = item.getContactId();
					}
				}
				mListAdapter.setTextEditCount(0);
				mListAdapter.getFilter().filter("", mListFilterListener);
			}
		}
	}

	/**
	 * Despite the parameter name, the value is compared case-insensitively with contact ids by a
	 * linear scan over the list view's current items.
	 */
	private int getChatItemIndexByContactId(String phoneNumber) {
		if (phoneNumber == null || phoneNumber.length() == 0) {
			return ListView.INVALID_POSITION;
		}
		for (int i = 0; i < mContactListView.getCount(); i++) {
			ContactItem object = (ContactItem) mContactListView.getItemAtPosition(i);
			if (object.getContactId() != null && object.getContactId().length() > 0
					&& phoneNumber.equalsIgnoreCase(object.getContactId())) {
				return i;
			}
		}
		return ListView.INVALID_POSITION;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Key events go only to an open chat fragment.
		return mChatFragment != null ? mChatFragment.dispatchKeyEvent(event) : false;
	}
	
	//Refresh all capabilities when CapabilityAPI is connected
	private boolean mRefreshContactsAfterCapsApiConnected = false;
	
	/**
	 * Only the connect event is used, to run a refresh that failed while the core service was
	 * unavailable.
	 */
	protected ClientApiListener mCapabilityApiListener = new ClientApiListener() {
		@Override
		public void handleApiDisabled() {
		}

		@Override
		public void handleApiDisconnected() {
		}

		@Override
		public void handleApiConnected() {
			if (mRefreshContactsAfterCapsApiConnected) {
				mRefreshContactsAfterCapsApiConnected = false;
				startContactListRefresh();
			}
		}
	};
	
	/**
	 * Shows or hides the refresh-status bar when capability polling starts or stops.
	 */
	@Override
	public void capabilityPollingStatusChanged(boolean activated) {
		Log.d(DTAG, "capabilityPollingStatusChanged: " + activated);
		try {
			if (activated) {
				mView.findViewById(R.id.refreshContactsStatusLayout).setVisibility(View.VISIBLE);
			} else {
				mView.findViewById(R.id.refreshContactsStatusLayout).setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For this customer variant, the observer updates custom contacts and the bar is shown if it
	 * reports true. Otherwise the capability refresh runs in the thread pool from API 11 on, where
	 * the default executor runs tasks one at a time.
	 */
	@SuppressLint("NewApi")
	public void startContactListRefresh() {
		if(RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("airbus")){
		if(mContactListObserver.updateCustomContacts()){
		mView.findViewById(R.id.refreshContactsStatusLayout).setVisibility(View.VISIBLE);
		}
		}else{
		ReguestAllContactsTask task = new ReguestAllContactsTask();
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
		}
	}
	
	/**
	 * Tears down the previous connection and its listener first, so only one API instance and
	 * listener exist, then connects a new instance.
	 */
	private void connectCapabilityApi() {

		if (mCapabilityApi != null) {
			mCapabilityApi.removeApiEventListener(mCapabilityApiListener);
			mCapabilityApi.disconnectApi();
		}

		mCapabilityApi = new CapabilityApi(getActivity());

		mCapabilityApi.addApiEventListener(mCapabilityApiListener);

		mCapabilityApi.connectApi();

	}
	
	@Override
	public String getFragmentName() {
		return DTAG;
	}

	/**
	 * On each keystroke it stores the query, clears the dual-pane selection when text is present,
	 * and filters through mSearchFilterListener. Returning false lets the search view keep its
	 * default handling.
	 */
	private final SearchView.OnQueryTextListener mQueryListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextChange(String newText) {
			mSearchText = newText;
			if (mDualPane && mSearchText != null && !mSearchText.isEmpty()) {
				mContactListView.clearChoices();
				mCurCheckPosition = ListView.INVALID_POSITION;
			}
			if (mListAdapter != null) {
				mListAdapter.setTextEditCount(newText.length());
				mListAdapter.getFilter().filter(newText, mSearchFilterListener);
			}

			return false;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			return false;
		}
	};
}
