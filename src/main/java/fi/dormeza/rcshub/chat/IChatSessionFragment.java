package fi.dormeza.rcshub.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * Interface of a chat fragment towards the activity hosting it
 */
public interface IChatSessionFragment {
    /**
     * Writes the chat's state into the bundle and returns it
     */
    public Bundle saveInstanceState(Bundle savedInstanceState);

    /**
     * Sets the chat items of the host's options menu
     */
    public void prepareOptionsMenu(Menu menu);

    /**
     * Returns true when the chat handled the item
     */
    public boolean optionsItemSelected(MenuItem item);

    public void onBackPressed();

    /**
     * The fragment is to show the chat the intent names
     */
    public void onNewIntentReceived(Intent intent);

    public void onRegistrationStatusChanged(boolean registered);

    /**
     * The chat is no longer in front
     */
    public void onFragmentFocusLost();

    /**
     * Returns true when the chat consumed the key event
     */
    public boolean dispatchKeyEvent(KeyEvent e);
}
