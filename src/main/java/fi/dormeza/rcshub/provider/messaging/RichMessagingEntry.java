/*
 * Holds the values of one message history row exactly as given to the constructor; there are no
 * setters, so an entry never changes after creation, and each getter returns its field as stored,
 * null included.
 */
package fi.dormeza.rcshub.provider.messaging;

/**
 * One row of the message history.
 */
public class RichMessagingEntry {
    private String mContact;
    private String mContributionId;
    private String mSessionId;
    private String mMessageId;
    private int mMessageType;
    private String mMessageData;
    private String mMimeType;
    private String mFilename;

    /**
     * Four String parameters come before the int type and three after it; every argument is stored
     * without checks, so two adjacent strings passed in swapped order still compile and go
     * unnoticed.
     */
    public RichMessagingEntry(String contact, String contributionId, String sessionId,
            String messageId, int messageType, String messageData, String mimeType, String filename) {
        mContact = contact;
        mContributionId = contributionId;
        mSessionId = sessionId;
        mMessageId = messageId;
        mMessageType = messageType;
        mMessageData = messageData;
        mMimeType = mimeType;
        mFilename = filename;
    }

    public String getContact() {
        return mContact;
    }

    public String getContributionId() {
        return mContributionId;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public String getMessageId() {
        return mMessageId;
    }

    /**
     * @return row type (RichMessagingData)
     */
    public int getMessageType() {
        return mMessageType;
    }

    public String getMessageData() {
        return mMessageData;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public String getFilename() {
        return mFilename;
    }
}
