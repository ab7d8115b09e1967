/*
 * Robolectric tests of the home screen's contacts tab, built on the phone book and services that
 * ContactsTestBase sets up. openContactsTab opens the home screen on the tab and waits until the
 * list holds an exact number of rows. names, row and rcsIconShown then read the current adapter by
 * inflating fresh rows, so they reflect the data, not views on screen. Each test drives the screen
 * through menus, search and clicks, or changes the phone book, and then waits for the list or a
 * started intent to show the effect.
 */
package fi.dormeza.rcshub.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.RemoteParty;
import fi.dormeza.rcshub.testutil.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The Contacts tab of the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest extends ContactsTestBase {
    /**
     * Index handed to openHome, which selects the action bar tab at this position.
     */
    private static final int CONTACTS_TAB = 1;

    private SiltaHomeActivity home;

    /**
     * Read by names, row and waitForNames; the invite test points it at the picker's list so the
     * same helpers work there.
     */
    private ListView list;

    /**
     * Sets both fields, so call it before names, row or rcsIconShown; it returns only once the
     * adapter reports exactly rows entries.
     */
    private void openContactsTab(int rows) throws Exception {
        home = openHome(CONTACTS_TAB).get();
        list = (ListView)home.findViewById(R.id.contactsListView);
        waitForNames(rows);
    }

    /**
     * Gives an empty list while no adapter is set; otherwise the names come in adapter order,
     * which is the order the tests assert.
     */
    private List<String> names() {
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((TextView)row(i).findViewById(R.id.contactName)).getText().toString());
        }
        return names;
    }

    private View row(int position) {
        // A null convertView makes the adapter build a new row on each call, so no row state
        // carries over between calls.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * The count must match exactly and an adapter must exist, so waitForNames(0) passes only once
     * an empty adapter is set, never while the adapter is null.
     */
    private void waitForNames(final int count) throws Exception {
        waitFor(count + " rows", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        });
    }

    private boolean rcsIconShown(int position) {
        return row(position).findViewById(R.id.capabilityIcon).getVisibility() == View.VISIBLE;
    }

    @Test
    public void phoneBookSortedAndNetworkUsersMarkedFromStartAndAfterRefresh() throws Exception {
        // The lowercase name checks that sorting ignores case: by plain char codes 'a' (97) comes
        // after 'B' (66), yet "anna Apple" is expected between "Alice Wonder" and "Bob Builder".
        addContact("anna Apple", "+358403333333", false);
        openContactsTab(3);
        assertEquals(Arrays.asList("Alice Wonder", "anna Apple", "Bob Builder"), names());
        // the engine polled the phone book when it registered
        assertTrue(rcsIconShown(0));
        assertFalse(rcsIconShown(1));

        // Anna joins only after the list has loaded, so her row stays unmarked until the refresh
        // menu item runs; the wait is needed because the refresh finishes later, and Bob in row 2
        // must stay unmarked.
        RemoteParty.join("+358403333333");
        assertTrue(clickMenu(home, R.id.menu_item_refresh_contacts));
        waitFor("Anna marked", new Callable<Boolean>() {
            public Boolean call() {
                return rcsIconShown(1);
            }
        });
        assertFalse(rcsIconShown(2));
    }

    @Test
    public void networkUsersOnlyFilterAndShowAll() throws Exception {
        // With the filter on, only Alice, the one network user the setup joins, is listed.
        RcsSettings.getInstance().setShowSiltaContacts(true);
        openContactsTab(1);
        assertEquals(Arrays.asList("Alice Wonder"), names());

        // Bob is not a network user: the search finds nothing until all contacts are shown
        search(showMenu(home), "Bob");
        waitForNames(0);
        TextView status = (TextView)home.findViewById(R.id.noContactsStatusText);
        assertEquals(home.getString(R.string.label_no_joyn_contacts), status.getText().toString());
        TextView showAll = (TextView)home.findViewById(R.id.noContactsStatusTextDetail);
        assertEquals(View.VISIBLE, showAll.getVisibility());
        assertEquals(home.getString(R.string.label_show_all_contacts), showAll.getText().toString());
        // Clicking the link turns the filter setting off, so Bob, who matches "Bob", appears; a
        // toast then points to the settings.
        showAll.performClick();
        waitForNames(1);
        assertEquals(Arrays.asList("Bob Builder"), names());
        assertFalse(RcsSettings.getInstance().showSiltaContacts());
        assertEquals(home.getString(R.string.change_filtering_options_later_via_settings_toast),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchByNameAndNumberAndUnknownNumberOffersCard() throws Exception {
        openContactsTab(2);
        Menu menu = showMenu(home);
        // The lowercase fragment matches "Bob Builder", so name search is by case-insensitive part
        // of the name.
        search(menu, "buil");
        waitForNames(1);
        assertEquals(Arrays.asList("Bob Builder"), names());

        // Alice's number starts with this text and Bob's (+358402222222) does not, so exactly one
        // row remains.
        search(menu, "+3584011");
        waitForNames(1);
        assertEquals(Arrays.asList("Alice Wonder"), names());

        // No contact has this number, so the list empties and the unknown-number card shows the
        // typed text; clicking it starts the card action with a ContactItem for that number.
        search(menu, "0501234567");
        waitForNames(0);
        View unknown = home.findViewById(R.id.unknownNumberLayout);
        assertEquals(View.VISIBLE, unknown.getVisibility());
        assertEquals("0501234567", ((TextView)home.findViewById(R.id.search_contact_name)).getText().toString());
        unknown.performClick();
        Intent card = nextStartedActivity();
        assertEquals("fi.dormeza.rcshub.application.ContactsCardActivity", card.getAction());
        ContactItem item = card.getParcelableExtra("contactItem");
        assertEquals("0501234567", item.getPhoneNumber());
    }

    @Test
    public void newContactOpensPhoneBookInsert() throws Exception {
        openContactsTab(2);
        clickMenu(home, R.id.menu_item_new_contact);
        Intent insert = nextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("vnd.android.cursor.dir/contact", insert.getType());
    }

    @Test
    public void inviteSendsSmsInvitationToPickedContact() throws Exception {
        openContactsTab(2);
        clickMenu(home, R.id.invite_contacts_menu_item);
        Intent pickerIntent = nextStartedActivity();
        assertEquals(InviteContactsActivity.class.getName(), pickerIntent.getComponent().getClassName());

        // The picker is built from the very intent the home screen started, and list is switched
        // to its view so names and row read the picker.
        InviteContactsActivity picker = Robolectric.buildActivity(InviteContactsActivity.class, pickerIntent).setup().get();
        list = (ListView)picker.findViewById(R.id.inviteContactsListView);
        waitForNames(1);
        // Alice uses the service already
        assertEquals(Arrays.asList("Bob Builder"), names());
        // Picking Bob and tapping done must start an SMS to his number carrying the invitation
        // text as "sms_body".
        list.performItemClick(row(0), 0, 0);
        picker.findViewById(R.id.inviteContactsDoneButton).performClick();
        Intent sms = nextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertTrue(sms.getData().toString().contains(BOB));
        assertEquals(picker.getString(R.string.invite_to_silta_sms_text), sms.getStringExtra("sms_body"));
    }

    @Test
    public void contactAddedOrRemovedInPhoneBookShowsUpOrGoesAway() throws Exception {
        openContactsTab(2);
        // The tab must follow phone book changes on its own: no refresh is requested before the
        // added or deleted contact is awaited.
        addContact("Dave Diver", "+358404444444", false);
        waitForNames(3);
        assertEquals(Arrays.asList("Alice Wonder", "Bob Builder", "Dave Diver"), names());

        deleteContact("Bob Builder");
        waitForNames(2);
        assertEquals(Arrays.asList("Alice Wonder", "Dave Diver"), names());
    }

    @Test
    public void contactAddedAfterServiceStartedAnewShowsUp() throws Exception {
        // The controller is kept, rather than using openContactsTab, so this first screen can be
        // paused, stopped and destroyed before the service is restarted.
        ActivityController<SiltaHomeActivity> first = openHome(CONTACTS_TAB);
        list = (ListView)first.get().findViewById(R.id.contactsListView);
        waitForNames(2);
        first.pause().stop().destroy();
        // Android ends the service and starts it anew; the process keeps the lists it fetched
        contactListService.destroy();
        // The new controller replaces the field, so later code works with the restarted service;
        // the final wait checks that it still notices phone book additions.
        contactListService = Device.startAppService(app, ContactListService.class);
        openContactsTab(2);
        addContact("Dave Diver", "+358404444444", false);
        waitForNames(3);
    }
}
