package fi.dormeza.rcshub.chat;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.ContactItem;
import fi.dormeza.rcshub.application.ContactStatusObserver;
import fi.dormeza.rcshub.provider.messaging.RichMessaging;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.api.client.ClientApiUtils;
import fi.dormeza.rcshub.service.api.client.messaging.InstantMessage;
import fi.dormeza.rcshub.utils.CustomEditText;
import fi.dormeza.rcshub.utils.PhoneUtils;
import fi.dormeza.rcshub.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatSessionFragment extends ChatSessionFragmentBase implements ContactStatusObserver,
		IChatSessionFragment, IContactListInterface,
		IChatMessageListListener,IVoiceMessagePlayerListener {

	/** View. */
	private View mView = null;
	/** Context. */
	protected Context mContext = null;

	/** FirstMessage. */
	private InstantMessage mFirstMessage = null;
	/** IsOriginatingNewGroupChat. */
	private boolean mIsOriginatingNewGroupChat = false;
	/** SessionId. */
	private String mSessionId = null;
	/** IsGroupChat. */
	private boolean mIsGroupChat = false;
	/** MessageCount. */
	private int mMessageCount = 0;
	/** FileSendOngoing. */
	private boolean mFileSendOngoing = false;
	/** Registered. */
	private boolean mRegistered = false;
	/** Handler. */
	private Handler mHandler = new ContactHandler(this);
	/** Typing. */
	protected TextView mTyping;
	/** TypingLayout. */
	protected LinearLayout mTypingLayout;
	/** MessageEditor. */
	protected CustomEditText mMessageEditor;
	/** Subject. */
	protected String mSubject = null;
	/** ForwardMessageId. */
	private static String mForwardMessageId = null;
	/** ChatSessionHandler. */
	protected GenericChatSessionHandler mChatSessionHandler = null;
	/** MessageCompositionStatusSender. */
	protected MessageCompositionStatusSender mMsgCompositionStatusSender = null;

	private void setBackgroundImage() {
		Log.d("ChatSessionFragment", "setBackgroundImage");
		try {
			// Dual-pane layouts set the background on this fragment's view. Single-pane layouts
			// set it on the whole window.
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
		try {
			if (intent != null) {
				boolean isEmptyView = intent.getBooleanExtra("showEmptyView", false);
				if(!isEmptyView) {
					//show chat layout
					mView.findViewById(R.id.emptyChatView).setVisibility(View.GONE);
					mView.findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);
				}
			}

			// The current handler is deactivated and torn down before the fields are reset and
			// doOnCreate runs, so the new intent starts from an empty state. Teardown exceptions
			// are swallowed so the reset below still happens.
			if (mChatSessionHandler != null)
				mChatSessionHandler.ToggleActive(false);
			doOnDestroy();
		} catch (Exception e) {
		}

		if (mTyping != null) {
			mTyping.setText("");
			mTypingLayout.setVisibility(View.GONE);

		}
		// These fields are cleared before doOnCreate so values from the previous chat do not carry
		// over.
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

		// The handler is activated again only after doOnCreate has built it for the new intent.
		if (mChatSessionHandler != null)
			mChatSessionHandler.ToggleActive(true);
	}

	
	/**
	 * Show Is Typing Status
	 */
	private void ShowStatus(final String status,
			final int autoRemovalInterval, final boolean isTyping) {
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
							// The delayed call passes the opposite isTyping flag, so it takes the
							// hiding branch and never posts again. For example, a typing status
							// with interval 5000 is cleared about 5 s later.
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
		String contact = intent.getStringExtra("contact");
		String sessionId = intent.getStringExtra("sessionId");
		String oldSessionId = intent.getStringExtra("replacedSessionId");
		String contributionId = intent.getStringExtra("contributionId");
		String subject = intent.getStringExtra("subject");
		boolean isStoredAndForwardMsg = intent.getBooleanExtra("isStoreAndForward", false);

		// A replaced session id, not store-and-forward and a contact already in this chat means
		// the session is rebuilt. The new handler reuses the old contact map. The callback moves
		// from the old handler to the new one so events reach this fragment from only one of them.
		if (oldSessionId != null && !isStoredAndForwardMsg
				&& (mChatSessionHandler.getContactItemByNumber(contact) != null)) {
			HashMap<String, ContactItem> contacts = mChatSessionHandler
					.getChatContactsHashMap();
			mChatSessionHandler.removeCallback(mChatEventsCallback);
			mChatSessionHandler.finalize();

			mSessionId = sessionId;
			mChatSessionHandler = new GenericChatSessionHandler(getActivity()
					.getApplicationContext(), sessionId, contacts,
					contributionId);
			mChatSessionHandler.addCallback(mChatEventsCallback);
			mMsgCompositionStatusSender = null;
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
			// Otherwise the existing handler is kept and only its session id is swapped.
			// Store-and-forward intents leave the session untouched in both branches.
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

				// The typing indicator is cleared when the toolbar comes back.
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
		String number = null;
		Uri contactData = intent.getData();
		// Without a data URI the number comes from the "contact" extra. A query that fails or
		// returns no rows gives null.
		if (contactData == null)
			number = intent.getStringExtra("contact");
		else {
			try {
				Cursor c = getActivity().managedQuery(contactData, null, null,
						null, null);
				if (c.moveToNext()) {
					number = c.getString(c.getColumnIndex(Phone.NUMBER));
				} else {
					// The activity manages the cursor from managedQuery.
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
		// The editor is disabled only when no contacts remain in the chat.
		if (mChatSessionHandler.getAllContacts().size() == 0) {
			if (mMessageEditor != null) {
				mMessageEditor.setEnabled(false);
				mMessageEditor.setSelected(false);
				mMessageEditor.makeSoftInputVisible(false);
			}
		}
	}

	private void disableChat() {
		if (mMessageEditor != null) {
			mMessageEditor.setEnabled(false);
			mMessageEditor.setSelected(false);
			mMessageEditor.makeSoftInputVisible(false);
		}
		setSendAndEmoticonsButtonStatus(false);
	}

	private boolean isGroupChatFinishedByUserChoice() {
		if (mIsGroupChat && mChatSessionHandler != null) {
			String contributionId = mChatSessionHandler
					.getGroupChatDataBaseId();
			int status = RichMessaging.getInstance().getGroupChatStatus(
					contributionId);
			// Status 21 is read from the stored group chat record, not from the live session.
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
		// Chat is not re-enabled for a group chat with status 21.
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
			
			// Delete is always offered and always last. The other entries vary, so the clicked
			// index is mapped back through itemList, not a fixed position.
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
									DialogMenuItem menuItem = (DialogMenuItem) itemList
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
		String ret = "";
		// Types not listed get an empty title.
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
		// Other statuses give an empty title.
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
		// Statuses 2, 17 and 20 all show the same failed text.
		case 2:
		case 17:
		case 20:
			ret = getString(R.string.message_item_failed);
			break;
		}

		return ret;
	}

	protected boolean allowForwardOptionForMessage(int msgType, int status) {
		boolean isAllowForwardMessage = false;
		switch (msgType) {
		case 3:
		case 10:
		case 2:
		case 9:
			// Types 3 and 10 can always be forwarded here. Types 2 and 9 can be forwarded only
			// with status 1 or 5.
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

			// In group chat, for types 3 and 2, the result depends only on the service running and
			// sharing being possible, and replaces the status check above.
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
			// Text types can be forwarded only while registered.
			isAllowForwardMessage = mRegistered;
			break;
		}

		return isAllowForwardMessage;
	}

	protected boolean allowResendOptionForMessage(int msgType, int status) {
		boolean isAllowResendFileMessage = false;
		switch (msgType) {
		case 3:
		case 10:
			// Statuses 2, 20 and 17 are the ones getFtMessageStatusString titles as failed,
			// cancelled and declined.
			if ((status == 2
					|| status == 20 || status == 17)) {
				isAllowResendFileMessage = true;
			} else {
				isAllowResendFileMessage = false;
			}

			// In group chat the status check above is replaced by the service and share check.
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
			// Text is resent only on status 2, and in group chat only while the group chat is not
			// ended.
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

	protected boolean allowSendSmsOptionForMessage(int msgType, int status) {
		boolean isAllowResendAsMessageType = false;

		switch (msgType) {
		case 1:
		case 5:
			// SMS fallback on status 2 is always offered in group chat. In one-to-one chat it is
			// offered only when IM always-on is off.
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
					// The stored size is in bytes and the setting is compared in KB. For example,
					// 3,145,728 bytes becomes 3072, so with a maximum of 3000 no retry is offered.
					// Integer division truncates, so anything under 1024 bytes counts as 0.
					filesize /= 1024;
					int maxFileSize = RcsSettings.getInstance()
							.getMaxFileTransferSize();
					if (filesize > maxFileSize) {
						return isAllowRetryFileTransferMessage;
					}
				}

				// Retry is offered only with HTTP file transfer. In group chat, file transfer must
				// also be supported in the group.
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
		// Ids match the DialogMenuItem ids, for example 6 resend, 4 SMS, 11 retry, 12 forward and
		// 5 delete. Unknown ids do nothing.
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
				// These are the same types that allowForwardOptionForMessage gates on
				// registration. They are forwarded as chat text, and all other types as a file.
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

	private void openShare(String fileName) {
		try {
			String mime_type = Utils.returnMimetype(fileName);
			// A null name and a missing file show the same error dialog.
			if (fileName != null) {
				File imgFile = new File(fileName);
				if (imgFile.exists()) {
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(imgFile), mime_type);
					// The file is handed to a viewer chosen by its MIME type.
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

	private void acceptShare(String sessionId, String messageId) {
		try {
			int statusType = RichMessaging.getInstance().getMessagesIntData(
					messageId, "status");
			boolean fileShareType = mChatSessionHandler
					.isFttpFtSession(sessionId);

			// An HTTP transfer with status 20 is downloaded again. A non-HTTP transfer is accepted
			// and receiving starts. An HTTP transfer in any other state is left as is.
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

			// The notification is cleared in every branch that does not throw.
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

	public void resendFtMessage(String messageId) {
		if (messageId != null) {
			try {
				int sessionStatus = mChatSessionHandler
						.getFtSessionState(messageId);

				if (sessionStatus == 2
						|| sessionStatus == 20
						|| sessionStatus == 17) {
					try {
						// Nothing is resent while another file send is ongoing.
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

							// Geolocation pushes are resent from their stored data. Other files
							// also pass their compressed image copy.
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

				// The notification is cleared even when the state is not resendable.
				ChatSessionUtils.cancelNotification(messageId, getActivity());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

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
				// The id is held in a static field, shared by all instances of this fragment,
				// while the contact picker is open.
				mForwardMessageId = messageId;
				startPickContactsActivity();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void resendChatMessage(String messageId) {
		if (messageId != null) {
			try {
				String messageText = mChatSessionHandler
						.getMessagesStringData(messageId,
								"_data");
				if (messageText != null) {
					try {
						// The text is sent as a new message and then the original entry is
						// deleted. If sending throws, the original is kept and a toast is shown.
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

	public void sendMessageAsSms(String messageId) {
		try {
			List<ContactItem> recipientsList = mChatSessionHandler
					.getAllContactItems();
			String messageText = mChatSessionHandler.getMessagesStringData(
					messageId, "_data");
			ArrayList<String> recipients = new ArrayList<String>();
			for (ContactItem contact : recipientsList) {
				// Contacts without a well-formed SMS address are dropped, so the recipient list
				// may be empty.
				if (PhoneUtils.isWellFormedSmsAddress(contact.getPhoneNumber())) {
					recipients.add(contact.getPhoneNumber());
				}
			}

			Utils.openSmsEditorWithMessage(mContext, recipients, messageText,
					false);

		} catch (Exception e) {
		}
	}
}
