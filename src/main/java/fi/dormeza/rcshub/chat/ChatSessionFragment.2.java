package fi.dormeza.rcshub.chat;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ext.SatelliteMenu;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.ContactItem;
import fi.dormeza.rcshub.application.ContactPhoneNumbers;
import fi.dormeza.rcshub.application.ContactStatusObserver;
import fi.dormeza.rcshub.contactsobserver.NotificationService;
import fi.dormeza.rcshub.provider.eab.ContactsManager;
import fi.dormeza.rcshub.provider.messaging.RichMessaging;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.LauncherUtils;
import fi.dormeza.rcshub.service.api.client.ClientApiUtils;
import fi.dormeza.rcshub.service.api.client.capability.Capabilities;
import fi.dormeza.rcshub.service.api.client.capability.CapabilityApi;
import fi.dormeza.rcshub.service.api.client.eventslog.EventsLogApi;
import fi.dormeza.rcshub.service.api.client.messaging.InstantMessage;
import fi.dormeza.rcshub.utils.CustomEditText;
import fi.dormeza.rcshub.utils.Utils;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * IM session fragment
 */
public class ChatSessionFragment
		extends ChatSessionFragmentBase
		implements ContactStatusObserver, IChatSessionFragment, IContactListInterface, IChatMessageListListener,
		IVoiceMessagePlayerListener {

    /**
     * Static, so the value is shared by every instance of this fragment.
     */
    private static String mForwardMessageId = null;

    private View mView = null;

    protected Context mContext = null;
    private InstantMessage mFirstMessage = null;
    private boolean mIsOriginatingNewGroupChat = false;
    private boolean mWaitParticipantsInGroupChat = false;
    private boolean mIsReadOnlyContact = false;
    private boolean mAutoaccept = false;

    /**
     * Session identifier
     */
    private String mSessionId = null;

    /**
     * Activity status
     */
    private boolean mIsActivityCreated = false;

    /**
     * Is group chat
     */
    private boolean mIsGroupChat = false;

    /**
     * File send operation ongoing flag
     */
    private boolean mFileSendOngoing = false;

    /**
     * Chat contacts list
     */
    protected ChatContactListAdapter mContactsAdapter;

    /**
     * Registered to service
     */
    private boolean mRegistered = false;

    /**
     * Message store sync done flag
     */
    private boolean mMessageStoreSyncDone = !RcsSettings.getInstance().isMessageStoreSupported();

    /**
     * The group chat subject field
     */
    protected String mSubject = null;

    /**
     * Chat session handler
     */
    protected GenericChatSessionHandler mChatSessionHandler = null;

    /**
     * Composing participants list
     */
    ArrayList<String> composingParticipants = new ArrayList<String>();

    /**
     * Intent receiver for capabilities
     */
    CapabilityIntentReceiver mReceiver = null;

    /**
     * Capability requests needed
     */
    protected boolean mCapabilityRequestsNeeded = false;

    /**
     * Contact capabilities
     */
    Capabilities mCapabilities = null;

    /**
     * Chat edit
     */
    protected CustomEditText mMessageEditor;

    /**
     * Is typing text view
     */
    protected TextView mTyping;

    /**
     * Linear layout containing is typing text
     */
    protected LinearLayout mTypingLayout;

    /**
     * Contact phone number
     */
    private String mContact = null;

    /**
     * Share menu
     */
    private SatelliteMenu mShareMenu = null;

    /**
     * The maximum chat message length the user can type in one message
     */
    private int mMaximumChatMessageLength = RcsSettings.getInstance().getMaxChatMessageLength();

    /**
     * Shows the soft keyboard unless a voice message is being recorded
     */
    private Runnable mSoftInputInitialVisibilityHandler = new Runnable() {

		@Override
		public void run() {
			Log.d("ChatSessionFragment", "timer expired, show vkb");

			// Skipped during voice recording so the keyboard does not cover the recorder.
			if (!isRecordingVoiceMessage()) {
				mMessageEditor.makeSoftInputVisible(true);
			}
		}
	};

    /**
     * Sets up the chat screen from the launching intent or, after recreation, from the saved
     * bundle. mView must already be inflated. Only the empty-view check tolerates a null intent;
     * the other branch reads the intent directly.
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

			// The singleton must exist before the group status lookups that follow.
			if (RichMessaging.getInstance() == null) {
				RichMessaging.createInstance(mContext);
			}

        // Capabilities API intent receiver 
			mReceiver = new CapabilityIntentReceiver();
			// One receiver instance covers both actions, so unregistering it once removes both
			// registrations.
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

			// The keyboard starts hidden. The delayed runnable below can show it when the launcher
			// asked for it.
			mMessageEditor.makeSoftInputVisible(false);

      // Set editor action listener to handle Done action
			mMessageEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Done hides the keyboard and consumes the event. Returning false for other
					// actions leaves them to default handling.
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

			// Without an activated service the send and emoticon buttons are disabled. A failure
			// there is only printed, so setup continues.
			if (!isServiceActivated) {
				try {
					setSendAndEmoticonsButtonStatus(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Start the RCS service if it is not running
				if (mContext != null) {
					// The service is started only when activated and not already running. A null
					// context skips the check.
					if (!ClientApiUtils.isServiceStarted(mContext)) {
						LauncherUtils.launchRcsService(getActivity().getApplicationContext(), false);
					}
				}
			}

			String contactDisplayname = intent.getStringExtra("contactDisplayname");
			String contributionId = intent.getStringExtra("contributionId");

			// Stays 0 without a contribution id, so none of the status-21 checks below match.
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
			if (savedInstanceState == null) {
				mSessionId = intent.getStringExtra("sessionId");
				mIsGroupChat = intent.getBooleanExtra("isGroupChat", false);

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

				// More than one inactive participant forces group mode, even when the isGroupChat
				// extra was false.
				if (inactiveParticipants.size() > 1) {
					mIsGroupChat = true;
				}

				mIsOriginatingNewGroupChat = intent.getBooleanExtra("newOriginatingGroupChat", false);
				mAutoaccept = intent.getBooleanExtra("autoAccept", false);

				// Waiting for participants applies only to a newly originated group chat while
				// registered, when store-and-forward for group chat is not supported.
				mWaitParticipantsInGroupChat = !RcsSettings.getInstance().isGroupChatStoreForwardSupported() && mIsOriginatingNewGroupChat && mIsGroupChat && mRegistered;

				if (intent.getBooleanExtra("isOriginator", false)) {
					mCapabilityRequestsNeeded = true;
				}

				// A contact item from the intent is used as is. Otherwise the number comes from
				// the intent URI and is looked up. If both fail, a placeholder holding one primary
				// mobile number is built, and only that placeholder gets its alias and name filled
				// in below.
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
					// The condition reduces to "group chat without a session id". Every other case
					// marks the contact connected.
					if (mIsGroupChat && (!mIsGroupChat || mSessionId == null)) {
						contactItem.setState("disconnected");
					} else {
						contactItem.setState("connected");
					}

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
					Capabilities capabilities = contactItem.getCapabilities();
					if (capabilities == null) {
						capabilities = ContactsManager.getInstance().getContactCapabilities(mContact);
						contactItem.setCapabilities(capabilities);
					}
					// In a one-to-one chat with the service activated, capabilities are requested
					// again when neither file transfer nor geolocation push is supported. Missing
					// capabilities always trigger a request.
					if (capabilities != null) {
						if (!mIsGroupChat && isServiceActivated) {
							if (!capabilities.isFileTransferSupported() && !capabilities.isGeolocationPushSupported()) {
								mCapabilityRequestsNeeded = true;
							}
						}
					} else {
						mCapabilityRequestsNeeded = true;
					}
					// 14 is the default when no group status is looked up. Participants whose
					// status is 13 or 19 are left out of the contact list.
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

					// Defaults to true, so a bundle without the key does not start another sync.
					mMessageStoreSyncDone = savedInstanceState.getBoolean("MessageStoreSyncDone", true);
					mCapabilities = savedInstanceState.getParcelable("capabilities");
					if (mCapabilities != null) {
						if (!mCapabilities.isFileTransferSupported()) {
							mCapabilityRequestsNeeded = true;
						}
					}
					mSessionId = savedInstanceState.getString("sessionId");
					final String messageUnderWriting = savedInstanceState.getString("currentText");
					// On restore, contributionId is replaced from the bundle only for group chats.
					mIsGroupChat = savedInstanceState.getBoolean("groupChat", false);
					mAutoaccept = savedInstanceState.getBoolean("autoAccept", false);

					if (mIsGroupChat) {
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

					// The typing text and the draft are restored only when nobody is composing.
					// Otherwise the composing notification owns the status line.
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
			// contributionId may be cleared just below, so the original value is kept. Handler
			// lookup, the database id and per-participant status queries use the original. A newly
			// built handler and the group draft lookup use the possibly cleared one.
			String origContributionId = contributionId;
			if (RichMessaging.getInstance() != null) {
				RelativeLayout relativeLayout = (RelativeLayout) mView.findViewById(R.id.ChatBottomToolbar);
				
				// A group status of 21 hides the toolbar and menu and shows the "you have left"
				// text. contributionId is cleared, so a newly built handler gets no contribution
				// id and no group draft is restored.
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
			// The group lookup runs only if no one-to-one handler was found. Participant lists
			// that are still null or empty are filled from the handler.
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
			if (mIsGroupChat) {
				for (int i = 0; i < activeParticipants.size(); i++) {
					ContactItem contactItem = activeParticipants.get(i);
					if (contactItem != null && !chatContacts.containsKey(contactItem)) {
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

				for (int i = 0; i < inactiveParticipants.size(); i++) {
					ContactItem contactItem = inactiveParticipants.get(i);
					if (contactItem != null && !chatContacts.containsKey(contactItem.getPhoneNumber())) {
						int participantStatus = 14;
						if (origContributionId != null) {
							participantStatus = RichMessaging.getInstance().getGroupChatStatusForContact(origContributionId, contactItem.getPhoneNumber());
						}

						// && binds tighter than ||. The participant is disconnected unless its
						// status is 12 or 24, and always when the group status is 21.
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
				// Shown after 500 ms. The runnable does nothing while a voice message is being
				// recorded.
				mMessageEditor.postDelayed(mSoftInputInitialVisibilityHandler, 500);
			}

        // Contact List Adapter
			mContactsAdapter = new ChatContactListAdapter(ChatSessionFragment.this, mContext, R.layout.chat_contactlist_row, R.id.chatContactListDisplayname, chatContacts);
			// A new handler is built only when none was reused. Group participants start
			// disconnected. One-to-one history uses the single active participant's number,
			// falling back to mContact.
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
				// For a reused handler the contact list is refreshed, and the chat UI is disabled
				// if the group chat has finished.
				if (mChatSessionHandler.isGroupChatFinished()) {
					disableChatUI();
				}

			}

			// The subtitle is the first active participant's number, else the first inactive
			// one's, else null.
			String subtitleString = null;
			if (activeParticipants != null && activeParticipants.size() > 0 && activeParticipants.get(0) != null) {
				subtitleString = activeParticipants.get(0).getPhoneNumber();
			} else if (inactiveParticipants != null && inactiveParticipants.size() > 0 && inactiveParticipants.get(0) != null) {
				subtitleString = inactiveParticipants.get(0).getPhoneNumber();
			}
			getSiltaActivity().setSubtitle(subtitleString);

			// The waiting text appears only while no participant is active. The send button is
			// enabled in both branches, and otherwise the waiting flag is cleared.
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

			if (mSubject != null) {
				updateSubjectToDatabase(mSubject);
			} else {
				// The first message is read only when no subject was given.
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
				// Runs after the bundle restore, so a stored draft replaces text restored from the
				// bundle whenever one of these branches applies.
				mMessageEditor.setText(NotificationService.getOneToOneDraftMessage(mContact));
			} else if (contributionId != null) {
				mMessageEditor.setText(NotificationService.getGroupChatDraftMessage(contributionId));
			}

			refreshChatContactHeader();

			// Set before the possible early return below, so it is true on both paths.
			mIsActivityCreated = true;
			if (mContact != null) {
				ContactItem ci = intent.getParcelableExtra("contactItem");

				// true in single-pane layout, or for a one-to-one chat whose intent contact item
				// is flagged Neusoft or RCS, or when isRcsContact accepts the number.
				boolean isNeusoftContact = false;
				// Check the contact item flags and isRcsContact as well
				if (!Utils.isDualPaneLayoutSupported(getActivity())
						|| !(mIsGroupChat || ci == null || (!ci.isNeusoftContact() && !ci.isRcsContact())) || isRcsContact(mContact))
					isNeusoftContact = true;

				updateInviteToSiltaButtonVisibility(isNeusoftContact,mContact);

				// Returning early skips the service-activation check, registration as the active
				// chat session and the message store sync.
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
			// Reached only when the unavailable-contact branch above did not return.
			NotificationService.setActiveChatSession(this);
			// The sync runs at most once per fragment, because the flag is set straight after it
			// starts.
			if (!mMessageStoreSyncDone) {
				startMessageStoreSync();
				mMessageStoreSyncDone = true;
			}
		}
	}
}
