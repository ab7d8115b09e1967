/*
 * Shows a map panel during a call so the user can see a location the contact pushed and send their
 * own location back. onCreate reads the contact and incoming session id, looks up any received
 * geolocation in the message store, and picks either the Maps SDK layout or a web map fallback.
 * Once the Google API client connects, setUpMap points the camera at the received, last-known or
 * restored position, and camera moves trigger reverse geocoding into the caption. Sending builds a
 * GeolocPush, starts a transfer activity and drops a sent marker whose icon then follows delivery
 * state from the message database. The panel zooms in from and out to a source rectangle, and
 * tapping or dragging its bottom area closes it, which finishes the activity.
 */
package fi.dormeza.rcshub.location;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerDragListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.ContactItem;
import fi.dormeza.rcshub.application.MessageDatabaseChangeObserver;
import fi.dormeza.rcshub.application.MessageDatabaseObserver;
import fi.dormeza.rcshub.application.SiltaFragmentActivity;
import fi.dormeza.rcshub.chat.ChatUtils;
import fi.dormeza.rcshub.incallui.IncallLocationTransferInitiateActivity;
import fi.dormeza.rcshub.ipcall.IpCallCallStateListener;
import fi.dormeza.rcshub.ipcall.IpCallCallStateListener.ICallStateListener;
import fi.dormeza.rcshub.location.MapWrapper.OnMapGestureListener;
import fi.dormeza.rcshub.provider.messaging.RichMessaging;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.api.client.messaging.GeolocPush;
import fi.dormeza.rcshub.utils.RoundedRectBitmapDrawable;
import fi.dormeza.rcshub.utils.Utils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Map view
 * 
 */
@SuppressLint("SetJavaScriptEnabled")
public class IncallLocationActivity
    extends
    SiltaFragmentActivity
    implements
    OnMarkerClickListener,
    OnInfoWindowClickListener,
    OnMarkerDragListener,
    ConnectionCallbacks,
    OnConnectionFailedListener,
    OnMyLocationButtonClickListener,
    OnCameraChangeListener,
    com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks,
    com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener,
    ICallStateListener,
    OnMapGestureListener,
    MessageDatabaseChangeObserver {
	private static final String DTAG = "IncallLocationActivity";
	/**
	 * Intent extra keys read in onCreate and onNewIntent; the transition source is a Rect whose
	 * center becomes the scale pivot for the open and close animations.
	 */
	public static final String INTENT_EXTRA_ACTIVITY_TRANSITION_SOURCE = "activityTransitionSource";
	public static final String INTENT_EXTRA_CONTACT = "contact";
	public static final String INTENT_EXTRA_INCOMING_SESSION_ID = "sessionId";
	/**
	 * Static and shared by every instance: true from onCreate and onResume, false after onStop or
	 * onDestroy, and read through isActivityCreated.
	 */
	private static boolean mIsActivityCreated = false;
	/**
	 * Recreated on each onCreate; its handleMessage ignores every message, so it only runs posted
	 * and delayed runnables and is handed to the database observer.
	 */
	private static Handler mHandler = null;
	private GoogleApiClient mGoogleApiClient;
	private GoogleMap mMap;
	/**
	 * Becomes true when the circuit-switched call ends, a receiver reports state "3", or endCall
	 * succeeds; onStop checks it to decide whether to finish.
	 */
	private boolean mAllowFinishActivity = false;
	/**
	 * Guards the animations: showMap runs the zoom-in only while this is false, and closeMap runs
	 * the shrink only while it is true.
	 */
	private boolean mIsShowingMap = false;
	/**
	 * User-entered caption; null or empty means the caption follows reverse geocoding, and any
	 * non-empty text stops geocoding from overwriting it.
	 */
	private String mOwnText = null;
	private String mContact = "";
	private float mAvatarCornerRadiusRatio = 0f;
	private String mIncomingSessionId = null;
	/**
	 * Used only to build the web map URL; both stay 0 unless a received location is resolved.
	 */
	private double mLatitude = 0;
	private double mLongitude = 0;
	/**
	 * mMarker is the sent-location marker and mReceivedMarker the contact's; each is removed
	 * before it is replaced, so at most one of each exists.
	 */
	private Marker mMarker = null;
	private Marker mReceivedMarker = null;
	private LatLng mReceivedPosition = null;
	/**
	 * Saved and restored across recreation, then redrawn by setUpMap through addMarkerToMap.
	 */
	private LatLng mSentPosition = null;
	private String mSentAddress = null;
	/**
	 * Track whether each marker's info window is open, because marker clicks toggle it.
	 */
	private boolean mMarkerInfoVisible = false;
	private boolean mReceivedMarkerInfoVisible = false;
	/**
	 * These three flags drive setMapButtonVisibilities; mHasTapped is set on a map press so the
	 * next camera change reveals the info marker and send button.
	 */
	private boolean mInfoMarkerVisible = true;
	private boolean mSendButtonVisible = true;
	private boolean mHasTapped = false;
	/**
	 * Fused location request values: an update every 5000 ms, none faster than every 1000 ms, and
	 * only after a move of at least 20 m.
	 */
	private static final long UPDATE_INTERVAL = 5000;
	private static final long FASTEST_INTERVAL = 1000;
	private static final float SMALLEST_DISPLACEMENT_IN_METERS = 20.0f;
	/**
	 * Last camera target, recorded only while the client is connected; a non-null value is what
	 * makes onSaveInstanceState save the map state.
	 */
	private LatLng mCameraPosition = null;
	private float mCameraZoomLevel = 15.0f;
	private View mLocationCaptionLayoutWrapper = null;
	private MapWrapper mMapWrapper = null;
	private Rect mActivityTransitionSource = null;
	private LocationRequest mLocationRequest = null;
	/**
	 * Stays true until the user drags the map or enters a caption; it gates the spinner and
	 * whether onConnected requests location updates.
	 */
	private boolean mUpdatesRequired = true;
	/**
	 * True between a drag start and release, so camera changes during a drag don't start a
	 * geocode; onMapReleased starts it instead.
	 */
	private boolean mIsUserMovingMap = false;
	/**
	 * Skips exactly one onCameraChange after a programmatic camera move; onCameraChange clears it
	 * every time it runs.
	 */
	private boolean mIgnoreCameraMove = false;
	private AnimatorSet mNewContactLocationIndicatorAnimator = null;
	/**
	 * Set when a received location is resolved and cleared by dismissButtonAnimation; while set,
	 * the new-location indicator keeps bouncing.
	 */
	private boolean mShowReceivedLocationAnimation = false;
	private boolean mMapsLibraryAvailable = false;
	private MessageDatabaseObserver mMessageDatabaseObserver = null;
	/**
	 * Send time of the last shared location; a non-zero value makes messageDatabaseChanged follow
	 * its delivery, and final states reset it to 0.
	 */
	private long mTimestampForLocationSend = 0l;
	private CallUpStateBroadcastReceiver mCallUpStateReceiver = null;
	private WiFiCallStateBroadcastReceiver mVoWiFiStateReceiver = null;
	/**
	 * Only the task stored here may write the caption, so results from older, slower geocodes are
	 * dropped.
	 */
	private AsyncTask<Double, Void, List<Address>> mLatestGeocodeTask = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(DTAG, "onCreate");
		mIsActivityCreated = true;
		// Window flags let the map show over the lock screen and turn the display on.
		unlockScreen();
		
		// Portrait is forced unless the dual_pane resource is true.
		if(!getResources().getBoolean(R.bool.dual_pane)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		Intent intent = getIntent();
		mContact = intent.getStringExtra(INTENT_EXTRA_CONTACT);
		mIncomingSessionId = intent.getStringExtra(INTENT_EXTRA_INCOMING_SESSION_ID);
		mActivityTransitionSource = intent.getParcelableExtra(INTENT_EXTRA_ACTIVITY_TRANSITION_SOURCE);

		TypedValue radiusRatioValue = new TypedValue();
		// Passing false reads the raw float value, which rounds the corners of contact avatars
		// here and on the marker.
		getResources().getValue(R.vals.contact_avatar_corner_radius_ratio, radiusRatioValue, false);
		mAvatarCornerRadiusRatio = radiusRatioValue.getFloat();

		// The check can throw NoClassDefFoundError when the Maps classes are absent; that case
		// counts as unavailable and selects the web layout.
		try {
			mMapsLibraryAvailable = Utils.isMapsLibraryAvailable(this, false);
		} catch (NoClassDefFoundError e) {
			Log.w(DTAG, e);
			mMapsLibraryAvailable = false;
		}

		if (mMapsLibraryAvailable) {
			Log.d(DTAG, "onCreate - maps available");
			setContentView(R.layout.incall_location_activity);
		} else {
			Log.d(DTAG, "onCreate - maps not available");
			setContentView(R.layout.location_push_web);
		}

		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					default:
						break;
				}
			}

		};

		// The observer connects before registering; onDestroy unregisters and disconnects in the
		// reverse order.
		mMessageDatabaseObserver = new MessageDatabaseObserver(mHandler, this);
		mMessageDatabaseObserver.connect();
		mMessageDatabaseObserver.registerObserver(this);

		mLocationRequest = LocationRequest.create();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setInterval(UPDATE_INTERVAL); // Update location every
													   // 5 second
		mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
		mLocationRequest.setSmallestDisplacement(SMALLEST_DISPLACEMENT_IN_METERS);

		// The client must exist before onStart calls connect, and connecting leads to onConnected.
		buildGoogleApiClient();

		// Map state is restored only when has_location was saved; mIgnoreCameraMove keeps the
		// first camera change from overwriting the restored position, and sessionId is read only
		// in this branch, otherwise the intent's value stays.
		if (savedInstanceState != null) {
			if (savedInstanceState.getBoolean("has_location")) {
				mCameraPosition = savedInstanceState.getParcelable("location");
				mCameraZoomLevel = savedInstanceState.getFloat("zoom_level");
				mOwnText = savedInstanceState.getString("own_text");
				mUpdatesRequired = savedInstanceState.getBoolean("updates_required");
				mIncomingSessionId = savedInstanceState.getString("sessionId");
				mSentPosition = savedInstanceState.getParcelable("sentPosition");
				mSentAddress = savedInstanceState.getString("sent_address");
				mIgnoreCameraMove = true;
			}
		}

		// This must come before setUpWebMap, because the web map URL is built from the coordinates
		// it sets.
		resolveReceivedLocation();

		if (!mMapsLibraryAvailable) {
			setUpWebMap();
		} else {
			mMapWrapper = (MapWrapper) findViewById(R.id.mapWrapper);
			setUpMapIfNeeded();
		}
		// The two broadcast receivers are registered only for the "chatsms" customer variant; both
		// can set mAllowFinishActivity, and onDestroy unregisters only the non-null ones.
		if(RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("chatsms")){
			mCallUpStateReceiver = new CallUpStateBroadcastReceiver();
			registerReceiver(mCallUpStateReceiver, new IntentFilter(
					"com.callup.BroadcastReceiver"));
			mVoWiFiStateReceiver = new WiFiCallStateBroadcastReceiver();
			registerReceiver(mVoWiFiStateReceiver, new IntentFilter(
					"fi.dormeza.vowifi.BroadcastReceiver"));
		}
		// Call state changes reach handleCsCallStateChange; onDestroy removes the listener.
		IpCallCallStateListener.addCallStateListener(this);
		setContactImageToShowFriendButton();
		setMapButtonVisibilities();

		// The root starts transparent, and showMap is posted so it runs after layout, when
		// mMapWrapper has a size and screen position for the pivot math.
		View rootView = findViewById(R.id.rootView);
		rootView.setAlpha(0f);
		rootView.post(new Runnable() {
			@Override
			public void run() {
				showMap();
			}
		});

	}

	@SuppressLint("NewApi")
    private void unlockScreen(){
	   // Any exception while setting the flags is logged and the activity goes on without them.
	   try{
	       Window window = getWindow();
	       window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	       window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	       window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	   }catch(Exception ex){
	       Log.e(DTAG,"unlockScreen",ex);
	   }
	}
	
	// /////////////////////////////////////////////////////////////////////////
	// ACTIVITY LIFE-CYCLE
	// /////////////////////////////////////////////////////////////////////////

	protected synchronized void buildGoogleApiClient() {
		// The client is registered for both connection callbacks and uses only the
		// LocationServices API.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
														.addConnectionCallbacks(this)
														.addOnConnectionFailedListener(this)
														.addApi(LocationServices.API)
														.build();
	}

	@Override
	protected void onStart() {
		Log.d(DTAG, "onStart");
		super.onStart();
		// Connecting here pairs with the disconnect in onStop; setup that needs the client waits
		// for onConnected.
		mGoogleApiClient.connect();
		Utils.sendScreenToTracker(this, getLocalClassName());
	}

	@Override
	protected void onResume() {
		Log.d(DTAG, "onResume");
		super.onResume();
		// Setup is tried again because the fragment's map may not have been ready during onCreate.
		mIsActivityCreated = true;
		setUpMapIfNeeded();
	}

	@Override
	protected void onDestroy() {
		Log.d(DTAG, "onDestroy");
		super.onDestroy();
		mIsActivityCreated = false;
		// The gesture listener is cleared so the wrapper no longer calls back into this destroyed
		// activity.
		if (mMapWrapper != null) {
			mMapWrapper.setOnMapGestureListener(null);
		}

		IpCallCallStateListener.removeCallStateListener(this);

		// Removing listeners stops the bounce loop, whose end callback would otherwise start the
		// animator again.
		if (mNewContactLocationIndicatorAnimator != null) {
			mNewContactLocationIndicatorAnimator.removeAllListeners();
		}
		mMessageDatabaseObserver.unregisterObserver(this);
		mMessageDatabaseObserver.disconnect();
		
		if(mCallUpStateReceiver != null) {
			unregisterReceiver(mCallUpStateReceiver);
		}
		if(mVoWiFiStateReceiver != null) {
			unregisterReceiver(mVoWiFiStateReceiver);
		}
	}

	@Override
	protected void onStop() {
		Log.d(DTAG, "onStop");
		super.onStop();
		// Disconnecting also stops the location updates requested in onConnected.
		if(mGoogleApiClient.isConnected()){
			mGoogleApiClient.disconnect();
            	}
		mIsActivityCreated = false;

		// If the activity isn't already finishing, it finishes here when a call end was recorded
		// under the chatsms variant, so it doesn't stay behind after the call.
		if (isFinishing() == false) {
		    if ((mAllowFinishActivity && RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("chatsms")) || 
		            (("OPENRCS".equalsIgnoreCase("vowifi")) && !IpCallCallStateListener
					.isCallConnected(this))) {
				finish();
			}
		}
	}

	@Override
	protected void onPause() {
		Log.d(DTAG, "onPause");
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// closeMap animates only while the map is showing, and finish is called right away in
		// every case.
		closeMap();
		finish();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		Log.d(DTAG, "onSaveInstanceState");
		// The keys mirror what onCreate restores; zoom is read from the live map, and sessionId is
		// saved even without a location.
		if (mCameraPosition != null) {
			savedInstanceState.putBoolean("has_location", true);
			savedInstanceState.putBoolean("updates_required", mUpdatesRequired);
			savedInstanceState.putParcelable("location", mCameraPosition);
			savedInstanceState.putFloat("zoom_level", mMap.getCameraPosition().zoom);
			savedInstanceState.putParcelable("sentPosition", mSentPosition);
			savedInstanceState.putString("sent_address", mSentAddress);
			if (mOwnText != null) {
				savedInstanceState.putString("own_text", mOwnText);
			}
		}
		savedInstanceState.putString("sessionId", mIncomingSessionId);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(DTAG, "onNewIntent");
		super.onNewIntent(intent);
		// The activity instance is reused: the session and transition source are refreshed, but
		// the contact extra isn't read again, so the marker keeps the current contact's avatar.
		mIncomingSessionId = intent.getStringExtra(INTENT_EXTRA_INCOMING_SESSION_ID);
		mActivityTransitionSource = intent.getParcelableExtra(INTENT_EXTRA_ACTIVITY_TRANSITION_SOURCE);
		resolveReceivedLocation();
		addReceivedLocationMarkerToMap();
		showMap();
	}

	// /////////////////////////////////////////////////////////////////////////
	// MAP
	// /////////////////////////////////////////////////////////////////////////

	private void setUpMapIfNeeded() {
		// setUpMapIfNeeded is called from onCreate, onResume and onConnected; the null check means
		// setup is scheduled only until mMap is set.
		if (mMapsLibraryAvailable) {
			if (mMap == null) {
				// Try to obtain the map from the SupportMapFragment.
				mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
				if (mMap != null) {
					// setUpMap runs 500 ms later on the handler, and any exception it throws is
					// printed instead of crashing the activity.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								setUpMap();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}, 500);
				}
			}
		}
	}

	private void setUpMap() {
		Log.d(DTAG, "setUpMap - IN");
		// This returns early when the fragment isn't attached yet, because its view is needed
		// below.
		if(getSupportFragmentManager().findFragmentById(R.id.map) == null){
		    Log.w(DTAG, "setUpMap - no fragment available yet");
		    return;
		}
		final View mapView = getSupportFragmentManager().findFragmentById(R.id.map).getView();
		// Setup runs on a fresh start or once the client is connected, so a restored camera
		// position waits for the connection before the map is configured.
		if (mCameraPosition == null || (mMapsLibraryAvailable && mGoogleApiClient.isConnected())) {
			mLocationCaptionLayoutWrapper = findViewById(R.id.locationCaptionLayoutWrapper);
			mMapWrapper.setOnMapGestureListener(this);
			setUpMapCloseGestureDetector();

			// Hiding built-in buttons
			mMap.getUiSettings().setZoomControlsEnabled(false);
			mMap.getUiSettings().setMyLocationButtonEnabled(false);
			mMap.getUiSettings().setMapToolbarEnabled(false);

			// The spinner shows while an address is still expected, meaning updates are wanted and
			// no caption has been typed.
			if (mUpdatesRequired && ((mOwnText != null && mOwnText.isEmpty()) || mOwnText == null)) {
				findViewById(R.id.progressSpinner).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.progressSpinner).setVisibility(View.GONE);
			}
			findViewById(R.id.editCaptionButtonSeparator).setVisibility(View.VISIBLE);
			findViewById(R.id.editCaptionButton).setVisibility(View.VISIBLE);

			// Camera target priority: the contact's received position first, then the last known
			// fix on a fresh start, then the restored camera position.
			if (mReceivedPosition != null) {
				double latitude = mReceivedPosition.latitude;
				double longitude = mReceivedPosition.longitude;
				updateWithNewLocation(latitude, longitude);
				CameraUpdate newLatLng = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), mCameraZoomLevel);
				mMap.animateCamera(newLatLng);
				// When the contact's location is shown, the info marker and send button start
				// hidden.
				mHasTapped = false;
				mInfoMarkerVisible = false;
				mSendButtonVisible = false;
			} else {
				if (mCameraPosition == null && mGoogleApiClient.isConnected()) {
					Location loc = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
					if (loc != null) {
						double latitude = loc.getLatitude();
						double longitude = loc.getLongitude();
						updateWithNewLocation(latitude, longitude);
						CameraUpdate newLatLng = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), mCameraZoomLevel);
						mMap.animateCamera(newLatLng);
						if (mOwnText != null && !mOwnText.isEmpty()) {
							TextView captionText = (TextView) findViewById(R.id.locationCaptionText);
							captionText.setVisibility(View.VISIBLE);
							captionText.setText(mOwnText);
						}
						// The camera animation just started would cause a camera change, and this
						// flag stops it from being treated as a user move.
						mIgnoreCameraMove = true;
					}
				} else if (mCameraPosition != null) {
					double latitude = mCameraPosition.latitude;
					double longitude = mCameraPosition.longitude;
					updateWithNewLocation(latitude, longitude);
					CameraUpdate newLatLng = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), mCameraZoomLevel);
					mMap.animateCamera(newLatLng);
					if (mOwnText != null && !mOwnText.isEmpty()) {
						TextView captionText = (TextView) findViewById(R.id.locationCaptionText);
						captionText.setVisibility(View.VISIBLE);
						captionText.setText(mOwnText);
					}
				}
			}

			// Turns on the my-location layer; its built-in button was disabled above.
			mMap.setMyLocationEnabled(true);
			// So that we receive callback onMarkerClick(...)
			mMap.setOnMarkerClickListener(this);
			mMap.setOnInfoWindowClickListener(this);
			mMap.setOnMarkerDragListener(this);
			mMap.setOnMyLocationButtonClickListener(this);
			mMap.setOnCameraChangeListener(this);

			// The layout listener does nothing but remove itself on the first global layout.
			if (mapView.getViewTreeObserver().isAlive()) {
				mapView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout() {
						mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				});
			}

			// Both markers are redrawn, since a new map or restored state has none.
			addReceivedLocationMarkerToMap();
			if (mSentPosition != null) {
				addMarkerToMap(mSentPosition, mSentAddress);
			}
			Log.d(DTAG, "setUpMap - OUT");
		}
	}

	private void setUpWebMap() {
		Log.d(DTAG, "setUpWebMap");
		// Six decimals and zoom 19; Locale.US makes sure the decimal separator is a point, e.g.
		// 60.170000 rather than 60,170000.
		String webMapUrl = "http://maps.google.com/?f=q&q=%.6f,%.6f&z=19";
		String mapUrl = String.format(Locale.US, webMapUrl, mLatitude, mLongitude);
		final WebView webView = (WebView) findViewById(R.id.webMap);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.setWebChromeClient(new WebChromeClient() {
			
			@Override
			public void onProgressChanged(WebView view, int progress) {
			    // WebChromeClient reports 0–100 while the activity progress scale is 0–10000, so
			    // 45 becomes 4500.
			    IncallLocationActivity.this.setProgress(progress * 100);
			}
		});
		webView.loadUrl(mapUrl);
	}

	// /////////////////////////////////////////////////////////////////////////
	// GESTURE HANDLING
	// /////////////////////////////////////////////////////////////////////////

	private GestureDetector mMapCloseGestureDetector = null;

	private void setUpMapCloseGestureDetector() {
		// The detector is created once and reused when setup runs again; the touch listener is
		// attached again each time.
		if (mMapCloseGestureDetector == null) {
			mMapCloseGestureDetector = new GestureDetector(this, new OnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					return false;
				}

				@Override
				public void onShowPress(MotionEvent e) {
				}

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					boolean handled = false;
					// A tap closes the map only when the panel is at rest, with no drag offset.
					if (mMapWrapper.getTranslationY() == 0f) {
						closeMap();
						handled = true;
					}
					return handled;
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					// distanceY is positive when the finger moves up, and clamping newY to 0 or
					// less lets the panel slide only upward: at -100, a 30 px upward scroll gives
					// -130.
					float newY = mMapWrapper.getTranslationY() - distanceY;
					newY = (newY > 0f) ? 0f : newY;
					mMapWrapper.setTranslationY(newY);

					View alphaView = findViewById(R.id.backgroundDim);
					// Dim alpha falls off with drag distance: height 1000 and translation -250
					// give 0.75.
					alphaView.setAlpha(1f - Math.abs(mMapWrapper.getTranslationY()) / mMapWrapper.getHeight());
					return false;
				}

				@Override
				public void onLongPress(MotionEvent e) {
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					return false;
				}

			});
		}

		findViewById(R.id.mapBottomArea).setClickable(true);
		findViewById(R.id.mapBottomArea).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// When the detector doesn't consume an event, ACTION_UP either closes the map past
				// the threshold or calls showMap, which animates the panel back to 0 because it is
				// already showing.
				if (!mMapCloseGestureDetector.onTouchEvent(event)) {

					switch (event.getAction()) {

						case MotionEvent.ACTION_DOWN:
							break;
						case MotionEvent.ACTION_UP: {

							// Check whether map should be closed
							if (isMapCloseTresholdExceeded()) {
								closeMap();
							} else {
								showMap();
							}
						}
						case MotionEvent.ACTION_CANCEL:
						default:
							break;
					}
				}
				// Returning false lets touch events keep flowing to the view.
				return false;
			}

		});
	}

	// /////////////////////////////////////////////////////////////////////////
	// DRAWING
	// /////////////////////////////////////////////////////////////////////////

	@SuppressWarnings("deprecation")
	private void resolveReceivedLocation() {
		Log.d(DTAG, "resolveReceivedLocation");
		// Without a session id or stored data, the received position and coordinates keep their
		// earlier values.
		if (mIncomingSessionId != null && mIncomingSessionId.length() != 0) {
			// The "_data" column of the session's message holds the geolocation string that
			// GeolocPush parses.
			String strData = RichMessaging.getInstance().getMessagesStringData(mIncomingSessionId, "_data");
			if (strData != null && strData.length() > 0) {
				GeolocPush geoloc = GeolocPush.formatStrToGeoloc(strData);
				mReceivedPosition = new LatLng(geoloc.getLatitude(), geoloc.getLongitude());
				// The web map, used without the Maps library, shows these coordinates.
				mLatitude = geoloc.getLatitude();
				mLongitude = geoloc.getLongitude();
				mShowReceivedLocationAnimation = true;
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void addReceivedLocationMarkerToMap() {
		Log.d(DTAG, "addReceivedLocationMarkerToMap");

		// The stored data is read and parsed again instead of reusing mReceivedPosition, and the
		// button refresh at the end runs even if that data is missing.
		if (mReceivedPosition != null) {
			String strData = RichMessaging.getInstance().getMessagesStringData(mIncomingSessionId, "_data");

			if (strData != null && strData.length() > 0) {
				GeolocPush geoloc = GeolocPush.formatStrToGeoloc(strData);
				LatLng markerPosition = new LatLng(geoloc.getLatitude(), geoloc.getLongitude());
				// The old marker is removed first, so repeated calls from onNewIntent and setUpMap
				// never stack markers.
				if (mReceivedMarker != null) {
					mReceivedMarker.remove();
					mReceivedMarker = null;
				}

				// Markers take bitmap icons, so the avatar is placed in an ImageView, measured,
				// laid out and drawn into an ARGB_8888 bitmap; the default photo is used when the
				// contact has none.
				ImageView markerImageView = new ImageView(this);
				markerImageView.setBackgroundResource(R.drawable.bg_received_location_marker);
				Bitmap avatar = Utils.getContactPhoto(this, mContact, false);
				if(avatar == null){
					avatar =Utils.getDefaultContactPhoto(this);
				}
				markerImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				markerImageView.setImageDrawable(new RoundedRectBitmapDrawable(avatar, mAvatarCornerRadiusRatio, 0, true));

				// Measure the image view at its natural size
				markerImageView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

				// Create a bitmap of the created image view
				Bitmap b = Bitmap.createBitmap(markerImageView.getMeasuredWidth(), markerImageView.getMeasuredHeight(),
						Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(b);
				markerImageView.layout(0, 0, markerImageView.getMeasuredWidth(), markerImageView.getMeasuredHeight());
				markerImageView.draw(c);

				mReceivedMarker = mMap.addMarker(new MarkerOptions().position(markerPosition).icon(BitmapDescriptorFactory.fromBitmap(b)));
				// geoloc contains an optional label/body text for the push 
				if(geoloc.getLabel()!= null && geoloc.getLabel().length()>0){
					mReceivedMarker.setSnippet(geoloc.getLabel());
				}

				ContactItem contactItem = ChatUtils.getContactItem(mContact);
				if (contactItem != null) {
					mReceivedMarker.setTitle(ChatUtils.getDisplayForContactItem(contactItem));
				}
				// The info window opens right away, and the flag records that so the first marker
				// click closes it.
				mReceivedMarker.showInfoWindow();
				mReceivedMarkerInfoVisible = true;
			}

			setMapButtonVisibilities();
		}
	}

	@SuppressWarnings("deprecation")
	private void addMarkerToMap(LatLng location, String address) {
		Log.d(DTAG, "addMarkersToMap");

		// Only one sent marker exists; it starts with the delivered icon, which
		// messageDatabaseChanged later replaces to match the delivery state.
		if (mMarker != null) {
			mMarker.remove();
			mMarker = null;
		}

		ImageView markerImageView = new ImageView(this);
		markerImageView.setBackgroundResource(R.drawable.bg_sent_location_marker);
		markerImageView.setScaleType(ImageView.ScaleType.CENTER);
		markerImageView.setImageResource(R.drawable.ic_message_status_delivered);

		// Measure the image view at its natural size
		markerImageView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// Create a bitmap of the created image view
		Bitmap b = Bitmap.createBitmap(markerImageView.getMeasuredWidth(), markerImageView.getMeasuredHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		markerImageView.layout(0, 0, markerImageView.getMeasuredWidth(), markerImageView.getMeasuredHeight());
		markerImageView.draw(c);

		mMarker = mMap.addMarker(new MarkerOptions().position(location).icon(BitmapDescriptorFactory.fromBitmap(b)));

		if (address != null && address.length() > 0) {
			mMarker.setTitle(address);
		}
		mMarker.showInfoWindow();
		mMarkerInfoVisible = true;

		// Position and address are kept for onSaveInstanceState, so the marker can be redrawn
		// after recreation.
		mSentPosition = mMarker.getPosition();
		mSentAddress = address;
		setMapButtonVisibilities();
	}

	@SuppressLint("NewApi")
	private void updateWithNewLocation(double lat, double lng) {
		Log.d(DTAG, "updateWithNewLocation - lat: " + String.valueOf(lat) + " lng: " + String.valueOf(lng));

		// A geocode starts only while the user has no caption; each new task becomes the latest,
		// and older tasks' results are dropped in onPostExecute.
		if (mOwnText == null || (mOwnText != null && mOwnText.isEmpty())) {
			AsyncTask<Double, Void, List<Address>> task = new ReverseGeocodeLookupTask();
			mLatestGeocodeTask = task;
			// From Honeycomb on, execute runs tasks one at a time, so the thread pool executor is
			// used to let lookups run in parallel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lat, lng);
			} else {
				task.execute(lat, lng);
			}
		}
	}

	private boolean checkReady() {
		return (mMap != null);
	}

	public void onEditTextButtonClick(View view) {
		// The dialog is shown only after the map exists.
		if (checkReady()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showTextInputQuery();
				}
			});
		}
	}

	private void showTextInputQuery() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getResources().getString(R.string.location_caption_input_dlg_title));

		// Set an EditText view to get user input
		final EditText input = new EditText(this);

		TextView captionText = (TextView) findViewById(R.id.locationCaptionText);
		// Existing caption text is prefilled and selected so typing replaces it.
		if (captionText.getText().length() > 0) {
			input.setText(captionText.getText());
			input.selectAll();
		}

		input.setInputType(InputType.TYPE_CLASS_TEXT);
		builder.setView(input);
		builder.setPositiveButton(getString(2131230783), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				TextView captionText = (TextView) findViewById(R.id.locationCaptionText);
				// An empty caption goes back to automatic mode, with the spinner shown and updates
				// re-enabled; non-empty text fixes the caption and stops updates.
				mOwnText = input.getText().toString();
				mOwnText = (mOwnText == null) ? "" : mOwnText;
				captionText.setText(mOwnText);
				captionText.setVisibility(View.VISIBLE);
				if (mOwnText.isEmpty()) {
					findViewById(R.id.progressSpinner).setVisibility(View.VISIBLE);
					mUpdatesRequired = true;
				} else {
					findViewById(R.id.progressSpinner).setVisibility(View.GONE);
					mUpdatesRequired = false;
				}
			}
		});

		builder.setNegativeButton(getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		builder.show();
	}

	public void sendLocation() {
		if (!checkReady()) {
			Log.d(DTAG, "sendLocation not ready");
			return;
		}

		Intent intent = new Intent();
		// The camera target is what gets sent, not the device's fix; altitude 15 and accuracy 30
		// are fixed values.
		LatLng position = mMap.getCameraPosition().target;
		double latitude = position.latitude;
		double longitude = position.longitude;
		double altitude = 15d;
		float accuracy = 30f;
		intent.putExtra("latitude", latitude);
		intent.putExtra("longitude", longitude);
		intent.putExtra("altitude", altitude);
		intent.putExtra("accuracy", accuracy);

		// The caption shown on screen, whether typed or geocoded, becomes the address label of the
		// push.
		String ownCaption = ((TextView) findViewById(R.id.locationCaptionText)).getText().toString();
		intent.putExtra("address", ownCaption);
		GeolocPush geoPush = new GeolocPush(ownCaption, latitude, longitude, altitude, 0L, accuracy);
		if (geoPush != null) {
			// The transfer activity gets the single current contact as its participant, and
			// NEW_TASK is set because the intent is built from the application context.
			Intent ftActivity = new Intent(getApplicationContext(), IncallLocationTransferInitiateActivity.class);
			ArrayList<String> selectedContacts = new ArrayList<String>();
			selectedContacts.add(mContact);

			ftActivity.setAction("fi.dormeza.rcshub.GEOLOCATION_FROM_APP");
			ftActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ftActivity.putStringArrayListExtra("participants", selectedContacts);
			ftActivity.putExtra("geoPush", geoPush);
			startActivity(ftActivity);
			// The sent marker is placed only after the transfer activity is started.
			addMarkerToMap(position, ownCaption);
		}
	}

	public void showPopupMenu(final Location location, final LatLng toLocation) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		ArrayList<String> ar = new ArrayList<String>();
		// The menu has one item, and any selection opens directions.
		ar.add(getResources().getString(R.string.lp_menu_item_get_directions));

		ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, ar);
		builder.setAdapter(aa, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				try {
					// Directions go from the device's last fix (saddr) to the tapped marker
					// (daddr); the intent names the maps app class directly, and a failure such as
					// a missing app is printed.
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(
							"http://maps.google.com/maps?saddr=" + location.getLatitude() + "," + location.getLongitude() + "&daddr=" + toLocation.latitude + "," + toLocation.longitude));
					intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
					IncallLocationActivity.this.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}

	// /////////////////////////////////////////////////////////////////////////
	// INTERFACE
	// /////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Tapping any marker hides the send button and info view; for the two known markers the
		// info window toggles and true is returned so the map's default handling is skipped, while
		// other markers return false.
		hideSendButtonAndInfoViewLayout();
		boolean handled = false;
		if (mMarker != null && mMarker == marker) {
			if (mMarkerInfoVisible) {
				mMarker.hideInfoWindow();
				mMarkerInfoVisible = false;
			} else {
				mMarkerInfoVisible = true;
				mMarker.showInfoWindow();
			}
			handled = true;
		} else if (mReceivedMarker != null && mReceivedMarker == marker) {
			if (mReceivedMarkerInfoVisible) {
				mReceivedMarker.hideInfoWindow();
				mReceivedMarkerInfoVisible = false;
			} else {
				mReceivedMarkerInfoVisible = true;
				mReceivedMarker.showInfoWindow();
			}
			handled = true;
		}
		return handled;
	}

	private void hideSendButtonAndInfoViewLayout() {
		mInfoMarkerVisible = false;
		mSendButtonVisible = false;
		mHasTapped = false;
		// The refresh runs 100 ms later, after the map has finished handling the touch.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setMapButtonVisibilities();
			}
		}, 100);
	}

	private void setContactImageToShowFriendButton() {
		final ImageButton showFriendButton = (ImageButton) findViewById(R.id.locationButtonShowFriend);
		Bitmap avatar = Utils.getContactPhoto(this, mContact, false);
		// Without a photo, image resource 0 clears the button's image.
		if (avatar != null) {
			showFriendButton.setImageDrawable(new RoundedRectBitmapDrawable(avatar, mAvatarCornerRadiusRatio, 0, true));
		} else {
			showFriendButton.setImageResource(0);
		}
	}

	@SuppressLint("NewApi")
    private void setMapButtonVisibilities() {
        // Put up to date Show friend button visibility
		View showFriendLayout = findViewById(R.id.locationButtonShowFriend);
		View newLocationIndicator = findViewById(R.id.newLocationAvailableIndicator);
		// There are three cases: a received location with the animation pending shows the friend
		// button and the bouncing indicator; a received location alone shows just the button; no
		// received location makes the button invisible while it still takes its space.
		if (mReceivedPosition != null && mShowReceivedLocationAnimation) {
			showFriendLayout.setVisibility(View.VISIBLE);
			newLocationIndicator.setVisibility(View.VISIBLE);
			// The animator is inflated once; it starts after 3000 ms and restarts from its end
			// callback while the indicator is visible, so it bounces every cycle until
			// dismissButtonAnimation hides the indicator.
			if (mNewContactLocationIndicatorAnimator == null) {
				mNewContactLocationIndicatorAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.bounce_animator);
				mNewContactLocationIndicatorAnimator.setTarget(findViewById(R.id.newLocationAvailableIndicator));
				mNewContactLocationIndicatorAnimator.setStartDelay(1 * 3000);
				mNewContactLocationIndicatorAnimator.addListener(new AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						if (findViewById(R.id.newLocationAvailableIndicator).getVisibility() == View.VISIBLE) {
							mNewContactLocationIndicatorAnimator.start();
						}
					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}
				});
			}

			// This check keeps repeated refreshes from restarting a bounce that is already
			// running.
			if (!mNewContactLocationIndicatorAnimator.isRunning()) {
				mNewContactLocationIndicatorAnimator.start();
			}

		} else if (mReceivedPosition != null) {
			showFriendLayout.setVisibility(View.VISIBLE);
			newLocationIndicator.setVisibility(View.GONE);
		} else {
			showFriendLayout.setVisibility(View.INVISIBLE);
			newLocationIndicator.setVisibility(View.GONE);
		}

		// Put up to date Show all button visibility
		View showAllLayout = findViewById(R.id.locationButtonShowAll);
		// Show all needs both markers, because it frames both positions.
		if (mReceivedMarker != null && mMarker != null) {
			showAllLayout.setVisibility(View.VISIBLE);
		} else {
			showAllLayout.setVisibility(View.GONE);
		}

		// Put up to date Send location button visibility
		View sendLocationButton = findViewById(R.id.locationButtonSendLocation);
		// INVISIBLE rather than GONE keeps the layout from shifting when these controls toggle.
		if (mSendButtonVisible) {
			sendLocationButton.setVisibility(View.VISIBLE);
		} else {
			sendLocationButton.setVisibility(View.INVISIBLE);
		}

		// Put up to date info marker visibility
		View infoView = findViewById(R.id.locationMarkerLayout);
		if (mInfoMarkerVisible) {
			infoView.setVisibility(View.VISIBLE);
		} else {
			infoView.setVisibility(View.INVISIBLE);
		}
	}

	private void setEndCallButtonVisibility() {
		// A non-zero circuit-switched call state means a call exists, so the end call button is
		// shown.
		if (IpCallCallStateListener.getCsCallState(this) != 0) {
			findViewById(R.id.endCallButton).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.endCallButton).setVisibility(View.GONE);
		}
	}

	private boolean enableLocationServiceIfNeeded(final Context context) {
		Log.d(DTAG, "enableLocationServiceIfNeeded");
		boolean isEnabled = false;
		boolean isGPSOn = false;
		boolean isNetworkLocationOn = false;
		boolean isMissingProviders = false;

		// It checks whether the GPS or network provider is among the enabled providers.
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		List<String> enabledProviders = null;
		try {
			enabledProviders = lm.getProviders(true);
		} catch (Exception e) {
			// Ignored; treated as no providers enabled
		}

		if (enabledProviders != null) {
			for (int i = 0; i < enabledProviders.size(); i++) {
				if (enabledProviders.get(i).compareTo(LocationManager.GPS_PROVIDER) == 0) {
					isGPSOn = true;
				}

				if (enabledProviders.get(i).compareTo(LocationManager.NETWORK_PROVIDER) == 0) {
					isNetworkLocationOn = true;
				}
			}
		}

		// The prompt is needed only when neither GPS nor network location is on.
		isMissingProviders = isGPSOn == false && isNetworkLocationOn == false;

		if (isMissingProviders) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(context.getResources().getString(R.string.location_gps_not_enabled_dlg_title));
			dialog.setMessage(context.getResources().getString(R.string.location_gps_not_enabled_dlg_content));
			// The settings screen is opened with NEW_TASK because the caller may pass the
			// application context; any failure to start it is ignored.
			dialog.setPositiveButton(context.getString(2131230783), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface paramDialogInterface, int paramInt) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(myIntent);
							} catch (final Exception ex) {
							}
						}
					});
				}
			});

			dialog.setNegativeButton(context.getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface paramDialogInterface, int paramInt) {
					// Nothing to be done
				}
			});

			dialog.show();
			// The return value reports that the prompt was shown, not that location is enabled; it
			// stays false when a provider is already on.
			isEnabled = true;
		}

		return isEnabled;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Needs a connected client; with a fix the directions menu is posted, and without one the
		// location prompt is posted, so both run after the click callback returns.
		final Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		final LatLng toLocation = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);
		hideSendButtonAndInfoViewLayout();
		if (location != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					showPopupMenu(location, toLocation);
				}
			});
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					enableLocationServiceIfNeeded(getApplicationContext());
				}
			});
		}
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
	}

	@Override
	public void onMarkerDrag(Marker marker) {
	}

	// /////////////////////////////////////////////////////////////////////////
	// LocationListener
	// /////////////////////////////////////////////////////////////////////////
	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// New fixes are only logged; no field changes when an update arrives.
			Log.d(DTAG, "onLocationChanged");
		}
	};

	@Override
	public void onConnectionFailed(ConnectionResult connectionresult) {
		Log.d(DTAG, "onConnectionFailed");
		// A failed connection leads to the same location-settings prompt.
		enableLocationServiceIfNeeded(this);
	}

	@Override
	public void onConnected(Bundle bundle) {
		Log.d(DTAG, "onConnected");
		// Setup is retried now that the last location can be read, and updates are requested only
		// if the user hasn't dragged the map or typed a caption.
		setUpMapIfNeeded();
		enableLocationServiceIfNeeded(this);
		if(mUpdatesRequired){
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, mLocationListener);
		}
	}

	@Override
	public void onDisconnected() {
		Log.d(DTAG, "onDisconnected");
	}

	@Override
	public boolean onMyLocationButtonClick() {
		Log.d(DTAG, "onMyLocationButtonClick");
		// Returning false leaves the map's default handling in place.
		return false;
	}

	@Override
	public void onCameraChange(CameraPosition cameraUpdate) {
		Log.d(DTAG, "onCameraChange");
		// The camera reports its final position, so a fling has ended.
		if (mMapWrapper != null) {
			mMapWrapper.handleMapStopped();
		}
		// A programmatic move is skipped once, and the flag is reset after every call.
		if (mIgnoreCameraMove == false) {

			// The position is recorded only while connected, so it stays null until the client is
			// up.
			if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
				mCameraPosition = cameraUpdate.target;
			}
			// Geocoding waits while a drag is still in progress; onMapReleased starts it instead.
			if (!mIsUserMovingMap && mCameraPosition != null) {
				updateWithNewLocation(mCameraPosition.latitude, mCameraPosition.longitude);
			}
			// After a user tap, the camera settling reveals the info marker and send button.
			if (mHasTapped) {
				mInfoMarkerVisible = true;
				mSendButtonVisible = true;
				setMapButtonVisibilities();
			}
		}
		mIgnoreCameraMove = false;
	}

	// /////////////////////////////////////////////////////////////////////////
	// MAP GESTURE LISTENER
	// /////////////////////////////////////////////////////////////////////////

	@Override
	public void onMapPressed() {
		// The next onCameraChange uses this to show the send controls.
		mHasTapped = true;
	}

	@SuppressLint("NewApi")
    @Override
	public void onMapMovementStarted() {
		// A drag turns off automatic updates; the caption fades out over 150 ms while sliding 30
		// px down over 200 ms.
		mUpdatesRequired = false;
		mIsUserMovingMap = true;
		if (mLocationCaptionLayoutWrapper != null) {
			AnimatorSet captionAnim = new AnimatorSet();
			ValueAnimator alphaAnim = ObjectAnimator.ofFloat(mLocationCaptionLayoutWrapper, "alpha", new float[] { mLocationCaptionLayoutWrapper.getAlpha(), 0f });
			alphaAnim.setDuration(1 * 150);
			ObjectAnimator translateYAnim = ObjectAnimator.ofFloat(mLocationCaptionLayoutWrapper, "translationY", new float[] { mLocationCaptionLayoutWrapper.getTranslationY(), 30f });
			translateYAnim.setDuration(1 * 200);
			translateYAnim.setInterpolator(new AccelerateInterpolator());
			captionAnim.play(translateYAnim).with(alphaAnim);
			captionAnim.start();
		}
	}

	@SuppressLint("NewApi")
    @Override
	public void onMapMovementEnded() {
		// This reverses the drag-start animation, bringing the caption back to full alpha and zero
		// offset over 150 and 250 ms.
		if (mLocationCaptionLayoutWrapper != null) {
			AnimatorSet captionAnim = new AnimatorSet();
			ValueAnimator alphaAnim = ObjectAnimator.ofFloat(mLocationCaptionLayoutWrapper, "alpha", new float[] { mLocationCaptionLayoutWrapper.getAlpha(), 1f });
			alphaAnim.setDuration(1 * 150);
			ObjectAnimator translateYAnim = ObjectAnimator.ofFloat(mLocationCaptionLayoutWrapper, "translationY", new float[] { mLocationCaptionLayoutWrapper.getTranslationY(), 0f });
			translateYAnim.setDuration(1 * 250);
			translateYAnim.setInterpolator(new DecelerateInterpolator());
			captionAnim.play(alphaAnim).with(translateYAnim);
			captionAnim.start();
		}
	}

	@Override
	public void onMapReleased() {
		// The drag is over, so the final camera target is geocoded.
		mIsUserMovingMap = false;
		if (mCameraPosition != null) {
			updateWithNewLocation(mCameraPosition.latitude, mCameraPosition.longitude);
		}
	}

	/**
	 * These base-class hooks are empty, so status and title calls have no effect on this screen.
	 */
	@Override
	public void updateProfileMenuItemByStatus() {
	}

	@Override
	public void registrationStatusChanged(boolean online) {
	}

	@Override
	public void serviceActivationStatusChanged(boolean activated) {
	}

	@Override
	public void capabilityPollingStatusChanged(boolean polling) {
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
	public void setSubtitle(String title) {
	}

	@Override
	public void handleCsCallStateChange(int state) {
		// State 0 means no circuit-switched call; the flag is set once, and onStop may then finish
		// the activity.
		setEndCallButtonVisibility();
		if (mAllowFinishActivity == false && IpCallCallStateListener.getCsCallState(this) == 0) {
			mAllowFinishActivity = true;
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {

	}

	public void onShowFriendButtonClick(View v) {
		Log.d(DTAG, "onShowFriendButtonClick");
		// The camera moves to the contact, ignoring the resulting camera change; send stays
		// available but the info marker hides, and after 100 ms the buttons refresh and the bounce
		// stops.
		if (mReceivedPosition != null && mMap != null) {
			double latitude = mReceivedPosition.latitude;
			double longitude = mReceivedPosition.longitude;
			updateWithNewLocation(latitude, longitude);
			CameraUpdate newLatLng = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), mCameraZoomLevel);
			mMap.animateCamera(newLatLng);
			mIgnoreCameraMove = true;
			mInfoMarkerVisible = false;
			mSendButtonVisible = true;
			mHasTapped = false;
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setMapButtonVisibilities();
					dismissButtonAnimation();
				}
			}, 100);
		}
	}

	public void onShowAllButtonClick(View v) {
		Log.d(DTAG, "onShowAllButtonClick");
		// The bounds include whichever markers exist; the button is shown only when both do.
		LatLngBounds.Builder builder = new LatLngBounds.Builder();

		if (mReceivedMarker != null) {
			builder.include(mReceivedMarker.getPosition());
		}

		if (mMarker != null) {
			builder.include(mMarker.getPosition());
		}

		LatLngBounds bounds = builder.build();
		// A 120 px padding keeps both markers inside the map edges.
		int padding = 120;
		CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
		mMap.moveCamera(cu);
		mMap.animateCamera(cu);
		// The camera move above would count as a user move without this flag, and then it would be
		// geocoded.
		mIgnoreCameraMove = true;
		mInfoMarkerVisible = false;
		mSendButtonVisible = false;
		mHasTapped = false;
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.newLocationAvailableIndicator).setVisibility(View.GONE);
				setMapButtonVisibilities();
				dismissButtonAnimation();
			}
		}, 100);
	}

	private void dismissButtonAnimation() {
		// Clearing the flag sends setMapButtonVisibilities to its non-animated branch, and hiding
		// the indicator stops the bounce loop, whose end callback checks visibility.
		mShowReceivedLocationAnimation = false;
		findViewById(R.id.newLocationAvailableIndicator).setVisibility(View.GONE);
	}

	public void onShowMyLocationButtonClick(View v) {
		Log.d(DTAG, "onShowMyLocationButtonClick");

		// The camera recenters only when connected and a last fix exists, but the send controls
		// appear after 100 ms in every case.
		if (mGoogleApiClient.isConnected()) {
			Location loc = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			if (loc != null) {
				double latitude = loc.getLatitude();
				double longitude = loc.getLongitude();
				updateWithNewLocation(latitude, longitude);
				CameraUpdate newLatLng = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), mCameraZoomLevel);
				mMap.animateCamera(newLatLng);
			}
		}
		
		mHandler.postDelayed(new Runnable() {
						
			@Override
			public void run() {
				mInfoMarkerVisible = true;
				mSendButtonVisible = true;
				mHasTapped = false;
				setMapButtonVisibilities();
				
			}
		}, 100);
	}

	public void onSendLocationButtonClick(View v) {
		Log.d(DTAG, "onSendLocationButtonClick");
		mInfoMarkerVisible = false;
		mSendButtonVisible = false;
		// The timestamp is recorded before sending so messageDatabaseChanged can find the outgoing
		// geolocation it belongs to.
		mTimestampForLocationSend = System.currentTimeMillis();
		sendLocation();
		setMapButtonVisibilities();
	}

	public void onEndCallButtonClick(View v) {
		// Ending the call is tried only while a circuit-switched call is active.
		if (IpCallCallStateListener.getCsCallState(this) != 0) {
			endCircuitSwitchedCall();
		}
	}

	@SuppressLint("NewApi")
    private void showMap() {
		// The first call runs the zoom-in; later calls only snap a dragged panel back to the top.
		if (!mIsShowingMap) {
			AnimatorSet dialogAnim = new AnimatorSet();

			View alphaView = findViewById(R.id.backgroundDim);
			// The background dims in over 1000 ms while the panel scales from 0.05 to 1 with
			// overshoot in 700 ms and fades in within 100 ms.
			final ValueAnimator earAnimator = ObjectAnimator.ofFloat(alphaView, "alpha", new float[] { 0f, 1f });
			earAnimator.setDuration(1 * 1000);
			ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(mMapWrapper, "ScaleX", new float[] { 0.05f, 1f });
			scaleXAnimator.setDuration(1 * 700);
			scaleXAnimator.setInterpolator(new OvershootInterpolator());

			ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(mMapWrapper, "ScaleY", new float[] { 0.05f, 1f });
			scaleYAnimator.setDuration(1 * 700);
			scaleYAnimator.setInterpolator(new OvershootInterpolator());
			ValueAnimator alphaAnim = ObjectAnimator.ofFloat(mMapWrapper, "alpha", new float[] { 0f, 1f });
			alphaAnim.setDuration(1 * 100);

			// The pivot is moved to the source rectangle's center. With the wrapper at (0,100),
			// size 1000x800, its center is (500,500); a source center of (900,1200) gives offset
			// (400,700) and pivot (900,1100).
			if (mActivityTransitionSource != null) {
				int[] locationFromWindow = new int[] { 0, 0 };
				mMapWrapper.getLocationOnScreen(locationFromWindow);
				int triggerObjectCenterX = locationFromWindow[0] + mMapWrapper.getWidth() / 2;
				int triggerObjectCenterY = locationFromWindow[1] + mMapWrapper.getHeight() / 2;
				int activityObjectCenterX = mActivityTransitionSource.centerX();
				int activityObjectCenterY = mActivityTransitionSource.centerY();
				int anchorOffsetX = activityObjectCenterX - triggerObjectCenterX;
				int anchorOffsetY = activityObjectCenterY - triggerObjectCenterY;
				mMapWrapper.setPivotX(mMapWrapper.getWidth() / 2 + anchorOffsetX);
				mMapWrapper.setPivotY(mMapWrapper.getHeight() / 2 + anchorOffsetY);
			}

			dialogAnim.addListener(new AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// Inner content is hidden for the duration of the animation and shown when it
					// ends, together with the end call button.
					findViewById(R.id.mapInnerWrapper).setVisibility(View.VISIBLE);
					setEndCallButtonVisibility();
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}

			});

			dialogAnim.play(scaleXAnimator).with(scaleYAnimator).with(alphaAnim).with(earAnimator);

			findViewById(R.id.mapInnerWrapper).setVisibility(View.GONE);
			// The root is made visible right before the animation, after starting transparent in
			// onCreate.
			findViewById(R.id.rootView).setAlpha(1f);
			dialogAnim.start();
			mIsShowingMap = true;
		} else {
			// Put the map to upper window edge with animation
			setEndCallButtonVisibility();
			// The duration scales with drag distance: height 1000 and translation -300 give factor
			// 0.3, so 240 ms.
			if (mMapWrapper.getTranslationY() != 0) {
				ObjectAnimator translationYAnimator = ObjectAnimator.ofFloat(mMapWrapper, "translationY", new float[] { mMapWrapper.getTranslationY(), 0f });
				// Set animation duration according to slide drag size, if
				// possible
				float factor = Math.abs(mMapWrapper.getTranslationY()) / mMapWrapper.getHeight();
				translationYAnimator.setDuration((long) (1 * 800 * factor));
				translationYAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
				translationYAnimator.start();
				findViewById(R.id.backgroundDim).setAlpha(1f);
			}
		}
	}

	@SuppressLint("NewApi")
    private void closeMap() {

		if (mIsShowingMap) {
			// The flag is cleared first, so another call during the animation doesn't start a
			// second one.
			mIsShowingMap = false;
			AnimatorSet dialogAnim = new AnimatorSet();
			View alphaView = findViewById(R.id.backgroundDim);
			final ValueAnimator earAnimator = ObjectAnimator.ofFloat(alphaView, "alpha", new float[] { alphaView.getAlpha(), 0f });
			earAnimator.setDuration(1 * 200);
			ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(mMapWrapper, "ScaleX", new float[] { mMapWrapper.getScaleX(), 0.05f });
			scaleXAnimator.setDuration(1 * 300);
			scaleXAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(mMapWrapper, "ScaleY", new float[] { mMapWrapper.getScaleY(), 0.05f });
			scaleYAnimator.setDuration(1 * 300);
			scaleYAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			ObjectAnimator translationYAnimator = ObjectAnimator.ofFloat(mMapWrapper, "translationY", new float[] { mMapWrapper.getTranslationY(), 0f });
			translationYAnimator.setDuration(1 * 150);
			translationYAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			ValueAnimator alphaAnim = ObjectAnimator.ofFloat(mMapWrapper, "alpha", new float[] { mMapWrapper.getAlpha(), 0f });
			alphaAnim.setDuration(1 * 100);
			// Alpha waits 200 ms, so the panel fades out in the last part of its 300 ms shrink.
			alphaAnim.setStartDelay(1 * 200);

			if (mActivityTransitionSource != null) {
				int[] locationFromWindow = new int[] { 0, 0 };
				mMapWrapper.getLocationOnScreen(locationFromWindow);
				int triggerObjectCenterX = locationFromWindow[0] + mMapWrapper.getWidth() / 2;
				// Unlike showMap, the vertical center subtracts translationY, which is at most 0
				// after a drag; a translation of -200 moves the center down by 200.
				int triggerObjectCenterY = locationFromWindow[1] + (mMapWrapper.getHeight() / 2 - (int) mMapWrapper.getTranslationY());
				int activityObjectCenterX = mActivityTransitionSource.centerX();
				int activityObjectCenterY = mActivityTransitionSource.centerY();
				int anchorOffsetX = activityObjectCenterX - triggerObjectCenterX;
				int anchorOffsetY = activityObjectCenterY - triggerObjectCenterY;
				mMapWrapper.setPivotX(mMapWrapper.getWidth() / 2 + anchorOffsetX);
				mMapWrapper.setPivotY(mMapWrapper.getHeight() / 2 + anchorOffsetY);
			}

			dialogAnim.addListener(new AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// Transform values are reset before finish; the end call button was already
					// hidden when the animation started.
					mMapWrapper.setTranslationY(0);
					mMapWrapper.setScaleX(1f);
					mMapWrapper.setScaleY(1f);
					finish();
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}

			});
			dialogAnim.play(scaleXAnimator).with(scaleYAnimator).with(translationYAnimator).with(alphaAnim).with(earAnimator);
			dialogAnim.start();
			findViewById(R.id.endCallButton).setVisibility(View.GONE);
		}
	}

	private boolean isMapCloseTresholdExceeded() {
		// The panel closes when dragged further than half its height; with height 801, integer
		// division gives 400, so 401 closes and 400 snaps back.
		float movementDelta = Math.abs(mMapWrapper.getTranslationY());
		float closeTreshold = mMapWrapper.getHeight() / 2;
		return (movementDelta > closeTreshold);
	}

	public static boolean isActivityCreated() {
		return mIsActivityCreated;
	}

	private void endCircuitSwitchedCall() {
		Log.d(DTAG, "endCircuitSwitchedCall");

		// Reflection calls TelephonyManager's non-public getITelephony to get the telephony
		// interface and end the call.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		try {

			Class<?> tmClass = Class.forName(tm.getClass().getName());

			Method metGetITelephony;

			metGetITelephony = tmClass.getDeclaredMethod("getITelephony");

			metGetITelephony.setAccessible(true);

			ITelephony telSrv = (ITelephony) metGetITelephony.invoke(tm);
			telSrv.endCall();
			// On success the finish flag is set for onStop; any failure is logged and the map is
			// closed, which finishes the activity.
			mAllowFinishActivity = true;
		} catch (Exception e) {
			Log.e(DTAG, "endCircuitSwitchedCall", e);
			closeMap();
		}

	}

	@Override
	public void messageDatabaseChanged() {
		Log.d(DTAG, "messageDatabaseChanged");
		// Only a send whose delivery is still being followed is checked; results of 0 or less
		// change nothing.
		if (mTimestampForLocationSend > 0) {
			int deliveryStatus = RichMessaging.getInstance().getLatestStateOfOutgoingGeoloc(mTimestampForLocationSend);
			Log.d(DTAG, "messageDatabaseChanged state: " + deliveryStatus);

			if (deliveryStatus > 0) {

				int status = R.drawable.ic_message_status_delivered;

				// Delivery states map to icons: 3, 15 and 18 mean sending and 4 means sent; 7, 8
				// and 2 are final and stop tracking; any other positive state keeps the delivered
				// icon and keeps tracking.
				if (3 == deliveryStatus || 15 == deliveryStatus || 18 == deliveryStatus) {
					status = R.drawable.ic_message_status_sending;
				} else if (4 == deliveryStatus) {
					status = R.drawable.ic_message_status_sent;
				} else if (7 == deliveryStatus) {
					status = R.drawable.ic_message_status_delivered;
					mTimestampForLocationSend = 0l;
				} else if (8 == deliveryStatus) {
					status = R.drawable.ic_message_status_displayed;
					mTimestampForLocationSend = 0l;
				} else if (2 == deliveryStatus) {
					status = R.drawable.ic_message_status_failed;
					mTimestampForLocationSend = 0l;
				}

				// The icon is redrawn into a bitmap the same way addMarkerToMap builds it, and is
				// set on mMarker, which sendLocation created.
				ImageView markerImageView = new ImageView(this);
				markerImageView.setBackgroundResource(R.drawable.bg_sent_location_marker);
				markerImageView.setScaleType(ImageView.ScaleType.CENTER);
				markerImageView.setImageResource(status);

				// Measure the image view at its natural size
				markerImageView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

				// Create a bitmap of the created image view
				Bitmap b = Bitmap.createBitmap(markerImageView.getMeasuredWidth(), markerImageView.getMeasuredHeight(),
						Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(b);
				markerImageView.layout(0, 0, markerImageView.getMeasuredWidth(), markerImageView.getMeasuredHeight());
				markerImageView.draw(c);
				mMarker.setIcon(BitmapDescriptorFactory.fromBitmap(b));

			}
		}

	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// CLASS EXTENSIONS
	// //////////////////////////////////////////////////////////////////////////////////////////////
	private class ReverseGeocodeLookupTask extends AsyncTask<Double, Void, List<Address>> {

		@Override
		protected List<Address> doInBackground(Double... params) {
			// Runs on a background thread and asks for at most one address in the device locale;
			// an IOException returns null and no caption is shown.
			Geocoder coder = new Geocoder(IncallLocationActivity.this, Locale.getDefault());
			List<Address> addresses = null;

			try {
				addresses = coder.getFromLocation((double) params[0], (double) params[1], 1);
			} catch (IOException e) {
				e.printStackTrace();
				addresses = null;
			}

			return addresses;
		}

		@Override
		protected void onPostExecute(List<Address> addresses) {
			Log.d(DTAG, "onPostExecute");
			// Results are dropped if a newer task exists or the user has entered a caption
			// meanwhile.
			if (this != mLatestGeocodeTask || (mOwnText != null && !mOwnText.isEmpty())) {
				return;
			}
			if (addresses != null && addresses.size() > 0) {
				// At most three address lines, indices 0 to 2, are joined with commas; a maximum
				// index of 4 still gives "line0,line1,line2". An index of -1 skips the loop, and
				// the spinner stays.
				int maxAddressLineIndex = addresses.get(0).getMaxAddressLineIndex();
				maxAddressLineIndex = (maxAddressLineIndex > 2) ? 2 : maxAddressLineIndex;

				StringBuilder addressText = new StringBuilder();
				for (int i = 0; i <= maxAddressLineIndex; i++) {
					addressText.append(addresses.get(0).getAddressLine(i));
					if (i < maxAddressLineIndex) {
						addressText.append(",");
					}
				}
				if (addressText.length() > 0) {
					findViewById(R.id.progressSpinner).setVisibility(View.GONE);
					TextView captionText = (TextView) findViewById(R.id.locationCaptionText);
					captionText.setVisibility(View.VISIBLE);
					captionText.setText(addressText);
				}
			}
		}
	}
	/**
	 * Inner class extending broadcast receiver
	 */
	class CallUpStateBroadcastReceiver extends BroadcastReceiver {
		 
	    @Override
		public void onReceive(Context context, Intent intent) {
		// The "CallupState" extra holds the number at index 0 and the state at index 1; lists
		// missing or shorter than two are logged and ignored.
		if(intent.getAction().equals("com.callup.BroadcastReceiver"))
		{
			ArrayList<String> listState = intent.getStringArrayListExtra("CallupState");
			String callupstate = null;
			String callupnumber = null;
			if(listState == null){
				Log.e(DTAG, "CallUP call state list NULL" );
				return;
			}
			if(listState.size() < 2){
				Log.e(DTAG, "CallUP call state list empty" );
				return;
			}
			callupnumber = listState.get(0);
			callupstate = listState.get(1);

			Log.d(DTAG, "callUpState: " +  callupstate );
			if(!(callupnumber == null || callupstate == null)){
				// Only state "3" sets the finish flag that onStop reads.
				if(callupstate.equals("3")){
					mAllowFinishActivity = true;
				}
			}else{
				Log.e(DTAG, "CallUP call state or number NULL" );
			}

		}
	    }

	}
	class WiFiCallStateBroadcastReceiver extends BroadcastReceiver {
		 
	    @Override
		public void onReceive(Context context, Intent intent) {
		// Same handling as the other receiver, but for its own action; it reads the same extra key
		// and treats state "3" the same way.
		if(intent.getAction().equals("fi.dormeza.vowifi.BroadcastReceiver"))
		{
			ArrayList<String> listState = intent.getStringArrayListExtra("CallupState");
			String callupstate = null;
			String callupnumber = null;
			if(listState == null){
				Log.e(DTAG, "wifi call state list NULL" );
				return;
			}
			if(listState.size() < 2){
				Log.e(DTAG, "wifi call state list empty" );
				return;
			}
			callupnumber = listState.get(0);
			callupstate = listState.get(1);

			Log.d(DTAG, "wifi call: " +  callupstate );
			if(!(callupnumber == null || callupstate == null)){
				if(callupstate.equals("3")){
					mAllowFinishActivity = true;
				}
			}else{
				Log.e(DTAG, "wifi call state or number NULL" );
			}

		}
	    }

	}
}
