package fi.dormeza.rcshub.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.ContactItem;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.api.client.presence.Geoloc;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Live location sending preview panel
 * 
 */
public class LocationPreviewPanel extends RelativeLayout implements View.OnClickListener {
	
	/**
	 * Error codes passed to onFetchMyCurrentLocationFailed. A disabled provider and a provider
	 * reporting OUT_OF_SERVICE both arrive as GPS_NOT_ENABLED.
	 */
	public interface PositioningStateListener {
		public static final int GPS_NOT_ENABLED = 1;		
		public static final int POSITIONING_TIMED_OUT = 2;
		public static final int OTHER = 3;
		
		public abstract void onFetchMyCurrentLocationStarted();
		public abstract void onFetchMyCurrentLocationFailed(int error);
		public abstract void onFetchMyCurrentLocationCompleted();
	}
	
	public interface ActionHandler {
		public abstract void onLocationMapViewClicked();
		public abstract void onLocationAddressClicked();
	}

	private ActionHandler mActionHandler = null;
	private PositioningStateListener mPositioningStateListener = null;

	/**
	 * Location resolver for my current location
	 */
	private LocationResolver mLocationResolver = null;
	
	/**
	 * My location
	 */
	private Location mMyLocation = null;
	
	/**
	 * Application handler
	 */
	private Handler mHandler = null;
	
	/**
	 * Contacts for Live location sponsoring
	 */
	private ArrayList<ContactItem> mContacts = null;

	/**
	 * Views for preview panel.
	 */
	TextView mAddressTextView = null;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Application's context
	 */
	public LocationPreviewPanel(Context context) {
		super(context);
		setupView(context);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Application context
	 * @param attrs
	 *            Attributes
	 */
	public LocationPreviewPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView(context);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Application context
	 * @param attrs
	 *            Attributes
	 * @param defStyle
	 *            The default style to apply to this view. If 0, no style will
	 *            be applied (beyond what is included in the theme). This may
	 *            either be an attribute resource, whose value will be retrieved
	 *            from the current theme, or an explicit style resource.
	 */
	public LocationPreviewPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupView(context);
	}
	
	/**
	 * Set action handler
	 * 
	 * @param handler
	 */
	public void setActionHander(ActionHandler handler){
		mActionHandler = handler;
	}
	
	/**
	 * Set positioning state listener
	 * 
	 * @param listener
	 */
	public void setPositioningStateListener(PositioningStateListener listener){
		mPositioningStateListener = listener;
	}
	
	/**
	 * Set my location
	 * 
	 * @param l Location
	 */
	public void setMyLocation(Location l){
		mMyLocation = l;
	}
	
	/**
	 * Set my location
	 * 
	 * @param l Location
	 */
	public void setMyLocation(Geoloc l){
		// A null Geoloc clears my location. Only latitude, longitude and altitude are copied, so
		// the result carries no accuracy or time.
		Location location = null;
		
		if(l != null){
			location = new Location("fi.dormeza.rcshub.location");

			location.setLatitude(l.getLatitude());
			location.setLongitude(l.getLongitude());
			location.setAltitude(l.getAltitude());
		}

		setMyLocation(location);
	}

	/**
	 * Get my location
	 * 
	 * @return
	 */
	public Location getMyLocation() {
		return mMyLocation;
	}
	
	/**
	 * Add contact
	 * 
	 * @param contact
	 */
	public void addContact(ContactItem contact){
		// The list is created on the first add. A contact already in the list, by equals, is not
		// added again.
		if(mContacts == null){
			mContacts = new ArrayList<ContactItem>();
		}
		
		/*
		 * Q: Should we add items to last or in correct place?
		 * A: In last for now
		 */
		if(!mContacts.contains(contact)){
			mContacts.add(contact);
		}

		updateLayoutVisibility();
	}
	
	/**
	 * Remove a contact
	 * 
	 * @param contact
	 */
	public void removeContact(ContactItem contact){
		if(mContacts != null){
			mContacts.remove(contact);
		}
		updateLayoutVisibility();
	}
	
	/**
	 * Resolve my current location
	 */
	public void resolveMyCurrentLocation() {
		// The resolver is reused across calls. While a fetch is running, a second call does
		// nothing.
		if(mLocationResolver == null){
			mLocationResolver = new LocationResolver();
		}
		mLocationResolver.fetchCurrentLocation();
	}
	
	/**
	 * Cancel potential ongoing operation
	 */
	public void cancel(){
		// Dropping the resolver makes the next resolveMyCurrentLocation start with a fresh one.
		if(mLocationResolver != null){
			mLocationResolver.cancelFetchCurrentLocation();
			mLocationResolver = null;
		}
	}

	/**
	 * Refresh contacts panel content
	 */
	public void refreshPreviewContent() {
		updateLayoutVisibility();
		
		// The hint and clickability are set only when the recomputed visibility leaves the panel
		// shown.
		if(getVisibility() == View.VISIBLE)
		{
			mAddressTextView.setClickable(true);
			mAddressTextView.setText(getResources().getString(R.string.status_preview_hint_tap_to_view_location));
		}
	}

	/**
	 * Initializes view components.
	 * 
	 * @param context
	 *            Application's context
	 */
	private void setupView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.location_preview_panel, this);

		// Inits components
		mAddressTextView = (TextView) findViewById(R.id.addressTextView);
		mAddressTextView.setOnClickListener(this);
		
		// Handler
		mHandler = new Handler();
	}
	
	/**
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 * 
	 * @param v View
	 */
    public void onClick(View v) {
    	// The address view forwards to the action handler. Any other view with this listener opens
    	// my location as a geo URI.
    	switch(v.getId()){
    	case R.id.addressTextView:
    		if(mActionHandler != null) {
    			mActionHandler.onLocationMapViewClicked();
    		}
    		break;

    		default:
    			if(mMyLocation != null){
    		        // Latitude 60.1, longitude 24.9 and altitude 0.0 give "geo:60.1,24.9,0.0".
    		        String uri = "geo:" + mMyLocation.getLatitude() + "," +
    		        	mMyLocation.getLongitude()+ "," +
    		        	mMyLocation.getAltitude();
    		        
    		        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));  
    		        getContext().startActivity(in);
    			}
    		break;
    	}
    }
    
	/**
	 * Update layout visibility according my location and items in contacts list.
	 */
	private void updateLayoutVisibility() {
		boolean shown = false;
	
		if (RcsSettings.getInstance().isSocialPresenceSupported()) {
			// Check own location first
			shown = mMyLocation != null;
			
			// We don't have own location but maybe we have others contacts with location
			if(!shown) {
			
				if (mContacts != null && mContacts.size() > 0) {
					
					for (ContactItem contact : mContacts) {
						if(contact.getPresenceInfo() != null &&
								contact.getPresenceInfo().getGeoloc() != null){
							shown = true;
							break;
						}
					}
				}
			}
		}
				
		// GONE also removes the panel from layout, so it takes no space while hidden.
		setVisibility(!shown ? View.GONE : View.VISIBLE);
	}

	/**
	 * Handle error for fetch current location.
	 * 
	 * @param error
	 *            Error code
	 */
	private void handleFetchCurrentLocationFailed(int error) {
		// Updates and the timer are stopped before the listener hears of the failure.
		mLocationResolver.cancelFetchCurrentLocation();		

		if (mPositioningStateListener != null) {
			mPositioningStateListener.onFetchMyCurrentLocationFailed(error);
		}
	}
	
	/**
	 * Handle fetch current location completed
	 */
	private void handleFetchCurrentLocationCompleted() {
		// On success the panel is also refreshed, since my location may have made it visible.
		mLocationResolver.cancelFetchCurrentLocation();		

		if (mPositioningStateListener != null) {
			mPositioningStateListener.onFetchMyCurrentLocationCompleted();
		}
		
		// Update layout
    	refreshPreviewContent();
	}

	/**
	 * Location resolver
	 */
	private class LocationResolver implements LocationListener {
		
		/**
		 * Location fetch timeout
		 */
		private final int LOCATION_FETCH_TIMEOUT = 20000;

		/**
		 * Number of positioning attempts
		 */
		private final int POSITIONING_ATTEMPTS = 2;
		
		/**
		 * Location manager
		 */
		private LocationManager mLocationManager = null;
				
		/**
		 * Current positioning timeout timer
		 */
		private Timer mPositioningTimeout = null;
		
		/**
		 * Location fetch ongoing
		 */
		private boolean mIsFetchingLocation = false;
		
		/**
		 * Positioning attempt counter
		 */
		private int mPositioningAttemptCount;
		
		/**
		 * Fetch current location
		 */
		public void fetchCurrentLocation() {
			// Fetch current location only when there are no ongoing operation
			if(!mIsFetchingLocation){
				
				// Init Location manager
				if (mLocationManager == null) {
					mLocationManager = (LocationManager) getContext().getApplicationContext()
							.getSystemService(Context.LOCATION_SERVICE);
				}

				// Create timer to start when positioning start from configured timeout
				mPositioningTimeout = new Timer();
				// The timer fires once, 20000 ms (20 s) after the start, whether or not fixes have
				// arrived.
				mPositioningTimeout.schedule(new LocationFetchFailed(), LOCATION_FETCH_TIMEOUT);
				
				mIsFetchingLocation = true;
				// The counter is reset for every fetch, so attempts never carry over from an
				// earlier run.
				mPositioningAttemptCount = 0;
				
				// Notify UI
				if(mPositioningStateListener != null){
					mPositioningStateListener.onFetchMyCurrentLocationStarted();
				}
				
				// Request updates from both GPS and network providers
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
			}
		}
		
		/**
		 * Cancel potential ongoing operation
		 */
		public void cancelFetchCurrentLocation(){
			// The flag makes a repeated cancel harmless. A cancelled Timer cannot be reused, so
			// each fetch creates a new one.
			if(mIsFetchingLocation) {				
				// Cancel timer for timeouting
				mPositioningTimeout.cancel();

				// Release resources
				mLocationManager.removeUpdates(this);	
				
				mIsFetchingLocation = false;
			}
		}
		
		/**
		 * Location changed
		 * 
		 * @param location Location
		 */
		public void onLocationChanged(Location location) {
			
			if(mIsFetchingLocation){			
				// Fix 1 is taken as is. Fix 2 replaces it only if it is more accurate. Fix 3 ends
				// the fetch and is not used. For example, 50 m then 20 m keeps the 20 m fix.
				mPositioningAttemptCount++;
				
				// For first fetch, we want result 'as fast' and as good as possible
				if(mPositioningAttemptCount <= 1){
					mMyLocation = location;

				} else if(mPositioningAttemptCount <= POSITIONING_ATTEMPTS){
					// Use best result (smaller accuracy radius is better)
					if(location.getAccuracy() < mMyLocation.getAccuracy()){
						mMyLocation = location;
					}

				} else{
					// Stop listening to location changes and fetch current location timer
					handleFetchCurrentLocationCompleted();
				}
			}
		}

		/**
		 * Called when the provider is disabled by the user.
		 * 
		 * @param provider
		 *            Provider
		 */
		public void onProviderDisabled(String provider) {
			// Disabling either provider, network included, fails the whole fetch.
			handleFetchCurrentLocationFailed(PositioningStateListener.GPS_NOT_ENABLED);
		}

		/**
		 * Called when the provider is enabled by the user.
		 * 
		 * @param provider
		 *            Provider
		 */
		public void onProviderEnabled(String provider) {
			// Not interested
		}

		/**
		 * Called when the provider status changes.
		 * 
		 * @param provider
		 *            Provider
		 * @param status
		 *            Status
		 * @param extras
		 *            Extra data
		 */
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Only OUT_OF_SERVICE fails the fetch. TEMPORARILY_UNAVAILABLE is ignored.
			if (status == LocationProvider.OUT_OF_SERVICE) {
				handleFetchCurrentLocationFailed(PositioningStateListener.GPS_NOT_ENABLED);
			}
		}
		
		/**
		 * Location fetch timed out
		 */
		class LocationFetchFailed extends TimerTask {

			/**
			 * Timer tasks run on the timer's own thread. The work is posted to mHandler so that
			 * listener calls and view updates run on the thread that created the panel.
			 */
			@Override
			public void run() {
				// Stop listening to location changes and location fetch timer
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						// A fetch that was cancelled or has already ended is left alone
						if(!mIsFetchingLocation || mLocationResolver != LocationResolver.this){
							return;
						}
						// At timeout, zero fixes means failure. One or two fixes complete the
						// fetch with the best fix so far.
						if(mPositioningAttemptCount <= 0){
							handleFetchCurrentLocationFailed(PositioningStateListener.POSITIONING_TIMED_OUT);
						} else {
							// Positioning has succeeded at least once
							handleFetchCurrentLocationCompleted();
						}
					}
				});
			}	
		}
	}
}
