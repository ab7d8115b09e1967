// Stand-in for Google Play services fused location (com.google.android.gms.location.LocationServices): the
// fused provider hands on to android.location.LocationManager, so a position set on the device (under
// Robolectric: ShadowLocationManager.simulateLocation) reaches the activities.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {

        /**
         * The newest last known fix of the enabled providers, or null when none has one.
         */
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = getManager(client);
            Location best = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return best;
        }

        /**
         * Listens on every enabled provider but the passive one (high accuracy uses GPS and network
         * alike); fixes arrive on the main looper.
         */
        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                final LocationListener listener) {
            LocationManager manager = getManager(client);
            for (String provider : manager.getProviders(true)) {
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    continue;
                }
                android.location.LocationListener platformListener = new android.location.LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        listener.onLocationChanged(location);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                };
                manager.requestLocationUpdates(provider, request.getInterval(),
                        request.getSmallestDisplacement(), platformListener, Looper.getMainLooper());
                client.addLocationListener(platformListener);
            }
        }

        private LocationManager getManager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
    };
}
