/*
 * Shows the user's favorite contacts as a filterable list, and in dual-pane layouts also hosts a
 * chat session in the side pane. The contact observer from the host activity delivers lists
 * through favoriteListUpdated on the UI thread, which posts message 4 to ContactHandler. That
 * message copies the list into the static mHomeItems, hands it to the adapter and refilters.
 * Filter listeners then pick the empty-state text, restore the checked row and reopen the side
 * chat. The search view, menu callbacks and back handling share mSearchText, mCurCheckPosition and
 * mChatFragment. A CapabilityApi connection, opened in onActivityCreated and closed in onDestroy,
 * drives capability refreshes and the polling indicator.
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
import android.provider.ContactsContract;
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
 * Retained fragment (see onCreate), so its fields outlive configuration changes while its views
 * are rebuilt by onCreateView and torn down by destroyView.
 */
public class FavoritesListFragment extends SiltaFragment 
							implements FavoriteContactStatusObserver, ISiltaActivityFragment{
	public static final String DTAG = "FavoritesListFragment";
	private View mView = null;
	/**
	 * Obtained from the host activity in onActivityCreated; supplies the favorites list and the
	 * fetch state, and is the source of favoriteListUpdated callbacks once this fragment
	 * registers.
	 */
	private ContactListObserver mContactListObserver = null;
	
	protected Context mContext = null;
		
	private ContactsListAdapter mListAdapter = null;	
	private boolean mUpdateNeeded = false;
	private ListView mContactListView = null;	
	private ContactHandler mHandler = null;
	private RcsSettings mSettings = null;
	/**
	 * Local copy of the settings flag; chooses adapter filter flag 2 when true and 6 when false,
	 * and which empty-list message is shown.
	 */
	private boolean mShowSiltaContacts = false;
	/**
	 * Becomes true once the first list has arrived, so a later createList after view recreation
	 * hides the list and refilters instead of waiting for new data.
	 */
	private boolean mIsContactListUpdated = false;
	/**
	 * Used when no query is active; decides the empty-state text and restores the dual-pane
	 * selection after filtering.
	 */
	private Filter.FilterListener mListFilterListener = null;
	/**
	 * Used while a query is active; shows the "no contacts" text or the unknown-number row for the
	 * query.
	 */
	private Filter.FilterListener mSearchFilterListener = null;
	private SearchView mSearchView = null;
	/**
	 * Current search query; null or empty means no search. The retained instance keeps it, so
	 * onResume can restore the query in the search view.
	 */
	private String mSearchText = null;
	private String mTitleStatus = null;

	private boolean mDualPane = false;

	private ChatSessionFragment mChatFragment;
		
	/**
	 * Static, so all instances share it and it survives fragment recreation; the adapter is built
	 * over this list and ContactHandler replaces its contents when a new list arrives.
	 */
	private static ArrayList<ContactItem> mHomeItems = new ArrayList<ContactItem>();
	/**
	 * True while search has been opened through makeSearchViewVisible; onPrepareOptionsMenu then
	 * expands the search view and hides the other items.
	 */
	private boolean mSearchModeExternallyOpened = false;

	private static final int INSERT_CONTACT_ACTIVITY_REQUEST_CODE = 1;

	/*
	 * Variables for tablet style layout handling
	 */
	/** List selected item position */
	private int mCurCheckPosition = -1;
	/**
	 * Contact id of the row that was checked when a non-empty search was closed; the list filter
	 * listener uses it once to find that contact's new index in the full list, then clears it.
	 */
	private String mCurrentItemsContactId = null;
	
	private boolean mServiceRegistered = true;
    /**
     * Capability API.
     */
	private CapabilityApi mCapabilityApi;
	/**
	 * Set when a refresh fails because the core service is unavailable; handleApiConnected clears
	 * it and retries the refresh once.
	 */
	private boolean mRefreshContactsAfterCapsApiConnected = false;
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.contacts_list_view, container, false);
		// Read before createView because list creation, avatar sizing and the bottom action panel
		// all branch on the dual-pane flag.
		mDualPane = mView.getResources().getBoolean(R.bool.dual_pane);
		createView();
        return mView;
    }
    
    @Override
    public void onDestroyView () {
    	super.onDestroyView();
    	// Drops the list view and, in dual pane, the chat fragment this list added, so the next
    	// onCreateView starts from a fresh list.
    	destroyView();
    	mView = null;
    }
	
	@Override
	public void onAttach(Activity activity) {
		Log.d(DTAG, "onAttach");
		super.onAttach(activity);
		// The context and handler must exist before onActivityCreated and before any observer
		// callback, because both cast mContext to Activity and post to mHandler.
		mContext = activity;
		mHandler = new ContactHandler(this);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The host activity must implement ISiltaActivityIf; a different activity makes this cast
		// throw.
		mContactListObserver = ((ISiltaActivityIf)mContext).getContactServiceObserver();
		
		connectCapabilityApi();
		
		mTitleStatus = ((ISiltaActivityIf)mContext).getTitleStatusText();
		
		if(mContactListObserver != null)
		{
			mContactListObserver.registerFavoriteContactStatusObserver(this);
			
			// The shared list is only requested when it is empty. A cached list from an earlier
			// instance is shown at once, and onResume requests a fresh list either way.
			if(mHomeItems.size() == 0) {		
				if (mContactListObserver.getFavoriteContactCount() == 0) {
					showFetchingContacts();
				}
				mContactListObserver.getFavoriteContactList();
			}
		}		
		setStatusTitleText(mTitleStatus);
		
		if (mDualPane) {
			// In dual-pane mode, the list view highlights the selected item.
			// Make sure our UI is in the correct state.  
			if(savedInstanceState != null)
			{
				mCurCheckPosition = savedInstanceState.getInt("currentPosition");
			}

			// Single choice mode lets setItemChecked highlight the row whose chat is open in the
			// side pane.
			mContactListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			if (mCurCheckPosition != -1) {
				mContactListView.setSelection(mCurCheckPosition);
			}
			// With no saved position this is -1, which opens the chat pane in its empty view.
			showChatSessionItem(mCurCheckPosition);
		}
		
		// The API may not be connected yet, and a failing call is treated the same as "not
		// polling", so the indicator is hidden.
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
		
		/*
		 * Prevent fragment from being initialized again on orientation change.
		 */
		setRetainInstance(true);
	    // tell the fragment manager that it has menu entries of its own
		setHasOptionsMenu(true);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saved so that onActivityCreated can check the same row again in dual pane after the
		// activity is recreated.
		savedInstanceState.putInt("currentPosition", mCurCheckPosition);
		super.onSaveInstanceState(savedInstanceState);
	}
 
	/**
	 * Only the list view is cleared in single pane. In dual pane, the side chat fragment is also
	 * removed when this list created it.
	 */
	private void destroyView() {
		/*
		 * Destroy fragment
		 */
		mContactListView = null;

		/*
		 * Destroy ChatSessionFragment related stuff
		 */
		if (mDualPane) {
			
			try {
				boolean activityFinishing;
				// Without a context the activity is treated as finishing, which skips the
				// focus-lost call and the fragment removal.
				if (mContext == null || ((Activity) mContext).isFinishing()) {
					activityFinishing = true;
				} else {
					activityFinishing = false;
				}

				if (!activityFinishing && mChatFragment != null) {
					mChatFragment.onFragmentFocusLost();
				}
				
				boolean chatFragmentAddedInThisView = false;
				ChatSessionFragment currentFragment = (ChatSessionFragment) getSherlockActivity().
						getSupportFragmentManager().findFragmentById(R.id.chat_fragment);
				
				// A chat fragment whose "view" argument is 1 was created by this list (see
				// showChatSessionItem); only that one is removed here.
				if (!activityFinishing && currentFragment != null && currentFragment.isAdded() && currentFragment.isFragmentsViewCreated()) {
					
					Bundle extras = currentFragment.getArguments();
					if ( extras != null ) {
						if ( 1 == extras.getInt("view")) {
							chatFragmentAddedInThisView = true;
						} else {
							chatFragmentAddedInThisView = false;
						}
					}
				}
				
				if (chatFragmentAddedInThisView) {
					FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
					ft.remove(currentFragment);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.commitAllowingStateLoss();
					// Runs the removal right away, so the container is empty before the view
					// hierarchy goes away.
					getSherlockActivity().getSupportFragmentManager().executePendingTransactions();
					
				}
			} catch (Exception e) {
			} finally {
				// Cleared even if the transaction threw, so later menu and key handling never
				// forward to a fragment that has been torn down.
				mChatFragment = null;
			}
		}
	}

	/**
	 * Records the position and, in dual pane, checks that row and shows its chat in the side pane.
	 * It reuses a chat fragment that this list added, or replaces the pane with a new one. In
	 * single pane only the position is stored.
	 */
	void showChatSessionItem(int curCheckPosition) {
	    mCurCheckPosition = curCheckPosition;
		if (mDualPane) {
			// We can display everything in-place with fragments, so update
		    // the list to highlight the selected item and show the data.
			mContactListView.setItemChecked(curCheckPosition, true);
			
			boolean chatFragmentAddedInThisView = false;
			ChatSessionFragment currentFragment = (ChatSessionFragment) getSherlockActivity().
					getSupportFragmentManager().findFragmentById(R.id.chat_fragment);
			
			// A fragment is reusable only if it is added, its view exists and its arguments mark
			// it as created by this list with "view" equal to 1.
			if (currentFragment != null && currentFragment.isAdded() && currentFragment.isFragmentsViewCreated()) {
					
				Bundle extras = currentFragment.getArguments();
				if ( extras != null ) {
					if ( 1 == extras.getInt("view")) {
						// chat fragment added in current view created from
						// chat fragment - can reused
						chatFragmentAddedInThisView = true;
					} else {
						// chat fragment added in other view - should be replaced 
						chatFragmentAddedInThisView = false;
					}
				}
			}
			
			// The reused fragment is hidden, sent the new intent and shown again, so the switch
			// uses the fade transition instead of rebuilding the fragment.
			if (chatFragmentAddedInThisView) {
				if (currentFragment.isVisible() == true) {
					FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
					ft.hide(currentFragment);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.commitAllowingStateLoss();
					getSherlockActivity().getSupportFragmentManager().executePendingTransactions();
				}
				
				Intent intent;
				// Any out-of-range position shows the empty chat view. For example, with 5 items,
				// position 5 or -1 gives the empty view, while position 2 opens item 2 and keeps
				// the fragment as mChatFragment.
				if (mCurCheckPosition == -1 || mListAdapter.getCount() == 0 
						|| mListAdapter.getCount() <= curCheckPosition || curCheckPosition < 0) {
					intent = createIntent(null, true);
					mChatFragment = null;
				} else {
					intent = createIntent(mListAdapter.getItem(curCheckPosition), false);
					mChatFragment = currentFragment;
				}
				currentFragment.onNewIntentReceived(intent);
				
				FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
				ft.show(currentFragment);
			    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			    ft.commitAllowingStateLoss();
				
			} else {
				ChatSessionFragment details;
				if (mCurCheckPosition == -1 || mListAdapter.getCount() == 0 
						|| mListAdapter.getCount() <= curCheckPosition || curCheckPosition < 0) {
					// New instances get 1 as their last argument, which is what marks them as
					// created by this list in later reuse checks.
					details = ChatSessionFragment.newInstance(curCheckPosition, createIntent(null, true), 1);				
					mChatFragment = null;
				} else {
					details = ChatSessionFragment.newInstance(curCheckPosition, createIntent(mListAdapter.getItem(curCheckPosition), false), 1);
					mChatFragment = details;
				}
				
				FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.chat_fragment, details);
			    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			    ft.commitAllowingStateLoss();					
			}
			
 			// Posted through the handler, so the options menu is rebuilt after the transactions
 			// above have been queued.
 			updateMenu();
		}
	}

	/**
	 * Builds the single-chat intent the chat fragment receives. A null item or showEmptyView=true
	 * gives an empty-view intent. Otherwise the intent carries the item's phone number, a
	 * ContactItem and originator flags.
	 */
	private Intent createIntent(ContactItem selectedItem, boolean showEmptyView) {
		Intent intent = new Intent();
	
		if (null != selectedItem) {
		    if (showEmptyView) {
		        intent.setAction(ChatUtils.NEUSOFT_SINGLE_CHAT);
		        intent.putExtra("showEmptyView", true);
		    } else {
		    	// if not empty view, then re open fragment with new selected single chat
		        String remote = selectedItem.getPhoneNumber();
		        intent.setAction(ChatUtils.NEUSOFT_SINGLE_CHAT);
		        intent.putExtra("contact", remote);
		        // first check for contact by number..
		        ContactItem contactItem = ChatUtils.getContactItem(remote);
		        if (null == contactItem) {
		        	contactItem = new ContactItem();
		        	ArrayList<ContactPhoneNumbers> phoneNumbers = new ArrayList<ContactPhoneNumbers>();
		        	ContactPhoneNumbers phoneNumber = new ContactPhoneNumbers();
		        	phoneNumber.setPhoneNumber(remote);
		        	phoneNumber.setPrimaryStatus(true);
		        	phoneNumber.setPhoneNumberType(getString(R.string.phoneTypeMobile));
		        	phoneNumbers.add(phoneNumber);
		        	contactItem.setPhoneNumList(phoneNumbers);
		        	contactItem.setAlias(selectedItem.getAlias());
		        	contactItem.setRcsContactStatus(true);
		        }	    	
		        intent.putExtra("contactItem", contactItem);
		        intent.putExtra("isOriginator", true);
		        intent.putExtra("chatOpenVkb", false);
		    }
		} else {
			intent.setAction(ChatUtils.NEUSOFT_SINGLE_CHAT);
			intent.putExtra("showEmptyView", true);
		}
		return intent;
	}

	/**
	 * Reads the settings flag, builds the list and adapter, and creates both filter listeners. The
	 * listeners capture fields, not the view, so they stay valid across later createList calls.
	 */
	private void createView()
	{		
		mSettings =  RcsSettings.getInstance();
		if(mSettings != null)
		{
			mShowSiltaContacts = mSettings.showSiltaContacts();
		}

		createList();
	
		if (mDualPane) {
			mView.findViewById(R.id.bottomActionMenuButtonPanel).setVisibility(View.VISIBLE);
		}
		
		mListFilterListener = new Filter.FilterListener() {
			
			public void onFilterComplete(int count) {
				if (mView != null) {
					mView.findViewById(R.id.visibleAlphabetText).setVisibility(View.GONE);
					mContactListView.setVisibility(View.VISIBLE);
					
					// With no rows: if nothing has been fetched and fetching is still running,
					// show loading. If fetching has finished, show the no-joyn-contacts text. Any
					// other case also shows loading.
					if(count == 0)
					{					
						if(mContactListObserver != null && mContactListObserver.getFavoriteContactCount() == 0
								&& !mContactListObserver.isContactFetchFinished())	
						{
							showFetchingContacts();
						}
						else if(mContactListObserver != null && mContactListObserver.isContactFetchFinished())
						{
							showNoJoynContacts();
						}
						else
						{
							showFetchingContacts();
						}
					}
					else
					{
						mView.findViewById(R.id.frameLayout).setVisibility(View.VISIBLE);
						mView.findViewById(R.id.visibleAlphabetText).setVisibility(View.VISIBLE);						
						int itemCount = 0;
						if (mListAdapter != null) {
						    itemCount = mListAdapter.getCount();
						}
						
						// The filter reported rows but the adapter is empty while fetching is
						// still going on; only loading text is shown, and only in the filtered
						// mode.
						if(itemCount <=0 && 
								(mContactListObserver == null || !mContactListObserver.isContactFetchFinished()))
						{
							if(mShowSiltaContacts)
							{
								showFetchingContacts();
							}
						}
						else
						{
							hideNoContactsText();
							
							if(mDualPane)
	    				    {
								// A stored position reopens its chat. Otherwise a contact id saved
								// when a search closed is turned into its index in the full list,
								// so the checked row matches the open one-to-one chat.
								if(mCurCheckPosition != -1){
								    showChatSessionItem(mCurCheckPosition);								
								} else if ( mChatFragment != null && mCurrentItemsContactId != null && ! mChatFragment.isGroupChat()) {
								    int listIndex = getChatItemIndexByContactId(mCurrentItemsContactId);
								    if (listIndex != -1 && listIndex < mContactListView.getCount()) {
								        /*
								         * Update item checked position as it is later used in onResume().
								         * After this chat fragment on top is same as will be shown in list view. 
								         */
								        mCurCheckPosition = listIndex;
								        mContactListView.setItemChecked(listIndex, true);
								        setListSelection();
								    }
								}
								
								// Used only once, so a later filter pass does not move the check
								// again.
								mCurrentItemsContactId = null;
								
	    				    }							
						}
					}
				}				
			}
		};
		
		mSearchFilterListener = new Filter.FilterListener() {
			
			public void onFilterComplete(int count) {
				
				if(mView != null)
				{
					if(count == 0)
					{
						mView.findViewById(R.id.visibleAlphabetText).setVisibility(View.GONE);
						if(mShowSiltaContacts)
						{
							showNoJoynContacts();
						}
						else
						{
							showNoContacts();
						}
					}
					else
					{
						mView.findViewById(R.id.frameLayout).setVisibility(View.VISIBLE);
						mView.findViewById(R.id.visibleAlphabetText).setVisibility(View.VISIBLE);
						hideNoContactsText();
					}
					
					showSearchFieldNumberIfNeeded();
				}
			}
		};
		
		// Must run after createList, because it reads the avatar setting that createList chooses
		// from the pane width.
		setupUnknownNumberTextPhoto();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
	}	

	@Override
	public void onResume() {
		super.onResume();
		Log.d(DTAG,"onResume");
		if(mContactListObserver != null)
		{
			Log.d(DTAG,"onResume getFavoriteContactList");
			// A fresh list is requested on every resume; it arrives through favoriteListUpdated.
			mContactListObserver.getFavoriteContactList();			
		}
		
		if(mSettings != null)
		{
			// The setting may have changed in another screen while paused. If so, the filter flags
			// are reapplied and the full list is refiltered; otherwise only the empty-state text
			// is brought up to date.
			if(mShowSiltaContacts != mSettings.showSiltaContacts())
			{
				mShowSiltaContacts = mSettings.showSiltaContacts();
				if(mShowSiltaContacts)
				{
					mListAdapter.setContactListFilterFlags(2);						
				}
				else
				{
					mListAdapter.setContactListFilterFlags(6);						
				}
				
				mListAdapter.getFilter().filter("", mListFilterListener);
			}
			else if(mContactListObserver.getContactCount() == 0 
					&& !mContactListObserver.isContactFetchFinished())
			{
				showFetchingContacts();
			}
			else if(mShowSiltaContacts && mListAdapter.getCount() == 0)
			{
				showNoJoynContacts();
			}
			else if(!mShowSiltaContacts && mListAdapter.getCount() == 0 )
			{
				showNoContacts();
			}
			else
			{
				hideNoContactsText();
			}
		}
		
		// The retained query is restored into the search view and reapplied to the adapter.
		// mSearchView is only set by onPrepareOptionsMenu, so a non-empty query needs the menu to
		// have been prepared before.
		if(mSearchText != null && mSearchText.length() > 0)
		{
			mSearchView.setIconified(false);
			mSearchView.setQuery(mSearchText, false);
			
			mListAdapter.getFilter().filter(mSearchText, mSearchFilterListener);
			mSearchView.setVisibility(View.VISIBLE);
		}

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
			// The host may not provide the status text at this point; a failure leaves the current
			// title as it is.
			mTitleStatus = ((ISiltaActivityIf)mContext).getTitleStatusText();
			setStatusTitleText(mTitleStatus);
		}
		catch (Exception e)
		{}
		
		
	}

	@Override
	public void onDetach() {
		Log.d(DTAG, "onDetach");
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(DTAG,"onDestroy");
		// Unregistering stops further list callbacks, which would otherwise post work for a
		// destroyed fragment.
		if (mContactListObserver != null) {
			mContactListObserver.unregisterFavoriteContactStatusObserver(this);
		}
		// The listener is removed before disconnecting, so no connection event reaches this
		// fragment after destroy.
		mCapabilityApi.removeApiEventListener(mCapabilityApiListener);
		mCapabilityApi.disconnectApi();
		if (mListAdapter != null) {
			mListAdapter.releaseBitmapCache();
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
	 * Opens the system contact editor; errors such as no app handling the insert action are
	 * swallowed.
	 */
	public void openAddContactUi() {

		try {
			Intent i = new Intent(Intent.ACTION_INSERT);
			i.setType(ContactsContract.Contacts.CONTENT_TYPE);
			startActivityForResult(i, INSERT_CONTACT_ACTIVITY_REQUEST_CODE);
		}
		catch (Exception ex) {
		}
	}

	public boolean isSearchModeExternallyOpened() {
		return mSearchModeExternallyOpened;
	}

	public void toggleSearchViewVisibility() {
		// Flips the externally opened search state.
		makeSearchViewVisible(!isSearchModeExternallyOpened());
	}

	/**
	 * Closing resets the adapter's edit count and filters with an empty query, which brings back
	 * the full list, and drops the stored query. The menu is invalidated in both directions, so
	 * onPrepareOptionsMenu can expand or hide the search view.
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

	/**
	 * Prepares the avatar of the unknown-number search row with the placeholder image and rounded
	 * corners, or hides it when the list shows no avatars.
	 */
	private void setupUnknownNumberTextPhoto() {
		ImageView img = (ImageView)mView.findViewById(R.id.search_avatar);
		if(mListAdapter.getShowAvatars())
		{
			img.setVisibility(View.VISIBLE);
	        Bitmap photo = BitmapFactory.decodeResource(this.getResources(),
	                R.drawable.bg_contact_list_empty_contact_image);
	        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
	        RoundedRectBitmapDrawable roundedRectBitmapDrawable = new RoundedRectBitmapDrawable(
	                photo,
	                mContext.getResources().getDimensionPixelSize(
	                        R.dimen.contact_list_avatar_corner_radius), 0);
	        img.setImageDrawable(roundedRectBitmapDrawable);		
		}
		else
		{
			img.setVisibility(View.GONE);
		}
	}

	/**
	 * Only builds the list when mContactListView is null, which holds on first creation and after
	 * destroyView.
	 */
	private void createList() {
		if(mContactListView == null)
		{
			// An empty shared list means no data yet, so the progress bar shows until
			// ContactHandler hides it.
			if(mHomeItems.size() == 0) {
				showProgressBar(true);
				mView.findViewById(R.id.visibleAlphabetText).setVisibility(View.GONE);
			}
			mContactListView = (ListView) mView.findViewById(R.id.contactsListView);
			// The adapter is backed by the static mHomeItems, so a list cached by an earlier
			// instance appears at once.
			mListAdapter = new ContactsListAdapter(mContext, R.layout.contact_item, mHomeItems, mDualPane);
			if(mShowSiltaContacts)
			{
				mListAdapter.setContactListFilterFlags(2);						
			}
			else
			{
				mListAdapter.setContactListFilterFlags(6);						
			}
			mContactListView.setAdapter(mListAdapter);
			mContactListView.setFastScrollEnabled(true);
			
			// Data already arrived in an earlier view. The list stays hidden until
			// mListFilterListener makes it visible, so no unfiltered rows flash.
			if(mIsContactListUpdated)
			{
				mContactListView.setVisibility(View.INVISIBLE);
				mListAdapter.getFilter().filter("", mListFilterListener);
			}
			
			int mContainerWidth;
			// In dual pane the avatar check uses the width that Utils gives for the right
			// dual-pane layout pane instead of the full screen width.
			mContainerWidth = mView.getResources().getDisplayMetrics().widthPixels;
			if(mDualPane)
			{
				mContainerWidth = Utils.getRightDualLayoutPaneWidth(mContext);
			}
			
			// Avatars are dropped only in dual pane when Utils reports too little space; the
			// header padding is hidden with them so the columns stay aligned.
			if(mDualPane && !Utils.isEnoughSpaceForAvatars(mContainerWidth, mContext))
			{
	        	mListAdapter.setShowAvatars(false);
	        	mView.findViewById(R.id.headerAvatarPadding).setVisibility(View.GONE);
			}
			else
			{
	        	mListAdapter.setShowAvatars(true);
	        	mView.findViewById(R.id.headerAvatarPadding).setVisibility(View.VISIBLE);				
			}
						
			mContactListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// Keeps the letter overlay in step with the first visible row while scrolling.
					setHeaderText(firstVisibleItem);					
				}
			});
			
			mContactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@SuppressLint("NewApi")
				@Override
				public void onItemClick(AdapterView<?> arg0, View view,
						int position, long id) {
						// In dual pane the click opens the chat in the side pane; in single pane
						// it opens the contact card activity.
						if (mDualPane) {
							// In dual-pane mode, show the chat session fragment
							showChatSessionItem(position);
						} else {
							// In single-pane mode, start the ContactsCardActivity
							//activity to show the selected item.
							ContactItem contactItem = mListAdapter.getItem(position);
							Intent ccIntent = ContactsCardActivity.createIntent(contactItem);
			
							// Scene transition animations need API 21; older devices get a plain
							// start.
							if (Build.VERSION.SDK_INT >= 21) {
								getActivity().startActivity(ccIntent,
										ActivityOptions.makeSceneTransitionAnimation(getActivity()).toBundle());
							} else {
								startActivity(ccIntent);
							}
						}
					}
				});
		}
	}
	
	/**
	 * Shows the first character of the top row's pbName, upper-cased in the default locale; for
	 * example, pbName "anna" gives "A". The bounds check skips positions beyond the filtered
	 * count.
	 */
	private void setHeaderText(int firstVisibleItem)
	{
		if(mListAdapter != null && mListAdapter.getCount() > 0 && firstVisibleItem < mListAdapter.getCount())
		{
			ContactItem contactItem = mListAdapter.getItem(firstVisibleItem);
			if(contactItem != null)
			{
				String visibleAlphabet = contactItem.getPbName().substring(0, 1);
				TextView alphabeticValue = (TextView)mView.findViewById(R.id.visibleAlphabetText);
				alphabeticValue.setText(visibleAlphabet.toUpperCase(Locale.getDefault()));
			}
		}
	}

	public void onInviteContactsSelected() {
		
		// Opens contact selection in its invite mode; no-history keeps it off the back stack.
		Intent intent = new Intent(mContext, InviteContactsActivity.class);
		intent.putExtra("chat_select", true);
		intent.putExtra("selection_mode_text", 3);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivity(intent);
	}
	
	/**
	 * Does nothing once the view has been destroyed, which matters because ContactHandler can call
	 * it late.
	 */
	public void showProgressBar(boolean visible)
	{
		if(mView != null) {
			final ProgressBar progressBar = (ProgressBar)mView.findViewById(R.id.contacts_list_progressbar);
			
			if (visible) {
				progressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Finds the shared item with the same contact id, applies the new data, and returns whether
	 * name, icon and RCS status were already equal. It returns false when the id is null or empty
	 * or no item matches, and then callers refresh the list.
	 */
	private boolean updateContactItem(ContactItem item)
	{
		boolean sameItem = false;
		
		if(item != null &&
				item.getContactId() != null && item.getContactId().length() != 0)
		{
			for(int i = 0; i < mHomeItems.size(); i++)
			{
				if(mHomeItems.get(i).getContactId() != null &&
						mHomeItems.get(i).getContactId().equals(item.getContactId()))
				{
					sameItem = mHomeItems.get(i).contactNameAndIconAndRcsStatusEquals(item);
					mHomeItems.get(i).update(item);
					break;
				}
			}
		}		
		
		return sameItem;
	}
	
	/**
	 * FavoriteContactStatusObserver methods
	 */

	@Override
	public void favoriteListUpdated(final ArrayList<ContactItem> contacts) {
		((Activity)mContext).runOnUiThread(new Runnable() {
			
			@Override
		    public void run()
		    {
				// Callbacks may arrive off the UI thread, so the work is moved onto it and skipped
				// while the activity finishes. The list is cloned before it is put into the
				// message, so later changes by the observer cannot alter what the handler copies.
				if(!((Activity)mContext).isFinishing())
				{
                    // For this customer variant the refresh indicator is hidden as soon as a list
                    // arrives, since its refresh is started through the observer (see
                    // startContactListRefresh).
                    if(RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("airbus"))
                    {
                        mView.findViewById(R.id.refreshContactsStatusLayout).setVisibility(View.GONE);
                    }
					mIsContactListUpdated = true;

					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putParcelableArrayList("contactlist", (ArrayList<? extends Parcelable>) contacts.clone());
					b.putBoolean("finished", true);
					msg.setData(b);
					// Message 4 is handled in ContactHandler, which replaces mHomeItems and
					// refilters.
					msg.what = 4;
					mHandler.sendMessage(msg);
					
					mUpdateNeeded = false;
				 }  
		  }
		});

	}
	
	@Override
	public void favoriteContactUpdated(ContactItem item) {
	}
	
	/**
	 * Shows the query as an unknown number when every character is dialable. For example, "+12345"
	 * shows the row and opens a contact card for that number on tap, while "12ab" hides it. An
	 * empty or null query clears the row.
	 */
	private void showSearchFieldNumberIfNeeded()
	{
		if(mView != null)
		{
			View unknownNumberText = mView.findViewById(R.id.unknownNumberLayout);
				
			if(mSearchText != null && mSearchText.length() > 0)
			{
				for(int i = 0; i < mSearchText.length(); i++)
				{
					if(!PhoneNumberUtils.isDialable(mSearchText.charAt(i)))
					{
						unknownNumberText.setVisibility(View.GONE);
						return;
					}
				}
		
				TextView name = (TextView) mView
						.findViewById(R.id.search_contact_name);
				name.setText(mSearchText);
				name.setVisibility(View.VISIBLE);
				// The number is kept in the tag, so the click handler always reads the query
				// current at the last filter, not the one at the time the listener was attached.
				unknownNumberText.setTag(mSearchText);
				unknownNumberText.setVisibility(View.VISIBLE);
				unknownNumberText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try 
						{
							String number = (String) v.getTag();
		
							if (number != null) {
								ArrayList<ContactPhoneNumbers> phoneNumbersList = new ArrayList<ContactPhoneNumbers>();
								ContactItem contact = new ContactItem();
								ContactPhoneNumbers phoneNumbers = new ContactPhoneNumbers();
								phoneNumbers.setPhoneNumber(number);
								phoneNumbers.setPrimaryStatus(true);phoneNumbersList.add(phoneNumbers);
								contact.setPhoneNumList(phoneNumbersList);
								// Open contact details activity for selected
								// number
								Intent ccIntent = ContactsCardActivity.createIntent(contact);
								startActivity(ccIntent);
							}
						} catch (Exception ex) {
		
						}
					}
				});
			}
			else
			{
				TextView name = (TextView) mView.findViewById(R.id.search_contact_name);
				name.setText("");
				unknownNumberText.setTag("");
				unknownNumberText.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Empty-state for the filtered mode: a no-joyn-contacts message, an invite button when no
	 * query is active, and an underlined link that switches to showing all contacts.
	 */
	private void showNoJoynContacts()
	{
		if(mView != null)
		{
			TextView emptyListText = (TextView)mView.findViewById(R.id.noContactsStatusText);
								
			if(emptyListText != null)
			{
				emptyListText.setText(getString(R.string.label_no_joyn_contacts));
				emptyListText.setVisibility(View.VISIBLE);
				mView.findViewById(R.id.visibleAlphabetText).setVisibility(View.GONE);
			}
			if( ("OPENRCS".equals("OPENRCS")
					|| "OPENRCS".equals("newnet")
	        		|| "OPENRCS".equals("newnetbeta"))
					&& (mSearchText == null || mSearchText.isEmpty())
	        	  )
	        {
	            mView.findViewById(R.id.invitePeopleToSiltaButton).setVisibility(View.VISIBLE);
	            mView.findViewById(R.id.invitePeopleToSiltaButton).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onInvitePeopleToSiltaButtonClick(v);
					}
				});
	        }
			
			// The accented, underlined text works as a link; tapping it turns the filter off for
			// good through onShowAllContactsClick.
			TextView textDetailed = (TextView)mView.findViewById(R.id.noContactsStatusTextDetail);
			if(textDetailed != null)
			{
				textDetailed.setVisibility(View.VISIBLE);
				textDetailed.setClickable(true);
				textDetailed.setTextColor(getResources().getColor(R.color.general_accented_background));
                String contactString = getResources().getString(R.string.label_show_all_contacts);
                SpannableString contactStringUnderlined = new SpannableString(contactString);
                contactStringUnderlined.setSpan(new UnderlineSpan(), 0, contactString.length(), 0);
                textDetailed.setText(contactStringUnderlined);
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
	 * Empty-state when all contacts are shown: only the message, with the invite button and the
	 * detail link hidden.
	 */
	private void showNoContacts()
	{
		if(mView != null)
		{
			TextView emptyListText = (TextView)mView.findViewById(R.id.noContactsStatusText);

			if(emptyListText != null)
			{				
				emptyListText.setText(getString(R.string.label_no_contacts));
				emptyListText.setVisibility(View.VISIBLE);
				mView.findViewById(R.id.visibleAlphabetText).setVisibility(View.GONE);
			}
			mView.findViewById(R.id.invitePeopleToSiltaButton).setVisibility(View.GONE);
			TextView textDetailed = (TextView)mView.findViewById(R.id.noContactsStatusTextDetail);
			if(textDetailed != null)
			{
				textDetailed.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Hides all empty-state views and shows the letter overlay again; the overlay is only restored
	 * when the status text view exists.
	 */
	private void hideNoContactsText()
	{
		if(mView != null)
		{
			TextView emptyListText = (TextView)mView.findViewById(R.id.noContactsStatusText);
								
			if(emptyListText != null)
			{				
				emptyListText.setVisibility(View.GONE);
				mView.findViewById(R.id.visibleAlphabetText).setVisibility(View.VISIBLE);
			}
			mView.findViewById(R.id.invitePeopleToSiltaButton).setVisibility(View.GONE);
			
			TextView textDetailed = (TextView)mView.findViewById(R.id.noContactsStatusTextDetail);
			if(textDetailed != null)
			{
				textDetailed.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows the loading message and the detail line and hides the invite button; safe to call
	 * late, since it checks for a view first.
	 */
	private void showFetchingContacts()
	{
		Log.d(DTAG,"showFetchingContacts");
		if(mView != null)
		{
			TextView text = (TextView)mView.findViewById(R.id.noContactsStatusText);
			
			if(text != null)
			{
				text.setVisibility(View.VISIBLE);
				text.setText(getString(R.string.label_loading_contacts));
			}
			mView.findViewById(R.id.invitePeopleToSiltaButton).setVisibility(View.GONE);
			TextView textDetailed = (TextView)mView.findViewById(R.id.noContactsStatusTextDetail);
			if(textDetailed != null)
			{
				textDetailed.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Saves "show all contacts" into settings, switches the adapter to flag 6 and refilters. A
	 * non-empty query keeps the search listener; otherwise the full-list listener runs.
	 */
	private void onShowAllContactsClick(View v)
	{
		Toast.makeText(mContext.getApplicationContext(), R.string.change_filtering_options_later_via_settings_toast, Toast.LENGTH_LONG).show();
		mSettings.setShowSiltaContacts(false);
		mShowSiltaContacts = false;
		mListAdapter.setContactListFilterFlags(6);
				
		String UIChar = "";
		if(mSearchText != null && !mSearchText.isEmpty()){
			UIChar= mSearchText;
		}
	
		if(!UIChar.isEmpty()){
			mListAdapter.getFilter().filter(UIChar, mSearchFilterListener);
		}
		else{
			mListAdapter.getFilter().filter(UIChar, mListFilterListener);
		}
		
	}
	
	/**
	 * The host must be a SiltaFragmentActivity for the haptic call.
	 */
	private void onInvitePeopleToSiltaButtonClick(View v)
	{
        ((SiltaFragmentActivity)mContext).enableHapticFeedBack(v);
		onInviteContactsSelected();
	}
	
	/**
	 * A null text is ignored and keeps the previous mTitleStatus; an empty text hides the status
	 * line but is still stored.
	 */
	private void setStatusTitleText(String text)
	{
		if(mView != null && text != null)
		{
			TextView textView = (TextView)mView.findViewById(R.id.contactsListStatusText);
			
			if(textView != null)
			{
				if(text == null || text.length() == 0)
				{
					textView.setVisibility(View.GONE);
				}
				else
				{
					textView.setVisibility(View.VISIBLE);
					textView.setText(text);
				}
					
				mTitleStatus = text;
			}
		}
	}
	
	/**
	 * Posted so it runs after the current UI work. Any open search is closed first, then the
	 * options menu is invalidated, which calls onPrepareOptionsMenu again. Errors, for example
	 * after detaching, are ignored.
	 */
	private void updateMenu() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				try
				{
					closeSearchViewOnChatFragmentChange();				
					getSherlockActivity().supportInvalidateOptionsMenu();
				}
				catch (Exception e)
				{
				}
			}
		});
	}
	
    /**
     * Scrolls to the checked row 30 ms later, reading mCurCheckPosition when it runs, so a
     * position changed in between is used instead.
     */
    private void setListSelection() {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    if (mCurCheckPosition != -1) {
                            mContactListView.setSelection(mCurCheckPosition);
                    }
                }
                catch (Exception e) {
                }
            }
        }, 30);
    }

    /**
     * Refresh, new contact and invite are handled here; in dual pane any other item is forwarded
     * to the open chat fragment, and false is returned when none is open.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean result = false;
        switch (item.getItemId()) {
        case R.id.menu_item_refresh_contacts:
            startContactListRefresh();
            result = true;
            break;

		case R.id.menu_item_new_contact:
			openAddContactUi();
			result = true;
			break;
        case R.id.invite_contacts_menu_item:
            onInviteContactsSelected();
            result = true;
            break;
			
        default:
            if (mDualPane && mChatFragment != null) {
                result = mChatFragment.optionsItemSelected(item);
            }
        }

        return result;
    }

    /**
     * Called each time the menu is invalidated. In dual pane all contact-list items are hidden,
     * and the chat fragment decides on its own items. The search view is looked up again and its
     * listeners attached again every time.
     */
    @SuppressLint("NewApi")
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        final boolean showChatMenuItem = !mDualPane;
        final boolean showAddContactMenuItem = !mDualPane;
        final boolean showSettingsMenuItem = !mDualPane;
        boolean showSearchMenuItem = !mDualPane;
		final boolean showInviteContactsMenuItem = !mDualPane && ("OPENRCS".equals("OPENRCS")
	    		|| "OPENRCS".equals("newnet")
	    		|| "OPENRCS".equals("newnetbeta"));
		
        // This customer variant never shows the chat and new-contact items.
        if(!mSettings.getCustomerVariant().equalsIgnoreCase("airbus"))
        {
            menu.findItem(R.id.menu_item_chat).setVisible(showChatMenuItem);
            menu.findItem(R.id.menu_item_new_contact).setVisible(showAddContactMenuItem);
        }
        else
        {
            menu.findItem(R.id.menu_item_chat).setVisible(false);
            menu.findItem(R.id.menu_item_new_contact).setVisible(false);
        }
        // Refresh only makes sense while registered with the service, and only in single pane.
        menu.findItem(R.id.menu_item_refresh_contacts).setVisible(!mDualPane && RcsSettings.getInstance().isServiceRegistered());
        menu.findItem(R.id.menu_item_settings).setVisible(showSettingsMenuItem);
        menu.findItem(R.id.menu_item_search).setVisible(showSearchMenuItem);
        menu.findItem(R.id.invite_contacts_menu_item).setVisible(showInviteContactsMenuItem);
        menu.findItem(R.id.menu_refresh_list).setVisible(false);

        setChatButtonVisibility(RcsSettings.getInstance().isServiceActivated());
        
        if (mDualPane && mChatFragment != null) {
            mChatFragment.prepareOptionsMenu(menu);
            // dont show at preset add participants item
            menu.findItem(R.id.menu_item_add_participants).setVisible(false);
        } else {
            // There never is chat selected from contacts list
            // so this will hide chat specific menu items 
            ChatSessionFragment.hideChatItemsFromMenu(getSiltaActivity(), menu);
        }

        // Dual pane uses a search view placed in the activity layout, hidden until search is
        // opened; single pane uses the action view of the search menu item.
        if (mDualPane && isDetached() == false) {
            mSearchView = (SearchView)getActivity().findViewById(R.id.fragmentSearchView);
            mSearchView.setVisibility(View.GONE);
        } else {
            mSearchView = (SearchView)menu.findItem(R.id.menu_item_search).getActionView();
        }

        mSearchView.setOnQueryTextListener(mQueryListener);
        mSearchView.setQueryHint(mContext.getString(R.string.hint_search));
        
        mSearchView.setOnSearchClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Expanding search hides the other menu items; onClose below restores them.
                setMenuItemVisibilitiesForSearchMode(menu);
                v.requestFocus();
            }
        });
        
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            
            @Override
            public boolean onClose() {
                try 
                {
                    // Restores the same visibilities onPrepareOptionsMenu computed, then clears
                    // the filter and leaves externally opened search mode. Returning false lets
                    // the SearchView collapse itself.
                    menu.findItem(R.id.menu_item_refresh_contacts).setVisible(!mDualPane && RcsSettings.getInstance().isServiceRegistered());
                    if(!mSettings.getCustomerVariant().equalsIgnoreCase("airbus"))
                    {
                        menu.findItem(R.id.menu_item_new_contact).setVisible(showAddContactMenuItem);
						menu.findItem(R.id.menu_item_chat).setVisible(showChatMenuItem);
                    }
                    else
                    {
                        menu.findItem(R.id.menu_item_new_contact).setVisible(false);
                        menu.findItem(R.id.menu_item_chat).setVisible(false);
                    }
                    menu.findItem(R.id.menu_item_settings).setVisible(showSettingsMenuItem);
                    menu.findItem(R.id.invite_contacts_menu_item).setVisible(showInviteContactsMenuItem);
                    
                    if (mListAdapter != null) {
                        mListAdapter.setTextEditCount(0);
                        mListAdapter.getFilter().filter("");                    	
                    }

                    if (mSearchModeExternallyOpened) {
                        mSearchModeExternallyOpened = false;
                        // Invalidating the menu lets onPrepareOptionsMenu hide the dual-pane
                        // search view again.
                        updateMenu();
                    }
                }
                catch (Exception ex) {
                    Log.d(DTAG,"SearchView:onClose",ex);
                }

                mSearchText = null;
                return false;
            }
        });

        // Search opened through makeSearchViewVisible is expanded and focused here, because only
        // this method holds the search view.
        if (isSearchModeExternallyOpened()) {
            setMenuItemVisibilitiesForSearchMode(menu);
            mSearchView.setVisibility(View.VISIBLE);
            mSearchView.setIconified(false);
            mSearchView.requestFocus();
        }
	}

	public List<String> getItemsForBottomActionMenuDropdown() {
		// Entries come from a string array resource, in resource order.
		return Arrays.asList(getResources().getStringArray(R.array.contacts_fragment_tablet_menu));
	}

    /**
     * Hides every item except search while a query is being edited.
     */
    private void setMenuItemVisibilitiesForSearchMode(Menu menu) {
        menu.findItem(R.id.menu_item_new_contact).setVisible(false);
		menu.findItem(R.id.menu_item_chat).setVisible(false);
        menu.findItem(R.id.menu_item_settings).setVisible(false);
        menu.findItem(R.id.invite_contacts_menu_item).setVisible(false);
        menu.findItem(R.id.menu_item_refresh_contacts).setVisible(false);
    }
    
    /**
     * Each text change stores the query and refilters through mSearchFilterListener. In dual pane
     * a non-empty query clears the checked row, because positions in the filtered list no longer
     * match mCurCheckPosition.
     */
    private final SearchView.OnQueryTextListener mQueryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String newText) {
            mSearchText = newText;

            if (mDualPane && mSearchText != null && !mSearchText.isEmpty()) {
                // If in dual pane mode and search is used
                // then we should remove item check status as it may be there
                // if chat fragment restored when Search API menu selected
                mContactListView.clearChoices();
                mCurCheckPosition = -1;
            }

            if (mListAdapter != null) {
                // The adapter is told the query length.
                mListAdapter.setTextEditCount(newText.length());
                mListAdapter.getFilter().filter(newText, mSearchFilterListener);
            }
            // Returning false leaves the default SearchView handling in place; submitting does
            // nothing extra, since filtering already ran on each change.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }
    };	

    /**
     * Refreshes all capabilities off the UI thread. If the core service is not available, it goes
     * back to the main thread, sets the retry flag and reconnects, so handleApiConnected starts
     * the refresh again once.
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
				e.printStackTrace();
			}
			return null;
		}
    }

	@Override
	public void onTabFocusLost() {
		try{
			if (mChatFragment != null) {
				mChatFragment.onFragmentFocusLost();
			}
	        
			try {
				mTitleStatus = ((ISiltaActivityIf)mContext).getTitleStatusText();
				setStatusTitleText(mTitleStatus);
			}
			catch (Exception e)
			{}
			
			if(mSearchView!= null){
				mSearchView.setQuery("", false);
				mSearchView.clearFocus();
				if (!mSearchView.isIconified()) {
					mSearchView.setIconified(true);
				}
				mListAdapter.setTextEditCount(0);
				// Filtering without a listener restores the full list but leaves the empty-state
				// text as it is.
				mListAdapter.getFilter().filter("");
				if (mDualPane) {
					mSearchView.setVisibility(View.GONE);
				}
				mSearchModeExternallyOpened = false;
			}
		}catch(Exception e){}
	}

	@Override
	public String getFragmentName() {
		return DTAG;
	}
	
	@Override
	public void handleServiceStatusChanged(boolean isRegistered,
			boolean isServiceActivated, String servicStatusText) {
		setStatusTitleText(servicStatusText);
		setChatButtonVisibility(isServiceActivated);
		mServiceRegistered = isRegistered;
		if (mChatFragment != null) {
			mChatFragment.onRegistrationStatusChanged(mServiceRegistered);
		}
	}
	
	/**
	 * The back key is handled in this order: close the chat share menu, then collapse an open
	 * search, then in dual pane close the open chat, or finish the activity when none is open. In
	 * single pane with nothing open it returns false, so the caller handles back.
	 */
	@Override
	public boolean onBackPressed() {
		boolean actionTaken = false;
		if (mChatFragment != null && mChatFragment.isShareMenuOpen()) {
			mChatFragment.closeShareMenu();
			actionTaken = true;
		} else if (mSearchView != null && !mSearchView.isIconified()) {
			mSearchView.setQuery(null, false);
			mSearchView.setIconified(true);
			if (mDualPane) {
				mSearchView.setVisibility(View.GONE);
			}
			mSearchModeExternallyOpened = false;
			actionTaken = true;
		} else if (mDualPane) {
			if (mChatFragment != null) {
				// Sending the empty-view intent blanks the side pane without removing the
				// fragment; the checked row is cleared only if its index is still in range.
				mChatFragment.onNewIntentReceived(createIntent(null, true));
				mChatFragment = null;
				if (mCurCheckPosition != -1 &&
						mCurCheckPosition < mContactListView.getCount()) {
					mContactListView.setItemChecked(mCurCheckPosition, false);
					mCurCheckPosition = -1;
				}
				updateMenu();
			} else {
				((Activity) mContext).finish();
			}
			actionTaken = true;
		}
		
		return actionTaken;
	}
	
    /**
     * Clears the target and fills it with copies of each source item, so mHomeItems never shares
     * instances with the message data.
     */
    private static void fillArray(ArrayList<ContactItem> source, ArrayList<ContactItem> target)
    {
    	target.clear();
    	for(int i=0; i < source.size(); i++)
    	{
    		target.add(new ContactItem(source.get(i)));
    	}
    }
    
    public ChatSessionFragment getChatSessionFragment() {
    	return mChatFragment;
    }
    
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    	if (mDualPane && mChatFragment != null) {
    		mChatFragment.onActivityResult(requestCode, resultCode, data);
    	}
    }
    
    @Override
    public void newIntentReceived(Intent intent)
    {
    }
    
    /**
     * Holds the fragment weakly, so queued messages do not keep a destroyed fragment alive.
     * Messages are dropped once the fragment is gone or its activity is finishing.
     */
    static class ContactHandler extends Handler {
        private final WeakReference<FavoritesListFragment> mFragment;
        
        ContactHandler(FavoritesListFragment activity) {
            mFragment = new WeakReference<FavoritesListFragment>(activity);
        }
        
        @Override
		public void handleMessage(Message msg) {
        	
			int pos = -1;
			final FavoritesListFragment parent = mFragment.get();
			
			if(parent != null && !((Activity)parent.mContext).isFinishing())
			{						
	            switch(msg.what)
	            {
				// Replaces the shared list with the delivered one, updates the adapter, hides the
				// progress bar and refilters. A non-null query, even an empty one, goes through
				// the search listener; only null uses the full-list listener.
				case 4:
				{
					if(parent.mListAdapter != null && mHomeItems != null)
					{
						Bundle b = msg.getData();
						ArrayList<ContactItem> contacts = b.getParcelableArrayList("contactlist");
						b.getBoolean("finished");
						mHomeItems.clear();
						fillArray(contacts, mHomeItems);
						parent.mListAdapter.updateItemArray(mHomeItems);
						parent.showProgressBar(false);
						if(parent.mSearchText != null)
						{
							parent.mListAdapter.getFilter().filter(parent.mSearchText, parent.mSearchFilterListener);
						}
						else
						{
							parent.mListAdapter.getFilter().filter("", parent.mListFilterListener);
						}
					}					
					break;
				}
				// Updates one contact. The position only serves as a bound check against the
				// shared list; the update itself matches by contact id. In the filtered mode a
				// changed item also causes a refilter, or loading text while nothing is fetched
				// yet.
				case 6:
				{					
					if(parent.mListAdapter != null && mHomeItems != null)
					{					
						pos = msg.getData().getInt("position");
						ContactItem contact = msg.getData().getParcelable("contact");
						boolean sameItem = false;
						
						if(mHomeItems.size() > pos)
						{			
							if(!parent.mShowSiltaContacts)
							{
								sameItem = parent.updateContactItem(contact);
							}
							else if(parent.mShowSiltaContacts)
							{
								sameItem = parent.updateContactItem(contact);
								
								if(!sameItem)
								{
									if(parent.mContactListObserver != null && parent.mContactListObserver.getContactCount() == 0
											&& !parent.mContactListObserver.isContactFetchFinished())
									{
										parent.showFetchingContacts();
									}
									else if(parent.mSearchText != null)
									{
										parent.mListAdapter.getFilter().filter(parent.mSearchText, parent.mSearchFilterListener);
									}
									else
									{
										parent.mListAdapter.getFilter().filter("", parent.mListFilterListener);
									}
								}
							}
							
							// Redraw only when name, icon or RCS status differ, or no matching
							// item was found.
							if(!sameItem)
							{
								parent.mListAdapter.notifyDataSetChanged();
							}
						}
					}
					
					break;
				}
	            default:
	                	super.handleMessage(msg);
	                	break;
	            } 	
			}
			else
			{
				Log.d(DTAG, "ContactHandler::handleMessage activity finishing");
			}
		}
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Key events go to the open chat fragment; with none open they are reported as not
		// consumed.
		return mChatFragment != null ? mChatFragment.dispatchKeyEvent(event) : false;
	}
	

    /**
     * Capability API listener
     */
    protected ClientApiListener mCapabilityApiListener = new ClientApiListener() {

		@Override
		public void handleApiDisconnected() {
		}

		@Override
		public void handleApiDisabled() {
		}

		// Only the reconnect started by ReguestAllContactsTask sets the flag, so a normal connect
		// never starts a refresh.
		@Override
		public void handleApiConnected() {
			if (mRefreshContactsAfterCapsApiConnected) {
				mRefreshContactsAfterCapsApiConnected = false;
				startContactListRefresh();
			}
		}
    };
    
	/**
	 * Any earlier connection is released and its listener removed first, so repeated calls keep
	 * one connection and one listener. It uses getActivity, so the fragment must be attached.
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

	/**
	 * The new-chat button exists only in the dual-pane bottom panel; in single pane this is a
	 * no-op.
	 */
	private void setChatButtonVisibility(boolean visible) {
		if (!mDualPane || mView == null) {
			return;
		}
		
		ImageButton button = (ImageButton)mView.findViewById(R.id.bottomActionMenuButtonNewChat);
		if (visible) {
			button.setVisibility(View.VISIBLE);
		} else {
			button.setVisibility(View.GONE);			
		}
	}
	
	/**
	 * Collapses search and clears the query. If a query had text, the filtered indices no longer
	 * match the full list, so the checked contact's id is saved, the check and stored position are
	 * cleared, and a full-list filter runs. For example, a contact checked at filtered index 0 and
	 * found at index 3 in the full list is checked again at 3 by mListFilterListener.
	 */
	private void closeSearchViewOnChatFragmentChange() {	
		if (mSearchView != null) {
	        int textLength = mSearchText == null ? 0 : mSearchText.length();
	        
	        mSearchView.setQuery("", false);
	        mSearchView.clearFocus();
	        mSearchText = null;
	        if (!mSearchView.isIconified()) {
	            mSearchView.setIconified(true);
	        }
	        
	        if (mDualPane) {
	            mSearchView.setVisibility(View.GONE);
	        }
	        
	        if (textLength > 0) {
	        	mCurCheckPosition = -1;
	        	
	        	int checkedPosition = mContactListView.getCheckedItemPosition();
	        	if (checkedPosition != ListView.INVALID_POSITION) {
			        ContactItem contactItem = (ContactItem)mContactListView.getItemAtPosition(checkedPosition);
			        mContactListView.setItemChecked(checkedPosition, false);
			        if (contactItem != null) {
			        	mCurrentItemsContactId = contactItem.getContactId(); 
			        }
	        	}
                mListAdapter.setTextEditCount(0);
                mListAdapter.getFilter().filter("", mListFilterListener);	
	        }
		}
	}
	
	/**
	 * Linear, case-insensitive search for the contact id in the list as it is displayed; returns
	 * -1 for a null or empty id or when no row matches.
	 */
	private int getChatItemIndexByContactId(String contactId) {
	    if (contactId == null  || contactId.length() == 0) {
	        return -1;
	    }

	    for (int i = 0; i < mContactListView.getCount(); i++) {
            ContactItem object = (ContactItem)mContactListView.getItemAtPosition(i);
            if (object.getContactId() != null && object.getContactId().length() > 0 && contactId.equalsIgnoreCase(object.getContactId())) {
                return i;
            }
	    }
	    
	    return -1;
	}

    /**
     * Called when capability polling starts or stops; shows or hides the refresh indicator.
     * Errors, such as a destroyed view, are only logged.
     */
    @Override
    public void capabilityPollingStatusChanged(boolean activated) {
        Log.d(DTAG, "capabilityPollingStatusChanged: " + activated);
        try{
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
	 * This customer variant refreshes through the observer and shows the indicator only when that
	 * update started. Other variants run ReguestAllContactsTask, on the thread pool from API 11 so
	 * it does not wait behind other AsyncTasks.
	 */
	@SuppressLint("NewApi")
	public void startContactListRefresh() {
		if(RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("airbus"))
		{
			if (mContactListObserver.updateCustomContacts()) {
				mView.findViewById(R.id.refreshContactsStatusLayout).setVisibility(View.VISIBLE);
			}
		}
		else
		{
			ReguestAllContactsTask task = new ReguestAllContactsTask();
			if(Build.VERSION.SDK_INT >= 11) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		}
	}
}
