package fi.dormeza.rcshub.core.ims.service.im.chat.imdn;

/**
 * IMDN document (RFC 5438): the message the notification is about and its status.
 */
public class ImdnDocument {
    private String mMsgId;
    private String mStatus;

    public ImdnDocument(String msgId, String status) {
        mMsgId = msgId;
        mStatus = status;
    }

    /**
     * @return the message-id element
     */
    public String getMsgId() {
        return mMsgId;
    }

    /**
     * @return the status element's child: "delivered", "displayed", "processed", "stored",
     *         "failed", "forbidden" or "error"
     */
    public String getStatus() {
        return mStatus;
    }
}
