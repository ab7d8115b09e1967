package fi.dormeza.rcshub.chat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.ext.SatelliteMenu;
import android.view.ext.SatelliteMenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.ContactItem;
import fi.dormeza.rcshub.application.ContactStatusObserver;
import fi.dormeza.rcshub.application.SiltaFragmentActivity;
import fi.dormeza.rcshub.filetransfer.FileTransferInitiateActivity;
import fi.dormeza.rcshub.provider.eab.ContactsManager;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.api.client.contacts.ContactInfo;
import fi.dormeza.rcshub.utils.CustomEditText;
import fi.dormeza.rcshub.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Chat screen for one session: handles incoming file transfer size checks, the share menu and
 * voice message recording.
 */
public class ChatSessionFragment extends ChatSessionFragmentBase implements ContactStatusObserver, IChatSessionFragment, IContactListInterface, IChatMessageListListener, IVoiceMessagePlayerListener {

	/**
	 * This index is static, so every instance shares it.
	 */
	private static int mCurrentItemIndex = -1;

	private View mView = null;

	protected Context mContext = null;

	private String mSessionId = null;

	private boolean mViewActive = false;

	private boolean mIsActivityCreated = false;

	/**
	 * Is group chat flag
	 */
	private boolean mIsGroupChat = false;
    /**
     * Voice message recorder
     */
    private MediaRecorder mVoiceMessageRecorder = null;

    /**
     * The start time of the recording of the voice message
     */
    private Date mVoiceMessageStartTime = new Date();

    protected CustomEditText mMessageEditor;

	/**
	 * Chat session handler
	 */
	protected GenericChatSessionHandler mChatSessionHandler = null;

	/**
	 * Flag for a pending capability request
	 */
	protected boolean mCapabilityRequestsNeeded = false;

	private String mContact = null;

	private SatelliteMenu mShareMenu = null;
	
	/**
	 * The keyboard visibility seen in the last layout pass. It is only updated below xxhdpi.
	 */
	private boolean mIsVkbVisible= false;

	/**
	 * Throws if messageId is null. Rejects transfers over the max size, asks the user above the
	 * warning size, and otherwise starts receiving.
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

			int totalSize = mChatSessionHandler.getMessagesTotalSize(messageId);
			// Integer division rounds the byte count down to whole KB, so 2047 bytes counts as 1
			// KB.
			totalSize /= 1024;

			// A limit of 0 turns that check off. If reading the settings failed, both limits stay
			// 0 and every transfer falls through to the accept branch.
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
					// Only non-FTTP sessions are accepted at this point. FTTP ones go to the
					// receiving service with autoAccept false.
					if (!mChatSessionHandler.isFttpFtSession(messageId)) {
						// Accept
						mChatSessionHandler.AcceptShareSession(messageId, messageId);
						autoAccept = true;
					}
					startFileReceivingService(messageId, autoAccept);
				}
			}
			// The notification is cleared on reject, warning and accept alike, but not when the
			// handler call throws RemoteException.
			ChatSessionUtils.cancelNotification(messageId, getActivity());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private void showWarningSizeDialog(final String msgId) {
		// Ask for confirmation
		new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.ft_warning_size_dlg_title_receive)).setMessage(getResources().getString(R.string.ft_warning_size_dlg_content))
				.setCancelable(false).setPositiveButton(getResources().getString(2131230783), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							// The dialog can be answered long after it was shown, so the session
							// state is read again before acting.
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
							// Any state other than 2 is cancelled when the user declines.
							if (mChatSessionHandler.getFtSessionState(msgId) != 2) {
								mChatSessionHandler.CancelShareSession(msgId);
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}).show();
	}

	@Override
	String getContactForCapabilityRequest() {
		String s = null;
		// This is a one-shot request. The flag is cleared even when no usable contact is returned,
		// and the literal string "null" counts as no contact.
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
	 * Always null in a group chat, and also when the contact is null or the string "null".
	 */
	public String getCurrentContact() {
		if (!isGroupChat() && mContact != null && !mContact.equals("null"))
			return mContact;
		else
			return null;
	}

	/**
	 * Uses the contact for one-to-one chats and the group session id otherwise. May still be null
	 * if no handler is set.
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
	 * The arguments are stored under the keys "intent", "index" and "view", with tabCount kept
	 * under "view".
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

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		// While recording, every key event is consumed so it never reaches the editor.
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
	
	@SuppressLint("NewApi")
	private void initShareMenu() {
		mShareMenu = (SatelliteMenu) mView.findViewById(R.id.share_menu);
		// 140 dp becomes pixels for this screen, so a density of 2.0 gives a distance of 280 px.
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
		// From ICS on, a single gallery item (id 3) replaces the separate image (id 1) and video
		// (id 2) gallery items.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			items.add(new SatelliteMenuItem(3, R.drawable.share_menu_gallery_button_selector));
		} else {
			items.add(new SatelliteMenuItem(2, R.drawable.share_menu_gallery_video_button_selector));
			items.add(new SatelliteMenuItem(1, R.drawable.share_menu_gallery_button_selector));
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the bounds are decoded, with no bitmap allocated. The gallery icon width becomes
		// the fixed size of every menu item.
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
			// The root view minus this view's height gives the keyboard height. A gap of 150 px or
			// more is taken as the keyboard being shown.
			mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				public void onGlobalLayout() {
					if (mView != null && mView.getRootView() != null) {
						int heightDiff = mView.getRootView().getHeight() - mView.getHeight();
						if (heightDiff < 150) {
							// mIsVkbVisible makes sure the menu reacts only when the state
							// changes, not on every layout pass.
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
		// The session id is only sent for group chats. If reading it fails, the intent goes out
		// without it.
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

		// The file transfer screen opens 600 ms after the menu click rather than at once.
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

	boolean isFileTransferSupportedInGroupChat() {
		// Group file transfer is allowed if any one of these conditions holds.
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
			// Blocking is checked only for one-to-one chats. A blocked contact gets the unblock
			// query and nothing is recorded.
			if (!mIsGroupChat && mContact != null && ContactsManager.getInstance().isImBlockedForContact(mContact)) {
				// Contact is blocked
				String contactDisplayName = mChatSessionHandler.getContactName(mContact, mContext);
				showUnblockContactQuery(contactDisplayName, mContact);
			} else {
				try {
					// Any playing voice message is stopped before the microphone is taken.
					stopPlayingVoiceMessages();
					mVoiceMessageRecorder = new MediaRecorder();
				    // MediaRecorder needs this order: source, output format, encoder, output file,
				    // prepare, then start. Any other order throws, and the catch below discards
				    // the recording.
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
				 	// Restarting right after the send gives one message per limit reached, so a
				 	// long recording becomes several voice messages that each reuse the same draft
				 	// path.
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
		// A non-null recorder is the only recording flag. Every stop path must set it back to
		// null, or dispatchKeyEvent keeps swallowing keys.
		return mVoiceMessageRecorder != null;
	}

	private void lockScreenLockAndOrientation() {
		if (getActivity() != null) {
			Utils.lockScreenOrientation(getActivity());
			if (getActivity().getWindow() != null) {
				getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}

	private void releseScreenLockAndOrientation() {
		if (getActivity() != null) {
			// This resets the orientation to unspecified instead of restoring the earlier value.
			// It is also called when nothing is being recorded.
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			if (getActivity().getWindow() != null) {
				getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}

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
	 * The recorder is stopped before sending so the draft file is complete. The draft is deleted
	 * only after sendVoiceMessage returns.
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

	private void stopRecordingVoiceMessage() {
		clearTextEditor();
		releseScreenLockAndOrientation();
		if (isRecordingVoiceMessage()) {
			mView.removeCallbacks(mVoiceMessageRecorderTimer);
			// Hide the voice message recording status area
			mView.findViewById(R.id.voiceMessageRecordingStatusArea).setVisibility(View.GONE);
			try {
				// stop() throws if too little audio was captured. The finally block resets the
				// state even then, so the fragment can always record again.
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
    	// Time since the recording started, updated again by the recorder timer.
    	long durationMilliseconds = now.getTime() - mVoiceMessageStartTime.getTime();
    	TextView durationTextView = (TextView) mView.findViewById(R.id.voiceMessageDurationTextView);

    	durationTextView.setText(ChatUtils.millisecondsToDuration(mContext, durationMilliseconds));
    }

	/**
	 * The draft is discarded, never sent, whatever step failed.
	 */
	private void handleVoiceMessageRecordingError() {
		clearTextEditor();
		stopRecordingAndDiscardVoiceMessage();
		Toast.makeText(getActivity(), getActivity().getString(R.string.chat_voice_message_recording_error), Toast.LENGTH_LONG).show();
	}

    /**
     * The draft path is fixed, so only one draft can exist at a time. The file is not created
     * here, only its path is returned.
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
        // This path must stay the same as the one built in createVoiceMessageDraftFile.
        File draftFile = new File(getActivity().getFilesDir() + "/voicemessages/voicemsgdraft.amr");
        if (draftFile.exists()) {
        	draftFile.delete();
        }
    }
}
