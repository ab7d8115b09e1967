/*
 * Shows one contact's card: a header with avatar, name, service status and presence panel, one
 * list row of action buttons per phone number, and a footer button. Data flows from the
 * ContactItem in the start intent into mPhoneNumList; getCapabilities fills mCapabilities from
 * ContactsManager, updateCapabilities masks it by activation and registration state, and
 * populateListItems turns both into adapter rows. The capability and presence APIs are connected
 * in onCreate, and capability broadcasts, registration broadcasts and a messages-database observer
 * trigger later refreshes. Presence actions run in AsyncTasks and report back through MyHandler,
 * which clears mPresenceAsyncTaskRunning; mIsNewIntentStarted blocks repeated launches until the
 * next onResume.
 */
package fi.dormeza.rcshub.application;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.transition.Slide;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.chat.ChatUtils;
import fi.dormeza.rcshub.filetransfer.FileTransferInitiateActivity;
import fi.dormeza.rcshub.ipcall.IpCallCallStateListener;
import fi.dormeza.rcshub.ipcall.IpCallIntentApi;
import fi.dormeza.rcshub.ipcall.IpCallService;
import fi.dormeza.rcshub.presence.PresenceContentPanel;
import fi.dormeza.rcshub.presence.PresenceUtils;
import fi.dormeza.rcshub.provider.eab.ContactsManager;
import fi.dormeza.rcshub.provider.messaging.RichMessagingData;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.api.client.ClientApiException;
import fi.dormeza.rcshub.service.api.client.ClientApiListener;
import fi.dormeza.rcshub.service.api.client.capability.Capabilities;
import fi.dormeza.rcshub.service.api.client.capability.CapabilityApi;
import fi.dormeza.rcshub.service.api.client.contacts.ContactInfo;
import fi.dormeza.rcshub.service.api.client.contacts.ContactsApi;
import fi.dormeza.rcshub.service.api.client.eventslog.EventsLogApi;
import fi.dormeza.rcshub.service.api.client.presence.FavoriteLink;
import fi.dormeza.rcshub.service.api.client.presence.PresenceApi;
import fi.dormeza.rcshub.service.api.client.presence.PresenceInfo;
import fi.dormeza.rcshub.utils.NetworkUtils;
import fi.dormeza.rcshub.utils.RoundedRectBitmapDrawable;
import fi.dormeza.rcshub.utils.Utils;
import fi.dormeza.rcshub.utils.logger.Logger;
import fi.dormeza.rcshub.videoshare_new.VideoShareService;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import junit.framework.Assert;

/**
 * Implementing PresenceContentPanel.ActionHandler lets the embedded presence panel call back into
 * onRevokePresence, onSharePresence, onUnblockPresence and onAcceptPresenceInvitation, which share
 * the single-task guard and progress UI with the share-presence list item.
 */
public class ContactsCardActivity extends BaseActivity implements PresenceContentPanel.ActionHandler {
	private final static String DTAG = "ContactsCardActivity";
	
	
	/**
	 * Action put on the intent that sendFileButtonClick sends to FileTransferInitiateActivity, so
	 * that screen can tell the transfer was started from inside the app.
	 */
	public static final String FILE_TRANSFER_FROM_APP = "fi.dormeza.rcshub.FILE_TRANSFER_FROM_APP";
	
	// Presence API related tasks
	
    private static final int PRESENCE_UNBLOCK_TASK = 0;
    /**
     * Task codes travel in Message.arg1 to MyHandler and select the failure toast in
     * showPresenceAsyncTaskFailedToast; the unblock code above is 0.
     */
    private static final int PRESENCE_REVOKE_TASK = 1;
    private static final int PRESENCE_INVITE_TASK = 2;
    /**
     * Delay in milliseconds before a presence task's result is handed to MyHandler; the result
     * Runnable is scheduled with postDelayed, so the progress spinner stays up at least this long
     * after the API call returns.
     */
    private static final int PRESENCE_API_POST_DELAY = 1000;
    
    
    // References to supporting libraries
    
    private CapabilityApi mCapabilityApi;
    
    /**
     * Used by the three presence tasks from background threads; whether it may be used is tracked
     * in mPresenceApiConnected by mPresenceApiApiListener.
     */
    private PresenceApi mPresenceApi;
    
	/**
	 * Set by onCreateOptionsMenu and onPrepareOptionsMenu and null until the menu exists;
	 * setupFavoriteItem skips its work while it is null.
	 */
	private Menu mActionBarMenu = null;

    /**
     * Created lazily by updateHeaderPresenceContent when a presence relationship exists and
     * removed from the header and nulled again when it ends.
     */
    private PresenceContentPanel mPresenceContentPanel;
	
    /**
     * Guard set by the click handlers when they launch a chat, file transfer, video share or call;
     * it is reset only in onResume, so further taps are ignored until the user comes back to this
     * screen.
     */
    private boolean mIsNewIntentStarted = false;
	
	/**
	 * True while one presence task is in flight; set right after execute and cleared by MyHandler
	 * or by the catch blocks, and every presence action checks it so only one runs at a time.
	 */
	private boolean mPresenceAsyncTaskRunning = false;
	
	/**
	 * The contact shown, read from the "contactItem" parcelable extra; later changes are merged
	 * into this same object with update(), so the presence panel, which was given this reference,
	 * sees them.
	 */
	private ContactItem mContact = null;
    
    /**
     * Primary number of the contact, refreshed in refreshContent; it drives the title fallback,
     * the favorite lookup, the IM block check and the contact-info broadcast match.
     */
    private String mPhoneNumber = null;
    
    /**
     * Every number of the contact; refilled by refreshContent and sorted in place by
     * populateListItems, so its order after the first population is the list's order.
     */
    private ArrayList<ContactPhoneNumbers> mPhoneNumList = null; 
    
    private RcsSettings mSettings = null;
    
    /**
     * Registration state, read from settings in onCreate and onResume and overwritten by
     * RegistrationStateBroadcastReceiver from the "status" extra; it masks capabilities and VoIP
     * availability.
     */
    protected boolean mRegistered = false;
    
    /**
     * Set once setupAvatar has run with a measured width, so the pre-draw listener it registers
     * stops calling it again.
     */
    private boolean mAvatarLayoutInitialUpdateDone = false;
    
    private boolean mIsActivated = false;
    
    /**
     * Built in the field initializer with this activity as context; used only for the IM-blocked
     * query in onPrepareOptionsMenu.
     */
    private ContactsApi mContactsApi = new ContactsApi(this);
    
    /**
     * Guards handleApiConnected so capability requests for all numbers are sent once per
     * connection; cleared on disconnect or disable so the next connect requests again.
     */
    private boolean mCapabilityApiConnected = false;
    
    /**
     * A new instance is registered in onResume and unregistered and nulled in onPause, so
     * capability broadcasts are handled only while the screen is in the foreground.
     */
    private CapabilityIntentReceiver mReceiver = null;
    
    /**
     * Registered in onCreate and unregistered in onDestroy, so registration and contact-info
     * broadcasts are handled even while the screen is paused.
     */
    private RegistrationStateBroadcastReceiver mRegistrationReceiver = null;
    
    /**
     * Keyed by the number strings of mPhoneNumList; only numbers passing the filter in
     * getCapabilities get an entry, so containsKey also decides whether a row gets
     * capability-based buttons.
     */
    private HashMap<String, Capabilities> mCapabilities = null;
    
    private int mPresenseStatusIconId = 0;
    
    /**
     * Created in a field initializer while the activity is constructed on the main thread, so the
     * no-argument Handler constructor binds it to the main Looper and its messages and posted
     * Runnables touch views safely.
     */
    private MyHandler mHandler = new MyHandler(this);
    
    protected boolean mPresenceApiConnected = false;

    /** Events log API */
    private EventsLogApi mEventLogApi = null;
    
    /** Messages Database Observer */
    private ContentObserver mMessageDatabaseObserver = null;
    
    protected Logger mLogger = Logger.getLogger(getClass().getName());
    
    private ListView mListView = null;
    
    private ContactsCardListAdapter mArrayAdapter = null;
    
    private ImageView mAvatar = null;
    
    /**
     * Header view added to mListView; setupCapabilityItem, updateTitleStatusText and
     * updateHeaderPresenceContent look up their views inside it.
     */
    private View mListHeader = null;
    
    private View mListFooter = null;
    
    private ArrayList<ContactsCardListItem> mListItems = null;
    
    /**
     * Last unread one-to-one chat count per RCS-capable number; updateUnreadMessageCounter
     * compares against it to decide whether the rows need rebuilding, and populateListItems copies
     * it into rows.
     */
    private HashMap<String, Integer> mUnreadMessageCount = null;
    
    /**
     * On connect, requests capabilities for every number of the contact; mPhoneNumList is created
     * in onCreate before connectApi, so it is non-null by the time this callback can run.
     */
    protected ClientApiListener mCapabilityApiListener = new ClientApiListener() {
    	@Override
    	public void handleApiDisconnected() {
    		mCapabilityApiConnected = false;
    	}
    	
    	@Override
    	public void handleApiDisabled() {
    		mCapabilityApiConnected = false;
    	}
    	
    	@Override
    	public void handleApiConnected() {
    		if (!mCapabilityApiConnected) {
    			mCapabilityApiConnected = true;
    			// Request capabilities for all numbers of the contact
    			int phoneNumCount = mPhoneNumList.size();
    			for (int i = 0; i < phoneNumCount; i++) {
    				requestCapabilityUpdate(mPhoneNumList.get(i).getPhoneNumber());
    			}
    		}
    	}
    };
    
    /**
     * Only tracks the connection flag that revokePresenceShare, onSharePresence and
     * onUnblockPresence check before starting a task; it triggers no refresh itself.
     */
    protected ClientApiListener mPresenceApiApiListener = new ClientApiListener() {
    	@Override
    	public void handleApiDisconnected() {
    		mPresenceApiConnected = false;
    		if (mLogger.isActivated()) {
    			mLogger.info("Presence API disconnected");
    		}
    	}
    	
    	@Override
    	public void handleApiDisabled() {
    		mPresenceApiConnected = false;
    		if (mLogger.isActivated()) {
    			mLogger.info("Presence API disconnected");
    		}
    	}
    	
    	@Override
    	public void handleApiConnected() {
    		if (mLogger.isActivated()) {
    			mLogger.info("Presence API connected");
    		}
    		mPresenceApiConnected = true;
    	}
    };
	
	/**
	 * Creates the intent for starting contact card activity.
	 * 
	 * @param item Contact item
	 * @return Intent
	 */
	public static Intent createIntent(ContactItem item) {
		Assert.assertNotNull(item);
		Intent intent = new Intent("fi.dormeza.rcshub.application.ContactsCardActivity");
		// With SINGLE_TOP and CLEAR_TOP an existing card on the task stack is brought to the top
		// and activities above it are closed, rather than a second card being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("contactItem", item);
		// onCreate reads only the "contactItem" extra; the "number" extra carries the primary
		// number for receivers that read it directly.
		intent.putExtra("number", item.getPhoneNumber());
		
		return intent;
	}
	
	@SuppressLint({"InlinedApi", "NewApi"})
	@Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(DTAG, "OnCreate IN");
        boolean showInDialog = false;
        
        boolean isDualPane = Utils.isDualPaneLayoutSupported(this); 
        
		if (isDualPane) {
			// Window features must be requested before content is set, so the dialog-window setup,
			// which requests the action bar overlay and sizes the window, runs before
			// super.onCreate and setContentView.
			showInDialog = showAsDialogWithActionBar();
		}
        
        super.onCreate(savedInstanceState);
        
        // Transition features are requested before setContentView as the platform requires; Slide
        // is used for both entering and leaving on API 21 and later.
        if (Build.VERSION.SDK_INT >= 21) {
	        requestWindowFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
	        requestWindowFeature(Window.FEATURE_CONTENT_TRANSITIONS);
	        getWindow().setEnterTransition(new Slide());
	        getWindow().setExitTransition(new Slide());
        }
		
		setContentView(R.layout.contacts_card);
		
		Bundle extras = getIntent().getExtras();       	
    	
		// Needs the content view for R.id.contact_list and runs before mContact is read, so its
		// populateListItems call only notifies the adapter of an empty list.
		setupListView();
		
        mSettings = RcsSettings.getInstance();
        
        mRegistered = mSettings.isServiceRegistered();
        
        mIsActivated = mSettings.isServiceActivated();
        
        mRegistrationReceiver = new RegistrationStateBroadcastReceiver();
        
        // The same receiver instance is registered for two actions; onReceive tells them apart by
        // action string.
        registerReceiver(mRegistrationReceiver, new IntentFilter("fi.dormeza.rcshub.IMS_STATUS"));
        
        registerReceiver(mRegistrationReceiver, new IntentFilter("fi.dormeza.rcshub.presence.CONTACT_INFO_CHANGED"));
        
        mPhoneNumList = new ArrayList<ContactPhoneNumbers>();
        
		// Without extras or a "contactItem" parcelable, mContact stays null and mPhoneNumList
		// empty, so refreshContent below does nothing and the screen waits for
		// handleContactListChanged.
		if (extras != null) {
			// Get data via the key
        	mContact = (ContactItem) extras.getParcelable("contactItem");
        	        	
        	if (mContact != null) {
        		Log.d(DTAG, "OnCreate extras mcontact");
        		
        		mPhoneNumList.addAll(mContact.getPhoneNumlist());
        		
        		mPhoneNumber = mContact.getPhoneNumber();
        	}
        } else {
        	Log.d(DTAG, "OnCreate extras == null");
        }
		
        // Dual-pane devices follow the sensor; other devices are locked to portrait for this
        // screen.
        if (isDualPane) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
        	// Set screen orientation to portrait mode.
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
		// Instantiate API objects
        mCapabilityApi = new CapabilityApi(this);
    	// The listener is added before connectApi so an immediate connected callback is not missed
    	// and the first capability requests are sent.
    	mCapabilityApi.addApiEventListener(mCapabilityApiListener);
    	mCapabilityApi.connectApi();
    	
        // Instantiate API objects
    	mPresenceApi = new PresenceApi(this);
    	mPresenceApi.addApiEventListener(mPresenceApiApiListener);
    	mPresenceApi.connectApi();
        
		// Instantiate Events log API
        mEventLogApi = new EventsLogApi(this);

        // Instantiate a Content Observer to refresh datas on database change
        mMessageDatabaseObserver = new MessageDatabaseObserver(mHandler);

    	// Both maps must exist before refreshContent and the database observer, which read them.
    	mCapabilities = new HashMap<String, Capabilities>();
    	mUnreadMessageCount = new HashMap<String, Integer>();
		
        // An embedded pane with no dialog window gets a plain background and no action bar setup;
        // otherwise the action bar is configured, and in dialog mode a layout listener keeps the
        // list below the overlaid action bar.
        if (isDualPane && !showInDialog) {
        	findViewById(R.id.contactsCardMainLayout).setBackgroundResource(R.color.general_background);
        } else {
        	setupActionBar();
        	if (showInDialog) {
        		mDialogTopMarginLayoutFix = new DialogTopMarginLayoutFix();
            	final ViewTreeObserver observer = mListView.getViewTreeObserver();
            	observer.addOnGlobalLayoutListener(mDialogTopMarginLayoutFix);
        	}
        }
        // First full render: numbers, capabilities, header views and list rows.
        refreshContent();
        
        Log.d(DTAG, "OnCreate OUT");
    }
    
    /**
     * Shows the Up affordance without the home icon; onOptionsItemSelected answers
     * android.R.id.home by finishing.
     */
    private void setupActionBar() {
    	Log.d(DTAG, "setupActionBar");
    	setupActionBarTitleTextColors();
    	
        ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowHomeEnabled(false);
    }
    
	/**
	 * Acts only while no contact is loaded: looks the contact up by mPhoneNumber and, when none
	 * exists and the number is non-empty, builds a one-number item of mobile type marked primary,
	 * with RCS status from ContactsManager, and merges it in through update() before refreshing.
	 */
	private void setupView() {
		if (mContact == null) {	
			ContactItem contact = getContactItem(mPhoneNumber);
			if (contact != null) {
				mContact.update(contact);
				refreshContent();
			} else if (mContact == null && mPhoneNumber != null && mPhoneNumber.length() > 0) {
				boolean isRcsContact = ContactsManager.getInstance().isRcsValidNumber(mPhoneNumber);
				ContactItem newContact = new ContactItem();
            	
            	ArrayList<ContactPhoneNumbers> newContactNumbers = new ArrayList<ContactPhoneNumbers>();
            	ContactPhoneNumbers newNumber = new ContactPhoneNumbers();
            	newNumber.setPhoneNumber(mPhoneNumber);
            	newNumber.setPhoneNumberType(getApplicationContext().getString(R.string.phoneTypeMobile));
            	newNumber.setPrimaryStatus(true);
            	newContactNumbers.add(newNumber);
            
            	newContact.setPhoneNumList(newContactNumbers);
            	newContact.setRcsContactStatus(isRcsContact);
            	mContact.update(newContact);
				
				refreshContent();
			}
        }
    }
    
	/**
	 * Prefers a lookup by contact id when the id is non-empty and falls back to the primary
	 * number; the screen is rebuilt only when a contact is found and differs from the shown one by
	 * equals, so unrelated phonebook changes cause no redraw.
	 */
	@Override
	protected void handleContactListChanged() {
		super.handleContactListChanged();
		if (mContact == null) {
			setupView();
		} else {
			ContactItem contact;
			if (mContact.getContactId() != null && mContact.getContactId().length() > 0) {
				contact = getContactItemById(mContact.getContactId());
			} else {
				contact = getContactItem(mPhoneNumber);
			}
			
			if (contact != null && !contact.equals(mContact)) {
				mContact.update(contact);
				refreshContent();
			}
		}
	}
    
	/**
	 * Reacts only to changes of the contact shown, matched by contact id; getCapabilities rebuilds
	 * mCapabilities before refreshContent renders.
	 */
	@Override
	protected void handleContactItemChanged(ContactItem item) {
		super.handleContactItemChanged(item);
		if (mContact != null && item.getContactId().equals(mContact.getContactId())) {
			mContact.update(item);
			getCapabilities();
			refreshContent();
		}
	}
    
    @Override
    protected void onStart() {
    	super.onStart();
    	// Reports this screen, by its local class name, to the analytics tracker each time it
    	// becomes visible.
    	Utils.sendScreenToTracker(this, getLocalClassName());
    }

    /**
     * Refreshes the flags from settings, re-registers the capability receiver, re-enables launch
     * buttons and requests fresh capabilities and unread counts, since those may have changed
     * while another screen was on top.
     */
    @Override
	protected void onResume() {
    	super.onResume();
    	// Set screen orientation.
    	if (Utils.isDualPaneLayoutSupported(this)) {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    	}
    	
    	mRegistered = mSettings.isServiceRegistered();
        
        mIsActivated = mSettings.isServiceActivated();
        
    	// Register intent receiver to receive capability and contact info intents
    	mReceiver = new CapabilityIntentReceiver();
        // Only the capability action is acted upon in CapabilityIntentReceiver; the contact-info
        // action is also handled by RegistrationStateBroadcastReceiver.
        registerReceiver(mReceiver, new IntentFilter("fi.dormeza.rcshub.capability.CONTACT_CAPABILITIES"));
        registerReceiver(mReceiver, new IntentFilter("fi.dormeza.rcshub.presence.CONTACT_INFO_CHANGED"));
        
        // Returning here ends any launch started from this screen, so the action buttons work
        // again.
        mIsNewIntentStarted = false;
    	
    	// Request capabilities to the API
        int phoneNumCount = mPhoneNumList.size();
        
        // requestCapabilityUpdate sends nothing unless the capability API and IMS are both
        // connected, so this loop is harmless while offline.
        for (int i = 0; i < phoneNumCount; i++) {
        	requestCapabilityUpdate(mPhoneNumList.get(i).getPhoneNumber());
        }
        
        // Update unread message counter
        updateUnreadMessageCounter(true);
        
        // Register the messages database observer
        getContentResolver().registerContentObserver(RichMessagingData.CONTENT_URI, true, mMessageDatabaseObserver);
        
        // Setup header view
        setupView();
    }
    
    /**
     * Undoes the registrations made in onResume; nulling mReceiver keeps a second onPause from
     * unregistering the same receiver twice.
     */
    @Override
    protected void onPause() {
    	Log.d(DTAG, "onPause IN");
    	super.onPause();
		// Unregister the intent receiver
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		mReceiver = null;
		// Unregister the messages database observer
        getContentResolver().unregisterContentObserver(mMessageDatabaseObserver);
        
    	Log.d(DTAG, "onPause OUT");
    }
    
    @Override
    protected void onStop() {
    	Log.d(DTAG, "onStop IN");    	
    	super.onStop();
    	Log.d(DTAG, "onStop OUT");
    }
    
    /**
     * Listeners are removed before disconnecting so neither API calls back into a destroyed
     * activity; the registration receiver registered in onCreate is released here.
     */
    @Override
    protected void onDestroy() {
    	Log.d(DTAG, "onStop IN");
    	super.onDestroy();
    	
    	if (mRegistrationReceiver != null) {
    		unregisterReceiver(mRegistrationReceiver);
    	} 
    	mRegistrationReceiver = null;
    	
    	mCapabilityApi.removeApiEventListener(mCapabilityApiListener);
    	mCapabilityApi.disconnectApi();
    	
    	mPresenceApi.removeApiEventListener(mPresenceApiApiListener);
		mPresenceApi.disconnectApi();
    	Log.d(DTAG, "onStop OUT");
    }
    
	/**
	 * Ignores resid and always applies this activity's own theme: the dialog-with-action-bar style
	 * on dual-pane devices from API 11, otherwise the light theme.
	 */
	@SuppressLint("InlinedApi")
	@Override
	public void setTheme (int resid) {
		int theme = R.style.Theme_Silta_light;
		if (Utils.isDualPaneLayoutSupported(this) && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {  // if tablet 
        	theme = R.style.DialogActivityWithActionBar;
        }
		super.setTheme(theme);
	}
	
	/**
	 * On API 11 and later turns the window into a dimmed floating dialog: width from Utils'
	 * right-pane width, height the shorter screen side minus 100 pixels, for example 700 on a 1280
	 * by 800 display. Returns true only when applied, so onCreate picks the embedded layout
	 * otherwise.
	 */
	private boolean showAsDialogWithActionBar() {
		boolean returnValue = false;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
	        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
	        
	        // Enable background dimmer
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	        WindowManager.LayoutParams lp = getWindow().getAttributes();
	        lp.alpha = 1.0f;
	        lp.dimAmount = 0.5f;
	        getWindow().setAttributes(lp);
	        
	        DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
	        int width = Utils.getRightDualLayoutPaneWidth(getApplicationContext());
	        int height;
	        
	        if (metrics.heightPixels < metrics.widthPixels) {
	        	height = metrics.heightPixels - 100;
	        } else {
	        	height = metrics.widthPixels - 100;
	        }
	        
	        getWindow().setLayout(width, height);
	        
	        returnValue = true;
		}
		return returnValue;
	}
	
	/**
	 * position indexes mListItems, which populateListItems builds in the same order as the sorted
	 * mPhoneNumList, so the SMS goes to the number of the tapped row.
	 */
	public void inviteToSiltaButtonClick(int position) {
		Utils.openSmsEditorWithMessage(this, 
				Arrays.asList(new String[] {
					mListItems.get(position).phoneNumber()
				}),
				getString(R.string.invite_to_silta_sms_text),
				true);
	}
	
	public void favoriteLinkItemClick(View v) {
		String url = (String)v.getTag();
		if (url != null && url.length() > 0) {
			if (!url.startsWith("http://") && !url.startsWith("https://"))
				url = "http://" + url;
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
		}
	}
	
	/**
	 * The tag is the relationship code stored by updateSharePresenceItem: an active share asks for
	 * revoke confirmation, no-RCS and no-info do nothing, pending-out and every other code send a
	 * new invitation.
	 */
	public void sharePresenceItemClick(View v) {
		int presenceRelationship = ((Integer)v.getTag()).intValue();
		switch(presenceRelationship) {
			case ContactInfo.NOT_RCS:
			case ContactInfo.NO_INFO:
				mLogger.debug("sharePresenceItemClick - do nothing, relationship=" + presenceRelationship);
				break;
				
			case ContactInfo.RCS_ACTIVE:
				mLogger.debug("sharePresenceItemClick - revoke presence share, relationship=" + presenceRelationship);
				// Ask revoke confirmation
				showRevokePresenceShareConfirmationDialog();
				break;
				
			case ContactInfo.RCS_PENDING_OUT:
				mLogger.debug("sharePresenceItemClick - invite to share presence, relationship=" + presenceRelationship);
				onSharePresence(mContact);
				break;
				
			default:
				mLogger.debug("sharePresenceItemClick - re-invite to share presence, relationship=" + presenceRelationship);
				onSharePresence(mContact);
				break;
		}
	}
	
	/**
	 * On dual-pane devices the chat opens inside the home activity's recent view, otherwise
	 * through the chat action. The contact is copied with only the tapped number, as primary
	 * mobile, so the chat targets that row rather than the contact's default number.
	 */
	@SuppressLint("NewApi")
	public void chatButtonClick(int position) {
		Log.d(DTAG, "chatButtonClick IN");

		if(!mIsNewIntentStarted) {
			Utils.sendEventToTracker(this, Utils.EVENT_GATEGORY_OPEN_CHAT, DTAG);		
			mIsNewIntentStarted = true;
			
			Intent chatIntent = new Intent();
			
			if(Utils.isDualPaneLayoutSupported(this)) {
				chatIntent.setClass(getApplicationContext(), SiltaHomeActivity.class);
				chatIntent.putExtra("openRecentView", true);
			} else {
				chatIntent.setAction(ChatUtils.NEUSOFT_SINGLE_CHAT);
			}
			
			if (mContact != null) {
	        	ContactItem mContactForIntent = new ContactItem();
	        	mContactForIntent.update(mContact);
	        	ArrayList<ContactPhoneNumbers> mContactNumbers = new ArrayList<ContactPhoneNumbers>();
	        	ContactPhoneNumbers mNumber = new ContactPhoneNumbers();
	        	// Only the clicked number is used
	        	mNumber.setPhoneNumber(mListItems.get(position).phoneNumber());
	        	mNumber.setPrimaryStatus(true);
	        	mNumber.setPhoneNumberType(getString(R.string.phoneTypeMobile));
	        	mContactNumbers.add(mNumber);
	        	mContactForIntent.setPhoneNumList(mContactNumbers);
	        	
	        	// The copy is registered with ChatUtils only when it has a phonebook name or an
	        	// alias to show.
	        	if(mContactForIntent.isPbNameSet() || mContactForIntent.getAlias() != null) {
	        		ChatUtils.setContactItem(mContactForIntent);
	        	}
	        	chatIntent.putExtra("contactItem", mContactForIntent);
			}
			
			 // Create the intent
	        chatIntent.putExtra("isOriginator", true);
			chatIntent.putExtra("chatOpenVkb", true);
			chatIntent.putExtra("showEmptyView", false);
			chatIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// On Lollipop and later the scene transition bundle drives the Slide transitions set
			// up in onCreate.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				startActivity(chatIntent, ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
			} else {
				startActivity(chatIntent);
			}
		} else {
			Log.d(DTAG, "chatButtonClick, item disabled");
		}
		Log.d(DTAG, "chatButtonClick OUT");
	}
	
	/**
	 * Sends one file to the tapped number; the geolocation-push extra is true only when that
	 * number has a capabilities entry with geolocation push, and false for numbers without an
	 * entry.
	 */
	public void sendFileButtonClick(int position) {
		Log.d(DTAG, "sendFileButtonClick IN");

		if(!mIsNewIntentStarted) {
			Utils.sendEventToTracker(this, Utils.EVENT_GATEGORY_SEND_FILE, DTAG);
			
			mIsNewIntentStarted = true;
			
			if (mContact != null && mContact.isPbNameSet()) {
        		ChatUtils.setContactItem(mContact);
			}
			
			String number = mListItems.get(position).phoneNumber();
			
			boolean isGeolocationPushSupported = false;
			// Geolocation push capability of the selected number
            if (mCapabilities.containsKey(number)) {
            	isGeolocationPushSupported = mCapabilities.get(number).isGeolocationPushSupported();
            }
			
			Log.d(DTAG, "sendFileButtonClick number: " + number);
			
			Intent ftAppIntent = new Intent(getApplicationContext(), FileTransferInitiateActivity.class);
			
            ArrayList<String> contactListArray = new ArrayList<String>();
            
            contactListArray.add(number);
            
            ftAppIntent.setAction(FILE_TRANSFER_FROM_APP);
            // NEW_TASK is set because the file transfer screen is started from the application
            // context class reference and may run in its own task.
            ftAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ftAppIntent.putStringArrayListExtra("participants", contactListArray);
            ftAppIntent.putExtra("geolocPushCapable", isGeolocationPushSupported);
            
            startActivity(ftAppIntent);
		}
		Log.d(DTAG, "sendFileButtonClick OUT");
	}
	
	public void videoShareButtonClick(int position) {
		Log.d(DTAG, "videoShareButtonClick IN");
		
		// The flag is set only when a CS call is off-hook or the IP call state is 2, that is,
		// only when a share actually starts.
		if(!mIsNewIntentStarted) {
			Utils.sendEventToTracker(this, Utils.EVENT_GATEGORY_VIDEO_SHARE, DTAG);
			
			// A CS call counts when the telephony state is off-hook; the IP call state is compared
			// with 2 as read from IpCallCallStateListener.
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		      boolean csCallState = (TelephonyManager.CALL_STATE_OFFHOOK == tm.getCallState() ? true
		              : false);
		      boolean ipCallState = (2 == IpCallCallStateListener
		              .getIpCallState() ? true : false);
		      
		      if (csCallState || ipCallState) {
		    	  mIsNewIntentStarted = true;
		    	  
		    	  // The outgoing video share intent is built by IpCallIntentApi and redirected by
		    	  // setClass to VideoShareService, then started as a service. When no call is
		    	  // active nothing starts and the guard stays clear, so a later tap can try again.
		    	  Intent vtCallIntent = IpCallIntentApi
				            .createOutgoingVideoShareIntent(mListItems.get(position).phoneNumber(), "");
				    	  
				    	  vtCallIntent.setClass(getApplicationContext(), VideoShareService.class);

				          startService(vtCallIntent);
		    	  
		      }
		}
		
		Log.d(DTAG, "videoShareButtonClick OUT");
	}
	
	/**
	 * The branches match the label set by setupMoreButton: a delete confirmation for the deletable
	 * contact kind, the phonebook entry when a lookup URI is known, otherwise show-or-create on
	 * tel:mPhoneNumber with a prefilled name.
	 */
	public void onMoreButtonClick(View v) {
		Log.d(DTAG, "onMoreButtonClick IN");
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		if (mContact != null && mContact.isNeusoftContact()) {
			showDeleteNeusoftContactDialog();
		} else {
			Utils.sendEventToTracker(this, "More Button", DTAG);
			Intent i = new Intent();
			String lookupUri = null;
			if (mContact != null) {
				lookupUri = mContact.getLookupUri();
			}
			if (lookupUri != null && !lookupUri.isEmpty()) {
				i.setAction(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(lookupUri);
				i.setData(uri);
			} else {
				i.setAction(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT);
				if (mContact != null) {
					if (mContact.isPbNameSet()) {
						i.putExtra(ContactsContract.Intents.Insert.NAME, mContact.getPbName());
					} else if (mContact.getAlias() != null) {
						String alias = mContact.getAlias();
						// One leading and one trailing double quote are stripped from the alias,
						// so an alias written as "Ann" inside quotes is prefilled as Ann.
						if (alias.startsWith("\"")) alias = alias.substring(1);
						if (alias.endsWith("\"")) alias = alias.substring(0, alias.lastIndexOf("\""));
						i.putExtra(ContactsContract.Intents.Insert.NAME, alias);
					}
				}
				Uri uri = Uri.fromParts("tel", mPhoneNumber, null);
				i.setData(uri);
			}
			startActivity(i);
			Log.d(DTAG, "onMoreButtonClick OUT");
		}
	}
	
	/**
	 * The tracker event and the ChatUtils registration happen on every tap; only the ACTION_CALL
	 * dial to the tapped row's number is guarded by mIsNewIntentStarted.
	 */
	public void callButtonClick(int position) {
		Log.d(DTAG, "callButtonClick");
		
		Utils.sendEventToTracker(this, Utils.EVENT_GATEGORY_CS_CALL, DTAG);
		
		if (mContact != null && mContact.isPbNameSet()) {
	    	ChatUtils.setContactItem(mContact);
		}
		
		if (!mIsNewIntentStarted) {
			mIsNewIntentStarted = true;
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + mListItems.get(position).phoneNumber()));
			startActivity(callIntent);
		}
	}
	
	/**
	 * Both kinds require isVoipSupported (network support plus registration); a video call also
	 * needs isIpVideoCallSupported. When the requested kind is unsupported, no service starts and
	 * the guard stays clear.
	 */
	public void joynCallButtonClick(int position, boolean isIpVideoCall) {
		Log.d(DTAG, "joynCallButtonClick");
		Utils.sendEventToTracker(this, Utils.EVENT_GATEGORY_VOIP, DTAG);
		
		if (mContact != null && mContact.isPbNameSet()) {
	    	ChatUtils.setContactItem(mContact);
		}
		
		if (!mIsNewIntentStarted && isVoipSupported()) {
			Intent ipCallCloudIntent = null;
			if(!isIpVideoCall && isVoipSupported()) {
				mIsNewIntentStarted = true;
				ipCallCloudIntent = IpCallIntentApi.createOutgoingIpCallIntent(mListItems.get(position).phoneNumber(), "");
				ipCallCloudIntent.setClass(getApplicationContext(), IpCallService.class);
				ipCallCloudIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startService(ipCallCloudIntent);
			} else if (isIpVideoCall && isIpVideoCallSupported()) {
				mIsNewIntentStarted = true;
				ipCallCloudIntent = IpCallIntentApi.createOutgoingIpVideoCallIntent(mListItems.get(position).phoneNumber(), "");
				ipCallCloudIntent.setClass(getApplicationContext(), IpCallService.class);
				ipCallCloudIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        startService(ipCallCloudIntent);
			}
		}
	}
	
	/**
	 * Opens the SMS editor for the tapped number with an empty message and no launch guard, so
	 * repeated taps each open the editor.
	 */
	public void sendSMSButtonClick(int position) {
		Log.d(DTAG, "sendSMSButtonClick");

		Utils.sendEventToTracker(this, Utils.EVENT_GATEGORY_SEND_SMS, DTAG);
		Utils.openSmsEditorWithMessage(this, 
				Arrays.asList(new String[] {
					mListItems.get(position).phoneNumber()
				}),
				"",
				false);
	}
	
	/**
	 * Tapping the "not favorite" item swaps it for the "favorite" item and stars the phonebook
	 * contact; onFavoriteItemEnabledSelected below is the reverse.
	 */
	public void onFavoriteItemDisabledSelected(MenuItem item) {
		Log.d(DTAG, "onFavoriteItemDisabledSelected");
		item.setVisible(false);
		mActionBarMenu.findItem(R.id.menu_item_favorite_enabled).setVisible(true);
		updateFavoriteStatus(true);
	}
	
	public void onFavoriteItemEnabledSelected(MenuItem item) {
		Log.d(DTAG, "onFavoriteItemEnabledSelected");
		item.setVisible(false);
		mActionBarMenu.findItem(R.id.menu_item_favorite_disabled).setVisible(true);
		updateFavoriteStatus(false);
	}
	
    /**
     * Acts only when the panel passes the very object shown here (reference equality), which holds
     * because updateHeaderPresenceContent gives the panel mContact itself.
     */
    @Override
	public void onRevokePresence(ContactItem contact) {
    	if (!mPresenceAsyncTaskRunning && mContact != null && mContact == contact) {
    		revokePresenceShare();
		}
	}
	
	/**
	 * Non-cancelable confirmation; only the positive button starts revokePresenceShare.
	 */
	private void showRevokePresenceShareConfirmationDialog() {
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.presence_revoke_presence_share_dlg_title))
		.setMessage(getResources().getString(R.string.presence_revoke_presence_share_dlg_content, mContact.getPbName()))
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.label_yes),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					revokePresenceShare();
				}
			}
		)
		.setNegativeButton(getResources().getString(R.string.label_cancel), 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Do nothing
				}
			}
		)
		.show();
	}
	
	/**
	 * Starts the revoke task only when the presence API and IMS are connected; otherwise nothing
	 * happens. The guard and spinner are set after execute on the main thread, and MyHandler, also
	 * on the main thread, clears them later.
	 */
	private void revokePresenceShare() {
		if (!mPresenceAsyncTaskRunning && mContact != null) {
			try {
				String number = mContact.getPhoneNumber();
				if (mPresenceApiConnected && mPresenceApi.isImsConnected(getApplicationContext())) {
	        		SendRevokePresenceTask acceptTask = new SendRevokePresenceTask();
	        		acceptTask.execute(number);
	        		mPresenceAsyncTaskRunning = true;
	        		makePresenceProgressLayoutVisibile(true);
				}
			} catch (ClientApiException e) {
				mLogger.error("Revoke presence share failed", e);
				mPresenceAsyncTaskRunning = false;
				makePresenceProgressLayoutVisibile(false);
				showPresenceAsyncTaskFailedToast(PRESENCE_REVOKE_TASK);
        	}
		}
    }
	
	/**
	 * Skips the invitation when ContactsManager already reports the number as shared; a
	 * ClientApiException from the IMS check resets the guard and shows the invite-failed toast.
	 */
	@Override
	public void onSharePresence(ContactItem contact) {
    	if (!mPresenceAsyncTaskRunning) {
    		try {
    			String number = contact.getPhoneNumber();
    			if (mPresenceApiConnected && mPresenceApi.isImsConnected(getApplicationContext())
    					&& !ContactsManager.getInstance().isNumberShared(number)) {
    				SendPresenceInvitationTask acceptTask = new SendPresenceInvitationTask();
    				acceptTask.execute(number);
    				mPresenceAsyncTaskRunning = true;
    				makePresenceProgressLayoutVisibile(true);
    			}
    		} catch (ClientApiException e) {
    			mLogger.error("Share presence failed", e);
    			mPresenceAsyncTaskRunning = false;
    			makePresenceProgressLayoutVisibile(false);
    			showPresenceAsyncTaskFailedToast(PRESENCE_INVITE_TASK);
    		}
    	}
    }
	
	/**
	 * The background task unblocks only if the number is on the presence API's blocked list.
	 */
	@Override
	public void onUnblockPresence(ContactItem contact) {
		if (!mPresenceAsyncTaskRunning) {
    		try {
    			if (mPresenceApiConnected && mPresenceApi.isImsConnected(getApplicationContext())) {
    				SendPresenceUnblockTask unblockTask = new SendPresenceUnblockTask();
    				unblockTask.execute(contact.getPhoneNumber());
    				mPresenceAsyncTaskRunning = true;
    				makePresenceProgressLayoutVisibile(true);
    			}
    		} catch (ClientApiException e) {
    			mLogger.error("Unblock presence invitations failed", e);
    			mPresenceAsyncTaskRunning = false;
    			makePresenceProgressLayoutVisibile(false);
    			showPresenceAsyncTaskFailedToast(PRESENCE_UNBLOCK_TASK);
    		}
    	}
	}
	
	/**
	 * Opens the presence invitation screen by action, passing the contact's number and phonebook
	 * name.
	 */
	@Override
	public void onAcceptPresenceInvitation(ContactItem contact) {
	    Intent intent = new Intent();
	    intent.setAction("fi.dormeza.rcshub.PRESENCE_INVITATION");
	    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    intent.putExtra("contact", contact.getPhoneNumber());
	    intent.putExtra("contactDisplayname", contact.getPbName());
	    
	    startActivity(intent);
	}
	
	/**
	 * Clears the settings entry that matches one of three fixed contact ids, then refreshes the
	 * contact list and closes this screen; any other id of this kind clears nothing but still
	 * refreshes and finishes.
	 */
	private void deleteNeusoftContactItem() {
		if (mContact != null && mContact.isNeusoftContact()) {
			if (mContact.getContactId().equals("NeusoftSales")) {
				RcsSettings.getInstance().setNeusoftContactSales("");
			} else if (mContact.getContactId().equals("NeusoftHelpDesk")) {
				RcsSettings.getInstance().setNeusoftContactHelpDesk("");
			} else if (mContact.getContactId().equals("NeusoftEchoService")) {
				RcsSettings.getInstance().setNeusoftContactEchoService("");
			}
			updateContactList();
			finish();
		}
	}
    
    /**
     * Uses the phonebook name in the message, or an empty string without a contact; codes other
     * than the three task constants show no toast.
     */
    private void showPresenceAsyncTaskFailedToast(int task) {
    	String name = "";
    	if (mContact != null) {
    		name = mContact.getPbName();
    	}
    	switch (task) {
	    	case PRESENCE_UNBLOCK_TASK:
	    		Toast.makeText(ContactsCardActivity.this, 
						getResources().getString(R.string.presence_unblock_failed_toast, name), 
						Toast.LENGTH_LONG).show();
	    		break;
	    	case PRESENCE_REVOKE_TASK:
	    		Toast.makeText(ContactsCardActivity.this, 
						getResources().getString(R.string.presence_revoke_failed_toast, name), 
						Toast.LENGTH_LONG).show();
	    		break;
	    	case PRESENCE_INVITE_TASK:
	    		Toast.makeText(ContactsCardActivity.this, 
						getResources().getString(R.string.presence_invite_failed_toast, name), 
						Toast.LENGTH_LONG).show();
	    		break;
    	}
	}
    
	/**
	 * Until the avatar view has a width, a pre-draw listener waits and calls back once it is
	 * measured; the listener returns true so drawing goes on. Sources in priority order: fixed
	 * image for the deletable kind, custom photo, another fixed image, presence photo icon,
	 * phonebook photo, then the empty-contact default.
	 */
	private void setupAvatar() {
		Log.d(DTAG, "setupAvatar");
		if (mAvatar.getWidth() <= 0) {
			final ViewTreeObserver vto = mAvatar.getViewTreeObserver();
	        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
	            @Override
	            public boolean onPreDraw() {
	            	if (!mAvatarLayoutInitialUpdateDone && mAvatar.getWidth() > 0) {
	            		setupAvatar();
	            	}
	                return true;
	            }
	        });
		} else {
			mAvatarLayoutInitialUpdateDone = true;
			
	        PresenceInfo pInfo = mContact.getPresenceInfo();
	        int cornerRadius = getResources().getDimensionPixelSize(R.dimen.contact_details_avatar_corner_radius);
	        
	    	if (mContact.isNeusoftContact()) {
	    		mAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    		mAvatar.setImageDrawable(new RoundedRectBitmapDrawable(
	    	    		BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_image_silta), cornerRadius, 0));
	    	} else if (mContact.isCustomContact()) {
	    		mAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    		
	    		Bitmap source = null;
	    		
	    		if (mContact.getCustomContactPhotoname() != null) {
	    			InputStream ims = null;
	    			try
	    			{
	    			    String tmp = mContact.getCustomContactPhotoname();
	    			    ims = getApplication().getAssets().open(tmp);
	    			    
	    			    source = BitmapFactory.decodeStream(ims);
	    			    ims.close();
	    			    
	    			}
	    			catch(IOException ex)
	    			{
	    			    // Not in assets, try the application files next
	    			}
	    			
	    			// ims is still null only when opening the asset threw, so the file is then
	    			// looked up among the application's private files.
	    			if (ims == null) {
		    			try
		    			{
		    			    String tmp = mContact.getCustomContactPhotoname();
		    			    ims = getApplicationContext().openFileInput(tmp);
		    			    
		    			    source = BitmapFactory.decodeStream(ims);
		    			    ims.close();
		    			    
		    			}
		    			catch(IOException ex)
		    			{
		    				ex.printStackTrace();
		    			}
		    			
	    			}
	    		}
	    		
	    		// Falls back to the default image when no photo name is set or neither location
	    		// yields a decodable bitmap.
	    		if (source != null) {
	    			mAvatar.setImageDrawable(new RoundedRectBitmapDrawable(
	    		    		source, cornerRadius, 0));
	    		} else {
	    			mAvatar.setImageDrawable(new RoundedRectBitmapDrawable(
	    		    		BitmapFactory.decodeResource(getResources(), 
	    		    				R.drawable.ic_contact_details_empty_contact_image), cornerRadius, 0));
	    		}
	    	} else if (Utils.isCoupiesContact(mContact.getPbName(), mPhoneNumber)) {
	    		mAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    		mAvatar.setImageDrawable(new RoundedRectBitmapDrawable(
	    	    		BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_image_coupies), cornerRadius, 0));
	        } else if (RcsSettings.getInstance().isSocialPresenceSupported() 
	        		&& pInfo != null 
	        		&& pInfo.getPhotoIcon() != null
	        		&& mContact.getPresenceRelationship() == ContactInfo.RCS_ACTIVE) {
	            byte[] data = pInfo.getPhotoIcon().getContent();
	            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
	            // Scaled to the measured view size, which the outer branch guarantees to be
	            // positive.
	            Bitmap scaled = Bitmap.createScaledBitmap(bmp, mAvatar.getWidth(), mAvatar.getHeight(), true);
	            bmp = scaled;
	            mAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
	            mAvatar.setImageDrawable(new RoundedRectBitmapDrawable(bmp, cornerRadius, 0));
	        } else if (mContact.getUri() != null){
	        	InputStream input = null;           
	            Bitmap bitmap  = null; 
	            
	            try {
	            	// A return from the catch still runs the finally block, so a failed lookup
	            	// also ends with the default image and a closed stream.
	            	input = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), mContact.getUri(), true);
	                if (input != null) {
	                    bitmap = BitmapFactory.decodeStream(input);    
	                }
	            } catch (Exception e) {
	            	return;
	            } finally {
	                if (bitmap != null) {
	                	int bmWidth = mAvatar.getWidth();
	        			int bmHeight = mAvatar.getHeight();
	    	        	Bitmap scaled = Bitmap.createScaledBitmap(bitmap , bmWidth, bmHeight, true);
	    	        	mAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    	        	mAvatar.setImageDrawable(new RoundedRectBitmapDrawable(scaled, cornerRadius, 0));
	                } else {
	                	Bitmap bmDefault = BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_details_empty_contact_image);
	    	        	mAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    	        	mAvatar.setImageDrawable(new RoundedRectBitmapDrawable(bmDefault, cornerRadius, 0));
	                }
	                
	                if (input != null) {
	                	try {
	                		input.close();
	            		} catch (IOException e) {
	            		}
	                }
	            }	
	        } else {
	        	Bitmap bmDefault = BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_details_empty_contact_image);
	        	mAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
	        	mAvatar.setImageDrawable(new RoundedRectBitmapDrawable(bmDefault, cornerRadius, 0));
	        }
		}
    }
	
	/**
	 * Title order: phonebook name, then the alias wrapped in the quotation mark resource unless it
	 * already starts with a double quote, then the raw number; with mark q, alias Ann shows as
	 * qAnnq. The status icon is inserted only when PresenceUtils allows it, and icon 0 clears it
	 * otherwise.
	 */
	private void setupContactName() {
		Log.d(DTAG, "setupContactName");
		
		String titleText;
		
    	if (mContact != null && mContact.isPbNameSet()) {
    		titleText = mContact.getPbName();
    	} else if (mContact != null && mContact.getAlias() != null) {
    		if (mContact.getAlias().startsWith("\"")) {
	    		titleText = mContact.getAlias();
    		} else {
    			String quotationMark = getResources().getString(R.string.contact_name_quotation_mark);
    			titleText = quotationMark + mContact.getAlias() + quotationMark;
    		}
    	} else {
			titleText = mPhoneNumber;
		}
    	
    	ActionBar ab = getSupportActionBar();
    	if (ab != null) {
    		if (PresenceUtils.shouldShowStatusIcon(mContact)) {
				PresenceUtils.insertStatusIconToActionBarTitle(this, mContact);
			} else {
				Utils.insertIconToActionBarTitle(0, this);
			}
    		ab.setTitle(titleText);
    	}
	}
    
	/**
	 * The favorite star is offered only for contacts with a phonebook name on single-pane devices,
	 * the visible item reflecting isFavorite; the deletable and custom kinds never show it. Runs
	 * both from initializeItems and from onPrepareOptionsMenu, and waits while the menu is not yet
	 * created.
	 */
	private void setupFavoriteItem() {
		Log.d(DTAG, "setupFavoriteItem");
    	if (mActionBarMenu != null && mContact != null) {
	    	if (mContact.isPbNameSet() && !Utils.isDualPaneLayoutSupported(this)) {
	    		if (mContact.isFavorite()) {
	    			mActionBarMenu.findItem(R.id.menu_item_favorite_enabled).setVisible(true);
	    			mActionBarMenu.findItem(R.id.menu_item_favorite_disabled).setVisible(false);
	    		} else {
	    			mActionBarMenu.findItem(R.id.menu_item_favorite_enabled).setVisible(false);
	    			mActionBarMenu.findItem(R.id.menu_item_favorite_disabled).setVisible(true);
	    		}
	    	} else {
	    		mActionBarMenu.findItem(R.id.menu_item_favorite_enabled).setVisible(false);
				mActionBarMenu.findItem(R.id.menu_item_favorite_disabled).setVisible(false);
	    	}
	    	if (mContact.isNeusoftContact() || mContact.isCustomContact()) {
	    		mActionBarMenu.findItem(R.id.menu_item_favorite_enabled).setVisible(false);
	    		mActionBarMenu.findItem(R.id.menu_item_favorite_disabled).setVisible(false);
	    	}
    	} else {
    		Log.d(DTAG, "setupFavoriteItem - not ready");
    	}
	}
	
	/**
	 * Changes the Capabilities objects in mCapabilities in place: a deactivated client clears IM,
	 * file transfer, presence, geolocation, IP voice, video share and IP video; otherwise each of
	 * these except IM is ANDed with mRegistered. Masking only clears flags, so enabling them again
	 * relies on getCapabilities refilling the map.
	 */
	private void updateCapabilities() {
		if (mContact != null) {
			for (int i = 0; i < mPhoneNumList.size(); i++) {
				String number = mPhoneNumList.get(i).getPhoneNumber();
				if (mCapabilities.containsKey(number)) {
					Capabilities c = mCapabilities.get(number);
					 // All rcs capabilities disabled if client deactivated
					if (c != null && !mIsActivated) {
						c.setImSessionSupport(false);
						c.setFileTransferSupport(false);
						c.setSocialPresenceSupport(false);
						c.setGeolocationPushSupport(false);
						c.setIPVoiceCallSupport(false);
						c.setVideoSharingSupport(false);
						c.setIPVideoCallSupport(false);
					} else {
						if (c != null) {
							c.setFileTransferSupport(c.isFileTransferSupported() && mRegistered);
							c.setSocialPresenceSupport(c.isSocialPresenceSupported() && mRegistered);
							c.setGeolocationPushSupport(c.isGeolocationPushSupported() && mRegistered);
							
							c.setIPVoiceCallSupport(c.isIPVoiceCallSupported() && mRegistered);
							
							c.setVideoSharingSupport(c.isVideoSharingSupported() && mRegistered);
							c.setIPVideoCallSupport(c.isIPVideoCallSupported() && mRegistered);
						}
					}
		        	mCapabilities.put(number, c);
				}
        	}
		} 
	}
	
	/**
	 * The loop stops at the first entry with IM, standalone messaging or file transfer. statusItem
	 * is then shown for the contacts flagged by the first check, or, for RCS contacts and the
	 * three IM/FT/breakout settings, when messaging is available and no presence relationship
	 * exists.
	 */
	private void setupCapabilityItem() {
		Log.d(DTAG, "setupCapabilityItem");
		
		boolean hasRcsFTCapability = false;
		boolean hasRcsIMCapability = false;
		for (Capabilities value : mCapabilities.values()) {
	    	if (
	    			(value).isImSessionSupported() 
	    			|| (value).isStandAloneMessagingSupported()
	    		) {
	    		hasRcsIMCapability = true;
	    	}
	    	if ((value).isFileTransferSupported()) {
				hasRcsFTCapability = true;
			}
			if (hasRcsFTCapability || hasRcsIMCapability) {
				break;
			}
        }
		
		if (mContact != null) {
			if (mContact.isCoupiesContact()) {
				mListHeader.findViewById(R.id.statusItem).setVisibility(View.VISIBLE);
			} else if (mContact.isRcsContact() || RcsSettings.getInstance().isIPVoiceCallBreakout() 
					|| RcsSettings.getInstance().isImCapNonRcsEnabled() 
					|| RcsSettings.getInstance().isFtAlwaysOn()) {
				if ((hasRcsIMCapability || RcsSettings.getInstance().isIPVoiceCallBreakout() 
						|| RcsSettings.getInstance().isImCapNonRcsEnabled() 
						|| RcsSettings.getInstance().isFtAlwaysOn()) && !presenceRelationshipExists()) {
					mListHeader.findViewById(R.id.statusItem).setVisibility(View.VISIBLE);
				} else {
					mListHeader.findViewById(R.id.statusItem).setVisibility(View.GONE);
				}
			} else {
				mListHeader.findViewById(R.id.statusItem).setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Footer label matching the branches of onMoreButtonClick: delete, view in phonebook when a
	 * phonebook name exists, or save to phonebook.
	 */
	private void setupMoreButton() {
		TextView label = (TextView)mListFooter.findViewById(R.id.moreButtonText);
		if (label != null) {
			if (mContact != null && mContact.isNeusoftContact()) {
				label.setText(R.string.label_delete);
			} else if (mContact != null && mContact.isPbNameSet()) {
				label.setText(R.string.label_view_in_phonebook);
			} else {
				label.setText(R.string.label_save_to_phonebook);
			}
		}
	}
	
	/**
	 * With refresh, presence info, registration state and relationship for the primary number are
	 * first reloaded from ContactsManager, only for RCS contacts; then name, share item, favorite
	 * link and presence panel are redrawn from mContact.
	 */
	private void updatePresenceItems(boolean refresh) {
		if (refresh && mContact != null) {
			ContactInfo contactInfo = ContactsManager.getInstance().getContactInfo(mContact.getPhoneNumber());
			if (contactInfo != null && contactInfo.isRcsContact()) {
				mContact.setPresenceInfo(new PresenceInfo(contactInfo.getPresenceInfo()), contactInfo.getRegistrationState());
				mContact.setPresenceRelationship(contactInfo.getRcsStatus());
			}
		}
		// Set display name
    	setupContactName();
    	// Set "share presence" item contents
    	updateSharePresenceItem();
    	// Set favorite link item contents
    	updateFavoriteLinkItem();
    	// Set presence status text/image/note and location/music items contents
    	updateHeaderPresenceContent();
	}
	
	// Check if at least one the phone number in PhoneNumList is Presence capable
    // Used for the check whether to show share presence button or not.
    private boolean isContactPresenceCapable(){
    	// True when any number's capabilities entry has social presence; numbers without an entry
    	// do not count.
    	boolean connected = false;
    	int numbersCount = mPhoneNumList.size();
    	for(int i = 0; i < numbersCount; i++){
    		String number = mPhoneNumList.get(i).getPhoneNumber();
    			if(mCapabilities.get(number) != null && mCapabilities.get(number).isSocialPresenceSupported()){
    				connected = true;
    				break;
    			}
    	}
    	return connected;
    }
	
	/**
	 * Every relationship code except NOT_RCS and RCS_CAPABLE counts, including pending, revoked
	 * and active ones.
	 */
	private boolean presenceRelationshipExists() {
		int pRelationship = mContact.getPresenceRelationship();
		if (pRelationship != ContactInfo.NOT_RCS && pRelationship != ContactInfo.RCS_CAPABLE) {
			return true;
		}
		return false;
	}
	
	/**
	 * Only an active share qualifies; the favorite link is shown only then.
	 */
	private boolean activePresenceRelationshipExists() {
		int pRelationship = mContact.getPresenceRelationship();
		return (pRelationship == ContactInfo.RCS_ACTIVE);
	}
	
	/**
	 * Adds the panel into the header's presence layout on first need and reuses it later; removes
	 * it when the relationship ends so the next one builds a fresh panel.
	 */
	private void updateHeaderPresenceContent() {
		if (mContact != null) {
			if (presenceRelationshipExists()) {
				if(mPresenceContentPanel == null) {
		        	RelativeLayout presenceContentLayout = (RelativeLayout) mListHeader.findViewById(R.id.presencePreviewLayout);
		        	mPresenceContentPanel = new PresenceContentPanel(this);
		        	mPresenceContentPanel.setActionHander(this);
		        	mPresenceContentPanel.setContact(mContact);
		        	presenceContentLayout.addView(mPresenceContentPanel);
				} else {
					mPresenceContentPanel.setContact(mContact);
				}
			} else {
				if (mPresenceContentPanel != null) {
					RelativeLayout presenceContentLayout = (RelativeLayout) mListHeader.findViewById(R.id.presencePreviewLayout);
					presenceContentLayout.removeView(mPresenceContentPanel);
					mPresenceContentPanel = null;
				}
			}
		}
	}
	
	/**
	 * The link row appears only for an active share whose favorite link is non-empty; the link's
	 * name becomes the caption, or the default caption when empty, and the link is stored as the
	 * row tag for favoriteLinkItemClick.
	 */
	private void updateFavoriteLinkItem() {
		if (mContact != null && activePresenceRelationshipExists() && mContact.getPresenceInfo() != null && mContact.getPresenceInfo().getFavoriteLink() != null
				&& mContact.getPresenceInfo().getFavoriteLink().getLink() != null && mContact.getPresenceInfo().getFavoriteLink().getLink().length() != 0) {
			findViewById(R.id.favoriteLinkItem).setVisibility(View.VISIBLE);
	    	FavoriteLink favoriteLink = mContact.getPresenceInfo().getFavoriteLink();
	    	TextView linkCaptionTextView = (TextView) findViewById(R.id.favoriteLinkCaptionTextView);
	        TextView linkContentTextView = (TextView) findViewById(R.id.favoriteLinkUrlTextView);
	        if (favoriteLink.getName() != null && favoriteLink.getName().length() > 0) {
	        	linkCaptionTextView.setText(favoriteLink.getName());
	        } else {
	        	linkCaptionTextView.setText(R.string.profile_item_header_favorite_link);
	        }
	        linkContentTextView.setText(favoriteLink.getLink());
	        
	        findViewById(R.id.favoriteLinkItem).setTag(favoriteLink.getLink());
		} else {
			findViewById(R.id.favoriteLinkItem).setVisibility(View.GONE);
		}
	}
	
	/**
	 * The relationship code is stored as the row tag for sharePresenceItemClick. Capable and
	 * revoked contacts see "invite" only when some number has presence capability, active shares
	 * see "stop sharing", pending-out sees "re-invite", and unknown codes see "invite".
	 */
	private void updateSharePresenceItem() {
		if (mContact != null && RcsSettings.getInstance().isSocialPresenceSupported()) {
			TextView button = (TextView) findViewById(R.id.sharePresenceButtonText);
			int presenceRelationship = mContact.getPresenceRelationship();
			boolean isPresenceCapable = isContactPresenceCapable();
			findViewById(R.id.sharePresenceItem).setTag((Integer)presenceRelationship);
			switch (presenceRelationship) {
				case ContactInfo.RCS_CAPABLE:
				case ContactInfo.RCS_REVOKED:
					if (isPresenceCapable) {
						findViewById(R.id.sharePresenceItem).setVisibility(View.VISIBLE);
						button.setText(getString(R.string.label_invite_to_share_presence));
					} else {
						findViewById(R.id.sharePresenceItem).setVisibility(View.GONE);
					}
					break;
				case ContactInfo.NOT_RCS:
				case ContactInfo.NO_INFO:
					findViewById(R.id.sharePresenceItem).setVisibility(View.GONE);
					break;
				case ContactInfo.RCS_ACTIVE:
					findViewById(R.id.sharePresenceItem).setVisibility(View.VISIBLE);
					button.setText(getString(R.string.label_stop_sharing_presence));
					break;
				case ContactInfo.RCS_PENDING_OUT:
					findViewById(R.id.sharePresenceItem).setVisibility(View.VISIBLE);
					button.setText(getString(R.string.label_reinvite_to_share_presence));
					break;
				default:
					findViewById(R.id.sharePresenceItem).setVisibility(View.VISIBLE);
					button.setText(getString(R.string.label_invite_to_share_presence));
					break;
			}
		} else {
			findViewById(R.id.sharePresenceItem).setVisibility(View.GONE);
		}
	}
	
	/**
	 * While a presence task runs, the preview layout is hidden and both spinners shown; false
	 * restores the preview.
	 */
	private void makePresenceProgressLayoutVisibile(boolean visible) {
		View previewLayout = findViewById(R.id.presencePreviewLayout);
    	View progressLayout = findViewById(R.id.progressLayout);
    	View sharePresenceItemProgressSpinner = findViewById(R.id.sharePresenceButtonProgressSpinner);
    	if(visible){
    		previewLayout.setVisibility(View.GONE);
        	progressLayout.setVisibility(View.VISIBLE);
        	sharePresenceItemProgressSpinner.setVisibility(View.VISIBLE);
    	} else {
    		sharePresenceItemProgressSpinner.setVisibility(View.GONE);
        	progressLayout.setVisibility(View.GONE);
        	previewLayout.setVisibility(View.VISIBLE);
    	}
	}
	
	/**
	 * Order matters: numbers are copied from the contact first, getCapabilities needs them, and
	 * both initializeItems and populateListItems read the capabilities it builds.
	 */
	private void refreshContent() {
		Log.d(DTAG, "refreshContent");
		if (mContact != null) {
			mPhoneNumber = mContact.getPhoneNumber();
			
			mPhoneNumList.clear();
			mPhoneNumList.addAll(mContact.getPhoneNumlist());
	        
	        getCapabilities();
	        
	        initializeItems();
	        
			populateListItems();
		}
	}
	
	/**
	 * The null-contact branch skips the views that dereference the contact; refreshContent only
	 * calls this with a contact.
	 */
	private void initializeItems() {
		if (mContact != null) {
			setupAvatar();
			setupContactName();
			
			setupFavoriteItem();
			setupCapabilityItem();
			updateTitleStatusText();
			setupMoreButton();
			updatePresenceItems(false);
		} else {
			setupContactName();
			updateTitleStatusText();
			setupMoreButton();
			updatePresenceItems(false);
		}
	}
	
	/**
	 * Finds the phonebook contact id through PhoneLookup's filter URI for mPhoneNumber, using the
	 * first match, and sets STARRED with a one-operation batch whose failures are only printed.
	 * Without a match the cursor is closed and the contact list is refreshed instead.
	 */
	private void updateFavoriteStatus(boolean isFavorite) {
		Uri phoneUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, 
				Uri.encode(mPhoneNumber));
		ContentResolver cr = getContentResolver();
		Cursor contact = cr.query(
				phoneUri,
				new String[] {
					ContactsContract.PhoneLookup._ID
				}, null, null, null);
		
		if(contact != null && contact.moveToFirst()) {
			// PhoneLookup._ID and Contacts._ID both name the same "_id" column, so either index
			// works on this cursor.
			long userId = contact.getLong(contact.getColumnIndex(ContactsContract.Contacts._ID));
			contact.close();
			
			Log.d(DTAG, "id: " + userId);
			
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

			if (isFavorite) {
				Log.d(DTAG, "updateFavoriteStatus, enabled");
				ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,userId))
						.withValue(ContactsContract.Contacts.STARRED, true)
						.build());
			} else {
				Log.d(DTAG, "updateFavoriteStatus, disabled");
				ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,userId))
						.withValue(ContactsContract.Contacts.STARRED, false)
						.build());
			}
			
			try {
				getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (contact != null) {
				contact.close();
			}
			updateContactList();
		}
	}
	
	/**
	 * Hidden when profile configured, service activated and registered; otherwise the text names
	 * the first cause found: deactivated, roaming not authorized with a configured profile, or
	 * generally unavailable.
	 */
	private void updateTitleStatusText() {
        TextView joynsServicesStatusTextView = (TextView) mListHeader.findViewById(R.id.joynServicesStatusTextCC);
        if(joynsServicesStatusTextView != null) {
        	if(mSettings.isUserProfileConfigured() && mSettings.isServiceActivated() && mRegistered) {
	        	joynsServicesStatusTextView.setVisibility(View.GONE);
	        } else if (!mSettings.isServiceActivated()) {
	        	joynsServicesStatusTextView.setVisibility(View.VISIBLE);
	        	joynsServicesStatusTextView.setText(R.string.status_joyn_services_disabled);
	        } else if (Utils.isMobileNetworkRoaming(getApplicationContext()) 
	        		&& !mSettings.isRoamingAuthorized() 
	        		&& mSettings.isUserProfileConfigured()) {
	        	joynsServicesStatusTextView.setVisibility(View.VISIBLE);
	        	joynsServicesStatusTextView.setText(R.string.status_joyn_services_disabled_when_roaming);
	        } else {
	        	joynsServicesStatusTextView.setVisibility(View.VISIBLE);
	        	joynsServicesStatusTextView.setText(R.string.status_joyn_services_not_available);
	        }
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept for setupFavoriteItem and the favorite handlers, which toggle items outside the
		// menu callbacks.
		mActionBarMenu = menu;
    	MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.contacts_card_menu, menu);
		
		return true;
	}
	
	/**
	 * Block and unblock items appear only when some number supports IM sessions, chosen by the
	 * IM-blocked state of the primary number; while blocked the favorite items drop to if-room
	 * placement. Runs again after BlockProgressTask invalidates the menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		mActionBarMenu = menu;
		
		boolean rcsHasImSupport = false;
		
		for (Capabilities value : mCapabilities.values()) {
	    	if ((value).isImSessionSupported() 
	    			|| (value).isImSessionSupported()) {
	    		rcsHasImSupport = true;
	    		break;
	    	}
        }
		
		if (rcsHasImSupport) {
			mContactsApi.isContactImBlocked(mPhoneNumber);
			if (mPhoneNumber != null && mPhoneNumber.length() > 0 && mContactsApi.isContactImBlocked(mPhoneNumber)) {
				menu.findItem(R.id.block_contact).setVisible(false);
				menu.findItem(R.id.unblock_contact).setVisible(true);
				menu.findItem(R.id.menu_item_favorite_disabled).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				menu.findItem(R.id.menu_item_favorite_enabled).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			} else {
				menu.findItem(R.id.block_contact).setVisible(true);
				menu.findItem(R.id.unblock_contact).setVisible(false);
				menu.findItem(R.id.menu_item_favorite_disabled).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menu.findItem(R.id.menu_item_favorite_enabled).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		} else {
			menu.findItem(R.id.block_contact).setVisible(false);
			menu.findItem(R.id.unblock_contact).setVisible(false);
		}
		
		setupFavoriteItem();
		
		return true;
	}
	
	/**
	 * Home finishes the screen; the favorite, block and unblock items go to their handlers, and
	 * anything else to the superclass.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue;
		
		switch(item.getItemId()) {
			case android.R.id.home:
				finish();
				returnValue = true;
				break;
				
			case R.id.menu_item_favorite_enabled:
				onFavoriteItemEnabledSelected(item);
				returnValue = true;
				break;
				
			case R.id.menu_item_favorite_disabled:
				onFavoriteItemDisabledSelected(item);
				returnValue = true;
				break;
			case R.id.block_contact:
				blockContact();
				returnValue = true;
				break;
			case R.id.unblock_contact:
				unblockContact();
				returnValue = true;
				break;
			default:
				returnValue = super.onOptionsItemSelected(item);
		}
		
		return returnValue;
	}
	
	/**
	 * Shows the contact through ChatUtils' display string; yes removes it via
	 * deleteNeusoftContactItem.
	 */
	private void showDeleteNeusoftContactDialog() {
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.delete_contact_dlg_title))
		.setMessage(getResources().getString(R.string.delete_contact_dlg_content, ChatUtils.getDisplayForContactItem(mContact)))
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.label_yes),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					deleteNeusoftContactItem();
				}
			}
		).setNegativeButton(getResources().getString(R.string.label_cancel), 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Do nothing
				}
			}
		).show();
	}
	
	/**
	 * On confirmation unblocks IM and file transfer for every number of the contact, not only the
	 * primary one, in a BlockProgressTask.
	 */
	private void unblockContact() {
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.unblock_contact_dlg_title))
		.setMessage(getResources().getString(R.string.unblock_contact_dlg_content, ChatUtils.getDisplayForContactItem(mContact)))
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.label_yes),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ArrayList<String> numberList = new ArrayList<String>();
					for (int i=0; i<mPhoneNumList.size(); i++) {
						numberList.add(mPhoneNumList.get(i).getPhoneNumber());
					}
					String[] numberArray = numberList.toArray(new String[numberList.size()]);
					// Unblock task
					BlockProgressTask task = new BlockProgressTask(false);
					// Execute the task
					task.execute(numberArray);
				}
			}
		).setNegativeButton(getResources().getString(R.string.label_cancel), 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Do nothing
				}
			}
		).show();
	}
	
	/**
	 * On confirmation blocks IM and file transfer for every number of the contact in a
	 * BlockProgressTask.
	 */
	private void blockContact() {
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.block_contact_dlg_title))
		.setMessage(getResources().getString(R.string.block_contact_dlg_content, ChatUtils.getDisplayForContactItem(mContact)))
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.label_yes),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ArrayList<String> numberList = new ArrayList<String>();
					for (int i=0; i<mPhoneNumList.size(); i++) {
						numberList.add(mPhoneNumList.get(i).getPhoneNumber());
					}
					String[] numberArray = numberList.toArray(new String[numberList.size()]);
					// Block task
					BlockProgressTask task = new BlockProgressTask(true);
					// Execute the task
					task.execute(numberArray);
				}
			}
		).setNegativeButton(getResources().getString(R.string.label_cancel), 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Do nothing
				}
			}
		).show();
	}
	
	/**
	 * True only when the current network allows VoIP and the client is registered.
	 */
	private boolean isVoipSupported() {
		return NetworkUtils.isVoipSupportedInCurrentNetwork() && mRegistered;
	}
	
	private boolean isIpVideoCallSupported() {
		return NetworkUtils.isIpVideoSupportedInCurrentNetwork() && mRegistered;
	}
	
	/**
	 * Sends nothing unless the capability API and IMS are connected; a null or empty number is
	 * skipped inside the task. From API 11 the default AsyncTask executor is serial, so the thread
	 * pool is used to let requests for several numbers run in parallel.
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	private void requestCapabilityUpdate(final String number) {
		try {
			if (mCapabilityApiConnected && mCapabilityApi.isImsConnected(getApplicationContext())) {
				AsyncTask<Void, Void, Void> getCaps = new AsyncTask<Void, Void, Void>() {
			         protected Void doInBackground(Void... param) {
			             // Request capabilities
			           if (number != null && number.length() > 0) {
			        	   try {
							mCapabilityApi.requestCapabilities(number);
						} catch (ClientApiException e) {
							e.printStackTrace();
						}
			           }
			             return null;
			         }
				};
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				    getCaps.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
				} else {
					getCaps.execute((Void[])null);
				}
		         
			}
		} catch (ClientApiException e) {
			e.printStackTrace();
		}
	}
	
	 /**
     * Update unread message counter 
     * 
     * @param updateViewIfNeeded
     *            If true then view will be updated if unread message count
     *            value has changed
     */
    private void updateUnreadMessageCounter(boolean updateViewIfNeeded) {
        // Reads counts only for RCS-capable numbers. With updateViewIfNeeded, a number already in
        // the map whose count changed, for example 2 stored and 3 now, triggers a row rebuild; a
        // number seen for the first time only stores its count.
        boolean viewUpdateNeeded = false;
        
        for (int i=0; i<mPhoneNumList.size(); i++) {
        	if (mPhoneNumList.get(i).isRcsCapableNumber()) {
		        String number = mPhoneNumList.get(i).getPhoneNumber();
		        int count = mEventLogApi.getNumberOfUnreadOneToOneChatMessages(number);
		        
		        if (updateViewIfNeeded) {
		            if (mUnreadMessageCount.containsKey(number)) {
		                // Integer against int unboxes, so this compares counts by value.
		                if (mUnreadMessageCount.get(number) != count) {
		                    viewUpdateNeeded = true;
		                }
		            }
		        }
		        // Update map with contact unread message count 
		        mUnreadMessageCount.put(number, count);
        	}
        }
        
        if (viewUpdateNeeded && mArrayAdapter != null) {
        	populateListItems();
        	mArrayAdapter.notifyDataSetChanged();
        }
    }
	
    /**
     * Header and footer are added before setAdapter, as ListView needs on older platform versions.
     * The adapter wraps mListItems, so later clears and adds to that list show up after
     * notifyDataSetChanged.
     */
    private void setupListView() {    			
        mListItems = new ArrayList<ContactsCardListItem>();
        
        mListView = (ListView) findViewById(R.id.contact_list);
        
        mListHeader = getLayoutInflater().inflate(R.layout.contacts_card_header, null);
        mListFooter = getLayoutInflater().inflate(R.layout.contacts_card_footer, null);
        
        mAvatar = (ImageView) mListHeader.findViewById(R.id.avatar);

        // Set the list adapter
        mListView.addHeaderView(mListHeader);
        mListView.addFooterView(mListFooter);
        mArrayAdapter = new ContactsCardListAdapter(this, mListItems);
        mArrayAdapter.setTelephonySupportStatus(Utils.hasTelephonySupport());
        
        mListView.setAdapter(mArrayAdapter);
        
        populateListItems();
    }

    /**
     * Rebuilds the rows from the sorted numbers and mCapabilities. Sorting puts RCS-capable
     * numbers first, then orders by type ignoring case: work non-RCS, mobile RCS and home RCS
     * become home, mobile, work.
     */
    private void populateListItems() {
    	if (mContact != null) {
    		Log.d(DTAG, "populateListItems");
            mListItems.clear();
    		
            // RCS capable numbers first, then by number type
            Collections.sort(mPhoneNumList, new Comparator<ContactPhoneNumbers>() {
    			@Override
    			public int compare(ContactPhoneNumbers item1, ContactPhoneNumbers item2) {
    				 boolean item1rcsStatus = item1.isRcsCapableNumber();
    				 boolean item2rcsStatus = item2.isRcsCapableNumber();
    				 if (item1rcsStatus && !item2rcsStatus) {
    					 return -1;
    				 }
    				 
    				if (!item1rcsStatus && item2rcsStatus) {
   					 return 1;
    				}
    				
    				return item1.getPhoneNumberType().compareToIgnoreCase(item2.getPhoneNumberType());
    			}
    		});
            
            int numbersCount = mPhoneNumList.size();
            boolean atLeastOneNumberRcsCapable = false;
			for (int i = 0; i < numbersCount; i++) {
				String number = mPhoneNumList.get(i).getPhoneNumber();
				ContactsCardListItem item = new ContactsCardListItem();
				item.setPhoneNumberType(mPhoneNumList.get(i).getPhoneNumberType());
				item.setPhoneNumber(number);
				item.setRcsNumberStatus(mPhoneNumList.get(i).isRcsCapableNumber());
				
				// RCS-less contacts with a phonebook name get only IP voice, IM and file transfer
				// flags, and only under the breakout, non-RCS IM or always-on FT settings; this
				// branch never marks the contact as having an RCS-capable number.
				if (!mContact.isRcsContact() && mContact.getPbName() != null) {
					if (RcsSettings.getInstance().isIPVoiceCallBreakout() 
							|| RcsSettings.getInstance().isIPVoiceCallBreakoutCS()
							|| RcsSettings.getInstance().isImCapNonRcsEnabled() 
							|| RcsSettings.getInstance().isFtAlwaysOn()) {
						if (mCapabilities.containsKey(number)) {
							item.mIpVoiceCallCapable = mCapabilities.get(number).isIPVoiceCallSupported();
							item.mIsImCapable = mCapabilities.get(number).isImSessionSupported();
							if (!item.mIsImCapable) {
								// Fall back to standalone messaging
								item.mIsImCapable = mCapabilities.get(number).isStandAloneMessagingSupported();
							}
							item.mFtCapable = mCapabilities.get(number).isFileTransferSupported();
						}
					}
				} else if (mCapabilities.containsKey(number)) {
					Log.d(DTAG, "populateListItems - " + mPhoneNumList.get(i).getPhoneNumber() + " is rcs number");
					item.mFtCapable = mCapabilities.get(number).isFileTransferSupported();
					item.mGeolocPushCapable = mCapabilities.get(number).isGeolocationPushSupported();
					item.mIsImCapable = mCapabilities.get(number).isImSessionSupported();
					if (!item.mIsImCapable) {
						// Fall back to standalone messaging
						item.mIsImCapable = mCapabilities.get(number).isStandAloneMessagingSupported();
					}
					
					item.mIsPresenceCapable = mCapabilities.get(number).isSocialPresenceSupported();
					
					item.mIpVoiceCallCapable = mCapabilities.get(number).isIPVoiceCallSupported(); 
					item.mIpVideoCallCapable = mCapabilities.get(number).isIPVideoCallSupported();
					item.mRcsCapable = mContact.isRcsContact();
					item.mLiveVideoCapable = mCapabilities.get(number).isVideoSharingSupported();
					if(mUnreadMessageCount != null && mUnreadMessageCount.containsKey(number)) {
						item.mUnreadMessageCount = mUnreadMessageCount.get(number);
					}
					atLeastOneNumberRcsCapable = true;
	            }
	            mListItems.add(item);	        	
	        }
			mArrayAdapter.setRcsContactStatus(atLeastOneNumberRcsCapable);
			if (mContact.isCustomContact() && !mContact.isTelephonySupported()) {
				mArrayAdapter.setTelephonySupportStatus(false);
			}
    	}
        // Notified even when no contact is set, so the first call from setupListView draws the
        // empty list.
        mArrayAdapter.notifyDataSetChanged();
    }
    
    /**
     * Clearing first drops numbers no longer on the contact. A number is kept when ContactsManager
     * reports it as RCS, when it has IP voice, IM, standalone messaging or file transfer, or when
     * the contact is of the deletable or custom kind; updateCapabilities then applies the state
     * masks.
     */
    private void getCapabilities() {
    	Log.d(DTAG, "getCapabilities");
    	mCapabilities.clear();
    	for (int i = 0; i < mPhoneNumList.size(); i++) {
    		ContactInfo info = ContactsManager.getInstance().getContactInfo(mPhoneNumList.get(i).getPhoneNumber());
			if (info.isRcsContact()
					|| info.getCapabilities().isIPVoiceCallSupported() 
					|| info.getCapabilities().isImSessionSupported() 
					|| info.getCapabilities().isStandAloneMessagingSupported() 
					|| info.getCapabilities().isFileTransferSupported()
					|| (mContact != null && (mContact.isNeusoftContact() || mContact.isCustomContact()))) {
				mCapabilities.put(mPhoneNumList.get(i).getPhoneNumber(), info.getCapabilities());
			}
		}
    	updateCapabilities();
    }
    
	@SuppressLint("NewApi")
	@Override
    public void onBackPressed() {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			finishAfterTransition();
    	} else {
    		finish();
    	}
    }
    
    /**
	 * Database observer.
	 */
	private class MessageDatabaseObserver extends ContentObserver {          
		public MessageDatabaseObserver(Handler handler) {
			super(handler);
		}  
		
		@Override
		public void onChange(boolean selfChange) {
			Log.d(DTAG, "MessageDatabaseObserver.onChange");
			super.onChange(selfChange);
			
			updateUnreadMessageCounter(false);
			populateListItems();
		}  
	}
    
    /**
     * Only numbers already in mCapabilities are updated; an unchanged object is ignored unless its
     * presence status changed. refreshContent then rebuilds mCapabilities from ContactsManager, so
     * the broadcast object stays in the map only until that rebuild.
     */
    class CapabilityIntentReceiver extends BroadcastReceiver {
        /**
         * Intent broadcast receiver
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("fi.dormeza.rcshub.capability.CONTACT_CAPABILITIES")){
                String contact = intent.getStringExtra("contact");
                Capabilities capabilities = (Capabilities) intent.getParcelableExtra("capabilities");
                Log.d(DTAG, "CapabilityIntentReceiver: " + contact);
                if (mCapabilities.containsKey(contact)) {
                	if (!capabilities.isPresenceStatusChanged() && mCapabilities.get(contact).equals(capabilities)) {
                		Log.d(DTAG, "CapabilityIntentReceiver: capabilities not changed");
                	} else {
                		Log.d(DTAG, "CapabilityIntentReceiver: update capabilities: " + contact);
                    	mCapabilities.put(contact, capabilities);
                    	
        				// Update capabilities and presence content
        				updatePresenceItems(capabilities.isPresenceStatusChanged());
        				
                    	refreshContent();
                	}
                } else {
                	Log.d(DTAG, "CapabilityIntentReceiver: not rcs number");
                }
            }
        }
    }
    
	/**
	 * Shows a non-cancelable progress dialog with a close button, then sets IM and file transfer
	 * blocking for each number in the background. An exception stops the remaining numbers and
	 * yields false; either way the dialog is dismissed and the menu invalidated so
	 * onPrepareOptionsMenu shows the new block state.
	 */
	private class BlockProgressTask extends AsyncTask<String, Void, Boolean> {
		private boolean mBlock = false;
		/** Progress dialog */
		private ProgressDialog mBlockDialog;
		
		public BlockProgressTask(boolean block) {
			mBlock = block;
			mBlockDialog = new ProgressDialog(ContactsCardActivity.this);
		}
		
		@Override
		protected void onPreExecute() {
			if(mBlock) {
				mBlockDialog.setMessage(getResources().getString(R.string.blocked_content_blocking_in_progress));
			} else {
				mBlockDialog.setMessage(getResources().getString(R.string.blocked_content_unblocking_in_progress));	
			}
			
			mBlockDialog.setButton(ProgressDialog.BUTTON_POSITIVE, 
					getResources().getString(R.string.label_close), new DialogInterface.OnClickListener() {					
				public void onClick(DialogInterface dialog, int which) {
					if (((Dialog) dialog).isShowing()) {
						dialog.dismiss();
					}	
				}
			});
			
			mBlockDialog.setCancelable(false);
	
			mBlockDialog.show();
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			try {
				if (mBlockDialog.isShowing()) {
					mBlockDialog.dismiss();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			supportInvalidateOptionsMenu();
		}
		
		@Override
		protected Boolean doInBackground(String...args) {
			try {
				ContactsApi contactsApi = new ContactsApi(ContactsCardActivity.this);
				for (int i = 0; i < args.length; i++) {
					contactsApi.setImBlockedForContact(args[i], mBlock);
					contactsApi.setFtBlockedForContact(args[i], mBlock);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
	}

	
    // Task for calling unblock-contact Presence API method
	private class SendPresenceUnblockTask extends AsyncTask<String, Void, Void>{
		/**
		 * Holds the number passed to execute; inside this task the name hides the activity's
		 * mContact field.
		 */
		private String mContact = null;
    	@Override
	    protected Void doInBackground(String... contact) {
    		Log.d(DTAG, "SendPresenceUnblockTask.doInBackground");
    		mContact = contact[0];
    		try {
    			List<String> blockedList = mPresenceApi.getBlockedContacts();
    			boolean success = false;
    			if (blockedList.contains(mContact)) {
    				success = mPresenceApi.unblockContact(mContact);
    			}
    			final boolean finalSuccess = success;
    			Runnable r = new Runnable() {
					public void run() {
						Message msg = new Message();
						msg.arg1 = PRESENCE_UNBLOCK_TASK;
						msg.arg2 = finalSuccess ? 1 : 0;
						mHandler.sendMessage(msg);
					}
				};
				mHandler.postDelayed(r, PRESENCE_API_POST_DELAY);
    			
    		} catch (Exception e) {
    			e.printStackTrace();
    			mHandler.sendMessage(mHandler.obtainMessage(0, PRESENCE_UNBLOCK_TASK, 0));
    		}
    		Log.d(DTAG, "SendPresenceUnblockTask.doInBackground END");
    		return null;
	    }
    }
    
    
    // Task for calling revoke-contact Presence API method
    private class SendRevokePresenceTask extends AsyncTask<String, Void, Void>{
    	private String mContactUri = null;
    	@Override
	    protected Void doInBackground(String... contact) {
    		Log.d(DTAG, "AcceptInvitationTask.doInBackground");
    		mContactUri = contact[0];
    		try {
    			// A thrown exception skips this post; the catch below reports a failure instead.
    			final boolean success = mPresenceApi.revokeContact(mContactUri);
    			Runnable r = new Runnable() {
					public void run() {
						Message msg = new Message();
						msg.arg1 = PRESENCE_REVOKE_TASK;
						msg.arg2 = success ? 1 : 0;
						mHandler.sendMessage(msg);
					}
				};
				mHandler.postDelayed(r, PRESENCE_API_POST_DELAY);
    			
    		} catch (Exception e) {
    			e.printStackTrace();
    			mHandler.sendMessage(mHandler.obtainMessage(0, PRESENCE_REVOKE_TASK, 0));
    		}
    		Log.d(DTAG, "AcceptInvitationTask.doInBackground END");
    		return null;
	    }
    }
    
    // Task for calling invite contact Presence API method
	private class SendPresenceInvitationTask extends AsyncTask<String, Void, Void>{
    	private String mContactUri = null;
    	@Override
	    protected Void doInBackground(String... contact) {
    		Log.d(DTAG, "AcceptInvitationTask.doInBackground");
    		mContactUri = contact[0];
    		try {
    			boolean success = ContactsManager.getInstance().isNumberShared(mPhoneNumber);
    			if (!success) {
    				success = mPresenceApi.inviteContact(mContactUri);
    			}
    			final boolean finalSuccess = success;
    			Runnable r = new Runnable() {
					public void run() {
						Message msg = new Message();
						msg.arg1 = PRESENCE_INVITE_TASK;
						msg.arg2 = finalSuccess ? 1 : 0;
    			    	mHandler.sendMessage(msg);
					}
				};
				mHandler.postDelayed(r, PRESENCE_API_POST_DELAY);
    			
    		} catch (Exception e) {
    			e.printStackTrace();
    			mHandler.sendMessage(mHandler.obtainMessage(0, PRESENCE_INVITE_TASK, 0));
    		}
    		Log.d(DTAG, "AcceptInvitationTask.doInBackground END");
    		return null;
	    }
    }
	
	/**
	 * In overlay mode the action bar is drawn over the content, so on each layout the list's top
	 * margin is set to the bar height, or to 0 while the bar is hidden. Writing the params only
	 * when the margin differs keeps the listener from requesting layouts endlessly.
	 */
	private class DialogTopMarginLayoutFix implements ViewTreeObserver.OnGlobalLayoutListener {

		@Override
		public void onGlobalLayout() {
			if (getSupportActionBar() != null) {
				int barHeight = getSupportActionBar().getHeight();
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mListView.getLayoutParams();
				if (params.topMargin != barHeight) {
					params.topMargin = barHeight;
					mListView.setLayoutParams(params);
				}
				if (!getSupportActionBar().isShowing()) {
					params.topMargin = 0;
					mListView.setLayoutParams(params);
				}
			}
		}
	}
	
	/**
	 * Created only in dialog mode and added to mListView's ViewTreeObserver in onCreate.
	 */
	DialogTopMarginLayoutFix mDialogTopMarginLayoutFix = null;
	
	 /**
	  * Registration changes are applied after 200 milliseconds on mHandler: status text, then
	  * either masking and rebuilding rows when unregistered or new capability requests for every
	  * number when registered, then presence items; exceptions there are swallowed. Contact-info
	  * changes redraw presence items only when Utils.compareNumbers matches the shown number.
	  */
	 public class RegistrationStateBroadcastReceiver extends BroadcastReceiver {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	        	if (intent.getAction().equalsIgnoreCase("fi.dormeza.rcshub.IMS_STATUS")) {
	        		mRegistered = intent.getBooleanExtra("status", false);
	        		Runnable r = new Runnable() {
						public void run() {
							try {
								updateTitleStatusText();
					        	
					        	// Request or reset capabilities
	        					if (!mRegistered) {
	        						if (mArrayAdapter != null) {
	        							updateCapabilities();
	        							populateListItems();
	        						}
	        					} else {
	        						 // Request capabilities to the API
	        				        int phoneNumCount = mPhoneNumList.size();
	        				        
	        				        for (int i = 0; i < phoneNumCount; i++) {
	        				        	requestCapabilityUpdate(mPhoneNumList.get(i).getPhoneNumber());
	        				        }
	        					}
								updatePresenceItems(false);
								

							} catch (Exception e) {
							}
						}
					};
					// Update the views after a short delay
					mHandler.postDelayed(r, 200);
	        	} else if (intent.getAction().equalsIgnoreCase("fi.dormeza.rcshub.presence.CONTACT_INFO_CHANGED")) {
	        		// Update contact info to UI if changed number is shown in contacts card view screen
	        		if (Utils.compareNumbers(intent.getExtras().getString("contact"), mPhoneNumber)) {
	        			mHandler.post(new Runnable() {
	    					public void run() {
	    						updatePresenceItems(false);
	    					}
	    				});
	        		}
	        	}
	        }
	}
	
    /**
     * Static with a WeakReference, so delayed presence messages do not keep a finished activity
     * reachable. Any message ends the running task: it clears the guard, redraws presence items
     * and hides the spinners; arg2 below 1 shows the failure toast chosen by the task code in
     * arg1, while arg2 of 1 means success.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<ContactsCardActivity> ref; 

        public MyHandler(ContactsCardActivity ref) {    
            this.ref = new WeakReference<ContactsCardActivity>(ref); 
        }

        @Override
        public void handleMessage(Message msg) {
        	ContactsCardActivity activity = ref.get(); 
        	if (activity != null) { 
        		activity.mPresenceAsyncTaskRunning = false;

        		activity.updatePresenceItems(false);
        		
        		activity.makePresenceProgressLayoutVisibile(false);
        		
        		if (msg.arg2 < 1) {
	        		activity.showPresenceAsyncTaskFailedToast(msg.arg1);
	        	}
        	} 
        }
    }
}
