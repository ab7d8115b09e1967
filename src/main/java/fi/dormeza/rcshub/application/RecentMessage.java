/*
 * Turns one row of a message cursor into a small record, reading each column through the caller's
 * name-to-index map. The static build method decides from the row's type whether to construct an
 * instance at all and returns null for any other type. The constructor classifies the row with the
 * type and MIME checks below, which only work because mType and mMimeType are read first. The
 * string helpers exist only for the readable dump in toString.
 */
package fi.dormeza.rcshub.application;

import android.content.Context;
import android.database.Cursor;

import fi.dormeza.rcshub.service.api.client.messaging.GeolocPush;
import fi.dormeza.rcshub.utils.Utils;

import java.util.Date;
import java.util.HashMap;

/**
 * Recent message holder 
 * 
 */
public class RecentMessage {
	/**
	 * Package-access fields; the constructor sets each of them except mDuration, which stays 0
	 * unless the row has an IP call type code.
	 */
	String mNumber = null; //Contact
	String mAlias = null;
	String mSessionId = null;
	String mMessage = null;
	String mMessageId = null;
	String mSubject = null;
	String mContributionId = null;
    long mDuration = 0;
	long mTime; // Timestamp
	int mType; // Message type
	int mStatus; // Message status
	
    /**
	 * Recent message
	 *
	 */
    RecentMessage(Context context, Cursor cursor, HashMap<String, Integer> indexes){
		mContext = context;
		// Every key looked up here must be in indexes: a missing key gives a null Integer, and
		// unboxing it for getString throws NullPointerException.
		this.mNumber = cursor.getString(indexes.get("contact"));
		this.mAlias = cursor.getString(indexes.get("alias"));
		this.mSessionId = cursor.getString(indexes.get("chat_session_id"));
		this.mMessage = cursor.getString(indexes.get("_data"));
		// Rows with no _data value fall back to the name column, so mMessage may hold either one.
		if(this.mMessage == null){
			this.mMessage = cursor.getString(indexes.get("name"));
		}
		this.mTime = cursor.getLong(indexes.get("_date"));
		this.mType = cursor.getInt(indexes.get("type"));
		this.mStatus = cursor.getInt(indexes.get("status"));
		this.mSubject = cursor.getString(indexes.get("subject"));
		this.mContributionId = cursor.getString(indexes.get("chat_id"));
		this.mMessageId = cursor.getString(indexes.get("message_id"));
		// Must be read before the classification below, because isGeolocPushMessage tests it.
		this.mMimeType = cursor.getString(indexes.get("mime_type"));
		
		//check GeoLoc Push and file transfer first
		if(!isGeolocPushMessage() && isFtMessage()){
			// Reached only for non-geoloc rows of types 6, 7, 18 or 19; geoloc rows keep their raw
			// text so getGeolocPushMessageLabel can parse it. A null label leaves the _data or
			// name value in place.
			String ftExtension = Utils.getContentLabelForMimeType(mContext, mMimeType,
					cursor.getString(indexes.get("name")), null);
			//use the content label when one is available
			if(ftExtension != null){
				this.mMessage = ftExtension;
			}
		}
		
		if(isIpCall()) {
			// Only the four codes accepted by isIpCall read the duration column; all other rows
			// keep 0.
			this.mDuration = cursor.getLong(indexes.get("duration"));
		}
		
	}
    
    /**
     * Declared after the constructor but initialised before its body runs, so this null never
     * overwrites the value read from the cursor.
     */
    private String mMimeType = null;
    private Context mContext;
    
    public boolean isIpCall() {
    	return mType == 16 ||
    			mType == 17 ||
    			mType == 20 ||
    			mType == 21;
    }
    
    public boolean isGroupChatMessage(){
		// Codes 18 and 19 also satisfy isFtMessage, so one row can count as both group chat and
		// file transfer.
		return mType == 3 ||
				mType == 4 ||
				mType == 5 ||
				mType == 18 ||
				mType == 19;
	}
    
    public boolean isGeolocPushMessage(){
		// Case is ignored; a null MIME type gives false.
		return mMimeType != null && mMimeType.equalsIgnoreCase("application/rcspushlocation+xml");
	}
    
    public String getGeolocPushMessageLabel(){
    	String label = "";
		if(isGeolocPushMessage()){
			// Any exception thrown while parsing, including a null parse result, leaves the empty
			// label.
			try{
				label = GeolocPush.formatStrToGeoloc(mMessage).getLabel();
			}catch(Exception e){
			}
		}
		return label;
	}
    
    public boolean isFtMessage(){
		return mType == 6 ||
				mType == 7 ||
				mType == 19 ||
				mType == 18;
	}
	
	
	 /**
     * Create message
     * 
     * @param context Context
     * @param cursor Cursor
     * @param indexes Column indexes
     * @return RecentMessage or null if the type is not supported
     */
    public static RecentMessage build(Context context, Cursor cursor, HashMap<String, Integer> indexes) {
    	// Reads the type through getColumnIndex, not the indexes map. Code 2 and any unlisted
    	// code, for example 8, return null, so callers must skip null results.
    	int dir = cursor.getInt(cursor.getColumnIndex("type"));
    	if (dir == 0 ||
    		dir == 1 ||
    		dir == 3 ||
    		dir == 4 ||
    		dir == 5 ||
    		dir == 6 ||
    		dir == 7 ||
    		dir == 20 ||
    		dir == 21 ||
    		dir == 16 ||
    		dir == 17 ||
    		dir == 18 ||
    		dir == 19) {

    		return new RecentMessage(context, cursor,indexes);
    	} else {
    		return null;
    	}
    }
    
    /**
     * Debug dump; alias, message id, MIME type and duration are left out.
     */
    public String toString() {
    	StringBuilder b = new StringBuilder(400);
    	b.append(" ****************************** \n");
    	b.append(" NUMBER: ").append(mNumber).append("\n");
    	b.append(" SESSION_ID: ").append(mSessionId).append("\n");
    	b.append(" MESSAGE: ").append(mMessage).append("\n");
    	b.append(" SUBJECT: ").append(mSubject).append("\n");
    	b.append(" CONTRIBUTION_ID: ").append(mContributionId).append("\n");
    	b.append(" TIME: ").append(getTime(mTime)).append("\n");
    	b.append(" TYPE: ").append(getType(mType)).append("\n");
    	b.append(" STATUS: ").append(getStatus(mStatus)).append("\n");
    	b.append(" ****************************** \n");
    	return b.toString();
    }
    
    private String getTime(long time) {
    	Date date = new Date(time);
		return date.toGMTString();
    }
    
    private String getType(int type) {
    	String st = null;
    	switch (type) {
    	case 0:
    		st = "INCOMING_CHAT_MESSAGE";
    		break;

    	case 1:
    		st = "OUTGOING_CHAT_MESSAGE";
    		break;
    		
    	case 2:
    		st = "CHAT_SYSTEM_MESSAGE";
    		break;

    	case 3:
    		st = "INCOMING_GROUP_CHAT_MESSAGE";
    		break;
    		
    	case 4:
    		st = "OUTGOING_GROUP_CHAT_MESSAGE";
    		break;

    	case 5:
    		st = "GROUP_CHAT_SYSTEM_MESSAGE";
    		break;

    	case 6:
    		st = "INCOMING_FILE_TRANSFER";
    		break;
    		
    	case 7:
    		st = "OUTGOING_FILE_TRANSFER";
    		break;
    		
    	default:
    		// Codes without a name here, such as 16 or 18, print as their number.
    		st = Integer.toString(type);
    		break;
		}
		return st;
    }
    
    private String getStatus(int status) {
    	String st = null;
    	switch (status) {
    	case 0:
    		st = "STARTED";
    		break;

    	case 1:
    		st = "TERMINATED";
    		break;
    		
    	case 2:
    		st = "FAILED";
    		break;

    	case 3:
    		st = "IN_PROGRESS";
    		break;
    		
    	case 4:
    		st = "SENT";
    		break;

    	case 5:
    		st = "RECEIVED";
    		break;

    	case 7:
    		st = "DELIVERED";
    		break;

    	case 8:
    		st = "DISPLAYED";
    		break;

    	case 9:
    		st = "ALL_DISPLAYED";
    		break;

    	case 10:
    		st = "REPORT_REQUESTED";
    		break;

    	case 11:
    		st = "READ";
    		break;

    	case 17:
    		st = "DECLINED";
    		break;

    	case 18:
    		st = "WAITING_CAPS";
    		break;

    	case 20:
    		st = "CANCELED";
    		break;

    	case 26:
    		st = "MISSED";
    		break;
    		
    	default:
    		// Unnamed codes, for example 6 or 12, print as their number.
    		st = Integer.toString(status);
    		break;
		}
		return st;
    }
}
