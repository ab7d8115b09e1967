/*
 * Holds one presence state that can cross the binder: a status string, optional free text, a
 * favorite link, a photo icon, a location, and a timestamp. The nested values travel as
 * Parcelables in the order shared by writeToParcel and the Parcel constructor. equals and hashCode
 * compare only the content and leave the timestamp out, so two instances with the same content but
 * different times compare equal. The static same helper gives the null-safe comparison that
 * FavoriteLink also uses.
 */
package fi.dormeza.rcshub.service.api.client.presence;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Presence of a contact or of the user: availability ("open" available, "closed" busy), free
 * text, favorite link, photo and location, with the time the info was last set.
 */
public class PresenceInfo implements Parcelable {

    public static final String ONLINE = "open";

    public static final String OFFLINE = "closed";

    /**
     * A new instance starts as available, with no other content, and is stamped with its creation
     * time.
     */
    private String mPresenceStatus = ONLINE;
    private String mFreetext = null;
    private FavoriteLink mFavoriteLink = null;
    private PhotoIcon mPhotoIcon = null;
    private Geoloc mGeoloc = null;
    private long mTimestamp = System.currentTimeMillis();

    public PresenceInfo() {
    }

    /**
     * Copies references, not the nested objects. Both instances then share the same FavoriteLink,
     * PhotoIcon and Geoloc, including the PhotoIcon's byte array.
     */
    public PresenceInfo(PresenceInfo info) {
        mPresenceStatus = info.mPresenceStatus;
        mFreetext = info.mFreetext;
        mFavoriteLink = info.mFavoriteLink;
        mPhotoIcon = info.mPhotoIcon;
        mGeoloc = info.mGeoloc;
        mTimestamp = info.mTimestamp;
    }

    public PresenceInfo(Parcel source) {
        mPresenceStatus = source.readString();
        mFreetext = source.readString();
        // The class loader lets readParcelable find the nested Parcelable classes. writeParcelable
        // records each class name, and a null field comes back as null.
        ClassLoader loader = PresenceInfo.class.getClassLoader();
        mFavoriteLink = source.readParcelable(loader);
        mPhotoIcon = source.readParcelable(loader);
        mGeoloc = source.readParcelable(loader);
        mTimestamp = source.readLong();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPresenceStatus);
        dest.writeString(mFreetext);
        // These three must stay in the same order as the reads in the Parcel constructor, between
        // the free text and the timestamp.
        dest.writeParcelable(mFavoriteLink, flags);
        dest.writeParcelable(mPhotoIcon, flags);
        dest.writeParcelable(mGeoloc, flags);
        dest.writeLong(mTimestamp);
    }

    public static final Parcelable.Creator<PresenceInfo> CREATOR = new Parcelable.Creator<PresenceInfo>() {
        public PresenceInfo createFromParcel(Parcel source) {
            return new PresenceInfo(source);
        }

        public PresenceInfo[] newArray(int size) {
            return new PresenceInfo[size];
        }
    };

    public String getPresenceStatus() {
        return mPresenceStatus;
    }

    public void setPresenceStatus(String status) {
        mPresenceStatus = status;
    }

    public boolean isOnline() {
        // Compares without case, so "OPEN" counts as online. A null status or any other value
        // makes both isOnline and isOffline false.
        return ONLINE.equalsIgnoreCase(mPresenceStatus);
    }

    public boolean isOffline() {
        return OFFLINE.equalsIgnoreCase(mPresenceStatus);
    }

    public String getFreetext() {
        return mFreetext;
    }

    public void setFreetext(String freetext) {
        mFreetext = freetext;
    }

    public FavoriteLink getFavoriteLink() {
        return mFavoriteLink;
    }

    public void setFavoriteLink(FavoriteLink favoriteLink) {
        mFavoriteLink = favoriteLink;
    }

    public PhotoIcon getPhotoIcon() {
        return mPhotoIcon;
    }

    public void setPhotoIcon(PhotoIcon photoIcon) {
        mPhotoIcon = photoIcon;
    }

    public Geoloc getGeoloc() {
        return mGeoloc;
    }

    public void setGeoloc(Geoloc geoloc) {
        mGeoloc = geoloc;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    /**
     * Sets the timestamp to now.
     */
    public void resetTimestamp() {
        mTimestamp = System.currentTimeMillis();
    }

    static boolean same(Object a, Object b) {
        // Two nulls are equal, while a null and a non-null are not. It is package-private so that
        // FavoriteLink can reuse it.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Compares the presence content; the timestamp is not part of it.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PresenceInfo)) {
            return false;
        }
        PresenceInfo other = (PresenceInfo)o;
        return same(mPresenceStatus, other.mPresenceStatus)
                && same(mFreetext, other.mFreetext)
                && same(mFavoriteLink, other.mFavoriteLink)
                && same(mPhotoIcon, other.mPhotoIcon)
                && same(mGeoloc, other.mGeoloc);
    }

    @Override
    public int hashCode() {
        // Mixes the same five fields as equals, with null counted as 0 and the timestamp left out,
        // which keeps the hash in line with equals. For a fresh instance only the status "open"
        // contributes, giving (31 + its hash) * 31^4.
        int result = 1;
        result = 31 * result + (mPresenceStatus == null ? 0 : mPresenceStatus.hashCode());
        result = 31 * result + (mFreetext == null ? 0 : mFreetext.hashCode());
        result = 31 * result + (mFavoriteLink == null ? 0 : mFavoriteLink.hashCode());
        result = 31 * result + (mPhotoIcon == null ? 0 : mPhotoIcon.hashCode());
        result = 31 * result + (mGeoloc == null ? 0 : mGeoloc.hashCode());
        return result;
    }
}
