package fi.dormeza.rcshub.utils;

public class MimeManager {

    /**
     * MIME type of a geolocation push stored in the message history.
     */
    private static final String GEOLOC_MIME_TYPE = "application/rcspushlocation+xml";

    public static boolean isGeolocType(String mimeType) {
        return GEOLOC_MIME_TYPE.equalsIgnoreCase(mimeType);
    }
}
