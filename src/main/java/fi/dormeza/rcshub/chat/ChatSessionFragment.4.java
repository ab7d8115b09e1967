package fi.dormeza.rcshub.chat;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ext.SatelliteMenu;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.ContactItem;
import fi.dormeza.rcshub.application.ContactStatusObserver;
import fi.dormeza.rcshub.application.ContactsCardActivity;
import fi.dormeza.rcshub.application.InviteContactsActivity;
import fi.dormeza.rcshub.contactsobserver.NotificationService;
import fi.dormeza.rcshub.ipcall.IpCallCallStateListener;
import fi.dormeza.rcshub.provider.eab.ContactsManager;
import fi.dormeza.rcshub.provider.messaging.RichMessaging;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.api.client.ClientApiUtils;
import fi.dormeza.rcshub.service.api.client.capability.Capabilities;
import fi.dormeza.rcshub.utils.CustomEditText;
import fi.dormeza.rcshub.utils.NetworkUtils;
import fi.dormeza.rcshub.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class ChatSessionFragment extends ChatSessionFragmentBase implements ContactStatusObserver, IChatSessionFragment,
        IContactListInterface, IChatMessageListListener, IVoiceMessagePlayerListener {

    private View mView = null;
    protected Context mContext = null;

    private boolean mWaitParticipantsInGroupChat = false;
    private boolean mIsReadOnlyContact = false;
    private boolean mIsGroupChat = false;
    private boolean mRegistered = false;

    protected GenericChatSessionHandler mChatSessionHandler = null;

    protected MenuItem mCallMenuItem = null;
    protected MenuItem mVoipCallMenuItem = null;
    
    private String mContact = null;

    protected CustomEditText mMessageEditor;

    protected ChatMessageCursorAdapter mChatAdapter = null;

    private SatelliteMenu mShareMenu = null;

    @Override
    public void prepareOptionsMenu(Menu menu) {
        Log.d("ChatSessionFragment", "onPrepareOptionsMenu");
        if (isVoipCallPossible()) {
            mVoipCallMenuItem = menu.findItem(R.id.menu_item_voip_call);
            mVoipCallMenuItem.setVisible(true);
        } else {
            menu.findItem(R.id.menu_item_voip_call).setVisible(false);
            mVoipCallMenuItem = null;
        }
        // The regular call item is offered only when the VoIP item was not set above, so at most
        // one call option is visible. Both fields are set to null whenever their item is hidden,
        // so a null field means that item is not shown.
        if (null == mVoipCallMenuItem && isCsCallPossible()) {
            mCallMenuItem = menu.findItem(R.id.menu_item_call);
            mCallMenuItem.setVisible(true);
        } else {
            menu.findItem(R.id.menu_item_call).setVisible(false);
            mCallMenuItem = null;
        }
        menu.findItem(R.id.menu_item_clear).setVisible(true);
        boolean serviceStarted = (mContext != null && ClientApiUtils.isServiceStarted(mContext));
        if (mIsGroupChat) {
            menu.findItem(R.id.menu_item_contact_info).setVisible(false);
            menu.findItem(R.id.menu_item_group_info).setVisible(true);
            menu.findItem(R.id.menu_item_leave_group_chat).setVisible(isLeavePossible());
            menu.findItem(R.id.menu_item_edit_group_chat_subject).setVisible(true);
            // Requires the service to be started, registration, isAddParticipantsPossible, and a
            // customer variant other than "airbus", compared ignoring case.
            menu.findItem(R.id.menu_item_add_participants).setVisible(serviceStarted && mRegistered
                    && isAddParticipantsPossible()
                    && !RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("airbus"));
            // Shown only when the message store is supported, the service is started and
            // registration holds. This is the same rule as in the one-to-one branch, written in
            // negated form.
            menu.findItem(R.id.menu_refresh_list).setVisible(
                    !RcsSettings.getInstance().isMessageStoreSupported() || !serviceStarted || !mRegistered ? false
                            : true);
        } else {
            menu.findItem(R.id.menu_item_contact_info).setVisible(true);
            menu.findItem(R.id.menu_item_group_info).setVisible(false);
            menu.findItem(R.id.menu_item_leave_group_chat).setVisible(false);
            menu.findItem(R.id.menu_item_edit_group_chat_subject).setVisible(false);
            menu.findItem(R.id.menu_refresh_list).setVisible(
                    RcsSettings.getInstance().isMessageStoreSupported() && serviceStarted && mRegistered);
            menu.findItem(R.id.menu_item_add_participants).setVisible(
                    !serviceStarted || !mRegistered || RcsSettings.getInstance().getCustomerVariant()
                            .equalsIgnoreCase("airbus") ? false : true);
            // In a one-to-one chat, the add item shown just above is hidden again for a non-RCS or
            // read-only contact. With a null contact it keeps the value set above.
            if (mContact != null) {
                if (!isRcsContact(mContact)) {
                    menu.findItem(R.id.menu_item_add_participants).setVisible(false);
                } else if (mIsReadOnlyContact) {
                    menu.findItem(R.id.menu_item_add_participants).setVisible(false);
                }
            }
            // This variant hides the contact info item made visible at the start of this branch.
            if (RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("airbus")) {
                if (menu.findItem(R.id.menu_item_contact_info) != null) {
                    menu.findItem(R.id.menu_item_contact_info).setVisible(false);
                }
            }
        }
        updateShareMenuItemVisibilityAndEnabledState();
    }

    /**
     * Leaving is possible only in a group chat whose stored status for the activity's
     * "contributionId" extra is not 21. Without a RichMessaging instance the status is not
     * checked.
     */
    private boolean isLeavePossible() {
        Log.d("ChatSessionFragment", "isLeavePossible");
        boolean isLeavePossible = mIsGroupChat;
        RichMessaging richMessaging = RichMessaging.getInstance();
        if (richMessaging != null) {
            String contributionId = getActivity().getIntent().getStringExtra("contributionId");
            int status = richMessaging.getGroupChatStatus(contributionId);
            if (21 == status) {
                isLeavePossible = false;
            }
        }
        return isLeavePossible;
    }

    /**
     * Adding is refused for a read-only contact, when no IM conference URI is set, when the group
     * status is 21, or when the participant limit is reached.
     */
    boolean isAddParticipantsPossible() {
        Log.d("ChatSessionFragment", "isAddParticipantsPossible");
        boolean addPossible = !mIsReadOnlyContact;
        if (RcsSettings.getInstance().getImConferenceUri() == null) {
            addPossible = false;
        }

        RichMessaging richMessaging = RichMessaging.getInstance();
        if (richMessaging != null) {
            String contributionId = getActivity().getIntent().getStringExtra("contributionId");
            int status = richMessaging.getGroupChatStatus(contributionId);
            if (21 == status) {
                addPossible = false;
            }
        }
        // Adding needs a free seat for at least one more person, counting this user as the +1.
        // With a maximum of 10 and 9 contacts, 9 + 1 = 10 reaches the limit and the result is
        // false. With 8 contacts, 9 < 10 and the other checks decide.
        boolean maxParticipantsNotExeeded = (RcsSettings.getInstance().getMaxChatParticipants()) <= (mChatSessionHandler
                .getAllContacts().size() + 1) ? false : true;
        return maxParticipantsNotExeeded ? addPossible : false;
    }

    /**
     * A one-to-one chat without a contact never shares. Capabilities are looked up only for
     * one-to-one chats; group chats pass null. Any exception thrown during the check yields false.
     */
    private boolean isSharePossible() {
        Log.d("ChatSessionFragment", "isSharePossible");
        if ((mIsGroupChat && (isFileTransferSupportedInGroupChat() && isGroupChatFinishedByUserChoice()))
                || (!mIsGroupChat && mContact == null)) {
            return false;
        }
        try {
            Capabilities capabilities = null;
            if (!mIsGroupChat) {
                capabilities = ContactsManager.getInstance().getContactCapabilities(mContact);
            }
            return isSharePossible(capabilities);
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Group chats with group file transfer can share only if all of these hold: not finished by
     * the user, session established, service activated and started, registered, and not waiting
     * for participants. One-to-one chats need exactly one participant, activation, registration,
     * and capabilities allowing file transfer or geolocation push. Any other group chat never
     * shares.
     */
    protected boolean isSharePossible(Capabilities capabilities) {
        boolean enableShare;
        if (mIsGroupChat && isFileTransferSupportedInGroupChat()) {
            enableShare = !isGroupChatFinishedByUserChoice();
            if (mChatSessionHandler != null) {
                enableShare = enableShare && mChatSessionHandler.isSessionEstablished()
                        && RcsSettings.getInstance().isServiceActivated() && mRegistered
                        && !mWaitParticipantsInGroupChat && mContext != null
                        && ClientApiUtils.isServiceStarted(mContext);
            } else {
                enableShare = false;
            }

        } else if (!mIsGroupChat) {
            List<String> participants = mChatSessionHandler.getAllContacts();
            if (participants.isEmpty()) {
                enableShare = false;
            } else {
                // The empty list is handled above, so this holds only when the size is exactly 1.
                enableShare = 1 >= participants.size() ? true : false;
                enableShare = enableShare && RcsSettings.getInstance().isServiceActivated()
                        && mRegistered
                        && capabilities != null
                        && (capabilities.isFileTransferSupported()
                        || capabilities.isGeolocationPushSupported());

            }
        } else {
            enableShare = false;
        }
        return enableShare;
    }

    /**
     * VoIP needs a one-to-one chat with a known contact, IP voice capability, network support,
     * registration, and no IP call already active.
     */
    private boolean isVoipCallPossible() {
        if (!mIsGroupChat && mContact != null) {
            Capabilities capabilities = ContactsManager.getInstance().getContactCapabilities(mContact);
            return (capabilities != null && capabilities.isIPVoiceCallSupported())
                    && NetworkUtils.isVoipSupportedInCurrentNetwork()
                    && mRegistered && !IpCallCallStateListener.isCallActive(mContext);
        } else {
            return false;
        }
    }

    /**
     * A CS call needs a non-"airbus" variant, an attached activity that is not finishing, a
     * one-to-one chat, and telephony hardware. The null check on getActivity comes before the
     * calls that use it.
     */
    private boolean isCsCallPossible() {
        return !RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("airbus")
                && getActivity() != null
                && !getActivity().isFinishing()
                && !mIsGroupChat
                && getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Looks for an unread row whose type is one of the listed types and returns its cursor
     * position. When no such row exists, it returns the last adapter position, which is -1 for an
     * empty adapter.
     */
    private int getFirstUnreadMessagePosition(Cursor cursor) {
        int position = mChatAdapter.getCount() - 1;
        if (cursor.moveToFirst()) {
            while (cursor.moveToNext()) {
                int isRead = cursor.getInt(cursor.getColumnIndex("is_read"));
                if (0 == isRead) {
                    int type = cursor.getInt(cursor.getColumnIndex("type"));
                    // Only these message types count as an unread message to scroll to
                    if (type != 0 && type != 12 && type != 6 && type != 16 && type != 20 && type != 18 && type != 3) {
                        continue;
                    }
                    position = cursor.getPosition();
                    break;
                }
            }
        }
        // The cursor is rewound to the first row wherever the scan stopped, so later reads do not
        // start mid-list.
        cursor.moveToFirst();
        return position;
    }

    public void onMessageEditorClick() {
        if (mMessageEditor != null) {
            mMessageEditor.makeSoftInputVisible(true);
        }
    }

    @Override
    public boolean optionsItemSelected(MenuItem item) {
        // Ids not handled here return false, marking the item as not consumed.
        boolean selected = true;
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
            }
                break;
            case R.id.menu_item_call:
                onOptionsItemCallSelected();
                break;
            case R.id.menu_item_voip_call:
                Utils.sendEventToTracker(getActivity(), Utils.EVENT_GATEGORY_VOIP, "ChatSessionFragment");
                onOptionsItemVoipCallSelected();
                break;
            case R.id.menu_item_contact_info:
                Utils.sendEventToTracker(getActivity(), Utils.EVENT_GATEGORY_CC_BUTTON, "ChatSessionFragment");
                onOptionsItemContactInfoSelected();
                break;
            case R.id.menu_item_group_info:
                onOptionsItemGroupInfoSelected();
                break;
            case R.id.menu_item_clear:
                onOptionsItemClearChatSelected();
                break;
            case R.id.menu_item_add_participants:
                onOptionsItemAddParticipantsSelected();
                break;
            case R.id.menu_refresh_list:
                onRefreshList();
                break;
            case R.id.menu_item_leave_group_chat:
                onOptionsItemLeaveGroupChatSelected();
                break;
            case R.id.menu_item_edit_group_chat_subject:
                onOptionsItemEditGroupChatSubjectSelected();
                break;
            case R.id.menu_item_set_wallpaper:
                setWallpaper();
                break;
            default:
                selected = false;

        }
        return selected;
    }

    /**
     * While a voice message is being recorded, the share menu is hidden and disabled. Otherwise it
     * is visible and enabled only when the service is started and sharing is possible. In a group
     * chat the user has finished, the menu is gone and the helper gets the collapsed width.
     */
    private void updateShareMenuItemVisibilityAndEnabledState() {
        // mView must already be set, because the helper view is used below without a null check.
        View shareButtonLayoutHelper = mView.findViewById(R.id.shareButtonLayoutHelper);
        int shareButtonLayoutHelperWidth = (int) getResources().getDimension(
                R.dimen.chat_bottom_toolbar_ft_layout_helper_width_visible);
        if (mShareMenu != null) {
            if (isRecordingVoiceMessage()) {
                mShareMenu.setVisibility(View.INVISIBLE);
                mShareMenu.setEnabled(false);
                shareButtonLayoutHelper.setVisibility(View.INVISIBLE);
            } else {
                mShareMenu.setVisibility(View.VISIBLE);
                shareButtonLayoutHelper.setVisibility(View.INVISIBLE);
                boolean isEnabled = false;
                if (mIsGroupChat && isGroupChatFinishedByUserChoice()) {
                    mShareMenu.setVisibility(View.GONE);
                    shareButtonLayoutHelperWidth = (int) getResources().getDimension(
                            R.dimen.chat_bottom_toolbar_ft_layout_helper_width_collapsed);
                }
                isEnabled = mContext != null && ClientApiUtils.isServiceStarted(mContext) && isSharePossible();
                mShareMenu.setEnabled(isEnabled);
            }
        }
        // The helper width is applied even when mShareMenu is null, using the visible width.
        ViewGroup.LayoutParams layoutParams = shareButtonLayoutHelper.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = shareButtonLayoutHelperWidth;
            shareButtonLayoutHelper.setLayoutParams(layoutParams);
        }
    }

    private void onOptionsItemClearChatSelected() {
        Log.d("ChatSessionFragment", "onOptionsItemClearChatSelected");
        new AlertDialog.Builder(mContext)
                .setTitle(getActivity().getResources().getString(R.string.clear_messages_dlg_title))
                .setMessage(getActivity().getResources().getString(R.string.clear_messages_dlg_content))
                .setCancelable(false)
                .setPositiveButton(getActivity().getResources().getString(2131230783),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {

                                    // The conversation is deleted from the message store first.
                                    // The loop then removes files that the adapter's rows still
                                    // point to: thumbnail, compressed image, and the _data file of
                                    // voice messages. Null paths and files that no longer exist
                                    // are skipped.
                                    deleteConversationFromMessageStore();

                                    if (mChatAdapter != null && mChatAdapter.getCursor() != null) {
                                        Cursor cursor = mChatAdapter.getCursor();
                                        for (int i = 0; i < cursor.getCount(); i++) {
                                            cursor.moveToPosition(i);
                                            String thumbnailFile = cursor.getString(cursor
                                                    .getColumnIndex("thumbnail"));
                                            if (thumbnailFile != null) {
                                                File file = new File(thumbnailFile);
                                                if (file.exists()) {
                                                    file.delete();
                                                }
                                            }

                                            String scaledFileName = cursor.getString(cursor
                                                    .getColumnIndex("compressed_image"));
                                            if (scaledFileName != null) {
                                                File scaledFile = new File(scaledFileName);
                                                if (scaledFile.exists()) {
                                                    scaledFile.delete();
                                                }
                                            }
                                            if (Utils.isVoiceMessage(cursor.getString(cursor
                                                    .getColumnIndex("mime_type")))) {
                                                String voiceMessageFileName = cursor.getString(cursor
                                                        .getColumnIndex("_data"));
                                                if (voiceMessageFileName != null) {
                                                    File voiceMessageFile = new File(voiceMessageFileName);
                                                    if (voiceMessageFile.exists()) {
                                                        voiceMessageFile.delete();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Chooses which history to clear. With no session id and
                                    // exactly one active contact, it clears that contact's
                                    // history. A group chat clears by group database id, or by
                                    // session id when there is no database id. A one-to-one
                                    // session clears its first active contact. Otherwise it falls
                                    // back to mContact. Any exception is printed and the dialog
                                    // simply closes.
                                    if (mChatSessionHandler.getSessionId() == null
                                            && mChatSessionHandler.getActiveContacts().size() == 1) {
                                        mEventsLogApi.clearHistoryForContact(mChatSessionHandler.getActiveContacts()
                                                .get(0));
                                    } else if (mChatSessionHandler.isGroupChatSession() || mIsGroupChat) {
                                        Log.d("ChatSessionFragment", "onClearChatButtonClick - isGroupChatSession");
                                        if (mChatSessionHandler.getGroupChatDataBaseId() != null) {
                                            Log.d("ChatSessionFragment", "onClearChatButtonClick - isGroupChatSession, clear session: "
                                                    + mChatSessionHandler.getGroupChatDataBaseId());
                                            mEventsLogApi.clearGroupChatHistory(mChatSessionHandler
                                                    .getGroupChatDataBaseId());
                                        } else if (mChatSessionHandler.getSessionId() != null) {
                                            mEventsLogApi.clearChatSessionHistory(mChatSessionHandler.getSessionId());
                                        }
                                    } else if (mChatSessionHandler.isOne2OneChatSession()) {
                                        mEventsLogApi.clearHistoryForContact(mChatSessionHandler.getActiveContacts()
                                                .get(0));
                                    } else if (mContact != null) {
                                        mEventsLogApi.clearHistoryForContact(mContact);
                                    }

                                    mChatAdapter.notifyDataSetChanged();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).setNegativeButton(getResources().getString(R.string.label_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    private void onOptionsItemAddParticipantsSelected() {
        Log.d("ChatSessionFragment", "onOptionsItemAddParticipantsSelected");
        if (mChatSessionHandler == null) {
            Log.d("ChatSessionFragment", "onOptionsItemAddParticipantsSelected - no Chat Session Handler");
            return;
        }
        try {
            // Open the invite dialog
            int maxSelectableCount = (RcsSettings.getInstance().getMaxChatParticipants())
                    - mChatSessionHandler.getAllContacts().size() - 1;
            if (maxSelectableCount < 1) {
                Toast.makeText(mContext, R.string.group_chat_message_max_participants_already_in_chat,
                        Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(mContext, InviteContactsActivity.class);
                intent.putExtra("chat_select", true);
                // Current participants are excluded from selection. The result goes to the host
                // activity with request code 1.
                intent.putStringArrayListExtra("contactsToExclude", mChatSessionHandler.getAllContacts());
                intent.putExtra("max_selection_count", maxSelectableCount);
                intent.putExtra("selection_mode_text", 2);
                intent.setFlags(1077936128);
                getActivity().startActivityForResult(intent, 1);
            }
        } catch (Exception e) {
            Log.e("ChatSessionFragment", Log.getStackTraceString(e));
        }
    }

    /**
     * A group session asks for confirmation before leaving. Any other session is ended without a
     * dialog, and only if it is still alive.
     */
    private void onOptionsItemLeaveGroupChatSelected() {
        Log.d("ChatSessionFragment", "onOptionsItemLeaveGroupChatSelected");
        if (mChatSessionHandler.isGroupChatSession()) {
            new AlertDialog.Builder(mContext).setTitle(getResources().getString(R.string.leave_conversation_dlg_title))
                    .setMessage(getResources().getString(R.string.leave_conversation_dlg_content)).setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.label_yes), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mChatSessionHandler != null) {
                                try {
                                    if (mChatSessionHandler.isSessionAlive()) {
                                        // The session handler and any draft are removed from
                                        // NotificationService before the session ends, while the
                                        // session id is still at hand.
                                        NotificationService.removeSessionHandler(mChatSessionHandler.getSessionId());
                                        NotificationService.removeGroupChatDraftMessage(mChatSessionHandler
                                                .getSessionId());
                                        mChatSessionHandler.endSession();
                                    } else {
                                        String sessionId = mChatSessionHandler.getSessionId();
                                        String chatId = mChatSessionHandler.getGroupSessionId();
                                        // An idle chat with a null or empty session id falls back
                                        // to the group chat id, so quitIdleGroupChat always gets a
                                        // non-empty identifier when the chat id has one.
                                        if (sessionId == null || sessionId.length() == 0) {
                                            sessionId = chatId;
                                        }
                                        RichMessaging.getInstance().quitIdleGroupChat(sessionId, chatId);
                                    }
                                    if (mMessageEditor != null) {
                                        mMessageEditor.makeSoftInputVisible(false);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // SiltaChatActivity is finished outright; any other host goes back
                            // instead.
                            if (getActivity() instanceof SiltaChatActivity) {
                                getActivity().finish();
                            } else {
                                getActivity().onBackPressed();
                            }
                        }
                    }).setNegativeButton(getResources().getString(R.string.label_no), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        } else {
            if (mChatSessionHandler.isSessionAlive()) {
                try {
                    mChatSessionHandler.endSession();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (getActivity() instanceof SiltaChatActivity) {
                getActivity().finish();
            } else {
                getActivity().onBackPressed();
            }
        }
    }

    private void onOptionsItemContactInfoSelected() {
        Log.d("ChatSessionFragment", "onOptionsItemContactInfoSelected");
        HashMap<String, ContactItem> map = mChatSessionHandler.getChatContactsHashMap();
        // Uses the first value of the contacts map. An empty map makes the array index throw.
        ContactItem contact = (ContactItem) map.values().toArray()[0];
        openContactsCard(contact);
    }

    /**
     * Closes the share menu first. The item is marked as an RCS contact before the card intent is
     * built. A missing target activity is ignored. The participant info dialog is dismissed and
     * cleared even when item is null.
     */
    public void openContactsCard(ContactItem item) {
        if (isShareMenuOpen()) {
            closeShareMenu();
        }
        if (item != null) {
            try {
                item.setRcsContactStatus(true);
                Intent detailsIntent = ContactsCardActivity.createIntent(item);
                startActivity(detailsIntent);
            } catch (ActivityNotFoundException e) {
            }

        }
        if (mParticipantInfoDialog != null && mParticipantInfoDialog.isShowing()) {
            mParticipantInfoDialog.dismiss();
            mParticipantInfoDialog = null;
        }
    }

    private ParticipantInfoDialog mParticipantInfoDialog;

}
