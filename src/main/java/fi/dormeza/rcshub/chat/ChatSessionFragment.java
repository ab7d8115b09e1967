package fi.dormeza.rcshub.chat;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.ext.SatelliteMenu;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.actionbarsherlock.view.MenuItem;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.ContactItem;
import fi.dormeza.rcshub.application.ContactListObserver;
import fi.dormeza.rcshub.application.ContactStatusObserver;
import fi.dormeza.rcshub.application.ISiltaActivityIf;
import fi.dormeza.rcshub.contactsobserver.NotificationService;
import fi.dormeza.rcshub.provider.eab.ContactsManager;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.api.client.capability.Capabilities;
import fi.dormeza.rcshub.service.api.client.messaging.InstantMessage;
import fi.dormeza.rcshub.utils.CustomEditText;
import fi.dormeza.rcshub.utils.PhoneUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Chat screen for one-to-one and group sessions. It relays session callbacks to the UI, tracks
 * typing and voice recording, and saves enough state to rebuild itself, because the instance is
 * not retained.
 */
public class ChatSessionFragment extends ChatSessionFragmentBase implements ContactStatusObserver, IChatSessionFragment,
        IContactListInterface, IChatMessageListListener, IVoiceMessagePlayerListener {
    public static final String DTAG = "ChatSessionFragment";

    public static final int CHAT_VIEW = 0;

    public static final int CONTACTS_LIST_VIEW = 1;

    public static final int RECENTS_LIST_VIEW = 2;

    /**
     * Shares the value 2 with VIDEO_FROM_GALLERY, and ACTIVITY_RESULT_PICK_CONTACTS shares 4 with
     * IMAGE_FROM_CAMERA.
     */
    private static final int ACTIVITY_SELECT_FILE = 2;

    private static final int CROP_FROM_CAMERA = 3;

    private static final int IMAGE_FROM_GALLERY = 1;

    private static final int VIDEO_FROM_GALLERY = 2;

    private static final int IMAGE_FROM_CAMERA = 4;

    private static final int VIDEO_FROM_CAMERA = 5;

    public static final String VOICE_MESSAGES_FOLDER = "/voicemessages";

    public static final String DRAFT_VOICE_MESSAGE_FILE = "voicemsgdraft.amr";

    public static final String VOICE_MESSAGE_FILE_EXTENSION = ".amr";

    /**
     * Public, static and not final, so any code can change this for every instance.
     */
    public static int VOICE_MESSAGE_RECORDING_START_DELAY_MS = 500;

    /**
     * Static, so the pending forward id is shared by all chat fragments and outlives any single
     * one.
     */
    private static String mForwardMessageId = null;

    protected LinearLayout mTypingLayout;

    private static final int ACTIVITY_RESULT_PICK_CONTACTS = 4;

    private View mView = null;

    protected CustomEditText mMessageEditor;

    private ContactListObserver mContactListObserver = null;

    protected Context mContext = null;

    private Cursor mCursor = null;

    private InstantMessage mFirstMessage = null;

    private boolean mIsOriginatingNewGroupChat = false;

    private boolean mWaitParticipantsInGroupChat = false;

    private boolean mIsReadOnlyContact = false;

    private boolean mAutoaccept = false;

    private String mSessionId = null;

    private boolean mViewActive = false;

    private boolean mIsActivityCreated = false;

    private boolean mIsGroupChat = false;

    private MediaRecorder mVoiceMessageRecorder = null;

    private Date mVoiceMessageStartTime = new Date();

    private int mMessageCount = 0;

    private boolean mFileSendOngoing = false;

    private boolean mRegistered = false;

    /**
     * Starts as done when the message store is unsupported, since there is then nothing to sync.
     */
    private boolean mMessageStoreSyncDone = !RcsSettings.getInstance().isMessageStoreSupported();

    private Handler mHandler = new ContactHandler(this);

    protected String mSubject = null;

    protected EditText mSubjectEditor;

    protected GenericChatSessionHandler mChatSessionHandler = null;

    ArrayList<String> composingParticipants = new ArrayList<String>();

    protected MessageCompositionStatusSender mMsgCompositionStatusSender = null;

    CapabilityIntentReceiver mReceiver = null;

    protected TextView mTyping;

    private View.OnTouchListener mTouchListener;

    protected MenuItem mCallMenuItem = null;

    protected MenuItem mVoipCallMenuItem = null;

    protected boolean mCapabilityRequestsNeeded = false;

    Capabilities mCapabilities = null;

    private String mContact = null;

    private Uri mImageCaptureUri = null;

    private Uri mSelectedImageCropped = null;

    private File mTemporaryFile;

    private ListView mChatMessageList = null;

    private SatelliteMenu mShareMenu = null;

    private ParticipantInfoDialog mParticipantInfoDialog;

    private static final int OTHER = 8;

    private static final int LOCATION = 6;
    private static final int MUSIC = 7;
    private static final int GALLERY = 3;
    /**
     * Read once per instance, so a later settings change applies only to new fragments.
     */
    private int mMaximumChatMessageLength = RcsSettings.getInstance().getMaxChatMessageLength();
    /**
     * Static and shared by all instances. It is set from the "index" argument, which reads 0 when
     * absent, and reset to -1 in onDestroyView.
     */
    private static int mCurrentItemIndex = -1;

    private Runnable mSoftInputInitialVisibilityHandler = new Runnable() {

        @Override
        public void run() {
            Log.d(DTAG, "timer expired, show vkb");
            // Skipped while recording, so the keyboard does not appear over the recording UI.
            if (!isRecordingVoiceMessage())
                mMessageEditor.makeSoftInputVisible(true);
        }
    };

    /**
     * The first tick starts recording and later ticks refresh the duration. It reposts itself
     * every 1000 ms until the fragment is detached, so stopping it needs its callbacks removed
     * from mView.
     */
    private Runnable mVoiceMessageRecorderTimer = new Runnable() {

        @Override
        public void run() {
            if (!isDetached()) {
                if (!isRecordingVoiceMessage()) {
                    startRecordingVoiceMessage();
                } else {
                    updateVoiceMessageDurationTextView();
                }
                mView.postDelayed(mVoiceMessageRecorderTimer, 1000);
            }
        }
    };

    /**
     * Scrolls to the newest row only when the count grew, so deletions and updates keep the
     * position. The count is stored on every change, so a shrink followed by growth scrolls again.
     */
    private DataSetObserver mDataSetObserver = new DataSetObserver() {

        @Override
        public void onChanged() {

            super.onChanged();
            if (mChatAdapter != null) {
                if (mMessageCount < mChatAdapter.getCount()) {
                    if (mHandler != null) {
                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // Checked again because 50 ms later onDestroyView may have nulled
                                // the adapter or list.
                                if (getMessageList() != null && mChatAdapter != null) {
                                    getMessageList().setSelection(mChatAdapter.getCount() - 1);
                                }
                            }
                        }, 50);
                    }
                }
                mMessageCount = mChatAdapter.getCount();
            }
        }
    };
    private boolean mIsVkbVisible = false;
    private ProgressDialog mBlockDialog;

    protected TextWatcher typingTracker = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!isRecordingVoiceMessage()) {
                // Uses >= with no latch, so the toast repeats on every change while the text is at
                // the limit.
                if (s.length() >= mMaximumChatMessageLength) {
                    Toast t = Toast.makeText(mContext,
                            R.string.chat_max_character_reached,
                            Toast.LENGTH_LONG);
                    t.show();
                }
                setSendAndEmoticonsButtonStatus(true);

                if (mChatSessionHandler != null) {
                    // Created lazily on the first edit after a session handler exists, and bound
                    // to that handler.
                    if (mMsgCompositionStatusSender == null)
                        mMsgCompositionStatusSender = new MessageCompositionStatusSender(
                                mChatSessionHandler);
                    // Clearing the editor, for example to empty, reports no composing activity.
                    if (s.length() > 0) {
                        mMsgCompositionStatusSender.messageChanged();
                    }
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    protected ChatMessageCursorAdapter mChatAdapter = null;
    private ChatSessionHandlerCB mChatEventsCallback = new ChatSessionHandlerCB() {
        @Override
        public void sessionUpdated(final int event) {
            // Only events 1, 9, 11 and 14 are handled and others are ignored. Cases 1 and 14 run
            // on the caller's thread, while 9 and 11 post to mHandler.
            switch (event) {
                case 1:
                    Log.d(DTAG, "GeneralChatSessionCB: mSubject " + mSubject);
                    Log.d(DTAG, "GeneralChatSessionCB: mSessionId " + mSessionId);
                    try {
                        // The subject goes out as the first message only when this side originated
                        // the new group chat.
                        if (mSubject != null && mIsOriginatingNewGroupChat) {
                            mChatSessionHandler.sendMessage(mSubject);
                        }
                        // Shows the waiting text while the group has no active participants. Once
                        // one is active, the typing line is cleared and sending is enabled.
                        if (mIsOriginatingNewGroupChat && mIsGroupChat
                                && mChatSessionHandler.getActiveContactItems().size() == 0) {
                            if (mTyping != null) {
                                mTyping.setText(getResources().getString(
                                        R.string.chat_event_waiting_for_participants));
                                mTypingLayout.setVisibility(View.VISIBLE);
                            }
                        } else if (mIsGroupChat
                                && mChatSessionHandler.getActiveContactItems().size() > 0) {
                            if (mTyping != null) {
                                mTyping.setText("");
                                mTypingLayout.setVisibility(View.GONE);
                            }
                            setSendAndEmoticonsButtonStatus(true);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // Cleared in finally so a failed send still stops the subject being sent
                        // again on a later event 1.
                        mIsOriginatingNewGroupChat = false;
                    }
                    break;
                case 9:
                    mHandler.post(new Runnable() {
                        public void run() {
                            try {
                                if (mChatSessionHandler != null) {
                                    mSessionId = mChatSessionHandler.getSessionId();
                                    // The header is refreshed only once both the session id and
                                    // the subject are known.
                                    if (mSessionId != null && mSubject != null) {
                                        refreshChatContactHeader();
                                    }
                                }
                                if ((mIsGroupChat) && (isFileTransferSupportedInGroupChat())) {
                                    updateShareMenuItemVisibilityAndEnabledState();
                                }
                                Log.d(DTAG, "GeneralChatSessionCB, STATE_SESSION_STARTED, session id: "
                                        + mSessionId);
                                Log.d(DTAG, "GeneralChatSessionCB run: " + mSessionId);
                            } catch (Exception ex) {
                            }
                        }
                    });
                    break;
                case 11:
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mIsGroupChat) {
                                try {
                                    handleParticipantUpdate();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    break;
                case 14:
                    showGroupChatEndedDialog();
                    disableChatUI();
                    break;
            }
        }

        @Override
        public void RemoteComposing(final String contact, final boolean isComposing) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    String remote = PhoneUtils.extractNumberFromUri(contact);
                    ContactsManager ccm = ContactsManager.getInstance();
                    // Composing notices from IM-blocked contacts are dropped.
                    if(ccm.isImBlockedForContact(remote)) {
                        return;
                    }
                    showIsComposingEvent(PhoneUtils.extractNumberFromUri(contact), isComposing);
                }
            });
        }

        @Override
        public void ParticipantUpdated() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Unlike case 11, this runs without checking mIsGroupChat.
                    handleParticipantUpdate();
                }
            });
        }

        @Override
        public void IMError(int errorCode) {
            try {
                if ((mIsGroupChat) && (isFileTransferSupportedInGroupChat())) {
                    updateShareMenuItemVisibilityAndEnabledState();
                }
            } catch (Exception e) {
            }

        }

        @Override
        public void messageCursorFetched(final Cursor messageCursor) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Posted so the list is loaded from mHandler rather than the callback's
                    // thread.
                    loadMessageList(messageCursor);
                }
            });
        }

        @Override
        public void ParticipantAddFailed(String reasonCode) {
        }

        @Override
        public void messageDeliveryStatus(String rcsUri, String status) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.chat_view_fragment, container, false);

        createView();

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resets the shared static index, which affects every instance.
        mCurrentItemIndex = -1;

        if (mChatAdapter != null) {
            // Unregistered before the adapter is dropped, so no scroll is queued against a
            // released adapter.
            mChatAdapter.unregisterDataSetObserver(mDataSetObserver);
            mChatAdapter = null;
        }
        if (mChatMessageList != null) {
            mChatMessageList = null;
        }
        NotificationService.removeActiveChatSession(this);

        // ToggleActive and doOnDestroy share one try, so an exception from ToggleActive skips
        // doOnDestroy and is swallowed.
        try {
            if (mChatSessionHandler != null) {
                mChatSessionHandler.ToggleActive(false);
            }
            doOnDestroy();
        } catch (Exception e) {
        }
        if (mContactListObserver != null) {
            mContactListObserver.unregisterContactStatusObserver(this);
            mContactListObserver = null;
        }
        mView = null;
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(DTAG, "onAttach");
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host activity must implement ISiltaActivityIf, or this cast throws
        // ClassCastException.
        mContactListObserver = ((ISiltaActivityIf) mContext).getContactServiceObserver();
        if (mContactListObserver != null) {
            mContactListObserver.registerContactStatusObserver(this);
        }

        Intent intent = getActivity().getIntent();
        if (getArguments() != null) {
            Bundle args = getArguments();
            // An "intent" argument overrides the activity's intent, letting one activity host
            // several chats.
            Intent temp = (Intent) args.getParcelable("intent");
            if (temp != null) {
                intent = temp;
            }
            mCurrentItemIndex = args.getInt("index");
        }

        // Runs before initShareMenu and setBackgroundImage, which come after session setup.
        doOnCreate(savedInstanceState, intent);
        initShareMenu();
        setBackgroundImage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(DTAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Not retained, so every configuration change rebuilds the fragment from the bundle
        // written in saveInstanceState.
        setRetainInstance(false);
    }



    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The bundle is filled before super stores it. saveInstanceState returns the same object.
        super.onSaveInstanceState(saveInstanceState(savedInstanceState));
    }

    @Override
    public Bundle saveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putParcelable("capabilities", mCapabilities);
        if (mMessageEditor != null && mMessageEditor.getText() != null)
            savedInstanceState.putString("currentText", mMessageEditor.getText().toString());

        if (mSessionId != null) {
            savedInstanceState.putString("sessionId", mSessionId);
        }

        if (composingParticipants != null) {
            savedInstanceState.putStringArrayList("composingParticipants", composingParticipants);
        }

        if (mContact != null) {
            savedInstanceState.putString("contact", mContact);
        }
        if (mChatSessionHandler != null) {
            savedInstanceState.putParcelableArrayList("activeParticipants", mChatSessionHandler.getActiveContactItems());
            savedInstanceState.putParcelableArrayList("inactiveParticipants", mChatSessionHandler.getInActiveContactItems());
        }
        savedInstanceState.putBoolean("groupChat", mIsGroupChat);
        savedInstanceState.putBoolean("MessageStoreSyncDone", mMessageStoreSyncDone);
        if(mShareMenu!=null){
            savedInstanceState.putBoolean("shareButtonEnabled",mShareMenu.isEnabled());
        }
        if (mForwardMessageId != null) {
            savedInstanceState.putString("ForwardMessageId", mForwardMessageId);
        }
        // Group chats also hand the live session handler to NotificationService under its
        // contribution id.
        if (mIsGroupChat && mChatSessionHandler != null && mChatSessionHandler.getGroupSessionId().length() > 0) {
            savedInstanceState.putString("contributionId", mChatSessionHandler.getContributionId());
            NotificationService.setSessionHandler(mChatSessionHandler, mChatSessionHandler.getContributionId());
        }
        // Typing text is saved only while its line is visible and non-empty.
        if (mTypingLayout!=null && mTypingLayout.getVisibility()== View.VISIBLE && mTyping!=null && mTyping.getText()!=null && mTyping.getText().length() > 0) {
            savedInstanceState.putString("typingText", mTyping.getText().toString());
        }
        if (!mIsGroupChat && mChatSessionHandler != null) {
            // One-to-one chats save only the first contact item.
            ArrayList<ContactItem> items =   mChatSessionHandler.getAllContactItems();
            if (items.size() > 0) {
                savedInstanceState.putParcelable("contactItem", items.get(0));
            }
        }

        // The subject and waiting flag are saved only for group chats.
        if (mIsGroupChat) {
            savedInstanceState.putBoolean("waitParticipantsInGroupChat", mWaitParticipantsInGroupChat);
            savedInstanceState.putString("groupChatSubject", mSubject);
        }
        savedInstanceState.putBoolean("autoAccept", mAutoaccept);
        return savedInstanceState;
    }

    private class ParticipantInfoDialog extends Dialog {
        public ParticipantInfoDialog(Context context) {
            super(context);
            // requestWindowFeature must run before content is set, hence the call in the
            // constructor.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }
}
