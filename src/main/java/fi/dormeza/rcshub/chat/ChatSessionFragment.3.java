package fi.dormeza.rcshub.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.ContactItem;
import fi.dormeza.rcshub.application.ContactListObserver;
import fi.dormeza.rcshub.application.ContactStatusObserver;
import fi.dormeza.rcshub.contactsobserver.NotificationService;
import fi.dormeza.rcshub.provider.eab.ContactsManager;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.api.client.capability.Capabilities;
import fi.dormeza.rcshub.utils.CustomEditText;
import fi.dormeza.rcshub.utils.PhoneUtils;
import fi.dormeza.rcshub.utils.Utils;
import java.util.ArrayList;
import java.util.Arrays;

public class ChatSessionFragment extends ChatSessionFragmentBase implements ContactStatusObserver, IChatSessionFragment, IContactListInterface,
		IChatMessageListListener, IVoiceMessagePlayerListener {

	private View mView = null;
	private ContactListObserver mContactListObserver = null;
	protected Context mContext = null;
	private Cursor mCursor = null;
	private boolean mWaitParticipantsInGroupChat = false;
	private boolean mViewActive = false;
	private boolean mIsActivityCreated = false;
	private boolean mIsGroupChat = false;
	private MediaRecorder mVoiceMessageRecorder = null;
	private View.OnTouchListener mTouchListener;
	private int mMessageCount = 0;
	private boolean mFileSendOngoing = false;
	private Handler mHandler = new ContactHandler(this);
	private ParticipantInfoDialog mParticipantInfoDialog;

	protected GenericChatSessionHandler mChatSessionHandler = null;

	protected TextView mTyping;
	protected LinearLayout mTypingLayout;
	protected CustomEditText mMessageEditor;
	protected ChatContactListAdapter mContactsAdapter;
	ArrayList<String> composingParticipants = new ArrayList<String>();

	CapabilityIntentReceiver mReceiver = null;
	Capabilities mCapabilities = null;
	private String mContact = null;

	protected ChatMessageCursorAdapter mChatAdapter = null;
	private ListView mChatMessageList = null;

	private Runnable mSoftInputInitialVisibilityHandler = new Runnable() {

		@Override
		public void run() {
			Log.d("ChatSessionFragment", "timer expired, show vkb");
			// The keyboard is not shown while a voice message is being recorded.
			if (!isRecordingVoiceMessage()) {
				mMessageEditor.makeSoftInputVisible(true);
			}

		}
	
	};
	
	private void updateInviteToSiltaButtonVisibility(boolean isRcsContact, final String contact) {
		View inviteButton = mView.findViewById(R.id.invitePeopleToSiltaButton);
		// The button is offered only for a well-formed SMS address of a one-to-one, non-RCS
		// contact. The literal text "null" is rejected as well.
		if (!isRcsContact && !mIsGroupChat && contact != null && !contact.equals("null") && PhoneUtils.isWellFormedSmsAddress(contact)) {
			inviteButton.setVisibility(View.VISIBLE);
			inviteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.openSmsEditorWithMessage(mContext, Arrays.asList(new String[]{contact}), getString(R.string.invite_to_silta_sms_text), true);
				}
			});
		} else {
			// The click listener is cleared so a hidden button holds no reference to an earlier
			// contact.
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
		// Any file send is treated as finished once the fragment returns to the foreground.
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
		// Teardown exceptions are swallowed so a failure here never escapes onDestroy.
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
		// Recording is discarded, not sent, when the fragment stops.
		stopRecordingAndDiscardVoiceMessage();
		stopPlayingVoiceMessages();
		this.mViewActive = false;
	}
	
	/**
	 * Teardown order matters here. Callbacks and listeners are detached before the draft is saved
	 * and before the session handler is handed over or finalized, and the handler reference is
	 * cleared last.
	 */
	private void doOnDestroy() {
		Log.d("ChatSessionFragment", "doOnDestroy");
		this.mIsActivityCreated = false;
		NotificationService.removeActiveChatSession(this);
		if (this.mMessageEditor != null) {
			mMessageEditor.makeSoftInputVisible(false);
			// The keyboard runnable is posted on the editor with a delay. Removing it keeps it
			// from firing after teardown.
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
		// Each API listener is removed before its API is disconnected, and the field is nulled so
		// teardown cannot run twice on it.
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
			// The draft text is keyed by contribution id for group chats and by the first active
			// contact for one-to-one chats.
			if (this.mIsGroupChat) {
				NotificationService.setGroupChatDraftMessage(this.mChatSessionHandler.getContributionId(), this.mMessageEditor.getText()
						.toString());
			} else {
				NotificationService.setOneToOneDraftMessage(this.mChatSessionHandler.getActiveContacts().get(0), this.mMessageEditor.getText()
						.toString());
			}
			// With exactly one active contact and a live session, ownership of the handler passes
			// to NotificationService and finalization is deferred. The session therefore outlives
			// this fragment.
			if (!this.mChatSessionHandler.getActiveContacts().isEmpty() && this.mChatSessionHandler.getActiveContacts().size() == 1 && this.mChatSessionHandler.isSessionAliveWithContact(this.mChatSessionHandler.getActiveContacts().get(0))) {
				try {
					NotificationService.setSessionHandlerWithContact(this.mChatSessionHandler, this.mChatSessionHandler.getActiveContacts().get(0));
					this.mChatSessionHandler.setLateFinalize(true);

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (mChatSessionHandler.isSessionAlive()) {
				try {
					NotificationService.setSessionHandler(this.mChatSessionHandler, this.mChatSessionHandler.getGroupSessionId());
					this.mChatSessionHandler.setLateFinalize(true);

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					// Finalize only if NotificationService does not hold this group handler. A
					// handler it holds stays alive unless the session has finished, in which case
					// its registration and saved draft are dropped.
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
		// Cleared so nothing later in the fragment touches a handler that is now finalized or
		// owned elsewhere.
		this.mChatSessionHandler = null;
		this.mIsGroupChat = false;
	}

	void refreshChatContactList() {
		if (this.mContactsAdapter != null) {
			// An empty filter restores the full, unfiltered contact list.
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
				// Updates arriving while the activity is finishing are dropped.
				if (!getActivity().isFinishing()) {

					Message msg = mHandler.obtainMessage();
					Bundle bundle = new Bundle();
					// The list is cloned before being handed to the handler, so later changes the
					// caller makes to its list do not reach the queued message.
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
		// Only contacts that belong to this chat trigger a UI update.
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

	void showIsComposingEvent(String remote, boolean status) {

		// Nothing happens for a "stopped" event from someone not listed. The list never holds the
		// same participant twice.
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

	void updateComposingNotif() {
		try {
			if (this.composingParticipants == null) {
				this.composingParticipants = new ArrayList<String>();
			}
			// An empty list hides the typing line, except in a group chat still waiting for
			// participants, where that line stays in use.
			if (this.composingParticipants.size() == 0) {
				if (!this.mIsGroupChat || !this.mWaitParticipantsInGroupChat) {
					this.mTyping.setText("");
					this.mTypingLayout.setVisibility(View.GONE);
				}

			} else {
				String composingText = "";
				// With two or more typists only the count is shown. With one, the name comes from
				// the contact item, or is left blank if the number has no contact.
				if (this.composingParticipants.size() > 1) {
					composingText = getResources().getString(R.string.chat_many_people_are_typing, this.composingParticipants.size());
				} else {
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


	private void handleParticipantUpdate() {
		try {
			refreshChatContactHeader();
			refreshChatContactList();
			getSiltaActivity().supportInvalidateOptionsMenu();
			// The first time a group chat gains participants, the waiting state ends. The typing
			// line is cleared, input is enabled, and the keyboard is shown after 20 ms if it had
			// been held back.
			if (mIsGroupChat && mChatSessionHandler.getActiveContactItems().size() > 0) {

				if (mTyping != null) {
					this.mTyping.setText("");
					this.mTypingLayout.setVisibility(View.GONE);
				}
				if (mIsGroupChat && isFileTransferSupportedInGroupChat()) {
					updateShareMenuItemVisibilityAndEnabledState();
				}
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

	public void setWallpaper() {
		final CharSequence[] items = { getResources().getString(R.string.setup_background_image_use_default), getResources().getString(R.string.setup_background_image_from_gallery) };

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(getResources().getString(R.string.setup_background_image)).setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Item 0 restores the default background by deleting the stored image and clearing
				// the setting. Any other item opens the gallery picker.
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

	private void startSelectFileActivity() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// EXTRA_LOCAL_ONLY is only available from API 11.
		if (Build.VERSION.SDK_INT >= 11) {
			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		}
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		int requestCode = 2;
		// The request is started on the activity, so the result arrives in the activity's
		// onActivityResult, not in this fragment's.
		getActivity().startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.ft_select_file)), requestCode);
	}

	private void setSendAndEmoticonsButtonStatus(boolean status) {
		ImageButton chat_send_button = (ImageButton) mView.findViewById(R.id.chat_send_button);
		boolean hasDraftMessage = false;
		boolean canShare = false;
		boolean chatPossible = false;
		String trimmedValue = this.mMessageEditor.getText().toString().trim();
		if (trimmedValue.length() > 0) {
			hasDraftMessage = true;
		}
		// For a one-to-one chat, capabilities are fetched once and then reused. Group chats always
		// count as chat-possible.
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
				// With no text to send and sharing possible, the send button turns into a record
				// button. It works by touch (press and hold) rather than by click, so the other
				// listener is cleared.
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
	
	private void setEmoticonsButtonStatus(boolean status, boolean disable) {
		boolean isRecording = false;
		ImageButton chat_emoticons_button = (ImageButton) mView.findViewById(R.id.chat_emoticons_button);
		// From API 19 the emoticons button is always hidden.
		if (Build.VERSION.SDK_INT >= 19) {
			chat_emoticons_button.setVisibility(View.GONE);
		} else {
			if (chat_emoticons_button != null) {
				isRecording = (mVoiceMessageRecorder != null);
				// Emoticons are disabled while recording. The disable flag also disables the
				// message editor in that case.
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
	
	private void loadMessageList( Cursor chatMessagesCursor) {
		// The previous cursor is closed before a new one is taken, because the adapter only ever
		// owns one.
		if (mCursor != null) {
			mCursor.close();
		}
		// Without a session handler no adapter takes ownership of the new cursor, so it is closed
		// here.
		if(mChatSessionHandler == null) {
			chatMessagesCursor.close();
		} else {
			ListView mChatMessageList = (ListView) mView.findViewById(R.id.chatListView);
			mChatMessageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
			mChatAdapter = new ChatMessageCursorAdapter(this, mContext, chatMessagesCursor, mChatSessionHandler);
			mCursor = chatMessagesCursor;
			mChatAdapter.setContactItemMap(mChatSessionHandler.getChatContactsHashMap());
			mChatMessageList.setAdapter(mChatAdapter);
			mChatMessageList.setOnTouchListener(mTouchListener);
			mMessageCount = mChatAdapter.getCount();
			// The list opens at the first unread message rather than at the bottom.
			mChatMessageList.setSelection(getFirstUnreadMessagePosition(mCursor));
			mChatAdapter.registerDataSetObserver(mDataSetObserver);

				
			// A view keeps a single touch listener, so this replaces mTouchListener set above.
			// While the share menu is open, a touch only closes it and is consumed.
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
}
