package fi.dormeza.rcshub.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.view.ext.SatelliteMenu;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.ContactItem;
import fi.dormeza.rcshub.application.ContactStatusObserver;
import fi.dormeza.rcshub.filetransfer.FileTransferInitiateActivity;
import fi.dormeza.rcshub.filetransfer.FileTransferService;
import fi.dormeza.rcshub.location.LocationPushActivity;
import fi.dormeza.rcshub.provider.messagestore.MessageStoreSync;
import fi.dormeza.rcshub.provider.messaging.RichMessaging;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.api.client.messaging.GeolocPush;
import fi.dormeza.rcshub.utils.CustomEditText;
import fi.dormeza.rcshub.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ChatSessionFragment extends ChatSessionFragmentBase implements ContactStatusObserver, IChatSessionFragment, IContactListInterface, IChatMessageListListener , IVoiceMessagePlayerListener {
	
	protected CustomEditText mMessageEditor;
	
	private View mView = null;
	
	private boolean mIsGroupChat = false;
	
	private boolean mRegistered = false;
	
	private Handler mHandler = new ContactHandler(this);
	
	protected GenericChatSessionHandler mChatSessionHandler = null;
	
	protected boolean mCapabilityRequestsNeeded = false;
	
	private String mContact = null;
	
	private SatelliteMenu mShareMenu = null;
	
	/**
	 * Delete message temp files and the message, or mark it deleted for message store sync
	 * 
	 * @param messageId
	 */
	private void deleteMessage(String messageId) {
		// Any failure, including one from the temp file cleanup, is only printed. The message is
		// then left neither deleted nor marked.
		try {
			// Temp files are removed before the row is deleted or marked, because their paths are
			// read from the row by this id.
			deleteTempFiles(messageId);
			
			if (!RcsSettings.getInstance().isMessageStoreSupported()) {
				RichMessaging.getInstance().deleteMessage(messageId, null);
			} else {
				// With a message store, the row is kept and only marked with sync status 3 so the
				// store sync can remove it. Without one, the row is deleted locally.
				RichMessaging.getInstance().setMessagesSyncStatus(messageId, 3);
				// The store request is sent only while registered. Otherwise the row stays marked
				// and nothing is sent now.
				if (mRegistered) {
					// mIsGroupChat and mContact are read when the thread runs, not when it is
					// created.
					Thread t = new Thread() {
						@Override
						public void run() {
							try {
								MessageStoreSync storeSync = MessageStoreSync.getInstance();
								if (mIsGroupChat) {
									// Group messages are addressed by the conversation id looked
									// up from the message, and one-to-one messages by the contact.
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
	 * A missing path or an already absent file is skipped silently.
	 */
	private void deleteTempFiles(String messageId) throws RemoteException {
		// check if we have message type with file or possibly resend file
		int messageType = RichMessaging.getInstance().getMessagesIntData(messageId, "type");
		// Only these four types have files cleaned. For any other type nothing is deleted.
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
		// A null session id starts nothing.
		if (sessionId != null) {
			try {
				Intent i = new Intent(getActivity().getApplicationContext(), FileTransferService.class);
				i.putExtra(FileTransferService.FT_INTENT_EXTRA_SESSION_ID, sessionId);
				// The name and contact come from the stored message row for this session id.
				i.putExtra(FileTransferService.FT_INTENT_EXTRA_FILE_NAME, mChatSessionHandler.getMessagesStringData(sessionId, "name"));
				i.putExtra(FileTransferService.FT_INTENT_EXTRA_CONTACT, mChatSessionHandler.getMessagesStringData(sessionId, "contact"));
				i.putExtra(FileTransferService.FT_INTENT_EXTRA_AUTO_ACCEPTED, autoAccepted);
				i.putExtra(FileTransferService.FT_INTENT_EXTRA_INCOMING, true);
				
				// "groupChat" is always sent. "sessionId" is sent only for group chats and dropped
				// if the lookup fails, while the service still starts.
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
	
	public void handleResendGeolocPush(String data, String contact, String messageId) {
		final GeolocPush geoPush = GeolocPush.formatStrToGeoloc(data);
		// Data that does not parse to a location does nothing, silently.
		if(geoPush != null){
			Intent ftActivity = new Intent(getActivity().getApplicationContext(),FileTransferInitiateActivity.class);
			ArrayList<String> selectedContacts = new ArrayList<String>();
			// Resend targets only the given contact.
			selectedContacts.add(contact);
			
			ftActivity.setAction("fi.dormeza.rcshub.GEOLOCATION_FROM_APP");
			ftActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ftActivity.putStringArrayListExtra("participants",selectedContacts);
			ftActivity.putExtra("geoPush", geoPush);
			ftActivity.putExtra("messageId", messageId);
			
			// The keyboard is hidden before the transfer screen is started.
			mMessageEditor.makeSoftInputVisible(false);
			startActivity(ftActivity);
		}
	}
	
	
	public void handleForwardGeolocPush(String data, String messageId) {
		final GeolocPush geoPush = GeolocPush.formatStrToGeoloc(data);
		if(geoPush != null){
			Intent ftActivity = new Intent(getActivity().getApplicationContext(),FileTransferInitiateActivity.class);
			
			// Forwarding sends no participants.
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
		// Resend needs a file name, a contact and a file still on disk. Otherwise the cannot-open
		// dialog is shown and nothing starts.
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
		// The contact argument is only checked for null. Participants are all contacts of the
		// current chat, in the map's order.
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
		// sessionId is added only for group chats. If it cannot be read, the transfer still starts
		// without it.
		if(mIsGroupChat){
			try {
				ftActivity.putExtra("sessionId",mChatSessionHandler.getSessionId());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// compressedFile is optional and is omitted when null.
		if(compressedFile !=null)
			ftActivity.putExtra("compressedFile",compressedFile);
		
		mMessageEditor.makeSoftInputVisible(false);
		
		Utils.sendEventToTracker(getActivity(), Utils.EVENT_GATEGORY_SEND_FILE, ChatSessionFragment.class.getSimpleName());
		
		startActivity(ftActivity);
	}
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
		// Forwarding explicitly sends removefile as false.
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
		
		// Any failure, including no activity for ACTION_VIEW, is only printed.
		try {
			
			if (messageId == null)
				return;
			String mime = mChatSessionHandler.getMessagesStringData(messageId, "mime_type");
			String filepath = mChatSessionHandler.getMessagesStringData(messageId, "_data");
			
			// For a location push the "_data" column holds the encoded location, not a file path.
			if (mime.equalsIgnoreCase("application/rcspushlocation+xml") && filepath != null ) {
				GeolocPush geoPush = GeolocPush.formatStrToGeoloc(filepath);
				
				// If the location does not parse, the code falls through and tries to open "_data"
				// as a file.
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
							
							// For this customer variant, a custom contact's stored alias replaces
							// the looked-up name when it is non-empty.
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
							// In a group chat the name is resolved from the message's own contact
							// column.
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

					// Only audio files ending in .amr play inline. Other files open through
					// ACTION_VIEW with the looked-up mime type.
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
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		try {
			AdapterView.AdapterContextMenuInfo info;
			// If the menu info is not an AdapterContextMenuInfo, no items are added.
			try {
				 // Casts the incoming data object into the type for AdapterView objects.
				info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			} catch (ClassCastException e) {
				return;
			}
							
			ChatMessageCursorAdapter.ViewHolder viewholder = (ChatMessageCursorAdapter.ViewHolder) info.targetView.getTag();
			String messageId = viewholder.mMessageId;		
			
			if (allowResendOptionForMessage(viewholder.mMessageType, viewholder.mStatus)) {
				// These item ids reach completeActionForItem through onContextItemSelected, which
				// also tests id 4. Keep them in step.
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
			
			// Copy is offered only for types 0, 1, 4 and 5, and only from Honeycomb on, matching
			// copyMessageToClipboard.
			if ((viewholder.mMessageType == 0 
					|| viewholder.mMessageType == 4 
					|| viewholder.mMessageType == 1
					|| viewholder.mMessageType == 5)
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				menu.add(0, 10, 0,
						getResources().getString(R.string.label_copy));
			}
			
			// Delete is offered for any row that has a message id.
			if (messageId != null) {
				menu.add(0, 5, 0,
						getResources().getString(R.string.label_delete));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		Log.d("ChatSessionFragment","onContextItemSelected");
		boolean result = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		ChatMessageCursorAdapter.ViewHolder viewholder = (ChatMessageCursorAdapter.ViewHolder) info.targetView.getTag();
		
		// Rows without a holder are left to the superclass.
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
		// Below Honeycomb this does nothing. The menu never offers copy there.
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
		// In dual pane layout the status line is left unchanged.
		if(mView != null && Utils.isDualPaneLayoutSupported(mView.getContext())) {
			return;
		}
		
		if (mView != null) {
			final TextView joynsServicesStatusTextView = (TextView) mView.findViewById(R.id.joynServicesStatusTextChat);
						
			if (joynsServicesStatusTextView != null) {
				final RcsSettings settings = RcsSettings.getInstance();
				
				// Order matters. A configured, registered profile hides the line before the
				// disabled and roaming cases are checked.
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
	
	@Override
	public void onRegistrationStatusChanged(boolean registered) {
		
		// The state is stored first because the title and contact list refresh read mRegistered.
		mRegistered = registered;
		updateTitleStatusText();
		
		refreshChatContactList();
		
		if (registered) {
			mCapabilityRequestsNeeded = true;
			// Capabilities are flagged as needed, then requested 100 ms later on the handler.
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
			// After deregistration, chat is disabled only when the service is deactivated.
			// Otherwise it stays enabled while sharing is turned off.
			if(!RcsSettings.getInstance().isServiceActivated()) {
				disableChat();
			}
		}
	}
	
	@Override
	public void onFtDeclineClick(final String messageId) {
		try {				
			if (messageId != null) {
				try {
					final int state = mChatSessionHandler.getFtSessionState(messageId);
					
					// State 18 is cancelled by broadcast, states 2, 20 and 17 are left alone, and
					// any other state is rejected. The notification is cleared in each case unless
					// the handler throws.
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
	
	@Override
	public void onFtCancelClick(final String messageId) {
		try {
			if (messageId != null) {
				
				final int state = mChatSessionHandler.getFtSessionState(messageId);
				
				// After the cancel broadcast, the status update to 20 and the delete wait 100 ms
				// on the handler.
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
					// These states only delete the message and return without clearing the
					// notification.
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
}
