package fi.dormeza.rcshub.chat;

import fi.dormeza.rcshub.application.ContactItem;

import java.util.HashMap;
import java.util.List;

/**
 * Interface of the chat a participant list adapter serves
 */
public interface IContactListInterface {
    /**
     * Returns true when the number is an active participant of the chat
     */
    public boolean isActiveContact(String number);

    /**
     * A participant was clicked
     */
    public void onContactClicked(ContactItem item);

    /**
     * Returns the numbers of all participants of the chat
     */
    public List<String> combineParticipantsList();

    /**
     * Returns the participants of the chat by number
     */
    public HashMap<String, ContactItem> getChatContactsHashMap();
}
