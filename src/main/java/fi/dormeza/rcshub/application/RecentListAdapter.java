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
import android.widget.TextView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.chat.ChatUtils;
import fi.dormeza.rcshub.utils.RoundedRectBitmapDrawable;
import fi.dormeza.rcshub.utils.TextFormatter;
import fi.dormeza.rcshub.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for recent list. 
 */
public class RecentListAdapter extends ArrayAdapter<RecentListItem> {
	private List<RecentListItem> mItems = null;
	private boolean mShowAvatars = true;
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private List<RecentListItem> mOriginalItems = null;
	private int mTextEditCount = 0;
	private LruCache<String, Bitmap> mMemoryCache;
	private Bitmap mPlaceHolderBitmap = null;
	private boolean mIsDualPane = false;
	private int mAvatarCornerRadius = 0;

	/**
	 * Constructor
	 * 
	 * @param context Context
	 * @param textViewResourceId ResourceId
	 * @param objects List of recent list items
	 * @param isDualPane Is UI in dual pane mode
	 */
	public RecentListAdapter(Context context, int textViewResourceId,
			List<RecentListItem> objects, boolean isDualPane) {
		super(context, textViewResourceId, objects);
		mLayoutInflater = LayoutInflater.from(context);
		mOriginalItems = objects;
		mContext = context;
		mIsDualPane = isDualPane;
		mAvatarCornerRadius = mContext.getResources().getDimensionPixelSize(R.dimen.contact_list_avatar_corner_radius);
	}

	/**
	 * Set if avatars should be shown
	 * 
	 * @param showAvatars show or not
	 */
	public void setShowAvatars(boolean showAvatars) {
		mShowAvatars = showAvatars;
	}

	/**
	 * Are avatars currently shown
	 * 
	 * @return shown or not
	 */
	public boolean getShowAvatars() {
		return mShowAvatars;
	}

	@Override
	public int getCount() {
		if (mOriginalItems != null && mTextEditCount == 0) {
			return mOriginalItems.size();
		} else if (mItems != null)
			return mItems.size();
		else
			return 0;
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View listItemView = convertView;

		if (listItemView == null) {
			listItemView = mLayoutInflater.inflate(R.layout.recent_list_item,
					null);
		}
		RecentListItem item = getItem(position);

		if (item != null) {
					
			TextView timeText = (TextView) listItemView
					.findViewById(R.id.textViewTime);
			timeText.setText(Utils.historyTimestampToString(mContext,
					item.getTimeStamp()));


			TextView messageText = (TextView) listItemView
					.findViewById(R.id.textViewMessage);
			int flags = 2;
			// If it's file transfer we are not setting links
			if (item.isFileTransfer()) {
				flags = 0;
			}
			messageText.setText(TextFormatter.format(item.getMessageText(), flags, mContext));

			
			TextView subjectText = (TextView) listItemView
					.findViewById(R.id.textViewRecentSubject);

			TextView nameText = (TextView) listItemView
					.findViewById(R.id.textViewRecentContactName);
			nameText.setVisibility(View.VISIBLE);
			
			if (item.getSubject() != null && item.getSubject().length() > 0 ) {
				subjectText.setText(TextFormatter.format(item.getSubject(), 2, mContext));
				subjectText.setVisibility(View.VISIBLE);
			} else if (item.getAlternativeSubjectSubject() != null && item.getAlternativeSubjectSubject().length() > 0) {
				subjectText.setText(item.getAlternativeSubjectSubject());
				subjectText.setVisibility(View.VISIBLE);
			} else {
				nameText.setVisibility(View.GONE);
				nameText = subjectText;
				nameText.setVisibility(View.VISIBLE);
			}
			
			if(item.getNameLabel() != null){
				if(item.getAlias() != null && item.getNameLabel().equalsIgnoreCase(item.getPhoneNumber()))
				{
					String aliasString = mContext.getString(R.string.contact_name_quotation_mark);
					nameText.setText(aliasString+ item.getAlias() + aliasString);
				} 
				else
				{
					nameText.setText(item.getNameLabel());
				}
			}
			else if (item.getName() != null)
			{
				nameText.setText(item.getName());	
			}
			else
			{
				if(item.getAlias() != null && !item.getAlias().equalsIgnoreCase(item.getPhoneNumber()))
				{
					String aliasString = mContext.getString(R.string.contact_name_quotation_mark);
					nameText.setText(aliasString + item.getAlias() + aliasString);
				} 
				else
				{
					nameText.setText(item.getPhoneNumber());
				}				
			}


			
			TextView headerText = (TextView) listItemView
					.findViewById(R.id.textViewHeader);
			if (item.getHeader() != null) {
				headerText.setText(item.getHeader());
				headerText.setVisibility(View.VISIBLE);
			} else {
				headerText.setVisibility(View.GONE);
			}

			TextView unreadMessages = (TextView) listItemView
					.findViewById(R.id.unreadMessages);
			int incrementNumberOfCount = item.getNumOfUnreadMessages(); 
			if (incrementNumberOfCount == 0) {
				unreadMessages.setVisibility(View.GONE);
			} else {
				unreadMessages.setText(mContext.getString(R.string.label_recent_unread_msg_counter, incrementNumberOfCount));
				unreadMessages.setVisibility(View.VISIBLE);
			}

			ImageView avatar = (ImageView) listItemView
					.findViewById(R.id.avatar);
			if (mShowAvatars) {
				avatar.setVisibility(View.VISIBLE);
				setContactBitmap(item, avatar);
			} else {
				avatar.setVisibility(View.GONE);
			}
			listItemView.setTag(new RecentListItem(item));
		  
		}
		if (mIsDualPane && listItemView != null) {
			listItemView.setPressed(true);
		}
		return listItemView;
	}
	
	/**
	 * Set edit text count
	 * 
	 * @param count count
	 */
	public void setTextEditCount(int count) {
		mTextEditCount = count;
		// getCount and getItem switch lists on the count, so the list view is told at once.
		notifyDataSetChanged();
	}
	
	/**
	 * Get edit text count 
	 * 
	 * @return edit text count
	 */
	public int getTextEditCount() {
		return mTextEditCount;
	}

	/**
	 * Remove item from set adapter item pool (original and filtered)
	 * @param item RecentListItem
	 */
	public void removeItem(RecentListItem item) {
		for (int i = 0; i < mOriginalItems.size(); i++) {
			if (compare(mOriginalItems.get(i), item)) {
				mOriginalItems.remove(i);
				break;
			}
		} 
		
		if (mTextEditCount != 0) {
			for (int i = 0; i < mItems.size(); i++) {
				if (compare(mItems.get(i), item)) {
					mItems.remove(i); 
					return;
				}
			}
		}
	}

	/**
	 * Compare two RecentListItems
	 * @param item1 RecentListItem
	 * @param item2 RecentListItem
	 * @return true if equal, false if not equal 
	 */
	private boolean compare(RecentListItem item1, RecentListItem item2) {
		return (item1.getName() == item2.getName() &&
				item1.getSessionId() == item2.getSessionId() &&
				item1.getContributionId() == item2.getContributionId() &&
				item1.getPhoneNumber() == item2.getPhoneNumber());
	}

	@Override
	public RecentListItem getItem(int position) {
		if (mTextEditCount == 0)
			return mOriginalItems.get(position);
		else
			return mItems.get(position);
	}

	/**
	 * Get all adapter items
	 * @return list of RecentListItems
	 */
	public List<RecentListItem> getAllItems() {
		return mOriginalItems;
	}

	@Override
	public Filter getFilter() {
		return new SearchFilter();
	}
	
	/**
	 * Set new item list to adapter. This clears existing ones.
	 * 
	 * @param items list of recent list items
	 */
	public void setItemsList(ArrayList<RecentListItem> items) {
		mOriginalItems = items;
	}
	
	/**
	 * Set contact image to given image view control
	 * 
	 * @param contactItem RecentListItem
	 * @param imageView image view control
	 */
	public void setContactImage (RecentListItem contactItem, ImageView imageView) {
		ContactItem item = ChatUtils.getContactItem(contactItem.getPhoneNumber());
		Bitmap bitmap = null;
		if (item != null && item.getUri() != null && item.getIconSize() != 0) {
			InputStream input = null;
			try {
				input = ContactsContract.Contacts.openContactPhotoInputStream(
						mContext.getContentResolver(), item.getUri());
				if (input != null) {
					Bitmap temp = BitmapFactory.decodeStream(input);
					if (temp != null) {
						int avatarSize = mContext.getResources().getDimensionPixelSize(R.dimen.contact_list_avatar_size);
						bitmap = Bitmap.createScaledBitmap(temp, avatarSize, avatarSize, true);
					}
				}
			} catch (Exception e) {
			} finally {
				if (input != null) {
					// close the input stream
					try {
						input.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		if(bitmap != null)
		{
			imageView.setImageDrawable(new RoundedRectBitmapDrawable(bitmap,
					mAvatarCornerRadius, 0));
		}
		else
		{
			imageView.setImageDrawable(new RoundedRectBitmapDrawable(
					BitmapFactory.decodeResource(
							mContext.getResources(),
							R.drawable.bg_contact_list_empty_contact_image),
					mAvatarCornerRadius, 0));
		}
	}

	
	// Set contact bitmap for image view 
	@SuppressLint({ "InlinedApi", "NewApi" })
	private void
	setContactBitmap(RecentListItem item, ImageView imageView) {

		if (Build.VERSION_CODES.HONEYCOMB >= android.os.Build.VERSION.SDK_INT){ 
			setContactImage(item, imageView);
		} else {
			int cornerRadius = mContext.getResources()
					.getDimensionPixelSize(R.dimen.contact_list_avatar_corner_radius);
			Bitmap bitmap = null;
			if (item.isGroupChatItem()) {
				// Handle group chat related icons
				imageView.setImageDrawable(new RoundedRectBitmapDrawable(
						BitmapFactory.decodeResource(
								mContext.getResources(),
								R.drawable.bg_contact_list_empty_group_image),
						cornerRadius, 0));
			} else {
				if (item.isCustomContact()) {
					// handle custom avatars (from default resources)
					if (item.getCustomContactPhotoname() != null) {
						InputStream ims = null;
						try {
							String tmp = item.getCustomContactPhotoname();
							ims = mContext.getAssets().open(tmp);
							Bitmap temp = BitmapFactory.decodeStream(ims);
							int avatarSize = mContext
									.getResources()
									.getDimensionPixelSize(
											R.dimen.contact_list_avatar_size);
							bitmap = Bitmap.createScaledBitmap(temp, avatarSize,
									avatarSize, true);
							imageView.setImageDrawable(new RoundedRectBitmapDrawable(bitmap,
											cornerRadius, 0));
							ims.close();
						} catch (IOException ex) {}
						if (ims == null) {
							try {
								String tmp = item.getCustomContactPhotoname();
								ims = mContext.openFileInput(tmp);
								Bitmap temp = BitmapFactory.decodeStream(ims);
								int avatarSize = mContext
										.getResources()
										.getDimensionPixelSize(
												R.dimen.contact_list_avatar_size);
								bitmap = Bitmap.createScaledBitmap(temp, avatarSize,
										avatarSize, true);
								imageView.setImageDrawable(new RoundedRectBitmapDrawable(
												bitmap, cornerRadius, 0));
								ims.close();
							} catch (IOException e) {
								imageView.setImageDrawable(new RoundedRectBitmapDrawable(
										BitmapFactory.decodeResource(
												mContext.getResources(),
												R.drawable.bg_contact_list_empty_contact_image),
										cornerRadius, 0));
							}
						}
					}
				} else {
					// for normal contacts, use cache to store contact's bitmap
					ContactItem contactItem = ChatUtils.getContactItem(item
							.getPhoneNumber());
					if (contactItem != null)
						bitmap = getBitmapFromMemCache(item.getPhoneNumber()
								+ String.valueOf(contactItem.getIconSize()));
					else
						bitmap = getBitmapFromMemCache(item.getPhoneNumber());
					if (bitmap != null) {
						imageView.setImageDrawable(new RoundedRectBitmapDrawable(bitmap,
								cornerRadius, 0));
						return;
					} 
					
					// Bitmap is not in cache
					imageView.setImageDrawable(new RoundedRectBitmapDrawable(
							BitmapFactory.decodeResource(
									mContext.getResources(),
									R.drawable.bg_contact_list_empty_contact_image),
							cornerRadius, 0));
				}
				
				// try to load contact's icon
				ContactItem contactItem = ChatUtils.getContactItem(item
						.getPhoneNumber());
				if (contactItem != null && contactItem.getUri() != null
						&& contactItem.getIconSize() != 0
						&& cancelPotentialWork(item.getPhoneNumber(), imageView)){
					if (bitmap == null) {
						final BitmapLoaderTask task = new BitmapLoaderTask(
								imageView, contactItem);
						final ContactIconDrawable asyncDrawable = new ContactIconDrawable(
								mPlaceHolderBitmap, cornerRadius, 0, task);
						imageView.setImageDrawable(asyncDrawable);
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
						else
							task.execute((Void[]) null);	
					}
				}
			}
		}
		
	}

	/**
	* Task for loading bitmap
	*/
	class BitmapLoaderTask extends AsyncTask<Void, Void, Bitmap> {

		private final WeakReference<ImageView> mImageViewReference;
		private ContactItem mContactItem = null;

		public BitmapLoaderTask(ImageView imageView, ContactItem item) {
			mImageViewReference = new WeakReference<ImageView>(imageView);
			mContactItem = item;

		}

		public String getPhoneNumber() {
			return (mContactItem != null) ? mContactItem.getPhoneNumber()
					: null;
		}


		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = null;
			InputStream input = null;
			try{
				if (!mContactItem.isCustomContact()) {
					input = ContactsContract.Contacts.openContactPhotoInputStream(mContext.getContentResolver(), mContactItem.getUri());
					if (input != null) {
						Bitmap temp = BitmapFactory.decodeStream(input);
						if (temp != null) {
							int avatarSize = mContext.getResources().getDimensionPixelSize(R.dimen.contact_list_avatar_size);
							bitmap = Bitmap.createScaledBitmap(temp, avatarSize , avatarSize, true);
						}
					}
				}
				else
				{
					// handle custom avatars (from default resources)
					try {
						String tmp = mContactItem.getCustomContactPhotoname();
						input = mContext.getAssets().open(tmp);
						Bitmap temp = BitmapFactory.decodeStream(input);
						int avatarSize = mContext.getResources()
								.getDimensionPixelSize(
										R.dimen.contact_list_avatar_size);
						bitmap = Bitmap.createScaledBitmap(temp, avatarSize,
								avatarSize, true);
					} catch (Exception ex) {}
					if (input == null) {
						try {
							String tmp = mContactItem.getCustomContactPhotoname();
							input = mContext.openFileInput(tmp);
							Bitmap temp = BitmapFactory.decodeStream(input);
							int avatarSize = mContext
									.getResources()
									.getDimensionPixelSize(
											R.dimen.contact_list_avatar_size);
							bitmap = Bitmap.createScaledBitmap(temp, avatarSize,
									avatarSize, true);
						} catch (IOException ioException) {
							ioException.printStackTrace();
						}
					}
					
				}
			}catch(Exception error){
			}finally{
				if (null != input) {
					// close the input stream
					try {
						input.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (isCancelled()) {
				bitmap = null;
			}

			if (mImageViewReference != null && bitmap != null) {
				final ImageView imageView = mImageViewReference.get();
				final BitmapLoaderTask bitmapLoaderTask = getBitmapLoaderTask(imageView);
				if (this == bitmapLoaderTask && imageView != null) {
					ContactItem contactItem = ChatUtils.getContactItem(getPhoneNumber());
					int cornerRadius = mAvatarCornerRadius;
					if(contactItem != null){
						addBitmapToMemoryCache(getPhoneNumber()
								+ String.valueOf(contactItem.getIconSize()),
								bitmap);
					}else{
						addBitmapToMemoryCache(getPhoneNumber(), bitmap);
					}
					imageView.setImageDrawable(new RoundedRectBitmapDrawable(bitmap,
							cornerRadius, 0));
				}
			}
		}
	}


	@SuppressLint("NewApi")
	private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (Build.VERSION_CODES.HONEYCOMB < android.os.Build.VERSION.SDK_INT) {
			if (getBitmapFromMemCache(key) == null) {
				getMemoryCache().put(key, bitmap);
			}
		}
	}

	@SuppressLint("NewApi")
	private Bitmap getBitmapFromMemCache(String key) {
		Bitmap bitmap = null;
		if (Build.VERSION_CODES.HONEYCOMB < android.os.Build.VERSION.SDK_INT) {
			bitmap = getMemoryCache().get(key);
		}
		return bitmap;
	}

	/**
	 * Cancel the image view's loading task if it loads another contact's bitmap
	 * 
	 * @param phoneNumber contact to check
	 * @param imageView ImageView
	 * @return true if a new loading may start, false if the same loading is already in progress
	 */
	public static boolean cancelPotentialWork(String phoneNumber,
			ImageView imageView) {
		final BitmapLoaderTask bitmapLoaderTask = getBitmapLoaderTask(imageView);

		if (bitmapLoaderTask != null) {
			final String bitmapData = bitmapLoaderTask.getPhoneNumber();
			// If bitmapData is not yet set or it differs from the new data
			if (bitmapData != phoneNumber) {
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

	// Drawable containing task data for bitmap loading
	static class ContactIconDrawable extends RoundedRectBitmapDrawable {
		private final WeakReference<BitmapLoaderTask> mBitmapLoaderTaskReference;

		public ContactIconDrawable(Bitmap bitmap,
				int cornerRadius, int margin, BitmapLoaderTask bitmapLoaderTask) {
			super(bitmap, cornerRadius, margin);
			mBitmapLoaderTaskReference = new WeakReference<BitmapLoaderTask>(
					bitmapLoaderTask);
		}

		public BitmapLoaderTask getBitmapLoaderTask() {
			return mBitmapLoaderTaskReference.get();
		}
	}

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

	@SuppressLint("NewApi")
	public LruCache<String, Bitmap> getMemoryCache() {
		if (Build.VERSION_CODES.HONEYCOMB < android.os.Build.VERSION.SDK_INT) {
			if (mMemoryCache == null) {
				// Get max available VM memory, exceeding this amount will
				// throw
				// an
				// OutOfMemory exception. Stored in kilobytes as LruCache takes
				// an int in its constructor.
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
						return bitmap.getByteCount() / 1024;
					}

					@Override
					protected void entryRemoved(boolean evicted, String key,
							Bitmap oldValue, Bitmap newValue) {
						// Not recycled: visible rows may still draw the removed bitmap.
					}

				};
			}
		} else {
			return null;
		}
		return mMemoryCache;
	}

	
	//
	//		FILTER
	//
	
	private class SearchFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			List<RecentListItem> filteredArrList = new ArrayList<RecentListItem>();

			for (int i = 0; i < mOriginalItems.size(); i++) {
				RecentListItem item = mOriginalItems.get(i);
				String contactName = item.getName();
				String alias = item.getAlias();
				String number = item.getPhoneNumber();
				if ((constraint.length() == 0)
						|| ((contactName != null)
								&& contactName.toLowerCase(Locale.getDefault())
										.contains(
												constraint.toString()
														.toLowerCase(
																Locale.getDefault())))
						|| (alias != null
								&& alias.toLowerCase(Locale.getDefault())
									.contains(
										constraint.toString()
													.toLowerCase(
															Locale.getDefault())))) {

					filteredArrList.add(item);
				} else if (((contactName == null) || (contactName.length() == 0))
						&& (number != null)
						&& number.toLowerCase(Locale.getDefault()).contains(
								constraint.toString().toLowerCase(
										Locale.getDefault()))) {

					filteredArrList.add(item);
				}
			}

			results.count = filteredArrList.size();
			results.values = filteredArrList;

			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {

			mTextEditCount = constraint.length();
			mItems = (ArrayList<RecentListItem>) results.values;
			notifyDataSetChanged();
		}
	}
}
