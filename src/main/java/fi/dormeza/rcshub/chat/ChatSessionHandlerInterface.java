/*
 * Contract between the chat UI and a chat session: register ChatSessionHandlerCB callbacks, query
 * session identity and participants, send messages and typing state, and control file transfers
 * and the session's lifetime. Most methods declare RemoteException, so callers must be ready for
 * the service call to fail, and sendMessage declares any Exception.
 */
package fi.dormeza.rcshub.chat;

import android.os.RemoteException;

import fi.dormeza.rcshub.application.ContactItem;

import java.util.ArrayList;
import java.util.List;

public interface ChatSessionHandlerInterface {

	/**
	 * Callbacks added here receive session events until they are passed to removeCallback.
	 */
	public void addCallback(ChatSessionHandlerCB Callback);
	public void removeCallback(ChatSessionHandlerCB Callback);
	public String getMessagesStringData(String LocalizedInfoMsg, String LocalizedSpecificMsg) throws RemoteException;
    public String getRemoteContact() throws RemoteException;
    public Boolean isOne2OneChatSession() throws RemoteException;
    public Boolean isGroupChatSession() throws RemoteException;
    public Boolean isStoreAndForwardSession() throws RemoteException;
    public void isComposing(Boolean status) throws RemoteException;
    public void sendMessage(String message) throws Exception;    
    public String getContributionId() throws RemoteException;
    public int addParticipants(ArrayList<ContactItem> participants,
            String Notice) throws RemoteException;
	public int getFtSessionState(String FileTranferId)  throws RemoteException;
	public int CancelShareSession(String FileTransferId) throws RemoteException;
	public int RejectShareSession(String FileTransferId) throws RemoteException;
	public int AcceptShareSession(String FileTransferId, String filePath)  throws RemoteException;
	public boolean ToggleActive(Boolean enable);
	public int getMessagesTotalSize(String session) throws RemoteException;
	public int rejectSession() throws RemoteException;
	public int endSession() throws RemoteException;
	public List<String> getParticipants() throws RemoteException;
	public String getSessionId() throws RemoteException;
	public void setLateFinalize(boolean enable);
	public boolean isSessionAliveWithContact(String contact);
	public boolean setDeliveryStatusAsDisplayed(String contact, String messageId);
}
