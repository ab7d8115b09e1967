package fi.dormeza.rcshub.application;

/**
 * Observer interface for changes in the message database
 */
public interface MessageDatabaseChangeObserver {
    /**
     * Called on the observer's handler thread when the message database has changed
     */
    public void messageDatabaseChanged();
}
