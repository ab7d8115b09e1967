package fi.dormeza.rcshub.incallui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.ContactItem;
import fi.dormeza.rcshub.application.ContactPhoneNumbers;
import fi.dormeza.rcshub.application.SiltaHomeActivity;
import fi.dormeza.rcshub.chat.ChatUtils;
import fi.dormeza.rcshub.filetransfer.FileTransferInitiateActivity;
import fi.dormeza.rcshub.imageshare.ImageShareInitiateActivity;
import fi.dormeza.rcshub.ipcall.IpCallIntentApi;
import fi.dormeza.rcshub.ipcall.IpCallProximityFragment;
import fi.dormeza.rcshub.ipcall.IpCallVideoShareFragment;
import fi.dormeza.rcshub.location.IncallLocationActivity;
import fi.dormeza.rcshub.location.LocationPushActivity;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.api.client.capability.Capabilities;
import fi.dormeza.rcshub.utils.GestureHelper;
import fi.dormeza.rcshub.utils.NetworkUtils;
import fi.dormeza.rcshub.utils.Utils;
import fi.dormeza.rcshub.videoshare_new.VideoShareService;

import java.util.ArrayList;
import java.util.List;

/**
 * Service which shows a share button overlay on top of the call UI
 *
 */
public class IncallUiService extends Service {

    /**
     * Log tag
     */
    private static final String DTAG = "IncallUiService";

    /**
     * Share UI
     */
    private ViewGroup mShareUi = null;

    /**
     * Share UI layouts
     */
    private List<ViewGroup> mLayouts = null;

    /**
     * Preferences key for current incall UI location X
     */
    private static final String KEY_INCALL_UI_LOCATION_X = "KEY_INCALL_UI_LOCATION_X";
    
    /**
     * Preferences key for current incall UI location Y
     */
    private static final String KEY_INCALL_UI_LOCATION_Y = "KEY_INCALL_UI_LOCATION_Y";
    
    /**
     * Preferences key for current incall UI Layout in use code
     */
    private static final String KEY_INCALL_UI_LAYOUT = "KEY_INCALL_UI_LAYOUT";

    /**
     * Window manager
     */
    private WindowManager mWindowManager = null;

    /**
     * Layout parameters
     */
    private WindowManager.LayoutParams mLayoutParams = null;

    /**
     * TelephonyManager
     */
    private TelephonyManager mTelephonyManager = null;

    /**
     * Move handler
     */
    private MoveHandler mMoveHandler = null;

    /**
     * ShareUiVisibilityController
     */
    private ShareUiVisibilityController mVisibilityController = null;

    /** Capability intent receiver */
    private CapabilityIntentReceiver mCapabilityReceiver = null;

    /**
     * Remote party
     */
    private static String mActiveContact = null;

    /**
     * Multicall
     */
    private static boolean mMulticallActive = false;

    /**
     * Flag indicating if popup itself is shown on screen
     */
    private boolean mIsPopupShown = false;

    /**
     * Flag indicating if service is running
     */
    private static boolean mIsServiceRunning = false;

    /**
     * Flag indicating IP Call is active
     */
    private static boolean mIpCallActive = false;

    /**
     * Current popup layout index
     */
    private int mCurrentLayoutIndex = 0;

    /**
     * Flag indicating if the share UI was added to the window manager
     */
    private boolean mIsViewAdded = false;
    
    /**
     * Updates button state
     * 
     * @param type Class name of the buttons
     * @param isEnabled Enabled or not
     */
    private void updateButtonState(String type, boolean isEnabled) {
        List<View> buttons = new ArrayList<View>();
        // All layouts are searched, hidden ones included, so every layout variant keeps the same
        // button state when the user switches layouts.
        findItemsFromLayout(mShareUi, type, buttons);
        for (View b : buttons) {
            b.setEnabled(isEnabled);
        }
    }

    /**
     * Updates button visibility
     * 
     * @param type Class name of the buttons
     * @param isVisible Visible or not
     */
    private void updateButtonVisibility(String type, boolean isVisible) {
        List<View> buttons = new ArrayList<View>();
        findItemsFromLayout(mShareUi, type, buttons);
        for (View b : buttons) {
            // GONE rather than INVISIBLE, so a hidden button takes no space in the popup.
            b.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Finds views of given class from layout
     * 
     * @param parent Layout parent
     * @param type Class name of the views
     * @param items List collecting the found view objects.
     */
    private void findItemsFromLayout(ViewGroup parent, String type, List<View> items) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                findItemsFromLayout((ViewGroup) child, type, items);
            } else {
                // Matches the exact runtime class name, so subclasses are not found. ViewGroups
                // are only searched into, never collected.
                if (child.getClass().getName().compareTo(type) == 0) {
                    items.add(child);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        Log.d(DTAG, "onCreate");
        super.onCreate();
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mTelephonyManager = (TelephonyManager) getApplicationContext().getSystemService(
                Context.TELEPHONY_SERVICE);

        // Create share UI view
        createShareUiView();

        // Start listening for call state changes
        mVisibilityController = new ShareUiVisibilityController();
        // Registration triggers an immediate onCallStateChanged, which is ignored until
        // onStartCommand sets mIsServiceRunning.
        mTelephonyManager.listen(mVisibilityController, PhoneStateListener.LISTEN_CALL_STATE);

        // Create capability receiver
        mCapabilityReceiver = new CapabilityIntentReceiver();
        registerReceiver(mCapabilityReceiver, new IntentFilter("fi.dormeza.rcshub.capability.CONTACT_CAPABILITIES"));

        // These flags are static and can carry over from an earlier instance, so each new instance
        // starts with them cleared.
        mMulticallActive = false;
        mIpCallActive = false;
        
        // Execute all Ui changes to UI thread
        mShareUi.post(new Runnable() {

            // Runs through the popup's message queue, after createShareUiView has already added
            // the view. This restores the saved position and layout index from default
            // preferences.
            @Override
            public void run() {
                /** Get stored location for incall ui */
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(IncallUiService.this);

                /** Update X */
                mLayoutParams.x = settings.getInt(KEY_INCALL_UI_LOCATION_X, 0);
                
                /** Update Y */
                mLayoutParams.y = settings.getInt(KEY_INCALL_UI_LOCATION_Y, 0);
                
                /** Get last used layout index */
                mCurrentLayoutIndex = settings.getInt(KEY_INCALL_UI_LAYOUT, 0);
                
                /** If index is out of bounds. Make sure it's in bounds */
                if (mCurrentLayoutIndex >= mLayouts.size()) {
                    // An index saved while a different number of layouts existed falls back to the
                    // first layout.
                    mCurrentLayoutIndex = 0;
                }
                
                /** Make current layout visible */
                mLayouts.get(mCurrentLayoutIndex).setVisibility(View.VISIBLE);
                
                /** Update layout */
                mWindowManager.updateViewLayout(mShareUi, mLayoutParams);
                
                /** Connect current layout to handler */
                handlePopupLayoutChanged();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(DTAG, "onStartCommand");
        try {

            // If service is already started no need to handle intent
            if (mIsServiceRunning) {
                Log.d(DTAG, "onStartCommand, already started");
                return START_STICKY;
            }

            if (intent != null && intent.hasExtra("contact")) {
                String contact = intent.getExtras().getString("contact");
                if(contact != null) {
                    mActiveContact = contact;
                    Log.d(DTAG, "onStartCommand - mActiveContact:" + mActiveContact);
                    Capabilities capabilities = intent.getParcelableExtra("capabilities");
                    boolean isRcsContant = intent.getBooleanExtra("rcscapable", true);
                    mIpCallActive = intent.getBooleanExtra("ipcall", false);
                    // mCallState must be set before updateCapabilities, because that call ends in
                    // toggleVisibility, which decides visibility and polling from mCallState.
                    mVisibilityController.mCallState = intent.getIntExtra("callstate", TelephonyManager.CALL_STATE_IDLE);
                    // updateCapabilities dereferences capabilities, so a start intent without a
                    // "capabilities" extra throws here. It lands in the catch below, which stops
                    // the service with mIsServiceRunning still false.
                    mVisibilityController.updateCapabilities(capabilities, isRcsContant);
                    mIsServiceRunning = true;
                    return START_STICKY;
                }
            }
        } catch (Exception e) {
            Log.e(DTAG, Log.getStackTraceString(e));
            stopSelf();
            return START_STICKY;
        }

        // Reached when the intent is null or carries no contact. With START_STICKY the system may
        // recreate a killed service and deliver a null intent, which ends up here.
        if (mVisibilityController != null) {
            mVisibilityController.stopCallUiService();
            stopSelf();
        } else {
            stopSelf();
        }
        
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(DTAG, "onDestroy");
        super.onDestroy();

        if (mCapabilityReceiver != null) {
            unregisterReceiver(mCapabilityReceiver);
        }
        mCapabilityReceiver = null;

        // Position and layout are saved only if the popup was shown; otherwise the previously
        // saved values stay.
        if(mIsPopupShown) {
            int[] location = new int[] {
                    0, 0
            };
            mShareUi.getLocationOnScreen(location);
            
            // getLocationOnScreen counts from the top of the screen, while mLayoutParams.y is
            // applied below the status bar. Subtracting the bar height makes the value restored in
            // onCreate put the popup back where it was. For example, screen y 300 with a 75 px bar
            // is stored as 225.
            int yLocation = location[1] - getStatusBarHeight();
            // Clamped so the restored Y is never negative.
            if(yLocation < 0) {
                yLocation = 0;
            }
                        
            // Store location and layout in default preferences
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(KEY_INCALL_UI_LOCATION_X, location[0]);
            editor.putInt(KEY_INCALL_UI_LOCATION_Y, yLocation);  
            editor.putInt(KEY_INCALL_UI_LAYOUT, mCurrentLayoutIndex);
            editor.commit();
        }
                
        // stopCallUiService must run before removeView. It removes the queued visibility check,
        // updates views inside mShareUi, and resets the static flags so a later start of the
        // service is accepted.
        mVisibilityController.stopCallUiService();
        if (mIsViewAdded) {
            mWindowManager.removeView(mShareUi);
            mIsViewAdded = false;
        }

        // The same listener instance that was registered in onCreate must be passed with
        // LISTEN_NONE to unregister it.
        mTelephonyManager.listen(mVisibilityController, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Layout toggle button click
     */
    private void onLayoutToggleButtonClick() {
        Log.d(DTAG, "onLayoutToggleButtonClick");

        /** Hide current layout */
        mLayouts.get(mCurrentLayoutIndex).setVisibility(View.GONE);
        
        /** Get next layout */
        mCurrentLayoutIndex = (mCurrentLayoutIndex + 1) % mLayouts.size();
        
        /** Show next layout */
        mLayouts.get(mCurrentLayoutIndex).setVisibility(View.VISIBLE);
        
        /** Move layout to left edge */
        mLayoutParams.x = 0;

        /** Update layout */
        mWindowManager.updateViewLayout(mShareUi, mLayoutParams);  
        
        /** Update handler target */
        handlePopupLayoutChanged();
    }
    
    /**
     * Layout has been changed handle changing target for popup handler
     */
    private void handlePopupLayoutChanged() {
        ViewGroup currentLayout = mLayouts.get(mCurrentLayoutIndex);
        // Only the current layout's direct children are searched, from the last one back. If none
        // is a toggle button, mMoveHandler keeps the handler of the previous layout. A found
        // button gets a fresh MoveHandler, which replaces its touch listener.
        for(int i=currentLayout.getChildCount()-1;i>=0;i--) {
            if(currentLayout.getChildAt(i) instanceof IncallPopupLayoutToggleButton) {
                mMoveHandler = new MoveHandler((IncallPopupLayoutToggleButton)currentLayout.getChildAt(i));
                break;
            }
        }
    }

    /**
     * Video share button click
     * 
     * @param v View
     */
    public void onVideoShareButtonClick(View v) {
        Log.d(DTAG, "onVideoShareButtonClick");

        // Sent event to tracker for analytics
        Utils.sendEventToTracker(getApplication(), Utils.EVENT_GATEGORY_VIDEO_SHARE, "IncallUiService");
        
        // Video share goes to VideoShareService as a service start, not an activity.
        Intent intent = IpCallIntentApi.createOutgoingVideoShareIntent(mActiveContact, "");
        intent.setClass(getApplicationContext(), VideoShareService.class);
        startService(intent);
    }

    /**
     * Image share button click
     * 
     * @param v View
     */
    public void onImageShareButtonClick(View v) {
        Log.d(DTAG, "onImageShareButtonClick");
        
        // Sent event to tracker for analytics
        Utils.sendEventToTracker(getApplication(), Utils.EVENT_GATEGORY_IMAGE_SHARE, "IncallUiService");

        // Launch image share
        Intent intent = new Intent(this, ImageShareInitiateActivity.class);
        // Activities started from a Service context need FLAG_ACTIVITY_NEW_TASK, since a service
        // has no task of its own.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("contact", mActiveContact);
        startActivity(intent);
    }

    /**
     * Chat button click
     * 
     * @param v View
     */
    public void onIncallChatButtonClick(View v) {
        Log.d(DTAG, "onIncallChatButtonClick");
        
        // Sent event to tracker for analytics
        Utils.sendEventToTracker(getApplication(), Utils.EVENT_GATEGORY_OPEN_CHAT, "IncallUiService");

        Intent intent = new Intent();
        // Dual-pane devices open the home activity on its recent view; others start the single
        // chat through its action.
        if (Utils.isDualPaneLayoutSupported(this)) {
            intent.setClass(getApplicationContext(), SiltaHomeActivity.class);
            intent.putExtra("openRecentView", true);
        } else {
            intent.setAction(ChatUtils.NEUSOFT_SINGLE_CHAT);
        }

        // Resolve contact item for the chat
        ContactItem item = ChatUtils.getContactItem(mActiveContact);
        // For a number with no known contact, a minimal ContactItem is built with the number as
        // its primary mobile entry.
        if (item == null) {
            item = new ContactItem();
            ArrayList<ContactPhoneNumbers> contactNumbers = new ArrayList<ContactPhoneNumbers>();
            ContactPhoneNumbers contactNumber = new ContactPhoneNumbers();
            contactNumber.setPhoneNumber(mActiveContact);
            contactNumber.setPrimaryStatus(true);

            // Set phone type
            contactNumber.setPhoneNumberType(getString(R.string.phoneTypeMobile));
            contactNumbers.add(contactNumber);
            item.setPhoneNumList(contactNumbers);

            // The built item is cached only when it carries a phonebook name or alias.
            if (item.isPbNameSet() || item.getAlias() != null) {
                ChatUtils.setContactItem(item);
            }
        }
        intent.putExtra("contactItem", item);
        intent.putExtra("isOriginator", true);
        intent.putExtra("chatOpenVkb", true);
        
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    
    /**
     * Incall location share button click
     * 
     * @param v View
     */
    @SuppressLint("NewApi")
    public void onIncallLocationShareButtonClick(View v) {
        Log.d(DTAG, "onIncallLocationShareButtonClick");
        
        // Sent event to tracker for analytics
        Utils.sendEventToTracker(getApplication(), Utils.EVENT_GATEGORY_START_LOCATION_SHARE, "IncallUiService");

        // Get selected contacts
        ArrayList<String> selectedContacts = new ArrayList<String>();
        selectedContacts.add(mActiveContact);

        Intent ftActivity = new Intent(getApplication().getApplicationContext(),
                FileTransferInitiateActivity.class);
        ftActivity.setAction("fi.dormeza.rcshub.FILE_TRANSFER_FROM_APP");
        ftActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ftActivity.putStringArrayListExtra("participants", selectedContacts);
        ftActivity.putExtra("geolocPushCapable", RcsSettings.getInstance().isGeoLocationPushSupported());
        ftActivity.putExtra("groupChat", false);
        ftActivity.putExtra("mimetype", 4);
        
        // Hide popup
        mShareUi.setVisibility(View.GONE);
        
        //Start FileTransferInitiateActivity
        startActivity(ftActivity);

    }   
            
    /**
     * Create share UI view 
     */
    private void createShareUiView() {
        Log.d(DTAG, "createShareUiView");
        // TYPE_SYSTEM_ALERT draws above other apps, including the call screen. FLAG_NOT_FOCUSABLE
        // keeps key input with the call screen. With FLAG_NOT_TOUCH_MODAL, touches outside the
        // popup pass to the windows beneath.
        try {
            // Create layout params
            mLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);

            // Modify layout
            mLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

            // Inflate our UI from xml
            mShareUi = (LinearLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.in_call_popup_buttons_all, null);

            // Add children
            mLayouts = new ArrayList<ViewGroup>();
            // Only direct ViewGroup children become switchable layouts. Their order in the layout
            // xml is the order the toggle button cycles through and the index saved in
            // preferences.
            for ( int i = 0 ; i < mShareUi.getChildCount() ; i++ ) {
                if ( mShareUi.getChildAt(i) instanceof ViewGroup ) {
                    mLayouts.add((ViewGroup) mShareUi.getChildAt(i));
                }
            }
            
            // Add layout to window manager
            mWindowManager.addView(mShareUi, mLayoutParams);
            mIsViewAdded = true;

        } catch (Exception e) {
            Log.e(DTAG, Log.getStackTraceString(e));
            stopSelf();
        }
    }

    /**
     * Get status bar height 
     */
    private int getStatusBarHeight() {
        Log.d(DTAG, "getStatusBarHeight");
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is not found. The fallback then uses the top
        // of the visible display frame of the popup's window.
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        } else {
            Log.d(DTAG, "getStatusBarHeight - FALLBACK");
            Rect rectangle = new Rect();
            mShareUi.getWindowVisibleDisplayFrame(rectangle);
            result = rectangle.top;
        }
        return result;
    }

    /** Private class for capability intent receiver */
    private class CapabilityIntentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only updates for the current contact are applied, and broadcast updates always treat
            // the contact as RCS. The change runs through the popup's message queue.
            if (mActiveContact != null
                    && intent.getAction().equals("fi.dormeza.rcshub.capability.CONTACT_CAPABILITIES")) {
                String contact = intent.getStringExtra("contact");
                Log.d(DTAG, "CapabilityIntentReceiver.onCapabilityChanged, contact: " + contact);
                if (contact != null && mVisibilityController != null) {
                    if (contact.equals(mActiveContact)) {
                        final Capabilities caps = intent.getParcelableExtra("capabilities");
                        mShareUi.post(new Runnable() {

                            @Override
                            public void run() {
                                mVisibilityController.updateCapabilities(caps, true);
                            }
                        });
                    }
                }
            }
        }
    }

    /** Private class for share UI visibility controller */
    private class ShareUiVisibilityController extends PhoneStateListener {

        /** Delay between incall UI visibility checks */
        private static final int DELAY_IN_MS = 500;

        private static final String ANDROID_PHONE_PACKAGE_NAME = "com.android.phone";

        private static final String ANDROID_PHONE_PACKAGE_NAME_X = "com.android.dialer";

        private static final String ANDROID_PHONE_PACKAGE_NAME_NEXUS4 = "com.google.android.dialer";
        
        private static final String ANDROID_PHONE_PACKAGE_NAME_INCALLUI = "com.android.incallui";

        /** Activity manager */
        private ActivityManager mActivityManager = null;

        /** Call state */
        private int mCallState = TelephonyManager.CALL_STATE_IDLE;

        /** Flag indicating is visible */
        private boolean mCallUiVisible = false;

        /** Flag indicating if it's RCS contact */
        private boolean mIsRcsContact = false;

        /** Handlers is created already */
        private boolean mHandlerActivated = false;

        /** Runnable for checking the state of the call UI */
        private Runnable mCallUiVisibilityChecker = new Runnable() {

            @Override
            public void run() {
                try {
                    // From Lollipop on, getRunningTasks no longer reports other apps' tasks.
                    // Visibility there depends only on this app's own screens and the contact. The
                    // dialer package check below is used only on older releases, for non-IP calls.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        /**
                         * Hidden while the proximity fragment, a location activity or
                         * video share is active, or the contact is not an RCS contact.
                         */
                        mCallUiVisible = !IpCallProximityFragment.isActivated() && mIsRcsContact && 
                                !IncallLocationActivity.isActivityCreated() && 
                                !LocationPushActivity.isActivityCreated() && 
                                !IpCallVideoShareFragment.isVideoShareActive();
                    } else {
                        if (mIpCallActive) {
                            // IP call: no need to check the running task
                            mCallUiVisible = !IpCallProximityFragment.isActivated() && mIsRcsContact && 
                                    !IncallLocationActivity.isActivityCreated() && 
                                    !LocationPushActivity.isActivityCreated() && 
                                    !IpCallVideoShareFragment.isVideoShareActive();
                        } else {
                            /**
                             * Visible only while a known dialer package is the top activity
                             */
                            List<ActivityManager.RunningTaskInfo> taskList = mActivityManager.getRunningTasks(1);
                            // With an empty task list mCallUiVisible keeps its previous value.
                            if(!taskList.isEmpty()) {
                                String topActivityPkgName = taskList.get(0).topActivity.getPackageName();
                                Log.d(DTAG, "topActivity name: " + topActivityPkgName);
                                // Any of the four package names counts as the call screen being in
                                // front; any other top app hides the popup.
                                mCallUiVisible = topActivityPkgName.equals(ANDROID_PHONE_PACKAGE_NAME);
                                mCallUiVisible = mCallUiVisible || topActivityPkgName.equals(ANDROID_PHONE_PACKAGE_NAME_NEXUS4);
                                mCallUiVisible = mCallUiVisible || topActivityPkgName.equals(ANDROID_PHONE_PACKAGE_NAME_X);
                                mCallUiVisible = mCallUiVisible || topActivityPkgName.equals(ANDROID_PHONE_PACKAGE_NAME_INCALLUI);
                                Log.d(DTAG, "incallui visible: " + mCallUiVisible);
                            }
                        }
                    }
                    // Clearing the flag first lets toggleVisibility post the next check. This is
                    // the only way the runnable repeats, so polling continues every DELAY_IN_MS
                    // until the call is idle and no IP call is active.
                    mHandlerActivated = false;
                    toggleVisibility();
                } catch (Exception e) {
                    Log.e(DTAG, Log.getStackTraceString(e));
                }
            }
        };

        /** Constructor */
        public ShareUiVisibilityController() {
            mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.d(DTAG, "ShareUiVisibilityController.onCallStateChanged, STATE: " + state);
            // TelephonyManager.listen reports the current call state right after registration in
            // onCreate, usually IDLE. Without this guard that first callback would reach the IDLE
            // branch below and stop the service before onStartCommand has read the call.
            if(!mIsServiceRunning) {
                Log.d(DTAG, "ShareUiVisibilityController.onCallStateChanged, service not running");
                return;
            }
            // The state argument is ignored and the state is re-read from TelephonyManager, so
            // toggleVisibility always works on the current value.
            mCallState = mTelephonyManager.getCallState();
            try {
                toggleVisibility();
            } catch(Exception e) {
                Log.e(DTAG, Log.getStackTraceString(e));
            }
            
            // During an IP call the cellular state can stay IDLE, so only a non-IP call returning
            // to idle stops the service.
            if(mIpCallActive) {
                Log.d(DTAG, "ShareUiVisibilityController, mIpCallActive = true");
            } else if (mCallState == TelephonyManager.CALL_STATE_IDLE) {
                IncallUiService.this.stopSelf();
            }
        }

        /**
         * Update capabilities
         * 
         * @param capabilities Capabilities
         * @param isRcsContact Boolean
         */
        public void updateCapabilities(Capabilities capabilities, boolean isRcsContact) {
            Log.d(DTAG, "updateCapabilities - REMOTE PARTY: " + mActiveContact);
            Log.d(DTAG, "updateCapabilities - is RCS contact: " + isRcsContact);
            Log.d(DTAG, "updateCapabilities - VIDEO CAPABILITY: "
                    + capabilities.isVideoSharingSupported());
            Log.d(DTAG, "updateCapabilities - IMAGE CAPABILITY: "
                    + capabilities.isImageSharingSupported());
            Log.d(DTAG, "updateCapabilities - LOCATION SHARE CAPABILITY: "
                    + capabilities.isGeolocationPushSupported());
            mIsRcsContact = isRcsContact;
            // For a non-RCS contact the buttons keep their previous state; toggleVisibility hides
            // the whole popup anyway because mIsRcsContact is false.
            if (mIsRcsContact) {
                // Video share
                IncallUiService.this.updateButtonState(IncallVideoShareButton.getClassName(),
                        capabilities.isVideoSharingSupported());
                /** Show video share button if enabled in mobile network or the network access is WiFi */
                if (RcsSettings.getInstance().isVideoShareEnabledInMobileNetwork()
                        || NetworkUtils.getNetworkAccessType() == NetworkUtils.NETWORK_ACCESS_WIFI) {
                    IncallUiService.this.updateButtonVisibility(
                            IncallVideoShareButton.getClassName(), true);
                } else {
                    IncallUiService.this.updateButtonVisibility(
                            IncallVideoShareButton.getClassName(), false);
                }

                // Image share
                IncallUiService.this.updateButtonState(IncallPictureShareButton.getClassName(),
                        capabilities.isImageSharingSupported());

                // Chat
                IncallUiService.this.updateButtonState(IncallChatButton.getClassName(),
                        capabilities.isImSessionSupported());

                // Location share         
                IncallUiService.this.updateButtonState(IncallLocationShareButton.getClassName(),
                        capabilities.isGeolocationPushSupported());
            }
            try {
                toggleVisibility();
            } catch(Exception e) {
                Log.e(DTAG, Log.getStackTraceString(e));
            }
        }

        /**
         * Toggle visibility
         */
        private void toggleVisibility() {
            Log.d(DTAG, "toggleVisibility");
            
            // The popup is shown only when all of these hold: a call is off hook or an IP call is
            // active, the call screen is judged visible, the contact is RCS, no multicall is
            // flagged, and the RCS service is registered.
            if ((mCallState == TelephonyManager.CALL_STATE_OFFHOOK || mIpCallActive) && mCallUiVisible
                    && mIsRcsContact && !mMulticallActive
                    && RcsSettings.getInstance().isServiceRegistered()) {
                Log.d(DTAG, "incall ui visible");
                // mIsPopupShown is never cleared, so onDestroy saves the position if the popup was
                // shown at least once during this service's life.
                mIsPopupShown = true;
                mShareUi.setVisibility(View.VISIBLE);
            } else {
                Log.d(DTAG, "incall ui invisible");
                mShareUi.setVisibility(View.GONE);
            }

            // Polling stops once the call is idle and no IP call is active; removeCallbacks drops
            // any check already queued.
            if (mCallState == TelephonyManager.CALL_STATE_IDLE && !mIpCallActive) {
                mHandlerActivated = false;
                mShareUi.removeCallbacks(mCallUiVisibilityChecker);
            } else if (!mHandlerActivated) {
                mHandlerActivated = true;
                // Post new handler
                mShareUi.postDelayed(mCallUiVisibilityChecker, DELAY_IN_MS);
            }
        }

        /**
         * Stop call ui service
         */
        private void stopCallUiService() {
            Log.d(DTAG, "stopService");

            // Stop handler
            mShareUi.removeCallbacks(mCallUiVisibilityChecker);

            // Hide share UI
            mShareUi.setVisibility(View.GONE);
            
            // Disable all controls
            Capabilities capabilities = new Capabilities();
            // Feeds a freshly constructed Capabilities through the normal update path, so button
            // states follow its default values. The current RCS flag is kept.
            updateCapabilities(capabilities, mIsRcsContact);
            
            mCallState = TelephonyManager.CALL_STATE_IDLE;
            mCallUiVisible = false;
            // These are static; clearing them lets the next onStartCommand take a new contact.
            mActiveContact = null;
            mIsServiceRunning = false;
            mIpCallActive = false;
        }
    }

    /** Private class for handling dragging of share UI view */
    private class MoveHandler implements View.OnTouchListener {

        /** Drag mode on/off */
        private boolean mDragMode = false;

        /** Gesture helper */
        private GestureHelper mGestureHelper = null;

        /** Movable view's instance */
        private View mView = null;

        /** Last position of the view's touch X */
        private int mPrevX = 0;

        /** Last position of the view's touch Y */
        private int mPrevY = 0;

        /** Last position of the raw touch's X */
        private int mPrevRawX = 0;

        /** Last position of the raw touch's Y */
        private int mPrevRawY = 0;

        /**
         * Constructor
         * 
         * @param view Movable view's instance.
         */
        public MoveHandler(View view) {
            mView = view;

            mView.setOnTouchListener(this);

            mGestureHelper = new GestureHelper(mView.getContext());
        }

        /**
         * Only ACTION_UP is consumed. DOWN and MOVE return false, so the view's own touch handling
         * still sees them.
         */
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            /** Prevent duplicated processing of touch events */
            if (view != mView) {
                return false;
            }
            
            boolean result = false;
            final int action = event.getAction();

            switch (action) {

                case MotionEvent.ACTION_DOWN: {
                    int[] location = new int[] {
                            0, 0
                    };
                    mView.getRootView().getLocationOnScreen(location);

                    /** Record location for drag operation */
                    mPrevRawX = (int) event.getRawX();
                    mPrevRawY = (int) event.getRawY();
                    // The start position is the popup window's on-screen position, not the touched
                    // view's.
                    mPrevX = location[0];
                    mPrevY = location[1];

                    mDragMode = false;

                    // Set drag gesture start point
                    mGestureHelper.setIsDragGestureStartPoint(mPrevRawX, mPrevRawY);
                    break;
                }

                case MotionEvent.ACTION_MOVE: {

                    int rawX = (int) event.getRawX();
                    int rawY = (int) event.getRawY();
                    
                    int[] location = new int[] {
                            0, 0
                    };
                    mView.getRootView().getLocationOnScreen(location);
                    mPrevX = location[0];
                    mPrevY = location[1];

                    // Until GestureHelper reports a drag, small moves are ignored so that a tap
                    // still toggles the layout. Once dragging starts it stays on until the next
                    // ACTION_DOWN.
                    if (mDragMode || mGestureHelper.isDragGesture(rawX, rawY)) {

                        /**
                         * Calculate position on the screen and snap it to a
                         * grid
                         */
                        int x = mGestureHelper.getPositionInGrid(mPrevX, rawX - mPrevRawX);
                        int y = mGestureHelper.getPositionInGrid(mPrevY, rawY - mPrevRawY);

                        /** Update location to view */
                        mLayoutParams.x = mLayoutParams.x + (x - mPrevX);
                        mLayoutParams.y = mLayoutParams.y + (y - mPrevY);

                        /** Update touch positions */
                        mPrevRawX += x - mPrevX;
                        mPrevRawY += y - mPrevY;
                        mPrevX = x;
                        mPrevY = y;
                        
                        /** Enable drag mode */
                        mDragMode = true;
                        
                        /** Move to updated position */
                        mWindowManager.updateViewLayout(mShareUi, mLayoutParams);
                    }
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    // A release without a drag counts as a tap on the toggle button and switches
                    // to the next layout.
                    if (!mDragMode) {
                        mView.playSoundEffect(SoundEffectConstants.CLICK);
                        onLayoutToggleButtonClick();
                    }
                    result = true;
                    break;
                }
            }
            
            return result;
        }
    }

    /**
     * Is service Running
     * @return true if the service is running
     */
    public static boolean isServiceRunning() {
        return mIsServiceRunning;
    }

    /**
     * Set multicall flag
     * 
     * @param active Active
     */
    public static void setMulticallFlag(boolean active) {
        // Static so callers can set it without a service instance. onCreate resets it to false,
        // and toggleVisibility reads it on the next check.
        mMulticallActive = active;
    }

    /**
     * Set remote phone number
     * 
     * @param contact Contact
     */
    public static void setRemoteNumber(String contact) {
        // onStartCommand and stopCallUiService also overwrite this static.
        // CapabilityIntentReceiver reacts only while it is non-null.
        mActiveContact = contact;
    }

    /**
     * Get remote phone number
     * 
     * @return contact
     */
    public static String getRemoteNumber() {
        return mActiveContact;
    }
}
