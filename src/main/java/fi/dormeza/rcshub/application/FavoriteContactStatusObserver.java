package fi.dormeza.rcshub.application;

import java.util.ArrayList;

/**
 * Observer interface for favorite contact's status
 */
public interface FavoriteContactStatusObserver {
    /**
     * Called when favorite list has been updated
     * 
     * @param contacts
     *            Favorite list
     */
    public void favoriteListUpdated(ArrayList<ContactItem> contacts);

    /**
     * Called when favorite exists and has updated data
     * 
     * @param contact
     *            Favorite
     */
    public void favoriteContactUpdated(ContactItem contact);
}
