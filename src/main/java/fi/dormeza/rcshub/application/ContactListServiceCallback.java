package fi.dormeza.rcshub.application;

import java.util.ArrayList;

/**
 * Callback interface of ContactListService
 */
public interface ContactListServiceCallback {
    /**
     * Contact list updated
     * 
     * @param items Contact list
     * @param finished False for a partial list while the fetch goes on
     */
    public void contactListUpdated(ArrayList<ContactItem> items, boolean finished);

    /**
     * One contact updated
     * 
     * @param position Position of the contact in the list
     * @param item Contact
     */
    public void contactUpdated(int position, ContactItem item);

    /**
     * Favorite list updated
     */
    public void favoriteListUpdated(ArrayList<ContactItem> items);

    /**
     * One favorite updated
     */
    public void favoriteContactUpdated(ContactItem item);
}
