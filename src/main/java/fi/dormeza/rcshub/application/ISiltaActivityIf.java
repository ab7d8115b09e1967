package fi.dormeza.rcshub.application;

import android.content.Intent;

/**
 * Interface of an activity hosting the list and chat fragments. The fragments cast their
 * activity to it.
 */
public interface ISiltaActivityIf {
    /**
     * Returns the contact list observer of the activity, or null after the activity is destroyed
     */
    public ContactListObserver getContactServiceObserver();

    /**
     * Returns the message database observer of the activity, or null after the activity is
     * destroyed
     */
    public MessageDatabaseObserver getMessageDatabaseObserver();

    /**
     * Returns the service status text shown in the lists: "" when the service is ready
     */
    public String getTitleStatusText();

    public Intent getIntent();

    public void setIntent(Intent intent);
}
