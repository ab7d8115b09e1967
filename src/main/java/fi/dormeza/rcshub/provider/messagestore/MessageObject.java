package fi.dormeza.rcshub.provider.messagestore;

import fi.dormeza.rcshub.core.content.MmContent;
import fi.dormeza.rcshub.core.ims.service.SessionIdGenerator;
import fi.dormeza.rcshub.core.ims.service.im.chat.ChatUtils;
import fi.dormeza.rcshub.core.ims.service.im.chat.imdn.ImdnDocument;
import fi.dormeza.rcshub.provider.messaging.RichMessaging;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.api.client.messaging.GroupChatInfo;
import fi.dormeza.rcshub.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * message abstraction between database and stack operations
 */
public
class MessageObject {
	/**
	 * Message ID
	 */
	private String mMessageId = null;
	
	/**
	 * Group chat ID
	 */
	private String mContributionId = null;
	
	/**
	 * Conversation ID
	 */
	private String mConversationId = null;
	
	/**
	 * Message sender number
	 */
	private String mFrom = null;
	
	/**
	 * Message receiver number
	 */
	private String mTo = null;
	
	/**
	 * Message date
	 */
	private Date mDate = new Date();
	
	/**
	 * Mm content
	 */
	private MmContent mContent = null;
	/**
	 * String content used if content is plain text
	 */
	private String mStringContent = null;
	
	/**
	 * Message IMAP uid
	 */
	private long mUid = 0;
	
	/**
	 * Message subject
	 */
	private String mSubject = null;	

	/**
	 * Group chat message
	 */
	private boolean mGroupChat = false;
	
	/*
	 * Http file transfer message
	 */
	private boolean mHttpFileTransfer = false;
	
	/*
	 * Delivery report
	 */
	private boolean mDeliveryReport = false;

	/**
	 * Conference participants
	 */
	private ArrayList<String> mParticipants = new ArrayList<String>();

	
	public String getContributionId() {
		return mContributionId;
	}
	
	public void setContributionId(String contributionId) {
		this.mContributionId = contributionId;
	}
	
	/**
	 * Ignores null, any address containing "group" or "conference" (case-insensitive), and
	 * duplicates. Insertion order is kept.
	 */
	public void addParticipant(String contact) {
		// Skip group and conference addresses
		if(contact != null) {
			if(!contact.toLowerCase().contains("group") && !contact.toLowerCase().contains("conference")){
				if (!mParticipants.contains(contact)) {
					mParticipants.add(contact);
				}
			}
		}
	}
	
	public ArrayList<String> getParticipants() {
		return mParticipants;
	}

	/**
	 * Both mFrom and mTo must be set. A one-to-one sender that is not our own number wins. For an
	 * outgoing group message the own number is returned. For an incoming group message the group
	 * address (mTo) is returned.
	 */
	public String getRemoteContact() {
		String ownContact = PhoneUtils.extractNumberFromUri(RcsSettings.getInstance().getUserProfileImsUserName());
		String remoteContact = mFrom;
		if(!mFrom.toLowerCase().contains("group") && !mFrom.toLowerCase().contains("conference")
				&& !PhoneUtils.extractNumberFromUri(mFrom).contains(ownContact)) {
			remoteContact = mFrom;
		} else if(mTo.toLowerCase().contains("group") || mTo.toLowerCase().contains("conference")) {
			if(PhoneUtils.extractNumberFromUri(mFrom).contains(ownContact)){
				remoteContact = mFrom;
			} else {
				remoteContact = mTo;					
			}
		} else {
			remoteContact = mTo;
		}
		return remoteContact;
	}
	
	/**
	 * Delivery reports always count as outgoing. Otherwise the own number is matched as a
	 * substring of the sender's extracted number.
	 */
	public boolean isOutgoing() {
		boolean ret = false;
		if(isDeliveryReport()){
			ret = true;	
		} else {
			String ownContact = PhoneUtils.extractNumberFromUri(RcsSettings.getInstance().getUserProfileImsUserName());
			String from = PhoneUtils.extractNumberFromUri(mFrom);
			ret = from.contains(ownContact);
		}
		return ret;
	}

	/**
	 * @return 0 one-to-one, 1 outgoing, 3 group, 4 group outgoing
	 */
	public int getType() {
		// With a contribution ID, either mGroupChat or stored group chat info makes the message a
		// group message. Without one, only mGroupChat decides. The value 2 is never returned.
		int type = 0;
		if(mContributionId != null) {
			// Group chat
			GroupChatInfo chatInfo = RichMessaging.getInstance().getGroupChatInfo(mContributionId);
			if(mGroupChat || chatInfo != null) {
				// Outgoing chat 
				if(isOutgoing()) {
					type = 4;
				} else {
					type = 3;
				}
			} else {
				if(isOutgoing()) {
					type = 1;
				} else {
					type = 0;					
				}
			}
		} else {
			if(isOutgoing()) {
				if(mGroupChat) {
					// Outgoing chat 
					type = 4;
				} else {
					type = 1;
				}
			} else {
				if(mGroupChat) {
					type = 3;
				}				
			}
		}
		return type;
	}

	public String getConversationID() {
		return mConversationId;
	}

	public void setConversationID(String conversationId) {
		mConversationId = conversationId;
	}

	public String getMessageId() {
		// For a delivery report the message id is taken from the IMDN document in the text data
		if(isDeliveryReport() && getTextContent() != null) {
			// Filter only actual data
			int contentIdx = getTextContent().indexOf("<?xml");
			if(contentIdx != -1){
				String reportXml = getTextContent().substring(contentIdx);
				ImdnDocument imdnReport = ChatUtils.parseDeliveryReport(reportXml);
				if(imdnReport != null){
					mMessageId = imdnReport.getMsgId();
					return mMessageId;
				}
			}
		}
		return mMessageId;
	}

	public void setMessageId(String messageId) {
		this.mMessageId = messageId;
	}
	
	public String getSubject() {
		return mSubject;
	}

	public void setSubject(String subject) {
		this.mSubject = subject;
	}

	public String getSessionId() {
		// Group chat. Get session ID 
		if(mContributionId != null) {
			// With no group chat info, every call generates a new ID, so two calls can return
			// different values.
			GroupChatInfo chatInfo = RichMessaging.getInstance().getGroupChatInfo(mContributionId);
			
			if(chatInfo != null) {
				return chatInfo.getSessionId();
			}			
		}
		// one2one chat or no group chat info found
		return SessionIdGenerator.getNewId();
	}

	/**
	 * @return Status of the message (4 sent, 7 delivered, 8 displayed)
	 */
	public int getStatus() {
		// Incoming messages default to 8. Outgoing ones get 4, unless a parsable delivery report
		// is present: then "displayed" gives 8 and any other IMDN status gives 7.
		int status = 8;
		int type = getType();

		if(type == 4 || type == 1) {
			if(isDeliveryReport() && getTextContent() != null) {
				// Filter only actual data
				int contentIdx = getTextContent().indexOf("<?xml");
				if(contentIdx != -1){
					String reportXml = getTextContent().substring(contentIdx);
					ImdnDocument imdnReport = ChatUtils.parseDeliveryReport(reportXml);
					if(imdnReport != null){
						if(imdnReport.getStatus().equalsIgnoreCase("displayed")){
							return 8;		
						} else {
							return 7;		
						}
					}
				}
			}
			status = 4;
		}
		return status;
	}

	/**
	 * @return Address of message sender
	 */
	public String getFrom() {
		return mFrom;
	}

	public void setFrom(String from) {
		// A null argument throws. Call this before setTo, because setTo reads mFrom to detect
		// outgoing group messages.
		if(from.contains("sip:anonymous@anonymous.invalid") || from.toLowerCase().contains("group") 
				|| from.toLowerCase().contains("conference")) {
			this.mFrom = from;
		} else {
			this.mFrom = PhoneUtils.extractNumberFromUri(from);			
		}
	}

	/**
	 * @return Address of message receiver (if group chat, then chat address)
	 */
	public String getTo() {
		return mTo;
	}

	public void setTo(String to) {
		// Do not modify anonymous or group chat address
		if(to.contains("sip:anonymous@anonymous.invalid") || to.toLowerCase().contains("group") 
				|| to.toLowerCase().contains("conference")) {
			this.mTo = to;
		} else {
			String ownContact = PhoneUtils.extractNumberFromUri(RcsSettings.getInstance().getUserProfileImsUserName());
			// An outgoing group message keeps the full recipient address instead of being reduced
			// to a number.
			if(mGroupChat && mFrom != null && PhoneUtils.extractNumberFromUri(mFrom).contains(ownContact)) {
				// This is group chat ((outgoing) message)
				this.mTo = to;
			} else {
				this.mTo = PhoneUtils.extractNumberFromUri(to);							
			}
		}
	}
	
	/**
	 * @return IMAP UID
	 */
	public long getUid() {
		return mUid;
	}

	/**
	 * @param uid IMAP UID
	 */
	public void setUid(long uid) {
		this.mUid = uid;
	}
	
	/**
	 * @return Date
	 */
	public Date getDate() {
		return mDate;
	}

	public void setDate(Date date) {
		this.mDate = date;
	}

	public MmContent getContent() {
		return mContent;
	}

	/**
	 * @return text representation of the content
	 */
	public String getTextContent() {
		// Only the plain string content is returned; mContent is never converted to text here.
		String textContent = null;
		
		if(mStringContent != null) {
			textContent = mStringContent;
		}

		return textContent;
	}

	/**
	 * Sets the plain text content
	 * 
	 * @param content text message
	 */
	public void setContent(String content) {
		this.mStringContent = content;
	}

	public boolean isHttpFileTransfer() {
		return mHttpFileTransfer;
	}
	
	public void setHttpFileTransfer(boolean httpFileTransfer) {
		this.mHttpFileTransfer = httpFileTransfer;
	}
	
	public boolean isGroupChat() {
		return mGroupChat;
	}
	
	public void setGroupChat(boolean groupChat) {
		this.mGroupChat = groupChat;
	}

	public boolean isDeliveryReport() {
		return mDeliveryReport;
	}

	public void setDeliveryReport(boolean deliveryReport) {
		this.mDeliveryReport = deliveryReport;
	}

	/**
	 * @return true if message object has content and from header is set
	 */
	public boolean hasContent() {
		// An anonymous sender counts as having no content.
		return (mStringContent != null && mFrom != null && !mFrom.contains("sip:anonymous@anonymous.invalid"));
	}
	
	/**
	 * @return true if message id already exists in the database or the message has no id
	 */
	public boolean doesMessageIdAlreadyExist() {
		// A message without an ID reports true, so callers treat it as already stored.
		boolean ret = true;
		if(getMessageId() != null) {
			ret = false;
			if(mHttpFileTransfer || mDeliveryReport){
				// mMessageId was just refreshed by getMessageId above. The HTTP file transfer
				// table is checked first, then the messages table.
				ret = RichMessaging.getInstance().doesHttpFtMessageIdAlreadyExist(mMessageId);
			}
			
			if(ret == false){
				ret = RichMessaging.getInstance().doesMessageIdAlreadyExist(mMessageId);
			}
		}
		return ret;
	}
	
	/**
	 * @return true if the message is marked as deleted in the local database
	 */
	public boolean isMessageLocallyDeleted() {
		boolean ret = false;
		if(getMessageId() != null) {
			int messageSyncStatus = 0;
			// Status 3 in either table means deleted. The HTTP file transfer table is checked
			// first and returns early.
			messageSyncStatus = RichMessaging.getInstance().getMessagesIntData(
				getMessageId(), "message_sync_status");
			// HTTP messages need check from HTTP_FT_FILES table
			if(mHttpFileTransfer) {
				int httpSyncStatus = RichMessaging.getInstance().getHttpFtMessagesIntData(
						getMessageId(), "message_sync_status");				
				// 3 = deleted sync status
				if(httpSyncStatus == 3) {
					return true;			
				}
			}

			if(messageSyncStatus == 3) {
				ret = true;			
			}
		}
		return ret;
	}
}
