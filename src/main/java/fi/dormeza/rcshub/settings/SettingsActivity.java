/*
 * Shows the RCS account, network and capability settings and saves them to the RcsSettings
 * singleton (settingsDb). onCreate copies the stored values into the widgets, and fillFields can
 * overwrite those widgets with a fixed preset for the backend chosen in a spinner. The Done action
 * runs saveSettings and then updateSettings, which writes the widgets back and then starts the
 * core service, or stops it so that it can be started again. A broadcast receiver turns the
 * service's status broadcasts into messages for mHandler. The isStarting flag tells a stop that
 * should be followed by a start apart from a stop that ends a start, and a confirmed start opens
 * the main screen and finishes this activity. A separate button stores only the capability flags
 * and does not restart anything.
 */
package fi.dormeza.rcshub.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.SiltaFragmentActivity;
import fi.dormeza.rcshub.contactsobserver.NotificationService;
import fi.dormeza.rcshub.provider.eab.ContactsManager;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.provider.settings.RcsSettingsData;
import fi.dormeza.rcshub.service.LauncherUtils;
import fi.dormeza.rcshub.service.RcsCoreService;
import fi.dormeza.rcshub.service.api.client.ClientApiListener;
import fi.dormeza.rcshub.service.api.client.ClientApiUtils;
import fi.dormeza.rcshub.service.api.client.presence.PresenceApi;
import fi.dormeza.rcshub.utils.PhoneUtils;
import fi.dormeza.rcshub.utils.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends SiltaFragmentActivity {

	/**
	 * Status text area; onUpdateContactsButtonClick appends lines to it.
	 */
	TextView messageText;
	Button updateButton;
	/**
	 * Main-thread handler created in onCreate; it receives SET_STARTED and SET_STOPPED from the
	 * receiver, and the start and stop tasks post their work to it.
	 */
	private Handler mHandler = null;
	/**
	 * Done menu item, captured in onPrepareOptionsMenu; it stays null until the menu has been
	 * prepared, and setMenuItemDoneEnabled does nothing while it is null.
	 */
	MenuItem mSaveButton = null;
	/**
	 * Receiver for service status broadcasts; updateSettings creates and registers it at most
	 * once, and onDestroy unregisters it.
	 */
	BroadcastReceiver receiver;
	/**
	 * Guards against registering twice and against unregistering a receiver that was never
	 * registered, which Android rejects with an exception.
	 */
	boolean receiverRegistered = false;
	/**
	 * True while a service start is pending. When a stop is reported, mHandler uses this flag to
	 * choose between cancelling and starting the service again.
	 */
	boolean isStarting = false;
	/**
	 * Dialog shown while the service restarts; hideProgressDialog dismisses it and clears this
	 * reference.
	 */
	private Dialog RestartProgressDialog = null;
	/**
	 * Set once the detailed sections have been shown, so that onResume can show them again.
	 */
	boolean showDetailed = false;
	/**
	 * Settings store, fetched in onCreate after RcsSettings.createInstance; every read and write
	 * in this activity goes through it.
	 */
	RcsSettings settingsDb = null;
	/**
	 * Application context, used by StopServiceTask to build the stop intent for the core service.
	 */
	private Context mContext = null;

	private final static String DTAG = "SettingsActivity";

	/**
	 * Handler message codes
	 */
	public static final int SET_STARTED = 1;
	/**
	 * Posted when the service broadcast carries status 1 (SET_STARTED) or status 3 (SET_STOPPED);
	 * see ServiceConnectedBroadcastReceiver.
	 */
	public static final int SET_STOPPED = 2;

	// Debug level
	public static int DEBUG_LEVEL = 0;
	public static int INFO_LEVEL = 1;
	public static int WARN_LEVEL = 2;
	public static int ERROR_LEVEL = 3;
	public static int FATAL_LEVEL = 4;


	/**
	 * The detailed sections are shown again whenever the flag is set. This keeps them open after
	 * the activity returns to the foreground.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (showDetailed) {
			showDetailedView();
		}

	}

	/**
	 * Overwrites the form with a preset chosen from the selected backend name and account, then
	 * sets the identity radio buttons and tel URI box for that backend. Nothing is saved until
	 * updateSettings runs. Fields that a branch does not touch keep their current text.
	 */
	public void fillFields() {
		// collect data
		Spinner backendSpinner = (Spinner) findViewById(R.id.backendSpinner);
		Spinner accountSpinner = (Spinner) findViewById(R.id.usernameSpinner);
		// The account chosen in the hidden account spinner; most presets use it as the IMS user
		// name.
		String userName = (String) accountSpinner.getItemAtPosition(accountSpinner.getSelectedItemPosition());
		EditText usernameEdit = (EditText) findViewById(R.id.setup_identity);
		EditText passwordEdit = (EditText) findViewById(R.id.setup_password);
		EditText domainEdit = (EditText) findViewById(R.id.setup_realm);
		EditText portEdit = (EditText) findViewById(R.id.setup_port);
		EditText text = (EditText) findViewById(R.id.setup_maximum_chat_message_id);
		EditText imsproxyEdit = (EditText) findViewById(R.id.setup_proxy_server_addr);
		EditText countryCodeEdit = (EditText) findViewById(R.id.coutrycode_edittext);
		EditText chatServer = (EditText) findViewById(R.id.edit_chat_server);
		EditText eucServer = (EditText) findViewById(R.id.edit_euc_server);
		// Backend name from the spinner, matched below against exact entry strings. A name that no
		// branch matches leaves the account fields unchanged.
		String backend = (String) backendSpinner.getItemAtPosition(backendSpinner.getSelectedItemPosition());

		EditText privateUserNameEdit = (EditText) findViewById(R.id.setup_private_username);
		EditText xdmServerEditText = (EditText) findViewById(R.id.XDM_server_EditText);
		EditText xdmUserNameEditText = (EditText) findViewById(R.id.XDM_user_EditText);
		EditText xdmPassEditText = (EditText) findViewById(R.id.XDM_pass_EditText);

		// The private user name and country code are cleared before any preset is applied.
		// updateSettings then derives them: the private id from user@domain and the country code
		// from the SIM.
		privateUserNameEdit.setText("");
		countryCodeEdit.setText("");

		if ("OPENRCS".equals("EMS")) {
			usernameEdit.setText("");
			passwordEdit.setText("PASSWORD_PLACEHOLDER");
			domainEdit.setText("vendor.example");
			portEdit.setText("9060");
			imsproxyEdit.setText("203.0.113.1");
			chatServer.setText("sip:Conference-Factory@vendor.example");
			eucServer.setText("sip:euc@192.168.39.15");
		} else if ("OPENRCS".equals("SharpUK")) {
			imsproxyEdit.setVisibility(View.GONE);
			portEdit.setVisibility(View.GONE);
		} else if ("OPENRCS".equals("ZTE")) {
			usernameEdit.setText("");
			passwordEdit.setText("");

			domainEdit.setText("ims.mnc000.mcc454.3gppnetwork.org");
			portEdit.setText("5060");
			imsproxyEdit.setText("10.11.211.98");
			chatServer.setText("sip:chatroom@rcsim.mnc000.mcc454.3gppnetwork.org");
			eucServer.setText("");

			RcsSettings.getInstance().writeParameter("CapabilityGeoLocationPush", RcsSettingsData.FALSE);

			Spinner mobile_protocoll_spinner = (Spinner) findViewById(R.id.transportation_protocoll_for_mobile);
			Spinner wifi_protocoll_spinner = (Spinner) findViewById(R.id.transportation_protocoll_for_wifi);
			mobile_protocoll_spinner.setSelection(0);
			wifi_protocoll_spinner.setSelection(0);

		} else if ("OPENRCS".equalsIgnoreCase("du")) {
			passwordEdit.setText("PASSWORD_PLACEHOLDER");
			domainEdit.setText("ims.operator-a.example");
			portEdit.setText("5060");
			imsproxyEdit.setText("10.105.200.168");
			chatServer.setText("sip:adhoc@ims.operator-a.example");
			xdmServerEditText.setText("http://10.105.214.118:80/xdms/");
			xdmUserNameEditText.setText("sip:@ims.operator-a.example");
			xdmPassEditText.setText("PASSWORD_PLACEHOLDER");

			EditText messageStoreUrl = (EditText) findViewById(R.id.setup_message_store_url_id);
			EditText messageStoreUserName = (EditText) findViewById(R.id.setup_message_store_user_name_id);
			EditText messageStoreUserPwd = (EditText) findViewById(R.id.setup_message_store_password_id);
			messageStoreUrl.setText("10.105.214.196:993");
			messageStoreUserName.setText("");
			messageStoreUserPwd.setText("PASSWORD_PLACEHOLDER");

			ContactsManager cm = ContactsManager.getInstance();
			cm.createMyContact();
		}else if ("OPENRCS".equals("jio")) {
			usernameEdit.setText("");
			passwordEdit.setText("");

			domainEdit.setText("ims.mnc868.mcc405.3gppnetwork.org");
			portEdit.setText("5060");
			imsproxyEdit.setText("172.18.20.38");

			chatServer.setText("sip:conf@ims.mnc868.mcc405.3gppnetwork.org");
			eucServer.setText("");

			RcsSettings.getInstance().writeParameter("CapabilityGeoLocationPush",
					RcsSettingsData.FALSE);

			Spinner mobile_protocoll_spinner = (Spinner) findViewById(R.id.transportation_protocoll_for_mobile);
			Spinner wifi_protocoll_spinner = (Spinner) findViewById(R.id.transportation_protocoll_for_wifi);
			mobile_protocoll_spinner.setSelection(1);
			wifi_protocoll_spinner.setSelection(1);

			xdmServerEditText.setText("http://10.64.255.57:8080/xcap-root");
			xdmUserNameEditText.setText("");
			xdmPassEditText.setText("");
		} else if ("OPENRCS".equals("CELCOM")) {
			usernameEdit.setText("");
			passwordEdit.setText("PASSWORD_PLACEHOLDER");
			domainEdit.setText("iot-b.operator-b.example");
			portEdit.setText("5060");
			imsproxyEdit.setText("203.0.113.2");
			chatServer.setText("sip:conf@iot-b.operator-b.example");
			eucServer.setText("");
			countryCodeEdit.setText("+60");

			CheckBox enable_presence = (CheckBox) findViewById(R.id.enable_presence_features);
			enable_presence.setChecked(false);

			CheckBox presence_discovery = (CheckBox) findViewById(R.id.enable_presence_discovery);
			presence_discovery.setChecked(false);

			CheckBox discovery_common_stack = (CheckBox) findViewById(R.id.enable_discovery_common_stack);
			discovery_common_stack.setChecked(false);

			Spinner mobile_protocol_spinner = (Spinner) findViewById(R.id.transportation_protocoll_for_mobile);
			mobile_protocol_spinner.setSelection(1);
		}

		// manual config
		else if (backend.equals("Infinite multidevice")) {
			// Backend presets. Each branch matches one spinner entry exactly and fills the user,
			// password, domain, port, proxy, chat server and end-user confirmation fields. Some
			// branches also fill the presence, XDM, message store and HTTP file transfer fields.
			usernameEdit.setText(userName);
			// The password is filled with the account name itself.
			passwordEdit.setText(userName);
			domainEdit.setText("iot.operator-c.example");
			portEdit.setText("5060");
			imsproxyEdit.setText("203.0.113.3");
			chatServer.setText("sip:conf@iot.operator-c.example");
			eucServer.setText("");
			CheckBox enable_presence = (CheckBox) findViewById(R.id.enable_presence_features);
			enable_presence.setChecked(false);

			CheckBox presence_discovery = (CheckBox) findViewById(R.id.enable_presence_discovery);
			presence_discovery.setChecked(false);

			CheckBox discovery_common_stack = (CheckBox) findViewById(R.id.enable_discovery_common_stack);
			discovery_common_stack.setChecked(false);
			xdmServerEditText.setText("");
			xdmUserNameEditText.setText("");
			xdmPassEditText.setText("");
		} else if (backend.equals("Infinite presence")) {
			usernameEdit.setText(userName);
			passwordEdit.setText(userName);
			domainEdit.setText("203.0.113.4");
			portEdit.setText("5060");
			imsproxyEdit.setText("203.0.113.4");
			chatServer.setText("");
			eucServer.setText("");
			CheckBox enable_presence = (CheckBox) findViewById(R.id.enable_presence_features);
			enable_presence.setChecked(true);

			CheckBox presence_discovery = (CheckBox) findViewById(R.id.enable_presence_discovery);
			presence_discovery.setChecked(true);

			CheckBox discovery_common_stack = (CheckBox) findViewById(R.id.enable_discovery_common_stack);
			discovery_common_stack.setChecked(true);
			xdmServerEditText.setText("http://203.0.113.4:5060/xcap-root");
			xdmUserNameEditText.setText("");
			xdmPassEditText.setText("");
			ContactsManager cm = ContactsManager.getInstance();
			cm.createMyContact();
		} else if (backend.equals("NSN HHZ")) {
			usernameEdit.setText(userName);
			passwordEdit.setText("PASSWORD_PLACEHOLDER");
			domainEdit.setText("fmc.operator-d.example");
			portEdit.setText("5060");
			// The proxy address depends on the account. The four listed numbers, or any name that
			// contains the last prefix, get the first address, and every other account gets the
			// second.
			if (userName.equals("+15550100062") || userName.equals("+15550100063")
					|| userName.equals("+15550100064")
					|| userName.equals("+15550100065")
					|| userName.contains("+15550100000")
					) {
				imsproxyEdit.setText("10.45.106.68");

			} else {
				imsproxyEdit.setText("203.0.113.5");
			}

			chatServer.setText("Conference-Factory");
			eucServer.setText("sip:rcse-euconf@fmc.operator-d.example");
		} else if (backend.equals("Telefonica") && userName.contains("5550199")) {
			// This preset applies only when the account name contains the given digits. Other
			// accounts of the same backend match no branch and keep their fields.
			usernameEdit.setText(userName);
			// The password is the account name without its first two characters. For example,
			// "+4412345" becomes "4412345" minus "+4", which is "412345".
			String pwd = userName.substring(2, userName.length());
			passwordEdit.setText(pwd);
			domainEdit.setText("operator-e.example");
			portEdit.setText("5070");
			imsproxyEdit.setText("203.0.113.6");
			chatServer.setText("sip:rcseconferenceuri@d1im1.operator-e.example");
			eucServer.setText("");
		} else if (backend.equals("Metaswitch demo.rcse.metaswitch.com")) {
			usernameEdit.setText(userName);
			passwordEdit.setText("PASSWORD_PLACEHOLDER");
			domainEdit.setText("rcse.demo.operator-f.example");
			portEdit.setText("5060");
			imsproxyEdit.setText("203.0.113.7");
			chatServer.setText("sip:conference-factory@operator-g.example");
			eucServer.setText("sip:euconf@operator-g.example");
		} else if (backend.equals("Newpace beta")) {
			usernameEdit.setText(userName);
			passwordEdit.setText("PASSWORD_PLACEHOLDER");
			domainEdit.setText("partner.example");
			portEdit.setText("6000");
			imsproxyEdit.setText("beta.cloud.example");
			chatServer.setText("sip:Conference-Factory@vendor.example");
			eucServer.setText("sip:euc@192.168.39.15");

			EditText messageStoreUrl = (EditText) findViewById(R.id.setup_message_store_url_id);
			EditText messageStoreUserName = (EditText) findViewById(R.id.setup_message_store_user_name_id);
			EditText messageStoreUserPwd = (EditText) findViewById(R.id.setup_message_store_password_id);
			EditText messageStoreSyncTimer = (EditText) findViewById(R.id.setup_message_store_sync_timer_id);
			messageStoreUrl.setText("beta.cloud.example:6068");
			// The message store login is the account name with a fixed domain appended; the sync
			// timer is set to "0".
			messageStoreUserName.setText(userName + "@partner.example");
			messageStoreUserPwd.setText("PASSWORD_PLACEHOLDER");
			messageStoreSyncTimer.setText("0");

			EditText httpFtServerText = (EditText) findViewById(R.id.http_ft_server_text);
			EditText httpFtLoginText = (EditText) findViewById(R.id.http_ft_login_text);
			EditText httpFtPasswordText = (EditText) findViewById(R.id.http_ft_password_text);
			httpFtServerText.setText("http://beta.cloud.example/content/");
			httpFtLoginText.setText(userName + "@partner.example");
			httpFtPasswordText.setText("PASSWORD_PLACEHOLDER");

		} else if (backend.equals("Newpace dev")) {
			usernameEdit.setText(userName);
			passwordEdit.setText("PASSWORD_PLACEHOLDER");
			domainEdit.setText("newnet.example");
			portEdit.setText("6000");
			imsproxyEdit.setText("rcsdev5.partner.example");
			chatServer.setText("sip:Conference-Factory@newnet.example");
			eucServer.setText("sip:euc@newnet.example");
			EditText httpFtServerText = (EditText) findViewById(R.id.http_ft_server_text);
			EditText httpFtLoginText = (EditText) findViewById(R.id.http_ft_login_text);
			EditText httpFtPasswordText = (EditText) findViewById(R.id.http_ft_password_text);
			httpFtServerText.setText("http://rcsdev5.partner.example/content/");
			httpFtLoginText.setText(userName + "@vendor.example");
			httpFtPasswordText.setText("PASSWORD_PLACEHOLDER");

			xdmServerEditText.setText("http://rcsdev5.partner.example:80/services/");
			xdmUserNameEditText.setText("sip:" + userName + "@vendor.example");
			xdmPassEditText.setText("PASSWORD_PLACEHOLDER");
			ContactsManager cm = ContactsManager.getInstance();
			cm.createMyContact();

		} else if (backend.equals("ICS")) {
			usernameEdit.setText(userName);
			passwordEdit.setText("PASSWORD_PLACEHOLDER");
			domainEdit.setText("iotvm11.operator-h.example");
			portEdit.setText("5070");

			imsproxyEdit.setText("iotvm11.operator-h.example");
			chatServer.setText("sip:conf@iotvm11.operator-h.example");

			xdmServerEditText.setText("http://203.0.113.8:5061/xcap-root/");
			xdmUserNameEditText.setText("sip:" + userName + "@vendor.example");
			xdmPassEditText.setText("PASSWORD_PLACEHOLDER");
			ContactsManager cm = ContactsManager.getInstance();
			cm.createMyContact();

		} else if (backend.equals("Jakarta")) {
			usernameEdit.setText(userName);
			passwordEdit.setText("PASSWORD_PLACEHOLDER");
			domainEdit.setText("rdcm.ims.operator-i.example");
			portEdit.setText("5060");
			imsproxyEdit.setText("203.0.113.9");
			chatServer.setText("sip:Conference-Factory@vendor.example");
		} else if (backend.equals("Ericsson LAB")) {
			usernameEdit.setText(userName);
			passwordEdit.setText("PASSWORD_PLACEHOLDER");
			domainEdit.setText("ims.mnc680.mcc240.3gppnetwork.org");
			portEdit.setText("5062");
			imsproxyEdit.setText("10.80.152.156");
			chatServer.setText("sip:list-service@imsm.iot2.operator-j.example");

			CheckBox httpFtCapability = (CheckBox) findViewById(R.id.http_ft_capability);
			httpFtCapability.setChecked(true);

			EditText httpFtServerText = (EditText) findViewById(R.id.http_ft_server_text);
			EditText httpFtLoginText = (EditText) findViewById(R.id.http_ft_login_text);
			EditText httpFtPasswordText = (EditText) findViewById(R.id.http_ft_password_text);
			httpFtServerText.setText("http://10.80.152.50:8080/contentServer/imageUpload");
			httpFtLoginText.setText("00101000000001@ims.mnc680.mcc240.3gppnetwork.org");
			httpFtPasswordText.setText("PASSWORD_PLACEHOLDER");

			EditText privUserNameEdit = (EditText) findViewById(R.id.setup_private_username);
			privUserNameEdit.setText("00101000000001@ims.mnc680.mcc240.3gppnetwork.org");
			// Reminds the user to check the private id and the HTTP file transfer login, since
			// both are fixed values rather than being built from the account.
			Toast.makeText(getApplicationContext(),
					"Check IMPI and HTTP FT username, connect to TESTLAB wifi",
					Toast.LENGTH_LONG).show();
		} else if (backend.equals("Orange")) {
			usernameEdit.setText(userName);
			passwordEdit.setText("PASSWORD_PLACEHOLDER");
			domainEdit.setText("sip.operator-k.example");
			portEdit.setText("5080");
			imsproxyEdit.setText("172.20.84.114");
			chatServer.setText("sip:Conference-Factory@sip.operator-k.example");
			eucServer.setText("sip:endUserConfReq@sip.operator-k.example");
		} else if (backend.equals("Openmind")) {
			usernameEdit.setText(userName);
			passwordEdit.setText("PASSWORD_PLACEHOLDER");
			domainEdit.setText("open-ims.test");
			portEdit.setText("4060");
			imsproxyEdit.setText("203.0.113.10");
			chatServer.setText("sip:conf@203.0.113.11");
		}

		String operatorToForceProxy = "";
		if (operatorToForceProxy.length() > 0) {
			imsproxyEdit.setText("");
			imsproxyEdit.setEnabled(false);
		}

		CheckBox enable_tel_uri = (CheckBox) findViewById(R.id.setup_enable_tel_uri);
		CheckBox im_enable_gc_sf = (CheckBox) findViewById(R.id.im_enable_gc_sf);
		RadioButton no_identification = (RadioButton) findViewById(R.id.setup_no_identification);
		RadioButton enable_sip_instance = (RadioButton) findViewById(R.id.setup_sip_instance);
		RadioButton enable_gruu = (RadioButton) findViewById(R.id.setup_GRUU);
		CheckBox enable_auto_ft = (CheckBox) findViewById(R.id.setup_enable_auto_accept_ft);
		// The auto-accept box is filled from storage rather than from the preset, so this setting
		// survives a preset change.
		enable_auto_ft.setChecked(settingsDb.isFileTransferAutoAccepted());

		CheckBox enable_voip = (CheckBox) findViewById(R.id.setup_enable_voip_capability);
		enable_voip.setVisibility(View.VISIBLE);
		// Set VoIP
		String voip = settingsDb.readParameter("VoipEnabled");
		// Boolean.parseBoolean returns true only for "true" in any case. A missing or null
		// parameter shows as unchecked.
		enable_voip.setChecked(Boolean.parseBoolean(voip));

		CheckBox box = (CheckBox) findViewById(R.id.setup_enable_ip_video_call_capability_id);

		CheckBox enable_secure_rtp = (CheckBox) findViewById(R.id.setup_enable_secure_rtp);
		enable_secure_rtp.setVisibility(View.VISIBLE);
		String secureRtp = settingsDb.readParameter("SecureRtpOverWifi");
		// Same pattern as above: a missing value leaves the secure RTP box unchecked.
		enable_secure_rtp.setChecked(Boolean.parseBoolean(secureRtp));

		if ("OPENRCS".equals("EMS")) {
			enable_tel_uri.setChecked(true);
			enable_gruu.setChecked(true);
		} else if ("OPENRCS".equals("ZTE")) {
		} else if ("OPENRCS".equals("jio")) {
			enable_tel_uri.setChecked(false);
			enable_gruu.setChecked(true);
			enable_sip_instance.setChecked(false);
		} else if (backend.contains("Newpace") || backend.contains("Openmind")
				|| backend.contains("Jakarta")) {
			// Substring matching lets one branch cover several spinner entries that share a word.
			// For example, both entries starting with the same vendor word fall into this branch.
			enable_tel_uri.setChecked(true);
			enable_gruu.setChecked(true);
			im_enable_gc_sf.setChecked(true);
		} else if (backend.contains("Vodafone prepro")) {
			enable_tel_uri.setChecked(true);
			enable_gruu.setChecked(false);
		} else if (backend.contains("ICS")) {
			enable_tel_uri.setChecked(false);
			enable_gruu.setChecked(false);
			enable_sip_instance.setChecked(true);
		} else if (backend.contains("Infinite presence")) {
			enable_tel_uri.setChecked(false);
			enable_gruu.setChecked(false);
			enable_sip_instance.setChecked(true);
		} else {
			// Any backend not matched above gets no tel URI, no GRUU and the "no identification"
			// radio button.
			enable_tel_uri.setChecked(false);
			enable_gruu.setChecked(false);
			no_identification.setChecked(true);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receiver is registered only after a save, so an activity closed without saving has
		// nothing to unregister.
		if (receiverRegistered) {
			unregisterReceiver(receiver);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Context ctx = getApplicationContext();
		// The singleton is created before getInstance is called, so settingsDb is never taken from
		// an uninitialised store.
		RcsSettings.createInstance(ctx);
		settingsDb = RcsSettings.getInstance();
		setContentView(R.layout.settingsview);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mContext = ctx;
		// Drives the restart sequence on the main thread. Saving while the service runs sends stop
		// with isStarting false. Status 3 then leads to SET_STOPPED, which starts the service, and
		// status 1 leads to SET_STARTED, which opens the main screen.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case SET_STARTED:
					// A start succeeded: close the dialog, re-enable Done, mark the service
					// active, return RESULT_OK, open the main screen in a new task and finish.
					hideProgressDialog();
					setMenuItemDoneEnabled(true);
					isStarting = false;
					settingsDb.setServiceActivationState(true);
					setResult(RESULT_OK);
					Intent intent = new Intent("fi.dormeza.rcshub.rcseMain");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					finish();
					break;
				case SET_STOPPED:
					// A stop reported while a start is pending means the start did not last. The
					// service is stopped again, the activation state is cleared and the result
					// becomes RESULT_CANCELED.
					if (isStarting) {
						StopServiceTask stopServiceTask = new StopServiceTask();
						stopServiceTask.execute();
						hideProgressDialog();
						settingsDb.setServiceActivationState(false);
						setResult(RESULT_CANCELED);
					} else {
						// This stop was requested by updateSettings to restart the service, so the
						// start now follows.
						isStarting = true;
						StartServiceTask startServiceTask = new StartServiceTask();
						startServiceTask.execute();
					}
				}
			}
		};

		messageText = (TextView) findViewById(R.id.textView1);
		EditText usernameEdit = (EditText) findViewById(R.id.setup_identity);
		EditText passwordEdit = (EditText) findViewById(R.id.setup_password);
		updateButton = (Button) findViewById(R.id.buttonUpdateContacts);
		// Hidden here; its click handler only appends a line to the status text.
		updateButton.setVisibility(View.INVISIBLE);
		EditText displaynameEditText = (EditText) findViewById(R.id.ims_display_name);

		EditText localPortEdit = (EditText) findViewById(R.id.setup_local_port);
		EditText maxMSRPChunkSizeEdit = (EditText) findViewById(R.id.setup_msrp_chunk_size);
		EditText max264FramePacketSizeEdit = (EditText) findViewById(R.id.setup_h264_packet_frame_max_size);

		EditText portEdit = (EditText) findViewById(R.id.setup_port);
		EditText maxChatMessage = (EditText) findViewById(R.id.setup_maximum_chat_message_id);
		EditText maxPagerModeMessage = (EditText) findViewById(R.id.setup_maximum_pager_mode_message_id);
		EditText maxChatIdleDuration = (EditText) findViewById(R.id.setup_chat_session_idle_duration_id);
		EditText imsproxyEdit = (EditText) findViewById(R.id.setup_proxy_server_addr);
		if ("OPENRCS".equals("SharpUK") || "OPENRCS".equals("jio")) {
			imsproxyEdit.setVisibility(View.GONE);
			portEdit.setVisibility(View.GONE);
		}
		EditText domainEdit = (EditText) findViewById(R.id.setup_realm);
		EditText countryCode = (EditText) findViewById(R.id.coutrycode_edittext);
		EditText chatServerEdit = (EditText) findViewById(R.id.edit_chat_server);
		EditText eucServerEdit = (EditText) findViewById(R.id.edit_euc_server);

		CheckBox im_capable = (CheckBox) findViewById(R.id.im_capability);
		CheckBox ft_capable = (CheckBox) findViewById(R.id.ft_capability);
		CheckBox ft_capable_ao = (CheckBox) findViewById(R.id.ft_capability_always_on);
		CheckBox ft_capable_sf = (CheckBox) findViewById(R.id.ft_capability_sf);
		CheckBox image_share_capable = (CheckBox) findViewById(R.id.image_share_capability);
		final CheckBox video_share_capable = (CheckBox) findViewById(R.id.video_share_capability);
		final CheckBox http_ft_capability = (CheckBox) findViewById(R.id.http_ft_capability);
		CheckBox im_auto_accept_gc = (CheckBox) findViewById(R.id.im_auto_accept_gc);
		CheckBox im_enable_gc_sf = (CheckBox) findViewById(R.id.im_enable_gc_sf);
		CheckBox im_auto_accept_chat = (CheckBox) findViewById(R.id.setup_auto_accept_chat);
		CheckBox ip_call_breakout_capability = (CheckBox) findViewById(R.id.ip_call_breakout_capability);
		CheckBox sms_breakout_capability = (CheckBox) findViewById(R.id.sms_breakout_capability);

		CheckBox im_reports_capable = (CheckBox) findViewById(R.id.im_use_delivery_reports);
		CheckBox im_send_displayed_reports_capable = (CheckBox) findViewById(R.id.setup_capabilities_displayed_notification);
		CheckBox imCapAlwaysOnCheckBox = (CheckBox) findViewById(R.id.setup_capabilities_enable_store_and_forward);
		CheckBox imCapNonRCSCheckBox = (CheckBox) findViewById(R.id.setup_capabilities_enable_im_caps_nonrcs);

		Spinner mobile_protocoll_spinner = (Spinner) findViewById(R.id.transportation_protocoll_for_mobile);
		Spinner wifi_protocoll_spinner = (Spinner) findViewById(R.id.transportation_protocoll_for_wifi);

		EditText tlsrootcert = (EditText) findViewById(R.id.setup_tls_root_cert);
		EditText tlsintermediatecert = (EditText) findViewById(R.id.setup_tls_intermediate_cert);

		EditText messageStoreUrl = (EditText) findViewById(R.id.setup_message_store_url_id);
		EditText messageStoreUserName = (EditText) findViewById(R.id.setup_message_store_user_name_id);
		EditText messageStoreUserPwd = (EditText) findViewById(R.id.setup_message_store_password_id);
		EditText messageStoreSyncTimer = (EditText) findViewById(R.id.setup_message_store_sync_timer_id);

		EditText privateUserNameEdit = (EditText) findViewById(R.id.setup_private_username);

		// Stored profile values are read first and written into the widgets further down.
		String username = settingsDb.getUserProfileImsUserName();
		passwordEdit.setText(settingsDb.getUserProfileImsPassword());
		String displayname = settingsDb.getUserProfileImsDisplayName();
		String storedCountryCode = settingsDb.getCountryCode();
		String domain = settingsDb.getUserProfileImsDomain();
		String imsproxyForMobile = settingsDb.getImsProxyAddrForMobile();
		String chatServer = settingsDb.getImConferenceUri();
		String eucServer = settingsDb.getEndUserConfirmationRequestUri();
		String protocollForMobile = settingsDb.getSipDefaultProtocolForMobile();
		String protocollForWifi = settingsDb.getSipDefaultProtocolForWifi();
		Boolean ft = settingsDb.isFileTransferSupported();
		Boolean ftao = settingsDb.isFtAlwaysOn();
		Boolean ftsf = settingsDb.isFileTransferStoreForwardSupported();
		Boolean chat = settingsDb.isImSessionSupported();
		Boolean imageShare = settingsDb.isImageSharingSupported();
		Boolean videoShare = settingsDb.isVideoSharingSupported();
		// HTTP file transfer counts as enabled when the stored protocol is "HTTP" in any case; any
		// other value leaves the box unchecked.
		Boolean httpFt = settingsDb.getFtProtocol().equalsIgnoreCase("HTTP");
		Boolean im_reports = settingsDb.isImReportsActivated();
		Boolean im_send_displayed_reports = settingsDb.isImDisplayedNotificationActivated();
		Boolean imCapAlwaysOnBoolean = settingsDb.isImAlwaysOn();
		im_capable.setChecked(chat);
		ft_capable.setChecked(ft);
		ft_capable_ao.setChecked(ftao);
		ft_capable_sf.setChecked(ftsf);
		image_share_capable.setChecked(imageShare);
		video_share_capable.setChecked(videoShare);
		http_ft_capability.setChecked(httpFt);
		ip_call_breakout_capability.setChecked(settingsDb.isIPVoiceCallBreakout());
		// This box and imCapNonRCSCheckBox both show the same stored setting, IMCAPNonRCS.
		sms_breakout_capability.setChecked(settingsDb.isImCapNonRcsEnabled());

		im_auto_accept_gc.setChecked(settingsDb.isGroupChatAutoAccepted());
		im_enable_gc_sf.setChecked(settingsDb.isGroupChatStoreForwardSupported());
		im_auto_accept_chat.setChecked(settingsDb.isChatAutoAccepted());
		im_reports_capable.setChecked(im_reports);
		im_send_displayed_reports_capable.setChecked(im_send_displayed_reports);
		imCapAlwaysOnCheckBox.setChecked(imCapAlwaysOnBoolean);
		imCapNonRCSCheckBox.setChecked(settingsDb.isImCapNonRcsEnabled());

		String deco = settingsDb.getCShVideoFormat();
		Spinner video_decoder_spinner = (Spinner) findViewById(R.id.video_decoder_spinner);
		// Decoder spinner: "H263-2000" maps to position 0 and any other stored format to position
		// 1.
		if (deco.equals("H263-2000")) {
			video_decoder_spinner.setSelection(0);
		} else {
			video_decoder_spinner.setSelection(1);
		}
		String size = settingsDb.getCShVideoSize();
		Spinner video_size_spinner = (Spinner) findViewById(R.id.video_size_spinner);
		// Size spinner: "QCIF" maps to position 0 and any other stored size to position 1.
		if (size.equals("QCIF")) {
			video_size_spinner.setSelection(0);
		} else {
			video_size_spinner.setSelection(1);
		}

		// The detailed video layout starts visible when video share is stored as enabled; the
		// listener below toggles it afterwards.
		if (video_share_capable.isChecked()) {
			LinearLayout video_share_detailed_layout = (LinearLayout) findViewById(R.id.video_share_detailed_layout);
			video_share_detailed_layout.setVisibility(View.VISIBLE);
		}

		// Shows the detailed video share settings while the box is checked and removes them from
		// the layout (GONE) when it is unchecked.
		video_share_capable.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (video_share_capable.isChecked()) {
					LinearLayout video_share_detailed_layout = (LinearLayout) findViewById(R.id.video_share_detailed_layout);
					video_share_detailed_layout.setVisibility(View.VISIBLE);

				} else {
					LinearLayout video_share_detailed_layout = (LinearLayout) findViewById(R.id.video_share_detailed_layout);
					video_share_detailed_layout.setVisibility(View.GONE);
				}

			}

		});

		// Integer limits are shown as decimal text; updateSettings parses them back and uses
		// defaults on failure.
		maxChatMessage.setText(Integer
				.toString(settingsDb.getMaxChatMessageLength()));
		maxPagerModeMessage
				.setText(Integer.toString(settingsDb.getMaxSizeOfPagerModeMessage()));
		maxChatIdleDuration.setText(Integer.toString(settingsDb.getChatIdleDuration()));

		// The HTTP file transfer server, login and password fields are filled only when the box
		// starts checked. If the user checks it later, those fields stay empty unless typed, and
		// saving writes what they contain.
		if (http_ft_capability.isChecked()) {
			LinearLayout http_ft_detailed_layout = (LinearLayout) findViewById(R.id.http_ft_detailed_layout);
			http_ft_detailed_layout.setVisibility(View.VISIBLE);
			EditText httpFtServerText = (EditText) findViewById(R.id.http_ft_server_text);
			EditText httpFtLoginText = (EditText) findViewById(R.id.http_ft_login_text);
			EditText httpFtPasswordText = (EditText) findViewById(R.id.http_ft_password_text);
			httpFtServerText.setText(settingsDb.getFtHttpServer());
			httpFtLoginText.setText(settingsDb.getFtHttpLogin());
			httpFtPasswordText.setText(settingsDb.getFtHttpPassword());
		}

		// Toggles only the visibility of the HTTP file transfer details; the protocol itself is
		// written in updateSettings.
		http_ft_capability.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (http_ft_capability.isChecked()) {
					LinearLayout http_ft_detailed_layout = (LinearLayout) findViewById(R.id.http_ft_detailed_layout);
					http_ft_detailed_layout.setVisibility(View.VISIBLE);
				} else {
					LinearLayout http_ft_detailed_layout = (LinearLayout) findViewById(R.id.http_ft_detailed_layout);
					http_ft_detailed_layout.setVisibility(View.GONE);
				}

			}

		});

		// The identity fields are filled after the listeners are attached. No text watcher is
		// attached to them in this code, so filling them triggers nothing.
		usernameEdit.setText(username);
		privateUserNameEdit.setText(settingsDb.getUserProfileImsPrivateId());
		displaynameEditText.setText(displayname);
		domainEdit.setText(domain);
		countryCode.setText(storedCountryCode);

		String operatorToForceProxy = "";
		if (operatorToForceProxy.length() > 0) {
			Log.d("SettingsActivity IMSPROXYADDRESS", operatorToForceProxy);
			imsproxyEdit.setText("");
			imsproxyEdit.setEnabled(false);
		} else {
			Log.d(DTAG, imsproxyForMobile);
			imsproxyEdit.setText(imsproxyForMobile);
		}
		// Ports are stored as integers and shown as text; updateSettings parses them back.
		localPortEdit.setText("" + settingsDb.getSipListeningPort());
		portEdit.setText("" + settingsDb.getImsProxyPortForMobile());

		// Transport spinners: "UDP" maps to 0, "TCP" to 1 and any other value to 2. updateSettings
		// stores the selected item's text, so the spinner entries must keep this order.
		if (protocollForMobile.equals("UDP")) {
			mobile_protocoll_spinner.setSelection(0);
		} else if (protocollForMobile.equals("TCP")) {
			mobile_protocoll_spinner.setSelection(1);
		} else {
			mobile_protocoll_spinner.setSelection(2);
		}

		if (protocollForWifi.equals("UDP")) {
			wifi_protocoll_spinner.setSelection(0);
		} else if (protocollForWifi.equals("TCP")) {
			wifi_protocoll_spinner.setSelection(1);
		} else {
			wifi_protocoll_spinner.setSelection(2);
		}

		// Certificate paths are shown exactly as stored. On save, a path that already contains the
		// external storage directory is not prefixed again.
		tlsrootcert.setText(settingsDb.getTlsCertificateRoot());
		tlsintermediatecert.setText(settingsDb.getTlsCertificateIntermediate());
		messageStoreUrl.setText(settingsDb.getMessageStoreUrl());
		messageStoreUserName.setText(settingsDb.getMessageStoreUserName());
		messageStoreUserPwd.setText(settingsDb.getMessageStoreUserPwd());
		messageStoreSyncTimer.setText(Integer.toString(settingsDb.getMessageStoreSyncTimer()));

		// Each codec spinner uses position 0 for "not used" and position n for priority n. All of
		// them are reset first so that codecs missing from the stored list show as unused.
		String[] codecs = settingsDb.getVoIPCodecs();

		((Spinner) findViewById(R.id.amr_priority_spinner)).setSelection(0);
		((Spinner) findViewById(R.id.speex_priority_spinner)).setSelection(0);
		((Spinner) findViewById(R.id.opus_priority_spinner)).setSelection(0);
		((Spinner) findViewById(R.id.silk_priority_spinner)).setSelection(0);
		((Spinner) findViewById(R.id.g711_priority_spinner)).setSelection(0);
		((Spinner) findViewById(R.id.g722_priority_spinner)).setSelection(0);
		((Spinner) findViewById(R.id.g7221_priority_spinner)).setSelection(0);
		((Spinner) findViewById(R.id.ilbc_priority_spinner)).setSelection(0);

		// A codec at index i gets position i + 1, matched case-insensitively. For example, stored
		// {"opus", "amr"} puts opus at 1, amr at 2 and every other codec at 0.
		for (int i = 0; i < codecs.length; i++) {
			if (codecs[i].equalsIgnoreCase("amr")) {
				((Spinner) findViewById(R.id.amr_priority_spinner)).setSelection(i + 1);
			}
			if (codecs[i].equalsIgnoreCase("speex")) {
				((Spinner) findViewById(R.id.speex_priority_spinner)).setSelection(i + 1);
			}
			if (codecs[i].equalsIgnoreCase("opus")) {
				((Spinner) findViewById(R.id.opus_priority_spinner)).setSelection(i + 1);
			}
			if (codecs[i].equalsIgnoreCase("silk")) {
				((Spinner) findViewById(R.id.silk_priority_spinner)).setSelection(i + 1);
			}
			if (codecs[i].equalsIgnoreCase("g711")) {
				((Spinner) findViewById(R.id.g711_priority_spinner)).setSelection(i + 1);
			}
			if (codecs[i].equalsIgnoreCase("g722")) {
				((Spinner) findViewById(R.id.g722_priority_spinner)).setSelection(i + 1);
			}
			if (codecs[i].equalsIgnoreCase("g7221")) {
				((Spinner) findViewById(R.id.g7221_priority_spinner)).setSelection(i + 1);
			}
			if (codecs[i].equalsIgnoreCase("ilbc")) {
				((Spinner) findViewById(R.id.ilbc_priority_spinner)).setSelection(i + 1);
			}
		}
		// Stored chat technology 1 selects position 1; any other value selects 0.
		if (settingsDb
				.getChatMessagingTechnology() == 1) {
			((Spinner) findViewById(R.id.chat_messaging_technology_spinner)).setSelection(1);
		} else {
			((Spinner) findViewById(R.id.chat_messaging_technology_spinner)).setSelection(0);
		}

		((CheckBox) findViewById(R.id.setup_first_message_in_chat_invite)).setChecked(settingsDb
				.isFirstMessageInInviteUsed());
		((CheckBox) findViewById(R.id.setup_id_multimedia_in_chat)).setChecked(settingsDb
				.isMultimediaInChatEnabled());
		((CheckBox) findViewById(R.id.setup_id_standalone_messaging)).setChecked(settingsDb
				.isStandaloneMessageAuth());
		((CheckBox) findViewById(R.id.setup_id_use_standalone_messaging)).setChecked(settingsDb
				.isUseStandaloneMessagingEnabled());
		((CheckBox) findViewById(R.id.setup_id_enable_thumbnail_in_picture_share))
				.setChecked(settingsDb
						.isFileTransferThumbnailSupported());
		((CheckBox) findViewById(R.id.setup_id_msrp_over_wifi))
				.setChecked(settingsDb
						.isSecureMsrpOverWifi());

		chatServerEdit.setText(chatServer);
		eucServerEdit.setText(eucServer);

		// In onCreate the Done item has not been captured yet, so this call and the one at the end
		// do nothing.
		setMenuItemDoneEnabled(true);

		// Any exception in this block is printed and skips the rest of it, including the hiding of
		// the presence and XDM widgets at its end.
		try {
			Spinner voip_spinner = (Spinner) findViewById(R.id.voip_network_spinner);
			// Position 6 has no case in convertVoipNetworkSetting. Unless the user changes the
			// spinner, saving therefore stores the default value 15.
			voip_spinner.setSelection(6);

			// All three size spinners use the same string array. A stored size is matched as its
			// decimal string, and a size not found in the array selects a fixed index instead.
			String[] temp = getResources().getStringArray(R.array.default_ft_sizes);
			List<String> list = Arrays.asList(temp);
			Spinner ft_max_size_spinner = (Spinner) findViewById(R.id.ft_max_size_spinner);
			String max_ft_size = Integer.toString(settingsDb.getMaxFileTransferSize());
			if (list.contains(max_ft_size)) {
				ft_max_size_spinner.setSelection(list.indexOf(max_ft_size));
			} else {
				ft_max_size_spinner.setSelection(10);
			}

			Spinner ft_warn_size_spinner = (Spinner) findViewById(R.id.ft_warn_size_spinner);
			String warn_ft_size = Integer.toString(settingsDb.getWarningMaxFileTransferSize());
			if (list.contains(warn_ft_size)) {
				ft_warn_size_spinner.setSelection(list.indexOf(warn_ft_size));
			} else {
				ft_warn_size_spinner.setSelection(1);
			}

			Spinner is_max_size_spinner = (Spinner) findViewById(R.id.is_max_size_spinner);
			String is_max_size = Integer.toString(settingsDb.getMaxImageSharingSize());
			if (list.contains(is_max_size)) {
				is_max_size_spinner.setSelection(list.indexOf(is_max_size));
			} else {
				is_max_size_spinner.setSelection(9);
			}
			// The MSRP chunk size and H.264 packet size are shown as text. On save, a non-numeric
			// value in either field stops the later numeric writes in that block.
			int maxmsrpsize = settingsDb.getMSRPChunkMaxSize();
			maxMSRPChunkSizeEdit.setText(Integer.valueOf(maxmsrpsize).toString());
			int maxh264Framesize = settingsDb.getH264MaxPacketFrameSize();
			max264FramePacketSizeEdit.setText(Integer.valueOf(maxh264Framesize).toString());

			EditText polling_period_edit = (EditText) findViewById(R.id.polling_period);
			int polling_period = settingsDb.getCapabilityPollingPeriod();
			polling_period_edit.setText(Integer.valueOf(polling_period).toString());

			EditText capability_info_expiry_edit = (EditText) findViewById(R.id.capability_info_expiry);
			int capability_info_expiry = settingsDb.getCapabilityExpiryTimeout();
			capability_info_expiry_edit.setText(Integer.valueOf(capability_info_expiry).toString());

			EditText sip_transaction_timeout = (EditText) findViewById(R.id.sip_transaction_timeout);
			int timeout = settingsDb.getSipTransactionTimeout();
			sip_transaction_timeout.setText(Integer.valueOf(timeout).toString());

			EditText sip_sessions_refresh_time = (EditText) findViewById(R.id.sip_session_refresh_time);
			int refreshtime = settingsDb.getSessionRefreshExpirePeriod();
			sip_sessions_refresh_time.setText(Integer.valueOf(refreshtime).toString());

			// Tel URI and the identity radio buttons are filled from storage, replacing anything
			// fillFields set.
			CheckBox enable_tel_uri = (CheckBox) findViewById(R.id.setup_enable_tel_uri);
			enable_tel_uri.setChecked(settingsDb.isTelUriFormatUsed());

			RadioButton enable_gruu = (RadioButton) findViewById(R.id.setup_GRUU);
			enable_gruu.setChecked(settingsDb.isGruuSupported());
			RadioButton enable_sip_instance = (RadioButton) findViewById(R.id.setup_sip_instance);
			enable_sip_instance.setChecked(settingsDb.isSipInstanceSupported());

			// When neither GRUU nor SIP instance is stored as true, "no identification" is
			// selected so that one option is shown as active.
			if (!enable_gruu.isChecked() && !enable_sip_instance.isChecked()) {
				RadioButton no_identification = (RadioButton) findViewById(R.id.setup_no_identification);
				no_identification.setChecked(true);
			}

			CheckBox enable_auto_ft = (CheckBox) findViewById(R.id.setup_enable_auto_accept_ft);
			// The auto-accept file transfer box opens with the stored value.
			enable_auto_ft.setChecked(settingsDb.isFileTransferAutoAccepted());

			CheckBox enable_voip = (CheckBox) findViewById(R.id.setup_enable_voip_capability);
			enable_voip.setVisibility(View.VISIBLE);

			// Set VoIP
			String voip_on = settingsDb.readParameter("VoipEnabled");
			// Boolean.parseBoolean makes a missing parameter show as unchecked.
			enable_voip.setChecked(Boolean.parseBoolean(voip_on));

			CheckBox enable_secure_rtp = (CheckBox) findViewById(R.id.setup_enable_secure_rtp);
			enable_secure_rtp.setVisibility(View.VISIBLE);
			// Set Secure RTP over Wi-Fi
			String secureRtp = settingsDb.readParameter("SecureRtpOverWifi");
			enable_secure_rtp.setChecked(Boolean.parseBoolean(secureRtp));

			// NOT USED
			findViewById(R.id.enable_presence_features).setVisibility(View.GONE);
			// These presence and XDM widgets are hidden, but fillFields can still write into them.
			// updateSettings writes the presence capability flags as false whatever they contain.
			findViewById(R.id.enable_presence_discovery).setVisibility(View.GONE);
			findViewById(R.id.enable_discovery_common_stack).setVisibility(View.GONE);
			findViewById(R.id.xdm_server).setVisibility(View.GONE);
			findViewById(R.id.XDM_server_EditText).setVisibility(View.GONE);
			findViewById(R.id.xdm_server_desc).setVisibility(View.GONE);
			findViewById(R.id.xdm_user).setVisibility(View.GONE);
			findViewById(R.id.XDM_user_EditText).setVisibility(View.GONE);
			findViewById(R.id.xdm_user_desc).setVisibility(View.GONE);
			findViewById(R.id.xdm_pass).setVisibility(View.GONE);
			findViewById(R.id.XDM_pass_EditText).setVisibility(View.GONE);
			findViewById(R.id.xdm_pass_desc).setVisibility(View.GONE);
		} catch (Exception e) {
			// The exception is only printed, and the activity goes on with whatever widgets were
			// filled before it.
			e.printStackTrace();
		}

		// Reveals the technical section and hides the row that holds this button, so the button is
		// used once per screen.
		Button buttonMoreTechnicalDetails = (Button) findViewById(R.id.buttonMoreTechnicalDetails);
		buttonMoreTechnicalDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((LinearLayout) findViewById(R.id.technical_settings_detailed))
						.setVisibility(View.VISIBLE);
				((LinearLayout) findViewById(R.id.LayoutbuttonMoreTechnicalDetails))
						.setVisibility(View.GONE);
			}
		});

		// Both spinners are hidden, but fillFields still reads their current selections and the
		// listener below still runs if a selection changes.
		final Spinner backends = (Spinner) findViewById(R.id.backendSpinner);
		Spinner spinner = (Spinner) findViewById(R.id.usernameSpinner);
		backends.setVisibility(View.GONE);
		spinner.setVisibility(View.GONE);

		// Keep the private username in sync with the username and domain
		if ("OPENRCS".equals("CELCOM")) {
			usernameEdit.addTextChangedListener(mPrivateUsernameAutoFormatter);
			domainEdit.addTextChangedListener(mPrivateUsernameAutoFormatter);
		}

		if ((username == null || username.length() == 0)
				&& ("OPENRCS".equals("EMS") || "OPENRCS".equals("ZTE")
						|| "OPENRCS".equals("jio") || "OPENRCS".equals("du"))) {
			fillFields();
		}
		// Selecting any account past position 0, while the backend is not the "Back end" prompt
		// entry, applies the backend preset. Position 0 never applies one, and Done is re-enabled
		// in both cases.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				String backend = (String) backends.getItemAtPosition(backends
						.getSelectedItemPosition());
				if (pos > 0 && !backend.contains("Back end")) {
					setMenuItemDoneEnabled(true);
					fillFields();
				} else {
					setMenuItemDoneEnabled(true);
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}
		});

		// Does nothing here for the same reason as before: the menu has not been prepared yet.
		setMenuItemDoneEnabled(true);
		setupActionBar();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Reports this screen, by its local class name, to the analytics tracker in Utils.
		Utils.sendScreenToTracker(this, getLocalClassName());
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu
		getSupportMenuInflater().inflate(R.menu.setup_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is prepared, including after invalidateOptionsMenu, so
		// mSaveButton always refers to the current Done item.
		mSaveButton = menu.findItem(R.id.menu_item_done);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		boolean result = true;
		// Home (up) closes the screen without saving; Done saves and may restart the service;
		// other items go to the superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.menu_item_done:
				saveSettings();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	private void
			setupActionBar() {
		// Sets the title colours first, then shows the up arrow without the home icon and sets the
		// setup title.
		Log.d("SettingsActivity", "setupActionBar");
		setupActionBarTitleTextColors();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle(R.string.setup_title);
	}

	/**
	 * invalidateOptionsMenu is an API 11 method, so the lint check for newer APIs is suppressed
	 * for this method.
	 */
	@SuppressLint("NewApi")
	private void setMenuItemDoneEnabled(boolean enabled) {
		if (mSaveButton != null) {
			mSaveButton.setEnabled(enabled);
			invalidateOptionsMenu();
		}
	}

	/**
	 * Show detailed settings view
	 */
	private void showDetailedView() {
		// The flag is set before the views are changed, so onResume shows the same sections again
		// later.
		showDetailed = true;
		LinearLayout accountSettingsDetailed = (LinearLayout) findViewById(R.id.account_settings_detailed);
		accountSettingsDetailed.setVisibility(View.VISIBLE);

		LinearLayout protocoll_detailed_layout = (LinearLayout) findViewById(R.id.protocoll_detailed_layout);
		protocoll_detailed_layout.setVisibility(View.VISIBLE);

		LinearLayout capabilities = (LinearLayout) findViewById(R.id.capabilities);
		capabilities.setVisibility(View.VISIBLE);

		findViewById(R.id.buttonMoreDetails).setVisibility(View.GONE);
	}

	/**
	 * Its signature of one View parameter lets a layout name it as a click handler. It has the
	 * same effect as showDetailedView.
	 */
	public void onDetailedButtonClick(View v) {
		showDetailedView();
	}

	/**
	 * Update service capabilities
	 */
	public void onUpdateCapabilitiesButtonClick(View v) {
		// Capabilities are written only while the service is started and registered; otherwise a
		// "not started" toast is shown and nothing is stored.
		if (ClientApiUtils.isServiceStarted(this) && settingsDb.isServiceRegistered()) {

			CheckBox imCapable = (CheckBox) findViewById(R.id.im_capability);

			CheckBox imAutoAcceptGroupChat = (CheckBox) findViewById(R.id.im_auto_accept_gc);
			CheckBox im_enable_gc_sf = (CheckBox) findViewById(R.id.im_enable_gc_sf);
			CheckBox imAutoAcceptChat = (CheckBox) findViewById(R.id.setup_auto_accept_chat);
			CheckBox imDeliveryReportsCapable = (CheckBox) findViewById(R.id.im_use_delivery_reports);
			CheckBox imSendDisplayedReportsCapable = (CheckBox) findViewById(R.id.setup_capabilities_displayed_notification);
			CheckBox imCapabilityAlwaysOn = (CheckBox) findViewById(R.id.setup_capabilities_enable_store_and_forward);
			CheckBox imCapabilityNonRCS = (CheckBox) findViewById(R.id.setup_capabilities_enable_im_caps_nonrcs);

			CheckBox ftCapable = (CheckBox) findViewById(R.id.ft_capability);
			CheckBox ftCapableSF = (CheckBox) findViewById(R.id.ft_capability_sf);
			CheckBox ftCapableAO = (CheckBox) findViewById(R.id.ft_capability_always_on);
			CheckBox imageShareCapable = (CheckBox) findViewById(R.id.image_share_capability);
			CheckBox videoShareCapable = (CheckBox) findViewById(R.id.video_share_capability);
			Spinner videoDecoderSpinner = (Spinner) findViewById(R.id.video_decoder_spinner);
			Spinner videoSizeSpinner = (Spinner) findViewById(R.id.video_size_spinner);
			String videoDecoder = (String) videoDecoderSpinner.getItemAtPosition(videoDecoderSpinner
					.getSelectedItemPosition());
			String videoSize = (String) videoSizeSpinner.getItemAtPosition(videoSizeSpinner
					.getSelectedItemPosition());

			// Each checkbox is stored as the text "true" or "false" under its parameter name, the
			// same keys that updateSettings writes. The service is not restarted here.
			settingsDb.writeParameter("CapabilityImSession",
					Boolean.toString(imCapable.isChecked()));
			settingsDb.writeParameter("AutoAcceptGroupChat",
					Boolean.toString(imAutoAcceptGroupChat.isChecked()));
			settingsDb.writeParameter("CapabilityGroupChatSF",
					Boolean.toString(im_enable_gc_sf.isChecked()));
			settingsDb.writeParameter("AutoAcceptChat",
					Boolean.toString(imAutoAcceptChat.isChecked()));
			settingsDb.writeParameter("ImUseReports",
					Boolean.toString(imDeliveryReportsCapable.isChecked()));
			settingsDb.setImDisplayedNotificationActivated(imSendDisplayedReportsCapable
					.isChecked());
			settingsDb.writeParameter("ImAlwaysOn",
					Boolean.toString(imCapabilityAlwaysOn.isChecked()));
			settingsDb.writeParameter("IMCAPNonRCS",
					Boolean.toString(imCapabilityNonRCS.isChecked()));
			settingsDb.writeParameter("CapabilityFileTransfer",
					Boolean.toString(ftCapable.isChecked()));
			settingsDb.writeParameter("CapabilityFileTransferSF",
					Boolean.toString(ftCapableSF.isChecked()));
			settingsDb.writeParameter("FtAlwaysOn",
					Boolean.toString(ftCapableAO.isChecked()));
			settingsDb.writeParameter("CapabilityImageShare",
					Boolean.toString(imageShareCapable.isChecked()));
			settingsDb.writeParameter("CapabilityVideoShare",
					Boolean.toString(videoShareCapable.isChecked()));
			// The video format and size are stored as the selected item text, which onCreate
			// matches against "H263-2000" and "QCIF" on the next load.
			settingsDb.setCShVideoFormat(videoDecoder);
			settingsDb.setCShVideoSize(videoSize);

			// CS video capability is written as false on every update, whatever the form shows.
			settingsDb.writeParameter("CapabilityCsVideo", Boolean.toString(false));

			Toast.makeText(getApplicationContext(), getString(R.string.label_done), Toast.LENGTH_LONG)
					.show();

		} else {
			Toast.makeText(getApplicationContext(), R.string.label_status_register_scs_not_started,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Save settings
	 */
	public void saveSettings() {
		EditText usernameEdit = (EditText) findViewById(R.id.setup_identity);
		EditText passwordEdit = (EditText) findViewById(R.id.setup_password);

		// Done is disabled while saving so the same save cannot be started twice, then enabled
		// again afterwards.
		setMenuItemDoneEnabled(false);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard using the user name field's window token.
		imm.hideSoftInputFromWindow(usernameEdit.getWindowToken(), 0);

		// The user name and password come straight from the edit fields, not from the account
		// spinner.
		updateSettings(usernameEdit.getText().toString(), passwordEdit.getText().toString());
		setMenuItemDoneEnabled(true);
		// A positive auto-config mode is reset to "0" after every manual save, whether or not
		// updateSettings succeeded or returned early.
		if (settingsDb != null && settingsDb.getAutoConfigMode() > 0) {
			settingsDb.writeParameter("Autoconfig", "0");
		}
	}

	public void onUpdateContactsButtonClick(View v) {
		// Only appends a status line; no update is started here.
		messageText.append(("\nUpdate service started"));

	}

	/**
	 * Update user profile
	 * 
	 * @param userName
	 *            IMS user name
	 * @param passWord
	 *            Password
	 */
	private void updateSettings(String userName, String passWord) {
		// Validates and stores every form field, then starts the service or restarts it if it is
		// running. Nothing is written when the user name equals the "select account" prompt. A
		// failure in the outer try returns with RESULT_CANCELED before the service is touched.
		if (!userName.equals("select account")) {
			try {

				EditText privateUserNameEdit = (EditText) findViewById(R.id.setup_private_username);
				EditText passwordEdit = (EditText) findViewById(R.id.setup_password);
				EditText domainEdit = (EditText) findViewById(R.id.setup_realm);
				EditText localPortEdit = (EditText) findViewById(R.id.setup_local_port);

				EditText portEdit = (EditText) findViewById(R.id.setup_port);
				EditText maxChatMessage = (EditText) findViewById(R.id.setup_maximum_chat_message_id);
				EditText maxPagerModeMessage = (EditText) findViewById(R.id.setup_maximum_pager_mode_message_id);
				EditText maxChatIdleDuration = (EditText) findViewById(R.id.setup_chat_session_idle_duration_id);
				EditText imsproxyEdit = (EditText) findViewById(R.id.setup_proxy_server_addr);
				if ("OPENRCS".equals("SharpUK") || "OPENRCS".equals("jio")) {
					imsproxyEdit.setVisibility(View.GONE);
					portEdit.setVisibility(View.GONE);
				}

				EditText countryCodeEdit = (EditText) findViewById(R.id.coutrycode_edittext);
				EditText chatServer = (EditText) findViewById(R.id.edit_chat_server);
				EditText eucServer = (EditText) findViewById(R.id.edit_euc_server);

				CheckBox im_capable = (CheckBox) findViewById(R.id.im_capability);
				CheckBox ft_capable = (CheckBox) findViewById(R.id.ft_capability);
				CheckBox ft_capable_ao = (CheckBox) findViewById(R.id.ft_capability_always_on);
				CheckBox ft_capable_sf = (CheckBox) findViewById(R.id.ft_capability_sf);
				CheckBox image_share_capable = (CheckBox) findViewById(R.id.image_share_capability);
				CheckBox video_share_capable = (CheckBox) findViewById(R.id.video_share_capability);
				CheckBox http_ft_capability = (CheckBox) findViewById(R.id.http_ft_capability);
				CheckBox im_auto_accept_gc = (CheckBox) findViewById(R.id.im_auto_accept_gc);
				CheckBox im_enable_gc_sf = (CheckBox) findViewById(R.id.im_enable_gc_sf);
				CheckBox im_auto_accept_chat = (CheckBox) findViewById(R.id.setup_auto_accept_chat);
				CheckBox im_reports_capable = (CheckBox) findViewById(R.id.im_use_delivery_reports);
				CheckBox im_send_displayed_reports_capable = (CheckBox) findViewById(R.id.setup_capabilities_displayed_notification);
				CheckBox imCapAlwaysOnCheckBox = (CheckBox) findViewById(R.id.setup_capabilities_enable_store_and_forward);
				CheckBox imCapNonRCSCheckBox = (CheckBox) findViewById(R.id.setup_capabilities_enable_im_caps_nonrcs);

				CheckBox ip_call_breakout_capability = (CheckBox) findViewById(R.id.ip_call_breakout_capability);
				CheckBox sms_breakout_capability = (CheckBox) findViewById(R.id.sms_breakout_capability);

				CheckBox enable_tel_uri = (CheckBox) findViewById(R.id.setup_enable_tel_uri);
				RadioButton enable_gruu = (RadioButton) findViewById(R.id.setup_GRUU);
				RadioButton enable_sip_instance = (RadioButton) findViewById(R.id.setup_sip_instance);

				CheckBox enable_auto_ft = (CheckBox) findViewById(R.id.setup_enable_auto_accept_ft);

				Spinner mobile_protocoll_spinner = (Spinner) findViewById(R.id.transportation_protocoll_for_mobile);
				Spinner wifi_protocoll_spinner = (Spinner) findViewById(R.id.transportation_protocoll_for_wifi);
				Spinner video_decoder_spinner = (Spinner) findViewById(R.id.video_decoder_spinner);
				Spinner video_size_spinner = (Spinner) findViewById(R.id.video_size_spinner);

				EditText tlsrootcert = (EditText) findViewById(R.id.setup_tls_root_cert);
				EditText tlsintermediatecert = (EditText) findViewById(R.id.setup_tls_intermediate_cert);

				EditText messageStoreUrl = (EditText) findViewById(R.id.setup_message_store_url_id);
				EditText messageStoreUserName = (EditText) findViewById(R.id.setup_message_store_user_name_id);
				EditText messageStoreUserPwd = (EditText) findViewById(R.id.setup_message_store_password_id);
				EditText messageStoreSyncTimer = (EditText) findViewById(R.id.setup_message_store_sync_timer_id);

				// The transport is stored as the selected item text, for example "UDP" or "TCP";
				// onCreate maps it back by these same names.
				String mobile_transportation_protocoll = (String) mobile_protocoll_spinner
						.getItemAtPosition(mobile_protocoll_spinner.getSelectedItemPosition());
				String wifi_transportation_protocoll = (String) wifi_protocoll_spinner
						.getItemAtPosition(wifi_protocoll_spinner.getSelectedItemPosition());

				// Relative certificate names are put under external storage. For example,
				// "root.pem" becomes "<external dir>/root.pem", and an empty field becomes
				// "<external dir>/". A text that already contains that directory is kept as typed.
				String externalpath = Environment.getExternalStorageDirectory().toString();
				String tlsRootCertName;
				if (!tlsrootcert.getText().toString().contains(externalpath)) {
					tlsRootCertName = Environment.getExternalStorageDirectory() + "/"
							+ tlsrootcert.getText().toString();
				} else {
					tlsRootCertName = tlsrootcert.getText().toString();
				}

				String tlsIntermediateCertName;
				if (!tlsintermediatecert.getText().toString().contains(externalpath)) {
					tlsIntermediateCertName = Environment.getExternalStorageDirectory() + "/"
							+ tlsintermediatecert.getText().toString();
				} else {
					tlsIntermediateCertName = tlsintermediatecert.getText().toString();
				}

				String video_decoder = (String) video_decoder_spinner
						.getItemAtPosition(video_decoder_spinner.getSelectedItemPosition());
				String video_size = (String) video_size_spinner
						.getItemAtPosition(video_size_spinner.getSelectedItemPosition());

				EditText displayName = (EditText) findViewById(R.id.ims_display_name);
				String ims_displayName = displayName.getText().toString();
				if (ims_displayName.length() <= 0) {
				}

				String privateUserName = privateUserNameEdit.getText().toString();
				String countryCode = countryCodeEdit.getText().toString();
				String localPort = localPortEdit.getText().toString();
				// An empty local SIP port becomes "5060". Non-numeric text is not caught here and
				// fails later at parseInt.
				if (localPort.length() == 0) {
					localPort = "5060";
				}

				String port = portEdit.getText().toString();
				// An empty proxy port takes the stored default MSRP port, or "5060" if that read
				// throws. This read happens before "DefaultMsrpPort" is set to "7777" further
				// down, so after one save an empty port becomes 7777.
				if (port.length() == 0) {
					try {

						port = Integer.toString(settingsDb.getDefaultMsrpPort());

					} catch (Exception e) {
						e.printStackTrace();
						port = "5060";
					}
				}
				String s = passwordEdit.getText().toString();
				String homeDomain = domainEdit.getText().toString();
				// The public URI, user@domain, is used as the private identity when no private
				// user name is typed.
				String sipPublicUri = userName + "@" + homeDomain;
				String proxy = imsproxyEdit.getText().toString();
				// An empty proxy address falls back to the home domain, which is then stored for
				// both mobile and Wi-Fi.
				if (proxy.length() == 0) {
					proxy = homeDomain;
				}
				String chatConfUri = chatServer.getText().toString();
				// A conference URI without a dot is completed. For example, "Conference-Factory"
				// with domain d becomes "sip:Conference-Factory@d". A URI that contains a dot, or
				// an empty one, is stored as typed.
				if (chatConfUri != null && chatConfUri.length() > 0
						&& !chatConfUri.contains(".")) {
					if (!chatConfUri.startsWith("sip:")) {
						chatConfUri = "sip:" + chatConfUri;
					}
					if (!chatConfUri.contains("@")) {
						chatConfUri = chatConfUri + "@" + homeDomain;
					}
				}
				String eucUri = eucServer.getText().toString();

				String maxMessage = maxChatMessage.getText().toString();

				// Text that cannot be parsed as an integer, including empty text, stores the
				// default instead: 500 here, 1300 for pager mode messages and 300 for the chat
				// idle duration.
				try {
					settingsDb
							.writeParameter("MaxChatMessageLength", ""
									+ Integer.parseInt(maxMessage));
				} catch (Exception e) {
					settingsDb.writeParameter("MaxChatMessageLength", "500");
				}

				String maxPagerMessage = maxPagerModeMessage.getText().toString();

				try {
					settingsDb.writeParameter("MaxSizePagerModeMessage",
							"" + Integer.parseInt(maxPagerMessage));
				} catch (Exception e) {
					settingsDb.writeParameter("MaxSizePagerModeMessage", "1300");
				}

				String maxChatIdleDurationMessage = maxChatIdleDuration.getText().toString();

				try {
					settingsDb.writeParameter("ChatIdleDuration",
							"" + Integer.parseInt(maxChatIdleDurationMessage));
				} catch (Exception e) {
					settingsDb.writeParameter("ChatIdleDuration", "300");
				}

				settingsDb.setUserProfileImsUserName(userName);
				// An empty private user name stores the public URI built above as the private
				// identity.
				if (privateUserName.length() > 0) {
					settingsDb.setUserProfileImsPrivateId(privateUserName);
				} else {
					settingsDb.setUserProfileImsPrivateId(sipPublicUri);
				}
				// An empty display name leaves the stored one unchanged rather than clearing it.
				if (ims_displayName.length() > 0) {
					settingsDb.setUserProfileImsDisplayName(ims_displayName);
				}
				settingsDb.setUserProfileImsPassword(s);
				settingsDb.setUserProfileImsDomain(homeDomain);
				// Realm and domain are both set from the same domain field.
				settingsDb.setUserProfileImsRealm(homeDomain);

				// A non-numeric local or proxy port throws here into the outer catch. The result
				// becomes RESULT_CANCELED, every write after this point is skipped, an error is
				// shown and the service is not restarted.
				settingsDb.setSipListeningPort(Integer.parseInt(localPort));

				String operatorToForceProxy = "";
				if (operatorToForceProxy.length() > 0) {
					settingsDb.setImsProxyAddrForMobile("");
					settingsDb.setImsProxyPortForMobile(Integer.parseInt(port));
					settingsDb.setImsProxyAddrForWifi("");
					settingsDb.setImsProxyPortForWifi(Integer.parseInt(port));
				} else {
					// Mobile and Wi-Fi get the same proxy address and port. A non-numeric port
					// throws into the outer catch here.
					settingsDb.setImsProxyAddrForMobile(proxy);
					settingsDb.setImsProxyPortForMobile(Integer.parseInt(port));
					settingsDb.setImsProxyAddrForWifi(proxy);
					settingsDb.setImsProxyPortForWifi(Integer.parseInt(port));
				}

				settingsDb.setImConferenceUri(chatConfUri);
				settingsDb.setEndUserConfirmationRequestUri(eucUri);

				// Flags are stored as "true" or "false" text from the checkboxes and radio
				// buttons.
				settingsDb.writeParameter("TelUriFormat",
						Boolean.toString(enable_tel_uri.isChecked()));
				settingsDb.writeParameter("AutoAcceptFileTransfer",
						Boolean.toString(enable_auto_ft.isChecked()));

				settingsDb.writeParameter("GRUU", Boolean.toString(enable_gruu
						.isChecked()));
				settingsDb.writeParameter("SIP_INSTANCE",
						Boolean.toString(enable_sip_instance.isChecked()));

				// Authentication is set to "DIGEST" for both mobile and Wi-Fi on every save; the
				// form has no field for it.
				settingsDb.writeParameter("ImsAuhtenticationProcedureForMobile", "DIGEST");

				settingsDb.writeParameter("SipDefaultProtocolForMobile",
						mobile_transportation_protocoll);

				settingsDb.writeParameter("ImsAuhtenticationProcedureForWifi", "DIGEST");

				settingsDb.writeParameter("SipDefaultProtocolForWifi",
						wifi_transportation_protocoll);

				settingsDb.writeParameter("TlsCertificateRoot", tlsRootCertName);
				settingsDb.writeParameter("TlsCertificateIntermediate",
						tlsIntermediateCertName);

				settingsDb.writeParameter("MessageStoreUrl",
						messageStoreUrl.getText().toString());
				settingsDb.writeParameter("MessageStoreUserName",
						messageStoreUserName.getText().toString());
				settingsDb.writeParameter("MessageStoreUserPwd",
						messageStoreUserPwd.getText().toString());
				settingsDb.writeParameter("MessageStoreSyncTimer",
						messageStoreSyncTimer.getText().toString());

				// The country code is derived from the SIM only when the field is empty; otherwise
				// the typed text is stored as it is.
				TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				String countryCode1 = "";

				// With no country code typed, it is derived from the SIM's country, or from the
				// locale when the SIM gives none. For example, "fi" is upper-cased to "FI",
				// which gives calling code 358 and is stored as "+358".
				if (countryCode.length() == 0) {

					Log.d(DTAG, "Countrycode length 0 find those from sim");
					countryCode1 = mgr.getSimCountryIso();

					if (countryCode1 == null || countryCode1.length() == 0) {
						countryCode1 = Locale.getDefault().getCountry();
						Log.d(DTAG, "SIM in place country is: " + countryCode1);
					}
					countryCode1 = countryCode1.toUpperCase(Locale.getDefault());
					Log.d(DTAG, "SIM in place country to uppercase: " + countryCode1);
					PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
					// PhoneNumberUtil returns 0 for a region it does not know, so an empty or
					// unknown region gives "+0".
					countryCode = "+" + phoneNumberUtil.getCountryCodeForRegion(countryCode1);

					Log.d(DTAG, "SIM in place country code is: " + countryCode);

				}
				settingsDb.setCountryCode(countryCode);

				// countryCode1 is still empty only when a country code was typed. In that case the
				// ISO code is looked up separately: first from the SIM, then from the user name
				// taken as an MSISDN.
				if (countryCode1.length() == 0) {
					Log.d(DTAG, "Country ISO code is not available get in from SIM");
					countryCode1 = mgr.getSimCountryIso();

					Log.d(DTAG, "Country ISO code from SIM is " + countryCode1);
					if (countryCode1.length() == 0) {

						Log.d(DTAG, "Country ISO code is not available get in from MSISDN");
						countryCode1 = PhoneUtils.extractCountryCodeCountryIsoFromMsisdn(userName);

						Log.d(DTAG, "Country ISO code is " + countryCode1 + " from "
								+ userName);
					}
				}
				settingsDb.setCountryCodeCountryIso(countryCode1);

				// With no subscriber id, the user name is stored as the IMSI when the device has
				// no telephony or its SIM is absent. Otherwise the empty or null id is stored as
				// read.
				String imsi = mgr.getSubscriberId();
				if (imsi == null || imsi.length() == 0) {
					// FEATURE_TELEPHONY is false on Wi-Fi only devices.
					if (getApplicationContext().getPackageManager().hasSystemFeature(
							PackageManager.FEATURE_TELEPHONY) == true) {
						if (mgr.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
							imsi = userName;
						}
					} else {
						imsi = userName;
					}
				}
				settingsDb.writeParameter("Imsi", imsi);

				// Builds the codec priority list. Slot i holds the codec whose spinner sits at
				// position i + 1, and slots with no codec stay null.
				String[] codecs = new String[8];

				// If two spinners pick the same rank, the codec checked later in this loop wins
				// the slot. For example, amr at 1 and opus at 1 gives slot 0 "opus". Slots whose
				// rank is unused stay null.
				for (int i = 0; i < 8; i++) {
					if (((Spinner) findViewById(R.id.amr_priority_spinner)).getSelectedItemPosition() == i + 1) {
						codecs[i] = "amr";
					}
					if (((Spinner) findViewById(R.id.opus_priority_spinner)).getSelectedItemPosition() == i + 1) {
						codecs[i] = "opus";
					}
					if (((Spinner) findViewById(R.id.silk_priority_spinner)).getSelectedItemPosition() == i + 1) {
						codecs[i] = "silk";
					}
					if (((Spinner) findViewById(R.id.speex_priority_spinner)).getSelectedItemPosition() == i + 1) {
						codecs[i] = "speex";
					}
					if (((Spinner) findViewById(R.id.g711_priority_spinner)).getSelectedItemPosition() == i + 1) {
						codecs[i] = "g711";
					}
					if (((Spinner) findViewById(R.id.ilbc_priority_spinner)).getSelectedItemPosition() == i + 1) {
						codecs[i] = "ilbc";
					}
					if (((Spinner) findViewById(R.id.g722_priority_spinner)).getSelectedItemPosition() == i + 1) {
						codecs[i] = "g722";
					}
					if (((Spinner) findViewById(R.id.g7221_priority_spinner)).getSelectedItemPosition() == i + 1) {
						codecs[i] = "g7221";
					}

				}
				settingsDb.setVoIPCodecs(codecs);

				// Spinner position 1 stores technology 1; every other position stores 0, matching
				// how onCreate selects it.
				if (((Spinner) findViewById(R.id.chat_messaging_technology_spinner))
						.getSelectedItemPosition() == 1) {
					settingsDb.setChatMessagingTechology(1);
				} else {
					settingsDb.setChatMessagingTechology(0);
				}

				settingsDb
						.setFirstMessageInInvite(((CheckBox) findViewById(R.id.setup_first_message_in_chat_invite))
								.isChecked());
				settingsDb.setMultimediaInChat(((CheckBox) findViewById(R.id.setup_id_multimedia_in_chat))
						.isChecked());
				settingsDb
						.setUseStandaloneMessaging(((CheckBox) findViewById(R.id.setup_id_use_standalone_messaging))
								.isChecked());
				settingsDb
				.setFileTransferThumbnailEnabled(((CheckBox) findViewById(R.id.setup_id_enable_thumbnail_in_picture_share))
						.isChecked());
				settingsDb.writeParameter("SecureMsrpOverWifi",
						Boolean.toString(((CheckBox) findViewById(R.id.setup_id_msrp_over_wifi))
								.isChecked()));
				settingsDb.setStandaloneMessageAuth(((CheckBox) findViewById(R.id.setup_id_standalone_messaging))
						.isChecked());

				settingsDb.writeParameter("CapabilityImageShare",
						Boolean.toString(image_share_capable.isChecked()));
				settingsDb.writeParameter("CapabilityVideoShare",
						Boolean.toString(video_share_capable.isChecked()));
				settingsDb.setCShVideoFormat(video_decoder);
				settingsDb.setCShVideoSize(video_size);

				// One checkbox sets both IP call breakout parameters.
				settingsDb.writeParameter("beIPCallBreakOut",
						Boolean.toString(ip_call_breakout_capability.isChecked()));
				settingsDb.writeParameter("beIPCallBreakOutCS",
						Boolean.toString(ip_call_breakout_capability.isChecked()));
				// IMCAPNonRCS is written again further down from the non-RCS IM box, and that
				// later write is the value that stays stored.
				settingsDb.writeParameter("IMCAPNonRCS",
						Boolean.toString(sms_breakout_capability.isChecked()));

				// Checked HTTP file transfer stores the protocol and the three server fields.
				// Unchecked stores "MSRP" and clears the server address, login and password.
				if (http_ft_capability.isChecked()) {
					settingsDb.writeParameter("FtProtocol", "HTTP");
					settingsDb.writeParameter("FtHttpServerAddr",
							((EditText) findViewById(R.id.http_ft_server_text)).getText().toString());
					settingsDb.writeParameter("FtHttpServerLogin",
							((EditText) findViewById(R.id.http_ft_login_text)).getText().toString());
					settingsDb.writeParameter("FtHttpServerPassword",
							((EditText) findViewById(R.id.http_ft_password_text)).getText().toString());

				} else {
					settingsDb.writeParameter("FtProtocol", "MSRP");
					settingsDb.writeParameter("FtHttpServerAddr", "");
					settingsDb.writeParameter("FtHttpServerLogin", "");
					settingsDb.writeParameter("FtHttpServerPassword", "");
				}

				settingsDb.writeParameter("CapabilityFileTransfer",
						Boolean.toString(ft_capable.isChecked()));
				settingsDb.writeParameter("FtAlwaysOn",
						Boolean.toString(ft_capable_ao.isChecked()));
				settingsDb.writeParameter("CapabilityFileTransferSF",
						Boolean.toString(ft_capable_sf.isChecked()));
				// The maximum number of file transfer sessions is set to 10 on every save.
				settingsDb.writeParameter("MaxFileTransferSessions",
						Integer.toString(10));

				settingsDb.writeParameter("CapabilityImSession",
						Boolean.toString(im_capable.isChecked()));
				settingsDb.writeParameter("ImAlwaysOn",
						Boolean.toString(imCapAlwaysOnCheckBox.isChecked()));
				settingsDb.writeParameter("IMCAPNonRCS",
						Boolean.toString(imCapNonRCSCheckBox.isChecked()));
				settingsDb.writeParameter("CapabilityCsVideo", Boolean.toString(false));
				settingsDb.writeParameter("AutoAcceptGroupChat",
						Boolean.toString(im_auto_accept_gc.isChecked()));
				settingsDb.writeParameter("CapabilityGroupChatSF",
						Boolean.toString(im_enable_gc_sf.isChecked()));
				settingsDb.writeParameter("AutoAcceptChat",
						Boolean.toString(im_auto_accept_chat.isChecked()));
				settingsDb.writeParameter("ImUseReports",
						Boolean.toString(im_reports_capable.isChecked()));
				settingsDb.setImDisplayedNotificationActivated(im_send_displayed_reports_capable
						.isChecked());

				// Marks the profile as manually configured, sets the default MSRP port to "7777"
				// and sets the service and roaming states to active, all before the service is
				// started below.
				settingsDb.writeParameter("ManuallyConfigured", Boolean.toString(true));

				settingsDb.writeParameter("DefaultMsrpPort", "7777");
				settingsDb.setServiceActivationState(true);
				settingsDb.setRoamingAuthorizationState(true);

				settingsDb.writeParameter("StoreForwardServiceWarning",
						Boolean.toString(true));

				// Failures here are printed and skip the rest of this block only; the writes after
				// the block still run. The fields below are written in order, so a failing field
				// stops every write that follows it.
				try {

					Spinner voip_network_spinner = (Spinner) findViewById(R.id.voip_network_spinner);
					// The VoIP network spinner position is converted to a network setting number;
					// see convertVoipNetworkSetting.
					settingsDb.writeParameter("VoipActivationFlag",
							Integer.toString(convertVoipNetworkSetting(voip_network_spinner
									.getSelectedItemPosition())));

					Spinner ft_max_size_spinner = (Spinner) findViewById(R.id.ft_max_size_spinner);
					settingsDb.writeParameter("MaxFileTransferSize",
							(String) ft_max_size_spinner.getItemAtPosition(ft_max_size_spinner
									.getSelectedItemPosition()));

					Spinner ft_warn_size_spinner = (Spinner) findViewById(R.id.ft_warn_size_spinner);
					settingsDb.writeParameter("WarnFileTransferSize",
							(String) ft_warn_size_spinner.getItemAtPosition(ft_warn_size_spinner
									.getSelectedItemPosition()));

					Spinner is_max_size_spinner = (Spinner) findViewById(R.id.is_max_size_spinner);
					settingsDb.writeParameter("MaxImageShareSize",
							(String) is_max_size_spinner.getItemAtPosition(is_max_size_spinner
									.getSelectedItemPosition()));

					EditText maxMSRPChunkSizeEdit = (EditText) findViewById(R.id.setup_msrp_chunk_size);
					EditText maxH264FramePacketSizeEdit = (EditText) findViewById(R.id.setup_h264_packet_frame_max_size);
					String maxMSRPSize = maxMSRPChunkSizeEdit.getText().toString();
					String maxH264FrameSize = maxH264FramePacketSizeEdit.getText().toString();
					// Non-numeric chunk or frame sizes throw here, so the polling, expiry, timeout
					// and refresh values are not written.
					settingsDb.setMSRPChunkMaxSize(Integer.parseInt(maxMSRPSize));
					settingsDb.setH264MaxPacketFrameSize(Integer.parseInt(maxH264FrameSize));

					EditText polling_period_edit = (EditText) findViewById(R.id.polling_period);
					// Defaults used when a field is empty or cannot be parsed: polling 3000,
					// capability expiry 3600, SIP transaction timeout 30.
					int pollingPeriod = 3000;
					String polling_period = polling_period_edit.getText().toString();
					if (polling_period.length() != 0) {
						try {
							pollingPeriod = Integer.parseInt(polling_period);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					settingsDb.writeParameter("CapabilityPollingPeriod",
							Integer.valueOf(pollingPeriod).toString());

					EditText capability_info_expiry_edit = (EditText) findViewById(R.id.capability_info_expiry);
					int expiryTimeout = 3600;
					String capability_info_expiry = capability_info_expiry_edit.getText().toString();
					if (capability_info_expiry.length() != 0) {
						try {
							expiryTimeout = Integer.parseInt(capability_info_expiry);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					settingsDb.writeParameter("CapabilityExpiryTimeout",
							Integer.valueOf(expiryTimeout).toString());

					EditText sip_transaction_timeout = (EditText) findViewById(R.id.sip_transaction_timeout);
					int timeout = 30;
					String sip_transaction = sip_transaction_timeout.getText().toString();
					if (sip_transaction.length() != 0) {
						try {
							timeout = Integer.parseInt(sip_transaction);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					settingsDb.writeParameter("SipTransactionTimeout",
							Integer.valueOf(timeout).toString());

					EditText sip_sessions_refresh_time = (EditText) findViewById(R.id.sip_session_refresh_time);
					String refreshTime = sip_sessions_refresh_time.getText().toString();

					// The refresh time has no default. Empty or non-numeric text throws, which
					// ends this block without writing it.
					settingsDb.writeParameter("SessionRefreshExpirePeriod",
							Integer.valueOf(refreshTime).toString());

				} catch (Exception e) {
					e.printStackTrace();
				}

				// VoIP is taken from its checkbox, while IP video call and its capability are
				// written as false on every save.
				CheckBox enable_voip = (CheckBox) findViewById(R.id.setup_enable_voip_capability);
				settingsDb.writeParameter("VoipEnabled",
						Boolean.toString(enable_voip.isChecked()));
				settingsDb.writeParameter("IpVideoCallEnabled", Boolean.toString(false));
				settingsDb.writeParameter("CapabilityIPVideoCall",
						Boolean.toString(false));

				// Secure RTP over Wi-Fi comes from its checkbox, which onCreate filled from the
				// same key.
				CheckBox enable_secure_rtp = (CheckBox) findViewById(R.id.setup_enable_secure_rtp);
				settingsDb.writeParameter("SecureRtpOverWifi",
						Boolean.toString(enable_secure_rtp.isChecked()));

				// Social presence, presence discovery and the common-stack discovery flag are all
				// written as false, matching the hidden presence widgets.
				settingsDb.writeParameter("SocialPresenceEnabled",
						Boolean.toString(false));

				settingsDb.writeParameter("CapabilitySocialPresence",
						Boolean.toString(false));

				settingsDb.writeParameter("CapabilityPresenceDiscovery",
						Boolean.toString(false));

				settingsDb.writeParameter("CapabilityDiscoveryCommonStack",
						Boolean.toString(false));

				// The user's own contact entry is deleted after the profile changes.
				ContactsManager cm = ContactsManager.getInstance();
				cm.deleteMyContact();

				// An empty user name is reported only after every write above has been made, so
				// the settings stay stored while the result is RESULT_CANCELED and the service is
				// not started.
				if (userName == null || userName.equals("")) {
					setResult(RESULT_CANCELED);
					Utils.showMessage(this,
							getString(R.string.setup_error_label_set_account));
					return;
				}
				setResult(RESULT_OK);
			} catch (Exception e) {
				// Any exception from the parsing or writing above lands here. Writes made before
				// it stay stored, and the service is left as it was.
				setResult(RESULT_CANCELED);
				Utils.showMessage(this, getString(R.string.message_item_failed));
				return;
			}

			// Registered on the first successful save and kept until onDestroy, so later saves
			// reuse the same receiver.
			if (!receiverRegistered) {
				receiver = new ServiceConnectedBroadcastReceiver();
				IntentFilter filter = new IntentFilter("fi.dormeza.rcshub.SERVICE_STATUS");
				registerReceiver(receiver, filter);
				receiverRegistered = true;
			}

			// A running service is stopped first with isStarting false. Its stopped broadcast then
			// makes mHandler start it again, and the dialog stays up until SET_STARTED.
			if (ClientApiUtils.isServiceStarted(this)) {

				RestartProgressDialog = showProgressDialog(this, getResources().getString(
						R.string.label_verifying));
				new StopServiceTask().execute();
				isStarting = false;

			} else {

				RestartProgressDialog = showProgressDialog(this, getResources().getString(
						R.string.label_verifying));
				// isStarting is set before the start task runs, so a stopped broadcast during this
				// start is treated as a failure rather than as part of a restart.
				isStarting = true;

				StartServiceTask startServiceTask = new StartServiceTask();
				startServiceTask.execute();
			}
		}

	}

	/**
	 * Maps the VoIP network spinner position to a stored number: 0 gives 1, 1 gives 8, 2 gives 9,
	 * 3 gives 12, 4 gives 13 and 5 gives 14. Any other position, such as the 6 that onCreate
	 * selects, gives 15.
	 */
	private int convertVoipNetworkSetting(int spinnerSelection) {
		int networkSetting = 15;

		switch (spinnerSelection) {
			case 0:
				networkSetting = 1;
				break;
			case 1:
				networkSetting = 8;
				break;
			case 2:
				networkSetting = 9;
				break;
			case 3:
				networkSetting = 12;
				break;
			case 4:
				networkSetting = 13;
				break;
			case 5:
				networkSetting = 14;
				break;
			default:
				break;
		}

		return networkSetting;
	}

	/**
	 * Shows an indeterminate dialog that the user can cancel. Cancelling it closes only the dialog
	 * and does not stop a service start or stop already under way.
	 */
	public static ProgressDialog showProgressDialog(Activity activity, String msg) {
		ProgressDialog dlg = new ProgressDialog(activity);
		dlg.setMessage(msg);
		dlg.setIndeterminate(true);
		dlg.setCancelable(true);
		dlg.show();
		return dlg;
	}

	/**
	 * Same as the overload above, with a title added.
	 */
	public static ProgressDialog showProgressDialog(Activity activity, String title, String msg) {
		ProgressDialog dlg = new ProgressDialog(activity);
		dlg.setMessage(msg);
		dlg.setTitle(title);
		dlg.setIndeterminate(true);
		dlg.setCancelable(true);
		dlg.show();
		return dlg;
	}

	/**
	 * Hide progress dialog
	 */
	public void hideProgressDialog() {
		// Dismisses only a dialog that is still showing and clears the reference, so later calls
		// do nothing.
		if (RestartProgressDialog != null && RestartProgressDialog.isShowing()) {
			RestartProgressDialog.dismiss();
			RestartProgressDialog = null;
		}
	}

	/**
	 * Converts the service status broadcast into handler messages. Status 1 sends SET_STARTED and
	 * status 3 sends SET_STOPPED; any other value, including the default 0 when the extra is
	 * missing, is ignored.
	 */
	private class ServiceConnectedBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Compares the action case-insensitively with the one the filter registers.
			if (intent.getAction().equalsIgnoreCase("fi.dormeza.rcshub.SERVICE_STATUS")) {
				int status = intent.getIntExtra("status", 0);

				if (status == 1) {
					mHandler.sendEmptyMessage(SET_STARTED);
					Log.d("ServiceConnectedBroadcastReceiver", "SET_STARTED");
				} else if (status == 3) {
					mHandler.sendEmptyMessage(SET_STOPPED);
					Log.d("ServiceConnectedBroadcastReceiver", "SET_STOPPED");
				}
			}
		}
	}

	/**
	 * Keeps the private user name equal to user@domain while either source field is edited. It
	 * acts only when both fields are non-empty, so clearing one keeps the last combined value.
	 */
	private TextWatcher mPrivateUsernameAutoFormatter = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			EditText privateUserNameEdit = (EditText) findViewById(R.id.setup_private_username);
			EditText usernameEdit = (EditText) findViewById(R.id.setup_identity);
			EditText domainEdit = (EditText) findViewById(R.id.setup_realm);
			String username = usernameEdit.getText().toString();
			String domain = domainEdit.getText().toString();

			// The private name is rebuilt from the current text of both fields on every change,
			// not only from the changed characters.
			if (username.length() > 0 && domain.length() > 0) {
				privateUserNameEdit.setText(username + "@" + domain);
			}
		}

	};

	/**
	 * Connects to the presence API on a background thread, asks it to refresh this user's service
	 * capabilities, then disconnects. A progress dialog is shown while this runs, and a toast
	 * reports the outcome.
	 */
	private class RefreshServiceCapabilitiesTask extends AsyncTask<Void, Void, Boolean> {

		private PresenceApi mPresenceApi = null;
		private Object mWaitApiConnection = new Object();
		private ClientApiListener mPresenceApiListener = null;
		private boolean mIsApiConnected = false;
		private ProgressDialog mProgressDialog = null;

		@Override
		protected void onPreExecute() {
			mProgressDialog = showProgressDialog(SettingsActivity.this, "");
		}

		@Override
		protected Boolean doInBackground(Void... dummy) {

			Log.d(DTAG, "AcceptInvitationTask.doInBackground");

			boolean refreshOk = false;

			try {
				mPresenceApi = new PresenceApi(getApplicationContext());
				mPresenceApiListener = new ClientApiListenerImpl();
				mPresenceApi.addApiEventListener(mPresenceApiListener);

				// connectApi is called while holding the lock, and each callback must take the
				// same lock before it can notify. A callback therefore cannot notify before this
				// thread is waiting. The wait ends on any of the three callbacks.
				synchronized (mWaitApiConnection) {
					mPresenceApi.connectApi();
					Log.d(DTAG, "RefreshServiceCapabilitiesTask.doInBackground - WAIT");
					mWaitApiConnection.wait();
					Log.d(DTAG, "RefreshServiceCapabilitiesTask.doInBackground - END WAIT");
				}

				// The refresh is attempted only after a connected callback. After a disabled or
				// disconnected callback the result stays false, and a failure toast is shown.
				if (mIsApiConnected) {
					refreshOk = mPresenceApi.refreshMyServiceCapabilities();
					mPresenceApi.removeApiEventListener(mPresenceApiListener);
					mPresenceApi.disconnectApi();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			Log.d(DTAG, "RefreshServiceCapabilitiesTask.doInBackground END");

			return refreshOk;
		}

		@Override
		protected void onPostExecute(Boolean refreshOk) {
			// The dialog is dismissed before the toast, whether the refresh succeeded or not.
			mProgressDialog.dismiss();

			if (refreshOk) {
				Toast.makeText(getApplicationContext(), getString(R.string.label_done),
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplicationContext(),
						getString(R.string.message_item_failed), Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * Each callback wakes the waiting background thread; only the connected callback also sets
		 * the flag that allows the refresh.
		 */
		private class ClientApiListenerImpl implements ClientApiListener {
			@Override
			public void handleApiDisconnected() {
				Log.d(DTAG, "RefreshServiceCapabilitiesTask.handleApiDisconnected");
				synchronized (mWaitApiConnection) {
					mWaitApiConnection.notifyAll();
				}
			}

			@Override
			public void handleApiDisabled() {
				Log.d(DTAG, "RefreshServiceCapabilitiesTask.handleApiDisabled");
				synchronized (mWaitApiConnection) {
					mWaitApiConnection.notifyAll();
				}
			}

			@Override
			public void handleApiConnected() {
				Log.d(DTAG, "RefreshServiceCapabilitiesTask.handleApiConnected");
				// The flag is set before notifyAll, so the woken thread sees it as true.
				mIsApiConnected = true;
				synchronized (mWaitApiConnection) {
					mWaitApiConnection.notifyAll();
				}
			}
		}

	}

	/**
	 * Starts the core service. The background thread only posts the launch to mHandler, so the
	 * launch itself runs on the main thread where the handler was created. Success is reported
	 * later by the status broadcast.
	 */
	private class StartServiceTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Exceptions from the launch are printed and go no further. The progress dialog then
			// stays until a status broadcast arrives.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						LauncherUtils.launchRcsCoreService(getApplicationContext());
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
	 * Stops the core service and clears all notification session handlers. Like the start task, it
	 * hands the work to the main thread through mHandler.
	 */
	private class StopServiceTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The service is stopped before the session handlers are cleared; the stopped
			// broadcast then leads to SET_STOPPED in mHandler.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						stopService(new Intent(mContext, RcsCoreService.class));
						NotificationService.clearAllSessionHandlers();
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
	 * Status callbacks from the base activity are ignored on this screen.
	 */
	@Override
	public void updateProfileMenuItemByStatus() {

	}

	@Override
	public void registrationStatusChanged(boolean isRegistered) {
	}

	@Override
	public void serviceActivationStatusChanged(boolean serviceActivated) {
	}

	@Override
	public void capabilityPollingStatusChanged(boolean capPollingActivated) {
	}

	/**
	 * The title setters are overridden with empty bodies, so calls to them change nothing. The
	 * action bar title is set directly in setupActionBar.
	 */
	@Override
	public void setTitle(String title) {

	}

	@Override
	public void setTitle(CharSequence title) {

	}

	@Override
	public void setTitleWithIcon(CharSequence title, int iconResId) {

	}

	@Override
	public void setSubtitle(String subtitle) {

	}
}
