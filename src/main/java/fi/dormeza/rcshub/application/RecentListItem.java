package fi.dormeza.rcshub.application;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * RCS user recent list item
 */
public class RecentListItem implements Parcelable  {
	// Device native contacts identifier
	private String mContactId;

	// Message string for description purpose and file name in case of file transfer
	private String mMessageText;

	// TRUE if the message has been read
	private boolean mRead = true;

	// Remote phone number
	private String mNumber;

	// Number of unread messages
	private int mNumOfUnreadMessages = 0;

	// Timestamp
	private long mTime;

	// Message header
	private String mHeader;

	// Contact name
	private String mName;

	// Custom contact image name on disk
	private String mCustomContactPhotoName;
	// Name label
	private String mNameLabel;

	// Alias
	private String mAlias;

	// Group Chat subject
	private String mSubject;
   
	// Group Chat alternativesubject
	private String mAlternativeSubject;
	
	// Group chat session Id
	private String mSessionId;

	// Chat contribution Id
	private String mContributionId;

	// Group chat participants
	private ArrayList<String> mParticipants;

	// Is this item a group chat entry
	private boolean mIsGroupChatItem = false;

	// Is this chat item a file transfer
	private boolean mIsFileTransfer = false;

	// Is geolocation push
	private boolean mGeolocPush = false;

	// Is message text formatted
	private boolean mFormatMessageText = true;

	/**
	 * Recent list message item
	 */
	public RecentListItem() {
	}
	
	// Parcelable constructor
    public RecentListItem(Parcel in) {
		// Reads fields in exactly the order writeToParcel writes them. Adding, removing or
		// reordering a field on one side must be mirrored on the other, or every later field is
		// misread.
		mMessageText = in.readString();
	    mNumber = in.readString();
	    mTime = in.readLong();
	    mHeader = in.readString();
	    mName = in.readString();
	    mNameLabel = in.readString();
	    // The booleans are written with writeValue, so they come back as boxed Boolean values and
	    // are unboxed here.
	    mRead = (Boolean)in.readValue(boolean.class.getClassLoader());
	    mSessionId = in.readString();
	    // A null list written by writeList comes back as null, not as an empty list.
	    mParticipants = in.readArrayList(String.class.getClassLoader());
	    mSubject = in.readString();
	    mContributionId = in.readString();
	    mNumOfUnreadMessages = in.readInt();
	    mAlias = in.readString();
	    mAlternativeSubject = in.readString();
	    mIsGroupChatItem = (Boolean)in.readValue(boolean.class.getClassLoader());
	    mIsFileTransfer = (Boolean)in.readValue(boolean.class.getClassLoader());
	    mGeolocPush = (Boolean)in.readValue(boolean.class.getClassLoader());
	    // After a round trip a null photo name arrives as "", because writeToParcel substitutes
	    // it.
	    mCustomContactPhotoName = in.readString();
	}
    
    /**
     * Copy constructor. The participant list is copied, so later edits to either item's list don't
     * reach the other. A null source list becomes an empty list. All other fields are assigned
     * directly.
     */
    public RecentListItem(RecentListItem item){
		mMessageText = item.mMessageText;
	    mNumber = item.mNumber;
	    mTime = item.mTime;
	    mHeader = item.mHeader;
	    mName = item.mName;
	    mNameLabel = item.mNameLabel;
	    mRead = item.mRead;
	    mSessionId = item.mSessionId;
	    if(item.mParticipants != null){
	    	mParticipants = new ArrayList<String>();
	    	mParticipants.addAll(item.mParticipants);
	    } else {
	    	mParticipants = new ArrayList<String>();
	    }
	    mSubject = item.mSubject;
	    mContributionId = item.mContributionId;
	    mNumOfUnreadMessages = item.mNumOfUnreadMessages;
	    mAlias = item.mAlias;
	    mAlternativeSubject = item.mAlternativeSubject;
	    mIsGroupChatItem = item.mIsGroupChatItem;
	    mIsFileTransfer = item.mIsFileTransfer;
	    mGeolocPush = item.mGeolocPush;
	    mFormatMessageText = item.mFormatMessageText;
	    mCustomContactPhotoName = item.mCustomContactPhotoName;
	    mContactId = item.mContactId;
    }
	
	// Parcelable creator
    public static final Parcelable.Creator<RecentListItem> CREATOR = new Parcelable.Creator<RecentListItem>() {
    	    public RecentListItem createFromParcel(Parcel in) { return new RecentListItem(in); }
    	    public RecentListItem[] newArray(int size) { return new RecentListItem[size]; }
    	};
	
	// Parcelable interface
	@Override
    public int describeContents() {
    	// 0 means the parcel holds no file descriptors.
    	return 0;
    }
    
    @Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mMessageText);
		dest.writeString(mNumber);
		dest.writeLong(mTime);
		dest.writeString(mHeader);
		dest.writeString(mName);
		dest.writeString(mNameLabel);
		dest.writeValue(mRead);
		dest.writeString(mSessionId);
		dest.writeList(mParticipants);
		dest.writeString(mSubject);
		dest.writeString(mContributionId);
		dest.writeInt(mNumOfUnreadMessages);
		dest.writeString(mAlias);
		dest.writeString(mAlternativeSubject);
		dest.writeValue(mIsGroupChatItem);
		dest.writeValue(mIsFileTransfer);
		dest.writeValue(mGeolocPush);
		// The reader always gets a string here: null is written as "".
		if(mCustomContactPhotoName != null){
			dest.writeString(mCustomContactPhotoName);
		} else {
			dest.writeString("");
		}
	}

	/**
	 * Returns the message
	 * 
	 * @return String
	 */
	public String getMessageText() {
		return mMessageText;
	}

	public void setMessageText(String messageText) {
		this.mMessageText = messageText;
	}
	
	public void setPhoneNumber(String number) {
		this.mNumber = number;
	}

	/**
	 * Returns the phone number
	 * 
	 * @return String
	 */
	public String getPhoneNumber() {
		return mNumber;
	}

	public void setTimeStamp(long time){
		mTime = time;
	}
	
	/**
	 * Returns the timestamp
	 * 
	 * @return Timestamp
	 */
	public long getTimeStamp() {
		return mTime;
	}

	/**
	 * Get header
	 * 
	 * @return String
	 */
	public String getHeader() {
		return mHeader;
	}
	
	/**
	 * Set header
	 */
	public void setHeader(String header) {
		this.mHeader = header;
	}
	
	public void setNameLabel(String nameLabel){
		this.mNameLabel = nameLabel;
	}

	public void setName(String name){
		this.mName = name;
	}

	public void setAlias(String alias){
		this.mAlias = alias;
	}

	public void setSubject(String subject){
		this.mSubject = subject;
	}
	
	public void setAlternativeSubject(String subject){
		this.mAlternativeSubject = subject;
	}
	
	public String getName(){
		return mName;
	}

	public String getNameLabel(){
		return mNameLabel;
	}

	public String getAlias(){
		return mAlias;
	}

	public String getSubject(){
		return mSubject;
	}
	
	public String getAlternativeSubjectSubject(){
		return mAlternativeSubject;
	}

	/**
	 * Set is read
	 * 
	 * @param read
	 *            Read
	 */
	public void setRead(boolean read) {
		mRead = read;
	}

	/**
	 * Is read
	 * 
	 * @return Boolean
	 */
	public boolean isRead() {
		return mRead;
	}

	/**
	 * Returns the chat session ID
	 * 
	 * @return String
	 */
	public String getSessionId() {
		return mSessionId;
	}

	/**
	 * Set the chat session ID
	 */
	public void setSessionId(String sessionId){
		this.mSessionId = sessionId;
	}
	/**
	 * Set the partipants
	 */
	public void setPartipants(ArrayList<String> participants){
		// Stores the caller's list itself, not a copy, so later changes by the caller show up in
		// this item.
		mParticipants = participants;
	}
	
	 /** 
	 * Get the partipants
	 */
	public ArrayList<String> getPartipants(){
		// Returns the held list itself, so edits through it change this item.
		return mParticipants;
	}
	
	/**
	 * Returns the chat contribution ID
	 * 
	 * @return String
	 */
	public String getContributionId() {
		return mContributionId;
	}
	/**
	 * Set the chat contribution Id for chat
	 */
	public void setContributionId(String contributionId){
		this.mContributionId = contributionId;
	}
	/**
	 * Set unread messages
	 */
	public void setNumOfUnreadMessages(int num){
		mNumOfUnreadMessages = num;
	}
	
	/**
	 * Get unread messages
	 * @return Number of unread messages
	 */
	public int getNumOfUnreadMessages(){
		return mNumOfUnreadMessages;
	}
	
	public void setIsGroupChatItem(boolean isGroupChatItem){
		this.mIsGroupChatItem = isGroupChatItem;
	}
	
	public boolean isGroupChatItem(){
		return mIsGroupChatItem;
	}

	public boolean isFileTransfer() {
		return mIsFileTransfer;
	}

	public void setIsFileTransfer(boolean isFileTransfer){
		mIsFileTransfer = isFileTransfer;
	}

	public void setGeolocPushItem(boolean isGeolocPush){
		mGeolocPush = isGeolocPush;
	}
	
	public boolean isGeolocPushItem(){
		return mGeolocPush;
	}

	public boolean isCustomContact(){
		// True only for a non-null id that starts with "Custom", compared case-sensitively.
		if((mContactId != null) && mContactId.startsWith("Custom")){
			return true;
		} else {
			return false;
		}
	}
	
	public String getCustomContactPhotoname(){
		return mCustomContactPhotoName;
	}
	
	public void setCustomContactPhotoname(String photoName){
		mCustomContactPhotoName = photoName;
	}

	public void setContactId(String contactId){
		this.mContactId = contactId;
	}
	
	public String getContactId() {
		// Never returns null. An unset id yields an empty string.
		if(mContactId != null) {
			return mContactId;
		} else {
			return new String("");
		}
	}

}
