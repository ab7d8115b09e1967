/*
 * Drives the first-run activation screen. An integer engine state comes from the launching intent,
 * a new intent, saved instance state or the stored provisioning state, and is mapped to one UI
 * state whose layout is shown. goToState is the single switch that hides the layouts and shows
 * one, and refreshState calls it on every resume unless a received SMS value is still on display.
 * Number and password input go out as broadcasts carrying a "state" extra. A receiver for IMS and
 * service status moves the screen to DONE, which starts the home activity and finishes this one a
 * second later. Two runnables posted on the container view switch a long activation to the delayed
 * view and end registration waiting after 30 seconds.
 */
package fi.dormeza.rcshub.application;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import fi.dormeza.rcshub.Config;
import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.platform.AndroidFactory;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.utils.CustomEditText;
import fi.dormeza.rcshub.utils.LoggingService;
import fi.dormeza.rcshub.utils.Utils;

import java.util.Locale;

/**
 * Authentication check activity. Proceeds to the main entrance activity
 * when registration and config service has been done.
 */
public class AutoConfigurationAuthenticationActivity extends SiltaFragmentActivity {
	private static final String DTAG = "AutoConfigurationAuthenticationActivity";

	/**
	 * Created and registered in onCreate; clearData unregisters it and sets it to null, and the
	 * null check there makes a second clearData call do nothing.
	 */
	RegistrationStateReceiver mRegistrationStateReceiver;

	/**
	 * Passed to startActivityForResult in onCountryNameButtonClick and matched again in
	 * onActivityResult.
	 */
	final private int SELECT_COUNTRY_ACTIVITY_REQUEST_CODE = 1;

	final private int REFRESH_TIMEOUT_MS = 1 * 1000; // 1 second
	/**
	 * After this delay, an activation still in ACTIVATION_PROGRESS switches to the delayed view,
	 * which can offer to edit the number.
	 */
	final private int ACTIVATION_DELAYED_PROGRESS_DISPLAY_TIMEOUT_MS = 30 * 1000; // 30 seconds
	/**
	 * Posted only when mLocalconf is false; if it fires while still waiting, the screen proceeds
	 * to DONE without a registration broadcast.
	 */
	final private int REGISTRATION_WAIT_TIMEOUT_MS = 30 * 1000; // 30 seconds
	/**
	 * How long a received SMS value stays visible, read-only, before refreshState runs again.
	 */
	final private int PASSWORD_DISPLAY_TIMEOUT_MS = 3 * 1000; // 3 seconds

	/**
	 * Filled lazily from settings by updateMsisdnFromSettingsIfEmpty or by
	 * onMsisdnDoneButtonClick; whether it is empty decides description texts and which error
	 * buttons are shown.
	 */
	private String mMsisdn = null;
	/**
	 * Restored from saved state and written into the password field; onSaveInstanceState refreshes
	 * it from the field so unsent typing survives recreation.
	 */
	private String mPassword = null;

	/**
	 * Taken from the "smsData" extra in onNewIntent and shown read-only in the DATA_SMS_RECEIVED
	 * state.
	 */
	private String mDataSms = null;
	
	/**
	 * Once true it stays true, because onNewIntent reads the extra only while it is false; when
	 * true, no registration timeout is posted and the password description uses a different
	 * string.
	 */
	private boolean mLocalconf = false;

	/**
	 * While true, refreshState does nothing, so engine state changes cannot replace the SMS
	 * display until the delayed runnable clears the flag.
	 */
	private boolean mPasswordDisplayDelayTimerActive = false;

	/**
	 * Kept as fields so resetBackgroundImages can clear both backgrounds during teardown.
	 */
	private ImageView mBackgroundImageJoynLogo = null;
	private ImageView mBackgroundImageSiltaLogo = null;

	/**
	 * INITIAL and ACTIVATION_NOT_SUPPORTED_BY_NETWORK_ERROR have no case in goToState and fall to
	 * its default branch; WAITING_FOR_REGISTRATION reuses the progress layout without its texts.
	 */
	private enum State {
		INITIAL,
		MSISDN,
		ACTIVATION_PROGRESS,
		ACTIVATION_PROGRESS_DELAYED,
		PASSWORD,
		ACTIVATION_ERROR,
		ACTIVATION_NOT_SUPPORTED_BY_NETWORK_ERROR,
		WAITING_FOR_REGISTRATION,
		DONE,
		NO_NETWORK,
    	DATA_SMS_RECEIVED,
		SERVICE_DISABLED
	};

	private RcsSettings mSettings = null;

	/**
	 * Set by the SERVICE_STATUS broadcast and by onResume while waiting; when true, entering
	 * WAITING_FOR_REGISTRATION skips the wait and falls through into DONE.
	 */
	private boolean mRcsServiceStarted = false;
	/**
	 * Saved across recreation; once true, onResume finishes the activity instead of refreshing the
	 * state.
	 */
	private boolean mHomeActivityStarted = false;
	/**
	 * Also serves as the handler for both timeout runnables; after clearData sets it to null, the
	 * start and stop helpers no longer post or remove anything.
	 */
	private View mContainer = null;

	private State mUiState = State.INITIAL;
	/**
	 * 0 means no state was given, so onCreate falls back to the stored provisioning state;
	 * onNewIntent replaces it only with positive values.
	 */
	private int mEngineState = 0;

	private PhoneNumberUtil mPhoneNumberUtil;

	// editor whose soft input keyboard is currently managed
    private CustomEditText mActiveEditor = null;

	/**
	 * The tag holds the selected region code such as "FI", or null when none is selected; the text
	 * holds the country's display name.
	 */
	private Button mSelectedCountryButton;

	/**
	 * Keys for the values written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String KEY_SELECTED_COUNTRY_ISO = "msisdnSelectedCountryIso";
	private static final String KEY_MSISDN_COUNTRY_CODE = "msisdnCountryCode";
	private static final String KEY_MSISDN_EXTENSION = "msisdnExtension";
	private static final String KEY_PASSWORD = "pwd";
	private static final String KEY_ENGINE_STATE = "engineState";
	private static final String KEY_HOME_ACTIVITY_STARTED = "HomeActivityStarted";
	private static final String KEY_UI_STATE = "uiState";

	private EditText mCountryCodeEditText;

	/**
	 * Keeps the country button in step with the typed calling code: "44" parses to 44 and selects
	 * the main region for that code, while any text that does not parse as an integer, including
	 * an empty field, clears the selection. Methods that set this field's text themselves detach
	 * the watcher first so the change does not re-enter it.
	 */
	protected TextWatcher mCountryCodeTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			Integer countryCodeInt = null;
			
			try {
				// Throws for empty or non-numeric text, leaving countryCodeInt null.
				countryCodeInt = Integer.valueOf(s.toString());
			} catch (NumberFormatException e) {
			}			
			
			if (countryCodeInt != null) {
				setSelectedCountry(countryCodeInt, null);
			} else {
				clearSelectedCountry();
			}
		}
	};

	// handler for delayed side effects for displaying the soft input keyboard
    private Runnable mSoftInputInitialVisibilityHandler = new Runnable() {
		@Override
		public void run() {
			if (mActiveEditor != null) {
				mActiveEditor.makeSoftInputVisible(true);
			}
		}
	};

	// Proceeds to the application if registration is not confirmed in time
	private Runnable mRegistrationWaitTimeout = new Runnable() {
		public void run() {
			Log.d(DTAG, "Registration waiting timed out, ui state="+mUiState);

			// The timeout can fire after the screen has already moved on, for example to
			// ACTIVATION_ERROR, and must not override that state.
			if (mUiState == State.WAITING_FOR_REGISTRATION) {
				goToState(State.DONE);
			}
		}
	};

	/**
	 * Prevents reposting while the delayed-progress runnable is pending; hideAllStates clears it
	 * through stopDelayedProgressDisplayTimeout, including when the runnable itself switches
	 * views.
	 */
	private boolean mDelayedProgressDisplayTimeoutActive = false;
	private Runnable mActivationTimeOutHandler = new Runnable() {
		@Override
		public void run() {
			// Only a plain progress view is promoted; any other state reached during the 30
			// seconds is left alone.
			if (mUiState == State.ACTIVATION_PROGRESS) {
				goToState(State.ACTIVATION_PROGRESS_DELAYED);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(DTAG, "onCreate");

		Bundle b = getIntent().getExtras();
		// Static flag read through isActivityForeground; onDestroy clears it.
		mForeground = true;
		
		mPhoneNumberUtil = PhoneNumberUtil.getInstance();

		if (b != null) {
			// A missing "state" extra leaves 0, which triggers the settings fallback further down.
			mEngineState = b.getInt("state", 0);
			mLocalconf = b.getBoolean("localconf", false);
		}

		mSettings = RcsSettings.getInstance();

		setContentView(R.layout.activity_auto_configuration_authentication);

		setBackgroundImages();

		mCountryCodeEditText = (EditText) findViewById(R.id.countryCodeEditText);

		mCountryCodeEditText.addTextChangedListener(mCountryCodeTextWatcher);

		mSelectedCountryButton = (Button) findViewById(R.id.countryNameButton);

		if (savedInstanceState != null) {

			// Restoring state here does not redraw anything; the layouts are shown by refreshState
			// in onResume.
			mUiState = (State) savedInstanceState.getSerializable(KEY_UI_STATE);
			mPassword = savedInstanceState.getString(KEY_PASSWORD);
			mHomeActivityStarted = savedInstanceState.getBoolean(KEY_HOME_ACTIVITY_STARTED);
			// Falls back to the value taken from the intent when the key is absent.
			mEngineState = savedInstanceState.getInt(KEY_ENGINE_STATE, mEngineState);

			// The watcher is still attached, so this selects a region from the code, and the saved
			// region below then overrides that choice.
			mCountryCodeEditText.setText(savedInstanceState.getString(KEY_MSISDN_COUNTRY_CODE));

			EditText input = (EditText) findViewById(R.id.msisdnEditText);
			if (input != null) {
				input.setText(savedInstanceState.getString(KEY_MSISDN_EXTENSION));
			}

			String region = savedInstanceState.getString(KEY_SELECTED_COUNTRY_ISO);
			if (region != null) {
				Locale locale = new Locale("", region);
				mSelectedCountryButton.setText(locale.getDisplayCountry());
				mSelectedCountryButton.setTag(region);
			}

			EditText pwd = (EditText) findViewById(R.id.passwordEditText);
			if (pwd != null) {
				pwd.setText(mPassword);
			}

		} else {
			// On a fresh start, the country is preselected from the SIM.
			trySetSelectedCountryBySimIso();
		}

		// Set receiver
		mRegistrationStateReceiver = new RegistrationStateReceiver();
		mRegistrationStateReceiver.register();

		EditText et = (EditText) findViewById(R.id.msisdnEditText);
		// The keyboard Done action behaves like the screen's Done button; returning true consumes
		// it, and other actions are left to the default handling.
		et.setOnEditorActionListener(new EditText.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	onMsisdnDoneButtonClick(v);
		            handled = true;
		        }
		        return handled;
		    }
		});

		et = (EditText) findViewById(R.id.passwordEditText);
		et.setOnEditorActionListener(new EditText.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	onPasswordDoneButtonClick(v);
		            handled = true;
		        }
		        return handled;
		    }
		});

		if (mEngineState == 0) {
			// Engine state was not given in the intent, so read the saved state from settings.
			mEngineState = RcsSettings.getInstance().getProvisioningState();
			Log.d(DTAG, "onCreate: Engine state form settings: " + mEngineState);
		}

		mContainer = findViewById(R.id.container);

		Log.d(DTAG, "onCreate engine state: " + String.valueOf(mEngineState));

	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(DTAG, "onNewIntent");
		super.onNewIntent(intent);
		if (intent != null) {
			// A zero or absent value keeps the current engine state.
			int state = intent.getIntExtra("state", 0);
			mDataSms = intent.getStringExtra("smsData");
			if(!mLocalconf){
				mLocalconf = intent.getBooleanExtra("localconf", false);
			}
			
			// No refresh happens here; the new state is shown by the onResume that follows.
			if (state > 0) {
				mEngineState = state;
			}
			Log.d(DTAG, "onNewIntent - new engine state: " + String.valueOf(mEngineState));
			Log.d(DTAG, "onNewIntent - ui state: " + mUiState);
			Log.d(DTAG, "onNewIntent - local conf: " + mLocalconf);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.sendScreenToTracker(this, getLocalClassName());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d(DTAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);

		outState.putSerializable(KEY_UI_STATE, mUiState);
		outState.putInt(KEY_ENGINE_STATE, mEngineState);
		outState.putBoolean(KEY_HOME_ACTIVITY_STARTED, mHomeActivityStarted);

		outState.putString(KEY_MSISDN_COUNTRY_CODE, mCountryCodeEditText.getText().toString());

		EditText input = (EditText) findViewById(R.id.msisdnEditText);
		if (input != null) {
			outState.putString(KEY_MSISDN_EXTENSION, input.getText().toString());
		}

		// A missing selection is saved as an empty string.
		String region = (String) mSelectedCountryButton.getTag();
		if (region == null) {
			region = "";
		}
		outState.putString(KEY_SELECTED_COUNTRY_ISO, region);

		EditText pwd = (EditText) findViewById(R.id.passwordEditText);
		if (pwd != null) {
			mPassword = pwd.getText().toString();

			outState.putString(KEY_PASSWORD, mPassword);
		}
	}

	/**
	 * Repeated calls while the runnable is pending do nothing, so the 30 seconds count from the
	 * first entry into progress.
	 */
	private void startDelayedProgressDisplayTimeout() {
		Log.d(DTAG, "startDelayedProgressDisplayTimeout");
		if (mContainer != null && !mDelayedProgressDisplayTimeoutActive) {
			// Removing before posting keeps at most one copy in the queue.
			mContainer.removeCallbacks(mActivationTimeOutHandler);
			mContainer.postDelayed(mActivationTimeOutHandler, ACTIVATION_DELAYED_PROGRESS_DISPLAY_TIMEOUT_MS);
			mDelayedProgressDisplayTimeoutActive = true;
		}
	}

	private void stopDelayedProgressDisplayTimeout() {
		Log.d(DTAG, "stopDelayedProgressDisplayTimeout");
		if (mContainer != null && mDelayedProgressDisplayTimeoutActive) {
			mContainer.removeCallbacks(mActivationTimeOutHandler);
			mDelayedProgressDisplayTimeoutActive = false;
		}
	}

	/**
	 * Show right state by checking engine activation state from settings
	 */
	private void refreshState() {
		Log.d(DTAG, "refreshState");

		// Skipped while a received SMS value is on display. Mapping examples: 5 keeps PASSWORD
		// only when it is already shown and otherwise shows the error; 8 shows no network; values
		// not listed, such as 0, 9, 14 or 15, show progress.
		if (!mPasswordDisplayDelayTimerActive) {
			Log.d(DTAG, "refreshState, engineState=" + String.valueOf(mEngineState));
			Log.d(DTAG, "refreshState, ui state: " + mUiState);
			switch (mEngineState) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
			case 7:
				goToState(State.ACTIVATION_ERROR);
				break;
			case 5:
				if (mUiState == State.PASSWORD) {
					goToState(State.PASSWORD);
				} else {
					goToState(State.ACTIVATION_ERROR);
				}
				break;
			case 8:
				goToState(State.NO_NETWORK);
				break;
			case 10:
				goToState(State.MSISDN);
				break;
			case 11:
				goToState(State.WAITING_FOR_REGISTRATION);
				break;
			case 12:
				goToState(State.DATA_SMS_RECEIVED);
				break;
			case 13:
				goToState(State.PASSWORD);
				break;
			case 16:
			case 17:
			case 18:
			case 19:
				goToState(State.SERVICE_DISABLED);
				break;
			default:
				goToState(State.ACTIVATION_PROGRESS);
				break;
			}
		}
	}

	/**
	 * mUiState is set before the switch so the show helpers and timers see the new state; most
	 * branches hide every layout before showing one, so only one layout is visible at a time.
	 */
	private void goToState(State state) {

		Log.d(DTAG, "change state from " + mUiState + " to " + state);
		State previousState = mUiState;
		mUiState = state;

		switch (state) {
			// Re-entering progress from the delayed view, for example on a resume while the engine
			// is still working, keeps the delayed view and its edit-number button.
			case ACTIVATION_PROGRESS: {
				// keep the delayed progress view if it is already shown
				if(previousState != State.ACTIVATION_PROGRESS_DELAYED) {
					hideAllStates();
					showActivationProgressState();
				}
			}
			break;
			case ACTIVATION_PROGRESS_DELAYED: {
				hideAllStates();
				showDelayedActivationProgressState();
			}
			break;
			case MSISDN: {
				hideAllStates();
				showMsisdnInputState();
			}
			break;
			case PASSWORD: {
				hideAllStates();
				showPasswordInputState(false);
			}
			break;
			case DATA_SMS_RECEIVED: {
				hideAllStates();
				showPasswordInputState(true);
			}
			break;
			case WAITING_FOR_REGISTRATION: {
				// Waiting replaces progress, so the delayed-progress promotion must not fire.
				stopDelayedProgressDisplayTimeout();

				// The contacts file is downloaded each time this state is entered while a
				// non-empty URL is configured.
				if (RcsSettings.getInstance().getCustomContactsURL() != null
						&& RcsSettings.getInstance().getCustomContactsURL().length() > 0) {
					Utils.downloadFileFromURLAndSave(getApplicationContext(),
							RcsSettings.getInstance().getCustomContactsURL(),
							"contacts.json");
				}

				// If service has been started, we can proceed immediately
				if (!mRcsServiceStarted) {
					Log.d(DTAG, "Start waiting for registration");

					hideAllStates();
					showActivationProgressStateWithoutText();

					// In local configuration mode, waiting has no timeout and only a broadcast can
					// end it.
					if (!mLocalconf) {
						mContainer.postDelayed(mRegistrationWaitTimeout, REGISTRATION_WAIT_TIMEOUT_MS);
					}
					mUiState = State.WAITING_FOR_REGISTRATION;
					// This break is inside the not-started branch only; when the service has
					// already started, control falls through into DONE.
					break;
				}
			}
			case DONE: {
				mUiState = State.DONE;
				hideAllStates();
				proceedToApplicationUi();
				// From now on, onResume finishes this activity instead of refreshing.
				mHomeActivityStarted = true;
			}
			break;
			case ACTIVATION_ERROR: {
				hideAllStates();
				showActivationErrorState();
			}
			break;
			case NO_NETWORK: {
				hideAllStates();
				showNoNetworkLayout();
				stopDelayedProgressDisplayTimeout();
			}
			break;
			case SERVICE_DISABLED: {
				hideAllStates();
				showServiceDisabledLayout();
			}
			break;
			// Reached by INITIAL and ACTIVATION_NOT_SUPPORTED_BY_NETWORK_ERROR, and both are
			// recorded as INITIAL with nothing shown.
			default: {
				mUiState = State.INITIAL;
				hideAllStates();
			}
			break;
		}

	}

	/**
	 * The field is prefilled only when it is empty: first from the known number with the stored
	 * region, otherwise from the SIM line number, and otherwise it stays blank.
	 */
	private void showMsisdnInputState() {
		Log.d(DTAG, "showMsisdnInputState");

		mUiState = State.MSISDN;

		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		// May be null or empty; TextUtils.isEmpty below handles both cases.
		String numberFromSim = telephonyManager.getLine1Number();

		// Must be assigned before the prefill, because setSelectedCountryAndPhoneNumberFromMsisdn
		// writes the national number into mActiveEditor.
		mActiveEditor = (CustomEditText) findViewById(R.id.msisdnEditText);
		mActiveEditor.setEnabled(true);

		updateMsisdnFromSettingsIfEmpty();

		if (mActiveEditor.getText().length() == 0) {
			if (mMsisdn != null) {
				setSelectedCountryAndPhoneNumberFromMsisdn(mMsisdn, mSettings.getCountryCodeCountryIso());
			} else if (!TextUtils.isEmpty(numberFromSim)) {
				setSelectedCountryAndPhoneNumberFromMsisdn(numberFromSim, null);
			}
		}

		View queryLayout = findViewById(R.id.msisdnQueryLayout);
		queryLayout.setVisibility(View.VISIBLE);

		// hideActiveEditorSoftInput removes this pending request if the state changes within the
		// 500 ms.
		mActiveEditor.postDelayed(mSoftInputInitialVisibilityHandler, 500);
	}

	private void showNoNetworkLayout() {
		Log.d(DTAG, "showNoNetworkLayout");
		mUiState = State.NO_NETWORK;
		View noNetworkLayout = findViewById(R.id.noNetworkLayout);
		noNetworkLayout.setVisibility(View.VISIBLE);
	}

	private void showServiceDisabledLayout() {
		Log.d(DTAG, "showServiceDisabledLayout");
		mUiState = State.SERVICE_DISABLED;
		View layout = findViewById(R.id.serviceDisabledLayout);
		layout.setVisibility(View.VISIBLE);

		Intent uninstallIntent =
				new Intent(Intent.ACTION_DELETE);
		uninstallIntent.setData(
				Uri.parse("package:fi.dormeza.rcshub"));

	}

	private void showActivationProgressState() {
		Log.d(DTAG, "showActivationProgressState");
		mUiState = State.ACTIVATION_PROGRESS;
		View progressLayout = findViewById(R.id.progressLayout);
		progressLayout.setVisibility(View.VISIBLE);

		// Starts the 30 second promotion to the delayed view.
		startDelayedProgressDisplayTimeout();
	}

	private void showDelayedActivationProgressState() {
		Log.d(DTAG, "showDelayedActivationProgressState");
		mUiState = State.ACTIVATION_PROGRESS_DELAYED;
		View delayedProgressLayout = findViewById(R.id.delayedProgressLayout);
		delayedProgressLayout.setVisibility(View.VISIBLE);

		// The number to verify and the edit button are shown only when a number is known.
		updateMsisdnFromSettingsIfEmpty();
		if (!TextUtils.isEmpty(mMsisdn)) {
			((TextView) findViewById(R.id.delayedProgressNumberVerification))
				.setText(getResources().getString(R.string.activation_progress_verify_number, mMsisdn));
			findViewById(R.id.delayedProgressNumberVerification).setVisibility(View.VISIBLE);
			findViewById(R.id.delayedProgressEditPhoneNumberButton).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.delayedProgressNumberVerification).setVisibility(View.GONE);
			findViewById(R.id.delayedProgressEditPhoneNumberButton).setVisibility(View.GONE);
		}
	}

	private void showActivationProgressStateWithoutText() {
		Log.d(DTAG, "showActivationProgressStateWithoutText");

		View progressLayout = findViewById(R.id.progressLayout);
		progressLayout.setVisibility(View.VISIBLE);

		// INVISIBLE rather than GONE, so the layout keeps its space without the texts.
		findViewById(R.id.progressCaption).setVisibility(View.INVISIBLE);
		findViewById(R.id.progressDescription).setVisibility(View.INVISIBLE);
	}

	/**
	 * With false, the field is editable and waits for the Done button; with true, the SMS value is
	 * shown read-only for PASSWORD_DISPLAY_TIMEOUT_MS, after which refreshState picks the next
	 * state.
	 */
	private void showPasswordInputState(boolean isDataSms) {
		Log.d(DTAG, "showPasswordInputState: " + isDataSms);

		mActiveEditor = null;
		mActiveEditor = (CustomEditText) findViewById(R.id.passwordEditText);

		updateMsisdnFromSettingsIfEmpty();

		if (!isDataSms) {
			// SMS has not been received so display edit field and a button
			View passwordButtonLayout = findViewById(R.id.passwordButtonLayout);
			passwordButtonLayout.setVisibility(View.VISIBLE);
			
			mUiState = State.PASSWORD;
			mActiveEditor.setEnabled(true);

			// A remembered password is put back into the field; otherwise the field's current text
			// becomes the remembered value.
			if (mPassword != null) {
				mActiveEditor.setText(mPassword);
			} else {
				mPassword = mActiveEditor.getText().toString();
			}

			// Without a known number, the edit-number button is hidden and a generic description
			// is used.
			if (TextUtils.isEmpty(mMsisdn)) {
				((TextView)findViewById(R.id.passwordEditTextDescription)).setText(getString(R.string.activation_password_input_description));
				findViewById(R.id.passwordEditNumberButton).setVisibility(View.GONE);
			} else {
				if(!mLocalconf){
					((TextView)findViewById(R.id.passwordEditTextDescription)).setText(getString(R.string.activation_password_input_description_with_number, mMsisdn));
				} else {
					((TextView)findViewById(R.id.passwordEditTextDescription)).setText(getString(R.string.config_wizard_password_note, mMsisdn));					
				}
				findViewById(R.id.passwordEditNumberButton).setVisibility(View.VISIBLE);
			}

			View queryLayout = findViewById(R.id.passwordQueryLayout);
			queryLayout.setVisibility(View.VISIBLE);

			mActiveEditor.postDelayed(mSoftInputInitialVisibilityHandler, 500);
		} else {
			// show only read-only edit field to user
			mUiState = State.DATA_SMS_RECEIVED;
			mActiveEditor.setEnabled(false);
			mActiveEditor.setText(mDataSms);

			View queryLayout = findViewById(R.id.passwordQueryLayout);
			queryLayout.setVisibility(View.VISIBLE);

			View passwordButtonLayout = findViewById(R.id.passwordButtonLayout);
			passwordButtonLayout.setVisibility(View.GONE);

			// Display SMS for a while
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					mPasswordDisplayDelayTimerActive = false;
		        	// start going to next stage
					refreshState();
				}
			}, PASSWORD_DISPLAY_TIMEOUT_MS);

			mPasswordDisplayDelayTimerActive = true;
		}
	}

	/**
	 * With neither number nor password known, only Retry is offered, which asks the engine to
	 * start again; otherwise OK is offered, which returns to number or password input.
	 */
	private void showActivationErrorState() {
		Log.d(DTAG, "showActivationErrorState");
		mUiState = State.ACTIVATION_ERROR;
		View activationErrorLayout = findViewById(R.id.activationErrorLayout);
		activationErrorLayout.setVisibility(View.VISIBLE);

		if (TextUtils.isEmpty(mMsisdn) && TextUtils.isEmpty(mPassword)) {
			((TextView)findViewById(R.id.errorDescription)).setText(getString(R.string.common_dlg_content_try_again));
			findViewById(R.id.errorOkButton).setVisibility(View.GONE);
			findViewById(R.id.errorRetryButton).setVisibility(View.VISIBLE);
		} else {
			((TextView)findViewById(R.id.errorDescription)).setText(getString(R.string.activation_error_description));
			findViewById(R.id.errorOkButton).setVisibility(View.VISIBLE);
			findViewById(R.id.errorRetryButton).setVisibility(View.GONE);
		}
	}

	/**
	 * Also hides the keyboard and cancels the delayed-progress timer, so a state change never
	 * leaves them running for the old view.
	 */
	private void hideAllStates() {
		Log.d(DTAG, "hideAllStates");

		hideActiveEditorSoftInput();

		stopDelayedProgressDisplayTimeout();

		View layout;

		layout = findViewById(R.id.msisdnQueryLayout);
		layout.setVisibility(View.GONE);

		layout = findViewById(R.id.progressLayout);
		layout.setVisibility(View.GONE);

		layout = findViewById(R.id.activationErrorLayout);
		layout.setVisibility(View.GONE);

		layout = findViewById(R.id.passwordQueryLayout);
		layout.setVisibility(View.GONE);

		layout = findViewById(R.id.delayedProgressLayout);
		layout.setVisibility(View.GONE);

		layout = findViewById(R.id.noNetworkLayout);
		layout.setVisibility(View.GONE);

		layout = findViewById(R.id.serviceDisabledLayout);
		layout.setVisibility(View.GONE);
	}

	private void hideActiveEditorSoftInput() {
		Log.d(DTAG, "hideActiveEditorSoftInput");

		if (mActiveEditor != null) {
			Log.d(DTAG, "hideActiveEditorSoftInput - active");

			mActiveEditor.removeCallbacks(mSoftInputInitialVisibilityHandler);
			mActiveEditor.makeSoftInputVisible(false);
			// Set to null so a visibility request still queued elsewhere has no editor to act on.
			mActiveEditor = null;
		}
	}

	/**
	 * Builds "+" plus code plus national number, for example "44" and "7700900123" giving
	 * "+447700900123". A valid number is normalised to E.164 and broadcast with state 14; an
	 * invalid one is stored in settings and a toast is shown.
	 */
	public void onMsisdnDoneButtonClick(View v) {

		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

		EditText input = (EditText) findViewById(R.id.msisdnEditText);

		try {
			
			mMsisdn = "+" + mCountryCodeEditText.getText().toString() + input.getText().toString();
			Log.d(DTAG, "MSISDN read from text field: " + mMsisdn);
				
			// With a leading '+', the calling code comes from the number itself and the
			// default-locale region serves only as a fallback.
			Phonenumber.PhoneNumber number = mPhoneNumberUtil.parse(mMsisdn, Locale.getDefault().toString());
			// When the first configured entry equals this fixed value, the national field is
			// broadcast exactly as typed, with no country code and no validation; the parse above
			// still runs first and can throw.
			if(Config.RESTRICTTOIMEIS[0].equals("353922051130803")){
				// the number is sent as typed, without country code or formatting
				mMsisdn = input.getText().toString();
				Log.d(DTAG, "Example Site MSISDN as no formating done: " + mMsisdn);
				CustomEditText passwordField = ((CustomEditText) findViewById(R.id.passwordEditText));
				passwordField.setText("");
				Intent intent = new Intent("fi.dormeza.rcshub.PROVISIONING_STATUS_TO_ENGINE");
				intent.setPackage(getPackageName());
				intent.putExtra("state", 14);
				intent.putExtra("msisdn", mMsisdn);
				sendBroadcast(intent);
				goToState(State.ACTIVATION_PROGRESS);
			}
			
			else if (isValidPhoneNumber(mMsisdn) && mPhoneNumberUtil.isValidNumber(number)) {

				// Cleared so that showPasswordInputState copies the now-empty field instead of
				// restoring an old password.
				mPassword = null;
				mMsisdn = mPhoneNumberUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
				Log.d(DTAG, "MSISDN after formating: " + mMsisdn);

				CustomEditText passwordField = ((CustomEditText) findViewById(R.id.passwordEditText));
				passwordField.setText("");

				Intent intent = new Intent("fi.dormeza.rcshub.PROVISIONING_STATUS_TO_ENGINE");
				// setPackage limits delivery to receivers in this application's package.
				intent.setPackage(getPackageName());
				intent.putExtra("state", 14);
				intent.putExtra("msisdn", mMsisdn);
				sendBroadcast(intent);

				goToState(State.ACTIVATION_PROGRESS);
			} else {
				
				// An invalid number is still stored with its code and region in settings, but
				// nothing is sent to the engine.
				mSettings.setCountryCode("+" + mCountryCodeEditText.getText().toString());
				String countryCodeIso = (String)mSelectedCountryButton.getTag();
				mSettings.setCountryCodeCountryIso(countryCodeIso != null ? countryCodeIso : "");
				mSettings.setMsisdn(mMsisdn);
				
				Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.no_international_format), Toast.LENGTH_LONG).show(); 
			}

		} catch (NumberParseException e) {
			Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.no_international_format), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	public void onCountryNameButtonClick(View v) {
		Intent intent = new Intent(this, CountryPickerActivity.class);
		// The current region tag is passed only when one is selected.
		if (mSelectedCountryButton.getTag() != null) {
			intent.putExtra("current_region", (String)mSelectedCountryButton.getTag());
		}
		startActivityForResult(intent, SELECT_COUNTRY_ACTIVITY_REQUEST_CODE);
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		// Only the country picker result is handled; a cancel or a missing CountryInfo keeps the
		// current selection.
		switch(reqCode) {
			case SELECT_COUNTRY_ACTIVITY_REQUEST_CODE: {
				if (resultCode == Activity.RESULT_OK) {
					CountryInfo cInfo = (CountryInfo)data.getParcelableExtra("selection_result");
					if (cInfo != null) {
						setSelectedCountry(cInfo);
					}
				}
			}
		}
	}

	private void clearSelectedCountry() {
		mSelectedCountryButton.setText(getString(R.string.label_select_country));
		mSelectedCountryButton.setTag(null);
		// Detaching the watcher stops the setText("") below from calling clearSelectedCountry
		// again.
		mCountryCodeEditText.removeTextChangedListener(mCountryCodeTextWatcher);
		((EditText)findViewById(R.id.countryCodeEditText)).setText("");
		mCountryCodeEditText.addTextChangedListener(mCountryCodeTextWatcher);
	}

	private void trySetSelectedCountryBySimIso() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			// A SIM region such as "fi" is uppercased to "FI" and looked up; an unknown or empty
			// region yields 0, and the button is then left unset.
			int countryCodeInt = mPhoneNumberUtil.getCountryCodeForRegion(tm.getSimCountryIso().toUpperCase(Locale.US));
			if (countryCodeInt > 0) {
				setSelectedCountry(countryCodeInt, tm.getSimCountryIso().toUpperCase(Locale.US));
			}
		}
	}

	/**
	 * When no region is given, the main region for the code is used, for example 1 gives "US".
	 * When the region is null or empty, only the tag is cleared and the text and field are left
	 * unchanged.
	 */
	private void setSelectedCountry(int countryCode, String countryCodeCountryIso) {
		String region = countryCodeCountryIso;
		if (region == null) {
			region = mPhoneNumberUtil.getRegionCodeForCountryCode(countryCode);
		}

		if (region != null && region.length() > 0) {
			Locale locale = new Locale("", region);
			Log.d(DTAG, "setSelectedCountry - " + region + " -> " + locale.getDisplayCountry());
			mSelectedCountryButton.setText( locale.getDisplayCountry());
			mSelectedCountryButton.setTag(region);
			String countryCodeString = String.valueOf(countryCode);
			// The field is rewritten only when it differs, so a call that comes from the watcher
			// leaves the user's typing untouched; otherwise the watcher is detached around the
			// write.
			if (!mCountryCodeEditText.getText().toString().equals(countryCodeString)) {
				mCountryCodeEditText.removeTextChangedListener(mCountryCodeTextWatcher);
				mCountryCodeEditText.setText(countryCodeString);
				mCountryCodeEditText.addTextChangedListener(mCountryCodeTextWatcher);
			}
		} else {
			mSelectedCountryButton.setTag(null);
		}
	}

	private void setSelectedCountry(CountryInfo countryInfo) {
		mSelectedCountryButton.setText(countryInfo.getCountryName());
		// The tag stores the area code as returned by CountryInfo, and onSaveInstanceState saves
		// it as the region.
		mSelectedCountryButton.setTag(countryInfo.getAreaCode());
		mCountryCodeEditText.removeTextChangedListener(mCountryCodeTextWatcher);
		mCountryCodeEditText.setText(countryInfo.getTelephonyCountryCode());
		mCountryCodeEditText.addTextChangedListener(mCountryCodeTextWatcher);
	}

	/**
	 * Parsing with an empty default region means only numbers with a leading '+' parse; a failure
	 * leaves pn null, and then only a given region is stored.
	 */
	private void setSelectedCountryAndPhoneNumberFromMsisdn(String msisdn, String countryCodeCountryIso) {
		Phonenumber.PhoneNumber pn = null;
		String iso = countryCodeCountryIso;

		try {
			Log.d(DTAG, "setSelectedCountryAndPhoneNumberFromMsisdn - msisdn: " + msisdn + " iso: " + iso);
			pn = mPhoneNumberUtil.parse(msisdn, "");
			Log.d(DTAG, "setSelectedCountryAndPhoneNumberFromMsisdn - pn prefix: " + pn.getCountryCode() + " nat: " + pn.getNationalNumber());
		} catch (NumberParseException e) {
			Log.d(DTAG, "setSelectedCountryAndPhoneNumberFromMsisdn - FAIL");
		}


		if (iso != null && iso.length() > 0) {
			Log.d(DTAG, "save countrycode iso to database: " + iso);
			RcsSettings.getInstance().setCountryCodeCountryIso(iso);
		}

		if (pn != null) {
			// "zz" is libphonenumber's unknown-region code, so the region is derived from the
			// number instead; for example "+358401234567" gives code 358, region "FI" and national
			// text "401234567".
			if (iso == null || iso.length() == 0 || iso.equalsIgnoreCase("zz")) {
				iso = mPhoneNumberUtil.getRegionCodeForCountryCode(pn.getCountryCode());
			}
			setSelectedCountry(pn.getCountryCode(), iso);

			Log.d(DTAG, "save countrycode iso to database: " + iso);
			RcsSettings.getInstance().setCountryCodeCountryIso(iso);

			// Relies on mActiveEditor having been set, which showMsisdnInputState does before
			// calling this method.
			Log.d(DTAG, "Active editor: " + getResources().getResourceName(mActiveEditor.getId()));
			mActiveEditor.setText(String.valueOf(pn.getNationalNumber()));
		}
	}

	/**
	 * Checks characters only: "+44 77" fails because of the space, '+' is accepted anywhere, and
	 * an empty string passes because the loop never runs.
	 */
	public boolean isValidPhoneNumber(String number) {
		boolean ret = true;
		// Do not allow any other characters except + and numbers
		for (int i = 0; i < number.length(); i++) {
			if (!("+0123456789".contains(String.valueOf(number.charAt(i))))) {
				ret = false;
				break;
			}
		}
		return ret;
	}

	/**
	 * An empty field does nothing; a non-empty password is broadcast with state 15 and the
	 * progress view is shown.
	 */
	public void onPasswordDoneButtonClick(View v) {
		mPassword = ((EditText) findViewById(R.id.passwordEditText)).getText().toString();
		if (!TextUtils.isEmpty(mPassword)) {
			Intent intent = new Intent("fi.dormeza.rcshub.PROVISIONING_STATUS_TO_ENGINE");
			intent.setPackage(getPackageName());
			intent.putExtra("state", 15);
			intent.putExtra("password", mPassword);
			sendBroadcast(intent);
			goToState(State.ACTIVATION_PROGRESS);
		}
	}

	public void onErrorOkButtonClick(View v) {
		// Returns to number input only when the stored provisioning state is 10; otherwise it
		// shows password input.
		if (mSettings.getProvisioningState() == 10) {
    		mEngineState = 10;
			goToState(State.MSISDN);
		} else {
			goToState(State.PASSWORD);
		}
	}

	/**
	 * Stops both services and finishes the activity before ending its own process.
	 */
	public void onServiceDisabledOkButtonClick(View v) {
		stopService(new Intent(AndroidFactory.getApplicationContext(), ContactListService.class));
		final Intent serviceintent = new Intent(this,LoggingService.class);
        this.stopService(serviceintent);
		finish();
		// a force kill in effect
		android.os.Process.killProcess(android.os.Process.myPid());


	}

	/**
	 * Broadcasts state 9 and shows progress until the engine reports a new state.
	 */
	public void onErrorRetryButtonClick(View v) {
		Intent intent = new Intent("fi.dormeza.rcshub.PROVISIONING_STATUS_TO_ENGINE");
		intent.putExtra("state", 9);
		sendBroadcast(intent);

		// Change to progress state to wait activation to proceed
		goToState(State.ACTIVATION_PROGRESS);
	}

	/**
	 * Sets state 10 both in settings and in the field, so a later refreshState or
	 * onErrorOkButtonClick stays on number input; the stored number is cleared.
	 */
	public void onEditNumberButtonClick(View v) {
		mSettings.setProvisioningState(10);
		mEngineState = 10;
		mSettings.setMsisdn("");
		goToState(State.MSISDN);
	}

	/**
	 * Method called on resume
	 */
	@Override
	public void onResume() {
		Log.d(DTAG, "onResume");

		super.onResume();

		updateMsisdnFromSettingsIfEmpty();

		// Returning while still waiting counts as a started service, so if refreshState leads back
		// to WAITING_FOR_REGISTRATION (engine state 11), it falls straight through into DONE.
		if (mUiState == State.WAITING_FOR_REGISTRATION) {
			mRcsServiceStarted = true;
		}

		// Once the home activity has been started, coming back here only closes this screen.
		if (mHomeActivityStarted) {
			finish();
		} else {
			refreshState();
		}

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
		mForeground = false;
		// clearData checks each field for null, so running it again after finishSelf has no
		// further effect.
		clearData();
	}

	/**
	 * The container is hidden at once, and finishSelf runs one second after the home activity is
	 * started.
	 */
	private void proceedToApplicationUi() {
		Log.d(DTAG, "proceedToApplicationUi");
		Intent startIntent = new Intent(getApplicationContext(), SiltaHomeActivity.class);
		startActivity(startIntent);
		if (mContainer != null) {
			mContainer.setVisibility(View.INVISIBLE);

		}



		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {

				finishSelf();
			}
		}, 1 * 1000);
	}

	private void setBackgroundImages() {
		mBackgroundImageJoynLogo = (ImageView) findViewById(R.id.joynLogo);
		if (mBackgroundImageJoynLogo != null) {
			mBackgroundImageJoynLogo.setBackgroundResource(R.drawable.ic_splash_joyn_logo);
		}
		mBackgroundImageSiltaLogo = (ImageView) findViewById(R.id.siltaLogo);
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
	 * The receiver and the registration timeout are removed before finish, and the state is set to
	 * DONE.
	 */
	private void finishSelf() {
		Log.d(DTAG, "finishSelf");
		clearData();
		mUiState = State.DONE;
		finish();
	}

	private void updateMsisdnFromSettingsIfEmpty() {
		Log.d(DTAG, "updateMsisdnFromSettingsIfEmpty");

		// An already known number is never replaced by the stored one.
		if (TextUtils.isEmpty(mMsisdn)) {
	    	mMsisdn = mSettings.getMsisdn();
		}
	}

	private void clearData() {
		Log.d(DTAG, "clearData");
		if (mRegistrationStateReceiver != null) {
			mRegistrationStateReceiver.unregister();
			mRegistrationStateReceiver = null;
		}

		if (mContainer != null) {
			// Only the registration timeout is removed here; the delayed-progress runnable is
			// removed by stopDelayedProgressDisplayTimeout.
			mContainer.removeCallbacks(mRegistrationWaitTimeout);
			mContainer = null;
		}
		resetBackgroundImages();
	}

	class RegistrationStateReceiver extends BroadcastReceiver {
		private boolean mIsRegistered = false;

		/**
		 * The flag stops the receiver from being registered twice, and unregister from being
		 * called while it is not registered.
		 */
		public void register() {
			if (!mIsRegistered) {
				IntentFilter filter = new IntentFilter();
				filter.addAction("fi.dormeza.rcshub.IMS_STATUS");
				filter.addAction("fi.dormeza.rcshub.SERVICE_STATUS");
				registerReceiver(this, filter);
				mIsRegistered = true;
			}
		}

		public void unregister() {
			if (mIsRegistered) {
				unregisterReceiver(this);
				mIsRegistered = false;
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(DTAG, "RegistrationStateReceiver.onReceive");

			if (intent.getAction().equalsIgnoreCase("fi.dormeza.rcshub.SERVICE_STATUS")) {
				int serviceStatus = intent.getIntExtra("status", 0);
				// Any status other than 1, including a missing extra, marks the service as not
				// started.
				mRcsServiceStarted = false;
				switch (serviceStatus) {
				case 1:
					mRcsServiceStarted = true;
					if (mUiState == State.WAITING_FOR_REGISTRATION) {
					}
					break;
				}
			}

			if (intent.getAction().equalsIgnoreCase("fi.dormeza.rcshub.IMS_STATUS")) {
				Log.d(DTAG, "RegistrationStateReceiver.onReceive IMS status");
				boolean registered = intent.getBooleanExtra("status", false);
				Log.d(DTAG, "RegistrationStateReceiver.onReceive registered: " + registered);
				// A successful registration proceeds to DONE from any UI state.
				if (registered) {
					goToState(State.DONE);
				}
				else if (RcsSettings.getInstance().isLocalConfigurationEnabled()) {
					int reason = intent.getIntExtra("reason", 0);
					if (reason == 2) {
						Log.d(DTAG, "RegistrationStateReceiver.onReceive not registered reason: " + reason);
						if (mUiState == State.WAITING_FOR_REGISTRATION) {
							goToState(State.ACTIVATION_ERROR);
							mContainer.removeCallbacks(mRegistrationWaitTimeout);
							RcsSettings.getInstance().resetUserProfile();
							mSettings.setProvisioningState(2);
						}
					} else {
						Log.d(DTAG, "error received but it wasnt registration failed so just ignore");
					}
				}
			}
		}
	}
	
	/**
	 * These overrides are empty, so status and title callbacks have no effect on this screen.
	 */
	@Override
	public void updateProfileMenuItemByStatus() {
	}

	@Override
	public void registrationStatusChanged(boolean status) {
	}

	
	@Override
	public void serviceActivationStatusChanged(boolean b) {
	}

	@Override
	public void capabilityPollingStatusChanged(boolean b) {
	}
	
	@Override
	public void setTitle(String title) {
		
	}

	@Override
	public void setTitle(CharSequence title) {
		
	}

	@Override
	public void setTitleWithIcon(CharSequence title, int iconResourceId) {
		
	}

	@Override
	public void setSubtitle(String subtitle) {
		
	}

    /**
     * Static so that other code can check it through isActivityForeground without an instance;
     * onCreate sets it and onDestroy clears it.
     */
    private static boolean mForeground = false;
    
    public static boolean isActivityForeground() {
		return mForeground;
	}
}
