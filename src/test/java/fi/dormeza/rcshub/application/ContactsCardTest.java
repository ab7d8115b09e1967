/*
 * Tests the contact card screen. Each test opens the card, either by tapping a name in the home
 * screen's contacts list or from an intent built by ContactsCardActivity.createIntent. It then
 * drives network events through RemoteParty and polls with waitFor until the card reflects them.
 * Checks cover the rows and icons, the intents and services that taps start, the menu items, the
 * dialogs and the stored contact status. openCard(Intent) sets controller, card and rows, which
 * every row, icon and panel helper reads, so one of the openCard methods must run first in each
 * test. knownFromEarlierRun seeds Alice's second number, her capabilities and the echo-service
 * contact.
 */
package fi.dormeza.rcshub.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.filetransfer.FileTransferInitiateActivity;
import fi.dormeza.rcshub.ipcall.IpCallIntentApi;
import fi.dormeza.rcshub.ipcall.IpCallService;
import fi.dormeza.rcshub.presence.PresenceInvitationActivity;
import fi.dormeza.rcshub.provider.eab.ContactsManager;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.provider.settings.RcsSettingsData;
import fi.dormeza.rcshub.service.RemoteParty;
import fi.dormeza.rcshub.service.api.client.capability.Capabilities;
import fi.dormeza.rcshub.service.api.client.contacts.ContactInfo;
import fi.dormeza.rcshub.service.api.client.contacts.ContactsApi;
import fi.dormeza.rcshub.service.api.client.presence.FavoriteLink;
import fi.dormeza.rcshub.testutil.Device;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The contact card, opened from the Contacts tab.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsCardTest extends ContactsTestBase {

    /**
     * Replaced on each openCard; the tests pause and resume through it to bring the card back
     * after an activity is started.
     */
    private ActivityController<ContactsCardActivity> controller;

    private ContactsCardActivity card;

    /**
     * The card's number list; its position 0 is a header.
     */
    private ListView rows;

    /**
     * Alice's second number, which is not a network user, unlike ALICE.
     */
    private static final String ALICE_HOME = "+35891234567";

    /**
     * Alice has also a home number; the network told Alice's capabilities in an earlier run; the
     * settings name the operator's echo service, a built-in contact.
     */
    @Override
    protected void knownFromEarlierRun() {
        // Naming an echo-service number puts a built-in contact on the list;
        // moreViewsPhoneBookContactAndDeletesBuiltInContact opens it by its resource name and
        // deletes it.
        RcsSettings.getInstance().setNeusoftContactEchoService("+358406666666");
        addNumber("Alice Wonder", ALICE_HOME, Phone.TYPE_HOME);
        ContactInfo alice = new ContactInfo();
        alice.setContact(ALICE);
        alice.setRcsStatus(ContactInfo.RCS_CAPABLE);
        Capabilities caps = new Capabilities();
        caps.setImSessionSupport(true);
        caps.setFileTransferSupport(true);
        caps.setIPVoiceCallSupport(true);
        caps.setSocialPresenceSupport(true);
        // Storing RCS_CAPABLE with chat, file transfer, IP voice call and social presence lets the
        // card offer those actions on Alice's network number without waiting for a capability
        // exchange.
        alice.setCapabilities(caps);
        ContactsManager.getInstance().setContactInfo(alice);
    }

    /**
     * The user taps the contact on the Contacts tab.
     */
    private void openCard(final String name) throws Exception {
        // Telephony is declared before the home screen opens.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        final SiltaHomeActivity home = openHome(1).get();
        final ListView list = (ListView)home.findViewById(R.id.contactsListView);
        // The one-element array lets the anonymous Callable store the index. Since the loop does
        // not break, the last matching index wins, and -1 means the name has not appeared yet. The
        // adapter null check covers the time before the list is bound.
        final int[] position = { -1 };
        waitFor(name, new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                    if (name.equals(((ContactItem)list.getAdapter().getItem(i)).getPbName())) {
                        position[0] = i;
                    }
                }
                return position[0] >= 0;
            }
        });
        // Passes the position as the id as well.
        list.performItemClick(list.getAdapter().getView(position[0], null, list), position[0], position[0]);
        // Robolectric records the activity the tap starts without running it, so the recorded
        // intent is built into a card here.
        openCard(nextStartedActivity());
    }

    private void openCard(Intent intent) {
        // setup takes the card through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(ContactsCardActivity.class, intent).setup();
        card = controller.get();
        rows = (ListView)card.findViewById(R.id.contact_list);
    }

    /** The first number's row (the list's header comes first). */
    private View row() {
        return row(1);
    }

    private View row(int position) {
        // Builds a new row view on each call, with no view to recycle, so a row fetched before a
        // change keeps the old state; the tests call row() again after each pause and resume.
        return rows.getAdapter().getView(position, null, rows);
    }

    private static int icon(View row, int imageId) {
        // getCreatedFromResId gives the drawable's resource id, so icons can be compared directly
        // with R.drawable ids.
        return shadowOf(((ImageView)row.findViewById(imageId)).getDrawable()).getCreatedFromResId();
    }

    private void waitForChatEnabled() throws Exception {
        waitFor("chat enabled", new Callable<Boolean>() {
            public Boolean call() {
                // The chat icon changes to the enabled drawable once the card knows chat is
                // supported, which makes it the readiness signal for the other tests.
                return icon(row(), R.id.chat_image) == R.drawable.ic_contact_details_button_chat;
            }
        });
    }

    private void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks the positive button of the most recent alert dialog, then idles so the work it
        // posts runs.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
    }

    @Test
    public void networkUserRowOffersItsActionsAndUnreadCount() throws Exception {
        openCard("Alice Wonder");
        // An incoming chat message makes the unread counter show 1 on Alice's network row.
        RemoteParty.sendsChat(ALICE, "Hi");
        waitForChatEnabled();
        // One row a number, the network user's number first
        assertEquals(4, rows.getAdapter().getCount());
        View home = row(2);
        assertEquals(ALICE_HOME, ((TextView)home.findViewById(R.id.number_text)).getText().toString());
        // The home number is not a network user, so it shows only the circuit-switched call and
        // SMS actions.
        assertEquals(View.GONE, home.findViewById(R.id.silta_call_and_chat_row).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.cs_call_and_sms_row).getVisibility());
        View row = row();
        assertEquals(ALICE, ((TextView)row.findViewById(R.id.number_text)).getText().toString());
        assertEquals(R.drawable.ic_contact_details_button_share, icon(row, R.id.ft_image));
        assertEquals(R.drawable.ic_contact_details_button_voip_call, icon(row, R.id.joyn_call_image));
        assertEquals(View.GONE, row.findViewById(R.id.invite_to_silta_layout).getVisibility());
        TextView unread = (TextView)row.findViewById(R.id.unreadMsgCounter);
        assertEquals(View.VISIBLE, unread.getVisibility());
        assertEquals(card.getString(R.string.label_recent_unread_msg_counter, 1), unread.getText().toString());

        row.findViewById(R.id.chat_layout).performClick();
        Intent chat = nextStartedActivity();
        assertEquals("fi.dormeza.rcshub.CHAT", chat.getAction());
        assertEquals(ALICE, ((ContactItem)chat.getParcelableExtra("contactItem")).getPhoneNumber());
        // Each tap starts another activity. Pausing and resuming puts the card back in front
        // before the next row is fetched and tapped.
        controller.pause().resume();
        row().findViewById(R.id.share_layout).performClick();
        Intent file = nextStartedActivity();
        assertEquals(FileTransferInitiateActivity.class.getName(), file.getComponent().getClassName());
        assertEquals(ALICE, file.getStringArrayListExtra("participants").get(0));
        controller.pause().resume();
        row().findViewById(R.id.joyn_call_layout).performClick();
        // IP calls start a service rather than an activity, with the number carried as an extra.
        assertEquals(ALICE, startedService(IpCallService.class).getStringExtra(IpCallIntentApi.EXTRA_CONTACT_NUMBER));
        controller.pause().resume();
        row().findViewById(R.id.cs_call_layout).performClick();
        assertEquals("tel:" + ALICE, nextStartedActivity().getData().toString());
    }

    @Test
    public void numberNotNetworkUserOffersPhoneSmsAndInvitation() throws Exception {
        openCard("Bob Builder");
        Device.idle();
        View row = row();
        assertEquals(View.GONE, row.findViewById(R.id.silta_call_and_chat_row).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.invite_to_silta_layout).getVisibility());
        row.findViewById(R.id.invite_to_silta_layout).performClick();
        Intent invitation = nextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, invitation.getAction());
        assertTrue(invitation.getData().toString().contains(BOB));
        // The invitation is an SMS to Bob's number, prefilled with the invitation text; the plain
        // SMS action below sends an empty body.
        assertEquals(card.getString(R.string.invite_to_silta_sms_text), invitation.getStringExtra("sms_body"));
        row.findViewById(R.id.sms_layout).performClick();
        assertEquals("", nextStartedActivity().getStringExtra("sms_body"));
    }

    @Test
    public void blockAndUnblock() throws Exception {
        openCard("Alice Wonder");
        waitForChatEnabled();
        // The block item shows only while the contact is unblocked; after blocking, it is hidden
        // and the unblock item shows instead.
        Menu menu = showMenu(card);
        assertTrue(menu.findItem(R.id.block_contact).isVisible());
        clickMenu(card, R.id.block_contact);
        confirm();
        // ContactsApi reads the stored blocked state, so the wait ends only once the block has
        // been saved, not just when the menu changes.
        final ContactsApi contacts = new ContactsApi(app);
        waitFor("blocked", new Callable<Boolean>() {
            public Boolean call() {
                return contacts.isContactImBlocked(ALICE);
            }
        });
        menu = showMenu(card);
        assertFalse(menu.findItem(R.id.block_contact).isVisible());
        assertTrue(menu.findItem(R.id.unblock_contact).isVisible());
        clickMenu(card, R.id.unblock_contact);
        confirm();
        waitFor("unblocked", new Callable<Boolean>() {
            public Boolean call() {
                return !contacts.isContactImBlocked(ALICE);
            }
        });
    }

    @Test
    public void servicesNotAvailableWhenNotRegistered() throws Exception {
        openCard("Alice Wonder");
        final TextView status = (TextView)card.findViewById(R.id.joynServicesStatusTextCC);
        assertEquals(View.GONE, status.getVisibility());
        // Stopping the engine makes the card show the not-available status text.
        Device.stopEngine(app, engine);
        engine = null;
        waitFor("status text", new Callable<Boolean>() {
            public Boolean call() {
                return status.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(card.getString(R.string.status_joyn_services_not_available), status.getText().toString());
    }

    private void waitForShareItem(final int label) throws Exception {
        final TextView share = (TextView)card.findViewById(R.id.sharePresenceButtonText);
        waitFor(card.getString(label), new Callable<Boolean>() {
            public Boolean call() {
                // Compares the share item's current text with the label's string; the card changes
                // the label as the sharing state moves on.
                return card.getString(label).equals(share.getText().toString());
            }
        });
    }

    private void waitForShown(final int viewId) throws Exception {
        waitFor("view shown", new Callable<Boolean>() {
            public Boolean call() {
                View view = card.findViewById(viewId);
                // isShown also requires every parent to be visible and the view to be attached, so
                // a visible view inside a hidden panel does not count.
                return view != null && view.getVisibility() == View.VISIBLE && view.isShown();
            }
        });
    }

    @Test
    public void presenceSharingInvitedAcceptedShownAndRevoked() throws Exception {
        // Social presence must be on before the card opens.
        RcsSettings.getInstance().writeParameter(RcsSettingsData.SOCIAL_PRESENCE_ENABLED, RcsSettingsData.TRUE);
        openCard("Alice Wonder");
        waitForShareItem(R.string.label_invite_to_share_presence);
        card.findViewById(R.id.sharePresenceItem).performClick();
        // After the invite, the item offers a re-invite and the outgoing pending panel shows.
        waitForShareItem(R.string.label_reinvite_to_share_presence);
        waitForShown(R.id.pendingApprovalOutLayout);

        RemoteParty.accepts(ALICE);
        waitForShareItem(R.string.label_stop_sharing_presence);
        RemoteParty.publishesPresence(ALICE, "Out for lunch", new FavoriteLink("Blog", "blog.example.com"));
        waitForShown(R.id.favoriteLinkItem);
        assertTrue(((TextView)card.findViewById(R.id.messageTextView)).getText().toString().contains("Out for lunch"));
        assertEquals("Blog", ((TextView)card.findViewById(R.id.favoriteLinkCaptionTextView)).getText().toString());
        card.findViewById(R.id.favoriteLinkItem).performClick();
        assertEquals("http://blog.example.com", nextStartedActivity().getData().toString());

        // Tapping the share item while sharing asks for confirmation and then revokes, leaving
        // Alice RCS_REVOKED and the item back to inviting.
        card.findViewById(R.id.sharePresenceItem).performClick();
        confirm();
        waitForShareItem(R.string.label_invite_to_share_presence);
        assertEquals(ContactInfo.RCS_REVOKED, ContactsManager.getInstance().getContactInfo(ALICE).getRcsStatus());
    }

    @Test
    public void presenceInvitationAcceptedThroughInvitationScreen() throws Exception {
        RcsSettings.getInstance().writeParameter(RcsSettingsData.SOCIAL_PRESENCE_ENABLED, RcsSettingsData.TRUE);
        openCard("Alice Wonder");
        waitForChatEnabled();
        RemoteParty.invitesToSharePresence(ALICE);
        waitForShown(R.id.pendingApprovalLayout);
        // Tapping respond starts the invitation screen for Alice; that screen is run here, and
        // confirming its dialog accepts, making the status RCS_ACTIVE.
        card.findViewById(R.id.pendingApprovalRespondTextView).performClick();
        Intent answer = nextStartedActivity();
        assertEquals("fi.dormeza.rcshub.PRESENCE_INVITATION", answer.getAction());
        assertEquals(ALICE, answer.getStringExtra("contact"));

        Robolectric.buildActivity(PresenceInvitationActivity.class, answer).setup();
        Device.idle();
        confirm();
        waitForShareItem(R.string.label_stop_sharing_presence);
        assertEquals(ContactInfo.RCS_ACTIVE, ContactsManager.getInstance().getContactInfo(ALICE).getRcsStatus());
    }

    @Test
    public void presenceBlockedOnNetworkUnblockedFromPanel() throws Exception {
        RcsSettings.getInstance().writeParameter(RcsSettingsData.SOCIAL_PRESENCE_ENABLED, RcsSettingsData.TRUE);
        openCard("Alice Wonder");
        waitForChatEnabled();
        RemoteParty.blockedByUser(ALICE);
        waitForShown(R.id.invitationsBlockedLayout);
        card.findViewById(R.id.invitationsBlockedIgnoredTextView).performClick();
        confirm();
        waitFor("blocked panel gone", new Callable<Boolean>() {
            public Boolean call() {
                // The blocked panel counts as gone only when it has been removed from the view
                // tree; being hidden is not enough.
                return card.findViewById(R.id.invitationsBlockedLayout) == null;
            }
        });
        assertEquals(ContactInfo.RCS_CAPABLE, ContactsManager.getInstance().getContactInfo(ALICE).getRcsStatus());
    }

    private void clickMore(int label) {
        TextView more = (TextView)card.findViewById(R.id.moreButtonText);
        // Checks which label the More button has for this contact, then clicks the text's parent.
        assertEquals(card.getString(label), more.getText().toString());
        ((View)more.getParent()).performClick();
    }

    @Test
    public void moreViewsPhoneBookContactAndDeletesBuiltInContact() throws Exception {
        openCard("Alice Wonder");
        clickMore(R.string.label_view_in_phonebook);
        Intent view = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().toString().startsWith("content://com.android.contacts/contacts/lookup/"));
        // The first card is destroyed before the built-in contact's card is opened.
        controller.pause().stop().destroy();

        String echo = app.getString(R.string.contact_name_echo_service);
        openCard(echo);
        clickMore(R.string.label_delete);
        confirm();
        // Deleting the built-in contact closes the card and clears the echo-service setting to an
        // empty string.
        assertTrue(card.isFinishing());
        assertEquals("", RcsSettings.getInstance().getNeusoftContactEchoService());
        final ListView list = (ListView)openHome(1).get().findViewById(R.id.contactsListView);
        waitFor("built-in contact gone", new Callable<Boolean>() {
            public Boolean call() {
                // Two rows are expected once the built-in contact is gone.
                return list.getAdapter().getCount() == 2;
            }
        });
    }

    @Test
    public void typedNumberNotNetworkUserOffersSavingAndInvitation() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // What the Contacts tab's unknown number row starts
        ContactItem typed = new ContactItem();
        ArrayList<ContactPhoneNumbers> numbers = new ArrayList<ContactPhoneNumbers>();
        ContactPhoneNumbers number = new ContactPhoneNumbers();
        number.setPhoneNumber("0501234567");
        number.setPrimaryStatus(true);
        numbers.add(number);
        typed.setPhoneNumList(numbers);
        openCard(ContactsCardActivity.createIntent(typed));
        Device.idle();
        // With no name, the action bar shows the number as the title.
        assertEquals("0501234567", card.getSupportActionBar().getTitle().toString());
        View row = row();
        assertEquals("0501234567", ((TextView)row.findViewById(R.id.number_text)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.silta_call_and_chat_row).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.invite_to_silta_layout).getVisibility());
        clickMore(R.string.label_save_to_phonebook);
        Intent save = nextStartedActivity();
        // Saving starts the platform's show-or-create contact action, with the number as a tel:
        // URI.
        assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, save.getAction());
        assertEquals("tel:0501234567", save.getData().toString());
    }
}
