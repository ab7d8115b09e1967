/*
 * A mutable holder for one outgoing transfer: the contact, the original and compressed file names,
 * message and session ids, the compress, size-warning and send choices, the group-chat flag and an
 * optional location. Both constructors start with compression and the size warning off, sending
 * on, and no location. The argument constructor replaces a null file name, compressed name,
 * message id or session id with "", but keeps the contact as given. Setters store values
 * unchanged, including null.
 */
package fi.dormeza.rcshub.filetransfer;

import fi.dormeza.rcshub.service.api.client.messaging.GeolocPush;

public class FileTransferData {
	
	private String mContact;
	private String mFileName;
	private String mCompressedFile;
	private String mMessageId;
	private String mSessionId;
	private boolean mCompress;
	private boolean mWarningSize;
	private boolean mSendFile;
	private boolean mGroupChat;
	private GeolocPush mGeoloc;
	
	/**
	 * Every string starts as "", so getters return non-null values until a setter stores null.
	 */
	public FileTransferData() {
		mContact = "";
		mFileName = "";
		mCompressedFile = "";
		mMessageId = "";
		mSessionId = "";
		mCompress = false;
		mWarningSize = false;
		// Sending defaults to true; the compress and size-warning flags default to false.
		mSendFile = true;
		mGroupChat = false;
		mGeoloc = null;
	}
	
	/**
	 * The contact is stored as given with no null replacement, unlike the four other strings
	 * below.
	 */
	public FileTransferData(String contact, String fileName, String compressedFile, String messageId, boolean groupchat, String sessionId) {
		mContact = contact;
		mCompress = false;
		mWarningSize = false;
		mSendFile = true;
		mGroupChat = groupchat;
		// A location is never set here; only setGeoloc attaches one.
		mGeoloc = null;
		if (fileName != null) {
			mFileName = fileName;
		}
		else {
			mFileName = "";
		}
		if (compressedFile != null) {
			mCompressedFile = compressedFile;
		}
		else {
			mCompressedFile = "";
		}
        if (messageId != null) {
            mMessageId = messageId;
        }
        else {
            mMessageId = "";
        }
        if (sessionId != null) {
            mSessionId = sessionId;
        }
        else {
            mSessionId = "";
        }
	}
	
	public String getContact() {
		return mContact;
	}
	public void setContact(String contact) {
		mContact = contact;
	}
	
	public String getMessageId() {
        return mMessageId;
    }
    public void setMessageId(String messageid) {
        mMessageId = messageid;
    }
	
	public String getSessionId() {
        return mSessionId;
    }
    public void setSessionId(String sessionid) {
        mSessionId = sessionid;
    }

	public String getFileName() {
		return mFileName;
	}
	public void setFileName(String fileName) {
		mFileName = fileName;
	}
	
	public String getCompressedFileName() {
		return mCompressedFile;
	}
	public void setCompressedFileName(String fileName) {
		mCompressedFile = fileName;
	}
	
	public boolean getCompressValue() {
		return mCompress;
	}
	public void setCompressValue(boolean value) {
		mCompress = value;
	}

	public boolean getWarningSizeValue() {
		return mWarningSize;
	}
	public void setWarningSizeValue(boolean value) {
		mWarningSize = value;
	}

	public boolean getSendFileValue() {
		return mSendFile;
	}
	public void setSendFileValue(boolean value) {
		mSendFile = value;
	}

	public boolean isGroupChat() {
		return mGroupChat;
	}
	public void setGroupChat(boolean groupchat) {
		mGroupChat = groupchat;
	}

	public GeolocPush getGeoloc() {
		return mGeoloc;
	}
	public void setGeoloc(GeolocPush geoloc) {
		mGeoloc = geoloc;
	}
}
