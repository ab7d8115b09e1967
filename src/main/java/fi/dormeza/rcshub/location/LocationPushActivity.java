package fi.dormeza.rcshub.location;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.SiltaFragmentActivity;
import fi.dormeza.rcshub.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Location push activity.
 */
@SuppressLint("SetJavaScriptEnabled")
public class LocationPushActivity extends SiltaFragmentActivity implements GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerDragListener, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,
GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnCameraChangeListener, com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener {

    private static final String DTAG = "LocationPushActivity";
    
    /**
     * GoogleApiClient
     */
    private GoogleApiClient mGoogleApiClient;
    /** 
     * Map 
     */
    private GoogleMap mMap;
    
    private String mOwnText = null;
    private boolean mLocationView = false; // Location view mode flag
    
    public static final String INTENT_EXTRA_LABEL = "label";
    public static final String INTENT_EXTRA_CONTACT_NAME = "contact_name";
    public static final String INTENT_EXTRA_LATITUDE = "latitude";
    public static final String INTENT_EXTRA_LONGITUDE = "longitude";
    public static final String INTENT_EXTRA_ALTITUDE = "altitude";
    public static final String INTENT_EXTRA_ACCURACY = "accuracy";    
    
    /**
     * Location presented in the mLocationView
     */
    private String mContact = "";
    private String mLabel = "";
    private double mLatitude = 0.0;
    private double mLongitude = 0.0;
    
    /**
     * Marker added to the map.
     */
    private Marker mMarker = null;
    
    /**
     * Is info window is visible, false otherwise.
     */
    private boolean mMarkerInfoVisible = false;
    
    /**
     * Static, so it reflects the latest onCreate or onDestroy of any instance of this activity.
     */
    private static boolean mIsActivityCreated = false;
    
    /**
     * Is intent flag set for location view. (Not location push mode)
     */
    public static final String INTENT_EXTRA_OPEN_OWN_LOCATION = "location";
    
    
    /**
     * Static and replaced by each onCreate. It is bound to the main thread's looper and is used to
     * defer work to that thread.
     */
    private static Handler mHandler = null;
    
    
    /**
     * Last known camera position saved. Can be null.
     */
    private com.google.android.gms.maps.model.LatLng mCameraPosition = null;
    /**
     * Zoom used for the first fix. It is replaced by the saved zoom after recreation.
     */
    private float mCameraZoomLevel = 15.0f;
    
    /** 
     * Milliseconds per second 
     */
    private static final int MILLISECONDS_PER_SECOND = 1000;
    
    /** 
     * Update frequency in seconds 
     */
    private static final int UPDATE_INTERVAL_IN_SECONDS = 5;
    
    /** 
     * Update frequency in milliseconds 
     */
    private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
    
    /** 
     * The fastest update frequency, in seconds 
     */
    private static final int FASTEST_INTERVAL_IN_SECONDS = 1;
    
    /** 
     * A fast frequency ceiling in milliseconds 
     */
    private static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;

    /** 
     * Set the minimum displacement between location updates in meters 
     */
    private static final float SMALLEST_DISPLACEMENT_IN_METERS = 20; 
    
    /**
     * Rate for the location updates.
     */
    private com.google.android.gms.location.LocationRequest mLocationRequest = null;
    
    /**
     * Info text updates required.
     */
    private boolean mUpdatesRequired = true;
    
    /**
     * User is moving map.
     */
    private boolean mIsUserMovingMap = false;
    
    private MenuItem mMenuItemDone = null;
    
    /**
     * Can send location.
     */
    private boolean mCanSendLocation = false;
    
    /**
     * Ignore camera move. Suppresses the next camera event when location data, marker and
     * info text are updated.
     */
    private boolean mIgnoreCameraMove = false;
    
    /**
     * Is maps library available.
     */
    private boolean mMapsLibraryAvailable = false;
    
    /**
     * Sequence number of the latest address lookup.
     */
    private int mLookupSeq = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.d(DTAG, "onCreate");

        mIsActivityCreated = true;

        // Missing maps classes can surface as NoClassDefFoundError. That is treated as
        // unavailable, and the web map layout is used instead.
        try {
            mMapsLibraryAvailable = Utils.isMapsLibraryAvailable(this, false);
        } catch (NoClassDefFoundError nfe) {
            Log.w(DTAG, nfe);
            mMapsLibraryAvailable = false;
        }
        
        // The layout must be set before setUpWebMap or setUpMap look up their views.
        if (mMapsLibraryAvailable) {
            Log.d(DTAG, "onCreate - maps available");
            setContentView(R.layout.location_push);
        } else {
            Log.d(DTAG, "onCreate - maps not available");
            setContentView(R.layout.location_push_web);
        }   
        
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                int message = msg.what;

                switch (message) {
                }
            }
        };
        
        // Disable done item
        setMenuItemDoneEnabled(false);
            
        // Create a new global location parameters object
        mLocationRequest = LocationRequest.create(); 
        // Use high accuracy
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Set the update interval
        mLocationRequest.setInterval(UPDATE_INTERVAL);   
        // Set the interval ceiling to one second
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        // Set displacement filter
        mLocationRequest.setSmallestDisplacement(SMALLEST_DISPLACEMENT_IN_METERS);

        // Built here and connected in onStart. onStop disconnects, so the client reconnects on
        // every start and onConnected runs again.
        buildGoogleApiClient();
        
        final Intent in = getIntent();
        
        // Location view mode shows a given location. Otherwise the user picks one to send.
        mLocationView = in.getBooleanExtra(INTENT_EXTRA_OPEN_OWN_LOCATION, false);
        
        /*
         * Disable own location logic if location view mode.
         */
        if (mLocationView) {
            mUpdatesRequired = false;
            // Missing string extras come back as null, and addMarkersToMap checks label and
            // contact for that. Missing coordinates default to 0.0.
            mLabel = in.getStringExtra(INTENT_EXTRA_LABEL);
            mLatitude = in.getDoubleExtra(INTENT_EXTRA_LATITUDE, 0.0d);
            mLongitude = in.getDoubleExtra(INTENT_EXTRA_LONGITUDE, 0.0d);
            mContact = in.getStringExtra(INTENT_EXTRA_CONTACT_NAME);
            
        } else if (savedInstanceState != null && savedInstanceState.getBoolean("has_location")) {
            
            // Restore happens only outside location view mode, and only if has_location was saved,
            // that is, if a camera position was known.
            mCameraPosition = savedInstanceState.getParcelable("location");
            mCameraZoomLevel = savedInstanceState.getFloat("zoom_level");
            mOwnText = savedInstanceState.getString("own_text");
            mUpdatesRequired = savedInstanceState.getBoolean("updates_required"); 
            // Ignore the next camera move, the restored location is used
            mIgnoreCameraMove = true;
        }
        
        if (!mMapsLibraryAvailable) {
            setUpWebMap();
        } else {        
            setUpMapIfNeeded();
        }
        
        setupActionBar();
    }
    
    /**
     * Build Google api client.
     */
    protected synchronized void buildGoogleApiClient() {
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
                 
        mGoogleApiClient.connect();
        
        Utils.sendScreenToTracker(this, getLocalClassName());
    }
    
    @Override
    protected void onResume() {
        Log.d(DTAG, "onResume");
        super.onResume();

        setUpMapIfNeeded();
    }
    
    @Override
    protected void onDestroy() {
        Log.d(DTAG, "onDestroy");
        super.onDestroy();
        
        mIsActivityCreated = false;
    }

    @Override
    protected void onStop() {
        Log.d(DTAG, "onStop");
        super.onStop();
            
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }
    
    @Override
    protected void onPause() {
        Log.d(DTAG, "onPause");
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Log.d(DTAG, "onSaveInstanceState");
        
        // Nothing is saved until a camera position is known. A recreated activity then starts
        // again from the last fix.
        if (mCameraPosition != null) {
            /*
             * Current own location known, persist current location and related information to the 
             * out bundle.
             */
            
            // Set flag to bundle, current own location known if this flag is true
            savedInstanceState.putBoolean("has_location", true);
            savedInstanceState.putBoolean("updates_required", mUpdatesRequired);
            savedInstanceState.putParcelable("location", mCameraPosition);
            // Saves the current map zoom rather than mCameraZoomLevel, so the restored camera
            // matches what was shown.
            savedInstanceState.putFloat("zoom_level", mMap.getCameraPosition().zoom);
            
            if (mOwnText != null) {
                savedInstanceState.putString("own_text", mOwnText);
            }
        }
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.location_push_menu, menu);
        
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        
        mMenuItemDone = menu.findItem(R.id.menu_item_done);
        
        // Hidden in location view mode, where nothing is sent. When visible, its enabled state
        // mirrors mCanSendLocation.
        mMenuItemDone.setVisible(!mLocationView);
        
        if (mMenuItemDone.isVisible()) {
            mMenuItemDone.setEnabled(mCanSendLocation);
        }
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        case R.id.menu_item_done:
            sendLocation();
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
    }
    
    @Override
    public void updateProfileMenuItemByStatus() {  }
 
    @Override
    public void registrationStatusChanged(boolean registrationOn) { }

    @Override
    public void serviceActivationStatusChanged(boolean isActivated) { }

    @Override
    public void capabilityPollingStatusChanged(boolean isActivated) { }
    
    @Override
    public void setTitle(String title) { }

    @Override
    public void setTitle(CharSequence title) { }
    
    @Override
    public void setTitleWithIcon(CharSequence title, int resId) { }
    
    @Override
    public void setSubtitle(String subTitle) { }

    
    private void setupActionBar() {
        Log.d(DTAG, "setupActionBar");
        
        setupActionBarTitleTextColors();
        
        final ActionBar actionBar = getSupportActionBar();
        
        actionBar.setDisplayHomeAsUpEnabled(true);  
        actionBar.setDisplayShowHomeEnabled(false);
        
        if (mLocationView) {
            actionBar.setTitle(R.string.title_location);
        } else {
            actionBar.setTitle(R.string.title_select_location);
        }
    }
    
    @SuppressLint("NewApi")
    private void setMenuItemDoneEnabled(boolean value) {
        // The flag is the source of truth. The menu item may not exist yet, since this is first
        // called from onCreate, so onPrepareOptionsMenu reapplies it after the invalidate.
        mCanSendLocation = value;
        supportInvalidateOptionsMenu();
    }
    
    /**
     * Sets up the map if the maps library is available and the map has not already
     * been instantiated. {@link #setUpMap()} is then called with a delay.
     * <p>
     * This method will only be called if map view mode is used.
     * </p> 
     */
    private void setUpMapIfNeeded() {
        
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMapsLibraryAvailable && mMap == null) {        
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
            
            // Check if we were successful in obtaining the map.
            if (mMap != null) {                
                // The Map is verified. It is now safe to manipulate the map.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs 500 ms later on the main handler, and exceptions are printed rather
                        // than crashing the activity. setUpMapIfNeeded runs again from onResume,
                        // retrying while getMap returns null.
                        try {
                            setUpMap(); 
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 500);  
            }
        }
    }

    /**
     * Set up map.
     */
    private void setUpMap() {
        // Reached both from the delayed post in setUpMapIfNeeded and from onConnected, so it may
        // run more than once. In location view mode it does work only once the client is
        // connected.
        Log.d(DTAG, "setUpMap - IN");
        
        if (mMap == null || !((mCameraPosition == null && !mLocationView) || (mMapsLibraryAvailable && mGoogleApiClient.isConnected()))) {
            /*
             * Nothing to set up: no map, or position already known or in location view mode, and not connected.
             */
            return;
        }
        
        // Enable zoom controls
        mMap.getUiSettings().setZoomControlsEnabled(true);
        
        // The spinner shows only while updates are still wanted and no caption has been typed. A
        // null caption and an empty one count the same.
        if (mUpdatesRequired && ((mOwnText != null && mOwnText.isEmpty()) || mOwnText == null)) {
            findViewById(R.id.progressSpinner).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.progressSpinner).setVisibility(View.GONE);
        }

        findViewById(R.id.editCaptionButtonSeparator).setVisibility(View.VISIBLE);
        findViewById(R.id.editCaptionButton).setVisibility(View.VISIBLE);
        
        if (mLocationView) {

            final CameraUpdate update = CameraUpdateFactory.newLatLngZoom(
                    new com.google.android.gms.maps.model.LatLng(mLatitude, mLongitude), 15);
            
            mMap.animateCamera(update);
            
            findViewById(R.id.locationMarkerLayout).setVisibility(View.GONE);
            findViewById(R.id.progressSpinner).setVisibility(View.GONE);
            findViewById(R.id.editCaptionButtonSeparator).setVisibility(View.GONE);
            findViewById(R.id.editCaptionButton).setVisibility(View.GONE);
            
            addMarkersToMap(new LatLng(mLatitude, mLongitude));
            
            supportInvalidateOptionsMenu();
            
        } else if (mCameraPosition == null && mGoogleApiClient.isConnected()) {
            /*
             * Camera position not known, use current if found. 
             */
            final Location l = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (l != null) {

                final double lat = l.getLatitude();
                final double lng = l.getLongitude();

                updateWithNewLocation(lat, lng);

                final CameraUpdate update = CameraUpdateFactory.newLatLngZoom(
                        new com.google.android.gms.maps.model.LatLng(lat, lng), mCameraZoomLevel);

                mMap.animateCamera(update);

                if (mOwnText != null && !mOwnText.isEmpty()) {
                    TextView t = (TextView)findViewById(R.id.locationCaptionText);
                    t.setVisibility(View.VISIBLE);
                    t.setText(mOwnText);
                }
                
                // The animation above triggers a camera change. Skipping it means that event
                // neither records a camera position nor starts a second lookup for the point just
                // passed to updateWithNewLocation.
                mIgnoreCameraMove = true;
                
                setMenuItemDoneEnabled(true);
            }
            
        } else if (mCameraPosition != null) {
            /*
             * Last know position found, use that location to set map.
             */
            
            final double lat = mCameraPosition.latitude;
            final double lng = mCameraPosition.longitude;

            updateWithNewLocation(lat, lng);

            final CameraUpdate update = CameraUpdateFactory.newLatLngZoom(
                    new com.google.android.gms.maps.model.LatLng(lat, lng), mCameraZoomLevel);

            mMap.animateCamera(update);
            
            if (mOwnText != null && !mOwnText.isEmpty()) {
                TextView t = (TextView)findViewById(R.id.locationCaptionText);
                t.setVisibility(View.VISIBLE);
                t.setText(mOwnText);
            }
            
            setMenuItemDoneEnabled(true);
        }
        
        mMap.setMyLocationEnabled(true);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnInfoWindowClickListener(this);
        mMap.setOnMarkerDragListener(this);  
        mMap.setOnMyLocationButtonClickListener(this);
        mMap.setOnCameraChangeListener(this);                           

        final View mapView = getSupportFragmentManager().findFragmentById(R.id.map).getView();   
        
        if (mapView.getViewTreeObserver().isAlive()) {
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }
        
        Log.d(DTAG, "setUpMap - OUT");
    }
    
    /**
     * Selecting location into view is not supported when showing user current location
     * without Maps/Google services.
     */
    private void setUpWebMap() {
        Log.d(DTAG, "setUpWebMap");

        final String locationFmt = "http://maps.google.com/?f=q&q=%.6f,%.6f&z=19";
        // Coordinates are printed with six decimals, so 60.17, 24.94 gives q=60.170000,24.940000.
        // Outside location view mode they keep their 0.0 defaults.
        final String url = String.format(Locale.US, locationFmt, mLatitude, mLongitude);
        final WebView webview = (WebView) findViewById(R.id.webMap);

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setSupportZoom(true);

        webview.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                LocationPushActivity.this.setProgress(progress * 100);
            }
        });

        webview.loadUrl(url);
    }
    
    /**
     * Add predefined marker symbols to the map.
     * @param latLng 
     */
    private void addMarkersToMap(com.google.android.gms.maps.model.LatLng latLng) {
        Log.d(DTAG, "addMarkersToMap");
        
        // Snippet priority is the typed caption, then the label. The title is set only when a
        // contact name is given. The info window opens at once, so mMarkerInfoVisible starts true.
        if (mMarker != null) {
            mMarker.remove();
        }
        mMarker = mMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.bg_location_marker)));
    
        if (mOwnText != null && mOwnText.length() > 0) {
            mMarker.setSnippet(mOwnText);
        } else if (mLabel != null && mLabel.length() > 0) {
            mMarker.setSnippet(mLabel);
        }
        
        if (mContact != null && mContact.length() > 0 ) {
            mMarker.setTitle(mContact);
        }
        
        mMarker.showInfoWindow();
        mMarkerInfoVisible = true;
    }

    /**
     * Update location with given values.
     * <p>
     * Location to set info window and name of the place searched and set with async task.
     * </p>
     * @param lat latitude
     * @param lng longitude
     */
    @SuppressLint({ "NewApi", "InlinedApi" })
    private void updateWithNewLocation(double lat, double lng) {
        Log.d(DTAG, "updateWithNewLocation - lat: " + String.valueOf(lat) + " lng: " + String.valueOf(lng));
        
        // In location view mode the marker snippet comes from the intent label, so no lookup runs.
        if (mLocationView) {
            Log.d(DTAG, "updateWithNewLocation - mLocationView");
            return;
        }
        
        // Get address for the location asynchronously
        if (mOwnText == null || (mOwnText != null && mOwnText.isEmpty())) {
            final AsyncTask<Double, Void, List<android.location.Address>> task = new ReverseGeocodeLookupTask();
            // From Honeycomb on, execute() queues tasks one after another. The thread pool lets a
            // lookup start without waiting for earlier ones.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lat, lng);
            } else {
                task.execute(lat, lng);
            }
        }
    }
    
    /**
     * Reverse geocode lookup of the location address.
     */
    private class ReverseGeocodeLookupTask extends AsyncTask<Double, Void, List<android.location.Address>> {

        /**
         * Sequence number of this lookup.
         */
        private final int mSeq = ++mLookupSeq;

        /**
         * Reverse geocode lookup in the background.
         * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
         */
        @Override
        protected List<android.location.Address> doInBackground(Double... params) {
            
            final Geocoder coder = new Geocoder(LocationPushActivity.this, Locale.getDefault());
            List<android.location.Address> addresses = null;
            
            try {                
                // Asks for at most one result. An IOException leaves the result null, which
                // onPostExecute ignores.
                addresses = coder.getFromLocation(params[0], params[1], 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            return addresses;
        }
        
        /**
         * Process the input location names.
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(List<android.location.Address> addresses) {
            Log.d(DTAG, "onPostExecute");
            // A null or empty result changes nothing: the caption, the spinner and the done item
            // stay as they are.
            if (mSeq == mLookupSeq && (mOwnText == null || mOwnText.isEmpty()) && addresses != null && addresses.size() > 0) {
                final StringBuilder locationAddress = new StringBuilder();
                
                int i = addresses.get(0).getMaxAddressLineIndex();
                
                if (i > 2) { // Limit the size of the text, if more than 3 lines.
                    i = 2;
                }
                
                // Create one line of address text by adding all address lines separated by ','. Limit the length of the string to 3 lines if longer. 
                for (int k = 0; k <= i; k++) {
                    locationAddress.append(addresses.get(0).getAddressLine(k));
                    if (k < i) {
                        locationAddress.append(",");
                    }
                }
                
                // Update text caption with found address text. (Editing text is allowed before sending location)
                if (locationAddress.length() > 0) {
                    findViewById(R.id.progressSpinner).setVisibility(View.GONE);
                    final TextView t = (TextView)findViewById(R.id.locationCaptionText);
                    t.setVisibility(View.VISIBLE);
                    t.setText(locationAddress);
                    setMenuItemDoneEnabled(true);
                } else {
                    setMenuItemDoneEnabled(false);
                }
            }
        }
    }
    
    /**
     * Check is map ready.
     * @return true if map is ready, false otherwise.
     */
    private boolean checkReady() {
        return mMap != null;
    }
    
    /** 
     * Click listener for edit text.
     * @param view 
     */
    public void onEditTextButtonClick(View view) {
        // Does nothing until a map has been obtained.
        if (checkReady()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    showTextInputQuery();
                }
            });  
        }
    }
    
    /**
     * Show text input that can be edited after location caption is automatically or indirectly already been set but user wishes to change it.
     */
    private void showTextInputQuery() {
        
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getResources().getString(R.string.location_caption_input_dlg_title));

        final EditText input = new EditText(this);
        
        // In case the text has been already set prefill it to edit text.
        TextView t = (TextView)findViewById(R.id.locationCaptionText);
        // Prefills from the visible caption, which may be a geocoded address rather than mOwnText.
        if (t.getText().length() > 0) {
            input.setText(t.getText());
            input.selectAll();
        }
        
        input.setInputType(InputType.TYPE_CLASS_TEXT);  
        
        alert.setView(input);
        
        alert.setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                final TextView t = (TextView) findViewById(R.id.locationCaptionText);
                final String newText = input.getText().toString();
                
                mOwnText = (newText != null) ? newText : "";
                
                // Update input text into the bar under map.
                t.setText(mOwnText);  
                t.setVisibility(View.VISIBLE);
                
                if (mOwnText.isEmpty()) {
                    // Update cancelled with empty string. Visible progress wheel and don't send the location
                    // and keep on updating it later again.
                    findViewById(R.id.progressSpinner).setVisibility(View.VISIBLE);
                    setMenuItemDoneEnabled(false);
                    // Together with the now empty mOwnText, this makes camera moves start address
                    // lookups again and requests location updates on the next connect.
                    mUpdatesRequired = true;
                } else {
                    // Location name set with the text edit or location caption already automatically update triggered, remove progress spinner.
                    findViewById(R.id.progressSpinner).setVisibility(View.GONE);
                    setMenuItemDoneEnabled(true);
                    // Also stops updates being requested on the next connect. The typed caption
                    // stays in mOwnText and is saved across recreation.
                    mUpdatesRequired = false;
                }
              }
        });

        alert.setNegativeButton(getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();
    }
    
    /** 
     * Send location information back to caller by setting
     * the selected location information in the result intent
     * and call activity's setResult(Activity.RESULT_OK) executed. 
     */
    public void sendLocation() {
        
        if (checkReady()) {
            final Intent out = new Intent();
            
            // Sends the camera target, the point at the centre of the map view, not the last
            // location fix.
            final com.google.android.gms.maps.model.LatLng loc = mMap.getCameraPosition().target;
            
            final double lat = loc.latitude;
            final double lng = loc.longitude;
            // Altitude and accuracy are the same fixed values for every location sent.
            final double alt = 15;
            final float accuracy = 30f;
            
            // These keys equal the INTENT_EXTRA_* constant values. "address" has no constant and
            // carries the caption text as displayed, which may be empty.
            out.putExtra("latitude", lat);
            out.putExtra("longitude", lng);
            out.putExtra("altitude", alt);
            out.putExtra("accuracy", accuracy);

            final String sendText = ((TextView) findViewById(R.id.locationCaptionText)).getText().toString();
            
            out.putExtra("address", sendText);
            
            setResult(Activity.RESULT_OK, out);
            
            finish();
        }
    }

    /**
     * Show contextual menu on top of the marker caption text.
     * @param location
     */
    public void showPopupMenu(final Location location) {
        
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final ArrayList<String> items = new ArrayList<String>();

        items.add(getResources().getString(R.string.lp_menu_item_get_directions));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, items);
        
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            // The list has a single entry, so the clicked index is not checked.
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                
               try {
                    final Intent navigation = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" 
                           + location.getLatitude() + "," + location.getLongitude() + "&daddr=" + mLatitude + "," + mLongitude));
                                          
                    // Targets the Maps app directly. If it is missing, startActivity throws and
                    // the exception is only printed.
                    navigation.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");                            
                    startActivity(navigation);
                    
               } catch (Exception e) {
                    
                    e.printStackTrace();
               }
            }
        });
        
        final AlertDialog dialog = builder.create();
        
        dialog.setCanceledOnTouchOutside(true);
        
        dialog.show();
    }
    
    /** Called when the user clicks a marker. */
    @Override
    public boolean onMarkerClick(final Marker marker) {
        // Returning true consumes the click, so the map's default behaviour (centring on the
        // marker and opening its info window) is skipped and the window is toggled here instead.
        // Without a marker the default runs.
        boolean handled = false;
        
        if (mMarker != null) {
            if (mMarkerInfoVisible) {
                mMarker.hideInfoWindow();
                mMarkerInfoVisible = false;
            } else {
                mMarkerInfoVisible = true;
                mMarker.showInfoWindow();
            }
            handled = true;
        }   
        
        return handled;
    }
    
    /**
     * Enable location service if disabled.
     * @return true if location service page was shown, false otherwise.
     */
    @SuppressWarnings("deprecation")
    private boolean enableLocationServiceIfNeeded(final Context context) {
        Log.d(DTAG, "enableLocationServiceIfNeeded");
        
        final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        
        List<String> providers = null;
        
        try {
            providers = lm.getProviders(true);
        } catch (Exception e) { }
        
        boolean bGPSEnabled = false;
        
        if (providers != null) {
            for (int i = 0; i < providers.size(); i++) {
                // Either the GPS or the network provider being enabled counts as enabled. If
                // getProviders throws, providers stays null and the dialog is shown.
                if (providers.get(i).compareTo(LocationManager.GPS_PROVIDER) == 0 ||
                    providers.get(i).compareTo(LocationManager.NETWORK_PROVIDER) == 0) {
                    bGPSEnabled = true;
                }   
            }
        }
        
        final boolean ret;
        if (!bGPSEnabled) {
            
            // The dialog is built on this activity rather than on the passed context, since a
            // dialog needs an activity window and the context may be the application context.
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(context.getResources().getString(R.string.location_gps_not_enabled_dlg_title));
            dialog.setMessage(context.getResources().getString(R.string.location_gps_not_enabled_dlg_content));
            
            dialog.setPositiveButton(context.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    // Opening settings is posted to mHandler, so it runs after the click handling
                    // returns.
                    mHandler.post(new Runnable() {
                        public void run() {
                            try {
                                Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                                // NEW_TASK is required because the context may be the application
                                // context, as when this is called from onInfoWindowClick.
                                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(myIntent);
                            } catch (Exception e ) { }
                        }
                    });
                }
            });
            
            dialog.setNegativeButton(context.getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {}
            });
            
            dialog.show();                
            ret = true;
            
        } else {        
            ret = false;
        }

        return ret;
    }
    
    /**
     * Handle info window click listener. Show popup menu when marker info window is clicked.
     * @param marker
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        if (mMarker != null) {
            // With a last known fix, the popup offers directions from that fix. Without one, the
            // user is prompted to enable location services. The destination mLatitude/mLongitude
            // comes from intent extras, which are read only in location view mode.
            final Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            
            if (location != null) {
                mHandler.post(new Runnable() {
                    public void run() {                 
                        showPopupMenu(location);
                    }
                });
            } else {
                mHandler.post(new Runnable() {
                    public void run() {                 
                        enableLocationServiceIfNeeded(getApplicationContext());
                    }
                });
            }
        }
    }
    
    @Override
    public void onMarkerDragStart(Marker marker) { }

    @Override
    public void onMarkerDragEnd(Marker marker) { }

    @Override
    public void onMarkerDrag(Marker marker) { }
    
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.d(DTAG, "onConnectionFailed");
        
        enableLocationServiceIfNeeded(this);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d(DTAG, "onConnected");
        
        // Runs the setup again now that getLastLocation can return a fix. The delayed call from
        // setUpMapIfNeeded may have run before connection, when no last location could be read.
        setUpMap();
        
        enableLocationServiceIfNeeded(this);
        
        // Updates are requested only while mUpdatesRequired is set. A touch or a typed caption
        // before connecting suppresses them.
        if (mUpdatesRequired) {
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
        
        // Returning false keeps the map's default behaviour of moving the camera to the user's
        // location.
        return false;
    }
    
    @Override
    public void onCameraChange(com.google.android.gms.maps.model.CameraPosition cameraPosition) {
        Log.d(DTAG, "onCameraChange");

        // A set flag swallows exactly one camera event: neither mCameraPosition nor the caption
        // lookup is updated, and the flag is cleared below either way.
        if (!mIgnoreCameraMove) {  
            // Camera targets are recorded only while the API client is connected. Before that,
            // mCameraPosition keeps its restored value or null.
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                Log.e(DTAG, "onCameraChange isConnected(): true");
                mCameraPosition = cameraPosition.target;
            }
       
            // While a finger is down, camera moves still update mCameraPosition but start no
            // lookups. dispatchTouchEvent runs one lookup on release.
            if (!mIsUserMovingMap) {
                if (mCameraPosition != null) {
                    updateWithNewLocation(mCameraPosition.latitude, mCameraPosition.longitude);
                }
            }
        }
        
        mIgnoreCameraMove = false;
    }
    
    /**
     * Moves the camera to each new location update.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            
            Log.d(DTAG, "onLocationChanged");
            // Each fix animates the camera at zoom 15. The resulting onCameraChange records the
            // position and starts the address lookup. This listener is registered only if updates
            // were required when the client connected; once a touch or a typed caption clears
            // mUpdatesRequired, fixes leave the chosen point alone.
            if (mUpdatesRequired && mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                final CameraUpdate update = CameraUpdateFactory.newLatLngZoom(
                        new com.google.android.gms.maps.model.LatLng(location.getLatitude(), location.getLongitude()), 15);
                
                mMap.animateCamera(update);
            }
        }
    };
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        
        try {            
            switch (ev.getAction()) {
            // Any touch in the activity, not only on the map, stops location updates from being
            // requested on the next connect and holds back lookups until ACTION_UP.
            case MotionEvent.ACTION_DOWN:
                mUpdatesRequired = false;
                mIsUserMovingMap = true;               
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                mIsUserMovingMap = false;
                if (mCameraPosition != null) {
                    updateWithNewLocation(mCameraPosition.latitude, mCameraPosition.longitude);
                }       
            // ACTION_UP has no break and falls into ACTION_CANCEL, which only breaks, so the
            // lookup above runs once per lift and nothing more happens.
            case MotionEvent.ACTION_CANCEL:
                break;
            }   
        } catch (IllegalStateException e) {
            Log.e(DTAG, "dispatchTouchEvent", e);
        }
        
        return super.dispatchTouchEvent(ev);
    }

    /**
     * On Connection suspended.
     * @see com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks#onConnectionSuspended(int)
     */
    @Override
    public void onConnectionSuspended(int arg0) { }

    /**
     * Is activity created/alive.
     * @return true if activity is created, false otherwise.
     */
    public static boolean isActivityCreated() {
        return mIsActivityCreated;
    }   
}
