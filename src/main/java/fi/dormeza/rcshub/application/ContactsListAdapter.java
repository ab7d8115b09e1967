package fi.dormeza.rcshub.application;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.chat.ChatUtils;
import fi.dormeza.rcshub.presence.PresenceStatusIconFrameSmall;
import fi.dormeza.rcshub.presence.PresenceUtils;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.api.client.contacts.ContactInfo;
import fi.dormeza.rcshub.service.api.client.presence.PresenceInfo;
import fi.dormeza.rcshub.utils.PhoneUtils;
import fi.dormeza.rcshub.utils.RoundedRectBitmapDrawable;
import fi.dormeza.rcshub.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Adapter for contact list
 * 
 */
public class ContactsListAdapter extends ArrayAdapter<ContactItem> implements SectionIndexer{

	/**
	 * TAG for logging purposes
	 */
	public static final String DTAG = "ContactsListAdapter";

	/**
	 * Show SILTA contacts?
	 */
	public final static int FILTER_FLAG_SILTA_CONTACTS = 2;

	/**
	 * Show non-SILTA contacts?
	 */
	public final static int FILTER_FLAG_NON_SILTA_CONTACTS = 4;

	/**
	 * Show all contacts, SILTA and non-SILTA?
	 */
	public final static int FILTER_FLAG_ALL_CONTACTS = FILTER_FLAG_SILTA_CONTACTS | FILTER_FLAG_NON_SILTA_CONTACTS;
	
	/**
	 * List of contacts to be displayed in this adapter
	 */
	private ArrayList<ContactItem> mItems, mOriginalItems;

	/**
	 * Holds a list passed to updateItemArray while a filter is running. publishResults promotes it
	 * to mOriginalItems, so it takes effect on the next filter pass.
	 */
	private ArrayList<ContactItem> mTempItems;

	/**
	 * Inflater for contact item views
	 */
	private LayoutInflater layoutInflater;

	private int mTextEditCount = 0;

	/**
	 * Context for resources and data
	 */
	private Context mContext;

	/**
	 * Placeholder contact image resource
	 */
	Bitmap mPlaceHolderBitmap = null;

	/**
	 * Mask to be used in filtering the contacts. See flags above.
	 */
	private int mContactListFilterFlags = FILTER_FLAG_ALL_CONTACTS;

	/**
	 * Whether avatars are to be shown
	 */
	private boolean mShowAvatars = true;

	/**
	 * Is filtering on going background
	 */
	private boolean mFilteringOngoing = false;

	/**
	 * Is dual pane ui
	 */
	private boolean mIsDualPane = false;

	/**
	 * Corner radius of rounded avatars
	 */
	private int mAvatarCornerRadius = 0;

	/**
	 * Avatar bitmap caches
	 */
	private LruCache<String, Bitmap> mMemoryCache;
	private HashMap<String, Bitmap> mOldMemoryCache;
	
	/**
	 * Constructor
	 * 
	 * @param context
	 *            The current context
	 * @param textViewResourceId
	 *            The resource ID for a layout file
	 * @param contacts
	 *            The list of contacts to display
	 * @param isDualPane
	 *            Dual panel Ui is being used
	 */
	public ContactsListAdapter(Context context, int textViewResourceId, ArrayList<ContactItem> contacts, boolean isDualPane) {
		// The list given to super is not used for display, because getCount, getItem and
		// getPosition read mItems.
		super(context, textViewResourceId, contacts);

		mIsDualPane = isDualPane;
		layoutInflater = LayoutInflater.from(context);

		// These are separate shallow copies. Replacing mItems after filtering leaves
		// mOriginalItems and the list given to super untouched, while the ContactItem objects stay
		// shared.
		mItems = (ArrayList<ContactItem>) contacts.clone();
		mOriginalItems = (ArrayList<ContactItem>) contacts.clone();

		// Save the context object for resources access
		mContext = context;

		// Corner radius of the avatars
		mAvatarCornerRadius = mContext.getResources().getDimensionPixelSize(R.dimen.contact_list_avatar_corner_radius);

		// Placeholder contact image
		mPlaceHolderBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bg_contact_list_empty_contact_image);

		// Setup an alpha indexer for contacts
		setupAlphaIndexer();
	}

	/**
	 * Release the bitmap cache
	 */
	@SuppressLint("NewApi")
	public void releaseBitmapCache() {
	
		if (mMemoryCache != null) {
			mMemoryCache.evictAll();
		}
		
		// Once released, the next getMemoryCache call builds a new empty cache.
		mMemoryCache = null;
	}

	/**
	 * Bitmap cache for API levels below 11
	 */
	private HashMap<String, Bitmap> getOldMemoryCache() {
	
		// This cache is used only below API 11. At API 11 and above this returns null.
		if (11 <= Build.VERSION.SDK_INT) {
		
			return null;
		} else {
		
			if (mOldMemoryCache == null) {
			
				// The default LinkedHashMap keeps insertion order. removeEldestEntry therefore
				// drops the earliest inserted bitmap once a 16th entry is added, whether or not
				// that bitmap was read recently.
				mOldMemoryCache = new LinkedHashMap<String, Bitmap>() {
				
					private static final long serialVersionUID = 1L;

					private static final int MAX_ENTRIES_IN_CACHE = 15;

					@Override
					protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
					
						return (size() > MAX_ENTRIES_IN_CACHE);
					}
				};
			}
			return mOldMemoryCache;
		}
	}

	/**
	 * Bitmap cache for API levels above 11
	 */
	@SuppressLint("NewApi")
	private LruCache<String, Bitmap> getMemoryCache() {
	
		// Returns null at API 11 and below. Callers must check the level first, as
		// addBitmapToMemoryCache and getBitmapFromMemCache do with "11 <".
		if (11 >= Build.VERSION.SDK_INT) {
		
			return null;
		} else {
		
			if (mMemoryCache == null) {
			
				// Get max available VM memory, exceeding this amount will
				// throw an
				// OutOfMemory exception. Stored in kilobytes as LruCache
				// takes an
				// int in its constructor.
				final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

				// Use 1/8th of the available memory for this memory cache.
				final int cacheSize = maxMemory / 8;

				mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
				
					@SuppressLint("NewApi")
					@Override
					protected int sizeOf(String key, Bitmap bitmap) {
					
						// The cache size will be measured in kilobytes rather
						// than
						// number of items.
						return bitmap.getByteCount()
						/ 1024;
					}

					@Override
					protected void entryRemoved(boolean evicted, String key,
					Bitmap oldValue, Bitmap newValue) {
					
						// Removed bitmaps are not recycled here, since visible rows may still draw
						// them. The garbage collector frees them once no drawable holds them.
					}
				};
			}
			return mMemoryCache;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		View view = convertView;
		ViewHolder viewHolder;

		if (view == null) {
			// New view
			view = layoutInflater.inflate(R.layout.contact_item, null);

			viewHolder = new ViewHolder();
			viewHolder.mName = (TextView) view.findViewById(R.id.contactName);
			viewHolder.mOnlineIcon = (ImageView) view.findViewById(R.id.capabilityIcon);
			viewHolder.mStatusIconFrame = (PresenceStatusIconFrameSmall) view.findViewById(R.id.presenceStatusFrame);

			viewHolder.mAlphaText = (TextView) view.findViewById(R.id.alphabeticItemText);
			viewHolder.mHeaderTextLayout = view.findViewById(R.id.headerTextLayout);

			viewHolder.mAvatar = (ImageView) view.findViewById(R.id.avatar);

			viewHolder.mStatusText = (TextView) view.findViewById(R.id.presenceStatusText);
			viewHolder.mPresenceStatusLayout = view.findViewById(R.id.presenceStatusContent);
		
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// Avatar images may be hidden
		if (!mShowAvatars) {
		
			viewHolder.mAvatar.setVisibility(View.GONE);
			view.findViewById(R.id.headerAvatarPadding).setVisibility(View.GONE);
		} else {
		
			viewHolder.mAvatar.setVisibility(View.VISIBLE);
			view.findViewById(R.id.headerAvatarPadding).setVisibility(View.VISIBLE);
		}

		// fill data
		if (mItems.size() > position) {
		
			// Handling avatar
			ContactItem curItem = mItems.get(position);
			if (curItem != null) {
			
				int contactListAvatarWidth = mContext.getResources().getDimensionPixelSize(R.dimen.contact_list_avatar_size);

				if (mShowAvatars && viewHolder.mAvatar != null) {

					if (curItem.isCoupiesContact()) {
						Bitmap coupiesContactImage = Utils.decodeResource(getContext(), R.drawable.ic_contact_image_coupies);
						Bitmap scaledBitmap = Bitmap.createScaledBitmap(coupiesContactImage, contactListAvatarWidth, contactListAvatarWidth, true);

						viewHolder.mAvatar.setImageDrawable(new RoundedRectBitmapDrawable(scaledBitmap, mAvatarCornerRadius, 0));
					} else if (curItem.isNeusoftContact()) {

						Bitmap noCoupiesContactImage = Utils.decodeResource(getContext(), R.drawable.ic_contact_image_silta);
						Bitmap scaledBitmap = Bitmap.createScaledBitmap(noCoupiesContactImage, contactListAvatarWidth, contactListAvatarWidth, true);

						viewHolder.mAvatar.setImageDrawable(new RoundedRectBitmapDrawable(scaledBitmap, mAvatarCornerRadius, 0));
					} else if (curItem.isCustomContact()) {
						if (curItem.getCustomContactPhotoname() != null) {
							InputStream ims = null;
							try {
								String tmp = curItem.getCustomContactPhotoname();

								ims = mContext.getAssets().open(tmp);

								Bitmap scaledBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(ims), contactListAvatarWidth, contactListAvatarWidth, true);

								viewHolder.mAvatar.setImageDrawable(new RoundedRectBitmapDrawable(scaledBitmap, mAvatarCornerRadius, 0));

								ims.close();
							} catch (IOException ex) {
							}

							// resource on assets was not found - try files
							// directory
							if (ims == null) {
								try {
									String tmp = curItem.getCustomContactPhotoname();
									ims = mContext.openFileInput(tmp);

									Bitmap scaledBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(ims), contactListAvatarWidth, contactListAvatarWidth, true);

									viewHolder.mAvatar.setImageDrawable(new RoundedRectBitmapDrawable(scaledBitmap, mAvatarCornerRadius, 0));

									ims.close();
								} catch (IOException ex) {
									Log.d(DTAG, "custom contact photo not found");
									viewHolder.mAvatar.setImageDrawable(new RoundedRectBitmapDrawable(mPlaceHolderBitmap, mAvatarCornerRadius, 0));
								}
							}
						} else {
							loadBitmap(curItem, viewHolder.mAvatar);
						}
					} else {
					
						loadBitmap(curItem, viewHolder.mAvatar);
					}
				}

				if (viewHolder.mName != null) {

					// Set the contact name text
					viewHolder.mName.setText(ChatUtils.getDisplayForContactItem(curItem));
				}

				if (viewHolder.mOnlineIcon != null) {
					// Only Silta contacts have online icons
					if (curItem.isRcsContact()) {
						viewHolder.mOnlineIcon.setVisibility(View.VISIBLE);
					} else {
						viewHolder.mOnlineIcon.setVisibility(View.INVISIBLE);
					}
				}

				if (viewHolder.mHeaderTextLayout != null) {
					// The header in this row shows the next contact's letter and is hidden when
					// that letter matches this row's. Both the displayed name and the next item's
					// pbName must be non-empty, or substring throws.
					String showText = getNextContactFirstLetter(position + 1, viewHolder.mName.getText().toString().substring(0, 1));
					if (showText == null) {
						viewHolder.mHeaderTextLayout.setVisibility(View.GONE);
					} else {
						viewHolder.mHeaderTextLayout.setVisibility(View.VISIBLE);
						viewHolder.mAlphaText.setText(showText.toUpperCase(Locale.getDefault()));
					}
				}

				PresenceInfo pInfo = curItem.getPresenceInfo();

				// Show the presence status
				if (PresenceUtils.shouldShowStatusIcon(curItem) && pInfo != null) {

					viewHolder.mPresenceStatusLayout.setVisibility(View.VISIBLE);

					// Status text
					if (pInfo.getFreetext() != null && !pInfo.getFreetext().isEmpty() && curItem.getPresenceRelationship() == ContactInfo.RCS_ACTIVE) {
						viewHolder.mStatusText.setText(pInfo.getFreetext());
					} else {
						viewHolder.mStatusText.setText("");

					}

					// Photo icon downloaded?
					if (mShowAvatars && pInfo.getPhotoIcon() != null) {

						// Get the contact photo
						Bitmap photo = Utils.getContactPhoto(getContext(), curItem.getPhoneNumber(), false);

						Bitmap scaledBitmap = Bitmap.createScaledBitmap(photo, contactListAvatarWidth, contactListAvatarWidth, true);
						// Setting a plain RoundedRectBitmapDrawable here replaces any
						// ContactIconDrawable that loadBitmap put on the view above. A pending
						// BitmapLoaderTask then no longer matches in onPostExecute, so it cannot
						// overwrite this photo.
						viewHolder.mAvatar.setImageDrawable(new RoundedRectBitmapDrawable(scaledBitmap, mAvatarCornerRadius, 0));
					}

					viewHolder.mStatusIconFrame.updatePresenceIcon(curItem);
				} else {
					viewHolder.mPresenceStatusLayout.setVisibility(View.GONE);
				}
			}
		}

		// In dual pane mode every row is drawn in the pressed state.
		if (mIsDualPane && view != null) {
			view.setPressed(true);
		}

		return view;
	}

	/**
	 * Returns the upper-case first letter of the next contact, or null if it
	 * starts with the given letter or there is no next contact
	 */
	private String getNextContactFirstLetter(int nextContactPosition, String fLetter) {
		String firstLetter = null;
		if (nextContactPosition < mItems.size()) {
			// For example, current "A" and next "adam" gives null, while next "Bob" gives "B".
			String currentFirstLetter = fLetter; // item list is sorted
			// alphabetic
			firstLetter = mItems.get(nextContactPosition).getPbName().substring(0, 1);
			if (firstLetter != null && firstLetter.equalsIgnoreCase(currentFirstLetter)) {
				firstLetter = null;
			} else {
				firstLetter = firstLetter.toUpperCase(Locale.getDefault());
			}
		}

		return firstLetter;
	}

	public void setTextEditCount(int count) {
		mTextEditCount = count;
	}

	public int getTextEditCount() {
		return mTextEditCount;
	}

	/**
	 * The parameter shadows the field. The list passed in is cloned, and the shown mItems is left
	 * unchanged until a filter publishes results.
	 */
	public void updateItemArray(ArrayList<ContactItem> mItems) {
		if (mFilteringOngoing) {
			mTempItems = (ArrayList<ContactItem>) mItems.clone();
		} else {
			mOriginalItems = (ArrayList<ContactItem>) mItems.clone();
		}
	}

	/**
	 * Get contact list filter flags
	 * 
	 * @return
	 */
	public int getContactListFilterFlags() {
		return mContactListFilterFlags;
	}

	/**
	 * Sets the contact list filter flags
	 * 
	 * @param mContactListFilterFlags
	 */
	public void setContactListFilterFlags(int mContactListFilterFlags) {
		this.mContactListFilterFlags = mContactListFilterFlags;
	}

	/**
	 * Sets whether avatars shown in the list
	 * 
	 * @param showAvatars
	 */
	public void setShowAvatars(boolean showAvatars) {
		this.mShowAvatars = showAvatars;
	}

	/**
	 * Are avatars shown in the list
	 * 
	 * @return
	 */
	public boolean getShowAvatars() {
		return mShowAvatars;
	}

	@Override
	public int getCount() {
		return mItems != null ? mItems.size() : 0;
	}

	@Override
	public ContactItem getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public int getPosition(ContactItem item) {
		return mItems.indexOf(item);
	}

	@Override
	public void remove(ContactItem item) {
		mItems.remove(item);
	}

	@Override
	public Filter getFilter() {
		Filter f = null;
		// The flag is raised when the filter is created, not when filtering starts. From then
		// until publishResults clears it, updateItemArray goes to mTempItems.
		mFilteringOngoing = true;
		// A text edit count of zero selects the flags-only filter and ignores the constraint. Any
		// other count selects the search filter.
		f = mTextEditCount == 0 ? new MyFilter() : new SearchFilter();
		return f;
	}

	/**
	 * UI container for contact item row
	 * 
	 */
	private class ViewHolder {
		public TextView mName;
		public ImageView mOnlineIcon;
		public PresenceStatusIconFrameSmall mStatusIconFrame;

		public TextView mAlphaText;
		public View mHeaderTextLayout;

		public ImageView mAvatar;

		public TextView mStatusText;
		public View mPresenceStatusLayout;
	}

	/**
	 * Filter implementation for presenting contacts
	 * 
	 */
	private class MyFilter extends Filter {
		@SuppressLint("NewApi")
		protected Filter.FilterResults performFiltering(CharSequence constraint) {
			// Initiate our results object
			Filter.FilterResults results = new Filter.FilterResults();
			RcsSettings settings = RcsSettings.getInstance();
			String ownNumber = settings.getUserProfileImsUserName();

			// We implement here the filter logic
			{
				List<ContactItem> filteredArrList = new ArrayList<ContactItem>();

				// Loop through contacts and store the needed on a list
				for (int i = 0; i < mOriginalItems.size(); i++) {
					ContactItem item = mOriginalItems.get(i);

					// Filter the contact by flags (ie. Silta, non-Silta)
					addItemToFilteredListByFlags(filteredArrList, item, ownNumber);
				}

				// Set the results
				results.count = filteredArrList.size();
				results.values = filteredArrList;
			}

			// Return the filtered list
			return results;
		}

		@SuppressLint("NewApi")
		@Override
		protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
			if (results.values != null) {
				// publishResults runs on the UI thread. mItems is swapped before the alpha indexer
				// is rebuilt, so sections always describe the list being shown.
				mItems = (ArrayList<ContactItem>) results.values;
				notifyDataSetChanged();
			}
			if (mFilteringOngoing && mTempItems != null) {
				mOriginalItems = (ArrayList<ContactItem>) mTempItems.clone();
			}
			mTempItems = null;
			mFilteringOngoing = false;

			// Setup fast scroll alphabets on view
			setupAlphaIndexer();
		}
	}

	/**
	 * Filter for search text, matching names, aliases and phone numbers
	 * 
	 */
	private class SearchFilter extends Filter {
		@SuppressLint("NewApi")
		protected Filter.FilterResults performFiltering(CharSequence constraint) {
			// Initiate our results object
			Filter.FilterResults results = new Filter.FilterResults();

			// We implement here the filter logic
			{
				List<ContactItem> filteredArrList = new ArrayList<ContactItem>();
				RcsSettings settings = RcsSettings.getInstance();
				String ownNumber = settings.getUserProfileImsUserName();

				// Loop through contacts and store the ones wanted on a list
				for (int i = 0; i < mOriginalItems.size(); i++) {
					ContactItem item = mOriginalItems.get(i);

					String itemName = item.getPbName();
					String itemAlias = item.getAlias();

					// Search filter: filter for given search string
					if (constraint.length() == 0 || (itemName != null && itemName.toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault())))
					|| (itemAlias != null && item.getAlias().toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault())))) {
						addItemToFilteredListByFlags(filteredArrList, item, ownNumber);
					} else {
						try {
							String numberToCompare = new String(constraint.toString());
							boolean isNumber = false;
							// A query counts as a number only if it is longer than 2 characters
							// and every character is dialable.
							if (numberToCompare.length() > 2) {
								isNumber = true;
							}
							// Every character has to be dialable
							for (int ind = 0; isNumber && ind < numberToCompare.length(); ind++) {
								if (!PhoneNumberUtils.isDialable(numberToCompare.charAt(ind))) {
									isNumber = false;
									break;
								}
							}

							if (isNumber) {
								String phoneNumber = PhoneUtils.formatNumberToInternational(numberToCompare);
								boolean mNumberMatch = false;
								String primary = item.getPhoneNumber();
								if (primary != null) {
									primary = PhoneUtils.formatNumberToInternational(primary);

									// Both numbers are formatted the same way, then compared by
									// prefix. A formatted query "+123" matches a formatted primary
									// number "+12345", but not the reverse.
									if (primary.length() >= phoneNumber.length()) {
										int numberLength = phoneNumber.length();
										if (primary.substring(0, numberLength).equals(phoneNumber.substring(0, numberLength))) {
											mNumberMatch = true;
										}
									}
								}
								if (mNumberMatch) {
									addItemToFilteredListByFlags(filteredArrList, item, ownNumber);
								}
							}
						} catch (Exception e) {
						}
					}
				}

				// Set the results
				results.count = filteredArrList.size();
				results.values = filteredArrList;
			}

			// Return the filtered list
			return results;
		}

		@SuppressLint("NewApi")
		@Override
		protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
			if (results.values != null) {
				mItems = (ArrayList<ContactItem>) results.values;
				notifyDataSetChanged();
			}
			if (mFilteringOngoing && mTempItems != null) {
				mOriginalItems = (ArrayList<ContactItem>) mTempItems.clone();
			}
			mTempItems = null;
			mFilteringOngoing = false;

			// Setup fast scroll alphabets on view
			setupAlphaIndexer();

		}
	}


	/**
	 * Add item to filtered list based on filtering flags
	 * 
	 * @param filteredList
	 * @param item
	 * @param ownNumber 
	 */
	protected void addItemToFilteredListByFlags(List<ContactItem> filteredList, ContactItem item, String ownNumber) {
		int filterFlags = mContactListFilterFlags;
		boolean isSiltaContact = item.isRcsContact();
		boolean shouldAdd = true;

		// Contacts whose phone number equals the own IMS user name are excluded. Because equals is
		// called on ownNumber, an item without a number is kept.
		if (ownNumber != null) {
			// Skip the user's own number
			String phoneNumber = item.getPhoneNumber();
			
			if (ownNumber.equals(phoneNumber)) {
				shouldAdd = false;
			}
		} else {
			Log.d(DTAG, "own number is null");
		}

		if (shouldAdd) {
			// With FILTER_FLAG_ALL_CONTACTS (6) both kinds pass. With a mask of 0 nothing is
			// added.
			if (isSiltaContact && (filterFlags & FILTER_FLAG_SILTA_CONTACTS) == FILTER_FLAG_SILTA_CONTACTS) {
				// SILTA & showing also SILTA
				filteredList.add(item);
			} else if (!isSiltaContact && (filterFlags & FILTER_FLAG_NON_SILTA_CONTACTS) == FILTER_FLAG_NON_SILTA_CONTACTS) {
				// Non-SILTA & showing also non-SILTA
				filteredList.add(item);
			}
		}
	}

	/**
	 * Asynchronous task loading and setting a Bitmap for an image view
	 * 
	 */
	class BitmapLoaderTask extends AsyncTask<Void, Void, Bitmap> {
	
		/**
		 * The image view to be set
		 */
		private final WeakReference<ImageView> mImageViewReference;

		private ContactItem mContactItem = null;

		public BitmapLoaderTask(ImageView imageView, ContactItem contactItem) {
		
			mImageViewReference = new WeakReference<ImageView>(imageView);
			mContactItem = contactItem;
		}

		/**
		 * @return The contact ID associated with the contact to be loaded
		 */
		public String getContactId() {
		
			// This is the same key loadBitmap uses for the cache: contact id followed by icon
			// size. For example, id "17" with icon size 96 gives "1796".
			return (mContactItem != null ? mContactItem.getContactId() + String.valueOf(mContactItem.getIconSize()) : null);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
		
			Bitmap resultBitmap = null;

			InputStream is = null;
			try {
				// Open the photo input stream
				is = ContactsContract.Contacts.openContactPhotoInputStream(mContext.getContentResolver(), mContactItem.getUri());

				if (is != null) {
					Bitmap photo = BitmapFactory.decodeStream(is);
					if (photo != null) {

						int contactListAvatarWidth = mContext.getResources().getDimensionPixelSize(R.dimen.contact_list_avatar_size);

						resultBitmap = Bitmap.createScaledBitmap(photo, contactListAvatarWidth, contactListAvatarWidth, true);
					}
				}
			} catch (Exception ex) {
				// Exception while opening ims
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			return resultBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap targetBitmap) {
		
			// A cancelled task's result is discarded and never cached or shown.
			if (isCancelled()) {
				targetBitmap = null;
			}

			if (mImageViewReference != null && targetBitmap != null) {
				final ImageView imageView = mImageViewReference.get();
				final BitmapLoaderTask bitmapDownloaderTask = getBitmapLoaderTask(imageView);

				// The result is applied only if the view's current drawable still points at this
				// task. Once the row is recycled for another contact, its drawable points at a
				// newer task or none, and this bitmap is dropped and not cached.
				if (this == bitmapDownloaderTask) {
					if (imageView != null) {

						// Save the bitmap to memory cache
						addBitmapToMemoryCache(getContactId(), targetBitmap);

						// Set the image to view
						imageView.setImageDrawable(new RoundedRectBitmapDrawable(targetBitmap, mAvatarCornerRadius, 0));
					}
				}
			}
		}
	}

	static class ContactIconDrawable extends RoundedRectBitmapDrawable {

		/**
		 * Held weakly so a drawable left on a view does not keep a finished or cancelled task
		 * reachable.
		 */
		private final WeakReference<BitmapLoaderTask> mBitmapLoaderTaskReference;

		public ContactIconDrawable(Bitmap bitmap, int cornerRadius, int margin, BitmapLoaderTask bitmapWorkerTask) {
			super(bitmap, cornerRadius, margin);
			mBitmapLoaderTaskReference = new WeakReference<BitmapLoaderTask>(bitmapWorkerTask);
		}

		public BitmapLoaderTask getBitmapLoaderTask() {
			return mBitmapLoaderTaskReference.get();
		}
	}

	/**
	 * Load a contact image asynchronously to the given image view.
	 * 
	 * @param item
	 *            The contact item
	 * @param imageView
	 *            The image view
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	private void loadBitmap(ContactItem item, ImageView imageView) {
	
		if (cancelPotentialWork(item.getContactId(), imageView)) {
			Bitmap targetBitmap = getBitmapFromMemCache(item.getContactId() + String.valueOf(item.getIconSize()));

			if (targetBitmap != null) {
				imageView.setImageDrawable(new RoundedRectBitmapDrawable(targetBitmap, mAvatarCornerRadius, 0));
			} else {

				imageView.setImageDrawable(new RoundedRectBitmapDrawable(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bg_contact_list_empty_contact_image), mAvatarCornerRadius,
						0));
				final BitmapLoaderTask task = new BitmapLoaderTask(imageView, item);
				
				final ContactIconDrawable asyncDrawable = new ContactIconDrawable(mPlaceHolderBitmap, mAvatarCornerRadius, 0, task);
				// This drawable must stay the view's drawable while the task runs, because
				// getBitmapLoaderTask finds the pending task through it. It replaces the
				// placeholder set just above.
				imageView.setImageDrawable(asyncDrawable);
				
				// Load serially on API 11 and newer
				if (Build.VERSION.SDK_INT >= 11) {
					
					// On the serial executor, avatars load one at a time in request order.
					task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
				} else {

					task.execute((Void[]) null);
				}
			}
		}
	}

	/**
	 * Add drawable to memory cache
	 * 
	 * @param key
	 *            The hash code of contact id for the drawable to save
	 * @param bitmap
	 *            The bitmap to add
	 */
	@SuppressLint("NewApi")
	private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
	
		// Check API--
		if (11 < Build.VERSION.SDK_INT) {
			// An existing entry is never overwritten. Replacing it would call entryRemoved.
			if (getBitmapFromMemCache(key) == null) {
				getMemoryCache().put(key, bitmap);
			}
		} else {

			addBitmapToOldMemoryCache(key, bitmap);
		}
	}

	/**
	 * Old devices
	 * 
	 * @param key
	 *            The hash code of contact id for the drawable to save
	 * @param bitmap
	 *            The bitmap to add
	 */
	private void addBitmapToOldMemoryCache(String key, Bitmap bitmap) {
	
		HashMap<String, Bitmap> memoryCache = getOldMemoryCache();
		if (memoryCache != null) {
			memoryCache.put(key, bitmap);
		}
	}

	/**
	 * Get a bitmap from the cache matching the API level
	 */
	@SuppressLint("NewApi")
	private Bitmap getBitmapFromMemCache(String key) {
	
		return (11 < android.os.Build.VERSION.SDK_INT ? getMemoryCache().get(key) : (getOldMemoryCache() != null ? getOldMemoryCache().get(key) : null));
	}

	/**
	 * Cancel potential work
	 * 
	 * @param contactId
	 *            The contact id
	 * @param imageView
	 *            The target image view
	 * @return Whether a new load should be started
	 */
	public static boolean cancelPotentialWork(String contactId, ImageView imageView) {
	
		// Returns true when the view has no pending task, or when its pending task was cancelled
		// for a different contact. Returns false when the pending task already belongs to this
		// contact.
		boolean canWork = true;
		final BitmapLoaderTask bitmapWorkerTask = getBitmapLoaderTask(imageView);

		if (bitmapWorkerTask != null) {
			String currentContactId = bitmapWorkerTask.getContactId();
			if (currentContactId != contactId) {
				bitmapWorkerTask.cancel(true);
			} else {
				canWork = false;
			}
		}
		return canWork;
	}

	/**
	 * Get bitmap loader task instance assigned for an image view
	 * 
	 * @param imageView
	 *            The image view
	 * @return The bitmap loader task instance
	 */
	private static BitmapLoaderTask getBitmapLoaderTask(ImageView imageView) {
	
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof ContactIconDrawable) {
				final ContactIconDrawable asyncDrawable = (ContactIconDrawable) drawable;
				
				return asyncDrawable.getBitmapLoaderTask();
			}
		}
		return null;
	}
	
	@Override
	public int getPositionForSection(int sectionIndex) {
	
		// A section index past the end maps to the last row. Otherwise it maps to the first row
		// starting with that letter.
		return ((sectionIndex > mSections.length - 1) ? (mItems.size() - 1) : (mAlphaIndexer.get(mSections[sectionIndex])));
	}
	
	@Override
	public int getSectionForPosition(int position) {
	
		// Sections are scanned from the last one down, taking the first whose start row is
		// less than or equal to the position. For example, with A at 0 and B at 5, position 4
		// gives section 0 and position 5 gives section 1.
		int size = mSections.length - 1;
		int section = 0;
		
		while (size >= 0) {
		
			if (position >= mAlphaIndexer.get(mSections[size])) {
			
				section = size;
				break;
			}
			size--;
		}
		
		return section;
	}
	
	@Override
	public Object[] getSections() {
	
		return mSections;
	}
	
	HashMap<String, Integer> mAlphaIndexer = null;
	String[] mSections = null;
	
	/**
	 * Setup the data for fast scroll
	 */
	private void setupAlphaIndexer() {
	
		mAlphaIndexer = null;
		mSections = null;
		
		// Records the first row of each upper-cased first letter, which relies on mItems being
		// sorted by name. For example, "anna", "Bob", "bea" gives {A:0, B:1}. Every pbName must be
		// non-empty.
		mAlphaIndexer = new HashMap<String, Integer>();
		int size = mItems.size();
		for (int i = 0; i < size; i++) {
		
			String character = mItems.get(i).getPbName().substring(0, 1).toUpperCase(Locale.getDefault());
			if (!mAlphaIndexer.containsKey(character)) {
			
				mAlphaIndexer.put(character, i);
			}
		}
		
		Set<String> sectionLetters = mAlphaIndexer.keySet();
		ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
		// Letters are sorted in natural String order, so the section order may differ from the
		// item order for non-ASCII letters.
		Collections.sort(sectionList);
		
		mSections = new String[sectionLetters.size()];
		sectionList.toArray(mSections);
	}
}
