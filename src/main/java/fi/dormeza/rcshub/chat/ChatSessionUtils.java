/*
 * Static helpers that check whether a chat view is showing a given contact or group, and that post
 * or remove the new-message notification for a one-to-one chat. The three checks each fetch the
 * ChatSessionFragment from NotificationService.getActiveChatSession and then test its view flags
 * and its contact or session identifier. showNotification builds a launch intent and picks the
 * title and preview text through ChatUtils and its contact cache. It then posts the notification
 * with an id taken from the contact's digits and lights the display.
 */
package fi.dormeza.rcshub.chat;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.ContactItem;
import fi.dormeza.rcshub.application.SiltaHomeActivity;
import fi.dormeza.rcshub.contactsobserver.NotificationService;
import fi.dormeza.rcshub.provider.messaging.RichMessaging;
import fi.dormeza.rcshub.service.api.client.messaging.InstantMessage;
import fi.dormeza.rcshub.utils.Utils;

@SuppressLint("NewApi")
public class ChatSessionUtils {

	/**
	 * Removes the notification whose tag is the decimal string of the session id and whose id is
	 * the same number. For "42" that is tag "42" and id 42. A null or non-numeric id throws inside
	 * the try, and the empty catch turns that into a silent no-op.
	 */
	public static void cancelNotification(String sessionId, Context context) {
		try {
			// The session id is parsed as a long and then cast, so only its low 32 bits reach the
			// id; showNotification derives its PendingIntent request code the same way.
			int convertedSessionId = (int) Long.parseLong(sessionId);
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
	    	notificationManager.cancel(Integer.toString(convertedSessionId), (int)Long.parseLong(sessionId));
		} catch(Exception e){}

	}
	
    /**
     * Returns true only when the active session's view is visible, the session has a session id,
     * RichMessaging is available and its stored group chat status is not 21. The session
     * identifier must also equal the given contact string. Any failed check leaves the result
     * false.
     */
    public static boolean isGroupChatActive(String contact) {

        boolean ret = false;

        /* Find the active chat session for the given id */
        ChatSessionFragment session = NotificationService.getActiveChatSession(contact);

        if ( session != null ) { 
            RichMessaging rmSyncLayer = RichMessaging.getInstance();

            if (session.isViewActive() &&
                    (contact != null) &&  (rmSyncLayer != null)
                    && (session.getSessionId() != null)) {

                if (rmSyncLayer.getGroupChatStatus(contact) != 21) {
                    String openedChatSessiondID = session.getSessionIdentifier();
                    if (contact.equals(openedChatSessiondID)) {
                        ret = true;
                    } else {
                        ret = false;
                    }
                } else {
                    ret = false;
                }
            }
        }

        return ret;
    }

    /**
     * True only when the active session is visible, is not a group chat and its current contact
     * equals the given contact exactly; a null contact yields false.
     */
    public static boolean isOneToOneChatActiveWith(String contact) {

        boolean ret = false;


        /* Find the active chat session for the given contact */
        ChatSessionFragment session = NotificationService.getActiveChatSession(contact);

        if ( session != null ) {

            if (session.isViewActive() &&
                    (contact != null)  && !session.isGroupChat() &&  session.getCurrentContact()!=null) {

                     if (contact.equals(session.getCurrentContact())){
                          ret = true;
                    } else {
                         ret = false;
                   }

            }
        }

        return ret;
    }

    /**
     * Opposite view state to isOneToOneChatActiveWith: the fragment's view has been created but is
     * not visible, as when the chat screen is in the background. It still requires a one-to-one
     * session whose current contact equals the given one.
     */
    public static boolean isChatActivityCreatedWithContact(String contact) {

        boolean ret = false;

        /* Find the active chat session for the given contact */
        ChatSessionFragment session = NotificationService.getActiveChatSession(contact);

        if ( session != null ) {

            if (!session.isViewActive() &&
                    session.isViewCreated() &&
                    (contact != null) &&
                    session.getCurrentContact()!=null) {

                     if (contact.equals(session.getCurrentContact())){

                         if (!session.isGroupChat()){

                        	 ret = true;
                         }

                    }

            }
        }

        return ret;
    }
    
	/**
	 * sessionId and the contact must both parse as a long, or NumberFormatException escapes, since
	 * only cancelNotification catches. doIlluminateNotification and the alert-once flag for
	 * isStored apply only on the pre-Honeycomb path. isStored is also passed in the intent extras.
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	public static void showNotification(Context context, String contact, String contactDisplayname, String sessionId,
			String sessionIdentifier, InstantMessage firstMessage, boolean isStored,
			boolean doIlluminateNotification, boolean autoAccept) {

		// Create notification intent
		Intent intent = new Intent();
		// On dual-pane layouts the notification opens the home activity with its recent view;
		// otherwise it fires the single-chat action constant from ChatUtils, which the platform
		// resolves to a matching activity.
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
		intent.putExtra("isGroupChat", false);
		intent.putExtra("fromChatNotification", true);
		intent.putExtra("isStoreAndForward", isStored);
		intent.putExtra("autoAccept", autoAccept);

		// SINGLE_TOP with CLEAR_TOP reuses a running instance of the target activity instead of
		// stacking a new one, so the extras arrive through onNewIntent in that case.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		

		int convertedSessionId = (int) Long.parseLong(sessionId);
		// The request code comes from the session id, so FLAG_UPDATE_CURRENT replaces the extras
		// of any earlier pending intent for the same session rather than creating a second one.
		PendingIntent contentIntent = PendingIntent.getActivity(context, convertedSessionId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Create notification text
		String title = ChatUtils.getContactNameFromNumber(contact, contactDisplayname, context);
		String displayTitle = context.getString(R.string.chat_new_message, title);
		String displayText = "";
		
		if (firstMessage != null) {
			ContactItem item = ChatUtils.getContactItem(contact);
			// For custom contacts the stored alias of the first message is put in front of its
			// text through a format string; all other cases show the raw message text.
			if (item != null && item.isCustomContact()) {

            	String alias = RichMessaging.getInstance().getMessagesStringData(firstMessage.getMessageId(), "alias");
            	if (alias != null && alias.length() > 0) {
            	
            		Resources res = context.getApplicationContext().getResources();
                	displayText = res.getString(R.string.label_recent_last_message, alias, firstMessage.getTextMessage());
            	
            	} else {
            			displayText = firstMessage.getTextMessage();
            	}
			} else {
				displayText = firstMessage.getTextMessage();
			}

			// The preview is cut to its first 30 characters, so a 45-character message shows only
			// characters 0 to 29 in the text and ticker.
			if (displayText.length() > 30) {
				displayText = displayText.substring(0, 30);
			}
		}
		
		Notification notif;

		// Honeycomb and later use NotificationCompat with all defaults and auto-cancel; the large
		// icon comes from ChatUtils.getChatContactBitmap, which falls back to a placeholder
		// drawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			@SuppressWarnings("deprecation")
			NotificationCompat.Builder notification = new NotificationCompat.Builder(
					context).setContentIntent(contentIntent)
					.setSmallIcon(R.drawable.status_icon)
					.setLargeIcon(ChatUtils.getChatContactBitmap(context, contact, false))
					.setTicker(context.getString(R.string.chat_new_message_ticker, title, displayText))
					.setWhen(System.currentTimeMillis()).setAutoCancel(true)
					.setContentTitle(displayTitle).setDefaults(Notification.DEFAULT_ALL)
					.setContentText(displayText);

			if (Build.VERSION.SDK_INT >= 21) {
				notification.setPriority(Notification.PRIORITY_DEFAULT);
			}

			notif = notification.build();

		} else {
			// Legacy path for older platforms, built with the deprecated Notification constructor
			// and setLatestEventInfo.
			notif = new Notification(R.drawable.status_icon, displayTitle,
					System.currentTimeMillis());
			// When the screen will be lit, the ticker is dropped and the default sound, vibration
			// and light are not set; otherwise stored messages also get FLAG_ONLY_ALERT_ONCE.
			if (doIlluminateNotification) {
				Log.d("ChatSessionFragment", "showNotification: restart");
				notif.flags |= Notification.FLAG_AUTO_CANCEL;
				notif.tickerText = null; // Do not show ticker text as we will
											// illuminate screen
			} else {
				notif.defaults = Notification.DEFAULT_ALL;
				if (isStored) {
					notif.flags |= Notification.FLAG_AUTO_CANCEL
							| Notification.FLAG_ONLY_ALERT_ONCE;
				} else {
					notif.flags |= Notification.FLAG_AUTO_CANCEL;
				}
				notif.tickerText = context.getString(
						R.string.chat_new_message_ticker, title, displayText);
			}
			Log.d("ChatSessionFragment", "showNotification: message: "
					+ displayText);

			// Set notification info
			notif.setLatestEventInfo(context, displayTitle,
					displayText, contentIntent);
		}

		// Send notification
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Everything up to and including the first '+' is removed before parsing. "+12345" becomes
		// "12345" and the id 12345, so a second message from the same contact replaces the earlier
		// notification instead of adding one.
		int firstChatFolderIndex = contact.indexOf("+");
		if (firstChatFolderIndex !=-1) {
			contact = contact.substring(firstChatFolderIndex+1);
		}
		
		notificationManager.notify(GenericChatSessionHandler.CHAT_MESSAGE_TAG,
				(int) Long.parseLong(contact), notif);

		// Runs after every posted notification, whatever the value of doIlluminateNotification.
		Utils.illuminateDisplay(context);
	}


}
