package fi.dormeza.rcshub.ipcall;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import fi.dormeza.rcshub.application.ContactItem;
import fi.dormeza.rcshub.chat.ChatUtils;
import fi.dormeza.rcshub.utils.StringUtils;
import fi.dormeza.rcshub.utils.Utils;

/**
 * IP call native contacts request handler
 * 
 * Receives native request from Android contact applications and then forward
 * request to shared IP call service
 */
public class IpCallNativeContactsRequestHandler extends Activity {
    
    /**
     * DTAG for debugging
     */
    private static final String DTAG = "IpCallNativeContactsRequestHandler";
    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(DTAG, "onCreate");
        
        // Get request intent
        Intent request = getIntent();
        
        // Convert intent
        Intent sessionServiceIntent = convertIpCallRequestFromContacts(request);
        if (sessionServiceIntent == null) {
            // No contact number available, nothing to relay
            finish();
            return;
        }
    	Utils.sendEventToTracker(this,Utils.EVENT_GATEGORY_VOIP,"NativeContacts");
        // Relay intent to the shared IP call service
        sessionServiceIntent.setClass(this, IpCallService.class);
        startService(sessionServiceIntent);
        
        // Nothing to do anymore, kill ourselves
        finish();
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    protected void onDestroy() {
        super.onDestroy();
        Log.d(DTAG, "onDestroy");
    }
    
    /**
     * Convert IP call request
     * 
     * @param request request to be converted
     * @return converted intent
     */
    private Intent convertIpCallRequestFromContacts(Intent request) {
        Log.d(DTAG, "convertIpCallRequestFromContacts");
        String contactNumber = getContactNumberFromUri(request);
        if (contactNumber == null) {
            return null;
        }
        ContactItem contact = ChatUtils.getContactItem(contactNumber);
        String contactDisplayName = "";
        if((contact != null) 
        			&& (!StringUtils.isEmpty(contact.getAlias()))){
        		contactDisplayName = contact.getAlias();
        }
        return IpCallIntentApi.createOutgoingIpCallIntent(contactNumber, contactDisplayName);
    }

    /**
     * Get contact number from uri
     * 
     * @param intent incoming intent
     */
    private String getContactNumberFromUri(Intent intent) {
        Log.d(DTAG, "getContactNumberFromUri");
        String ret = null;
        Uri uri = intent.getData();
        if (uri == null) {
            Log.d(DTAG, "getContactNumberFromUri - URI NULL");
        } else {
            Cursor phonesCursor = null;
            try {
                phonesCursor = managedQuery(uri, null, null, null, null);
                if (phonesCursor.moveToNext()) {
                    ret = phonesCursor.getString(phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                }
            } catch (Exception e) {
                Log.e(DTAG, "getContactNumberFromUri", e);
            } finally {
                if (phonesCursor != null)
                    phonesCursor.close();
            }
        }
        return ret;
    }
}
