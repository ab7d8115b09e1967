/*
 * A contact picker whose behaviour is set by intent extras read in onCreate: the mode, the most
 * contacts that may be picked, return or chat flags and numbers to exclude. Picks are kept as
 * phone numbers in mSelectedNumbers, not on list items, so they survive list rebuilds in
 * handleContactListChanged and activity recreation through the saved state. onCreate restores the
 * saved numbers before it builds the adapter's items, so restored picks show as picked at once.
 * Done gathers the picked contacts from the current contact list and then returns them, opens the
 * SMS editor or starts a chat, in that order of precedence, and always finishes the activity.
 */
package fi.dormeza.rcshub.application;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.chat.ChatUtils;
import fi.dormeza.rcshub.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Contact picker. Extras:
 * <ul>
 * <li>"selection_mode_text" (int): 1 recipients of a file, 2 participants to add to a chat,
 * 3 contacts to invite to the service by SMS, 4 recipients of a forwarded message; absent or 0:
 * contacts to chat with</li>
 * <li>"max_selection_count" (int): most contacts that may be picked (no limit when absent)</li>
 * <li>"contactsToExclude" (ArrayList of numbers): contacts not offered</li>
 * <li>"return_results" (boolean): the picked contacts are returned</li>
 * <li>"chat_select" (boolean): the picked contacts' chat is started</li>
 * </ul>
 * When started for a result (or with "return_results") the picked contacts are returned as the
 * ContactItem list "participants". Otherwise mode 3 opens the SMS editor with the invitation
 * text, and with "chat_select" the chat with the picked contact (a group chat for several) is
 * started.
 */
public class InviteContactsActivity extends BaseActivity {

    /**
     * Values of the "selection_mode_text" extra. Apart from the invite mode, they change only the
     * title here.
     */
    private static final int SELECTION_MODE_CHAT = 0;

    private static final int SELECTION_MODE_FILE_TRANSFER = 1;

    private static final int SELECTION_MODE_ADD_PARTICIPANTS = 2;

    private static final int SELECTION_MODE_INVITE = 3;

    private static final int SELECTION_MODE_FORWARD = 4;

    /**
     * Bundle key under which the picked numbers are saved across recreation.
     */
    private static final String SELECTED_CONTACTS = "selectedContacts";

    /**
     * Numbers the adapter leaves out of the list (extra "contactsToExclude")
     */
    public static List<String> mContactsToExcludeFromSelectionList = null;

    /**
     * An unknown mode value acts like chat mode for the title and the filter.
     */
    private int mSelectionMode = SELECTION_MODE_CHAT;

    /**
     * MAX_VALUE means there is no limit.
     */
    private int mMaxSelectionCount = Integer.MAX_VALUE;

    private boolean mReturnResults = false;

    private boolean mChatSelect = false;

    private InviteContactsAdapter mAdapter = null;

    private ListView mListView = null;

    /**
     * Numbers of the picked contacts, kept over list updates and recreation
     */
    private HashSet<String> mSelectedNumbers = new HashSet<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_contacts_activity);

        Intent intent = getIntent();
        mSelectionMode = intent.getIntExtra("selection_mode_text", SELECTION_MODE_CHAT);
        if (intent.hasExtra("max_selection_count")) {
            // With a value of 0 nothing can be picked: every click on an unpicked contact only
            // shows the toast.
            mMaxSelectionCount = intent.getIntExtra("max_selection_count", Integer.MAX_VALUE);
        }
        // An activity started for a result always returns the picked contacts, whatever the extra
        // says.
        mReturnResults = intent.getBooleanExtra("return_results", false) || getCallingActivity() != null;
        mChatSelect = intent.getBooleanExtra("chat_select", false);
        // A static shared with the adapter, replaced on every onCreate. It is null when the extra
        // is absent.
        mContactsToExcludeFromSelectionList = intent.getStringArrayListExtra("contactsToExclude");

        // Must run before createItems below, which marks items from mSelectedNumbers.
        if (savedInstanceState != null) {
            ArrayList<String> selected = savedInstanceState.getStringArrayList(SELECTED_CONTACTS);
            if (selected != null) {
                mSelectedNumbers.addAll(selected);
            }
        }

        getSupportActionBar().setTitle(getModeTitle());

        mAdapter = new InviteContactsAdapter(this, R.layout.contact_item, createItems());
        if (mSelectionMode == SELECTION_MODE_INVITE) {
            // Invitations go by SMS to contacts not using the service
            mAdapter.activateSelectionMode(InviteContactsAdapter.FILTER_FLAG_NON_SILTA_CONTACTS
                    | InviteContactsAdapter.FILTER_FLAG_EXCLUDE_INVALID_SMS_RECIPIENTS);
        } else {
            // Every mode except invite offers only contacts that use the service.
            mAdapter.activateSelectionMode(InviteContactsAdapter.FILTER_FLAG_SILTA_CONTACTS);
        }

        mListView = (ListView) findViewById(R.id.inviteContactsListView);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onContactClicked(mAdapter.getItem(position));
            }
        });

        EditText searchEditText = (EditText) findViewById(R.id.inviteContactsSearchEditText);
        searchEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                mAdapter.setTextEditCount(s.length());
                filter(s.toString());
            }
        });

        // The first filter pass also sets whether the empty-list text shows at start.
        filter("");
        updateSelectionViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The HashSet goes into the Bundle as a list, so the order of the numbers is not kept;
        // only membership matters.
        outState.putStringArrayList(SELECTED_CONTACTS, new ArrayList<String>(mSelectedNumbers));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdapter != null) {
            // Frees the adapter's bitmap cache with the activity.
            mAdapter.releaseBitmapCache();
        }
    }

    private String getModeTitle() {
        switch (mSelectionMode) {
            case SELECTION_MODE_FILE_TRANSFER:
                return "Send to";
            case SELECTION_MODE_ADD_PARTICIPANTS:
                return "Add participants";
            case SELECTION_MODE_INVITE:
                return "Invite contacts";
            case SELECTION_MODE_FORWARD:
                return "Forward to";
            default:
                return "New chat";
        }
    }

    /**
     * Copies of the contact list, so the picked state stays in this activity
     */
    private ArrayList<ContactItem> createItems() {
        ArrayList<ContactItem> items = new ArrayList<ContactItem>();
        ArrayList<ContactItem> contacts = getContactList();
        if (contacts != null) {
            for (ContactItem contact : contacts) {
                // Picks are tracked by number, so a contact without a number could not be picked
                // and is left out.
                if (contact.getPhoneNumber() == null) {
                    continue;
                }
                ContactItem item = new ContactItem(contact);
                // Every item whose number is picked starts marked, so two contacts sharing a
                // number both show as picked after a rebuild.
                item.setSelected(mSelectedNumbers.contains(item.getPhoneNumber()));
                items.add(item);
            }
        }
        return items;
    }

    private void filter(String text) {
        mAdapter.getFilter().filter(text, new android.widget.Filter.FilterListener() {
            public void onFilterComplete(int count) {
                // Shows the empty text only when the filter leaves no contacts.
                findViewById(R.id.inviteContactsEmptyText).setVisibility(count == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected void handleContactListChanged() {
        if (mAdapter != null) {
            // Rebuilds the items from the new contact list with the same picks. The current search
            // text is then applied again so the list stays filtered.
            mAdapter.updateItemArray(createItems());
            EditText searchEditText = (EditText) findViewById(R.id.inviteContactsSearchEditText);
            filter(searchEditText.getText().toString());
        }
    }

    private void onContactClicked(ContactItem item) {
        if (item == null) {
            return;
        }
        // Removing a pick is always allowed, even at the limit.
        if (item.selected()) {
            item.setSelected(false);
            mSelectedNumbers.remove(item.getPhoneNumber());
        } else if (mSelectedNumbers.size() < mMaxSelectionCount) {
            item.setSelected(true);
            mSelectedNumbers.add(item.getPhoneNumber());
        } else {
            Toast.makeText(this, "No more contacts can be selected", Toast.LENGTH_SHORT).show();
            return;
        }
        // The clicked item is a copy owned by the adapter, so the list must be redrawn to show its
        // new state.
        mAdapter.notifyDataSetChanged();
        updateSelectionViews();
    }

    private void updateSelectionViews() {
        ((TextView) findViewById(R.id.inviteContactsSelectionCountText)).setText(mSelectedNumbers.size() + " selected");
        findViewById(R.id.inviteContactsDoneButton).setEnabled(!mSelectedNumbers.isEmpty());
    }

    /**
     * The picked contacts in list order, one item per number
     */
    private ArrayList<ContactItem> getSelectedItems() {
        ArrayList<ContactItem> selected = new ArrayList<ContactItem>();
        HashSet<String> added = new HashSet<String>();
        ArrayList<ContactItem> contacts = getContactList();
        if (contacts != null) {
            for (ContactItem contact : contacts) {
                String number = contact.getPhoneNumber();
                // Follows the contact list's order. add() returns false for a number already
                // taken, so each number appears once. Picked numbers no longer in the list drop
                // out.
                if (number != null && mSelectedNumbers.contains(number) && added.add(number)) {
                    selected.add(new ContactItem(contact));
                }
            }
        }
        return selected;
    }

    public void onCancelButtonClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void onDoneButtonClick(View v) {
        ArrayList<ContactItem> selected = getSelectedItems();
        // This can be empty when every picked contact left the list after a refresh. The activity
        // then stays open and sets no result.
        if (selected.isEmpty()) {
            return;
        }
        // Returning results wins over invite and chat. When no branch applies, the activity
        // finishes without setting a result.
        if (mReturnResults) {
            Intent result = new Intent();
            result.putParcelableArrayListExtra("participants", selected);
            setResult(RESULT_OK, result);
        } else if (mSelectionMode == SELECTION_MODE_INVITE) {
            // The SMS editor takes the numbers only, in the order of the picked list.
            ArrayList<String> numbers = new ArrayList<String>();
            for (ContactItem item : selected) {
                numbers.add(item.getPhoneNumber());
            }
            Utils.openSmsEditorWithMessage(this, numbers, getString(R.string.invite_to_silta_sms_text), true);
        } else if (mChatSelect) {
            startChat(selected);
        }
        finish();
    }

    /**
     * Starts the chat with the picked contact, or a new group chat with several
     */
    private void startChat(ArrayList<ContactItem> selected) {
        Intent intent = new Intent();
        // In dual pane the chat opens inside the home activity's recent view. In single pane an
        // implicit action picks the single or group chat screen.
        if (Utils.isDualPaneLayoutSupported(this)) {
            intent.setClass(getApplicationContext(), SiltaHomeActivity.class);
            intent.putExtra("openRecentView", true);
        } else {
            intent.setAction(selected.size() > 1 ? ChatUtils.NEUSOFT_GROUP_CHAT : ChatUtils.NEUSOFT_SINGLE_CHAT);
        }
        // With several contacts a new group chat is started. Otherwise get(0) is reached only with
        // one contact, because the caller returns early when the list is empty.
        if (selected.size() > 1) {
            intent.putParcelableArrayListExtra("participants", selected);
            intent.putExtra("isGroupChat", true);
            intent.putExtra("newOriginatingGroupChat", true);
        } else {
            ContactItem item = selected.get(0);
            intent.putExtra("contact", item.getPhoneNumber());
            intent.putExtra("contactItem", item);
            intent.putExtra("isGroupChat", false);
        }
        intent.putExtra("isOriginator", true);
        intent.putExtra("chatOpenVkb", true);
        // Together these flags reuse an instance of the target activity already on the back stack,
        // close the activities above it and hand it this intent instead of creating a new
        // instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
