/*
 * Turns each row of a chat-message cursor into a list row for a conversation screen. getView
 * positions the cursor, keeps or rebuilds a ViewHolder depending on whether the recycled row shows
 * the same message id, and picks one of fifteen row kinds from the "type", "mime_type" and
 * "status" columns. It then calls the matching prepare method, which inflates a layout when needed
 * and fills in text, timestamp, sender name and photo, delivery icon, file-transfer buttons and
 * thumbnails; a date header is added afterwards. Shared state includes contact-photo and mime-icon
 * caches, an LruCache of thumbnails keyed by message id, the set of message ids already reported
 * as displayed, and a flag that marks all messages read once per adapter. Button and preview
 * clicks go back to IChatMessageListListener, with a holder, a message id or a contact item stored
 * as the view tag. newView returns null and bindView is empty because getView builds every row
 * itself.
 */
package fi.dormeza.rcshub.chat;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.ContactItem;
import fi.dormeza.rcshub.provider.messaging.RichMessaging;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.api.client.messaging.GeolocPush;
import fi.dormeza.rcshub.utils.RoundedRectBitmapDrawable;
import fi.dormeza.rcshub.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.Bidi;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Chat message list adapter
 */
@SuppressWarnings("deprecation")
public class ChatMessageCursorAdapter extends CursorAdapter {

	/**
	 * Context given to the constructor, used for resources, inflation and the content resolver;
	 * the constructor casts it to Activity, so it must be one.
	 */
	Context mContext;
	LayoutInflater mLayoutInflater;
	/**
	 * Preview-size bound in pixels, worked out once in the constructor from the display height and
	 * width; setFtImageLayoutSize divides these bounds again by 2 or 4.
	 */
	private float mScreenHeight;
	private float mScreenWidth;
	/**
	 * Message ids for which a "displayed" report has been issued, so that redrawing the same row
	 * does not send it again. An entry is removed when the row later shows status 8 (chat) or 1
	 * (file transfer).
	 */
	private Map<String, Boolean> mDisplayResponseSent = new HashMap<String, Boolean>();
	/**
	 * Contact photos decoded during this adapter's lifetime, keyed by phone-number strings. The
	 * default avatar is stored here too for contacts without a photo, so later lookups for them
	 * skip the decode.
	 */
	private Map<String, Bitmap> mContactImages = new HashMap<String, Bitmap>();
	/**
	 * Loaded lazily by setContactPhotoForMessage the first time a contact has no usable photo,
	 * then reused for every such contact.
	 */
	Bitmap mDefaultAvatar = null;
	/**
	 * Read as a float resource in the constructor and passed to RoundedRectBitmapDrawable when
	 * avatars are drawn.
	 */
	private float mAvatarCornerRadiusRatio = 0;
	/**
	 * Thumbnail cache keyed by message id. getMemoryCache creates it on first use and
	 * releaseBitmapCache drops it, so it is rebuilt on the next request.
	 */
	private LruCache<String, Bitmap> mMemoryCache;

	/**
	 * Flag to specify Cancel ft button
	 */
	public static final int FT_BUTTON_CANCEL = 1;
	/**
	 * Flag to specify Accept ft button
	 */
	public static final int FT_BUTTON_ACCEPT = 2;
	/**
	 * Flag to specify Decline ft button
	 */
	public static final int FT_BUTTON_DECLINE = 3;
	/**
	 * Corner radius in pixels, read in the constructor and used to round file-transfer thumbnails.
	 */
	private int mBubbleCornerRadius = 0;
	/**
	 * The reference name to the list
	 */
	public static final String DTAG = "ChatMessageCursorAdapter";

	/**
	 * View holder
	 */
	static class ViewHolder {
		TextView mContactNameText;
		TextView mTimeStampText;
		TextView mMessageText;
		ProgressBar mProgressBar;
		ProgressBar mPlaybackProgressBar;
		ImageView mPreviewImage;
		ImageView mDeliveryStatusIcon;
		ImageView mContactPhotoIcon;
		/**
		 * Bitmap last chosen for mPreviewImage by the mime-type or voice-message path; it can be a
		 * shared static bitmap, so it must not be recycled.
		 */
		Bitmap mIcon;
		/**
		 * Identity that getView compares with the cursor row to decide whether a recycled row's
		 * holder can be kept.
		 */
		String mMessageId;
		String mPhonenumber;
		String mSessionId;
		/**
		 * Refreshed on every getView call from the status column, because a message's status
		 * changes while its id stays the same.
		 */
		int mStatus;
		int mMessageStatusColumnIndex;
		int mMessageReadColumnIndex;
		/**
		 * Index of server_date, or of _date when server_date is zero or negative for the row the
		 * holder was created on; it is used for the time text and the date header.
		 */
		int mTimestampColumnIndex;
		Boolean mMimeTypeIconSet = false;
		/**
		 * Row kind the holder's view references were last set up for, with -1 meaning not set up.
		 * Each prepare method compares it with its own kind to decide whether to find the child
		 * views again.
		 */
		int mMessageType = -1;
		/**
		 * Id used instead of mMessageId when a file transfer's displayed report is sent through
		 * the session handler.
		 */
		String mHttpFtMessageId = null;
		int mContactColumnIndex;
		int mDataColumnIndex;
		String mRawMessage = null;
		/**
		 * Thumbnail bitmap once loaded. While it is non-null, setThumbnailImage returns early and
		 * the file-transfer rows hide their text label.
		 */
		Bitmap mFinalFtIcon = null;
		View mAttentionButton = null;
		/**
		 * Raw "type" column value. getView uses 18 to treat an incoming file transfer as a
		 * group-chat row.
		 */
		int mOrigMessageType = -1;
		int mContributionIdColumnIndex = -1;
		int mDurationColumnIndex = -1;
		int mIsDownloadedColumnIndex = -1;
		long mDuration = 0;
		boolean mIsRead = false;
		/**
		 * Drives mPlaybackProgressBar while a voice message plays. getView and the voice-message
		 * path cancel it before the row shows something else, so it does not keep moving a bar
		 * that now belongs to another message.
		 */
		ObjectAnimator mPlaybackProgressAnimator = null;
	}

	/**
	 * Receives every click routed through the listeners set up below. The display-response paths
	 * check it for null, but the click handlers rely on their catch blocks instead.
	 */
	private IChatMessageListListener mChatListListener = null;
	/**
	 * One-shot flag per adapter instance. Messages are marked read in bulk only the first time the
	 * last row is drawn.
	 */
	private boolean mHasSetAllMessagesAsRead = false;
	/**
	 * Static, so the decoded play and pause icons are shared by all adapter instances and kept for
	 * the life of the process.
	 */
	private static Bitmap mVoiceMessageIconPlay;
	private static Bitmap mVoiceMessageIconPause;
	/**
	 * Static cache of mime-type icons keyed by mime type and shared by all adapter instances; null
	 * icons are never stored, so those lookups are retried.
	 */
	private static Map<String, Bitmap> mMimeTypeImages = new HashMap<String, Bitmap>();
	/**
	 * Chat session handler
	 */
	GenericChatSessionHandler mChatSessionHandlerTemp;

	/**
	 * This is the types that we have in the list. They must have consequent
	 * values and must start from value zero.
	 */
	static public final class ViewType {
		/**
		 * These values are also the view-type ids returned to the list, so each must be lower than
		 * getViewTypeCount.
		 */
		static final int INCOMING_CHAT_MESSAGE = 0;
		static final int OUTGOING_CHAT_MESSAGE = 1;
		static final int INCOMING_FILETRANSFER = 2;
		static final int OUTGOING_FILETRANSFER = 3;
		static final int INCOMING_GROUP_CHAT_MESSAGE = 4;
		static final int OUTGOING_GROUP_CHAT_MESSAGE = 5;
		static final int GROUP_CHAT_SYSTEM_MESSAGE = 6;
		static final int INCOMING_FILETRANSFER_ONGOING = 7;
		static final int OUTGOING_FILETRANSFER_ONGOING = 8;
		static final int INCOMING_GEOLOC = 9;
		static final int OUTGOING_GEOLOC = 10;
		static final int INCOMING_VOIP_CALL = 11;
		static final int OUTGOING_VOIP_CALL = 12;
		static final int INCOMING_VIDEO_CALL = 13;
		static final int OUTGOING_VIDEO_CALL = 14;
	}

	/**
	 * List of viewtypes
	 */
	final static public int[] viewTypes = { ViewType.INCOMING_CHAT_MESSAGE,
			ViewType.OUTGOING_CHAT_MESSAGE, ViewType.INCOMING_FILETRANSFER,
			ViewType.OUTGOING_FILETRANSFER, ViewType.INCOMING_GROUP_CHAT_MESSAGE,
			ViewType.OUTGOING_GROUP_CHAT_MESSAGE, ViewType.GROUP_CHAT_SYSTEM_MESSAGE,
			ViewType.INCOMING_FILETRANSFER_ONGOING,
			ViewType.OUTGOING_FILETRANSFER_ONGOING,
			ViewType.INCOMING_GEOLOC,
			ViewType.OUTGOING_GEOLOC,
			ViewType.INCOMING_VOIP_CALL,
			ViewType.OUTGOING_VOIP_CALL,
			ViewType.INCOMING_VIDEO_CALL,
			ViewType.OUTGOING_VIDEO_CALL};

	/**
	 * Constructor
	 * 
	 * @param listView
	 *            Message list listener
	 * @param context
	 *            Context
	 * @param cursor
	 *            Message cursor
	 * @param session
	 *            Chat session handler
	 */
	public ChatMessageCursorAdapter(IChatMessageListListener listView, Context context,
			Cursor cursor, GenericChatSessionHandler session) {
		// The third argument turns on auto-requery, so CursorAdapter requeries the cursor whenever
		// its content changes.
		super(context, cursor, true);

		this.mContext = context;
		mChatListListener = listView;
		TypedValue avatarCornerRadiusValue = new TypedValue();
		// resolveRefs is false and getFloat is read directly, so the resource must be declared as
		// a float value.
		mContext.getResources().getValue(R.vals.contact_avatar_corner_radius_ratio,
				avatarCornerRadiusValue, false);
		mAvatarCornerRadiusRatio = avatarCornerRadiusValue.getFloat();
		mBubbleCornerRadius = mContext.getResources().getDimensionPixelSize(
				R.dimen.chat_bubble_corner_radius);
		mLayoutInflater = LayoutInflater.from(context);

		mChatSessionHandlerTemp = session;
		// Throws ClassCastException unless the context is an Activity, because the display is read
		// from its window manager.
		Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		// On a 1920x1080 display the height bound is 1920/1.5 = 1280 in both layouts, while the
		// width bound is 1080/2.5 = 432 in dual pane and 1080/1.5 = 720 otherwise.
		if (Utils.isDualPaneLayoutSupported(mContext)) {
			mScreenHeight = outMetrics.heightPixels / 1.5f;
			mScreenWidth = outMetrics.widthPixels / 2.5f;
		} else {
			mScreenHeight = outMetrics.heightPixels / 1.5f;
			mScreenWidth = outMetrics.widthPixels / 1.5f;
		}
	}

	/**
	 * Must be set through setContactItemMap before rows with sender names, photos or system
	 * messages are drawn, because several methods call containsKey on it without a null check.
	 */
	Map<String, ContactItem> mSessionContacts;

	/**
	 * Keeps the caller's map itself, so later changes the caller makes to it are seen by the
	 * adapter.
	 */
	public void setContactItemMap(Map<String, ContactItem> contactItemMap) {
		mSessionContacts = contactItemMap;
	}

	/**
	 * Returns null below Honeycomb. Otherwise it creates the cache on first call and returns the
	 * same instance until releaseBitmapCache clears it.
	 */
	@SuppressLint("NewApi")
	public LruCache<String, Bitmap> getMemoryCache() {
		LruCache<String, Bitmap> ret = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (mMemoryCache == null) {
				// Maximum memory available to the VM in kilobytes
				final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024L);

				// Use 1/4th of the available memory for this memory cache.
				final int cacheSize = maxMemory / 4;

				// The budget is a quarter of the VM heap in KB; a 64 MB heap gives 65536 KB and a
				// 16384 KB cache.
				mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
					@Override
					protected int sizeOf(String key, Bitmap bitmap) {
						// The cache size will be measured in kilobytes rather
						// than number of items.
						int sizeInKiloBytes = bitmap.getByteCount() / 1024;
						// Entries are weighed in KB to match the budget; a 200x200 ARGB_8888
						// bitmap is 160000 bytes, which counts as 156, and a bitmap under 1024
						// bytes counts as 0.
						return sizeInKiloBytes;
					}

					@Override
					protected void entryRemoved(boolean evicted, String key,
							Bitmap oldValue, Bitmap newValue) {
						// Removed bitmaps are not recycled here, because rows or holders may
						// still display or hold them. They are freed once no longer referenced.
					}
				};
			}
			ret = mMemoryCache;
		}
		return ret;
	}

	/**
	 * Release Bitmap cache
	 * */
	@SuppressLint("NewApi")
	public void releaseBitmapCache() {
		// Evicts every entry and then drops the cache, so the next getMemoryCache call builds a
		// fresh one with the current heap size.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (mMemoryCache != null) {
				mMemoryCache.evictAll();
			}
			mMemoryCache = null;
		}
	}

	/**
	 * Maps the raw "type" column to a ViewType. Any value not listed, including 0, falls to
	 * INCOMING_CHAT_MESSAGE. Types 6/18 and 7/19 are file transfers whose mime type and status
	 * decide the row kind, and 12/13, 16/17 and 20/21 map straight to geolocation, voice call and
	 * video call rows.
	 */
	private int getItemViewType(Cursor cursor) {
		int messageType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
		switch (messageType) {
		case 1:
			return ViewType.OUTGOING_CHAT_MESSAGE;
		case 3:
			return ViewType.INCOMING_GROUP_CHAT_MESSAGE;
		case 4:
			return ViewType.OUTGOING_GROUP_CHAT_MESSAGE;
		case 5:
			return ViewType.GROUP_CHAT_SYSTEM_MESSAGE;
		case 6:
		case 18: {
			// File transfers carrying a location are shown as geolocation
			// messages
			String mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
			// mime_type must be non-null on file-transfer rows, since equalsIgnoreCase is called
			// on it. The location mime type always wins over the status check below.
			if (mimeType.equalsIgnoreCase("application/rcspushlocation+xml")) {
				return ViewType.INCOMING_GEOLOC;
			}
			int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
			// Only status 3 or 0 keeps an incoming transfer in the ongoing layout. Status 5, for
			// example, returns INCOMING_FILETRANSFER.
			if (status != 3 && status != 0) {
				return ViewType.INCOMING_FILETRANSFER;
			}
			return ViewType.INCOMING_FILETRANSFER_ONGOING;
		}
		case 7:
		case 19: {
			String mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
			if (mimeType.equalsIgnoreCase("application/rcspushlocation+xml")) {
				return ViewType.OUTGOING_GEOLOC;
			}
			int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
			// The outgoing ongoing set is 0, 3, 15 and 18, the same statuses for which
			// prepareOutgoingFileTransferMessageView shows progress and a cancel button.
			if (status != 3 && status != 0 && status != 15 && status != 18) {
				return ViewType.OUTGOING_FILETRANSFER;
			}
			return ViewType.OUTGOING_FILETRANSFER_ONGOING;
		}
		case 12:
			return ViewType.INCOMING_GEOLOC;
		case 13:
			return ViewType.OUTGOING_GEOLOC;
		case 16:
			return ViewType.INCOMING_VOIP_CALL;
		case 17:
			return ViewType.OUTGOING_VOIP_CALL;
		case 20:
			return ViewType.INCOMING_VIDEO_CALL;
		case 21:
			return ViewType.OUTGOING_VIDEO_CALL;
		default:
			return ViewType.INCOMING_CHAT_MESSAGE;
		}
	}

	@Override
	public int getItemViewType(int position) {
		// CursorAdapter.getItem moves the shared cursor to this position, so any caller that
		// depends on the cursor's position sees it changed.
		Cursor cursor = (Cursor) getItem(position);
		return getItemViewType(cursor);
	}

	@Override
	public int getViewTypeCount() {
		// Comes from the length of viewTypes, so a new ViewType constant must also be added to
		// that array or the list can be handed a type id at or above this count.
		return viewTypes.length;
	}

	/**
	 * Builds every row directly instead of using newView and bindView. It resolves the holder,
	 * refreshes status and read state, sends the row to its prepare method, adds the date header,
	 * stores the holder as the view tag and, on the last row, starts the bulk mark-as-read once.
	 */
	@Override
	@SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		final Cursor c = getCursor();
		// Message count
		final int messageCount = c.getCount();
		// If the cursor cannot move to the position, convertView is returned unchanged, which may
		// be null.
		if (c.moveToPosition(position)) {
			boolean setMessagesAsRead = false;
			// v is the return view and convertView is the reusable view from the
			// adaptor
			String messageId = c.getString(c.getColumnIndexOrThrow("message_id"));
			ViewHolder viewHolder;
			// A holder is kept only when both ids are non-null and equal. In every other case a
			// new holder is built with mMessageType -1, so the prepare method finds the child
			// views again inside the recycled convertView.
			if (convertView == null) {
				viewHolder = createViewHolder(c);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
				if ((viewHolder.mMessageId != null) && (messageId != null)) {
					if (!(messageId.equals(viewHolder.mMessageId))) {
						// The old holder's animator is cancelled before it is replaced, otherwise
						// it would keep animating the progress bar of a row that now shows a
						// different message.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
								&& viewHolder.mPlaybackProgressAnimator != null) {
							viewHolder.mPlaybackProgressAnimator.cancel();
							viewHolder.mPlaybackProgressAnimator = null;
						}
						viewHolder = createViewHolder(c);
					}
				} else {
					viewHolder = createViewHolder(c);
				}
			}
			// Status and read flag are read for every bind, even for a kept holder, because both
			// can change while the message id stays the same.
			viewHolder.mStatus = c.getInt(viewHolder.mMessageStatusColumnIndex);
			viewHolder.mIsRead = c.getInt(viewHolder.mMessageReadColumnIndex) == 1;
			int rowType = getItemViewType(position);
			switch (rowType) {
			case ViewType.INCOMING_CHAT_MESSAGE:
				v = prepareIncomingChatMessageView(c, convertView, parent, viewHolder, false);
				break;
			case ViewType.INCOMING_FILETRANSFER:
				v = prepareIncomingFileTransferMessageView(c, convertView, parent, viewHolder,
						false, viewHolder.mOrigMessageType == 18);
				// A file transfer whose original type is 18 is drawn as group chat and also marks
				// the bulk read as group-based, keyed by chat_id.
				setMessagesAsRead = (viewHolder.mOrigMessageType == 18);
				break;
			case ViewType.OUTGOING_FILETRANSFER:
				v = prepareOutgoingFileTransferMessageView(c, convertView, parent, viewHolder,
						false, false);
				break;
			case ViewType.OUTGOING_GROUP_CHAT_MESSAGE:
				v = prepareOutgoingChatMessageView(c, convertView, parent, viewHolder, true);
				setMessagesAsRead = true;
				break;
			case ViewType.INCOMING_GROUP_CHAT_MESSAGE:
				v = prepareIncomingChatMessageView(c, convertView, parent, viewHolder, true);
				setMessagesAsRead = true;
				break;
			case ViewType.INCOMING_FILETRANSFER_ONGOING:
				v = prepareIncomingFileTransferMessageView(c, convertView, parent, viewHolder,
						true, viewHolder.mOrigMessageType == 18);
				setMessagesAsRead = (viewHolder.mOrigMessageType == 18);
				break;
			case ViewType.OUTGOING_FILETRANSFER_ONGOING:
				v = prepareOutgoingFileTransferMessageView(c, convertView, parent, viewHolder,
						true, false);
				break;
			case ViewType.OUTGOING_CHAT_MESSAGE:
				v = prepareOutgoingChatMessageView(c, convertView, parent, viewHolder, false);
				break;
			case ViewType.INCOMING_GEOLOC:
				v = prepareIncomingGeolocMessageView(c, convertView, parent, viewHolder, false);
				break;
			case ViewType.OUTGOING_GEOLOC:
				v = prepareOutgoingGeolocMessageView(c, convertView, parent, viewHolder, false);
				break;
			case ViewType.INCOMING_VOIP_CALL:
				v = prepareIncomingVoipCallMessageView(c, convertView, parent, viewHolder, false,
						false);
				break;
			case ViewType.OUTGOING_VOIP_CALL:
				v = prepareOutgoingVoipCallMessageView(c, convertView, parent, viewHolder, false,
						false);
				break;
			case ViewType.INCOMING_VIDEO_CALL:
				v = prepareIncomingVoipCallMessageView(c, convertView, parent, viewHolder, false,
						true);
				break;
			case ViewType.OUTGOING_VIDEO_CALL:
				v = prepareOutgoingVoipCallMessageView(c, convertView, parent, viewHolder, false,
						true);
				break;
			// Group system messages and any type id not handled above share the system-message
			// layout.
			case ViewType.GROUP_CHAT_SYSTEM_MESSAGE:
			default:
				v = prepareSystemMessageView(c, convertView, parent, viewHolder, true);
				setMessagesAsRead = true;
				break;
			}
			// Set the date header
			prepareMessageHeader(c, v, parent, viewHolder);
			v.setTag(viewHolder);
			// Runs once per adapter and only when the last row is drawn; with 10 messages that is
			// position 9. Group rows pass their chat_id, and other rows pass null so the holder's
			// phone number is used.
			if (!mHasSetAllMessagesAsRead && (messageCount - 1) == position) {
				/*
				 * Set all messages as read once the last row is shown.
				 */
				mHasSetAllMessagesAsRead = true;
				String contributionId = null;
				if (setMessagesAsRead) {
					contributionId = c.getString(c.getColumnIndexOrThrow("chat_id"));
				}
				setMessagesAsRead(viewHolder, contributionId);
			}
		}
		return v;
	}

	/**
	 * Starts a new thread for each call and ignores any exception. A non-null contributionId marks
	 * a whole group chat as read; otherwise all messages of the holder's contact are marked, and
	 * nothing happens when both are null.
	 */
	private void setMessagesAsRead(final ViewHolder viewHolder, final String contributionId) {
		Thread t = new Thread() {
			public void run() {
				try {
					if (contributionId != null) {
						RichMessaging.getInstance().setAllMessagesAsReadForGroupChat(
								contributionId);
					} else if (viewHolder.mPhonenumber != null) {
						RichMessaging.getInstance().setAllMessagesAsReadForContact(
								viewHolder.mPhonenumber);
					}
				} catch (Exception e) {
					// Do nothing for now
				}
			}
		};
		t.start();
	}

	/**
	 * Fills a received chat bubble. Sender name and photo are shown only when isGroupChat is true;
	 * the timestamp is set before the text so that its width can be reserved on the last line.
	 * After drawing it sends the displayed report.
	 */
	private View prepareIncomingChatMessageView(Cursor c, View v, ViewGroup p, ViewHolder holder,
			boolean isGroupChat) {
		if (v == null) {
			v = mLayoutInflater.inflate(R.layout.chat_messages_list_row_incoming, p, false);
		}
		// Holder fields that this layout lacks are set to null, so later code that checks them
		// skips those views.
		if (holder.mMessageType != ViewType.INCOMING_CHAT_MESSAGE
				&& holder.mMessageType != ViewType.INCOMING_GROUP_CHAT_MESSAGE) {
			// Initialize holder
			holder.mMessageType = (isGroupChat ? ViewType.INCOMING_GROUP_CHAT_MESSAGE
					: ViewType.INCOMING_CHAT_MESSAGE);
			holder.mMessageText = (TextView) v.findViewById(R.id.chatMessageTextView);
			holder.mTimeStampText = (TextView) v.findViewById(R.id.chatMessageTimeStampTextView);
			holder.mContactNameText = (TextView) v.findViewById(R.id.chatSenderTextView);
			holder.mContactPhotoIcon = (ImageView) v.findViewById(R.id.messageSenderImage);
			holder.mAttentionButton = null;
			holder.mProgressBar = null;
			holder.mPreviewImage = null;
			holder.mDeliveryStatusIcon = null;
		}

		// Set the icon
		String phoneNumber = holder.mPhonenumber;
		boolean addIcon = true;
		/*
		 * Messages from a custom contact are shown like group chat messages,
		 * with the sender name but without the avatar.
		 */
		if (RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("airbus")) {
			// For the one customer variant checked here, a one-to-one message from a custom
			// contact is drawn like a group message: the sender name is shown (isGroupChat becomes
			// true) and the avatar is hidden.
			if (!isGroupChat) {
				boolean isCustomContact = false;
				ContactItem item = ChatUtils.getContactItem(holder.mPhonenumber);
				if (item != null) {
					isCustomContact = item.isCustomContact();
					if (isCustomContact) {
						isGroupChat = true;
						addIcon = false;
					}
				}
			}
		}
		// isGroupChat is passed as the addSender flag, which decides whether the name and photo
		// views are shown at all.
		setViewHolderPhotoAndNameTexts(phoneNumber, holder, v, isGroupChat, addIcon);

		setViewHolderTimestampText(holder, c);
		// Set the message for the list
		String message = c.getString(holder.mDataColumnIndex);
		/*
		 * Show the alias of a custom contact as the sender name.
		 */
		if (RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("airbus")) {
			if (!isGroupChat) {
				boolean isCustomContact = false;
				ContactItem item = ChatUtils.getContactItem(holder.mPhonenumber);
				if (item != null) {
					isCustomContact = item.isCustomContact();
					if (isCustomContact) {
						String alias = RichMessaging.getInstance()
								.getMessagesStringData(holder.mMessageId, "alias");
						if (alias != null && alias.length() > 0) {
							holder.mContactNameText.setText(alias);
							holder.mContactNameText.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}

		// True only for left-to-right text in a left-to-right layout. It chooses both the bottom
		// padding and whether the timestamp's width is reserved inside the text.
		boolean messageIsLeftToRight = allowMessageAreaOverlapWithTimestamp(message);
		Resources r = mContext.getResources();

		// Right-to-left text or layout cannot share its last line with the timestamp, so it gets
		// the larger bottom padding instead.
		if (messageIsLeftToRight) {
			holder.mMessageText.setPadding(
					r.getDimensionPixelOffset(R.dimen.incoming_chat_message_text_padding_left),
					r.getDimensionPixelOffset(R.dimen.incoming_chat_message_text_padding_top),
					r.getDimensionPixelOffset(R.dimen.incoming_chat_message_text_padding_right),
					r.getDimensionPixelOffset(R.dimen.incoming_chat_message_text_padding_bottom));
		} else {
			holder.mMessageText
					.setPadding(
							r.getDimensionPixelOffset(R.dimen.incoming_chat_message_text_padding_left),
							r.getDimensionPixelOffset(R.dimen.incoming_chat_message_text_padding_top),
							r.getDimensionPixelOffset(R.dimen.incoming_chat_message_text_padding_right),
							r.getDimensionPixelOffset(R.dimen.incoming_chat_message_text_padding_bottom_with_extra));
		}

		// Incoming bubbles have no delivery icon, so no icon space is reserved. Phone numbers and
		// e-mail addresses become links, and the phone flag also turns on link clicks.
		setViewHolderMessageText(message, messageIsLeftToRight, false,
				Linkify.PHONE_NUMBERS | Linkify.EMAIL_ADDRESSES, holder);

		// Set the message display status
		sendMessageDisplayResponse(holder, isGroupChat);

		return v;
	}

	/**
	 * Fills a received location row. The label comes from the stored location data, and the
	 * preview area always opens through onPreviewAreaClick with the message id.
	 */
	private View prepareIncomingGeolocMessageView(Cursor c, View v, ViewGroup p, ViewHolder holder,
			boolean isGroupChat) {
		if (v == null) {
			v = mLayoutInflater.inflate(R.layout.chat_messages_list_row_location_incoming, p,
					false);
		}
		if (holder.mMessageType != ViewType.INCOMING_GEOLOC) {
			// Initialize holder
			holder.mMessageType = ViewType.INCOMING_GEOLOC;
			holder.mMessageText = (TextView) v.findViewById(R.id.chatMessageTextView);
			holder.mTimeStampText = (TextView) v.findViewById(R.id.chatMessageTimeStampTextView);
			holder.mContactNameText = (TextView) v.findViewById(R.id.chatSenderTextView);
			holder.mContactPhotoIcon = (ImageView) v.findViewById(R.id.messageSenderImage);
			holder.mAttentionButton = null;
			holder.mDeliveryStatusIcon = null;
			holder.mProgressBar = null;
			holder.mPreviewImage = null;
		}

		// Set the icon
		boolean addIcon = true;
		if (RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("airbus")) {
			if (!isGroupChat) {
				boolean isCustomContact = false;
				ContactItem item = ChatUtils.getContactItem(holder.mPhonenumber);
				if (item != null) {
					isCustomContact = item.isCustomContact();
					if (isCustomContact) {
						isGroupChat = true;
						addIcon = false;
					}
				}
			}
		}
		// The sender is read from the contact column of the current row; the custom-contact check
		// above uses the holder's phone number instead.
		String contact = c.getString(c.getColumnIndexOrThrow("contact"));
		setViewHolderPhotoAndNameTexts(contact, holder, v, isGroupChat, addIcon);
		setViewHolderTimestampText(holder, c);

		String message = getMessageTextFromGeolocation(holder, c);

		boolean messageIsLeftToRight = allowMessageAreaOverlapWithTimestamp(message);
		Resources r = mContext.getResources();

		if (messageIsLeftToRight) {
			holder.mMessageText.setPadding(
					r.getDimensionPixelOffset(R.dimen.incoming_location_message_text_padding_left),
					r.getDimensionPixelOffset(R.dimen.incoming_location_message_text_padding_top),
					r.getDimensionPixelOffset(R.dimen.incoming_location_message_text_padding_right),
					r.getDimensionPixelOffset(R.dimen.incoming_location_message_text_padding_bottom));
		} else {
			holder.mMessageText.setPadding(
					r.getDimensionPixelOffset(R.dimen.incoming_location_message_text_padding_left),
					r.getDimensionPixelOffset(R.dimen.incoming_location_message_text_padding_top),
					r.getDimensionPixelOffset(R.dimen.incoming_location_message_text_padding_right),
					r.getDimensionPixelOffset(R.dimen.incoming_location_message_text_padding_bottom_with_extra));
		}

		// Space for the status icon is reserved only for left-to-right one-to-one rows.
		setViewHolderMessageText(message, messageIsLeftToRight, (messageIsLeftToRight && !isGroupChat
				? true : false), 0, holder);

		// Set the message display status
		switch (holder.mStatus) {
		// Only status 5 triggers the file-transfer display response for location rows.
		case 5:
			sendFtMessageDisplayResponse(holder);
			break;
		}
		// Always clickable, tagged with the message id, so a tap calls onPreviewAreaClick and a
		// long press is passed to the row.
		makeViewClickable(v.findViewById(R.id.previewArea), true, holder.mMessageId);
		return v;
	}

	/**
	 * Fills a received file-transfer row. It resets every button, then uses the status to show the
	 * attention, cancel, or accept and decline controls, and finally shows a voice-message player,
	 * a thumbnail, or a text label with the file name.
	 */
	private View prepareIncomingFileTransferMessageView(Cursor c, View v, ViewGroup p,
			ViewHolder holder, boolean ongoing, boolean isGroupChat) {

		if (v == null) {
			v = mLayoutInflater.inflate(R.layout.chat_messages_list_row_ft_incoming, p, false);
		}
		if (holder.mMessageType != ViewType.INCOMING_FILETRANSFER
				&& holder.mMessageType != ViewType.INCOMING_FILETRANSFER_ONGOING) {
			// Initialize holder
			if (!ongoing) {
				holder.mMessageType = ViewType.INCOMING_FILETRANSFER;
			} else {
				holder.mMessageType = ViewType.INCOMING_FILETRANSFER_ONGOING;
			}
			holder.mMessageText = (TextView) v.findViewById(R.id.chatMessageTextView);
			holder.mTimeStampText = (TextView) v.findViewById(R.id.chatMessageTimeStampTextView);
			holder.mContactNameText = (TextView) v.findViewById(R.id.chatSenderTextView);
			holder.mContactPhotoIcon = (ImageView) v.findViewById(R.id.messageSenderImage);
			holder.mProgressBar = (ProgressBar) v.findViewById(R.id.ftProgressIndicator);
			holder.mPlaybackProgressBar = (ProgressBar) v
					.findViewById(R.id.playbackProgressIndicator);
			holder.mPreviewImage = (ImageView) v.findViewById(R.id.previewImage);
			holder.mAttentionButton = v.findViewById(R.id.overlayAttentionButton);
			holder.mDeliveryStatusIcon = null;
			holder.mFinalFtIcon = null;
		}
		// Set the icons
		final View cancelButton = v.findViewById(R.id.overlayCancelButton);
		cancelButton.setVisibility(View.GONE);
		final Button acceptButton = (Button) v.findViewById(R.id.chatMessageAcceptButton);
		acceptButton.setVisibility(View.GONE);
		final View declineButton = v.findViewById(R.id.chatMessageDeclineButton);
		declineButton.setVisibility(View.GONE);
		holder.mProgressBar.setVisibility(View.GONE);

		// Handle clickable areas
		final View previewArea = v.findViewById(R.id.previewArea);
		previewArea.setClickable(false);

		holder.mAttentionButton.setVisibility(View.GONE);

		// Retrieve file transfer content timestamp and duration
		holder.mSessionId = c.getString(c.getColumnIndexOrThrow("message_id"));
		String phoneNumber = c.getString(c.getColumnIndexOrThrow("contact"));

		// Duration is read again on every bind, since the voice-message label and player depend on
		// it.
		holder.mDuration = c.getLong(holder.mDurationColumnIndex);

		// Set the icon
		boolean addIcon = true;
		if (RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("airbus")) {
			if (!isGroupChat) {
				boolean isCustomContact = false;
				ContactItem item = ChatUtils.getContactItem(holder.mPhonenumber);
				if (item != null) {
					isCustomContact = item.isCustomContact();
					if (isCustomContact) {
						// Unlike the chat and location rows, the custom-contact case here takes
						// the group flag from the contact item rather than forcing it to true.
						isGroupChat = item.isGroup();
						addIcon = false;
					}
				}
			}
		}
		setViewHolderPhotoAndNameTexts(phoneNumber, holder, v, isGroupChat, addIcon);
		setViewHolderTimestampText(holder, c);
		// Set the message text
		String thumbPath = c.getString(c.getColumnIndexOrThrow("thumbnail"));
		boolean image = false;
		// Clearing clickability first means only statuses 1 and 5 leave the preview area
		// clickable; the listener and tag from an earlier bind stay but are not reached.
		makeViewClickable(v.findViewById(R.id.previewArea), false, holder.mMessageId);
		// Statuses 2, 17 and 20 show the attention button tagged with the holder (onItemClick), 3
		// shows cancel and progress, 0 shows accept and decline with the size, and 1 and 5 make
		// the preview clickable.
		switch (holder.mStatus) {
		case 1:
			makeViewClickable(v.findViewById(R.id.previewArea), true, holder.mMessageId);
			break;
		case 2:
		case 17:
		case 20:
			if (thumbPath != null && thumbPath.length() > 0) {
				image = true;
				setFtImageLayoutSize(holder.mPreviewImage, true);
			}
			holder.mAttentionButton.setVisibility(View.VISIBLE);
			holder.mAttentionButton.setTag(holder);
			setClickListener(holder.mAttentionButton);
			break;
		case 3:
			if (thumbPath != null && thumbPath.length() > 0) {
				image = true;
				setFtImageLayoutSize(holder.mPreviewImage, true);
			}
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setTag(holder.mMessageId);
			setFtButtonClickListener(cancelButton, FT_BUTTON_CANCEL);
			holder.mProgressBar.setVisibility(View.VISIBLE);
			updateViewTransferProgressIndicators(holder, c);
			break;
		case 0:
			if (thumbPath != null && thumbPath.length() > 0) {
				image = true;
				setFtImageLayoutSize(holder.mPreviewImage, true);
			}
			acceptButton.setVisibility(View.VISIBLE);
			// Label by size: 512 bytes gives 0 KB and the plain label; 300000 bytes gives 292 KB;
			// 5000000 bytes gives 4882 KB, which is 4.77 MB, formatted in the default locale.
			int size = c.getInt(c.getColumnIndexOrThrow("total_size"));
			int kbSize = size / 1024;
			if (kbSize <= 0) {
				acceptButton.setText(mContext.getResources().getString(R.string.label_download));
			} else if (kbSize < 1024) {
				acceptButton.setText(mContext.getResources().getString(
						R.string.label_download_kb, kbSize));
			} else {
				double mbSize = kbSize / 1024.0D;
				acceptButton.setText(mContext.getResources().getString(
						R.string.label_download_mb, String.format("%.2f", mbSize)));
			}
			acceptButton.setTag(holder.mMessageId);
			setFtButtonClickListener(acceptButton, FT_BUTTON_ACCEPT);
			declineButton.setVisibility(View.VISIBLE);
			declineButton.setTag(holder.mMessageId);
			setFtButtonClickListener(declineButton, FT_BUTTON_DECLINE);
			break;
		case 5:
			// Clearing the held bitmap and the cache entry makes setThumbnailImage below decode
			// the thumbnail again from its path for this status.
			holder.mFinalFtIcon = null;
			removeBitmapFromMemoryCache(holder.mMessageId);
			sendFtMessageDisplayResponse(holder);
			makeViewClickable(v.findViewById(R.id.previewArea), true, holder.mMessageId);
			break;
		}
		String mimeType = c.getString(c.getColumnIndexOrThrow("mime_type"));
		boolean voMsg = Utils.isVoiceMessage(mimeType);
		if (voMsg) {
			prepareFileTransferMessageViewForVoiceMessage(holder, c, isGroupChat, true);
		} else {
			holder.mPlaybackProgressBar.setVisibility(View.GONE);
			// Set the image
			setThumbnailImage(holder, holder.mMessageId, c);
			// With no thumbnail bitmap the file label is shown as text; otherwise the text is
			// hidden and the preview is sized, with minimum bounds only for statuses that set
			// image above.
			if (holder.mFinalFtIcon == null) {
				String filename = c.getString(c.getColumnIndexOrThrow("name"));
				String text = Utils.getContentLabelForMimeType(mContext, mimeType, filename,
						null);

				boolean messageIsLeftToRight = allowMessageAreaOverlapWithTimestamp(text);
				Resources r = mContext.getResources();

				if (messageIsLeftToRight) {
					holder.mMessageText
							.setPadding(
									r.getDimensionPixelOffset(R.dimen.incoming_ft_message_text_padding_left),
									r.getDimensionPixelOffset(R.dimen.incoming_ft_message_text_padding_top),
									r.getDimensionPixelOffset(R.dimen.incoming_ft_message_text_padding_right),
									r.getDimensionPixelOffset(R.dimen.incoming_ft_message_text_padding_bottom));
				} else {
					holder.mMessageText
							.setPadding(
									r.getDimensionPixelOffset(R.dimen.incoming_ft_message_text_padding_left),
									r.getDimensionPixelOffset(R.dimen.incoming_ft_message_text_padding_top),
									r.getDimensionPixelOffset(R.dimen.incoming_ft_message_text_padding_right),
									r.getDimensionPixelOffset(R.dimen.incoming_ft_message_text_padding_bottom_with_extra));
				}
				setViewHolderMessageText(text, messageIsLeftToRight,
						(messageIsLeftToRight && !isGroupChat ? true : false), 0, holder);
			} else {
				setFtImageLayoutSize(holder.mPreviewImage, image);
				holder.mMessageText.setVisibility(View.GONE);
			}
		}
		return v;
	}

	/**
	 * Fills a sent file-transfer row. Unlike the other prepare methods it finds the child views
	 * and clears mFinalFtIcon on every bind, so the thumbnail is looked up again each time, from
	 * the cache or from its path.
	 */
	private View prepareOutgoingFileTransferMessageView(Cursor c, View v, ViewGroup parent,
			ViewHolder holder, boolean ongoing, boolean isGroupChat) {
		if (v == null) {
			v = mLayoutInflater.inflate(R.layout.chat_messages_list_row_ft_outgoing, parent,
					false);
		}
		if (!ongoing) {
			holder.mMessageType = ViewType.OUTGOING_FILETRANSFER;
		} else {
			holder.mMessageType = ViewType.OUTGOING_FILETRANSFER_ONGOING;
		}
		holder.mMessageText = (TextView) v.findViewById(R.id.chatMessageTextView);
		holder.mTimeStampText = (TextView) v.findViewById(R.id.chatMessageTimeStampTextView);
		holder.mProgressBar = (ProgressBar) v.findViewById(R.id.ftProgressIndicator);
		holder.mPlaybackProgressBar = (ProgressBar) v.findViewById(R.id.playbackProgressIndicator);
		holder.mPreviewImage = (ImageView) v.findViewById(R.id.previewImage);
		holder.mDeliveryStatusIcon = (ImageView) v.findViewById(R.id.chatStatusImageView);
		holder.mAttentionButton = v.findViewById(R.id.overlayAttentionButton);
		holder.mContactNameText = null;
		holder.mContactPhotoIcon = null;
		holder.mFinalFtIcon = null;

		holder.mSessionId = c.getString(c.getColumnIndexOrThrow("message_id"));
		holder.mDuration = c.getLong(holder.mDurationColumnIndex);
		setViewHolderTimestampText(holder, c);
		// The preview gets only maximum bounds here; no minimum size is set for outgoing
		// transfers.
		setFtImageLayoutSize(holder.mPreviewImage, false);
		holder.mProgressBar.setVisibility(View.GONE);
		final View cancelButton = v.findViewById(R.id.overlayCancelButton);
		cancelButton.setVisibility(View.GONE);
		final View previewArea = v.findViewById(R.id.previewArea);
		previewArea.setClickable(false);

		// Sets the delivery icon and the attention button before the status switch below, which
		// sets the attention button again for statuses 2, 17 and 20.
		setViewHolderDeliveryStatusIconAndTextForOutgoingMessage(holder, isGroupChat, c);

		switch (holder.mStatus) {
		// The same statuses that getItemViewType treats as ongoing: the progress bar and a cancel
		// button tagged with the message id are shown.
		case 0:
		case 3:
		case 15:
		case 18:
			holder.mProgressBar.setVisibility(View.VISIBLE);
			updateViewTransferProgressIndicators(holder, c);
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setTag(holder.mMessageId);
			setFtButtonClickListener(cancelButton, FT_BUTTON_CANCEL);
			break;
		// For these statuses the preview opens the file. A download button also appears when the
		// message store is supported, is_downloaded is 0 and no bytes are held locally (size 0),
		// labelled with total_size as in the incoming row.
		case 1:
		case 4:
		case 7:
		case 8:
			makeViewClickable(v.findViewById(R.id.previewArea), true, holder.mMessageId);
			final Button acceptButton = (Button) v.findViewById(R.id.chatMessageAcceptButton);
			acceptButton.setVisibility(View.GONE);
			// Check if we have database caching enabled, if so we will show
			// file download
			if (RcsSettings.getInstance().isMessageStoreSupported()) {
				// Check file download status
				int isDownloaded = c.getInt(holder.mIsDownloadedColumnIndex);
				if (isDownloaded == 0) {
					int size = c.getInt(c.getColumnIndexOrThrow("size"));
					if (size == 0) {
						acceptButton.setVisibility(View.VISIBLE);
						int totalsize = c.getInt(c
								.getColumnIndexOrThrow("total_size"));
						int kbSize = totalsize / 1024;
						if (kbSize <= 0) {
							acceptButton.setText(mContext.getResources().getString(
									R.string.label_download));
						} else if (kbSize < 1024) {
							acceptButton.setText(mContext.getResources().getString(
									R.string.label_download_kb, kbSize));
						} else {
							double mbSize = kbSize / 1024.0D;
							acceptButton.setText(mContext.getResources().getString(
									R.string.label_download_mb,
									String.format("%.2f", mbSize)));
						}
						acceptButton.setTag(holder.mMessageId);
						setFtButtonClickListener(acceptButton, FT_BUTTON_ACCEPT);
					}
				}
			}
			break;
		case 2:
		case 17:
		case 20:
			holder.mAttentionButton.setVisibility(View.VISIBLE);
			holder.mAttentionButton.setTag(holder);
			setClickListener(holder.mAttentionButton);
			break;
		}
		// Set the image according to mime type.
		String mimeType = c.getString(c.getColumnIndexOrThrow("mime_type"));

		boolean voMsg = Utils.isVoiceMessage(mimeType);
		if (voMsg) {
			prepareFileTransferMessageViewForVoiceMessage(holder, c, isGroupChat, false);
		} else {
			holder.mPlaybackProgressBar.setVisibility(View.GONE);
			setThumbnailImage(holder, holder.mMessageId, c);
			if (holder.mFinalFtIcon != null) {
				holder.mMessageText.setVisibility(View.GONE);
			} else {
				String filename = c.getString(c.getColumnIndexOrThrow("name"));
				String text = Utils.getContentLabelForMimeType(mContext, mimeType, filename,
						null);

				boolean messageIsLeftToRight = allowMessageAreaOverlapWithTimestamp(text);
				Resources r = mContext.getResources();

				if (messageIsLeftToRight) {
					holder.mMessageText
							.setPadding(
									r.getDimensionPixelOffset(R.dimen.outgoing_ft_message_text_padding_left),
									r.getDimensionPixelOffset(R.dimen.outgoing_ft_message_text_padding_top),
									r.getDimensionPixelOffset(R.dimen.outgoing_ft_message_text_padding_right),
									r.getDimensionPixelOffset(R.dimen.outgoing_ft_message_text_padding_bottom));
				} else {
					holder.mMessageText
							.setPadding(
									r.getDimensionPixelOffset(R.dimen.outgoing_ft_message_text_padding_left),
									r.getDimensionPixelOffset(R.dimen.outgoing_ft_message_text_padding_top),
									r.getDimensionPixelOffset(R.dimen.outgoing_ft_message_text_padding_right),
									r.getDimensionPixelOffset(R.dimen.outgoing_ft_message_text_padding_bottom_with_extra));
				}

				setViewHolderMessageText(text, messageIsLeftToRight,
						(messageIsLeftToRight && !isGroupChat ? true : false), 0, holder);
			}
		}
		return v;
	}

	/**
	 * Fills a sent chat bubble: timestamp, then the text with its timestamp and status-icon space
	 * reserved, then the delivery icon.
	 */
	private View prepareOutgoingChatMessageView(Cursor c, View v, ViewGroup p, ViewHolder holder,
			boolean isGroupChat) {
		if (v == null) {
			v = mLayoutInflater.inflate(R.layout.chat_messages_list_row_outgoing, p, false);
		}
		if (holder.mMessageType != ViewType.OUTGOING_CHAT_MESSAGE
				&& holder.mMessageType != ViewType.OUTGOING_GROUP_CHAT_MESSAGE) {
			// Initialize holder
			holder.mMessageType = (isGroupChat ? ViewType.OUTGOING_GROUP_CHAT_MESSAGE
					: ViewType.OUTGOING_CHAT_MESSAGE);
			holder.mMessageText = (TextView) v.findViewById(R.id.chatMessageTextView);
			holder.mTimeStampText = (TextView) v.findViewById(R.id.chatMessageTimeStampTextView);
			holder.mDeliveryStatusIcon = (ImageView) v.findViewById(R.id.chatStatusImageView);
			holder.mAttentionButton = v.findViewById(R.id.overlayAttentionButton);
			holder.mContactNameText = null;
			holder.mContactPhotoIcon = null;
			holder.mProgressBar = null;
			holder.mPreviewImage = null;
		}

		setViewHolderTimestampText(holder, c);

		// Set the content text
		String message = c.getString(holder.mDataColumnIndex);

		boolean messageIsLeftToRight = allowMessageAreaOverlapWithTimestamp(message);
		Resources r = mContext.getResources();

		if (messageIsLeftToRight) {
			holder.mMessageText
					.setPadding(
							r.getDimensionPixelOffset(R.dimen.outgoing_chat_message_text_padding_left),
							r.getDimensionPixelOffset(R.dimen.outgoing_chat_message_text_padding_top),
							r.getDimensionPixelOffset(R.dimen.outgoing_chat_message_text_padding_right),
							r.getDimensionPixelOffset(R.dimen.outgoing_chat_message_text_padding_bottom));
		} else {
			holder.mMessageText
					.setPadding(
							r.getDimensionPixelOffset(R.dimen.outgoing_chat_message_text_padding_left),
							r.getDimensionPixelOffset(R.dimen.outgoing_chat_message_text_padding_top),
							r.getDimensionPixelOffset(R.dimen.outgoing_chat_message_text_padding_right),
							r.getDimensionPixelOffset(R.dimen.outgoing_chat_message_text_padding_bottom_with_extra));
		}

		// Space for the status icon is reserved only for left-to-right one-to-one messages,
		// matching the rows where setViewHolderDeliveryStatusIconAndTextForOutgoingMessage shows
		// an icon.
		setViewHolderMessageText(message, messageIsLeftToRight,
				(messageIsLeftToRight && !isGroupChat ? true : false), Linkify.PHONE_NUMBERS
						| Linkify.EMAIL_ADDRESSES, holder);

		// Set the message delivery status
		setViewHolderDeliveryStatusIconAndTextForOutgoingMessage(holder, isGroupChat, c);
		return v;
	}

	/**
	 * Fills a sent location row the same way as a sent chat bubble, using the location label as
	 * text and making the preview area open through onPreviewAreaClick.
	 */
	private View prepareOutgoingGeolocMessageView(Cursor c, View v, ViewGroup p, ViewHolder holder,
			boolean isGroupChat) {
		if (v == null) {
			v = mLayoutInflater.inflate(R.layout.chat_messages_list_row_location_outgoing, p,
					false);
		}
		if (holder.mMessageType != ViewType.OUTGOING_GEOLOC) {
			// Initialize holder
			holder.mMessageType = ViewType.OUTGOING_GEOLOC;
			holder.mMessageText = (TextView) v.findViewById(R.id.chatMessageTextView);
			holder.mTimeStampText = (TextView) v.findViewById(R.id.chatMessageTimeStampTextView);
			holder.mDeliveryStatusIcon = (ImageView) v.findViewById(R.id.chatStatusImageView);
			holder.mAttentionButton = v.findViewById(R.id.overlayAttentionButton);
			holder.mContactNameText = null;
			holder.mContactPhotoIcon = null;
			holder.mProgressBar = null;
			holder.mPreviewImage = null;

		}
		setViewHolderTimestampText(holder, c);

		// Set the content text
		String message = getMessageTextFromGeolocation(holder, c);

		boolean messageIsLeftToRight = allowMessageAreaOverlapWithTimestamp(message);
		Resources r = mContext.getResources();

		if (messageIsLeftToRight) {
			holder.mMessageText
					.setPadding(
							r.getDimensionPixelOffset(R.dimen.outgoing_location_message_text_padding_left),
							r.getDimensionPixelOffset(R.dimen.outgoing_location_message_text_padding_top),
							r.getDimensionPixelOffset(R.dimen.outgoing_location_message_text_padding_right),
							r.getDimensionPixelOffset(R.dimen.outgoing_location_message_text_padding_bottom));
		} else {
			holder.mMessageText
					.setPadding(
							r.getDimensionPixelOffset(R.dimen.outgoing_location_message_text_padding_left),
							r.getDimensionPixelOffset(R.dimen.outgoing_location_message_text_padding_top),
							r.getDimensionPixelOffset(R.dimen.outgoing_location_message_text_padding_right),
							r.getDimensionPixelOffset(R.dimen.outgoing_location_message_text_padding_bottom_with_extra));
		}

		setViewHolderMessageText(message, messageIsLeftToRight,
				(messageIsLeftToRight && !isGroupChat ? true : false), 0, holder);

		// Set the message delivery status
		setViewHolderDeliveryStatusIconAndTextForOutgoingMessage(holder, isGroupChat, c);
		makeViewClickable(v.findViewById(R.id.previewArea), true, holder.mMessageId);
		return v;
	}

	/**
	 * Fills an incoming voice or video call event in the shared plain-row layout. The holder kind
	 * is INCOMING_VOIP_CALL for both, and isVideoCall changes only the event text. The duration is
	 * read when the holder is set up.
	 */
	private View prepareIncomingVoipCallMessageView(Cursor c, View v, ViewGroup p,
			ViewHolder holder, boolean isGroupChat, boolean isVideoCall) {
		if (v == null) {
			v = mLayoutInflater.inflate(R.layout.chat_messages_list_row, p, false);
		}
		if (holder.mMessageType != ViewType.INCOMING_VOIP_CALL) {
			// Initialize holder
			holder.mMessageType = ViewType.INCOMING_VOIP_CALL;
			holder.mMessageText = (TextView) v.findViewById(R.id.chatMessageTextView);
			holder.mTimeStampText = (TextView) v.findViewById(R.id.chatMessageTimeStampTextView);
			holder.mDuration = c.getLong(holder.mDurationColumnIndex);
			holder.mAttentionButton = null;
			holder.mDeliveryStatusIcon = null;
			holder.mContactNameText = null;
			holder.mContactPhotoIcon = null;
			holder.mProgressBar = null;
			holder.mPreviewImage = null;
		}
		// Set the message text
		String message = ChatUtils.createIncomingVoipCallEventText(mContext, isVideoCall,
				holder.mStatus, holder.mDuration);
		// Each time a row with status 26 is drawn, the stored call status is changed to 6.
		if (holder.mStatus == 26) {
			RichMessaging.getInstance().updateIpCallStatus(holder.mMessageId, 6);
		}

		holder.mTimeStampText.setText(viewHolderTimestampToString(holder, c));
		holder.mTimeStampText.setVisibility(View.VISIBLE);

		// Drawing the row marks an unread call event as read right away.
		if (holder.mIsRead == false && holder.mMessageId != null) {
			RichMessaging.getInstance().setMessageAsRead(holder.mMessageId);
		}

		boolean messageIsLeftToRight = allowMessageAreaOverlapWithTimestamp(message);
		Resources r = mContext.getResources();

		if (messageIsLeftToRight) {
			holder.mMessageText
					.setPadding(
							r.getDimensionPixelOffset(R.dimen.info_message_text_padding_left),
							r.getDimensionPixelOffset(R.dimen.info_message_text_padding_top),
							r.getDimensionPixelOffset(R.dimen.info_message_text_padding_right),
							r.getDimensionPixelOffset(R.dimen.info_message_text_padding_bottom));
		} else {
			holder.mMessageText
					.setPadding(
							r.getDimensionPixelOffset(R.dimen.info_message_text_padding_left),
							r.getDimensionPixelOffset(R.dimen.info_message_text_padding_top),
							r.getDimensionPixelOffset(R.dimen.info_message_text_padding_right),
							r.getDimensionPixelOffset(R.dimen.info_message_text_padding_bottom_with_extra));
		}
		// Call events carry no delivery icon and need no links, so neither is enabled.
		setViewHolderMessageText(message, messageIsLeftToRight, false, 0, holder);
		return v;
	}

	/**
	 * Fills an outgoing voice or video call event; it matches the incoming version except that the
	 * text comes from the outgoing helper and no status or read updates are made.
	 */
	private View prepareOutgoingVoipCallMessageView(Cursor c, View v, ViewGroup p,
			ViewHolder holder, boolean isGroupChat, boolean isVideoCall) {
		if (v == null) {
			v = mLayoutInflater.inflate(R.layout.chat_messages_list_row, p, false);
		}
		if (holder.mMessageType != ViewType.OUTGOING_VOIP_CALL) {
			// Initialize holder
			holder.mMessageType = ViewType.OUTGOING_VOIP_CALL;
			holder.mMessageText = (TextView) v.findViewById(R.id.chatMessageTextView);
			holder.mTimeStampText = (TextView) v.findViewById(R.id.chatMessageTimeStampTextView);
			holder.mDuration = c.getLong(holder.mDurationColumnIndex);
			holder.mAttentionButton = null;
			holder.mDeliveryStatusIcon = null;
			holder.mContactNameText = null;
			holder.mContactPhotoIcon = null;
			holder.mProgressBar = null;
			holder.mPreviewImage = null;
		}
		// Set the message text
		String message = ChatUtils.createOutgoingVoipCallEventText(mContext, isVideoCall,
				holder.mStatus, holder.mDuration);
		holder.mTimeStampText.setText(viewHolderTimestampToString(holder, c));
		holder.mTimeStampText.setVisibility(View.VISIBLE);

		boolean messageIsLeftToRight = allowMessageAreaOverlapWithTimestamp(message);
		Resources r = mContext.getResources();

		if (messageIsLeftToRight) {
			holder.mMessageText
					.setPadding(
							r.getDimensionPixelOffset(R.dimen.info_message_text_padding_left),
							r.getDimensionPixelOffset(R.dimen.info_message_text_padding_top),
							r.getDimensionPixelOffset(R.dimen.info_message_text_padding_right),
							r.getDimensionPixelOffset(R.dimen.info_message_text_padding_bottom));
		} else {
			holder.mMessageText
					.setPadding(
							r.getDimensionPixelOffset(R.dimen.info_message_text_padding_left),
							r.getDimensionPixelOffset(R.dimen.info_message_text_padding_top),
							r.getDimensionPixelOffset(R.dimen.info_message_text_padding_right),
							r.getDimensionPixelOffset(R.dimen.info_message_text_padding_bottom_with_extra));
		}

		setViewHolderMessageText(message, messageIsLeftToRight, false, 0, holder);
		return v;
	}

	/**
	 * Fills a group join or leave notice. The timestamp view is set to null, so the text is always
	 * set without reserving timestamp space. The name comes from the session contacts, then
	 * ChatUtils, and falls back to the raw phone number.
	 */
	private View prepareSystemMessageView(Cursor c, View v, ViewGroup p, ViewHolder holder,
			boolean isGroupChat) {
		if (v == null) {
			v = mLayoutInflater.inflate(R.layout.chat_messages_list_row, p, false);
		}
		if (holder.mMessageType != ViewType.GROUP_CHAT_SYSTEM_MESSAGE) {
			// Initialize holder
			holder.mMessageType = ViewType.GROUP_CHAT_SYSTEM_MESSAGE;
			holder.mMessageText = (TextView) v.findViewById(R.id.chatMessageTextView);
			holder.mAttentionButton = null;
			holder.mTimeStampText = null;
			holder.mDeliveryStatusIcon = null;
			holder.mContactNameText = null;
			holder.mContactPhotoIcon = null;
			holder.mProgressBar = null;
			holder.mPreviewImage = null;
		}
		switch (holder.mStatus) {
		// Statuses 13, 19 and 25 all use the "has left" text.
		case 13:
		case 19:
		case 25:
			String name_left = holder.mPhonenumber;
			ContactItem item_left;
			if (mSessionContacts.containsKey(holder.mPhonenumber)) {
				item_left = mSessionContacts.get(holder.mPhonenumber);
			} else {
				item_left = ChatUtils.getContactItem(holder.mPhonenumber);
			}
			if (item_left != null) {
				name_left = ChatUtils.getDisplayForContactItem(item_left);
			}
			setViewHolderMessageText(
					mContext.getResources().getString(R.string.chat_event_contact_has_left,
							name_left), false, false, 0, holder);
			break;
		case 24:
			String name = holder.mPhonenumber;
			ContactItem item;
			if (mSessionContacts.containsKey(holder.mPhonenumber)) {
				item = mSessionContacts.get(holder.mPhonenumber);
			} else {
				item = ChatUtils.getContactItem(holder.mPhonenumber);
			}
			if (item != null) {
				name = ChatUtils.getDisplayForContactItem(item);
			}
			setViewHolderMessageText(
					mContext.getResources().getString(R.string.chat_event_contact_has_joined,
							name), false, false, 0, holder);
			break;
		default:
			// Other statuses hide the text; the handled cases make it visible again through
			// setViewHolderMessageText, which matters for recycled rows.
			holder.mMessageText.setVisibility(View.GONE);
			break;
		}
		return v;
	}

	/**
	 * Shows or hides the sender name and photo. The contact is looked up by the holder's phone
	 * number, while the phoneNumber argument is used for the fallback name and the photo lookup.
	 * When addSender is true, both name and photo views must be non-null in the holder.
	 */
	private void setViewHolderPhotoAndNameTexts(final String phoneNumber,
			final ViewHolder viewHolder, final View activityView, final boolean addSender,
			final boolean addIcon) {
		if (addSender) {
			boolean isCustomContact = false;
			viewHolder.mContactNameText.setVisibility(View.VISIBLE);
			viewHolder.mContactPhotoIcon.setVisibility(addIcon ? View.VISIBLE : View.GONE);
			ContactItem item;
			if (mSessionContacts.containsKey(viewHolder.mPhonenumber)) {
				item = mSessionContacts.get(viewHolder.mPhonenumber);
			} else {
				item = ChatUtils.getContactItem(viewHolder.mPhonenumber);
			}
			if (item != null) {
				/*
				 * For a custom contact the alias stored with the message is
				 * shown instead of the contact name.
				 */
				if (RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("airbus")
						&& item != null) {
					// A contact counts as custom only under the one customer variant checked here;
					// then the alias stored with the message replaces the name if it is non-empty.
					isCustomContact = item.isCustomContact();
				}
				if (isCustomContact) {
					String alias = RichMessaging.getInstance().getMessagesStringData(
							viewHolder.mMessageId, "alias");
					if (alias != null && alias.length() > 0) {
						viewHolder.mContactNameText.setText(alias);
					}
				} else {
					viewHolder.mContactNameText.setText(ChatUtils.getDisplayForContactItem(item));
				}
			} else {
				viewHolder.mContactNameText.setText(phoneNumber);
			}
			// Custom contacts get no photo and no click, so for them the avatar stays as addIcon
			// left it.
			if (!isCustomContact) {
				// Tagging the photo with the ContactItem makes makeViewClickable attach the
				// contact click listener, which calls onContactItemClick.
				makeViewClickable(viewHolder.mContactPhotoIcon, true, item);
				setContactPhotoForMessage(viewHolder, phoneNumber, activityView);
			}
		} else {
			viewHolder.mContactNameText.setVisibility(View.GONE);
			viewHolder.mContactPhotoIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows a day header above a row whose day of year differs from the previous row's. The first
	 * row is compared against time 0, and layouts without dateHeaderLayout are skipped.
	 */
	private void prepareMessageHeader(Cursor c, View v, ViewGroup p, ViewHolder holder) {
		View dateHeader = v.findViewById(R.id.dateHeaderLayout);
		if (dateHeader != null) {
			Calendar d1 = Calendar.getInstance();
			Calendar d2 = Calendar.getInstance();
			Calendar now = Calendar.getInstance();
			d2.setTimeInMillis(c.getLong(holder.mTimestampColumnIndex));
			if (c.isFirst()) {
				d1.setTimeInMillis(0L);
			} else if ((c.getPosition() > 0) && c.moveToPrevious()) {
				d1.setTimeInMillis(c.getLong(holder.mTimestampColumnIndex));
				if (d1.getTimeInMillis() == 0L) {
					d1.setTimeInMillis(c.getLong(c.getColumnIndexOrThrow("_date")));
				}
				c.moveToNext();
			}
			if (d1.get(Calendar.DAY_OF_YEAR) != d2.get(Calendar.DAY_OF_YEAR)) {
				String dateString = "";

				int yearValue = d2.get(Calendar.YEAR);
				int yearNow = now.get(Calendar.YEAR);
				// Days are counted as year times 365 plus day of year. For a message on day 38 of
				// year Y viewed on day 41 of Y the result is 3, which selects the weekday name; 0
				// gives "today", 1 "yesterday", up to 7 a weekday, otherwise a date, with the year
				// added only for earlier years.
				int dateValue = (yearValue * 365) + d2.get(Calendar.DAY_OF_YEAR);
				int dateValueNow = (yearNow * 365) + now.get(Calendar.DAY_OF_YEAR);
				int daysNow = dateValueNow - dateValue;
				if (daysNow == 0) {
					dateString = mContext.getResources().getString(
							R.string.list_category_today);
				} else if (daysNow == 1) {
					dateString = mContext.getResources().getString(
							R.string.list_category_yesterday);
				} else if (daysNow <= 7) {
					dateString = DateUtils.formatDateTime(mContext, d2.getTimeInMillis(),
							DateUtils.FORMAT_SHOW_WEEKDAY);
				} else if (yearValue == yearNow) {
					dateString = DateUtils.formatDateTime(mContext, d2.getTimeInMillis(),
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
				} else {
					dateString = DateUtils.formatDateTime(mContext, d2.getTimeInMillis(),
							DateUtils.FORMAT_SHOW_DATE);
				}
				TextView dateHeaderText = (TextView) v.findViewById(R.id.dateHeaderCaption);
				dateHeaderText.setText(dateString);
				dateHeader.setVisibility(View.VISIBLE);
			} else {
				dateHeader.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Fills a voice-message row. Until the message can be played it shows the thumbnail or mime
	 * icon; after that it shows a play or pause icon and, when the shared player holds this
	 * message, the playback position and an animated progress bar.
	 */
	@SuppressLint("NewApi")
	private void prepareFileTransferMessageViewForVoiceMessage(ViewHolder holder, Cursor cursor,
			boolean isGroupChat, boolean isIncoming) {
		String message = mContext.getResources()
				.getString(R.string.ft_content_label_voice_message);

		if (holder.mDuration > 0) {
			if (holder.mDuration < 1000) {
			}
			message = mContext.getResources()
					.getString(
							R.string.ft_content_label_voice_message_with_duration,
							ChatUtils.millisecondsToDuration(mContext, holder.mDuration));
		}

		// Not playable yet: incoming rows with any status except 1 or 5, and outgoing rows with
		// any status except 1, 4, 7 or 8.
		if ((isIncoming && holder.mStatus != 1 && holder.mStatus != 5)
				||
				(!isIncoming && holder.mStatus != 1 && holder.mStatus != 7
						&& holder.mStatus != 8 && holder.mStatus != 4)) {
			setThumbnailImage(holder, holder.mMessageId, cursor);
			holder.mPlaybackProgressBar.setVisibility(View.INVISIBLE);
		} else {
			VoiceMessagePlayer voicePlayer = VoiceMessagePlayer.getInstance(mContext);
			// The play and pause icons are decoded once into static fields and reused by every
			// row.
			if (mVoiceMessageIconPlay == null) {
				mVoiceMessageIconPlay = BitmapFactory.decodeResource(mContext.getResources(),
						R.drawable.ic_mime_audio_play_chat);
			}

			if (mVoiceMessageIconPause == null) {
				mVoiceMessageIconPause = BitmapFactory.decodeResource(mContext.getResources(),
						R.drawable.ic_mime_audio_pause_chat);
			}

			// The player's message id must be non-null here, since equals is called on it.
			if (voicePlayer.getMessageId().equals(holder.mMessageId)) {
				message = ChatUtils.millisecondsToDuration(mContext, voicePlayer.getPosition());

				if (voicePlayer.isPlaying()) {
					holder.mIcon = mVoiceMessageIconPause;
				} else {
					holder.mIcon = mVoiceMessageIconPlay;
				}
				holder.mPlaybackProgressBar.setVisibility(View.VISIBLE);
				// Progress runs in hundredths of the player's units. For a 30000 ms message the
				// max is 3000000, and a position of 12000 starts the animation at 1200000, which
				// then runs 18000 ms. Values times 100 must stay below Integer.MAX_VALUE.
				holder.mPlaybackProgressBar.setMax(voicePlayer.getDuration() * 100);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// The animator is created only if none is running, so redraws while playing do
					// not restart it. When playback pauses it is cancelled and the bar is set to
					// the current position.
					if (voicePlayer.isPlaying() && holder.mPlaybackProgressAnimator == null) {
						ObjectAnimator animator = ObjectAnimator.ofInt(
								holder.mPlaybackProgressBar,
								"progress", voicePlayer.getPosition() * 100,
								voicePlayer.getDuration() * 100);
						animator.setDuration(voicePlayer.getDuration()
								- voicePlayer.getPosition());
						animator.setInterpolator(new LinearInterpolator());
						animator.start();
						holder.mPlaybackProgressAnimator = animator;
					}

					if (!voicePlayer.isPlaying()) {
						if (holder.mPlaybackProgressAnimator != null) {
							holder.mPlaybackProgressAnimator.cancel();
							holder.mPlaybackProgressAnimator = null;
						}
						holder.mPlaybackProgressBar.setProgress(voicePlayer.getPosition() * 100);
					}
				} else {
					holder.mPlaybackProgressBar.setProgress(voicePlayer.getPosition() * 100);
				}
			} else {
				// Another message, or none, holds the player, so this row drops its animator,
				// hides the bar and shows the play icon.
				if (holder.mPlaybackProgressAnimator != null) {
					holder.mPlaybackProgressAnimator.cancel();
					holder.mPlaybackProgressAnimator = null;
				}
				holder.mPlaybackProgressBar.setVisibility(View.INVISIBLE);
				holder.mIcon = mVoiceMessageIconPlay;
			}
			holder.mPreviewImage.setImageBitmap(holder.mIcon);
		}
		Resources r = mContext.getResources();

		if (isIncoming) {
			holder.mMessageText
					.setPadding(
							r.getDimensionPixelOffset(R.dimen.incoming_ft_message_text_padding_left),
							r.getDimensionPixelOffset(R.dimen.incoming_ft_message_text_padding_top),
							r.getDimensionPixelOffset(R.dimen.incoming_ft_message_text_padding_right),
							r.getDimensionPixelOffset(R.dimen.incoming_ft_message_text_padding_bottom));
		} else {
			holder.mMessageText
					.setPadding(
							r.getDimensionPixelOffset(R.dimen.outgoing_ft_message_text_padding_left),
							r.getDimensionPixelOffset(R.dimen.outgoing_ft_message_text_padding_top),
							r.getDimensionPixelOffset(R.dimen.outgoing_ft_message_text_padding_right),
							r.getDimensionPixelOffset(R.dimen.outgoing_ft_message_text_padding_bottom));
		}

		// The voice label never reserves timestamp or icon space, and its padding depends only on
		// direction, not on text direction.
		setViewHolderMessageText(message, false, false, 0, holder);
	}

	/**
	 * Reads the row's identity and column indexes from the cursor's current position;
	 * getColumnIndexOrThrow throws IllegalArgumentException if any listed column is missing.
	 */
	private ViewHolder createViewHolder(Cursor c) {
		ViewHolder ret = new ViewHolder();
		ret.mPhonenumber = c.getString(c.getColumnIndexOrThrow("contact"));
		ret.mMessageId = c.getString(c.getColumnIndexOrThrow("message_id"));
		ret.mHttpFtMessageId = c.getString(c.getColumnIndexOrThrow("http_ft_msg_id"));
		ret.mContactColumnIndex = c.getColumnIndexOrThrow("contact");
		ret.mDataColumnIndex = c.getColumnIndexOrThrow("_data");
		ret.mOrigMessageType = c.getInt(c.getColumnIndexOrThrow("type"));
		ret.mTimestampColumnIndex = c.getColumnIndexOrThrow("server_date");
		// Chosen per row: a server_date of 0 or less makes this holder use _date for both the time
		// text and the date header.
		if (c.getLong(ret.mTimestampColumnIndex) <= 0L) {
			ret.mTimestampColumnIndex = c.getColumnIndexOrThrow("_date");
		}
		ret.mMessageStatusColumnIndex = c.getColumnIndexOrThrow("status");
		ret.mMessageReadColumnIndex = c.getColumnIndexOrThrow("is_read");
		ret.mDurationColumnIndex = c.getColumnIndexOrThrow("duration");
		ret.mIsDownloadedColumnIndex = c.getColumnIndexOrThrow("is_downloaded");
		return ret;
	}

	/**
	 * Returns the label parsed from the _data column, or the default caption when the data is null
	 * or empty, cannot be parsed, or has an empty label.
	 */
	private String getMessageTextFromGeolocation(ViewHolder holder, Cursor c) {
		String data = c.getString(holder.mDataColumnIndex);
		GeolocPush geoloc = null;
		String returned = null;

		if (data != null && data.length() > 0) {
			geoloc = GeolocPush.formatStrToGeoloc(data);
		}
		if (geoloc != null && geoloc.getLabel() != null && geoloc.getLabel().length() > 0) {
			returned = geoloc.getLabel();
		} else {
			returned = mContext.getResources().getString(R.string.lp_default_caption);
		}

		return returned;
	}

	/**
	 * Stores the raw text and builds the displayed text with invisible padding on its last line,
	 * made from the current timestamp text plus icon space, so the overlaid timestamp does not
	 * cover the words. The timestamp text must be set first, and mTimeStampText must be non-null
	 * when timestamp space is requested.
	 */
	private void setViewHolderMessageText(String text, boolean allowSpaceForTimestamp,
			boolean allowSpaceForStatusIcon, int linkFlags, ViewHolder holder) {

		holder.mRawMessage = text;
		if (holder.mMessageText != null) {
			String timestampString = "";
			int timestampStyleId = R.style.ChatTimestampPlaceholderText;

			if (allowSpaceForTimestamp) {
				timestampString = holder.mTimeStampText.getText().toString();
			}
			if (allowSpaceForStatusIcon) {
				timestampString += "@@"; // Placeholder text for the status icon
			}

			holder.mMessageText
					.setText(ChatUtils.formatMessageWithTransparentSpaceOnLastLine(text,
							linkFlags, timestampString, timestampStyleId, mContext));
			// Link clicks are enabled only when phone-number links are requested; e-mail links
			// alone do not turn them on.
			if ((linkFlags & Linkify.PHONE_NUMBERS) != 0) {
				holder.mMessageText.setMovementMethod(LinkMovementMethod.getInstance());
			}

			holder.mMessageText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns true only when the layout is left-to-right (always assumed below Jelly Bean MR1) and
	 * the whole message is left-to-right. "hello" gives true, while Arabic text or mixed "hello"
	 * plus Hebrew gives false.
	 */
	private boolean allowMessageAreaOverlapWithTimestamp(final String message) {
		boolean messageIsLeftToRight = false;
		// No overlap when the layout direction is right to left
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
				|| ((mContext.getResources().getConfiguration().screenLayout &
						Configuration.SCREENLAYOUT_LAYOUTDIR_RTL) == 0)) {
			Bidi bidiText = new Bidi(message, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
			messageIsLeftToRight = bidiText.isLeftToRight();
		}
		return messageIsLeftToRight;
	}

	private void setViewHolderTimestampText(ViewHolder holder, Cursor cursor) {
		if (holder.mTimeStampText != null) {
			holder.mTimeStampText.setText(viewHolderTimestampToString(holder, cursor));
		}
	}

	/**
	 * Formats only the time of day, since the date appears in the header from
	 * prepareMessageHeader.
	 */
	private String viewHolderTimestampToString(ViewHolder holder, Cursor cursor) {
		return DateUtils.formatDateTime(mContext,
				cursor.getLong(holder.mTimestampColumnIndex), DateUtils.FORMAT_SHOW_TIME);
	}

	/**
	 * Status picks the drawable: 0 or 3 sending, 1 or 7 delivered, 4 sent, 8 displayed, 15, 18 or
	 * 19 pending, any other value empty, and 2 failed. Group chats show an icon only for status 2
	 * and hide it otherwise. The attention button, tagged with the holder for onItemClick, is
	 * visible only for status 2.
	 */
	private void setViewHolderDeliveryStatusIconAndTextForOutgoingMessage(ViewHolder holder,
			boolean isGroupChat, Cursor cursor) {
		int iconId = -1;
		int attentionBtnVisibility = View.GONE;

		switch (holder.mStatus) {
		case 0:
		case 3:
			if (!isGroupChat) {
				iconId = R.drawable.ic_message_status_sending;
			}
			break;
		case 1:
		case 7:
			if (!isGroupChat) {
				iconId = R.drawable.ic_message_status_delivered;
			}
			break;
		case 2:
			attentionBtnVisibility = View.VISIBLE;
			iconId = R.drawable.ic_message_status_failed;
			break;
		case 4:
			if (!isGroupChat) {
				iconId = R.drawable.ic_message_status_sent;
			}
			break;
		case 8:
			if (!isGroupChat) {
				iconId = R.drawable.ic_message_status_displayed;
			}
			break;
		case 15:
		case 18:
		case 19:
			if (!isGroupChat) {
				iconId = R.drawable.ic_message_status_pending;
			}
			break;
		default:
			if (!isGroupChat) {
				iconId = R.drawable.ic_message_status_empty;
			}
			break;
		}

		if (iconId != -1) {
			holder.mDeliveryStatusIcon.setImageDrawable(mContext.getResources().getDrawable(
					iconId));
			holder.mDeliveryStatusIcon.setVisibility(View.VISIBLE);
		} else {
			if (isGroupChat) {
				holder.mDeliveryStatusIcon.setVisibility(View.GONE);
			} else {
				holder.mDeliveryStatusIcon.setImageResource(0);
			}
		}
		if (holder.mAttentionButton != null) {
			holder.mAttentionButton.setVisibility(attentionBtnVisibility);
			holder.mAttentionButton.setTag(holder);
			setClickListener(holder.mAttentionButton);
		}
	}

	/**
	 * Does nothing unless the progress bar is visible. Under 1024 transferred bytes the bar is
	 * indeterminate; otherwise it shows bytes against total_size, so 51200 of 204800 fills a
	 * quarter.
	 */
	private void updateViewTransferProgressIndicators(ViewHolder holder, Cursor cursor) {
		if (holder.mProgressBar.getVisibility() == View.VISIBLE) {
			int size = cursor.getInt(cursor.getColumnIndexOrThrow("size"));
			int kbSize = size / 1024;
			if (kbSize > 0) {
				holder.mProgressBar.setIndeterminate(false);
				holder.mProgressBar.setMax(cursor.getInt(cursor
						.getColumnIndexOrThrow("total_size")));
				holder.mProgressBar.setProgress(size);
			} else {
				holder.mProgressBar.setIndeterminate(true);
			}
		}
	}

	/**
	 * Send message display response
	 * 
	 * @param viewHolder
	 *            View holder
	 * @param isGroupChat
	 *            true for a group chat message
	 */
	private void sendMessageDisplayResponse(final ViewHolder viewHolder,
			final boolean isGroupChat) {
		// Marks an unread message read, and for status 10 also tells the listener. For status 10,
		// 11, or 7 in a group, it sends "displayed" once per message id: group messages go through
		// RichMessaging and are recorded at once, while one-to-one messages are recorded only if
		// the session handler returns true, so a failed send is tried again on the next draw.
		if (viewHolder.mIsRead == false && viewHolder.mMessageId != null) {
			RichMessaging.getInstance().setMessageAsRead(viewHolder.mMessageId);
		}

		if (mChatListListener != null) {
			if (viewHolder.mStatus == 10) {
				mChatListListener.markChatMessageAsRead(viewHolder.mMessageId, true);
			}
		}
		if (viewHolder.mStatus == 10
				|| viewHolder.mStatus == 11
				|| ((viewHolder.mStatus == 7)
				&& isGroupChat)) {
			if (mDisplayResponseSent == null) {
				mDisplayResponseSent = new HashMap<String, Boolean>();
			}
			String phoneNumber = viewHolder.mPhonenumber;
			if (!mDisplayResponseSent.containsKey(viewHolder.mMessageId) && phoneNumber != null) {
				if (isGroupChat) {
					RichMessaging.getInstance().setChatMessageDeliveryStatus(
							viewHolder.mMessageId, "displayed",
							phoneNumber);
					mDisplayResponseSent.put(viewHolder.mMessageId, true);
				} else {
					if (mChatSessionHandlerTemp.setDeliveryStatusAsDisplayed(phoneNumber,
							viewHolder.mMessageId)) {
						mDisplayResponseSent.put(viewHolder.mMessageId, true);
					}
				}
			}
		}
		// Status 8 removes the id, so the record is dropped once the message reaches that status.
		if (viewHolder.mStatus == 8) {
			if (mDisplayResponseSent == null) {
				mDisplayResponseSent = new HashMap<String, Boolean>();
			}

			if (mDisplayResponseSent.containsKey(viewHolder.mMessageId)) {
				mDisplayResponseSent.remove(viewHolder.mMessageId);
			}
		}
	}

	/**
	 * Send file transfer display response
	 * 
	 * @param viewHolder
	 *            View holder
	 */
	private void sendFtMessageDisplayResponse(final ViewHolder viewHolder) {
		// Marks an unread transfer read. With status 5 and an HTTP transfer id, it sends
		// "displayed" through the session handler using that id, records the message id on success
		// and then sets the transfer status to 1 if a listener exists. Without the HTTP id, only
		// the status update is made.
		if (viewHolder.mIsRead == false && viewHolder.mMessageId != null) {
			RichMessaging.getInstance().setMessageAsRead(viewHolder.mMessageId);
		}

		if (viewHolder.mStatus == 5 && viewHolder.mHttpFtMessageId != null) {
			if (mDisplayResponseSent == null) {
				mDisplayResponseSent = new HashMap<String, Boolean>();
			}
			String phoneNumber = viewHolder.mPhonenumber;
			if (!mDisplayResponseSent.containsKey(viewHolder.mMessageId) && phoneNumber != null) {
				if (mChatSessionHandlerTemp.setDeliveryStatusAsDisplayed(phoneNumber,
						viewHolder.mHttpFtMessageId)) {
					mDisplayResponseSent.put(viewHolder.mMessageId, true);

					if (mChatListListener != null) {
						if (viewHolder.mStatus == 5) {
							RichMessaging.getInstance().updateFileTransferStatus(
									viewHolder.mMessageId, 1);
						}
					}
				}
			}
		} else {
			if (mChatListListener != null) {
				if (viewHolder.mStatus == 5) {
					RichMessaging.getInstance().updateFileTransferStatus(viewHolder.mMessageId,
							1);
				}
			}
		}
		// Status 1 removes the record for this message id.
		if (viewHolder.mStatus == 1) {
			if (mDisplayResponseSent == null) {
				mDisplayResponseSent = new HashMap<String, Boolean>();
			}

			if (mDisplayResponseSent.containsKey(viewHolder.mMessageId)) {
				mDisplayResponseSent.remove(viewHolder.mMessageId);
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Rows are created in getView()
		return null;
	}

	/**
	 * Never reached through this adapter's own getView, which builds and fills rows itself.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	}

	/**
	 * Set mime type bitmap
	 * 
	 * @param holder
	 *            View holder
	 * @param cursor
	 *            Message cursor
	 */
	public void setMimeTypeBitmap(ViewHolder holder, Cursor cursor) {

		// Use the final icon if one has already been set, otherwise the mime
		// type icon.
		if (holder.mFinalFtIcon == null) {
			// Looks up the static cache first and loads through Utils on a miss. A null icon is
			// neither cached nor shown, so the preview keeps whatever image it had.
			String mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
			if (mMimeTypeImages.containsKey(mimeType)) {
				holder.mIcon = mMimeTypeImages.get(mimeType);
			} else {
				holder.mIcon = Utils.returnMimeIconForMimetype(mContext, mimeType);
				if (holder.mIcon != null) {
					mMimeTypeImages.put(mimeType, holder.mIcon);
				}
			}
			if (holder.mIcon != null) {
				holder.mPreviewImage.setImageBitmap(holder.mIcon);
			}
		} else {
			holder.mPreviewImage.setImageBitmap(holder.mFinalFtIcon);
		}
	}

	/**
	 * Set contact photo
	 * 
	 * @param holder
	 *            View holder
	 * @param contact
	 *            Contact phone number
	 * @param view
	 *            Parent view
	 */
	public void setContactPhotoForMessage(ViewHolder holder, String contact, View view) {
		// Looks up the contact in the session map, then through ChatUtils. It uses the cached
		// photo if one exists, otherwise decodes the contact's photo stream when it has a URI and
		// a positive icon size, and finally falls back to the default avatar. The result is drawn
		// with rounded corners.
		if (holder.mContactPhotoIcon != null) {
			Bitmap photo = null;
			ContactItem item;
			if (mSessionContacts.containsKey(holder.mPhonenumber)) {
				item = mSessionContacts.get(holder.mPhonenumber);
			} else {
				item = ChatUtils.getContactItem(holder.mPhonenumber);
			}
			InputStream stream = null;
			if (item != null) {
				String phonenumber = item.getPhoneNumber();
				/* Check if the hash map has the picture */
				if (mContactImages.containsKey(phonenumber)) {
					photo = mContactImages.get(phonenumber);
				} else if (item.getUri() != null) {
					if (item.getIconSize() > 0) {
						try {
							stream = ContactsContract.Contacts.openContactPhotoInputStream(
									mContext.getContentResolver(), item.getUri());
							// Exceptions while opening or decoding are ignored; the finally block
							// caches any decoded photo and closes the stream.
							if (stream != null) {
								photo = BitmapFactory.decodeStream(stream);
							}
						} catch (Exception e) {
						} finally {
							if (photo != null) {
								mContactImages.put(contact, photo);
							}
							if (stream != null) {
								try {
									stream.close();
								} catch (IOException e) {
								}
							}
						}
					}
				}

				// The contact item becomes the photo's tag, which the contact click listener casts
				// back to ContactItem.
				holder.mContactPhotoIcon.setTag(item);
			}
			if (photo == null) {
				if (mDefaultAvatar == null) {
					mDefaultAvatar = Utils.getDefaultContactPhoto(mContext);
				}
				photo = mDefaultAvatar;
				mContactImages.put(contact, photo);
			}
			holder.mContactPhotoIcon.setImageDrawable(new RoundedRectBitmapDrawable(photo,
					mAvatarCornerRadiusRatio, 0, true));
		}
	}

	/**
	 * Set thumbnail image
	 * 
	 * @param viewHolder
	 *            viewHolder
	 * @param messageId
	 *            Message id
	 * @param cursor
	 *            Message cursor
	 */
	public void setThumbnailImage(ViewHolder viewHolder, String messageId, Cursor cursor) {
		// Returns at once when a thumbnail is already held or the id is null. Otherwise it tries
		// the memory cache, then decodes the thumbnail path, and falls back to the mime-type icon
		// when there is no path, the decode gives null, or it fails, including on
		// OutOfMemoryError.
		if (viewHolder.mFinalFtIcon == null && messageId != null) {
			// Use a cached image if there is one.
			Bitmap finalFtIcon = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				finalFtIcon = getBitmapFromMemCache(messageId);
			}
			if (finalFtIcon != null) {
				viewHolder.mFinalFtIcon = finalFtIcon;
				viewHolder.mPreviewImage.setImageDrawable(new RoundedRectBitmapDrawable(
						finalFtIcon, mBubbleCornerRadius, 0));
			} else {
				String thumbName = cursor.getString(cursor.getColumnIndexOrThrow("thumbnail"));
				if (thumbName != null) {
					try {
						Bitmap bitmap = Utils.createBitmap(thumbName);
						// Fall back to the mime type icon if no bitmap could
						// be created from the thumbnail path.
						if (bitmap != null) {
							viewHolder.mPreviewImage.setImageDrawable(new RoundedRectBitmapDrawable(
									bitmap, mBubbleCornerRadius, 0));
							viewHolder.mFinalFtIcon = bitmap;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								// The new bitmap is cached by message id; addBitmapToMemoryCache
								// skips dual-pane layouts and ids already present.
								addBitmapToMemoryCache(messageId, bitmap);
							}
						} else {
							setMimeTypeBitmap(viewHolder, cursor);
						}
					} catch (OutOfMemoryError ex) {
						setMimeTypeBitmap(viewHolder, cursor);
					} catch (Exception e) {
						e.printStackTrace();
						setMimeTypeBitmap(viewHolder, cursor);
					}
				} else {
					setMimeTypeBitmap(viewHolder, cursor);
				}
			}
		}

	}

	/* Chat image memory caching. */
	@SuppressLint("NewApi")
	private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// Only on Honeycomb or later and outside dual-pane layouts, and an existing entry for the
		// key is not replaced.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (!Utils.isDualPaneLayoutSupported(mContext)
					&& getBitmapFromMemCache(key) == null) {
				LruCache<String, Bitmap> memoryCache = getMemoryCache();
				if (memoryCache != null) {
					memoryCache.put(key, bitmap);
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private void removeBitmapFromMemoryCache(String key) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Uses the same dual-pane rule as the other cache helpers, so in dual pane this does
			// nothing.
			if (!Utils.isDualPaneLayoutSupported(mContext)) {
				LruCache<String, Bitmap> memoryCache = getMemoryCache();
				if (memoryCache != null) {
					memoryCache.remove(key);
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private Bitmap getBitmapFromMemCache(String key) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Dual-pane layouts always get null, so their thumbnails are decoded from the path on
			// every bind.
			if (!Utils.isDualPaneLayoutSupported(mContext)) {
				LruCache<String, Bitmap> memoryCache = getMemoryCache();
				if (memoryCache != null) {
					return memoryCache.get(key);
				} else {
					return null;
				}
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Passing false only clears the click flags and leaves the old tag and listeners in place.
	 * Passing true sets the tag, forwards long presses to the parent view (which must be a View),
	 * and attaches the contact listener for a ContactItem tag or the preview listener, which
	 * expects a String message id, for any other tag.
	 */
	private void makeViewClickable(View v, boolean clickable, Object tag) {
		v.setClickable(clickable);
		v.setLongClickable(clickable);
		if (clickable) {
			v.setTag(tag);
			// Pass long clicks on to the parent row
			v.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					((View) view.getParent()).performLongClick();
					return true;
				}
			});

			if (tag instanceof ContactItem) {
				setContactItemClickListener(v);
			} else {
				setPreviewAreaClickListener(v);
			}

		}
	}

	/**
	 * Set the layout size according ft icon settings
	 * 
	 * @param preview
	 *            ImageView preview
	 * @param image
	 *            true if preview is available
	 */
	public void setFtImageLayoutSize(ImageView preview, boolean image) {
		// With 1280x720 bounds, large icons get a maximum of 1280x720 and, for images, a minimum
		// of 640x360; otherwise the maximum is 640x360 and the minimum 320x180. The float is cast
		// to int before dividing, so the division is integer division.
		if (RcsSettings.getInstance().showLargeFtIconInChatView()) {
			preview.setMaxHeight((int) mScreenHeight);
			preview.setMaxWidth((int) mScreenWidth);
			if (image) {
				preview.setMinimumHeight((int) mScreenHeight / 2);
				preview.setMinimumWidth((int) mScreenWidth / 2);
			}
		} else {
			preview.setMaxHeight((int) mScreenHeight / 2);
			preview.setMaxWidth((int) mScreenWidth / 2);
			if (image) {
				preview.setMinimumHeight((int) mScreenHeight / 4);
				preview.setMinimumWidth((int) mScreenWidth / 4);
			}
		}
	}

	/**
	 * The view's tag must be a ViewHolder. Any exception, including a null listener or a wrong tag
	 * type, is ignored.
	 */
	public void setClickListener(View view) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					mChatListListener.onItemClick((ViewHolder) v.getTag());
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * The view's tag must be the ContactItem set by makeViewClickable or
	 * setContactPhotoForMessage; exceptions are ignored.
	 */
	public void setContactItemClickListener(View view) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					mChatListListener.onContactItemClick((ContactItem) v.getTag());
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * The view's tag must be the String message id; exceptions are ignored.
	 */
	public void setPreviewAreaClickListener(View view) {
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					mChatListListener.onPreviewAreaClick((String) v.getTag());
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * The type picks the cancel, accept or decline callback, each given the view's String tag
	 * holding the message id; any other type does nothing and exceptions are ignored.
	 */
	public void setFtButtonClickListener(View view, final int type) {
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					switch (type) {
					case FT_BUTTON_CANCEL:
						mChatListListener.onFtCancelClick((String) v.getTag());
						break;
					case FT_BUTTON_ACCEPT:
						mChatListListener.onFtAcceptClick((String) v.getTag());
						break;
					case FT_BUTTON_DECLINE:
						mChatListListener.onFtDeclineClick((String) v.getTag());
						break;
					}
				} catch (Exception e) {
				}
			}
		});
	}

}
