/*
 * Base activity for screens that react to registration, presence, service activation and
 * capability polling broadcasts. onCreate registers one receiver for those four actions, reads the
 * registered state from RcsSettings, creates the events log API, connects a message database
 * observer and binds the contact list service; onDestroy releases the receiver and both observers,
 * and getters hand them to subclasses and fragments. The receiver stores state in fields and posts
 * the matching abstract callback through mHandler, so subclasses are notified after onReceive
 * returns. Other helpers toggle menu items and a progress bar and recolor the action bar title
 * texts.
 */
package fi.dormeza.rcshub.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.RcseMain;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.api.client.ClientApiListener;
import fi.dormeza.rcshub.service.api.client.eventslog.EventsLogApi;
import fi.dormeza.rcshub.utils.Utils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Silta Activity class which handles registration status updates when ever
 * an activity can be seen by user.
 *
 */
public abstract class SiltaFragmentActivity extends SherlockFragmentActivity {
	@Override
	protected void attachBaseContext(Context newBase) {
		// Runs before onCreate; the Calligraphy wrapper is applied only when a custom font is
		// installed, otherwise the plain context is used.
		if(RcseMain.isCustomFontInstalled()){
			super.attachBaseContext(new CalligraphyContextWrapper(newBase));
		} else {
			super.attachBaseContext(newBase);
		}
	}
	
	// Last checked unread timestamp
	protected static Long mLastCheckedUnreadTimestamp = (long) 0;

	// RCS settings API
	protected RcsSettings mSettings = null;

	// Registration state receiver
	private RegistrationStateBroadcastReceiver mRegistrationReceiver = null;

	// Registration state
	protected boolean mRegistered = false;

	// My presence registered
	protected String mPresenceRegistered = null;

	// Handler
	private Handler mHandler = new Handler();

	/**
	 * Contact list observer
	 */
	private ContactListObserver mContactListObserver = null;
	
	/**
	 * Events log API
	 */
	protected EventsLogApi mEventLogApi = null;

	// Database observer
	private MessageDatabaseObserver mMessageDatabaseObserver = null;

	// Flag indicating if API is connected
	private boolean mCapabilityApiConnected = false;

	/**
	 * Capability discovery API listener
	 */
	protected ClientApiListener mCapabilityApiListener = new ClientApiListener() {

		// Disconnect and disable both clear the flag; only handleApiConnected sets it.
		public void handleApiDisconnected() {
			mCapabilityApiConnected = false;
		}

		public void handleApiDisabled() {
			mCapabilityApiConnected = false;
		}

		public void handleApiConnected() {
			mCapabilityApiConnected = true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Register registration event receiver
		mRegistrationReceiver = new RegistrationStateBroadcastReceiver();
		// One receiver is registered with four single-action filters; the single
		// unregisterReceiver call in onDestroy removes all four registrations.
		registerReceiver(mRegistrationReceiver, new IntentFilter("fi.dormeza.rcshub.IMS_STATUS"));
		registerReceiver(mRegistrationReceiver, new IntentFilter("fi.dormeza.rcshub.presence.MY_PRESENCE_INFO_CHANGED"));
		registerReceiver(mRegistrationReceiver, new IntentFilter("fi.dormeza.rcshub.IMS_SERVICE_ACTIVATION_STATUS"));
		registerReceiver(mRegistrationReceiver, new IntentFilter("fi.dormeza.rcshub.capability.OPTIONS_POLLING_STATUS"));

		// Get settings instance
		mSettings = RcsSettings.getInstance();
		// Seeds the state from settings so it has a value before any IMS_STATUS broadcast arrives.
		mRegistered = mSettings.isServiceRegistered();

		// Events log API
		mEventLogApi = new EventsLogApi(this);

		// Set to listen database changes for messages marked as seen
		mMessageDatabaseObserver = new MessageDatabaseObserver(mHandler, this);
		// The observer gets mHandler, the same handler that carries the broadcast callbacks.
		mMessageDatabaseObserver.connect();	

		mContactListObserver = new ContactListObserver(this);
		// Stays bound until onDestroy; getContactServiceObserver returns it meanwhile and null
		// afterwards.
		mContactListObserver.doBindContactListService();
	}

	@Override
	protected void onStart(){
		super.onStart();
		// Reports each start of the screen under its local class name.
		Utils.sendScreenToTracker(this, getLocalClassName());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The settings value replaces whatever the last IMS_STATUS broadcast stored.
		mRegistered = mSettings.isServiceRegistered();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop(){
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// The receiver is unregistered unconditionally, so onCreate must have registered it.
		super.onDestroy();

		// Unregister registration receiver
		unregisterReceiver(mRegistrationReceiver);

		// Nulling the observers after release makes a second teardown a no-op and makes the
		// getters return null.
		if(mContactListObserver != null){
			mContactListObserver.doUnbindContactListService();
			mContactListObserver = null;
		}

		if(mMessageDatabaseObserver != null){
			mMessageDatabaseObserver.disconnect();
			mMessageDatabaseObserver=null;
		}
	}

	/**
	 * Registration status has been changed
	 */
	public abstract void registrationStatusChanged(boolean registered);

	/**
	 * Service activation status changed
	 */
	public abstract void serviceActivationStatusChanged(boolean activated);

	/**
	 * Capability polling status changed
	 */
	public abstract void capabilityPollingStatusChanged(boolean ongoing);

	/**
	 * setSubtitle for ActionBar
	 * 
	 * @param subtitle, sub text for Title
	 */
	public abstract void setSubtitle(String subtitle);

	/**
	 * setTitle for ActionBar
	 * 
	 */
	public abstract void setTitle(CharSequence title);

	/**
	 * setTitle for ActionBar
	 * 
	 */
	public abstract void setTitle(String title);
	
	
	/**
	 * setTitle for ActionBar
	 * 
	 */
	public abstract void setTitleWithIcon(CharSequence title, int iconResId);

	/**
	 * updateProfileMenuItemByStatus
	 * 
	 */
	public abstract void updateProfileMenuItemByStatus();

	/**
	 * Registration status receiver
	 */
	public class RegistrationStateBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Process registration event
			if (intent.getAction().equalsIgnoreCase("fi.dormeza.rcshub.IMS_STATUS")) {
				// The field is written before posting and read when the task runs, so the callback
				// gets the latest stored value, not necessarily this broadcast's.
				mRegistered = intent.getBooleanExtra("status", false);
				mHandler.post(new Runnable() {
					public void run() {
						registrationStatusChanged(mRegistered);
					}
				});
			}
			if (intent.getAction().equalsIgnoreCase("fi.dormeza.rcshub.presence.MY_PRESENCE_INFO_CHANGED")) {
				String status = intent.getStringExtra("presenceStatus"); 

				if(status != null) {
					// Only a non-null status that differs from the last one triggers a menu
					// update; the same status sent twice posts once.
					if(mPresenceRegistered == null || !mPresenceRegistered.equals(status)){
						mPresenceRegistered = status;

						mHandler.post(new Runnable() {
							public void run() {
								try {
									// Exceptions thrown by the subclass update are swallowed.
									updateProfileMenuItemByStatus();
								} catch (Exception e) {
									// Ignored
								}
							}
						});
					}
				}
			}

			// This action is matched case-sensitively, unlike the other three.
			if (intent.getAction().equals("fi.dormeza.rcshub.IMS_SERVICE_ACTIVATION_STATUS")) {
				final boolean activated = intent.getBooleanExtra("status", false);
				
				mHandler.post(new Runnable() {
					public void run() {
						serviceActivationStatusChanged(activated);
					}
				});
			}
			if (intent.getAction().equalsIgnoreCase("fi.dormeza.rcshub.capability.OPTIONS_POLLING_STATUS")) {
				// The ongoing extra defaults to false when missing.
				final boolean activated = intent.getBooleanExtra("ongoing", false);
				
				mHandler.post(new Runnable() {
					public void run() {
						capabilityPollingStatusChanged(activated);
					}
				});
			}
		}	
	}
	/**
	 * enableHapticFeedBack
	 */
	protected void enableHapticFeedBack(View v) {
		if(v != null) {
			// Null views are ignored.
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// Returns true without calling super, so the menu is always shown.
		return true;
	}
	
	public ContactListObserver getContactServiceObserver() {
		return mContactListObserver;
	}
	
	public MessageDatabaseObserver getMessageDatabaseObserver() {
		return mMessageDatabaseObserver;
	}
	
	public EventsLogApi getEventsLogApi() {
		return mEventLogApi;
	}
	
	public void showProgressBar(boolean show, int resource){
		// The id must name a ProgressBar in the current layout; GONE also frees its layout space.
		ProgressBar pb = (ProgressBar)findViewById(resource);
		if(show) {
			pb.setVisibility(View.VISIBLE);
		} else {
			pb.setVisibility(View.GONE);
		}		
	}
	
	public void showMenuItem(Menu m, int item_id){
		// An id absent from the menu leaves the menu unchanged.
		MenuItem item = m.findItem(item_id);
		if(item != null){
			item.setVisible(true);
		}
	}

	public void hideMenuItem(Menu m, int item_id){
		// As with showMenuItem, an unknown id is ignored.
		MenuItem item = m.findItem(item_id);
		if(item != null){
			item.setVisible(false);
		}
	}
	
	/*
	* Setup ActionBar title and subtitle TextView colors
	*/
	public void setupActionBarTitleTextColors(){
		View v = getWindow().getDecorView();

		// getIdentifier returns 0 when the platform has no such id, and then the library's own
		// title id is used; the subtitle lookup repeats this.
		int mainTitleId = getResources().getIdentifier("action_bar_title", "id", "android");
		if(mainTitleId <= 0){
			mainTitleId = R.id.abs__action_bar_title;
		}

		View mainTitleView = v.findViewById(mainTitleId);
		// Views that are missing or are not TextViews keep their color.
		if (mainTitleView != null && mainTitleView instanceof TextView) {
			((TextView)mainTitleView).setTextColor(getResources().getColor(R.color.action_bar_title_text_color));
		}

		int subTitleId = getResources().getIdentifier("action_bar_subtitle", "id", "android");
		if(subTitleId <= 0){
			subTitleId = R.id.abs__action_bar_subtitle;
		}

		View subTitleView = v.findViewById(subTitleId);
		if (subTitleView != null && subTitleView instanceof TextView) {
			((TextView)subTitleView).setTextColor(getResources().getColor(R.color.action_bar_subtitle_text_color));
		}
	}	
}
