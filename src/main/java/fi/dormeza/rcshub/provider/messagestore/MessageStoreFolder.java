package fi.dormeza.rcshub.provider.messagestore;

/**
 * MessageStoreFolder is a helper class to store IMAP folder name and group chat information
 */
public class MessageStoreFolder {
	/**
	 * IMAP folder name
	 */
	private String mFolder = null;
	
	/**
	 * Group chat folder
	 */
	private boolean mIsGroupChat = false;

	/**
	 * Constructor
	 * 
	 * @param folder IMAP folder name
	 * @param isGroupChat group chat folder or not
	 */
	public MessageStoreFolder(String folder, boolean isGroupChat) {
		// Both values are fixed at construction; there are no setters.
		mFolder = folder;
		mIsGroupChat = isGroupChat;
	}

	/**
	 * @return group chat folder or not
	 */
	public boolean isGroupChat() {
		return mIsGroupChat;
	}

	/**
	 * @return folder
	 */
	public String getFolder() {
		return mFolder;
	}
}
