package fi.dormeza.rcshub.provider.messagestore;

import com.sun.mail.iap.ProtocolException;
import com.sun.mail.iap.Response;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.protocol.IMAPProtocol;

/**
 * IMAP command that deletes a folder
 */
public
class DeleteFolderImapCommand implements IMAPFolder.ProtocolCommand {
	private String mDeleteFolder = null;
	
	/**
	 * @param folder folder to delete
	 */
	DeleteFolderImapCommand(String folder){
		mDeleteFolder = folder;
	}
	
	/* (non-Javadoc)
	 * @see com.sun.mail.imap.IMAPFolder.ProtocolCommand#doCommand(com.sun.mail.imap.protocol.IMAPProtocol)
	 */
	@Override
	public Object doCommand(IMAPProtocol protocol) throws ProtocolException {
		boolean ret = false;
		// The last response is the tagged completion of DELETE; the ones before it are untagged
		// and go to the response handlers below.
		Response[] r = protocol.command("DELETE " + mDeleteFolder, null);
		Response response = r[r.length-1];
		
		if (response.isOK()) {
			// success
			ret = true;
		}
    	
		// dispatch untagged responses
    	protocol.notifyResponseHandlers(r);
    	// Handle result of this command
    	protocol.handleResult(response);
    	
    	// Reached only if handleResult did not throw, which JavaMail does for NO and BAD, so false
    	// is rarely returned.
    	return ret;
	}
	
}
