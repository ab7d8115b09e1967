package fi.dormeza.rcshub.chat;

import fi.dormeza.rcshub.application.ContactItem;

/**
 * Listener of the chat message list (ChatMessageCursorAdapter)
 */
public interface IChatMessageListListener {
    /**
     * A message was shown; saveToDatabase marks it read in the history too
     */
    public void markChatMessageAsRead(String messageId, boolean saveToDatabase);

    public void onItemClick(ChatMessageCursorAdapter.ViewHolder item);

    public void onContactItemClick(ContactItem item);

    public void onPreviewAreaClick(String messageId);

    public void onFtCancelClick(String messageId);

    public void onFtAcceptClick(String messageId);

    public void onFtDeclineClick(String messageId);
}
