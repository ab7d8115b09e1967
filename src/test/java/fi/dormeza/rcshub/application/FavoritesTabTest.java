/*
 * Robolectric tests of the home screen's favorites grid, on the phone book and services from
 * ContactsTestBase. openFavorites opens the first tab and polls until the favorites fragment has
 * created its grid; names, tile and icon then read tiles by inflating them from the adapter and
 * comparing button drawables by the resource they were created from. The tests check which tiles
 * appear, which chat and call buttons each gets by capability, what each button starts, and that
 * starring or unstarring on a contact card adds or removes a tile.
 */
package fi.dormeza.rcshub.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.ipcall.IpCallIntentApi;
import fi.dormeza.rcshub.ipcall.IpCallService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Favorites tab of the home screen: the starred contacts as tiles.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTabTest extends ContactsTestBase {
    /**
     * Carol is added starred but never joins the network, so her tile shows only the plain text
     * and phone buttons.
     */
    private static final String CAROL = "+358405555555";

    private SiltaHomeActivity home;

    private GridView grid;

    /**
     * The fragment and its view may appear only after some looper rounds, so the grid, the first
     * child of the fragment's root view, is looked up inside the poll and stays null until both
     * exist.
     */
    private void openFavorites() throws Exception {
        // the engine polled the contacts' capabilities when it registered: no refresh is needed
        home = openHome(0).get();
        waitFor("tiles", new Callable<Boolean>() {
            public Boolean call() {
                android.support.v4.app.Fragment tab = home.getSupportFragmentManager()
                        .findFragmentByTag("FavoritesListFragment");
                grid = tab != null && tab.getView() != null ? (GridView)((android.view.ViewGroup)tab.getView()).getChildAt(0) : null;
                return grid != null;
            }
        });
    }

    private List<String> names() {
        List<String> names = new ArrayList<String>();
        // Needs openFavorites to have found the grid first, since grid is dereferenced without a
        // check.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((TextView)tile(i).findViewById(R.id.fav_item_name_text)).getText().toString());
        }
        return names;
    }

    private View tile(int position) {
        return grid.getAdapter().getView(position, null, grid);
    }

    private static int icon(View tile, int buttonId) {
        // Compares by source resource id, so a test checks which R.drawable a button shows rather
        // than comparing bitmaps.
        return shadowOf(((ImageView)tile.findViewById(buttonId)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The whole list must match in order, so an extra tile or swapped tiles keep the wait going.
     */
    private void waitForTiles(final List<String> names) throws Exception {
        waitFor("tiles " + names, new Callable<Boolean>() {
            public Boolean call() {
                return names.equals(names());
            }
        });
    }

    @Test
    public void starredContactsAsTilesWithButtonsByCapability() throws Exception {
        // Both tests that expect Carol's call button to start an ACTION_CALL with a tel: Uri mark
        // the device as having telephony first.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        addContact("Carol Star", CAROL, true);
        openFavorites();
        // Bob is not starred, so only the two starred contacts become tiles.
        waitForTiles(Arrays.asList("Alice Wonder", "Carol Star"));
        // Tiles can show before Alice's capabilities are applied to them, so the chat icon is
        // awaited before the other icons are asserted.
        waitFor("Alice can chat", new Callable<Boolean>() {
            public Boolean call() {
                return icon(tile(0), R.id.fav_item_chat_btn) == R.drawable.ic_favorite_item_button_chat;
            }
        });
        View alice = tile(0);
        assertEquals(R.drawable.ic_favorite_item_button_voip_call, icon(alice, R.id.fav_item_call_btn));
        View carol = tile(1);
        assertEquals(R.drawable.ic_favorite_item_button_text, icon(carol, R.id.fav_item_chat_btn));
        assertEquals(R.drawable.ic_favorite_item_button_call, icon(carol, R.id.fav_item_call_btn));

        alice.findViewById(R.id.fav_item_chat_btn).performClick();
        Intent chat = nextStartedActivity();
        assertEquals("fi.dormeza.rcshub.CHAT", chat.getAction());
        assertEquals(ALICE, ((ContactItem)chat.getParcelableExtra("contactItem")).getPhoneNumber());
        alice.findViewById(R.id.fav_item_call_btn).performClick();
        // startedService drains the started-service queue and returns the latest IpCallService
        // start, whose extra must carry Alice's number.
        assertEquals(ALICE, startedService(IpCallService.class).getStringExtra(IpCallIntentApi.EXTRA_CONTACT_NUMBER));

        carol.findViewById(R.id.fav_item_chat_btn).performClick();
        Intent sms = nextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertTrue(sms.getData().toString().contains(CAROL));
        carol.findViewById(R.id.fav_item_call_btn).performClick();
        Intent phone = nextStartedActivity();
        assertEquals(Intent.ACTION_CALL, phone.getAction());
        assertEquals("tel:" + CAROL, phone.getData().toString());
    }

    @Test
    public void tileReusedForContactWithoutVoipPlacesNormalCall() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        addContact("Carol Star", CAROL, true);
        openFavorites();
        waitForTiles(Arrays.asList("Alice Wonder", "Carol Star"));
        waitFor("Alice can call over IP", new Callable<Boolean>() {
            public Boolean call() {
                return icon(tile(0), R.id.fav_item_call_btn) == R.drawable.ic_favorite_item_button_voip_call;
            }
        });
        // The grid binds Alice's tile to Carol as it scrolls
        View carol = grid.getAdapter().getView(1, tile(0), grid);
        carol.findViewById(R.id.fav_item_call_btn).performClick();
        assertEquals("tel:" + CAROL, nextStartedActivity().getData().toString());
    }

    @Test
    public void unstarringOnTheCardRemovesTheTileAndStarringAddsIt() throws Exception {
        openFavorites();
        waitForTiles(Arrays.asList("Alice Wonder"));
        // Tapping the tile's background opens the contact card; the card's menu is built with
        // showMenu before its items are clicked.
        tile(0).findViewById(R.id.fav_item_background).performClick();
        Intent cardIntent = nextStartedActivity();
        ContactsCardActivity card = Robolectric.buildActivity(ContactsCardActivity.class, cardIntent).setup().get();
        showMenu(card);
        // Clicking the "favorite enabled" item unstars Alice, and the grid must empty; the
        // "favorite disabled" item stars her again.
        clickMenu(card, R.id.menu_item_favorite_enabled);
        waitForTiles(new ArrayList<String>());

        clickMenu(card, R.id.menu_item_favorite_disabled);
        waitForTiles(Arrays.asList("Alice Wonder"));
    }
}
