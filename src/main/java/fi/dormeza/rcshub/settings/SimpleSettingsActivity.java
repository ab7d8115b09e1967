/*
 * Settings screen that binds checkboxes, text values and single-choice dialogs to the RcsSettings
 * singleton, and starts, stops or restarts the core service according to the user's choices.
 * onCreate finds the views, attaches the service, logging and notification listeners, registers
 * receivers for IMS registration, capability polling, service status and push-registration
 * results, and connects the capability API. onResume reloads the shown values from RcsSettings,
 * and onPause writes the display name and read-receipt choice back. Service work runs on plain
 * threads or AsyncTasks; results come back as broadcasts, and their handling is posted to mHandler
 * so it runs on the main thread. The flags mWasServiceActivated, mServiceActivationOngoing,
 * mRegistered and mIsFetchingContacts are shared between view listeners and receivers, and they
 * decide whether a change starts new work.
 */
package fi.dormeza.rcshub.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.neusoft.mnslib.c2dm.C2DMManager;

import fi.dormeza.rcshub.Config;
import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.SiltaFragmentActivity;
import fi.dormeza.rcshub.contactsobserver.NotificationService;
import fi.dormeza.rcshub.mns.MnsApi;
import fi.dormeza.rcshub.platform.AndroidFactory;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.LauncherUtils;
import fi.dormeza.rcshub.service.api.client.ClientApiListener;
import fi.dormeza.rcshub.service.api.client.ClientApiUtils;
import fi.dormeza.rcshub.service.api.client.capability.CapabilityApi;
import fi.dormeza.rcshub.utils.CustomEditText;
import fi.dormeza.rcshub.utils.LoggingService;
import fi.dormeza.rcshub.utils.RestartCoreService;
import fi.dormeza.rcshub.utils.Utils;
import fi.dormeza.rcshub.utils.VoWiFiNotificationService;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * Activity on SiltaFragmentActivity whose title, subtitle and status callbacks are overridden with
 * empty bodies, so the title set in setupActionBar stays and status is followed only through this
 * class's own receivers.
 */
public class SimpleSettingsActivity extends SiltaFragmentActivity {
	/**
	 * Connected in onCreate and disconnected in onDestroy; used to read the polling state once the
	 * connection is up and to request a full capability refresh.
	 */
	private CapabilityApi mCapabilityApi;
	private static final String DTAG = "SimpleSettingsActivity";
	/**
	 * Screen height in pixels from the default display; onCreate compares it with 800 to decide
	 * the initial visibility of the file icon size row.
	 */
	private int mScreenHeight;
	private int mScreenWidth;
	private RcsSettings mSettings = null;
	private CheckBox mServiceEnabled = null;
	private CustomEditText mDisplayName = null;
	private CheckBox mSendReadReceipts = null;
	private CheckBox mEnableVideoShareCheckBox = null;
	private CheckBox mEnableVideoShareMobileCheckBox = null;
	private CheckBox mEnableWifiCallsCheckBox = null;
	private TextView mCompressText = null;
	private TextView mAutoAcceptText = null;
	private TextView mRoamingSettingText = null;
	/**
	 * Last activation state this screen acted on. The service switch listener drops a callback
	 * whose value equals it, so setting it before setChecked makes a restore start nothing.
	 */
	private boolean mWasServiceActivated = false;
	/**
	 * True while a start or stop begun from this screen is pending; while set, the service switch
	 * listener does nothing at all. It is cleared by the status receiver for status 1, 3 or 4, by
	 * the last branch of handleServiceStatusChanged, and in onPause.
	 */
	private boolean mServiceActivationOngoing = false;
	private TextView mFtIconSizeText = null;
	private ServiceBroadcastReceiver mRegistrationReceiver = null;
	private ServiceStatusBroadcastReceiver mServiceStatusReceiver = null;
	/**
	 * IMS registration state, read from RcsSettings in onCreate and then updated by the IMS_STATUS
	 * broadcast; it gates contact fetching and feeds the title status text.
	 */
	private boolean mRegistered = false;
	/**
	 * Created on the main thread in onCreate. Its handleMessage ignores all messages; it is only
	 * used to post Runnables back to the main thread from dialogs, receivers and background tasks.
	 */
	private Handler mHandler = null;
	private TextView mContactsFilteringText = null;
	private CheckBox mEnableLogging = null;
	/**
	 * Extra service status receiver that enableLoggingLayoutClicked registers only when no status
	 * receiver exists yet; unregistered in onDestroy.
	 */
	private BroadcastReceiver mReceiver = null;
	/**
	 * True from the moment a contact refresh is requested or reported ongoing until the polling
	 * broadcast reports it done or the request fails; saved across recreation under the
	 * FetchingContacts key.
	 */
	private boolean mIsFetchingContacts = false;
	private boolean mCapabilityApiConnected = false;
	private CheckBox mNotificationsCheckBox = null;
	private ProgressBar mNotificationsProgressBar = null;
	private NotificationServiceStatusReceiver mNotificationStatusReceiver = null;
	/**
	 * Progress dialog shown while the service restarts after a logging change; hideProgressDialog
	 * dismisses it.
	 */
	private Dialog mRestartProgressDialog = null;

	/**
	 * Unregisters each receiver still held and nulls its field, then detaches the listener and
	 * disconnects the capability API. The notification receiver goes through disable(), which
	 * unregisters only when its own flag says it is registered.
	 */
	@Override
	public void onDestroy() {
		Log.d(DTAG, "onDestroy");
		super.onDestroy();

		if (mRegistrationReceiver != null) {
			unregisterReceiver(mRegistrationReceiver);
			mRegistrationReceiver = null;
		}

		if (mServiceStatusReceiver != null) {
			unregisterReceiver(mServiceStatusReceiver);
			mServiceStatusReceiver = null;
		}

		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}

		if (mNotificationStatusReceiver != null) {
			mNotificationStatusReceiver.disable();
			mNotificationStatusReceiver = null;
		}

		// mCapabilityApi is created unconditionally in onCreate, so it is not null-checked here.
		mCapabilityApi.removeApiEventListener(mCapabilityApiListener);
		mCapabilityApi.disconnectApi();
	}

	/**
	 * Builds the screen in a fixed order: layout and orientation, display-size rules, static row
	 * visibility, the Wi-Fi call signal row, listeners, receivers and the capability API, and
	 * finally restoration of a contact fetch that was in progress. The checkbox values themselves
	 * are filled in later, by onResume through setupUiBasedOnSettings.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(DTAG, "onCreate");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.simple_settings_view);

		// Devices without a dual-pane layout are locked to portrait.
		if (!Utils.isDualPaneLayoutSupported(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		mSettings = RcsSettings.getInstance();

		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		// Example: a 480 x 800 display gives mScreenHeight 800, so the file icon size row starts
		// visible, while a 720 x 1280 display hides it. setSettingsVisibility can later show it
		// again, because it sets that row from the service switch alone.
		mScreenHeight = outMetrics.heightPixels;
		mScreenWidth = outMetrics.widthPixels;
		Log.d(DTAG, "onCreate - resolution: " + mScreenWidth + " * " + mScreenHeight);

		// Show ft icon size item only for displays with height 800 or smaller
		if (mScreenHeight > 800) {
			findViewById(R.id.ftIconSizeRelativeLayout).setVisibility(View.GONE);
		} else {
			findViewById(R.id.ftIconSizeRelativeLayout).setVisibility(View.VISIBLE);
		}

		((RelativeLayout) findViewById(R.id.setupButtonLayout)).setVisibility(View.GONE);
		// The setup button and both video share rows start hidden on this screen, although their
		// checkboxes still get listeners in setupUiBasedOnSettings.
		findViewById(R.id.enableVideoShareLayout).setVisibility(View.GONE);
		findViewById(R.id.enableVideoShareMobileNetworkLayout).setVisibility(View.GONE);
		findViewById(R.id.enableWifiCallsLayout)
				.setVisibility(
						(RcsSettings.getInstance().isVoipSessionSupported() || "OPENRCS".equalsIgnoreCase("vowifi")) ? View.VISIBLE
								: View.GONE);
		// The signal strength row has the same condition as the Wi-Fi calls row plus the stored
		// Wi-Fi calls flag, so it starts hidden whenever that toggle is off.
		findViewById(R.id.wifiCallSignalStrengthLayout)
				.setVisibility(
						(RcsSettings.getInstance().isVoipSessionSupported() || "OPENRCS".equalsIgnoreCase("vowifi"))
								&& mSettings.isWifiCallsEnabled() ? View.VISIBLE : View.GONE);

		// The label is fixed text. The description shows the stored threshold through
		// percent_format; the same three steps are repeated wherever the threshold or the toggle
		// changes.
		TextView wifiCallSignalLabel = (TextView) findViewById(R.id.wifiCallSignalStrengthLayoutLabel);
		int signalStrength = RcsSettings.getInstance().getVoWiFiCallSignalStrength();
		String value = getString(R.string.percent_format, signalStrength);
		String displayText = getString(R.string.setting_item_enable_wifi_calls_when_signal_strength_above);
		wifiCallSignalLabel.setText(displayText);
		TextView wifiCallSignalDescription = (TextView) findViewById(R.id.wifiCallSignalStrengthLayoutDescription);
		wifiCallSignalDescription.setText(value);

		new File(Environment.getExternalStorageDirectory(), "Example RCSe");

		findViewById(R.id.loggingLayout).setVisibility(View.GONE);

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int what = msg.what;
				switch (what) {
				default:
					break;
				}
			}
		};

		mRegistered = mSettings.isServiceRegistered();

		mServiceEnabled = (CheckBox) findViewById(R.id.joynFeaturesCheckBox);
		// Starts or stops the core service when the switch changes. The activation state is stored
		// and the dependent rows are updated before the thread starts, so the screen reflects the
		// choice at once, while the launch or stop runs off the main thread. Until a status
		// broadcast or onPause clears mServiceActivationOngoing, further changes are ignored
		// without storing anything or playing the click sound.
		mServiceEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!mServiceActivationOngoing) {
					mServiceEnabled.playSoundEffect(SoundEffectConstants.CLICK);
					// Equal values mean the state already matches what was last acted on, so
					// nothing is stored or started.
					if (mWasServiceActivated == isChecked) {
						// No change
						return;
					}
					mServiceActivationOngoing = true;

					mWasServiceActivated = isChecked;

					setSettingsVisibility(mWasServiceActivated);

					mSettings.setServiceActivationState(mWasServiceActivated);

					updateTitleStatusText();

					if (isChecked) {
						Log.d(DTAG, "launchRcsService");
						Thread t = new Thread() {
							public void run() {
								Log.d(DTAG, "launchRcsService thread");
								// Force to start the service
								LauncherUtils.launchRcsService(getApplicationContext(),
										false);
							}
						};
						t.start();
					} else {
						Log.d(DTAG, "stopRcsService");
						Thread t = new Thread() {
							public void run() {
								Log.d(DTAG, "stopRcsService thread");
								// Force to stop the service
								LauncherUtils.stopRcsService(getApplicationContext());
							}
						};
						t.start();
					}
				}
			}
		});

		mDisplayName = (CustomEditText) findViewById(R.id.displayNameEditText);
		mDisplayName.setClearFocusOnBackPressWhenFocused(true);

		mSendReadReceipts = (CheckBox) findViewById(R.id.sendReadReceiptsCheckBox);

		mEnableVideoShareCheckBox = (CheckBox) findViewById(R.id.enableVideoShareCheckBox);
		mEnableVideoShareMobileCheckBox = (CheckBox) findViewById(R.id.enableVideoShareMobileNetworksCheckBox);
		mEnableWifiCallsCheckBox = (CheckBox) findViewById(R.id.enableWifiCallsLayoutCheckBox);

		mCompressText = (TextView) findViewById(R.id.imageCompressLabelValue);

		mAutoAcceptText = (TextView) findViewById(R.id.autoAcceptFileLabelValue);
		mRoamingSettingText = (TextView) findViewById(R.id.enableWhileRoamingLabelValue);

		mFtIconSizeText = (TextView) findViewById(R.id.ftIconSizeLabelValue);
		mContactsFilteringText = (TextView) findViewById(R.id.contactListFilterLabelValue);

		mEnableLogging = (CheckBox) findViewById(R.id.enableLoggingCheckBox);
		// Acts only when the new box state differs from the stored isRnDLoggingUsed flag, so the
		// restore in setupUiBasedOnSettings does not restart the service.
		mEnableLogging.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.d(DTAG, "enableLogging onCheckedChanged: " + isChecked);
				boolean isRnDLoggingUsed = mSettings.isRnDLoggingUsed();
				if (isChecked != isRnDLoggingUsed) {
					enableLoggingLayoutClicked();
				}
			}
		});

		mNotificationsCheckBox = (CheckBox) findViewById(R.id.enableNotificationsCheckBox);
		mNotificationsProgressBar = (ProgressBar) findViewById(R.id.enableNotificationsProgressBar);

		View notificationsLayout = findViewById(R.id.notificationsLayout);

		// Registered here for push-registration results and unregistered through disable() in
		// onDestroy.
		mNotificationStatusReceiver = new NotificationServiceStatusReceiver();
		mNotificationStatusReceiver.enable();

		// Compared with C2DMManager.isEnabled() so that restoring the box in onResume or in the
		// registration receiver does not start another enable or disable request.
		mNotificationsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.d(DTAG, "mNotificationsCheckBox.onCheckedChanged: " + isChecked);
				if (isChecked != C2DMManager.isEnabled()) {
					setNotificationsEnabled(isChecked);
				}
			}
		});

		notificationsLayout.setVisibility(View.VISIBLE);

		// One receiver handles both IMS_STATUS and OPTIONS_POLLING_STATUS. Registering it twice
		// with separate filters covers both actions, and the single unregisterReceiver in
		// onDestroy removes both.
		mRegistrationReceiver = new ServiceBroadcastReceiver();
		registerReceiver(mRegistrationReceiver, new IntentFilter(
				"fi.dormeza.rcshub.IMS_STATUS"));
		registerReceiver(mRegistrationReceiver, new IntentFilter(
				"fi.dormeza.rcshub.capability.OPTIONS_POLLING_STATUS"));

		mServiceStatusReceiver = new ServiceStatusBroadcastReceiver();
		registerReceiver(mServiceStatusReceiver, new IntentFilter(
				"fi.dormeza.rcshub.SERVICE_STATUS"));

		// The listener is added before connectApi, so handleApiConnected can pick up a poll that
		// is already running.
		mCapabilityApi = new CapabilityApi(this);
		mCapabilityApi.addApiEventListener(mCapabilityApiListener);
		mCapabilityApi.connectApi();

		// Shows the offline text or an empty value in the fetch row, based on the registration
		// state read above.
		updateContactsFetchItemAfterRegistrationStateChanges();

		// After recreation, a fetch that was running is shown again; the polling broadcast or the
		// capability listener later clears or confirms it.
		if (savedInstanceState != null
				&& savedInstanceState.getBoolean("FetchingContacts") == true) {
			((TextView) findViewById(R.id.fetchContactsLabelValue)).setText(getResources()
					.getString(R.string.setting_item_refreshing_contacts));
			findViewById(R.id.fetchContactsProgressBar).setVisibility(View.VISIBLE);
			mIsFetchingContacts = true;
		}

		setFtAutoAcceptSettingVisibility();

		setupActionBar();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Reports this screen by its local class name each time the activity becomes visible.
		Utils.sendScreenToTracker(this,getLocalClassName());
	}
	
	/**
	 * Refreshes the dialog-backed labels and the controls from RcsSettings each time the screen
	 * returns, so values changed elsewhere, such as in SettingsActivity, appear.
	 * setupUiBasedOnSettings runs before updateTitleStatusText, so the status text is computed
	 * after the switch has been brought in line with storage.
	 */
	@Override
	public void onResume() {
		Log.d(DTAG, "onResume");
		super.onResume();

		SetCompressSettingText();
		SetFtAutoAcceptSettingText();
		setEnableWhileRoamingSettingText();
		setFtIconSizeSettingText();

		setupUiBasedOnSettings();
		updateTitleStatusText();
		setContactsFilteringSettingText();
	}

	
	/**
	 * Clears the pending flag so the service switch responds again after return, then saves the
	 * display name. The name has no change listener, so leaving the screen is when it gets stored.
	 * Finally the soft keyboard is hidden.
	 */
	@Override
	public void onPause() {
		Log.d(DTAG, "onPause");
		super.onPause();
		mServiceActivationOngoing = false;
		saveSettings();
		if (mDisplayName != null) {
			mDisplayName.makeSoftInputVisible(false);
		}
	}
	
	@Override
	public void onStop() { 
		super.onStop();
	}

	/**
	 * mIsFetchingContacts is stored before super so that onCreate can restore the refreshing
	 * indicator.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("FetchingContacts", mIsFetchingContacts);
		super.onSaveInstanceState(outState);
	}	

	private void setupActionBar() {
		Log.d(DTAG, "setupActionBar");

		setupActionBarTitleTextColors();

		ActionBar actionBar = getSupportActionBar();
		// Home appears as an up arrow without the app icon; onOptionsItemSelected finishes the
		// activity when it is pressed.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle(R.string.label_settings);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
			break;
		}
		return retValue;
	}

	/**
	 * Layout click handler; reorder-to-front brings an existing SettingsActivity instance forward
	 * instead of stacking a new one.
	 */
	public void onSetupButtonClick(View view) {
		Log.d(DTAG, "onSetupButtonClick");

		Intent intent = new Intent(this, SettingsActivity.class);

		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		startActivity(intent);
	}

	public void onBlockedContentButtonClick(View view) {
		Log.d(DTAG, "onBlockedContentButtonClick");
	}

	public void onAboutButtonClick(View view) {
		Log.d(DTAG, "onAboutButtonClick");
		// The about text is formatted with the version string taken from resources.
		new AlertDialog.Builder(this).setMessage(
				getResources().getString(R.string.label_app_about, getResources().getString(R.string.rcs_core_app_version)))
                .show();		
	}

	/**
	 * Dialog positions equal stored values: 0 always ask, 1 never, 2 always, the same mapping
	 * SetCompressSettingText uses. A stored value outside 0..2 preselects position 0.
	 */
	public void onImageCompressLabelClick(View view) {
		Log.d(DTAG, "onImageCompressLabelClick");
		// Create the dialog
		CharSequence[] compressionItems = { getResources().getString(R.string.setting_item_option_always_ask), 
				getResources().getString(R.string.setting_item_option_never),
				getResources().getString(R.string.setting_item_option_always) };
		int selectedItem = mSettings.getImageCompressionValue();
		if (selectedItem < 0 || selectedItem > 2) {
			selectedItem = 0;
		}
		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.setting_item_compress_images))
				.setSingleChoiceItems(compressionItems, selectedItem, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The chosen position is stored directly as the compression value, and the
						// label is refreshed from storage.
						mSettings.setImageCompressionValue(which);
						SetCompressSettingText();
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Positions 0 never, 1 home network only and 2 always are stored as the auto-accept value. An
	 * out-of-range stored value preselects 0 here, while SetFtAutoAcceptSettingText would display
	 * it as always and store 2.
	 */
	public void onAutoAcceptClick(View view) {
		Log.d(DTAG, "onAutoAcceptClick");
		CharSequence[] items = { getResources().getString(R.string.setting_item_option_never),
				getResources().getString(R.string.setting_item_option_in_home_network_only),
				getResources().getString(R.string.setting_item_option_always), };
		int selectedItem = mSettings.getFtAutoAcceptValue();
		if (selectedItem < 0 || selectedItem > 2) {
			selectedItem = 0;
		}
		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.setting_item_automatically_accept_incoming_files))
				.setSingleChoiceItems(items, selectedItem, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mSettings.setFtAutoAcceptValue(which);
						SetFtAutoAcceptSettingText();
						dialog.dismiss();
					}
				}).show();

	}

	/**
	 * Position 0 turns roaming off at once; position 1 only opens a confirmation dialog, and
	 * nothing is stored until it is accepted.
	 */
	public void onEnableWhileRoamingLabelClick(View view) {
		Log.d(DTAG, "onEnableWhileRoamingLabelClick");
		CharSequence[] items = { getResources().getString(R.string.setting_item_option_never), getResources().getString(R.string.setting_item_option_always) };
		int selectedItem = 0;
		if (mSettings.isRoamingAuthorized()) {
			selectedItem = 1;
		}
		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.settings_item_services_enabled_when_roaming))
				.setSingleChoiceItems(items, selectedItem, new DialogInterface.OnClickListener() {
					@SuppressLint("HandlerLeak")
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							// OFF
							mSettings.setRoamingAuthorizationState(false);
							setEnableWhileRoamingSettingText();
							// restart launcherService
							if (Utils.isMobileNetworkRoaming(SimpleSettingsActivity.this.getApplicationContext())) {
								// Posted to the main looper, so the restart thread starts after
								// this click callback has returned.
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										restartService();
									}
								});
							}
						} else {
							// Posting makes the confirmation dialog open after this choice dialog
							// is dismissed below.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									showRoamingAcceptanceQuery();
								}
							});
						}
						dialog.dismiss();
					}
				}).show();
	}

	public void onFtIconSizeClick(View view) {
		Log.d(DTAG, "onFtIconSizeClick");
		CharSequence[] items = { getResources().getString(R.string.setting_item_option_small), 
				getResources().getString(R.string.setting_item_option_large) };
		int selectedItem = 0;
		// Position 1 means large, 0 small; the choice is stored as a boolean.
		if (mSettings.showLargeFtIconInChatView()) {
			selectedItem = 1;
		}
		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.setting_item_image_size_in_chat))
				.setSingleChoiceItems(items, selectedItem, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							mSettings.setShowLargeFtIconInChatView(false);
						} else {
							mSettings.setShowLargeFtIconInChatView(true);
						}

						setFtIconSizeSettingText();
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Copies stored values into the controls and attaches their listeners again on each resume.
	 * CompoundButton notifies only on a real change, so restoring a box from storage at most
	 * writes the stored value back.
	 */
	private void setupUiBasedOnSettings() {
		Log.d(DTAG, "setupUiBasedOnSettings");

		// mWasServiceActivated is updated before setChecked, so the service switch listener sees
		// no change and starts nothing.
		mWasServiceActivated = mSettings.isServiceActivated();
		mServiceEnabled.setChecked(mWasServiceActivated);
		setSettingsVisibility(mWasServiceActivated);
		mDisplayName.setText(mSettings.getUserProfileImsDisplayName());
		
		// The Done action hides the keyboard and consumes the event; the name itself is stored
		// only in onPause.
		mDisplayName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					mDisplayName.makeSoftInputVisible(false);
					return true;
				}
				return false;
			}
		});
		
		mDisplayName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDisplayName.makeSoftInputVisible(true);
			}
		});
		

		mSendReadReceipts.setChecked(mSettings.isImDisplayedNotificationActivated());
		mSendReadReceipts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mSendReadReceipts.playSoundEffect(SoundEffectConstants.CLICK);
				// The listener copies isChecked into storage.
				mSettings.setImDisplayedNotificationActivated(isChecked);
			}
		});

		mEnableVideoShareCheckBox.setChecked(mSettings.isVideoShareButtonVisibleInCallUi());
		mEnableVideoShareCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mEnableVideoShareCheckBox.playSoundEffect(SoundEffectConstants.CLICK);
				mSettings.showVideoShareInCallUi(isChecked);
			}
		});

		mEnableVideoShareMobileCheckBox.setChecked(mSettings.isVideoShareEnabledInMobileNetwork());
		mEnableVideoShareMobileCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mEnableVideoShareMobileCheckBox.playSoundEffect(SoundEffectConstants.CLICK);
				mSettings.enableVideoShareInMobileNetwork(isChecked);
			}
		});

		mEnableWifiCallsCheckBox.setChecked(mSettings.isWifiCallsEnabled());
		// Besides storing the toggle, this refreshes the signal row's visibility and text, and
		// under the vowifi condition starts or stops VoWiFiNotificationService. Any exception
		// there is logged and swallowed so the toggle still takes effect.
		mEnableWifiCallsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mEnableWifiCallsCheckBox.playSoundEffect(SoundEffectConstants.CLICK);

				// The setting is stored before visibility is evaluated, so the row follows the
				// new value.
				mSettings.setWifiCallsEnabled(isChecked);
				findViewById(R.id.wifiCallSignalStrengthLayout).setVisibility(
						(RcsSettings.getInstance().isVoipSessionSupported() || "OPENRCS"
								.equalsIgnoreCase("vowifi"))
								&& mSettings.isWifiCallsEnabled() ? View.VISIBLE : View.GONE);

				// isShown also requires each ancestor to be visible, so the text is refreshed only
				// when the row is actually on screen.
				if (findViewById(R.id.wifiCallSignalStrengthLayout).isShown()) {
					TextView wifiCallSignalLabel = (TextView) findViewById(R.id.wifiCallSignalStrengthLayoutLabel);
					int signalStrength = RcsSettings.getInstance().getVoWiFiCallSignalStrength();
					String value = getString(R.string.percent_format, signalStrength);
					String displayText = getString(R.string.setting_item_enable_wifi_calls_when_signal_strength_above);
					wifiCallSignalLabel.setText(displayText);
					TextView wifiCallSignalDescription = (TextView) findViewById(R.id.wifiCallSignalStrengthLayoutDescription);
					wifiCallSignalDescription.setText(value);
				}

				try {
					if ("OPENRCS".equalsIgnoreCase("vowifi")) {
						// VoWiFi notification icon
						if (isChecked && mSettings.isServiceRegistered()) {
							ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
							// Wi-Fi connectivity
							NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
							if (wifi != null && wifi.isConnected()) {
								Log.e(DTAG, "Wi-Fi connected and wifi calls enabled show wifi call enabled");
								Intent intent = new Intent(AndroidFactory.getApplicationContext(), VoWiFiNotificationService.class);
								SimpleSettingsActivity.this.startService(intent);
							} else {
								Log.e(DTAG, "Do not show wifi calls enabled icon since not in wifi not enabled.");
								Intent intent = new Intent(AndroidFactory.getApplicationContext(), VoWiFiNotificationService.class);
								stopService(intent);
							}
						} else {
							Log.e(DTAG, "Do not show wifi calls enabled icon since not in wifi calls disabled from settings.");
							Intent intent = new Intent(AndroidFactory.getApplicationContext(), VoWiFiNotificationService.class);
							stopService(intent);
						}
					}
				} catch (Exception e) {
					Log.e(DTAG, "onCreate",e);
				}
			}
		});
		
		// Restoring this box passes through the logging listener, which skips all work when the
		// value equals the stored flag.
		mEnableLogging.setChecked(mSettings.isRnDLoggingUsed());
		
		// The push-notification box mirrors C2DMManager rather than RcsSettings, and its listener
		// ignores a value equal to that state.
		boolean isCheckedNow = C2DMManager.isEnabled();
		mNotificationsCheckBox.setChecked(isCheckedNow);
	}

	/**
	 * Writes the edited display name and the read-receipt box; the read-receipt value is also
	 * written by its own listener on each change.
	 */
	private void saveSettings() {
		Log.d(DTAG, "saveSettings");

		mSettings.setUserProfileImsDisplayName(mDisplayName.getText().toString());

		mSettings.setImDisplayedNotificationActivated(mSendReadReceipts.isChecked());
	}

	/**
	 * Maps the stored value to its label. An unknown value is shown as always ask and reset in
	 * storage, so a stored 7 becomes 0.
	 */
	private void SetCompressSettingText() {
		Log.d(DTAG, "SetCompressSettingText");

		int selectedItem = mSettings.getImageCompressionValue();
		switch (selectedItem) {
		case 0:
			mCompressText.setText(getResources().getString(R.string.setting_item_option_always_ask));
			break;
		case 1:
			mCompressText.setText(getResources().getString(R.string.setting_item_option_never));
			break;
		case 2:
			mCompressText.setText(getResources().getString(R.string.setting_item_option_always));
			break;

		default:
			mCompressText.setText(getResources().getString(R.string.setting_item_option_always_ask));
			mSettings.setImageCompressionValue(0);
			break;
		}
	}

	/**
	 * Unknown values fall back to always rather than to the dialog's default: a stored 5 is
	 * displayed as always and written back as 2.
	 */
	private void SetFtAutoAcceptSettingText() {
		Log.d(DTAG, "SetFtAutoAcceptSettingText");

		switch (mSettings.getFtAutoAcceptValue()) {
		case 0:
			mAutoAcceptText.setText(getResources().getString(R.string.setting_item_option_never));
			break;
		case 1:
			mAutoAcceptText.setText(getResources().getString(R.string.setting_item_option_in_home_network_only));
			break;
		case 2:
			mAutoAcceptText.setText(getResources().getString(R.string.setting_item_option_always));
			break;
		default:
			mAutoAcceptText.setText(getResources().getString(R.string.setting_item_option_always));
			mSettings.setFtAutoAcceptValue(2);
			break;
		}
	}

	private void setEnableWhileRoamingSettingText() {
		Log.d(DTAG, "setEnableWhileRoamingSettingText");

		if (mSettings.isRoamingAuthorized()) {
			mRoamingSettingText.setText(getResources().getString(R.string.setting_item_option_always));
		} else {
			mRoamingSettingText.setText(getResources().getString(R.string.setting_item_option_never));
		}
	}

	private void setFtIconSizeSettingText() {
		Log.d(DTAG, "setFtIconSizeSettingText");

		if (mSettings.showLargeFtIconInChatView()) {
			mFtIconSizeText.setText(getResources().getString(R.string.setting_item_option_large));
		} else {
			mFtIconSizeText.setText(getResources().getString(R.string.setting_item_option_small));
		}
	}

	/**
	 * Shows or hides the rows that depend on the service switch. The auto-accept row follows the
	 * switch only when isFileTransferAutoAccepted is true, and is hidden otherwise.
	 */
	private void setSettingsVisibility(boolean visible) {
		Log.d(DTAG, "SetSettingsVisibility visible: " + visible);

		setRelativeLayoutVisibility(R.id.sendReadReceiptsLayout, visible);

		setRelativeLayoutVisibility(R.id.ftIconSizeRelativeLayout, visible);
		setRelativeLayoutVisibility(R.id.imageCompressRelativeLayout, visible);
		setRelativeLayoutVisibility(R.id.enableWhileRoamingRelativeLayout, visible);

		setTextViewLayoutVisibility(R.id.displayNameLabel, visible);
		setTextViewLayoutVisibility(R.id.displayNameDescription, visible);
		setCustomEditTextVisibility(visible);
		if (mSettings.isFileTransferAutoAccepted()) {
			setRelativeLayoutVisibility(R.id.autoAcceptFileRelativeLayout, visible);
		} else {
			setRelativeLayoutVisibility(R.id.autoAcceptFileRelativeLayout, false);
		}
	}

	private void setCustomEditTextVisibility(boolean visible) {
		Log.d(DTAG, "setCustomEditTextVisibility");

		CustomEditText layout = (CustomEditText) findViewById(R.id.displayNameEditText);
		if (layout != null) {

			if (visible) {
				layout.setVisibility(View.VISIBLE);
			} else {
				layout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Ids missing from the layout are ignored; the cast requires the view, when found, to be a
	 * RelativeLayout.
	 */
	private void setRelativeLayoutVisibility(int recourceId, boolean visible) {
		Log.d(DTAG, "setRelativeLayoutVisibility");

		RelativeLayout layout = (RelativeLayout) findViewById(recourceId);
		if (layout != null) {
			if (visible) {
				layout.setVisibility(View.VISIBLE);
			} else {
				layout.setVisibility(View.GONE);
			}
		}
	}

	private void setTextViewLayoutVisibility(int recourceId, boolean visible) {
		Log.d(DTAG, "setTextViewLayoutVisibility");

		TextView layout = (TextView) findViewById(recourceId);
		if (layout != null) {
			if (visible) {
				layout.setVisibility(View.VISIBLE);
			} else {
				layout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Called once from onCreate. The row is hidden only when hide is false and file-transfer
	 * auto-accept is off; otherwise it keeps its layout visibility.
	 */
	private void setFtAutoAcceptSettingVisibility() {
		Log.d(DTAG, "SetFtAutoAcceptSettingVisibility");

		RelativeLayout autoAccept = (RelativeLayout) findViewById(R.id.autoAcceptFileRelativeLayout);
		if (autoAccept != null) {
			boolean hide = ("OPENRCS".equalsIgnoreCase("newnet") || "OPENRCS".equalsIgnoreCase("du")
					|| "OPENRCS".equalsIgnoreCase("OPENRCS") || "OPENRCS"
						.equalsIgnoreCase("master"));
			if (hide || mSettings.isFileTransferAutoAccepted()) {
				// Keep the auto accept item visible
			} else {
				Log.d(DTAG, "SetFtAutoAcceptSettingVisibility hide");
				autoAccept.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Picks one state in priority order: hidden when the profile is configured, the service
	 * activated and registered; otherwise the disabled text when not activated; otherwise the
	 * roaming text when roaming without authorization on a configured profile; otherwise offline.
	 * Example: activated, configured, not registered and not roaming gives offline.
	 */
	private void updateTitleStatusText() {
		TextView joynsServicesStatusTextView = (TextView) findViewById(R.id.joynServicesStatusTextSimpleSettings);
		if (joynsServicesStatusTextView != null) {
			if (mSettings.isUserProfileConfigured() && mSettings.isServiceActivated()
					&& mRegistered) {
				joynsServicesStatusTextView.setVisibility(View.GONE);
			} else if (!mSettings.isServiceActivated()) {
				joynsServicesStatusTextView.setVisibility(View.VISIBLE);
				joynsServicesStatusTextView.setText(R.string.status_joyn_services_disabled);
			} else if (Utils.isMobileNetworkRoaming(getApplicationContext())
					&& !mSettings.isRoamingAuthorized() && mSettings.isUserProfileConfigured()) {
				joynsServicesStatusTextView.setVisibility(View.VISIBLE);
				joynsServicesStatusTextView.setText(R.string.status_joyn_services_disabled_when_roaming);
			} else {
				joynsServicesStatusTextView.setVisibility(View.VISIBLE);
				joynsServicesStatusTextView.setText(R.string.status_joyn_services_offline);
			}
		}
	}

	/**
	 * On its own thread: starts RestartCoreService, then stops and relaunches the core service, in
	 * that order.
	 */
	private void restartService() {
		Log.d(DTAG, "restartService");
		Thread t = new Thread() {
			public void run() {
				Log.d(DTAG, "restartService thread");
				startService(new Intent(getApplicationContext(), RestartCoreService.class));
				// Stop the service
				LauncherUtils.stopRcsService(getApplicationContext());
				// Start the service
				LauncherUtils.launchRcsService(getApplicationContext(), false);
			}
		};
		t.start();
	}

	/**
	 * Registered in onCreate without a handler, so onReceive runs on the main thread and may touch
	 * views directly.
	 */
	public class ServiceBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("fi.dormeza.rcshub.IMS_STATUS")) {
				// A missing status extra counts as not registered.
				mRegistered = intent.getBooleanExtra("status", false);
				updateTitleStatusText();
				updateContactsFetchItemAfterRegistrationStateChanges();
			} else if (intent.getAction().equalsIgnoreCase("fi.dormeza.rcshub.capability.OPTIONS_POLLING_STATUS")) {
				Log.d(DTAG, "ServiceBroadcastReceiver OPTIONS_POLLING_STATUS");
				// A missing ongoing extra counts as finished.
				if (!intent.getBooleanExtra("ongoing", false)) {
					mIsFetchingContacts = false;
					handleContactsFetchFinished();
				} else {
					((TextView) findViewById(R.id.fetchContactsLabelValue)).setText(getResources().getString(R.string.setting_item_refreshing_contacts));
					findViewById(R.id.fetchContactsProgressBar).setVisibility(View.VISIBLE);
					mIsFetchingContacts = true;
				}
			}
		}
	}

	/**
	 * Runs on the main thread through mHandler. Status 3 with the switch checked re-activates and
	 * relaunches the service after the device and date checks; status 1 with it unchecked stores
	 * deactivation and stops it. Any other 1 or 3 ends the pending activation, hides the progress
	 * dialog and broadcasts IMS_SERVICE_ACTIVATION_STATUS with true for status 1. Other values do
	 * nothing.
	 */
	private void handleServiceStatusChanged(int status) {
		Log.d(DTAG, "handleServiceStatusChanged: " + status + ", checked: " + mServiceEnabled.isChecked());

		if (status == 3 && mServiceEnabled.isChecked() == true) {
			// Restrict the service to the configured IMEIs
			if (!Config.RESTRICTTOIMEIS[0].equals("")) {
				// The device id from TelephonyManager must be in Config.RESTRICTTOIMEIS. Otherwise
				// the switch is unchecked, which goes through the switch listener, and a toast is
				// shown.
				TelephonyManager tm = (TelephonyManager) getSystemService(Activity.TELEPHONY_SERVICE);
				String device_id = tm.getDeviceId();
				
				ArrayList<String> imeis = new ArrayList<String>();
				Collections.addAll(imeis, Config.RESTRICTTOIMEIS);
				
				if (!imeis.contains(device_id)) {
					mServiceEnabled.setChecked(false);
					NotificationService.showImeiLockToast(this);
					return;
				}
			}

			// Disable the service after the baseline end date
			if (!"2.11.2018".equals("")) {
				// The literal is split on dots as day, month and year; Calendar months are
				// zero-based, hence the minus one.
				String[] dateExpires = "2.11.2018".split("\\.");

				if (dateExpires.length < 2) {
					return;
				}

				Calendar expirationDate = Calendar.getInstance();
				expirationDate.set(Integer.parseInt(dateExpires[2]), Integer.parseInt(dateExpires[1]) - 1, Integer.parseInt(dateExpires[0]));

				// The current time comes from the last network location fix when there is one. If
				// there is no fix, getLastKnownLocation returns null and the call throws, so the
				// device clock is used.
				LocationManager locMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				long networkTS = 0;
				try {
					networkTS = locMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getTime();
				} catch (Exception e) {
					Log.d("RegistrationStateBroadcast", "getlastknow position failed");
				}
				Calendar k = Calendar.getInstance();
				if (networkTS != 0) {
					k.setTimeInMillis(networkTS);
				}

				// compareTo returns 1 when k is later than the limit; the switch is then unchecked
				// and nothing is launched.
				if (k.compareTo(expirationDate) == 1) {
					mServiceEnabled.setChecked(false);
					return;
				}
			}

			// Set before the launch thread starts, so switch changes are ignored until the next
			// status broadcast clears the flag.
			mServiceActivationOngoing = true;
			mWasServiceActivated = true;
			setSettingsVisibility(mWasServiceActivated);
			mSettings.setServiceActivationState(mWasServiceActivated);

			Thread t = new Thread() {
				public void run() {
					Log.d(DTAG, "launchRcsService after stopped");
					LauncherUtils.launchRcsService(getApplicationContext(), false);
				}
			};
			t.start();

			updateTitleStatusText();
		} else if (status == 1 && mServiceEnabled.isChecked() == false) {
			mServiceActivationOngoing = true;
			mWasServiceActivated = false;
			setSettingsVisibility(mWasServiceActivated);
			mSettings.setServiceActivationState(mWasServiceActivated);

			Thread t = new Thread() {
				public void run() {
					Log.d(DTAG, "stopRcsService after stopped");
					LauncherUtils.stopRcsService(getApplicationContext());
				}
			};
			t.start();

			updateTitleStatusText();
		} else if (status == 3 || status == 1) {
			mServiceActivationOngoing = false;
			// Broadcast the status
			Intent intent = new Intent("fi.dormeza.rcshub.IMS_SERVICE_ACTIVATION_STATUS");
			intent.putExtra("status", status == 1);
			hideProgressDialog();
			sendBroadcast(intent);
		}
	}

	/**
	 * Show the roaming acceptance query
	 */
	private void showRoamingAcceptanceQuery() {
		// OK stores roaming authorization, refreshes the label and restarts the service only while
		// roaming. Cancel stores nothing, so picking always without confirming leaves roaming off.
		new AlertDialog.Builder(this)
				.setMessage(
						getResources().getString(
								R.string.settings_item_services_enabled_when_roaming_acceptance))
				.setPositiveButton(
						getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								mSettings.setRoamingAuthorizationState(true);
								setEnableWhileRoamingSettingText();

								// restart service
								if (Utils
										.isMobileNetworkRoaming(SimpleSettingsActivity.this
												.getApplicationContext())) {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											restartService();
										}
									});
								}
							}
						})
				.setNegativeButton(getResources().getString(R.string.label_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
	}

	/**
	 * Layout row click handlers toggle the checkbox found inside the clicked row; the checkbox
	 * listener does the actual work.
	 */
	public void onJoynFeaturesLayoutClicked(View v) {
		CheckBox checkBox = (CheckBox) v.findViewById(R.id.joynFeaturesCheckBox);
		checkBox.setChecked(!checkBox.isChecked());
	}

	public void onsendReadReceiptsLayoutClicked(View v) {
		CheckBox checkBox = (CheckBox) v.findViewById(R.id.sendReadReceiptsCheckBox);
		checkBox.setChecked(!checkBox.isChecked());
	}

	public void onEnableVideoShareLayoutClicked(View v) {
		CheckBox checkBox = (CheckBox) v.findViewById(R.id.enableVideoShareCheckBox);
		checkBox.setChecked(!checkBox.isChecked());
	}

	public void onEnableVideoShareMobileNetworkLayoutClicked(View v) {
		CheckBox checkBox = (CheckBox) v.findViewById(R.id.enableVideoShareMobileNetworksCheckBox);
		checkBox.setChecked(!checkBox.isChecked());
	}

	/**
	 * After the toggle the checkbox listener has already run, so the visibility, text and
	 * notification-service steps below execute a second time on each row click.
	 */
	public void onEnableWifiCallsLayoutLayoutClicked(View v) {
		CheckBox checkBox = (CheckBox) v.findViewById(R.id.enableWifiCallsLayoutCheckBox);
		// This fires the checkbox listener, which stores the new setting. The code below reads
		// the already-updated value.
		checkBox.setChecked(!checkBox.isChecked());
		findViewById(R.id.wifiCallSignalStrengthLayout).setVisibility(
				(RcsSettings.getInstance().isVoipSessionSupported() || "OPENRCS".equalsIgnoreCase("vowifi"))
						&& mSettings.isWifiCallsEnabled() ? View.VISIBLE : View.GONE);

		if (findViewById(R.id.wifiCallSignalStrengthLayout).isShown()) {
			TextView wifiCallSignalLabel = (TextView) findViewById(R.id.wifiCallSignalStrengthLayoutLabel);
			int signalStrength = RcsSettings.getInstance().getVoWiFiCallSignalStrength();
			String value = getString(R.string.percent_format, signalStrength);
			
			String displayText = getString(R.string.setting_item_enable_wifi_calls_when_signal_strength_above);
			wifiCallSignalLabel.setText(displayText);
			TextView wifiCallSignalDescription = (TextView) findViewById(R.id.wifiCallSignalStrengthLayoutDescription);
			wifiCallSignalDescription.setText(value);
		}

		try {
			if ("OPENRCS".equalsIgnoreCase("vowifi")) {
				// VoWiFi notification icon
				if (checkBox.isChecked() && mSettings.isServiceRegistered()) {
					ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					// Wi-Fi connectivity
					NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if (wifi != null && wifi.isConnected()) {
						Log.e(DTAG, "Wi-Fi connected and wifi calls enabled show wifi call enabled");
						Intent intent = new Intent(SimpleSettingsActivity.this, VoWiFiNotificationService.class);
						SimpleSettingsActivity.this.startService(intent);
					} else {
						Log.e(DTAG, "Do not show wifi calls enabled icon since not in wifi not enabled.");
						Intent intent = new Intent(SimpleSettingsActivity.this, VoWiFiNotificationService.class);
						stopService(intent);
					}
				} else {
					Log.e(DTAG, "Do not show wifi calls enabled icon since not in wifi calls disabled from settings.");
					Intent intent = new Intent(SimpleSettingsActivity.this, VoWiFiNotificationService.class);
					stopService(intent);
				}
			}

		} catch (Exception e) {
			Log.e(DTAG, "onCreate",e);
		}
	}

	/**
	 * Offers thresholds from 10% to 90% in steps of 10. A stored value not in the list, such as
	 * 35, preselects index 5, which is 60%. The choice is stored, and the row text is re-read from
	 * storage.
	 */
	public void onWifiCallSignalStrengthLayoutClicked(View v) {

		Log.d(DTAG, "onWifiCallSignalStrengthLayoutClicked");

		int[] wifiCallSignalCalues = new int[] { 10, 20, 30, 40, 50, 60, 70, 80, 90 };
		CharSequence[] wifiCallSignalStrengthTexts = new CharSequence[] {
				getString(R.string.percent_format, wifiCallSignalCalues[0]),
				getString(R.string.percent_format, wifiCallSignalCalues[1]),
				getString(R.string.percent_format, wifiCallSignalCalues[2]),
				getString(R.string.percent_format, wifiCallSignalCalues[3]),
				getString(R.string.percent_format, wifiCallSignalCalues[4]),
				getString(R.string.percent_format, wifiCallSignalCalues[5]),
				getString(R.string.percent_format, wifiCallSignalCalues[6]),
				getString(R.string.percent_format, wifiCallSignalCalues[7]),
				getString(R.string.percent_format, wifiCallSignalCalues[8]) };

		int signalStrength = RcsSettings.getInstance().getVoWiFiCallSignalStrength();

		int selectedItem = 5;
		for (int i = 0; wifiCallSignalCalues.length > i; i++) {
			if (wifiCallSignalCalues[i] == signalStrength) {
				selectedItem = i;
				break;
			}
		}
		new AlertDialog.Builder(this).setTitle(R.string.setting_item_enable_wifi_calls_signal_dlg_title)
				.setSingleChoiceItems(wifiCallSignalStrengthTexts, selectedItem, new DialogInterface.OnClickListener() {
					@SuppressLint("HandlerLeak")
					public void onClick(DialogInterface dialog, int which) {
						RcsSettings.getInstance().setVoWiFiCallSignalStrength(wifiCallSignalCalues[which]);
						TextView wifiCallSignalLabel = (TextView) findViewById(R.id.wifiCallSignalStrengthLayoutLabel);
						int signalStrength = RcsSettings.getInstance().getVoWiFiCallSignalStrength();
						String value = getString(R.string.percent_format, signalStrength);
						String displayText = getString(R.string.setting_item_enable_wifi_calls_when_signal_strength_above);
						wifiCallSignalLabel.setText(displayText);
						TextView wifiCallSignalDescription = (TextView) findViewById(R.id.wifiCallSignalStrengthLayoutDescription);
						wifiCallSignalDescription.setText(value);
						dialog.dismiss();
					}
				}).show();
	}

	public void onContactListFilterClick(View view) {
		CharSequence[] items = 
				{ 
				getResources().getString(R.string.setting_item_option_all_contacts), 
				getResources().getString(R.string.setting_item_option_silta_contacts) 
				};
		
		int selectedItem = 0;
		
		if (mSettings.showSiltaContacts()) {
			selectedItem = 1;
		}
		
		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.setting_item_show_contacts))
				.setSingleChoiceItems(items, selectedItem, new DialogInterface.OnClickListener() {
					// Position 0 means all contacts and 1 means only Silta contacts; the choice is
					// stored as showSiltaContacts.
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							mSettings.setShowSiltaContacts(false);
						} else {
							mSettings.setShowSiltaContacts(true);
						}
						setContactsFilteringSettingText();
						dialog.dismiss();
					}
				}).show();

	}
	
	private void setContactsFilteringSettingText() {
		Log.d(DTAG, "setContactsFilteringSettingText");

		if (mSettings.showSiltaContacts()) {
			mContactsFilteringText.setText(getResources().getString(R.string.setting_item_option_silta_contacts));
		} else {
			mContactsFilteringText.setText(getResources().getString(R.string.setting_item_option_all_contacts));
		}
	}

	
	/**
	 * Enable logging layout clicked
	 * 
	 * @param v
	 *            View
	 */
	public void onEnableLoggingLayoutClicked(View v) {
		// Toggling goes through the logging listener, which calls enableLoggingLayoutClicked only
		// when the new state differs from the stored flag.
		mEnableLogging.setChecked(!mEnableLogging.isChecked());
	}

	/**
	 * Enable logging layout clicked
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	private void enableLoggingLayoutClicked() {
		// Writes the RdLogging flag and the three trace flags together, starts or stops
		// LoggingService, then shows a progress dialog and runs a task that stops the core service
		// if it is running or launches it otherwise. The dialog stays until the last branch of
		// handleServiceStatusChanged hides it or the user cancels it.
		Log.d(DTAG, "enableLoggingLayoutClicked isChecked: " + mEnableLogging.isChecked());

		// Setup receiver
		if (mReceiver == null && mServiceStatusReceiver == null) {
			mReceiver = new ServiceStatusBroadcastReceiver();
			IntentFilter filter = new IntentFilter("fi.dormeza.rcshub.SERVICE_STATUS");
			registerReceiver(mReceiver, filter);
		}

		// Update database
		mSettings.writeParameter("RdLogging", Boolean.toString(mEnableLogging.isChecked()));

		Intent _intent = new Intent(SimpleSettingsActivity.this, LoggingService.class);
		if (mEnableLogging.isChecked()) {
			mSettings.writeParameter("TraceActivated", Boolean.toString(true));
			mSettings.writeParameter("SipTraceActivated", Boolean.toString(true));
			mSettings.writeParameter("MediaTraceActivated", Boolean.toString(true));

			startService(_intent);
		} else {
			mSettings.writeParameter("TraceActivated", Boolean.toString(false));
			mSettings.writeParameter("SipTraceActivated", Boolean.toString(false));
			mSettings.writeParameter("MediaTraceActivated", Boolean.toString(false));

			stopService(_intent);
		}

		// Any earlier dialog is dismissed first, so only one is referenced at a time.
		hideProgressDialog();

		// Show progress dialog
		mRestartProgressDialog = showProgressDialog(this, getResources().getString(R.string.label_verifying));

		// Restart the service after new logging config is set
		AsyncTask<Void, Void, Void> task = null;
		if (ClientApiUtils.isServiceStarted(SimpleSettingsActivity.this)) {
			task = new StopServiceTask();
		} else {
			task = new StartServiceTask();
		}
		// Execute task
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		} else {
			task.execute();
		}
	}

	/**
	 * Task used for service management
	 */
	private class StartServiceTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Constructor
		 */
		public StartServiceTask() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// doInBackground only posts to mHandler, so the core service launch itself runs on the
			// main thread; exceptions are printed.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						LauncherUtils.launchRcsCoreService(SimpleSettingsActivity.this.getApplicationContext());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Task used for service management
	 */
	private class StopServiceTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Constructor
		 */
		public StopServiceTask() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						// Stops the service through an action-only intent and clears the session
						// handlers; exceptions are ignored.
						stopService(new Intent("fi.dormeza.rcshub.SERVICE"));
						NotificationService.clearAllSessionHandlers();
					} catch (Exception e) {
					}
				}
			});
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Clears the pending-activation flag at once for status 1, 3 or 4, then posts
	 * handleServiceStatusChanged so it runs after this receiver returns. A missing extra gives -1,
	 * which handleServiceStatusChanged ignores.
	 */
	public class ServiceStatusBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("fi.dormeza.rcshub.SERVICE_STATUS")) {
				Log.d(DTAG, "ServiceStatusBroadcastReceiver");
				final int status = intent.getIntExtra("status", -1);
				if (status == 1 || status == 3 || status == 4) {
					mServiceActivationOngoing = false;
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						handleServiceStatusChanged(status);
					}
				});
			}
		}
	}

	/**
	 * Show progress dialog
	 * 
	 * @param text
	 *            Text
	 */
	public static ProgressDialog showProgressDialog(Activity activity, String text) {
		// Indeterminate and cancelable, so the user can close it before the restart finishes; the
		// caller keeps the returned dialog in order to hide it later.
		ProgressDialog dlg = new ProgressDialog(activity);
		dlg.setMessage(text);
		dlg.setIndeterminate(true);
		dlg.setCancelable(true);
		dlg.show();
		return dlg;
	}

	/**
	 * Hide progress dialog
	 */
	public void hideProgressDialog() {
		// The reference is cleared only when the dialog is still showing; a dialog already
		// cancelled stays referenced until the next one replaces it.
		if (mRestartProgressDialog != null) {
			if (mRestartProgressDialog.isShowing()) {
				mRestartProgressDialog.dismiss();
				mRestartProgressDialog = null;
			}
		}
	}

	/**
	 * Enable push notifications layout clicked
	 *
	 * @param v View
	 */
	public void onEnableNotificationsLayoutClicked(View v) {
		Log.d(DTAG, "onEnableNotificationsLayoutClicked");
		// While a request is in flight the checkbox is INVISIBLE, so row clicks are ignored until
		// a final registration result arrives.
		if (mNotificationsCheckBox.getVisibility() == View.VISIBLE) {
			boolean isCheckedNow = !mNotificationsCheckBox.isChecked();
			mNotificationsCheckBox.setChecked(isCheckedNow);
		}
	}

	/**
	 * Set notifications enabled / disabled
	 *
	 * @param isEnabled Is enabled
	 */
	private void setNotificationsEnabled(boolean isEnabled) {
		// The checkbox is swapped for a progress bar until NotificationServiceStatusReceiver
		// reports a result that is not a retry.
		Log.d(DTAG, "setNotificationsEnabled: " + isEnabled);
		mNotificationsCheckBox.setVisibility(View.INVISIBLE);
		mNotificationsProgressBar.setVisibility(View.VISIBLE);
		if (isEnabled) {
			MnsApi.enableReceivePushNotifications(this);
		} else {
			MnsApi.disableReceivePushNotifications(this);
		}
	}

	/**
	 * mIsEnabled tracks registration, so enable and disable can be called repeatedly without
	 * registering twice or unregistering a receiver that is not registered.
	 */
	@SuppressWarnings("unused")
	private class NotificationServiceStatusReceiver extends BroadcastReceiver {

		private static final String DTAG = "SimpleSettingsActivity.NotificationServiceStatusReceiver";
		private boolean mIsEnabled = false;

		public void enable() {
			Log.d(DTAG, "enable");
			if (!mIsEnabled) {
				registerReceiver(this, new IntentFilter("fi.dormeza.rcshub.mns.REGISTRATION_COMPLETE"));
				mIsEnabled = true;
			}
		}

		public void disable() {
			Log.d(DTAG, "disable");
			if (mIsEnabled) {
				unregisterReceiver(this);
				mIsEnabled = false;
			}
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(DTAG, "onReceive");
			String registrationError = intent.getStringExtra("fi.dormeza.rcshub.mns.EXTRA_REGISTRATION_ERROR");
			boolean isRegistrationRetrying = intent.getBooleanExtra("fi.dormeza.rcshub.mns.EXTRA_REGISTRATION_RETRYING", false);
			Log.d(DTAG, "onReceive - ERROR: " + registrationError + ", RETRYING: " + isRegistrationRetrying);
			// Retry reports keep the spinner. A final result, with or without an error extra,
			// resets the box to C2DMManager.isEnabled() and shows it again; that setChecked does
			// not reach setNotificationsEnabled because the values match.
			if (!isRegistrationRetrying) {
				mNotificationsCheckBox.setChecked(C2DMManager.isEnabled());
				mNotificationsProgressBar.setVisibility(View.INVISIBLE);
				mNotificationsCheckBox.setVisibility(View.VISIBLE);
			}
		}
	};

	
	@Override
	public void setTitle(CharSequence title) {
		// Empty to prevent default behavior of setTitle
	}
	
	@Override
	public void setTitleWithIcon(CharSequence title, int iconResourceId) {
		// Empty to prevent default behavior of setTitle
	}

	@Override
	public void setTitle(String title) {
		// Empty to prevent default behavior of setTitle
	}

	
	@Override
	public void setSubtitle(String subtitle) {
		// Empty to prevent default behavior of setTitle
	}
	
	/**
	 * Base-class status callbacks are left empty; this screen follows registration, activation and
	 * polling through its own receivers.
	 */
	@Override
	public void updateProfileMenuItemByStatus() {
	}
	
	@Override
	public void registrationStatusChanged(final boolean status) {
	}
	
	@Override
	public void serviceActivationStatusChanged(final boolean status) {
	}

	@Override
	public void capabilityPollingStatusChanged(final boolean ongoing) {
	}
	
	
	/**
	 * Disconnect and disable both clear mCapabilityApiConnected. On connect, a poll reported by
	 * isCapabilityPollingOngoing shows the refreshing indicator; exceptions from that call are
	 * only printed.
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

			mCapabilityApiConnected = true;

			try {
				boolean isPolling = mCapabilityApi.isCapabilityPollingOngoing();
				if (isPolling == true) {
					((TextView) findViewById(R.id.fetchContactsLabelValue)).setText(getResources().getString(R.string.setting_item_refreshing_contacts));
					findViewById(R.id.fetchContactsProgressBar).setVisibility(View.VISIBLE);
					mIsFetchingContacts = true;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Ignored while a fetch is running or the service is not registered. The indicator is shown
	 * before the task starts; completion arrives through the OPTIONS_POLLING_STATUS broadcast, not
	 * through this task.
	 */
	@SuppressLint("NewApi")
	public void onFetchContactsLabelClick(View view) {
		if ((mIsFetchingContacts == false) && (mRegistered == true)) {
			((TextView) findViewById(R.id.fetchContactsLabelValue)).setText(getResources().getString(R.string.setting_item_refreshing_contacts));
			findViewById(R.id.fetchContactsProgressBar).setVisibility(View.VISIBLE);
			mIsFetchingContacts = true;

			ReguestAllContactsTask task = new ReguestAllContactsTask();
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}

		}
	}

	/**
	 * Sets the fetch row to the offline text when unregistered and to an empty value when
	 * registered, hiding the spinner in both cases; mIsFetchingContacts is left unchanged.
	 */
	public void updateContactsFetchItemAfterRegistrationStateChanges() {
		if (mRegistered == false) {
			((TextView) findViewById(R.id.fetchContactsLabelValue)).setText(getResources().getString(R.string.status_joyn_services_offline));
			findViewById(R.id.fetchContactsProgressBar).setVisibility(View.GONE);
		} else {
			((TextView) findViewById(R.id.fetchContactsLabelValue)).setText("");
			findViewById(R.id.fetchContactsProgressBar).setVisibility(View.GONE);
		}
	}

	/**
	 * Called when polling reports it is no longer ongoing; shows the done text and hides the
	 * spinner.
	 */
	public void handleContactsFetchFinished() {
		((TextView) findViewById(R.id.fetchContactsLabelValue)).setText(getResources()
				.getString(R.string.setting_item_refresh_done));
		findViewById(R.id.fetchContactsProgressBar).setVisibility(View.GONE);
	}

	/**
	 * Runs refreshAllCapabilities off the main thread. On failure the flag and the row are reset
	 * on the main thread through mHandler, so another fetch can be requested.
	 */
	public class ReguestAllContactsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				mCapabilityApi.refreshAllCapabilities();
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mIsFetchingContacts = false;
						try {
							((TextView) findViewById(R.id.fetchContactsLabelValue))
									.setText(getResources()
											.getString(R.string.status_joyn_services_offline));
							findViewById(R.id.fetchContactsProgressBar).setVisibility(
									View.GONE);
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
				});
			}
			return null;
		}

	};
	
}
