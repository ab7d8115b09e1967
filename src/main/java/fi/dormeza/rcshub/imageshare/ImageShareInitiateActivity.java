/*
 * Lets the user pick an image for the contact named in the "contact" extra or found through the
 * intent data uri, and starts ImageShareService to send it. A first dialog offers capturing a new
 * photo or choosing one from the gallery. Either choice stores a file path in mFilename, and the
 * result comes back through onActivityResult. handleFileSharing then applies the compression
 * setting: it shares as is, asks, or scales on a worker thread. shareFile checks the size limit
 * before the service is started. Work is posted through mHandler so it runs on the main thread,
 * and the activity finishes when a call ends unless a Wi-Fi call is active.
 */
package fi.dormeza.rcshub.imageshare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RemoteViews;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.ipcall.IpCallCallStateListener;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.utils.FileUriUtils;
import fi.dormeza.rcshub.utils.Utils;

import java.io.File;
import java.util.Date;

/**
 * Activity initiating an image share with the contact given in the "contact" extra
 * or in the intent data uri.
 */
public class ImageShareInitiateActivity extends Activity implements IpCallCallStateListener.ICallStateListener,
        IpCallCallStateListener.IPsCallStateListener {

    /**
     * Selected image iD
     */
    private static final int SELECT_IMAGE = 1;
    public static final int SELECT_FILE = 5;
    public static String TAG = "ImageShareInitiateActivity";
    String contact;
    
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 2;
	
    /**
     * Notification
     */
    Notification mNotification;

    /**
     * Stays null unless scaleImage sets it; shareFile and doShareFile then prefer it over
     * mFilename.
     */
    private String mCompressedImageFileName = null;

    static RemoteViews mNotificationContentView;

    /**
     * Static and replaced on every onCreate; since it is created on the main thread, every
     * Runnable posted to it runs there.
     */
    private static Handler mHandler = null;

    public CheckBox mCheckBox = null;
    public boolean mIsChecked = false;
    AlertDialog mShareInitiationDialog = null;

	/**
	 * Set before the camera starts (the planned photo path) or from the gallery result; the size
	 * dialog and the service both read it.
	 */
	private String mFilename;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Don't auto-rotate
        Utils.lockScreenOrientation(this);
        // Request no title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Create a new handler
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                   
                }
            }
        };
        // The extra wins; the data uri is queried only when the extra is missing or null.
        if (this.getIntent().getExtras() != null) {
            contact = this.getIntent().getExtras().getString("contact");
        }
        if (contact == null) {
            contact = getContactFromUri();
        }
        Log.d(TAG, "Contact:\n\t" + contact);
        
    	try {
 	        // Positive button captures a photo and negative opens the gallery; cancelling the
 	        // dialog finishes the activity.
 	        AlertDialog.Builder builder = new AlertDialog.Builder(this);  
 	        builder.setTitle(R.string.incall_popup_caption_picture_share);  
 	        builder.setMessage(R.string.label_select_image);  
 	        builder.setCancelable(true);  
 	        builder.setIcon(R.drawable.ic_file_share);
 	        builder.setPositiveButton(R.string.label_image_share_capture, captureBtnListener);
 	        builder.setNegativeButton(R.string.label_image_share_gallery, galleryBtnListener);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                	ImageShareInitiateActivity.this.finish();
            	}});

 	        mShareInitiationDialog = builder.create();  
 	        mShareInitiationDialog.show();  
    	} catch (Exception e)  {
        	//Do nothing
        }
        // These registrations drive handleCsCallStateChange and handlePsCallStateChange and are
        // removed again in onDestroy.
        IpCallCallStateListener.addCallStateListener(this);
        IpCallCallStateListener.addPsCallStateListener(this);
	}

	@Override
	protected void onStart() {
	    super.onStart();
	    Utils.sendScreenToTracker(this, getLocalClassName());
	}
	
    @Override
    public void onStop()  {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        mShareInitiationDialog.dismiss();
        IpCallCallStateListener.removeCallStateListener(this);
        IpCallCallStateListener.removePsCallStateListener(this);
        // The task goes to the background unless a Wi-Fi call is active.
        if (!RcsSettings.getInstance().isWifiCallActive()) {
        	moveTaskToBack(true);
        }
    }
    
    /**
     * Listener for capturing picture.
     */
    private DialogInterface.OnClickListener captureBtnListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        	Log.d(TAG, " captureBtnListener.onClick");
            try {
                // Create the File where the photo should go
                long timestamp = new Date().getTime();
                // The name is the photo root directory plus the current epoch milliseconds plus
                // ".jpg", joined with no separator added, so a root of "/photos/" and a time of
                // 12345 give "/photos/12345.jpg".
                File file = new File(RcsSettings.getInstance().getPhotoRootDirectory() + Long.toString(timestamp) + ".jpg");
                // The path is stored now because the capture result is handled without relying on
                // the returned intent's uri.
                mFilename = file.getPath();
                Log.d(TAG, "Filename:"+mFilename);
                Uri outputFileUri = Uri.fromFile(file);

                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                startActivityForResult(cameraIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                // The activity is hidden while the camera runs and shown again in onActivityResult
                // on RESULT_OK.
                ImageShareInitiateActivity.this.setVisible(false);
	        } catch (Exception e)  {
	        	Log.d(TAG, "Failed to capture picture");
	        	finish();
	        }
        }
    };
    
    private DialogInterface.OnClickListener galleryBtnListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        	Log.d(TAG, " galleryBtnListener.onClick");
        	
            // The chooser is started from a posted Runnable, so it opens after this click callback
            // has returned.
            mHandler.post(new Runnable() {
	            public void run() {
	            	startSelectFileActivity();
	            }
	        });
        }
    };
    
    @SuppressLint("InlinedApi")
    private void startSelectFileActivity() {
        try {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // The picked image comes back to onActivityResult under SELECT_IMAGE.
            startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.ft_select_file)), SELECT_IMAGE);
        } catch (Exception e)  {
        	Log.d(TAG, "Failed to pick image from gallery");
        }
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
		
	    Log.d(TAG, "onActivityResult, REQUEST_CODE: " + requestCode);
	    Log.d(TAG, "onActivityResult, RESULT_CODE: " + resultCode);
	
	    switch (requestCode) {
	        case SELECT_IMAGE:
	    	    if (resultCode == Activity.RESULT_OK && data!=null && data.getData()!=null) {
                	Uri uri = data.getData();
                	// Turns the content uri into a file path; if no path is found, the activity
                	// finishes without sharing.
                	mFilename = FileUriUtils.getPath(this, uri);
                	if (mFilename != null) {
	            		mHandler.post(new Runnable() {
	                        public void run() {
	                        	handleFileSharing();
	                        }
	                	});
                	} else {
                        finish();
                    }
	            } else if (resultCode == Activity.RESULT_CANCELED) {
	                finish();
	            }
	            break;
	            
	        // mFilename already holds the capture target path, so the returned uri is only logged
	        // and a failure to read it is caught.
	        case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
	            if (resultCode == Activity.RESULT_OK) {
	                // Image captured and saved
	            	try {
	            		Uri uri = data.getData();
	                	Log.d(TAG,"uri: " + uri.toString());
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }	        	
		        	setVisible(true);	        	
		            mHandler.post(new Runnable() {
		                public void run() {
		                	handleFileSharing();
		                }
		        	});
	            } else if (resultCode == Activity.RESULT_CANCELED) {
	            	Log.d(TAG, "RESULT_CANCELED");
	                finish();
	            }
	            break;
	            
	        default:
	        	break;
	    }
	}

	private void handleFileSharing() {
		Log.d(TAG, "Handle file sharing");
        // From the comments below: 1 never compresses and 0 asks each time. Any other value scales
        // the image whenever Utils says compression is needed.
        int compressState = RcsSettings.getInstance().getImageCompressionValue();
        // 1: never compress
        if (compressState == 1) {
        	// Do not compress the file
            shareFile();
        } else {
        	// If Utils reports no compression is needed, the original file is shared even when the
        	// setting is "ask".
        	boolean isImageCompressionNeeded = Utils.isImageCompressionNeeded(mFilename);
        	if (isImageCompressionNeeded) {
        		// 0: ask the user every time
        		if (compressState == 0) {
                	Log.d(TAG, "Show compression dialog");
        			ShowCompressImageDialog();
        		} else {
        			scaleImage();
        		}
        	} else {
        		// Do not compress the file
                shareFile();
        	}
        }
	}


    /**
     * Asks whether to compress. With the checkbox ticked, the answer is saved as the setting (2
     * after yes, 1 after no), so later shares skip the dialog.
     */
    private void ShowCompressImageDialog() {
        mIsChecked = false;
        mCheckBox = null;

        ContextThemeWrapper cmw = new ContextThemeWrapper(ImageShareInitiateActivity.this, R.style.Dialog);
        View checkBoxView = LayoutInflater.from(cmw).inflate(R.layout.dialogcheckbox, null);

        mCheckBox = (CheckBox) checkBoxView.findViewById(R.id.dialogCheckBox);

        mCheckBox.setText(getApplicationContext().getResources().getString(R.string.dlg_checkbox_remember_selection));
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mIsChecked = isChecked;
            }
        });
		// The dialog cannot be cancelled, so one of the two buttons must be chosen; it replaces
		// the field, and onDestroy dismisses whichever dialog it holds last.
		mShareInitiationDialog = new AlertDialog.Builder(ImageShareInitiateActivity.this)
				.setTitle(getApplicationContext().getResources().getString(R.string.ft_compress_dlg_title_singular))
       			.setMessage(getApplicationContext().getResources().getString(R.string.ft_compress_dlg_content_singular))
       			.setCancelable(false)
       			.setView(checkBoxView)
       			.setPositiveButton(getApplicationContext().getResources().getString(R.string.label_yes), new DialogInterface.OnClickListener() {        				   
				  	   public void onClick(DialogInterface dialog, int whichButton) {
                       if (mIsChecked) {
                           // Remember: always compress
                           RcsSettings.getInstance().setImageCompressionValue(2);
				  	   }
                       scaleImage();
	                 }
                	 })
                	.setNegativeButton(getApplicationContext().getResources().getString(R.string.label_no), new DialogInterface.OnClickListener() {
                	   public void onClick(DialogInterface dialog, int whichButton) {
                       if (mIsChecked) {
                           // Remember: never compress
                           RcsSettings.getInstance().setImageCompressionValue(1);
				  	   }
                       shareFile();
	                 }
                }).show();
    }

	private void scaleImage() {
		// Scaling runs off the main thread. shareFile is posted back to mHandler, so it runs on
		// the main thread only after mCompressedImageFileName has been assigned.
		Thread t = new Thread() {
	  		public void run() {
	  			mCompressedImageFileName = Utils.scaleImage(mFilename);
          		mHandler.post(new Runnable() {
          			public void run() {
          				shareFile();
          			}
          		});
	  		}
	  	};
	  	t.start();
	}

	private void shareFile() {
		// If scaling returned null, this falls back to the original file.
		String fileToShare = mFilename;
        if (mCompressedImageFileName != null) {
      		fileToShare = mCompressedImageFileName;
      	}
        if (!isFileSizeOk(fileToShare)) {
            showMaxSizeDialog();
        } else {
        	doShareFile();
        }
    }
    
    /**
     * Returns true when the file does not exist or when the configured limit is zero or less; only
     * an existing file larger than a positive limit fails.
     */
    private boolean isFileSizeOk(String fileName) {
    	File newFile =new File(fileName);
		if (newFile!=null && newFile.exists()) {
			float fileSizeInKb;
			float maxFileSizeInKb;
    		// The byte count is divided as a long before becoming a float, so whole kilobytes are
    		// kept: 2047 bytes gives 1 KB.
    		fileSizeInKb = newFile.length()/1024;
			maxFileSizeInKb = RcsSettings.getInstance().getMaxImageSharingSize();
			if (maxFileSizeInKb>0 && maxFileSizeInKb<fileSizeInKb) {
				// The max size defined is reached
				return false;
			}
        }
		return true;
    }
	
	private void doShareFile() {
		// The service always gets the original filename and the contact, and gets the compressed
		// name only when scaling produced one.
		Intent i = new Intent(getApplicationContext(), ImageShareService.class);
		Log.d(TAG, "Filename:"+mFilename);
		Log.d(TAG, "Compressed file:"+mCompressedImageFileName);
        if (mCompressedImageFileName != null) {
        	i.putExtra("compressedImageFileName", mCompressedImageFileName);
        }
        i.putExtra("filename", mFilename);
        i.putExtra("contact",contact);
        startService(i);
        // The activity closes once the service has been started; the share itself continues in the
        // service.
        finish();
        
	}

	/**
	 * Reads the phone number column from the first row of the intent's data uri. It returns null
	 * when there is no uri or no row.
	 */
	private String getContactFromUri() {
    	Intent intent = getIntent();
        Uri contactUri = intent.getData();
        if (contactUri != null) {
        	Cursor cursor = managedQuery(contactUri, null, null, null, null);
        	if (cursor.moveToNext()) {
            	return cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
        	}
        	cursor.close();
        }
		return null;
	}
	
    /**
     * Show max size dialogue
     */
    private void showMaxSizeDialog() {
    	int titleResource = R.string.ft_error_cannot_send_file_dlg_title;
		int labelResource = R.string.ft_max_size_sending_dlg_content;
        String label = getResources().getString(labelResource);
        // The title shows only the part after the last '/', so "/photos/12345.jpg" shows as
        // "12345.jpg", even when the compressed file was the one checked.
        String fileNameNoPath = mFilename;
        if (fileNameNoPath.contains("/")) {
        	fileNameNoPath = fileNameNoPath.substring(fileNameNoPath.lastIndexOf("/")+1);
        }
        String title = getResources().getString(titleResource,fileNameNoPath);
        mShareInitiationDialog = new AlertDialog.Builder(ImageShareInitiateActivity.this)
                // Set dialog title
				.setTitle(title)
                /// Set dialog message
                .setMessage(label)
                // Set cancelable flag
                .setCancelable(false)
                // Set button listener
                .setPositiveButton(getResources().getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

	/**
	 * Handle call state change
	 */
	public void handleCsCallStateChange(int newState) {
        // When the circuit-switched call state becomes 0 and no Wi-Fi call is active, the activity
        // finishes unless it is already finishing.
        if (newState==0 && !ImageShareInitiateActivity.this.isFinishing() && !RcsSettings.getInstance().isWifiCallActive()) {
        	finish();
        }
	}

	public void handlePsCallStateChange(int newState) {
        // Same rule as handleCsCallStateChange, applied to packet-switched call state changes.
        if (newState==0 && !ImageShareInitiateActivity.this.isFinishing() && !RcsSettings.getInstance().isWifiCallActive()) {
        	finish();
        }
		
	}
}
