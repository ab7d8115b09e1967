/*
 * Static helpers shared across the app for backgrounds, bitmaps, MIME labels and icons, contact
 * photos, media files, SMS, notification restarts, analytics and downloads. The background setters
 * decode either the configured custom image or the bundled asset, scaled toward the screen width.
 * They wrap it in BackgroundBitmapDrawable and keep the last drawable in a static field, whose
 * bitmap resetBackgroundDrawable recycles. The image helpers decode in two passes: a bounds-only
 * pass reads the dimensions, then the real decode uses a computed sample size, so large photos can
 * be loaded reduced. Many methods catch their own exceptions and report failure by returning null,
 * false or a default value instead of throwing.
 */
package fi.dormeza.rcshub.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Video;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import fi.dormeza.rcshub.Config;
import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.RcseMain;
import fi.dormeza.rcshub.RcseMain.TrackerName;
import fi.dormeza.rcshub.chat.ChatUtils;
import fi.dormeza.rcshub.platform.AndroidFactory;
import fi.dormeza.rcshub.platform.file.FileFactory;
import fi.dormeza.rcshub.provider.eab.ContactsManager;
import fi.dormeza.rcshub.provider.messaging.RichMessagingEntry;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.api.client.contacts.ContactInfo;
import fi.dormeza.rcshub.service.api.client.eventslog.EventsLogApi;
import fi.dormeza.rcshub.service.api.client.gsma.GsmaClientConnector;
import fi.dormeza.rcshub.service.api.client.messaging.GeolocPush;
import fi.dormeza.rcshub.service.api.client.messaging.GroupChatInfo;
import fi.dormeza.rcshub.service.api.client.messaging.InstantMessage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.FileNameMap;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;

import org.apache.http.util.ByteArrayBuffer;

public class Utils {
	public static final String FEATURE_RCSE_EXTENSION = "urn%3Aurn-7%3A3gpp-application.ims.iari.rcse.orange";
	private static final String DTAG = "Utils";
	/**
	 * Lifetime of the wake lock taken by illuminateDisplay. Because the lock is acquired with this
	 * timeout, it releases itself after this many milliseconds.
	 */
	private static final int SCREEN_BRIGHT_TIMEOUT_IN_MS = 5000;

	// Set debug information path to external storage.
	public static final String LOGGING_FOLDER = "Neusoft RCSe";
	/**
	 * Event category strings for the analytics helpers below. These fields are public and not
	 * final, so any code can reassign them.
	 */
	public static String EVENT_GATEGORY_VOIP = "Silta call";
	public static String EVENT_GATEGORY_CS_CALL = "CS call";
	public static String EVENT_GATEGORY_CC_BUTTON = "Contact Card Button";
	public static String EVENT_GATEGORY_OPEN_CHAT = "Open Chat View";
	public static String EVENT_GATEGORY_SEND_SMS = "Send SMS";
	public static String EVENT_GATEGORY_SEND_FILE = "Send File";
	public static String EVENT_GATEGORY_VIDEO_SHARE = "Video Share";
	public static String EVENT_GATEGORY_IMAGE_SHARE = "Image Share";
	public static String EVENT_GATEGORY_START_GROUP_CHAT = "Start Group Chat Session";
	public static String EVENT_GATEGORY_START_CHAT = "Start Chat Session";
	public static String EVENT_GATEGORY_START_LOCATION_SHARE = "Start Location Share";
	/**
	 * Compared with the name of each foreground process in isSiltaAppInForeground; only an exact
	 * match counts.
	 */
	public static String SILTA_PACKAGE_NAME = "fi.dormeza.rcshub";

	public static ArrayList<String> participants = new ArrayList<String>();

	/**
	 * Type codes accepted by getOutputMediaFile; any other value makes it return null.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;

	/**
	 * Prefix that isImageFile compares, ignoring case, against the start of a MIME type.
	 */
	public static final String MIME_TYPE_IMAGE = "image";

	/**
	 * Holds the drawable most recently created by the background setters, so that
	 * resetBackgroundDrawable can recycle its bitmap. Each new setter call replaces it without
	 * recycling the previous one.
	 */
	private static BackgroundBitmapDrawable mBackgroundDrawable = null;

	/**
	 * Pairs a contact's content URI with the byte count that available() reported on its photo
	 * stream when the stream was opened.
	 */
	public static class ContactIconItem {
		public Uri mIconUri = null;
		public int mIconSize = 0;

		ContactIconItem(Uri uri, int size) {
			mIconUri = uri;
			mIconSize = size;
		}
	}

	/**
	 * Get contact photo item
	 * 
	 * @param context
	 * @param phoneNumber
	 * @return contact photo uri and icon length
	 */
	public static ContactIconItem getContactPhotoItem(Context context,
			String phoneNumber) {
		// Looks up the contact by number through PhoneLookup, turns its _ID into a Contacts URI
		// and opens the photo stream. The result is null when there is no context, no matching
		// contact or no photo, or when any exception is thrown.
		ContactIconItem contactItem = null;
		if (context == null)
			return null;
		try {
			Uri uri = Uri.withAppendedPath(
					PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
			ContentResolver contentResolver = context.getContentResolver();
			Cursor contactLookup = contentResolver.query(
					uri,
					new String[] { PhoneLookup.DISPLAY_NAME,
							PhoneLookup._ID }, null, null, null);
			if (contactLookup != null && contactLookup.moveToFirst()) {
				long contactId = contactLookup.getLong(contactLookup
						.getColumnIndex(PhoneLookup._ID));
				Uri contactUri = ContentUris.withAppendedId(
						Contacts.CONTENT_URI, contactId);
				// The cursor is closed as soon as the id is read, and the else branch closes it
				// too, so no path leaves it open before the photo stream is opened.
				contactLookup.close();
				if (contactUri != null) {
					InputStream inp = Contacts.openContactPhotoInputStream(
							contentResolver, contactUri);
					if (inp != null) {
						// available() is read before the stream is closed. It is the only size
						// recorded; the photo bytes themselves are not kept.
						contactItem = new ContactIconItem(contactUri,
								inp.available());
						inp.close();
					}
				}
			} else {
				if (contactLookup != null) {
					contactLookup.close();
				}
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return contactItem;
	}

	public static void displayLongToast(Activity activity, String message) {
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}

	public static boolean isCustomBackgroundInUse() {
		// A non-empty stored path counts as a custom background. Null or "" sends the setters to
		// the bundled asset instead.
		String bgImagePath = RcsSettings.getInstance().getBackgroundImage();
		if (bgImagePath != null && bgImagePath.length() > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Sets the window background from the custom image when one is configured, otherwise from the
	 * bundled asset. Here defaultColor goes to setBackgroundDrawableResource, so it must be a
	 * resource id, unlike in setBackgroundToView.
	 */
	public static void setBackgroundForWindow(Context ctx, Window window, int defaultColor) {
		if (window == null) return;

		if (isCustomBackgroundInUse()) {
			// Requests a collection before a screen-width decode, which is large enough that an
			// OutOfMemoryError is handled below.
			System.gc();

			try {
				Bitmap bitmap = createBackgroundBitmap(RcsSettings.getInstance().getBackgroundImage(),
						ctx);
				if (bitmap != null) {

					// Replaces the shared drawable. A null bitmap, from a missing file or a failed
					// decode, leaves the window background unchanged.
					mBackgroundDrawable = new BackgroundBitmapDrawable(ctx.getResources(), bitmap);
					window.setBackgroundDrawable(mBackgroundDrawable);
				}
			} catch (OutOfMemoryError e) {
				// Decode failures fall back to R.color.general_background, not to defaultColor;
				// defaultColor is used only when the bundled asset cannot be loaded.
				Log.e(DTAG, "setBackgroundForWindow", e);
				window.setBackgroundDrawable(null);
				window.setBackgroundDrawableResource(R.color.general_background);
			} catch (Exception e) {
				window.setBackgroundDrawable(null);
				window.setBackgroundDrawableResource(R.color.general_background);
			}
		} else {
			mBackgroundDrawable = loadBackgroundImageFromAsset(ctx);
			if (mBackgroundDrawable != null) {
				window.setBackgroundDrawable(mBackgroundDrawable);
			} else {
				window.setBackgroundDrawable(null);
				window.setBackgroundDrawableResource(defaultColor);
			}
		}
	}

	/**
	 * Makes the same choice as setBackgroundForWindow, but for a View. Here defaultColor goes to
	 * setBackgroundColor, so it is a packed color value, and every failure path falls back to it.
	 * Backgrounds are set with setBackground on API 16 and newer, and with setBackgroundDrawable
	 * before that.
	 */
	@SuppressLint({ "ResourceAsColor", "NewApi" })
	public static void setBackgroundToView(Context ctx, View view, int defaultColor) {
		if (view == null) return;

		if (isCustomBackgroundInUse()) {
			System.gc();

			try {
				Bitmap bitmap = createBackgroundBitmap(RcsSettings.getInstance().getBackgroundImage(),
						ctx);
				if (bitmap != null) {

					mBackgroundDrawable = new BackgroundBitmapDrawable(ctx.getResources(), bitmap);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						view.setBackground(mBackgroundDrawable);
					} else {
						view.setBackgroundDrawable(mBackgroundDrawable);
					}
				}
			} catch (OutOfMemoryError e) {
				Log.e(DTAG, "setBackgroundForWindow", e);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					view.setBackground(null);
				} else {
					view.setBackgroundDrawable(null);
				}
				view.setBackgroundColor(defaultColor);
			} catch (Exception e) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					view.setBackground(null);
				} else {
					view.setBackgroundDrawable(null);
				}
				view.setBackgroundColor(defaultColor);
			}
		} else {
			mBackgroundDrawable = loadBackgroundImageFromAsset(ctx);
			if (mBackgroundDrawable != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					view.setBackground(mBackgroundDrawable);
				} else {
					view.setBackgroundDrawable(mBackgroundDrawable);
				}
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					view.setBackground(null);
				} else {
					view.setBackgroundDrawable(null);
				}
				view.setBackgroundColor(defaultColor);
			}
		}
	}

	/**
	 * Decodes the bundled bg_chat_default.png asset through the stream variant of
	 * doCreateBackgroundBitmap. Any exception or OutOfMemoryError is swallowed and null is
	 * returned, which makes the callers fall back to their default color.
	 */
	static public BackgroundBitmapDrawable loadBackgroundImageFromAsset(Context ctx) {
		BackgroundBitmapDrawable drawable = null;
		try {
			InputStream ims = ctx.getAssets().open("bg_chat_default.png");
			Bitmap bm = doCreateBackgroundBitmap(ims, ctx);
			drawable = bm != null ? new BackgroundBitmapDrawable(ctx.getResources(), bm) : null;
		}
		catch (Exception e) {
		}
		catch (java.lang.OutOfMemoryError e) {
		}
		return drawable;
	}

	/**
	 * Recycles the bitmap of the last background drawable and detaches its callback. A window or
	 * view still showing that drawable needs a new background before it draws again, because a
	 * recycled bitmap cannot be drawn.
	 */
	static public void resetBackgroundDrawable() {
		if (mBackgroundDrawable != null) {
			if (mBackgroundDrawable.getBitmap() != null) {
				mBackgroundDrawable.getBitmap().recycle();
			}
			mBackgroundDrawable.setCallback(null);
			mBackgroundDrawable = null;
		}
	}

	/**
	 * Show message
	 * 
	 * @param activity
	 * @param msg
	 * @return alert dialog
	 */
	public static AlertDialog showMessage(Activity activity, String msg) {
		// Builds a dialog that cannot be cancelled and has only an OK button, whose null listener
		// just dismisses it. The dialog is already showing when returned, so callers can keep it
		// and dismiss it later.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setPositiveButton(activity.getString(R.string.button_ok), null);
		AlertDialog alert = builder.create();
		alert.show();
		return alert;
	}

	/**
	 * Derives the MIME type from the text after the last dot, lowercased; for "/sdcard/clip.MP4"
	 * the extension becomes "mp4", which MimeTypeMap maps to "video/mp4". An unknown extension
	 * yields null, and "" comes back only when an exception is thrown, so callers must handle
	 * both.
	 */
	@SuppressLint("DefaultLocale")
	public static String returnMimetype(String url) {
		String extension = "";
		String type = "";
		try {
			FileNameMap fileNameMap = URLConnection.getFileNameMap();
			type = fileNameMap.getContentTypeFor(url);
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			// When there is no dot, lastIndexOf returns -1, so the whole url is taken as the
			// extension.
			extension = url.substring(url.lastIndexOf(".") + 1);
			type = mime.getMimeTypeFromExtension(extension.toLowerCase());
		} catch (Exception e) {
			e.printStackTrace();
			type = "";
		}

		return type;
	}

	/**
	 * Picks a large icon from the MIME type, derived as in returnMimetype. A null type from an
	 * unknown extension, or an exception, falls through to ic_mime_default_chat rather than
	 * ic_mime_default_large.
	 */
	@SuppressLint("DefaultLocale")
	public static Drawable returnMimeIcon(Activity activity, String url) {
		String extension = "";
		String type = "";
		try {
			FileNameMap fileNameMap = URLConnection.getFileNameMap();
			type = fileNameMap.getContentTypeFor(url);
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			extension = url.substring(url.lastIndexOf(".") + 1);
			type = mime.getMimeTypeFromExtension(extension.toLowerCase());
			if (type != null) {
				// The "audio/amr" test must stay before the generic "audio" test; otherwise voice
				// messages would get the audio clip icon.
				if (type.contains("video"))
					return activity.getResources().getDrawable(
							R.drawable.ic_mime_video_large);
				else if (type.contains("audio/amr")) {
					return activity.getResources()
							.getDrawable(
									R.drawable.ic_mime_voice_message_large);
				} else if (type.contains("audio"))
					return activity.getResources().getDrawable(
							R.drawable.ic_mime_audio_large);
				else if (type.contains("image"))
					return activity.getResources().getDrawable(
							R.drawable.ic_mime_image_large);
				else
					return activity.getResources().getDrawable(
							R.drawable.ic_mime_default_large);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return activity.getResources()
				.getDrawable(R.drawable.ic_mime_default_chat);
	}

	/**
	 * Returns an icon bitmap for a given MIME type.
	 */
	public static Bitmap returnMimeIconForMimetype(Context context, String mimetype) {
		Bitmap bitmap = null;

		// The tests run in a fixed order and the first substring match wins, so "audio/amr" is
		// checked before "audio". A null mimetype throws inside the try and ends with the default
		// icon.
		try {
			Log.d(DTAG, "mimetype = " + mimetype);

			if (mimetype.contains("video")) {
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_mime_video_chat);
			}
			else if (mimetype.contains("audio/amr")) {
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_mime_voice_message_chat);
			}
			else if (mimetype.contains("audio")) {
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_mime_audio_chat);
			}
			else if (mimetype.contains("image")) {
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_mime_image_chat);
			}
			else if (mimetype.contains("geoloc")) {
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_my_location_button);
			}
			else if (mimetype.contains("vcard")) {
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_mime_vcard_chat);
			}
			else {
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_mime_default_chat);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_mime_default_chat);
		}

		return bitmap;
	}


	/**
	 * Get a nicely formatted user visible content label for a file. Usually only filename, possibly
	 * a custom label based on the MIME type.
	 * 
	 * @param context The application context.
	 * @param fileName The full path/filename of the file.
	 * @return The label for the content.
	 */
	static public String getContentLabelForFile(Context context, String fileName) {
		// A null type from an unknown extension is replaced with "", so getContentLabelForMimeType
		// falls through to the plain file name. No duration is passed, so AMR files get the label
		// without a duration.
		String label = getFileNameWithoutPath(fileName);
		String type = returnMimetype(fileName);
		if (type == null) {
			type = new String("");
		}
		return getContentLabelForMimeType(context, type, label, null);
	}


	/**
	 * Get a nicely formatted user visible content label for a file based on the MIME type.
	 * 
	 * @param context The application context.
	 * @param mimeType The mime type of the file.
	 * @param fileName The filename of the file, used if no suitable formatting can be applied based on the mime type (optional).
	 * @param duration For AMR voice message, the duration formatted nicely (optional).
	 * @return The label for the content.
	 */
	@SuppressLint("DefaultLocale")
	static public String getContentLabelForMimeType(Context context,
			String mimeType, String fileName, String duration) {
		// mimeType must be non-null. As in the icon helpers, "audio/amr" is matched before
		// "audio", and a type that matches none of the cases returns the file name without its
		// path.
		if (mimeType.contains("video")) {
			return context.getResources().getString(R.string.ft_content_label_video_clip);
		}
		else if (mimeType.contains("audio/amr")) { // AMR voice message, not an audio clip
			if (duration != null) {
				return context.getResources()
						.getString(R.string.ft_content_label_voice_message_with_duration, duration);
			}
			else {
				return context.getResources().getString(R.string.ft_content_label_voice_message);
			}
		}
		else if (mimeType.contains("audio")) {
			return context.getResources().getString(R.string.ft_content_label_audio_clip);
		}
		else if (mimeType.contains("image")) {
			return context.getResources().getString(R.string.ft_content_label_picture);
		}
		else {
			return getFileNameWithoutPath(fileName);
		}
	}

	static public String getFileNameWithoutPath(String fileName) {
		// fileName must be non-null. "/a/b/c.jpg" gives "c.jpg", and a name without a slash comes
		// back as a copy of itself.
		String shortFileName = new String(fileName);
		if (fileName.contains("/")) {
			shortFileName = fileName
					.substring(fileName.lastIndexOf("/") + 1);
		}
		return shortFileName;
	}

	static public boolean isVoiceMessage(String mimetype) {
		// True only for a non-null type containing "audio/amr", the same test the label and icon
		// helpers use for voice messages.
		return (mimetype != null) && (mimetype.contains("audio/amr")) ? true : false;
	}

	/**
	 * A missing file gives null. An existing file is decoded through decodeFile, so the result is
	 * a reduced, thumbnail-size bitmap, not the full image.
	 */
	public static Bitmap returnSDImage(String imgUrl) throws Exception {
		Bitmap bitmap = null;
		File imgFile = new File(imgUrl);
		if (imgFile.exists()) {
			try {
				bitmap = decodeFile(imgFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * True only when the extension maps to an image MIME type and the file exists on disk; the
	 * file's content is not inspected.
	 */
	public static boolean isImageCompressionNeeded(String url) {
		boolean imgCompressionNeeded = false;
		if (isImageFile(url) == true) {
			File imgFile;
			imgFile = new File(url);
			if (imgFile.exists()) {
				imgCompressionNeeded = true;
			}
		}

		return imgCompressionNeeded;
	}

	@SuppressLint("DefaultLocale")
	public static boolean isImageFile(String url) {
		boolean isImage = false;
		String extension = null;
		String type = null;
		// The tail from the last dot, lowercased, is handed to getFileExtensionFromUrl; for
		// "photo.JPG" that tail is ".jpg". A url with no dot leaves extension null, and the result
		// is false.
		if (url.contains(".") == true) { // check if file has extension.
			extension = MimeTypeMap.getFileExtensionFromUrl(url.substring(url
					.lastIndexOf(".")).toLowerCase());
		}
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
			// The type is accepted when its first characters, as many as MIME_TYPE_IMAGE has,
			// equal that prefix ignoring case, as with "image/png". A null or shorter type is
			// rejected.
			if (type != null && type.length() >= MIME_TYPE_IMAGE.length()) {
				String mimeDetail = type.substring(0, MIME_TYPE_IMAGE.length());
				if (mimeDetail
						.equalsIgnoreCase(MIME_TYPE_IMAGE)) {
					isImage = true;
				}
			}
		}
		return isImage;
	}
	
	/**
	 * Creates a bitmap from the given file without preferred size.
	 * @param imgUrl The file full path.
	 * @return The image bitmap.
	 * @throws Exception
	 */
	public static Bitmap createBitmap(String imgUrl) throws Exception {
		// A size of -1 skips the bounds pass in the overload below, so the image is decoded at
		// full resolution.
		return createBitmap(imgUrl, -1);
	}

	/**
	 * Creates a bitmap from the given file with preferred size.
	 * @param imgUrl The file full path.
	 * @param size The preferred size. The returned bitmap can be preferredSize or less.
	 * @return The image bitmap.
	 * @throws Exception
	 */
	public static Bitmap createBitmap(String imgUrl, int size) throws Exception {
		Bitmap bitmap = null;

		File imgFile = new File(imgUrl);
		if (imgFile.exists()) {
			try {
				InputStream inputS = new FileInputStream(imgUrl);
				// With a positive size, a bounds-only pass reads the dimensions. The file is then
				// reopened and decoded with inSampleSize set to the floor of the smaller of
				// width/size and height/size. For a 2000x1000 image and size 500 the ratios are 4
				// and 2, so the sample size is 2 and the bitmap comes out at about 1000x500.
				if (size > 0) {
					final BitmapFactory.Options dbo = new BitmapFactory.Options();
					dbo.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(inputS, null, dbo);
					inputS.close();
					final float widthRatio = dbo.outWidth / (float) size;
					final float heightRatio = dbo.outHeight / (float) size;

					final float minRatio = Math.min(widthRatio, heightRatio);

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = (int)android.util.FloatMath.floor(minRatio);

					// A fresh stream is opened because the bounds pass has already consumed the
					// first one.
					InputStream oin = new FileInputStream(imgUrl);
					bitmap = BitmapFactory.decodeStream(oin, null, options);
					oin.close();
				}
				else {
					bitmap = BitmapFactory.decodeStream(inputS, null, null);
				}
				inputS.close();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		return bitmap;
	}

	/**
	 * Decodes a raw resource at full size; an OutOfMemoryError is caught and gives null.
	 */
	public static Bitmap decodeResource(Context context, int id) {
		Bitmap bitmap = null;

		InputStream inputS = null;
		try {
			inputS = context.getResources().openRawResource(id);
			bitmap = BitmapFactory.decodeStream(inputS, null, null);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			try {
				inputS.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return bitmap;
	}

	/**
	 * A new rotated, filtered bitmap is produced only for a positive angle and a non-null bitmap.
	 * Zero or negative angles return the input unchanged, and the input bitmap is not recycled
	 * either way.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int rotationDeg) {
		if ((rotationDeg > 0) && (bitmap != null)) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotationDeg);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
		}

		return bitmap;
	}

	/**
	 * Decodes the image at imgUrl scaled toward the screen width through doCreateBackgroundBitmap.
	 * A missing file, a FileNotFoundException or an OutOfMemoryError yields null.
	 */
	public static Bitmap createBackgroundBitmap(String imgUrl, Context ctx) throws Exception {
		Bitmap bitmap = null;

		File imgFile = new File(imgUrl);
		if (imgFile.exists()) {
			try {
				bitmap = doCreateBackgroundBitmap(imgFile, ctx);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		return bitmap;
	}

	/**
	 * Reads the image bounds, then halves both sides while each halved side is still at least the
	 * screen width, doubling the sample size each time. For a 3000x4000 image on a 720-pixel-wide
	 * screen it steps to 1500x2000 and then 750x1000. It stops because 375 is below 720 and
	 * decodes with sample size 4.
	 */
	static private Bitmap doCreateBackgroundBitmap(File f, Context ctx) throws Exception {
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			InputStream in = null;

			in = new FileInputStream(f);
			BitmapFactory.decodeStream(in, null, o);

			final int REQUIRED_SIZE = ctx.getResources().getDisplayMetrics().widthPixels;
			int width_tmp = o.outWidth;
			int height_tmp = o.outHeight;
			int scale = 1;
			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			Bitmap bMap = null;
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			// A second stream is opened because the bounds pass has already consumed the first.
			InputStream oin = new FileInputStream(f);
			bMap = BitmapFactory.decodeStream(oin, null, o2);
			oin.close();

			in.close();
			return bMap;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Variant for a stream that is already open, such as the bundled asset. It decodes the stream
	 * once with the computed sample size and then closes it, so the caller must not reuse the
	 * stream. Null is returned on I/O or out-of-memory failure.
	 */
	static private Bitmap doCreateBackgroundBitmap(InputStream is, Context ctx) throws Exception {
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			InputStream in = is;

			final int REQUIRED_SIZE = ctx.getResources().getDisplayMetrics().widthPixels;
			int width_tmp = o.outWidth;
			int height_tmp = o.outHeight;
			int scale = 1;
			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			Bitmap bMap = null;
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			bMap = BitmapFactory.decodeStream(in, null, o2);

			in.close();
			return bMap;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * private Bitmap decodeFile(f) to solve OutOfMemory problems
	 * 
	 * @param f
	 * @return bitmap image bitmap
	 */
	static private Bitmap decodeFile(File f) {
		// Shrinks toward thumbnail size. For a 1000x600 image the loop halves to 500x300, 250x150
		// and 125x75, then stops because 62 is below 70, so the sample size is 8. An
		// OutOfMemoryError is not caught in this method.
		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			InputStream in = null;

			in = new FileInputStream(f);
			BitmapFactory.decodeStream(in, null, o);

			// The new size we want to scale to
			final int REQUIRED_SIZE = 70;
			// Find the correct scale value. It should be the power of 2.
			int width_tmp = o.outWidth;
			int height_tmp = o.outHeight;
			int scale = 1;
			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZE
						|| height_tmp / 2 < REQUIRED_SIZE) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			// Decode with inSampleSize
			Bitmap bMap = null;
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			InputStream oin = new FileInputStream(f);
			bMap = BitmapFactory.decodeStream(oin, null, o2);
			oin.close();

			in.close();
			return bMap;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Insert an icon to ActionBar tilte
	 * 
	 * @param resourceId
	 *            Resource ID of the icon
	 * @param activity
	 *            Activity of where you want to insert the icon
	 * @return The icon has been inserted or not.
	 */
	public static boolean insertIconToActionBarTitle(int resourceId, Activity activity) {
		boolean result = false;
		Window window = activity.getWindow();
		View v = window.getDecorView();
		// The platform's action bar title id is tried first. When it is not defined, the app's own
		// abs__action_bar_title id is used instead.
		int resId = activity.getResources().getIdentifier("action_bar_title", "id", "android");
		if (resId <= 0)
			resId = R.id.abs__action_bar_title;

		if (resId > 0) {
			View actionbarTitle = v.findViewById(resId);
			boolean isLeftToRightLayout = true;

			// determine layout direction (JELLY_BEAN_MR1 and newer only)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				int layoutFlags = activity.getResources().getConfiguration().screenLayout;

				// use bit flag for layout direction
				isLeftToRightLayout = (layoutFlags & Configuration.SCREENLAYOUT_LAYOUTDIR_RTL) == 0;
			}

			// The icon goes at the start of the text in left-to-right layouts and at the end in
			// right-to-left ones. A resourceId of zero or less clears that slot, which is how
			// clearIconFromActionBarTitle works. The result is true only when a TextView title was
			// found.
			if ((actionbarTitle != null) && (actionbarTitle instanceof TextView)) {
				if (isLeftToRightLayout) {
					((TextView) actionbarTitle).setCompoundDrawablesWithIntrinsicBounds(resourceId <= 0 ? 0
							: resourceId, 0, 0, 0);
				} else {
					((TextView) actionbarTitle).setCompoundDrawablesWithIntrinsicBounds(0, 0,
							resourceId <= 0 ? 0 : resourceId, 0);
				}

				result = true;
			}
		}

		return result;
	}

	/**
	 * Clear the icon of ActionBar tilte
	 * 
	 * @param activity
	 */
	public static void clearIconFromActionBarTitle(Activity activity) {
		insertIconToActionBarTitle(0, activity);
	}

	/**
	 * Get contact photo
	 * 
	 * @param context
	 * @param phoneNumber
	 * @param preferHighRes
	 * @return bitmap
	 */
	public static Bitmap getContactPhoto(Context context, String phoneNumber, boolean preferHighRes) {
		Bitmap bitmap = null;

		if (context == null)
			return null;
		try {
			RcsSettings settings = RcsSettings.getInstance();
			// When social presence is supported and the contact's presence carries a photo icon,
			// that image is decoded and returned without consulting the address book. Otherwise
			// the PhoneLookup path below is used.
			if (settings.isSocialPresenceSupported()) {
				ContactInfo contactInfo = ContactsManager.getInstance()
						.getContactInfo(phoneNumber);
				if (contactInfo != null && contactInfo.getPresenceInfo() != null
						&& contactInfo.getPresenceInfo().getPhotoIcon() != null) {

					byte[] image = contactInfo.getPresenceInfo().getPhotoIcon().getContent();
					bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
					return bitmap;
				}
			}

			Uri uri = Uri.withAppendedPath(
					PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
			ContentResolver contentResolver = context.getContentResolver();
			Cursor contactLookup = contentResolver.query(
					uri,
					new String[] { PhoneLookup.DISPLAY_NAME,
							PhoneLookup._ID }, null, null, null);
			if (contactLookup != null && contactLookup.moveToFirst()) {
				long contactId = contactLookup.getLong(contactLookup
						.getColumnIndex(PhoneLookup._ID));
				Uri contactUri = ContentUris.withAppendedId(
						Contacts.CONTENT_URI, contactId);
				contactLookup.close();
				if (contactUri != null) {
					// preferHighRes asks the Contacts API for the full-size photo when one exists,
					// instead of the thumbnail.
					InputStream inp = Contacts.openContactPhotoInputStream(contentResolver, contactUri, preferHighRes);
					if (inp != null) {
						bitmap = BitmapFactory.decodeStream(inp);
						inp.close();
					}
				}
			} else {
				if (contactLookup != null) {
					contactLookup.close();
				}
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Compare two phone numbers whether they are exactly the same.
	 * 
	 * @param phoneNumber1
	 * @param phoneNumber2
	 * @return true if two phone numbers are exactly the same. else false.
	 */
	public static boolean compareNumbers(String phoneNumber1,
			String phoneNumber2) {
		boolean result = false;
		try {
			// Spaces are removed first. The numbers must match on their caller-ID minimum-match
			// form and also have identical international forms; both tests must pass. A null
			// argument throws inside the try and gives false.
			String number1 = phoneNumber1.replace(" ", "");
			String number2 = phoneNumber2.replace(" ", "");

			if (PhoneNumberUtils.compare(PhoneNumberUtils.toCallerIDMinMatch(number1),
					PhoneNumberUtils.toCallerIDMinMatch(number2))) {
				if (PhoneUtils.formatNumberToInternational(number1).compareTo(
						PhoneUtils.formatNumberToInternational(number2)) == 0) {
					result = true;
				}
			}
		} catch (Exception e) {
			return false;
		}

		return result;
	}

	/**
	 * Crop original bitmap
	 * 
	 * @param original
	 *            original bitmap
	 * @param desiredWidth
	 *            desired width of bitmap
	 * @param desiredHeight
	 *            desired height of bitmap
	 * @return croppedBitmap cropped bitmap
	 */
	public static Bitmap cropBitmap(Bitmap original, int desiredWidth,
			int desiredHeight) {
		Bitmap croppedBitmap = null;

		/*
		 * Source image size
		 */
		int width = original.getWidth();
		int height = original.getHeight();

		/* Center the cropped area on the source image; a side that is already
		 * smaller than desired is kept as it is.
		 */
		int xOffset = (width > desiredWidth) ? (width - desiredWidth) / 2 : 0;
		int yOffset = (height > desiredHeight) ? (height - desiredHeight) / 2 : 0;
		int croppedWidth = (width > desiredWidth) ? desiredWidth : width;
		int croppedHeight = (height > desiredHeight) ? desiredHeight : height;

		// A 800x600 source cropped to 400x400 gets offsets 200 and 100 and a 400x400 region. A
		// 300x600 source gives a 300x400 strip starting at y 100. On OutOfMemoryError the original
		// bitmap is returned uncropped.
		try {
			croppedBitmap = Bitmap.createBitmap(original, xOffset, yOffset,
					croppedWidth, croppedHeight);
		} catch (OutOfMemoryError error) {
			error.printStackTrace();
		}

		if (croppedBitmap != null) {
			return croppedBitmap;
		} else {
			return original;
		}

	}

	/**
	 * Scale given image.
	 * @param imageFile
	 * @return The new image file path or null if something went wrong
	 */
	public static String scaleImage(String imageFile) {
		// Returns the absolute path of the new scaled JPEG. The result is null if the input is
		// null or missing, or if it cannot be decoded or written.
		if (imageFile != null) {
			File file = new File(imageFile);
			if (file.exists()) {
				try {
					//get the scaled file path
					return doScaleImage(file);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Do scaling for given image.
	 * @param imageFile
	 * @return The new image file path or null if something went wrong
	 * @throws IOException
	 */
	private static String doScaleImage(File imageFile) throws IOException {
		String scaledFile = null;
		try {
			Bitmap ret = scaleImage(imageFile);
			if (ret == null) {
				return null;
			}

			//Save the bitmap into file.
			String filename = getFreeThumbnailName(imageFile);
			// Writes the scaled bitmap as JPEG at quality 70 under a free name resolved through
			// FileFactory, then copies the source's EXIF tags to the new file.
			OutputStream fOut = FileFactory.getFactory().openFileForOutput(filename);
			if (ret.compress(Bitmap.CompressFormat.JPEG, 70, fOut)) {
				File fileName = FileFactory.getFactory().getFileStreamPath(filename);
				scaledFile = fileName.getAbsolutePath();
				fOut.close();
				
				ImageUtils.copyExifTags(imageFile.getAbsolutePath(), scaledFile, true);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return scaledFile;
	}
	
	/**
	 * Scale given image down to max 1280 x 1280.
	 * @param file The image file to scale.
	 * @return The scaled image or null if something went wrong.
	 * @throws IOException
	 */
	private static Bitmap scaleImage(File file) throws IOException {
		// On the first pass inJustDecodeBounds is set, so the decode returns null and only fills
		// in the dimensions. The sample size is then computed from the screen size and real
		// decoding begins. Each later null result raises the sample size by one, and an
		// OutOfMemoryError raises options.inSampleSize. The loop ends on success or once the
		// counter reaches 20.
		Bitmap scaled = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			int inSampleSize = 0;
			while (scaled == null && inSampleSize < 20) {
				try {
					InputStream fis = new FileInputStream(file);
					try {
						scaled = BitmapFactory.decodeStream(fis, null, options);
					} finally {
						fis.close();
					}
					if (scaled == null && inSampleSize == 0) {
						DisplayMetrics dm = AndroidFactory.getApplicationContext().getResources().getDisplayMetrics();
						inSampleSize = calculateInSampleSize(options, dm.widthPixels, dm.heightPixels);
						//The sample size cannot be zero, so use one instead.
						if (inSampleSize == 0) {
							inSampleSize++;
						}
						options.inJustDecodeBounds = false;
						options.inSampleSize = inSampleSize;
					} else if (scaled == null) {
						inSampleSize++;
						options.inSampleSize = inSampleSize;
					}
					else {
						break;
					}
				} catch (OutOfMemoryError e) {
					scaled = null;
					options.inSampleSize++;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return null;
				}
			}
			// Uses the dimensions left in options by the last decode. If both are under 1280, the
			// decoded bitmap is returned as it is. Otherwise the longer side becomes 1280 and the
			// other side keeps the ratio, so 2000x1500 becomes 1280x960. If no decode succeeded,
			// scaled is null and the method ends with null.
			float width_tmp = options.outWidth, height_tmp = options.outHeight;
			if (height_tmp < 1280 && width_tmp < 1280)  {
				return scaled;
			} else {
				float calc;
				if (height_tmp < width_tmp){
					calc = ((float)1280/width_tmp);
					width_tmp = 1280;
					height_tmp = (calc * height_tmp);
				}else{
					calc = ((float)1280/height_tmp);
					height_tmp = 1280;
					width_tmp = (int)(calc * width_tmp);
				}
			}
			scaled = Bitmap.createScaledBitmap(scaled, (int)width_tmp, (int)height_tmp, false);
		} catch (Exception e) {
			e.printStackTrace();
			scaled = null;
		}
			
		return scaled;
	}

	/**
	 * Returns the smaller of the rounded height and width ratios, or 1 when the image fits. The
	 * result can be 0: a 500-wide, 1000-high image against 1080x900 gives round(1000/900) = 1 and
	 * round(500/1080) = 0, hence 0. That is why scaleImage raises a zero to one.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		return inSampleSize;
	}

	/**
	 * Builds "<name>.jpg" from the file name without its extension. While that name exists it
	 * tries "<name>(1).jpg", "<name>(2).jpg" and so on, so for photo.png the first candidate after
	 * photo.jpg is photo(1).jpg. Null is returned on FileNotFoundException.
	 */
	private static String getFreeThumbnailName(File file) throws IOException {
		String suffix = ".jpg";
		String thumbnailName = null;
		
		try {
			thumbnailName = getFileName(file) + suffix;
			int counter = 1;
			
			//remove extension and add '(counter)' to the name until it is free
			File tempFile = FileFactory.getFactory().getFileStreamPath(thumbnailName);
			while (tempFile.exists()) {
				thumbnailName = getFileName(file) + "(" + counter + ")" + suffix;
				tempFile = FileFactory.getFactory().getFileStreamPath(thumbnailName);
				counter++;
			}
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}

		return thumbnailName;
	}

	/** Create a File for saving an image or video */
	public static File getOutputMediaFile(int type){
		File mediaFile = null;

		// Builds IMG_<timestamp>.jpg or VID_<timestamp>.mp4 in the photo root directory. The
		// timestamp has one-second resolution, so two calls in the same second return the same
		// path. The file itself is not created; null comes back for an unknown type or when
		// storage is not mounted.
		File mediaStorageDir = getOutputMediaFileDir();
		if (mediaStorageDir != null) {
			// Create a media file name
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

			if (MEDIA_TYPE_IMAGE == type) {
				mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
			}
			else if (MEDIA_TYPE_VIDEO == type) {
				mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"+ timeStamp + ".mp4");
			}
			else {
				Log.d(DTAG, "getOutputMediaFile - UNKNOWN MEDIA TYPE");
			}
		}
		else {
			Log.d(DTAG, "getOutputMediaFile - MEDIA FILE DIR null");
		}

		return mediaFile;
	}

	/**
	 * Returns an output file directory for both photos and videos. If the directory
	 * does not exist then it is created.
	 * @return The file or null if the call failed.
	 */
	private static File getOutputMediaFileDir() {
		Log.d(DTAG, "getOutputMediaFileDir");
		File mediaFile = null;
		String state = Environment.getExternalStorageState();
		// Only mounted external storage gives a directory. The File is returned even when mkdirs
		// fails, so callers cannot tell an existing directory from a failed creation.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Use the same dir for photos and videos
			final FileFactory factory = FileFactory.getFactory();
			mediaFile = new File(factory.getPhotoRootDirectory());
			if (mediaFile.mkdirs() == false) {
				// The directory may already exist.
				Log.d(DTAG, "getOutputMediaFileDir - directory exists or creation failed");
			}
		}
		else {
			Log.d(DTAG, "getOutputMediaFileDir - MEDIA UNMOUNTED");
			mediaFile = null;
		}

		return mediaFile;
	}

	/**
	 * Get the content URI of the most recently added video. Returns 
	 * null if failed.
	 */
	public static Uri getUriOfLastAddedVideo(Context context) {
		Log.d(DTAG, "getUriOfLastAddedVideo");
		String[] PROJECTION = { Video.Media._ID };
		return getUriOfLastAddedMediaFile(context, Video.Media.EXTERNAL_CONTENT_URI, PROJECTION, Video.Media._ID + " DESC");
	}

	/**
	 * Get the content URI of the most recently added photo. Returns 
	 * null if failed.
	 */
	public static Uri getUriOfLastAddedPhoto(Context context) {
		Log.d(DTAG, "getUriOfLastAddedPhoto");
		String[] PROJECTION = { ImageColumns._ID };
		return getUriOfLastAddedMediaFile(context, Images.Media.EXTERNAL_CONTENT_URI, PROJECTION, ImageColumns._ID + " DESC");
	}


	/**
	 * Sorting by _ID descending makes the first row the one with the highest id, which is taken as
	 * the latest added item. An empty result makes getLong throw; the error is logged and the
	 * result stays null. The first entry of column must be the id column.
	 */
	public static Uri getUriOfLastAddedMediaFile(Context context, Uri mediaUri, String[] column, String sortOrder){
		Log.d(DTAG, "getUriOfLastAddedMediaFile");
		Uri uri = null;

		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(mediaUri, column, null, null, sortOrder);
		try {
			cursor.moveToFirst();

			long imageId = cursor.getLong(cursor.getColumnIndexOrThrow(column[0]));
			uri = Uri.withAppendedPath(mediaUri, String.valueOf(imageId));
		}
		catch (Exception e) {
			Log.e(DTAG, e.getLocalizedMessage(), e);
		}
		finally { 
			cursor.close();
		}

		return uri;
	}

	/**
	 * Broadcasts a media-scanner request for the uri so the media store indexes the file. The scan
	 * runs asynchronously, after this method returns.
	 */
	public static void addMediaFileToGallery(Context context, Uri uri) {
		Log.e(DTAG, "addMediaFileToGallery");
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(uri);
		context.sendBroadcast(mediaScanIntent);
	}

	/**
	 * Get a default icon to be used as a contact photo in the chat, etc,
	 * if a user doesn't have one.
	 * 
	 * @param context
	 * @return Default contact icon
	 */
	public static Bitmap getDefaultContactPhoto(Context context) {
		return BitmapFactory.decodeResource(context.getResources(),
				R.drawable.bg_message_empty_contact_image);
	}

	/** Get file name without extension */
	public static String getFileName(File file) {
		String filename = "";
		if (file != null) {
			if (file.getName().indexOf('.') != -1) {
				filename = file.getName().substring(0,
						file.getName().lastIndexOf('.'));
			} else {
				filename = file.getName();
			}
		}
		return filename;
	}

	/**
	 * Returns true as soon as any RCS client reported by GsmaClientConnector is activated, and
	 * false when there are no clients.
	 */
	public static Boolean isRcsClientActivated(Context context) {
		Boolean result = false;
		Vector<ApplicationInfo> vClients = GsmaClientConnector
				.getRcsClients(context);
		for (int i = 0; i < vClients.size(); i++) {
			ApplicationInfo info = vClients.get(i);
			result = GsmaClientConnector.isRcsClientActivated(context,
					info.packageName);
			if (result) {
				break;
			}
		}
		return result;
	}

	/**
	 * Turns the Google Play services status into a boolean and logs the reason. On failure with
	 * showPopupOnError, the services error dialog is shown with request code 10. The dialog needs
	 * ctx to be an Activity; any other context throws, which is caught and logged.
	 */
	public static boolean isMapsLibraryAvailable(Context ctx, boolean showPopupOnError) {
		boolean ret = false;
		
		Log.d(DTAG, "isMapsLibraryAvailable");
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
		switch(status) {
			case ConnectionResult.SUCCESS: {
				Log.d(DTAG, "isMapsLibraryAvailable - SUCCESS");
				ret = true;
				break;
			}

			case ConnectionResult.SERVICE_MISSING: {
				Log.d(DTAG, "isMapsLibraryAvailable - SERVICE_MISSING");
				break;
			}

			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED: {
				Log.d(DTAG, "isMapsLibraryAvailable - SERVICE_VERSION_UPDATE_REQUIRED");
				break;
			}

			case ConnectionResult.SERVICE_DISABLED: {
				Log.d(DTAG, "isMapsLibraryAvailable - SERVICE_DISABLED");
				break;
			}

			case ConnectionResult.SERVICE_INVALID: {
				Log.d(DTAG, "isMapsLibraryAvailable - SERVICE_INVALID");
				break;
			}
		}

		if (ret == false) {
			if (showPopupOnError) {
				try {
					GooglePlayServicesUtil.getErrorDialog(status, (Activity) ctx, 10).show();
				}
				catch (Exception exp) {
					Log.e("Error: GooglePlayServiceUtil: ", "" + exp);
				}
			}
		}

		return ret;
	}
	
	/**
	 * Makes the same scan as isRcsClientActivated but returns the first activated client's
	 * ApplicationInfo, or null when none is activated.
	 */
	public static ApplicationInfo ActivatedRcsClient(Context context) {
		ApplicationInfo result = null;
		Vector<ApplicationInfo> vClients = GsmaClientConnector
				.getRcsClients(context);
		for (int i = 0; i < vClients.size(); i++) {
			ApplicationInfo info = vClients.get(i);
			if (GsmaClientConnector.isRcsClientActivated(context,
					info.packageName)) {
				result = info;
				break;
			}
		}
		return result;
	}

	/**
	 * Wakes the device and brightens the screen. The timed acquire releases the lock after
	 * SCREEN_BRIGHT_TIMEOUT_IN_MS, so no release call is needed.
	 */
	public static void illuminateDisplay(Context ctx) {
		PowerManager pm = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Utils");
		wl.acquire(SCREEN_BRIGHT_TIMEOUT_IN_MS);
	}

	/**
	 * Checks if the active mobile network is roaming.
	 *
	 * @param context Application context from which to get the connectivity manager.
	 * @return True if roaming, else false.
	 */
	public static boolean isMobileNetworkRoaming(Context context) {
		boolean ret = false;
		
		ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		// Only an active mobile connection can report roaming; Wi-Fi, or no active network, gives
		// false.
		if ((netInfo != null) && (netInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
			ret = netInfo.isRoaming();
		}
		
		return ret;
	}

	/**
	 * Get timestamp string  with following rules:
	 * <p> current date -> timestamp is time
	 * <p> last seven days -> timestamp is day of week
	 * <p> current year -> timestamp is month and day
	 * <p> otherwise -> timestamp is month, day and year
	 * @param d long format timestamp to be display
	 * @return String format date & time
	 **/
	public static String historyTimestampToString(Context c, long d) {
		SimpleDateFormat s = new SimpleDateFormat("yyyy", Locale.getDefault());
		String timestampYear = s.format(new Date(d));
		String currentYear = s.format(new Date(System.currentTimeMillis()));
		// One week before now, in milliseconds; a time later than this that is not today shows its
		// weekday. A message from three days ago shows the weekday, one from last month in the
		// current year shows month and day, and one from a previous year also shows the year.
		long oneWeekAgo = System.currentTimeMillis() - 60*60*24*7*1000L;
		String timestamp = timestampYear;

		if (android.text.format.DateUtils.isToday(d)) {
			timestamp = android.text.format.DateUtils.formatDateTime(c, d, android.text.format.DateUtils.FORMAT_SHOW_TIME);
		} else if (oneWeekAgo < d) {
			timestamp = android.text.format.DateUtils.formatDateTime(c, d, android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY);
		} else {
			if (!timestampYear.equals(currentYear)) {
				timestamp = android.text.format.DateUtils.formatDateTime(c, d, android.text.format.DateUtils.FORMAT_ABBREV_MONTH | android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_YEAR);
			} else {
				timestamp = android.text.format.DateUtils.formatDateTime(c, d, android.text.format.DateUtils.FORMAT_ABBREV_MONTH | android.text.format.DateUtils.FORMAT_SHOW_DATE);
			}
		}

		return timestamp;
	}

	/** Get free file name in the external storage root dir until file is not exist */
	public static String getFreeFileName(File file) throws IOException {
		String filePath = null;
		String suffix = ".jpg";

		try {
			// Uses the same naming scheme as getFreeThumbnailName, but in the external storage
			// root: "<name>.jpg", then "<name>(1).jpg" and so on until no file with that path
			// exists. Any exception yields null.
			filePath = Environment.getExternalStorageDirectory() + "/" + getFileName(file) + suffix;
			int counter = 1;

			File tempFile = new File(filePath);

			while (tempFile.exists()) {
				filePath = Environment.getExternalStorageDirectory() + "/" + getFileName(file) + "("
						+ counter + ")" + suffix;
				tempFile = new File(filePath);
				counter++;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return filePath;
	}

	/**
	 * Multiplies by the display density, so 10 dp at density 2.0 gives 20 px.
	 */
	public static float convertDpToPixel(float dp, Context ctx) {
		Resources resources = ctx.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.density);
		return px;
	}
	
	public static float convertPixelsToDp(float px, Context ctx){
	    Resources resources = ctx.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // densityDpi/160 is the density factor, so 20 px at 320 dpi gives 10 dp.
	    float dp = px / (metrics.densityDpi / 160f);
	    return dp;
	}
	
	/**
	 * The right pane width is the configured ratio times the display width, truncated; a ratio of
	 * 0.6 on a 1280-pixel screen gives 768.
	 */
	public static int getRightDualLayoutPaneWidth(Context ctx) {
		TypedValue tempVal = new TypedValue();
		ctx.getResources().getValue(R.vals.dual_pane_right_pane_width_ratio, tempVal, false);
		float ratio = tempVal.getFloat();
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		return (int)(metrics.widthPixels * ratio);
	}
	
	/**
	 * Makes the same calculation with the left-pane ratio. The two ratios come from separate
	 * resources, and nothing here forces them to sum to one.
	 */
	public static int getLeftDualLayoutPaneWidth(Context ctx) {
		TypedValue tempVal = new TypedValue();
		ctx.getResources().getValue(R.vals.dual_pane_left_pane_width_ratio, tempVal, false);
		float ratio = tempVal.getFloat();
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		return (int)(metrics.widthPixels * ratio);
	}

	/**
	 * Check if there is enough space for avatars 
	 * @param width available width, or zero or less to use the display width
	 * @return true if there is enough space else false
	 */
	public static boolean isEnoughSpaceForAvatars(int width, Context ctx) {
		int w = width;
		if (w <= 0) {
			w = ctx.getResources().getDisplayMetrics().widthPixels;
		}
		// Compares against the list_item_min_width_with_avatar dimension in pixels; a width equal
		// to the minimum counts as enough.
		float minWidth = ctx.getResources().getDimension(R.dimen.list_item_min_width_with_avatar);
		if (w >= minWidth)
			return true;
		else
			return false;
	}

	public static boolean isCoupiesContact(String displayName, String phone) {
		if ("OPENRCS".equals("DTAG")) {
			return getCoupiesName().equals(displayName)
					&& getCoupiesNumber().equals(phone);
		}
		return false;
	}

	public static String getCoupiesNumber() {
		if ("OPENRCS".equals("DTAG")) {
			return "+491606671435";
		}
		return "";
	}

	public static String getCoupiesName() {
		if ("OPENRCS".equals("DTAG")) {
			return "COUPIES";
		}
		return "";
	}
	
	/**
	 * Builds an "smsto:" URI listing every number; ["111","222"] gives "smsto: 111; 222;" and the
	 * trailing semicolon is dropped. It tries the com.android.mms package first, then any app
	 * handling an "sms:" view intent, and only then the in-app dialog that sends directly. An
	 * empty list produces "smsto:", which has no trailing semicolon, so nothing happens.
	 */
	public static void openSmsEditorWithMessage(final Context context,
			final List<String> selectedNumbers, String message, boolean isInvitationToSilta) {
		StringBuilder uriStringBuilder = new StringBuilder();
		uriStringBuilder.append("smsto:");

		for (String number : selectedNumbers) {
			uriStringBuilder.append(" " + number + ";");            
		}

		String uriString = uriStringBuilder.toString();

		if (uriString.endsWith(";")) {
			Uri uri = Uri.parse(uriString.substring(0, uriString.length() - 1));
			try {
				Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
				smsIntent.setPackage("com.android.mms");
				smsIntent.putExtra("sms_body", message);
				context.startActivity(smsIntent);
			} catch (Exception e1)
			{
				try {
					Intent sendIntent = new Intent(Intent.ACTION_VIEW);
					sendIntent.setData(Uri.parse("sms:" + uri.getSchemeSpecificPart()));
					sendIntent.putExtra("sms_body", message);
					context.startActivity(sendIntent);
				} catch (Exception e2) {
					showSmsDialog(context, selectedNumbers, message, isInvitationToSilta);
				}
			}
		}
	}

	/**
	 * selectedNumbers must not be empty, because a single recipient is resolved to a contact name
	 * through get(0). The text field starts with message, and whatever the user leaves in it is
	 * what gets sent.
	 */
	private static void showSmsDialog(final Context context, final List<String> selectedNumbers, final String message, final boolean isInvitationToSilta) {
		AlertDialog.Builder smsDialog =
				new AlertDialog.Builder(context);

		final int recipientsCount = selectedNumbers.size();

		if (recipientsCount > 1) {
			smsDialog.setTitle(context.getString(R.string.sms_message_dialog_title_plural, recipientsCount));
		} else {
			String name = ChatUtils.getContactNameFromNumber(selectedNumbers.get(0), context);
			smsDialog.setTitle(context.getString(R.string.sms_message_dialog_title_singular, name));
		}

		final boolean isInvitation = isInvitationToSilta;

		final EditText input = new EditText(context);
		input.setMaxLines(5);
		input.setText(message);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		input.setLayoutParams(lp);
		
		smsDialog.setView(input);

		smsDialog.setPositiveButton(R.string.label_send_sms, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try
				{
					// Sends the same edited text to each number through SmsManager on the thread
					// handling the click. The toast wording depends on whether this is an
					// invitation and on the recipient count. If a send throws, the numbers before
					// it have already been sent and the matching failure toast is shown.
					SmsManager smsManager = SmsManager.getDefault();
					for (String number : selectedNumbers)
					{
						smsManager.sendTextMessage(number, null, input.getText().toString(), null, null);
					}
					if (!isInvitation) {
						Toast.makeText(context, R.string.sms_message_sent, Toast.LENGTH_LONG).show();
					}
					else {
						if (recipientsCount > 1) {
							Toast.makeText(context, R.string.invite_sent_via_sms_plural, Toast.LENGTH_LONG).show();
						}
						else {
							Toast.makeText(context, R.string.invite_sent_via_sms_singular, Toast.LENGTH_LONG).show();
						}
					}
				}
				catch (Exception e)
				{
					if (!isInvitation) {
						Toast.makeText(context, R.string.sms_message_failed, Toast.LENGTH_LONG).show();
					}
					else {
						if (recipientsCount > 1) {
							Toast.makeText(context, R.string.invite_send_failed_plural, Toast.LENGTH_LONG).show();
						}
						else {
							Toast.makeText(context, R.string.invite_send_failed_singular, Toast.LENGTH_LONG).show();
						}
					}
					e.printStackTrace();
				}
			}
		});
		smsDialog.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		smsDialog.show();
	}

	public static boolean hasTelephonySupport() {

		// Queries the package manager of the application context, so no Context argument is
		// needed.
		if (AndroidFactory.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            return true;
        }
        return false;
	}

	/**
	 * For each contact with unread chat messages, rebroadcasts the invitation intent that matches
	 * the type of the last unread message, marked with restartNotification. Message types other
	 * than the four handled cases broadcast nothing. Group chats with unread messages are then
	 * rebroadcast as auto-accepted group chat invitations. The unread counts are only logged; just
	 * the last message is used.
	 */
	public static void restartNotifications(Context ctx) {
		Log.d(DTAG, "restartNotifications");
		
		EventsLogApi eventLogs = new EventsLogApi(ctx);
		Map<String, Integer> unreadCountPerContact = eventLogs.getUnreadChatMessagesPerContact();
		Set<Entry<String, Integer>> set = unreadCountPerContact.entrySet();
		Iterator<Entry<String, Integer>> it = set.iterator();
		while (it.hasNext()) {
			Entry<String, Integer> entry = it.next();
			String contact = entry.getKey();
			Log.d(DTAG, "checkUnreadMessages: "+contact+" value: "+entry.getValue());
			
			RichMessagingEntry lastMsg = eventLogs.getLastUnreadMessageByContact(contact);
			Log.d(DTAG, "getContact: "+lastMsg.getContact());
			Log.d(DTAG, "getContributionId: "+lastMsg.getContributionId());
			Log.d(DTAG, "getFilename: "+lastMsg.getFilename());
			Log.d(DTAG, "getSessionId: "+lastMsg.getSessionId());
			Log.d(DTAG, "getMessageData: "+lastMsg.getMessageData());
			Log.d(DTAG, "getMessageId: "+lastMsg.getMessageId());
			Log.d(DTAG, "getMessageType: "+lastMsg.getMessageType());
			Log.d(DTAG, "getMimeType: "+lastMsg.getMimeType());
			
			switch(lastMsg.getMessageType()) {
				case 0: { // chat message
					InstantMessage msg = new InstantMessage(lastMsg.getMessageId(), lastMsg.getContact(), lastMsg.getMessageData(), false);
					
					Intent i = new Intent("fi.dormeza.rcshub.messaging.CHAT_INVITATION");
					i.putExtra("contact", lastMsg.getContact());
					i.putExtra("contactDisplayname", ChatUtils.getContactNameFromNumber(lastMsg.getContact(), ctx));
					i.putExtra("sessionId", lastMsg.getSessionId());
					i.putExtra("isGroupChat", false);
					i.putExtra("restartNotification", true);
					i.putExtra("firstMessage", msg);
					
					ctx.sendBroadcast(i);
					
					break;
				}
				case 6: { // file transfer invitation
					Intent i = new Intent("fi.dormeza.rcshub.messaging.FILE_TRANSFER_INVITATION");
					
					InstantMessage msg = null;

					// A geolocation push carries its label as the message text, and any other
					// transfer carries its file name; the locationshare extra tells the receiver
					// which one it got.
					if (MimeManager.isGeolocType(lastMsg.getMimeType())) {
						GeolocPush geolocPush = GeolocPush.formatStrToGeoloc(lastMsg.getMessageData());
						msg = new InstantMessage(lastMsg.getMessageId(), contact,
								geolocPush.getLabel(), false);
						i.putExtra("locationshare", true);
					} else {
						msg = new InstantMessage(lastMsg.getMessageId(), contact,
								lastMsg.getFilename(), false);
						i.putExtra("locationshare", false);
					}
					
					i.putExtra("contact", lastMsg.getContact());
					i.putExtra("contactDisplayname", ChatUtils.getContactNameFromNumber(lastMsg.getContact(), ctx));
					i.putExtra("sessionId", lastMsg.getSessionId());
					i.putExtra("isGroupChat", false);
					i.putExtra("restartNotification", true);
					i.putExtra("firstMessage", msg);

					ctx.sendBroadcast(i);
					
					break;
				}
				case 16: // IP audio call
				{
					// Both call types send the same action with missed set; the video_call extra
					// is the only difference between the audio and video cases.
					Intent intent = new Intent("fi.dormeza.rcshub.richcall.IP_CALL_INVITATION");
					intent.putExtra("contact", lastMsg.getContact());
					intent.putExtra("contactDisplayname", ChatUtils.getContactNameFromNumber(lastMsg.getContact(), ctx));
					intent.putExtra("sessionId", lastMsg.getSessionId());
					intent.putExtra("missed", true);
					intent.putExtra("restartNotification", true);
					intent.putExtra("video_call", false);
					ctx.sendBroadcast(intent);
					break;
				}
				case 20: // IP video call
				{
					Intent intent = new Intent("fi.dormeza.rcshub.richcall.IP_CALL_INVITATION");
					intent.putExtra("contact", lastMsg.getContact());
					intent.putExtra("contactDisplayname", ChatUtils.getContactNameFromNumber(lastMsg.getContact(), ctx));
					intent.putExtra("sessionId", lastMsg.getSessionId());
					intent.putExtra("missed", true);
					intent.putExtra("restartNotification", true);
					intent.putExtra("video_call", true);
					ctx.sendBroadcast(intent);
					break;
				}
			}
		}
		
		// Throw group chat session invitations
		Map<String, Integer> unreadCountPerSession = eventLogs.getUnreadGroupChatMessages();
		Set<Entry<String, Integer>> groupSet = unreadCountPerSession.entrySet();
		Iterator<Entry<String, Integer>> groupIt = groupSet.iterator();
		while (groupIt.hasNext()) {
			Entry<String, Integer> entry = groupIt.next();
			String contributionId = entry.getKey();
			Log.d(DTAG, "getUnreadGroupChatMessages: "+contributionId+" value: "+entry.getValue());
			
			RichMessagingEntry lastMsg = eventLogs.getLastUnreadMessageByContributionId(contributionId);
			Log.d(DTAG, "getContact: "+lastMsg.getContact());
			Log.d(DTAG, "getContributionId: "+lastMsg.getContributionId());
			Log.d(DTAG, "getFilename: "+lastMsg.getFilename());
			Log.d(DTAG, "getSessionId: "+lastMsg.getSessionId());
			Log.d(DTAG, "getMessageData: "+lastMsg.getMessageData());
			Log.d(DTAG, "getMessageId: "+lastMsg.getMessageId());
			Log.d(DTAG, "getMessageType: "+lastMsg.getMessageType());
			Log.d(DTAG, "getMimeType: "+lastMsg.getMimeType());
			
			// Entries without a contribution id are skipped; the group invitation intent carries
			// that id as contributionId.
			if (lastMsg.getContributionId() != null) {

				InstantMessage msg = new InstantMessage(lastMsg.getMessageId(), lastMsg.getContact(), lastMsg.getMessageData(), false);
				
				Intent i = new Intent("fi.dormeza.rcshub.messaging.CHAT_INVITATION");
				i.putExtra("contact", lastMsg.getContact());
				i.putExtra("contactDisplayname", ChatUtils.getContactNameFromNumber(lastMsg.getContact(), ctx));
				i.putExtra("sessionId", lastMsg.getSessionId());
				i.putExtra("contributionId", lastMsg.getContributionId());
				i.putExtra("isGroupChat", true);
				i.putExtra("restartNotification", true);
				i.putExtra("firstMessage", msg);
				i.putExtra("autoAccept", true);
				
				// Participants come from the first stored group chat info for this contribution.
				// Without that info the intent has no participants extra.
				GroupChatInfo info = eventLogs.getFirstGroupChatInfo(lastMsg.getContributionId());
				if (info != null) {
					ArrayList<String> participants = new ArrayList<String>(info.getParticipants());
					i.putStringArrayListExtra("participants", participants);
				}
				
				ctx.sendBroadcast(i);
			}
		}
	}

	public static boolean isDualPaneLayoutSupported(Context ctx) {
		return ctx.getResources().getBoolean(R.bool.dual_pane);
	}

	/**
	 * Pins the activity to its current orientation, so rotating the device does not change it
	 * until another requested orientation is set.
	 */
	public static void lockScreenOrientation(Activity activity) {
		activity.setRequestedOrientation(getScreenOrientation(activity));
	}

	/**
	 * Infers the device's natural orientation from the rotation and the dimensions. A display
	 * taller than wide at rotation 0 or 180, or wider than tall at 90 or 270, means a naturally
	 * portrait device. A 1080x1920 phone at rotation 0 yields PORTRAIT. A device reporting
	 * 800x1280 at rotation 90 takes the else branch and yields REVERSE_PORTRAIT.
	 */
	public static int getScreenOrientation(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay()
				.getRotation();
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int orientation;
		// if the device's natural orientation is portrait:
		if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
				&& height > width
				|| (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
				&& width > height) {
			switch (rotation) {
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			default:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			}
		}
		// if the device's natural orientation is landscape or if the device
		// is square:
		else {
			switch (rotation) {
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			default:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			}
		}

		return orientation;
	}
	
	/**
	 * Walks the running processes and returns true if one at foreground importance is named
	 * exactly SILTA_PACKAGE_NAME. Process names that the package manager does not know are logged
	 * and skipped.
	 */
	public static boolean isSiltaAppInForeground(Context context) {
	  
		ActivityManager activityManager = (ActivityManager) context
	            .getSystemService(Context.ACTIVITY_SERVICE);
	    PackageManager pm = context.getPackageManager();
	    
	    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
	    
	    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
	    	if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
	    		try {
	    			ApplicationInfo foregroundAppInfo = pm.getApplicationInfo(appProcess.processName, PackageManager.GET_META_DATA);
	    			CharSequence foregroundAppName = pm.getApplicationLabel(foregroundAppInfo);
	    			Log.i("Foreground App", "package: " + appProcess.processName + " App: " + foregroundAppName.toString());
	    			
	    			if (!SILTA_PACKAGE_NAME.equals(appProcess.processName)) {
	    				continue;
	    			}
	    			else {
	    				return true;
	    			}
	    			
	    		} catch (PackageManager.NameNotFoundException e) {
	    			e.printStackTrace();
	    			continue;
	    		}
			}
	    }
	    
	    return false;
	}
	
	/**
	 * Sends a screen view with the given screen name to the app's
	 * Google Analytics tracker.
	 * @param activity
	 */
	public static void sendScreenToTracker(Activity activity, String screenName) {
		// Does nothing unless analytics is enabled in Config, and the activity's Application must
		// be RcseMain. Exceptions, and NoClassDefFoundError when the analytics classes are absent,
		// are swallowed, so tracking failures do not reach the caller.
		if (Config.ENABLEGOOGLEANALYTICS) {
			try {
				Tracker t = ((RcseMain) activity.getApplication()).getTracker(
						TrackerName.APP_TRACKER);
				
				t.setScreenName(screenName);
	
				t.send(new HitBuilders.AppViewBuilder().build());
			} catch (Exception e) {
				
			} catch (NoClassDefFoundError err) {
				err.fillInStackTrace();
			}
		}
	}
	
	/**
	 * Sends an event to the app's Google Analytics tracker.
	 * @param activity
	 */
	public static void sendEventToTracker(Activity activity, String category, String action) {
		// Sends an event with the given category and action and an empty label. The same enable
		// flag and error handling as in sendScreenToTracker apply.
		if (Config.ENABLEGOOGLEANALYTICS) {
			try {
				Tracker t = ((RcseMain) activity.getApplication()).getTracker(
						TrackerName.APP_TRACKER);
				
				t.send(new HitBuilders.EventBuilder() 
				.setCategory(category) 
				.setAction(action) 
				.setLabel("") 
				.build());
				
			} catch (Exception e) {
				
			} catch (NoClassDefFoundError err) {
				err.fillInStackTrace();
			}
		}
	}
	
	/**
	 * Sends an event to the app's Google Analytics tracker.
	 * @param app
	 */
	public static void sendEventToTracker(Application app, String category, String action) {
		// Variant for callers holding the Application, which must be RcseMain. Unlike the Activity
		// overload, the flag check sits inside the try.
		try {
			if (Config.ENABLEGOOGLEANALYTICS) {
				Tracker t = ((RcseMain) app).getTracker(
						TrackerName.APP_TRACKER);
	
				t.send(new HitBuilders.EventBuilder() 
				.setCategory(category) 
				.setAction(action) 
				.setLabel("") 
				.build());
			}
		} catch (Exception e) {
			
		} catch (NoClassDefFoundError err) {
			err.fillInStackTrace();
		}
	}
	
	/**
	 * Downloads a file from url in a new thread and saves it to the app's private files
	 * @param ctx Context
	 * @param address Download address as a String
	 * @param savename filename to which to save file
	 */
	public static void downloadFileFromURLAndSave(final Context ctx, final String address, final String savename)  {
		final String addr = address;
		final String filename = savename;
		// Runs on a new thread, so the caller returns at once. No result or error reaches the
		// caller; isFileExist is the way to check for the file later.
		Thread t = new Thread() {

		    public void run() {
		        try {
		            URL url = new URL(addr);

		            Log.d(DTAG, "download url:" + addr);

		            File extStore = Environment.getExternalStorageDirectory();
		            File file = new File(extStore, filename);

		            URLConnection ucon = url.openConnection();
		            Log.d(DTAG, "connection opened");

		            InputStream is = ucon.getInputStream();
		            BufferedInputStream bis = new BufferedInputStream(is);
		            Log.d(DTAG, "BufferedInputStream created");

		            ByteArrayBuffer baf = new ByteArrayBuffer(200);
		            int current = 0;

		            // Reads byte by byte into a growable buffer that starts at 200 bytes, so the
		            // whole download is held in memory before it is written.
		            while ((current = bis.read()) != -1) {
		                baf.append((byte) current);
		            }
		            bis.close();
		            Log.d(DTAG, "Bytearray filled with lengt" + baf.length());

		            try {
		                Log.d(DTAG, "saving file wiht name " + filename);

		                // The content is written to the app's private files directory under
		                // filename in private mode, replacing any file of that name. This is the
		                // directory that isFileExist checks.
		                FileOutputStream fos = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
		                Log.d(DTAG, "fileoutput opened");
		                fos.write(baf.toByteArray());                    
		                Log.d(DTAG, "saving ok");
		                fos.flush();
		                fos.close();
		                Log.d(DTAG, "fileoutput closed");

		            } catch (FileNotFoundException e) {
		                e.printStackTrace();
		            }
		        } catch (MalformedURLException e) {
		            e.printStackTrace();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }

		    }
		};
		t.start();
	}
	
    /**
	 * Downloads a file from url in the calling thread and saves it to the app's private files
	 * @param ctx Context
	 * @param address Download address as a String
	 * @param savename filename to which to save file
	 */
	public static void downloadFileFromURLAndSaveSync(final Context ctx, final String address, final String savename)  {
		// Performs the same download and save as downloadFileFromURLAndSave, but on the calling
		// thread. It blocks for the whole transfer, so it belongs off the UI thread.
		final String addr = address;
		try {
			final String filename = savename;
			URL url = new URL(addr);

			Log.d(DTAG, "download url:" + addr);

			File extStore = Environment.getExternalStorageDirectory();
			File file = new File(extStore, filename);

			URLConnection ucon = url.openConnection();
			Log.d(DTAG, "connection opened");

			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			Log.d(DTAG, "BufferedInputStream created");

			ByteArrayBuffer baf = new ByteArrayBuffer(200);
			int current = 0;

			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}
			bis.close();
			Log.d(DTAG, "Bytearray filled with lengt" + baf.length());

			try {
				Log.d(DTAG, "saving file wiht name " + filename);

				FileOutputStream fos = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
				Log.d(DTAG, "fileoutput opened");
				fos.write(baf.toByteArray());                    
				Log.d(DTAG, "saving ok");
				fos.flush();
				fos.close();
				Log.d(DTAG, "fileoutput closed");

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Checks if file exists in phone's DefaultDirectory
	 * @param ctx Context
	 * @param filename of file to check
	 * @return true if file exists, else returns false
	 */
	public static boolean isFileExist(Context ctx, String filename) {
		// Looks for filename in getFilesDir, the directory that openFileOutput writes to, so it
		// pairs with the download helpers.
		boolean r = false;
		String path = ctx.getFilesDir().getAbsolutePath();
		if (path == null)
			r =  false;
		else {
			String file = path+"/"+filename;

			File f = new File(file);
			if(!f.exists()) r = false;
			else r = true;
		}
		return r;
	}

	/**
	 * Bitmap drawable that draws its bitmap through a matrix. The matrix scales the bitmap to
	 * cover the bounds while keeping the aspect ratio, and centers it so the overflow is cropped.
	 */
	public static class BackgroundBitmapDrawable extends BitmapDrawable {
		/**
		 * Tallest height seen so far. It starts at 0, so the first non-empty bounds compute the
		 * matrix.
		 */
		private int mOldHeight;
		private Matrix mMatrix = new Matrix();

		public BackgroundBitmapDrawable(Resources res, Bitmap bitmap) {
			super(res, bitmap);
		}

		/**
		 * Scales the bitmap to cover the bounds, keeping its aspect ratio,
		 * and centers it. Recalculated only when the height grows.
		 */
		@Override
		protected void onBoundsChange(Rect bounds) {
			// For a 1000x500 bitmap in 400x800 bounds, 1000*800 exceeds 400*500, so the scale is
			// 800/500 = 1.6. The scaled width is then 1600 and dx = (400-1600)/2 = -600, which
			// centers it horizontally. Bounds that keep or lower the height leave the previous
			// matrix in place, even if the width changed.
			if (bounds.height() > mOldHeight) {
				mOldHeight = bounds.height();
				Bitmap b = getBitmap();
				RectF src = new RectF(0f, 0f, b.getWidth(), b.getHeight());
				float dwidth = src.width();
				float dheight = src.height();
				float vwidth = bounds.width();
				float vheight = bounds.height();
				float dx = 0f;
				float dy = 0f;
				float scale;
				if (dwidth * vheight > vwidth * dheight) {
					scale = vheight / dheight;
					dx = (vwidth - dwidth * scale) * 0.5f;
				} else {
					scale = vwidth / dwidth;
					dy = (vheight - dheight * scale) * 0.5f;
				}
				mMatrix.setScale(scale, scale);
				mMatrix.postTranslate(dx, dy);
			}
		}

		@Override
		public void draw(Canvas canvas) {
			// The canvas is filled with a fixed color first. The bitmap is then drawn with the
			// matrix built in onBoundsChange rather than stretched to the bounds.
			canvas.drawColor(0xAA00FF00);
			canvas.drawBitmap(getBitmap(), mMatrix, null);
		}
	}
}
