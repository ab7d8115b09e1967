/*
 * Runs one chat conversation, one-to-one or group, for a chat screen: it owns a MessagingApi
 * connection and at most one current IChatSession, and passes session, participant, typing and
 * history events to the registered ChatSessionHandlerCB callbacks. Each constructor starts an
 * asynchronous message-history query and connects the API, and handleApiConnected then fetches,
 * adopts or rejoins a session and attaches chatSessionListener to it. Participants are kept in
 * mChatContacts, keyed by phone number, with a state string that the contact-list queries filter
 * on. Most binder callbacks post their work to mHandler so that session fields change on the
 * thread that built the handler. Sending picks a path from the API, IMS and session state, and
 * either sends at once, creates or restarts a session, or stores the message as pending or failed
 * in RichMessaging.
 */
package fi.dormeza.rcshub.chat;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.RcseMain;
import fi.dormeza.rcshub.application.ContactItem;
import fi.dormeza.rcshub.application.ContactPhoneNumbers;
import fi.dormeza.rcshub.application.SiltaHomeActivity;
import fi.dormeza.rcshub.contactsobserver.NotificationService;
import fi.dormeza.rcshub.filetransfer.FileTransferService;
import fi.dormeza.rcshub.platform.AndroidFactory;
import fi.dormeza.rcshub.provider.eab.ContactsManager;
import fi.dormeza.rcshub.provider.messaging.RichMessaging;
import fi.dormeza.rcshub.provider.messaging.RichMessagingData;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.LauncherUtils;
import fi.dormeza.rcshub.service.api.client.ClientApiException;
import fi.dormeza.rcshub.service.api.client.ClientApiListener;
import fi.dormeza.rcshub.service.api.client.ImsEventListener;
import fi.dormeza.rcshub.service.api.client.contacts.ContactInfo;
import fi.dormeza.rcshub.service.api.client.messaging.GeolocMessage;
import fi.dormeza.rcshub.service.api.client.messaging.GroupChatInfo;
import fi.dormeza.rcshub.service.api.client.messaging.IChatEventListener;
import fi.dormeza.rcshub.service.api.client.messaging.IChatSession;
import fi.dormeza.rcshub.service.api.client.messaging.IFileTransferSession;
import fi.dormeza.rcshub.service.api.client.messaging.IGroupChatSessionListener;
import fi.dormeza.rcshub.service.api.client.messaging.InstantMessage;
import fi.dormeza.rcshub.service.api.client.messaging.MessagingApi;
import fi.dormeza.rcshub.service.api.client.presence.PresenceInfo;
import fi.dormeza.rcshub.utils.PhoneUtils;
import fi.dormeza.rcshub.utils.Utils;
import fi.dormeza.rcshub.utils.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressLint("NewApi")
public class GenericChatSessionHandler implements ChatSessionHandlerInterface {
	
	/**
	 * Compared with RcsSettings.getImSessionStartMode(). With mode 0, checkSessionAcceptance
	 * accepts a session in state 3 while the handler is active. With mode 1, isComposing accepts
	 * such a session once the user starts typing.
	 */
	public static int IMS_START_MODE_ON_DISPLAY = 0;
	
	public static int IMS_START_MODE_ON_TYPING = 1;
	
	public static int IMS_START_MODE_REPLY = 2;
	
	/**
	 * Notification tag for one-to-one message notifications. showNotification posts under this tag
	 * with an id parsed from the contact number, and cancelNotificationForContact cancels the same
	 * tag and id.
	 */
	public  static String CHAT_MESSAGE_TAG="ChatMessage";
	
	public static String GROUP_CHAT_MESSAGE_TAG="GroupChatMessage";
		
	protected Logger logger = Logger.getLogger(getClass().getName());
	
	/**
	 * Created by the constructors or by reconnectMessagingApi. Every session lookup, creation,
	 * rejoin, restart and file-transfer call in this class goes through it.
	 */
	protected MessagingApi mMessagingApi=null;
	
	/**
	 * Becomes true in handleApiConnected and false on API disconnect, on API disable and in
	 * finalize. Sending, ending and rejecting sessions, composing and isFinished all branch on it.
	 */
	private boolean mMessagingApiConnected=false;
	
	/**
	 * Set once the API reports a disconnect or disable. reconnectMessagingApi then only calls
	 * connectApi again and keeps the listeners that are already registered.
	 */
	private boolean mMessagingApiReconnect=false;
	
	private Context mCtx=null;
		
	/**
	 * The one live session this handler drives. It is usually cleared through resetChatSession,
	 * which detaches chatSessionListener first, so callbacks from an old session stop reaching
	 * this handler.
	 */
	private IChatSession mChatSession = null;
	
	/**
	 * Set when the session reports it has started, or when it is fetched already in state 1.
	 * setDeliveryStatusAsDisplayed uses it to choose between reporting through the API and
	 * reporting in the session.
	 */
	private Boolean mChatSessionAccepted = false;
	
	private boolean mIsGroupChat = false;
	
	/**
	 * Passed in only by the second constructor. Together with mChatSessionAccepted it decides how
	 * displayed reports are sent.
	 */
	private boolean mAutoAccept = false;
	
	/**
	 * A Handler built with no Looper argument binds to the constructing thread's looper, so every
	 * Runnable posted from a binder callback runs on that thread.
	 */
	private Handler mHandler = null;
		
	/**
	 * The constructors store the caller's map itself, not a copy, so the caller sees changes made
	 * here. The keys are normally phone numbers, and values carry a state of "connected",
	 * "disconnected" or "departed".
	 */
	private HashMap<String, ContactItem> mChatContacts = new HashMap<String, ContactItem>();
		
	private String mSessionId;
	
	/**
	 * Whether the chat view is in front. When false, incoming messages raise a system
	 * notification. When true, sessions may be accepted on display and displayed reports are sent.
	 */
	private boolean mActive = true;
	
	/**
	 * Counts delivery reports whose status is "failed". Nothing in this class resets it.
	 */
	private int failedRecursiveMessages = 0;
	
	private List<ChatSessionHandlerCB> mCallbacks;
	
	/**
	 * Set when a group session ends. The next one-to-one fetchSession reloads history by contact
	 * only if it is set, then clears it.
	 */
	private boolean mFetchCursor = false;
	
	/**
	 * Chat id saved when the remote side terminates the session. getSessionId returns it once
	 * neither a session nor a session id is left.
	 */
	private String mPreviousChatId = null;

	
	/**
	 * Group chat id, used to rejoin or restart a group, to query its history and as its
	 * notification tag. It is refreshed from the session whenever a session is adopted, restarted
	 * or ends.
	 */
	private String mContributionId = null;
	
	private String mGroupChatDataBaseId = null;
	
	/**
	 * When true, a session that is terminated or aborted also tears down the whole handler through
	 * finalize.
	 */
	private boolean mLateFinalize = false;
	
	/**
	 * True while a rejoin started by createNewChatSession is waiting. It is cleared when the
	 * session starts, aborts or is terminated, and handleImError reads it to choose restart over
	 * abort.
	 */
	private boolean mIsRejoinOngoing = false;
	
	/**
	 * While true, fetchSession does not try to rejoin a group with no engine session. Each
	 * successful reinvite pass clears it.
	 */
	private boolean mIsRestarted = false;
	
	/**
	 * Set once every stored contact has departed. Cleared whenever a new or rejoined group session
	 * is set up.
	 */
	private boolean mIsGroupChatFinished = false;

    /**
     * Both listeners are kept so finalize can remove the IMS listener, and so
     * reconnectMessagingApi can tell whether any listeners are registered at all.
     */
    private ClientApiListener mMessagingApiListener = null;
    
    private ImsEventListener mImsEventListener = null;

    /**
     * Registered with the API in handleApiConnected for group chats only. It lets the handler pick
     * up a group session that the engine connects on its own for this handler's contribution id.
     */
    protected IGroupChatSessionListener mGroupChatListener = new IGroupChatSessionListener.Stub() {
        @Override
        public void handleGroupChatSessionConnected(final String sessionContributionId) throws RemoteException {
        	if (logger.isActivated()) {
        		logger.debug("handleGroupChatSessionConnected");
        	}

        	mHandler.post(new Runnable() {

    			@Override
    			public void run() {
    				// Ignores connections for other groups, and any connection while a session is
    				// already held, so an existing session is never replaced from here.
    				if (mIsGroupChat && mContributionId != null && sessionContributionId.equals(mContributionId)){
    					if ( mChatSession == null) {
    						try {
    							mChatSession = mMessagingApi.getGroupChatSession(mContributionId);
    						} catch (ClientApiException e) {
    							e.printStackTrace();
    						}
    						if (mChatSession != null) {
    							try {
    								mChatSession.addSessionListener(chatSessionListener);
    								mSessionId = mChatSession.getSessionID();
    							} catch (RemoteException e) {
    								e.printStackTrace();
    							}
    						} 
    					}
    				}
    			}
    		});
        }
    };
	    
    /**
     * Receives events from the current session. Composing, add-participant failures and received
     * messages reach the callbacks directly on the binder thread, while events that change session
     * or participant state are posted to mHandler.
     */
    protected IChatEventListener chatSessionListener = new IChatEventListener.Stub() {
    	
    	@Override
    	public void handleAddParticipantFailed(String participant)throws RemoteException {
    		if (mCallbacks != null) {
    			for(ChatSessionHandlerCB callback : mCallbacks) {
    				callback.ParticipantAddFailed(participant);
    			}
    		}
    	}   
    	
    	@Override
        public void handleAddParticipantSuccessful() throws RemoteException {
        }
    	
    	@Override
        public void handleConferenceEvent(final String participant, final String display, final String state, final String disconnectionMethod) throws RemoteException {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (logger.isActivated()) {
						logger.info("handleConferenceEvent participant: " + participant + ", state: " + state );
					}

					handleParticipantUpdate(participant,display, state, disconnectionMethod);

					if (mCallbacks != null) {
						for (ChatSessionHandlerCB callback: mCallbacks) {
							callback.ParticipantUpdated();
						}
					}
				}
			});	
        }
		
    	@Override
    	public void handleImError(int reason) throws RemoteException {
    		if (logger.isActivated()) {
    			logger.info("Generic chat IM error: " + reason);
    		}
  
    	
    		try{
    			if (mChatSession.isGroupChat()) {
    				updateParticipantsState("disconnected");
    			}
    			// Error 113 during a rejoin: the group chat is restarted instead
    			if (mIsRejoinOngoing && mContributionId != null && mChatSession.isGroupChat() && mChatSession.getSessionError() == 113) {
    				mHandler.post(new Runnable() {
        				@Override
        				public void run() {
        					restartGroupChat();
        				}
        			});
    			} else {
    				final int error = reason;
        			mHandler.post(new Runnable() {
        				@Override
        				public void run() {
        					try {
        						doHandleSessionAborted(error);
        					} catch (Exception ex) {
        						ex.printStackTrace();
        					}
        				}
        			});
    			}
    		} catch (Exception e){
    			handleSessionAborted(reason);
    		}
    	}
    	
    	@Override
    	public void handleIsComposingEvent(final String composingContact, final boolean isComposing) throws RemoteException {
    		if (logger.isActivated()) {
    			logger.info("is Composing " + isComposing);
    		}

		    if (mCallbacks != null){
				for(ChatSessionHandlerCB callback : mCallbacks) {
					callback.RemoteComposing(composingContact, isComposing);
				}	    			   	
		    }		
    	}
    	
    	@Override
    	public void handleMessageDeliveryStatus(final String messageId, final String status) throws RemoteException {
    		if (logger.isActivated()) {
    			logger.info("Generic chat Message delivery status");
    		}
    		// Only "failed" reports are counted, and the count is only logged. Other statuses
    		// reach no callback from here.
    		if (status.equals("failed")) {
    			if (logger.isActivated()) {
    				logger.error("Sending message failed");
    			}	
    				failedRecursiveMessages += 1;
    				if (failedRecursiveMessages >= 2) {
    				}
    		}
    	}
    	

    	@Override
    	public void handleReceiveMessage(final InstantMessage message) throws RemoteException {
    		if (logger.isActivated()) {
    			logger.info("Generic chat Receive message");
    		}
    		
    		signalCallback(6);
    		
    		for(ChatSessionHandlerCB callback : mCallbacks) {
				callback.RemoteComposing(message.getRemote(), false);
			}
			
    		if (!mActive) {
                // The remote is a URI, so the bare number is pulled out and looked up in
                // mChatContacts. A sender missing from the map gets no notification.
                String phonenumber = PhoneUtils.extractNumberFromUri(message.getRemote());
    			ContactItem item = getContactItemByNumber(phonenumber);
    			if (item!= null){
    				showNotification(mCtx, phonenumber, ChatUtils.getDisplayForContactItem(item) , mChatSession.getSessionID(),
    						null, message,mChatSession.isGroupChat(),mChatSession.isStoreAndForward(), mChatSession.getChatID());
    			}
    		}
    		
			 
    	}
    	
    	@Override
		public void handleReceiveGeoloc(GeolocMessage geoloc)throws RemoteException {
		}

    	
    	@Override
		public void handleSessionAborted(final int reason) throws RemoteException {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						doHandleSessionAborted(reason);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}

    	@Override
    	public void handleSessionStarted() throws RemoteException {
    		// The flags are set at once on the binder thread, so a send made before the posted
    		// Runnable runs already sees the session as accepted.
    		signalCallback(9);
			mChatSessionAccepted = true;
			mIsRejoinOngoing = false;

			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (logger.isActivated()) {
						logger.info("mIsRestart: " + mIsRestarted);
					}
					try {
						String eventName = mIsGroupChat ? Utils.EVENT_GATEGORY_START_GROUP_CHAT:Utils.EVENT_GATEGORY_START_CHAT;
						// Failures in the tracking call, including a failed cast of the
						// application context, are swallowed so they cannot stop the reinvite step
						// below.
						Utils.sendEventToTracker((RcseMain) mCtx.getApplicationContext(), eventName, "ChatView");
					} catch (Exception e) {
					}
					try {
						if (mChatSession!=null) {
							if (mChatSession.isGroupChat()) {
								// Participants stored for this chat whose entry here is
								// "disconnected" are invited again once the group session is up.
								reInviteInvitedContactsIfNotInSession(RichMessaging.getInstance().
										getGroupChatParticipantsForReinvite(mChatSession.getChatID()));
								mIsRestarted = false;
							}

						}
					} catch (RemoteException e) {

					}
				}
			});	
    	}
    	
    	@Override
		public void handleSessionTerminatedByRemote() throws RemoteException {
    		// Posted so the teardown in doHandleSessionTerminated runs on the handler thread, like
    		// the other state changes.
    		mHandler.post(new Runnable() {
				public void run() {
					try {
						doHandleSessionTerminated();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}
	};
	  
	@SuppressLint("HandlerLeak")
	public GenericChatSessionHandler(Context ctx,String sessionId,HashMap<String, ContactItem> chatContacts,String contributionId) {
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				}
			}
		};
		if (mCallbacks == null) {
			mCallbacks = new CopyOnWriteArrayList<ChatSessionHandlerCB>();
		}
	    mContributionId = contributionId;
		mCtx = ctx;
		mSessionId = sessionId;
		mChatContacts = chatContacts;
		fetchContactsFromAddressBook(getAllContactItems());
		mIsGroupChatFinished = false;
		// The counts read the map as it was passed in, because the address-book task started on
		// the previous line runs in the background.
		if (getActiveContacts().size() == 1 && getInActiveContacts().size() == 0 && contributionId == null) {
		    requestMessageHistoryCursorByContact(getActiveContacts().get(0));	
		} else if( sessionId != null) { 
			if (contributionId != null) {
				requestMessageHistoryCursorByChat(contributionId);
			} else {
				String CID = RichMessaging.getInstance().getGroupChatId(sessionId);
				if (CID != null) {
					requestMessageHistoryCursorByChat(CID); 
				} else {
					requestMessageHistoryCursorBySession(sessionId);	
				}
			}	
		} 
	
		// Listeners are registered before connectApi so that the connected event is not missed.
		mMessagingApi = new MessagingApi(mCtx);
		mMessagingApi.addApiEventListener(createApiListener());
		mMessagingApi.addImsEventListener(createImsListener());
		mMessagingApi.connectApi();	
	}
	
	@SuppressLint("HandlerLeak")
	public GenericChatSessionHandler(Context ctx,String sessionId,HashMap<String, ContactItem> chatContacts,String contributionId,boolean isGroupChat,boolean isAutoAccepted) {
		mIsGroupChat = isGroupChat;
		mAutoAccept = isAutoAccepted;
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				}
			}
		};
		if (mCallbacks == null) {
			mCallbacks = new CopyOnWriteArrayList<ChatSessionHandlerCB>();
		}
	    mContributionId = contributionId;
		mCtx = ctx;
		mSessionId = sessionId;
		mChatContacts = chatContacts;
		fetchContactsFromAddressBook(getAllContactItems());
		mIsGroupChatFinished = false;
		if (getActiveContacts().size() == 1 && getInActiveContacts().size() == 0 && contributionId == null) {
		    requestMessageHistoryCursorByContact(getActiveContacts().get(0));	
		} else if( sessionId != null) { 
			if (contributionId != null) {
				requestMessageHistoryCursorByChat(contributionId);
			} else {
				String CID = RichMessaging.getInstance().getGroupChatId(sessionId);
				if (CID != null) {
					requestMessageHistoryCursorByChat(CID); 
				} else {
					requestMessageHistoryCursorBySession(sessionId);	
				}
			}	
		} 
	
		mMessagingApi = new MessagingApi(mCtx);
		mMessagingApi.addApiEventListener(createApiListener());
		mMessagingApi.addImsEventListener(createImsListener());
		mMessagingApi.connectApi();	
	}
	

	@Override
	public void addCallback(ChatSessionHandlerCB callback) {
		if (mCallbacks == null) {
			mCallbacks = new CopyOnWriteArrayList<ChatSessionHandlerCB>();
		}
		mCallbacks.add(callback);
	}

	@Override
		
	public void removeCallback(ChatSessionHandlerCB callback) {
		if (mCallbacks != null) {
			if (callback != null) {
				if (mCallbacks.contains(callback)) {
					mCallbacks.remove(callback);
				}	
			}
		}
	}
	
	/**
	 * Before the API is connected, only the id is stored, and handleApiConnected fetches it later.
	 * Once connected there are three cases: no current session, a different session id, or the
	 * same id, which is re-fetched with the listener attached again. A null id does nothing.
	 */
	public void replaceSession(String sessionId) {
		if (sessionId != null) {
			if (logger.isActivated()) {
				logger.info("Generic chat session replaceSession: " + sessionId + "API Connected:"+ mMessagingApiConnected );
			}
			if (mMessagingApiConnected && mMessagingApi != null) {
				try {
					if (mChatSession != null) {
						if (logger.isActivated()) {
							logger.info("replaceSession earlier id: " + mChatSession.getSessionID());
						}
						// A different id: the new session is looked up first, and if the engine
						// has none, nothing changes. If the current session is in state 3 and was
						// not started by the remote side, the new one is rejected and the current
						// one kept. Otherwise the current session is cancelled and the new one
						// adopted.
						if (!mChatSession.getSessionID().equals(sessionId)) {	
							IChatSession temp = mMessagingApi.getChatSession(sessionId);
							if (temp != null) {
								int state = mChatSession.getSessionState();
								boolean isMt = mChatSession.isMobileTerminating();
								if (logger.isActivated()) {
									logger.info("replaceSession earlier session state:" + state + ", is mobile terminating: " + isMt);
								}

								// Earlier outgoing session still pending: keep it and reject the new one
								if (state == 3 && isMt == false) {
									if (logger.isActivated()) {
										logger.info("replaceSession reject new one");
									}
									try {
										temp.rejectSession();
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									if (logger.isActivated()) {
										logger.info("replaceSession cancel earlier session");
									}
									try {
										mChatSession.cancelSession();
									} catch (Exception e) {
										e.printStackTrace();
									}
									mChatSession = temp;
									// Unlike resetChatSession, this path does not remove the
									// listener from the cancelled session before switching.
									mChatSession.addSessionListener(chatSessionListener);
									checkSessionAcceptance();
								}
							}
						} else { 
							if (logger.isActivated()) {
								logger.info("replaceSession restart listener");
							}
							// Detaching and re-fetching the same id avoids adding
							// chatSessionListener to one session twice.
							resetChatSession();
							mChatSession = mMessagingApi.getChatSession(sessionId);
							if (mChatSession != null) {
								mChatSession.addSessionListener(chatSessionListener);
								checkSessionAcceptance();
							}
						}
					} else {
						if (logger.isActivated()) {
							logger.info("replaceSession earlier session not exists");
						}
						mChatSession = mMessagingApi.getChatSession(sessionId);
						if (mChatSession != null) {
							if (logger.isActivated()) {
								logger.info("replaceSession new session set");
							}
							mChatSession.addSessionListener(chatSessionListener);
							checkSessionAcceptance();
							// Refreshes participant states from the stored per-contact group
							// status, then invites again those left disconnected.
							if (mChatSession.isGroupChat()) {
								updateParticipantsStates(mChatSession.getChatID());
								try {
									reInviteInvitedContactsIfNotInSession(RichMessaging.getInstance().
											getGroupChatParticipantsForReinvite(mChatSession.getChatID()));
									mIsRestarted = false;
								} catch (RemoteException e) {

								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
			    mSessionId = sessionId;
			}
		}
	}
	
	public boolean isMessagingApiConnected() {
		return mMessagingApiConnected;
	}
	
	/**
	 * After a drop, the existing listeners are kept and only connectApi is called again. If no
	 * listeners were ever registered, the API object is created if needed and fully wired. In any
	 * other case, for example listeners registered but no drop seen, nothing happens.
	 */
	public void reconnectMessagingApi() {
		if (mMessagingApiReconnect && mMessagingApi != null) {
			mMessagingApi.connectApi();	
		}
		else if (mMessagingApiListener == null && mImsEventListener == null) {
			if (mMessagingApi == null) {
				mMessagingApi = new MessagingApi(mCtx);
			}
			mMessagingApi.addApiEventListener(createApiListener());
			mMessagingApi.addImsEventListener(createImsListener());
			mMessagingApi.connectApi();
		}		
	}
    /**
     * Codes sent from this class: 1 API connected, 2 API disabled, 3 API disconnected, 4 IMS
     * connected, 5 IMS disconnected, 6 message received, 9 session started, 10 aborted, 11
     * terminated by remote, 14 every group participant departed. An exception in one callback ends
     * the loop, so later callbacks miss that event.
     */
    protected  void signalCallback(int state) {
    	try {
        	if (mCallbacks != null) {
    			for(ChatSessionHandlerCB callback : mCallbacks) {
    				callback.sessionUpdated(state);
    			}	
    		}
    		
    	} catch (Exception e) {
    		if (logger.isActivated()) {
    			logger.error("Could not send callback. state: " + state);
    		}
    	}
    }
    
	
    /**
     * The listener is kept in mMessagingApiListener. That field only being non-null is what
     * reconnectMessagingApi checks to avoid registering a second set of listeners.
     */
    protected ClientApiListener createApiListener() {
        mMessagingApiListener = new ClientApiListener() {
            public void handleApiDisconnected() {
            	if (logger.isActivated()) {
            		logger.info("handleApiDisconnected");
            	}
            	// The session is dropped after the callbacks are told. The stored mSessionId
            	// stays, so the next connect fetches the same session again.
            	try {
				    mMessagingApiConnected = false;
				    mMessagingApiReconnect = true;
				    signalCallback(3);
				    resetChatSession();
            	}catch (Exception e) {
            	}
            }
            
            public void handleApiDisabled() {
            	if (logger.isActivated()) {
            		logger.info("handleApiDisabled");
            	}
            	try {
            		mMessagingApiConnected = false;
            		mMessagingApiReconnect = true;
            		signalCallback(2);
            		resetChatSession();
            		
            	}catch (Exception e) {
            	}
            }
            // The connected flag is set before the callbacks run, so they can send straight away.
            // With a stored session id, that session is fetched. Without one, the handler tries to
            // reuse the engine's existing session with its single connected contact.
            public void handleApiConnected() {
                if (logger.isActivated()) {
                    logger.info("Messaging API connected");
            	}
            	mMessagingApiConnected = true;
            	signalCallback(1);
            	if (mSessionId != null) {
				    try {
					    // A non-null session id means fetchSession never creates a session, so the
					    // empty contact list and null subject are never used here.
					    fetchSession(mSessionId, new ArrayList<String>(), null);
                    	if (mChatSession != null) {
                    		if (mChatSession.isGroupChat()) {       		
                    			updateParticipantsStates(mChatSession.getChatID());
                       		}
                    	}
                    	// Queued messages are flushed only for a session in state 1, and for group
                    	// chats only when group store-and-forward is enabled in settings.
                    	if (mChatSession != null && (!mChatSession.isGroupChat() || 
            					RcsSettings.getInstance().isGroupChatStoreForwardSupported())
            				    && mChatSession.getSessionState() == 1 ) {
					    		mChatSession.sendPendingMessages();
                    	}
				    } catch (Exception e) {
                    	e.printStackTrace();
                    }
			    } else {
			        // An engine session is adopted only if it has exactly one participant. This
			        // keeps a group session that happens to include the contact from being taken
			        // as the one-to-one chat.
			        if (mChatSession == null && !getActiveContacts().isEmpty() && getActiveContacts().size() == 1) {
                    	try {   		
                    		IChatSession chatSession = mMessagingApi.getActiveChatSessionWith(getActiveContacts().get(0));

                        	if (chatSession != null && chatSession.getParticipants().size() == 1) {
                        		mChatSession = chatSession;
                        		mChatSession.addSessionListener(chatSessionListener);
                        		checkSessionAcceptance();
                   		    }
                    	}catch(Exception e) {
                    		e.printStackTrace();
                    	}
			        }
			    }	
			    // Runs on every connect while mIsGroupChat is set, including reconnects.
			    if (mIsGroupChat) {
                	try {
	    				mMessagingApi.addGroupChatSessionListener(mGroupChatListener);
	    			} catch (ClientApiException e1) {
	    				e1.printStackTrace();
	    			}	                		
                } 					
            }
        };
        
        return mMessagingApiListener;
    }
    
    /**
     * The reason-carrying disconnect variant sends no callback. Only the two plain variants send
     * codes 5 and 4.
     */
    protected ImsEventListener createImsListener() {
    	mImsEventListener = new ImsEventListener() {
            public void handleImsDisconnected() {
            	signalCallback(5);
            }

            @Override
            public void handleImsDisconnected(int reason) {
            }
            
            public void handleImsConnected() {
            	signalCallback(4);
            }
        };
        
        return mImsEventListener;
    }
    
	/**
	 * Called directly by doHandleSessionTerminated and doHandleSessionAborted when late finalize
	 * is set. The API teardown runs only while connected: it removes this handler from
	 * NotificationService by contribution id, removes listeners and disconnects. The current
	 * session is always detached, connected or not.
	 */
	public void finalize() {
		if (mMessagingApi != null && mMessagingApiConnected) {
			if (logger.isActivated()) {
				logger.info("MessagingApi finalize");
			}

		    try {
		    	NotificationService.removeSessionHandler(getContributionId());		    	
				mMessagingApi.removeAllApiEventListeners();
				mMessagingApi.removeImsEventListener(mImsEventListener);
				if (mIsGroupChat) {
					try {
						mMessagingApi.removeGroupChatSessionListener(mGroupChatListener);
					} catch (ClientApiException e1) {
					}
				}
				mMessagingApi.disconnectApi();
				mMessagingApiListener = null;
				mImsEventListener = null;
				mMessagingApiConnected = false;
			    
				
			    } catch (Exception e) {
			    	e.printStackTrace();
			    	if (logger.isActivated()) {
					    logger.error("Error on finalizing chat session handler");
			    	}
		    }
		}
		resetChatSession();
	}
	
	/**
	 * True once the API object is gone or not connected, which includes after finalize and after
	 * any API disconnect.
	 */
	public boolean isFinished() {
		return (mMessagingApi==null || mMessagingApiConnected==false);
	}
	
	/**
	 * Detaches chatSessionListener before dropping the reference so the old session cannot call
	 * back into this handler. A failure while removing is printed and the reference is still
	 * cleared.
	 */
	private void resetChatSession(){
		if (mChatSession != null) {
			try {
				mChatSession.removeSessionListener(chatSessionListener);
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		mChatSession = null;
	}
	
	@Override
	public void setLateFinalize(boolean finalize) {
		mLateFinalize = finalize;

	}
	
	@Override
	public boolean isSessionAliveWithContact(String contact) {
		boolean ret = false;

		if (mChatSession != null) {
			try {
				if (!mChatSession.isGroupChat()) {
					int state = mChatSession.getSessionState();
					if (state == 1 || state == 3) {
						String remote = PhoneUtils.extractNumberFromUri(mChatSession.getRemoteContact());
						ret = remote.equals(contact);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	
		return ret;
	}
	
	/**
	 * True only for a session in state 1 or 3. A missing session or a failing remote call gives
	 * false.
	 */
	public boolean isSessionAlive() {
		boolean ret = false;
		if (mChatSession != null) {
			try {
				int state = mChatSession.getSessionState();
				if (state == 1 || state == 3) {
					ret = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * Stricter than isSessionAlive: only state 1 counts.
	 */
	public boolean isSessionEstablished() {
		boolean ret = false;
		if (mChatSession != null) {
			try {
				int state = mChatSession.getSessionState();
				if (state == 1) {
					ret = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * A null session id creates a new session through createNewChatSession with the given contacts
	 * and subject. Otherwise the engine's session with that id is adopted, participants and
	 * history are refreshed and acceptance is checked. If the engine no longer has that session,
	 * the group is rejoined under the conditions below. ClientApiException is swallowed; any other
	 * exception is passed to the caller.
	 */
	protected void fetchSession(String sessionId, List<String>contact, String subject) throws Exception {
		try {
			if (sessionId != null) {
				try {
					if (logger.isActivated()) {
						logger.info("Fetch chat session from engine");
					}
					// The old session is detached before lookup, so a failed lookup leaves
					// mChatSession null rather than pointing at a session without a listener.
					resetChatSession();
					mChatSession = mMessagingApi.getChatSession(sessionId);
					if (mChatSession != null) {
						if (mChatSession.getSessionState() == 1) {
							mChatSessionAccepted = true;
						}
						mChatSession.addSessionListener(chatSessionListener);
						mSessionId = mChatSession.getSessionID();
						// Participants reported by the session are marked connected only for
						// one-to-one chats, or for a group whose stored map has exactly one
						// connected contact.
						if (! mChatSession.isGroupChat() || (mChatSession.isGroupChat() && getActiveContacts().size() == 1)) { 
							List<String> activePartipants = mChatSession.getParticipants();
							for (String participant: activePartipants) {
								updateChatContactState(participant, "connected");
							}
							if (mChatSession.isGroupChat()) {
								if (mCallbacks != null) {
									for (ChatSessionHandlerCB callback: mCallbacks) {
										callback.ParticipantUpdated();
									}
								}
							}
						}
						// One-to-one history is reloaded by contact only after a group session
						// ended and set mFetchCursor. Group chats always reload by chat id, and
						// the flag is cleared either way.
						if (!mChatSession.isGroupChat() && getActiveContacts().size() > 0) {
							if (mFetchCursor) {
							    requestMessageHistoryCursorByContact(getActiveContacts().get(0));	
							}
							mFetchCursor = false;
						} else { 
							requestMessageHistoryCursorByChat(mChatSession.getChatID());
							mFetchCursor = false;																	
						}
						checkSessionAcceptance();
						if (mChatSession.getSessionState() == 1) {
							if (mChatSession.isGroupChat()) {
								reInviteInvitedContactsIfNotInSession(RichMessaging.getInstance().
										getGroupChatParticipantsForReinvite(mChatSession.getChatID()));
								mIsRestarted = false;
							}
						}

					} else {
						// No rejoin after an explicit restart, for a chat with at most one
						// connected contact, or without a contribution id.
						if (
							!mIsRestarted
							&& (getActiveContacts().size() > 1)
							&& (mContributionId != null)
						){
							mChatSession = mMessagingApi.rejoinGroupChatSession(mContributionId);
							if (mChatSession != null) {
								mChatSession.addSessionListener(chatSessionListener);
								mSessionId = mChatSession.getSessionID();							
								requestMessageHistoryCursorByChat(mChatSession.getChatID());
				    			}		
						}
				    }
					if (logger.isActivated()) {
						logger.info("Chat session fetched");
					}
				} catch (ClientApiException e) {
				}
			} else {
				createNewChatSession(contact, subject);
			}
		} catch (Exception e) {
			throw e;	
		}
	}
	
	/**
	 * Same fallback as the constructors: contribution id first, then the group chat id stored for
	 * the session, then the bare session id. Nothing is queried when both ids are null.
	 */
	public void requestMessageHistoryForGroupChat() {
		if (mContributionId != null) {
			requestMessageHistoryCursorByChat(mContributionId);
		} else {
    		if (mSessionId != null) {
    			String CID = RichMessaging.getInstance().getGroupChatId(mSessionId);
    			if (CID != null) {
    				requestMessageHistoryCursorByChat(CID); 
    			} else {
    				requestMessageHistoryCursorBySession(mSessionId);
    			} 	
    		}
		} 		
	}
	
	/**
	 * Groups with a contribution id are rejoined when the stored group info has a non-empty rejoin
	 * id, and restarted otherwise. Groups without one start a new ad hoc session, and one-to-one
	 * chats start with the first contact in the list. Only a session whose error is 0 gets the
	 * listener and has its ids copied into mSessionId and mContributionId.
	 */
	private void createNewChatSession(List<String> contact, String subject) {
		if (logger.isActivated()) {
			logger.info("Create new chat session or restart");
		}
		resetChatSession();
		try {
			if (mIsGroupChat) {
				if (mContributionId != null) {
					GroupChatInfo info = RichMessaging.getInstance().getGroupChatInfo(mContributionId);
					if (( info!= null) && (info.getRejoinId() != null) && info.getRejoinId().length() > 0) {
						mChatSession = mMessagingApi.rejoinGroupChatSession(mContributionId);
						if (mChatSession != null) {
							mIsRejoinOngoing = true;
							mIsGroupChatFinished = false;
							// sendMessage passes the text to send as subject. On a rejoin it is
							// stored as a pending group message and sent right away only if the
							// session is already in state 1.
							if (subject != null) {
								RichMessaging.getInstance().addPendingGroupChatMessageWithSessionId(null, subject, mChatSession.getSessionID(), mChatSession.getChatID());
								if ((!mChatSession.isGroupChat() || 
										RcsSettings.getInstance().isGroupChatStoreForwardSupported())
								    && mChatSession.getSessionState() == 1 ) {
									mChatSession.sendPendingMessages();
								}
							}
						}
					} else { 			
						mIsRejoinOngoing = false;
						mIsGroupChatFinished = false;
						mChatSession = mMessagingApi.restartGroupChatSession(mContributionId);
					}	
				} else {	
					mChatSession = mMessagingApi.initiateAdhocGroupChatSession(contact, subject);	
					if (mChatSession != null) { 
						mIsGroupChatFinished = false;
						// Cleared so the id is taken from the new session below instead of
						// pointing at an earlier session.
						mSessionId = null;
					}
				}	
			} else {
				// Throws IndexOutOfBoundsException for an empty contact list, which is not among
				// the exceptions caught below.
				mChatSession = mMessagingApi.initiateOne2OneChatSession(contact.get(0), subject);						
			}
			if (mChatSession != null) {
					if (logger.isActivated()) {
						logger.info("Chat session error: " + mChatSession.getSessionError());
					}
					// Rejoin failed with error 113: restart the group chat instead
					if (mChatSession.isGroupChat() && mChatSession.getSessionError() == 113) {
							mIsRejoinOngoing = false;
							mChatSession = mMessagingApi.restartGroupChatSession(mContributionId);
					}
			}
			if (mChatSession != null && mChatSession.getSessionError() == 0) {
				mChatSession.addSessionListener(chatSessionListener);
				mSessionId = mChatSession.getSessionID();
				mContributionId = mChatSession.getChatID();
				if (!mChatSession.isGroupChat() && getActiveContacts().size() > 0) {
				    requestMessageHistoryCursorByContact(getActiveContacts().get(0));	
				} else { 
					requestMessageHistoryCursorByChat(mChatSession.getChatID());
				}
			}
		} catch (ClientApiException e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each number in the list whose stored contact is "disconnected", that contact is
	 * collected, and all of them are invited in one addParticipants call with an empty subject.
	 * Numbers missing from mChatContacts are skipped.
	 */
	private void reInviteInvitedContactsIfNotInSession(List<String> list) {
		if (logger.isActivated()) {
			logger.debug("reInviteInvitedContactsIfNotInSession");
		}
		ArrayList<ContactItem> temp = new ArrayList<ContactItem>();
		for (int i = 0; i < list.size(); i++){
			String invited = list.get(i);
			ContactItem item = getContactItemByNumber(invited);
			if (item != null) {
				if ("disconnected".equals(item.getState())) {
					temp.add(item);
					if (logger.isActivated()) {
						logger.debug("Reinvite following contact: " + temp);
					}
				}
			}
		}
		if (temp.size() > 0) {
			try {
				addParticipants(temp, "");
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends through the API without a session, to the first contact in getAllContacts. With the
	 * API up but IMS down, the text is stored as pending for a single connected contact or as a
	 * failed group message. With the API down, it is stored as pending for a single connected
	 * contact after a reconnect is requested. Every other case throws RemoteException so the
	 * caller can report it.
	 */
	public void sendStandaloneMessage(String msg) throws Exception {
		
		if (getAllContacts().isEmpty()) {
			if (logger.isActivated()) {
				logger.info("no contact to reply");
			}
			throw new RemoteException();
		}
		
		if (mMessagingApiConnected) {
		    // When IMS is down, the text is stored instead of sent. A single connected contact
		    // gets a pending one-to-one message; otherwise a group with both ids gets a failed
		    // group message; otherwise the call throws.
		    if ( !mMessagingApi.isImsConnected(AndroidFactory.getApplicationContext())) {
		       	if (!getActiveContacts().isEmpty() && getActiveContacts().size() == 1) {
		       	    RichMessaging.getInstance().addPendingChatMessageWithoutSession(getActiveContacts().get(0), msg);			       
			    } else {
			        if (mContributionId != null && mSessionId != null) {
			        	RichMessaging.getInstance().addFailedGroupChatMessageWithSessionId(null, msg, mSessionId , mContributionId);
			        } else {
			        	throw new RemoteException();
			        }
			    }			    
		    } else {
		    	if (logger.isActivated()) {
					logger.info("Send standalone message: " + msg + ", Contact: " + getAllContacts().get(0));
				}
		    	mMessagingApi.sendStandaloneMessage(getAllContacts().get(0), msg);
		    }
		} else {
		    reconnectMessagingApi();
		    if (getActiveContacts().size() != 1) {
		        throw new RemoteException();
		    }
		    RichMessaging.getInstance().addPendingChatMessageWithoutSession(getActiveContacts().get(0), msg);
		}	
	}
	
	@Override
	public void sendMessage(String msg) throws Exception {
		if (getActiveContacts().isEmpty() && getInActiveContacts().isEmpty() && mChatSession == null) {
			if (logger.isActivated()) {
				logger.info("no contact to reply");
			}
			throw new RemoteException();
		}
		
		if (mMessagingApiConnected ) {
		    if ( !mMessagingApi.isImsConnected(AndroidFactory.getApplicationContext())) {
			       	if (!getActiveContacts().isEmpty() && getActiveContacts().size() == 1) {
					       RichMessaging.getInstance().addPendingChatMessageWithoutSession(getActiveContacts().get(0), msg);			       
				    } else {
				        if (mContributionId != null && mSessionId != null) {
				        	RichMessaging.getInstance().addFailedGroupChatMessageWithSessionId(null, msg, mSessionId , mContributionId);
				        } else {
				        	throw new RemoteException();
				        }
				    }			    
		     } else {
				List<String> contacts = getAllContacts();		
				if (mChatSession != null) {
					// State 0 or 2 makes a new session with the text as its first message. State 1
					// sends at once. For state 3, a one-to-one session started here is replaced by
					// a new one, while an incoming or group session queues the text with
					// createPendingMessage. Any other state does nothing.
					if (mChatSession.getSessionState() != 0 && mChatSession.getSessionState() != 2) {
						if (mChatSession.getSessionState() == 1) {
							if (! mChatSession.isGroupChat()) {
								String messageId = mChatSession.sendMessage(msg);
								// A null message id means the one-to-one send was refused. The
								// text is then kept as a pending message when exactly one contact
								// is connected.
								if (messageId == null) {
									if (logger.isActivated()) {
										logger.error("could not send message, reset session");
									}
									if (getActiveContacts().size() == 1) {
								        RichMessaging.getInstance().addPendingChatMessageWithoutSession(getActiveContacts().get(0), msg);
								    }							
								}
							} else {
								mChatSession.sendMessage(msg);
							}	
						} else if (mChatSession.getSessionState() == 3) {
							if (mChatSession.isMobileTerminating() == false && mChatSession.isGroupChat() == false) {
								fetchSession(null, contacts, msg);
							} else {
								mChatSession.createPendingMessage(msg);
							}
						}
					} else {
						fetchSession(null, contacts, msg);
					}	
				} else {
					if (logger.isActivated()) {
						logger.info("no session available, create new");
					}
					// With no session, the group session is fetched again only if both ids are
					// known and the engine still has it. The text is then sent on it, or a new
					// session is created carrying the text. Otherwise a new session is created.
					if (mContributionId != null && mSessionId != null && mMessagingApi.getChatSession(mSessionId) != null) {	
						fetchSession(mSessionId, contacts, msg);
						if (mChatSession == null)  {
							createNewChatSession(contacts, msg);	
						} else {
							updateParticipantsStates(mContributionId);
							mChatSession.sendMessage(msg);
						}
					} else {
						fetchSession(null, contacts, msg);	
					}	
				}	
		    }
		} else {
			// Stored as a pending message before reconnecting so it is not lost. With neither a
			// single connected contact nor both group ids, nothing is stored.
			if (getActiveContacts().size() == 1) {
		         RichMessaging.getInstance().addPendingChatMessageWithoutSession(getActiveContacts().get(0), msg);
		     } else if (mContributionId != null && mSessionId != null) {
		    	 RichMessaging.getInstance().addPendingGroupChatMessageWithSessionId(null, msg, mSessionId , mContributionId);
		     }
		    reconnectMessagingApi();		
		}	
		
	}
	
	/**
	 * Forwards only while both the API and IMS are connected. Otherwise the call does nothing and
	 * the caller is not told.
	 */
	public void forwardMessage(List<String> contacts, String msg) {
		if (logger.isActivated()) {
			logger.info("forwardMessage: " + msg);
		}
		if (mMessagingApiConnected) {
			try {
				if (mMessagingApi.isImsConnected(AndroidFactory.getApplicationContext())){
					mMessagingApi.forwardMessage(contacts, msg);
				}
			} catch (ClientApiException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Counts every chat session the engine holds, not just this handler's. The count is 0 while
	 * the API or IMS is down.
	 */
	public int getActiveChatSessionCount() {
		int count = 0;
		if (mMessagingApiConnected) {
			try {
				if (mMessagingApi.isImsConnected(AndroidFactory.getApplicationContext())){	
					count = mMessagingApi.getChatSessions().size();
				}
			} catch (ClientApiException e) {
				e.printStackTrace();
			}
		}
		if (logger.isActivated()) {
			logger.info("getActiveChatSessionCount: " + count);
		}
		return count;
	}
	
	@Override
	public int endSession() throws RemoteException {
		if (mMessagingApiConnected) {
			if (mChatSession != null) {
				mChatSession.cancelSession();	
			}
		}
	return 0;
	}
	
	@Override
	public int rejectSession() throws RemoteException {
		if (mMessagingApiConnected) {	
			if (mChatSession != null) {
				mChatSession.rejectSession();
			}
		}
	return 0;
	}
	
	/**
	 * With start mode 1, typing accepts a session in state 3. The composing status is sent only
	 * once the session is in state 1, which may be right after that accept if the state has
	 * already changed.
	 */
	public void isComposing(Boolean isComposing) throws RemoteException {
		if (mMessagingApiConnected) {
			if (mChatSession != null) {
				if (RcsSettings.getInstance().getImSessionStartMode() == IMS_START_MODE_ON_TYPING && mChatSession.getSessionState() == 3) {
					mChatSession.acceptSession();
		    	}
				if (mChatSession.getSessionState() == 1) {
					mChatSession.setIsComposingStatus(isComposing);
				}	
			}
		}
	}
	
	@Override
	public Boolean isStoreAndForwardSession() throws RemoteException {
		return mChatSession != null ? mChatSession.isStoreAndForward() : false;
	}
	
	@Override
	public Boolean isGroupChatSession() {
		// Without a session, the stored mIsGroupChat flag answers. With one, the session answers,
		// and a failing remote call gives false.
		Boolean ret = mChatSession != null ? false : mIsGroupChat;
		try {
			if (mChatSession != null) {
				ret = mChatSession.isGroupChat();
			} 
		} catch (Exception e) {
		}
		return ret;
	}
	
	@Override
	public Boolean isOne2OneChatSession() throws RemoteException {
		return mChatSession != null ? !mChatSession.isGroupChat() : false;
	}
	
	/**
	 * Asks the current session. No session or a remote failure gives false. The next two methods
	 * follow the same pattern.
	 */
	public Boolean isMSRPFTSupportedInGroupChat() {
		Boolean ret = false;
		try {
			if (mChatSession != null) {
				boolean MSRPFT = mChatSession.isFileTransferOverMSRPSupportedByGroupChat();
				if (logger.isActivated()) {
					logger.info("isMSRPFTSupportedInGroupChat " + MSRPFT);
				}
				ret = MSRPFT;	
			} 
		} catch (Exception e) {
		}
		return ret;
	}
	
	public Boolean isFTThumbnailSupportedInGroupChat() {
		Boolean ret = false;
		try {
			if (mChatSession != null) {
				boolean FT = mChatSession.isFTThumbnailSupportedInGroupChat();
				 ret = FT;	
			} 
		} catch (Exception e) {
		}
		return ret;
	}

	public Boolean isGeolocSupportedByRemote() {
		Boolean ret = false;
		try {
			if (mChatSession != null) {
				boolean geoloc = mChatSession.isGeolocSupportedByRemote();
				 ret = geoloc;	
			} 
		} catch (Exception e) {
		}
		return ret;
	}
	
	@Override
	public String getSessionId() throws RemoteException {
		// Falls back from the live session's id to the stored session id, and then to the chat id
		// saved by the last remote termination.
		return mChatSession != null ? mChatSession.getSessionID() : mSessionId != null ? mSessionId : mPreviousChatId;
	}
	
	@Override
	public String getContributionId() {
		if (mChatSession != null) {
			try {
				return mChatSession.getChatID();
			} catch (Exception e) {
			}	
		} 
		return mContributionId;
	}
	
	@Override
	public String getRemoteContact() throws RemoteException {
		return mChatSession != null ? mChatSession.getRemoteContact() : null;
	}
	
	/**
	 * Falls back to the id set through setGroupChatDataBaseId only when neither a session nor a
	 * stored contribution id gives one.
	 */
	public String getGroupChatDataBaseId() {
		String ret = getContributionId();
		if (ret == null){
			ret = mGroupChatDataBaseId;
		}
		return ret;
	}
	
	public void setGroupChatDataBaseId(String id) {
		mGroupChatDataBaseId	= id;
	}
	
	@Override
	public List<String> getParticipants() throws RemoteException {
		return mChatSession != null ? mChatSession.getParticipants() : null;
	}
	
	/**
	 * Used after error 113 during a rejoin. As in createNewChatSession, only a restarted session
	 * with error 0 gets the listener and has its ids stored, and every exception is swallowed.
	 */
	public void restartGroupChat() {
		try {
			resetChatSession();
			mChatSession = mMessagingApi.restartGroupChatSession(mContributionId);
			if (mChatSession != null && mChatSession.getSessionError() == 0) {
				mChatSession.addSessionListener(chatSessionListener);
				mSessionId = mChatSession.getSessionID();
				mContributionId = mChatSession.getChatID();

			}
		} catch (Exception e) {
		}
	}
	
	@Override
	public boolean setDeliveryStatusAsDisplayed(String contact, String messageId) {
		boolean ok = false;
		RcsSettings rcsSettings = RcsSettings.getInstance();
		if (rcsSettings == null || (rcsSettings.isImDisplayedNotificationActivated()&& RcsSettings.getInstance().isServiceRegistered())) {
			boolean isSessionAlive = false;
			if (mChatSession != null) {
				try {
					isSessionAlive = (mChatSession.getSessionState() == 1);
				} catch (RemoteException e) {
					e.printStackTrace();
				}	
			} 
			if (mActive && (!isSessionAlive || !mChatSessionAccepted || !mAutoAccept)) {
				if ((mMessagingApi != null) && (mMessagingApiConnected)) {
    				try {
    					mMessagingApi.setMessageDeliveryStatus(contact, messageId, "displayed");
    					ok = true;
    				} catch (ClientApiException e) {
    					e.printStackTrace();
    					if (logger.isActivated()) {
    						logger.info("Error set message delivery status for message " + messageId + ", contact:" + contact);
    					}
    				}
    			} 	
			} else if(mActive == true) {
				if (logger.isActivated()) {
					logger.info("Set message delivery status " + messageId);
				}
				try {
					if (mChatSession.getSessionState() == 1) {
						mChatSession.setMessageDeliveryStatus(messageId, "displayed");
						ok = true;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					if (logger.isActivated()) {
						logger.info("Error set message delivery status for message " + messageId);
					}
				}
			}	
		}
		return ok;	
	}
	
	/**
	 * Marks every group participant disconnected and asks for a history reload on the next fetch.
	 * It then removes the notification handler for the remote number in a one-to-one chat, or
	 * fails pending group messages and keeps the chat id in a group. Finally it detaches the
	 * session and sends code 11. With no session it does nothing.
	 */
	private void doHandleSessionTerminated() throws RemoteException {
		if (logger.isActivated()) {
			logger.info("Generic chat Session terminated by remote");
		}
		mIsRejoinOngoing = false;
		if (mChatSession != null) {
			if (mChatSession.isGroupChat()) {
				mFetchCursor = true;
				ArrayList<ContactItem> participants = getAllContactItems();
				for (int i = 0; i < participants.size(); i++) {
					updateChatContactState(participants.get(i).getPhoneNumber(), "disconnected");
				}
			}	
			// Saved before the session is dropped so getSessionId still has an id to return
			// afterwards.
			mPreviousChatId = mChatSession.getChatID();
			if (!mChatSession.isGroupChat()) {
				String number = PhoneUtils.extractNumberFromUri(mChatSession.getRemoteContact());			
				NotificationService.removeSessionHandlerWithContact(number);	
			} else {
				RichMessaging.getInstance().setPendingGroupChatMessagesFailed();
				mContributionId = mChatSession.getChatID();
			}	
			resetChatSession();
			signalCallback(11);
			if (mLateFinalize) {
				try {
					finalize();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		} 
	}
	
	/**
	 * Same as doHandleSessionTerminated, with these differences: group chats also remove the
	 * NotificationService entry for getGroupSessionId, every participant is marked through
	 * updateParticipantsState, and the code sent is 10.
	 */
	private void doHandleSessionAborted(final int reason) throws RemoteException {
		if (logger.isActivated()) {
			logger.info("Generic chat Session aborted");
		}
		mIsRejoinOngoing = false;
		if (mChatSession != null) {
			if (mChatSession.isGroupChat()) {
				mFetchCursor = true;
			}
			if (!mChatSession.isGroupChat()) {
				String number = PhoneUtils.extractNumberFromUri(mChatSession.getRemoteContact());
				NotificationService.removeSessionHandlerWithContact(number);	
			} else {
				RichMessaging.getInstance().setPendingGroupChatMessagesFailed();
				NotificationService.removeSessionHandler(getGroupSessionId());
				mContributionId = mChatSession.getChatID();
				updateParticipantsState("disconnected");
			}	
			resetChatSession();
			signalCallback(10);
			if (mLateFinalize) {
				try {
					finalize();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		} 
	}
	
	/**
	 * Applies one conference event to mChatContacts. "connected" adds or updates the participant
	 * and flushes queued group messages. "disconnected" maps the disconnection method onto
	 * "disconnected" or "departed". "pending" adds an unknown participant as "disconnected". Any
	 * other state is ignored.
	 */
	private void handleParticipantUpdate(String participant, String display, String state, String disconnectionMethod) {
		if (logger.isActivated()) {
			logger.info("handleParticipantUpdate - participant: " + participant + "state: " + state + "disconnectionMethod: " + disconnectionMethod);
		}
		if (state.equals("connected")) {
			ContactItem item = getContactItemByNumber(participant);
			// Unknown participants are first looked up through ChatUtils. If that also fails, a
			// minimal entry is built with the number as its primary mobile number and the display
			// name from the event, and it is then enriched in the background.
			if ( item == null) {
				item = ChatUtils.getContactItem(participant);
				if (item != null) {
					updateContact(item);
				}
			}
			if (item == null)  {
				item = new ContactItem();
				ArrayList<ContactPhoneNumbers> contactNumbers = new ArrayList<ContactPhoneNumbers>();
				ContactPhoneNumbers contactNumber = new ContactPhoneNumbers();
				contactNumber.setPhoneNumber(participant);
				contactNumber.setPrimaryStatus(true);
				contactNumber.setPhoneNumberType(mCtx.getString(R.string.phoneTypeMobile));
				contactNumbers.add(contactNumber);
				item.setState(state);
				item.setPhoneNumList(contactNumbers);
				if (display != null) {
					item.setName(display);	
				}
				updateContact(item);
				ArrayList<ContactItem> newParticipant = new ArrayList<ContactItem>();
				newParticipant.add(item);
				fetchContactsFromAddressBook(newParticipant);		
			} else {
				item.setState(state);	
				updateChatContactState(participant, state);
			}
			try {
				// Only sessions started from this side flush queued messages when someone joins.
				if (mChatSession.isGroupChat() && mChatSession.isMobileTerminating() == false) {
					mChatSession.sendPendingMessages();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (state.equals("disconnected")) {
			if (disconnectionMethod != null) {
				// "booted" and "failed" keep the participant as "disconnected", so they can still
				// be invited again. "departed", "declined" and "busy" mark them "departed", which
				// getAllContacts leaves out.
				if (disconnectionMethod.equals("booted") || disconnectionMethod.equals("failed")) {
					updateChatContactState(participant, state);	
				}
				else if (disconnectionMethod.equals("departed")) {
					updateChatContactState(participant, "departed");
				} 
				else if (disconnectionMethod.equals("declined") || disconnectionMethod.equals("busy")) {
					updateChatContactState(participant, "departed");	
				} 
			}
			if (logger.isActivated()) {
				logger.info("handleParticipantUpdate - allParticipants count: " + getAllContacts().size());
			}
			// Finished when the departed count equals the whole map. For example, three entries
			// all "departed" gives 3 == 3. An empty map also matches, since 0 == 0.
			if(getContactsByState("departed").size() == mChatContacts.size()) {
				mIsGroupChatFinished = true;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
							RichMessaging.getInstance().setPendingGroupChatMessagesFailed();
							signalCallback(14);
					}
				});
			}
		}	else if(state.equals("pending")) {
			if (logger.isActivated()) {
				logger.info("handleParticipantUpdate - STATE_PENDING");
			}
			ArrayList<String> contacts = getAllContacts();
			// Only numbers not already listed are added. A listed participant keeps its current
			// state.
			if (!contacts.contains(participant)) {
				
				if (logger.isActivated()) {
					logger.info("handleParticipantUpdate - add contact");
				}
				ContactItem item = getContactItemByNumber(participant);
				if ( item == null) {
					item = ChatUtils.getContactItem(participant);
					if (item != null) {
						item.setState("disconnected");
						updateContact(item);
					}
				}
				if (item == null)  {
					item = new ContactItem();
					ArrayList<ContactPhoneNumbers> contactNumbers = new ArrayList<ContactPhoneNumbers>();
					ContactPhoneNumbers contactNumber = new ContactPhoneNumbers();
					contactNumber.setPhoneNumber(participant);
					contactNumber.setPrimaryStatus(true);
					contactNumber.setPhoneNumberType(mCtx.getString(R.string.phoneTypeMobile));
					contactNumbers.add(contactNumber);
					item.setState("disconnected");
					item.setPhoneNumList(contactNumbers);
					if (display != null) {
						item.setName(display);	
					}
					updateContact(item);
					ArrayList<ContactItem> newParticipant = new ArrayList<ContactItem>();
					newParticipant.add(item);
					fetchContactsFromAddressBook(newParticipant);		
				} else {
					// The item first takes the "pending" state, and updateChatContactState then
					// overwrites it with "disconnected" on the same object.
					item.setState(state);	
					updateChatContactState(participant, "disconnected");	
				}
			}
		}
	}
		
	/**
	 * One-to-one sessions always flush queued messages. Group sessions flush only when they were
	 * started from this side.
	 */
	private void sendQueuedMessages() {
		if (mChatSession != null) {
			try {
				if (! mChatSession.isGroupChat()) {
					mChatSession.sendPendingMessages();
				} else {
					if (mChatSession.isMobileTerminating()== false) {
						mChatSession.sendPendingMessages();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Becoming active clears this chat's notifications and accepts a waiting session in start mode
	 * 0. Becoming inactive only changes the flag.
	 */
	public boolean ToggleActive(Boolean status) {
		mActive = status;
		if (mActive) {
			cancelNotification();
			checkSessionAcceptance();
		}
	return mActive;
	}
	
	@Override
	public int addParticipants(ArrayList<ContactItem> participants,String subject) throws RemoteException {
		if (mChatSession != null && mChatSession.getSessionState() == 1) { 
			mChatSession.addParticipants(createParticipantList(participants),subject);
			for (int i = 0; i < participants.size(); i++) {
				updateChatContactState(participants.get(i).getPhoneNumber(), "disconnected");
			}	
		} else { 
			if (mChatSession == null && RichMessaging.getInstance().getGroupChatStatus(mContributionId) != 21)
			{
				final int numOfParticipantsBeforeAdd = getAllContacts().size();

				for (ContactItem participant : participants) {
					updateChatContactState(participant.getPhoneNumber(),
							"disconnected");
				}

				// An empty subject becomes null so the new session is created without one.
				final String subjectHelper = subject != null && subject.length() == 0 ? null : subject;

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The count is taken before the new participants are stored. If at most
						// one contact was there, for example a one-to-one chat gaining one person,
						// the contribution id is cleared so createNewChatSession starts a new ad
						// hoc group rather than rejoining or restarting the old chat.
						if (numOfParticipantsBeforeAdd <= 1)
						{
							mContributionId = null;
						}
						createNewChatSession(getAllContacts(), subjectHelper);
					}
				});
			}
		}
		return 0;
	}

	/**
	 * Accepts only in start mode 0, only while active, and only a session in state 3. Failures are
	 * printed.
	 */
	public void checkSessionAcceptance() {
		if (mActive) {
			try {
		    	if (mChatSession != null) {
					if (RcsSettings.getInstance().getImSessionStartMode() == IMS_START_MODE_ON_DISPLAY && mChatSession.getSessionState() == 3) {
						mChatSession.acceptSession(); 
						
		    		}
	    		}	
		    }catch (Exception e) {
		    	e.printStackTrace();
		    }
		}		
	}
	
	/**
	 * Matches messages whose contact contains the number in international format. It leaves out
	 * the listed types and statuses, spam, messages of other accounts and messages whose sync
	 * status is 3, and sorts by date. The cursor arrives later in MyQueryHandler.
	 */
	void requestMessageHistoryCursorByContact(String contact) {
		if(logger.isActivated()) {
			logger.info("Get message cursor for " + contact);	
		}
		MyQueryHandler temp = new MyQueryHandler(mCtx.getContentResolver());
		String chatTerminatedExcludedSelection = " AND NOT(type==2)  AND NOT((type==2) AND (status== 1))";
		chatTerminatedExcludedSelection += " AND NOT((type==2) AND (status== 21))";
		chatTerminatedExcludedSelection += " AND NOT (type==5)"; 
		chatTerminatedExcludedSelection += " AND NOT (type==3)";
		chatTerminatedExcludedSelection += " AND NOT (type==4)";
		chatTerminatedExcludedSelection += " AND NOT (type==18)";
		chatTerminatedExcludedSelection += " AND NOT (type==19)";
		chatTerminatedExcludedSelection += " AND NOT (is_spam==1)";

		chatTerminatedExcludedSelection += " AND NOT (imsi!='" + LauncherUtils.getCurrentUserAccount(mCtx) +"')";
		chatTerminatedExcludedSelection += " AND NOT (type== '6' AND mime_type== 'application/rcspushlocation+xml' AND (status==3 OR status==2 OR status==20))";
		chatTerminatedExcludedSelection += " AND (message_sync_status != 3)";

		if (logger.isActivated()) {
			logger.info("chatTerminatedExcludedSelection " + chatTerminatedExcludedSelection);
		}
		temp.startQuery(0, null, RichMessagingData.CONTENT_URI, null, "contact LIKE ? "+ chatTerminatedExcludedSelection,
				new String[] { "%" + PhoneUtils.formatNumberToInternational(contact) + "%" },"_date ASC");	
	}
	
	/**
	 * Matches by chat_session_id, with a narrower set of type and status exclusions than the
	 * contact query, plus the same spam, account and sync filters.
	 */
	void requestMessageHistoryCursorBySession(String sessionId) {
		if(logger.isActivated()) {
			logger.info("Get message cursor by session " + sessionId);	
		}
		MyQueryHandler temp = new MyQueryHandler(mCtx.getContentResolver());
		String chatTerminatedExcludedSelection = " AND NOT((type==2) AND (status== 1))";
		chatTerminatedExcludedSelection += " AND NOT((type==5) AND (status== 1))";
		chatTerminatedExcludedSelection += " AND NOT((type==5) AND (status== 21))";
		chatTerminatedExcludedSelection += " AND NOT((type==2) AND (status== 21))";
		chatTerminatedExcludedSelection += " AND NOT (is_spam==1)";

		chatTerminatedExcludedSelection += " AND NOT (imsi!='" + LauncherUtils.getCurrentUserAccount(mCtx) +"')";
  		chatTerminatedExcludedSelection += " AND (message_sync_status != 3)";


		if (logger.isActivated()) {
			logger.info("chatTerminatedExcludedSelection " + chatTerminatedExcludedSelection);
		}

		
		temp.startQuery(0, null, RichMessagingData.CONTENT_URI, null, "chat_session_id=? " + chatTerminatedExcludedSelection,
				new String[] { String.valueOf(sessionId) },"_date ASC");	
	}
	
	/**
	 * Matches by chat_id. It adds exclusions for further type-5 statuses and for type-4 rows with
	 * empty data, besides the shared spam, account and sync filters.
	 */
	void requestMessageHistoryCursorByChat(String chatId) {
		MyQueryHandler temp = new MyQueryHandler(mCtx.getContentResolver());
		String chatTerminatedExcludedSelection = " AND NOT((type==2) AND (status== 1))";
		chatTerminatedExcludedSelection += " AND NOT((type==5) AND (status== 1))";
		chatTerminatedExcludedSelection += " AND NOT((type==5) AND (status== 12))";
		chatTerminatedExcludedSelection += " AND NOT((type==5) AND (status== 14))";
		chatTerminatedExcludedSelection += " AND NOT((type==5) AND (status== 21))";
		chatTerminatedExcludedSelection += " AND NOT((type==5) AND (status== 16))";
		chatTerminatedExcludedSelection += " AND NOT (is_spam==1)";
		
		chatTerminatedExcludedSelection += " AND NOT(_data=='' AND type==4)";

		chatTerminatedExcludedSelection += " AND NOT (imsi!='" + LauncherUtils.getCurrentUserAccount(mCtx) +"')";
		chatTerminatedExcludedSelection += " AND (message_sync_status != 3)";



		if (logger.isActivated()) {
			logger.info("chatTerminatedExcludedSelection " + chatTerminatedExcludedSelection);
		}
		temp.startQuery(0, null, RichMessagingData.CONTENT_URI, null, "chat_id=? " + chatTerminatedExcludedSelection,
				new String[] { String.valueOf(chatId) },"_date ASC");	
	}
	
	/**
	 * All three history queries use token 0, so every result goes through the TOKEN1 branch. The
	 * same cursor object is handed to every registered callback, and this handler never closes it.
	 */
	protected class MyQueryHandler extends AsyncQueryHandler {
		
		private static final int TOKEN1 = 0;
		
		public MyQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor c) {
			switch (token){
				case TOKEN1: {
					if (c != null) {
						if (logger.isActivated()) {
							logger.info("Cursor loaded");
						}	
						for(ChatSessionHandlerCB callback : mCallbacks) {
							callback.messageCursorFetched(c);
						}	
					}
					break;
				}
			}
		}
	}
	
	@Override
	public int AcceptShareSession(String id,String messageId) throws RemoteException{
		int ret = 0;
		if (mMessagingApi != null) {
			try {
				IFileTransferSession shareSession = mMessagingApi.getFileTransferSession(id);
				if (shareSession != null) { 
					shareSession.acceptSession();	
				} else if (messageId != null) {
					mMessagingApi.downloadHttpFile(messageId);	
				} 
				ret = 0;
			} catch (ClientApiException e) {
				ret = 1;
				e.printStackTrace();
			}
		}	
		return ret;
		
	}
	
	public void downloadHttpFile(String messageId) {
		if (mMessagingApi != null) {
			try {
				mMessagingApi.downloadHttpFile(messageId);
			} catch (ClientApiException e) {
				e.printStackTrace();
			}
		}	
	}
	
	/**
	 * True only if the engine has a live transfer session with this id and that session is an HTTP
	 * transfer.
	 */
	public boolean isFttpFtSession(String id) throws RemoteException {
		boolean ret = false;
		if (mMessagingApi != null) {
			try {
				IFileTransferSession shareSession = mMessagingApi.getFileTransferSession(id);
				if (shareSession != null) { 
					ret = shareSession.isHttpTransfer();
				} 
			} catch (ClientApiException e) {
				e.printStackTrace();
			}
		}	
		return ret;
	}
	
	/**
	 * True only if the engine has a live transfer session with this id.
	 */
	public boolean isFtSessionAvailable(String id) throws RemoteException {
		boolean ret = false;
		if (mMessagingApi != null) {
			try {
				IFileTransferSession shareSession = mMessagingApi.getFileTransferSession(id);
				if (shareSession != null) {
					ret = true;
				}				
			} catch (ClientApiException e) {
				e.printStackTrace();
			}
		}	
		return ret;
	}
	
	@Override
	public int getFtSessionState(String sessionId) throws RemoteException {
		int ret = RichMessaging.getInstance().getMessagesIntData(sessionId, "status");
		if (logger.isActivated()){
			logger.info("getFtSessionState state: " + ret +  ", sessionId: " + sessionId); 
		}
		return ret;
	}
	
	@Override
	public int getMessagesTotalSize(String sessionId) throws RemoteException {	
		int ret = RichMessaging.getInstance().getMessagesIntData(sessionId, "total_size");
		if (logger.isActivated()){
			logger.info("getMessagesTotalSize size: " + ret +  ", sessionId: " + sessionId); 
		}
		return ret;
	}
	
	@Override
	public int CancelShareSession(String sessionId) throws RemoteException{
		int ret = 0;
		if (mMessagingApi != null) {
			try {
				IFileTransferSession shareSession = mMessagingApi.getFileTransferSession(sessionId);
				if (shareSession != null) { 
					shareSession.cancelSession(false);	
				} else {
					RichMessaging.getInstance().updateFileTransferStatus(sessionId, 20);
				}
			} catch (ClientApiException e) {
				ret = 1;
				e.printStackTrace();
			}
		}	
		return ret;
	}
	
	@Override
	public int RejectShareSession(String id) throws RemoteException{
		int ret = 0;
		if (mMessagingApi != null) {
			try {
				IFileTransferSession shareSession = mMessagingApi.getFileTransferSession(id);
				if (shareSession != null) { 
					shareSession.rejectSession();	
				} else {
					RichMessaging.getInstance().updateFileTransferStatus(id, 20);
				}
				ret = 0;
			} catch (ClientApiException e) {
				ret = 1;
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	public String getMessagesStringData(String messageId, String what) throws RemoteException {
		return RichMessaging.getInstance().getMessagesStringData(messageId,what);
	}
	
	/**
	 * A non-empty contribution id is used first, then getSessionId. If neither gives an id, or
	 * getSessionId throws, the empty string is returned.
	 */
	public String getGroupSessionId() {
		try { 
			if (mContributionId != null && mContributionId.length() > 0) {
				return mContributionId;
			} else if (getSessionId() != null) {
				return getSessionId();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return new String("");
	}
	/**
	 * Clears the group notification when a contribution id is known, and the per-contact
	 * notifications when exactly one contact is connected. Both can apply.
	 */
	public void cancelNotification() {
		if (logger.isActivated()) {
			logger.info("cancelNotification");
		}
		if (mContributionId != null) {
			cancelGroupChatNotificationForSession(mContributionId, mCtx);
		}
		if (getActiveContacts().size() == 1) {
			cancelNotificationForContact(getActiveContacts().get(0), mCtx);	
		}	
	}

	/**
	 * Everything up to and including the first "+" is dropped, and the rest is parsed as a long
	 * and narrowed to int. For example "+123" gives id 123. The same id is cancelled under the
	 * chat tag and every file-transfer tag. A non-numeric contact throws inside the try, so
	 * nothing is cancelled.
	 */
	public static void cancelNotificationForContact(String contact, Context ctx) {
		try {
			NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			int index = contact.indexOf("+");
			if (index != -1) {
				contact = contact.substring(index+1);	
			}
			int contactInt = (int)Long.parseLong(contact);
			notificationManager.cancel(CHAT_MESSAGE_TAG, contactInt);
			notificationManager.cancel(FileTransferService.FT_MESSAGE_TAG, contactInt);
			notificationManager.cancel(FileTransferService.FT_RECEIVED_PLURAL_TAG, contactInt);
			notificationManager.cancel(FileTransferService.FT_RECEIVING_FAILED_PLURAL_TAG, contactInt);	
			notificationManager.cancel(FileTransferService.FT_SENT_PLURAL_TAG, contactInt);
			notificationManager.cancel(FileTransferService.FT_SENDING_FAILED_PLURAL_TAG, contactInt);
			notificationManager.cancel(FileTransferService.FT_SENDING_TAG, contactInt);
			notificationManager.cancel(FileTransferService.FT_RECEIVING_TAG, contactInt);
			notificationManager.cancel("VOIP_CALL_MISSED",contactInt);
			notificationManager.cancel("incomingfiletransfer" + contact,contactInt);
		} catch (Exception e){
			e.printStackTrace();
		}	
	}
	
	/**
	 * Id 1 under the session tag matches the group notification posted in showNotification.
	 */
	public static void cancelGroupChatNotificationForSession(String session, Context ctx) {
		try {
			NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(session, 1);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	 
	@SuppressLint({ "InlinedApi", "NewApi" })
	private void showNotification(Context context, String contact,String contactDisplayname, String sessionId,
			String replacedSessionId, InstantMessage firstMessage, boolean isGroupChat, boolean isStoreAndForward, String contributionId) {
		Intent intent = new Intent();
		if (Utils.isDualPaneLayoutSupported(context)) {
			intent.setClass(context.getApplicationContext(), SiltaHomeActivity.class);
			intent.putExtra("openRecentView", true);
		} else {
			intent.setAction(ChatUtils.NEUSOFT_SINGLE_CHAT);
		}
		intent.putExtra("contact", contact);
		intent.putExtra("contactDisplayname", contactDisplayname);
		intent.putExtra("sessionId", sessionId);
		intent.putExtra("firstMessage", firstMessage);
		intent.putExtra("isGroupChat", isGroupChat);
		intent.putExtra("fromChatNotification", true);
		intent.putExtra("isStoreAndForward", isStoreAndForward);
		if (isGroupChat ) {
			if (contributionId !=null) {
				intent.putExtra("contributionId", contributionId);
				String subject = RichMessaging.getInstance().getGroupChatSubject(contributionId);
				if (subject != null) {
					intent.putExtra("subject", subject);
				}
			}
			if (!getActiveContactItems().isEmpty()) {
				intent.putParcelableArrayListExtra("activeparticipants", getActiveContactItems());
			} 
			if (!getInActiveContactItems().isEmpty()) {
					intent.putParcelableArrayListExtra("inactiveparticipants", getInActiveContactItems());
			}
		}
		try {
			// Reads participants from mChatSession, which must be non-null here.
			// handleReceiveMessage already used the session to build this call's arguments.
			intent.putParcelableArrayListExtra("participants", createContactItemList(mChatSession.getParticipants(), mCtx));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		String nameToShow = ChatUtils.getContactNameFromNumber(contact, contactDisplayname, AndroidFactory.getApplicationContext());
		String origContact = contact;
		int index = contact.indexOf("+");
		if (index != -1) {
			contact = contact.substring(index+1);	
		}
		// Different chats need different request codes, or FLAG_UPDATE_CURRENT would overwrite
		// each other's extras. Groups parse the session id and keep 0 if it is not numeric.
		// One-to-one chats use at most the last nine digits, so the value fits in an int; for
		// example "12345678901" gives 345678901.
		int requestCode = 0;
		if (isGroupChat && sessionId != null && sessionId.length() > 0) {
			try { 
			requestCode = Integer.parseInt(sessionId);
			} catch (Exception e){ }
		} else {
			if (contact != null && contact.length() > 0) {
				String temp = contact;
				try {
					if (contact.length() > 8) {
						temp = contact.substring(contact.length() - 9);
					}
					requestCode = Integer.parseInt(temp);
				} catch (Exception e){ }
			}
		}
		PendingIntent contentIntent = PendingIntent.getActivity(context,requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		String notifTitle = context.getString(R.string.chat_new_message, nameToShow);
		String message = firstMessage.getTextMessage();
		// The preview is cut to its first 30 characters for both the ticker and the content text.
		if (message.length() > 30) {
			message = message.substring(0,30);
		}
		Notification notif = null;
		// API 11 and above use the compat builder. Older versions fill in a Notification directly
		// with the same icon, title, text, defaults and auto-cancel.
		if(Build.VERSION.SDK_INT >= 11) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.icon_intent_operator_icon_64)
				.setLargeIcon(ChatUtils.getChatContactBitmap(context, origContact, isGroupChat))
				.setTicker(context.getString(R.string.chat_new_message_ticker, nameToShow, message))
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentTitle(notifTitle)
				.setDefaults(Notification.DEFAULT_ALL)
				.setContentText(message);
			if(Build.VERSION.SDK_INT >= 21) {
				builder.setPriority(Notification.PRIORITY_DEFAULT);
			}
			notif = builder.build();
		} else {	
			notif = new Notification(R.drawable.icon_intent_operator_icon_64, notifTitle, System.currentTimeMillis());
			notif.defaults = Notification.DEFAULT_ALL;
			notif.flags |= Notification.FLAG_AUTO_CANCEL;
			notif.tickerText = context.getString(R.string.chat_new_message_ticker, nameToShow, message);
			notif.setLatestEventInfo(context, notifTitle, message, contentIntent);
		}		
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (isGroupChat) {
			if (contributionId != null) {
				notificationManager.notify(contributionId, 1, notif);
			}	
		} else {
			// Uses the same parse-and-narrow id as cancelNotificationForContact so the two stay
			// matched. A non-numeric contact throws here.
			notificationManager.notify(CHAT_MESSAGE_TAG, (int)Long.parseLong(contact), notif);
		}

	}
	
	/**
	 * Each number in lcontacts maps to its stored contact. A number not stored gets a minimal
	 * entry with that number as primary mobile and a name from getContactName. The list keeps the
	 * input order and size.
	 */
	public ArrayList<ContactItem> createContactItemList(List<String>  lcontacts, Context ctx) {
		ArrayList<ContactItem> items = new ArrayList<ContactItem>();
		for( int i = 0; i < lcontacts.size(); i++) {
			ContactItem item = getContactItemByNumber(lcontacts.get(i));
			if (item == null) {
				item = new ContactItem();
				ArrayList<ContactPhoneNumbers> numbers = new ArrayList<ContactPhoneNumbers>();
				ContactPhoneNumbers number = new ContactPhoneNumbers();
				number.setPhoneNumber(lcontacts.get(i));
				number.setPrimaryStatus(true);
				number.setPhoneNumberType(ctx.getString(R.string.phoneTypeMobile));
				numbers.add(number);
				item.setPhoneNumList(numbers);
				item.setName(getContactName(lcontacts.get(i), mCtx));
			}
			items.add(item);
		}
		return items;
	}
	
	/**
	 * Null items and items without a phone number are skipped, so the list can be shorter than the
	 * input.
	 */
	public List<String> createParticipantList(ArrayList<ContactItem> participants) {
		List<String> items = new ArrayList<String>();
		for( int i = 0; i < participants.size(); i++) {
			if (participants.get(i) != null) { 
				if (participants.get(i).getPhoneNumber() !=null) {
					items.add(participants.get(i).getPhoneNumber());
				}
			}
		}
		return items;
	}

	
	public boolean isGroupChatFinished() {
		return mIsGroupChatFinished;
	}
	
	/**
	 * Stored under the contact's phone number, replacing any entry with that key.
	 */
	public void updateContact(ContactItem contact) {
		mChatContacts.put(contact.getPhoneNumber(), contact);
	}

	/**
	 * A stored contact with a phonebook name or alias gives its display string. Otherwise the
	 * phonebook is asked; if it only echoes the number, the latest name stored in message history
	 * is used. If that is null or empty, the number itself is returned.
	 */
	public String getContactName(String number, Context ctx) {
		String ret = null;

		if (mChatContacts.containsKey(number)
				&& (mChatContacts.get(number).isPbNameSet() || mChatContacts.get(number).getAlias() != null)) {
			ret = ChatUtils.getDisplayForContactItem(mChatContacts.get(number));
		} else  {
			ret = ChatUtils.getContactNameFromNumber(number, ctx); 
			if (ret.equals(number)) {
				ret = RichMessaging.getInstance().getLatestDisplayName(number);
			}
			if (ret == null || ret.length() <= 0) { 
				ret = number;
			}
		}
		return ret;
	}
	
	/**
	 * Changes only contacts already in the map. The stored entry keeps its state and takes alias,
	 * icon, phonebook name, URI and, when the contacts manager knows the number, fresh presence
	 * and registration state.
	 */
	public void updateContactNameAndUiData(ContactItem contact) {
		if (mChatContacts.containsKey(contact.getPhoneNumber())) {
			ContactItem contact2 = mChatContacts.get(contact.getPhoneNumber());
			contact2.setAlias(contact.getAlias());
			contact2.setIconSize(contact.getIconSize());
			contact2.setName(contact.getPbName());
			contact2.setUri(contact.getUri());
			ContactsManager contactManager = ContactsManager.getInstance();
			if (contactManager != null) {
		    	ContactInfo contactInfo = contactManager.getContactInfo(contact.getPhoneNumber());
		    	if (contactInfo != null) {
		    		contact2.setPresenceInfo(new PresenceInfo(contactInfo.getPresenceInfo()), contactInfo.getRegistrationState());
		    	}
			}
			mChatContacts.put(contact.getPhoneNumber(), contact2); 
		}
		
	}
	
	/**
	 * Only entries with a phone number and either a phonebook name or an alias are copied in,
	 * replacing any stored entry under the same number.
	 */
	public void updateContactNames(HashMap<String, ContactItem> agoList) {
		Iterator<Map.Entry<String, ContactItem>> it3 = agoList.entrySet().iterator();
        while (it3.hasNext()) {
            Map.Entry<String, ContactItem> pairs = it3.next();
            ContactItem contact = pairs.getValue();
            if (contact != null && contact.getPhoneNumber() != null && (contact.getPbName() != null || contact.getAlias() != null)) {
            	mChatContacts.put(contact.getPhoneNumber(), contact);
            }
        }
	}
	
	/**
	 * A participant not in the map is looked up through ChatUtils, or built empty. Either way it
	 * gets the participant as its single primary mobile number. The state is then set and the item
	 * stored under the participant string. Null participant or state does nothing.
	 */
	void updateChatContactState(String participant, String state) {
		if (participant != null && state != null) {
			ContactItem item = getContactItemByNumber(participant);
			if ( item == null ) {
				item = ChatUtils.getContactItem(participant);
				if (item == null){
					item = new ContactItem();
				}	
				ArrayList<ContactPhoneNumbers> contactNumbers = new ArrayList<ContactPhoneNumbers>();
				ContactPhoneNumbers contactNumber = new ContactPhoneNumbers();
				contactNumber.setPhoneNumber(participant);
				contactNumber.setPrimaryStatus(true);
				contactNumber.setPhoneNumberType(mCtx.getString(R.string.phoneTypeMobile));
				contactNumbers.add(contactNumber);
				item.setPhoneNumList(contactNumbers);
			}
			item.setState(state);
			mChatContacts.put(participant, item); 	
		}
	}
	
	/**
	 * True when the stored entry for the number has no contact id, or the same contact id. A
	 * contact without a number or contact id never matches.
	 */
	public boolean containsChatContact(ContactItem contact) {
		boolean ret = false;
		if (contact != null && contact.getPhoneNumber() != null && contact.getContactId() != null) {  
			if (mChatContacts.containsKey(contact.getPhoneNumber())) {
				ContactItem temp =  mChatContacts.get(contact.getPhoneNumber());
				if (temp.getContactId() == null || temp.getContactId().length() == 0 || temp.getContactId().equals(contact.getContactId())) {
					ret = true;
				}
			}
		}	
		return ret;
	}
	
	/**
	 * Scans values by their phone number rather than by map key, so it still finds entries stored
	 * under a different key. Returns the first match or null.
	 */
	public ContactItem getContactItemByNumber(String number) {
		if (number != null) {
			Iterator<Map.Entry<String, ContactItem>> it2 = mChatContacts.entrySet().iterator();
			while (it2.hasNext()) {
				Map.Entry<String, ContactItem> pairs = it2.next();
				ContactItem item = pairs.getValue();
				if (item.getPhoneNumber()!= null && item.getPhoneNumber().equals(number)) {
					return item;
				}
			}
		}	
		return null;
	}
	
	
	/**
	 * Collects the display names of the listed contacts, skipping any without one, and turns them
	 * into a header label.
	 */
	public String getContactsForHeader(){
		Iterator<String> contactIterator = getAllContacts().iterator();
		ArrayList<String> contacts = new ArrayList<String>();
		while (contactIterator.hasNext()) {
			String contact = contactIterator.next();
			ContactItem contactItem = mChatContacts.get(contact);
    		String name = ChatUtils.getDisplayForContactItem(contactItem);
    		if (name != null) {
    			contacts.add(name);
    		} 
    	}
		return getChatNameLabelString(contacts);
	}
	
	/**
	 * No names gives an empty label and one name gives that name. Two names use the two-person
	 * string. More use the first name and a count of the others, so four names give the first name
	 * and 3.
	 */
	private String getChatNameLabelString(ArrayList<String> participants) {
		String s;
		switch (participants.size()) {
		case 0:
			s = new String("");
			break;
		case 1:
			s = participants.get(0);
			break;
		case 2:
			s = mCtx.getResources().getString(R.string.label_group_chat_with_2_people, participants.get(0), participants.get(1));
			break;
		default:
			s = mCtx.getResources().getString(R.string.group_chat_title_one_name_and_n_others, participants.get(0), participants.size() - 1);
			break;
		}
		return s;
	}
	
	public ArrayList<String> getActiveContacts() {
		return getContactsByState("connected");
	}
	
	public ArrayList<String> getInActiveContacts() {
		return getContactsByState("disconnected");
	}
	
	public ArrayList<String> getAllContacts() {	
		return getContactsByState(null);
	}

	public ArrayList<ContactItem> getActiveContactItems() {
		return getContactItemsByState("connected");
	}
	
	public ArrayList<ContactItem> getInActiveContactItems() {
		return getContactItemsByState("disconnected");
	}
	
	public ArrayList<ContactItem> getAllContactItems() {	
		return getContactItemsByState(null);
	}
	
	// A null state selects every contact that has not departed
	private ArrayList<String> getContactsByState(String state) {
		ArrayList<String> contacts = new ArrayList<String>();
		Iterator<Map.Entry<String, ContactItem>> it = mChatContacts.entrySet().iterator();
         while (it.hasNext()) {
        	 Map.Entry<String, ContactItem> pairs = it.next();
             ContactItem contact = pairs.getValue();
             // Entries with no state or no phone number are never returned, even for the null
             // selector.
             if (contact != null && contact.getState() != null ) {
            	 if (contact.getPhoneNumber() != null && contact.getPhoneNumber().length() > 0) {
            		 if (state == null && !contact.getState().equals("departed")) {
            			 contacts.add(contact.getPhoneNumber());
            		 } else {    
            			 if (contact.getState() != null && contact.getState().equals(state)) {
            			    contacts.add(contact.getPhoneNumber());	 
            		     } 
            		 }
            	 }	
             } 
         }
         return contacts;
	}
	
	/**
	 * Same filter as getContactsByState, but it returns the stored items themselves.
	 */
	private ArrayList<ContactItem> getContactItemsByState(String state) {
		ArrayList<ContactItem> contacts = new ArrayList<ContactItem>();
		Iterator<Map.Entry<String, ContactItem>> it = mChatContacts.entrySet().iterator();
         while (it.hasNext()) {
        	 Map.Entry<String, ContactItem> pairs = it.next();
             ContactItem contact = pairs.getValue();
             if (contact != null && contact.getState() != null ) {
            	 if (contact.getPhoneNumber() != null && contact.getPhoneNumber().length() > 0) {
            		 if (state == null && !contact.getState().equals("departed")) {
            			 contacts.add(contact);
            		 } else {                    
            			 if (contact.getState() != null && contact.getState().equals(state)) {
            			    contacts.add(contact);	 
            		     } 
            		 }
            	 }	
             } 
         }
         return contacts;
	}

	public HashMap<String, ContactItem> getChatContactsHashMap() {
		 // Returns a shallow clone, so callers can change the map freely while the ContactItem
		 // objects stay shared.
		 return mChatContacts != null ? (HashMap<String, ContactItem>)mChatContacts.clone() : new HashMap<String, ContactItem>();
	}
	
	/**
	 * Each stored participant becomes "connected" when its stored group chat status for this
	 * contribution id is 12 or 24, and "disconnected" otherwise. A null contribution id changes
	 * nothing.
	 */
	private void updateParticipantsStates(String contributionId) {
		if (contributionId != null) {
			int status = 0;
			ArrayList<ContactItem> items = getAllContactItems();
			for(int i = 0; i < items.size(); i++) {
				if (contributionId != null) {
					status = RichMessaging.getInstance().getGroupChatStatusForContact(contributionId, items.get(i).getPhoneNumber());
				}
				if (status == 12 || status == 24) {
					updateChatContactState(items.get(i).getPhoneNumber(), "connected");
				} else {
					updateChatContactState(items.get(i).getPhoneNumber(), "disconnected");
				}
			}
		}
	}
	
	/**
	 * Sets the given state on every contact that has not departed. Departed contacts are not
	 * returned by getAllContactItems, so they keep their state.
	 */
	public void updateParticipantsState(String state) {
		if (state != null) {
			ArrayList<ContactItem> items = getAllContactItems();
			for(int i = 0; i < items.size(); i++) {					
				updateChatContactState(items.get(i).getPhoneNumber(), state);
			}
		}
	}
	
	public void setIsRestarted(boolean isRestarted) {
		mIsRestarted = isRestarted;
	}

	public void setGroupChat(boolean isGroupChat) {
		mIsGroupChat = isGroupChat;
	}
	
	/**
	 * Runs in the background to fill in names, photos and capabilities for the given contacts.
	 * Results are collected in mFetched and only written into mChatContacts in onPostExecute,
	 * followed by ParticipantUpdated to every callback.
	 */
	protected class FetchContactFromAddressBook extends AsyncTask<ArrayList<ContactItem>, Integer, Long> {

		private ArrayList<ContactItem> mFetched = new ArrayList<ContactItem>();

        @Override
        protected Long doInBackground(ArrayList<ContactItem>... contacts) {
        	ArrayList<ContactItem> passed = contacts[0];
    		long totalSize = 0;
    		for(int i = 0; i < passed.size(); i++) {
    			if (passed.get(i) != null) {
    				ContactItem item = getContactItemByNumber(passed.get(i).getPhoneNumber());
    				// Contacts not yet stored are rebuilt from their number as "disconnected",
    				// with a name from the phonebook.
    				if (item == null) {
    	    			item = new ContactItem();
    	    			item.setState("disconnected");  
    	    			String displayname = ChatUtils.getContactNameFromNumber(PhoneUtils.extractNumberFromUri(passed.get(i).getPhoneNumber()), item.getAlias(), AndroidFactory.getApplicationContext());
    	    			
    	    			ArrayList<ContactPhoneNumbers> contactNumbers = new ArrayList<ContactPhoneNumbers>();
    	    			ContactPhoneNumbers contactNumber = new ContactPhoneNumbers();
    	    			contactNumber.setPhoneNumber(passed.get(i).getPhoneNumber());
    	    			contactNumber.setPrimaryStatus(true);
    	    			contactNumber.setPhoneNumberType(mCtx.getString(R.string.phoneTypeMobile));
    	    			contactNumbers.add(contactNumber);
    	    			item.setPhoneNumList(contactNumbers);
    	    			// The name is set only when the phonebook gives one that differs from the
    	    			// stored phonebook name.
    	    			if (displayname != null && !displayname.equals(item.getPbName())) {
    	    				item.setName(displayname);	
    	    			}
    				} 
    				if (item.getUri() == null) {
    					Utils.ContactIconItem iconItem = Utils.getContactPhotoItem(AndroidFactory.getApplicationContext(), item.getPhoneNumber());
    					if (iconItem != null) {
    						// A photo is used only when it has both a URI and a positive size.
    						if (iconItem.mIconUri != null && iconItem.mIconSize > 0) {
    							item.setIconSize(iconItem.mIconSize);
        						item.setUri(iconItem.mIconUri);
    						}
    					}
    				}
    				if (item.getCapabilities() == null) {
    					item.setCapabilities(ContactsManager.getInstance().getContactCapabilities((item.getPhoneNumber())));
    				}
    				mFetched.add(item);
    			}	
    		}
    		return totalSize;
        }
        
        @Override
        protected void onProgressUpdate(Integer... progress) {
            
        }

        @Override
        protected void onPostExecute(Long result) {
			for (ContactItem item : mFetched) {
				updateContact(item);
			}
			if (mCallbacks != null) {
				for(ChatSessionHandlerCB callback : mCallbacks) {
					callback.ParticipantUpdated();
				}
			}
        }
    }
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	public void fetchContactsFromAddressBook(ArrayList<ContactItem> addedParticipants) {
		FetchContactFromAddressBook task = new FetchContactFromAddressBook();
		if(Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addedParticipants);
		}   else {
		    task.execute(addedParticipants);
		}
	}
}
