/*
 * Shows a timed fade splash only on a first boot or when the activity is recreated, and otherwise
 * moves straight on to the next screen; on every launch it also forces a set of RCS settings, and
 * it seeds defaults once on the first start. While the splash is up, a status broadcast decides
 * what comes next: a started status fades out into the application UI, a configuration-needed
 * status opens settings, and a 5 second timeout proceeds whatever happens. mServiceStatus is
 * shared by the receiver, the animation listener and the saved instance state, so whichever comes
 * last of the fade-in ending and the started broadcast triggers the fade-out.
 * proceedToApplicationUi opens either the authentication screen or the home screen, depending on
 * provisioning, then launches the service and finishes the splash.
 */
package fi.dormeza.rcshub.application;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.platform.AndroidFactory;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.provider.settings.RcsSettingsData;
import fi.dormeza.rcshub.service.LauncherUtils;
import fi.dormeza.rcshub.settings.SettingsActivity;
import fi.dormeza.rcshub.utils.ContactUtils;
import fi.dormeza.rcshub.utils.Utils;
import fi.dormeza.rcshub.utils.VoWiFiNotificationService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Splash screen activity
 * 
 */
public class SplashActivity extends SiltaFragmentActivity {

	/**
	 * Registration state broadcast receiver
	 */
	class RegistrationStateReceiver extends BroadcastReceiver {
		/**
		 * Is receiver registered
		 */
		private boolean mIsRegistered = false;

		/**
		 * Register receiver for intent
		 */
		public void register() {
			// The flag makes repeated register calls do nothing, so the receiver is never
			// registered twice with the activity.
			if (!mIsRegistered) {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction("fi.dormeza.rcshub.SERVICE_REGISTRATION");
				intentFilter.addAction("fi.dormeza.rcshub.SERVICE_STATUS");
				SplashActivity.this.registerReceiver(this, intentFilter);
				mIsRegistered = true;
			}
		}

		/**
		 * Unregister receiver for intent
		 */
		public void unregister() {
			// Unregistering only when registered lets onDestroy call this every time, including
			// when onCreate skipped the splash and never registered.
			if (mIsRegistered) {
				SplashActivity.this.unregisterReceiver(this);
				mIsRegistered = false;
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			Log.d(DTAG, "RegistrationStateReceiver.onReceive");
			String action = intent.getAction();

			// Both actions pass the filter, but registration broadcasts end here; only status
			// broadcasts drive the splash.
			if (!action.equalsIgnoreCase("fi.dormeza.rcshub.SERVICE_STATUS")) {
				return;
			}

			// A missing status extra reads as 0 and lands in the default branch, so it changes
			// nothing.
			int status = intent.getIntExtra("status", 0);
			switch (status) {
				// service started
				case 1:
					// Storing the status lets the fade-in end handler start the fade-out if the
					// fade-in is still running at this moment.
					mServiceStatus = status;
					hideProgressBar();
					// Cancelling the pending timeout keeps it from calling proceedToApplicationUi
					// a second time after the fade-out does.
					mContainer.removeCallbacks(mTimeOutHandler);
					// Example: if the broadcast arrives 1 s into the 3 s fade-in, the fade-in has
					// started but not ended, so nothing starts here and the fade-in end handler
					// sees status 1 and fades out; before the fade-in starts or after it ends, the
					// fade-out starts at once.
					if (!mFadeIn.hasStarted() || mFadeIn.hasEnded()) {
						mContainer.startAnimation(mFadeOut);
					}
					break;
				// service needs configuration
				case 4:
					mServiceStatus = status;
					hideProgressBar();
					// The timeout is cancelled here as well, because manual setup replaces the
					// normal route into the application UI.
					mContainer.removeCallbacks(mTimeOutHandler);

					proceedToManualSetup();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Activity tag for loging
	 */
	private static final String DTAG = "SplashActivity";

	/**
	 * Activity state to save
	 */
	private static final String KEY_PROGRESS_STATUS = "KEY_PROGRESS_STATUS";

	/**
	 * Activity state to save
	 */
	private static final String KEY_SERVICE_STATUS = "KEY_SERVICE_STATUS";

	/**
	 * Three second fade-in over the splash container; it is created only when the splash is shown,
	 * so it stays null on the direct path.
	 */
	private Animation mFadeIn = null;

	/**
	 * Half second fade-out whose end hands control to proceedToApplicationUi.
	 */
	private Animation mFadeOut = null;

	/**
	 * Splash root view; it also carries the delayed timeout runnable, so removeCallbacks has to be
	 * called on this same view.
	 */
	private View mContainer = null;

	/**
	 * Last status taken from the status broadcast, 0 until one arrives; it is saved and restored
	 * across recreation so the splash can resume from where it was.
	 */
	private int mServiceStatus = 0;

	/**
	 * Registration state receiver
	 */
	private RegistrationStateReceiver mRegistrationStateReceiver = null;

	/**
	 * Logo views whose backgrounds are set when the splash is shown and cleared again in
	 * onDestroy.
	 */
	private ImageView mBackgroundImageJoynLogo = null;

	private ImageView mBackgroundImageSiltaLogo = null;

	/**
	 * One listener serves both animations, so onAnimationEnd tells them apart by identity.
	 */
	Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation a) {
		}

		@Override
		public void onAnimationRepeat(Animation a) {
		}

		@Override
		public void onAnimationEnd(Animation a) {
			Log.d(DTAG, "AnimationListener.onAnimationEnd");

			if (a == mFadeIn) {

				// If the service already reported started during the fade-in, fade out now;
				// otherwise keep waiting for the broadcast or the timeout.
				if (mServiceStatus == 1) {
					mContainer.startAnimation(mFadeOut);
				} else {
					showProgressBar();
				}
			}

			if (a == mFadeOut) {
				// The end of the fade-out is the normal exit from the splash into the application.
				proceedToApplicationUi();
			}
		}

	};

	/**
	 * Fallback posted 5 s after onCreate: unless a status broadcast cancels it first, the app
	 * proceeds anyway, whether or not the service has started.
	 */
	private Runnable mTimeOutHandler = new Runnable() {

		@Override
		public void run() {
			hideProgressBar();
			proceedToApplicationUi();
		}
	};

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d(DTAG, "onRestoreInstanceState");
		// mContainer and both animations exist here because onCreate takes the splash branch
		// whenever saved state is present.
		if (savedInstanceState != null) {
			super.onRestoreInstanceState(savedInstanceState);
			// Restore progress status

			mServiceStatus = savedInstanceState.getInt(KEY_SERVICE_STATUS);
			// onCreate does not replay the fade-in on recreation, so a service that had already
			// started before recreation fades straight out.
			if (mServiceStatus == 1) {
				mContainer.startAnimation(mFadeOut);
			} else {
				// The saved spinner flag goes through showProgressBar, which keeps the spinner
				// hidden.
				if (savedInstanceState.getBoolean(KEY_PROGRESS_STATUS)) {
					showProgressBar();
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(DTAG, "onSaveInstanceState");

		super.onSaveInstanceState(outState);
		// Save progress status
		outState.putBoolean(KEY_PROGRESS_STATUS, isProgressBarVisible());
		// Saving the status lets onRestoreInstanceState choose between fading out at once and
		// waiting again.
		outState.putInt(KEY_SERVICE_STATUS, mServiceStatus);
	}

	/**
	 * Start activity from intent
	 * 
	 * @param intent
	 */
	final void startActivityFromIntent(Intent intent) {
		// Launch failures, such as a missing target activity, are printed and swallowed, so
		// callers like the dialog listener still go on to finish the activity.
		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(DTAG, "onCreate");

		super.onCreate(savedInstanceState);

		// Created before any branch so that onDestroy can always call unregister on it.
		mRegistrationStateReceiver = new RegistrationStateReceiver();
		

		// Portrait is locked unless the device supports the dual pane layout.
		if (!Utils.isDualPaneLayoutSupported(getApplicationContext())) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		// Provisioning status filter, not registered
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("fi.dormeza.rcshub.PROVISIONING_STATUS");

		// These four settings are forced on every launch, overriding whatever is stored.
		RcsSettings.getInstance().setDataSmsAuthenticationSupported(false);
		RcsSettings.getInstance().setCustomerVariant("OPENRCS");
		RcsSettings.getInstance().setSocialPresenceEnabled(false);
		RcsSettings.getInstance().setInitialAuthHeaderEnabled(false);

		// Set default options on first start
		if (RcsSettings.getInstance().isFirstStart()) {
			RcsSettings.getInstance()
					.enableVideoShareInMobileNetwork(!("OPENRCS".equalsIgnoreCase("chatsms") || "OPENRCS".equalsIgnoreCase("vowifi")));
			// Defaults in this block are written only on the first start, because
			// setFirstStart(false) below clears the flag on every launch.
			RcsSettings.getInstance().setWifiCallsEnabled(true);
			RcsSettings.getInstance().showVideoShareInCallUi(true);

			boolean telephonyServicesSupported = AndroidFactory.getApplicationContext()
					.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
			// On devices without the telephony feature, the VoIP codec list is narrowed to silk
			// only.
			if (!telephonyServicesSupported) {
				Log.d(DTAG, "no telephony services allow only SILK codec");

				String[] codecArray = { "silk" };
				RcsSettings.getInstance().setVoIPCodecs(codecArray);
			}
			RcsSettings.getInstance().writeParameter("VoipEnabled", RcsSettingsData.TRUE);
			RcsSettings.getInstance().setIpVideoCallEnabled(false);

		}
		// Unlike the first-start defaults, this check runs on every launch and turns the in-call
		// video share button back on whenever it is found hidden.
		if("OPENRCS".equalsIgnoreCase("openrcs") && !RcsSettings.getInstance().isVideoShareButtonVisibleInCallUi() ){
			RcsSettings.getInstance().showVideoShareInCallUi(true);
		}
		
		// Cleared after the defaults block so that block runs only on the first launch.
		RcsSettings.getInstance().setFirstStart(false);
		// always enable sending not available contacts to server
		RcsSettings.getInstance().setNotAvailableContactsToRcsUserList(true);

		// disable local configuration
		RcsSettings.getInstance().setLocalConfigurationEnabled(false);
		
		if ("OPENRCS".equals("nable")){
			RcsSettings.getInstance().setCpuAlwaysOn(true);
		}

		if ("OPENRCS".equals("xikangse") || "OPENRCS".equals("xikangch")) {
			RcsSettings.getInstance().setUseStandaloneMessaging(true);
		}
		// enable dual pane layout when supported by the device
		RcsSettings.getInstance().setDualPaneLayoutEnabled(Utils.isDualPaneLayoutSupported(SplashActivity.this));
		// Dual pane support and this parameter are rewritten on every launch.
		RcsSettings.getInstance().writeParameter("e3aeparametersenabled", RcsSettingsData.FALSE);

		if ("OPENRCS".equals("DTAG")) {
			// add coupies to contact list
			createCoupiesContactIfNeeded();
			// disable incall options polling for DTAG
			RcsSettings.getInstance().setIncallOptionsPolling(false);
		}

		if(!"OPENRCS".equals("OPENRCS")){
			// remove contacts
			RcsSettings.getInstance().setNeusoftContactSales("");
			RcsSettings.getInstance().setNeusoftContactHelpDesk("");
			RcsSettings.getInstance().setNeusoftContactEchoService("");
		}

		// Set content view
		setContentView(R.layout.splash_screen);
		
		// These parameters are rewritten on every launch before firstTimeBoot is decided, and
		// manual configuration is reset to false each time.
		RcsSettings.getInstance().writeParameter("ManuallyConfigured", Boolean.toString(false));
		RcsSettings.getInstance().setHttpsAutoConfinUse(true);
		RcsSettings.getInstance().writeParameter("DisableVoipOnNonTelephonyDevices", Boolean.toString(false));
		RcsSettings.getInstance().writeParameter("AutoConfUrl", "autoconfig.service.example");

		// Set flag if the client is started for the first time
		boolean firstTimeBoot = false;
		// Example: a user whose profile is configured, or whose initial provisioning is done, gets
		// firstTimeBoot false and skips the splash unless the activity is being recreated.
		if (!RcsSettings.getInstance().isUserProfileConfigured() && !RcsSettings.getInstance().getIsInitialProvisioningDone()) {
			firstTimeBoot = true;
		} 

		if ("OPENRCS".equalsIgnoreCase("vowifi")) {
			try {
				ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				
				if (wifi.isConnected() && RcsSettings.getInstance().isWifiCallsEnabled()&&RcsSettings.getInstance().isServiceRegistered()&&RcsSettings.getInstance().isUserProfileConfigured()) {
					Log.e(DTAG,"Wi-Fi connected and wifi calls enabled show wifi call enabled");
					Intent intent= new Intent(this, VoWiFiNotificationService.class);
					startService(intent);
		        } else {
		        	Log.e(DTAG,"Do not show wifi calls enabled icon since not in wifi or wifi calls not enabled. or service not registered or configured");
		        }	
			} catch (Exception e) {
				Log.e(DTAG,"onCreate",e);
			}
		}
		
		if(Utils.isRcsClientActivated(getApplicationContext())){
		}
		
		//enable multiple joyn clients for hub
		RcsSettings.getInstance().setMultipleJoynClients(true);
		
		// The splash is shown only on a first boot or when the activity is recreated with saved
		// state; otherwise the activity goes straight on and finishes.
		if (firstTimeBoot || savedInstanceState != null) {
			setBackgroundImages();

			// The receiver is registered only on this branch; the direct path never listens for
			// status broadcasts.
			mRegistrationStateReceiver.register();

			mFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
			// Timing: a 3 s fade-in, a 0.5 s fade-out and a 5 s timeout counted from onCreate; a
			// service starting 3.5 s in fades out by 4 s and cancels the timeout, while one still
			// not started at 5 s is bypassed.
			mFadeIn.setDuration(3000);
			mFadeIn.setAnimationListener(mAnimationListener);
			mFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
			mFadeOut.setDuration(500);
			mFadeOut.setAnimationListener(mAnimationListener);

			mContainer = findViewById(R.id.container);
			// Posting on the container ties the timeout to this view; onDestroy and the status
			// handler remove it from the same view.
			mContainer.postDelayed(mTimeOutHandler, 5000);

			// On recreation the fade-in is skipped, and onRestoreInstanceState then either fades
			// out or waits for the broadcast or the timeout.
			if (savedInstanceState == null) {
				mContainer.startAnimation(mFadeIn);
			}

		} else {
			proceedToApplicationUi();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Analytics
		Utils.sendScreenToTracker(this, getLocalClassName());
		// END Analytics
	}

	@Override
	public void onPause() {
		Log.d(DTAG, "onPause");

		super.onPause();

	}

	@Override
	public void onStop() {
		Log.d(DTAG, "onStop");

		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.d(DTAG, "onDestroy");

		super.onDestroy();

		// Unregistering and removing the timeout stop a late broadcast or the runnable from acting
		// on a destroyed activity.
		mRegistrationStateReceiver.unregister();

		if (mContainer != null) {
			mContainer.removeCallbacks(mTimeOutHandler);
		}

		// Setting resource 0 clears the logo backgrounds so the views no longer hold the
		// drawables.
		resetBackgroundImages();

		mContainer = null;
	}

	/**
	 * Proceed to application UI
	 */
	private void proceedToApplicationUi() {
		Log.d(DTAG, "proceedToApplicationUi");

		// Chooses the authentication or home screen from the provisioning flag before the splash
		// hides itself.
		launchAuthenticationActivityIfNeeded();
		if (mContainer != null) {
			mContainer.setVisibility(View.INVISIBLE);
		}

		/* Start the service */
		LauncherUtils.launchRcsService(getApplicationContext(), false);

		// Finishing removes the splash from the back stack, so pressing Back on the next screen
		// does not return to it.
		finish();
	}

	/**
	 * launch Authentication Activity conditionally
	 */
	private void launchAuthenticationActivityIfNeeded() {

		Log.d(DTAG, "launchAuthenticationActivityIfNeeded");
		boolean intialProvDone = RcsSettings.getInstance().getIsInitialProvisioningDone();
		
		if(!intialProvDone){
			// RCS User Is Not Provisioned
			Intent startIntent = new Intent(this, AutoConfigurationAuthenticationActivity.class);
			// With these flags an existing authentication activity is brought to the front rather
			// than stacked again, and SINGLE_TOP avoids a new instance when one is already on top.
			startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			
			// pass one of the following provisioning states to AutoConfigurationAuthenticationActivity
			int provisioningState = RcsSettings.getInstance().getProvisioningState();
			boolean isServiceActivated = RcsSettings.getInstance().isServiceActivated();
			// The state extra is added only while the service is not activated and the state is
			// one of these four values; otherwise the activity starts with no state extra.
			if(!isServiceActivated && (provisioningState == 19
					|| provisioningState == 18
					|| provisioningState == 16 ||
					provisioningState == 17)){
				Log.d(DTAG, "Provisioning state: "+String.valueOf(provisioningState));
				startIntent.putExtra("state", provisioningState);
			}
			startActivity(startIntent);
		} else {
			// RCS User Already Provisioned
			Intent startIntent = new Intent(getApplicationContext(), SiltaHomeActivity.class);
			startActivity(startIntent);
		}
		
		
	}

	/**
	 * Opens settings instead of the application UI and finishes without launching the service,
	 * unlike proceedToApplicationUi.
	 */
	private void proceedToManualSetup() {

		Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(i);

		if (mContainer != null) {
			mContainer.setVisibility(View.INVISIBLE);
		}

		finish();
	}

	/**
	 * Each logo is set only if the layout contains its view, and the references are kept so
	 * resetBackgroundImages can clear them.
	 */
	private void setBackgroundImages() {

		mBackgroundImageJoynLogo = (ImageView)findViewById(R.id.joynLogo);
		if (mBackgroundImageJoynLogo != null) {
			mBackgroundImageJoynLogo.setBackgroundResource(R.drawable.ic_splash_joyn_logo);
		}

		mBackgroundImageSiltaLogo = (ImageView)findViewById(R.id.siltaLogo);
		if (mBackgroundImageSiltaLogo != null) {
			mBackgroundImageSiltaLogo.setBackgroundResource(R.drawable.ic_splash_silta_logo);
		}
	}

	private void resetBackgroundImages() {
		if (mBackgroundImageJoynLogo != null) {
			mBackgroundImageJoynLogo.setBackgroundResource(0);
		}

		if (mBackgroundImageSiltaLogo != null) {
			mBackgroundImageSiltaLogo.setBackgroundResource(0);
		}
	}

	/**
	 * Progress bar is never shown, it is kept hidden
	 */
	private void showProgressBar() {
		// Because of this, a fade-in that ends before the service starts leaves the screen without
		// a spinner until the broadcast or the timeout arrives.
		hideProgressBar();
	}

	/**
	 * Hide progress bar
	 */
	private void hideProgressBar() {
		// Needs the splash layout to be set, since it looks up the spinner view by id.
		findViewById(R.id.progressSpinner).setVisibility(View.INVISIBLE);
	}

	/**
	 * Is progress bar visible
	 * 
	 * @return true if progress bar isvisible, false otherwise
	 */
	private boolean isProgressBarVisible() {
		// Reads the spinner's current visibility so it can be saved into the instance state.
		View view = findViewById(R.id.progressSpinner);
		if (view.getVisibility() == View.VISIBLE) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void updateProfileMenuItemByStatus() {

	}

	/**
	 * Registration event
	 * 
	 * @param status
	 *            Registration status
	 */
	@Override
	public void registrationStatusChanged(boolean status) {
	}

	/**
	 * Service activation status changed
	 * 
	 * @param status
	 *            Activation status
	 */
	@Override
	public void serviceActivationStatusChanged(boolean status) {

	}

	/**
	 * Capabilities polling status
	 * 
	 * @param status
	 *            Polling status
	 */
	@Override
	public void capabilityPollingStatusChanged(boolean status) {
	}

	/**
	 * Title is not shown on the splash screen
	 */
	@Override
	public void setTitle(String title) {
	}

	/**
	 * Title is not shown on the splash screen
	 */
	@Override
	public void setTitle(CharSequence title) {
	}

	/**
	 * Title and icon are not shown on the splash screen
	 * 
	 * @param title
	 *            to set
	 * @param iconResourceId
	 *            icon to set
	 */
	@Override
	public void setTitleWithIcon(CharSequence title, int iconResourceId) {
	}

	/**
	 * Subtitle is not shown on the splash screen
	 * 
	 * @param title
	 */
	@Override
	public void setSubtitle(String title) {
	}

	/**
	 * Create coupies contact in device
	 */
	private void createCoupiesContactIfNeeded() {
		Log.d(DTAG, "createCoupiesContactIfNeeded");

		String number = Utils.getCoupiesNumber();
		String displaNameInAddressBook = Utils.getCoupiesName();
		
		// insert the contacts information into address book
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		// check if number exists on phone
		if (!ContactUtils.isNumberInAddressBook(number)) {

			/* Create the raw contact */
			int rawContactInsertIndex = 0;
			// Operation 0 inserts a raw contact with no account, and the following rows use a back
			// reference to index 0 so they attach to the raw contact id this insert produces.
			operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
					.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());

			operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displaNameInAddressBook).build());

			// The phone row is stored with the custom phone type.
			operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number).withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM).build());

			// Add contact photo
			try {
				// Create byte array photo
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				// If decoding or compressing throws, only the photo row is left out, and the batch
				// below still creates the contact with its name and number.
				Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_image_coupies);
				b.compress(Bitmap.CompressFormat.PNG, 100, os);

				operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
						.withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
						.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, os.toByteArray())
						.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE).build());
			} catch (Exception e) {
				Log.e(DTAG, "Insertion of COUPIES contact photo failed", e);
			}

			try {
				// All rows are applied as one batch; a failure is logged and no retry is made.
				getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
			} catch (Exception e) {
				Log.e(DTAG, "Creation of COUPIES contact failed", e);
			}
		}
	}

	/**
	 * Handles engine tracing
	 * @param value to set (e.g. true or false)
	 */
	private void handleEngineTracing(boolean value) {
		// Writes the same flag, as the string true or false, to all three trace parameters.
		RcsSettings.getInstance().writeParameter("TraceActivated", Boolean.toString(value));
		RcsSettings.getInstance().writeParameter("SipTraceActivated", Boolean.toString(value));
		RcsSettings.getInstance().writeParameter("MediaTraceActivated", Boolean.toString(value));
	}
}
