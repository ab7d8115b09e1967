/*
 * Keeps a local chat history database in step with an IMAP message store, and deletes messages or
 * whole conversation folders on that server. A single lazily created instance holds the connected
 * Store, its root folder and per-call fields: conversation filter, delete target, group flag and
 * whole-folder flag. The public entry points set these fields, run a sync, then reset them in
 * finally blocks, while mIsStarted makes any overlapping sync call return at once. A sync opens
 * the store, lists or picks folders and passes each one to syncFolder. syncFolder fetches messages
 * from a starting UID with a custom IMAP command, reads their headers either from the MIME headers
 * or from the text body, removes locally deleted messages on both sides and writes new ones
 * through RichMessaging. Local conversations with no matching server folder can then be wiped,
 * including attached files on a background thread, and the store is closed.
 */
package fi.dormeza.rcshub.provider.messagestore;

import android.database.Cursor;

import com.sun.mail.imap.IMAPFolder;

import fi.dormeza.rcshub.core.ims.service.im.chat.ChatUtils;
import fi.dormeza.rcshub.provider.messaging.RichMessaging;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.utils.DateUtils;
import fi.dormeza.rcshub.utils.PhoneUtils;
import fi.dormeza.rcshub.utils.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

/**
 * Singleton whose sync state lives in instance fields shared by every entry point, so only one
 * sync or delete can run at a time; callers that arrive while mIsStarted is set are ignored rather
 * than queued.
 */
public class MessageStoreSync {
	/**
	 * Created on first use by createInstance and never replaced afterwards.
	 */
	private static MessageStoreSync mInstance = null;
	/**
	 * Set by startMessageStoreSync and startMessageStoreFolderSync before the store is opened, and
	 * cleared on each of their exit paths and again in the wrappers' finally blocks;
	 * forceMessageStoreSync clears it first to bypass the guard.
	 */
	private boolean mIsStarted = false;
    /**
     * Connected by openStore and nulled by closeStore; isOpen needs both this and mDefaultFolder
     * to be non-null.
     */
    private Store mStore = null;
    private Folder mDefaultFolder = null;
    /**
     * Conversation filter: a contact or a contribution id. Null means every server folder is
     * synced. It is matched as a substring of folder names and also picks the incremental start
     * UID in syncFolder.
     */
    private String mConversationFolder = null;
    /**
     * Message id to delete in delete mode; null while mIsDeleteMessage is set means the whole
     * matching folder is deleted instead.
     */
    private String mDeleteMessage = null;
    /**
     * Switches startMessageStoreSync from syncing matching folders to deleting from them, and
     * keeps isFolderFound true so local history is not wiped when no folder matches.
     */
    private boolean mIsDeleteMessage = false;
    /**
     * Chooses contribution-id based UID lookup and group history clearing instead of contact based
     * ones.
     */
    private boolean mIsGroupChat = false;
    /**
     * When true, syncFolder fetches from UID 1 even for a single conversation, and then also
     * updates sync status and removes sync messages for that conversation.
     */
    private boolean mSyncWholeFolder = false;
    /**
     * Contribution id remembered from MIME headers in the alternate customer variant, so later
     * messages of the same folder whose text headers lack one can reuse it; syncFolder resets it
     * for each folder.
     */
    private String mDUContributionID = null;
	private Logger logger = Logger.getLogger(this.getClass().getName());

	private MessageStoreSync() {
		
	}
	
	/**
	 * Synchronized so that two threads calling at the same time cannot each build an instance.
	 */
	public synchronized static void createInstance() {
		if (mInstance == null) {
			mInstance = new MessageStoreSync();
		}
	}

	/**
	 * Calls createInstance every time, so the result is never null.
	 */
	public static MessageStoreSync getInstance() {
		createInstance();
		return mInstance;
	}
	
    /**
     * Pairs the imdn message id with the IMAP UID of a message found in locally deleted state;
     * syncFolder collects these while parsing and deletes them, server first, after every fetched
     * message has been parsed.
     */
    public class DeleteMessage {
    	public String mMessageId = null;
    	public long mMessageUid = 0;
    	DeleteMessage(String messagId, long messageUid) {
    		mMessageId = messagId;
    		mMessageUid = messageUid;
    	}
    }

    /**
     * Syncs only the folders whose names contain the given group contribution id, with group
     * handling on and without the full-sync flag.
     */
    public void startMessageStoreSyncByContributionId(String id, boolean syncWholeFolder) {
    	if (logger.isActivated()) {
    		logger.debug("MessageStoreSync startMessageStoreSync conversation: " + id);
    	}
        // Returns before the try block, so the finally block does not reset the fields of the sync
        // already in progress.
        if (mIsStarted) {
            if (logger.isActivated()) {
                logger.debug("startMessageStoreSync already started return");
            }
            return;
        }
        try {
        	mConversationFolder = id;
            mSyncWholeFolder = syncWholeFolder;
            mIsGroupChat = true;
        	startMessageStoreSync(false);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (logger.isActivated()) {
                logger.debug("startMessageStoreSyncByContact done set isstarted to false");
            }
            // Clearing the filter here matters: a later call that sets no filter, such as
            // forceMessageStoreSync, would otherwise sync only this conversation.
            mConversationFolder = null;
            mIsGroupChat = false;
            mIsStarted = false;
        }
    }
    
    /**
     * Opens the one-to-one folder by path instead of listing all folders. For contact +15550001
     * the path is virtualmailbox_name/<user>/default/15550001/15550001 in the alternate customer
     * variant and default/tel:+15550001 otherwise.
     */
    public void startMessageStoreSyncByContact(String contact, boolean syncWholeFolder) {
    	if (logger.isActivated()) {
    		logger.debug("MessageStoreSync startMessageStoreSync contact: " + contact);
    	}
        if (mIsStarted) {
            if (logger.isActivated()) {
                logger.debug("Messagestore sync already started do nothing");
            }
            return;
        }            
        try {
            mSyncWholeFolder = syncWholeFolder;
        	mConversationFolder = contact;
        	if(RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("du")) {
        		// DU: folder path uses the number without '+' under virtualmailbox_name/<account>
        		String temp;
        		// Drops the first character whenever the contact contains a plus, so +15550001
        		// becomes 15550001.
        		if(contact.contains("+")){
        			temp = contact.substring(1);
        		}
        		else{
        			temp = contact;
        		}

        		if (logger.isActivated()) {
        			logger.debug("sync folder: virtualmailbox_name/" + RcsSettings.getInstance().getMessageStoreUserName() + "/default/" + temp +"/" + temp);
        		}
        		startMessageStoreFolderSync("virtualmailbox_name/" + RcsSettings.getInstance().getMessageStoreUserName() + "/default/" + temp +"/" + temp);
        	} else {
        		// The contact is used unchanged after the tel: prefix, so it must already be in
        		// the form the server uses for its folder names.
        		startMessageStoreFolderSync("default/tel:" + contact);
        	}
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (logger.isActivated()) {
                logger.debug("startMessageStoreSyncByContact done set isstarted to false");
            }
            mConversationFolder = null;
            mIsGroupChat = false;
            mIsStarted = false;
        }
    }    
    
    /**
     * Deletes either one message (messageId set) or the whole conversation folder plus its local
     * history (messageId null), running startMessageStoreSync in delete mode with the given
     * conversation as filter.
     */
    public void deleteMessage(String conversation, String messageId, boolean isGroupChat) {
    	if (logger.isActivated()) {
    		logger.debug("MessageStoreSync deleteMessage conversation: " + conversation 
    				+ ", messageId: " + messageId);
    	}
        if (mIsStarted) {
            if (logger.isActivated()) {
                logger.debug("MessageStoreSync already started do nothing");
            }
            return;
        }
        try {
        	// All four fields must be set before the sync starts, because startMessageStoreSync
        	// and the delete helpers read them instead of taking parameters.
        	mIsDeleteMessage = true;
        	mConversationFolder = conversation;
        	mDeleteMessage = messageId;
        	mIsGroupChat = isGroupChat;
        	startMessageStoreSync(false);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (logger.isActivated()) {
                logger.debug("deleteMessage done set isstarted to false");
            }
            mConversationFolder = null;
            mIsGroupChat = false;
            mIsDeleteMessage = false;
            mDeleteMessage = null;
            mIsStarted = false;
        }
    }    
    

    /**
     * Clears the running flag and the full-sync setting first, so a full sync of all folders
     * starts even if an earlier run never reset them; it uses whatever filter fields are currently
     * set.
     */
    public void forceMessageStoreSync() {
    	mIsStarted = false;
    	RcsSettings.getInstance().setMessageStoreFullSyncOngoing(false);
    	startMessageStoreSync(true);
    }
    

    /**
     * Syncs one folder by full path without listing the server. If getting or syncing the folder
     * throws, the conversation is treated as gone and the local history for mConversationFolder is
     * deleted.
     */
    public void startMessageStoreFolderSync(String folderName) {
        if (logger.isActivated()) {
            logger.debug("Onni: startMessageStoreFolderSync");
        }
        if (mIsStarted) {
            if (logger.isActivated()) {
                logger.debug("startMessageStoreFolderSync MessageStoreSync already started do nothing");
            }
            return;
        }
        // The flag is set before openStore, so every return below must clear it again, as both
        // exit paths do.
        mIsStarted = true;
        openStore();
        // isOpen is false when the host setting is empty or connecting failed; closeStore still
        // runs to release a Store that was created but not connected.
        if(!isOpen()) {
	        if (logger.isActivated()) {
	            logger.debug("startMessageStoreFolderSync cant open store");
	        }
	        mIsStarted = false;
	        closeStore();
	    	return;
        }
        try {
            // getFolder does not check that the folder exists on the server; a missing folder
            // makes open inside syncFolder throw, which leads to the catch below.
            Folder folder = mDefaultFolder.getFolder(folderName);
            if (logger.isActivated()) {
                logger.debug("Onni: syncFolder");
            }
            syncFolder(folder);
            if (logger.isActivated()) {
                logger.debug("Onni: syncFolder done");
            }
        } catch (Exception e) {
            if (logger.isActivated()) {
                logger.error("MessageStoreSync ", e);
            }
            // Failure here is taken to mean the conversation no longer exists on the server, so
            // the local chat history and its attached files are removed on a background thread.
            deleteChatHistoty(mConversationFolder);
        }
        if (logger.isActivated()) {
            logger.debug("startMessageStoreFolderSync done");
        }
        mIsStarted = false;
        closeStore();

    }
    /**
     * Main sync with three modes. With no filter it syncs every server folder and then wipes local
     * conversations that had no server folder. With a filter it syncs only folders whose names
     * contain it, and wipes the local history if none matches. In delete mode it deletes a message
     * or a folder.
     */
    public void startMessageStoreSync(boolean doFullSync) {
        if (logger.isActivated()) {
            logger.debug("startMessageStoreSync()");
        }
        if (mIsStarted) {
            if (logger.isActivated()) {
                logger.debug("sync already ongoing do nothing");
            }
            return;
        }

        mIsStarted = true;
        openStore();
    	if(!isOpen()) {
    		mIsStarted = false;
            closeStore();
    		return;
    	}
        if (doFullSync) {
            if (logger.isActivated()) {
                logger.debug("Enable message store full sync flag");
            }
            // Stays set until the end of this method, where it is cleared whether or not this call
            // set it.
            RcsSettings.getInstance().setMessageStoreFullSyncOngoing(true);
        }
        List<MessageStoreFolder> folders = null;
        boolean isFolderFound = true;
        try { 
            // The local folder list is loaded only for an unfiltered sync; the entries left in it
            // after matching drive the cleanup further down.
            if (!mIsDeleteMessage && mConversationFolder == null) {
                folders = RichMessaging.getInstance().getMessageStoreFolders();
            }
            // The pattern "*" lists folders at every depth, parents included.
            Folder[] allFolders = mDefaultFolder.list("*");
        	// In a filtered sync the flag starts false and is set only when a folder name matches;
        	// in delete mode it stays true, so a missing folder never wipes local history.
        	if(!mIsDeleteMessage && mConversationFolder != null) {
        		isFolderFound = false;
        	}
        	if(logger.isActivated()) {
        		logger.debug("Onni: folderFound: "+ isFolderFound+" misdeletemessage: " +  mIsDeleteMessage + " MConversationFolder: " + mConversationFolder);
        	}
        	// In the alternate customer variant only leaf folders, those with the \HasNoChildren
        	// attribute, are processed. The first pass counts them to size the array and the
        	// second fills it; with 3 listed folders of which 1 has children, tempFolders has
        	// length 2.
        	if(RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("du")) {
    			int count;
    			//DU filtering out folders with children manually 
    			count = 0;
    			for (int i = 0; i < allFolders.length; i++){
    				// The cast holds because the store was opened with the imap protocol, whose
    				// folders are IMAPFolder instances.
    				if(Arrays.asList(((IMAPFolder) allFolders[i]).getAttributes()).contains("\\HasNoChildren")) {
    					count++;
    				} 
    			}
    			Folder[] tempFolders = new Folder[count];
    			count = 0;
    			for (int i = 0; i < allFolders.length; i++){
    				if(Arrays.asList(((IMAPFolder) allFolders[i]).getAttributes()).contains("\\HasNoChildren")) {
    					tempFolders[count] = allFolders[i];
    					count++;
    				}
    				
    			}
            	if(logger.isActivated()) {
            		logger.debug("MessageStoreSync du tempFolders.length: " + tempFolders.length);
            	}

            	//debug code
    			for (int i = 0; i < tempFolders.length; i++){
    				if(tempFolders[i] == null) {
    					logger.debug("Onni: temp folder: " + i+ " is null");
    				} else {
    					logger.debug("Onni: temp folder: " + i+ " is not null name: " + tempFolders[i].getFullName());
    				}
    			}
    			
            	// Each folder gets its own try block, so one failing folder is logged and the loop
            	// moves on to the next one.
            	for (int i = 0; i < tempFolders.length; i++) {
            		try {
                        if (mConversationFolder != null && !mConversationFolder.isEmpty()) {
                        	// getName is only the last path component, so the filter is matched
                        	// against that, as a substring.
                        	if (tempFolders[i].getName().contains(mConversationFolder)) {
                                isFolderFound = true;
                        		if (mIsDeleteMessage) {
                        			if (mDeleteMessage != null) {
                        				deleteMessagesFromFolder(tempFolders[i], mDeleteMessage);
                        			} else { 
                        				// Local history is cleared only when the server reports
                        				// that the folder was deleted.
                        				if (deleteFolder(tempFolders[i])) {
                                            if (mIsGroupChat) {
                                                deleteGroupChatHistoty(mConversationFolder);
                                            } else {
                                                deleteChatHistoty(mConversationFolder);
                                            }
                        				}
                        			}
                        		} else {
                        			syncFolder(tempFolders[i]);
                        		}
                        	}
                        } else {
                            if (folders != null) {
                            	if(logger.isActivated()) {
                            		logger.debug("Onni: mconversationfolder is empty Remove folder");
                            	}
                                // Removing the matched local entry leaves in the list only
                                // conversations that have no folder on the server.
                                removeFolderFromList(folders, tempFolders[i].getFullName());
                            }
                            if(logger.isActivated()) {
                                logger.debug("Onni: syncFolder allfolders i = "+ i);
                            }
                            syncFolder(tempFolders[i]);
                            if(logger.isActivated()) {
                                logger.debug("Onni: syncFolder temp folders done");
                            }
                        }
            		} catch (Exception e) {
            			if (logger.isActivated()) {
            				logger.error("MessageStoreSync ", e);
            			}
            		}
            	}
        	} else {
            	// Other variants process every listed folder, including parent folders.
            	for (int i = 0; i < allFolders.length; i++) {
                    try {
                        if (mConversationFolder != null && !mConversationFolder.isEmpty()) {
                        	if (allFolders[i].getName().contains(mConversationFolder)) {
                                isFolderFound = true;
                        		if (mIsDeleteMessage) {
                        			if (mDeleteMessage != null) {
                        				deleteMessagesFromFolder(allFolders[i], mDeleteMessage);
                        			} else { 
                        				if (deleteFolder(allFolders[i])) {
                                            if (mIsGroupChat) {
                                                deleteGroupChatHistoty(mConversationFolder);
                                            } else {
                                                deleteChatHistoty(mConversationFolder);
                                            }
                        				}
                        			}
                        		} else {
                        			syncFolder(allFolders[i]);
                        		}
                        	}
                        } else {
                            if (folders != null) {
                            	if(logger.isActivated()) {
                            		logger.debug("Onni: mconversationfolder is empty Remove folder");
                            	}
                            	if(!RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("du")) {
                            		removeFolderFromList(folders, allFolders[i].getFullName());
                            	} else {
                                	if(logger.isActivated()) {
                                		logger.debug("Onni: release allGolders get fullname fails");
                                        logger.debug("Onni: release testing toString behavior and is allfolders null");
                                		if(allFolders[i] == null) {
                                			logger.debug("Onni: allfolders i =" + i +" and it is null, cant access any data");
                                			logger.debug("Onni: Check rest stuff in array");
                                			for (int j = i; j < allFolders.length; j++){
                                				if(allFolders[j] == null) {
                                					logger.debug("Onni: folder: " + j+ " is null");
                                				} else {
                                					logger.debug("Onni: folder: " + j+ " is not null");
                                				}
                                			}
                                			
                                		} else {
                                			logger.debug("Onni: allfolders i =" + i +" and it is not null trying to access data");
                                			logger.debug("Onni: toString value is = " + allFolders[i].toString());
                                			logger.debug("Onni: getFull name value is = " + allFolders[i].toString());
                                		}
                                        logger.debug("Onni:  allGolders get fullname fails");
                                	}
                            	}
                            }
                            if(logger.isActivated()) {
                                logger.debug("Onni: syncFolder allfolders i = "+ i);
                            }
                            // Every listed folder is synced in an unfiltered run, whether or not a
                            // local entry matched it.
                            syncFolder(allFolders[i]);
                            if(logger.isActivated()) {
                                logger.debug("Onni: syncFolder all folders done");
                            }
                        }
                    } catch (Exception e) {
                        if (logger.isActivated()) {
                            logger.error("MessageStoreSync ", e);
                        }
                    }
                }
            }
            if(logger.isActivated()) {
    			logger.debug("Onni: MessageStoreSync 421");
            }
            // Whatever stayed in the list had no matching server folder, so those local
            // conversations are cleared.
            if (folders != null) {
            	if (logger.isActivated()) {
            		logger.debug("MessageStoreSync remove folders size: " + folders.size());
            	}
                removeFoldersFromLocalStore(folders);
            }
            // A filtered sync that matched no folder treats the conversation as deleted on the
            // server.
            if (!isFolderFound && mConversationFolder != null) {
            	if (logger.isActivated()) {
	                logger.debug("MessageStoreSync delete local history mConversationFolder: " + mConversationFolder);
            	}
            	if (mIsGroupChat) {
            		deleteGroupChatHistoty(mConversationFolder);
            	} else {
	            	deleteChatHistoty(mConversationFolder);
            	}
            }
        } catch (Exception e) {
            if (logger.isActivated()) {
                logger.error("MessageStoreSync ", e);
            }
        }
        if (logger.isActivated()) {
            logger.debug("startMessageStoreSync done");
        }
        mIsStarted = false;
        RcsSettings.getInstance().setMessageStoreFullSyncOngoing(false);
        if (logger.isActivated()) {
            logger.debug("set message store full sync flag to false");
        }
        closeStore();
    }
    
    /**
     * Syncs one folder: opens it, picks a start UID, fetches messages, parses each into a
     * MessageObject, deletes the locally deleted ones on both sides, updates sync status and
     * inserts new messages through RichMessaging. The unchecked cast below is needed because
     * doCommand returns Object.
     */
    @SuppressWarnings("unchecked")
	private void syncFolder(Folder folder) throws Exception {
        // Read-write mode is needed because delete commands run on this folder; close(true) at the
        // end expunges messages flagged as deleted.
        folder.open(Folder.READ_WRITE);
        
        // Reset for each folder so that a contribution id from one folder cannot be applied to
        // messages of another.
        mDUContributionID = null;
        
        // Get first uid for this folder to be fetched    	
        int firstUid = 1;
        // Only a whole-folder sync updates sync status and removes sync messages for the
        // conversation afterwards.
        boolean syncAll = true;
        // Incremental fetch is used only for a single conversation when a whole-folder sync was
        // not asked for.
        if (mConversationFolder != null && !mSyncWholeFolder) {
            if(logger.isActivated()) {
            	logger.debug("Onni: mconversationfolder not null, mSyncWholeFolder false");
            }
            syncAll = false;
            if (mIsGroupChat) {
                if(logger.isActivated()) {
                	logger.debug("Onni: mIsGroupChat true"); 
                }
                firstUid = RichMessaging.getInstance().getLastSyncUidForContributionId(mConversationFolder);
                if(logger.isActivated()) {
                	logger.debug("Onni: firstUid is: " + firstUid); 
                }
            } else {
            	// DU: 1 to 1 folders are looked up by contribution ID
    			if(RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("du")) {
                    firstUid = RichMessaging.getInstance().getLastSyncUidForContributionId(mConversationFolder);
                    if(logger.isActivated()) {
                    	logger.debug("Onni: 1 to 1 firstUid is: " + firstUid); 
                    }
                            
            	} else {
            		firstUid = RichMessaging.getInstance().getLastSyncUidForContact(mConversationFolder);
                    if(logger.isActivated()) {
                    	logger.debug("Onni: 1 to 1 firstUid is: " + firstUid); 
                    }	
            	}
            	
                if(logger.isActivated()) {
                	logger.debug("MessageStoreSync mConversationFolder: " + mConversationFolder);
                	logger.debug("MessageStoreSync firstUid: " + firstUid);
            	}
            }
            // Steps back three UIDs without going below 1, so the last few messages are fetched
            // again: last UID 10 gives 7 and 4 gives 1, while 3 stays 3 because 0 would be below
            // 1.
            if (firstUid-3 >= 1) {
                firstUid -= 3;
            }
		}

        // Fetch messages in folder starting from first uid
        if(logger.isActivated()) {
        	logger.debug("Onni: Do fetch Imap Command");
        }

        // The custom command fetches messages from firstUid onward; each result carries the parsed
        // MimeMessage and, in mMessageId, the IMAP UID.
        ArrayList<MessageFetchImapCommand.Message> msgs = (ArrayList<MessageFetchImapCommand.Message>)((IMAPFolder)folder).doCommand(new MessageFetchImapCommand(firstUid));
        if (logger.isActivated()) {
        	logger.debug("MessageStoreSync folder name: " + folder.getName());
			logger.debug("MessageStoreSync messages count: " + msgs.size());
		}

        // Create list of messages
        ArrayList<MessageObject> messageObjects = new ArrayList<MessageObject>();
        ArrayList<DeleteMessage> deleteMessageObjects = new ArrayList<DeleteMessage>();
    	
    	//Filter is set by conversationid and contributionID
        String coversationID = null;
        String contributionID = null;
        // In the alternate customer variant the filter seeds both ids for every chat, elsewhere
        // only for group chats. Header values found later overwrite them and then carry over to
        // the following messages of the folder.
        if (RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("du")) {
            coversationID = mConversationFolder != null ? mConversationFolder : null;
            contributionID = mConversationFolder != null ? mConversationFolder : null;
        } else {
            coversationID = mIsGroupChat && mConversationFolder != null ? mConversationFolder : null;
            contributionID = mIsGroupChat && mConversationFolder != null ? mConversationFolder : null;
        }

        if (logger.isActivated()) {
        	logger.debug("Onni: coversationId: "+ coversationID);
        	logger.debug("Onni: contributionId: "+ contributionID);
        }
        
        // Declared outside the loop, so they carry over between messages: groupChat stays true
        // once any session message is seen, and RemoteContact ends as the contact of the last
        // stored message, which is used for the status updates after the loop.
        String RemoteContact = null;
        boolean groupChat = false;
        String subject= null;
        ArrayList<String> participants = new ArrayList<String>();
        Enumeration<Header> e;
    	if (logger.isActivated()) {
    		logger.debug("Onni: variables initialized, ready for looping " + msgs.size() + " times");
    	}
        for (int i=0; i < msgs.size(); i++) {        
            // Create cpim message object
            MessageObject msg = new MessageObject();
            String content = null;
            msgs.get(i).mMimeMessage.getAllHeaderLines();
            // mMessageId holds the IMAP UID, which is later used for deletion and stored as the
            // sync UID.
            long uid = msgs.get(i).mMessageId;
            msg.setUid(uid);

            if (logger.isActivated()) {
            	logger.debug("Onni: Received message uid: " + uid);
            }
            
    		// Get content of cpim message
            try {
            	String contentType = msgs.get(i).mMimeMessage.getContentType();
            	if (logger.isActivated()) {
            		logger.debug("Onni: Received message content type: " + contentType);
            		logger.debug("Onni: Expecting content type Application/X-CPM-Session");
            	}
				// Session envelope messages are not read as chat text; their raw body is only
				// checked for an Ad-Hoc session type, which marks this message and every later one
				// in the folder as group chat.
				if (contentType != null && contentType.equalsIgnoreCase("Application/X-CPM-Session")) {
					String result = getUTF8Content(msgs.get(i).mMimeMessage);
                    if (logger.isActivated()) {
                    	logger.debug("content type accepted: Looking mime message to determine session type");
                		logger.debug("Onni: MimiMessage: " + result);
                    }
					if (result != null && result.contains("<session-type>Ad-Hoc</session-type>")) {
						groupChat = true;
						//DU Hack
						msg.setGroupChat(groupChat);
            			if (logger.isActivated()) {
            				logger.debug("Onni: This is group chat");
            			}
					}
				} else {
					// Any other message has its text pulled out by getContent; a body that
					// contains the "< file>" marker is treated as an HTTP file transfer.
					content = getContent(msgs.get(i).mMimeMessage);
    				if (logger.isActivated()) {
    					logger.debug("Onni: Application/X-CPM-Session not found looking message content: Received message content: " + content);
    				}
					if(content != null && content.contains("< file>")) {
						//DU Hacks
						msg.setHttpFileTransfer(true);
					}
				}
    		} catch (Exception ex) {
    			ex.printStackTrace();
    		}
    		
            // Applies a group flag found on an earlier session message of the same folder to this
            // message as well.
            if (groupChat) {
				if (logger.isActivated()) {
					logger.debug("Onni: This is group chat store it to msg object");
				}
    			msg.setGroupChat(groupChat);
    		}
    		
			if (content != null) {
	    		// The check is case-insensitive: a body containing the IMDN namespace in any case
	    		// makes the message a delivery report.
	    		if(content.toLowerCase().contains("urn:ietf:params:xml:ns:imdn")) {
					if (logger.isActivated()) {
						logger.debug("Onni: imdn message store it to msg object");
					}
	    			msg.setDeliveryReport(true);
	    		}
				if (logger.isActivated()) {
					logger.debug("Onni: storing content to msg object content: " + content);
				}
    			msg.setContent(content);
    		}
			
			//DU Hack: headers are in the text content, parse them from there
			if(RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("du") && (!RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("du") || msg.getTextContent() != null)) {
				if (logger.isActivated()) {
					logger.debug("Du hack to by pass problem with message object headers");
					logger.debug("headers are store to content so parse it");	
				}
				String headerContent = msg.getTextContent();
				
				if(headerContent != null) {
					if (logger.isActivated()) {
	                    logger.debug("headerContent value is: " + headerContent);
					}
					// Splits the text into blocks at blank lines, with either CRLF or LF endings.
					// For "From: a\nimdn.Message-ID: x\n\nContent-type: t\nContent-length:
					// 5\n\nhello" the three blocks are headers, a skipped content-type block, and
					// the body "hello".
					String[] split = headerContent.split("\\r?\\n\\r?\\n");
					if (logger.isActivated()) {
						logger.debug("splited string to " + split.length + " parts. first should contain headers on contain actual content");
						for(int q = 0; split.length > q; q++ ) {
							logger.debug("splited string part " + q + " content: " + split[q]);
						}
					}
					
					for(int z = 0; z < split.length; z++) {
						if (logger.isActivated()) {
							logger.debug("Split []"+ z +" " + split[z]);
						}
	
						// A block counts as the header block only when it contains both From: and
						// imdn.Message-ID:.
						if (split[z].contains("From:") && split[z].contains("imdn.Message-ID:")){
							if (logger.isActivated()) {
			                    logger.debug("This is header part look headers by line by line");
			                	logger.debug("Splitting lines");
							}
							String[] splitHeaders;
							splitHeaders = split[z].split("\\n");
							for(int k = 0; k < splitHeaders.length; k++) {	
			                    if (logger.isActivated()) {
			                    		logger.debug("SplitHeaders []"+ k +" " + splitHeaders[k]);
			                    }
			                    
			                    if (splitHeaders[k].contains("From:")) {
			                    	// The value is everything after the first space, so "From:
			                    	// <sip:a>" gives "<sip:a>"; a line with no space gives the
			                    	// whole line, because indexOf returns -1.
			                    	int loc = splitHeaders[k].indexOf(" ");
			               	    	String headerCont = splitHeaders[k].substring(loc + 1);
			               	    	if (logger.isActivated()) {
			               	    		logger.debug("header content: " + headerCont);
			               	    	}
			               	    	msg.setFrom(headerCont);
			               	    	if(groupChat) {
				                		if (logger.isActivated()) {
				                			logger.debug("Onni: groupchat add contact to participant list");
				                		}
		             					msg.addParticipant(headerCont);
			               	    	}
			               	    }
			                    
			                    if (splitHeaders[k].contains("To:")) {
			                    	int loc = splitHeaders[k].indexOf(" ");
			               	    	String headerCont = splitHeaders[k].substring(loc + 1);
			               	    	if (logger.isActivated()) {
			               	    		logger.debug("header content: " + headerCont);
			               	    	}
			               	    	msg.setTo(headerCont);
			               	    }

			                    if (splitHeaders[k].contains("Conversation-ID")) {
			                    	int loc = splitHeaders[k].indexOf(" ");
			               	    	String headerCont = splitHeaders[k].substring(loc + 1);
			               	    	if (logger.isActivated()) {
			               	    		logger.debug("header content: " + headerCont);
			               	    	}
			               	    	msg.setConversationID(headerCont);
			               	    }

			                    if (splitHeaders[k].contains("Contribution-ID")) {
			                    	int loc = splitHeaders[k].indexOf(" ");
			               	    	String headerCont = splitHeaders[k].substring(loc + 1);
			               	    	if (logger.isActivated()) {
			               	    		logger.debug("header content: " + headerCont);
			               	    	}
			               	    	msg.setContributionId(headerCont);
			               	    }


			                    if (splitHeaders[k].contains("imdn.Message-ID")) {
			                    	int loc = splitHeaders[k].indexOf(" ");
			               	    	String headerCont = splitHeaders[k].substring(loc + 1);
			               	    	if (logger.isActivated()) {
			               	    		logger.debug("header content: " + headerCont);
			               	    	}
			               	    	msg.setMessageId(headerCont);
			               	    	// The locally deleted check runs once the id is set; a flagged
			               	    	// message is queued for deletion and is not stored afterwards.
			               	    	if (msg.isMessageLocallyDeleted()){
			               	    		if (logger.isActivated()) {
			               	        		logger.debug("Onni: message locally deleted");
			               	    		}
					       	    		deleteMessageObjects.add(new DeleteMessage(msg.getMessageId(), msg.getUid()));
					    				if (logger.isActivated()) {
					                        logger.debug("MessageStoreSync delete message: " + headerCont);
					    				}
			               	    	}
			               	    }

			                    if(splitHeaders[k].contains("DateTime")) {
			                    	int loc = splitHeaders[k].indexOf(" ");
			               	    	String headerCont = splitHeaders[k].substring(loc + 1);
			               	    	if (logger.isActivated()) {
			               	    		logger.debug("header content: " + headerCont);
			               	    	}
		                        	// A DateTime that cannot be decoded is only printed, and the
		                        	// message date stays unset.
		                        	try {
				                        msg.setDate(new Date(DateUtils.decodeDate(headerCont)));
				                    } catch (Exception excep) {
				                        excep.printStackTrace();
				                    }
			                    }
							}
							// Falls back to the contribution id saved from an earlier MIME-parsed
							// message of the same folder.
							if (msg.getContributionId() == null){
								if (logger.isActivated()) {
			                    	logger.debug("Contribution ID is null adding it manually if not null to: " + mDUContributionID);
								}
								if(mDUContributionID != null)
									msg.setContributionId(mDUContributionID);
							}
						    
						}
						else if ((split[z].contains("Content-type:") && split[z].contains("Content-length:"))){
		               	    if (logger.isActivated()) {
		               	    	logger.debug("content type part");
		               	    }
						}
						else {
		               	    if (logger.isActivated()) {
		               	    	logger.debug("this is content part save it");
		               	    }
				            msg.setContent(split[z]);
						}
					}
				} else {
		            if (logger.isActivated()) {
		            	logger.debug("contentheader empty!");
		            }
				}
			} else {
                if(logger.isActivated()) {
                	logger.debug("Onni: MSG text content is null... Parse headers from mimemessage.");
                }

                // MIME header path: every header is scanned, and several fields are reapplied on
                // each pass once known.
                e = (msgs.get(i).mMimeMessage).getAllHeaders();
	            while (e.hasMoreElements()) {
	                Header h = e.nextElement();
	                if (h.getName().equalsIgnoreCase("From")) { 
	                	String from = h.getValue();
	                	if(logger.isActivated()) {
	                        logger.debug("Onni: from header: " + from);
	                	}
	                	msg.setFrom(from);
	                	if(groupChat) {
	                		if (logger.isActivated()) {
	                			logger.debug("Onni: groupchat add contact to participant list");
	                		}
		                	msg.addParticipant(from);
	                	}
	                }
	                
	                if (h.getName().equalsIgnoreCase("To")) {
	                	String to = h.getValue();
	                	if (logger.isActivated()) {
                            logger.debug("Onni: to header: " + to);
	                	}
	                	msg.setTo(to);
                		if (groupChat) {
                			msg.addParticipant(to);
                		}
	                } 
	                
	                if (h.getName().equalsIgnoreCase("Subject")) {
	                	subject = h.getValue();
	                	if(logger.isActivated()) {
                            logger.debug("Onni: Subject header: " + subject);
	                	}
                	}
	                // Subject, conversation id and contribution id are applied whenever they are
	                // non-null, so values from earlier messages or from the preset filter carry
	                // over unless a header replaces them.
	                if (subject != null) {
	                	msg.setSubject(subject);
	                }
	                
	                if (h.getName().equalsIgnoreCase("Conversation-ID")) {
	                	coversationID = h.getValue();
	                	if(logger.isActivated()) {
                            logger.debug("Onni: conversation-ID header: " + coversationID);
	                	}
	                }
	                if (coversationID != null) {
		                msg.setConversationID(coversationID);
	                }
	                
	                // A case-sensitive prefix test, unlike the other header checks, which compare
	                // the whole name while ignoring case.
	                if (h.getName().startsWith("Contribution-ID")) {
	                	contributionID = h.getValue();
	                	if(logger.isActivated()) {
                            logger.debug("Onni: Contribution-ID header: " + contributionID);
	                	}
	                }
	                if (contributionID != null) {
		                msg.setContributionId(contributionID);
		                if(RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("du")) {
		                	if(logger.isActivated()) {
	                            logger.debug("Onni: Du variat save contribution id and add it not next message");
		                	}
		                	// Saved so that later messages of this folder parsed from text content
		                	// can reuse it.
		                	mDUContributionID = contributionID;
		                }
	                }
	                
	                if (h.getName().equalsIgnoreCase("imdn.Message-ID")) {
	                	String messageId = h.getValue();
	                	if (logger.isActivated()) {
                            logger.debug("Onni: message-ID header: " + messageId);
	                	}
	                	msg.setMessageId(messageId);
	                	if (msg.isMessageLocallyDeleted()){
	    	        		if (logger.isActivated()) {
	                            logger.debug("Onni: message locally deleted");
	    	        		}
	    	        		deleteMessageObjects.add(new DeleteMessage(msg.getMessageId(), msg.getUid()));
		    				if (logger.isActivated()) {
		                        logger.debug("MessageStoreSync delete message: " + messageId);
		    				}
	    	        	}
	                }
	                if (h.getName().equalsIgnoreCase("DateTime")) {
	                	try {
	                        msg.setDate(new Date(DateUtils.decodeDate(h.getValue())));
	                    } catch (Exception excep) {
	                        excep.printStackTrace();
	                    }
	                }
	                
	        		if (logger.isActivated()) {
	                    logger.debug("MessageStoreSync h.getName(): " + h.getName());
	                    logger.debug("MessageStoreSync h.getValue(): " + h.getValue());
	        		}
	            }
			}
            // Store message object to list if not being deleted
			if (logger.isActivated()) {
                logger.debug("msg has content: " + msg.hasContent());
                logger.debug("Msg deleted locally): " + msg.isMessageLocallyDeleted());
			}
            // Only messages with content that are not locally deleted are stored; each one also
            // updates RemoteContact.
            if (msg.hasContent() && !msg.isMessageLocallyDeleted()) {
            	if(logger.isActivated()) {
                    logger.debug("Onni: message has content and not locally deleted adding to messageobjects");
            	}
                messageObjects.add(msg);
	        	RemoteContact = PhoneUtils.extractNumberFromUri(msg.getRemoteContact());
            	
            	if(logger.isActivated()) {
                    logger.debug("Onni: remoteContact: " + RemoteContact);
            	}
            	// Participants are the distinct remote numbers, skipping any that contain "group"
            	// and the user's own number taken from the IMS user name; the list is passed to
            	// addMessageStoreItem.
            	if (RemoteContact != null && !participants.contains(RemoteContact) && !RemoteContact.toLowerCase().contains("group")) {
                	if(logger.isActivated()) {
                        logger.debug("Onni: remote contact available, participants list not containin remotecontact, rempte cpmtact not including group");
                	}
                	String ownContact = PhoneUtils.extractNumberFromUri(RcsSettings.getInstance().getUserProfileImsUserName());
    	        	if (!RemoteContact.equals(ownContact)) {
                    	participants.add(RemoteContact);
                    	if(logger.isActivated()) {
                            logger.debug("Onni: not own number addind to participant list");
                    	}
                	}
            	}
            }
        }

        // Delete messages which are set to locally deleted state
        for(int i = 0; i < deleteMessageObjects.size(); i++) {
        	// The server copy is deleted by UID first, then the local entry by message id.
        	DeleteMessage deleteMessage = deleteMessageObjects.get(i);
            if (logger.isActivated()) {
                logger.debug("MessageStoreSync delete message: " + deleteMessage.mMessageId+", UID: " + deleteMessage.mMessageUid);
            }
            ((IMAPFolder)folder).doCommand(new DeleteMessageImapCommand(deleteMessage.mMessageUid));
            RichMessaging.getInstance().deleteMessage(deleteMessage.mMessageId, null);
        }
        
        // Set sync status of the messages of this conversation
        if (syncAll) {
        	if(logger.isActivated()) {
                logger.debug("Onni: syncAll enabled");
        	}
            if (groupChat) {
            	if(logger.isActivated()) {
                    logger.debug("Onni: group chat");
            	}
                if (contributionID != null) {
                	if(logger.isActivated()) {
                        logger.debug("Onni: contributionId: " + contributionID);
                	}
                    RichMessaging.getInstance().setMessagesSyncStatusByContributionId(contributionID, 1);
                }
            } else {
            	if(logger.isActivated()) {
                    logger.debug("Onni: 1 to 1 chat");
            	}
                if (RemoteContact != null) {
                	if(logger.isActivated()) {
                        logger.debug("Onni: remoteContact: " + RemoteContact);
                	}
                    RichMessaging.getInstance().setMessagesSyncStatusByContact(RemoteContact, 1);
                }
            }
        }

        if(logger.isActivated()) {
            logger.debug("Onni: Arraylist 698");
        }
        // Add messages to rcs provider
        ArrayList<String> deliveryMessages = new ArrayList<String>(); 
        for(int i = 0; i < messageObjects.size(); i++) {
            MessageObject msg = messageObjects.get(i);
            // A message already in the database only gets sync status 2; if it is a delivery
            // report for anything other than an incoming file transfer, status 7 or 8 is copied to
            // its delivery status.
            if (msg.doesMessageIdAlreadyExist()) {
            	if(logger.isActivated()) {
                    logger.debug("Onni: object message id already available content and id"+msg.getTextContent()+" "+msg.getMessageId());
            	}
            	RichMessaging.getInstance().setMessagesSyncStatus(msg.getMessageId(), 2);
            	if (msg.isDeliveryReport()) {
            		if (!RichMessaging.getInstance().isIncomingFileTransferSession(msg.getMessageId())) {
	        			if (msg.getStatus() == 7) {
	                		RichMessaging.getInstance().setChatMessageDeliveryStatus(msg.getMessageId(), 7);
	        			} else if (msg.getStatus() == 8) {
	                		RichMessaging.getInstance().setChatMessageDeliveryStatus(msg.getMessageId(), 8);
	        			}
            		}
            	} 
            } else {
            	if(logger.isActivated()) {
                    logger.debug("Onni: message id not exist yet");
            	}
            	// New delivery reports are not inserted into the database; only their ids are
            	// tracked in deliveryMessages.
            	if (msg.isDeliveryReport()) {
            		if(logger.isActivated()) {
                        logger.debug("Onni: this is delivery report");
            		}
            		if (msg.getMessageId() != null) {
                        if (!deliveryMessages.contains(msg.getMessageId())) {
                        	if (logger.isActivated()) {
    	        				logger.debug("MessageStoreSync add delivery object msg id: " + msg.getMessageId());
                        	}
                        	messageObjects.add(msg);
                        }
                        deliveryMessages.add(msg.getMessageId());
            		}
            	} else {
                	if(logger.isActivated()) {
                        logger.debug("Onni: this inst delivery report");
                	}
                    // File transfers and chat messages go to separate insert methods; both then
                    // store the UID, which getLastSyncUid lookups use as the start of the next
                    // incremental sync.
                    if (msg.isHttpFileTransfer()) {
                    	if(logger.isActivated()) {
                            logger.debug("Onni: this is http filetransfer");
                    	}
                    	RichMessaging.getInstance().addMessageStoreFileItem(msg);
                    } else {
                    	if(logger.isActivated()) {
                            logger.debug("Onni: this is chat message");
                    	}
                    	RichMessaging.getInstance().addMessageStoreItem(msg, participants);
                    }
            		RichMessaging.getInstance().setMessagesSyncUid(msg.getMessageId(), (int)msg.getUid());
            	}
            }
        }
        
        // Delete sync messages of this conversation
        if (syncAll) {
        	if(logger.isActivated()) {
                logger.debug("Onni: syncall enabled");
        	}
            if (groupChat) {
            	if(logger.isActivated()) {
                    logger.debug("Onni: group chat chat");
            	}
                if (contributionID != null) {
                	if(logger.isActivated()) {
                        logger.debug("Onni:contribution id: " + contributionID + " delete sync messages");
                	}
                    RichMessaging.getInstance().deleteSyncMessagesByContributionId(contributionID);
                }
            } else {
            	if(logger.isActivated()) {
                    logger.debug("Onni: 1 to 1 chat");
            	}
                if (RemoteContact != null) {
                	if(logger.isActivated()) {
                        logger.debug("Onni: 1 to 1 chat remote contact" + RemoteContact + " delete sync messages");
                	}
                    RichMessaging.getInstance().deleteSyncMessagesByContact(RemoteContact);
                }
            }
        }
        
        // Close folder
        folder.close(true);
    }
    
    /**
     * Deletes the folder with a custom IMAP command and returns the Boolean result of that
     * command.
     */
    private boolean deleteFolder(Folder folder) throws Exception {
        Boolean deleted = (Boolean)((IMAPFolder)folder).doCommand(new DeleteFolderImapCommand(folder.getFullName()));

        if (logger.isActivated()) {
        	logger.debug("deleteFolder folder name: " + folder.getName());
			logger.debug("deleteFolder deleted: " + deleted);
		}
        
        return deleted;
    }

    /**
     * Fetches every message of the folder from UID 1 and deletes those whose imdn.Message-ID
     * matches messageId, or also the HTTP file transfer id stored locally for it; the local entry
     * is deleted after each server delete.
     */
    @SuppressWarnings("unchecked")
    private void deleteMessagesFromFolder(Folder folder, String messageId) throws Exception {
        folder.open(Folder.READ_WRITE);
        ArrayList<MessageFetchImapCommand.Message> msgs = (ArrayList<MessageFetchImapCommand.Message>)((IMAPFolder)folder).doCommand(new MessageFetchImapCommand(1));
        Enumeration<Header> e;
        // Looks up the http_ft_msg_id column stored for the requested message, so the second
        // server message of an HTTP file transfer can be matched as well.
        String httpMsgId = RichMessaging.getInstance().getMessagesStringData(messageId, "http_ft_msg_id");
        if (logger.isActivated()) {
        	logger.debug("deleteMessagesFromFolder folder name: " + folder.getName());
			logger.debug("deleteMessagesFromFolder messages count: " + msgs.size());
			logger.debug("deleteMessagesFromFolder messageId: " + messageId);
			logger.debug("deleteMessagesFromFolder httpMsgId: " + httpMsgId);
		}
		
        for(int i = 0; i < msgs.size(); i++) {
            // Create cpim message object
        	MessageObject msg = new MessageObject();
        	
            msgs.get(i).mMimeMessage.getAllHeaderLines();
            long uid = msgs.get(i).mMessageId;
            msg.setUid(uid);
            
            // Get content of cpim message
            String content = null;
            try {
				String contentType = msgs.get(i).mMimeMessage.getContentType();
				// Session envelope messages get no content here, so they are never treated as
				// delivery reports.
				if (contentType != null && contentType.equalsIgnoreCase("Application/X-CPM-Session")) {
				} else {
					content = getContent(msgs.get(i).mMimeMessage);
					if(content != null && content.contains("< file>")) {
						msg.setHttpFileTransfer(true);
					}
				}
    		} catch (Exception ex) {
    			ex.printStackTrace();
    		}
    		
    		if (content != null) {
	    		// Delivery reports are detected here by notification tags, not by the IMDN
	    		// namespace used in syncFolder.
	    		if(content.contains("<display-notification>") || content.contains("<delivery-notification>")) {
	    			msg.setDeliveryReport(true);
	    			msg.setContent(content);
	    		} else {
	    			msg.setContent(content);
	    		}
    		}
            
    	    e = msgs.get(i).mMimeMessage.getAllHeaders();
            while (e.hasMoreElements()) {
                Header h = e.nextElement();
                if (h.getName().equalsIgnoreCase("imdn.Message-ID")) {
                	String msgId = h.getValue();
                	// With a null messageId, every message that has an imdn.Message-ID header is
                	// deleted from the server and locally.
                	if (messageId != null) {
                		if (msg.isDeliveryReport()) {
                			msgId = msg.getMessageId();
                			if (msgId != null) {
                				if (RichMessaging.getInstance().isFileTransferSession(msgId)) {
                					msg.setHttpFileTransfer(true);
                				}
                			}
                		}
                		
                		// File transfers match either id: deleting chat message X whose stored
                		// http_ft_msg_id is Y removes server messages whose header is X or Y.
                		if (msg.isHttpFileTransfer()) {
                    		if (msgId.equalsIgnoreCase(messageId)) {
                        		if (logger.isActivated()) {
                                	logger.debug("deleteMessagesFromFolder delete messageId: " + messageId);
                        		}
        	                	((IMAPFolder)folder).doCommand(new DeleteMessageImapCommand(uid));
        	                	RichMessaging.getInstance().deleteMessage(msgId, null);
                    		} else if(httpMsgId != null && httpMsgId.equalsIgnoreCase(msgId)) {
                        		if (logger.isActivated()) {
                                	logger.debug("deleteMessagesFromFolder delete httpMsgId: " + httpMsgId);
                        		}
        	                	((IMAPFolder)folder).doCommand(new DeleteMessageImapCommand(uid));
        	                	RichMessaging.getInstance().deleteMessage(httpMsgId, null);
                    		}
                		} else if (msgId.equalsIgnoreCase(messageId)) {
        	                ((IMAPFolder)folder).doCommand(new DeleteMessageImapCommand(uid));
        	                RichMessaging.getInstance().deleteMessage(msgId, null);
                		}
                	} else {
    	                ((IMAPFolder)folder).doCommand(new DeleteMessageImapCommand(uid));
    	                RichMessaging.getInstance().deleteMessage(msgId, null);
                	}
                }
            }
        }

        // Close folder
        folder.close(true);
    }
    
    /**
     * Extracts readable text. For multipart content it takes the first text/plain part, otherwise
     * the last text/html part seen. A plain string body is parsed as CPIM, falling back to the raw
     * string. Any other content type is read as UTF-8, and any exception gives null.
     */
    private String getContent(MimeMessage message) {
    	String result = null;
		try {
            if(message instanceof MimeMessage){
            	MimeMessage m = message;
            	Object contentObject = m.getContent();
            	if (contentObject instanceof Multipart) {
            		BodyPart clearTextPart = null;
            		BodyPart htmlTextPart = null;
            		Multipart content = (Multipart)contentObject;
            		int count = content.getCount();
            		for (int i=0; i<count; i++) {
            			BodyPart part = content.getBodyPart(i);
            			if (part.isMimeType("text/plain") || part.isMimeType("text/plain; charset=utf-8")) {
            				clearTextPart = part;
            				break;
            			} else if (part.isMimeType("text/html")) {
            				htmlTextPart = part;
            			}
            		}
            		
            		if (clearTextPart != null) {
            			result = (String)clearTextPart.getContent();
            		} else if (htmlTextPart != null) {
            			result = (String)htmlTextPart.getContent();
            		} 
            	} else if (contentObject instanceof String) {
    				// The CPIM parse works on the raw decoded stream; when it returns null the
    				// string content from JavaMail is used as it is.
    				result = ChatUtils.parseCpimMessageText(getUTF8Content(m));
    				if (result == null) {
    					result = (String)contentObject;
    				}
    			} else {
    				try {
    					result = getUTF8Content(message);
    				} catch (Exception e) {
    					result = null;
    				}
    			}
            }
        } catch(Exception e) {
        	result = null;
        }
        return result;
    }    
    
    /**
     * Reads the whole decoded body stream as UTF-8 in 1024-character chunks. Copying only
     * charsRead characters keeps a short last chunk from adding padding: a 2500-character body is
     * read as 1024, 1024 and 452.
     */
    public static String getUTF8Content(MimeMessage message) {
		InputStreamReader isr = null;
		try {
			isr = new InputStreamReader(message.getInputStream(), Charset.forName("UTF-8"));
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (MessagingException e1) {
			e1.printStackTrace();
		}
		
		StringBuilder content = new StringBuilder();
		int bufferSize = 1024;
		char[] buffer = new char[bufferSize];
		try {
			for (int charsRead = isr.read(buffer); charsRead != -1; charsRead = isr.read(buffer)) {
			    content.append(Arrays.copyOf(buffer, charsRead));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return content.toString();
    }
    
    /**
     * Closes the root folder with expunge, then the store, ignoring errors; both fields are nulled
     * so that isOpen is false until the next openStore.
     */
    private void closeStore() {
        if(mDefaultFolder != null) {
	    	try {
	    		if (mDefaultFolder.isOpen()) {
	    			mDefaultFolder.close(true);
	    		}
			} catch (MessagingException e) {
				e.printStackTrace();
			}
	    	mDefaultFolder = null;
        }
    	if (mStore != null) {
    		try {
				mStore.close();
			} catch (MessagingException e) { }
    		mStore = null;
    	}
    }
    
    /**
     * Takes host and port from settings. A suffix after the last colon overrides the default port,
     * so "server:993" gives host "server" and port 993. A suffix that is not a number leaves the
     * default port but still trims the host. An empty setting returns without connecting.
     */
    private void openStore() {
		// Get configuration
		int port = RcsSettings.getInstance().getDefaultMsrpPort();
		String host = RcsSettings.getInstance().getMessageStoreUrl();
		if (host.length() == 0) {
			return;
		}
    	int index = host.lastIndexOf(":");
    	if (index != -1) {
    		try {
    			String portString = host.substring(index+1);
    			port = Integer.parseInt(portString);
    		} catch(Exception e) { }
    		host = host.substring(0, index);
    	}
    	
    	if (logger.isActivated()) {
    		logger.debug("MessageStoreSync host: " + host);
    		logger.debug("MessageStoreSync port: " + port);
    	}
		
		// Init properties
		Properties props = new Properties();
		props.put("mail.store.protocol", "imap");
		props.put("mail.imap.host", host);
		props.put("mail.imap.port", Integer.toString(port));
		props.put("mail.imap.partialfetch", "false");
		props.put("mail.imap.fetchsize", "1600000");
		props.put("mail.imap.starttls.enable", "true");
		if (logger.isActivated()) {
			props.put("mail.debug", "true");
		}
		
		if(RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("du")) {
			props.put("mail.imap.auth.plain.disable", "true");
			props.put("mail.imap.timeout", "5000");
			props.put("mail.imap.connectiontimeout", "5000");
    		if (logger.isActivated()) {
    			logger.debug("du: set imaptimeout 5000 connectiontimeout 5000");
    		}
        }
    	// JavaMail creates the default session once per process and returns the same one later, so
    	// only the first call's properties apply; the host is also passed to connect directly.
    	Session session = Session.getDefaultInstance(props);
        try {
            mStore = session.getStore("imap");
            // If connect fails, mStore stays set while mDefaultFolder stays null, so isOpen is
            // false and closeStore can still release the store.
            mStore.connect(host, RcsSettings.getInstance().getMessageStoreUserName(), RcsSettings.getInstance().getMessageStoreUserPwd());
            mDefaultFolder = mStore.getDefaultFolder();

            // DU: list the default folder once right after connecting
        	if(RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("du")) {
                mDefaultFolder.list("*"); 
        	}
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (MessagingException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Runs synchronously, unlike deleteChatHistoty, which works on a background thread.
     */
    private void deleteGroupChatHistoty(String contributionId) {
		RichMessaging.getInstance().clearGroupChatHistory(contributionId);
    }

    
    /**
     * Queries the contact's messages and deletes their files and history on a new thread, so this
     * returns before anything is deleted; the contact is captured by the anonymous class.
     */
    private void deleteChatHistoty(String contact) {
    	if (logger.isActivated()) {
            logger.debug("deleteChatHistoty contact: " + contact);
    	}
    	Thread t = new Thread() {
    		@Override
    		public void run() {
        		Cursor cursor = null;
    			try {
    				cursor = RichMessaging.getInstance().getCursorForMessagesByContact(contact);
    				if (logger.isActivated()) {
    					logger.debug("deleteChatHistoty cursor count: " + cursor.getCount());
    				}
    				onDeleteResourcesQueryComplete(cursor, contact);
    			} catch (Exception e) {
    				if (logger.isActivated()) {
    					logger.error("MessageStoreManager ", e);
    				}
    			} finally {
    				if (cursor != null) {
    					cursor.close();
    				}
    			}
    		}
    	};
    	t.start();
    }
    

    /**
     * For each row it deletes the thumbnail and compressed image files, plus the _data file for
     * audio/amr messages. The database history is then cleared for the contact in international
     * format, even when the cursor is null.
     */
    private void onDeleteResourcesQueryComplete(Cursor cursor, String contact) {
    	if (cursor != null) {
        	// Remove attached files
            for(int i=0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                
                // Remove attached thumbnail
                String thumbnailFile = cursor.getString(cursor.getColumnIndex("thumbnail"));
                if (thumbnailFile != null) {
                    File file = new File(thumbnailFile);
                    if (file.exists()) {
                    	file.delete();
                    }
                }
                
                // Remove attached scaled thumbnail
                String scaledFileName = cursor.getString(cursor.getColumnIndex("compressed_image"));
                if (scaledFileName != null) {
                    File scaledFile = new File(scaledFileName);
                    if (scaledFile.exists()) {
                    	scaledFile.delete();
                    }
                }
                
                // Remove attached voice message file
                String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
                if (mimeType != null && mimeType.contains("audio/amr")) {
                	String voiceMessageFileName = cursor.getString(cursor.getColumnIndex("_data"));
                    if (voiceMessageFileName != null) {
                    	File voiceMessageFile = new File(voiceMessageFileName);
                        if (voiceMessageFile.exists()) {
                        	voiceMessageFile.delete();
                        }
                    }
                }
            }
        }
    	
        // Delete all entries in database
        RichMessaging.getInstance().clearHistory(PhoneUtils.formatNumberToInternational(contact));
    }
    
    /**
     * Both fields must be set: openStore can leave mStore set while getting the root folder
     * failed.
     */
    private boolean isOpen() {
    	return mDefaultFolder != null && mStore != null;
    }
    
    /**
     * Removes only the first local folder whose name appears inside the server folder's full name;
     * for example "default/tel:+15550001" removes a local entry "+15550001".
     */
    private void removeFolderFromList(List<MessageStoreFolder> folders, String folderName) {
    	for(int i = 0; i < folders.size(); i++) {
    		if(folderName.contains(folders.get(i).getFolder())) {
    			if (logger.isActivated()) {
    	            logger.debug("Onni: removed localfolder: " + folders.get(i).getFolder());
    			}
    			folders.remove(i);
    			break;
    		}
    	}
    }
    
    /**
     * Each remaining entry is cleared as group history or as contact history depending on its
     * group flag; contact clears run on background threads.
     */
    private void removeFoldersFromLocalStore(List<MessageStoreFolder> folders) {
    	for (int i=0; i<folders.size(); i++) {
    		if(folders.get(i).isGroupChat()) {
    			deleteGroupChatHistoty(folders.get(i).getFolder());
    		} else {
        		deleteChatHistoty(folders.get(i).getFolder());
    		}
    	}
    }
}
