package fi.dormeza.rcshub.application;

import java.util.ArrayList;

/**
 * Observer interface for the contact list and its contacts' status
 */
public interface ContactStatusObserver {
    /**
     * Called when the contact list has been updated
     * 
     * @param list Contact list
     * @param fetchFinished False while the list is still being fetched
     */
    public void contactListUpdated(ArrayList<ContactItem> list, boolean fetchFinished);

    /**
     * Called when one contact of the list has updated data
     * 
     * @param position Position of the contact in the list
     * @param item Contact
     */
    public void contactUpdated(int position, ContactItem item);
}
