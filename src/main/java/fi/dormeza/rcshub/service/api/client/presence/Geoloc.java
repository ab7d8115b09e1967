/*
 * Holds a latitude, longitude and altitude that cross the binder as three doubles in that order,
 * and compares them by exact value.
 */
package fi.dormeza.rcshub.service.api.client.presence;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Geographical location of a presence document.
 */
public class Geoloc implements Parcelable {

    private double mLatitude;
    private double mLongitude;
    private double mAltitude;

    public Geoloc(double latitude, double longitude, double altitude) {
        mLatitude = latitude;
        mLongitude = longitude;
        mAltitude = altitude;
    }

    public Geoloc(Parcel source) {
        mLatitude = source.readDouble();
        mLongitude = source.readDouble();
        mAltitude = source.readDouble();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeDouble(mAltitude);
    }

    public static final Parcelable.Creator<Geoloc> CREATOR = new Parcelable.Creator<Geoloc>() {
        public Geoloc createFromParcel(Parcel source) {
            return new Geoloc(source);
        }

        public Geoloc[] newArray(int size) {
            return new Geoloc[size];
        }
    };

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public double getAltitude() {
        return mAltitude;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Geoloc)) {
            return false;
        }
        Geoloc other = (Geoloc)o;
        // Unlike ==, Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0.
        // This keeps equals reflexive and in line with hashCode, which also works on the bit
        // patterns.
        return Double.compare(mLatitude, other.mLatitude) == 0
                && Double.compare(mLongitude, other.mLongitude) == 0
                && Double.compare(mAltitude, other.mAltitude) == 0;
    }

    @Override
    public int hashCode() {
        // Weights the raw bit patterns by 31, 17 and 1 in long arithmetic, where overflow wraps,
        // then folds the high 32 bits into the low 32. For 0.0, 0.0, 0.0 every bit pattern is 0,
        // so the hash is 0.
        long bits = Double.doubleToLongBits(mLatitude) * 31
                + Double.doubleToLongBits(mLongitude) * 17
                + Double.doubleToLongBits(mAltitude);
        return (int)(bits ^ (bits >>> 32));
    }
}
