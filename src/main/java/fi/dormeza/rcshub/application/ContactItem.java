/*
 * Holds one contact entry for list display in an RCS client: phonebook name and number, URIs,
 * capability and presence data, favorite and selection flags, unread count and a list of phone
 * numbers with primary and RCS-capable markers. Items pass through Parcelable, where the Parcel
 * constructor must read fields in exactly the order writeToParcel writes them. The phone number
 * list drives derived values: the primary number and type come from its primary flags, and marking
 * or clearing an RCS-capable number recomputes the multiple-RCS-number flag. Full equality
 * compares nearly every field, with numbers matched through Utils.compareNumbers, while a lighter
 * comparison checks only what a list row shows.
 */
package fi.dormeza.rcshub.application;

import android.app.LauncherActivity;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.api.client.capability.Capabilities;
import fi.dormeza.rcshub.service.api.client.contacts.ContactInfo;
import fi.dormeza.rcshub.service.api.client.presence.PresenceInfo;
import fi.dormeza.rcshub.utils.Utils;

import java.util.ArrayList;

public class ContactItem extends LauncherActivity.ListItem implements Parcelable{
	
	/**
	 * Rebuilds items through the Parcel constructor; newArray only allocates an array of nulls of
	 * the given size.
	 */
	public static final Parcelable.Creator<ContactItem> CREATOR = new Parcelable.Creator<ContactItem>() {
		public ContactItem createFromParcel(Parcel source) {
		    return new ContactItem(source);
		}

		public ContactItem[] newArray(int size) {
		    return new ContactItem[size];
		}
    };

	private String mState;
	private Uri mUri;
	private String mName = null;
	private String mNumber;
	private boolean mFavorite = false;
	private boolean mSelected;
	private Capabilities mCapabilities = null;
	private int mPopularityScore;
	private boolean mRcsContact;
	private String mContactId = null;
	private Uri mLookupUri;
	private String mAlias = null;
	private int mIconSize = 0;
	private PresenceInfo mPresenceInfo = null;
	/**
	 * Stored relationship, returned by getPresenceRelationship only when the presence status does
	 * not map to a fixed value.
	 */
	private int mPresenceRelationship = ContactInfo.NOT_RCS;
	private int mUnreadMessageCount = 0;
	/**
	 * 1 means registered, as tested by isOnline; set only together with presence info or by the
	 * copy constructor, and not written to a Parcel, so an unparceled item starts at 0.
	 */
	private int mRegistrationStatus = 0;
	/**
	 * Each entry carries a number, its type, a primary flag and an RCS-capable flag; null until
	 * set, though the Parcel constructor always creates a list, possibly empty.
	 */
	private ArrayList<ContactPhoneNumbers> mPhoneNumList = null;
	/**
	 * Cached result of whether more than one entry is RCS capable; refreshed by
	 * setAsRcsCapableNumber and clearRcsCapableNumber, while setPhoneNumList leaves it as it was.
	 */
	private boolean mHasMultipleRcsNumber = false;
	private String mCustomContactPhotoName;
	private boolean mTelephonySupport = true;
	/**
	 * All three ids share the prefix tested by the matching contact-id prefix check further down.
	 */
	public static final String NEUSOFT_CONTACT_ID_HELP_DESK = "NeusoftHelpDesk";
	public static final String NEUSOFT_CONTACT_ID_ECHO_SERVICE = "NeusoftEchoService";
	public static final String NEUSOFT_CONTACT_ID_SALES = "NeusoftSales";
	private boolean mReadOnlyChat = false;
	public static final String DTAG = "ContactItem";
	private boolean mIsGroup = false;
	
	public ContactItem() {
		
	}
	
	/**
	 * Reads in writeToParcel order; any added field must sit at the same position on both sides or
	 * every later value shifts. Flags travel as ints, 0 meaning false and any other value true.
	 */
	public ContactItem(Parcel in) {
		this.mState = in.readString();
		this.mName = in.readString();
		this.mNumber = in.readString();
		this.mAlias = in.readString();
		int booleanFav = in.readInt();
		this.mFavorite = (booleanFav==0? false:true);
		int booleanSelected = in.readInt();
		this.mSelected = (booleanSelected==0? false:true);
		// The writer stores a boxed Boolean before the optional URI; the cast and unboxing rely on
		// that marker always being present.
		boolean nonNullUri = (Boolean) in.readValue(boolean.class.getClassLoader());
		if (nonNullUri) {
			mUri = in.readParcelable(Uri.class.getClassLoader());
		}
		// Capabilities and the lookup URI are written without a marker; readParcelable yields null
		// when the writer stored null.
		this.mCapabilities = in.readParcelable(Capabilities.class.getClassLoader());
		this.mPopularityScore = in.readInt();
		int booleanRcsContact = in.readInt();
		this.mRcsContact = booleanRcsContact==0? false:true;
		this.mContactId = in.readString();
		this.mLookupUri = in.readParcelable(Uri.class.getClassLoader());
		this.mIconSize = in.readInt(); 
		// Presence info is only present when the writer flagged it
		Boolean containsPresence = (Boolean) in.readValue(boolean.class.getClassLoader());
		if (containsPresence) {
			this.mPresenceInfo = (PresenceInfo) in.readParcelable(PresenceInfo.class.getClassLoader());
		}
		
		this.mPresenceRelationship = in.readInt();
		this.mUnreadMessageCount = in.readInt();
		// A new list is always created here, so an item that had a null list comes back with a
		// list rather than null.
		mPhoneNumList = new ArrayList<ContactPhoneNumbers>();
		in.readTypedList(mPhoneNumList, ContactPhoneNumbers.CREATOR);
		this.mHasMultipleRcsNumber = in.readInt()==0? false:true;
		// The writer substitutes an empty string for a null photo name, so this is never null
		// after a round trip.
		mCustomContactPhotoName = in.readString();
		this.mTelephonySupport = in.readInt()==0? false:true;
		this.mReadOnlyChat = in.readInt()==0? false:true;
		this.mIsGroup = in.readInt()==0? false:true;
	}
	
	/**
	 * Builds a copy; a null source leaves every field at its declared default. URIs are reparsed
	 * from their string form, and capabilities and presence info go through their own copy
	 * constructors, but the phone number list is shared by reference, so changes to its entries
	 * show in both items.
	 */
	public ContactItem(ContactItem info) {
		if(info != null) {
			this.mIconSize = info.mIconSize;
			this.mState = info.mState;
			this.mName = info.mName;
			this.mNumber = info.mNumber;
			if(info.mUri != null) {
				this.mUri = Uri.parse(info.mUri.toString());
			}
			this.mFavorite = info.mFavorite;
			if(info.mCapabilities != null) {
				this.mCapabilities = new Capabilities(info.mCapabilities);
			}
			this.mSelected = info.mSelected;
			this.mPopularityScore = info.mPopularityScore;
			this.mRcsContact = info.mRcsContact;
			this.mContactId = info.mContactId;
			if (info.mLookupUri != null) {
				this.mLookupUri = Uri.parse(info.mLookupUri.toString());
			}
			this.mAlias = info.mAlias;
			if(info.mPresenceInfo != null) {
				this.mPresenceInfo = new PresenceInfo(info.mPresenceInfo);
			}
			this.mPresenceRelationship = info.mPresenceRelationship;
			this.mRegistrationStatus = info.mRegistrationStatus;
			this.mUnreadMessageCount = info.mUnreadMessageCount;
			this.mPhoneNumList = info.mPhoneNumList;
			this.mHasMultipleRcsNumber = info.mHasMultipleRcsNumber;
			this.mCustomContactPhotoName = info.mCustomContactPhotoName;
			this.mTelephonySupport = info.mTelephonySupport;
			this.mReadOnlyChat = info.mReadOnlyChat;
			this.mIsGroup = info.mIsGroup;
		}
	}
	
    public int describeContents() {
    	return 0;
    }

    /**
     * Each boolean flag becomes 1 or 0; the URI and presence info are preceded by a boxed Boolean
     * telling the reader whether a value follows.
     */
    public void writeToParcel(Parcel out, int flags) {
    	out.writeString(this.mState);
    	out.writeString(this.mName);
    	out.writeString(this.mNumber);
    	out.writeString(this.mAlias);
    	out.writeInt(this.mFavorite?1:0);
    	out.writeInt(this.mSelected?1:0);
    	if (this.mUri != null) {
			out.writeValue(true);
			out.writeParcelable(this.mUri, 0);
		}
		else {
			out.writeValue(false);
		}
    	out.writeParcelable(this.mCapabilities, 0);
    	out.writeInt(this.mPopularityScore);
    	out.writeInt(this.mRcsContact?1:0);
    	out.writeString(this.mContactId);
    	out.writeParcelable(this.mLookupUri, 0);
    	out.writeInt(this.mIconSize);
    	if (this.mPresenceInfo != null) {
    		out.writeValue(true);
    		out.writeParcelable(this.mPresenceInfo, 0);
    	}
    	else {
    		out.writeValue(false);
    	}
    	out.writeInt(this.mPresenceRelationship);
    	out.writeInt(this.mUnreadMessageCount);
    	out.writeTypedList(mPhoneNumList);
    	out.writeInt(this.mHasMultipleRcsNumber? 1:0);
    	if(mCustomContactPhotoName != null) {
    		out.writeString(mCustomContactPhotoName);
    	} else {
    		out.writeString("");
    	}
    	out.writeInt(this.mTelephonySupport? 1:0);
    	out.writeInt(this.mReadOnlyChat? 1:0);
    	out.writeInt(this.mIsGroup? 1:0);
    }

	public void setState(String state) {
		this.mState = state;
	}
	
	public void setName(String name) {
		this.mName = name;
	}
	
	/**
	 * Display name: the phonebook name when set, otherwise the raw number, which may itself be
	 * null.
	 */
	public String getPbName() {
		if(this.mName != null) {
			return this.mName;
		}
		return this.mNumber;
	}
	
	public boolean isPbNameSet() {
		if(this.mName != null) {
			return true;
		}
		return false;
	}

	public String getState() {
		return this.mState;
	}
	
	public String getPhoneNumber() {
		return getPrimaryNumber();
	}
	
	/**
	 * Scans every entry, so when several are flagged primary the last one wins; with none flagged
	 * it falls back to the first entry, and a null or empty list gives null. For entries mobile,
	 * work (primary), home (primary) it returns home's type.
	 */
	public String getPhoneNumberType() {
		String primaryType = null;
		if(mPhoneNumList != null) {
			for(int i=0; i<mPhoneNumList.size(); i++) {
				if(mPhoneNumList.get(i).getPrimaryStatus()) {
					primaryType = mPhoneNumList.get(i).getPhoneNumberType();
				}
			}
			if(primaryType == null && mPhoneNumList.size()>0) {
				primaryType = mPhoneNumList.get(0).getPhoneNumberType();
			}
		}
		return primaryType;
	}
	
	public void setUri(Uri uri) {
		this.mUri = uri;
	}
	
	public Uri getUri() {
		return this.mUri;
	}
	
	public void setFavoriteStatus(boolean status) {
		this.mFavorite = status;
	}
	
	public boolean isFavorite() {
		return this.mFavorite;
	}

	public void setCapabilities(Capabilities mCapabilities) {
		this.mCapabilities = mCapabilities;
	}

	public Capabilities getCapabilities() {
		return mCapabilities;
	}	

	public void setSelected(boolean selected) {
		this.mSelected = selected;
	}
	
	public boolean selected() {
		return this.mSelected;
	}

	public void setPopularityScore(int score) {
		this.mPopularityScore = score;
	}

	public int getPopularityScore() {
		return mPopularityScore;
	}
	
	public void setRcsContactStatus(boolean status) {
		this.mRcsContact = status;
	}
	
	public boolean isRcsContact() {
		return this.mRcsContact;
	}
	
	/**
	 * True when no name is set, since getPbName then returns the number itself, or when the name
	 * equals the number.
	 */
	public boolean isUnidentified() {
		return getPbName().equals(mNumber);
	}
	
	public void setContactId(String contactId) {
		this.mContactId = contactId;
	}
	
	/**
	 * Gives an empty string instead of null when no id is set, so callers can use string methods
	 * directly.
	 */
	public String getContactId() {
		if(mContactId != null) {
			return this.mContactId;
		}
		return new String("");
	}
	
	public void setLookupUri(Uri lookupUri) {
		mLookupUri = lookupUri;
	}
	
	public String getLookupUri() {
		if (mLookupUri != null) {
			return mLookupUri.toString();
		}
		return new String("");
	}
	
	/**
	 * Presence and registration status are set together; the status is what isOnline reads.
	 */
	public void setPresenceInfo(PresenceInfo presenceInfo, int registrationStatus) {
		this.mPresenceInfo = presenceInfo;
		this.mRegistrationStatus = registrationStatus;
	}
	
	public PresenceInfo getPresenceInfo() {
		return mPresenceInfo;
	}
	
	/**
	 * Requires both capabilities and presence info; only then does the capabilities' social
	 * presence support decide.
	 */
	public boolean isAvailableForPresenceShare() {
		if (mCapabilities != null && mPresenceInfo != null) {
			return mCapabilities.isSocialPresenceSupported();
		}
		return false;
	}

	public void setPresenceRelationship(int presenceRelationship) {
		this.mPresenceRelationship = presenceRelationship;
	}
	
	/**
	 * Presence status, compared ignoring case, overrides the stored relationship: open, active or
	 * closed give RCS_ACTIVE and pending_out gives RCS_PENDING_OUT; any other status, or no
	 * presence info, returns the value from setPresenceRelationship.
	 */
	public int getPresenceRelationship() {
		if (mPresenceInfo != null && mPresenceInfo.getPresenceStatus() != null) {
			if (mPresenceInfo.getPresenceStatus().equalsIgnoreCase("open") || 
					mPresenceInfo.getPresenceStatus().equalsIgnoreCase("active") ||
					mPresenceInfo.getPresenceStatus().equalsIgnoreCase("closed")) {
				return ContactInfo.RCS_ACTIVE;	
			} else if ((mPresenceInfo.getPresenceStatus().equalsIgnoreCase("pending_out"))) {
				return ContactInfo.RCS_PENDING_OUT;
			}
		}
		return mPresenceRelationship;
	}
	
	/**
	 * Copies fields from another item in place; the argument must not be null. Contact id and
	 * lookup URI are replaced only by non-empty values and alias only by a non-null one, so
	 * existing identifiers survive a partial update. Unread count, registration status, telephony
	 * support, read-only chat, group flag and custom photo name keep their current values. The
	 * URI, capabilities, presence info and phone list objects are shared, not copied.
	 */
	public void update(ContactItem contact) {
		this.mState = contact.mState;
		this.mName = contact.mName;
		this.mNumber = contact.mNumber;
		this.mUri = contact.mUri;
		this.mFavorite = contact.mFavorite;
		this.mCapabilities = contact.mCapabilities;
		this.mSelected = contact.mSelected;
		this.mPopularityScore = contact.mPopularityScore;
		this.mRcsContact = contact.mRcsContact;
		this.mIconSize = contact.mIconSize;
		if(contact.mContactId != null && contact.mContactId.length()>0) {
			this.mContactId = contact.mContactId;
		}	
		if(contact.mLookupUri != null && contact.mLookupUri.toString().length()>0) {
			this.mLookupUri = contact.mLookupUri;
		}
		if(contact.mAlias != null) {
			this.mAlias = contact.mAlias;
		}
		this.mPresenceInfo = contact.mPresenceInfo;
		this.mPresenceRelationship = contact.mPresenceRelationship;
		this.mPhoneNumList = contact.mPhoneNumList;
		this.mHasMultipleRcsNumber = contact.mHasMultipleRcsNumber;
	}
	
	public String getAlias() {
		return mAlias;
	}

	public void setAlias(String mAlias) {
		this.mAlias = mAlias;
	}
	
	public void setIconSize(int iconSize) {
		this.mIconSize = iconSize;
	}
	
	public int getIconSize() {
		return mIconSize;
	}
	
	public boolean isOnline() {
		return (mRegistrationStatus == 1);
	}
	
	/**
	 * Narrower than getPresenceRelationship: only active or open count here, while closed does
	 * not.
	 */
	public boolean isPresenceShared() {
		if (mPresenceInfo != null && mPresenceInfo.getPresenceStatus() != null && 
				(mPresenceInfo.getPresenceStatus().equalsIgnoreCase("active") || mPresenceInfo.getPresenceStatus().equalsIgnoreCase("open"))) {
			return true;
		}
		return false;
	}

	public void setUnreadMessageCount(int mUnreadMessageCount) {
		this.mUnreadMessageCount = mUnreadMessageCount;
	}

	public int getUnreadMessageCount() {
		return mUnreadMessageCount;
	}
	
	public boolean isCoupiesContact() {
		return Utils.isCoupiesContact(mName, mNumber);
	}
	
	/**
	 * Prefix test on the contact id; a null id gives false, as in the check below.
	 */
	public boolean isNeusoftContact() {
		if (mContactId != null ) {
			return mContactId.startsWith("Neusoft");
		}
		return false;
	}
	
	public boolean isCustomContact() {
		if (mContactId != null ) {
			return mContactId.startsWith("Custom");
		}
		return false;
	}
	
	/**
	 * The photo name is returned only for ids with the Custom prefix; for any other id the result
	 * is null even when a name was set.
	 */
	public String getCustomContactPhotoname() {
		if (mContactId != null ) {
			if (mContactId.startsWith("Custom")) {
				return mCustomContactPhotoName;
			}
		}
		return null;
	}
	
	public void setCustomContactPhotoname(String photoName) {
		mCustomContactPhotoName = photoName;
	}
	
	/**
	 * Lighter check of what a list row shows: icon size, RCS flag, URI and name, plus presence
	 * info and relationship only while RcsSettings reports social presence support. Favorite,
	 * selection, number and unread count are not compared, so items differing only there count as
	 * equal here.
	 */
	public boolean contactNameAndIconAndRcsStatusEquals(ContactItem item) {
		if (this == item) {
			return true;
		}
		if (item == null) {
			return false;
		}
		if (this.mIconSize != item.mIconSize) {
			return false;
		}
		if (this.mRcsContact != item.mRcsContact) {
			return false;
		}
		if (mUri == null) {
			if (item.mUri != null) {
				return false;
			}
		} else if (!mUri.equals(item.mUri)) {
			return false;
		}
		if (mName == null) {
			if (item.mName != null) {
				return false;
			}
		} else if (!mName.equals(item.mName)) {
			return false;
		}
		
		RcsSettings settings = RcsSettings.getInstance(); 
		if (settings.isSocialPresenceSupported()) {
			if (mPresenceInfo == null) {
				if (item.mPresenceInfo != null) {
					return false;
				}
			} else if (!mPresenceInfo.equals(item.mPresenceInfo)) {
				return false;
			}
			
			if (mPresenceRelationship != item.mPresenceRelationship) {
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public int hashCode(){
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mAlias == null) ? 0 : mAlias.hashCode());
		result = prime * result + ((mCapabilities == null) ? 0 : mCapabilities.hashCode());
		result = prime * result + ((mContactId == null) ? 0 : mContactId.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (mFavorite ? 1231 : 1237);
		result = prime * result + mIconSize;
		result = prime * result + ((mLookupUri == null) ? 0 : mLookupUri.hashCode());
		result = prime * result + ((mName == null) ? 0 : mName.hashCode());
		// mNumber is not hashed, since equals matches numbers with Utils.compareNumbers
		result = prime * result;
		result = prime * result + mPopularityScore;
		result = prime * result + ((mPresenceInfo == null) ? 0 : mPresenceInfo.hashCode());
		result = prime * result + mPresenceRelationship;
		result = prime * result + (mRcsContact ? 1231 : 1237);
		result = prime * result + mRegistrationStatus;
		result = prime * result + (!mSelected ? 1237 : 1231);
		result = prime * result + ((mState == null) ? 0 : mState.hashCode());
		result = prime * result + ((mUri != null ? mUri.hashCode() : 0));
		result = prime * result + mUnreadMessageCount;
		return result;
	}
	
	@Override
	public boolean equals(Object obj){
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ContactItem other = (ContactItem) obj;
		if (mAlias == null) {
			if (other.mAlias != null) {
				return false;
			}
		} else if (!mAlias.equals(other.mAlias)) {
			return false;
		}
		if (mCapabilities == null) {
			if (other.mCapabilities != null) {
				return false;
			}
		} else if (!mCapabilities.equals(other.mCapabilities)) {
			return false;
		}
		if (mContactId == null) {
			if (other.mContactId != null) {
				return false;
			}
		} else if (!mContactId.equals(other.mContactId)) {
			return false;
		}
		if (mFavorite != other.mFavorite) {
			return false;
		}
		if (mIconSize != other.mIconSize) {
			return false;
		}
		if (mLookupUri == null) {
			if (other.mLookupUri != null) {
				return false;
			}
		} else if (!mLookupUri.equals(other.mLookupUri)) {
			return false;
		}
		if (mName == null) {
			if (other.mName != null) {
				return false;
			}
		} else if (!mName.equals(other.mName)) {
			return false;
		}
		if (mNumber == null) {
			if (other.mNumber != null) {
				return false;
			}
		} else {
			// A null number here matches only a null number on the other side; a non-null one
			// leaves the other side's null case to Utils.compareNumbers.
			if(!Utils.compareNumbers(mNumber, other.mNumber)) {
				return false;
			}
		}
		
		if (mPopularityScore != other.mPopularityScore) {
			return false;
		}
		if (mPresenceInfo == null) {
			if (other.mPresenceInfo != null) {
				return false;
			}
		} else if (!mPresenceInfo.equals(other.mPresenceInfo)) {
			return false;
		}
		if (mPresenceRelationship != other.mPresenceRelationship) {
			return false;
		}
		if (mRcsContact != other.mRcsContact) {
			return false;
		}
		
		if (mReadOnlyChat != other.mReadOnlyChat) {
			return false;
		}

		if (mIsGroup != other.mIsGroup) {
			return false;
		}
		
		if (mRegistrationStatus != other.mRegistrationStatus) {
			return false;
		}
		if (mSelected != other.mSelected) {
			return false;
		}

		if(mHasMultipleRcsNumber != other.mHasMultipleRcsNumber) {			
			return false;
		}

		if (mState == null) {
			if (other.mState != null) {
				return false;
			}
		} else if (!mState.equals(other.mState)) {
			return false;
		}
		if (mUri == null) {
			if (other.mUri != null) {
				return false;
			}
		} else if (!mUri.equals(other.mUri)) {
			return false;
		}
		if (mUnreadMessageCount != other.mUnreadMessageCount) {
			return false;
		}
		if(mPhoneNumList == null) {
			if(other.mPhoneNumList != null) {
				return false;
			}
		} else if(!comparePhoneNumbers(other.mPhoneNumList)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Stores a shallow copy, so later changes to the caller's list do not alter this item, though
	 * the entries themselves are shared; both branches copy the same way and a null argument
	 * throws. The multiple-RCS flag is not recomputed here.
	 */
	public void setPhoneNumList(ArrayList<ContactPhoneNumbers> phoneNumList) {
		if (mPhoneNumList == null) {
			mPhoneNumList = new ArrayList<ContactPhoneNumbers>(phoneNumList);
		} else {
			mPhoneNumList = (ArrayList<ContactPhoneNumbers>) phoneNumList.clone(); 
		}
	}
	
	public ArrayList<ContactPhoneNumbers> getPhoneNumlist() {
		return mPhoneNumList;
	}
	
	/**
	 * Order-sensitive: the same entries in a different order compare unequal. Each pair must agree
	 * on primary flag, number, type and RCS capability; number and type are compared with equals
	 * and so must be non-null on this side.
	 */
	private boolean comparePhoneNumbers(ArrayList<ContactPhoneNumbers> otherList) {
		if(mPhoneNumList.size() == otherList.size()) {
			for(int i=0; i<mPhoneNumList.size(); i++) {
				if(mPhoneNumList.get(i).getPrimaryStatus() != otherList.get(i).getPrimaryStatus()) {
					return false;
				}
				if( !(mPhoneNumList.get(i).getPhoneNumber().equals(otherList.get(i).getPhoneNumber())) ) {
					return false;
				}
				if( !(mPhoneNumList.get(i).getPhoneNumberType().equals(otherList.get(i).getPhoneNumberType())) ) {
					return false;
				}
				if( mPhoneNumList.get(i).isRcsCapableNumber() != otherList.get(i).isRcsCapableNumber()) {
					return false;
				}
			}
		} else {
			return false;
		}		
		return true;
	}
	
	/**
	 * Same selection as getPhoneNumberType: the last primary-flagged entry, else the first entry,
	 * else null.
	 */
	private String getPrimaryNumber() {
		String primaryNumber = null;
		if(mPhoneNumList != null) {
			for(int i=0; i<mPhoneNumList.size(); i++) {
				if(mPhoneNumList.get(i).getPrimaryStatus()) {
					primaryNumber = mPhoneNumList.get(i).getPhoneNumber();
				}
			}
			if(primaryNumber == null && mPhoneNumList.size()>0) {
				primaryNumber = mPhoneNumList.get(0).getPhoneNumber();
			}
		}
		return primaryNumber;
	}
	
	/**
	 * Needs a non-null phone list. Only the first entry whose number matches exactly is changed,
	 * and other entries keep their primary flags; since getPrimaryNumber takes the last flagged
	 * entry, an earlier match is not reported as primary while a later entry is also flagged. With
	 * no match only the multiple-RCS flag is recomputed.
	 */
	public void setAsRcsCapableNumber(String number) {
		for(int i=0; i<mPhoneNumList.size(); i++) {
			if(mPhoneNumList.get(i).getPhoneNumber().equals(number)) {
				ContactPhoneNumbers phoneItem = mPhoneNumList.get(i);
				phoneItem.setRcsCapableNumberStatus(true);
				// an RCS capable number also becomes the primary number
				phoneItem.setPrimaryStatus(true);
				mPhoneNumList.set(i, phoneItem);
				break;
			}
		}
		setMultipleRcsNumberStatus(hasMultipleRcsNumbers());
	}
	
	/**
	 * Clears capability on the first exact match only; a primary flag set by setAsRcsCapableNumber
	 * stays in place.
	 */
	public void clearRcsCapableNumber(String number) {
		for(int i=0; i<mPhoneNumList.size(); i++) {
			if(mPhoneNumList.get(i).getPhoneNumber().equals(number)) {
				ContactPhoneNumbers phoneItem = mPhoneNumList.get(i);
				phoneItem.setRcsCapableNumberStatus(false);
				mPhoneNumList.set(i, phoneItem);
				break;
			}
		}
		setMultipleRcsNumberStatus(hasMultipleRcsNumbers());
	}
	
	public void setMultipleRcsNumberStatus(boolean status) {
		mHasMultipleRcsNumber = status;
	}
	
	public boolean multipleRcsNumberStatus() {
		return mHasMultipleRcsNumber;
	}
	
	/**
	 * Counts capable entries and returns true above one. For three numbers with two capable the
	 * count is 2 and the result true; with one capable it is false. Needs a non-null phone list.
	 */
	private boolean hasMultipleRcsNumbers() {
		int phoneNumbers = mPhoneNumList.size();
		int rcsCapableNumbers = 0;
		for(int i=0; i<phoneNumbers; i++) {
			if(mPhoneNumList.get(i).isRcsCapableNumber()) {
				rcsCapableNumbers++;
			}
		}
		if(rcsCapableNumbers > 1) {
			return true;
		}
		return false;
	}

	public void setTelephonySupport(boolean support) {
		mTelephonySupport = support;
	}

	public boolean isTelephonySupported() {
		return mTelephonySupport;
	}
	
	/**
	 * The read-only and group flags travel in the Parcel and take part in equals, but update
	 * leaves them unchanged.
	 */
	public void setReadOnlyChat(boolean chatReadOnly) {
		this.mReadOnlyChat = chatReadOnly;
	}

	public boolean isReadOnlyChat() {
		return mReadOnlyChat;
	}

	public void setGroup(boolean group) {
		this.mIsGroup = group;
	}
	
	public boolean isGroup() {
		return this.mIsGroup;
	}

}
