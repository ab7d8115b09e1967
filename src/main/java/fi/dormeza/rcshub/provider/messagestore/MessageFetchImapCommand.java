/*
 * Lists messages with a UID FETCH of FLAGS over the range from mFirstUid to the end, then fetches
 * BODY[] separately for each FetchResponse in that listing and parses it into a MimeMessage paired
 * with its UID. Parsed messages are returned as a list of Message. Untagged responses of the
 * listing command are dispatched and its tagged result handled only after all body fetches finish.
 */
package fi.dormeza.rcshub.provider.messagestore;

import com.sun.mail.iap.ProtocolException;
import com.sun.mail.iap.Response;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.protocol.BODY;
import com.sun.mail.imap.protocol.FetchResponse;
import com.sun.mail.imap.protocol.IMAPProtocol;
import com.sun.mail.imap.protocol.IMAPResponse;
import com.sun.mail.imap.protocol.UID;

import fi.dormeza.rcshub.utils.logger.Logger;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * IMAP command that fetches messages starting from a given UID
 */
public
class MessageFetchImapCommand implements IMAPFolder.ProtocolCommand {
	
	/**
	 * IMAP UIDs start at 1, so the default range "1:*" covers the whole folder.
	 */
	private int mFirstUid = 1;
	
	public MessageFetchImapCommand(){
		// by default fetch all messages
	}
	
	/**
	 * @param firstUid first UID to fetch
	 */
	public MessageFetchImapCommand(int firstUid){
		mFirstUid = firstUid;
	}
	
	/**
	 * Logger
	 */
	private Logger logger = Logger.getLogger(this.getClass().getName());
	
	public class Message {
		public MimeMessage mMimeMessage;
		public long mMessageId = 0;
		
		Message(MimeMessage mimeMessage, long messageId) {
			mMimeMessage = mimeMessage;
			mMessageId = messageId;
		}
	}
	/* (non-Javadoc)
	 * @see com.sun.mail.imap.IMAPFolder.ProtocolCommand#doCommand(com.sun.mail.imap.protocol.IMAPProtocol)
	 */
	@Override
	public Object doCommand(IMAPProtocol protocol) throws ProtocolException {
		ArrayList<Message> ret = new ArrayList<Message>();

		// With firstUid 5 this sends "UID FETCH 5:* (FLAGS)".
		Response[] r = protocol.command("UID FETCH " + mFirstUid + ":* (FLAGS)", null);
		if (logger.isActivated()) {
			logger.debug("MessageFetchImapCommand responses length: " + r.length );
		}
		// The last response is the tagged completion, so the loop below stops before it.
		Response response = r[r.length-1];
   
		if (response.isOK()) {
			// Success. Fetch the body of each listed message
			MimeMessage mimeMessage;
			// Get session
			Properties props =  new Properties();
			props.setProperty("mail.store.protocol", "imap");
			props.setProperty("mail.mime.base64.ignoreerrors", "true");
			props.setProperty("mail.imap.partialfetch", "false");
			props.setProperty("mail.imaps.partialfetch", "false");
			// A session built only from these properties is used just to parse fetched bytes into
			// MimeMessage objects.
			Session session = Session.getInstance(props,null);

			// then list messages
			for (int i = 0; i < r.length-1; i++) {
				if (r[i] instanceof FetchResponse) {
					FetchResponse fetch = (FetchResponse)r[i];
					UID uid = fetch.getItem(UID.class);

					try {
						// One extra round trip per listed message, issued while the listing's
						// responses are still undispatched.
						Response[] r2 = protocol.command("UID FETCH " + uid.uid + " (BODY[])", null);
						if(r2 != null && r2.length > 0 && r2[0] instanceof IMAPResponse){
							FetchResponse fetch2 = (FetchResponse)r2[0];
							BODY body = fetch2.getItem(BODY.class);
							ByteArrayInputStream is = body.getByteArrayInputStream();

							// Create a mail object
							try {
								mimeMessage = new MimeMessage(session, is);
								ret.add(new Message(mimeMessage, uid.uid));
							} catch (MessagingException e) {
								e.printStackTrace();
							}
						}
					} catch (Exception e) {
						// A failure for one message only drops that message; the loop continues
						// with the rest.
						e.printStackTrace();
					}
				}
			}
		}
    	
		// dispatch untagged responses
    	protocol.notifyResponseHandlers(r);
    	// Handle result of this command
    	protocol.handleResult(response);
    	
    	// Empty when the listing command did not return OK.
    	return ret;
	}
	
}
