/*
 * Holds a location received in a chat session together with the id of the message that carried it
 * and the remote party that sent it; the constructor sets all three fields and the getters only
 * read them.
 */
package fi.dormeza.rcshub.service.api.client.messaging;

/**
 * A location received in a chat session.
 */
public class GeolocMessage {

    private String mMessageId;
    private String mRemote;
    private GeolocPush mGeoloc;

    public GeolocMessage(String messageId, String remote, GeolocPush geoloc) {
        mMessageId = messageId;
        mRemote = remote;
        mGeoloc = geoloc;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public String getRemote() {
        return mRemote;
    }

    public GeolocPush getGeoloc() {
        return mGeoloc;
    }
}
