/*
 * Routes chat invitation broadcasts. An expired group invitation goes straight to
 * GroupChatInvitationActivity, while other actions copy their extras into fields and either
 * rebroadcast a refresh to an open chat or post a notification. An invitation is handled only when
 * it carries both sessionId and contact; a group invitation is matched to a live session by
 * contributionId, and a CHAT_SESSION_REPLACED action takes the refresh path once the invitation is
 * valid. Without sessionId or contact, a standalone message can still raise a notification.
 */
package fi.dormeza.rcshub.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fi.dormeza.rcshub.service.api.client.messaging.InstantMessage;
import fi.dormeza.rcshub.utils.logger.Logger;

/**
 * Chat invitation broadcast receiver
 */
public class ChatInvitationBroadcastReceiver extends BroadcastReceiver {
	
	/**
	 * Fields hold the values of the broadcast being handled and are overwritten on each non-expiry
	 * broadcast, except contributionId, which only the expiry and group paths set.
	 */
	private String contact;
	private String contactDisplayname;
	private String sessionId;
	private boolean isStoreAndForward = false;
	private boolean restartNotification = false;
	private boolean autoaccept = false;
	private InstantMessage  firstMessage = null;
	private Logger logger = Logger.getLogger(this.getClass().getName());
	
	private String contributionId = null;

	
	/**
	 * Constructor
	 */
	public ChatInvitationBroadcastReceiver() {
	}

	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("fi.dormeza.rcshub.messaging.GROUP_CHAT_INVITATION_EXPIRED")) {
			contributionId = intent.getStringExtra("contributionId");
			GroupChatInvitationActivity.showExpiredNotification(context, intent, contributionId);
		}
		else {
			if (logger.isActivated()) {
				logger.info("ChatInvitationBroadcastReceiver");
			}
			contact = intent.getStringExtra("contact");
			contactDisplayname = intent.getStringExtra("contactDisplayname");
			sessionId = intent.getStringExtra("sessionId");
			restartNotification = intent.getBooleanExtra("restartNotification",false);
			autoaccept = intent.getBooleanExtra("autoAccept", false);
			
			// The display name is updated only when the broadcast carries both the number and a
			// name.
			if(contactDisplayname != null && contact  != null)
				ChatUtils.changeDisplaynameIfNeeded(context, contact, contactDisplayname);	
			
			isStoreAndForward = intent.getBooleanExtra("isStoreAndForward",false);
			boolean isGroupChat = intent.getBooleanExtra("isGroupChat",false);
			boolean isStandalone = intent.getBooleanExtra("isStadaloneMessage",false);
			if (isGroupChat) {
				firstMessage = intent.getParcelableExtra("firstMessage");				
				contributionId = intent.getStringExtra("contributionId");
			}
			else {
				firstMessage = intent.getParcelableExtra("firstMessage");
			}
			
			String replacedSession = intent.getStringExtra("replacedSessionId");
	
			// Refresh path: an active 1:1 chat with the same contact, an active group chat with
			// the same contributionId, or a replaced-session action; the refresh intent is limited
			// to this app's package.
			if (isInviteValid()){
				// 1:1 chat (&&) session with same contact is alive (OR) group chat (&&) session with same contributionID is alive
								
				if ((ChatSessionUtils.isOneToOneChatActiveWith(contact) && (!isGroupChat)) ||
					((isGroupChat) && (ChatSessionUtils.isGroupChatActive(contributionId))) ||
					(intent.getAction().equals("fi.dormeza.rcshub.messaging.CHAT_SESSION_REPLACED"))) {

					if (logger.isActivated())
						logger.info("SiltaChatActivity is alive");
					
					// if a chatSession with contact exist update data
					Intent chatActivityIntent = new Intent(); 
								
					chatActivityIntent.setFlags(0);
					chatActivityIntent.setAction(ChatUtils.NEUSOFT_CHAT_REFRESH_SESSION);
					
					chatActivityIntent.putExtra("contact", contact);
					chatActivityIntent.putExtra("contactDisplayname", contactDisplayname);
					chatActivityIntent.putExtra("sessionId", sessionId);
					chatActivityIntent.putExtra("firstMessage", firstMessage);
					chatActivityIntent.putExtra("isGroupChat", isGroupChat);
					chatActivityIntent.putExtra("replacedSessionId", replacedSession);
					chatActivityIntent.setPackage(context.getPackageName());
					
					chatActivityIntent.putExtra("contributionId", contributionId);
					chatActivityIntent.putExtra("isStoreAndForward", isStoreAndForward);
					chatActivityIntent.putExtra("autoAccept", autoaccept);

					context.sendBroadcast(chatActivityIntent);
					
				}
				else  {
					if (logger.isActivated())
						logger.info("SiltaChatActivity.showNotification");	
					
					// Group invitations without a live session get an invitation notification; 1:1
					// invitations also refresh an already created chat screen, whose intent omits
					// contributionId and replacedSessionId, and then always get a notification.
					if(isGroupChat) {
						GroupChatInvitationActivity.showNotification(context, intent, firstMessage,contributionId,restartNotification);
					}
					else {
						// if a chatSession with contact exist update data
						if (ChatSessionUtils.isChatActivityCreatedWithContact(contact)) {
							Intent chatActivityIntent = new Intent();
	
							chatActivityIntent.setFlags(0);
							chatActivityIntent.setAction(ChatUtils.NEUSOFT_CHAT_REFRESH_SESSION);
	
							chatActivityIntent.putExtra("contact", contact);
							chatActivityIntent.putExtra("contactDisplayname", contactDisplayname);
							chatActivityIntent.putExtra("sessionId", sessionId);
							chatActivityIntent.putExtra("firstMessage", firstMessage);
							chatActivityIntent.putExtra("isGroupChat", isGroupChat);
							chatActivityIntent.putExtra("isStoreAndForward",isStoreAndForward);
							chatActivityIntent.setPackage(context.getPackageName());
							chatActivityIntent.putExtra("autoAccept", autoaccept);
	
							context.sendBroadcast(chatActivityIntent);
						}
						ChatSessionUtils.showNotification(context, contact, contactDisplayname, sessionId, replacedSession, firstMessage, isStoreAndForward, restartNotification, autoaccept);
					}
				}
			}
			else if (isStandalone){
				// Standalone messages are notified under the fixed session id "1001" with
				// store-and-forward and restart off, and only while no 1:1 chat with the contact
				// is active.
				if ((firstMessage != null) && (contact != null) && (!ChatSessionUtils.isOneToOneChatActiveWith(contact)))
				{
					String SessionId = "1001";
					ChatSessionUtils.showNotification(context, contact,contactDisplayname, SessionId, null, firstMessage, false,false, autoaccept);
				}
			}
		}
	}

	/**
	 * Is invite valid
	 * 
	 * @return Boolean
	 */
	private boolean isInviteValid() {
		// The same check applies to 1:1 and group broadcasts; contributionId is not part of it.
		return ((sessionId != null) && (contact != null));
	}		
}
