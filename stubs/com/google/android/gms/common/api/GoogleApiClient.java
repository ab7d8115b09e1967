// Stand-in for Google Play services (com.google.android.gms.common.api.GoogleApiClient): connects at once
// (the callbacks arrive on the main looper, as the services deliver them; the stand-in services never fail,
// so connection-failed listeners are never called) and keeps the location listeners registered through it
// so that disconnect() removes them.
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();
        private final List<Api> mApis = new ArrayList<Api>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        /**
         * These listeners stay in the builder and the client never calls them, unlike the real
         * client, which reports a failed connection to them.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        /**
         * Builds even when no API was added, unlike the real builder, which refuses to build
         * without one.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<LocationListener> mLocationListeners = new ArrayList<LocationListener>();
    private boolean mConnecting = false;
    private boolean mConnected = false;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mCallbacks = new ArrayList<ConnectionCallbacks>(builder.mCallbacks);
    }

    public void connect() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        // The connection always succeeds on the next main-looper turn, with a null hint; the real
        // client can fail.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) {
                    return;
                }
                mConnecting = false;
                mConnected = true;
                for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(mCallbacks)) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        mConnected = false;
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        for (LocationListener listener : mLocationListeners) {
            manager.removeUpdates(listener);
        }
        mLocationListeners.clear();
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * The context the client was built with (for the location stand-in).
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Records a platform listener the location stand-in registered for this client.
     */
    public void addLocationListener(LocationListener listener) {
        mLocationListeners.add(listener);
    }
}
