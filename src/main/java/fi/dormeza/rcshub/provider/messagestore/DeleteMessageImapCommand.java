package fi.dormeza.rcshub.provider.messagestore;

import com.sun.mail.iap.ProtocolException;
import com.sun.mail.iap.Response;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.protocol.IMAPProtocol;

/**
 * IMAP command that flags a message as deleted
 */
public
class DeleteMessageImapCommand implements IMAPFolder.ProtocolCommand {
	private long mDeleteUid = 0;
	
	/**
	 * @param uid IMAP UID of the message to delete
	 */
	DeleteMessageImapCommand(long uid){
		mDeleteUid = uid;
	}
	
	/* (non-Javadoc)
	 * @see com.sun.mail.imap.IMAPFolder.ProtocolCommand#doCommand(com.sun.mail.imap.protocol.IMAPProtocol)
	 */
	@Override
	public Object doCommand(IMAPProtocol protocol) throws ProtocolException {
		boolean ret = false;
		// This only sets the \Deleted flag. Under IMAP the message stays on the server until the
		// folder is expunged.
		Response[] r = protocol.command("UID STORE " + mDeleteUid+ " +flags (\\Deleted)", null);
		// The tagged completion comes last. The earlier untagged FETCH responses are forwarded
		// unchanged.
		Response response = r[r.length-1];
		
		if (response.isOK()) {
			// success
			ret = true;
		}
    	
		// dispatch untagged responses
    	protocol.notifyResponseHandlers(r);
    	// Handle result of this command
    	protocol.handleResult(response);
    	
    	return ret;
	}
	
}
