package fi.dormeza.rcshub.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.ext.SatelliteMenu;
import android.widget.ImageView;
import android.widget.Toast;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.ContactItem;
import fi.dormeza.rcshub.application.ContactStatusObserver;
import fi.dormeza.rcshub.application.InviteContactsActivity;
import fi.dormeza.rcshub.filetransfer.FileTransferInitiateActivity;
import fi.dormeza.rcshub.provider.eab.ContactsManager;
import fi.dormeza.rcshub.provider.messagestore.MessageStoreSync;
import fi.dormeza.rcshub.provider.messaging.RichMessaging;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.api.client.capability.Capabilities;
import fi.dormeza.rcshub.service.api.client.contacts.ContactInfo;
import fi.dormeza.rcshub.service.api.client.contacts.ContactsApi;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Chat session fragment
 *
 */
public class ChatSessionFragment extends ChatSessionFragmentBase implements ContactStatusObserver, IChatSessionFragment, IContactListInterface, IChatMessageListListener, IVoiceMessagePlayerListener {
	/**
	 * Delay for voice message recording start after the recorder button has been pressed down.
	 * By default it is 0.5 seconds.
	 */
	public static int VOICE_MESSAGE_RECORDING_START_DELAY_MS = 500;
	
	private ProgressDialog mBlockDialog;
	
	private View mView = null;

	protected Context mContext = null;

	private String mSessionId = null;

	private boolean mIsGroupChat = false;

	private boolean mRegistered = false;

	private Handler mHandler = new ContactHandler(this);

	protected String mSubject = null;

	protected GenericChatSessionHandler mChatSessionHandler = null;

	protected boolean mCapabilityRequestsNeeded = false;

	Capabilities mCapabilities = null;

	private String mContact = null;

	protected ChatMessageCursorAdapter mChatAdapter = null;
	
	private SatelliteMenu mShareMenu = null;
	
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
			// The draft is moved to a fresh UUID name before sending, so the next recording, which
			// reuses voicemsgdraft.amr, cannot overwrite the file being transferred. If there is
			// no draft, the method does nothing.
			if (source.renameTo(destinationFile)) {
				Intent intent = new Intent(getActivity().getApplicationContext(), FileTransferInitiateActivity.class);
				ArrayList<String> contacts = new ArrayList<String>();
				intent.setAction("fi.dormeza.rcshub.FILE_TRANSFER_FROM_APP");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// In a group chat every current participant is a recipient and the session id
				// travels with the intent. In a one-to-one chat the single contact is the
				// recipient.
				if (mIsGroupChat) {
					try {
						contacts.addAll(mChatSessionHandler.getParticipants());
						intent.putExtra("sessionId", mSessionId);
					} catch (Exception e) {
						Log.e("ChatSessionFragment", "Failed to get participants for voice message", e);
						Toast.makeText(mContext, getActivity().getString(fi.dormeza.rcshub.R.string.message_failed), Toast.LENGTH_LONG).show();
						// If the participant list cannot be read, the user sees a failure toast
						// and no transfer activity is started.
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
				// A failed rename leaves the draft in place and no transfer is started.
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
		// The listener is removed again only in stopPlayingVoiceMessages().
		voiceMessagePlayer.addListener(this);
		// This toggles playback. Pressing the message that is playing pauses it. A different
		// message, or the same one while it is not playing, goes to play().
		if(voiceMessagePlayer.getMessageId().equals(messageId) 
				&& voiceMessagePlayer.isPlaying()) {
			voiceMessagePlayer.pause();
		} else {
			voiceMessagePlayer.play(messageId, messageFilename);
		}
	}

	@Override
	public void onVoiceMessagePlayerStateChanged(
			VoiceMessagePlayer.State state,
			String messageId) {
		// Player callbacks can arrive at any time, so the list is refreshed only while the
		// fragment is not detached.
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
            // The sync runs off the calling thread. Any exception inside it is dropped silently.
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        MessageStoreSync mss = MessageStoreSync.getInstance();
                        if (mIsGroupChat) {
                            if (mChatSessionHandler != null) {
                                String contributionId = mChatSessionHandler
                                        .getContributionId();
                                // A group chat is synced only when the handler exists and has a
                                // non-empty contribution id. Otherwise nothing is synced.
                                if (contributionId != null
                                        && contributionId.length() > 0) {
                                    mss.startMessageStoreSyncByContributionId(
                                            mChatSessionHandler
                                                    .getContributionId(),false);
                                }
                            }
                        } else {
                            // For the "du" variant, a one-to-one chat is synced by contribution id
                            // rather than by contact. If the handler has none, the first stored
                            // chat info for the contact is tried. If that is null too, no sync
                            // starts.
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
        // Nothing happens unless the message store is supported.
        if (RcsSettings.getInstance().isMessageStoreSupported()) {
            try {
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        try {
                            if (mIsGroupChat) {
                                if (mChatSessionHandler != null) {
                                    // Local rows are marked with sync status 3 first, on every
                                    // call. The remote delete that follows runs only while
                                    // mRegistered is true.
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
                                    // A one-to-one delete goes by contact with the group flag
                                    // false. A group delete goes by contribution id with the flag
                                    // true.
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
        // The status bar is shown before the thread starts. The finally block hides it on every
        // path, including after an exception and return.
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
                            // In the "du" variant a one-to-one refresh uses the handler's
                            // contribution id instead of the contact.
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
        // The background sync threads call this method, so view changes are posted through
        // mHandler rather than made on the calling thread. Failures such as a missing mView are
        // only logged.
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
        // mCapabilities must be non-null here. Chat counts as possible when IM session or
        // standalone messaging is supported by both the contact and the local settings.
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
        // The default limit of 10 applies when there is no handler or the max-sessions setting is
        // 0. Otherwise the limit is the number of free sessions: with a max of 5 and 2 active, 3
        // contacts may be picked. When the active count is at or above the max, the limit is 0.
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
        // Request code 4 is started on the hosting activity, so the result reaches the activity's
        // onActivityResult.
        getActivity().startActivityForResult(editactivity, 4);
    }

    /**
     * 
     * Adds new contacts to a chat session.
     *
     */
    private class AddParticipantsToSession extends
            AsyncTask<ArrayList<ContactItem>, Integer, Long> {
        protected Long doInBackground(ArrayList<ContactItem>... ids) {
            try {
                ArrayList<ContactItem> newpartici = (ArrayList<ContactItem>) ids[0];
                String ninfo = mSubject;
                // The session is flagged as restarted before the new participants and the subject
                // are passed on.
                mChatSessionHandler.setIsRestarted(true);
                mChatSessionHandler.addParticipants(newpartici, ninfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The result is always null. Failures are only printed.
            return null;
        }
    }

    /**
     * The handler is static and holds the fragment weakly, so queued messages do not keep a closed
     * fragment alive.
     */
    static class ContactHandler extends Handler {
        private final WeakReference<ChatSessionFragment> mFragment;

        ContactHandler(ChatSessionFragment activity) {
            mFragment = new WeakReference<ChatSessionFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ChatSessionFragment activity = mFragment.get();

            // mContext must be an Activity for this cast. Messages are dropped once the fragment
            // is gone or the activity is finishing.
            if (activity != null && !((Activity) activity.mContext).isFinishing()) {
                switch (msg.what) {
                case 4: {
                    return;
                }
                // Message 6 carries the updated contact under "contact". Its name and UI data are
                // refreshed, then the participants, and in a group chat the history is requested
                // again. Missing data or a missing handler ends handling silently.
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
            if (intent.getAction().equals("fi.dormeza.rcshub.capability.CONTACT_CAPABILITIES")) {
                // Refresh capabilities
                try {

                    String phone = intent.getStringExtra("contact");
                    ContactInfo info = ContactsManager.getInstance()
                            .getContactInfo(phone);
                    if (phone != null) {
                        if (mChatSessionHandler == null) {
                            return;
                        }
                        ContactItem contactItem = mChatSessionHandler
                                .getContactItemByNumber(phone);
                        // Capability updates for numbers outside this session are ignored.
                        if (contactItem != null) {
                            Capabilities capabilities = intent
                                    .getParcelableExtra("capabilities");
                            // mCapabilities always holds the capabilities from the latest
                            // broadcast. In a group chat that means whichever participant reported
                            // last.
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
                                if
                                        (RcsSettings.getInstance()
                                        .isImAlwaysOn()
                                        && isChatPossible()
                                        && RcsSettings
                                                .getInstance()
                                                .isStoreForwardWarningActivated()
                                        && info.getRegistrationState() == 2
                                        && !sendAsStandaloneMessage()) {
                                    ContactItem item = mChatSessionHandler
                                            .getContactItemByNumber(phone);
                                    String displayname = ChatUtils
                                            .getDisplayForContactItem(item);

                                    // The store-and-forward warning is shown only outside group
                                    // chat sessions. Showing it also sets
                                    // mCapabilityRequestsNeeded.
                                    if (!gcSession) {
                                        ShowStatus(
                                                context.getResources()
                                                        .getString(
                                                                R.string.message_warn_sf,
                                                                displayname), 0,
                                                true);
                                        mCapabilityRequestsNeeded = true;
                                    }

                                } else {
                                    // ShowStatus is called with empty text only when chat is
                                    // possible and the registration state is 1.
                                    if (isChatPossible()
                                            && info.getRegistrationState() == 1) {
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
                            	// The share menu follows the contact's capabilities. Any error
                            	// while checking them disables it.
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
    
	private class BlockProgressTask extends AsyncTask<String, Void, Boolean>{
		private boolean mBlock;
		
		public BlockProgressTask(boolean block) {
			mBlock = block;
			// Every task replaces the shared mBlockDialog with a new dialog.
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
			// The dialog cannot be cancelled with back. It closes only through its Close button or
			// when the task finishes.
			mBlockDialog.setCancelable(false);
			mBlockDialog.show();
		}
		
		@Override
		protected void onPostExecute(Boolean successful){
			try {
				// The user may already have closed the dialog with its button, so it is dismissed
				// only if still showing.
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
				// With no address nothing is changed, yet the task still reports success and the
				// contact list is refreshed.
				if (address != null && address.length > 0) {
					contactsApi.setImBlockedForContact(address[0], mBlock);
					// Blocking the contact ends the current one-to-one session. Unblocking leaves
					// the session as it is.
					if (mBlock && mChatSessionHandler.isOne2OneChatSession()) {
						// If blocking contact, end current chat session
						mChatSessionHandler.endSession();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// On failure the contact list is not refreshed.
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
			// Recording starts only after the delay. If the finger lifts before the timer fires,
			// the timer is cancelled on ACTION_UP and a hint is shown instead.
			case MotionEvent.ACTION_DOWN:
				if(isShareMenuOpen()) {
					closeShareMenu();
				}
				Vibrator vibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
				// Vibrate only once for 100ms
				vibrator.vibrate(100);
				mView.postDelayed(mVoiceMessageRecorderTimer, VOICE_MESSAGE_RECORDING_START_DELAY_MS);
				break;
			case MotionEvent.ACTION_MOVE:
				if(isRecordingVoiceMessage()) {
					// While recording, the cancel hint image shows whether releasing at the
					// current position would send or discard.
					if(allowAcceptOnActionUp(v, event)) {
						((ImageView)mView.findViewById(R.id.voiceMessageCancelHintImage)).setImageResource(R.drawable.ic_toolbar_cancel_audio_message_hint);
					} else {
						((ImageView)mView.findViewById(R.id.voiceMessageCancelHintImage)).setImageResource(R.drawable.ic_toolbar_cancel_audio_message_pressed);
					}
				}
				break;
			// Releasing on the accept side sends the recording. Releasing past the button edge on
			// the other side clears the editor and discards it. This case falls through to
			// default, which only breaks.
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
	        // Returning false lets the view's own touch handling run as well.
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
			boolean allowAccept = false;
			int recorderButton[] = new int[2];
    		v.getLocationOnScreen(recorderButton);
    		// Screen coordinates are used so the bounds compare directly with getRawX().
    		Rect recorderButtonRect = new Rect(recorderButton[0], recorderButton[1], recorderButton[0] + v.getWidth(), recorderButton[1] + v.getHeight());
    		// The layout direction flag exists only from API 17. In RTL layouts the accept side is
    		// left of the button's right edge; otherwise it is right of its left edge. For
    		// example, with the left edge at x=100 in LTR, a release at rawX 80 discards and one
    		// at 120 sends.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && 
    			(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_LAYOUTDIR_RTL) != 0) {
    			allowAccept = (event.getRawX() <= recorderButtonRect.right);
    		} else {
    			allowAccept = (event.getRawX() >= recorderButtonRect.left);
    		}
    		return allowAccept;
		}
    }
	
	private class ParticipantInfoDialog extends Dialog {
        public ParticipantInfoDialog(Context context) {
                super(context);
                // The title feature must be requested before any content is set, which is why it
                // is done in the constructor.
                requestWindowFeature(Window.FEATURE_NO_TITLE); // no title
        }
	}
}
