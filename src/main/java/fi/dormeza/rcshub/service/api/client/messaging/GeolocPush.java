/*
 * Carries a pushed location as a label, latitude, longitude, altitude, expiration and accuracy, in
 * two forms. The Parcelable form, made by writeToParcel and rebuilt by the Parcel constructor
 * through CREATOR, passes it through binder calls. The comma-separated text made by
 * formatGeolocToStr is read back by formatStrToGeoloc.
 */
package fi.dormeza.rcshub.service.api.client.messaging;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A location sent by geolocation push (mime type application/rcspushlocation+xml).
 *
 * In the message history the location is stored as text (column _data):
 * "label,latitude,longitude,altitude,expiration,accuracy". The label comes first and may itself
 * contain commas: the five numbers are the last five fields.
 */
public class GeolocPush implements Parcelable {

    private static final char SEPARATOR = ',';

    private String mLabel;
    private double mLatitude;
    private double mLongitude;
    private double mAltitude;
    private long mExpiration;
    private float mAccuracy;

    public GeolocPush(String label, double latitude, double longitude, double altitude, long expiration, float accuracy) {
        mLabel = label;
        mLatitude = latitude;
        mLongitude = longitude;
        mAltitude = altitude;
        mExpiration = expiration;
        mAccuracy = accuracy;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other shifts every later value into the wrong field.
     */
    public GeolocPush(Parcel source) {
        mLabel = source.readString();
        mLatitude = source.readDouble();
        mLongitude = source.readDouble();
        mAltitude = source.readDouble();
        mExpiration = source.readLong();
        mAccuracy = source.readFloat();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLabel);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeDouble(mAltitude);
        dest.writeLong(mExpiration);
        dest.writeFloat(mAccuracy);
    }

    public static final Parcelable.Creator<GeolocPush> CREATOR = new Parcelable.Creator<GeolocPush>() {
        public GeolocPush createFromParcel(Parcel source) {
            return new GeolocPush(source);
        }

        public GeolocPush[] newArray(int size) {
            return new GeolocPush[size];
        }
    };

    public String getLabel() {
        return mLabel;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public double getAltitude() {
        return mAltitude;
    }

    public long getExpiration() {
        return mExpiration;
    }

    public float getAccuracy() {
        return mAccuracy;
    }

    /**
     * Text form stored in the message history.
     */
    public static String formatGeolocToStr(GeolocPush geoloc) {
        // A null label is written as empty text, so parsing it back gives an empty label rather
        // than null.
        String label = geoloc.getLabel() == null ? "" : geoloc.getLabel();
        // For example, label "Home, Oslo" with 59.9, 10.7, 0.0, 0 and 5.0 gives "Home,
        // Oslo,59.9,10.7,0.0,0,5.0".
        return label + SEPARATOR + geoloc.getLatitude() + SEPARATOR + geoloc.getLongitude()
                + SEPARATOR + geoloc.getAltitude() + SEPARATOR + geoloc.getExpiration()
                + SEPARATOR + geoloc.getAccuracy();
    }

    /**
     * Parses the text form of formatGeolocToStr.
     *
     * @return the location, or null when the text is not a stored location
     */
    public static GeolocPush formatStrToGeoloc(String str) {
        if (str == null) {
            return null;
        }
        // Finds the last five commas by scanning back from the end, so commas inside the label
        // stay part of the label. In "Home, Oslo,59.9,10.7,0.0,0,5.0" the label cut falls after
        // "Oslo", and cuts[4] holds the rightmost comma.
        int[] cuts = new int[5];
        int end = str.length();
        for (int i = 4; i >= 0; i--) {
            int cut = str.lastIndexOf(SEPARATOR, end - 1);
            // Fewer than five commas means the text is not a stored location, so the method
            // returns null instead of parsing.
            if (cut < 0) {
                return null;
            }
            cuts[i] = cut;
            end = cut;
        }
        try {
            String label = str.substring(0, cuts[0]);
            double latitude = Double.parseDouble(str.substring(cuts[0] + 1, cuts[1]));
            double longitude = Double.parseDouble(str.substring(cuts[1] + 1, cuts[2]));
            double altitude = Double.parseDouble(str.substring(cuts[2] + 1, cuts[3]));
            // The expiration must be a whole number, which formatGeolocToStr always writes for a
            // long; text such as "1.0" here fails.
            long expiration = Long.parseLong(str.substring(cuts[3] + 1, cuts[4]));
            float accuracy = Float.parseFloat(str.substring(cuts[4] + 1));
            return new GeolocPush(label, latitude, longitude, altitude, expiration, accuracy);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
