/*
 * Presents an incoming file-transfer invitation as a dialog and turns the user's answer into a
 * started FileTransferService or a rejected session. Its static helpers post, replace and cancel
 * the notifications that lead here. onCreate either forwards a location-share launch after a
 * one-second delay, or reads the invitation extras, checks the size against free space and
 * configured limits, and shows FileTransferInvitationDialogFragment. The messaging API connects
 * asynchronously: handleApiConnected fetches the session and registers the event listener, and a
 * decline made before the connection is recorded in mRejectSessionPending and carried out once it
 * connects, with both sides holding the activity's monitor. Notifications are keyed by a tag plus
 * a numeric ID cut to int from a phone number, session ID or contact, so a poster and a canceller
 * must build the same pair.
 */
package fi.dormeza.rcshub.filetransfer;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.Window;
import android.widget.RemoteViews;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.SiltaHomeActivity;
import fi.dormeza.rcshub.chat.ChatSessionUtils;
import fi.dormeza.rcshub.chat.ChatUtils;
import fi.dormeza.rcshub.location.IncallLocationActivity;
import fi.dormeza.rcshub.platform.file.AndroidFileFactory;
import fi.dormeza.rcshub.provider.messaging.RichMessaging;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.api.client.ClientApiListener;
import fi.dormeza.rcshub.service.api.client.messaging.IFileTransferEventListener;
import fi.dormeza.rcshub.service.api.client.messaging.IFileTransferSession;
import fi.dormeza.rcshub.service.api.client.messaging.MessagingApi;
import fi.dormeza.rcshub.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shown when user receives a file transfer invite
 */
public class FileTransferReceiveActivity extends SherlockFragmentActivity implements ClientApiListener{
	/** Launch location share view */
	public static final String INTENT_EXTRA_LAUNCH_LOCATION_SHARE = "launchLocationShare";

	/**
	 * Created and connected only on the invitation path of onCreate; it stays null on the
	 * location-share path, which is why onDestroy checks it before disconnecting.
	 */
	private MessagingApi messagingApi;

	/**
	 * Sender address from the "contact" extra; the accept and decline paths also build from it the
	 * notification number they cancel.
	 */
	private String contact;

	private String contactDisplayname;

	/**
	 * Session ID string from the "sessionId" extra; it is used to look up the remote session and
	 * is passed to FileTransferService on accept.
	 */
	private String session;
	
	/**
	 * Size in bytes from the "size" extra, or -1 when the extra is missing; -1 divides to 0 KB in
	 * the size checks, so it passes all of them.
	 */
	private Long fileSize;

	private String fileName;
	
	/**
	 * Remote session handle, set in handleApiConnected or in the decline thread under the activity
	 * monitor; the listener callbacks read its session ID.
	 */
	private IFileTransferSession transferSession;
	
	/**
	 * Set true only in handleApiConnected, under the activity monitor; the decline thread reads it
	 * under the same monitor to choose between rejecting now and deferring the reject.
	 */
	Boolean mMessaginApiConnected = false;
	
	/**
	 * Set by a decline made before the API connects; when handleApiConnected sees it, it rejects
	 * the session and finishes.
	 */
	Boolean mRejectSessionPending = false;
	
	Boolean mBlockContactPending = false;
	
	/**
	 * Main-thread handler created in onCreate; its handleMessage does nothing, so it is used only
	 * for post and postDelayed.
	 */
	private Handler mHandler;
	
	/**
	 * Dialog showing the invitation; nulled once the user accepts, declines or cancels, so
	 * onDestroy only detaches the listener from a dialog that never reported back.
	 */
	private FileTransferInvitationDialogFragment mDialog = null;

	/**
	 * File transfer session listener
	 */
	private IFileTransferEventListener fileTransferSessionListener = new IFileTransferEventListener.Stub() {
		/*
		 * @see fi.dormeza.rcshub.service.api.client.messaging.IFileTransferEventListener#handleSessionStarted()
		 */
		@Override
		public void handleSessionStarted() {
			mHandler.post(new Runnable() {
				public void run() {
				}
			});
		}

		/**
		 * Session has been aborted
		 * 
		 * @param error
		 *            Error
		 */
		@Override
		public void handleSessionAborted(int error) {
			// Called through the binder interface, possibly off the main thread; the work is
			// posted to mHandler so the notification cancel and finish happen on the main thread.
			Log.d("FileTransferReceiveActivity","handleSessionAborted");
			mHandler.post(new Runnable() {
				public void run() {
					try {
						// getSessionID is a remote call, hence the RemoteException;
						// removeIncomingFTNotification also finishes the activity, so an aborted
						// session closes the invitation screen.
						removeIncomingFTNotification(getApplicationContext(),transferSession.getSessionID());
					} catch (RemoteException e) {
						Log.e("FileTransferReceiveActivity","Error",e);
						
					}

				}
			});			
		}

		/**
		 * Session has been terminated by local user
		 */
		public void handleSessionTerminated() {
			// Local termination is handled like an abort: the notification keyed by the session ID
			// is removed and the activity finishes.
			Log.d("FileTransferReceiveActivity","handleSessionTerminated");
			mHandler.post(new Runnable() {
				public void run() {
					try {
						removeIncomingFTNotification(getApplicationContext(),transferSession.getSessionID());
					} catch (RemoteException e) {
						Log.e("FileTransferReceiveActivity","Error",e);
						
					}

				}
			});	
		}

		/**
		 * Session has been terminated by remote user
		 */
		@Override
		public void handleSessionTerminatedByRemote() {
			Log.d("FileTransferReceiveActivity","handleSessionTerminatedByRemote");
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						// A remote hang-up withdraws the invitation, so the screen closes the same
						// way as for abort and local termination.
						removeIncomingFTNotification(getApplicationContext(),transferSession.getSessionID());
					} catch (RemoteException e) {
						Log.e("FileTransferReceiveActivity","Error",e);
						
					}

				}
			});	
		}

		/**
		 * Transfer progress
		 * 
		 * @param currentSize
		 *            Data size transfered
		 * @param totalSize
		 *            Total size to be transfered
		 */
		@Override
		public void handleTransferProgress(long currentSize, long totalSize) {
			mHandler.post(new Runnable() {
				public void run() {
				}
			});
		}

		/**
		 * Transfer error
		 * 
		 * @param error
		 *            Error
		 */
		@Override
		public void handleTransferError(int error) {
			mHandler.post(new Runnable() {
				public void run() {
					// The error code is only logged; every error code takes the same path of
					// cancelling the notification and finishing.
					Log.d("FileTransferReceiveActivity","handleTransferError, error:"+error);
					try {
						removeIncomingFTNotification(getApplicationContext(),transferSession.getSessionID());
					} catch (RemoteException e) {
						Log.e("FileTransferReceiveActivity","Error",e);
						
					}

				}
			});
		}

		/**
		 * File transfered
		 * 
		 * @param filename
		 *            Received file can be found on this file
		 */
		@Override
		public void handleFileTransfered(String filename) {

			mHandler.post(new Runnable() {
				public void run() {
					// Completion is only logged; nothing is cancelled or finished on this event.
					Log.d("FileTransferService", "Transfer completed");
				}
			});
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A launch carrying the location-share flag never shows the dialog: after a one-second
		// delay it opens the in-call location view with the contact and session ID, then finishes.
		if (getIntent().getBooleanExtra(INTENT_EXTRA_LAUNCH_LOCATION_SHARE, false)) {
			mHandler = new Handler() {
				public void handleMessage(Message msg) {
	            }
	        };
			// The runnable runs on the main looper after 1000 ms; finish follows the launch
			// directly, so this activity does not stay on the back stack.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					launchLocationShareView(getIntent());
					finish();
				}
			}, 1000);
		} else {
			// Set window features
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			Utils.lockScreenOrientation(this);

			// connectApi starts an asynchronous connection; adding this activity as API listener
			// lets handleApiConnected run when it completes, and that is the only place the
			// session listener is registered.
			messagingApi = new MessagingApi(getApplicationContext());
			messagingApi.connectApi();
			messagingApi.addApiEventListener(this);

			mDialog = new FileTransferInvitationDialogFragment();

			// The keys read here match the extras showNotification puts on its intent for a single
			// invitation.
			Bundle b = getIntent().getExtras();

			contact = b.getString("contact");
			contactDisplayname = b.getString("contactDisplayname");
			session = b.getString("sessionId");
			fileSize = getIntent().getLongExtra("size", -1);
			fileName = getIntent().getStringExtra("filename");

			// session must be a decimal number, since Long.parseLong throws NumberFormatException
			// otherwise and onCreate would stop here.
			int sessionIdentification = (int) Long.parseLong(session);
			
			String text = "";
			String tmp = null;
			String name = null;
			
			// Picks the name for the title: a known contact name first; otherwise the
			// sender-supplied display name, with the unidentified-sender warning turned on;
			// otherwise the raw contact address.
			name = ChatUtils.getContactNameFromNumber(contact, contactDisplayname, this);
			if (name == null && contactDisplayname != null)
			{
				tmp = contactDisplayname;
				mDialog.setShowUnidentifiedSenderWarning(true);
				text = getResources().getString(R.string.ft_wants_to_send_singular, contactDisplayname);
			} else if (name == null) {
				tmp = contact;
				text = getResources().getString(R.string.ft_wants_to_send_singular, tmp);
			} else if (name != null) {
				tmp = name;
				text = getResources().getString(R.string.ft_wants_to_send_singular, tmp);
			}
			
			mDialog.setTitle(text);

			// Integer division rounds down to whole KB, e.g. 1,500 bytes gives 1, and anything
			// under 1,024 bytes gives 0.
			long tmpSize = fileSize / 1024;
			String caption = getResources().getString(
					R.string.ft_download_size, tmpSize);
			mDialog.setSecondaryFileCaption(caption);
			
			mDialog.setFileCaption(Utils.getContentLabelForFile(this, fileName));
			
			// The thumbnail path is stored per session under the "thumbnail" key; a null or empty
			// path, a decode returning null, or any exception all fall back to the icon for the
			// file's type.
			String thumbnailFile = RichMessaging.getInstance().getMessagesStringData(session, "thumbnail");
			
			if ((thumbnailFile != null) && (thumbnailFile.length()>0)) {
				try {
					Bitmap thumbnail = Utils.createBitmap(thumbnailFile);
					if (thumbnail != null ) {
						mDialog.setPreviewDrawable(new BitmapDrawable(getResources(), thumbnail));
					} else {
						mDialog.setPreviewDrawable(Utils.returnMimeIcon(this,fileName));
					}
				} catch (Exception e) {
					Log.e("FileTransferReceiveActivity","Error",e);
					mDialog.setPreviewDrawable(Utils.returnMimeIcon(this,fileName));
				}
			} else {
				mDialog.setPreviewDrawable(Utils.returnMimeIcon(this,fileName));
			}
			
			String warningMessage = null;
			// Both limits start at 0; if reading the settings throws they stay 0, and the "> 0"
			// guards below then switch both size checks off.
			float warnFileSizeInKb = 0;
			float maxFileSizeInKb = 0;
			boolean allowAccept = true;
			try {
				warnFileSizeInKb = RcsSettings.getInstance().getWarningMaxFileTransferSize();
				maxFileSizeInKb = RcsSettings.getInstance().getMaxFileTransferSize();
				Log.d("FileTransferReceiveActivity","max size:"+maxFileSizeInKb+",warnFileSizeInKb:"+warnFileSizeInKb);
			} catch (Exception e) {
				Log.e("FileTransferReceiveActivity", "Error", e);
			}

			
			
			// fileSize / 1024 is long division before widening to float, so e.g. 5,243,000 bytes
			// gives 5120.0 rather than about 5120.12.
			float fileSizeInKb = (fileSize/1024);
			
			Log.d("FileTransferReceiveActivity","fileSizeInKb:"+fileSizeInKb);
			
			// Checks run in priority order and only the first match applies: free space
			// (FreeSpaceOnSD divided by 1024, compared with the KB size), then the hard maximum,
			// then the warning threshold. E.g. with max 3072 KB and warning 1024 KB, a 2048 KB
			// file gets the warning but can be accepted, while a 4096 KB file is blocked.
			if(fileSizeInKb > (AndroidFileFactory.getFactory().FreeSpaceOnSD()/ 1024)){
				Log.d("FileTransferReceiveActivity","fileSizeInKb > (AndroidFileFactory.getFactory().FreeSpaceOnSD()/ 1024)");
				allowAccept = false;
				warningMessage = getString(R.string.ft_out_of_memory_dlg_content);
			}else if (fileSizeInKb > maxFileSizeInKb && maxFileSizeInKb > 0) {
				allowAccept = false;
				warningMessage = getString(R.string.ft_max_size_receiving_dlg_content);
			} else if (fileSizeInKb > warnFileSizeInKb && warnFileSizeInKb > 0) {
				Log.d("FileTransferReceiveActivity","fileSizeInKb > warnFileSizeInKb");
				allowAccept = true;
				warningMessage = getString(R.string.ft_warning_size_dlg_content);
			} else if (AndroidFileFactory.getFactory().FreeSpaceOnSD() < (fileSize * 2)) {
				allowAccept = true;
			}
			
			// warningMessage stays null when no size check matched; the dialog gets both outcomes
			// before it is shown.
			mDialog.setWarningMessage(warningMessage);
			mDialog.setAllowAccept(allowAccept);
			
			mDialog.setOnActionListener(new FileTransferInvitationDialogFragment.OnActionListener() {
				@Override
				public void onFileTransferInvitationAccepted() {
					// Clearing mDialog first keeps onDestroy from touching a dialog that has
					// already answered.
					mDialog = null;
					// The service start and notification cancel run on a separate thread;
					// closeDialogView below finishes the activity at once without waiting for that
					// thread.
					Thread thread = new Thread() {
						public void run() {
							try {
								Log.d("FileTransferReceiveActivity","accepted");
								// Start FileTransferService
								Intent i = new Intent(getApplicationContext(),FileTransferService.class);
								// FileTransferService receives the session, file name and contact
								// with incoming true and auto-accepted false, marking a
								// user-confirmed accept; autoAcceptFile sends the same extras with
								// auto-accepted true.
								i.putExtra(FileTransferService.FT_INTENT_EXTRA_SESSION_ID, session);
								i.putExtra(FileTransferService.FT_INTENT_EXTRA_FILE_NAME, fileName);
								i.putExtra(FileTransferService.FT_INTENT_EXTRA_CONTACT, contact);
								i
										.putExtra(
												FileTransferService.FT_INTENT_EXTRA_INCOMING,
												true);
								i
										.putExtra(
												FileTransferService.FT_INTENT_EXTRA_AUTO_ACCEPTED,
												false);
								startService(i);

								NotificationManager notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
								// This cancels the invitation notification, under the tag and ID
								// showNotification posted it with.
								notificationManager.cancel("incomingfiletransfer" + notificationNumber(contact),
										(int) Long.parseLong(notificationNumber(contact)));
								finish();								
							} catch (Exception e) {
								Log.e("FileTransferReceiveActivity", "Error", e);
								Log.d("FileTransferReceiveActivity",
										"Failed to accept the incomining session");
							}
						}
					};
					thread.start();
					closeDialogView();
				}

				@Override
				public void onFileTransferInvitationDeclined() {
					mDialog = null;
					// Rejecting needs a connected API; taking the activity monitor makes the
					// connected check and the setting of mRejectSessionPending atomic with respect
					// to handleApiConnected, so exactly one side decides on the reject.
					Thread thread = new Thread() {
						public void run() {
							try {
								synchronized (FileTransferReceiveActivity.this) {
								if (mMessaginApiConnected) {
									// Rejects the session
									transferSession = messagingApi.getFileTransferSession(session);
									if (transferSession != null) {
										// Nothing is rejected if the API returns no session for
										// this ID.
										transferSession.rejectSession();
									}
								} else {
									mRejectSessionPending = true;
								}
								}
								NotificationManager notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
								// This cancel uses the tag/ID pair showNotification posted the
								// invitation with.
								notificationManager.cancel("incomingfiletransfer" + notificationNumber(contact),
										(int) Long.parseLong(notificationNumber(contact)));
								
							} catch (Exception e) {
								// Nothing to do
							}
						}
					};
					thread.start();
					// When connected, the activity finishes; otherwise it is only made invisible,
					// so it stays alive until handleApiConnected can perform the pending reject
					// and finish.
					if (mMessaginApiConnected) {
						closeDialogView();
					} else {
						hideDialogView();
					}
				}
				
				@Override
				public void onDialogCanceled() {
					// Cancelling the dialog neither rejects the session nor cancels the
					// notification; it only finishes the activity.
					mDialog = null;
					closeDialogView();
				}
			});
			mDialog.show(getSupportFragmentManager(), null);
			
			// The handler is created on the main thread, so runnables posted from the session
			// callbacks run there.
			mHandler = new Handler() {
				public void handleMessage(Message msg) {
	            }
	        };
		}
	}
	
	protected void onStart() {
		super.onStart();
		// Reports this screen to the tracker under the activity's local class name each time it
		// starts.
		Utils.sendScreenToTracker(this, getLocalClassName());				
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the dialog's link back to this activity when no action was taken before
		// destruction.
		if (mDialog != null) {
			mDialog.setOnActionListener(null);
			mDialog = null;
		}
		Log.d("FileTransferReceiveActivity", "onDestroy. Disconnect API");
		// messagingApi is null on the location-share path; otherwise the listener is removed
		// before the connection is released.
		if ( messagingApi != null){
			messagingApi.removeApiEventListener(this);
			messagingApi.disconnectApi();
		}
	}
	
	@Override
	public void handleApiDisabled() {
	}
	
	@Override
	public void handleApiConnected() {
		try {
			
			// Reloads the invitation fields from the launch intent, using the same keys onCreate
			// reads.
			Bundle b = getIntent().getExtras();
			contact = b.getString("contact");
			contactDisplayname = b.getString("contactDisplayname");
			session = b.getString("sessionId");
			fileSize = getIntent().getLongExtra("size", -1);
			fileName = getIntent().getStringExtra("filename");
	
			// Holds the monitor shared with the decline thread, so a decline either sees the
			// connected flag or leaves mRejectSessionPending for this block to act on.
			synchronized (this) {
			mMessaginApiConnected  = true;
			transferSession = messagingApi.getFileTransferSession(session);
			if (transferSession != null) {
				// The event listener is registered only here, so session callbacks start arriving
				// only after the API connects.
				transferSession.addSessionListener(fileTransferSessionListener);
				if (mRejectSessionPending) {
					transferSession.rejectSession();
					// closeDialogView finishes the activity that the decline left hidden.
					closeDialogView();
				}
			}
			}
		} catch (Exception e) {
			Log.e("FileTransferReceiveActivity", "Error", e);
			// Any failure while fetching or wiring up the session ends the activity.
			finish();
		}	
	}
	

	/**
	 * The number the invitation notification's tag and ID are made of, as the invitation receiver
	 * makes it: the contact without separators and without a leading "+".
	 */
	private static String notificationNumber(String contact) {
		// E.g. "+1 (234) 567-89" becomes "+123456789" after stripping separators, then "123456789"
		// once the leading "+" is removed.
		return PhoneNumberUtils.stripSeparators(contact).replaceFirst("^\\+", "");
	}

	private void hideDialogView() {
		// Makes the window invisible without finishing, so the activity and its API connection
		// stay alive.
		setVisible(false);
	}

	
	private void closeDialogView() {
		// Closing the dialog means finishing the whole activity; onDestroy then disconnects the
		// API.
		finish();
	}

	/**
	 * Launch location share view
	 * 
	 * @param intent Launcher intent
	 */
	private void launchLocationShareView(Intent intent) {
		Intent shareIntent = new Intent();
		shareIntent.putExtra("contact", intent.getStringExtra("contact"));
		shareIntent.putExtra("sessionId", intent.getStringExtra("sessionId"));
		shareIntent.setClass(this, IncallLocationActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses an existing location view in the task instead of
		// stacking a second one on top.
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	
		startActivity(shareIntent);
	}

	@Override
	public void handleApiDisconnected() {
		// On disconnect the activity unregisters and releases its side of the connection; it
		// neither finishes nor reconnects.
		messagingApi.removeApiEventListener(this);
		messagingApi.disconnectApi();	
		
	}
	
	Notification mNotification;
	RemoteViews mNotificationContentView;
	
	/**
	 * Posts or replaces the invitation notification for one sender; invitationCount decides
	 * whether tapping it opens this activity or a conversation view.
	 */
	public static void showNotification(Context context, String contact, String contactDisplayname, String phoneNumber, 
			String sessionId, long filesize, String filename, int invitationCount) {
		Log.d("FileTransferReceiveActivity","showNotification phoneNumber: " + phoneNumber);
		
		// A null file name becomes empty, so the content label and the filename extra get a
		// non-null string.
		if(filename == null) {
			filename = new String("");
		}
		
		// phoneNumber must be decimal digits; the value is cut to int by keeping its low 32 bits,
		// e.g. 4294967297 becomes 1. The same number forms the tag, so the tag and ID pair
		// identifies one sender's invitation.
		int sessionIdentification = (int) Long.parseLong(phoneNumber);
		String notificationTag = "incomingfiletransfer" + phoneNumber;
		
		Intent intent;
		String notifTitle;
		
		// open fullscreen view if only 1 invitation
		String displayname = ChatUtils.getContactNameFromNumber(contact, contactDisplayname, context);
		// A single invitation opens this activity directly, with every extra onCreate reads; the
		// action built from the current time gives each PendingIntent its own Intent identity,
		// since extras are ignored when PendingIntents are matched.
		if (invitationCount <= 1) {
			intent = new Intent(context, FileTransferReceiveActivity.class);
			intent.setAction("actionstring" + System.currentTimeMillis());
			intent.putExtra("contact", contact);
			intent.putExtra("contactDisplayname", contactDisplayname);
			intent.putExtra("sessionId", sessionId);
			intent.putExtra("size", filesize);
			intent.putExtra("filename", filename);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notifTitle = context.getString(R.string.ft_wants_to_send_singular, displayname);
		} else {
			// With two or more invitations, tapping opens a conversation view instead, and the
			// title shows the count.
			intent = new Intent();

			// Dual-pane layouts open the home activity on its recent view; single-pane ones use
			// the chat action, which the system resolves.
			if (Utils.isDualPaneLayoutSupported(context)) {
				intent.setClass(context.getApplicationContext(), SiltaHomeActivity.class);
				intent.putExtra("openRecentView", true);
			} else {
				intent.setAction(ChatUtils.NEUSOFT_SINGLE_CHAT);
			}
			
			intent.putExtra("contact", contact);
			intent.putExtra("contactDisplayname", contactDisplayname);
			intent.putExtra("sessionId", sessionId);
			intent.putExtra("isChatGroup", false);
			intent.putExtra("isStoreAndForward", false);
			intent.putExtra("isFileTransfer", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notifTitle = context.getString(R.string.ft_wants_to_send_plural, displayname, invitationCount);	
		}
		
		// The request code is the same int as the notification ID; FLAG_UPDATE_CURRENT replaces
		// the extras of a matching pending intent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, sessionIdentification, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Create notification
		Notification notif;
		// Honeycomb and later use the support builder with high priority and the contact's
		// picture; older releases use the legacy constructor with setLatestEventInfo.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setContentIntent(contentIntent)
				.setSmallIcon(2130837888)
				.setLargeIcon(ChatUtils.getChatContactBitmap(context, contact, false))
				.setTicker(notifTitle)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentTitle(notifTitle)
				.setContentText(Utils.getContentLabelForFile(context, filename))
				.setPriority(NotificationCompat.PRIORITY_HIGH);
			notif = builder.build();
		} else {
			notif = new Notification(2130837888, notifTitle, System.currentTimeMillis());
			if (invitationCount > 1) {
				// With several invitations, the legacy notification has empty content text.
				notif.setLatestEventInfo(context, notifTitle, "", contentIntent);
			} else {
				notif.setLatestEventInfo(context, notifTitle, Utils.getContentLabelForFile(context, filename), contentIntent);
				notif.tickerText = context.getString(R.string.ft_wants_to_send_singular, displayname);
			}
		}

		// A single invitation gets the singular ticker on both branches; for the builder this is
		// the same text it already set.
		if (invitationCount <= 1) {
			notif.tickerText = context.getString(R.string.ft_wants_to_send_singular, displayname);
		}
		// DEFAULT_ALL enables the default sound, vibration and lights, and FLAG_SHOW_LIGHTS asks
		// for the LED.
		notif.defaults = Notification.DEFAULT_ALL;
		notif.flags |= Notification.FLAG_SHOW_LIGHTS;
		Log.d("FileTransferReceiveActivity","Show notification for id " + (int) Long.parseLong(phoneNumber));
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Log.d("FileTransferReceiveActivity", "showNotification notificationTag: " + notificationTag);
		Log.d("FileTransferReceiveActivity", "showNotification sessionIdentification: " + sessionIdentification);
		// Cancelling before notifying posts the invitation anew under the same tag and ID rather
		// than as an update of the existing entry.
		notificationManager.cancel(notificationTag, sessionIdentification);
		notificationManager.notify(notificationTag, sessionIdentification, notif);
		
		// The display is lit after the notification is posted.
		Utils.illuminateDisplay(context);
	}
	
	/**
	 * Replaces a one-to-one invitation notification after a cancellation; the tap always opens a
	 * conversation view, and invitationCount picks the title and where the notice is posted.
	 */
	@SuppressLint("NewApi")
	public static void showCanceledNotification(Context context, String contact, String contactDisplayname, String sessionId, 
			String phoneNumber, long filesize, String filename, int invitationCount) {


		Log.d("FileTransferReceiveActivity","showCanceledNotification contact: " + contact);
		int sessionIdentification = (int) Long.parseLong(phoneNumber);
		String notificationTag = "incomingfiletransfer" + phoneNumber;
		
		Intent intent;
		String notifTitle;
		if(filename == null) {
			filename = new String("");
		}
		
		String displayname = ChatUtils.getContactNameFromNumber(contact, contactDisplayname, context);
		// open tab view even if there are no invitations to display the sent message; every count
		// opens it, since the cancelled session can no longer be accepted
		intent = new Intent();

		if (Utils.isDualPaneLayoutSupported(context)) {
			intent.setClass(context.getApplicationContext(), SiltaHomeActivity.class);
			intent.putExtra("openRecentView", true);
		} else {
			intent.setAction(ChatUtils.NEUSOFT_SINGLE_CHAT);
		}
		
		intent.putExtra("contact", contact);
		intent.putExtra("contactDisplayname", contactDisplayname);
		intent.putExtra("sessionId", sessionId);
		intent.putExtra("isChatGroup", false);
		intent.putExtra("isStoreAndForward", false);
		intent.putExtra("isFileTransfer", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// More than one invitation gets the plural title
		if (invitationCount > 1) {
			notifTitle = context.getString(R.string.ft_wants_to_send_plural, displayname, invitationCount);
		} else {
			// A count of 1 reuses the singular invitation title; 0 or less uses the cancelled
			// text.
			if (invitationCount == 1) {
				notifTitle = context.getString(R.string.ft_wants_to_send_singular, displayname);
			} else {
				notifTitle = context.getString(R.string.ft_notification_receiving_canceled, displayname);
			}
		}
		
		PendingIntent contentIntent = PendingIntent.getActivity(context, sessionIdentification, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Create notification
		Notification notif;
		// The builder branch sets no ticker; the legacy branch always uses the cancelled text as
		// its ticker and sets auto-cancel through the flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setContentIntent(contentIntent)
				.setSmallIcon(2130837888)
				.setLargeIcon(ChatUtils.getChatContactBitmap(context, contact, false))
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentTitle(notifTitle)
		    	.setContentText(Utils.getContentLabelForFile(context, filename));
			notif = builder.build();
		} else {
			
			notif = new Notification(2130837888, notifTitle, System.currentTimeMillis());
	
			notif.flags = Notification.FLAG_AUTO_CANCEL;
			notif.tickerText = context.getString(R.string.ft_notification_receiving_canceled, displayname);
			notif.setLatestEventInfo(context, notifTitle, Utils.getContentLabelForFile(context, filename), contentIntent);
		}
		Log.d("FileTransferReceiveActivity","Cancel notification for session: " + (int) Long.parseLong(sessionId));
		
		// The contact is cut after its first "+", e.g. "tel:+12345" becomes "12345", giving ID
		// 12345; what remains must parse as a decimal number.
		int index = contact.indexOf("+");
		if (index != -1) {
			contact = contact.substring(index + 1 );
		}	
		int contactInt = (int) Long.parseLong(contact);
		
		NotificationManager notificationManager  = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Log.d("FileTransferReceiveActivity", "showCanceledNotification notificationTag: " + notificationTag);
		Log.d("FileTransferReceiveActivity", "showCanceledNotification sessionIdentification: " + sessionIdentification);
		// The invitation entry is always removed. With a count of 0 the cancelled notice is posted
		// under the separate "FileTransferCompleted" tag keyed by contact; otherwise it takes the
		// invitation's own tag and ID.
		notificationManager.cancel(notificationTag, sessionIdentification);
		if (invitationCount == 0) {
			notificationManager.notify("FileTransferCompleted", contactInt, notif);
		} else {
			notificationManager.notify(notificationTag, (int) Long.parseLong(phoneNumber), notif);
		}
	}
	
	/**
	 * Group version of the cancellation notice: the title gets the group subject as a prefix when
	 * there is one, and the notice is posted under the contribution ID with ID 1, the same pair
	 * showIncomingGroupFileTransferNotification uses.
	 */
	@SuppressLint("NewApi")
	public static void showCanceledGroupFtNotification(Context context, String contact, String contactDisplayname,
			String sessionId, String phoneNumber, long filesize, String filename, int invitationCount, String contributionId) {
		Log.d("FileTransferReceiveActivity","showCanceledGCFTNotification contact: " + contact);
		int sessionIdentification = (int) Long.parseLong(phoneNumber);
		String notificationTag = "incomingfiletransfer" + phoneNumber;
		
		Intent intent;
		String notifTitle;
		if(filename == null) {
			filename = new String("");
		}
		
		String displayname = ChatUtils.getContactNameFromNumber(contact, contactDisplayname, context);
		// length() is called on the subject below, so getGroupChatSubject must return non-null; an
		// empty subject drops the prefix.
		String subject = RichMessaging.getInstance().getGroupChatSubject(contributionId);
		// More than one invitation gives the plural title without a subject; a count of 1 gives
		// the singular title, and anything else gives the cancelled text, both with the subject
		// prefix when present.
		if (invitationCount > 1) {
			intent = new Intent(context, FileTransferReceiveActivity.class);
			intent.setAction("actionstring" + System.currentTimeMillis());
			intent.putExtra("contact", contact);
			intent.putExtra("contactDisplayname", contactDisplayname);
			intent.putExtra("sessionId", sessionId);
			intent.putExtra("size", filesize);
			intent.putExtra("filename", filename);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notifTitle = context.getString(R.string.ft_wants_to_send_plural, displayname, invitationCount);
		} else {
			// open tab view even if there are no invitations to display the sent message
			intent = new Intent();

			if (Utils.isDualPaneLayoutSupported(context)) {
				intent.setClass(context.getApplicationContext(), SiltaHomeActivity.class);
				intent.putExtra("openRecentView", true);
			} else {
				intent.setAction(ChatUtils.NEUSOFT_GROUP_CHAT);
			}
			
			intent.putExtra("contact", contact);
			intent.putExtra("contactDisplayname", contactDisplayname);
			intent.putExtra("sessionId", sessionId);
			intent.putExtra("isGroupChat", true);
			intent.putExtra("isStoreAndForward", false);
			intent.putExtra("isFileTransfer", true);
			intent.putExtra("contributionId", contributionId);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			if (invitationCount == 1) {
				if (subject.length() > 0) {
					notifTitle = subject + ": " + context.getString(R.string.ft_wants_to_send_singular, displayname);
				} else {
					notifTitle = context.getString(R.string.ft_wants_to_send_singular, displayname);					
				}
			} else {
				if (subject.length() > 0) {
					notifTitle = subject + ": " + context.getString(R.string.ft_notification_receiving_canceled, displayname);
				} else {
					notifTitle = context.getString(R.string.ft_notification_receiving_canceled, displayname);					
				}
			}
		}
		
		// The tap target is built by FileTransferService from this invitation intent, which
		// carries the service extras plus the group participants.
		Intent invitation = new Intent();
		invitation.putExtra(FileTransferService.FT_INTENT_EXTRA_SESSION_ID, sessionId);
		invitation.putExtra(FileTransferService.FT_INTENT_EXTRA_FILE_NAME, filename);
		invitation.putExtra(FileTransferService.FT_INTENT_EXTRA_INCOMING, true);
		invitation.putExtra(FileTransferService.FT_INTENT_EXTRA_AUTO_ACCEPTED, false);	
		invitation.putExtra(FileTransferService.FT_INTENT_EXTRA_LOCATION_SHARE, false);
		invitation.putExtra(FileTransferService.FT_INTENT_EXTRA_GROUP_CHAT, true);
		List<String> participants = RichMessaging.getInstance().getGroupChatParticipants(contributionId);
		// Nothing is posted when the participant list is null; the list is cast to ArrayList, so
		// it must be one.
		if (participants != null) {
			invitation.putParcelableArrayListExtra("participants", ChatUtils.createContactItemList((ArrayList<String>) participants, context));					            	

			PendingIntent contentIntent = FileTransferService.createGroupChatContentIntent(context, invitation, sessionId, contributionId);
			
			// Create notification
			Notification notif;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
				builder.setContentIntent(contentIntent)
					.setSmallIcon(2130837888)
					.setLargeIcon(ChatUtils.getChatContactBitmap(context, contact, true))
					.setWhen(System.currentTimeMillis())
					.setAutoCancel(true)
					.setContentTitle(notifTitle)
			    	.setContentText(Utils.getContentLabelForFile(context, filename));
				notif = builder.build();
			} else {
				
				notif = new Notification(2130837888, notifTitle, System.currentTimeMillis());
		
				notif.flags = Notification.FLAG_AUTO_CANCEL;
				if (subject.length() > 0) {
					notif.tickerText =  subject + ": " + context.getString(R.string.ft_notification_receiving_canceled, displayname);
				} else {
					notif.tickerText = context.getString(R.string.ft_notification_receiving_canceled, displayname);
				}
				notif.setLatestEventInfo(context, notifTitle, Utils.getContentLabelForFile(context, filename), contentIntent);
			}
			Log.d("FileTransferReceiveActivity","Cancel notification for session: " + (int) Long.parseLong(sessionId));
			
			int index = contact.indexOf("+");
			if (index != -1) {
				contact = contact.substring(index + 1 );
			}	
			int contactInt = (int) Long.parseLong(contact);
			
			NotificationManager notificationManager  = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Log.d("FileTransferReceiveActivity", "showCanceledNotification notificationTag: " + notificationTag);
			Log.d("FileTransferReceiveActivity", "showCanceledNotification sessionIdentification: " + sessionIdentification);
			// Removes the group invitation entry before posting; a count of 0 moves the notice to
			// the "FileTransferCompleted" tag keyed by the contact's digits, as in the one-to-one
			// case.
			notificationManager.cancel(contributionId, 1);
			if (invitationCount == 0) {
				notificationManager.notify("FileTransferCompleted", contactInt, notif);
			} else {
				notificationManager.notify(contributionId, 1, notif);
			}
		}
	}

	/**
	 * Accepts a one-to-one transfer without asking: it starts FileTransferService with
	 * auto-accepted true and the location-share flag, then cancels by the session ID's int value.
	 */
	public static void autoAcceptFile(Context context, String contact, String contactDisplayname, String sessionId, long filesize, 
			String filename, boolean locationShare) {
		//Immediate accept, use FileTransferService
		Intent i = new Intent(context,FileTransferService.class);
		i.putExtra(FileTransferService.FT_INTENT_EXTRA_SESSION_ID, sessionId);
		i.putExtra(FileTransferService.FT_INTENT_EXTRA_FILE_NAME, filename);
		i.putExtra(FileTransferService.FT_INTENT_EXTRA_CONTACT, contact);
		i.putExtra(FileTransferService.FT_INTENT_EXTRA_INCOMING, true);
		i.putExtra(FileTransferService.FT_INTENT_EXTRA_AUTO_ACCEPTED, true);
		i.putExtra(FileTransferService.FT_INTENT_EXTRA_LOCATION_SHARE, locationShare);
		context.startService(i);
	    int sessionIdentification = (int)Long.parseLong(sessionId);
		NotificationManager notificationManager  = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// cancel(int) matches a notification posted with no tag; sessionId must be a decimal
		// number for the parse above.
		notificationManager.cancel(sessionIdentification);
	}
	
	/**
	 * Group counterpart of autoAcceptFile: it sends no contact extra, sets the group chat flag and
	 * makes the same untagged cancel by session ID.
	 */
	public static void autoAcceptGroupChatFile(Context context, String sessionId, long filesize, 
			String filename, boolean locationShare) {
		//Immediate accept, use FileTransferService
		Intent i = new Intent(context,FileTransferService.class);
		i.putExtra(FileTransferService.FT_INTENT_EXTRA_SESSION_ID, sessionId);
		i.putExtra(FileTransferService.FT_INTENT_EXTRA_FILE_NAME, filename);
		i.putExtra(FileTransferService.FT_INTENT_EXTRA_INCOMING, true);
		i.putExtra(FileTransferService.FT_INTENT_EXTRA_AUTO_ACCEPTED, true);
		i.putExtra(FileTransferService.FT_INTENT_EXTRA_LOCATION_SHARE, locationShare);
		i.putExtra(FileTransferService.FT_INTENT_EXTRA_GROUP_CHAT, true);
		context.startService(i);
	    int sessionIdentification = (int)Long.parseLong(sessionId);
		NotificationManager notificationManager  = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(sessionIdentification);
	}
	
	/**
	 * Posts a group file invitation only when a contribution ID is given and that group chat is
	 * not active; the tap target comes from FileTransferService.createGroupChatContentIntent.
	 */
	public static void showIncomingGroupFileTransferNotification(Context context,
			String sessionId, String contributionId, String fileName,
			String contact, String contactDisplayname) {
		
		if ( (contributionId != null) && !ChatSessionUtils.isGroupChatActive(contributionId)) {
			String from = Utils.getContentLabelForFile(context, fileName);
			String subject = RichMessaging.getInstance().getGroupChatSubject(contributionId);
			
			String displayname = ChatUtils.getContactNameFromNumber(contact, contactDisplayname, context);
			String notifTitle;
			// E.g. the subject "Team" gives "Team: " followed by the singular invitation text; an
			// empty subject leaves the plain text.
			if (subject.length() > 0) {
				notifTitle = subject + ": " + context.getString(R.string.ft_wants_to_send_singular, displayname);
			} else {
				notifTitle = context.getString(R.string.ft_wants_to_send_singular, displayname);				
			}
			
			String tickerText = notifTitle;
			
			Intent invitation = new Intent();
			invitation.putExtra(FileTransferService.FT_INTENT_EXTRA_SESSION_ID, sessionId);
			invitation.putExtra(FileTransferService.FT_INTENT_EXTRA_FILE_NAME, fileName);
			invitation.putExtra(FileTransferService.FT_INTENT_EXTRA_INCOMING, true);
			invitation.putExtra(FileTransferService.FT_INTENT_EXTRA_AUTO_ACCEPTED, false);	
			invitation.putExtra(FileTransferService.FT_INTENT_EXTRA_LOCATION_SHARE, false);
			invitation.putExtra(FileTransferService.FT_INTENT_EXTRA_GROUP_CHAT, true);
			
			List<String> participants = RichMessaging.getInstance().getGroupChatParticipants(contributionId);
			// Without a participant list, no notification is posted.
			if (participants != null) {
				invitation.putParcelableArrayListExtra("participants", ChatUtils.createContactItemList((ArrayList<String>) participants, context));					            	
				
				PendingIntent contentIntent = FileTransferService.createGroupChatContentIntent(context, invitation, sessionId, contributionId);
				Notification notification;
				// The builder branch leaves defaults unset and shows no content text; the legacy
				// branch uses DEFAULT_ALL and the file label as content text.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
					builder.setContentIntent(contentIntent)
						.setSmallIcon(2130837888)
						.setLargeIcon(ChatUtils.getChatContactBitmap(context, contact, true))
						.setTicker(tickerText)
						.setWhen(System.currentTimeMillis())
						.setAutoCancel(true)
						.setContentTitle(notifTitle)
						.setPriority(NotificationCompat.PRIORITY_HIGH);
					notification = builder.build();
				} else {
					notification = new Notification(2130837888, notifTitle, System.currentTimeMillis());
					notification.defaults = Notification.DEFAULT_ALL;
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					notification.tickerText = tickerText;
					notification.setLatestEventInfo(context, notifTitle, from, contentIntent);
				}
				
				NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				// Tag contributionId with ID 1 keeps one entry per group: a newer invitation in
				// the same group replaces the older one, and the group cancel helper clears the
				// same pair.
				manager.notify(contributionId, 1, notification);
				Utils.illuminateDisplay(context);
			}
		}
	}
	
	/**
	 * Cancels the untagged notification whose ID is the session ID cut to int, then finishes. A
	 * session ID that is not a decimal number throws before finish; the exception is only logged,
	 * and the activity stays open.
	 */
	public void removeIncomingFTNotification(Context context, String sessionId) {
		try {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			notificationManager.cancel((int)Long.parseLong(sessionId));
			finish();
		} catch (Exception e) {
			Log.e("FileTransferReceiveActivity", "Error", e);
		}
	}
}
