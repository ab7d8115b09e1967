package fi.dormeza.rcshub.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.text.InputType;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.ext.SatelliteMenu;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.actionbarsherlock.view.MenuItem;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.ContactItem;
import fi.dormeza.rcshub.application.ContactStatusObserver;
import fi.dormeza.rcshub.ipcall.IpCallIntentApi;
import fi.dormeza.rcshub.ipcall.IpCallService;
import fi.dormeza.rcshub.presence.PresenceUtils;
import fi.dormeza.rcshub.provider.eab.ContactsManager;
import fi.dormeza.rcshub.provider.messaging.RichMessaging;
import fi.dormeza.rcshub.provider.messaging.RichMessagingData;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.api.client.capability.Capabilities;
import fi.dormeza.rcshub.service.api.client.contacts.ContactInfo;
import fi.dormeza.rcshub.service.api.client.messaging.InstantMessage;
import fi.dormeza.rcshub.service.api.client.presence.PresenceInfo;
import fi.dormeza.rcshub.utils.CustomEditText;
import fi.dormeza.rcshub.utils.FileUriUtils;
import fi.dormeza.rcshub.utils.ImageUtils;
import fi.dormeza.rcshub.utils.Smileys;
import fi.dormeza.rcshub.utils.TextFormatter;
import fi.dormeza.rcshub.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatSessionFragment extends ChatSessionFragmentBase implements ContactStatusObserver,IChatSessionFragment,
		IContactListInterface,IChatMessageListListener,IVoiceMessagePlayerListener{
	
	
	private View mView = null;
	protected Context mContext = null;

	private InstantMessage mFirstMessage = null;
	private boolean mWaitParticipantsInGroupChat = false;

	private String mSessionId = null;
	private boolean mIsGroupChat = false;

	private Handler mHandler = new ContactHandler(this);
	
	protected String mSubject = null;
	/**
	 * Static, so the id is shared by every instance of this fragment until the forward result
	 * clears it.
	 */
	private static String mForwardMessageId = null;
	
	protected CustomEditText mMessageEditor;
	
	protected TextView mTyping;
	protected LinearLayout mTypingLayout;
	
	
	protected GenericChatSessionHandler mChatSessionHandler = null;
	protected MessageCompositionStatusSender mMsgCompositionStatusSender = null;
	protected MenuItem mCallMenuItem = null;
	protected MenuItem mVoipCallMenuItem = null;
	
	Capabilities mCapabilities = null;
	
	private String mContact = null;
	private Uri mImageCaptureUri = null;
	private Uri mSelectedImageCropped = null;
	private SatelliteMenu mShareMenu = null;
	
	protected ChatContactListAdapter mContactsAdapter;
	private ParticipantInfoDialog mParticipantInfoDialog;
	/**
	 * A dialog with no title bar, holding the group chat participant list.
	 */
	private class ParticipantInfoDialog extends Dialog {
        public ParticipantInfoDialog(Context context) {
            super(context);
            
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }

	private void onOptionsItemGroupInfoSelected(){
		Log.d("ChatSessionFragment","onOptionsItemGroupInfoSelected");
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogContent = inflater.inflate(R.layout.group_chat_info_layout, null);
		
		ListView participantList = (ListView) dialogContent.findViewById(R.id.participantListView);
		participantList.setAdapter(mContactsAdapter);
		
		mParticipantInfoDialog = new ParticipantInfoDialog(mContext);
		mParticipantInfoDialog.setContentView(dialogContent);
		
		// A group chat the user chose to end cannot take new participants, so the add button is
		// hidden.
		if(isGroupChatFinishedByUserChoice()){
			dialogContent.findViewById(R.id.addParticipantsButton).setVisibility(View.GONE);
		}else {
			View addParticipants = dialogContent.findViewById(R.id.addParticipantsButton);
			addParticipants.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View button) {
					onOptionsItemAddParticipantsSelected();
					// The dialog is dismissed and released once the add-participants flow has
					// started.
					mParticipantInfoDialog.dismiss();
					mParticipantInfoDialog = null;
				}
			});
		}
		mParticipantInfoDialog.setCanceledOnTouchOutside(true);
		mParticipantInfoDialog.show();
	}
	
	private File mTemporaryFile;
	
	
	public void onOptionsItemCallSelected() {
		// Calls are only for one-to-one chats with the call item present. A missing dialer is
		// silently ignored.
		if(mCallMenuItem != null && !mIsGroupChat){
			try {				
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:" + mContact));
			    startActivity(intent);
			}catch(ActivityNotFoundException e){
				
			}
		}
	}
	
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
	        	
				// The subject is kept only in the field; the header refresh below writes it to the
				// database for group chats.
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
	
	private void onEmoticonsButtonClick() {
		
		if (isShareMenuOpen()) {
			closeShareMenu();
		}
		
		// Emoticons stay unavailable once the group chat has finished, though an open share menu
		// is still closed.
		if (!mChatSessionHandler.isGroupChatFinished()) {
			ImageButton btn = (ImageButton) mView.findViewById(R.id.chat_emoticons_button);
			btn.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	    	Smileys.showSmileyDialog(mContext, mMessageEditor, getResources());
	 	}
	}	
	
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
		
		// In a single-pane layout with the share menu open, back only closes the menu.
		if (!Utils.isDualPaneLayoutSupported(mContext) && isShareMenuOpen()) {
			mShareMenu.close();
		} else {
			// The soft keyboard is hidden first. Finishing waits 300 ms so the keyboard can close
			// before the activity goes away.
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
		// The activity is finished only when this fragment is hosted by SiltaChatActivity; in any
		// other host, back does nothing further here.
		if (getActivity() instanceof SiltaChatActivity) {
			getActivity().finish();
		}
	}

	
	public void onSendButtonClick() {
		// Nothing is sent without a handler or with an empty editor.
		if (mChatSessionHandler == null || mMessageEditor.getText().length() == 0){
			return;
		}
	
		// For a contact blocked for IM nothing is sent yet. The editor text stays in place until
		// the user agrees to unblock.
		if(!mIsGroupChat && mContact != null && ContactsManager.getInstance().isImBlockedForContact(mContact)){
			//Contact is blocked for IM: ask for unblocking before sending
			String name = mChatSessionHandler.getContactName(mContact,mContext);
			showUnblockContactQuery(name, mContact);
			return;	
		}
		
		//Otherwise, send the message
		sendEditorText();
		clearTextEditor();
		
		// In a group chat the share menu state is refreshed after each send.
		if(mIsGroupChat && isFileTransferSupportedInGroupChat()) {
  			updateShareMenuItemVisibilityAndEnabledState();
  		}
	}
	
	private void showUnblockContactQuery(String name, final String number){
		new AlertDialog.Builder(mContext).setTitle(getResources().getString(R.string.unblock_contact_dlg_title))
			.setMessage(getResources().getString(R.string.unblock_contact_in_chat_dlg_content,name))
		.setCancelable(true)
		.setPositiveButton(getResources().getString(2131230783), 
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Unblocking runs in the background and the message is sent right away without
					// waiting for it to finish.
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
			// The composition status is completed even when sending threw an exception.
			mMsgCompositionStatusSender.messageCompleted();
		}		
	}
	
	
	private boolean sendAsStandaloneMessage() {
		
		boolean useStandalone = false; 
		
		// Standalone messaging needs the setting on and either unknown capabilities or
		// capabilities that support it.
		if(RcsSettings.getInstance().isUseStandaloneMessagingEnabled() && 
			(mCapabilities == null || mCapabilities.isStandAloneMessagingSupported())) {
			 
			if(!mIsGroupChat && RcsSettings.getInstance().isUseStandaloneMessagingEnabled()){
				useStandalone = true;
			}
			else if(RcsSettings.getInstance().isStandaloneMessageAuth() && !mIsGroupChat && mContact != null) {
				ContactInfo info = ContactsManager.getInstance().getContactInfo(mContact);
				
				if(info.getRegistrationState() == 2 || 
						info.getRegistrationState() == 0) 
				{
					useStandalone = true;
				}
			}
		}
		return useStandalone;
	}

	
	private void clearTextEditor(){
		if (mMessageEditor != null) {				
			mMessageEditor.setText("");			
		}
	}
	
	

	void refreshChatContactHeader() {
		
		String contactsString = mChatSessionHandler.getContactsForHeader();
		Log.d("ChatSessionFragment","refreshChatContactHeader contactString: "+contactsString);
		
		List<String> tmpParticipants = mChatSessionHandler.getAllContacts();
				
		// The group flag is read back only from a live session; a dead session keeps the flag it
		// had, so a converted chat stays a group chat.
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

			// Any session with more than one participant is shown as a group chat, even when the
			// handler does not report one.
			mIsGroupChat = true;
			// The title comes from the first that applies: the explicit subject, then the first
			// message's text, then the default group chat label. Whichever wins is also written to
			// the database, and an empty string is written in the last case.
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
	
	
	private void updateSubjectToDatabase(String subject){
		Log.d("ChatSessionFragment","updateSubjectToDatabase, session id: "+mSessionId);
		Log.d("ChatSessionFragment","updateSubjectToDatabase, subject: "+subject);
		Log.d("ChatSessionFragment","updateSubjectToDatabase, participant count: "+mChatSessionHandler.getAllContacts().size());
		
		// Without a session id the group session id is the fallback key, and then only when it is
		// not empty.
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
	
	private void updateSubjectByContributionId(String subject, String contributionId) {
		// A null id or subject writes nothing. The update touches every row whose chat_id matches,
		// and notifyChange lets observers of the provider reload.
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
	
	
	@Override
	@SuppressLint({ "InlinedApi", "NewApi" })
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 1 adds participants, 2 returns a picked image, 3 returns the crop started
		// in startCropImageActivity, 4 returns the contacts to forward a message to.
		if (requestCode == 1) {	
			if(resultCode==Activity.RESULT_OK){			
				ArrayList<ContactItem> addedParticipants = data.getParcelableArrayListExtra("participants"); 
				if (addedParticipants.size() > 0 && mChatSessionHandler != null) {
					// Turning a one-to-one chat into a group chat: the existing participants are
					// marked disconnected before the group flag is set on both the handler and
					// this fragment.
					if (!mIsGroupChat) {
						mChatSessionHandler.updateParticipantsState("disconnected");
						mChatSessionHandler.setGroupChat(true);
						mIsGroupChat = true;
						
						// Without group chat store-and-forward the fragment must wait for
						// participants to join, so the typing line shows a waiting notice and
						// sending and emoticons are turned off.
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

					
					// Only the contacts already in the session are counted, not the number being
					// added. With a maximum of 10 participants, the add goes ahead only while the
					// session holds 8 or fewer contacts; otherwise the invite-failed dialog is
					// shown.
					if ((mChatSessionHandler.getAllContacts().size() < RcsSettings.getInstance().getMaxChatParticipants() - 1)) {
			    		if(data.getStringExtra("subject") != null && mSubject == null)
							mSubject = data.getStringExtra("subject");

						AddParticipantsToSession task = new AddParticipantsToSession();
						// From Honeycomb on, execute() runs tasks one after another on a single
						// shared thread, so the thread pool keeps this add from waiting behind
						// other AsyncTasks of the app.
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
    	        try {
	        		String imagePath = mTemporaryFile.getAbsolutePath();
	        		if(Utils.isImageFile(imagePath)) {
	        			// The wallpaper is capped at twice the screen width, so a 720 px wide
	        			// screen allows 1440 px.
	        			int maxW = getResources().getDisplayMetrics().widthPixels * 2;
	        			String fileNewName = ImageUtils.createWallpaper(imagePath,getActivity().getApplicationContext(), maxW);
	        			if(fileNewName != null){
			  				// The old background file is deleted only after the new one exists.
			  				// The cached drawable is reset before the new image is applied.
			  				deleteBackgroudImage();
	        				RcsSettings.getInstance().setBackgroundImage(fileNewName);
							Utils.resetBackgroundDrawable();
	        				
	        				setBackgroundImage();
	        			}
	        		}
	        		
	        		// The temporary crop file is removed after success and also after a cancelled
	        		// or failed crop.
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
							
							// The forward runs 200 ms later on the fragment's handler, using final
							// copies of the list and text.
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
    		// The forward id is cleared whatever the result, so a later result cannot forward a
    		// stale message.
    		mForwardMessageId = null;
    	}
    }

	private void startCropImageActivity() {
		String fileName = FileUriUtils.getFilePathByUri(getActivity(), mImageCaptureUri);
		// The picked content URI is resolved to a file path so the crop works on a plain file URI.
		mImageCaptureUri = Uri.fromFile(new File(fileName));
		
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(mImageCaptureUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("return-data", false);
		
		try {
			// The cropped image is written to a temporary file next to the original
			mTemporaryFile = new File(Utils.getFreeFileName(new File(mImageCaptureUri.getPath())));
			// If creating the file fails, the crop is still started, but without an output extra.
			mTemporaryFile.createNewFile();
			mSelectedImageCropped = Uri.fromFile(mTemporaryFile);
			intent.putExtra("output", mSelectedImageCropped);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		} catch (IOException e) {
			Log.e("ChatSessionFragment", "startCropImageActivity", e);
		}
		
		// The requested size is twice the screen in pixels, scaled by density again. A 720x1280
		// screen at density 2 asks for 2880x5120. The aspect ratio matches the screen.
		int width = getResources().getDisplayMetrics().widthPixels * 2;
		int height = getResources().getDisplayMetrics().heightPixels * 2;
		float density = getResources().getDisplayMetrics().density;
		intent.putExtra("outputX", width * density);
		intent.putExtra("outputY", height * density);
		intent.putExtra("aspectX", width);
		intent.putExtra("aspectY", height);
		intent.putExtra("scale", true);
		// Started from the activity, so the result arrives at the activity with request code 3.
		getActivity().startActivityForResult(intent, 3);
	}

	private void deleteBackgroudImage() {
		String image = RcsSettings.getInstance().getBackgroundImage();
		if (image != null && image.length() > 0) {
			File file = new File(image);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private class AddParticipantsToSession extends AsyncTask<ArrayList<ContactItem>, Integer, Long> {
		@Override
		protected Long doInBackground(ArrayList<ContactItem>... params) {
    		try {
    			ArrayList<ContactItem> addedParticipants = (ArrayList<ContactItem>)params[0];
    			
				String subject = mSubject;
				// The handler is marked restarted before participants are added. The subject is
				// read once at that point, and the task always returns null.
				mChatSessionHandler.setIsRestarted(true);
				mChatSessionHandler.addParticipants(addedParticipants, subject);
				
    		} catch (Exception e) {
				e.printStackTrace();
			}

	    	return null;
		}
    }

}
