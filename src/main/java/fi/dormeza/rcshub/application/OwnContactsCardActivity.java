/*
 * Shows and edits the user's own presence profile: availability, status message, favorite link and
 * avatar. Each edit changes the in-memory mMyPresenceInfo, redraws the affected views, then calls
 * publishPresenceInfoContent. That method starts a background task that sends the whole record
 * through PresenceApi and posts the outcome back to handleProfileUpdated on the UI thread. On
 * failure, that handler reloads the stored record from ContactsManager and redraws everything.
 * Listener callbacks keep mPresenceApiConnected and mImsConnected current, and these two flags
 * gate both publishing and availability changes; two broadcast receivers reload the record or
 * refresh the warning text.
 */
package fi.dormeza.rcshub.application;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.addressbook.AuthenticationService;
import fi.dormeza.rcshub.presence.FavoriteLinkEditorDialogFragment;
import fi.dormeza.rcshub.presence.StatusMessageEditorDialogFragment;
import fi.dormeza.rcshub.provider.eab.ContactsManager;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.RcsCoreService;
import fi.dormeza.rcshub.service.api.client.ClientApiListener;
import fi.dormeza.rcshub.service.api.client.ImsEventListener;
import fi.dormeza.rcshub.service.api.client.presence.FavoriteLink;
import fi.dormeza.rcshub.service.api.client.presence.Geoloc;
import fi.dormeza.rcshub.service.api.client.presence.PhotoIcon;
import fi.dormeza.rcshub.service.api.client.presence.PresenceApi;
import fi.dormeza.rcshub.service.api.client.presence.PresenceInfo;
import fi.dormeza.rcshub.settings.SimpleSettingsActivity;
import fi.dormeza.rcshub.utils.FileUriUtils;
import fi.dormeza.rcshub.utils.RoundedRectBitmapDrawable;
import fi.dormeza.rcshub.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Receivers and the PresenceApi connection are created in onCreate and released in onDestroy,
 * while the IMS event listener only lives between onResume and onPause.
 */
public class OwnContactsCardActivity extends BaseActivity {

	private static final String DTAG = "OwnContactsCardActivity";

	/**
	 * Request code passed to startActivityForResult for the camera capture and matched again in
	 * onActivityResult.
	 */
	private static final int PICK_IMAGE_FROM_CAMERA = 0;

	/**
	 * Request code for the gallery chooser; it must differ from PICK_IMAGE_FROM_CAMERA so
	 * onActivityResult can tell the two results apart.
	 */
	private static final int PICK_IMAGE_FROM_GALLERY = 1;

	private static final String MIME_TYPE_ANY_IMAGE = "image/*";

	/**
	 * Target edge length in pixels: createAvatarFromBitmap scales the shorter side down to this,
	 * and cropAvatar cuts a centred square of at most this size.
	 */
	private static final int AVATAR_PIXEL_SIZE = 128;

	/**
	 * JPEG quality on the 0-100 scale of Bitmap.compress, used when encoding the avatar bytes
	 * stored in the PhotoIcon.
	 */
	private static final int AVATAR_COMPRESSION_QUALITY = 85;

	private View mAvailabilityAvailableButton;

	private View mAvailabilityBusyButton;
	
	/**
	 * Filled once in onCreate from the RcsSettings singleton and read by updateTitleStatusText.
	 */
	private RcsSettings mSettings = null;

	/**
	 * IMS registration state, seeded from settings in onCreate and overwritten by each IMS_STATUS
	 * broadcast; it is one of the three conditions that hide the warning text.
	 */
	protected boolean mRegistered = false;
	
	/**
	 * File Uri handed to the camera as EXTRA_OUTPUT, or null when no output file could be made;
	 * getUriOfLastCapturedMediaFile prefers it over a gallery lookup.
	 */
	Uri mLastCapturedMediaFileUri = null;

	private TextView mStatusMessageTextView = null;

	/**
	 * Working copy that every edit mutates before publishing; it is replaced wholesale by
	 * ContactsManager data when a publish fails or a newer stored copy is broadcast.
	 */
	private PresenceInfo mMyPresenceInfo = null;

	/**
	 * Becomes true the first time the avatar has a non-zero width, which stops the pre-draw
	 * listener from re-running the layout on every frame.
	 */
	private boolean mAvatarLayoutInitialUpdateDone = false;

	/**
	 * Created on the UI thread in onCreate, so runnables posted from the background task and from
	 * receivers run on that thread and may touch views.
	 */
	Handler mHandler = null;

	/**
	 * True only between handleApiConnected and a disconnect or disable callback; setAvailability
	 * and the publish task both require it.
	 */
	protected boolean mPresenceApiConnected = false;

	/**
	 * Tracks IMS connectivity from the event listener and from the direct query in onResume;
	 * required together with mPresenceApiConnected before anything is published.
	 */
	protected boolean mImsConnected = false;

	private PresenceApi mPresenceApi = null;

	private ContactsManager mContactsManager = null;

	private OwnContactsCardActivity.RegistrationStateBroadcastReceiver mRegistrationReceiver = null;

	/**
	 * Set when the location settings screen is opened from showSettingsAlert and cleared again on
	 * the next onResume.
	 */
	private boolean mSettingsCalled = false;

	/**
	 * Each callback only updates the connection flag and repaints the availability buttons;
	 * publishing reads the flag later.
	 */
	protected ClientApiListener mPresenceApiApiListener = new ClientApiListener() {
		@Override
		public void handleApiDisconnected() {
			mPresenceApiConnected = false;
			updateAvailabilityButtons();
		}

		@Override
		public void handleApiDisabled() {
			mPresenceApiConnected = false;
			updateAvailabilityButtons();
		}

		@Override
		public void handleApiConnected() {
			mPresenceApiConnected = true;
			updateAvailabilityButtons();
		}
	};

	/**
	 * Registered in onResume and removed in onPause, so IMS changes while paused are not seen
	 * here; onResume queries the state directly to make up for that.
	 */
	protected ImsEventListener mImsEventListener = new ImsEventListener() {
		@Override
		public void handleImsDisconnected(int accessType) {
			mImsConnected = false;
			updateAvailabilityButtons();
		}

		@Override
		public void handleImsConnected() {
			mImsConnected = true;
			updateAvailabilityButtons();
		}
	};

	private MyPresenceInfoReceiver mMyPresenceInfoReceiver = null;

	/**
	 * Non-null while the status editor is showing, which keeps openStatusMessageEditor from
	 * stacking a second dialog; cleared on accept, cancel and in onDestroy.
	 */
	private StatusMessageEditorDialogFragment mStatusMessageDialog = null;

	/**
	 * Same single-instance guard as mStatusMessageDialog, for the favorite link editor.
	 */
	private FavoriteLinkEditorDialogFragment mFavoriteLinkDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.own_profile_layout);

		// Orientation is locked, so a rotation does not recreate the activity and lose the
		// unpublished in-memory presence record or open dialog references.
		Utils.lockScreenOrientation(this);
		mHandler = new Handler();
		
		mSettings = RcsSettings.getInstance();
		mRegistered = mSettings.isServiceRegistered();
		
		mContactsManager = ContactsManager.getInstance();

		// Get account
        Account account = AuthenticationService.getAccount(this.getApplicationContext(), getString(2131231163));

        // Without an account a service notification is raised instead of creating the own contact;
        // the presence info is still read right after, whichever branch runs.
        if(account == null){
        	RcsCoreService.addRcsServiceNotification(true);
        }else{
        	// Create my contact
            mContactsManager.createMyContact();
        }
		
		// Later code dereferences this record without null checks in most places, so
		// ContactsManager is expected to return an object here.
		mMyPresenceInfo = mContactsManager.getMyPresenceInfo();

		mAvailabilityAvailableButton = findViewById(R.id.availabilityAvailableButton);
		mAvailabilityAvailableButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "open" and "closed" are the presence status strings written into PresenceInfo by
				// the two availability buttons.
				setAvailability("open");
			}
		});

		mAvailabilityBusyButton = findViewById(R.id.availabilityBusyButton);
		mAvailabilityBusyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setAvailability("closed");
			}
		});

		mStatusMessageTextView = (TextView) findViewById(R.id.statusMessageTextView);
		findViewById(R.id.statusMessageLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openStatusMessageEditor();
			}
		});

		// Registering the empty-avatar border lets a long press show its menu, and the click
		// listener below opens the same menu on a plain tap.
		registerForContextMenu(findViewById(R.id.defaultAvatarBorder));
		findViewById(R.id.defaultAvatarBorder).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openContextMenu(v);
			}
		});

		// Setup settings button
		findViewById(R.id.settingsItem).setOnClickListener(new View.OnClickListener() {
			// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing settings activity forward instead
			// of stacking a new one; the options menu item does the same.
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OwnContactsCardActivity.this, SimpleSettingsActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});

		// Setup presence API
		mPresenceApi = new PresenceApi(this);
		// The listener is added before connectApi so an immediate connection callback cannot be
		// missed.
		mPresenceApi.addApiEventListener(mPresenceApiApiListener);
		mPresenceApi.connectApi();

		// Setup content
		refreshContent();

		// Debug
		Log.d(DTAG, "status: " + mMyPresenceInfo.getPresenceStatus());
		Log.d(DTAG, "status text: " + mMyPresenceInfo.getFreetext());
		Log.d(DTAG, "favorite link: " + mMyPresenceInfo.getFavoriteLink());
		Log.d(DTAG, "location " + mMyPresenceInfo.getGeoloc());
		Log.d(DTAG, "photo: " + mMyPresenceInfo.getPhotoIcon());
		Log.d(DTAG, "time stamp: " + mMyPresenceInfo.getTimestamp());

		// Listen for presence status changes
		mMyPresenceInfoReceiver = new MyPresenceInfoReceiver();
		// One receiver instance is registered twice, once per action; the single
		// unregisterReceiver in onDestroy removes both registrations.
		registerReceiver(mMyPresenceInfoReceiver, new IntentFilter("fi.dormeza.rcshub.presence.MY_PRESENCE_INFO_CHANGED"));
		registerReceiver(mMyPresenceInfoReceiver, new IntentFilter("fi.dormeza.rcshub.presence.MY_CONTACT_PHOTO_CHANGED"));

		// Listen Registration Manager Broadcasts
		mRegistrationReceiver = new OwnContactsCardActivity.RegistrationStateBroadcastReceiver();
		// Registration broadcasts update mRegistered and the warning text; this receiver is
		// unregistered and nulled in onDestroy.
		registerReceiver(mRegistrationReceiver, new IntentFilter("fi.dormeza.rcshub.IMS_STATUS"));

		setupActionBar();
		
		// Show warning text
		updateTitleStatusText();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		// The menu resource is chosen by comparing the pressed view with the current views, so the
		// same context-menu path serves the location, link and both avatar states.
		if (v.equals(findViewById(R.id.locationItemMenuOverflow))) {
			inflater.inflate(R.menu.own_profile_location_item_menu, menu);
		} else if (v.equals(findViewById(R.id.favoriteLinkItemMenuOverflow))) {
			inflater.inflate(R.menu.own_profile_favorite_link_item_menu, menu);
		} else if (v.equals(findViewById(R.id.avatar))) {
			inflater.inflate(R.menu.own_profile_avatar_menu, menu);
		} else if (v.equals(findViewById(R.id.defaultAvatarBorder))) {
			inflater.inflate(R.menu.own_profile_empty_avatar_menu, menu);
		}
	}

	@SuppressLint("InlinedApi")
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		// Handled items return true to consume the selection; unknown ids fall through to the
		// default branch and take the superclass result.
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.menu_item_favorite_link_edit: {
				openFavoriteLinkEditor();
			}
			break;
			
			case R.id.menu_item_location_edit: 
			case R.id.menu_item_location_pick_from_map: {
			}
			break;
			
			case R.id.menu_item_location_clear: {
			}
			break;
			
			case R.id.menu_item_favorite_link_clear: {
				// Clearing the link redraws the row first, so the add item appears at once, and
				// then publishes; a failed publish restores the stored link.
				mMyPresenceInfo.setFavoriteLink(null);
				updateFavoriteLinkItem();
				publishPresenceInfoContent();
			}
			break;
			
			case R.id.menu_item_avatar_select_from_camera: {
				// Create intent to take a picture and return control to the calling application
				mLastCapturedMediaFileUri = null;
				// The Uri is reset just before this, so a Uri left over from an earlier capture is
				// not reused if no new output file can be made.
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				
				// Get output media file, the image will be saved to this file
				File file = Utils.getOutputMediaFile(1);
				
				// With no file, the intent goes out without EXTRA_OUTPUT, and onActivityResult
				// must rely on the returned intent data or the last added photo instead.
				if(file != null){
					if (!file.exists()) {
						try {
							// mkdirs creates any missing parent directories; an IOException is
							// only printed, and the Uri is still passed to the camera.
							file.getParentFile().mkdirs();
							file.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} 
					
					// Kept in a field because the camera result intent may carry no data when an
					// output file was given.
					mLastCapturedMediaFileUri = Uri.fromFile(file);
					// Set the file for saving captured image
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mLastCapturedMediaFileUri);
				}
				
				// Start image capture activity
				startActivityForResult(intent, PICK_IMAGE_FROM_CAMERA);
				
			}
			break;
			
			case R.id.menu_item_avatar_select_from_gallery: {
				Intent intent = new Intent();
			    intent.setType(MIME_TYPE_ANY_IMAGE);
			    intent.setAction(Intent.ACTION_GET_CONTENT);
			    // EXTRA_LOCAL_ONLY exists from Honeycomb on; it limits the pickers to content
			    // already on the device.
			    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			    	intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			    }
			    // CATEGORY_OPENABLE limits results to Uris that can be opened as streams, which
			    // createAvatarFromFile needs when it resolves a file path.
			    intent.addCategory(Intent.CATEGORY_OPENABLE);
			    startActivityForResult(Intent.createChooser(intent,
                        getResources().getString(R.string.select_image_dlg_title)), PICK_IMAGE_FROM_GALLERY);
			}
			break;
			
			case R.id.menu_item_avatar_remove: {
				// Removing the photo flips updateAvatarLayout into its empty-avatar branch before
				// the change is published.
				mMyPresenceInfo.setPhotoIcon(null);
				updateAvatarLayout();
				publishPresenceInfoContent();
			}
			break;

			default: 
				result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu thisMenu) {
		getSupportMenuInflater().inflate(R.menu.own_contacts_card_menu, thisMenu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			// The action bar home button is shown as up (see setupActionBar) and simply closes
			// this screen.
			case android.R.id.home: {
				finish();
			}
			break;
			
			case R.id.menu_item_settings: {
				Intent intent = new Intent(OwnContactsCardActivity.this, SimpleSettingsActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				break;
			}
			
			default: 
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	/**
	 * The warning is hidden only when the profile is configured, the service is activated and IMS
	 * is registered. Otherwise the first matching reason wins: deactivated, then roaming without
	 * authorization, then the generic text. Example: activated, configured, unregistered and not
	 * roaming gives the generic text.
	 */
	private void updateTitleStatusText() {
		TextView joynsServicesStatusTextView = (TextView) findViewById(R.id.joynServicesStatusTextCC);
		if (joynsServicesStatusTextView != null) {
			if (mSettings.isUserProfileConfigured() && mSettings.isServiceActivated() && mRegistered) {
				// Text is not visible
				joynsServicesStatusTextView.setVisibility(View.GONE);
			} else if(!mSettings.isServiceActivated()){
				joynsServicesStatusTextView.setVisibility(View.VISIBLE);
		    	joynsServicesStatusTextView.setText(R.string.status_joyn_services_disabled);
			} else if (Utils.isMobileNetworkRoaming(getApplicationContext()) && !mSettings.isRoamingAuthorized() && mSettings.isUserProfileConfigured()) {
				// Roaming is only reported when the profile is configured; with an unconfigured
				// profile the generic text is shown instead.
				joynsServicesStatusTextView.setVisibility(View.VISIBLE);
		    	joynsServicesStatusTextView.setText(R.string.status_joyn_services_disabled_when_roaming);
			} else {
				joynsServicesStatusTextView.setVisibility(View.VISIBLE);
		        joynsServicesStatusTextView.setText(2131230978);
			}
		}
	}
	
	/**
	 * Sets the actionbar
	 */
	private void setupActionBar() {
		Log.d(DTAG, "setupActionBar");
		setupActionBarTitleTextColors();

		ActionBar actionBar = getSupportActionBar();
		// Home-as-up is enabled while the home icon is hidden, so the up affordance appears
		// without the app icon.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle(R.string.profile_title);
	}

	/**
	 * The avatar bitmap is scaled to the ImageView's measured size, which is zero before the first
	 * layout pass. In that case a pre-draw listener is added and this method runs again once a
	 * width is known.
	 */
	private void updateAvatarLayout() {
		ImageView avatar = (ImageView) findViewById(R.id.avatar);
		if (avatar != null) {
			try{
				if (avatar.getWidth() <= 0) {
					ViewTreeObserver vto = avatar.getViewTreeObserver();
					vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
						@Override
						public boolean onPreDraw() {
							// The listener returns true so drawing continues; the flag check makes
							// it a no-op after the first successful update.
							if ((!mAvatarLayoutInitialUpdateDone) && (findViewById(R.id.avatar).getWidth() > 0)) {
								// Update the layout when the avatar size is known
								updateAvatarLayout();
							}
							return true;
						}
					});
				} else {
					// Marking the update done here, before decoding, also stops the pre-draw
					// listener if decoding later throws.
					mAvatarLayoutInitialUpdateDone = true;
					
					// Set roundCorner
					int cornerRadius = getResources().getDimensionPixelSize(R.dimen.contact_details_avatar_corner_radius);  
					// A zero margin makes RoundedRectBitmapDrawable fill the whole view; only the
					// corners are rounded by cornerRadius.
					int margin = 0;
					
					if (mMyPresenceInfo.getPhotoIcon() != null) {
						byte[] data = mMyPresenceInfo.getPhotoIcon().getContent();
						// The stored JPEG bytes are decoded and scaled to exactly the view's width
						// and height before being wrapped in the rounded drawable.
						Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length); 
						Bitmap scaled = Bitmap.createScaledBitmap(bmp, avatar.getWidth(), avatar.getHeight(), true);
						bmp = scaled;
						
						avatar.setScaleType(ImageView.ScaleType.CENTER);
						avatar.setImageDrawable(new RoundedRectBitmapDrawable(bmp, cornerRadius, margin));
						
						// With a photo, the avatar itself carries the avatar menu (change or
						// remove) and the empty-avatar border is hidden.
						registerForContextMenu(avatar);
						avatar.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								openContextMenu(v);
							}
						});
						findViewById(R.id.defaultAvatarBorder).setVisibility(View.GONE);
					} else {
						avatar.setScaleType(ImageView.ScaleType.CENTER);
						avatar.setImageDrawable(new RoundedRectBitmapDrawable(BitmapFactory.decodeResource(getResources(),
								R.drawable.ic_contact_details_empty_contact_image), cornerRadius, margin));
						
						// Without a photo, the avatar stops reacting, and the visible border takes
						// over with the empty-avatar menu set up in onCreate.
						unregisterForContextMenu(avatar);
						avatar.setOnClickListener(null);
						avatar.setClickable(false);
						
						findViewById(R.id.defaultAvatarBorder).setVisibility(View.VISIBLE);
					}
					
				}
			} catch (Exception e) {
				// Any failure while decoding or scaling is only printed, leaving the previous
				// avatar image on screen.
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.sendScreenToTracker(OwnContactsCardActivity.this, this.getLocalClassName());
	}

	@Override
	protected void onResume() {
		Log.d(DTAG, "onResume IN");
		super.onResume();
		
		try{
			// When the API is down, a reconnect is requested and the flag is later set by
			// handleApiConnected. When it is up, the IMS state is re-read, because IMS events were
			// not received while paused.
			if (!mPresenceApiConnected) {
				mPresenceApi.connectApi();
			} else {
				mImsConnected = mPresenceApi.isImsConnected(getApplicationContext());
			}
			// Any exception from connecting or querying is swallowed, and the button repaint is
			// skipped with it.
			updateAvailabilityButtons();
		} catch (Exception e) {
			// Nothing to do
		}
			
		// Paired with removeImsEventListener in onPause so the listener is held only while this
		// activity is in the foreground.
		mPresenceApi.addImsEventListener(mImsEventListener);

		if (mSettingsCalled) {
			mSettingsCalled = false;
		}

		Log.d(DTAG, "onResume OUT");
	}

	@Override
	protected void onPause() {
		Log.d(DTAG, "onPause IN");
		super.onPause();

		mPresenceApi.removeImsEventListener(mImsEventListener);
		Log.d(DTAG, "onPause OUT");
	}

	@Override
	protected void onDestroy() {
		Log.d(DTAG, "onStop IN");
		super.onDestroy();

		// Detaching the dialog listeners keeps a dialog that outlives the activity from calling
		// back into it.
		if (mStatusMessageDialog != null) {
			mStatusMessageDialog.setOnActionListener(null);
			mStatusMessageDialog = null;
		}

		if (mFavoriteLinkDialog != null) {
			mFavoriteLinkDialog.setOnActionListener(null);
			mFavoriteLinkDialog = null;
		}

		// The listener is removed before disconnecting, so the disconnect itself does not trigger
		// a repaint.
		mPresenceApi.removeApiEventListener(mPresenceApiApiListener);
		mPresenceApi.disconnectApi();
		unregisterReceiver(mMyPresenceInfoReceiver);
		if (mRegistrationReceiver != null) {
			unregisterReceiver(mRegistrationReceiver);
		}
		
		mRegistrationReceiver = null;
		Log.d(DTAG, "onStop OUT");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Resolves every activity that can handle the intent and adds an explicit copy aimed at each
	 * one. Both output lists grow together and stay index-aligned. Activities whose application
	 * label is empty or cannot be read are skipped, and a null intent leaves both lists unchanged.
	 */
	private void getAvailableIntentInfo(Intent intent, List<Intent> foundIntents, List<String> foundIntentNames) {
		if (intent != null) {
			PackageManager pm = getPackageManager();
			List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, 0);
			for (ResolveInfo resInfo : resInfos) {
				Intent finalIntent = new Intent(intent);
				finalIntent.setComponent(new ComponentName(resInfo.activityInfo.packageName, resInfo.activityInfo.name));
				try {
					String name = (String) pm.getApplicationLabel(pm.getApplicationInfo(resInfo.activityInfo.packageName, 0));
					if ((name != null) && !name.isEmpty()) {
						foundIntents.add(finalIntent);
						foundIntentNames.add(name);
					}
				} catch (Exception e) {
					// NOP
				}
			}
		}
	}

	/**
	 * Changes are accepted only with a loaded record and both connections up; otherwise a toast is
	 * shown at the top of the screen. When accepted, the record is republished even if the status
	 * did not change.
	 */
	public void setAvailability(String presenceStatus) {
		if (mMyPresenceInfo != null && mPresenceApiConnected && mImsConnected) {
			String currentStatus = mMyPresenceInfo.getPresenceStatus();
			if (!currentStatus.equals(presenceStatus)) {
				mMyPresenceInfo.setPresenceStatus(presenceStatus);
			}
			updateAvailabilityButtons();
			publishPresenceInfoContent();
		} else {
			Toast t = Toast.makeText(OwnContactsCardActivity.this, 2131230978, Toast.LENGTH_LONG);
			t.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
			t.show();
		}
	}

	/**
	 * The dialog is pre-filled with the current free text; accepting stores the new text, redraws
	 * the row and publishes.
	 */
	private void openStatusMessageEditor() {
		if (mStatusMessageDialog == null) {
			mStatusMessageDialog = (new StatusMessageEditorDialogFragment())
					.setMessage(mMyPresenceInfo.getFreetext())
					.setOnActionListener(new StatusMessageEditorDialogFragment.OnActionListener() {
				@Override
				public void onAccepted(String message) {
					mStatusMessageDialog = null;
					mMyPresenceInfo.setFreetext(message);
					updateStatusMessageItem();
					publishPresenceInfoContent();
				}
				@Override
				public void onDialogCanceled() {
					mStatusMessageDialog = null;
				}
			});
			mStatusMessageDialog.show(getSupportFragmentManager(), null);
		}
	}

	/**
	 * A missing link pre-fills both fields with empty strings so the dialog opens blank.
	 */
	private void openFavoriteLinkEditor() {
		if (mFavoriteLinkDialog == null) {
			FavoriteLink favoriteLink = mMyPresenceInfo.getFavoriteLink();
			String linkCaption;
			if (favoriteLink != null) {
				linkCaption = favoriteLink.getName();
			} else {
				linkCaption = "";
			}
			String linkUrl = favoriteLink != null ? favoriteLink.getLink() : "";
			mFavoriteLinkDialog = (new FavoriteLinkEditorDialogFragment())
					.setLinkCaption(linkCaption).setLink(linkUrl)
					.setOnActionListener(new FavoriteLinkEditorDialogFragment.OnActionListener() {
				@Override
				public void onAccepted(String linkCaption, String link) {
					mFavoriteLinkDialog = null;
					// An empty or null link clears the whole favorite link, dropping any caption
					// typed without a URL.
					if ((link != null) && (link.length() > 0)) {
						mMyPresenceInfo.setFavoriteLink(new FavoriteLink(linkCaption, link));
					} else {
						mMyPresenceInfo.setFavoriteLink(null);
					}
					updateFavoriteLinkItem();
					publishPresenceInfoContent();
				}
				@Override
				public void onDialogCanceled() {
					mFavoriteLinkDialog = null;
				}
			});
			mFavoriteLinkDialog.show(getSupportFragmentManager(), null);
		}
	}

	/**
	 * Refresh all content
	 */
	private void refreshContent() {
		// Redraws every profile row from mMyPresenceInfo; used at start-up and whenever the record
		// is replaced.
		updateAvatarLayout();
		updateAvailabilityButtons();
		updateStatusMessageItem();
		updateLocationItem();
		updateFavoriteLinkItem();
	}

	/**
	 * Update availability buttons
	 */
	private void updateAvailabilityButtons() {
		// The highlight depends only on isOffline of the record, not on the connection flags:
		// "available" is lit unless the record is offline, and "busy" is lit otherwise.
		TextView availableTextView = (TextView) mAvailabilityAvailableButton.findViewById(R.id.availabilityLabelAvailable);
		TextView busyTextView = (TextView) mAvailabilityBusyButton.findViewById(R.id.availabilityLabelBusy);

		if (!mMyPresenceInfo.isOffline()) {
			availableTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_available, 0, 0, 0);
			availableTextView.setTextColor(getResources().getColor(R.color.text_color_for_general_background));

			busyTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_unknown, 0, 0, 0);
			busyTextView.setTextColor(getResources().getColor(R.color.subtle_text_color_for_general_background));
		} else {
			availableTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_unknown, 0, 0, 0);
			availableTextView.setTextColor(getResources().getColor(R.color.subtle_text_color_for_general_background));

			busyTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_busy, 0, 0, 0);
			busyTextView.setTextColor(getResources().getColor(R.color.text_color_for_general_background));
		}
	}

	/**
	 * Publish the presence info PRESENCE API
	 */
	private void publishPresenceInfoContent() {
		// The timestamp is reset before sending; MyPresenceInfoReceiver reloads only when the
		// stored timestamp is greater than this in-memory one.
		if (mMyPresenceInfo != null) {
			mMyPresenceInfo.resetTimestamp();
			// A new task object is made on each call, since an AsyncTask instance can be executed
			// only once.
			new setMyPresenceInfo().execute(mMyPresenceInfo);
		}
	}

	public void onViewSharedLocationButtonClicked(View v) {
		// The geo Uri is built as latitude, longitude, altitude; for example 60.17, 24.94 and 0.0
		// give "geo:60.17,24.94,0.0".
		Geoloc geoloc = mMyPresenceInfo.getGeoloc();
		if (geoloc != null) {
			Uri uri = Uri.parse("geo:" + geoloc.getLatitude() + "," + geoloc.getLongitude() + "," + geoloc.getAltitude());
			Intent in = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(in);
		}
	}
	
	/**
	 * Function to show settings alert dialog On pressing Settings button will
	 * lauch Settings Options
	 */
	public void showSettingsAlert() {
		// The positive button opens the system location source settings and sets mSettingsCalled,
		// which onResume clears again; the negative button only cancels the dialog.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(getResources().getString(R.string.location_gps_not_enabled_dlg_title));
		alertDialog.setMessage(getResources().getString(R.string.location_gps_not_enabled_dlg_content));
		alertDialog.setPositiveButton(getResources().getString(R.string.label_settings), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
				mSettingsCalled = true;
			}
		});
		alertDialog.setNegativeButton(getResources().getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}

	/**
	 * Update the status message item
	 */
	private void updateStatusMessageItem() {
		// Null or empty free text shows the hint string in the hint colour, so the row still reads
		// as an editable field.
		if ((mMyPresenceInfo.getFreetext() != null) && (mMyPresenceInfo.getFreetext().length() > 0)) {
			mStatusMessageTextView.setText(mMyPresenceInfo.getFreetext());
			mStatusMessageTextView.setTextColor(getResources().getColor(R.color.general_text_editor_foreground));
		} else {
			mStatusMessageTextView.setText(getResources().getString(R.string.hint_type_status_message));
			mStatusMessageTextView.setTextColor(getResources().getColor(R.color.general_text_editor_hint_foreground));
		}
	}

	/**
	 * Update the location item
	 */
	private void updateLocationItem() {
		// The location row is hidden every time content is refreshed.
		findViewById(R.id.locationItem).setVisibility(View.GONE);
	}

	/**
	 * Update the favorite link item
	 */
	private void updateFavoriteLinkItem() {
		// Without a usable link, the row shows the default header and web-address hint, and both
		// the row and the add item open the editor. With a link, it shows caption and URL, tapping
		// opens a browser, and the overflow button holds the edit and clear menu.
		FavoriteLink favoriteLink = mMyPresenceInfo.getFavoriteLink();
		View overflowMenu = findViewById(R.id.favoriteLinkItemMenuOverflow);
		View addLinkItem = findViewById(R.id.favoriteLinkItemAdd);
		View linkContent = findViewById(R.id.favoriteLinkItemContentLayout);
		TextView linkCaptionTextView = (TextView) findViewById(R.id.favoriteLinkCaptionTextView);
		TextView linkContentTextView = (TextView) findViewById(R.id.favoriteLinkUrlTextView);
		String caption = getString(R.string.profile_item_header_favorite_link);
		String uri = getString(R.string.hint_type_web_address);
		
		int uriTextColorId = R.color.general_text_editor_hint_foreground;

		// A link counts only when non-null and non-empty; an empty name keeps the default header
		// as the caption.
		if ((favoriteLink != null) && (favoriteLink.getLink() != null) && (favoriteLink.getLink().length() > 0)) {
			String name = favoriteLink.getName();
			if ((name != null) && (name.length() > 0)) {
				caption = name;
			}
			uri = favoriteLink.getLink();
			uriTextColorId = R.color.text_color_for_general_background;
			
			overflowMenu.setVisibility(View.VISIBLE);
			addLinkItem.setVisibility(View.GONE);
			addLinkItem.setOnClickListener(null);
			
			final String finalUri;
			if(uri.startsWith("http://") || uri.startsWith("https://")){
				finalUri = uri; 
			}else{
				finalUri = "http://".concat(uri);
			}
			
			linkContent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent browser = new Intent(Intent.ACTION_VIEW);
					browser.setData(Uri.parse(finalUri));
					startActivity(browser);
				}
			});
			
			registerForContextMenu(overflowMenu);
			overflowMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openContextMenu(v);
				}
			});
		} else {
			overflowMenu.setVisibility(View.GONE);
			addLinkItem.setVisibility(View.VISIBLE);
			addLinkItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openFavoriteLinkEditor();
				}
			});
			linkContent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openFavoriteLinkEditor();
				}
			});
			
			// Unregistering the hidden overflow button keeps a stale context menu from opening for
			// a link that no longer exists.
			unregisterForContextMenu(overflowMenu);
			overflowMenu.setOnClickListener(null);
		}
		
		linkCaptionTextView.setText(caption);
		linkContentTextView.setText(uri);
		linkContentTextView.setTextColor(getResources().getColor(uriTextColorId));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picks are ignored, leaving the current avatar unchanged.
		if(resultCode == RESULT_OK){
			switch(requestCode){
				case PICK_IMAGE_FROM_CAMERA:
					// The camera may return no intent when EXTRA_OUTPUT was given, so null is
					// passed and the captured Uri is resolved from the stored field.
					updateAvatarFromLatestCapturedImage((data != null) ? data.getData() : null);
					break;
				case PICK_IMAGE_FROM_GALLERY:
					updateAvatarFromGallery(data.getData());
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Handle the result of a profile update
	 * 
	 * @param success profile success has been published successfully
	 */
	private void handleProfileUpdated(boolean success) {
		// Success only logs the published fields. Failure drops the unpublished edits by reloading
		// the stored record and redrawing. The error text blames IMS first, then the API, then
		// falls back to a generic retry message.
		if (success) {
			// Debug
			Log.d(DTAG, "status: " + mMyPresenceInfo.getPresenceStatus());
			Log.d(DTAG, "status text: " + mMyPresenceInfo.getFreetext());
			Log.d(DTAG, "favorite link: " + mMyPresenceInfo.getFavoriteLink());
			Log.d(DTAG, "location " + mMyPresenceInfo.getGeoloc());
			Log.d(DTAG, "photo: " + mMyPresenceInfo.getPhotoIcon());
			Log.d(DTAG, "time stamp: " + mMyPresenceInfo.getTimestamp());
		} else {
			mMyPresenceInfo = mContactsManager.getMyPresenceInfo();
			refreshContent();
			if (!mImsConnected) {
				showErrorMessage(getResources().getString(R.string.profile_unable_to_update_dlg_title),
						getResources().getString(2131230978));
			} else if (!mPresenceApiConnected) {
				showErrorMessage(getResources().getString(R.string.profile_unable_to_update_dlg_title),
						getResources().getString(R.string.common_dlg_content_feature_unavailable_try_again));
			} else {
				showErrorMessage(getResources().getString(R.string.profile_unable_to_update_dlg_title),
						getResources().getString(R.string.common_dlg_content_try_again));
			}
		}
	}

	/**
	 * Updates the profile avatar from latest captured image
	 * @param path path of captured image
	 */
	private void updateAvatarFromLatestCapturedImage(Uri path) {
		// Errors from any step end in a dialog that suggests picking the image from the gallery
		// instead.
		try {
			Uri contentUri = path;
			// Without a returned Uri, the file given to the camera is used, or the most recently
			// added photo when no file was given.
			if (contentUri == null) {
				contentUri = getUriOfLastCapturedMediaFile(1); // 1 => IMAGE
			}
			
			// Registering the captured file with the gallery makes the new photo visible to other
			// apps.
			if (mLastCapturedMediaFileUri != null){
				Utils.addMediaFileToGallery(this, mLastCapturedMediaFileUri);
			}

			createAvatarFromFile(contentUri, null);
		} catch (Exception e) {
			e.printStackTrace();
			showErrorMessage(getResources().getString(R.string.profile_failed_to_change_avatar_dlg_title),
					getResources().getString(R.string.profile_dlg_content_try_from_gallery));
		}
	}
	
	/**
	 * Method to get the URI of last captured media file(image/video)
	 * @param type type of media, 1=image and 2=video
	 * @return Uri
	 */
	private Uri getUriOfLastCapturedMediaFile(int type){
		// Returns the stored capture Uri when there is one; otherwise looks up the newest photo
		// for type 1, the newest video for type 2, and null for any other type.
		Log.d(DTAG, "getUriOfLastCapturedMediaFile");
		Uri ret = null;
		
		if(mLastCapturedMediaFileUri == null){
			if(1 == type){
				// IMAGE
				ret = Utils.getUriOfLastAddedPhoto(this);
			}else if(2 == type){
				// VIDEO
				ret = Utils.getUriOfLastAddedVideo(this);
			}else{
				Log.d(DTAG, "getUriOfLastCapturedMediaFile - invalid media type");
				ret = null;
			}
		}else{
			ret = mLastCapturedMediaFileUri;
		}
		
		return ret;
		
	}
	
	/**
	 * Updates the profile avatar from image gallery
	 * @param path path of selected image
	 */
	private void updateAvatarFromGallery(Uri path) {
		// Any failure shows a dialog suggesting another image; the current avatar stays unchanged.
		try {
			createAvatarFromFile(path, null);
		} catch (Exception e) {
			e.printStackTrace();
			showErrorMessage(getResources().getString(R.string.profile_failed_to_change_avatar_dlg_title),
					getResources().getString(R.string.profile_dlg_content_try_another_image));
		}
	}
	
	/**
	 * Creates the profile avatar from given file and displays the same to the user
	 * @param uri File to be set as profile image
	 * @throws Exception - Exception on failure to set avatar for self
	 */
	private void createAvatarFromFile(Uri uri, String orderBy) throws Exception{
		// The content Uri is turned into a file path first, because both the EXIF reader and
		// Utils.createBitmap work on paths.
		String filePath = FileUriUtils.getFilePathByUri(this, uri); 
		// The EXIF rotation is read before loading, so the decoded bitmap can be turned upright
		// before it is scaled and cropped.
		int orientation = getOrientationInDegrees(new File(filePath));
		
		Bitmap bitmap = Utils.createBitmap(filePath, 256);
		
		// rotate image based on orientation
		bitmap = Utils.rotateBitmap(bitmap, orientation);
		
		// Exceptions from any step above propagate to the calling update method, which shows the
		// error dialog.
		createAvatarFromBitmap(bitmap);
	}
	
	/**
	 * Method to get orientation in degrees
	 * @param source
	 * @return int
	 * @throws IOException
	 */
	private static int getOrientationInDegrees(File source) throws IOException {
		// Only the three pure rotation tags map to 90, 180 or 270 degrees; a missing tag defaults
		// to normal, and every other value, including mirrored orientations, gives 0.
		ExifInterface exif = new ExifInterface(source.getAbsolutePath());
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_NORMAL);

		final int rotationInDegrees;
		if (ExifInterface.ORIENTATION_ROTATE_90 == orientation) {
			rotationInDegrees = 90;
		} else if (ExifInterface.ORIENTATION_ROTATE_180 == orientation) {
			rotationInDegrees = 180;
		} else if (ExifInterface.ORIENTATION_ROTATE_270 == orientation) {
			 rotationInDegrees = 270;
		}else{
			rotationInDegrees = 0;
		}

		return rotationInDegrees;
	}
	
	/**
	 * Creates a new profile avatar
	 * @param bitmap Bitmap to be set as avatar
	 */
	private void createAvatarFromBitmap(Bitmap bitmap) {
		// The shorter side is scaled down to AVATAR_PIXEL_SIZE with the aspect ratio kept; images
		// whose shorter side is already at most that size are not scaled.
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();

		// Using <= here sends square images through the width branch. Example: 300x400 gives 128
		// and (128/300)*400 = 170.67, truncated to 170, so the bitmap becomes 128x170.
		if ((bitmapWidth <= bitmapHeight) && (bitmapWidth > AVATAR_PIXEL_SIZE)) {
			int bitmapNewWidth = AVATAR_PIXEL_SIZE;
			int bitmapNewHeight = (int) ((((float)bitmapNewWidth) / bitmapWidth) * bitmapHeight);
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmapNewWidth, bitmapNewHeight, true);
			bitmap = scaledBitmap;
		} else if ((bitmapHeight < bitmapWidth) && (bitmapHeight > AVATAR_PIXEL_SIZE)) {
			// Landscape case: for 400x300 the height becomes 128 and the width (128/300)*400 =
			// 170.67, truncated to 170.
			int bitmapNewHeight = AVATAR_PIXEL_SIZE;
			int bitmapNewWidth = (int) ((((float)bitmapNewHeight) / bitmapHeight) * bitmapWidth);
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmapNewWidth, bitmapNewHeight, true);
			bitmap = scaledBitmap;
		}

		// Cropping after scaling turns the 128x170 example into a 128x128 square taken from the
		// centre.
		bitmap = cropAvatar(bitmap);

		// The encoded JPEG bytes and final pixel size form the PhotoIcon, which is shown at once
		// and then published.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, AVATAR_COMPRESSION_QUALITY, stream);
		byte[] content = stream.toByteArray();
		PhotoIcon photoIcon = new PhotoIcon(content, bitmap.getWidth(), bitmap.getHeight());
		mMyPresenceInfo.setPhotoIcon(photoIcon);

		updateAvatarLayout();
		publishPresenceInfoContent();
	}

	/**
	 * Crop an avatar to the configured size
	 *
	 * @param original Original bitmap
	 * @return Cropped avatar
	 */
	private Bitmap cropAvatar(Bitmap original) {
		int originalHeight = original.getHeight();
		int originalWidth = original.getWidth();

		// Each side is clamped to AVATAR_PIXEL_SIZE on its own, so small images keep their size: a
		// 100x200 bitmap becomes 100x128.
		int newAvatarWidth = (originalWidth > AVATAR_PIXEL_SIZE) ? AVATAR_PIXEL_SIZE : originalWidth;
		int newAvatarHeight = (originalHeight > AVATAR_PIXEL_SIZE) ? AVATAR_PIXEL_SIZE : originalHeight;
		// The origin centres the crop; in the 100x200 example x is 0 and y is (200 - 128) / 2 =
		// 36.
		int newAvatarOriginX = (originalWidth > AVATAR_PIXEL_SIZE) ? (originalWidth - AVATAR_PIXEL_SIZE) / 2 : 0; 
		int newAvatarOriginY = (originalHeight > AVATAR_PIXEL_SIZE) ? (originalHeight - AVATAR_PIXEL_SIZE) / 2 : 0;

		Bitmap cropped = Bitmap.createBitmap(original, newAvatarOriginX, newAvatarOriginY, newAvatarWidth, newAvatarHeight);
		return ((cropped != null) ? cropped : original);
	}

	/**
	 * set my presence info
	 */
	protected class setMyPresenceInfo extends AsyncTask<PresenceInfo, Integer, Long> {
		/**
		 * Runs on a worker thread, while every outcome is posted through mHandler so
		 * handleProfileUpdated runs on the UI thread. The return value is always null and nothing
		 * reads it.
		 */
		protected Long doInBackground(PresenceInfo... myNewPresenceInfo) {
			// The flags are checked again here, because a publish can be started while a
			// connection is down, for example after a dialog is accepted.
			if (!mPresenceApiConnected || !mImsConnected) {
				mHandler.post(new Runnable() {
					public void run() {
						Log.d(DTAG, "Unable to set presence info, mPresenceApiConnected="+mPresenceApiConnected+" mImsConnected="+mImsConnected);
						handleProfileUpdated(false);
					}
				});
			} else {
				try {
					PresenceInfo myNewPresenceInfoLocal = myNewPresenceInfo[0];
					// Only the first argument is sent; publishPresenceInfoContent always passes
					// the single in-memory record.
					final boolean succesful = mPresenceApi.setMyPresenceInfo(myNewPresenceInfoLocal);
					mHandler.post(new Runnable() {
						public void run() {
							Log.d(DTAG, "mPresenceApi.setMyPresenceInfo result:" + succesful);
							handleProfileUpdated(succesful);
						}
					});
				} catch (Exception e) {
					// An exception counts as a failed publish, so the UI rolls back to the stored
					// record just as for a false result.
					e.printStackTrace();
					if(e.getMessage() != null) {
						Log.d(DTAG, "mPresenceApi.setMyPresenceInfo exception:" + e.getMessage());
					}
					mHandler.post(new Runnable() {
						public void run() {
							handleProfileUpdated(false);
						}
					});
				}
			}
			return null;
		}
	}

	private class MyPresenceInfoReceiver extends BroadcastReceiver {
		/**
		 * Both registered actions take the same path; the work is posted to the handler so the
		 * record comparison and redraw run on the UI thread.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equalsIgnoreCase("fi.dormeza.rcshub.presence.MY_PRESENCE_INFO_CHANGED")
					|| action.equalsIgnoreCase("fi.dormeza.rcshub.presence.MY_CONTACT_PHOTO_CHANGED")) {
				mHandler.post(new Runnable() {
					public void run() {
						// A stored timestamp newer than the in-memory one means the change came
						// from elsewhere, so the local copy is replaced. Changes whose stored
						// timestamp is not newer are left alone.
						if (mContactsManager.getMyPresenceInfo().getTimestamp() > mMyPresenceInfo.getTimestamp()) {
							// Probably a change not initiated internally, reload presence info
							mMyPresenceInfo = mContactsManager.getMyPresenceInfo();
							// Setup content
							refreshContent();
						}
					}
				});
			}
		}
	}
	
	/**
	 * Registration state broadcast receiver
	 */
	public class RegistrationStateBroadcastReceiver extends BroadcastReceiver {
		/**
		 * OnReceive event
		 * 
		 * @param context Context
		 * @param intent Intent
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// The registration flag is updated right away from the "status" extra, which counts as
			// false when missing.
			if (intent.getAction().equalsIgnoreCase("fi.dormeza.rcshub.IMS_STATUS")) {
				// Get the IMS state
				mRegistered = intent.getBooleanExtra("status", false);
				// The text refresh is delayed by 200 ms, and any exception thrown during it is
				// swallowed.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Update title status text
						try {
							updateTitleStatusText();
						} catch (Exception e) {
						}
					}
				}, 200);
			}
		}
	}
}
