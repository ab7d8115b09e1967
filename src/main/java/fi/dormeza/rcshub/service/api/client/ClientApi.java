package fi.dormeza.rcshub.service.api.client;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.LauncherUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Common part of the client APIs that talk to the RCS core service: binds the core service with
 * the API's interface name as action, tells the API listeners when the API is connected, disabled
 * (service not activated) or disconnected, and relays the IMS registration (on connection) and its
 * changes to the IMS listeners.
 */
public abstract class ClientApi {

    /**
     * Service status broadcast of the core service (int extra "status", 3 when stopped).
     */
    public static final String SERVICE_STATUS = "fi.dormeza.rcshub.SERVICE_STATUS";

    /**
     * IMS registration broadcast of the core service (boolean extra "status", int extra
     * "reason" when unregistered).
     */
    public static final String IMS_STATUS = "fi.dormeza.rcshub.IMS_STATUS";

    protected Context ctx;

    /**
     * Binder of the core service for this API, null while not connected.
     */
    private volatile IBinder mCoreBinder = null;

    private final String mApiName;

    private boolean mBound = false;

    private final List<ClientApiListener> mApiListeners = new CopyOnWriteArrayList<ClientApiListener>();

    private final List<ImsEventListener> mImsListeners = new CopyOnWriteArrayList<ImsEventListener>();

    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service == null) {
                return;
            }
            mCoreBinder = service;
            for (ClientApiListener listener : mApiListeners) {
                listener.handleApiConnected();
            }
            // The IMS listeners learn the registration the core service already has
            if (RcsSettings.getInstance().isServiceRegistered()) {
                for (ImsEventListener listener : mImsListeners) {
                    listener.handleImsConnected();
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            coreDisconnected();
        }
    };

    private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SERVICE_STATUS.equals(intent.getAction())) {
                if (intent.getIntExtra("status", -1) == 3) {
                    coreDisconnected();
                }
            } else if (IMS_STATUS.equals(intent.getAction())) {
                if (intent.getBooleanExtra("status", false)) {
                    for (ImsEventListener listener : mImsListeners) {
                        listener.handleImsConnected();
                    }
                } else {
                    int reason = intent.getIntExtra("reason", 0);
                    for (ImsEventListener listener : mImsListeners) {
                        listener.handleImsDisconnected(reason);
                    }
                }
            }
        }
    };

    /**
     * @param ctx context
     * @param apiName name of the core service interface of this API, sent as the bind action
     */
    protected ClientApi(Context ctx, String apiName) {
        this.ctx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        mApiName = apiName;
    }

    public void addApiEventListener(ClientApiListener listener) {
        mApiListeners.add(listener);
    }

    public void removeApiEventListener(ClientApiListener listener) {
        mApiListeners.remove(listener);
    }

    public void removeAllApiEventListeners() {
        mApiListeners.clear();
    }

    protected List<ClientApiListener> getApiListeners() {
        return mApiListeners;
    }

    public void addImsEventListener(ImsEventListener listener) {
        mImsListeners.add(listener);
    }

    public void removeImsEventListener(ImsEventListener listener) {
        mImsListeners.remove(listener);
    }

    /**
     * Connects the API to the core service. The listeners get handleApiConnected once the core
     * service is bound (at once if it runs, else when it starts), or handleApiDisabled when the
     * service is not activated in the settings.
     */
    public void connectApi() {
        if (mBound) {
            return;
        }
        if (!RcsSettings.getInstance().isServiceActivated()) {
            for (ClientApiListener listener : mApiListeners) {
                listener.handleApiDisabled();
            }
            return;
        }
        IntentFilter filter = new IntentFilter(SERVICE_STATUS);
        filter.addAction(IMS_STATUS);
        ctx.registerReceiver(mStatusReceiver, filter);
        Intent intent = new Intent(mApiName);
        intent.setComponent(new ComponentName(ctx.getPackageName(), LauncherUtils.CORE_SERVICE_CLASS));
        mBound = ctx.bindService(intent, mConnection, 0);
        if (!mBound) {
            ctx.unregisterReceiver(mStatusReceiver);
        }
    }

    /**
     * Disconnects the API from the core service.
     */
    public void disconnectApi() {
        if (!mBound) {
            return;
        }
        mBound = false;
        mCoreBinder = null;
        ctx.unregisterReceiver(mStatusReceiver);
        ctx.unbindService(mConnection);
    }

    /**
     * @return the binder of the core service for this API
     * @throws CoreServiceNotAvailableException when the API is not connected
     */
    protected IBinder getCoreBinder() throws CoreServiceNotAvailableException {
        IBinder binder = mCoreBinder;
        if (binder == null) {
            throw new CoreServiceNotAvailableException();
        }
        return binder;
    }

    private void coreDisconnected() {
        if (mCoreBinder == null) {
            return;
        }
        mCoreBinder = null;
        for (ClientApiListener listener : mApiListeners) {
            listener.handleApiDisconnected();
        }
    }
}
