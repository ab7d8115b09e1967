/*
 * Collects the files or location to send and who to send them to, then hands the finished batch to
 * FileTransferService and closes. onCreate picks a path from the intent action: a share from
 * another app, a multiple share, an in-app send with or without known contacts, a location share,
 * or a contact opened from the address book. Each path fills the static mFileTransfers list with
 * one FileTransferData per file and contact pair and then starts the sending chain.
 * handleFileSending runs that chain in a fixed order: choose a file type when no file is set,
 * optionally compress images on a worker thread, check the hard size limit, check the warning size
 * limit, pick contacts when none are known, and finally build mFilesToBeSent and start the
 * service. Every step that needs the user shows a dialog or starts a child activity, and the chain
 * resumes from that dialog's callback or from onActivityResult. Every dead end goes through
 * doFinish, which deletes the compressed copies before closing.
 */
package fi.dormeza.rcshub.filetransfer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.ContactItem;
import fi.dormeza.rcshub.application.InviteContactsActivity;
import fi.dormeza.rcshub.location.LocationPushActivity;
import fi.dormeza.rcshub.provider.messaging.RichMessaging;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.api.client.ClientApiUtils;
import fi.dormeza.rcshub.service.api.client.capability.Capabilities;
import fi.dormeza.rcshub.service.api.client.contacts.ContactInfo;
import fi.dormeza.rcshub.service.api.client.contacts.ContactsApi;
import fi.dormeza.rcshub.service.api.client.messaging.GeolocPush;
import fi.dormeza.rcshub.utils.FileUriUtils;
import fi.dormeza.rcshub.utils.Utils;
import fi.dormeza.rcshub.utils.logger.LoggerWrap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity lives only while one transfer is being prepared; every successful path ends in
 * finish() posted right after the service is started.
 */
@SuppressLint({"HandlerLeak", "HandlerLeak"})
public class FileTransferInitiateActivity extends Activity {	
	/**
	 * Activity result on pick contact intent	 
	 */
    public static final int ACTIVITY_RESULT_PICK_CONTACT = 1;
	
    /**
	 * Activity result on get location	 
	 */
	public static final int ACTIVITY_RESULT_GET_LOCATION = 5;
	
	/**
	 * Activity result on capture image	 
	 */
	public static final int ACTIVITY_RESULT_CAPTURE_IMAGE = 6;
	
	/**
	 * Activity result on capture video	 
	 */
	public static final int ACTIVITY_RESULT_CAPTURE_VIDEO = 7;
	
	/**
	 * Activity result on pick KitKat file
	 */
	public static final int ACTIVITY_RESULT_SELECT_KITKAT_FILE = 8;
	
	/**
	 * Activity result on pick KitKat file with contact
	 */
	public static final int ACTIVITY_RESULT_SELECT_KITKAT_FILE_WITH_CONTACT = 9;
	
	/**
	 * Activity result on pick contact (for location share)
	 */
	public static final int ACTIVITY_RESULT_PICK_CONTACT_FOR_LOCATION_SHARE = 10;
	
	/**
	 * Activity result on image compress progress
	 */
	public static final int ACTIVITY_RESULT_COMPRESS_PROGRESS = 2;
	
	/**
	 * Activity result on select file
	 */
	public static final int ACTIVITY_RESULT_SELECT_FILE = 3;
	
	/**
	 * Activity result on select file with contact
	 */
	public static final int ACTIVITY_RESULT_SELECT_FILE_WITH_CONTACT = 4;
		
	// Intent actions for starting this activity from inside the app; the WITHOUT_CONTACT variants
	// add a single entry with no contact, so the contact picker opens once the file or location is
	// known.
	public final static String FILE_TRANSFER_FROM_APP = "fi.dormeza.rcshub.FILE_TRANSFER_FROM_APP";
	public final static String FILE_TRANSFER_FROM_APP_WITHOUT_CONTACT = "fi.dormeza.rcshub.FILE_TRANSFER_FROM_APP_WITHOUT_CONTACT";
	public final static String GEOLOCATION_FROM_APP = "fi.dormeza.rcshub.GEOLOCATION_FROM_APP";
	public final static String GEOLOCATION_FROM_APP_WITHOUT_CONTACT = "fi.dormeza.rcshub.GEOLOCATION_FROM_APP_WITHOUT_CONTACT";
	// Extra keys read in onCreate; some other extras ("fileName", "messageId", "compressedFile",
	// "geoPush") are read under literal keys instead.
	public final static String FT_ACTIVITY_EXTRA_PARTICIPANTS = "participants";
	public final static String FT_ACTIVITY_EXTRA_MIMETYPE = "mimetype";
	public final static String FT_ACTIVITY_EXTRA_GROUP_CHAT = "groupChat";
	public final static String FT_ACTIVITY_EXTRA_GEOLOC_PUSH = "geolocPushCapable";
	public final static String FT_ACTIVITY_EXTRA_SESSION_ID = "sessionId";
	/**
	 * Types of multimedia files
	 */
	public final static int MIMETYPE_IMAGE = 0;
	// Values 0 to 6 equal the item positions of the full list in selectFileType, so a dialog click
	// index is passed straight to handleFileTypeSelection; GALLERY can only arrive through the
	// mimetype intent extra.
	public final static int MIMETYPE_CAPTURE_IMAGE = 1;
	public final static int MIMETYPE_VIDEO = 2;
	public final static int MIMETYPE_CAPTURE_VIDEO = 3;
	public final static int MIMETYPE_LOCATION = 4;
	public final static int MIMETYPE_AUDIO = 5;
	public final static int MIMETYPE_OTHER = 6;
	public final static int MIMETYPE_GALLERY = 7;
	
	// Extra that, when false, keeps deleteEarlierMessages from removing the earlier session of a
	// resent file; it defaults to true when absent.
	public final static String FT_ACTIVITY_REMOVE_EARLIER_FILE = "removefile";

	public static String NEUSOFT_FILE_SHARE = "fi.dormeza.rcshub.FILESHARE";

	private final LoggerWrap logger = new LoggerWrap(this.getClass().getName());
	
	static final String TAG = "FileTransferInitiateActivity";
	
	// Main-thread handler used only for post and postDelayed, so dialogs and the service start run
	// after the current callback returns.
	private Handler mHandler = null;
	// Created on the main thread in startImageCompression; the worker thread posts each finished
	// image through it back to the main thread.
	private static Handler mImageCompressHandler = null;
	
    private CheckBox mCheckBox = null;
    // Mirrors the "remember selection" checkbox of the compress dialog; when set, the answer is
    // stored in RcsSettings.
    private boolean mIsChecked = false;
    private boolean mIsGroupChat = false;
    // Read from FT_ACTIVITY_REMOVE_EARLIER_FILE; checked by deleteEarlierMessages before it
    // touches stored messages.
    private boolean mRemoveEarlierFile = true;
    
    // Static, so the lists are shared by every instance; onCreate clears mFileTransfers, and
    // mFilesToBeSent is cleared by doFinish and before each rebuild.
    private static ArrayList<FileTransferData> mFileTransfers = new ArrayList<FileTransferData>();
    private static ArrayList<FileSendingData> mFilesToBeSent = new ArrayList<FileSendingData>();
    
    // Set when the compression progress activity returns cancelled; the next compression step sees
    // it and ends the activity.
    private boolean mIsCompressCanceled = false;

	private AlertDialog mDialog = null;
	
	// Decides whether the file type list has seven items including location or six without it,
	// which shifts the meaning of indexes 4 and 5.
	private boolean mIsGeolocPushSupported = false;
	
    // Only read from the intent when mIsGroupChat is true; otherwise it stays null and is copied
    // as null into each entry.
    private String mSessionId = null;
    
	private static String DTAG = "FileTransferInitiateActivity";
    private int mMimeType;
	// Target of the last camera capture, kept across activity recreation through
	// onSaveInstanceState so the result can still be found.
	private Uri mLastCapturedMediaFileUri = null;
    
	// Closes the compression progress screen by broadcast and dismisses any open dialog so no
	// window outlives the activity.
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		
		removeProgressDialog();
		
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	// Picks a path from the intent action. Each path fills mFileTransfers and then starts the
	// sending chain, opens a picker, or ends through doFinish.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        /* Lock screen orientation */
        Utils.lockScreenOrientation(this);
        // When the service is not running, a deactivated service ends here with the error dialog;
        // otherwise the service is started and this path carries on without waiting for it.
        if (!ClientApiUtils.isServiceStarted(this)) {
			if (!RcsSettings.getInstance().isServiceActivated()) {
				showServiceNotAvailableDialog();
				return;
			}
			ClientApiUtils.startRcsService(getApplicationContext());
        }
        
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				int what = msg.what;

	        }
	    };
		
		// The list is static, so entries left by an earlier instance would be sent again if it
		// were not emptied here.
		mFileTransfers.clear();

		// Share from another app: a single stream URI, with no contact yet; the contact is picked
		// at the end of the chain.
		if (getIntent().getAction().equals(Intent.ACTION_SEND)) {
			Log.d(TAG, "onCreate. Intent.ACTION_SEND");
			
			Utils.sendEventToTracker(this, Utils.EVENT_GATEGORY_SEND_FILE, "3rdPartyApplication");
			
			if (!isServiceRegistered()) {
				showServiceNotAvailableDialog();
				return;
			}
			
			String fileName = "";
			// fileName stays empty when the extra is missing or cannot be resolved, and an empty
			// name ends the activity below.
			if (getIntent().getExtras().containsKey(Intent.EXTRA_STREAM)) {
				try {
					Uri uri = (Uri) getIntent().getExtras().getParcelable(
							Intent.EXTRA_STREAM);

					Log.d(TAG, "Uri.\n" + uri.toString());
					
					// vCards shared from the contacts app have no file path, so their content is
					// copied into a real file that can be transferred.
					if (uri.toString().contains(ContactsContract.Contacts.CONTENT_VCARD_URI.toString()) ||
							uri.toString().contains("as_multi_vcard")) {
						try {
							AssetFileDescriptor fd = getContentResolver()
									.openAssetFileDescriptor(uri, "r");
							FileInputStream fis = null;
							String vcardstring;
							try {
								fis = fd.createInputStream();

								// Reads the whole stream into memory in 4096-byte chunks and
								// decodes it with the platform default charset.
								ByteArrayOutputStream bos = new ByteArrayOutputStream();
								byte[] buf = new byte[4096];
								int len;
								while ((len = fis.read(buf)) != -1) {
									bos.write(buf, 0, len);
								}
								vcardstring = new String(bos.toByteArray());
							} finally {
								if (fis != null) {
									fis.close();
								}
								fd.close();
							}
							
							String vfile = getVcardFileName(vcardstring, uri.toString().contains("as_multi_vcard"));
							
							// The copy is written at the top of external storage and overwrites
							// any file with the same name, because append is false.
							String storage_path = Environment
									.getExternalStorageDirectory().toString()
									+ File.separator + vfile;
							FileOutputStream fileOutputStream = new FileOutputStream(
									storage_path, false);
							try {
								fileOutputStream.write(vcardstring.toString().getBytes());
								fileOutputStream.flush();
							} finally {
								fileOutputStream.close();
							}
							fileName = storage_path;
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					} else {
						// Any other content or file URI is resolved to a file path by
						// FileUriUtils.
						fileName = FileUriUtils.getFilePathByUri(this, uri);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					if (logger.isActivated()) {
						logger.error("Error while trying to parse content");
					}
				}
			}
			
			try {
				// Only a resolved path starts the chain; the entry's empty contact makes
				// handleFileSendingAfterWarningSizeDialog open the contact picker later.
				if (fileName.length() > 0) {
					mFileTransfers.add(new FileTransferData("", fileName, "", "", false, ""));
					handleFileSending();
				} else {
					doFinish();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				Toast.makeText(
						FileTransferInitiateActivity.this,
						getString(R.string.ft_transfer_failed_dlg_title),
						Toast.LENGTH_SHORT).show();
				doFinish();
			}
        } else if (getIntent().getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
			Log.d(TAG, "onCreate. Intent.ACTION_SEND_MULTIPLE");
			
			if (!isServiceRegistered()) {
				showServiceNotAvailableDialog();
				return;
			}
			
			// Multiple share: each URI becomes its own entry, and contacts are picked once for all
			// of them.
			ArrayList<Uri> imageUris = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			ArrayList<String> files = new ArrayList<String>();
			
			if (imageUris != null) {
				for (int i = 0; i < imageUris.size(); i++) {
					try {
						// A URI that fails to resolve is skipped so the remaining files can still
						// be sent.
						String fileName = FileUriUtils.getFilePathByUri(this, imageUris.get(i));
						files.add(fileName);
				    } catch(Exception e1) {
				    	e1.printStackTrace();
				    }
				}
				
				// setNewFilesForSending returns true for any non-empty list, even if every path
				// was empty; handleFileSending then throws on an empty list and the catch ends the
				// activity.
				if (setNewFilesForSending(files)) {
					try {
						handleFileSending();
					} catch(Exception e1) {
				    	e1.printStackTrace();
				    	doFinish();
				    }
				} else {
					doFinish();
				}
			} else {
				doFinish();
			}
        } else if (getIntent().getAction().equals(GEOLOCATION_FROM_APP)) {
			// Location share with known contacts: one entry per contact is created, all with the
			// same message id.
			ArrayList<String> contacts = getIntent().getStringArrayListExtra(FT_ACTIVITY_EXTRA_PARTICIPANTS);

			if (!isServiceRegistered()) {
				showServiceNotAvailableDialog();
				hideRcsContactFtCapability();
				return;
			}
			
			if (contacts == null || contacts.size() == 0) {
				doFinish();
				return;
			}
			
			GeolocPush geoPush = getIntent().getParcelableExtra("geoPush");
			
			if (geoPush == null) {
				doFinish();
				return;
			} 

			String messageId = getIntent().getStringExtra("messageId");
			mIsGroupChat = getIntent().getBooleanExtra("groupChat", false);
			if (mIsGroupChat) {
				mSessionId = getIntent().getStringExtra("sessionId");
			}
			// The entries carry no file name; setLocationFileSendingDataArray later supplies a
			// fresh temporary .loc file for each one.
			for (int i = 0; i < contacts.size(); i++) {
				mFileTransfers.add(new FileTransferData(contacts.get(i),
						null, null, messageId, mIsGroupChat, mSessionId));
			}
			try {
				// sendLocation only posts the service start, so the deletion below runs before the
				// service is started.
				sendLocation(geoPush);
				/* delete earlier file transfer session or delete its msg if straight transfer used */
				
				try {
					// Removes the earlier session for the first contact only; when that call
					// throws, the plain message is deleted instead.
					RichMessaging.getInstance().deleteFileTransferSession(messageId, contacts.get(0));
				} catch (Exception e) {
					try {
						Log.d(TAG, "deleteEarlierMessages, delete http ft session");
						RichMessaging.getInstance().deleteMessage(messageId, contacts.get(0));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				doFinish();
			}
		} else if (getIntent().getAction().equals(GEOLOCATION_FROM_APP_WITHOUT_CONTACT)) {
			if (!isServiceRegistered()) {
				showServiceNotAvailableDialog();
				hideRcsContactFtCapability();
				return;
			}
			
			GeolocPush geoPush = getIntent().getParcelableExtra("geoPush");
			
			if (geoPush == null) {
				doFinish();
				return;
			} 
			
			String messageId = getIntent().getStringExtra("messageId");
			mIsGroupChat = getIntent().getBooleanExtra("groupChat", false);
			if (mIsGroupChat) {
				mSessionId = getIntent().getStringExtra("sessionId");
			}
			FileTransferData data = new FileTransferData(null, null, null, messageId, mIsGroupChat, mSessionId);
			data.setGeoloc(geoPush);
			mFileTransfers.add(data);
			
			// true selects ACTIVITY_RESULT_PICK_CONTACT_FOR_LOCATION_SHARE, so the picker result
			// goes to sendLocation instead of sendFiles.
			startPickContactActivity(true);
		} else if (getIntent().getAction().equals(FILE_TRANSFER_FROM_APP)) {
			ArrayList<String> contacts = getIntent().getStringArrayListExtra(FT_ACTIVITY_EXTRA_PARTICIPANTS);
			mIsGeolocPushSupported = getIntent().getBooleanExtra(FT_ACTIVITY_EXTRA_GEOLOC_PUSH, false);
			mIsGroupChat = getIntent().getBooleanExtra(FT_ACTIVITY_EXTRA_GROUP_CHAT, false);
			mRemoveEarlierFile = getIntent().getBooleanExtra(FT_ACTIVITY_REMOVE_EARLIER_FILE, true);
			
			boolean getMimeType = true;
			// A saved state means the activity was recreated while a picker or camera was open;
			// the URI is restored and the type picker is not opened a second time.
			if (savedInstanceState != null) {
				Log.d(DTAG, "onCreate saved");
				if (savedInstanceState.getString("lastCapturedMediaFileUri") != null) {
					mLastCapturedMediaFileUri = Uri.parse(savedInstanceState.getString("lastCapturedMediaFileUri"));
				}
				getMimeType = false;
			}

			// -1 means no file type was requested, so the chain starts directly and opens the type
			// dialog only if no file name came with the intent.
			mMimeType = getIntent().getIntExtra(FT_ACTIVITY_EXTRA_MIMETYPE, -1);
			if (mIsGroupChat) {
				mSessionId = getIntent().getStringExtra(FT_ACTIVITY_EXTRA_SESSION_ID);
			}
			if (!isServiceRegistered()) {
				showServiceNotAvailableDialog();
				hideRcsContactFtCapability();
				return;
			}
			
			// An empty but non-null list adds no entries; handleFileSending then throws and the
			// activity ends, or a picker opens when a mimetype was given.
			if (contacts == null) {
				doFinish();
				return;
			}
			
			String fileName = getIntent().getStringExtra("fileName");
			String messageId = getIntent().getStringExtra("messageId");
			String compressedImageFileName = getIntent().getStringExtra("compressedFile");
			
			for (int i = 0; i < contacts.size(); i++) {
				mFileTransfers.add(new FileTransferData(contacts.get(i),
						fileName, compressedImageFileName, messageId, mIsGroupChat, mSessionId));
			}
			
			if (mMimeType == -1) {
				try {
					handleFileSending();
				} catch (Exception e1) {
					e1.printStackTrace();
					doFinish();
				}
			} else {
				if (getMimeType) {
					handleFileTypeSelection(mMimeType, isContactsAvailable());
				}
			}
		} else if (getIntent().getAction().equals(FILE_TRANSFER_FROM_APP_WITHOUT_CONTACT)) {
			mIsGeolocPushSupported = getIntent().getBooleanExtra(FT_ACTIVITY_EXTRA_GEOLOC_PUSH, false);
			mIsGroupChat = getIntent().getBooleanExtra(FT_ACTIVITY_EXTRA_GROUP_CHAT, false);
			mRemoveEarlierFile = getIntent().getBooleanExtra(FT_ACTIVITY_REMOVE_EARLIER_FILE, true);

			boolean getMimeType = true;
			if (savedInstanceState != null) {
				Log.d(DTAG, "onCreate saved");
				if (savedInstanceState.getString("lastCapturedMediaFileUri") != null) {
					mLastCapturedMediaFileUri = Uri.parse(savedInstanceState.getString("lastCapturedMediaFileUri"));
				}
				getMimeType = false;
			}
			
			mMimeType = getIntent().getIntExtra(FT_ACTIVITY_EXTRA_MIMETYPE, -1);
			if (mIsGroupChat) {
				mSessionId = getIntent().getStringExtra(FT_ACTIVITY_EXTRA_SESSION_ID);
			}
			if (!isServiceRegistered()) {
				showServiceNotAvailableDialog();
				hideRcsContactFtCapability();
				return;
			}
			
			String fileName = getIntent().getStringExtra("fileName");
			String messageId = getIntent().getStringExtra("messageId");
			String compressedImageFileName = getIntent().getStringExtra("compressedFile");
			
			mFileTransfers.add(new FileTransferData(null,
					fileName, compressedImageFileName, messageId, mIsGroupChat, mSessionId));
			
			if (mMimeType == -1) {
				try {
					handleFileSending();
				} catch (Exception e1) {
					e1.printStackTrace();
					doFinish();
				}
			} else {
				if (getMimeType) {
					handleFileTypeSelection(mMimeType, isContactsAvailable());
				}
			}
		} else {
			// Any other action: the intent data is taken as an address book entry whose phone
			// number becomes the single recipient.
			Log.d(TAG, "onCreate 2");
			
			Utils.sendEventToTracker(this, Utils.EVENT_GATEGORY_SEND_FILE, "NativeContacts");
			
			Uri uri = getIntent().getData();
			if (uri != null) {
				Log.d(TAG, uri.toString());
			
				Uri myUri = Uri.parse(uri.toString());
				Log.d(TAG, myUri.toString());
				
				// Read before the registration check so that the number is resolved while the URI
				// is known to be present.
				String contact = getContactFromUri();
				
				if (!isServiceRegistered()) {
					showServiceNotAvailableDialog();
					hideRcsContactFtCapability();
					return;
				}
				
				if (contact == null || contact.length() == 0) {
					doFinish();
					return;
				}
				
				mFileTransfers.add(new FileTransferData(contact, "", "", "", false, ""));
				// Geolocation push capability of this one contact decides whether the file type
				// list offers location.
				mIsGeolocPushSupported = isGeolocPushCapableContact(contact);
				
				try {
					handleFileSending();
				} catch (Exception e1) {
					e1.printStackTrace();
					doFinish();
				}
			} else {
				doFinish();
			}
		}
	}
	
	// Stores only the captured media URI; the transfer lists are static and survive recreation by
	// themselves.
	@Override
	protected void onSaveInstanceState(Bundle outState) {
        /* store uri of the last captured media file */
		if (mLastCapturedMediaFileUri != null && mLastCapturedMediaFileUri.toString().length() > 0) {
			outState.putString("lastCapturedMediaFileUri", mLastCapturedMediaFileUri.toString());
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		Utils.sendScreenToTracker(this, this.getLocalClassName());
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
		// Picked contacts are crossed with the files already chosen, then everything marked to
		// send is sent.
		case ACTIVITY_RESULT_PICK_CONTACT:
			  if (resultCode == RESULT_OK) {
				  Log.d(TAG, "contact picked");
				  ArrayList<ContactItem> selectedContacts = data
							.getParcelableArrayListExtra("participants");
				  if (!setContactsForSending(selectedContacts)) {
					  doFinish();
				  } else {
					  sendFiles();
				  }
			  } else if (resultCode == RESULT_CANCELED) {
				  doFinish();
			  }
			break;
		// After the cross product the GeolocPush stored on the first entry is used for all
		// recipients.
		case ACTIVITY_RESULT_PICK_CONTACT_FOR_LOCATION_SHARE:
			  if (resultCode == RESULT_OK) {
				  Log.d(TAG, "contact picked");
				  ArrayList<ContactItem> selectedContacts = data
							.getParcelableArrayListExtra("participants");
				  if (!setContactsForSending(selectedContacts)) {
					  doFinish();
				  } else {
					  GeolocPush push = null;
					  if (mFileTransfers.size() > 0) {
						  push = mFileTransfers.get(0).getGeoloc();
					  }
					  if (push != null) {
						  try {
							sendLocation(push);
						} catch (Exception e) {
							e.printStackTrace();
							doFinish();
						}
					  } else {
						  doFinish();
					  }
				  }
			  } else if (resultCode == RESULT_CANCELED) {
				  doFinish();
			  }
			break;
		// Only cancellation matters here; startImageCompressionProcess checks the flag before it
		// compresses the next image.
		case ACTIVITY_RESULT_COMPRESS_PROGRESS:
			if (resultCode == RESULT_CANCELED) {
				mIsCompressCanceled = true;
			}
			break;
		// LocationPushActivity returns the position as extras, which the Intent overload of
		// sendLocation reads.
		case ACTIVITY_RESULT_GET_LOCATION:
			if (resultCode == RESULT_CANCELED) {
				doFinish();
			} else {
				sendLocation(data);
			}
			break;
		case ACTIVITY_RESULT_SELECT_FILE_WITH_CONTACT:
		case ACTIVITY_RESULT_SELECT_FILE:
		case ACTIVITY_RESULT_CAPTURE_IMAGE:
		case ACTIVITY_RESULT_CAPTURE_VIDEO:
		case ACTIVITY_RESULT_SELECT_KITKAT_FILE:
		case ACTIVITY_RESULT_SELECT_KITKAT_FILE_WITH_CONTACT:
			if (RESULT_OK != resultCode) {
				doFinish();
				break;
			}

			Uri uri = null;
			// Document picker results keep their read and write grant across restarts; only those
			// two bits from the returned intent are kept and persisted.
			if (requestCode == ACTIVITY_RESULT_SELECT_KITKAT_FILE || 
					requestCode == ACTIVITY_RESULT_SELECT_KITKAT_FILE_WITH_CONTACT) {
				uri = data.getData();
				
				int takeFlags = data.getFlags();
				takeFlags &= Intent.FLAG_GRANT_READ_URI_PERMISSION
				        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
				getContentResolver().takePersistableUriPermission(uri, takeFlags);
			} else if (data != null) {
				uri = data.getData();
			}
			
			boolean isCaptureResult = (ACTIVITY_RESULT_CAPTURE_VIDEO == requestCode)
					|| (ACTIVITY_RESULT_CAPTURE_IMAGE == requestCode);
			
			// Some camera apps return no data URI; the URI set before capture is used, or else the
			// newest photo or video in the media store (1 for image, 2 for video).
			if ((uri == null) && isCaptureResult) {
				uri = getUriOfLastCapturedMediaFile(((ACTIVITY_RESULT_CAPTURE_IMAGE == requestCode) ? 1 : 2));
			}
			
			// A captured file at the prepared URI is added to the gallery so it shows up in media
			// apps.
			if ((mLastCapturedMediaFileUri != null) && isCaptureResult) {
				Utils.addMediaFileToGallery(this, mLastCapturedMediaFileUri);
			}
			
			if (uri != null) {
				Log.d(TAG, "uri: " + uri.toString());
				// Get file path 
				String fileName;
				try {
					fileName = FileUriUtils.getFilePathByUri(this, uri);
				} catch (Exception e) {
					e.printStackTrace();
					doFinish();
					break;
				}
				
				try {
					if (fileName.length() > 0) {
						// When contacts are already known, the chosen file is written into the
						// existing entries; otherwise a new contactless entry is added and the
						// contact is picked at the end.
						if (ACTIVITY_RESULT_CAPTURE_IMAGE == requestCode ||
								ACTIVITY_RESULT_CAPTURE_VIDEO == requestCode ||
								ACTIVITY_RESULT_SELECT_FILE_WITH_CONTACT == requestCode ||
								ACTIVITY_RESULT_SELECT_KITKAT_FILE_WITH_CONTACT == requestCode) {
							if (!mFileTransfers.isEmpty()) {
								ArrayList<String> selectedFiles = new ArrayList<String>();
								selectedFiles.add(fileName);
								setFilesForSending(selectedFiles);
							} else {
								mFileTransfers.add(new FileTransferData("", fileName, "", "", false, ""));
							}
						} else {
							mFileTransfers.add(new FileTransferData("", fileName, "", "", false, ""));
						}
						// Restarting the chain makes the now-set file go through compression and
						// the size checks.
						handleFileSending();
					} else {
						doFinish();
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					Toast.makeText(this, getString(R.string.ft_transfer_failed_dlg_title), Toast.LENGTH_SHORT).show();
					doFinish();
				}
			} else {
				doFinish();
			}
			break;
		}
	}
	
	// Returns the phone number column of the first row the data URI yields, or null when there is
	// no row.
	private String getContactFromUri() {
        Intent i = getIntent();
        Uri contactUri = i.getData();
        Log.d(TAG, contactUri.toString());

        if (contactUri != null) {
			Cursor cursor=managedQuery(contactUri, null, null, null, null);
			while (cursor.moveToNext()) {
	            int column = cursor.getColumnIndex(Phone.NUMBER); // get the column
	            String number = cursor.getString(column); // get the value
	            return number;
	        }
	     
	        cursor.close();   
        }
        return null;
	}

	/**
	 * Show service not available dialog
	 */
	private void showServiceNotAvailableDialog() {
		if ((mDialog != null) && (mDialog.isShowing())) {
			mDialog.dismiss();
		}
		
    	int titleRes = R.string.ft_notification_sending_failed;
    	int msgRes = 2131230978;
    	
    	String title = getResources().getString(titleRes);
    	String label = getResources().getString(msgRes);
    	
    	mDialog = new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(label)
		.setCancelable(false)
		.setPositiveButton(getResources().getString(2131230783),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						finish();
					}
				}).show();
	}
	
	// Called whenever the service is not registered; it passes capabilities with file transfer off
	// and IM session on to ContactsApi.hideRcsContactCapabilities.
	private void hideRcsContactFtCapability() {
		ContactsApi contactsApi = new ContactsApi(this);
		Capabilities capabilities = new Capabilities();
		capabilities.setFileTransferSupport(false);
		capabilities.setImSessionSupport(true);
		contactsApi.hideRcsContactCapabilities(capabilities);
	}
	
	// Returns false when the contact is unknown or has no capabilities stored, so the location
	// item is then not offered.
	private boolean isGeolocPushCapableContact(String contact) {
		boolean capability = false;
		ContactsApi contactsApi = new ContactsApi(this);
		
		ContactInfo contactInfo = contactsApi.getContactInfo(contact);
    	if ((contactInfo != null) && (contactInfo.getCapabilities() != null)) {
    		capability = contactInfo.getCapabilities().isGeolocationPushSupported();
    	}
    	return capability;
	}
	
	/**
	 * Show max size of file dialog
	 * 
	 * @param showMultiple True if more than one file is too big
	 */
	private void showMaxSizeDialog(boolean showMultiple) {
		if ((mDialog != null) && (mDialog.isShowing())) {
			mDialog.dismiss();
		}
		
    	int titleRes = R.string.ft_error_cannot_send_file_dlg_title;
    	int msgRes = R.string.ft_max_size_sending_dlg_content;
    	
    	String title = getResources().getString(titleRes);
    	String label = getResources().getString(msgRes);
    	
    	// The plural title takes the count of too-big files; in group chat the singular title with
    	// one file name is always used.
    	if (showMultiple && !mIsGroupChat) {
	    	titleRes = R.string.ft_error_cannot_send_files_dlg_title;
			title = getResources().getString(titleRes, getCountOfTooBigFiles());
    	} else {
    		String fileName = getFirstMaxSizeFileName();
    		
    		// Only the part after the last slash is shown. Example: "/sdcard/DCIM/a.jpg" is shown
    		// as "a.jpg".
    		if (fileName.contains("/")) {
    			fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
    		}
    		
			title = getResources().getString(titleRes, fileName);
    	}
    	
    	mDialog = new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(label)
		.setCancelable(false)
		.setPositiveButton(getResources().getString(2131230783),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();

						handleFileSendingAfterMaxSizeDialog();
					}
				}).show();
	}

	// Asks whether to compress images. Each answer continues the chain, and with the checkbox
	// ticked it also stores 2 for yes or 1 for no as the compression setting.
	private void showCompressImageDialog(boolean showMultiple) {
		mIsChecked = false;
		mCheckBox = null;
		Context context = new ContextThemeWrapper(this,
				R.style.Dialog);
		LayoutInflater inflater = LayoutInflater.from(context);
		View cbView = inflater.inflate(R.layout.dialogcheckbox, null);
		mCheckBox = (CheckBox) cbView.findViewById(R.id.dialogCheckBox);
		mCheckBox.setText(this.getResources().getString(
				R.string.dlg_checkbox_remember_selection));
		mCheckBox
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mIsChecked = isChecked;
					}
				});
		
		// Singular or plural texts are chosen by the caller from the number of entries flagged for
		// compression.
		int titleRes = R.string.ft_compress_dlg_title_singular;
    	int msgRes = R.string.ft_compress_dlg_content_singular;
		
    	if (showMultiple) {
    		titleRes = R.string.ft_compress_dlg_title_plural;
        	msgRes = R.string.ft_compress_dlg_content_plural;
    	}
    	
    	String title = getResources().getString(titleRes);
    	String label = getResources().getString(msgRes);
    	
		mDialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(label)
				.setCancelable(false)
				.setView(cbView)
				.setPositiveButton(
						getResources().getString(R.string.label_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();						

								// Storing 2 makes isImageCompressionNeeded flag images and skips
								// this dialog on later sends, so compression starts directly.
								if (mIsChecked) {
									RcsSettings.getInstance()
											.setImageCompressionValue(2);
								}
								handleFileSendingAfterCompressQuery(true);
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.label_no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();								

								// Storing 1 keeps isImageCompressionNeeded from recomputing the
								// flags and showImageCompressQuery from asking again.
								if (mIsChecked) {
									RcsSettings.getInstance()
											.setImageCompressionValue(1);
								}
								handleFileSendingAfterCompressQuery(false);
							}
						}).show();
	}
	
	/**
	 * Show warning size of file dialog
	 * 
	 * @param ftActivity Instance of this class
	 * @param showMultiple True if more than one file exceeds the warning size
	 */
	private void showWarningSizeDialog(final FileTransferInitiateActivity ftActivity, boolean showMultiple) {
		if ((mDialog != null) && (mDialog.isShowing())) {
			mDialog.dismiss();
		}
		
    	int titleRes = R.string.ft_warning_size_dlg_title;
    	int msgRes = R.string.ft_warning_size_dlg_content;
    	
    	String title;
    	
    	// The plural title takes the count of warned files; group chats always get the singular
    	// title.
    	if (showMultiple && !mIsGroupChat) {
	    	titleRes = R.string.ft_warning_size_dlg_title_plural;
			title = getResources().getString(titleRes, getCountOfWarningSizeFiles());
    	} else {
    		title = getResources().getString(titleRes);
    	}
    	
    	String label = getResources().getString(msgRes);
    	
    	mDialog = new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(label)
		.setCancelable(false)
		.setPositiveButton(getResources().getString(2131230783),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();

						handleFileSendingAfterWarningSizeDialog();
					}
				}).setNegativeButton(getResources().getString(R.string.label_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								
								// After Cancel, if every remaining file was warned none is left to
								// send, so the next step ends the activity.
								setWarningFilesAsNotSend();
								handleFileSendingAfterWarningSizeDialog();
						}}).show();
	}
	
	// Entry point of the chain. It throws when no entries exist, and callers catch that and
	// finish. It must run after mFileTransfers is filled.
	private void handleFileSending() throws Exception {
		Log.d(TAG, "handleFileSending");
		if (mFileTransfers.isEmpty()) {
			Log.d(TAG, "handleFileSending - not set");
			throw new Exception("Files not set");
		}
		
		// No entry has a file name yet, so the type dialog opens, and the picker result re-enters
		// this method.
		if (!isFileSelected()) {
			selectFileType(isContactsAvailable());
		} else if (isImageCompressionNeeded()) {
			Log.d(TAG, "handleFileSending - compression");
			// When the query dialog is posted, its buttons decide whether to compress; otherwise,
			// with setting 2, compression starts at once.
			if (!showImageCompressQuery()) {
				startImageCompression();
			}
		} else {
			Log.d(TAG, "handleFileSending - after compression");
			handleFileSendingAfterCompression();
		}
		
		return;
	}
	
	// Runs after compression or after declining it, so the size checks see the compressed copies
	// chosen by getSmallerFile.
	private void handleFileSendingAfterCompression() {
		Log.d(TAG, "handleFileSendingAfterCompression");
		if (isMaxSizeExceeded()) {
			showMaxSizeDialog(1 < getCountOfTooBigFiles());
		} else {
			handleFileSendingAfterMaxSizeDialog();
		}
	}
	
	// Only entries that passed the hard limit are checked against the warning size.
	private void handleFileSendingAfterMaxSizeDialog() {
		Log.d(TAG, "handleFileSendingAfterMaxSizeDialog");
		if (isWarningSizeExceeded()) {
			showWarningSizeDialog(this,
					1 < getCountOfWarningSizeFiles());
		} else {
			handleFileSendingAfterWarningSizeDialog();
		}
		return;
	}
	
	// Last step: entries still marked to send go out directly when contacts are known, otherwise
	// the picker opens first.
	private void handleFileSendingAfterWarningSizeDialog() {
		Log.d(TAG, "handleFileSendingAfterWarningSizeDialog");
		if (getCountOfFilesToBeSent() > 0) {
			if (isContactsAvailable()) {
				sendFiles();
			} else {
				startPickContactActivity(false);
			}
		} else {
			doFinish();
		}
		return;
	}

	// Returns true only when setting 0 (ask) meets at least one image flagged for compression; the
	// dialog itself is built 20 ms later through mHandler, after the current call chain returns.
	private boolean showImageCompressQuery() {
		Log.d(TAG, "showImageCompressQuery");
		if (mDialog != null) {
			mDialog.dismiss();
		}
		
		boolean isFound = false;
		int compressValue = RcsSettings.getInstance()
				.getImageCompressionValue();
		
		if (compressValue == 0 && getCountForImageCompression() > 0) {
			isFound = true;
			mHandler.postDelayed(new Runnable() {
				public void run() {				
					showCompressImageDialog(1 < getCountForImageCompression());
				}
			}, 20);
		}

		return isFound;
	}
	
	@SuppressLint("HandlerLeak")
	private void startImageCompression() {
		Log.d(TAG, "startImageCompression");
		mIsCompressCanceled = false;
		
		mImageCompressHandler = new Handler() {
			public void handleMessage(Message msg) {
				int what = msg.what;
			}
		};

		startShowProgressDialog();
		startImageCompressionProcess();
	}
	
	@SuppressLint("HandlerLeak")
	private void startImageCompressionProcess() {
		Log.d(TAG, "startImageCompressionProcess");
		if (mIsCompressCanceled) {
			doFinish();
			return;
		}

		final FileTransferData compressData = getFirstDataToCompress();

		// No flagged entry left: the progress screen is closed by broadcast and the chain
		// continues with the size checks.
		if (compressData != null && mImageCompressHandler != null) {
			Thread imageCompressThread = new Thread() {
				public void run() {
					try {
						// Any failure, including running out of memory, leaves the compressed name
						// null, so getSmallerFile falls back to the original file.
						compressData.setCompressedFileName(Utils.scaleImage(compressData.getFileName()));
					} catch (OutOfMemoryError ex) {
						compressData.setCompressedFileName(null);
					} catch (Exception ex) {
						compressData.setCompressedFileName(null);
					} finally {
						// Posting from finally guarantees the loop advances even after a failure;
						// without it the progress screen would stay open.
						mImageCompressHandler.post(new ImageCompressRunnable(compressData));
					}
				}
			};
			imageCompressThread.start();
		} else {
			removeProgressDialog();
			handleFileSendingAfterCompression();
		}
	}

	// Returns the first entry still flagged for compression, or null when all are done.
	private FileTransferData getFirstDataToCompress() {
		FileTransferData result = null;
		for (int i = 0; i < mFileTransfers.size(); i++) {
			if (mFileTransfers.get(i).getCompressValue()) {
				result = mFileTransfers.get(i);
				break;
			}
		}
		return result;
	}
	/**
	 * Continues the compression with the next image when one image is done
	 */
	private class ImageCompressRunnable implements Runnable {
		private FileTransferData mCompressData = null;

		/**
		 * Constructor
		 * 
		 * @param compressData
		 *            Data of the processed image
		 */
		ImageCompressRunnable(FileTransferData compressData) {
			mCompressData = compressData;
		}

		public void run() {
			try {
				mCompressData.setCompressValue(false);
				startImageCompressionProcess();
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
			finish();
		}
	}

	// The progress screen is started by action; its cancel result arrives as
	// ACTIVITY_RESULT_COMPRESS_PROGRESS.
	private void startShowProgressDialog() {
		Intent intent = new Intent();
		intent.setAction("fi.dormeza.rcshub.SHOW_IMAGE_COMPRESS_PROGRESS");
		startActivityForResult(intent, ACTIVITY_RESULT_COMPRESS_PROGRESS);
		return;
	}
	
	// Broadcast that the progress screen is expected to close on; it is also sent from onDestroy.
	private void removeProgressDialog() {
		Intent intent = new Intent("fi.dormeza.rcshub.filetransfer.FILE_TRANSFER_CANCEL_DIALOG");
		sendBroadcast(intent);
	}
	
	// Applied when the user cancels the warning dialog: every warned entry is excluded from
	// sending.
	private void setWarningFilesAsNotSend() {
		for (int i = 0; i < mFileTransfers.size(); i++) {
			if (mFileTransfers.get(i).getWarningSizeValue()) {
				mFileTransfers.get(i).setSendFileValue(false);
			}
		}
	}

	/**
	 * capture image from camera
	 */
	private void captureImage() {
		logger.debug("captureImage");
		mLastCapturedMediaFileUri = null;
		Intent mediaCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File mediaFile = Utils.getOutputMediaFile(1);
		
		if (mediaFile != null) {
			if (!mediaFile.exists()) { 
				try {
					mediaFile.getParentFile().mkdirs(); 
					mediaFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} 
			
			// Stored before the camera opens so onActivityResult, or a recreated activity, can
			// find the file.
			mLastCapturedMediaFileUri = Uri.fromFile(mediaFile);	
			mediaCaptureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
					mLastCapturedMediaFileUri);
		}
	
		startActivityForResult(mediaCaptureIntent, ACTIVITY_RESULT_CAPTURE_IMAGE);
	}
	
	/**
	 * capture video from camera
	 */
	private void captureVideo() {
		logger.debug("captureVideo");
		mLastCapturedMediaFileUri = null;
		Intent mediaCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// Quality 0 selects low quality in MediaStore, and the size limit keeps the recording
		// within the transfer maximum.
		mediaCaptureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);

		// The setting is in kilobytes and the extra takes bytes; the long literal keeps the
		// product from overflowing. Example: 1000 KB gives 1,024,000 bytes.
		long maxSize = RcsSettings.getInstance().getMaxFileTransferSize() * 1024L;
		mediaCaptureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, maxSize);

		startActivityForResult(mediaCaptureIntent, ACTIVITY_RESULT_CAPTURE_VIDEO);
	}
	
	// Prefers the URI prepared before capture; without one it asks Utils for the newest photo (1)
	// or video (2).
	private Uri getUriOfLastCapturedMediaFile(int mediaType) {
		logger.debug("getUriOfLastCapturedMediaFile");
		Uri result = null;
		
		if (null == mLastCapturedMediaFileUri) {
			if (1 == mediaType) {
				result = Utils.getUriOfLastAddedPhoto(this);
			} else if (2 == mediaType) {
				result = Utils.getUriOfLastAddedVideo(this);
			} else {
				logger.debug("getUriOfLastCapturedMediaFile - invalid media type");
			}
		} else {
			result = mLastCapturedMediaFileUri;
		}
		
		return result;
	}
	
	// With setting 0 or 2 each entry's flag is recomputed from its file; with any other value the
	// existing flags are kept as they are.
	private boolean isImageCompressionNeeded() {
		boolean result = false;
		int compressValue = RcsSettings.getInstance()
				.getImageCompressionValue();
		if (compressValue == 0 || compressValue == 2) {
			for (int i = 0; i < mFileTransfers.size(); i++) {
				mFileTransfers.get(i).setCompressValue(Utils.isImageCompressionNeeded(mFileTransfers.get(i).getFileName()));
			}
		}
		result = getCountForImageCompression() > 0;
		return result;
	}
	
	// Counts entries still flagged for compression; it also picks the singular or plural compress
	// dialog.
	private int getCountForImageCompression() {
		int result = 0;
		for (int i = 0; i < mFileTransfers.size(); i++) {
			if (mFileTransfers.get(i).getCompressValue()) {
				result++;
			}
		}
		return result;
	}
	
	// Counts entries whose send flag is still set after the size checks and any warning cancel.
	private int getCountOfFilesToBeSent() {
		int result = 0;
		for (int i = 0; i < mFileTransfers.size(); i++) {
			if (mFileTransfers.get(i).getSendFileValue()) {
				result++;
			}
		}
		return result;
	}
	
	// True when any entry has a non-empty contact; this decides between sending directly and
	// opening the contact picker.
	private boolean isContactsAvailable() {
		boolean result = false;
		for (int i = 0; i < mFileTransfers.size(); i++) {
			if (mFileTransfers.get(i).getContact() != null && mFileTransfers.get(i).getContact().length() > 0) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	// True when any entry has a non-empty file name; false sends the user to the file type dialog.
	private boolean isFileSelected() {
		boolean result = false;
		for (int i = 0; i < mFileTransfers.size(); i++) {
			if (mFileTransfers.get(i).getFileName() != null && mFileTransfers.get(i).getFileName().length() > 0) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	private boolean isServiceRegistered() {
		return RcsSettings.getInstance().isServiceRegistered();
	}
	
	// Returns the first entry not marked to send, which after isMaxSizeExceeded is the first
	// too-big file, or an empty string when there is none.
	private String getFirstMaxSizeFileName() {
		String result = new String("");
		for (int i = 0; i < mFileTransfers.size(); i++) {
			if (!mFileTransfers.get(i).getSendFileValue()) {
				result = mFileTransfers.get(i).getFileName();
				break;
			}
		}
		return result;
	}
	
	// Overwrites every entry's send flag with its hard-limit result, so earlier warning
	// cancellations are reset each time this runs.
	private boolean isMaxSizeExceeded() {
		boolean result = true;
		for (int i = 0; i < mFileTransfers.size(); i++) {
			mFileTransfers.get(i).setSendFileValue(isFileSizeOk(getSmallerFile(mFileTransfers.get(i)), false));
		}
		result = getCountOfTooBigFiles() > 0;
		return result;
	}
	
	// The compressed copy is used only when both files exist and it is strictly smaller; otherwise
	// the original is measured and sent.
	private String getSmallerFile(FileTransferData ftData) {
		String compressedFile = ftData.getCompressedFileName();
		String result = ftData.getFileName();
		
		if (compressedFile != null && compressedFile.length() != 0) {
			File compFtFile = new File(compressedFile);
			File ftFile = new File(result);
			
			if (compFtFile.exists() && ftFile.exists() && compFtFile.length() < ftFile.length()) {
				result = compressedFile;
			}
		}
		
		return result;
	}
	
	// Counts entries not marked to send, which means too big when called right after
	// isMaxSizeExceeded.
	private int getCountOfTooBigFiles() {
		int result = 0;
		for (int i = 0; i < mFileTransfers.size(); i++) {
			if (!mFileTransfers.get(i).getSendFileValue()) {
				result++;
			}
		}
		return result;
	}
	
	// Entries that failed the hard limit keep their old warning flag, because only entries still
	// marked to send are evaluated.
	private boolean isWarningSizeExceeded() {
		boolean result = true;
		for (int i = 0; i < mFileTransfers.size(); i++) {
			if (mFileTransfers.get(i).getSendFileValue()) {
				mFileTransfers.get(i).setWarningSizeValue(!isFileSizeOk(getSmallerFile(mFileTransfers.get(i)), true));
			}
		}
		result = getCountOfWarningSizeFiles() > 0;
		return result;
	}
	
	// Counts entries flagged by the warning check; the result also picks singular or plural text.
	private int getCountOfWarningSizeFiles() {
		int result = 0;
		for (int i = 0; i < mFileTransfers.size(); i++) {
			if (mFileTransfers.get(i).getWarningSizeValue()) {
				result++;
			}
		}
		return result;
	}
	
	// A missing file passes, and a limit of zero or less means no limit. The size is whole
	// kilobytes: 2,100,000 bytes is 2050 KB, which fails a 2048 KB limit.
	private boolean isFileSizeOk(String fileName, boolean warningSize) {
		boolean result = true;
		File newFile = new File(fileName);
		if (newFile != null && newFile.exists()) {
			float fileSizeKb = newFile.length()/1024;
			if (warningSize) {
				float ftWarningSizeKb = RcsSettings.getInstance().getWarningMaxFileTransferSize();
				if (ftWarningSizeKb > 0) {
					result = fileSizeKb <= ftWarningSizeKb;
				}
			} else {
				float ftMaxSizeKb = RcsSettings.getInstance().getMaxFileTransferSize();
				if (ftMaxSizeKb > 0) {
					result = fileSizeKb <= ftMaxSizeKb;
				}
			}
		}
		return result;
	}
	
	/**
	 * Open contact selection activity
	 */
	private void startPickContactActivity(boolean LocationShare) {
		Intent intent = new Intent(this, InviteContactsActivity.class);
		intent.putExtra("chat_select", true);
		intent.setFlags(1077936128);
		intent.putExtra("return_results", true);
		intent.putExtra("selection_mode_text", 1);
		intent.putExtra("max_selection_count", RcsSettings.getInstance().getMaxFileTransferSessions());
		
		if (LocationShare) {
			startActivityForResult(intent, ACTIVITY_RESULT_PICK_CONTACT_FOR_LOCATION_SHARE);
		} else {
			startActivityForResult(intent, ACTIVITY_RESULT_PICK_CONTACT);
		}
	}
	
	// The chosen index goes straight to handleFileTypeSelection, which accounts for the missing
	// location item; cancelling closes the activity.
	private void selectFileType(final boolean isContactAvailable) {
		CharSequence items[];
		if (mIsGeolocPushSupported) {
			items = new CharSequence[] {
					getResources().getString(R.string.ft_file_type_image),
					getResources().getString(R.string.ft_file_type_image_camera),
					getResources().getString(R.string.ft_file_type_video),
					getResources().getString(R.string.ft_file_type_video_camera),
					getResources().getString(R.string.ft_file_type_location),
					getResources().getString(R.string.ft_file_type_music),
					getResources().getString(R.string.ft_file_type_other)};
		} else {
			items = new CharSequence[] {
					getResources().getString(R.string.ft_file_type_image),
					getResources().getString(R.string.ft_file_type_image_camera),
					getResources().getString(R.string.ft_file_type_video),
					getResources().getString(R.string.ft_file_type_video_camera),
					getResources().getString(R.string.ft_file_type_music),
					getResources().getString(R.string.ft_file_type_other)};
		}
		mDialog = new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.ft_select_file_type))
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						dialog.dismiss();
						
						handleFileTypeSelection(item, isContactAvailable);
					}
				}).setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						
						finish();
					}
				}).show();
	}
	
	// Opens the map picker only when the maps library is present; a missing class shows a dialog
	// that closes the activity.
	private void startLocationShare() {
		try {
			if (Utils.isMapsLibraryAvailable(this, true)) {
				Intent intent = new Intent();
				intent.setClass(this, LocationPushActivity.class);
				startActivityForResult(intent, ACTIVITY_RESULT_GET_LOCATION);
			}
		} catch (NoClassDefFoundError e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setMessage("Location share feature is unavailable for this device")
					.setCancelable(true)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
							FileTransferInitiateActivity.this.finish();
						}
					})
					.setPositiveButton(
							getString(2131230783),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									FileTransferInitiateActivity.this.finish();
								}
							});
	
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	// Maps a type index to a picker. The location item exists only when geoloc push is supported,
	// so indexes 4 and 5 depend on mIsGeolocPushSupported.
	private void handleFileTypeSelection(int item, boolean isContactAvailable) {
		switch (item) {
		case MIMETYPE_IMAGE:
			startSelectFileActivity(new String("image/*"), isContactAvailable);
			break;
		case MIMETYPE_VIDEO:
			startSelectFileActivity(new String("video/*"), isContactAvailable);
			break;
		case MIMETYPE_CAPTURE_IMAGE:
			captureImage();
			break;
		case MIMETYPE_CAPTURE_VIDEO:
			captureVideo();
			break;
		// Without location the list has six items and index 4 is music, so it opens an audio
		// picker instead of the location share.
		case MIMETYPE_LOCATION:
			if (mIsGeolocPushSupported) {
				startLocationShare();
			} else {
				startSelectFileActivity(new String("audio/*"), isContactAvailable);
			}
			break;
		// Only reachable through the mimetype extra; the type string lists both images and videos.
		case MIMETYPE_GALLERY:
			startSelectFileActivity(new String("image/*, video/*"), isContactAvailable);
			break;
		case MIMETYPE_AUDIO:
			if (mIsGeolocPushSupported) {
				startSelectFileActivity(new String("audio/*"), isContactAvailable);
			} else {
				startSelectFileActivity(new String("*/*"), isContactAvailable);
			}
			break;
		default:
			startSelectFileActivity(new String("*/*"), isContactAvailable);
			break;
		}
	}
	
	/**
	 * start file selection activity
	 */
	@SuppressLint("InlinedApi")
	private void startSelectFileActivity(String type, boolean isContactAvailable) {
		Log.d(TAG, "startSelectFileActivity");
		Intent intent = new Intent();
		intent.setType(type);
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// EXTRA_LOCAL_ONLY is added only from API level 11 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		}
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		
		int requestCode = ACTIVITY_RESULT_SELECT_FILE;
		if (isContactAvailable) {
			requestCode = ACTIVITY_RESULT_SELECT_FILE_WITH_CONTACT;
		}
		
		startActivityForResult(
				Intent.createChooser(intent, getResources().getString(R.string.ft_select_file)),
				requestCode);
	}
	
	// Bridges the compress dialog back into the chain, with or without compression.
	private void handleFileSendingAfterCompressQuery(boolean compress) {
		if (compress) {
			startImageCompression();
		} else {
			handleFileSendingAfterCompression();
		}
	}
	
	// Builds the cross product of entries and picked contacts. Example: 2 files and 3 contacts
	// give 6 entries. It returns false when no contact was picked or nothing is marked to send.
	private boolean setContactsForSending(ArrayList<ContactItem> selectedContacts) {
		boolean result = true;
		if (selectedContacts.size() == 0 || getCountOfFilesToBeSent() == 0) {
			result = false;
		} else {
			ArrayList<FileTransferData> tempFileTransfers = new ArrayList<FileTransferData>();
			
			for (int ind = 0; ind < mFileTransfers.size(); ind++) {
				for (int i = 0; i < selectedContacts.size(); i++) {
					FileTransferData ftData = mFileTransfers.get(ind);
					FileTransferData ftTempData = createCopyFileTransferData(ftData);
					ftTempData.setContact(selectedContacts.get(i).getPhoneNumber());
					tempFileTransfers.add(ftTempData);
				}
			}
			
			// Replaces the static list, so every later step works on the expanded entries.
			mFileTransfers = tempFileTransfers;
		}
		
		return result;
	}
	
	// Field-by-field copy that keeps the flags and the stored GeolocPush, so each contact's entry
	// behaves like its source.
	private FileTransferData createCopyFileTransferData(FileTransferData source) {
		FileTransferData ftCopyData = new FileTransferData(source.getContact(), source.getFileName(),
				source.getCompressedFileName(), source.getMessageId(), source.isGroupChat(), source.getSessionId());
		ftCopyData.setCompressedFileName(source.getCompressedFileName());
		ftCopyData.setCompressValue(source.getCompressValue());
		ftCopyData.setContact(source.getContact());
		ftCopyData.setFileName(source.getFileName());
		ftCopyData.setMessageId(source.getMessageId());
		ftCopyData.setSendFileValue(source.getSendFileValue());
		ftCopyData.setWarningSizeValue(source.getWarningSizeValue());
		ftCopyData.setGeoloc(source.getGeoloc());
		return ftCopyData;
	}
	
	// Each non-empty path overwrites the file name of every entry, so with several paths the last
	// one wins; a single path just fills all entries.
	private boolean setFilesForSending(ArrayList<String> selectedFiles) {
		boolean result = true;
		if (selectedFiles.size() == 0) {
			result = false;
		} else {
			for (int i = 0; i < selectedFiles.size(); i++) {
				if (selectedFiles.get(i) != null && selectedFiles.get(i).length() > 0) {
					for (int ind = 0; ind < mFileTransfers.size(); ind++) {
						mFileTransfers.get(ind).setFileName(selectedFiles.get(i));
					}
				}
			}
		}
		
		return result;
	}
	
	// Adds one contactless entry per non-empty path and returns true for any non-empty list.
	private boolean setNewFilesForSending(ArrayList<String> selectedFiles) {
		boolean result = false;
		if (selectedFiles.size() != 0) {
			
			for (int i = 0; i < selectedFiles.size(); i++) {
				if (selectedFiles.get(i) != null && selectedFiles.get(i).length() > 0) {
					mFileTransfers.add(new FileTransferData("", selectedFiles.get(i), "", "", false, ""));
				}
			}
			result = true;
		}
		
		return result;
	}
	
	// Builds the service payload from entries that are marked to send and have both a file name
	// and a contact.
	private void setFileSendingDataArray() {
		mFilesToBeSent.clear();

		for (int i = 0; i < mFileTransfers.size(); i++) {
			if (mFileTransfers.get(i).getSendFileValue()
					&& mFileTransfers.get(i).getFileName().length() > 0
					&& mFileTransfers.get(i).getContact().length() > 0) {
				mFilesToBeSent
						.add(new FileSendingData(
								mFileTransfers.get(i).getContact(),
								mFileTransfers.get(i).getFileName(),
								mFileTransfers.get(i).getCompressedFileName(), 
								mFileTransfers.get(i).isGroupChat(),
								mFileTransfers.get(i).getSessionId()));
			}
		}
	}
	
	// Before a resend, removes the thumbnail and earlier session of each entry to be sent that has
	// a message id and contact.
	private void deleteEarlierMessages() {
		if (mRemoveEarlierFile) {
			String messageId;

			for (int i = 0; i < mFileTransfers.size(); i++) {
				if (mFileTransfers.get(i).getSendFileValue()
						&& mFileTransfers.get(i).getMessageId().length() > 0
						&& mFileTransfers.get(i).getContact().length() > 0) {

					messageId = mFileTransfers.get(i).getMessageId();
					/* Remove thumbnail file */
					String thumbnailFile = RichMessaging.getInstance().getMessagesStringData(messageId, "thumbnail");
					if (thumbnailFile != null) {
						deleteFtFile(thumbnailFile);
					}
					// Falls back to deleting the plain message when deleting the transfer session
					// throws.
					try {
						RichMessaging.getInstance().deleteFileTransferSession(messageId,
								mFileTransfers.get(i).getContact());
					} catch (Exception e) {
						try {
							Log.d(TAG, "deleteEarlierMessages, delete http ft session");
							RichMessaging.getInstance().deleteMessage(messageId, mFileTransfers.get(i).getContact());
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	// Deletes every compressed copy; doFinish calls it on paths that do not hand the files to the
	// service.
	private void deleteCompressedFiles() {
		String compressedImageFile;

		for (int i = 0; i < mFileTransfers.size(); i++) {
			if (mFileTransfers.get(i).getCompressedFileName() != null
					&& mFileTransfers.get(i).getCompressedFileName().length() > 0) {
				compressedImageFile = mFileTransfers.get(i).getCompressedFileName();
				deleteFtFile(compressedImageFile);
			}
		}
	}
	
	// Ignores null names and files that are already gone.
	private void deleteFtFile(String fileName) {
		if (fileName != null) {
			File file = new File(fileName);

			if (file != null && file.exists()) {
				file.delete();
			}
		}
	}

	// Common exit when nothing will be sent: removes compressed copies and clears the static
	// payload so a later instance does not reuse them.
	private void doFinish() {
		deleteCompressedFiles();
		mFilesToBeSent.clear();
		finish();
	}

	// Builds location entries from the picker's extras and starts the service on the main thread,
	// or finishes when no recipient qualifies.
	private void sendLocation(Intent intent) {
		Log.d(TAG, "sendLocation");
		setLocationFileSendingDataArray(intent);

		if (mFilesToBeSent.size() > 0) {
			// The service receives the list through the intent, and the activity finishes right
			// after starting it.
			mHandler.post(new Runnable() {
				public void run() {
					Intent intent = new Intent(getApplicationContext(),
							FileTransferService.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.putParcelableArrayListExtra(FileTransferService.FT_INTENT_EXTRA_FILES, mFilesToBeSent);
					intent.putExtra(FileTransferService.FT_INTENT_EXTRA_GROUP_CHAT, mIsGroupChat);
					startService(intent);
					finish();
				}
			});
		} else {
			doFinish();
		}
	}
	
	// Same as the Intent version but for a GeolocPush handed in by the caller; the group chat
	// extra is not added here.
	private void sendLocation(GeolocPush geoloc) {
		Log.d(TAG, "sendLocation");
		setLocationFileSendingDataArray(geoloc);

		if (mFilesToBeSent.size() > 0) {
			mHandler.post(new Runnable() {
				public void run() {
					Intent intent = new Intent(getApplicationContext(),
							FileTransferService.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.putParcelableArrayListExtra(FileTransferService.FT_INTENT_EXTRA_FILES, mFilesToBeSent);
					
					startService(intent);
					finish();
				}
			});
		} else {
			doFinish();
		}
	}

	// Every qualifying entry shares one temporary .loc file; nothing is built when that file
	// cannot be created.
	private void setLocationFileSendingDataArray(Intent intent) {
		String fileName = null;
		if ((fileName = createGeolocFile()) != null) {
			String label = intent.getStringExtra("address");
			// Missing coordinates default to 0.0, and accuracy defaults to 15 metres.
			double latitude = intent.getDoubleExtra("latitude", 0.0);
			double longitude = intent.getDoubleExtra("longitude", 0.0);
			double altitude = intent.getDoubleExtra("altitude", 0.0);
			long expiration = 1000; // default 1 sec
			float accuracy = intent.getFloatExtra("accuracy", 15.0f); // meters
	
			mFilesToBeSent.clear();
			
			for (int i = 0; i < mFileTransfers.size(); i++) {
				if ((mFileTransfers.get(i).getSendFileValue()) && (0 < fileName.length())
						&& (0 < mFileTransfers.get(i).getContact().length())) {
					mFilesToBeSent.add(new FileSendingData(
							mFileTransfers.get(i).getContact(), fileName,
								label, latitude, longitude, altitude, expiration, accuracy, 
								mFileTransfers.get(i).isGroupChat(), mFileTransfers.get(i).getSessionId()));
				}
			}
		}
	}
	
	// Same as the Intent version, with every value taken from the GeolocPush.
	private void setLocationFileSendingDataArray(GeolocPush geoloc) {
		String fileName = null;
		if ((fileName = createGeolocFile()) != null) {
			String label = geoloc.getLabel();
			double latitude = geoloc.getLatitude();
			double longitude = geoloc.getLongitude();
			double altitude = geoloc.getAltitude();
			long expiration = 1000; // default 1 sec
			float accuracy = geoloc.getAccuracy(); // meters
	
			mFilesToBeSent.clear();
			
			for (int i = 0; i < mFileTransfers.size(); i++) {
				if ((mFileTransfers.get(i).getSendFileValue()) && (0 < fileName.length())
						&& (0 < mFileTransfers.get(i).getContact().length())) {
					mFilesToBeSent.add(new FileSendingData(
							mFileTransfers.get(i).getContact(), fileName,
								label, latitude, longitude, altitude, expiration, accuracy, 
								mFileTransfers.get(i).isGroupChat(), mFileTransfers.get(i).getSessionId()));
				}
			}
		}
	}
	
	// Creates an empty uniquely named file in the private "location" directory and returns its
	// path, or null on an IO error.
	private String createGeolocFile() {
		String loc = null;
		try {
			File temp = File.createTempFile("LOC", ".loc", getDir("location", MODE_PRIVATE));
			loc = temp.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		
		return loc;
	}

	// Deletes earlier messages first, then builds and sends the payload; with nothing to send the
	// activity ends through doFinish.
	private void sendFiles() {
		deleteEarlierMessages(); 
		setFileSendingDataArray();
		
		if (mFilesToBeSent.size() > 0) {
			mHandler.post(new Runnable() {
				public void run() {
					Intent intent = new Intent(getApplicationContext(),
							FileTransferService.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.putParcelableArrayListExtra(FileTransferService.FT_INTENT_EXTRA_FILES, mFilesToBeSent);
					intent.putExtra(FileTransferService.FT_INTENT_EXTRA_GROUP_CHAT, mIsGroupChat);
					
					startService(intent);
					finish();
				}
			});
		} else {
			doFinish();
		}
	}
	
	// For a single vCard the first line starting with LN: or FN: gives the name. Example:
	// "FN:A/B\r" becomes "A_B.vcf". Without such a line the name is "vCard.vcf".
	private String getVcardFileName(String vfile, boolean is_group) {
		String ret = "vCard.vcf";
		if (!is_group) {
			String vfile_lines[] = vfile.split("\n");
			for (int i = 0; i < vfile_lines.length; i++) {
				if (vfile_lines[i].startsWith("LN:") || vfile_lines[i].startsWith("FN:")) {
					ret = vfile_lines[i].substring(3);
					// strip the trailing carriage return, if any
					int crIndex = ret.indexOf("\r");
					if (crIndex >= 0) {
						ret = ret.substring(0, crIndex);
					}
					// the name is used as a single file name inside the storage directory
					ret = ret.replace(File.separatorChar, '_').replace('/', '_');
					ret = ret + ".vcf";
					break;
				}
			}
		} else {
			// Several vCards share one file named after the contacts tab label.
			ret = getResources().getString(R.string.tab_label_contacts) + ".vcf";
		}

		return ret;
	}
}
