/*
 * Holds one boolean per RCS service a contact supports, plus one event flag, and carries them
 * between processes as a Parcelable. Objects are built empty, copied, or rebuilt from a parcel
 * through CREATOR, then read and changed through the paired is/set accessors. writeToParcel and
 * the Parcel constructor share one fixed order of twelve ints, so the two must change together.
 * equals and hashCode cover the eleven service flags only, so two objects that differ only in the
 * presence-changed flag compare equal and hash alike.
 */
package fi.dormeza.rcshub.service.api.client.capability;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Capabilities of a contact (or of the own client), as carried by the capability broadcasts
 * ("capabilities" extra) and stored per contact in the EAB.
 */
public class Capabilities implements Parcelable {

    /**
     * Every flag starts false, so a new empty object claims no service until a setter turns it on.
     */
    private boolean mImSession = false;
    private boolean mFileTransfer = false;
    private boolean mFileTransferThumbnail = false;
    private boolean mFileTransferHttp = false;
    private boolean mGeolocationPush = false;
    private boolean mImageSharing = false;
    private boolean mVideoSharing = false;
    private boolean mIPVoiceCall = false;
    private boolean mIPVideoCall = false;
    private boolean mSocialPresence = false;
    private boolean mStandaloneMessaging = false;

    /**
     * Event flag, not a capability: set when the presence of the contact changed along with
     * this update. Not part of equals.
     */
    private boolean mPresenceStatusChanged = false;

    public Capabilities() {
    }

    /**
     * Copies all twelve fields, the presence-changed event flag included;
     * ContactsApi.getContactInfo relies on this copy to clear hidden services without changing the
     * object the contacts manager returned. A null argument throws NullPointerException.
     */
    public Capabilities(Capabilities other) {
        mImSession = other.mImSession;
        mFileTransfer = other.mFileTransfer;
        mFileTransferThumbnail = other.mFileTransferThumbnail;
        mFileTransferHttp = other.mFileTransferHttp;
        mGeolocationPush = other.mGeolocationPush;
        mImageSharing = other.mImageSharing;
        mVideoSharing = other.mVideoSharing;
        mIPVoiceCall = other.mIPVoiceCall;
        mIPVideoCall = other.mIPVideoCall;
        mSocialPresence = other.mSocialPresence;
        mStandaloneMessaging = other.mStandaloneMessaging;
        mPresenceStatusChanged = other.mPresenceStatusChanged;
    }

    /**
     * Reads twelve ints in the same order writeToParcel wrote them, and any nonzero value counts
     * as true. Adding, removing or reordering a field here without the same change in
     * writeToParcel shifts every later flag onto the wrong field.
     */
    public Capabilities(Parcel source) {
        mImSession = source.readInt() != 0;
        mFileTransfer = source.readInt() != 0;
        mFileTransferThumbnail = source.readInt() != 0;
        mFileTransferHttp = source.readInt() != 0;
        mGeolocationPush = source.readInt() != 0;
        mImageSharing = source.readInt() != 0;
        mVideoSharing = source.readInt() != 0;
        mIPVoiceCall = source.readInt() != 0;
        mIPVideoCall = source.readInt() != 0;
        mSocialPresence = source.readInt() != 0;
        mStandaloneMessaging = source.readInt() != 0;
        mPresenceStatusChanged = source.readInt() != 0;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Each flag goes out as a whole int, 1 or 0, in declaration order; the flags parameter is not
     * used.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mImSession ? 1 : 0);
        dest.writeInt(mFileTransfer ? 1 : 0);
        dest.writeInt(mFileTransferThumbnail ? 1 : 0);
        dest.writeInt(mFileTransferHttp ? 1 : 0);
        dest.writeInt(mGeolocationPush ? 1 : 0);
        dest.writeInt(mImageSharing ? 1 : 0);
        dest.writeInt(mVideoSharing ? 1 : 0);
        dest.writeInt(mIPVoiceCall ? 1 : 0);
        dest.writeInt(mIPVideoCall ? 1 : 0);
        dest.writeInt(mSocialPresence ? 1 : 0);
        dest.writeInt(mStandaloneMessaging ? 1 : 0);
        dest.writeInt(mPresenceStatusChanged ? 1 : 0);
    }

    /**
     * Android looks up this field by the name CREATOR to rebuild objects from a parcel.
     */
    public static final Parcelable.Creator<Capabilities> CREATOR = new Parcelable.Creator<Capabilities>() {
        public Capabilities createFromParcel(Parcel source) {
            return new Capabilities(source);
        }

        public Capabilities[] newArray(int size) {
            return new Capabilities[size];
        }
    };

    public boolean isImSessionSupported() {
        return mImSession;
    }

    public void setImSessionSupport(boolean supported) {
        mImSession = supported;
    }

    public boolean isFileTransferSupported() {
        return mFileTransfer;
    }

    public void setFileTransferSupport(boolean supported) {
        mFileTransfer = supported;
    }

    public boolean isFileTransferThumbnailSupported() {
        return mFileTransferThumbnail;
    }

    public void setFileTransferThumbnailSupport(boolean supported) {
        mFileTransferThumbnail = supported;
    }

    public boolean isFileTransferHttpSupported() {
        return mFileTransferHttp;
    }

    public void setFileTransferHttpSupport(boolean supported) {
        mFileTransferHttp = supported;
    }

    public boolean isGeolocationPushSupported() {
        return mGeolocationPush;
    }

    public void setGeolocationPushSupport(boolean supported) {
        mGeolocationPush = supported;
    }

    public boolean isImageSharingSupported() {
        return mImageSharing;
    }

    public void setImageSharingSupport(boolean supported) {
        mImageSharing = supported;
    }

    public boolean isVideoSharingSupported() {
        return mVideoSharing;
    }

    public void setVideoSharingSupport(boolean supported) {
        mVideoSharing = supported;
    }

    public boolean isIPVoiceCallSupported() {
        return mIPVoiceCall;
    }

    public void setIPVoiceCallSupport(boolean supported) {
        mIPVoiceCall = supported;
    }

    public boolean isIPVideoCallSupported() {
        return mIPVideoCall;
    }

    public void setIPVideoCallSupport(boolean supported) {
        mIPVideoCall = supported;
    }

    public boolean isSocialPresenceSupported() {
        return mSocialPresence;
    }

    public void setSocialPresenceSupport(boolean supported) {
        mSocialPresence = supported;
    }

    public boolean isStandAloneMessagingSupported() {
        return mStandaloneMessaging;
    }

    public void setStandAloneMessagingSupport(boolean supported) {
        mStandaloneMessaging = supported;
    }

    /**
     * This is the event flag, not a service; setting it changes neither equals nor hashCode.
     */
    public boolean isPresenceStatusChanged() {
        return mPresenceStatusChanged;
    }

    public void setPresenceStatusChanged(boolean changed) {
        mPresenceStatusChanged = changed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also turns away null, so equals(null) returns false.
        if (!(o instanceof Capabilities)) {
            return false;
        }
        Capabilities other = (Capabilities)o;
        // Compares the eleven service flags one by one; mPresenceStatusChanged is not compared, so
        // an object that differs only in that event flag still equals the other.
        return mImSession == other.mImSession
                && mFileTransfer == other.mFileTransfer
                && mFileTransferThumbnail == other.mFileTransferThumbnail
                && mFileTransferHttp == other.mFileTransferHttp
                && mGeolocationPush == other.mGeolocationPush
                && mImageSharing == other.mImageSharing
                && mVideoSharing == other.mVideoSharing
                && mIPVoiceCall == other.mIPVoiceCall
                && mIPVideoCall == other.mIPVideoCall
                && mSocialPresence == other.mSocialPresence
                && mStandaloneMessaging == other.mStandaloneMessaging;
    }

    @Override
    public int hashCode() {
        // Lists the same eleven flags that equals compares, so equal objects always get the same
        // hash.
        boolean[] flags = { mImSession, mFileTransfer, mFileTransferThumbnail, mFileTransferHttp,
                mGeolocationPush, mImageSharing, mVideoSharing, mIPVoiceCall, mIPVideoCall,
                mSocialPresence, mStandaloneMessaging };
        int result = 0;
        for (boolean flag : flags) {
            // Shifts the running value left and puts the next flag in the lowest bit, so the first
            // flag lands on bit 10 and the last on bit 0. With only mImSession set the result is 1
            // << 10 = 1024; with only mStandaloneMessaging set it is 1; with all eleven set it is
            // 2047. Results stay in 0..2047, and no two different flag sets share a hash.
            result = (result << 1) | (flag ? 1 : 0);
        }
        return result;
    }
}
