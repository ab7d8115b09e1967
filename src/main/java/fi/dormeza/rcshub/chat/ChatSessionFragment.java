/*
 * Runs one chat conversation screen, either one-to-one or group, around a
 * GenericChatSessionHandler that sends messages, tracks participants and delivers the message
 * history cursor. doOnCreate reads the launching intent or a saved Bundle and builds a map of chat
 * contacts. It then reuses a session handler parked in NotificationService or creates a new one,
 * and wires the editor, share menu and the capability and events-log APIs. doOnDestroy undoes
 * this, saves the draft, and parks a still-alive handler back in NotificationService so a later
 * screen can pick it up. Session events arrive through mChatEventsCallback, and most are posted to
 * mHandler before they touch views; per-message actions such as resend, forward, delete and file
 * accept or cancel are offered in a dialog or context menu and all run through
 * completeActionForItem. Voice messages are recorded with MediaRecorder while the send button is
 * held, and are passed to the file transfer activity when the finger is released.
 */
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
import android.content.IntentFilter;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import fi.dormeza.rcshub.application.ContactPhoneNumbers;
import fi.dormeza.rcshub.provider.messaging.RichMessaging;
import fi.dormeza.rcshub.service.LauncherUtils;
import fi.dormeza.rcshub.service.api.client.ClientApiUtils;
import fi.dormeza.rcshub.service.api.client.capability.CapabilityApi;
import fi.dormeza.rcshub.service.api.client.eventslog.EventsLogApi;
import fi.dormeza.rcshub.utils.Utils;
import java.util.HashMap;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Message;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import java.util.Arrays;
import android.content.ActivityNotFoundException;
import android.content.pm.PackageManager;
import com.actionbarsherlock.view.Menu;
import fi.dormeza.rcshub.application.ContactsCardActivity;
import fi.dormeza.rcshub.application.InviteContactsActivity;
import fi.dormeza.rcshub.ipcall.IpCallCallStateListener;
import fi.dormeza.rcshub.utils.NetworkUtils;
import java.util.List;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.text.InputType;
import android.view.HapticFeedbackConstants;
import android.view.inputmethod.InputMethodManager;
import fi.dormeza.rcshub.ipcall.IpCallIntentApi;
import fi.dormeza.rcshub.ipcall.IpCallService;
import fi.dormeza.rcshub.presence.PresenceUtils;
import fi.dormeza.rcshub.provider.messaging.RichMessagingData;
import fi.dormeza.rcshub.service.api.client.contacts.ContactInfo;
import fi.dormeza.rcshub.service.api.client.presence.PresenceInfo;
import fi.dormeza.rcshub.utils.FileUriUtils;
import fi.dormeza.rcshub.utils.ImageUtils;
import fi.dormeza.rcshub.utils.Smileys;
import fi.dormeza.rcshub.utils.TextFormatter;
import java.io.IOException;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.ContextMenu;
import android.widget.AdapterView;
import fi.dormeza.rcshub.filetransfer.FileTransferInitiateActivity;
import fi.dormeza.rcshub.filetransfer.FileTransferService;
import fi.dormeza.rcshub.location.LocationPushActivity;
import fi.dormeza.rcshub.provider.messagestore.MessageStoreSync;
import fi.dormeza.rcshub.service.api.client.messaging.GeolocPush;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.ext.SatelliteMenuItem;
import android.widget.ImageView;
import fi.dormeza.rcshub.application.SiltaFragmentActivity;
import android.content.BroadcastReceiver;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Vibrator;
import fi.dormeza.rcshub.service.api.client.contacts.ContactsApi;
import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * Implements the observer, adapter and player listener interfaces, so the contact list observer,
 * the message cursor adapter and the voice message player all call back into the same fragment
 * that owns the session handler.
 */
public class ChatSessionFragment extends ChatSessionFragmentBase implements ContactStatusObserver, IChatSessionFragment,
        IContactListInterface, IChatMessageListListener, IVoiceMessagePlayerListener {
    public static final String DTAG = "ChatSessionFragment";

    public static final int CHAT_VIEW = 0;

    public static final int CONTACTS_LIST_VIEW = 1;

    public static final int RECENTS_LIST_VIEW = 2;

    /**
     * Same value as the literal request code 2 that startSelectFileActivity passes and
     * onActivityResult routes to the crop step; the handlers compare against the literals, not
     * this constant.
     */
    private static final int ACTIVITY_SELECT_FILE = 2;

    /**
     * Matches the literal request code 3 that startCropImageActivity uses and onActivityResult
     * handles as the finished wallpaper crop.
     */
    private static final int CROP_FROM_CAMERA = 3;

    /**
     * These values match the satellite menu item ids that initShareMenu creates with literals: 1
     * gallery image, 2 gallery video, 4 camera image, 5 camera video. The listener there converts
     * each id to a different mime code for startFtIntent.
     */
    private static final int IMAGE_FROM_GALLERY = 1;

    private static final int VIDEO_FROM_GALLERY = 2;

    private static final int IMAGE_FROM_CAMERA = 4;

    private static final int VIDEO_FROM_CAMERA = 5;

    /**
     * The draft helpers further down build the same folder and file names from string literals, so
     * changing these constants alone does not move where drafts are written or deleted.
     */
    public static final String VOICE_MESSAGES_FOLDER = "/voicemessages";

    public static final String DRAFT_VOICE_MESSAGE_FILE = "voicemsgdraft.amr";

    public static final String VOICE_MESSAGE_FILE_EXTENSION = ".amr";

    /**
     * Delay between pressing the record button and actually starting the recorder. A release
     * inside this window cancels the pending start and shows a hint toast instead of recording.
     * The field is static and not final, so one change affects every instance.
     */
    public static int VOICE_MESSAGE_RECORDING_START_DELAY_MS = 500;

    /**
     * Static, so the id of the message picked for forwarding survives if the fragment is recreated
     * while the contact picker is open. The request code 4 branch of onActivityResult reads it and
     * then always clears it; it is also written to and read from saved state.
     */
    private static String mForwardMessageId = null;

    /**
     * Shown and hidden together with mTyping. It carries remote typing notices as well as the
     * waiting-for-participants, left-group and store-and-forward warning texts.
     */
    protected LinearLayout mTypingLayout;

    private static final int ACTIVITY_RESULT_PICK_CONTACTS = 4;

    /**
     * Root of the inflated layout and the base of every findViewById call here. onDestroyView sets
     * it to null, so isFragmentsViewCreated returns false after that.
     */
    private View mView = null;

    protected CustomEditText mMessageEditor;

    /**
     * Taken from the host activity in onActivityCreated. This fragment registers itself there as a
     * contact status observer and unregisters in onDestroyView and again in onDestroy.
     */
    private ContactListObserver mContactListObserver = null;

    /**
     * Set to the attaching activity in onAttach. ContactHandler casts it back to Activity to check
     * isFinishing, so it must stay an Activity.
     */
    protected Context mContext = null;

    /**
     * Cursor behind mChatAdapter. loadMessageList closes the previous cursor before adopting a new
     * one, and onDestroyView closes the last one.
     */
    private Cursor mCursor = null;

    /**
     * Read from the intent only when no subject is given; refreshChatContactHeader uses its text
     * as the group title and stores it as the subject.
     */
    private InstantMessage mFirstMessage = null;

    /**
     * Set only from the intent on a fresh start. The first session event 1 uses it to send the
     * subject as an opening message, and its finally block clears the flag so this happens at most
     * once.
     */
    private boolean mIsOriginatingNewGroupChat = false;

    /**
     * True while a newly started group chat has no active participant yet. It is only set when
     * group store-and-forward is not supported. handleParticipantUpdate clears it once the handler
     * reports an active participant, and updateComposingNotif keeps the waiting text visible while
     * it is set.
     */
    private boolean mWaitParticipantsInGroupChat = false;

    /**
     * Taken from the contact item. When true, the bottom toolbar is hidden and adding participants
     * is not offered.
     */
    private boolean mIsReadOnlyContact = false;

    /**
     * Read from the intent or saved state, passed to a newly created session handler, and saved
     * again in saveInstanceState.
     */
    private boolean mAutoaccept = false;

    private String mSessionId = null;

    /**
     * True between onStart and onStop; read through isViewActive.
     */
    private boolean mViewActive = false;

    /**
     * Set near the end of doOnCreate and cleared by doOnDestroy; isViewCreated exposes it. The
     * early return for an unavailable contact happens after it is set.
     */
    private boolean mIsActivityCreated = false;

    /**
     * Can change after setup: refreshChatContactHeader may set it from a live session or force it
     * on, and adding participants in onActivityResult turns a one-to-one chat into a group.
     */
    private boolean mIsGroupChat = false;

    /**
     * Non-null from the start of a recording until stopRecordingVoiceMessage releases it.
     * isRecordingVoiceMessage tests this field instead of keeping a separate flag.
     */
    private MediaRecorder mVoiceMessageRecorder = null;

    /**
     * Reset when recording starts; updateVoiceMessageDurationTextView subtracts it from the
     * current time.
     */
    private Date mVoiceMessageStartTime = new Date();

    /**
     * Adapter row count seen last time. mDataSetObserver compares against it to decide whether new
     * rows arrived.
     */
    private int mMessageCount = 0;

    /**
     * Checked before resending or forwarding a file. doOnCreate and onResume reset it to false.
     */
    private boolean mFileSendOngoing = false;

    /**
     * Cached registration state, read in doOnCreate and updated by onRegistrationStatusChanged.
     * Share, forward, menu and capability checks all use this copy.
     */
    private boolean mRegistered = false;

    /**
     * Starts true when the message store is not supported, so doOnCreate starts a sync only when
     * it is. After the first sync it stays true, and it is carried across recreation in saved
     * state; a missing key restores as true.
     */
    private boolean mMessageStoreSyncDone = !RcsSettings.getInstance().isMessageStoreSupported();

    /**
     * Bound to the looper of the thread that builds the fragment. Session callbacks post to it so
     * view updates run there, and ContactHandler holds the fragment only through a weak reference.
     */
    private Handler mHandler = new ContactHandler(this);

    /**
     * Group chat subject. It comes from the intent, saved state, the add-participants result or
     * the edit dialog, and refreshChatContactHeader writes it to the database.
     */
    protected String mSubject = null;

    protected EditText mSubjectEditor;

    protected GenericChatSessionHandler mChatSessionHandler = null;

    /**
     * Numbers of remote parties currently composing. showIsComposingEvent adds and removes entries
     * without duplicates, and updateComposingNotif renders the list.
     */
    ArrayList<String> composingParticipants = new ArrayList<String>();

    /**
     * Created lazily by typingTracker on the first edit and replaced when refreshWithNewSession
     * swaps handlers, so it always reports to the current handler.
     */
    protected MessageCompositionStatusSender mMsgCompositionStatusSender = null;

    /**
     * One receiver registered in doOnCreate for both the capability broadcast and the session
     * refresh broadcast; doOnDestroy unregisters it.
     */
    CapabilityIntentReceiver mReceiver = null;

    protected TextView mTyping;

    private View.OnTouchListener mTouchListener;

    /**
     * Set in prepareOptionsMenu only when the item is visible. onOptionsItemCallSelected and
     * onOptionsItemVoipCallSelected act only while the matching field is non-null.
     */
    protected MenuItem mCallMenuItem = null;

    protected MenuItem mVoipCallMenuItem = null;

    /**
     * One-shot flag. getContactForCapabilityRequest returns the contact once and clears it. It is
     * raised when capabilities are missing or incomplete, on registration, and after a
     * store-and-forward warning.
     */
    protected boolean mCapabilityRequestsNeeded = false;

    /**
     * Capabilities used for the send and share decisions. They come from saved state, a lazy
     * ContactsManager lookup in setSendAndEmoticonsButtonStatus, or the latest capability
     * broadcast for any contact in this chat.
     */
    Capabilities mCapabilities = null;

    /**
     * Phone number of the one-to-one contact. Several checks also reject the literal string "null"
     * before using it.
     */
    private String mContact = null;

    /**
     * Gallery pick from request 2. startCropImageActivity replaces it with a file Uri of the
     * resolved path.
     */
    private Uri mImageCaptureUri = null;

    private Uri mSelectedImageCropped = null;

    /**
     * Target file of the crop. It is created before the crop starts and deleted in
     * onActivityResult whether the crop succeeds or not.
     */
    private File mTemporaryFile;

    private ListView mChatMessageList = null;

    private SatelliteMenu mShareMenu = null;

    private ParticipantInfoDialog mParticipantInfoDialog;

    private static final int OTHER = 8;

    private static final int LOCATION = 6;
    private static final int MUSIC = 7;
    private static final int GALLERY = 3;
    /**
     * Read once when the fragment is built. The editor's LengthFilter and the limit toast in
     * typingTracker both use it.
     */
    private int mMaximumChatMessageLength = RcsSettings.getInstance().getMaxChatMessageLength();
    /**
     * Static, so every instance shares it. It is set from the "index" argument in
     * onActivityCreated, reset to -1 in onDestroyView, and read and written through getShownIndex
     * and setShownIndex.
     */
    private static int mCurrentItemIndex = -1;

    /**
     * Posted 500 ms after setup when the intent asks for the keyboard, and 20 ms after a waiting
     * group chat gets its first participant. doOnDestroy removes it. It does not open the keyboard
     * while a recording runs.
     */
    private Runnable mSoftInputInitialVisibilityHandler = new Runnable() {

        @Override
        public void run() {
            Log.d(DTAG, "timer expired, show vkb");
            if (!isRecordingVoiceMessage())
                mMessageEditor.makeSoftInputVisible(true);
        }
    };

    /**
     * Posted once after the press delay; from then on it reposts itself every second. The first
     * run starts the recording and later runs refresh the duration text. It stops reposting once
     * the fragment is detached, and stopRecordingVoiceMessage or an early ACTION_UP remove it.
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
                // Reposts the timer one second ahead. This also covers the case where start failed
                // and the recorder is null again: the next tick tries to start a new recording.
                mView.postDelayed(mVoiceMessageRecorderTimer, 1000);
            }
        }
    };

    /**
     * Scrolls to the newest row only when the adapter grew, then stores the new count. Example: a
     * count going from 10 to 11 selects row 10 after 50 ms; a drop to 9 after a delete only
     * updates mMessageCount and leaves the scroll position alone.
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
                                // Checked again when the delayed task runs, because onDestroyView
                                // may have cleared the list and adapter in the meantime.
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

    /**
     * Watches the editor. Outside a recording, each change warns once the length limit is reached,
     * refreshes the send button (empty text shows the record icon, other text shows send), and
     * reports composition for non-empty text.
     */
    protected TextWatcher typingTracker = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!isRecordingVoiceMessage()) {
                // Uses >= because the LengthFilter stops input at exactly
                // mMaximumChatMessageLength; reaching the limit is the only way this fires, and
                // the toast repeats on each change made at the limit.
                if (s.length() >= mMaximumChatMessageLength) {
                    Toast t = Toast.makeText(mContext,
                            R.string.chat_max_character_reached,
                            Toast.LENGTH_LONG);
                    t.show();
                }
                setSendAndEmoticonsButtonStatus(true);

                if (mChatSessionHandler != null) {
                    if (mMsgCompositionStatusSender == null)
                        mMsgCompositionStatusSender = new MessageCompositionStatusSender(
                                mChatSessionHandler);
                    // Only non-empty text reports composing; clearing the field sends nothing
                    // here, and sendEditorText reports completion separately.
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
    /**
     * Receives session handler events. Event 1, event 14 and IMError run on the calling thread.
     * Events 9 and 11, typing, participant and cursor callbacks are posted to mHandler before they
     * touch views.
     */
    private ChatSessionHandlerCB mChatEventsCallback = new ChatSessionHandlerCB() {
        @Override
        public void sessionUpdated(final int event) {
            switch (event) {
                case 1:
                    Log.d(DTAG, "GeneralChatSessionCB: mSubject " + mSubject);
                    Log.d(DTAG, "GeneralChatSessionCB: mSessionId " + mSessionId);
                    try {
                        // For a group chat this fragment started, the subject goes out as the
                        // first message once event 1 arrives.
                        if (mSubject != null && mIsOriginatingNewGroupChat) {
                            mChatSessionHandler.sendMessage(mSubject);
                        }
                        // With no active participant yet, the waiting notice stays up. Once
                        // someone is active, the notice is cleared and sending is enabled.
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
                        // Cleared in finally, so the subject is sent at most once even if sending
                        // or a view update throws.
                        mIsOriginatingNewGroupChat = false;
                    }
                    break;
                // Picks up the handler's session id. The header is refreshed only when both a
                // session id and a subject exist, and the share menu is rechecked for group chats
                // with group file transfer.
                case 9:
                    mHandler.post(new Runnable() {
                        public void run() {
                            try {
                                if (mChatSessionHandler != null) {
                                    mSessionId = mChatSessionHandler.getSessionId();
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
                // Shows the ended dialog, then disableChatUI, which locks the editor only when no
                // contacts are left.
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

    /**
     * Chat contacts list
     */
    protected ChatContactListAdapter mContactsAdapter;

    /**
     * Inflates the layout and shows the main area. doOnCreate may later switch to the empty
     * placeholder when the intent asks for it.
     */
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
        // Resets the shared static index, since this view is gone.
        mCurrentItemIndex = -1;

        if (mChatAdapter != null) {
            mChatAdapter.unregisterDataSetObserver(mDataSetObserver);
            mChatAdapter = null;
        }
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
        if (mChatMessageList != null) {
            mChatMessageList = null;
        }
        NotificationService.removeActiveChatSession(this);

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

        mContactListObserver = ((ISiltaActivityIf) mContext).getContactServiceObserver();
        if (mContactListObserver != null) {
            mContactListObserver.registerContactStatusObserver(this);
        }

        Intent intent = getActivity().getIntent();
        if (getArguments() != null) {
            Bundle args = getArguments();
            Intent temp = (Intent) args.getParcelable("intent");
            if (temp != null) {
                intent = temp;
            }
            // getInt returns 0 when "index" is missing, so a bundle without it still overwrites
            // the shared index.
            mCurrentItemIndex = args.getInt("index");
        }

        doOnCreate(savedInstanceState, intent);
        initShareMenu();
        setBackgroundImage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(DTAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Not retained, so after a configuration change the fragment is rebuilt and restores
        // through saveInstanceState and the restore branch of doOnCreate.
        setRetainInstance(false);
    }



    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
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
        if (mIsGroupChat && mChatSessionHandler != null && mChatSessionHandler.getGroupSessionId().length() > 0) {
            savedInstanceState.putString("contributionId", mChatSessionHandler.getContributionId());
            NotificationService.setSessionHandler(mChatSessionHandler, mChatSessionHandler.getContributionId());
        }
        // The typing text is saved only while the notice is visible and non-empty, so a hidden
        // notice is not restored.
        if (mTypingLayout!=null && mTypingLayout.getVisibility()== View.VISIBLE && mTyping!=null && mTyping.getText()!=null && mTyping.getText().length() > 0) {
            savedInstanceState.putString("typingText", mTyping.getText().toString());
        }
        // For one-to-one chats the first contact item is saved so the read-only flag and the
        // contact map can be restored.
        if (!mIsGroupChat && mChatSessionHandler != null) {
            ArrayList<ContactItem> items =   mChatSessionHandler.getAllContactItems();
            if (items.size() > 0) {
                savedInstanceState.putParcelable("contactItem", items.get(0));
            }
        }

        if (mIsGroupChat) {
            savedInstanceState.putBoolean("waitParticipantsInGroupChat", mWaitParticipantsInGroupChat);
            savedInstanceState.putString("groupChatSubject", mSubject);
        }
        savedInstanceState.putBoolean("autoAccept", mAutoaccept);
        return savedInstanceState;
    }

    /**
     * Dialog without a title bar. onOptionsItemGroupInfoSelected fills it with the participant
     * list; openContactsCard and doOnDestroy dismiss it.
     */
    private class ParticipantInfoDialog extends Dialog {
        public ParticipantInfoDialog(Context context) {
            super(context);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }

    /**
     * Sets up a conversation from an intent (first start or onNewIntentReceived) or from saved
     * state. With showEmptyView it only shows the placeholder. Otherwise it wires the editor and
     * receiver, collects chatContacts, finds or creates the session handler, and sets titles,
     * toolbar, draft text and API connections. mView must already be inflated.
     */
    private void doOnCreate(Bundle savedInstanceState, Intent intent) {
		Log.d("ChatSessionFragment", "doOnCreate");

		// Reset the file send flag
		mFileSendOngoing = false;
		// Check also if chatscreen is in empty chat view state
		if (intent != null && intent.getBooleanExtra("showEmptyView", false)) {
			mView.findViewById(R.id.emptyChatView).setVisibility(View.VISIBLE);
			mView.findViewById(R.id.mainLayout).setVisibility(View.GONE);
			getSiltaActivity().setTitle(null);
			getSiltaActivity().setSubtitle(null);
		} else {

			// Created here if missing, because the group status lookups below call
			// RichMessaging.getInstance directly.
			if (RichMessaging.getInstance() == null) {
				RichMessaging.createInstance(mContext);
			}

        // Capabilities API intent receiver 
			mReceiver = new CapabilityIntentReceiver();
			// The same receiver object is registered for two filters; the single
			// unregisterReceiver call in doOnDestroy removes both registrations.
			getActivity().registerReceiver(mReceiver, new IntentFilter("fi.dormeza.rcshub.capability.CONTACT_CAPABILITIES"));

        // NEUSOFT_CHAT_REFRESH_SESSION refresh
			getActivity().registerReceiver(mReceiver, new IntentFilter(ChatUtils.NEUSOFT_CHAT_REFRESH_SESSION));

        // Get chat message editor
			mMessageEditor = (CustomEditText) mView.findViewById(R.id.chat_edit);
			mMessageEditor.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View button) {
					ChatSessionFragment.this.onMessageEditorClick();
				}
			});

        // Handle max length of character from message
			mMessageEditor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mMaximumChatMessageLength)});
			// add edit text change listener
			mMessageEditor.addTextChangedListener(typingTracker);

			// Starts hidden; the delayed runnable or a tap on the editor opens it.
			mMessageEditor.makeSoftInputVisible(false);

      // Set editor action listener to handle Done action
			mMessageEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						mMessageEditor.makeSoftInputVisible(false);

						return true;
					}

					return false;
				}
			});

        // typing status
			mTyping = (TextView) mView.findViewById(R.id.isTypingTextView);
			mTypingLayout = (LinearLayout) mView.findViewById(R.id.isTypingLinearLayout);

        // Update button state 
			mRegistered = RcsSettings.getInstance().isServiceRegistered();
			final boolean isServiceActivated = RcsSettings.getInstance().isServiceActivated();

			// Without an activated service the send controls start disabled. With it, the service
			// is launched if not running, without waiting for it.
			if (!isServiceActivated) {
				try {
					setSendAndEmoticonsButtonStatus(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Start the RCS service if it is not running
				if (mContext != null) {
					if (!ClientApiUtils.isServiceStarted(mContext)) {
						LauncherUtils.launchRcsService(getActivity().getApplicationContext(), false);
					}
				}
			}

			String contactDisplayname = intent.getStringExtra("contactDisplayname");
			String contributionId = intent.getStringExtra("contributionId");

			// Stays 0 when there is no contribution id, so every later check for status 21 is
			// false for such chats.
			int groupStatus = 0;
			if (contributionId != null) {
				groupStatus = RichMessaging.getInstance().getGroupChatStatus(contributionId);
			}

			mSubject = intent.getStringExtra("subject");
			ArrayList<ContactItem> activeParticipants = null;
			ArrayList<ContactItem> inactiveParticipants = null;

        // Send event for open chat which indicate where chat is opened from.

			if (intent.getBooleanExtra("fromChatNotification", false)) {
				Utils.sendEventToTracker(getActivity(), Utils.EVENT_GATEGORY_OPEN_CHAT, "MessageNotification");
			} else {
				String action = intent.getAction();
				if (action != null) {
					if (action.equals(Intent.ACTION_VIEW)) {
						Utils.sendEventToTracker(getActivity(), Utils.EVENT_GATEGORY_OPEN_CHAT, "NativeContacts");
					}
				}
			}

			HashMap<String, ContactItem> chatContacts = new HashMap<String, ContactItem>();
			// First-start branch: everything is read from the intent.
			if (savedInstanceState == null) {
				mSessionId = intent.getStringExtra("sessionId");
				mIsGroupChat = intent.getBooleanExtra("isGroupChat", false);

				// Missing participant lists become empty lists. The inactive list also falls back
				// to the "participants" extra.
				activeParticipants = intent.getParcelableArrayListExtra("activeparticipants");
				if (activeParticipants == null) {
					Log.d("ChatSessionFragment", "activeParticipants == null");
					activeParticipants = new ArrayList<ContactItem>();
				}

				inactiveParticipants = intent.getParcelableArrayListExtra("inactiveparticipants");
				if (inactiveParticipants == null) {
					inactiveParticipants = intent.getParcelableArrayListExtra("participants");
					if (inactiveParticipants == null) {
						inactiveParticipants = new ArrayList<ContactItem>();
					}
				}

				// More than one inactive participant forces group mode even when isGroupChat was
				// false. Example: two numbers in "participants" give a group chat.
				if (inactiveParticipants.size() > 1) {
					mIsGroupChat = true;
				}

				mIsOriginatingNewGroupChat = intent.getBooleanExtra("newOriginatingGroupChat", false);
				mAutoaccept = intent.getBooleanExtra("autoAccept", false);

				// Waits for participants only for a newly started group chat, while registered,
				// when group store-and-forward is not supported.
				mWaitParticipantsInGroupChat = !RcsSettings.getInstance().isGroupChatStoreForwardSupported() && mIsOriginatingNewGroupChat && mIsGroupChat && mRegistered;

				if (intent.getBooleanExtra("isOriginator", false)) {
					mCapabilityRequestsNeeded = true;
				}

				// Contact item resolution: use the item from the intent; otherwise take the number
				// from the data URI or the "contact" extra and look it up; if that fails, build a
				// stub with a single primary mobile number.
				ContactItem contactItem = intent.getParcelableExtra("contactItem");
				boolean isNeedToUpdateContactItem = true;
				if (contactItem != null) {
					mContact = contactItem.getPhoneNumber();
					isNeedToUpdateContactItem = false;
					mIsReadOnlyContact = contactItem.isReadOnlyChat();
				} else {
					mContact = getContactFromUri(intent);
					if (mContact != null) {
						contactItem = ChatUtils.getContactItem(mContact);
						if (contactItem != null) {
							isNeedToUpdateContactItem = false;
						}
					}
					if (isNeedToUpdateContactItem) {
						contactItem = new ContactItem();
						ArrayList<ContactPhoneNumbers> contactPhoneNumbers = new ArrayList<ContactPhoneNumbers>();
						ContactPhoneNumbers tmpContactPhoneNumber = new ContactPhoneNumbers();
						tmpContactPhoneNumber.setPhoneNumber(mContact);
						tmpContactPhoneNumber.setPrimaryStatus(true);
						tmpContactPhoneNumber.setPhoneNumberType(getString(R.string.phoneTypeMobile));
						contactPhoneNumbers.add(tmpContactPhoneNumber);
						contactItem.setPhoneNumList(contactPhoneNumbers);
					}
				}
				if (mContact != null) {
					// The condition reduces to group chat with no session id yet, which marks the
					// contact disconnected; every other case marks it connected.
					if (mIsGroupChat && (!mIsGroupChat || mSessionId == null)) {
						contactItem.setState("disconnected");
					} else {
						contactItem.setState("connected");
					}

					// Alias and address book name are filled only for the stub item; items from
					// the intent or the lookup keep their own names.
					if (isNeedToUpdateContactItem) {
						if (contactDisplayname != null) {
							contactItem.setAlias(contactDisplayname);
						}
						if (!contactItem.isPbNameSet()) {
							String contactNameFromNumber = ChatUtils.getContactNameFromNumber(mContact, mContext);
							if (contactNameFromNumber != null && contactNameFromNumber.length() > 0) {
								contactItem.setName(contactNameFromNumber);
							}
						}
					}
					// Missing capabilities are fetched from ContactsManager and stored on the
					// item. A capability request is flagged when none are known, or for an
					// activated one-to-one chat that supports neither file transfer nor
					// geolocation push.
					Capabilities capabilities = contactItem.getCapabilities();
					if (capabilities == null) {
						capabilities = ContactsManager.getInstance().getContactCapabilities(mContact);
						contactItem.setCapabilities(capabilities);
					}
					if (capabilities != null) {
						if (!mIsGroupChat && isServiceActivated) {
							if (!capabilities.isFileTransferSupported() && !capabilities.isGeolocationPushSupported()) {
								mCapabilityRequestsNeeded = true;
							}
						}
					} else {
						mCapabilityRequestsNeeded = true;
					}
					// Defaults to 14, so a one-to-one contact is always added. In a group chat, a
					// stored per-contact status of 13 or 19 keeps the contact out of the map.
					int participantStatus = 14;

					if (mIsGroupChat && contributionId != null) {
						participantStatus = RichMessaging.getInstance().getGroupChatStatusForContact(contributionId, mContact);
					}

					if (participantStatus != 13 && participantStatus != 19) {
						chatContacts.put(mContact, contactItem);
					}
				}
			} else if (savedInstanceState != null) {

				try {
					Log.d("ChatSessionFragment", "Activity has been on background or screen orientation has changed");

					mForwardMessageId = savedInstanceState.getString("ForwardMessageId");

					// Defaults to true, so a bundle without the key does not start a second sync.
					mMessageStoreSyncDone = savedInstanceState.getBoolean("MessageStoreSyncDone", true);
					mCapabilities = savedInstanceState.getParcelable("capabilities");
					if (mCapabilities != null) {
						if (!mCapabilities.isFileTransferSupported()) {
							mCapabilityRequestsNeeded = true;
						}
					}
					mSessionId = savedInstanceState.getString("sessionId");
					final String messageUnderWriting = savedInstanceState.getString("currentText");
					mIsGroupChat = savedInstanceState.getBoolean("groupChat", false);
					mAutoaccept = savedInstanceState.getBoolean("autoAccept", false);

					if (mIsGroupChat) {
						// A saved contribution id replaces the one from the intent for a restored
						// group chat.
						String tmpContributionId = savedInstanceState.getString("contributionId");
						if (tmpContributionId != null) {
							contributionId = tmpContributionId;
						}
						mSubject = savedInstanceState.getString("groupChatSubject");
						mWaitParticipantsInGroupChat = savedInstanceState.getBoolean("waitParticipantsInGroupChat");
					}

					if (savedInstanceState.getString("contact") != null) {
						mContact = savedInstanceState.getString("contact");
					}

					if (savedInstanceState.getParcelable("contactItem") != null) {
						ContactItem contactItem = savedInstanceState.getParcelable("contactItem");
						mIsReadOnlyContact = contactItem.isReadOnlyChat();
						chatContacts.put(contactItem.getPhoneNumber(), contactItem);
					}

					// When these keys are missing the lists stay null; the handler lookup below
					// may fill them from a parked handler.
					if (savedInstanceState.getParcelableArrayList("activeParticipants") != null) {
						activeParticipants = savedInstanceState.getParcelableArrayList("activeParticipants");
						if (activeParticipants == null) {
							activeParticipants = new ArrayList<ContactItem>();
						}
					}
					if (savedInstanceState.getParcelableArrayList("inactiveParticipants") != null) {
						inactiveParticipants = savedInstanceState.getParcelableArrayList("inactiveParticipants");
						if (inactiveParticipants == null) {
							inactiveParticipants = new ArrayList<ContactItem>();
						}
					}

					if (savedInstanceState.getStringArrayList("composingParticipants") != null) {
						composingParticipants = savedInstanceState.getStringArrayList("composingParticipants");
						updateComposingNotif();
					}

					if (mShareMenu != null) {
						mShareMenu.setEnabled(savedInstanceState.getBoolean("shareButtonEnabled", false));
					}

					// The saved status notice and the half-written editor text are restored only
					// when nobody is composing, so a live typing notice is not replaced.
					if (composingParticipants == null || composingParticipants.size() == 0) {
						String typing = savedInstanceState.getString("typingText");
						if (typing != null && typing.length() > 0) {
							ShowStatus(typing, 0, true);
						}

						if (messageUnderWriting != null) {
							if (mMessageEditor != null) {
								mMessageEditor.setText(messageUnderWriting);
							}
						}
					}
				} catch (Exception e) {
				}
			}
			// Keeps the original id because contributionId is cleared below for a group the user
			// has left. Lookups and history still use the original, while a newly created handler
			// gets no contribution id.
			String origContributionId = contributionId;
			if (RichMessaging.getInstance() != null) {
				RelativeLayout relativeLayout = (RelativeLayout) mView.findViewById(R.id.ChatBottomToolbar);
				
				// Status 21 is the value isGroupChatFinishedByUserChoice tests for. The input
				// toolbar and menu are hidden and the left-chat notice is shown.
				if (groupStatus == 21) {
					contributionId = null;
					if (relativeLayout != null) {
						relativeLayout.setEnabled(false);
						relativeLayout.setVisibility(View.GONE);
						
						mView.findViewById(R.id.menu_layout).setVisibility(View.GONE);
					}
					mTyping.setText(R.string.chat_event_you_have_left);
					mTypingLayout.setVisibility(View.VISIBLE);
				} else if (!mIsReadOnlyContact) {
					relativeLayout.setEnabled(true);
					relativeLayout.setVisibility(View.VISIBLE);
					
					mView.findViewById(R.id.menu_layout).setVisibility(View.VISIBLE);
					
				} else if (relativeLayout != null) {
					// Read-only contact: hide the bottom toolbar
						relativeLayout.setEnabled(false);
						relativeLayout.setVisibility(View.GONE);
				}
			}
			// Reuse an existing one-to-one session handler for this contact
            if (!mIsGroupChat && mContact != null && chatContacts.containsKey(mContact) && chatContacts.size() == 1) {
				mChatSessionHandler = NotificationService.getSessionHandlerWithContact(mContact);
				if (mChatSessionHandler != null) {
					NotificationService.removeSessionHandlerWithContact(mContact);
					mChatSessionHandler.setLateFinalize(false);
					mChatSessionHandler.addCallback(mChatEventsCallback);
					mChatSessionHandler.updateContactNames(chatContacts);
					if (!mChatSessionHandler.isMessagingApiConnected()) {
						mChatSessionHandler.reconnectMessagingApi();
					}
					mChatSessionHandler.requestMessageHistoryCursorByContact(mContact);
				}
			}
			// Otherwise a group handler parked under the contribution id is adopted the same way,
			// and empty participant lists are filled from it.
			if (origContributionId != null && mChatSessionHandler == null) {
				mChatSessionHandler = NotificationService.getSessionHandler(origContributionId);
				if (mChatSessionHandler != null) {
					NotificationService.removeSessionHandler(origContributionId);
					mChatSessionHandler.addCallback(mChatEventsCallback);
					mChatSessionHandler.updateContactNames(chatContacts);
					mChatSessionHandler.setLateFinalize(false);
					if (!mChatSessionHandler.isMessagingApiConnected()) {
						mChatSessionHandler.reconnectMessagingApi();
					}
					mChatSessionHandler.setGroupChatDataBaseId(origContributionId);
					mChatSessionHandler.requestMessageHistoryCursorByChat(origContributionId);
					if (activeParticipants == null || activeParticipants.isEmpty()) {
						activeParticipants = mChatSessionHandler.getActiveContactItems();
					}
					if (inactiveParticipants == null || inactiveParticipants.isEmpty()) {
						inactiveParticipants = mChatSessionHandler.getInActiveContactItems();
					}
				}
			}
			// Merges active participants the map does not hold yet, so an entry already added for
			// mContact wins. They are marked connected unless the user left. Only unnamed items
			// get an address book name and capabilities, and stored statuses 13 and 19 are left
			// out.
			if (mIsGroupChat) {
				for (int i = 0; i < activeParticipants.size(); i++) {
					ContactItem contactItem = activeParticipants.get(i);
					if (contactItem != null && !chatContacts.containsKey(contactItem.getPhoneNumber())) {
						if (groupStatus != 21) {
							contactItem.setState("connected");
						} else {
							contactItem.setState("disconnected");
						}

						if (!contactItem.isPbNameSet() && contactItem.getAlias() == null) {
							String contactNameFromNumber = ChatUtils.getContactNameFromNumber(contactItem.getPhoneNumber(), mContext);
							if (contactNameFromNumber != null && contactNameFromNumber.length() > 0) {
								contactItem.setName(contactNameFromNumber);
								contactItem.setAlias(contactNameFromNumber);
							}
							Capabilities capabilities = contactItem.getCapabilities();
							if (capabilities == null) {
								capabilities = ContactsManager.getInstance().getContactCapabilities(contactItem.getPhoneNumber());
								if (capabilities != null) {
									contactItem.setCapabilities(capabilities);
								} else {
									mCapabilityRequestsNeeded = true;
								}
							}
						}

						int participantStatus = 14;
						if (origContributionId != null) {
							participantStatus = RichMessaging.getInstance().getGroupChatStatusForContact(origContributionId, contactItem.getPhoneNumber());
						}

						if (participantStatus != 13 && participantStatus != 19) {
							chatContacts.put(contactItem.getPhoneNumber(), contactItem);
						}
					}
				}

				// Inactive participants are connected only when their stored status is 12 or 24
				// and the user has not left. Example: status 12 with group status 0 is connected;
				// status 12 with group status 21, or status 14, is disconnected.
				for (int i = 0; i < inactiveParticipants.size(); i++) {
					ContactItem contactItem = inactiveParticipants.get(i);
					if (contactItem != null && !chatContacts.containsKey(contactItem.getPhoneNumber())) {
						int participantStatus = 14;
						if (origContributionId != null) {
							participantStatus = RichMessaging.getInstance().getGroupChatStatusForContact(origContributionId, contactItem.getPhoneNumber());
						}

						if (participantStatus != 12 && participantStatus != 24 || groupStatus == 21) {
							contactItem.setState("disconnected");
						} else {
							contactItem.setState("connected");
						}

						if (!contactItem.isPbNameSet() && contactItem.getAlias() == null) {
							String contactNameFromNumber = ChatUtils.getContactNameFromNumber(contactItem.getPhoneNumber(), mContext);
							if (contactNameFromNumber != null && contactNameFromNumber.length() > 0) {
								contactItem.setName(contactNameFromNumber);
								contactItem.setAlias(contactNameFromNumber);
							}
						}
						Capabilities capabilities = contactItem.getCapabilities();
						if (capabilities == null) {
							capabilities = ContactsManager.getInstance().getContactCapabilities(contactItem.getPhoneNumber());
							if (capabilities != null) {
								contactItem.setCapabilities(capabilities);
							} else {
								mCapabilityRequestsNeeded = true;
							}
						}
						// Kept participants are also pushed into an adopted handler so its contact
						// data matches the map.
						if (participantStatus != 13 && participantStatus != 19) {
							if (mChatSessionHandler != null) {
								mChatSessionHandler.updateContact(contactItem);
							}
							chatContacts.put(contactItem.getPhoneNumber(), contactItem);
						}
					}
				}
			}

        // Open the virtual keyboard after a delay
			boolean isLaunched = intent.getBooleanExtra("chatOpenVkb", false);
			if (isLaunched) {
				mMessageEditor.postDelayed(mSoftInputInitialVisibilityHandler, 500);
			}

        // Contact List Adapter
			mContactsAdapter = new ChatContactListAdapter(ChatSessionFragment.this, mContext, R.layout.chat_contactlist_row, R.id.chatContactListDisplayname, chatContacts);
			// No handler could be reused, so a new one is built from the map. Group participants
			// start disconnected until the session reports them. One-to-one history is requested
			// by the single active participant's number, or else by mContact.
			if (mChatSessionHandler == null) {
				mChatSessionHandler = new GenericChatSessionHandler(getActivity().getApplicationContext(), mSessionId, chatContacts, contributionId, mIsGroupChat, mAutoaccept);
				mChatSessionHandler.addCallback(mChatEventsCallback);
				mChatSessionHandler.setGroupChatDataBaseId(origContributionId);

				if (mIsGroupChat) {
					mChatSessionHandler.updateParticipantsState("disconnected");
				} else {
					// Load messages history
					if (activeParticipants != null && activeParticipants.size() == 1 && activeParticipants.get(0).getPhoneNumber() != null) {
						mChatSessionHandler.requestMessageHistoryCursorByContact(activeParticipants.get(0).getPhoneNumber());
					} else if (mContact != null) {
						mChatSessionHandler.requestMessageHistoryCursorByContact(mContact);
					}
				}

			} else {
            // Existing session with existing connected or disconnected participants
				refreshChatContactList();
				if (mChatSessionHandler.isGroupChatFinished()) {
					disableChatUI();
				}

			}

			String subtitleString = null;
			if (activeParticipants != null && activeParticipants.size() > 0 && activeParticipants.get(0) != null) {
				subtitleString = activeParticipants.get(0).getPhoneNumber();
			} else if (inactiveParticipants != null && inactiveParticipants.size() > 0 && inactiveParticipants.get(0) != null) {
				subtitleString = inactiveParticipants.get(0).getPhoneNumber();
			}
			// Provisional subtitle; refreshChatContactHeader below sets the subtitle again.
			getSiltaActivity().setSubtitle(subtitleString);

			// Both branches enable the send controls. The difference is whether the waiting notice
			// is shown or the waiting flag is dropped.
			if (mWaitParticipantsInGroupChat && mIsGroupChat && mChatSessionHandler.getActiveContactItems().size() == 0) {
				if (mTyping != null) {
					mTyping.setText(getResources().getString(R.string.chat_event_waiting_for_participants));
					mTypingLayout.setVisibility(View.VISIBLE);
				}

				setSendAndEmoticonsButtonStatus(true);
			} else {
				mWaitParticipantsInGroupChat = false;
				setSendAndEmoticonsButtonStatus(true);
			}

			// A known subject is stored right away; otherwise the first message is kept so the
			// header can use it as the title.
			if (mSubject != null) {
				updateSubjectToDatabase(mSubject);
			} else {
				mFirstMessage = intent.getParcelableExtra("firstMessage");
			}

        // Update title
			mRegistered = RcsSettings.getInstance().isServiceRegistered();
			updateTitleStatusText();

        // Capabilities API connection
			mCapabilityApi = new CapabilityApi(getActivity().getApplicationContext());
			mCapabilityApi.addApiEventListener(mCapabilityApiListener);
			mCapabilityApi.connectApi();

        // Events log API connection
			mEventsLogApi = new EventsLogApi(mContext);
			mEventsLogApi.connectApi();

        // Restore the content of the editor
			if (!mIsGroupChat && mContact != null) {
				mMessageEditor.setText(NotificationService.getOneToOneDraftMessage(mContact));
			} else if (contributionId != null) {
				mMessageEditor.setText(NotificationService.getGroupChatDraftMessage(contributionId));
			}

			refreshChatContactHeader();

			mIsActivityCreated = true;
			if (mContact != null) {
				ContactItem ci = intent.getParcelableExtra("contactItem");

				// The flag becomes true on a single-pane layout, for a one-to-one contact item
				// flagged as either local or RCS, or when ContactsManager reports the number as
				// RCS. It controls both the invite button and the unavailable screen.
				boolean isNeusoftContact = false;
				// Check the contact item flags and isRcsContact as well
				if (!Utils.isDualPaneLayoutSupported(getActivity())
						|| !(mIsGroupChat || ci == null || (!ci.isNeusoftContact() && !ci.isRcsContact())) || isRcsContact(mContact))
					isNeusoftContact = true;

				updateInviteToSiltaButtonVisibility(isNeusoftContact,mContact);

				// An unavailable one-to-one contact gets a status text instead of the list, with
				// input and toolbar hidden. The early return skips registering as the active chat
				// session and the message store sync.
				if (!mIsGroupChat && !isNeusoftContact) {
					mView.findViewById(R.id.chatListView).setVisibility(View.GONE);
					TextView textView = (TextView) mView.findViewById(R.id.chatViewStatusText);
					textView.setVisibility(View.VISIBLE);
					textView.setText(mContext.getResources().getString(R.string.label_contact_not_available_on_silta, ChatUtils.getDisplayForContactItem(ci)));
					disableChat();
					mView.findViewById(R.id.ChatBottomToolbar).setVisibility(View.GONE);
					mView.findViewById(R.id.menu_layout).setVisibility(View.GONE);
					
					return;
				}
				else if (mIsReadOnlyContact) {
					mView.findViewById(R.id.ChatBottomToolbar).setVisibility(View.GONE);
				}
				else if (groupStatus != 21){
					mView.findViewById(R.id.ChatBottomToolbar).setVisibility(View.VISIBLE);
					mView.findViewById(R.id.menu_layout).setVisibility(View.VISIBLE);
					mView.findViewById(R.id.chatListView).setVisibility(View.VISIBLE);
					mView.findViewById(R.id.chatViewStatusText).setVisibility(View.GONE);
				}
			}
			
			if (!RcsSettings.getInstance().isServiceActivated()) {
				disableChat();
			}
			NotificationService.setActiveChatSession(this);
			// Starts the sync once; the flag is then saved so a rebuilt fragment does not repeat
			// it.
			if (!mMessageStoreSyncDone) {
				startMessageStoreSync();
				mMessageStoreSyncDone = true;
			}
		}
	}
	
	/**
	 * The invite button is shown only for a one-to-one, non-RCS contact whose number is a
	 * well-formed SMS address and not the literal "null". Its listener is cleared when hidden.
	 */
	private void updateInviteToSiltaButtonVisibility(boolean isRcsContact, final String contact) {
		View inviteButton = mView.findViewById(R.id.invitePeopleToSiltaButton);
		if (!isRcsContact && !mIsGroupChat && contact != null && !contact.equals("null") && PhoneUtils.isWellFormedSmsAddress(contact)) {
			inviteButton.setVisibility(View.VISIBLE);
			inviteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.openSmsEditorWithMessage(mContext, Arrays.asList(new String[]{contact}), getString(R.string.invite_to_silta_sms_text), true);
				}
			});
		} else {
			inviteButton.setVisibility(View.GONE);
			inviteButton.setOnClickListener(null);
		}
	}

	private void createView() {
		mView.findViewById(R.id.emptyChatView).setVisibility(View.GONE);
		mView.findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		this.mFileSendOngoing = false;
		if (this.mChatSessionHandler != null) {
			this.mChatSessionHandler.ToggleActive(true);
		}
		if (this.mIsGroupChat) {
			this.updateShareMenuItemVisibilityAndEnabledState();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("ChatSessionFragment", "onResume");
		this.mViewActive = true;
	}
	
    @Override
    public void onDetach() {
        Log.d("ChatSessionFragment", "onDetach");
        super.onDetach();
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("ChatSessionFragment", "onDestroy");
		try {
			this.doOnDestroy();
			if (this.mContactListObserver != null) {
				this.mContactListObserver.unregisterContactStatusObserver(this);
			}
		} catch (Exception e) {

		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (this.mChatSessionHandler != null) {
			this.mChatSessionHandler.ToggleActive(false);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		stopRecordingAndDiscardVoiceMessage();
		stopPlayingVoiceMessages();
		this.mViewActive = false;
	}
	
	/**
	 * Undoes doOnCreate and decides the handler's fate. The editor text is saved as a draft. A
	 * live one-to-one session, or any live session, is parked in NotificationService with late
	 * finalize; otherwise the handler is finalized. A finished parked group handler is removed
	 * with its draft instead. It ends with no handler and the group flag false.
	 */
	private void doOnDestroy() {
		Log.d("ChatSessionFragment", "doOnDestroy");
		this.mIsActivityCreated = false;
		NotificationService.removeActiveChatSession(this);
		if (this.mMessageEditor != null) {
			mMessageEditor.makeSoftInputVisible(false);
			this.mMessageEditor.removeCallbacks(this.mSoftInputInitialVisibilityHandler);
		}
		if (this.mReceiver != null) {
			getActivity().unregisterReceiver(this.mReceiver);
		}
		mReceiver  = null;
		if (mParticipantInfoDialog != null && mParticipantInfoDialog.isShowing()) {
			mParticipantInfoDialog.dismiss();
			mParticipantInfoDialog = null;
		}
		if (mCapabilityApi != null) {
			mCapabilityApi.removeApiEventListener(mCapabilityApiListener);
			mCapabilityApi.disconnectApi();
			mCapabilityApi = null;
		}
		if (mEventsLogApi != null) {
			Log.d("ChatSessionFragment", "events log api not null, disconnect");
			mEventsLogApi.removeApiEventListener(mEventsLogApiApiListener);
			mEventsLogApi.disconnectApi();
			mEventsLogApi = null;
		}
		if (this.mChatSessionHandler != null) {
			mChatSessionHandler.removeCallback(mChatEventsCallback);
			if (this.mIsGroupChat) {
				NotificationService.setGroupChatDraftMessage(this.mChatSessionHandler.getContributionId(), this.mMessageEditor.getText()
						.toString());
			} else {
				NotificationService.setOneToOneDraftMessage(this.mChatSessionHandler.getActiveContacts().get(0), this.mMessageEditor.getText()
						.toString());
			}
			// A single active contact with a live session is parked by that contact's number,
			// which is the key the one-to-one reuse in doOnCreate looks up.
			if (!this.mChatSessionHandler.getActiveContacts().isEmpty() && this.mChatSessionHandler.getActiveContacts().size() == 1 && this.mChatSessionHandler.isSessionAliveWithContact(this.mChatSessionHandler.getActiveContacts().get(0))) {
				try {
					NotificationService.setSessionHandlerWithContact(this.mChatSessionHandler, this.mChatSessionHandler.getActiveContacts().get(0));
					this.mChatSessionHandler.setLateFinalize(true);

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (mChatSessionHandler.isSessionAlive()) {
				try {
					// Other live sessions are parked by group session id, so a later fragment can
					// adopt them by contribution id.
					NotificationService.setSessionHandler(this.mChatSessionHandler, this.mChatSessionHandler.getGroupSessionId());
					this.mChatSessionHandler.setLateFinalize(true);

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					// A dead handler is finalized unless it is a group handler still parked in
					// NotificationService. In that case it is dropped from there only once it
					// reports finished.
					if (!this.mIsGroupChat || !NotificationService.containsSessionHandler(this.mChatSessionHandler.getGroupSessionId())) {
						this.mChatSessionHandler.finalize();
					} else {

						if (NotificationService.containsSessionHandler(this.mChatSessionHandler.getGroupSessionId()) && this.mChatSessionHandler.isFinished()) {
							NotificationService.removeSessionHandler(this.mChatSessionHandler.getGroupSessionId());
							NotificationService.removeGroupChatDraftMessage(this.mChatSessionHandler.getGroupSessionId());
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		this.mChatSessionHandler = null;
		this.mIsGroupChat = false;
	}

	/**
	 * An empty filter string restores the full list before the redraw.
	 */
	void refreshChatContactList() {
		if (this.mContactsAdapter != null) {
			this.mContactsAdapter.getFilter().filter("");
			this.mContactsAdapter.notifyDataSetChanged();
		}
	}

	public void showProgressBar(boolean showProgressBar) {
		ProgressBar contactsProgressBar = (ProgressBar) mView.findViewById(R.id.contacts_list_progressbar);
		if (showProgressBar) {
			contactsProgressBar.setVisibility(View.VISIBLE);
		} else {
			contactsProgressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void contactListUpdated(final ArrayList<ContactItem> items, final boolean fetchFinished) {
		this.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (!getActivity().isFinishing()) {

					Message msg = mHandler.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putParcelableArrayList("contactlist", (ArrayList<? extends Parcelable>) items.clone());
					bundle.putBoolean("finished", fetchFinished);
					msg.setData(bundle);
					msg.what = 4;
					mHandler.sendMessage(msg);
				}
			}			
		});

	}

	@Override
	public void contactUpdated(final int position, final ContactItem item) {
		if (this.mChatSessionHandler != null && this.mChatSessionHandler.containsChatContact(item)) {
			this.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (!getActivity().isFinishing()) {
						Message msg = mHandler.obtainMessage();
						Bundle bundle = new Bundle();
						bundle.putParcelable("contact", item);
						bundle.putInt("position", position);
						msg.setData(bundle);
						msg.what = 6;
						mHandler.sendMessage(msg);
					}
				}

			});
		}
	}

	/**
	 * Start events add the number once; stop events remove it. A stop for a number not in the list
	 * changes nothing and skips the redraw.
	 */
	void showIsComposingEvent(String remote, boolean status) {

		if (this.composingParticipants.contains(remote) || status) {

			if (this.composingParticipants.contains(remote) && !status) {
				this.composingParticipants.remove(remote);
			}
			if (!this.composingParticipants.contains(remote) && status) {
				this.composingParticipants.add(remote);
			}

			updateComposingNotif();
		}

	}

	/**
	 * No one composing clears the notice, unless a group chat is waiting for participants, which
	 * keeps its waiting text. Two or more show a count, for example 3 gives the plural string with
	 * 3; one shows the display name. Errors such as missing views are swallowed.
	 */
	void updateComposingNotif() {
		try {
			if (this.composingParticipants == null) {
				this.composingParticipants = new ArrayList<String>();
			}
			if (this.composingParticipants.size() == 0) {
				if (!this.mIsGroupChat || !this.mWaitParticipantsInGroupChat) {
					this.mTyping.setText("");
					this.mTypingLayout.setVisibility(View.GONE);
				}

			} else {
				String composingText = "";
				if (this.composingParticipants.size() > 1) {
					composingText = getResources().getString(R.string.chat_many_people_are_typing, this.composingParticipants.size());
				} else {
					// With exactly one number, the loop yields that contact's display name; an
					// unknown number leaves the name empty inside the typing string.
					for (String currentContact : this.composingParticipants) {
						ContactItem contact = this.mChatSessionHandler.getContactItemByNumber(currentContact);
						if (contact != null) {
							if (composingText.length() == 0) {
								composingText = ChatUtils.getDisplayForContactItem(contact);
							} else {
								composingText = ", " + ChatUtils.getDisplayForContactItem(contact);
							}
						}
					}
					composingText = getResources().getString(R.string.chat_event_contact_typing, composingText);
				}
				this.mTyping.setText(composingText);
				this.mTypingLayout.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
		}
	}


	/**
	 * Redraws header, list and options menu. Once the group has an active participant, the waiting
	 * notice is cleared, the keyboard opens if the chat was waiting, and sending is enabled.
	 * Without one, only the share menu is rechecked.
	 */
	private void handleParticipantUpdate() {
		try {
			refreshChatContactHeader();
			refreshChatContactList();
			getSiltaActivity().supportInvalidateOptionsMenu();
			if (mIsGroupChat && mChatSessionHandler.getActiveContactItems().size() > 0) {

				if (mTyping != null) {
					this.mTyping.setText("");
					this.mTypingLayout.setVisibility(View.GONE);
				}
				if (mIsGroupChat && isFileTransferSupportedInGroupChat()) {
					updateShareMenuItemVisibilityAndEnabledState();
				}
				// The keyboard opens only on the change out of waiting, because the flag is
				// cleared right after.
				if (this.mWaitParticipantsInGroupChat) {
					this.mMessageEditor.postDelayed(this.mSoftInputInitialVisibilityHandler, 20);
				}
				this.mWaitParticipantsInGroupChat = false;
				setSendAndEmoticonsButtonStatus(true);
			} else if (mIsGroupChat && isFileTransferSupportedInGroupChat()) {
				updateShareMenuItemVisibilityAndEnabledState();
			}
		} catch (Exception e) {
			Log.e("ChatSessionFragment", Log.getStackTraceString(e));
		}
	}

	/**
	 * Choice 0 deletes the stored wallpaper file, clears the setting and cached drawable, and
	 * reapplies the default; any other choice opens the image picker.
	 */
	public void setWallpaper() {
		final CharSequence[] items = { getResources().getString(R.string.setup_background_image_use_default), getResources().getString(R.string.setup_background_image_from_gallery) };

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(getResources().getString(R.string.setup_background_image)).setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					deleteBackgroudImage();
					RcsSettings.getInstance().setBackgroundImage("");
					Utils.resetBackgroundDrawable();
					setBackgroundImage();
				} else {
					startSelectFileActivity();
				}
				dialog.dismiss();
			}
		}).setCancelable(true).show();
	}

	private void showGroupChatEndedDialog() {
		new AlertDialog.Builder(this.getActivity()).setTitle(getResources().getString(R.string.group_chat_dlg_conversation_ended)).setMessage(
				getResources().getString(R.string.group_chat_dlg_no_participants)).setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.label_ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) { }
				}).show();

	}

	/**
	 * Started on the activity rather than the fragment, so the request code 2 reaches
	 * onActivityResult unchanged once the activity forwards the result.
	 */
	private void startSelectFileActivity() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		if (Build.VERSION.SDK_INT >= 11) {
			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		}
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		int requestCode = 2;
		getActivity().startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.ft_select_file)), requestCode);
	}

	/**
	 * Works out three facts: whether there is non-blank draft text, whether sharing is possible,
	 * and whether chat is possible (always for groups, from capabilities for one-to-one). Controls
	 * are enabled when chat is possible and status is true, or while recording. Example:
	 * one-to-one, file transfer supported, empty editor gives the record icon with the touch
	 * listener.
	 */
	private void setSendAndEmoticonsButtonStatus(boolean status) {
		ImageButton chat_send_button = (ImageButton) mView.findViewById(R.id.chat_send_button);
		boolean hasDraftMessage = false;
		boolean canShare = false;
		boolean chatPossible = false;
		String trimmedValue = this.mMessageEditor.getText().toString().trim();
		if (trimmedValue.length() > 0) {
			hasDraftMessage = true;
		}
		// Capabilities are fetched lazily the first time a one-to-one chat needs them. With none
		// known, both sharing and chat stay false.
		if (!mIsGroupChat && mCapabilities == null) {
			mCapabilities = ContactsManager.getInstance().getContactCapabilities(mContact);
		}
		if (!mIsGroupChat && mCapabilities != null) {
			canShare = mCapabilities.isFileTransferSupported();
		} else if (this.mIsGroupChat) {
			canShare = isSharePossible();
		}
		if (!mIsGroupChat && mCapabilities != null) {
			chatPossible = isChatPossible();
		} else if (mIsGroupChat) {
			chatPossible = true;
		}
		
		// Enable the controls only when chatting is possible, or while a voice message is being recorded
		if( (status && chatPossible) || isRecordingVoiceMessage() ) {
			setEmoticonsButtonStatus(true, true);
			if (this.mMessageEditor != null) {
				this.mMessageEditor.setEnabled(true);
				this.mMessageEditor.setSelected(true);
			}
			if (chat_send_button != null) {
				chat_send_button.setEnabled(true);
				// Without text but with sharing, the button becomes the hold-to-record control:
				// the click listener is removed and the touch listener added. Otherwise it sends
				// on click.
				if(hasDraftMessage == false && canShare) {
					chat_send_button.setImageDrawable(getResources().getDrawable(R.drawable.ic_toolbar_button_record_enabled));
					chat_send_button.setOnClickListener(null);
					chat_send_button.setOnTouchListener(new VoiceMessageRecordButtonTouchListener());
				} else {
					chat_send_button.setImageDrawable(getResources().getDrawable(R.drawable.ic_toolbar_button_send_enabled));
					chat_send_button.setOnTouchListener(null);
					chat_send_button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View button) {
							onSendButtonClick();
						}
					});
				}
			}
		} else {
			if (chat_send_button != null) {
				if(hasDraftMessage == false && canShare) {
					chat_send_button.setImageDrawable(getResources().getDrawable(R.drawable.ic_toolbar_button_record_disabled));
				} else {
					chat_send_button.setImageDrawable(getResources().getDrawable(R.drawable.ic_toolbar_button_send_disabled));
				}
				chat_send_button.setEnabled(false);
			}
			setEmoticonsButtonStatus(false, true);
			if (this.mMessageEditor != null) {
				this.mMessageEditor.setEnabled(false);
				this.mMessageEditor.setSelected(false);
			}
		}
	}
	
	/**
	 * From API 19 the emoticon button is always hidden. Below that, it is enabled only when asked
	 * and no recording runs. When disabling with disable set, the editor is disabled too.
	 */
	private void setEmoticonsButtonStatus(boolean status, boolean disable) {
		boolean isRecording = false;
		ImageButton chat_emoticons_button = (ImageButton) mView.findViewById(R.id.chat_emoticons_button);
		if (Build.VERSION.SDK_INT >= 19) {
			chat_emoticons_button.setVisibility(View.GONE);
		} else {
			if (chat_emoticons_button != null) {
				isRecording = (mVoiceMessageRecorder != null);
				if (status && !isRecording) {
					chat_emoticons_button.setEnabled(true);
					chat_emoticons_button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View button) {
							onEmoticonsButtonClick();
						}
					});
				} else {	             
					chat_emoticons_button.setEnabled(false);
	                if (disable && mMessageEditor != null) {
	                        mMessageEditor.setEnabled(false);
	                        mMessageEditor.setSelected(false);
	                }
				}
			}
		}
	}
	
	/**
	 * Adopts a fetched history cursor. If the handler is already gone, the fragment is torn down
	 * and the cursor is just closed. Otherwise the adapter is built, the list jumps to the first
	 * unread message, and new rows are watched for auto-scroll.
	 */
	private void loadMessageList( Cursor chatMessagesCursor) {
		if (mCursor != null) {
			mCursor.close();
		}
		if(mChatSessionHandler == null) {
			chatMessagesCursor.close();
		} else {
			mChatMessageList = (ListView) mView.findViewById(R.id.chatListView);
			mChatMessageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
			mChatAdapter = new ChatMessageCursorAdapter(this, mContext, chatMessagesCursor, mChatSessionHandler);
			mCursor = chatMessagesCursor;
			mChatAdapter.setContactItemMap(mChatSessionHandler.getChatContactsHashMap());
			mChatMessageList.setAdapter(mChatAdapter);
			mChatMessageList.setOnTouchListener(mTouchListener);
			// The count is stored before the observer is registered, so the first load does not
			// count as new rows.
			mMessageCount = mChatAdapter.getCount();
			mChatMessageList.setSelection(getFirstUnreadMessagePosition(mCursor));
			mChatAdapter.registerDataSetObserver(mDataSetObserver);

				
			// Replaces the touch listener set just above. A touch while the share menu is open
			// closes it and consumes the event.
			mChatMessageList.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(isShareMenuOpen()) {
						closeShareMenu();
						return true;
					}
					return false;
				}
			});
			
			registerForContextMenu(mChatMessageList);
		}
	}
	
	private ListView getMessageList() {
		return mChatMessageList;
	}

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
            menu.findItem(R.id.menu_item_add_participants).setVisible(serviceStarted && mRegistered
                    && isAddParticipantsPossible()
                    && !RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("airbus"));
            // For groups, refresh needs message store support, a started service and registration.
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
            // For one-to-one chats, adding participants is further hidden for non-RCS and
            // read-only contacts.
            if (mContact != null) {
                if (!isRcsContact(mContact)) {
                    menu.findItem(R.id.menu_item_add_participants).setVisible(false);
                } else if (mIsReadOnlyContact) {
                    menu.findItem(R.id.menu_item_add_participants).setVisible(false);
                }
            }
            if (RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("airbus")) {
                if (menu.findItem(R.id.menu_item_contact_info) != null) {
                    menu.findItem(R.id.menu_item_contact_info).setVisible(false);
                }
            }
        }
        updateShareMenuItemVisibilityAndEnabledState();
    }

    /**
     * Leaving is offered for group chats unless the stored status for the activity intent's
     * contribution id is 21. The fragment's own arguments are not consulted.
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
     * Needs a non-read-only contact, a conference URI, and a group not left; the participant limit
     * must also leave room. Example: limit 10 with 9 contacts gives 10 <= 10, so not possible;
     * with 8 contacts it is possible.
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
        boolean maxParticipantsNotExeeded = (RcsSettings.getInstance().getMaxChatParticipants()) <= (mChatSessionHandler
                .getAllContacts().size() + 1) ? false : true;
        return maxParticipantsNotExeeded ? addPossible : false;
    }

    /**
     * Returns false for a group left with group file transfer supported, and for a one-to-one chat
     * with no contact. Otherwise it fetches one-to-one capabilities and defers to the overload;
     * any error gives false.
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
     * Group with file transfer: needs a not-left chat and an established session, activation,
     * registration, no waiting, and a started service. One-to-one: exactly one participant plus
     * file transfer or geolocation push support. A group without file transfer cannot share.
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
                // Zero participants are handled just above, so this passes only for exactly one
                // participant.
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
     * Only one-to-one chats, with IP voice capability, a network that allows VoIP, registration
     * and no IP call already running.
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
     * Needs the customer variant check to pass, a live activity, a one-to-one chat and a device
     * with telephony.
     */
    private boolean isCsCallPossible() {
        return !RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("airbus")
                && getActivity() != null
                && !getActivity().isFinishing()
                && !mIsGroupChat
                && getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Defaults to the last row, then scans from the top for the first unread row whose type is one
     * of the listed ones; other unread types are skipped. Example: rows 0 to 4 read and row 5
     * unread with type 0 gives 5. With no match, the result is count minus one.
     */
    private int getFirstUnreadMessagePosition(Cursor cursor) {
        int position = mChatAdapter.getCount() - 1;
        if (cursor.moveToFirst()) {
            // Rewinds before the first row so the first moveToNext lands on row 0.
            cursor.moveToPosition(-1);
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
        // Leaves the cursor on its first row after the scan.
        cursor.moveToFirst();
        return position;
    }

    public void onMessageEditorClick() {
        if (mMessageEditor != null) {
            mMessageEditor.makeSoftInputVisible(true);
        }
    }

    /**
     * Routes each item id to its handler and returns false for ids it does not know, so the caller
     * can pass them on.
     */
    @Override
    public boolean optionsItemSelected(MenuItem item) {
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
     * While recording, the share menu is hidden and disabled. Otherwise it is visible, collapsed
     * to gone for a left group, and enabled only when the service runs and sharing is possible.
     * The helper view width is applied in every case, collapsed only for a left group.
     */
    private void updateShareMenuItemVisibilityAndEnabledState() {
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
        ViewGroup.LayoutParams layoutParams = shareButtonLayoutHelper.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = shareButtonLayoutHelperWidth;
            shareButtonLayoutHelper.setLayoutParams(layoutParams);
        }
    }

    /**
     * After confirmation, marks the conversation deleted in the message store and removes
     * thumbnail, compressed image and voice message files for every row of the current cursor. It
     * then clears history through the events log API for the chat's kind, and redraws. Errors are
     * printed and the dialog closes.
     */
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
                                    // Branch order: a one-to-one chat without a session clears by
                                    // contact first; then group chats by group database id or
                                    // session id; then a one-to-one session; then mContact as a
                                    // last resort.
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

    /**
     * The selectable count is the limit minus current contacts minus one. Example: limit 10 with 3
     * contacts allows 6; a result below 1 shows a toast instead of the picker. The picker excludes
     * current contacts and returns through request code 1.
     */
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
     * For a group session, asks first. A live session is removed from NotificationService with its
     * draft and ended. An idle one is quit through RichMessaging, with the group id used when
     * there is no session id. Other sessions are ended without asking. Afterwards the chat screen
     * finishes, or back is pressed in any other host.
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
                                        NotificationService.removeSessionHandler(mChatSessionHandler.getSessionId());
                                        NotificationService.removeGroupChatDraftMessage(mChatSessionHandler
                                                .getSessionId());
                                        mChatSessionHandler.endSession();
                                    } else {
                                        String sessionId = mChatSessionHandler.getSessionId();
                                        String chatId = mChatSessionHandler.getGroupSessionId();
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

    /**
     * Opens the card of the first contact in the map; a one-to-one chat holds only one.
     */
    private void onOptionsItemContactInfoSelected() {
        Log.d("ChatSessionFragment", "onOptionsItemContactInfoSelected");
        HashMap<String, ContactItem> map = mChatSessionHandler.getChatContactsHashMap();
        ContactItem contact = (ContactItem) map.values().toArray()[0];
        openContactsCard(contact);
    }

    /**
     * Closes the share menu, marks the item as RCS and opens its contact card; a missing card
     * activity is ignored. An open participant dialog is dismissed either way.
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

	/**
	 * Shows the participant list adapter in a dialog. The add button is hidden for a group the
	 * user left; otherwise it opens the add flow and closes the dialog.
	 */
	private void onOptionsItemGroupInfoSelected(){
		Log.d("ChatSessionFragment","onOptionsItemGroupInfoSelected");
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogContent = inflater.inflate(R.layout.group_chat_info_layout, null);
		
		ListView participantList = (ListView) dialogContent.findViewById(R.id.participantListView);
		participantList.setAdapter(mContactsAdapter);
		
		mParticipantInfoDialog = new ParticipantInfoDialog(mContext);
		mParticipantInfoDialog.setContentView(dialogContent);
		
		if(isGroupChatFinishedByUserChoice()){
			dialogContent.findViewById(R.id.addParticipantsButton).setVisibility(View.GONE);
		}else {
			View addParticipants = dialogContent.findViewById(R.id.addParticipantsButton);
			addParticipants.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View button) {
					onOptionsItemAddParticipantsSelected();
					mParticipantInfoDialog.dismiss();
					mParticipantInfoDialog = null;
				}
			});
		}
		mParticipantInfoDialog.setCanceledOnTouchOutside(true);
		mParticipantInfoDialog.show();
	}
	
	
	/**
	 * Places a cellular call only while the call item is shown and the chat is one-to-one.
	 */
	public void onOptionsItemCallSelected() {
		if(mCallMenuItem != null && !mIsGroupChat){
			try {				
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:" + mContact));
			    startActivity(intent);
			}catch(ActivityNotFoundException e){
				
			}
		}
	}
	
	/**
	 * Hides the keyboard on either button. OK stores the text as mSubject and redraws the header,
	 * which also writes it to the database. An empty text makes the header fall back to the first
	 * message or the default group label.
	 */
	private void onOptionsItemEditGroupChatSubjectSelected(){
		Log.d("ChatSessionFragment","onOptionsItemEditGroupChatSubjectSelected");
		
		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

		alert.setTitle(getResources().getString(R.string.label_edit_subject));

		// Set an EditText view to get user input 
		final EditText input = new EditText(mContext);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		alert.setView(input);
		alert.setPositiveButton(getString(2131230783), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				
				Activity activity = getActivity();
	        	InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	        	imm.hideSoftInputFromWindow(  input.getWindowToken(), 0); 
	        	
				mSubject = input.getText().toString();
				
				refreshChatContactHeader();
				
				dialog.dismiss();				
			}
		});
		alert.setNegativeButton(getString(R.string.label_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						
						Activity activity = getActivity();
			        	InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			        	imm.hideSoftInputFromWindow(  input.getWindowToken(), 0); 
			        	
						dialog.cancel();
					}
				}
			);
		alert.show();
	}
	
	/**
	 * Closes the share menu first; the smiley dialog inserts into the editor only while the group
	 * chat has not finished.
	 */
	private void onEmoticonsButtonClick() {
		
		if (isShareMenuOpen()) {
			closeShareMenu();
		}
		
		if (!mChatSessionHandler.isGroupChatFinished()) {
			ImageButton btn = (ImageButton) mView.findViewById(R.id.chat_emoticons_button);
			btn.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	    	Smileys.showSmileyDialog(mContext, mMessageEditor, getResources());
	 	}
	}	
	
	/**
	 * Starts the IP call service with an outgoing call intent for mContact, only while the VoIP
	 * item is shown and the chat is one-to-one.
	 */
	public void onOptionsItemVoipCallSelected() {
		if(mVoipCallMenuItem != null && !mIsGroupChat){
			try {				
				Intent intent = IpCallIntentApi.createOutgoingIpCallIntent(mContact, "");
		    	intent.setClass(getActivity().getApplicationContext(), IpCallService.class);
		    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getActivity().startService(intent);
			}catch(ActivityNotFoundException e){
				
			}
		}
	}
	
	
	@Override
	public void onBackPressed() {
		
		if (!Utils.isDualPaneLayoutSupported(mContext) && isShareMenuOpen()) {
			mShareMenu.close();
		} else {
			mMessageEditor.makeSoftInputVisible(false);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					delayedBackPressed();
				}
			}, 300);
		}
    }

	public void delayedBackPressed() {
		if (getActivity() instanceof SiltaChatActivity) {
			getActivity().finish();
		}
	}

	
	/**
	 * Does nothing for an empty editor. A one-to-one contact blocked for IM gets an unblock
	 * question instead of a send. Otherwise the text is sent, the editor cleared and group share
	 * state rechecked.
	 */
	public void onSendButtonClick() {
		if (mChatSessionHandler == null || mMessageEditor.getText().length() == 0){
			return;
		}
	
		if(!mIsGroupChat && mContact != null && ContactsManager.getInstance().isImBlockedForContact(mContact)){
			//Contact is blocked for IM: ask for unblocking before sending
			String name = mChatSessionHandler.getContactName(mContact,mContext);
			showUnblockContactQuery(name, mContact);
			return;	
		}
		
		//Otherwise, send the message
		sendEditorText();
		clearTextEditor();
		
		if(mIsGroupChat && isFileTransferSupportedInGroupChat()) {
  			updateShareMenuItemVisibilityAndEnabledState();
  		}
	}
	
	/**
	 * Confirming starts the unblock task and sends immediately, without waiting for the task to
	 * finish.
	 */
	private void showUnblockContactQuery(String name, final String number){
		new AlertDialog.Builder(mContext).setTitle(getResources().getString(R.string.unblock_contact_dlg_title))
			.setMessage(getResources().getString(R.string.unblock_contact_in_chat_dlg_content,name))
		.setCancelable(true)
		.setPositiveButton(getResources().getString(2131230783), 
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					new BlockProgressTask(false).execute(number);
					//let's continue sending
					sendEditorText();
					clearTextEditor();
				}
			})
		.setNegativeButton(getResources().getString(R.string.label_cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					
		    	}
		})
		.show();
	}
	
	/**
	 * Sends the trimmed text as a standalone message or in the session, refreshes the session id
	 * the send may have created, and reports composition complete. Send failures are only logged.
	 */
	private void sendEditorText(){
		if (mChatSessionHandler != null) {
			try {
				if(sendAsStandaloneMessage()){
					mChatSessionHandler.sendStandaloneMessage(mMessageEditor.getText().toString().trim());  	
				} else {
					mChatSessionHandler.sendMessage(mMessageEditor.getText().toString().trim());
				}			
				
				mSessionId = mChatSessionHandler.getSessionId();
				Log.d("ChatSessionFragment","onSendButtonClick, session id: "+mSessionId);
			} catch(Exception e) {
				Log.d("ChatSessionFragment", "sendEditorText", e);
			}
			mMsgCompositionStatusSender.messageCompleted();
		}		
	}
	
	
	/**
	 * Given the outer check, the result is true exactly for one-to-one chats when standalone
	 * messaging is enabled and the contact's capabilities are unknown or allow it. Group chats
	 * always use session messaging.
	 */
	private boolean sendAsStandaloneMessage() {
		
		boolean useStandalone = false; 
		
		if(RcsSettings.getInstance().isUseStandaloneMessagingEnabled() && 
			(mCapabilities == null || mCapabilities.isStandAloneMessagingSupported())) {
			 
			if(!mIsGroupChat && RcsSettings.getInstance().isUseStandaloneMessagingEnabled()){
				useStandalone = true;
			}
			else if(RcsSettings.getInstance().isStandaloneMessageAuth() && !mIsGroupChat && mContact != null) {
				ContactInfo info = ContactsManager.getInstance().getContactInfo(mContact);
				
				if(info.getRegistrationState() == ContactInfo.REGISTRATION_STATUS_OFFLINE || 
						info.getRegistrationState() == ContactInfo.REGISTRATION_STATUS_UNKNOWN) 
				{
					useStandalone = true;
				}
			}
		}
		return useStandalone;
	}

	
	/**
	 * setText("") runs typingTracker, which switches the send button back to the record icon when
	 * sharing is possible.
	 */
	private void clearTextEditor(){
		if (mMessageEditor != null) {				
			mMessageEditor.setText("");			
		}
	}
	
	

	/**
	 * Builds title and subtitle from the handler's header text. A live session updates the group
	 * flag. One-to-one chats with at most one participant get the contact title with a presence
	 * icon. Everything else is treated as a group, titled by subject, first message or the default
	 * label, and that title is stored as the subject.
	 */
	void refreshChatContactHeader() {
		
		String contactsString = mChatSessionHandler.getContactsForHeader();
		Log.d("ChatSessionFragment","refreshChatContactHeader contactString: "+contactsString);
		
		List<String> tmpParticipants = mChatSessionHandler.getAllContacts();
				
		if(mChatSessionHandler.isSessionAlive()){
			mIsGroupChat = mChatSessionHandler.isGroupChatSession();
		} //With a dead session the current group chat flag is kept

		String subtitle;
		if(!mIsGroupChat && tmpParticipants.size()<=1) {
			
			subtitle = null;
			CharSequence title = contactsString;
			
			final ContactItem contact = mChatSessionHandler.getContactItemByNumber(mContact);
			PresenceInfo pInfo = contact.getPresenceInfo();
			int statusIconResourceId = 0;
			if(PresenceUtils.shouldShowStatusIcon(contact) && pInfo != null) {
				statusIconResourceId = PresenceUtils.getTitleStatusIconResourceId(contact);
			}
			
			getSiltaActivity().setTitleWithIcon(title, statusIconResourceId);

		} else  {

			// Reaching this branch sets group mode, even for a non-group chat that has more than
			// one participant.
			mIsGroupChat = true;
			if(mSubject != null && mSubject.length()>0){
				updateSubjectToDatabase(mSubject);
				subtitle = contactsString;
				getSiltaActivity().setTitle(TextFormatter.format(mSubject, 2, mContext));

			}else if(mFirstMessage != null && mFirstMessage.getTextMessage() != null && 
					mFirstMessage.getTextMessage().length()>0) {
				updateSubjectToDatabase(mFirstMessage.getTextMessage());
				subtitle = contactsString;
				
				CharSequence title = mFirstMessage.getTextMessage();
				getSiltaActivity().setTitle(title);

			} else {
				CharSequence title = getString(R.string.label_group_chat);
				subtitle = contactsString;
				getSiltaActivity().setTitle(title);
				updateSubjectToDatabase("");
			}
			
		}

		getSiltaActivity().setSubtitle(subtitle);
		
	}	
	
	
	/**
	 * With a session id, the chat id is looked up from it; without one, the handler's group
	 * session id is used when it is non-empty. One-to-one chats with neither leave the database
	 * alone.
	 */
	private void updateSubjectToDatabase(String subject){
		Log.d("ChatSessionFragment","updateSubjectToDatabase, session id: "+mSessionId);
		Log.d("ChatSessionFragment","updateSubjectToDatabase, subject: "+subject);
		Log.d("ChatSessionFragment","updateSubjectToDatabase, participant count: "+mChatSessionHandler.getAllContacts().size());
		
		if(mSessionId != null){  
			try {
				String chatId = RichMessaging.getInstance().getGroupChatId(mSessionId);
				updateSubjectByContributionId(subject, chatId );
			} catch(Exception e) {
				e.printStackTrace();
			}
		}else{
			Log.d("ChatSessionFragment","updateSubjectToDatabase, session id null");
			if(this.mChatSessionHandler != null && mChatSessionHandler.getGroupSessionId().length() > 0){
				updateSubjectByContributionId(subject, mChatSessionHandler.getGroupSessionId());
			}
		}
	}
	
	/**
	 * Writes the subject to every row with this chat id and notifies observers, so lists watching
	 * the URI reload. A null id or subject skips the write.
	 */
	private void updateSubjectByContributionId(String subject, String contributionId) {
		if( contributionId != null && subject != null ) {
			try {
				ContentValues cv = new ContentValues();
				cv.put("subject", subject);
				
				getActivity().getContentResolver().update(RichMessagingData.CONTENT_URI, cv, 
						"chat_id=?", new String[]{contributionId});
				getActivity().getContentResolver().notifyChange(RichMessagingData.CONTENT_URI, null);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	@Override
	public boolean isActiveContact(String contact) {
		ArrayList<String> contacts = mChatSessionHandler.getActiveContacts();
		if (!contacts.isEmpty() && contacts.contains(contact))
			return true;
		else
			return false;
	}
	
	@Override
	public HashMap<String, ContactItem> getChatContactsHashMap() {
		return mChatSessionHandler.getChatContactsHashMap();
	}
	
	@Override
	public List<String> combineParticipantsList() {
		return mChatSessionHandler.getAllContacts();
	}
	
	
	/**
	 * Handles the results of the activities started here: 1 adds participants, 2 is the wallpaper
	 * image pick, 3 the crop, 4 the forward contact pick. Requests 1, 2 and 3 are started on the
	 * activity, so they arrive with unchanged codes when forwarded.
	 */
	@Override
	@SuppressLint({ "InlinedApi", "NewApi" })
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {	
			if(resultCode==Activity.RESULT_OK){			
				ArrayList<ContactItem> addedParticipants = data.getParcelableArrayListExtra("participants"); 
				if (addedParticipants.size() > 0 && mChatSessionHandler != null) {
					// Adding people to a one-to-one chat turns it into a group: everyone is marked
					// disconnected, the waiting notice is shown, and sending stays disabled until
					// a participant joins.
					if (!mIsGroupChat) {
						mChatSessionHandler.updateParticipantsState("disconnected");
						mChatSessionHandler.setGroupChat(true);
						mIsGroupChat = true;
						
						mWaitParticipantsInGroupChat = !RcsSettings.getInstance().isGroupChatStoreForwardSupported();
						
						if (mMessageEditor != null)
							mMessageEditor.makeSoftInputVisible(false);
						
						if (mTyping != null) {		
							mTyping.setText(getResources().getString(R.string.chat_event_waiting_for_participants));
							mTypingLayout.setVisibility(View.VISIBLE);
						}
						
						if(mIsGroupChat && isFileTransferSupportedInGroupChat()){
							updateShareMenuItemVisibilityAndEnabledState();
						}
						
						setSendAndEmoticonsButtonStatus(false);
					}

					
					// Example: limit 10 allows adding while fewer than 9 contacts are present, the
					// same bound isAddParticipantsPossible uses. With 9 or more, a singular or
					// plural failure dialog is shown instead.
					if ((mChatSessionHandler.getAllContacts().size() < RcsSettings.getInstance().getMaxChatParticipants() - 1)) {
			    		if(data.getStringExtra("subject") != null && mSubject == null)
							mSubject = data.getStringExtra("subject");

						AddParticipantsToSession task = new AddParticipantsToSession();
						// From API 11, execute runs tasks one after another, so the thread pool is
						// requested explicitly there.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
								addedParticipants);
						} else {
							task.execute(addedParticipants);
						}

						mChatSessionHandler.fetchContactsFromAddressBook(addedParticipants);

					} else { 
						if(addedParticipants.size() > 1){
							String countString = mContext.getResources().getString(R.string.group_chat_invite_failed_dlg_title_plural, addedParticipants.size()); 
							ShowOkDialog(countString, 
								getResources().getString(R.string.group_chat_invite_failed_dlg_content_max_participants_already_added));
						}else{
							String displayname = mChatSessionHandler.getContactName(addedParticipants.get(0).getPhoneNumber(),mContext);
							String nameString = mContext.getResources().getString(R.string.group_chat_invite_failed_dlg_title_singular, displayname); 
							ShowOkDialog(nameString, 
									getResources().getString(R.string.group_chat_invite_failed_dlg_content_max_participants_already_added));
						}
					}
				}
			}
		} else if(requestCode == 2){
        	// Add the image picker actions 
        	if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
		        try {
			        mImageCaptureUri = data.getData();
			        Log.d("ChatSessionFragment","onActivityResult uri: "+mImageCaptureUri.toString());
			        startCropImageActivity();
		        } catch(Exception e){
		            Log.e("ChatSessionFragment", "onActivityResult", e);
		        }
        	}
		}else if (requestCode == 3) {
    		//Crop image finished
    		if (resultCode == Activity.RESULT_OK) {
    	        // Only image files become wallpaper, scaled to twice the screen width. The old
    	        // wallpaper file and setting are replaced, and the temporary crop file is deleted
    	        // both after success and on cancel.
    	        try {
	        		String imagePath = mTemporaryFile.getAbsolutePath();
	        		if(Utils.isImageFile(imagePath)) {
	        			int maxW = getResources().getDisplayMetrics().widthPixels * 2;
	        			String fileNewName = ImageUtils.createWallpaper(imagePath,getActivity().getApplicationContext(), maxW);
	        			if(fileNewName != null){
			  				deleteBackgroudImage();
	        				RcsSettings.getInstance().setBackgroundImage(fileNewName);
							Utils.resetBackgroundDrawable();
	        				
	        				setBackgroundImage();
	        			}
	        		}
	        		
	        		if(mTemporaryFile != null && mTemporaryFile.exists()){
	        			mTemporaryFile.delete();
	        		}
    	        } catch (Exception e) {
    	            Log.e("ChatSessionFragment", "onActivityResult", e);
    	        }
    		}else{
    			if(mTemporaryFile != null && mTemporaryFile.exists()){
        			mTemporaryFile.delete();
        		}
    		}
    	}else if (requestCode == 4){
    		if (resultCode == Activity.RESULT_OK){
    			Log.d("ChatSessionFragment","contacts selected");
    			// The text to forward is read from the original message's "_data" column and
    			// forwarded to the picked numbers 200 ms later. mForwardMessageId is cleared
    			// whatever the result.
    			if (mForwardMessageId != null && mChatSessionHandler != null){
    				ArrayList<ContactItem> contacts = data.getParcelableArrayListExtra("participants");
    				if (contacts != null){
    					List<String> contactList = new ArrayList<String>();
    					for (ContactItem item : contacts)
							contactList.add(item.getPhoneNumber());
    					
    					String message = null;
    					try {
                            message = mChatSessionHandler.getMessagesStringData(mForwardMessageId, "_data" );
                        
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
    					
    					if (message != null){
    						final List<String> contactListFinal = contactList;
							final String textMessageFinal = message;
							
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
    									mChatSessionHandler.forwardMessage(contactListFinal, textMessageFinal);
								}
							}, 200);
    					}
    				}
    			}
    		}
    		mForwardMessageId = null;
    	}
    }

	/**
	 * Resolves the picked Uri to a file path, then asks the crop activity to write a JPEG to a new
	 * free file name next to it. Output size is twice the screen size times density, with the same
	 * aspect ratio as the doubled screen.
	 */
	private void startCropImageActivity() {
		String fileName = FileUriUtils.getFilePathByUri(getActivity(), mImageCaptureUri);
		mImageCaptureUri = Uri.fromFile(new File(fileName));
		
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(mImageCaptureUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("return-data", false);
		
		try {
			// The cropped image is written to a temporary file next to the original
			mTemporaryFile = new File(Utils.getFreeFileName(new File(mImageCaptureUri.getPath())));
			mTemporaryFile.createNewFile();
			mSelectedImageCropped = Uri.fromFile(mTemporaryFile);
			intent.putExtra("output", mSelectedImageCropped);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		} catch (IOException e) {
			Log.e("ChatSessionFragment", "startCropImageActivity", e);
		}
		
		int width = getResources().getDisplayMetrics().widthPixels * 2;
		int height = getResources().getDisplayMetrics().heightPixels * 2;
		float density = getResources().getDisplayMetrics().density;
		// Example: a 720 by 1280 px screen with density 2.0 gives width 1440 and outputX 2880,
		// height 2560 and outputY 5120, with aspect 1440:2560.
		intent.putExtra("outputX", (int) (width * density));
		intent.putExtra("outputY", (int) (height * density));
		intent.putExtra("aspectX", width);
		intent.putExtra("aspectY", height);
		intent.putExtra("scale", true);
		getActivity().startActivityForResult(intent, 3);
	}

	/**
	 * Deletes the file named in the wallpaper setting; an empty setting means there is no file to
	 * delete.
	 */
	private void deleteBackgroudImage() {
		String image = RcsSettings.getInstance().getBackgroundImage();
		if (image != null && image.length() > 0) {
			File file = new File(image);
			if (file.exists()) {
				file.delete();
			}
		}
	}

    /**
     * 
     * Adds new contacts to a chat session.
     *
     */
	@SuppressWarnings("unchecked")
    private class AddParticipantsToSession extends
            AsyncTask<ArrayList<ContactItem>, Integer, Long> {
        /**
         * Reads mSubject when the task runs, marks the session as restarted, and adds the
         * participants off the main thread. Failures are only printed and the result is always
         * null.
         */
        @Override
        protected Long doInBackground(ArrayList<ContactItem>... ids) {
            try {
                ArrayList<ContactItem> newParticipants = ids[0];
                String subject = mSubject;
                mChatSessionHandler.setIsRestarted(true);
                mChatSessionHandler.addParticipants(newParticipants, subject);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

	/**
	 * Dual-pane layouts put the background on this view; single pane puts it on the activity
	 * window. Running out of memory while decoding the image is caught and logged.
	 */
	private void setBackgroundImage() {
		Log.d("ChatSessionFragment", "setBackgroundImage");
		try {
			if(Utils.isDualPaneLayoutSupported(getActivity())) {
				Utils.setBackgroundToView(getActivity()
						.getApplicationContext(),
						mView,
						R.color.general_background);				
			} else {
				Utils.setBackgroundForWindow(getActivity()
						.getApplicationContext(),
						getActivity().getWindow(),
						R.color.general_background);	
			}
		} catch (OutOfMemoryError e) {
			Log.e("ChatSessionFragment", "setBackgroundImage OutOfMemoryError");
		} catch (Exception e1) {
			Log.e("ChatSessionFragment", "setBackgroundImage", e1);
		}
	}

	/**
	 * Show Ok dialog.
	 * Error message with title and one button.
	 * @param title
	 * @param message
	 */
	private void ShowOkDialog(String title, String message) {
		new AlertDialog.Builder(mContext)
				.setTitle(title).setMessage(message)
				.setCancelable(true)
				.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	/**
	 * ContactListInterface implementation
	 * 
	 */
	@Override
	public void onContactClicked(ContactItem item) {
		openContactsCard(item);
	}

	/**
	 * MarkChatMessageAsRead.
	 * 
	 * @param messageId
	 * @param saveToDatabase
	 */
	@Override
	public void markChatMessageAsRead(String messageId, boolean saveToDatabase) {
		// Does nothing when the events log API is disconnected or was never connected.
		if (mEventsLogApi != null)
			mEventsLogApi.markChatMessageAsRead(messageId, saveToDatabase);
	}

	/**
	 * NewIntentReceived.
	 * 
	 * @param intent
	 */
	@Override
	public void onNewIntentReceived(Intent intent) {
		// Switches the fragment to a new conversation. The old one is torn down like a destroy,
		// which parks or finalizes its handler and unregisters the receiver. Per-session fields
		// are reset, and doOnCreate runs with no saved state so the new intent decides everything.
		// Finally the new handler is marked active.
		try {
			if (intent != null) {
				boolean isEmptyView = intent.getBooleanExtra("showEmptyView", false);
				if(!isEmptyView) {
					//show chat layout
					mView.findViewById(R.id.emptyChatView).setVisibility(View.GONE);
					mView.findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);
				}
			}

			if (mChatSessionHandler != null)
				mChatSessionHandler.ToggleActive(false);
			doOnDestroy();
		} catch (Exception e) {
		}

		if (mTyping != null) {
			mTyping.setText("");
			mTypingLayout.setVisibility(View.GONE);

		}
		mMsgCompositionStatusSender = null;
		mSubject = null;
		mFirstMessage = null;
		mIsOriginatingNewGroupChat = false;
		mMessageCount = 0;
		mSessionId = null;
		mIsGroupChat = false;

		// Init values
		doOnCreate(null, intent);

		if (isShareMenuOpen())
			closeShareMenu();

		if (mChatSessionHandler != null)
			mChatSessionHandler.ToggleActive(true);
	}

	
	/**
	 * Show Is Typing Status
	 */
	private void ShowStatus(final String status,
			final int autoRemovalInterval, final boolean isTyping) {
		// Only for one-to-one chats. isTyping false hides the notice; true shows the given text. A
		// positive interval schedules a call with empty text and the flag flipped, which hides it.
		// Example: ("x", 3000, true) hides after 3 s. The callers here pass 0.
		try {
			if (!mIsGroupChat && mTyping != null) {
				if (!isTyping) {
					mTypingLayout.setVisibility(View.GONE);
					mTyping.setText(status);
				} else {
					if (status != null) {
						mTyping.setText(status);
						mTypingLayout.setVisibility(View.VISIBLE);
						if (autoRemovalInterval > 0) {
							mHandler.postDelayed(new Runnable() {
								public void run() {
									ShowStatus("", autoRemovalInterval,
											!isTyping);
								}
							}, autoRemovalInterval);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * refreshWithNewSession.
	 * 
	 * @param intent
	 */
	void refreshWithNewSession(Intent intent) {
		// A replaced session id (not store-and-forward, known contact) swaps in a new handler with
		// the same contacts. A plain refresh, not store-and-forward, only replaces the session id
		// inside the current handler. Store-and-forward refreshes change nothing. Group chats with
		// a contribution id then recheck toolbar and share state.
		String contact = intent.getStringExtra("contact");
		String sessionId = intent.getStringExtra("sessionId");
		String oldSessionId = intent.getStringExtra("replacedSessionId");
		String contributionId = intent.getStringExtra("contributionId");
		String subject = intent.getStringExtra("subject");
		boolean isStoredAndForwardMsg = intent.getBooleanExtra("isStoreAndForward", false);

		if (oldSessionId != null && !isStoredAndForwardMsg
				&& (mChatSessionHandler.getContactItemByNumber(contact) != null)) {
			HashMap<String, ContactItem> contacts = mChatSessionHandler
					.getChatContactsHashMap();
			// Callbacks are removed before finalize, so the old handler stops reporting to this
			// fragment.
			mChatSessionHandler.removeCallback(mChatEventsCallback);
			mChatSessionHandler.finalize();

			mSessionId = sessionId;
			mChatSessionHandler = new GenericChatSessionHandler(getActivity()
					.getApplicationContext(), sessionId, contacts,
					contributionId);
			mChatSessionHandler.addCallback(mChatEventsCallback);
			mMsgCompositionStatusSender = null;
			// A new composition sender is bound to the new handler; the old one would keep
			// reporting to the finalized handler.
			mMsgCompositionStatusSender = new MessageCompositionStatusSender(
					mChatSessionHandler);

			if (subject != null)
				updateSubjectToDatabase(subject);

			if (mIsGroupChat && contributionId != null) {
				setTextEditorVisibilityForGroupChat(contributionId);
				if (mIsGroupChat && isFileTransferSupportedInGroupChat()) {
					updateShareMenuItemVisibilityAndEnabledState();
				}
			}
		} else {
			if (mChatSessionHandler != null && !isStoredAndForwardMsg) {
				mChatSessionHandler.setIsRestarted(true);
				mChatSessionHandler.replaceSession(sessionId);

				if (mIsGroupChat && contributionId != null) {
					setTextEditorVisibilityForGroupChat(contributionId);
					if (mIsGroupChat && isFileTransferSupportedInGroupChat()) {
						updateShareMenuItemVisibilityAndEnabledState();
					}
				}
			}
		}
	}

	/**
	 * setTextEditorVisibilityForGroupChat.
	 * 
	 * @param contributionId
	 */
	private void setTextEditorVisibilityForGroupChat(String contributionId) {
		// Status 21 hides the toolbar and menu; any other status shows them and clears the notice
		// line.
		int status = RichMessaging.getInstance().getGroupChatStatus(
				contributionId);
		RelativeLayout bottomToolbar = (RelativeLayout) mView
				.findViewById(R.id.ChatBottomToolbar);
		if (bottomToolbar != null) {
			// Group chat ended: hide the input toolbar
			if (status == 21) {
				bottomToolbar.setEnabled(false);
				bottomToolbar.setVisibility(View.GONE);
				mView.findViewById(R.id.menu_layout).setVisibility(View.GONE);
			} else {
				bottomToolbar.setEnabled(true);
				bottomToolbar.setVisibility(View.VISIBLE);
				mView.findViewById(R.id.menu_layout).setVisibility(
						View.VISIBLE);

				if (mTyping != null && mTypingLayout != null) {
					mTyping.setText("");
					mTypingLayout.setVisibility(View.GONE);
				}
			}
		}
	}


	/*
	 * getContactFromUri
	 */
	protected String getContactFromUri(Intent intent) {
		// With a data URI, the phone number is taken from the first row of that query; otherwise
		// the "contact" extra is used. Query errors leave null.
		String number = null;
		Uri contactData = intent.getData();
		if (contactData == null)
			number = intent.getStringExtra("contact");
		else {
			try {
				Cursor c = getActivity().managedQuery(contactData, null, null,
						null, null);
				if (c.moveToNext()) {
					number = c.getString(c.getColumnIndex(Phone.NUMBER));
				} else {
					c.close();
				}
			} catch (Exception e) {
			}
		}
		return number;
	}


	/**
	 * DisableChatUI.
	 */
	private void disableChatUI() {
		// The editor is locked only when the handler has no contacts left.
		if (mChatSessionHandler.getAllContacts().size() == 0) {
			if (mMessageEditor != null) {
				mMessageEditor.setEnabled(false);
				mMessageEditor.setSelected(false);
				mMessageEditor.makeSoftInputVisible(false);
			}
		}
	}

	/**
	 * Unlike disableChatUI, this always locks the editor and send controls.
	 */
	private void disableChat() {
		if (mMessageEditor != null) {
			mMessageEditor.setEnabled(false);
			mMessageEditor.setSelected(false);
			mMessageEditor.makeSoftInputVisible(false);
		}
		setSendAndEmoticonsButtonStatus(false);
	}

	/**
	 * True only for a group chat whose stored status, by the handler's group database id, is 21.
	 */
	private boolean isGroupChatFinishedByUserChoice() {
		if (mIsGroupChat && mChatSessionHandler != null) {
			String contributionId = mChatSessionHandler
					.getGroupChatDataBaseId();
			int status = RichMessaging.getInstance().getGroupChatStatus(
					contributionId);
			if (status == 21) {
				return true;
			}
		}
		return false;
	}

	/**
	 * EnableChatUI.
	 */
	private void enableChat() {
		// For a left group nothing changes, so its input stays disabled.
		if (!isGroupChatFinishedByUserChoice()) {
			if (mMessageEditor != null) {
				mMessageEditor.setEnabled(true);
			}
			setSendAndEmoticonsButtonStatus(true);
		}
	}	
	
	@Override
	public void onItemClick(ChatMessageCursorAdapter.ViewHolder previousItem) {
		onMessageAttentionClick(previousItem);
	}
	
	/**
	 * Builds the option list from the same allow checks as the context menu; delete is always
	 * present. The numeric ids given to DialogMenuItem are the action ids completeActionForItem
	 * switches on. The dialog title is the status text.
	 */
	public void onMessageAttentionClick(ChatMessageCursorAdapter.ViewHolder item) {
		if (item != null) {
			final DialogMenuItemList itemList = new DialogMenuItemList();
			if (allowResendOptionForMessage(item.mMessageType, item.mStatus)) {
				itemList.getItems().add(
						new DialogMenuItem(getString(R.string.label_resend),
								6, item));
			}

			if (allowSendSmsOptionForMessage(item.mMessageType, item.mStatus)) {
				itemList.getItems().add(
						new DialogMenuItem(getString(R.string.label_send_sms),
								4, item));
			}

			if (allowRetryForIncomingFileTransfer(item.mMessageType,
					item.mStatus, item.mMessageId)) {
				itemList.getItems().add(
						new DialogMenuItem(getString(R.string.label_retry),
								11, item));
			}

			if (allowForwardOptionForMessage(item.mMessageType, item.mStatus)) {
				itemList.getItems().add(
						new DialogMenuItem(getString(R.string.label_forward),
								12, item));
			}
			
			itemList.getItems().add(
					new DialogMenuItem(getString(R.string.label_delete),
							5, item));

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder
					.setTitle(getMessageStatusString(item.mMessageType,
							item.mStatus))
					.setItems(itemList.getLabels(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface,
										int item) {
									// The clicked position indexes the same list that produced the
									// labels, so the label and the action always match.
									DialogMenuItem menuItem = itemList
											.getItems().get(item);
									completeActionForItem(menuItem.getId(),
											(ChatMessageCursorAdapter.ViewHolder) menuItem.getTag());
									dialogInterface.dismiss();
								}
							}).setCancelable(true);

			final AlertDialog dlg = builder.create();
			dlg.setCanceledOnTouchOutside(true);
			dlg.show();
		}
	}

	/**
	 * MessageStatusString method.
	 * 
	 * @param msgType
	 * @param status
	 * @return
	 */
	protected String getMessageStatusString(int msgType, int status) {
		// Types 1, 5 and 10 use the chat status texts; types 2 and 3 use the file transfer texts;
		// every other type gets an empty title.
		String ret = "";
		switch (msgType) {
		case 1:
		case 5:
		case 10:
			ret = getChatMessageStatusString(status);
			break;
		case 2:
		case 3:
			ret = getFtMessageStatusString(status);
			break;
		}

		return ret;
	}

	protected String getFtMessageStatusString(int status) {
		String ret = "";
		switch (status) {
		case 2:
			ret = getActivity().getResources().getString(
					R.string.ft_transfer_failed_dlg_title);
			break;
		case 20:
			ret = getActivity().getResources().getString(
					R.string.ft_transfer_cancelled_dlg_title);
			break;
		case 17:
			ret = getActivity().getResources().getString(
					R.string.ft_transfer_declined_dlg_title);
			break;
		}

		return ret;
	}

	protected String getChatMessageStatusString(int status) {
		String ret = "";
		switch (status) {
		case 2:
		case 17:
		case 20:
			ret = getString(R.string.message_item_failed);
			break;
		}

		return ret;
	}

	/**
	 * File types 3, 10, 2 and 9: incoming types 2 and 9 need status 1 or 5, the others always
	 * pass. In group chats, types 3 and 2 instead depend on a started service and share
	 * possibility. Chat types 4, 0, 5 and 1 need registration. Example: type 2 with status 5 in a
	 * one-to-one chat is allowed.
	 */
	protected boolean allowForwardOptionForMessage(int msgType, int status) {
		boolean isAllowForwardMessage = false;
		switch (msgType) {
		case 3:
		case 10:
		case 2:
		case 9:
			boolean incCase = (msgType == 2 || msgType == 9)
					? true
					: false;
			if (!incCase
					|| status == 1
					|| status == 5) {
				isAllowForwardMessage = true;
			} else {
				isAllowForwardMessage = false;
			}

			if (mIsGroupChat && (msgType == 3 ||
					msgType == 2)) {

				if (mContext != null
						&& (ClientApiUtils.isServiceStarted(mContext))) {
					if (isSharePossible())
						isAllowForwardMessage = true;
					else
						isAllowForwardMessage = false;
				} else
					isAllowForwardMessage = false;
			}
			break;

		case 4:
		case 0:
		case 5:
		case 1:
			isAllowForwardMessage = mRegistered;
			break;
		}

		return isAllowForwardMessage;
	}

	/**
	 * File types 3 and 10 allow resend for the statuses getFtMessageStatusString labels, 2, 20 and
	 * 17. In group chats share possibility decides instead. Chat types 1 and 5 need status 2 and,
	 * for groups, a chat not left.
	 */
	protected boolean allowResendOptionForMessage(int msgType, int status) {
		boolean isAllowResendFileMessage = false;
		switch (msgType) {
		case 3:
		case 10:
			if ((status == 2
					|| status == 20 || status == 17)) {
				isAllowResendFileMessage = true;
			} else {
				isAllowResendFileMessage = false;
			}

			if (mIsGroupChat) {
				if (mContext != null
						&& (ClientApiUtils.isServiceStarted(mContext))) {
					if (isSharePossible())
						isAllowResendFileMessage = true;
					else
						isAllowResendFileMessage = false;
				} else
					isAllowResendFileMessage = false;
			}
			break;

		case 1:
		case 5:
			if ((status == 2)
					&& (!mIsGroupChat || (mIsGroupChat && !isGroupChatFinishedByUserChoice()))) {
				isAllowResendFileMessage = true;
			} else {
				isAllowResendFileMessage = false;
			}
			break;
		}

		return isAllowResendFileMessage;
	}

	/**
	 * Chat types 1 and 5 with status 2 can go out by SMS in group chats, or in one-to-one chats
	 * when IM is not set to always on.
	 */
	protected boolean allowSendSmsOptionForMessage(int msgType, int status) {
		boolean isAllowResendAsMessageType = false;

		switch (msgType) {
		case 1:
		case 5:
			if ((status == 2)
					&& (mIsGroupChat || (!mIsGroupChat && !RcsSettings
							.getInstance().isImAlwaysOn()))) {
				isAllowResendAsMessageType = true;
			} else {
				isAllowResendAsMessageType = false;
			}
			break;
		}
		return isAllowResendAsMessageType;
	}

	/**
	 * Types 2 and 4 with status 2 or 20 may retry, unless the stored size is over the limit.
	 * Example: 5,242,880 bytes is 5120 KB, above a 3072 KB limit, so false. HTTP file transfer
	 * support is required as well, and group chats also need group file transfer.
	 */
	protected boolean allowRetryForIncomingFileTransfer(int msgType,
			int status, String messageId) {
		boolean isAllowRetryFileTransferMessage = false;
		switch (msgType) {
		case 2:
		case 4:
			if ((status == 2 || status == 20)) {
				if (messageId != null) {
					int filesize = RichMessaging.getInstance()
							.getMessagesIntData(messageId,
									"total_size");
					filesize /= 1024;
					int maxFileSize = RcsSettings.getInstance()
							.getMaxFileTransferSize();
					if (filesize > maxFileSize) {
						return isAllowRetryFileTransferMessage;
					}
				}

				if ((mIsGroupChat && isFileTransferSupportedInGroupChat() && RcsSettings
						.getInstance().isFileTransferHttpSupported())
						|| (!mIsGroupChat && RcsSettings.getInstance()
								.isFileTransferHttpSupported())) {
					isAllowRetryFileTransferMessage = true;
				}
			}
			break;
		}

		return isAllowRetryFileTransferMessage;
	}

	/**
	 * Complete Action For Item.
	 * 
	 * @param itemId
	 * @param item
	 */
	private void completeActionForItem(int itemId, ChatMessageCursorAdapter.ViewHolder item) {
		if (item != null && item.mMessageId != null) {
			switch (itemId) {
			case 7:
				if (item.mMessageText != null)
					openShare(item.mMessageText.getText().toString());
				break;

			case 8:
				cancelShare(item.mSessionId);
				break;

			case 9:
			case 11:
				acceptShare(item.mSessionId, item.mMessageId);
				break;

			case 6:
				resendMessage(item.mMessageType, item.mMessageId);
				break;

			case 12:
				if (item.mMessageType == 4
						|| item.mMessageType == 0
						|| item.mMessageType == 5
						|| item.mMessageType == 1) {
					forwardChatMessage(item.mMessageId);
				} else {
					forwardFtMessage(item.mMessageId);
				}
				break;

			case 5:
				deleteMessage(item.mMessageId);
				break;

			case 10:
				String messageText = item.mRawMessage;
				if (messageText != null) {
					copyMessageToClipboard(messageText);
				}
				break;

			case 4:
				sendMessageAsSms(item.mMessageId);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Opens the file with its guessed mime type, or shows the cannot-open dialog when the path is
	 * null or missing. Other errors are swallowed.
	 */
	private void openShare(String fileName) {
		try {
			String mime_type = Utils.returnMimetype(fileName);
			if (fileName != null) {
				File imgFile = new File(fileName);
				if (imgFile.exists()) {
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(imgFile), mime_type);
					startActivity(intent);
				} else {
					ShowOkDialog(getResources().getString(
							R.string.ft_error_file_cannot_open_dlg_title),
							getResources()
									.getString(
											R.string.ft_error_file_cannot_open_dlg_content));
				}
			} else {
				ShowOkDialog(getResources().getString(
						R.string.ft_error_file_cannot_open_dlg_title),
						getResources().getString(
								R.string.ft_error_file_cannot_open_dlg_content));
			}
		} catch (Exception e) {

		}
	}

	/**
	 * A non-HTTP transfer is accepted and the receiving service started. An HTTP transfer is
	 * downloaded only when its stored status is 20. The notification for the session is cancelled
	 * in every case.
	 */
	private void acceptShare(String sessionId, String messageId) {
		try {
			int statusType = RichMessaging.getInstance().getMessagesIntData(
					messageId, "status");
			boolean fileShareType = mChatSessionHandler
					.isFttpFtSession(sessionId);

			if (statusType == 20
					&& fileShareType) {
				mChatSessionHandler.downloadHttpFile(messageId);
			} else {
				if (!fileShareType) {
					mChatSessionHandler.AcceptShareSession(sessionId, messageId);
					boolean autoAccepted = true;
					startFileReceivingService(sessionId, autoAccepted);
				}
			}

			ChatSessionUtils.cancelNotification(sessionId, getActivity());
		} catch (RemoteException e) {
		}
	}

	private void cancelShare(String sessionId) {
		try {
			mChatSessionHandler.CancelShareSession(sessionId);
			ChatSessionUtils.cancelNotification(sessionId, getActivity());
		} catch (RemoteException e) {
		}
	}

	public void resendMessage(int messageType, String messageId) {
		switch (messageType) {
		case 1:
		case 5:
			resendChatMessage(messageId);
			break;

		case 3:
		case 10:
			resendFtMessage(messageId);
			break;
		}
	}

	/**
	 * Only for a transfer state of 2, 20 or 17 and no file send running. A geolocation mime type
	 * goes to the geolocation path; other files are resent with their compressed variant. The
	 * notification is cancelled either way.
	 */
	public void resendFtMessage(String messageId) {
		if (messageId != null) {
			try {
				int sessionStatus = mChatSessionHandler
						.getFtSessionState(messageId);

				if (sessionStatus == 2
						|| sessionStatus == 20
						|| sessionStatus == 17) {
					try {
						if (!mFileSendOngoing) {
							String mimeType = mChatSessionHandler
									.getMessagesStringData(messageId,
											"mime_type");
							String fileName = mChatSessionHandler
									.getMessagesStringData(messageId,
											"_data");
							String contact = mChatSessionHandler
									.getMessagesStringData(messageId,
											"contact");

							// The mime type read from storage is dereferenced directly; a null
							// value lands in the outer catch and still skips the notification
							// cancel.
							if (mimeType.equalsIgnoreCase("application/rcspushlocation+xml")) {
								handleResendGeolocPush(fileName, contact,
										messageId);

							} else {
								String compressedFile = mChatSessionHandler.getMessagesStringData(messageId, 
									"compressed_image");
							
								handleResendFile(fileName, compressedFile,
									contact, messageId);
							}
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

				ChatSessionUtils.cancelNotification(messageId, getActivity());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same split as resend, except no contact is given, so the file transfer activity asks for
	 * recipients.
	 */
	public void forwardFtMessage(String messageId) {
		try {
			if (messageId != null) {

				if (!mFileSendOngoing) {
					String mimeType = mChatSessionHandler
							.getMessagesStringData(messageId,
									"mime_type");
					String fileName = mChatSessionHandler
							.getMessagesStringData(messageId,
									"_data");

					if (mimeType.equalsIgnoreCase("application/rcspushlocation+xml")) {
						handleForwardGeolocPush(fileName, messageId);
					} else {
						String compressedFile = mChatSessionHandler
								.getMessagesStringData(messageId,
										"compressed_image");
						handleForwardFile(fileName, compressedFile, messageId);
					}
				}

				ChatSessionUtils.cancelNotification(messageId, getActivity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void forwardChatMessage(String messageId) {
		if (messageId != null) {
			try {
				// Stored in the static field before the picker opens, so onActivityResult request
				// 4 knows which message to forward.
				mForwardMessageId = messageId;
				startPickContactsActivity();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends the stored text again and deletes the original entry, so only the new copy stays in
	 * the list. A send failure shows a toast and keeps the original.
	 */
	public void resendChatMessage(String messageId) {
		if (messageId != null) {
			try {
				String messageText = mChatSessionHandler
						.getMessagesStringData(messageId,
								"_data");
				if (messageText != null) {
					try {
						mChatSessionHandler.sendMessage(messageText);
						deleteMessage(messageId);
					} catch (RemoteException e) {
						Utils.displayLongToast(getActivity(),
								getString(R.string.message_failed));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens the SMS editor with the message text and every chat number that is a well-formed SMS
	 * address; other numbers are skipped silently.
	 */
	public void sendMessageAsSms(String messageId) {
		try {
			List<ContactItem> recipientsList = mChatSessionHandler
					.getAllContactItems();
			String messageText = mChatSessionHandler.getMessagesStringData(
					messageId, "_data");
			ArrayList<String> recipients = new ArrayList<String>();
			for (ContactItem contact : recipientsList) {
				if (PhoneUtils.isWellFormedSmsAddress(contact.getPhoneNumber())) {
					recipients.add(contact.getPhoneNumber());
				}
			}

			Utils.openSmsEditorWithMessage(mContext, recipients, messageText,
					false);

		} catch (Exception e) {
		}
	}
	
	/**
	 * Delete message temp files and the message, or mark it deleted for message store sync
	 * 
	 * @param messageId
	 */
	private void deleteMessage(String messageId) {
		try {
			deleteTempFiles(messageId);
			
			if (!RcsSettings.getInstance().isMessageStoreSupported()) {
				RichMessaging.getInstance().deleteMessage(messageId, null);
			} else {
				RichMessaging.getInstance().setMessagesSyncStatus(messageId, 3);
				if (mRegistered) {
					Thread t = new Thread() {
						@Override
						public void run() {
							try {
								MessageStoreSync storeSync = MessageStoreSync.getInstance();
								if (mIsGroupChat) {
									storeSync.deleteMessage(RichMessaging.getInstance().getConversationIdByMessageId(messageId), messageId, true);
								}
								else {
									storeSync.deleteMessage(mContact, messageId, false /* groupChat */);
								}
							}
							catch (Exception e) {
								// sync request failure is ignored
							}
						}
					};
					t.start();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only types 6, 7, 18 and 19 carry files. All four lose their thumbnail, 7 and 18 also their
	 * compressed image, and voice messages also lose the recording named in "_data".
	 */
	private void deleteTempFiles(String messageId) throws RemoteException {
		// check if we have message type with file or possibly resend file
		int messageType = RichMessaging.getInstance().getMessagesIntData(messageId, "type");
		if(messageType == 6 
			|| messageType == 7 
			|| messageType == 18
			|| messageType == 19){	
			// delete thumbnail images which are temp files
			String thumbnailFile = mChatSessionHandler.getMessagesStringData(messageId, "thumbnail");
			if(thumbnailFile != null){
				File file = new File(thumbnailFile);
				if(file.exists())
					file.delete();
			}
			// delete shrinked temp image
			if(messageType == 7
				|| messageType == 18){
				String scaledFileName = mChatSessionHandler.getMessagesStringData(messageId, "compressed_image");
				if(scaledFileName != null){
					File scaledFile = new File(scaledFileName);
					if(scaledFile.exists()){
						scaledFile.delete();
					}
				}
			}
			// delete voice message recording file
			if(Utils.isVoiceMessage(mChatSessionHandler.getMessagesStringData(messageId, "mime_type"))){
				String voiceMessageFileName = mChatSessionHandler.getMessagesStringData(messageId, "_data");
				if(voiceMessageFileName != null){
					File voiceMessageFile = new File(voiceMessageFileName);
					if(voiceMessageFile.exists()){
						voiceMessageFile.delete();
					}
				}
			}
		}
	}

	/**
	 * Start file receiving service
	 * 
	 * @param sessionId
	 * @param autoAccepted
	 */
	private void startFileReceivingService(String sessionId, boolean autoAccepted) {
		if (sessionId != null) {
			try {
				Intent i = new Intent(getActivity().getApplicationContext(), FileTransferService.class);
				i.putExtra(FileTransferService.FT_INTENT_EXTRA_SESSION_ID, sessionId);
				i.putExtra(FileTransferService.FT_INTENT_EXTRA_FILE_NAME, mChatSessionHandler.getMessagesStringData(sessionId, "name"));
				i.putExtra(FileTransferService.FT_INTENT_EXTRA_CONTACT, mChatSessionHandler.getMessagesStringData(sessionId, "contact"));
				i.putExtra(FileTransferService.FT_INTENT_EXTRA_AUTO_ACCEPTED, autoAccepted);
				i.putExtra(FileTransferService.FT_INTENT_EXTRA_INCOMING, true);
				
				i.putExtra("groupChat", mIsGroupChat);
				if (mIsGroupChat) {
					try {
						i.putExtra("sessionId", mChatSessionHandler.getSessionId());
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
				getActivity().startService(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Data that does not parse as geolocation does nothing. Otherwise the file transfer activity
	 * resends the location to the one stored contact.
	 */
	public void handleResendGeolocPush(String data, String contact, String messageId) {
		final GeolocPush geoPush = GeolocPush.formatStrToGeoloc(data);
		if(geoPush != null){
			Intent ftActivity = new Intent(getActivity().getApplicationContext(),FileTransferInitiateActivity.class);
			ArrayList<String> selectedContacts = new ArrayList<String>();
			selectedContacts.add(contact);
			
			ftActivity.setAction("fi.dormeza.rcshub.GEOLOCATION_FROM_APP");
			ftActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ftActivity.putStringArrayListExtra("participants",selectedContacts);
			ftActivity.putExtra("geoPush", geoPush);
			ftActivity.putExtra("messageId", messageId);
			
			mMessageEditor.makeSoftInputVisible(false);
			startActivity(ftActivity);
		}
	}
	
	
	public void handleForwardGeolocPush(String data, String messageId) {
		final GeolocPush geoPush = GeolocPush.formatStrToGeoloc(data);
		if(geoPush != null){
			Intent ftActivity = new Intent(getActivity().getApplicationContext(),FileTransferInitiateActivity.class);
			
			ftActivity.setAction("fi.dormeza.rcshub.GEOLOCATION_FROM_APP_WITHOUT_CONTACT");
			ftActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ftActivity.putExtra("geoPush", geoPush);
			ftActivity.putExtra("messageId", messageId);
			
			mMessageEditor.makeSoftInputVisible(false);
			startActivity(ftActivity);
		}
	}
	
	/**
	 * handling things which are required to resend file message
	 * 
	 * @param fileName
	 * @param compressedFile
	 * @param contact
	 * @param messageId
	 */
	public void handleResendFile(String fileName, String compressedFile, String contact, String messageId) {
		if(fileName == null || contact == null) {
			
			// show dialog if file name is null
			ShowOkDialog(getResources().getString(R.string.ft_error_file_cannot_open_dlg_title), getResources().getString(R.string.ft_error_file_cannot_open_dlg_content));
			return;
		}
		
		File file = new File(fileName);
		
		if(file == null || !file.exists()){
			
			// show dialog if file doesn't exist
			ShowOkDialog(getResources().getString(R.string.ft_error_file_cannot_open_dlg_title), getResources().getString(R.string.ft_error_file_cannot_open_dlg_content));
			return;
		}
		Intent ftActivity = new Intent(getActivity().getApplicationContext(),FileTransferInitiateActivity.class);
		HashMap<String, ContactItem> map = mChatSessionHandler.getChatContactsHashMap();
		ArrayList<String> selectedContacts = new ArrayList<String>();
		for(int i = 0;i < map.size(); i++){
			ContactItem contactItem = map.values().toArray(new ContactItem[] {})[i];
			selectedContacts.add(contactItem.getPhoneNumber());
		}
		
		ftActivity.setAction("fi.dormeza.rcshub.FILE_TRANSFER_FROM_APP");
		ftActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ftActivity.putStringArrayListExtra("participants",selectedContacts);
		ftActivity.putExtra("fileName", fileName);
		ftActivity.putExtra("messageId", messageId);
		ftActivity.putExtra("groupChat",mIsGroupChat);
		if(mIsGroupChat){
			try {
				ftActivity.putExtra("sessionId",mChatSessionHandler.getSessionId());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if(compressedFile !=null)
			ftActivity.putExtra("compressedFile",compressedFile);
		
		mMessageEditor.makeSoftInputVisible(false);
		
		Utils.sendEventToTracker(getActivity(), Utils.EVENT_GATEGORY_SEND_FILE, ChatSessionFragment.class.getSimpleName());
		
		startActivity(ftActivity);
	}
	/**
	 * No participants are passed, so the file transfer activity asks for them. removefile false
	 * asks it to leave the source file in place.
	 */
	public void handleForwardFile(String fileName, String compressedFile, String messageId) {
		if(fileName == null) {
			
			// show dialog if file name is null
			ShowOkDialog(getResources().getString(R.string.ft_error_file_cannot_open_dlg_title), getResources().getString(R.string.ft_error_file_cannot_open_dlg_content));
			return;
		}
		
		File file = new File(fileName);
		
		if(file == null || !file.exists()){
			
			// show dialog if file doesn't exist
			ShowOkDialog(getResources().getString(R.string.ft_error_file_cannot_open_dlg_title), getResources().getString(R.string.ft_error_file_cannot_open_dlg_content));
			return;
		}
		Intent ftActivity = new Intent(getActivity().getApplicationContext(),FileTransferInitiateActivity.class);
		
		ftActivity.setAction("fi.dormeza.rcshub.FILE_TRANSFER_FROM_APP_WITHOUT_CONTACT");
		ftActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ftActivity.putExtra("fileName", fileName);
		ftActivity.putExtra("messageId", messageId);
		ftActivity.putExtra("removefile",false);
		
		if(compressedFile !=null)
			ftActivity.putExtra("compressedFile",compressedFile);
		
		mMessageEditor.makeSoftInputVisible(false);
		
		Utils.sendEventToTracker(getActivity(), Utils.EVENT_GATEGORY_SEND_FILE, ChatSessionFragment.class.getSimpleName());
		
		startActivity(ftActivity);
	}
	
	/**
	 * Preview item click handler
	 */
	@Override
	public void onPreviewAreaClick(String messageId) {
		
		try {
			
			if (messageId == null)
				return;
			String mime = mChatSessionHandler.getMessagesStringData(messageId, "mime_type");
			String filepath = mChatSessionHandler.getMessagesStringData(messageId, "_data");
			
			if (mime.equalsIgnoreCase("application/rcspushlocation+xml") && filepath != null ) {
				GeolocPush geoPush = GeolocPush.formatStrToGeoloc(filepath);
				
				if(geoPush != null){
					int direction = RichMessaging.getInstance().getMessagesIntData(messageId, "type");
					Intent intent = new Intent();
					
					intent.putExtra("location", true);
					intent.putExtra("label", geoPush.getLabel());
					intent.putExtra("latitude", geoPush.getLatitude());
					intent.putExtra("longitude", geoPush.getLongitude());
					intent.putExtra("altitude", geoPush.getAltitude());
					intent.putExtra("accuracy", geoPush.getAccuracy());
		
					if (direction == 7 || direction == 19) {
						/*
						 * The sender of the Map is the phone owner. Use the string 'me' as the name
						 */
						intent.putExtra("contact_name", getResources().getString(R.string.label_me));
					}
					else {
						if (mContact != null && !mIsGroupChat) {
							String contactName = mChatSessionHandler.getContactName(mContact, getActivity());
							
							// For the customer variant compared by name, a custom contact's name
							// is replaced by the alias stored on the message when one exists.
							if(RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("airbus")) {
								ContactItem ci = ChatUtils.getContactItem(mContact);
								if(ci != null && ci.isCustomContact()) {
									String alias = RichMessaging.getInstance().getMessagesStringData(messageId, "alias");
									if(alias != null && alias.length() > 0) {
										contactName = alias;
									}
								}
							}
							
							intent.putExtra("contact_name", contactName);
							
						} else if (mIsGroupChat) {
							String contact = RichMessaging.getInstance().getMessagesStringData(messageId, "contact");
							
							if(RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("airbus")) {
								ContactItem ci = ChatUtils.getContactItem(mContact);
								if(ci != null && ci.isCustomContact()) {
									String alias = RichMessaging.getInstance().getMessagesStringData(messageId, "alias");
									if(alias != null && alias.length() > 0) {
										contact = alias;
									}
								}
							}
							
							if (contact != null) {
								intent.putExtra("contact_name", mChatSessionHandler.getContactName(contact, getActivity()));
							}
						}
					}
					
					intent.setClass(getActivity(), LocationPushActivity.class);
					startActivity(intent);
					return;
				}
			} else if (RcsSettings.getInstance().isMessageStoreSupported()) {
				int status = RichMessaging.getInstance().getMessagesIntData(messageId, "status");
				
				// file transfer not yet accepted
				if (status == 0) {
					handleFtAcceptance(messageId);
					return;
				}
			}
			
			String mimetype = Utils.returnMimetype(filepath);
			
			Log.d("ChatSessionFragment", "file: " + filepath + " mimetype: " + mimetype);
			
			if (filepath != null ) {
				File contentFile = new File(filepath);
				if (contentFile.exists()) {	 

					if ((mimetype.startsWith("audio") && contentFile.getName().endsWith(".amr"))) {
						
						playVoiceMessage(messageId, contentFile.getAbsolutePath());
						return;
					}
					
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(contentFile), mimetype);
					startActivity(intent);
				} else {
					ShowOkDialog(getResources().getString(R.string.ft_error_file_cannot_open_dlg_title), getResources().getString(R.string.ft_error_file_cannot_open_dlg_content));
				}
			} else {
				ShowOkDialog(getResources().getString(R.string.ft_error_file_cannot_open_dlg_title), getResources().getString(R.string.ft_error_file_cannot_open_dlg_content));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}	
	
	/**
	 * Offers the same resend, SMS and forward entries as the attention dialog, plus copy for chat
	 * types 0, 4, 1 and 5 from API 11, and delete whenever the row has a message id. The menu item
	 * ids match the action ids of completeActionForItem.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		try {
			AdapterView.AdapterContextMenuInfo info;
			try {
				 // Casts the incoming data object into the type for AdapterView objects.
				info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			} catch (ClassCastException e) {
				return;
			}
							
			ChatMessageCursorAdapter.ViewHolder viewholder = (ChatMessageCursorAdapter.ViewHolder) info.targetView.getTag();
			String messageId = viewholder.mMessageId;		
			
			if (allowResendOptionForMessage(viewholder.mMessageType, viewholder.mStatus)) {
				menu.add(0, 6, 0, 
						getResources().getString(R.string.label_resend));
			}			
			if (allowSendSmsOptionForMessage(viewholder.mMessageType, viewholder.mStatus)) {
				menu.add(0, 4, 0,
						getResources().getString(R.string.label_send_sms));
			}
			
			if (allowForwardOptionForMessage(viewholder.mMessageType, viewholder.mStatus)){
				menu.add(0, 12, 0,
						getResources().getString(R.string.label_forward));
			}
			
			if ((viewholder.mMessageType == 0 
					|| viewholder.mMessageType == 4 
					|| viewholder.mMessageType == 1
					|| viewholder.mMessageType == 5)
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				menu.add(0, 10, 0,
						getResources().getString(R.string.label_copy));
			}
			
			if (messageId != null) {
				menu.add(0, 5, 0,
						getResources().getString(R.string.label_delete));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the chosen action for the row under the menu. Send SMS, id 4, returns true without
	 * calling super; other ids pass super's result on.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		Log.d("ChatSessionFragment","onContextItemSelected");
		boolean result = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		ChatMessageCursorAdapter.ViewHolder viewholder = (ChatMessageCursorAdapter.ViewHolder) info.targetView.getTag();
		
		if (viewholder == null) {
			Log.d("ChatSessionFragment","viewholder == null");
			result = super.onContextItemSelected(item);
		}
		else {
			completeActionForItem(item.getItemId(), viewholder);
		
			// send sms item is consumed here
			if (item.getItemId() != 4) {
				Log.d("ChatSessionFragment","onContextItemSelected - done");
				result = super.onContextItemSelected(item);
			}
		}
		return result;
	}

	@SuppressLint("NewApi")
	private void copyMessageToClipboard(String message) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
			// put into clipboard
			ClipData data = ClipData.newPlainText("simple text",message);
			clipboard.setPrimaryClip(data);
		}
	}
	
	/**
	 * Update title status text in chat session description
	 * with the joyn services status, when not in dual pane layout.
	 */
	private void updateTitleStatusText(){
		if(mView != null && Utils.isDualPaneLayoutSupported(mView.getContext())) {
			return;
		}
		
		if (mView != null) {
			final TextView joynsServicesStatusTextView = (TextView) mView.findViewById(R.id.joynServicesStatusTextChat);
						
			if (joynsServicesStatusTextView != null) {
				final RcsSettings settings = RcsSettings.getInstance();
				
				if (settings.isUserProfileConfigured() && mRegistered) {
					joynsServicesStatusTextView.setVisibility(View.GONE);
				} else if (!settings.isServiceActivated()) {
					joynsServicesStatusTextView.setVisibility(View.VISIBLE);
					joynsServicesStatusTextView.setText(R.string.status_joyn_services_disabled);	
				} else if (Utils.isMobileNetworkRoaming(getActivity().getApplicationContext()) && 
						!settings.isRoamingAuthorized() && 
						settings.isUserProfileConfigured()) {
					
					joynsServicesStatusTextView.setVisibility(View.VISIBLE);
					joynsServicesStatusTextView.setText(R.string.status_joyn_services_disabled_when_roaming);	
				} else {
					joynsServicesStatusTextView.setVisibility(View.VISIBLE);
					joynsServicesStatusTextView.setText(2131230978);	
				}
									
			} 
		}
	}
	
	/**
	 * Registering flags a capability request, sent 100 ms later, and re-enables chat and sharing.
	 * Losing registration disables sharing, and locks chat only when the service is also
	 * deactivated.
	 */
	@Override
	public void onRegistrationStatusChanged(boolean registered) {
		
		mRegistered = registered;
		updateTitleStatusText();
		
		refreshChatContactList();
		
		if (registered) {
			mCapabilityRequestsNeeded = true;
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					requestCapabilities();
				}
			}, 100);
			
			enableChat();
		
			if (mShareMenu != null) {
				mShareMenu.setEnabled(true);
			}

		} else {			
			if (mShareMenu != null) {
				mShareMenu.setEnabled(false);
			}
			if(!RcsSettings.getInstance().isServiceActivated()) {
				disableChat();
			}
		}
	}
	
	/**
	 * Transfer state 18 is cancelled by broadcast; states 2, 20 and 17 are left as they are; any
	 * other state is rejected through the handler. The notification is cancelled in every case.
	 */
	@Override
	public void onFtDeclineClick(final String messageId) {
		try {				
			if (messageId != null) {
				try {
					final int state = mChatSessionHandler.getFtSessionState(messageId);
					
					if (state == 18) {
						Intent cancelFtIntent = new Intent("fi.dormeza.rcshub.CANCEL_FILETRANSFER");
						cancelFtIntent.putExtra("session", messageId);
						getActivity().sendBroadcast(cancelFtIntent);
					}
					else if (state == 2 
							|| state == 20 
							|| state == 17) {
						// do nothing
					}
					else {
						mChatSessionHandler.RejectShareSession(messageId);
					}
					
					ChatSessionUtils.cancelNotification(messageId, getActivity());
				}
				catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * State 18 is cancelled by broadcast, and 100 ms later the message is marked 20, deleted and a
	 * toast shown. Finished states 2, 20 and 17 are only deleted, and the early return skips the
	 * notification cancel. Other states are cancelled through the handler.
	 */
	@Override
	public void onFtCancelClick(final String messageId) {
		try {
			if (messageId != null) {
				
				final int state = mChatSessionHandler.getFtSessionState(messageId);
				
				if (state == 18) {
					Intent cancelFtIntent = new Intent("fi.dormeza.rcshub.CANCEL_FILETRANSFER");
					cancelFtIntent.putExtra("session", messageId);
					getActivity().sendBroadcast(cancelFtIntent);
					
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							RichMessaging.getInstance().updateFileTransferStatus(messageId,
									20);
							
							deleteMessage(messageId);
							
							Toast.makeText(getActivity(), getString(R.string.ft_transfer_cancelled_dlg_title), Toast.LENGTH_LONG).show();
						}
					}, 100);
				}
				else if (state == 2 
						|| state == 20 
						|| state == 17) {
					deleteMessage(messageId);
					return;
				}
				else {
					mChatSessionHandler.CancelShareSession(messageId);
				}
				
				ChatSessionUtils.cancelNotification(messageId, getActivity());
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onFtAcceptClick(final String messageId) {
		try {
			handleFtAcceptance(messageId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sizes are in KB, and a limit of 0 turns its check off. Over the maximum, the transfer is
	 * cancelled with a dialog. Over the warning size, the user is asked first. Otherwise a
	 * non-HTTP transfer is accepted and the receiving service started. The notification is
	 * cancelled except on a null id, which throws.
	 */
	public void handleFtAcceptance(String messageId) throws Exception {
		float warnFileSizeInKb = 0, maxFileSizeInKb = 0;

		if(messageId == null){
			throw new Exception("Message Id null");
		}
		try {
			warnFileSizeInKb = RcsSettings.getInstance().getWarningMaxFileTransferSize();
			maxFileSizeInKb = RcsSettings.getInstance().getMaxFileTransferSize();
		} catch(Exception e) {
			e.printStackTrace();
		}

		// Check max. file size
		try {

			// Example: 2,097,152 bytes becomes 2048 KB after the integer division; with a maximum
			// of 10240 and a warning at 1024, the warning dialog is shown.
			int totalSize = mChatSessionHandler.getMessagesTotalSize(messageId);
			totalSize /= 1024;

			if (maxFileSizeInKb > 0 && totalSize > maxFileSizeInKb) {
				// Exceeded max size -> Reject
				mChatSessionHandler.CancelShareSession(messageId);
				ShowOkDialog(getResources().getString(R.string.ft_max_size_sending_dlg_content), getResources().getString(R.string.ft_max_size_receiving_dlg_content));

			}
			else {
				if (warnFileSizeInKb > 0 && totalSize > warnFileSizeInKb) {
					showWarningSizeDialog(messageId);
				} else {
					boolean autoAccept = false;
					if (!mChatSessionHandler.isFttpFtSession(messageId)) {
						// Accept
						mChatSessionHandler.AcceptShareSession(messageId, messageId);
						autoAccept = true;
					}
					startFileReceivingService(messageId, autoAccept);
				}
			}
			ChatSessionUtils.cancelNotification(messageId, getActivity());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Accepting acts only while the state is still 0: a non-HTTP session that is still available
	 * is accepted and the receiver started, otherwise HTTP download is used when supported.
	 * Declining cancels unless the state is already 2.
	 */
	private void showWarningSizeDialog(final String msgId) {
		// Ask for confirmation
		new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.ft_warning_size_dlg_title_receive)).setMessage(getResources().getString(R.string.ft_warning_size_dlg_content))
				.setCancelable(false).setPositiveButton(getResources().getString(2131230783), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							if (mChatSessionHandler.getFtSessionState(msgId) == 0) {
								if (mChatSessionHandler.isFtSessionAvailable(msgId) && !mChatSessionHandler.isFttpFtSession(msgId)) {
									// Accept
									mChatSessionHandler.AcceptShareSession(msgId, null);
									boolean autoAccept = true;
									startFileReceivingService(msgId, autoAccept);
								} else if (RcsSettings.getInstance().isFileTransferHttpSupported()) {
									mChatSessionHandler.downloadHttpFile(msgId);
								}
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}).setNegativeButton(getResources().getString(2131230934), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							if (mChatSessionHandler.getFtSessionState(msgId) != 2) {
								mChatSessionHandler.CancelShareSession(msgId);
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}).show();
	}

	/**
	 * Returns the contact once per raised flag and clears the flag. Later calls return null until
	 * something raises it again, and a null or "null" contact also yields null.
	 */
	@Override
	String getContactForCapabilityRequest() {
		String s = null;
		if (mCapabilityRequestsNeeded) {
			mCapabilityRequestsNeeded = false;
			if (mContact != null && !mContact.equals("null"))
				s = mContact;
		}
		return s;
	}

	@Override
	public void onContactItemClick(ContactItem item) {
		openContactsCard(item);
	}

	/**
	 * False when ContactsManager is missing or has no info for the number.
	 */
	private boolean isRcsContact(String number) {
		if (ContactsManager.getInstance() != null) {
			ContactInfo contactInfo = ContactsManager.getInstance().getContactInfo(number);
			if (contactInfo != null) {
				if (contactInfo.isRcsContact()) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isViewActive() {
		return mViewActive;
	}

	public boolean isViewCreated() {
		return mIsActivityCreated;
	}

	public boolean isGroupChat() {
		return mIsGroupChat;
	}

	public String getSessionId() {
		return mSessionId;
	}

	/**
	 * Null for group chats and for an unset or "null" contact.
	 */
	public String getCurrentContact() {
		if (!isGroupChat() && mContact != null && !mContact.equals("null"))
			return mContact;
		else
			return null;
	}

	/**
	 * A one-to-one chat is identified by its contact, a group by the handler's group session id;
	 * null when neither exists.
	 */
	public String getSessionIdentifier() {
		String id = getCurrentContact();
		if (id == null && mChatSessionHandler != null)
			id = mChatSessionHandler.getGroupSessionId();
		return id;
	}

	public static int getShownIndex() {
		return mCurrentItemIndex;
	}

	public static void setShownIndex(int index) {
		mCurrentItemIndex = index;
	}

	/**
	 * onActivityCreated reads "intent" and "index"; the "view" count is stored but not read by
	 * this fragment.
	 */
	public static ChatSessionFragment newInstance(int index, Intent sessionIntent, int tabCount) {
		ChatSessionFragment f = new ChatSessionFragment();

		// Supply index and sessionIntent as an arguments.
		Bundle args = new Bundle();
		args.putParcelable("intent", sessionIntent);
		args.putInt("index", index);
		args.putInt("view", tabCount);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onFragmentFocusLost() {
		if (mMessageEditor != null) {
			mMessageEditor.makeSoftInputVisible(false);
		}
	}

	public boolean isFragmentsViewCreated() {
		return mView != null;
	}

	/**
	 * All key events are swallowed while recording; otherwise they go to the editor.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		if (isRecordingVoiceMessage()) {
			return true;
		}
		if (mMessageEditor != null) {
			return mMessageEditor.dispatchKeyEvent(e);
		}
		return false;
	}

	public static void hideChatItemsFromMenu(SiltaFragmentActivity activity, Menu menu) {
		activity.hideMenuItem(menu, R.id.menu_item_voip_call);
		activity.hideMenuItem(menu, R.id.menu_item_call);
		activity.hideMenuItem(menu, R.id.menu_item_contact_info);
		activity.hideMenuItem(menu, R.id.menu_item_group_info);
		activity.hideMenuItem(menu, R.id.menu_item_clear);
		activity.hideMenuItem(menu, R.id.menu_item_add_participants);
		activity.hideMenuItem(menu, R.id.menu_item_leave_group_chat);
		activity.hideMenuItem(menu, R.id.menu_item_edit_group_chat_subject);
		activity.hideMenuItem(menu, R.id.menu_item_set_wallpaper);
	}
	
	/**
	 * Sets up the share menu: items spread over 90 degrees at 140 dp, gallery split into image and
	 * video below Ice Cream Sandwich, location only with geolocation push. Item size is taken from
	 * the gallery icon's bounds. Below xxhdpi it also watches layout height to detect the
	 * keyboard.
	 */
	@SuppressLint("NewApi")
	private void initShareMenu() {
		mShareMenu = (SatelliteMenu) mView.findViewById(R.id.share_menu);
		// Example: 140 dp at density 2.0 gives a 280 px distance.
		float delta = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140.0F,
				this.getResources().getDisplayMetrics());
		mShareMenu.setSatelliteDistance((int) (delta));
		mShareMenu.setMainImage(R.drawable.ic_toolbar_button_share_selector);
		mShareMenu.setMainImageBackground(R.drawable.bg_generic_clickable_selector);
		mShareMenu.setExpandDuration(500);
		mShareMenu.setCloseItemsOnClick(true);

		mShareMenu.setTotalSpacingDegree(90.0F);

		List<SatelliteMenuItem> items = new ArrayList<SatelliteMenuItem>();
		items.add(new SatelliteMenuItem(8, R.drawable.share_menu_other_button_selector));
		if (RcsSettings.getInstance().isGeoLocationPushSupported()) {
			items.add(new SatelliteMenuItem(6, R.drawable.share_menu_location_button_selector));
		}
		items.add(new SatelliteMenuItem(5, R.drawable.share_menu_camera_video_button_selector));
		items.add(new SatelliteMenuItem(4, R.drawable.share_menu_camera_image_button_selector));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			items.add(new SatelliteMenuItem(3, R.drawable.share_menu_gallery_button_selector));
		} else {
			items.add(new SatelliteMenuItem(2, R.drawable.share_menu_gallery_video_button_selector));
			items.add(new SatelliteMenuItem(1, R.drawable.share_menu_gallery_button_selector));
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the bounds are decoded, so the icon's width is read without allocating a bitmap.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.ic_share_menu_button_gallery, options);

		mShareMenu.setMenuItemFixedSize(options.outWidth);
		mShareMenu.addItems(items);

		mShareMenu.setOnItemClickedListener(new SatelliteMenu.SateliteClickedListener() {

			public void eventOccured(int id) {
				// Map the menu item id to the file transfer mime type
				switch (id) {
				case 1:
					startFtIntent(0);
					break;
				case 2:
					startFtIntent(2);
					break;
				case 3:
					startFtIntent(7);
					break;
				case 4:
					startFtIntent(1);
					break;
				case 5:
					startFtIntent(3);
					break;
				case 6:
					startFtIntent(4);
					break;
				case 7:
					startFtIntent(5);
					break;
				case 8:
					startFtIntent(6);
					break;
				}
			}
		});

		mShareMenu.setOnMainImgClickedListener(new SatelliteMenu.SateliteClickedListener() {

			public void eventOccured(int id) {
				mMessageEditor.makeSoftInputVisible(false);
			}
		});
		// Below xxhdpi, track the soft keyboard visibility from the layout height
		// and close the share menu when the keyboard is shown
		if (getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_XXHIGH && mView != null) {
			mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				public void onGlobalLayout() {
					if (mView != null && mView.getRootView() != null) {
						int heightDiff = mView.getRootView().getHeight() - mView.getHeight();
						// A height gap of 150 px or more between the root view and this view
						// counts as the keyboard being open. Example: root 1920 and view 1100 give
						// 820, so the open menu is closed and the menu is told the keyboard is
						// visible.
						if (heightDiff < 150) {
							if (mIsVkbVisible) {
								Log.d("ChatSessionFragment", "Keyboard not visible");
								mIsVkbVisible = false;
								mShareMenu.setKeyboardVisibility(false);
							}
						} else if (!mIsVkbVisible) {
							Log.d("ChatSessionFragment", "Keyboard visible");
							if (mShareMenu.isMenuOpen()) {
								mShareMenu.close();
							}
							mShareMenu.setKeyboardVisibility(true);
							mIsVkbVisible = true;
						}
					}
				}
			});
		}
	}

	/**
	 * Sends every chat number, the geolocation capability, the group flag and the mime code, plus
	 * the session id for groups. The activity starts 600 ms later.
	 */
	private void startFtIntent(int mimeType) {
		HashMap<String, ContactItem> list = mChatSessionHandler.getChatContactsHashMap();

		ArrayList<String> selectedContacts = new ArrayList<String>();
		for (int x = 0; x < list.size(); x++) {
			ContactItem item = (ContactItem) list.values().toArray()[x];
			selectedContacts.add(item.getPhoneNumber());
		}

		final Intent ftActivity = new Intent(getActivity().getApplicationContext(), FileTransferInitiateActivity.class);
		ftActivity.setAction("fi.dormeza.rcshub.FILE_TRANSFER_FROM_APP");
		ftActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ftActivity.putStringArrayListExtra("participants", selectedContacts);
		ftActivity.putExtra("geolocPushCapable", RcsSettings.getInstance().isGeoLocationPushSupported());
		ftActivity.putExtra("groupChat", mIsGroupChat);
		ftActivity.putExtra("mimetype", mimeType);
		if (mIsGroupChat) {
			String sessionId;
			try {
				sessionId = mChatSessionHandler.getSessionId();
				ftActivity.putExtra("sessionId", sessionId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}
		
		Utils.sendEventToTracker(getActivity(), Utils.EVENT_GATEGORY_SEND_FILE, "ChatSessionFragment");

		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(ftActivity);
			}
		}, 600);
	}

	public boolean isShareMenuOpen() {
		return  mShareMenu != null ? mShareMenu.isMenuOpen() : false;
	}

	public void closeShareMenu() {
		if (mShareMenu != null) {
			mShareMenu.close();
		}
	}

	/**
	 * True for the customer variants compared by name, MSRP group transfer on the handler, HTTP
	 * file transfer, or messaging technology 1. The handler is called only when the variant check
	 * fails, so it must be set then.
	 */
	boolean isFileTransferSupportedInGroupChat() {
		return (RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("du")
				|| RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("mts")
				|| mChatSessionHandler.isMSRPFTSupportedInGroupChat() || RcsSettings.getInstance().isFileTransferHttpSupported() || (RcsSettings.getInstance()
				.getChatMessagingTechnology() == 1));
	}
	
	/**
     * Start recording a voice message
     */
	private void startRecordingVoiceMessage() {
		if (!isRecordingVoiceMessage()) {
			if (!mIsGroupChat && mContact != null && ContactsManager.getInstance().isImBlockedForContact(mContact)) {
				// Contact is blocked
				String contactDisplayName = mChatSessionHandler.getContactName(mContact, mContext);
				showUnblockContactQuery(contactDisplayName, mContact);
			} else {
				try {
					stopPlayingVoiceMessages();
					mVoiceMessageRecorder = new MediaRecorder();
				    mVoiceMessageRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					if (Build.VERSION.SDK_INT < 16) {
					    mVoiceMessageRecorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
						mVoiceMessageRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					} else {
					    mVoiceMessageRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_WB);
					    mVoiceMessageRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
					}
					mVoiceMessageRecorder.setOutputFile(createVoiceMessageDraftFile());
					// Stop the recording when the maximum duration is reached.
					mVoiceMessageRecorder.setMaxDuration(RcsSettings.getInstance().getMaximumRRAMDuration() * 1000);
					// Stop the recording when the maximum file transfer size is reached.
				 	mVoiceMessageRecorder.setMaxFileSize(RcsSettings.getInstance().getMaxFileTransferSize() * 1024);
				 	mVoiceMessageRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				 		// Listener for handling the situation when the recording stops due to
				 		// the maximum duration or media size has been reached.
						public void onInfo(MediaRecorder mr, int what, int extra) {
							switch (what) {
							case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
							case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
								// The maximum duration or media size has been reached.
								// Stop the recording, send the voice message and start a new recording.
								stopRecordingAndSendVoiceMessage();
								startRecordingVoiceMessage();
								break;
							default:
								// Something else happened. This is an error.
								handleVoiceMessageRecordingError();
								break;
							}
						}
				 	});
				 	mVoiceMessageRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
				 		// Listener for handling various error situations that might occur during the recording.
						public void onError(MediaRecorder mr, int what, int extra) {
							handleVoiceMessageRecordingError();
						};
				 	});
				    mVoiceMessageRecorder.prepare();
				    // start must follow prepare; a failure in either reaches the catch blocks,
				    // which discard the half-built recorder.
				    mVoiceMessageRecorder.start();
				    mVoiceMessageStartTime = new Date();
				    updateVoiceMessageDurationTextView();
				    // Switch the icon for canceling the recording into hint
				    ImageView cancelVoiceMessageHintImage = (ImageView) mView.findViewById(R.id.voiceMessageCancelHintImage);
				    cancelVoiceMessageHintImage.setImageResource(R.drawable.ic_toolbar_cancel_audio_message_hint);
					// Disable the Emoticon button
					setEmoticonsButtonStatus(false, false);
					// Update the share menu's items
					updateShareMenuItemVisibilityAndEnabledState();
				    // Show the voice message recording status area
				    mView.findViewById(R.id.voiceMessageRecordingStatusArea).setVisibility(View.VISIBLE);
				 	// Don't allow orientation change or cause sleep during the recording
					lockScreenLockAndOrientation();
				} catch(IOException e) {
					Log.e("ChatSessionFragment", "Couldn't start recording", e);
					handleVoiceMessageRecordingError();
				} catch(Exception e) {
					Log.e("ChatSessionFragment", "Couldn't start recording", e);
					handleVoiceMessageRecordingError();
				}
			}
		}
	}

	private boolean isRecordingVoiceMessage() {
		return mVoiceMessageRecorder != null;
	}

	/**
	 * Locks orientation and keeps the screen on, so rotation or sleep does not interrupt a
	 * recording.
	 */
	private void lockScreenLockAndOrientation() {
		if (getActivity() != null) {
			Utils.lockScreenOrientation(getActivity());
			if (getActivity().getWindow() != null) {
				getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}

	/**
	 * Undoes the lock by setting an unspecified orientation and clearing keep screen on; every
	 * stop path calls it, even when nothing is recording.
	 */
	private void releseScreenLockAndOrientation() {
		if (getActivity() != null) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			if (getActivity().getWindow() != null) {
				getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}

	/**
	 * Stops without sending and deletes the draft file.
	 */
	private void stopRecordingAndDiscardVoiceMessage() {
		releseScreenLockAndOrientation();
		if (isRecordingVoiceMessage()) {
			// Send stop recording
			stopRecordingVoiceMessage();
			// Delete file
			deleteVoiceMessageDraftFile();
		}
	}

	/**
	 * Order matters: stopping closes the file, sending renames it, and the delete then only
	 * removes a draft left when the rename failed or no send happened.
	 */
	private void stopRecordingAndSendVoiceMessage() {
		clearTextEditor();
		releseScreenLockAndOrientation();
		if (isRecordingVoiceMessage()) {
			// Send stop recording
			stopRecordingVoiceMessage();
			// Send and store
			sendVoiceMessage();
			// Delete file
			deleteVoiceMessageDraftFile();
		}
	}

	/**
	 * The recorder field is set to null in finally, so isRecordingVoiceMessage turns false even if
	 * stop or release throws. Editor and buttons are then re-enabled.
	 */
	private void stopRecordingVoiceMessage() {
		clearTextEditor();
		releseScreenLockAndOrientation();
		if (isRecordingVoiceMessage()) {
			mView.removeCallbacks(mVoiceMessageRecorderTimer);
			// Hide the voice message recording status area
			mView.findViewById(R.id.voiceMessageRecordingStatusArea).setVisibility(View.GONE);
			try {
				mVoiceMessageRecorder.stop();
				mVoiceMessageRecorder.release();
			} catch(Exception e) {
				// Failures while stopping the recorder are ignored.
			} finally {
				mVoiceMessageRecorder = null;
			}
			// Make writing and sending messages possible again
			updateShareMenuItemVisibilityAndEnabledState();
			mMessageEditor.setEnabled(true);
			setSendAndEmoticonsButtonStatus(true);
		}
	}

    @SuppressLint("SimpleDateFormat")
	private void updateVoiceMessageDurationTextView() {
    	Date now = new Date();
    	long durationMilliseconds = now.getTime() - mVoiceMessageStartTime.getTime();
    	TextView durationTextView = (TextView) mView.findViewById(R.id.voiceMessageDurationTextView);

    	durationTextView.setText(ChatUtils.millisecondsToDuration(mContext, durationMilliseconds));
    }

	/**
	 * Clears the editor, discards the recording and tells the user recording failed.
	 */
	private void handleVoiceMessageRecordingError() {
		clearTextEditor();
		stopRecordingAndDiscardVoiceMessage();
		Toast.makeText(getActivity(), getActivity().getString(R.string.chat_voice_message_recording_error), Toast.LENGTH_LONG).show();
	}

    /**
     * Creates the voice message folder if missing (one level only) and returns the fixed draft
     * path, so every recording writes to the same file.
     */
    private String createVoiceMessageDraftFile() throws IOException {
    	File voiceMessagesFolder = new File(getActivity().getFilesDir() + "/voicemessages");
    	if (!voiceMessagesFolder.exists()) {
    		voiceMessagesFolder.mkdir();
    	}
    	File draftFile = new File(voiceMessagesFolder.getAbsolutePath() + "/voicemsgdraft.amr");
    	return draftFile.getAbsolutePath();
    }

    private void deleteVoiceMessageDraftFile() {
        File draftFile = new File(getActivity().getFilesDir() + "/voicemessages/voicemsgdraft.amr");
        if (draftFile.exists()) {
        	draftFile.delete();
        }
    }
	
	/**
	 * Sends the recorded voice message draft through the file transfer activity
	 */
	private void sendVoiceMessage() {
		File source = null;
		String directory = getActivity().getFilesDir() + "/voicemessages";
		File destinationFile = null;
		source = new File(directory + "/voicemsgdraft.amr");
		if(source.exists()) {
			String fileName = UUID.randomUUID() + ".amr";
			destinationFile = new File(directory + "/" + fileName);
			if (source.renameTo(destinationFile)) {
				Intent intent = new Intent(getActivity().getApplicationContext(), FileTransferInitiateActivity.class);
				ArrayList<String> contacts = new ArrayList<String>();
				intent.setAction("fi.dormeza.rcshub.FILE_TRANSFER_FROM_APP");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (mIsGroupChat) {
					try {
						contacts.addAll(mChatSessionHandler.getParticipants());
						intent.putExtra("sessionId", mSessionId);
					} catch (Exception e) {
						Log.e("ChatSessionFragment", "Failed to get participants for voice message", e);
						Toast.makeText(mContext, getActivity().getString(fi.dormeza.rcshub.R.string.message_failed), Toast.LENGTH_LONG).show();
						return;
					}
				} else {
					contacts.add(mContact);
				}
				intent.putStringArrayListExtra("participants", contacts);
				intent.putExtra("groupChat", mIsGroupChat);
				intent.putExtra("fileName", destinationFile.getAbsolutePath());
				startActivity(intent);
			} else {
				handleVoiceMessageRecordingError();
			}
		}
	}
	
	/**
	 * Stops playing voice messages
	 */
	private void stopPlayingVoiceMessages() {
		VoiceMessagePlayer voiceMessagePlayer = VoiceMessagePlayer.getInstance(mContext);
		voiceMessagePlayer.removeListener(this);
		if(voiceMessagePlayer.isPlaying()) {
			voiceMessagePlayer.stop();
		}
	}
	
	/**
	 * Starts playing or pauses currently playing voice message 
	 * depending on the actual state and provided messageId.
	 * -if message is not playing it is started
	 * -if message is playing it is paused
	 * @param messageId id of the message which is to be played back
	 * @param messageFilename name of the message filename which is to be played back
	 */
	private void playVoiceMessage(String messageId, String messageFilename) {
		VoiceMessagePlayer voiceMessagePlayer = VoiceMessagePlayer.getInstance(mContext);
		voiceMessagePlayer.addListener(this);
		if(voiceMessagePlayer.getMessageId().equals(messageId) 
				&& voiceMessagePlayer.isPlaying()) {
			voiceMessagePlayer.pause();
		} else {
			voiceMessagePlayer.play(messageId, messageFilename);
		}
	}

	/**
	 * Redraws the rows so playback state shows, unless the fragment is detached.
	 */
	@Override
	public void onVoiceMessagePlayerStateChanged(
			VoiceMessagePlayer.State state,
			String messageId) {
		if(this.isDetached() == false) {
			mChatAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onVoiceMessagePlayerError(int error) {
		if(this.isDetached() == false) {
			Toast.makeText(getActivity(), getActivity().getString(fi.dormeza.rcshub.R.string.chat_voice_message_playback_error), Toast.LENGTH_LONG).show();
			mChatAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onVoiceMessagePlayerPositionChanged(int position,
			int duration,
			String messageId) {
		if(this.isDetached() == false) {
			mChatAdapter.notifyDataSetChanged();
		}
	}
	
    /**
     * start message store sync
     */
    private void startMessageStoreSync() {
        try {
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        MessageStoreSync mss = MessageStoreSync.getInstance();
                        if (mIsGroupChat) {
                            if (mChatSessionHandler != null) {
                                String contributionId = mChatSessionHandler
                                        .getContributionId();
                                if (contributionId != null
                                        && contributionId.length() > 0) {
                                    mss.startMessageStoreSyncByContributionId(
                                            mChatSessionHandler
                                                    .getContributionId(),false);
                                }
                            }
                        } else {
                            if (RcsSettings.getInstance()
                                    .getCustomerVariant()
                                    .equalsIgnoreCase("du")) {
                                //check is contributionId known:
                                if(mChatSessionHandler.getContributionId() != null) {
                                    //its known.
                                    Log.d("ChatSessionFragment","chatsessionhandler has contibution id stored lets use it");
                                    mss.startMessageStoreSyncByContact(mChatSessionHandler.getContributionId(),false);
                                } else {
                                    //does not know. we need to look data base if there is already conv with that user.
                                    Log.d("ChatSessionFragment","chatsessionhandler does not know exiting contribution id. lets look from data base are there any.");
                                    String cid = RichMessaging.getInstance().getFirstChatInfo(mContact);
                                    if(cid!=null) {
                                        Log.d("ChatSessionFragment","found contribution id: " + cid);
                                        //found old one. using it
                                        mss.startMessageStoreSyncByContact(cid,false);
                                    } else {
                                    //did not find any. just ignore
                                        Log.d("ChatSessionFragment","No contributionid found. just ignore");
                                    }
                                }
                            } else {
                                mss.startMessageStoreSyncByContact(mContact,false);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            };
            t.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * delete all chat conversation with a contact. works one to one and group
     * message.
     *
     */
    private void deleteConversationFromMessageStore() {
        if (RcsSettings.getInstance().isMessageStoreSupported()) {
            try {
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        try {
                            if (mIsGroupChat) {
                                if (mChatSessionHandler != null) {
                                    RichMessaging
                                            .getInstance()
                                            .setMessagesSyncStatusByContributionId(
                                                    mChatSessionHandler
                                                            .getContributionId(),
                                                    3);
                                }
                            } else {
                                RichMessaging.getInstance()
                                        .setMessagesSyncStatusByContact(mContact,
                                                3);
                            }
                            if (mRegistered) {
                                MessageStoreSync mss = MessageStoreSync
                                        .getInstance();
                                if (mIsGroupChat) {
                                    if (mChatSessionHandler != null) {
                                        mss.deleteMessage(
                                                mChatSessionHandler
                                                        .getContributionId(),
                                                null, true);

                                    }
                                } else {
                                    mss.deleteMessage(mContact, null, false);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                };
                t.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * refresh list from storage.
     */
    public void onRefreshList() {
        setRefreshMessagesStatusBarVisibility(true);
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    MessageStoreSync mss = MessageStoreSync.getInstance();
                    if (mIsGroupChat) {
                        if (mChatSessionHandler != null) {
                            mss.startMessageStoreSyncByContributionId(mChatSessionHandler
                                    .getContributionId(),true);
                        }
                    } else {
                        if (RcsSettings.getInstance().getCustomerVariant()
                                .equalsIgnoreCase("du")) {
                            mss.startMessageStoreSyncByContact(mChatSessionHandler.getContributionId(),true);
                        } else {
                            mss.startMessageStoreSyncByContact(mContact,true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                finally {
                	setRefreshMessagesStatusBarVisibility(false);
                }
            }
        };
        t.start();
    }

    /**
     * Shows/hides the status bar to indicate the user that messages are being refreshed.
     * Need to do on UI thread because is called from the background thread.
     * @param show
     */
    private void setRefreshMessagesStatusBarVisibility(final boolean show) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (show == true) {
                        mView.findViewById(R.id.refreshMessagesStatusLayout).setVisibility(View.VISIBLE);
                    } else {
                        mView.findViewById(R.id.refreshMessagesStatusLayout).setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    
    /**
     * Is chat possible?
     * 
     * @return True if IM or Standalone Messaging capability supported.
     */
    private boolean isChatPossible() {
        return ((mCapabilities.isImSessionSupported() 
                && RcsSettings.getInstance().isImSessionSupported()) || (mCapabilities
                .isStandAloneMessagingSupported() 
                && RcsSettings
                .getInstance().isStandaloneMessageAuth()));
    }

    /**
     * Start operator contacts activity and pick one ...
     */
    private void startPickContactsActivity() {
        Intent editactivity = new Intent(getActivity(),
                InviteContactsActivity.class);
        editactivity.putExtra("chat_select", true);
        editactivity.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        editactivity.putExtra("return_results", true);
        editactivity.putExtra("selection_mode_text", 4);
        int max = 10;

        if (mChatSessionHandler != null && RcsSettings.getInstance().getMaxChatSessions() != 0) {
            int a = mChatSessionHandler.getActiveChatSessionCount();
            if (a > RcsSettings.getInstance().getMaxChatSessions()) {
                max = 0;
            } else {
                max = RcsSettings.getInstance().getMaxChatSessions() - a;
            }
        }
        editactivity.putExtra("max_selection_count", max);
        getActivity().startActivityForResult(editactivity, 4);
    }

    /**
     * Holds the fragment weakly so queued messages do not keep it alive. Nothing runs once the
     * fragment is gone or its activity is finishing. Message 6 refreshes a contact's name and UI
     * data, redraws participants, and reloads group history.
     */
    static class ContactHandler extends Handler {
        private final WeakReference<ChatSessionFragment> mFragment;

        ContactHandler(ChatSessionFragment activity) {
            mFragment = new WeakReference<ChatSessionFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ChatSessionFragment activity = mFragment.get();

            if (activity != null && !((Activity) activity.mContext).isFinishing()) {
                switch (msg.what) {
                case 4: {
                    return;
                }
                case 6: {
                    Bundle b = msg.getData();
                    if (b == null) {
                        return;
                    }
                    ContactItem c = b.getParcelable("contact");
                    if (c == null) {
                        return;
                    }
                    if(activity.mChatSessionHandler == null) {
                        return;
                    }
                    activity.mChatSessionHandler.updateContactNameAndUiData(c);
                    activity.handleParticipantUpdate();
                    if (activity.mIsGroupChat) {
                        try {
                            activity.mChatSessionHandler.requestMessageHistoryForGroupChat();
                        } catch (Exception e) {
                        }
                    }
                    break;
                }
                default:
                    super.handleMessage(msg);
                }
            } else {
                Log.d("ChatSessionFragment", "ChatSessionFragment::handleMessage activity finishing");
            }
        }
    };

    class CapabilityIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles capability results for a contact in this chat. mCapabilities takes whichever
            // contact the broadcast concerns, and the menu and send button are refreshed. An
            // offline contact gets a store-and-forward warning in one-to-one chats; an online one
            // clears it. The capabilities are then copied onto the contact item and used for the
            // share state.
            if (intent.getAction().equals("fi.dormeza.rcshub.capability.CONTACT_CAPABILITIES")) {
                // Refresh capabilities
                try {

                    String phone = intent.getStringExtra("contact");
                    ContactInfo info = ContactsManager.getInstance()
                            .getContactInfo(phone);
                    // The contact info above is fetched before this null check, but only used
                    // inside it.
                    if (phone != null) {
                        if (mChatSessionHandler == null) {
                            return;
                        }
                        ContactItem contactItem = mChatSessionHandler
                                .getContactItemByNumber(phone);
                        if (contactItem != null) {
                            Capabilities capabilities = intent
                                    .getParcelableExtra("capabilities");
                            mCapabilities = capabilities;
                            getSherlockActivity().supportInvalidateOptionsMenu();
                            setSendAndEmoticonsButtonStatus(isChatPossible());
                            boolean gcSession = false;
                            try {
                                if (mIsGroupChat
                                        || mChatSessionHandler.isGroupChatSession()) {
                                    gcSession = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Update warning message
                            try {
                                // The warning shows only when IM is always on, chat is possible,
                                // the warning is enabled, the contact is offline, and the message
                                // would not go out as standalone.
                                if
                                        (RcsSettings.getInstance()
                                        .isImAlwaysOn()
                                        && isChatPossible()
                                        && RcsSettings
                                                .getInstance()
                                                .isStoreForwardWarningActivated()
                                        && info.getRegistrationState() == ContactInfo.REGISTRATION_STATUS_OFFLINE
                                        && !sendAsStandaloneMessage()) {
                                    ContactItem item = mChatSessionHandler
                                            .getContactItemByNumber(phone);
                                    String displayname = ChatUtils
                                            .getDisplayForContactItem(item);

                                    if (!gcSession) {
                                        ShowStatus(
                                                context.getResources()
                                                        .getString(
                                                                R.string.message_warn_sf,
                                                                displayname), 0,
                                                true);
                                        // A capability request is flagged again after the warning,
                                        // so the contact is asked again on the next request.
                                        mCapabilityRequestsNeeded = true;
                                    }

                                } else {
                                    // ShowStatus is called with empty text only when chat is
                                    // possible and the registration state is online.
                                    if (isChatPossible()
                                            && info.getRegistrationState() == ContactInfo.REGISTRATION_STATUS_ONLINE) {
                                        ShowStatus("", 0, false);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            return;
                        }
                        contactItem = mChatSessionHandler
                                .getContactItemByNumber(phone);
                        if (contactItem != null) {
                            contactItem.setCapabilities(mCapabilities);
                            mChatSessionHandler.updateContact(contactItem);
                            refreshChatContactList();
                            try {
                            	mShareMenu.setEnabled(isSharePossible(contactItem.getCapabilities()));
                            } catch (Exception e) { 
                            	mShareMenu.setEnabled(false);
                            }
                        } else {
                        	mShareMenu.setEnabled(false);
                        }
                    }
                } catch (Exception e) {
                }
            } else if (intent.getAction().equals(
                    ChatUtils.NEUSOFT_CHAT_REFRESH_SESSION)) {
                // When we are here it means that there was session refresh from
                // Notification
                refreshWithNewSession(intent);
            }
        }
    }
    
	/**
	 * Shows a progress dialog while the IM block flag for one address is set in the background.
	 * Blocking also ends a one-to-one session. On success the contact list is redrawn. The dialog
	 * is kept in a fragment field and replaced each time a task is built.
	 */
	private class BlockProgressTask extends AsyncTask<String, Void, Boolean>{
		private boolean mBlock;
		
		public BlockProgressTask(boolean block) {
			mBlock = block;
			mBlockDialog = new ProgressDialog(mContext);
		}
		
		@Override
		protected void onPreExecute() {
			if(mBlock) mBlockDialog.setMessage(getResources().getString(R.string.blocked_content_blocking_in_progress));
			else mBlockDialog.setMessage(getResources().getString(R.string.blocked_content_unblocking_in_progress));
			mBlockDialog.setButton(Dialog.BUTTON_POSITIVE, getResources().getString(R.string.label_close),
					new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	if ( ((Dialog)dialog).isShowing() ){
		                	dialog.dismiss();        	
		                }
		            }
		        });
			mBlockDialog.setCancelable(false);
			mBlockDialog.show();
		}
		
		@Override
		protected void onPostExecute(Boolean successful){
			try {
				if (mBlockDialog.isShowing()) {
					mBlockDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (successful){
				refreshChatContactList();
			}
		}

		@Override
		protected Boolean doInBackground(String... address) {
			try {
				ContactsApi contactsApi = new ContactsApi(mContext);
				if (address != null && address.length > 0) {
					contactsApi.setImBlockedForContact(address[0], mBlock);
					if (mBlock && mChatSessionHandler.isOne2OneChatSession()) {
						// If blocking contact, end current chat session
						mChatSessionHandler.endSession();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
	}
	
    /**
     * Handles touches on the voice message recorder button.
     * 
     * 
     */
    public class VoiceMessageRecordButtonTouchListener implements View.OnTouchListener {

    	/**
    	 * Voice message recording is started after a short delay from pressing the button down.
    	 * It will take previously used input method some time to hide itself if long press is on edit text field,
    	 * so we give time for that before starting voice recording.
    	 * 
    	 */
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			// A press closes the share menu, vibrates once for 100 ms and schedules the recording
			// start after the press delay, instead of starting at once.
			case MotionEvent.ACTION_DOWN:
				if(isShareMenuOpen()) {
					closeShareMenu();
				}
				Vibrator vibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
				// Vibrate only once for 100ms
				vibrator.vibrate(100);
				mView.postDelayed(mVoiceMessageRecorderTimer, VOICE_MESSAGE_RECORDING_START_DELAY_MS);
				break;
			// While recording, the cancel hint image shows whether releasing here would send or
			// discard.
			case MotionEvent.ACTION_MOVE:
				if(isRecordingVoiceMessage()) {
					if(allowAcceptOnActionUp(v, event)) {
						((ImageView)mView.findViewById(R.id.voiceMessageCancelHintImage)).setImageResource(R.drawable.ic_toolbar_cancel_audio_message_hint);
					} else {
						((ImageView)mView.findViewById(R.id.voiceMessageCancelHintImage)).setImageResource(R.drawable.ic_toolbar_cancel_audio_message_pressed);
					}
				}
				break;
			// Releasing during a recording sends it when the finger is still on the accept side,
			// otherwise discards it. Releasing before the delay ran cancels the pending start and
			// shows the hold-to-record hint.
			case MotionEvent.ACTION_UP:
				if(isRecordingVoiceMessage()) {
					if(allowAcceptOnActionUp(v, event)) {
						Log.d("ChatSessionFragment", "View.OnTouchListener, send voice message...");
						stopRecordingAndSendVoiceMessage();
					} else {
						Log.d("ChatSessionFragment", "View.OnTouchListener, discard voice message...");
						clearTextEditor();
						stopRecordingAndDiscardVoiceMessage();
					}
				} else {
					mView.removeCallbacks(mVoiceMessageRecorderTimer);
					Toast.makeText(getActivity(), getActivity().getString(fi.dormeza.rcshub.R.string.chat_record_voice_message_hint), Toast.LENGTH_LONG).show();
				}
			default:
				break;
			}
	        return false;
	    }
		
		/**
		 * Function which determines if the recorded voice message is accepted when the press is released.
		 * @param v
		 * @param event
		 * @return True if the touch is still on the accepting side of the recorder button
		 */
		@SuppressLint("NewApi")
		private boolean allowAcceptOnActionUp(View v, MotionEvent event) {
			// Uses screen coordinates of the button. Left-to-right layouts accept while the finger
			// is at or right of the button's left edge; right-to-left layouts mirror this using
			// the right edge. Example: left edge at 600 px and release at x 550 discards the
			// message.
			boolean allowAccept = false;
			int recorderButton[] = new int[2];
    		v.getLocationOnScreen(recorderButton);
    		Rect recorderButtonRect = new Rect(recorderButton[0], recorderButton[1], recorderButton[0] + v.getWidth(), recorderButton[1] + v.getHeight());
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && 
    			(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_LAYOUTDIR_RTL) != 0) {
    			allowAccept = (event.getRawX() <= recorderButtonRect.right);
    		} else {
    			allowAccept = (event.getRawX() >= recorderButtonRect.left);
    		}
    		return allowAccept;
		}
    }
}
