package fi.dormeza.rcshub.application;

/**
 * Container to contain contact RCS profiles info
 * 
 */

public class ContactsCardListItem {

    /**
     * Both strings stay null until set. The adapter passes phoneNumber() straight to setText and
     * to the SMS address check.
     */
    private String mPhoneNumberType = null;
    private String mPhoneNumber = null;
    private boolean mIsPrimaryNumber = false;
    /**
     * IM capability
     */
    public boolean mIsImCapable = false;
    /**
     * File transfer capability
     */
    public boolean mFtCapable = false;
    /**
     * Presence capability
     */
    public boolean mIsPresenceCapable = false;
    /**
     * Geoloc push capability
     */
    public boolean mGeolocPushCapable = false;
    /**
     * IP voice call capability
     */
    public boolean mIpVoiceCallCapable = false;
    /**
     * IP video call capability
     */
    public boolean mIpVideoCallCapable = false;
    /**
     * RCS capability
     */
    public boolean mRcsCapable = false;
    /**
     * Live video capability
     */
    public boolean mLiveVideoCapable = false;
    /**
     * Is this contact an RCS number
     */
    public boolean mIsRcsNumber = false;
    /**
     * The number of unread messages from this contact
     */
    public int mUnreadMessageCount = 0;

    public void setPhoneNumberType(String type) {
        mPhoneNumberType = type;
    }

    public void setPhoneNumber(String number) {
        mPhoneNumber = number;
    }

    public void setPrimaryNumberStatus(boolean primary) {
        mIsPrimaryNumber = primary;
    }

    public boolean primaryNumberStatus() {
        return mIsPrimaryNumber;
    }

    public void setRcsNumberStatus(boolean isRcs) {
        mIsRcsNumber = isRcs;
    }

    public boolean rcsNumberStatus() {
        return mIsRcsNumber;
    }

    public String phoneNumberType() {
        return mPhoneNumberType;
    }

    public String phoneNumber() {
        return mPhoneNumber;
    }

}
