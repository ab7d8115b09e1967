/*
 * Shows the favourites as a grid of square tiles. onCreateView sets the static tile size from the
 * pane width before it builds the GridView and its adapter, which reads that size.
 * onActivityCreated takes the activity's ContactListObserver, registers as a favourite observer
 * and asks for the list. The list comes back through favoriteListUpdated and is moved to the UI
 * thread. onDestroyView unregisters the fragment and drops the adapter, so a callback already
 * posted does nothing.
 */
package fi.dormeza.rcshub.application;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.actionbarsherlock.view.Menu;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.chat.ChatSessionFragment;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.utils.Utils;

import java.util.ArrayList;

/**
 * The favourites as a grid of tiles (FavoriteFragmentAdapter). The tile size, which the adapter
 * reads, follows from the width of the pane: as many columns of at least the minimum width as
 * fit, square tiles. The home screen's Favorites tab in single pane.
 */
public class FavoritesFragment extends SiltaFragment implements FavoriteContactStatusObserver, ISiltaActivityFragment {

    public static final String DTAG = "FavoritesFragment";

    /**
     * Smallest tile width in dp
     */
    private static final int MIN_ITEM_WIDTH_DP = 120;

    /**
     * Tile size in pixels, read by FavoriteFragmentAdapter
     */
    public static int mItemWidthInPixels = 0;

    public static int mItemHeightInPixels = 0;

    private Activity mActivity = null;

    private GridView mGridView = null;

    private FavoriteFragmentAdapter mAdapter = null;

    private ContactListObserver mContactListObserver = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In dual pane the grid fills only the left pane, so its width is used instead of the
        // screen width.
        int width = Utils.isDualPaneLayoutSupported(mActivity) ? Utils.getLeftDualLayoutPaneWidth(mActivity)
                : getResources().getDisplayMetrics().widthPixels;
        // Converts the minimum tile width from dp to pixels. Example: density 2.0 gives 240 px; a
        // 720 px screen then gets 3 columns of 240 px. A 730 px screen also gets 3 columns of 243
        // px, and the remaining pixel is left unused by the integer division.
        int minItemWidth = (int) (MIN_ITEM_WIDTH_DP * getResources().getDisplayMetrics().density);
        // Keeps at least one column when the pane is narrower than the minimum, which also avoids
        // dividing by zero on the next line. Example: 200 px at density 2.0 gives 200/240 = 0, so
        // there is 1 column of 200 px.
        int columns = Math.max(1, width / minItemWidth);
        mItemWidthInPixels = width / columns;
        // The tiles are square. These statics are shared by every instance and are rewritten each
        // time a view is created.
        mItemHeightInPixels = mItemWidthInPixels;

        mGridView = new GridView(mActivity);
        mGridView.setNumColumns(columns);
        // With no stretching and the column width set to the tile width, the drawn columns match
        // the size the adapter reads.
        mGridView.setStretchMode(GridView.NO_STRETCH);
        mGridView.setColumnWidth(mItemWidthInPixels);

        // The adapter starts empty; its items arrive through favoriteListUpdated.
        mAdapter = new FavoriteFragmentAdapter(mActivity, 0, new ArrayList<ContactItem>());
        mAdapter.setSiltaFilterFlag(RcsSettings.getInstance().showSiltaContacts());
        mGridView.setAdapter(mAdapter);
        return mGridView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity must implement ISiltaActivityIf, or the cast throws. It may return null,
        // and then no favourites are requested.
        mContactListObserver = ((ISiltaActivityIf) mActivity).getContactServiceObserver();
        if (mContactListObserver != null) {
            mContactListObserver.registerFavoriteContactStatusObserver(this);
            // The fragment registers before it asks, so a reply sent while the request is still
            // running reaches this fragment.
            mContactListObserver.getFavoriteContactList();
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistering stops further callbacks for this view. Nulling the adapter makes Runnables
        // that are already posted skip their work.
        super.onDestroyView();
        if (mContactListObserver != null) {
            mContactListObserver.unregisterFavoriteContactStatusObserver(this);
            mContactListObserver = null;
        }
        mGridView = null;
        mAdapter = null;
    }

    @Override
    public void favoriteListUpdated(final ArrayList<ContactItem> contacts) {
        // ContactListObserver calls back on the service's thread, so the update is posted to the
        // UI thread. The adapter is checked only when the Runnable runs, because the view may be
        // gone by then.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mAdapter != null) {
                    // The adapter gets its own copy, because ContactListObserver keeps the same
                    // list object as its last favourite list. The adapter's filter is then run
                    // with empty text over the new items.
                    mAdapter.setOriginalItems(new ArrayList<ContactItem>(contacts));
                    mAdapter.getFilter().filter("");
                }
            }
        });
    }

    /**
     * The tiles have no search nor list actions: the home screen's own items stay.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides the search and list actions the host activity adds, so only the home screen's own
        // menu items stay while the tiles show.
        SiltaFragmentActivity activity = getSiltaActivity();
        activity.hideMenuItem(menu, R.id.menu_item_search);
        activity.hideMenuItem(menu, R.id.menu_item_new_contact);
        activity.hideMenuItem(menu, R.id.menu_item_refresh_contacts);
        activity.hideMenuItem(menu, R.id.invite_contacts_menu_item);
        activity.hideMenuItem(menu, R.id.menu_refresh_list);
        ChatSessionFragment.hideChatItemsFromMenu(activity, menu);
    }

    /**
     * No state to save when the tab loses focus.
     */
    public void onTabFocusLost() {
    }

    /**
     * Only registration and activation are passed on; the status text is not used by the tiles.
     */
    public void handleServiceStatusChanged(boolean isRegistered, boolean isServiceActivated, String statusText) {
        if (mAdapter != null) {
            mAdapter.handleServiceStatusChanged(isRegistered, isServiceActivated);
        }
    }

    /**
     * Returning false leaves the back key to the activity.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void newIntentReceived(Intent intent) {
    }

    /**
     * Returning false leaves every key event to the activity.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    public void capabilityPollingStatusChanged(boolean ongoing) {
    }

    public String getFragmentName() {
        return DTAG;
    }

    @Override
    public void favoriteContactUpdated(ContactItem contact) {
        // The changed contact is not located: notifying the adapter redraws all visible tiles.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }
}
