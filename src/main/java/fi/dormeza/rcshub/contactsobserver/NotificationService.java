/*
 * Keeps process-wide registries that the chat code shares: session handlers looked up by session
 * id or by contact, unsent draft text for one-to-one and group chats, and the list of open chat
 * fragments. It also offers helpers that cancel notifications and show licensing toasts. All of
 * this state lives in static fields, so every caller in the process sees it, and it is not tied to
 * any service instance. The service itself has an empty onCreate and cannot be bound.
 */
package fi.dormeza.rcshub.contactsobserver;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.chat.ChatSessionFragment;
import fi.dormeza.rcshub.chat.GenericChatSessionHandler;
import fi.dormeza.rcshub.platform.AndroidFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NotificationService extends Service{
	private final static String DTAG = "NotificationService";

	public class LocalBinder extends Binder {
	}

	static int chatNotificationCounter = 0;
	public static int notifStartGroupChat = 10;
	public static int notifAddParticipant = 11;

	/**
	 * Handlers keyed by session id. setSessionHandler fills it, and getSessionHandler,
	 * containsSessionHandler and removeSessionHandler read or prune it.
	 */
	static Map<String, GenericChatSessionHandler> mSessionHandlers = new HashMap<String, GenericChatSessionHandler>();
	/**
	 * A second handler registry keyed by contact, independent of the session-id map, so an entry
	 * must be added and removed in each map separately.
	 */
	static Map<String, GenericChatSessionHandler> mSessionHandlersWithContact = new HashMap<String, GenericChatSessionHandler>();
	/**
	 * Unsent text per one-to-one contact, restored through getOneToOneDraftMessage.
	 */
	static Map<String, String> mOneToOneDrafMessages = new HashMap<String, String>();
	/**
	 * Unsent text per group chat, keyed by contribution id rather than by contact.
	 */
	static Map<String, String> mGroupChatDrafMessages = new HashMap<String, String>();
	/**
	 * Open chat fragments, kept free of duplicates by setActiveChatSession and scanned linearly by
	 * getActiveChatSession.
	 */
	private static ArrayList<ChatSessionFragment> mActiveChatSessions = new ArrayList<ChatSessionFragment>();

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null gives binding clients no interface, so the class is used only through its
		// static members.
		return null;
	}

	@Override
	public void onCreate() {
	}

	public static void removeAllRCSeNotifications(Context ctx) {
		Log.d(DTAG, "removeAllRCSeNotifications");
		NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// cancelAll removes every notification this app has posted, not only chat ones.
		notificationManager.cancelAll();
	}

	public static void updateNotifications(Context ctx) {
	}

	public static void showExpirationToast(Context ctx) {
		String error = ctx.getString(R.string.error_license_expired_title) + " " + ctx.getString(R.string.error_license_expired_body);
		Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();
	}

	public static void showImeiLockToast(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String device_id = tm.getDeviceId();
		Toast.makeText(ctx, device_id + " IMEI limitation, contact support@vendor.example", Toast.LENGTH_LONG).show();
	}

	public static GenericChatSessionHandler getSessionHandler(String contact) {
		GenericChatSessionHandler fetch = mSessionHandlers.get(contact);
		if (fetch != null) {
			// A lookup also cancels the handler's notification, so fetching a handler counts as
			// opening its chat; use containsSessionHandler to test for a handler without that side
			// effect.
			fetch.cancelNotification();
		}
		return fetch;
	}
	
	public static void setOneToOneDraftMessage(String contact, String draftMessage){
		try {
			// A null contact is silently dropped. A null draft is stored, and reading it back then
			// returns null exactly as a missing entry would.
			if (contact != null)
				mOneToOneDrafMessages.put(contact, draftMessage);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void setGroupChatDraftMessage(String contact, String draftMessage){
		try {
			if (contact != null)
				mGroupChatDrafMessages.put(contact, draftMessage);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static String getOneToOneDraftMessage(String contact){
		return mOneToOneDrafMessages.get(contact);
	}
	
	public static String getGroupChatDraftMessage(String contributionID){
		return mGroupChatDrafMessages.get(contributionID);
	}
	
	public static void removeOneToOneDraftMessage(String contact){
		// The containsKey guard does not change the outcome, because removing an absent key is
		// already a no-op.
		if (mOneToOneDrafMessages.containsKey(contact))
			mOneToOneDrafMessages.remove(contact);
	}
	
	public static void removeGroupChatDraftMessage(String contributionID){
		if (mGroupChatDrafMessages.containsKey(contributionID))
			mGroupChatDrafMessages.remove(contributionID);
	}

	public static GenericChatSessionHandler getSessionHandlerWithContact(String contact) {
		return mSessionHandlersWithContact.get(contact);
	}

	public static void setSessionHandlerWithContact(GenericChatSessionHandler handler, String contact) {
		try {
			mSessionHandlersWithContact.put(contact, handler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static ChatSessionFragment getActiveChatSession(String sessionIdentifier){
		ChatSessionFragment session = null;
		// A null or empty identifier skips the scan and yields null.
		if(sessionIdentifier != null && !(sessionIdentifier.length() == 0)){
			for (int i = 0; i < mActiveChatSessions.size(); i++) {
				ChatSessionFragment temp = mActiveChatSessions.get(i);
				String sessionID = temp.getSessionIdentifier();
				if(sessionID != null && sessionID.equals(sessionIdentifier)){
					session = temp;
					// a match with an active view is returned at once, otherwise the last match
					if(session.isViewActive())
						return session;
				}
			}
		}
		return session;
	}
	
	
	public static void setActiveChatSession(ChatSessionFragment session) {
		try {
			// contains compares with equals, so registering the same fragment twice leaves one
			// entry.
			if(!mActiveChatSessions.contains(session))
				mActiveChatSessions.add(session);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void removeActiveChatSession(ChatSessionFragment session){
		try {
			mActiveChatSessions.remove(session);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean containsSessionHandlerWithContact(String contact) {
		return mSessionHandlersWithContact.containsKey(contact);
	}

	public static void removeSessionHandlerWithContact(String contact) {
		if (containsSessionHandlerWithContact(contact)) {
			mSessionHandlersWithContact.remove(contact);
		}
	}

	/**
	 * Clears both handler maps and both draft maps, but leaves mActiveChatSessions untouched;
	 * fragments leave that list only through removeActiveChatSession.
	 */
	public static void clearAllSessionHandlers() {
		if (mSessionHandlers != null)
			mSessionHandlers.clear();
		if (mSessionHandlersWithContact != null)
			mSessionHandlersWithContact.clear();
		if(mOneToOneDrafMessages != null)
			mOneToOneDrafMessages.clear();
		if(mGroupChatDrafMessages != null)
			mGroupChatDrafMessages.clear();
	}

	public static void setSessionHandler(GenericChatSessionHandler handler, String sessionId) {
		try {
			mSessionHandlers.put(sessionId, handler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Boolean containsSessionHandler(String sessionId) {
		return mSessionHandlers.containsKey(sessionId);
	}

	public static void removeSessionHandler(String sessionId) {
		mSessionHandlers.remove(sessionId);
	}

	public static void CancelNotification(String sessionId) {
		NotificationManager notificationManager = (NotificationManager) AndroidFactory.getApplicationContext().getSystemService(
				Context.NOTIFICATION_SERVICE);
		// The session id must be a decimal number, or parseLong throws an uncaught
		// NumberFormatException. The cast keeps the low 32 bits, so "42" and "4294967338" both
		// cancel notification 42.
		notificationManager.cancel((int)Long.parseLong(sessionId));
	}
}
