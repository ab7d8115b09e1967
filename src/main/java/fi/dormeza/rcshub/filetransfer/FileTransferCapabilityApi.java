/*
 * Asks the capability service for a contact's capabilities and passes the answers to a
 * FileTransferCapabilityListener. A caller must first register the receiver with a Context,
 * because connectApi does nothing while no context is stored. Requests only go out after
 * handleApiConnected has set the connected flag. Each requested contact is kept in a pending list:
 * onReceive accepts a capabilities broadcast only for a listed contact, removes it, and posts the
 * result to a Handler, and that Handler calls handleFtCapabilities. The connection flags follow
 * the ClientApiListener callbacks and decide whether connectApi builds a new CapabilityApi.
 */
package fi.dormeza.rcshub.filetransfer;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import fi.dormeza.rcshub.service.api.client.ClientApiException;
import fi.dormeza.rcshub.service.api.client.ClientApiListener;
import fi.dormeza.rcshub.service.api.client.capability.Capabilities;
import fi.dormeza.rcshub.service.api.client.capability.CapabilityApi;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class FileTransferCapabilityApi extends BroadcastReceiver
		implements ClientApiListener {

	// Capability API
	private CapabilityApi mCapabilityApi;

	// Listener
	private FileTransferCapabilityListener mListener = null;

	// Connection flags
	private boolean mIsConnected = false;

	/**
	 * Set by handleApiDisabled; while true, connectApi builds a new CapabilityApi even though one
	 * already exists.
	 */
	private boolean mIsDisabled = false;

	/**
	 * True from connectApi until a connected, disabled or disconnected callback arrives or
	 * disconnectApi runs.
	 */
	private boolean mIsConnecting = false;

	/**
	 * Guards against registering or unregistering this receiver twice.
	 */
	private boolean mIsRegistered = false;

	/**
	 * Set only by registerReceiver; connectApi needs it non-null.
	 */
	private Context mContext = null;

	// Pending capability requests and their response handler
	private Handler mMessageHandler;

	/**
	 * Each instance has its own list and handler. The list holds each
	 * contact with an outstanding request at most once.
	 */
	private List<String> mMessageQueue = new ArrayList<String>();

	/**
	 * The listener must be non-null, because the three connection callbacks call it directly.
	 */
	public FileTransferCapabilityApi(FileTransferCapabilityListener listener) {
		mListener = listener;
	}

	/**
	 * After the first successful call, further calls are ignored until unregisterReceiver clears
	 * the flag.
	 */
	public void registerReceiver(Context context) {
		if (!mIsRegistered && context != null) {
			mContext = context;
			mIsRegistered = true;
			mContext.registerReceiver(this, new IntentFilter(
					"fi.dormeza.rcshub.capability.CONTACT_CAPABILITIES"));
		}
	}

	/**
	 * The flag is cleared before the call, so even if unregistering throws (the exception is
	 * printed), the instance counts as unregistered.
	 */
	public void unregisterReceiver() {
		try {
			if (mIsRegistered && mContext != null) {
				mIsRegistered = false;
				mContext.unregisterReceiver(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With no CapabilityApi, builds one and creates the Handler. With a disabled API, replaces the
	 * instance and keeps the current Handler. If connected, connecting, or only disconnected,
	 * nothing happens.
	 */
	public void connectApi() {
		if (mCapabilityApi == null && mContext != null) {
			// Create and connect the client interface to capability
			// service
			mCapabilityApi = new CapabilityApi(mContext);
			mCapabilityApi.addApiEventListener(this);
			mCapabilityApi.connectApi();
			createMessageHandler();
			mIsConnecting = true;
		} else if (mIsDisabled && mContext != null) {
			mCapabilityApi = new CapabilityApi(mContext);
			mCapabilityApi.addApiEventListener(this);
			mCapabilityApi.connectApi();
			mIsConnecting = true;
		}
	}

	/**
	 * Clears mIsConnected and mCapabilityApi, since the listener is removed first and the
	 * handleApiDisconnected callback is not received. A later connectApi builds a new one.
	 */
	public void disconnectApi() {
		if (mCapabilityApi != null) {
			mIsConnecting = false;
			mCapabilityApi.removeApiEventListener(this);
			mCapabilityApi.disconnectApi();
			mCapabilityApi = null;
			mIsConnected = false;
		}
	}

	/*
	 * 获取 Contact Capabilities
	 */
	public boolean requestCapabilities(String contact) {
		// Returns false when not connected or when the request throws. If it throws, the contact
		// is taken off the queue again.
		boolean result = false;
		try {
			// Request capabilities
			if (mCapabilityApi != null && mIsConnected) {
				// A repeat request for a contact still pending sends nothing new but still returns
				// true, so there is at most one callback for each pending contact.
				if (!mMessageQueue.contains(contact)) {
					mMessageQueue.add(contact);
					mCapabilityApi.requestCapabilities(contact);
				}
				result = true;
			}
		} catch (ClientApiException e) {
			mMessageQueue.remove(contact);
			e.printStackTrace();
		} catch (Exception e) {
			mMessageQueue.remove(contact);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * After this, a late broadcast for the contact is dropped by onReceive, and no callback is
	 * made.
	 */
	public void cancelCapRequest(String contact) {
		if (mMessageQueue.contains(contact)) {
			mMessageQueue.remove(contact);
		}
	}

	// Return if API is connected
	public boolean isApiConnected() {
		return mIsConnected;
	}

	public boolean isApiConnecting() {
		return mIsConnecting;
	}

	@Override
	public void handleApiDisabled() {
		Log.d("FileTransferCapabilityApi", "handleApiDisabled");
		mIsConnected = false;
		// Makes the next connectApi rebuild the API instead of ignoring the call.
		mIsDisabled = true;
		mIsConnecting = false;
		mListener.handleCapApiDisabled();
	}

	@Override
	public void handleApiConnected() {
		Log.d("FileTransferCapabilityApi", "handleApiConnected");
		mIsConnected = true;
		mIsDisabled = false;
		mIsConnecting = false;
		mListener.handleCapApiConnected();
	}

	@Override
	public void handleApiDisconnected() {
		Log.d("FileTransferService", "handleApiConnected");
		mIsConnected = false;
		// mCapabilityApi stays set and the disabled flag is false, so connectApi does nothing
		// until disconnectApi clears the API.
		mIsDisabled = false;
		mIsConnecting = false;
		mListener.handleCapApiDisconnected();
	}
	
    /**
     * Create message handler
     */
    private void createMessageHandler() {
    	// A Handler built without a Looper binds to the thread that calls connectApi, so
    	// handleFtCapabilities runs on that thread rather than inside onReceive.
    	mMessageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {	
				super.handleMessage(msg);
				// Read as a CharSequence because onReceive stores it with putCharSequence.
				String contact = msg.getData().getCharSequence("contact").toString();
				if (contact != null && mListener != null) {
					Capabilities capabilities = msg.getData().getParcelable("capabilities");
					if (capabilities != null) {
						// Handle the capabilities received
						mListener.handleFtCapabilities(contact, capabilities);
					}
				}
			}
    	};
    }
	
	@SuppressLint("HandlerLeak")
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("FileTransferCapabilityApi", "onReceive");
		if (intent.getAction().equals("fi.dormeza.rcshub.capability.CONTACT_CAPABILITIES")) {
			final String contact = intent.getStringExtra("contact");
			if (contact != null) {
				// If connectApi never created the Handler, broadcasts are ignored and pending
				// contacts stay listed.
				if (mMessageHandler != null) {
					// Broadcasts for contacts this instance did not request, or whose request was
					// already answered or cancelled, are dropped.
					if (mMessageQueue.contains(contact)) {
		            	mMessageQueue.remove(contact);
		            	
		            	Capabilities capabilities = intent.getParcelableExtra("capabilities");
		            	// The contact was removed above, so a broadcast without capabilities ends
		            	// the request with no callback; a new requestCapabilities is needed.
		            	if (capabilities != null) {
		            		Message msg = mMessageHandler.obtainMessage();
							Bundle data = new Bundle();
							data.putCharSequence("contact", contact);
							data.putParcelable("capabilities", capabilities);
							msg.setData(data);
							mMessageHandler.sendMessage(msg);
		            	}
		            }
				}
			}
		} 
    }
}
