/*
 * Base for chat fragments that tracks the connection state of the capability and events-log APIs
 * through two listeners and asks the capability service about the fragment's contact. When the
 * capability API connects while IMS is up, or when a subclass calls requestCapabilities(), the
 * contact from getContactForCapabilityRequest is sent through an AsyncTask. A null or empty
 * contact sends nothing, and subclasses supply that contact.
 */
package fi.dormeza.rcshub.chat;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Menu;

import fi.dormeza.rcshub.application.SiltaFragment;
import fi.dormeza.rcshub.service.api.client.ClientApiListener;
import fi.dormeza.rcshub.service.api.client.capability.CapabilityApi;
import fi.dormeza.rcshub.service.api.client.eventslog.EventsLogApi;

import java.util.ArrayList;
import java.util.List;

abstract public class ChatSessionFragmentBase extends SiltaFragment {

	// Menu constants
	protected final static int ADD_ID					= Menu.FIRST + 1;
	/**
	 * Menu ids are Menu.FIRST plus the distinct offsets 1 and 3 to 11, so each value is unique.
	 */
	protected final static int SMS_FALLBACK_ID			= Menu.FIRST + 3;
	protected final static int RESEND_MESSAGE_ID		= Menu.FIRST + 5;
	protected final static int DELETE_MESSAGE_ID		= Menu.FIRST + 4;
	protected final static int ACCEPT_SHARE				= Menu.FIRST + 8;
	protected final static int OPEN_SHARE				= Menu.FIRST + 6;
	protected final static int CANCEL_SHARE				= Menu.FIRST + 7;		
	protected final static int COPY_MESSAGE				= Menu.FIRST + 9;		
	protected final static int RETRY_INCOMING_FT		= Menu.FIRST + 10;
	protected final static int FORWARD_MESSAGE			= Menu.FIRST + 11;
	
	
	/**
	 * API connections
	 */
	protected CapabilityApi mCapabilityApi = null;
	/**
	 * These Boolean flags are set only by the listeners below and are read by requestCapabilities
	 * before sending.
	 */
	protected Boolean mCapabilityApiConnected = false;

	protected EventsLogApi mEventsLogApi = null;	
	protected Boolean mEventsLogApiConnected = false;

	/**
	 * Events API listener
	 */
	protected ClientApiListener mEventsLogApiApiListener = new ClientApiListener() {

		@Override
		public void handleApiDisconnected() {
			mEventsLogApiConnected = false;
		}

		@Override
		public void handleApiDisabled() {
			mEventsLogApiConnected = false;
		}

		@Override
		public void handleApiConnected() {		
			mEventsLogApiConnected = true;
		}
	};

	/**
	 * Capability API listener
	 */
	protected ClientApiListener mCapabilityApiListener = new ClientApiListener() {

		@Override
		public void handleApiDisconnected() {
			mCapabilityApiConnected = false;
		}

		@Override
		public void handleApiDisabled() {
			mCapabilityApiConnected = false;
		}

		@Override
		public void handleApiConnected() {
			mCapabilityApiConnected = true;
			try {
				// getActivity() is null once the fragment is detached; the resulting exception is
				// caught and printed like any request failure.
				if (mCapabilityApi.isImsConnected(getActivity().getApplicationContext())){
					String capabilityContact = getContactForCapabilityRequest();
					if((capabilityContact != null) && (capabilityContact.length() > 0))
						requestCapabilities(capabilityContact);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	};
		
	/**
	 * Request capabilities for the current contacts
	 */
	protected void requestCapabilities(){
		try{
			// Sends nothing until the listener has reported a connection and IMS is connected.
			if (mCapabilityApiConnected && mCapabilityApi.isImsConnected(getActivity().getApplicationContext())){
				String capabilityContact = getContactForCapabilityRequest();
				if((capabilityContact != null) && (capabilityContact.length() > 0))
					requestCapabilities(capabilityContact);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Request capabilities for the given contact
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	private void requestCapabilities(String number){
		List<String>contacts = new ArrayList<String>();
		contacts.add(number);
		RequestCapabilitiesTask cap = new RequestCapabilitiesTask();
		// From Honeycomb on, plain execute() runs tasks one after another on a serial executor, so
		// the thread pool is chosen explicitly to let requests run concurrently.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			cap.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contacts);
		} 
		else {
			cap.execute(contacts);
		}
	}
	
	/**
	 * RequestCapabilities Async task
	 */
	class RequestCapabilitiesTask extends AsyncTask<List<String>, Integer, Long> {

		@Override
		protected void onPreExecute() {
		}
		
		// Request capabilities in background
		@Override
		protected Long doInBackground(List<String>... urls) {
			
			// Only the first list argument is read; null numbers are skipped, and an exception
			// stops the remaining numbers. The result 1 is constant and onPostExecute ignores it.
			List<String> contacts = urls[0];
			try {
				for (String number : contacts) {
					if (number != null) {									
						mCapabilityApi.requestCapabilities(number);
					}
				}
				
			}
			catch(Exception e){
				e.printStackTrace();
			}
			return 1L;
		}
		
		@Override
		protected void onPostExecute(Long result) {
		}
	}	
	
	// Abstract functions
	abstract String getContactForCapabilityRequest();
}
