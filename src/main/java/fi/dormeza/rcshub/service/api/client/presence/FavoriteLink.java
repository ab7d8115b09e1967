/*
 * Holds a caption and link pair that can cross the binder inside a presence document. It compares
 * by value, so two instances with equal strings count as equal.
 */
package fi.dormeza.rcshub.service.api.client.presence;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Favorite link of a presence document: a caption and a URL.
 */
public class FavoriteLink implements Parcelable {

    private String mName;
    private String mLink;

    public FavoriteLink(String name, String link) {
        mName = name;
        mLink = link;
    }

    public FavoriteLink(Parcel source) {
        mName = source.readString();
        mLink = source.readString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mLink);
    }

    public static final Parcelable.Creator<FavoriteLink> CREATOR = new Parcelable.Creator<FavoriteLink>() {
        public FavoriteLink createFromParcel(Parcel source) {
            return new FavoriteLink(source);
        }

        public FavoriteLink[] newArray(int size) {
            return new FavoriteLink[size];
        }
    };

    public String getName() {
        return mName;
    }

    public String getLink() {
        return mLink;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FavoriteLink)) {
            return false;
        }
        FavoriteLink other = (FavoriteLink)o;
        // PresenceInfo.same treats two nulls as equal, so a link with both fields null equals any
        // other such link.
        return PresenceInfo.same(mName, other.mName) && PresenceInfo.same(mLink, other.mLink);
    }

    @Override
    public int hashCode() {
        // Null fields hash as 0, which matches how equals handles nulls. With both fields null the
        // hash is 0; with only the link set it is 31 times 0 plus the link's hash.
        return 31 * (mName == null ? 0 : mName.hashCode()) + (mLink == null ? 0 : mLink.hashCode());
    }
}
