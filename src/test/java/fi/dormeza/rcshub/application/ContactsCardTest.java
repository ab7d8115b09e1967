package fi.dormeza.rcshub.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.filetransfer.FileTransferInitiateActivity;
import fi.dormeza.rcshub.ipcall.IpCallIntentApi;
import fi.dormeza.rcshub.ipcall.IpCallService;
import fi.dormeza.rcshub.provider.eab.ContactsManager;
import fi.dormeza.rcshub.service.RemoteParty;
import fi.dormeza.rcshub.service.api.client.capability.Capabilities;
import fi.dormeza.rcshub.service.api.client.contacts.ContactInfo;
import fi.dormeza.rcshub.service.api.client.contacts.ContactsApi;
import fi.dormeza.rcshub.testutil.Device;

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

    private ActivityController<ContactsCardActivity> controller;

    private ContactsCardActivity card;

    private ListView rows;

    /**
     * The network told Alice's capabilities in an earlier run.
     */
    @Override
    protected void knownFromEarlierRun() {
        ContactInfo alice = new ContactInfo();
        alice.setContact(ALICE);
        alice.setRcsStatus(ContactInfo.RCS_CAPABLE);
        Capabilities caps = new Capabilities();
        caps.setImSessionSupport(true);
        caps.setFileTransferSupport(true);
        caps.setIPVoiceCallSupport(true);
        caps.setSocialPresenceSupport(true);
        alice.setCapabilities(caps);
        ContactsManager.getInstance().setContactInfo(alice);
    }

    /**
     * The user taps the contact on the Contacts tab.
     */
    private void openCard(final String name) throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        final SiltaHomeActivity home = openHome(1).get();
        final ListView list = (ListView)home.findViewById(R.id.contactsListView);
        waitFor("contacts", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 2
                        && ((ContactItem)list.getAdapter().getItem(0)).isRcsContact();
            }
        });
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((ContactItem)list.getAdapter().getItem(i)).getPbName())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        openCard(nextStartedActivity());
    }

    private void openCard(Intent intent) {
        controller = Robolectric.buildActivity(ContactsCardActivity.class, intent).setup();
        card = controller.get();
        rows = (ListView)card.findViewById(R.id.contact_list);
    }

    /** The first number's row (the list's header comes first). */
    private View row() {
        return rows.getAdapter().getView(1, null, rows);
    }

    private static int icon(View row, int imageId) {
        return shadowOf(((ImageView)row.findViewById(imageId)).getDrawable()).getCreatedFromResId();
    }

    private void waitForChatEnabled() throws Exception {
        waitFor("chat enabled", new Callable<Boolean>() {
            public Boolean call() {
                return icon(row(), R.id.chat_image) == R.drawable.ic_contact_details_button_chat;
            }
        });
    }

    private void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void networkUserRowOffersItsActionsAndUnreadCount() throws Exception {
        openCard("Alice Wonder");
        RemoteParty.sendsChat(ALICE, "Hi");
        waitForChatEnabled();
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
        controller.pause().resume();
        row().findViewById(R.id.share_layout).performClick();
        Intent file = nextStartedActivity();
        assertEquals(FileTransferInitiateActivity.class.getName(), file.getComponent().getClassName());
        assertEquals(ALICE, file.getStringArrayListExtra("participants").get(0));
        controller.pause().resume();
        row().findViewById(R.id.joyn_call_layout).performClick();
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
        assertEquals(card.getString(R.string.invite_to_silta_sms_text), invitation.getStringExtra("sms_body"));
        row.findViewById(R.id.sms_layout).performClick();
        assertEquals("", nextStartedActivity().getStringExtra("sms_body"));
    }

    @Test
    public void blockAndUnblock() throws Exception {
        openCard("Alice Wonder");
        waitForChatEnabled();
        Menu menu = showMenu(card);
        assertTrue(menu.findItem(R.id.block_contact).isVisible());
        clickMenu(card, R.id.block_contact);
        confirm();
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
        Device.stopEngine(app, engine);
        engine = null;
        waitFor("status text", new Callable<Boolean>() {
            public Boolean call() {
                return status.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(card.getString(R.string.status_joyn_services_not_available), status.getText().toString());
    }
}
