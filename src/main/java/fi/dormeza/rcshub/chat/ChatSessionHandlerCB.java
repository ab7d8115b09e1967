/*
 * Callback contract a chat session handler uses to report delivery status, fetched message
 * cursors, remote typing, session and participant changes and IM errors to the UI.
 */
package fi.dormeza.rcshub.chat;

import android.database.Cursor;

public interface ChatSessionHandlerCB {
	public void messageDeliveryStatus(String messageid, String status);
	public void messageCursorFetched(Cursor cursor);
	public void RemoteComposing(String contact, boolean isComposing);
	public void sessionUpdated(int ErrorCode);
	public void ParticipantUpdated();
	public void ParticipantAddFailed(String unAddedContacts);
	public void IMError(int errorCode);
	
}
