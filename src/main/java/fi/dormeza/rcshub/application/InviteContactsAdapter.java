/*
 * Backs a contact picker list, keeping the full contact list in mOriginalItems and the rows shown
 * in mItems. A Filter rebuilds mItems from mOriginalItems by capability flags, optionally narrowed
 * by a name or alias search, and then rebuilds the section index. getView binds each row with its
 * name, letter header, presence status and avatar. Avatars of ordinary contacts load on an
 * AsyncTask and are kept in an LruCache on API 12 and later, or in a 15-entry LinkedHashMap below
 * API 11. getFilter raises mFilteringOngoing, so an updateItemArray call made while a filter runs
 * is held in mTempItems until publishResults applies it.
 */
package fi.dormeza.rcshub.application;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Overrides getCount, getItem, getPosition and remove to work on mItems, so the list handed to the
 * ArrayAdapter superclass is not what the rows show.
 */
public class InviteContactsAdapter extends ArrayAdapter<ContactItem> implements SectionIndexer {
	
	/*
	 * private int mContactListFilterFlags - contactCapability filter
	 * activateSelectionMode(int flags) - used private int flags
	 */
	public static final int FILTER_FLAG_SILTA_CONTACTS = 2;
	/**
	 * Bit flags tested with AND in addItemToFilteredListByFlags: 2 keeps contacts whose
	 * isRcsContact() is true and 4 keeps the rest.
	 */
	public static final int FILTER_FLAG_NON_SILTA_CONTACTS = 4;
	/**
	 * 2 | 4 = 6, which keeps both kinds of contact.
	 */
	public static final int FILTER_FLAG_ALL_CONTACTS = (FILTER_FLAG_SILTA_CONTACTS | FILTER_FLAG_NON_SILTA_CONTACTS);
	/**
	 * When set, a contact is also kept only if PhoneUtils.isWellFormedSmsAddress accepts its phone
	 * number; for example, 6 | 8 = 14.
	 */
	public static final int FILTER_FLAG_EXCLUDE_INVALID_SMS_RECIPIENTS = 8;
	
	/**
	 * Flags used by the filters while selection mode is off.
	 */
	private int mContactListFilterFlags = FILTER_FLAG_ALL_CONTACTS; 
	
	/**
	 * Rows currently shown; replaced by each filter's publishResults.
	 */
	private ArrayList<ContactItem> mItems;
	/**
	 * Source list that every filter run reads from; updateItemArray replaces it.
	 */
	private ArrayList<ContactItem> mOriginalItems;
	/**
	 * Replacement source list that arrived while a filter was running; applied and cleared in
	 * publishResults.
	 */
	private ArrayList<ContactItem> mTempItems;
	private Context mContext;
	private LayoutInflater layoutInflater;
	/**
	 * 0 makes getFilter return ContactsFilter, any other value returns SearchFilter.
	 */
	private int mTextEditCount = 0;

	/**
	 * Set by getFilter and cleared by publishResults; while true, updateItemArray writes to
	 * mTempItems instead of mOriginalItems.
	 */
	private boolean mFilteringOngoing = false;

	private int mAvatarCornerRadius = 0;

	public static final String DTAG = "InviteContactsAdapter";
	
	/**
	 * Memory cache for avatars
	 */
	private LruCache<String, Bitmap> mMemoryCache;
	/**
	 * Avatar cache used only below API 11, where getOldMemoryCache returns a map.
	 */
	private HashMap<String, Bitmap> mOldMemoryCache;
	
	/**
	 * Decoded once in the constructor and shown while an asynchronous avatar load is pending, or
	 * when a custom photo cannot be read.
	 */
	Bitmap mPlaceHolderBitmap = null;
	/**
	 * -1 means selection mode is off; any positive value turns it on and replaces
	 * mContactListFilterFlags during filtering.
	 */
	private int mSelectionModeFilterFlags = -1;
	/**
	 * Field initializers run after the superclass constructor, so getContext() already returns the
	 * context here.
	 */
	private int selectionColor = getContext().getResources().getColor(R.color.general_selection_background);
	private int bgColor = 0; // Transparent background color
	/**
	 * Placeholder avatar that holds a weak reference to its loading task, so the ImageView's
	 * current drawable records which load belongs to that row.
	 */
	static class ContactIconDrawable extends RoundedRectBitmapDrawable {
		private final WeakReference<BitmapLoaderTask> mBitmapLoaderTaskReference;

		public ContactIconDrawable(Bitmap bitmap, int cornerRadius,
				int margin, BitmapLoaderTask loaderTask) {
			super(bitmap, cornerRadius, margin);
			mBitmapLoaderTaskReference = new WeakReference<BitmapLoaderTask>(
					loaderTask);
		}

		public BitmapLoaderTask getBitmapLoaderTask() {
			return mBitmapLoaderTaskReference.get();
		}
	}
    
	/**
	 * Both lists start as shallow clones of items, so they hold the same ContactItem objects and
	 * selection flags set on one list show in the other.
	 */
	public InviteContactsAdapter(Context context, int resource, ArrayList<ContactItem> items) {
		super(context, resource, items);
		this.layoutInflater = LayoutInflater.from(context);
		mItems = (ArrayList<ContactItem>) items.clone();
		mOriginalItems = (ArrayList<ContactItem>) items.clone();
		mContext = context;
		mAvatarCornerRadius = mContext.getResources().getDimensionPixelSize(
				R.dimen.contact_list_avatar_corner_radius);
		mPlaceHolderBitmap = BitmapFactory
				.decodeResource(mContext.getResources(),
						R.drawable.bg_contact_list_empty_contact_image);
		// Must run after mItems is assigned, because the index is built from mItems.
		setupAlphaIndexer();
	}

	/**
	 * Clears only the LruCache. The pre-API-11 map is left as is, and getMemoryCache creates a new
	 * LruCache on its next call.
	 */
	@SuppressLint("NewApi")
	public void releaseBitmapCache() {

		// Release memory cache
		if (mMemoryCache != null) {
			mMemoryCache.evictAll();
		}
		mMemoryCache = null;
	}


	/**
	 * Returns null on API 11 and later, so callers must check for null before using it.
	 */
	private HashMap<String, Bitmap> getOldMemoryCache() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			return null;

		// Initialize memory cache if needed. This is pre-Android 3.0 caching.
		if (mOldMemoryCache == null) {
			// We maintain and access the cache on UI thread only, so no need to
			// synchronize on anything. Just reserve room to store up to 15 avatar icons.
			// The eldest entry is dropped automatically when the limit is exceeded.
			mOldMemoryCache = new LinkedHashMap<String, Bitmap>() {

				private static final long serialVersionUID = 1L;
				private static final int MAX_ENTRIES_IN_CACHE = 15;

				@Override
				protected boolean removeEldestEntry(
						Map.Entry<String, Bitmap> eldest) {
					// The map keeps insertion order, so putting a 16th avatar drops the one that
					// was added first.
					return size() > MAX_ENTRIES_IN_CACHE;
				}
			};

		}

		return mOldMemoryCache;
	}
	
	@SuppressLint("NewApi")
	private LruCache<String, Bitmap> getMemoryCache() {
		
		// Returns null below API 12, the first level where android.util.LruCache exists.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1)
			return null;
		
		// Initialize memory cache if needed. This is Android 3.1 caching
		if (mMemoryCache == null) {
			// Get max available VM memory, exceeding this amount will
			// throw an OutOfMemory exception. Stored in kilobytes as
			// LruCache takes an int in its constructor.
			final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

			// Use 1/8th of the available memory for our memory cache.
			final int cacheSize = maxMemory / 8;

			mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

				@SuppressLint("NewApi")
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// The cache size will be measured in kilobytes rather than
					// number of items.
					return bitmap.getByteCount() / 1024;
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

	private class ViewHolder {
		public TextView name;
		public ImageView onlineIcon;
		public TextView alphaText;
		public ImageView avatar;
		public TextView statusText;
		public PresenceStatusIconFrameSmall statusIconFrame;
		public View headerTextLayout;
		public View presenceStatusLayout;
	}
	
	/**
	 * Reuses the ViewHolder stored in the row's tag when convertView is recycled, so every branch
	 * below must set each view state again.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		if (view == null) {
			view = layoutInflater.inflate(R.layout.contact_item, null);

			holder = new ViewHolder();
			holder.name = (TextView) view.findViewById(R.id.contactName);
			holder.onlineIcon = (ImageView) view.findViewById(R.id.capabilityIcon);
			holder.statusIconFrame = (PresenceStatusIconFrameSmall) view.findViewById(R.id.presenceStatusFrame);
			holder.alphaText = (TextView) view.findViewById(R.id.alphabeticItemText);
			holder.headerTextLayout = view.findViewById(R.id.headerTextLayout);
			holder.avatar = (ImageView) view.findViewById(R.id.avatar);
			holder.statusText = (TextView) view.findViewById(R.id.presenceStatusText);
			holder.presenceStatusLayout = view.findViewById(R.id.presenceStatusContent);
			view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
		// A position past the end of mItems returns the inflated or recycled view unchanged.
		if (mItems.size() > position) {
			ContactItem item = mItems.get(position);
			if (item != null) {
				
				// Only selected rows in selection mode get the highlight colors; every other case
				// resets to the transparent background, so a recycled row doesn't keep an old
				// highlight.
				if (selectionModeEnabled()) {
					if (item.selected()){
						view.findViewById(R.id.contact_item_layout).setBackgroundColor(selectionColor);
						holder.name.setTextColor(view.getContext().getResources()
								.getColor(R.color.text_color_for_general_selection_background));
					} else {
						view.findViewById(R.id.contact_item_layout).setBackgroundColor(bgColor);
						holder.name.setTextColor(view.getContext().getResources()
								.getColor(R.color.text_color_for_general_background));
					}
				} else {
					holder.name.setTextColor(view.getContext().getResources()
							.getColor(R.color.text_color_for_general_background));
					view.findViewById(R.id.contact_item_layout).setBackgroundColor(bgColor);
				}
				
				// Every avatar source below is scaled to this square size.
				int avatarItemSize = mContext.getResources().getDimensionPixelSize(
						R.dimen.contact_list_avatar_size);
				
				// Two special contact kinds use bundled images, custom contacts use a named photo
				// file, and every other contact goes through the cached asynchronous loader.
				if (holder.avatar != null) {
					if (item.isCoupiesContact()) {
						/**
						 * Set Coupies contact avatar here
						 */
						Bitmap photo = Bitmap.createScaledBitmap(Utils
								.decodeResource(getContext(),
										R.drawable.ic_contact_image_coupies),
								avatarItemSize, avatarItemSize, true);
					
						final RoundedRectBitmapDrawable roundedBitmapDrawable = new RoundedRectBitmapDrawable(photo,
								mAvatarCornerRadius, 0 );
						holder.avatar.setImageDrawable(roundedBitmapDrawable);
					} else if (item.isNeusoftContact()) {
						/**
						 * Set Silta contact avatar here
						 */
						Bitmap photo = Bitmap.createScaledBitmap(Utils
								.decodeResource(getContext(),
										R.drawable.ic_contact_image_silta),
								avatarItemSize, avatarItemSize, true);
					
						final RoundedRectBitmapDrawable roundedBitmapDrawable = new RoundedRectBitmapDrawable(photo,
								mAvatarCornerRadius, 0 );
						holder.avatar.setImageDrawable(roundedBitmapDrawable);
					} else if (item.isCustomContact()) {
						/**
						 * Set customized contact avatar here
						 */
						if (item.getCustomContactPhotoname() != null) {
							// The photo name is first looked up in the app's assets; ims stays
							// null only when opening it there fails.
							InputStream ims = null;
							try {
								String tmp = item.getCustomContactPhotoname();
								ims = mContext.getAssets()
										.open(tmp);
								Bitmap photo = Bitmap
										.createScaledBitmap(
												BitmapFactory.decodeStream(ims),
												avatarItemSize, avatarItemSize,
												true);
								final RoundedRectBitmapDrawable roundedBitmapDrawable = new RoundedRectBitmapDrawable(
										photo, mAvatarCornerRadius, 0);
								holder.avatar
										.setImageDrawable(roundedBitmapDrawable);
								ims.close();
							} catch (IOException ex) {
							}
							// Otherwise the same name is read from the app's private file storage,
							// and the placeholder is shown if that also fails.
							if (ims == null) {
								try {
									String tmp = item
											.getCustomContactPhotoname();
									ims = mContext.openFileInput(tmp);
									Bitmap photo = Bitmap
											.createScaledBitmap(
													BitmapFactory
															.decodeStream(ims),
													avatarItemSize,
													avatarItemSize, true);
									final RoundedRectBitmapDrawable roundedBitmapDrawable = new RoundedRectBitmapDrawable(
											photo, mAvatarCornerRadius, 0);
									holder.avatar
											.setImageDrawable(roundedBitmapDrawable);
									ims.close();
								} catch (IOException ex) {
									holder.avatar.setImageDrawable(new RoundedRectBitmapDrawable(
											mPlaceHolderBitmap, mAvatarCornerRadius, 0));
								}
							}
						}
					} else {
						/**
						 * Load contact photo asynchronously
						 */
						loadBitmap(item, holder.avatar);
					}
				}
				if (holder.name != null) {
					holder.name.setText(ChatUtils.getDisplayForContactItem(item));
				}
				if (holder.onlineIcon != null) {
					if (item.isRcsContact()) {
						holder.onlineIcon.setVisibility(View.VISIBLE);
					} else {
						holder.onlineIcon.setVisibility(View.INVISIBLE);
					}
				}
				if (holder.headerTextLayout != null) {
					// Compares the next row's first letter with this row's shown first letter, so
					// the header appears below the last contact of a letter group. For example,
					// this row "Anna" and next row "Bob" show "B", while "Anna" and "Alex" hide
					// it. The last row always hides it.
					String nextContactFirstLetter = getNextContactFirstLetter(position + 1, holder.name.getText().toString().substring(0, 1));
					if(nextContactFirstLetter == null) {
						holder.headerTextLayout.setVisibility(View.GONE);
					} else {
						holder.headerTextLayout.setVisibility(View.VISIBLE);
						holder.alphaText.setText(nextContactFirstLetter.toUpperCase(Locale.getDefault()));
					}
				}

				/**
				 * Show content according to presence.
				 */
				PresenceInfo pInfo = item.getPresenceInfo();
				// Both the status text and the icon frame are hidden unless PresenceUtils allows
				// an icon and presence info exists.
				if ( PresenceUtils.shouldShowStatusIcon(item) && pInfo != null) {

					holder.presenceStatusLayout.setVisibility(View.VISIBLE);

					/**
					 * Show freetext only for presence relationship type 2
					 */
					if ((pInfo.getFreetext() != null)
							&& !pInfo.getFreetext().isEmpty()
							&& item.getPresenceRelationship() == ContactInfo.RCS_ACTIVE) {
						holder.statusText.setText(pInfo.getFreetext());
					}
					else {
						holder.statusText.setText("");
					}
					
					/**
					 * Set contact image according to presence if photo provided
					 */
					if (pInfo.getPhotoIcon() != null) {
						Bitmap photo = Bitmap.createScaledBitmap(Utils
								.getContactPhoto(getContext(),
										item.getPhoneNumber(), false),
								avatarItemSize, avatarItemSize, true);
						final RoundedRectBitmapDrawable roundedBitmapDrawable = new RoundedRectBitmapDrawable(
								photo, mAvatarCornerRadius, 0);
						holder.avatar
								.setImageDrawable(roundedBitmapDrawable);
					}
					
					/**
					 * Show presence icon
					 */
					holder.statusIconFrame.setVisibility(View.VISIBLE);
					holder.statusIconFrame.updatePresenceIcon(item);
				} else {
					holder.statusIconFrame.setVisibility(View.GONE);
					holder.presenceStatusLayout.setVisibility(View.GONE);
				}

				/**
				 * Show phone number for multiple rcs contact number
				 */
				if (holder.statusText != null) {
					// For contacts with several RCS numbers, the status line shows the number type
					// and number, replacing any free text set above.
					if (item.multipleRcsNumberStatus()) {
						holder.presenceStatusLayout.setVisibility(View.VISIBLE);
						holder.statusText.setVisibility(View.VISIBLE);
						holder.statusText.setTextColor(mContext.getResources()
								.getColor(R.drawable.selectable_background_text_color_selector_silta_light));
						holder.statusText
								.setText(mContext.getString(
										R.string.contact_selection_item_detail_phone_number,
										item.getPhoneNumberType(),
										item.getPhoneNumber()));
					} else {
						holder.statusText.setTextColor(mContext.getResources()
								.getColor(R.drawable.selectable_background_subtle_text_color_selector_silta_light));
					}
				}
			}
		}
		return view;
	}
    
	/**
	 * Returns null when position is past the end or the letters match ignoring case; otherwise
	 * returns the next contact's first letter in upper case.
	 */
	private String getNextContactFirstLetter(int position, String firstLetter) {
		String nextContactFirstLetter = null;
		if (position < mItems.size()) {
			nextContactFirstLetter = mItems.get(position).getPbName().substring(0, 1);
			if (nextContactFirstLetter != null && nextContactFirstLetter.equalsIgnoreCase(firstLetter)) {
				nextContactFirstLetter = null;
			} else {
				nextContactFirstLetter = nextContactFirstLetter.toUpperCase(Locale.getDefault());
			}
		}
		return nextContactFirstLetter;
	}

	/**
	 * Set by the caller before getFilter so the right filter type is chosen.
	 */
	public void setTextEditCount(int textEditCount) {
		mTextEditCount = textEditCount;
	}

	public int getTextEditCount() {
		return mTextEditCount;
	}
    
	/**
	 * Activates selection mode
	 * @param flags
	 */
	public void activateSelectionMode(int flags) {
		// Takes effect on the next filter run, not on the rows already shown.
		mSelectionModeFilterFlags = flags;
	}
    
	/**
	 * Exits selection mode
	 */
	public void exitSelectionMode() {
		// Clears every selection flag, so a later activateSelectionMode starts with nothing
		// selected.
		mSelectionModeFilterFlags = -1;
		/** 
		 * Reset selected contacts.
		 */
		clearCurrentSelections();
	}

	/**
	 * Walks mOriginalItems; because the filtered lists hold the same objects, rows in mItems are
	 * cleared too.
	 */
	private void clearCurrentSelections() {
		Iterator<ContactItem> i = mOriginalItems.iterator();
		while(i.hasNext()) {
			ContactItem contact = i.next();
			contact.setSelected(false);
		}
	}
    
	public boolean selectionModeEnabled() {
		// Only a positive value counts, so 0 also leaves selection mode off.
		return (mSelectionModeFilterFlags > 0);
	}
    
	/**
	 * Updates / replaces current content with new items
	 * @param items
	 */
	public void updateItemArray(ArrayList<ContactItem> items) {
		// Neither branch changes mItems; the new items only appear after the next filter run
		// publishes its results.
		if (mFilteringOngoing) {
			mTempItems = (ArrayList<ContactItem>) items.clone();
		}
		else {
			mOriginalItems = (ArrayList<ContactItem>) items.clone();
		}
	}
	
	public int getContactListFilterFlags() {
		return mContactListFilterFlags;
	}

	public void setContactListFilterFlags(int contactListFilterFlags) {
		mContactListFilterFlags = contactListFilterFlags;
	}

	@Override
	public int getCount() {
		// A null mItems counts as empty.
		return (mItems != null ? mItems.size() : 0);
	}

	@Override
	public ContactItem getItem(int position) {
		return mItems.get(position);
	}
	
	@Override
	public int getPosition(ContactItem item) {
		return mItems.indexOf(item);
	}
	
	/**
	 * Removes only from the rows shown; the contact stays in mOriginalItems and comes back on the
	 * next filter run.
	 */
	@Override
	public void remove(ContactItem object) {
		mItems.remove(object);
	}

	@Override
	public Filter getFilter() {
		// Marks filtering as started before the filter exists, so updateItemArray defers changes
		// from now until publishResults.
		mFilteringOngoing = true;
		return (mTextEditCount == 0 ? new ContactsFilter() : new SearchFilter());
	}
	
	/**
	 * Checks the contact type based on the set contact list filter and adds the item to list if it matches
	 * @param resultList
	 * @param item
	 * @param imsNumber
	 */
	protected void addItemToFilteredListByFlags(List<ContactItem> resultList, ContactItem item, String imsNumber) {
		
		// Applies, in order, the selection-mode exclusion list, the own-number check, the optional
		// SMS-address check and then the capability bits.
		int usedFlags = mContactListFilterFlags;
		
		if (selectionModeEnabled()) {
			// In selection mode, phone numbers listed in InviteContactsActivity's static exclusion
			// list are never offered, and the selection flags replace the list flags.
			if (InviteContactsActivity.mContactsToExcludeFromSelectionList != null && !InviteContactsActivity.mContactsToExcludeFromSelectionList.isEmpty()) {
				if (InviteContactsActivity.mContactsToExcludeFromSelectionList.contains(item.getPhoneNumber())) {
					return;
				}
			}
			
			usedFlags = mSelectionModeFilterFlags;
		}

		final boolean isSiltaContact = item.isRcsContact();

		// The user's own IMS user name is never listed. For example, with flags 14 an RCS contact
		// with a well-formed address is added, but with flags 4 the same contact is skipped.
		boolean isGoodForAdding = !(item.getPhoneNumber().equals(imsNumber));
		if(isGoodForAdding && (usedFlags & FILTER_FLAG_EXCLUDE_INVALID_SMS_RECIPIENTS) == FILTER_FLAG_EXCLUDE_INVALID_SMS_RECIPIENTS) {
			isGoodForAdding = PhoneUtils.isWellFormedSmsAddress(item.getPhoneNumber());
		}
		if (isGoodForAdding) {
			if (isSiltaContact && (usedFlags & FILTER_FLAG_SILTA_CONTACTS) == FILTER_FLAG_SILTA_CONTACTS) {
				resultList.add(item);
			} else if ((!isSiltaContact) && (usedFlags & FILTER_FLAG_NON_SILTA_CONTACTS) == FILTER_FLAG_NON_SILTA_CONTACTS) {
				resultList.add(item);
			}
		}
	
	}

	/**
	 * Keeps contacts whose phonebook name or alias contains the constraint ignoring case. An empty
	 * constraint keeps every contact that passes the flag checks.
	 */
	private class SearchFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			List<ContactItem> filteredArrList = new ArrayList<ContactItem>();
			// Read once per run, then passed to every flag check.
			String imsNumber = RcsSettings.getInstance().getUserProfileImsUserName();

			for (int i = 0; i < mOriginalItems.size(); i++) {
				ContactItem item = mOriginalItems.get(i);
				
				String nameFromContact = item.getPbName();
				String aliasName = item.getAlias();
				
				if (constraint.length() == 0) {
					addItemToFilteredListByFlags(filteredArrList, item, imsNumber);
				} else {
					if ((nameFromContact != null && nameFromContact.toLowerCase(Locale.getDefault()).contains(
							constraint.toString().toLowerCase(Locale.getDefault())))
							|| (aliasName != null && item.getAlias().toLowerCase(Locale.getDefault()).contains(
									constraint.toString().toLowerCase(Locale.getDefault())))) {

						addItemToFilteredListByFlags(filteredArrList, item, imsNumber);
					}
				}
			} // end of for loop
			results.count = filteredArrList.size();
			results.values = filteredArrList;
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Publishes first and then swaps in any deferred source list, so the rows shown still
			// come from the list that existed when filtering began.
			mItems = (ArrayList<ContactItem>) results.values;
			notifyDataSetChanged();
			setupAlphaIndexer();
			// mFilteringOngoing is cleared only after the swap, so an update arriving before this
			// point is not lost.
			if (mFilteringOngoing && mTempItems != null) {
				mOriginalItems = (ArrayList<ContactItem>) mTempItems.clone();				
			}
			mTempItems = null;
			mFilteringOngoing = false;
		}
	}

	/**
	 * Ignores the constraint text and filters only by flags and exclusions.
	 */
	private class ContactsFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			String imsNumber = RcsSettings.getInstance().getUserProfileImsUserName();
			List<ContactItem> filteredArrList = new ArrayList<ContactItem>();

			for (int i = 0; i < mOriginalItems.size(); i++) {
				ContactItem item = mOriginalItems.get(i);

				addItemToFilteredListByFlags(filteredArrList, item, imsNumber);
			} // end of for loop
			results.count = filteredArrList.size();
			results.values = filteredArrList;
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			mItems = (ArrayList<ContactItem>) results.values;
			// Same publish-then-swap order as SearchFilter.publishResults.
			setupAlphaIndexer();
			notifyDataSetChanged();
			if (mFilteringOngoing && mTempItems != null) {
				mOriginalItems = (ArrayList<ContactItem>) mTempItems.clone();
			}
			mTempItems = null;
			mFilteringOngoing = false;
		}
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	private void loadBitmap(ContactItem item, ImageView imageView) {
		// Nothing is started when this view already has a pending load for the same contact.
		if (cancelPotentialWork(item.getContactId(), imageView)) {
			Bitmap bitmap = getBitmapFromMemCache(item.getContactId());
			// A cache hit is drawn at once, without starting a task.
			if (bitmap != null) {
				final RoundedRectBitmapDrawable roundedBitmapDrawable = new RoundedRectBitmapDrawable(
						bitmap, mAvatarCornerRadius, 0);
				imageView.setImageDrawable(roundedBitmapDrawable);
			} else {
				/**
				 * Set default mockup based avatar image
				 */
				final RoundedRectBitmapDrawable defaultBitmapDrawable = new RoundedRectBitmapDrawable(
						BitmapFactory.decodeResource(
								mContext.getResources(),
								R.drawable.bg_contact_list_empty_contact_image),
						mAvatarCornerRadius, 0);
				imageView.setImageDrawable(defaultBitmapDrawable);

				BitmapLoaderTask task = new BitmapLoaderTask(imageView, item);
				// The placeholder drawable carries the task, so cancelPotentialWork and
				// onPostExecute can find it through the ImageView.
				final ContactIconDrawable asyncDrawable = new ContactIconDrawable(
						mPlaceHolderBitmap, mAvatarCornerRadius, 0, task);
				imageView.setImageDrawable(asyncDrawable);
				// On API 11 and later plain execute runs tasks one at a time, so the thread pool
				// lets several rows load at once.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							(Void[]) null);
				else
					task.execute((Void[]) null);
			}
		}
	}

	@SuppressLint("NewApi")
	private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// On API 12 and later a bitmap is stored only if its key is not already cached. Calls that
		// fall to the old-cache path on API 11 and later store nothing, because getOldMemoryCache
		// returns null there.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB
				&& getBitmapFromMemCache(key) == null)
			getMemoryCache().put(key, bitmap);
		else
			addBitmapToOldMemoryCache(key, bitmap);
	}

	private void addBitmapToOldMemoryCache(String key, Bitmap bitmap) {
		HashMap<String, Bitmap> oldMemoryCache = getOldMemoryCache();

		if (oldMemoryCache != null) {
			oldMemoryCache.put(key, bitmap);
		}
	}

	@SuppressLint("NewApi")
	private Bitmap getBitmapFromMemCache(String key) {
		// API 11 exactly has neither cache and always returns null, so every avatar is loaded
		// again.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
			return getMemoryCache().get(key);
		else if (getOldMemoryCache() != null)
			return getOldMemoryCache().get(key);
		else
			return null;
	}

	/**
	 * Returns true when the caller should start a new load. A pending load for a different contact
	 * id is cancelled first; a pending load for the same id makes it return false.
	 */
	public static boolean cancelPotentialWork(String contactId,
			ImageView imageView) {
		final BitmapLoaderTask bitmapLoaderTask = getBitmapLoaderTask(imageView);

		if (bitmapLoaderTask != null) {
			final String bitmapData = bitmapLoaderTask.getContactId();
			// If bitmapData is not yet set or it differs from the new data
			if (bitmapData != contactId) {
				// Cancel previous task
				bitmapLoaderTask.cancel(true);
			} else {
				// The same work is already in progress
				return false;
			}
		}
		// No task associated with the ImageView, or an existing task was
		// cancelled
		return true;
	}

	/**
	 * Returns null unless the view's current drawable is the placeholder made by loadBitmap.
	 */
	private static BitmapLoaderTask getBitmapLoaderTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof ContactIconDrawable) {
				final ContactIconDrawable ContactIconDrawable = (ContactIconDrawable) drawable;
				return ContactIconDrawable.getBitmapLoaderTask();
			}
		}
		return null;
	}

	class BitmapLoaderTask extends AsyncTask<Void, Void, Bitmap> {
		/**
		 * Weak, so a pending task does not keep a discarded row view in memory.
		 */
		private final WeakReference<ImageView> mImageViewReference;
		private ContactItem mContactItem = null;

		public BitmapLoaderTask(ImageView imageView, ContactItem item) {
			mImageViewReference = new WeakReference<ImageView>(imageView);
			mContactItem = item;
		}

		public String getContactId() {
			return (mContactItem != null ? mContactItem.getContactId() : null);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = null;
			InputStream input = null;
			try {
	            // The contact's photo stream is read off the UI thread; a contact with no photo
	            // gives a null stream and a null result.
	            input = ContactsContract.Contacts.openContactPhotoInputStream(mContext.getContentResolver(), mContactItem.getUri());
	            if (input != null) {
	            	
	            	Bitmap noCroppedBitmap = BitmapFactory.decodeStream(input);
	            	
	            	if (noCroppedBitmap != null) {
	            		int avatarItemSize = mContext.getResources().getDimensionPixelSize(R.dimen.contact_list_avatar_size);
	            		
	            		bitmap = Bitmap.createScaledBitmap(noCroppedBitmap, avatarItemSize, avatarItemSize, true);
	            	}

	            }
	        } catch (Exception e) {
	        } finally {
	        	try {
		            if (input != null) {
		                input.close();
		            }
	        	} catch(Exception e) {
	        		e.printStackTrace();
	        	}
	        }

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {

			// A cancelled task's result is dropped even if decoding finished.
			if (isCancelled()) {
				bitmap = null;
			}

			if (mImageViewReference != null && bitmap != null) {
				final ImageView imageView = mImageViewReference.get();
				final BitmapLoaderTask bitmapLoaderTask = getBitmapLoaderTask(imageView);
				// Applied only if this task is still the one attached to the view; a recycled row
				// showing another contact keeps its own avatar. The bitmap is cached only in this
				// case.
				if (this == bitmapLoaderTask && imageView != null) {
					addBitmapToMemoryCache(getContactId(), bitmap);
					final RoundedRectBitmapDrawable roundedBitmapDrawable = new RoundedRectBitmapDrawable(
							bitmap, mAvatarCornerRadius, 0);
					imageView.setImageDrawable(roundedBitmapDrawable);
				}
			}
		}
	}
 
	// Section indexer for ListView
	HashMap<String, Integer> mAlphaIndexer = null;
	/**
	 * mAlphaIndexer maps each first character to its first row in mItems, and mSections holds
	 * those characters sorted.
	 */
	String[] mSections = null;

	@Override
	public int getPositionForSection(int section) {
		int value = 0;
		try {
			// An out-of-range section, or a null map or array, is caught here and gives row 0.
			value = mAlphaIndexer.get(mSections[section]);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return value;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Every position reports section 0.
		return 0;
	}

	@Override
	public Object[] getSections() {
		return mSections;
	}

	/**
	 * Keys are case-sensitive and sorted in String order. For example, "Anna", "Bob", "bea" give
	 * A→0, B→1, b→2, and sections A, B, b, because upper case sorts first.
	 */
	private void setupAlphaIndexer() {
		mAlphaIndexer = null;
		mSections = null;
		mAlphaIndexer = new HashMap<String, Integer>();

		int size = mItems.size();
		for (int i = 0; i < size; i++) {
			String character = mItems.get(i).getPbName().substring(0, 1);
			if (!mAlphaIndexer.containsKey(character)) {
				mAlphaIndexer.put(character, i);
			}

		}
		// Sorting the first characters list
		Set<String> sectionLetters = mAlphaIndexer.keySet();
		ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
		Collections.sort(sectionList);
		mSections = new String[sectionLetters.size()];
		sectionList.toArray(mSections);
	}
}
