package fi.dormeza.rcshub.service.api.client.messaging;

/**
 * Broadcast action names; receivers filter on these exact strings, so changing one stops existing
 * receivers from matching.
 */
public interface MessagingApiIntents {

    /**
     * Intent used to broadcast a new chat invitation
     */
    public final static String CHAT_INVITATION = "fi.dormeza.rcshub.messaging.CHAT_INVITATION";

    /**
     * Intent used to broadcast an incoming file transfer invitation
     */
    public final static String FILE_TRANSFER_INVITATION = "fi.dormeza.rcshub.messaging.FILE_TRANSFER_INVITATION";
    
    /**
     * Intent used to broadcast the cancellation of a file transfer invitation
     */
    public final static String CANCEL_FILE_TRANSFER_INVITATION = "fi.dormeza.rcshub.messaging.CANCEL_FILE_TRANSFER_INVITATION";

    /**
     * Intent used to broadcast a group chat invitation which is expired
     */
    public final static String GROUP_CHAT_INVITATION_EXPIRED = "fi.dormeza.rcshub.messaging.GROUP_CHAT_INVITATION_EXPIRED";

    /**
     * Intent used to broadcast that a chat session was replaced
     */
    public final static String CHAT_SESSION_REPLACED = "fi.dormeza.rcshub.messaging.CHAT_SESSION_REPLACED";
}
