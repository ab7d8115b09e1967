/*
 * Binds contact items to the cells of an AbsListView of favorites, each showing a name, a square
 * rounded photo, a chat/SMS button, a call button, an unread counter and a presence icon. getView
 * inflates or recycles a cell and picks icons and clickability from the item's capabilities and
 * the cached registered/activated service flags. It stores the item and the chosen action in a
 * ButtonHolder tag on each clickable view, which the click handlers read back to open a chat, SMS
 * editor, VoIP or circuit call, or contact card. The shown list mItems is rebuilt by
 * FavoriteFilter from mOriginalItems, so the filter must run after the source list or filter flag
 * changes. Photos are scaled and cropped by ContactPhotoViewHolder only once the image view has a
 * measured size.
 */
package fi.dormeza.rcshub.application;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.FloatMath;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.chat.ChatUtils;
import fi.dormeza.rcshub.ipcall.IpCallCallStateListener;
import fi.dormeza.rcshub.ipcall.IpCallIntentApi;
import fi.dormeza.rcshub.ipcall.IpCallService;
import fi.dormeza.rcshub.presence.PresenceStatusIconFrameSmall;
import fi.dormeza.rcshub.presence.PresenceUtils;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.api.client.presence.PresenceInfo;
import fi.dormeza.rcshub.utils.NetworkUtils;
import fi.dormeza.rcshub.utils.PhoneUtils;
import fi.dormeza.rcshub.utils.RoundedRectBitmapDrawable;
import fi.dormeza.rcshub.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FavoriteFragmentAdapter extends ArrayAdapter<ContactItem> {
	private LayoutInflater mLayoutInflater;
	/**
	 * Unfiltered source list; FavoriteFilter clones it, so the filter never reorders or edits this
	 * list itself.
	 */
	private ArrayList<ContactItem> mOriginalItems;
	/**
	 * List actually shown and counted; it starts as the same object as mOriginalItems and is
	 * replaced by each published filter result.
	 */
	private ArrayList<ContactItem> mItems;
	private Context mContext = null;

	/**
	 * Cached copies of the service state, read in the constructor and refreshed by
	 * handleServiceStatusChanged; getView uses them to enable chat and VoIP icons.
	 */
	private boolean mIsActivated = false;
	private boolean mRegistered = false;	

	/**
	 * When true, the filter keeps only favorites that are also RCS contacts (plus isCoupiesContact
	 * items).
	 */
	private boolean mShowOnlySiltaContacts = false;
	private float mPhotoCornerRadiusRatio = 0.0f;

	/**
	 * Shared by every row: full-size params for real photos, and centered wrap-content params for
	 * the placeholder when a contact has no photo stream.
	 */
	RelativeLayout.LayoutParams mPhotoLayoutParams;
	RelativeLayout.LayoutParams mDefaultLayoutParams;

	/**
	 * Tag attached to the photo view and to each button so a click handler can recover the bound
	 * item and which action (chat versus SMS, VoIP versus circuit call) getView chose for it.
	 */
	public class ButtonHolder {
		public ContactItem mContactItem;
		public boolean mChat = false;
		public boolean mVoip = false;
	}

	public FavoriteFragmentAdapter(Context context, int textViewResourceId,
			ArrayList<ContactItem> list) {
		super(context, textViewResourceId, list);
		mRegistered = RcsSettings.getInstance().isServiceRegistered();
		mIsActivated = RcsSettings.getInstance().isServiceActivated();
		mLayoutInflater = LayoutInflater.from(context);
		mOriginalItems = list;
		mItems = list;
		mContext = context;

		TypedValue outValue = new TypedValue();
		// Read as a raw float resource value (no density conversion) and passed to every
		// RoundedRectBitmapDrawable as its corner radius ratio.
		mContext.getResources().getValue(R.vals.contact_avatar_corner_radius_ratio, outValue, false);  
		mPhotoCornerRadiusRatio = outValue.getFloat();

		mPhotoLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		mDefaultLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mDefaultLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
	}

	private class ViewHolder {
		public TextView mName;
		public ContactPhotoViewHolder mPhotoViewHolder;
		public ImageButton mCommunicateButton;
		public ImageButton mCallButton;
		public TextView mUnreadMessageCounter;
		public PresenceStatusIconFrameSmall mStatusIconFrame;
	}

	/**
	 * Defers decoding and cropping of a row's photo until the ImageView has a non-zero size,
	 * because the target size is computed from the view's measured width and height minus padding.
	 */
	private class ContactPhotoViewHolder implements ViewTreeObserver.OnPreDrawListener, ViewTreeObserver.OnGlobalLayoutListener {
		private final static String DTAG = "ContactPhotoPreDrawListener";
		private ImageView mPhotoImageView;
		private Uri mPhotoUri = null;
		private Bitmap mPhoto;

		/**
		 * Both listeners are added here: pre-draw does the work once the view is measured, and
		 * global layout re-arms pre-draw after it has removed itself.
		 */
		public ContactPhotoViewHolder(ImageView imageView) {
			mPhotoImageView = imageView;
			mPhotoImageView.getViewTreeObserver().addOnPreDrawListener(this);
			mPhotoImageView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		}

		public void setPhoto(Bitmap bitmap) {
			mPhoto = bitmap;
			updateContactPhotoLayout();
		}

		/**
		 * Stores only the contact URI; the stream is opened and decoded later in
		 * updateContactPhotoLayout, which clears mPhoto so this branch is taken.
		 */
		public void setPhotoInputStream(Uri uri) {
			mPhoto = null;
			mPhotoUri = uri;
			updateContactPhotoLayout();
		}

		public ImageView getImageView() {
			return mPhotoImageView;
		}

		/**
		 * Keeps retrying on every draw pass until the view is measured; updateContactPhotoLayout
		 * then removes this listener so the work is done once per layout.
		 */
		public boolean onPreDraw() {
			if (mPhotoImageView != null && (mPhoto != null || mPhotoUri != null) && mPhotoImageView.getWidth() > 0 &&
					mPhotoImageView.getHeight() > 0) {
				updateContactPhotoLayout();
			}
			return true; //or false to cancel the current pass through the draw() function
		}

		@SuppressLint("NewApi")
		private void updateContactPhotoLayout() {
			if (mPhoto != null) {
				if (mPhotoImageView != null && mPhoto != null && mPhotoImageView.getWidth() > 0 &&
						mPhotoImageView.getHeight() > 0) {
					float photoRatio = ((float) mPhoto.getWidth()) / mPhoto.getHeight();
					float invPhotoRatio = ((float) mPhoto.getHeight()) / mPhoto.getWidth();

					int pw = mPhotoImageView.getWidth() - mPhotoImageView.getPaddingLeft() - mPhotoImageView.getPaddingRight();
					int ph = mPhotoImageView.getHeight() - mPhotoImageView.getPaddingTop() - mPhotoImageView.getPaddingBottom();
					int nw = pw;
					int nh = ph;

					if (pw < ph) {
						nh = (int) (nw * invPhotoRatio);
					} else if (pw > ph) {
						nw = (int) (nh * photoRatio);
					}

					Bitmap scaledPhoto = Bitmap.createScaledBitmap(mPhoto, nw, nh, true);
					int cropSize = nw < nh ? nw : nh;
					Bitmap croppedPhoto = Utils.cropBitmap(scaledPhoto, cropSize, cropSize);
					mPhotoImageView.setImageDrawable(
							new RoundedRectBitmapDrawable(croppedPhoto, mPhotoCornerRadiusRatio, 0, true));

					mPhotoImageView.getViewTreeObserver().removeOnPreDrawListener(this);
				}
			} else {
				try {
					if (mPhotoImageView != null && mPhotoUri != null && mPhotoImageView.getWidth() > 0 &&
							mPhotoImageView.getHeight() > 0) {

						InputStream photoInput = ContactsContract.Contacts.openContactPhotoInputStream(
								mContext.getContentResolver(),
								mPhotoUri,
								true);

						BitmapFactory.Options bmpOpts = new  BitmapFactory.Options();
						bmpOpts.inJustDecodeBounds = true;
						BitmapFactory.decodeStream(photoInput, null, bmpOpts);
						photoInput.close();

						float photoRatio =  ((float) bmpOpts.outWidth) / bmpOpts.outHeight;
						float invPhotoRatio = ((float) bmpOpts.outHeight) / bmpOpts.outWidth;

						int pw = mPhotoImageView.getWidth() - mPhotoImageView.getPaddingLeft() - 
								mPhotoImageView.getPaddingRight();
						int ph = mPhotoImageView.getHeight() - mPhotoImageView.getPaddingTop() - 
								mPhotoImageView.getPaddingBottom();
						int nw = pw;
						int nh = ph;

						if (pw < ph) {
							nh = (int) (nw * invPhotoRatio);
						} else if (pw > ph) {
							nw = (int) (nh * photoRatio);
						}

						// The smaller of the two ratios is at most 1, so the floor gives 1 for a
						// square photo and 0 otherwise; BitmapFactory treats sample sizes below 1
						// as 1.
						float ratio = Math.min(photoRatio, invPhotoRatio);

						bmpOpts.inJustDecodeBounds = false;
						bmpOpts.inSampleSize = (int) FloatMath.floor(ratio);

						photoInput = ContactsContract.Contacts.openContactPhotoInputStream(
								mContext.getContentResolver(),
								mPhotoUri,
								true);

						Bitmap photoBitmap = BitmapFactory.decodeStream(photoInput, null, bmpOpts);
						photoInput.close();


						Bitmap scaledPhoto = Bitmap.createScaledBitmap(photoBitmap, nw, nh, true);
						int cropSize = nw < nh ? nw : nh;
						Bitmap croppedPhoto = Utils.cropBitmap(scaledPhoto, cropSize, cropSize);
						mPhotoImageView.setImageDrawable(
								new RoundedRectBitmapDrawable(croppedPhoto, mPhotoCornerRadiusRatio, 0, true));

						mPhotoImageView.getViewTreeObserver().removeOnPreDrawListener(this);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					mPhotoUri = null;
					mPhotoImageView.setImageResource(R.drawable.ic_contact_details_empty_contact_image);
				}
			}
		}

		/**
		 * After each layout the view may have a new size, so the pre-draw listener is removed and
		 * added again; the removal first keeps it from being registered twice.
		 */
		public void onGlobalLayout() {
			// Re-register the pre-draw listener after every global layout
			mPhotoImageView.getViewTreeObserver().removeOnPreDrawListener(this);
			mPhotoImageView.getViewTreeObserver().addOnPreDrawListener(this);
		}
	}

	/**
	 * Uses the view-holder pattern: a new cell gets a fixed size from FavoritesFragment and its
	 * child views cached in a ViewHolder tag, while a recycled cell reuses that tag. Every binding
	 * rewrites icons, clickability and ButtonHolder contents, because a recycled cell still
	 * carries the previous item's state.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.favorite_item, null);
			// Set item size
			AbsListView.LayoutParams fragmentLayoutParams = new AbsListView.LayoutParams(
					FavoritesFragment.mItemWidthInPixels, FavoritesFragment.mItemHeightInPixels);
			convertView.setLayoutParams(fragmentLayoutParams);
			holder = new ViewHolder();
			holder.mName = (TextView)convertView.findViewById(R.id.fav_item_name_text);
			holder.mPhotoViewHolder = new ContactPhotoViewHolder(
					(ImageView) convertView.findViewById(R.id.fav_item_background));
			holder.mCommunicateButton = (ImageButton)convertView.findViewById(R.id.fav_item_chat_btn);
			holder.mCallButton = (ImageButton)convertView.findViewById(R.id.fav_item_call_btn);
			holder.mUnreadMessageCounter = (TextView) convertView.findViewById(
					R.id.unreadMsgCounter);
			holder.mStatusIconFrame = (PresenceStatusIconFrameSmall)convertView.findViewById(
					R.id.presenceStatusFrame);
			convertView.setTag(holder);
		}
		else{
			holder = (ViewHolder)convertView.getTag();
		}

		// Bind the data efficiently with the holder
		ContactItem item = mItems.get(position);
		boolean imCapability = false;
		if(item != null) {
			if(holder.mCommunicateButton != null) {
				// The ButtonHolder is created once per button and then reused and overwritten on
				// every rebind of the recycled cell.
				ButtonHolder buttonHolder = (ButtonHolder) holder.mCommunicateButton.getTag();
				if (buttonHolder == null) {
					buttonHolder = new ButtonHolder();
					holder.mCommunicateButton.setTag(buttonHolder);
				}

				if (item.getPhoneNumber() != null) {

					// For isCoupiesContact items the button is clickable exactly when IM sessions
					// are supported, while the enabled chat icon also needs the service to be
					// activated.
					if (item.isCoupiesContact()) {
						if ((item.getCapabilities() != null) && 
								(item.getCapabilities().isImSessionSupported())){
							imCapability = true;
						}
						if (imCapability && mIsActivated) {
							holder.mCommunicateButton.setImageResource(
									R.drawable.ic_favorite_item_button_chat );
						} else {
							holder.mCommunicateButton.setImageResource(
									R.drawable.ic_favorite_item_button_chat_disabled );
						}
						buttonHolder.mChat = imCapability;
						holder.mCommunicateButton.setClickable(imCapability);
					} else { // For non-Coupies contact
						if ((item.getCapabilities() != null) && 
								(item.getCapabilities().isImSessionSupported())
								&& mIsActivated){
							holder.mCommunicateButton.setImageResource(
									R.drawable.ic_favorite_item_button_chat );
							buttonHolder.mChat = true;
							holder.mCommunicateButton.setClickable(true);
						} else if (mContext.getPackageManager().hasSystemFeature(
								PackageManager.FEATURE_TELEPHONY) && 
								!RcsSettings.getInstance().getCustomerVariant().contains("airbus")) {
							holder.mCommunicateButton.setImageResource(
									R.drawable.ic_favorite_item_button_text );
							buttonHolder.mChat = false;
							holder.mCommunicateButton.setClickable(true);
						} else {
							holder.mCommunicateButton.setImageResource(
									R.drawable.ic_favorite_item_button_text_disabled );
							holder.mCommunicateButton.setClickable(false);
						}
					}
					// save item to holder.mCommunicateButton
					buttonHolder.mContactItem = item;
				} else {
					holder.mCommunicateButton.setImageResource(
							R.drawable.ic_favorite_item_button_text_disabled );
					holder.mCommunicateButton.setClickable(false);
				}
			}

			if(holder.mCallButton != null) {
				ButtonHolder buttonHolder = (ButtonHolder) holder.mCallButton.getTag();
				if (buttonHolder == null) {
					buttonHolder = new ButtonHolder();
					holder.mCallButton.setTag(buttonHolder);
				}

				// Calls are never offered for isCoupiesContact items or items without telephony
				// support; otherwise a phone number plus either device telephony or VoIP on the
				// current network is required.
				if (item.isCoupiesContact() || !item.isTelephonySupported()) {
					holder.mCallButton.setImageResource(
							R.drawable.ic_favorite_item_button_call_disabled );
					holder.mCallButton.setClickable(false);
				} else {
					if ((item.getPhoneNumber() != null) && 
							(mContext.getPackageManager().hasSystemFeature(
									PackageManager.FEATURE_TELEPHONY) || 
									NetworkUtils.isVoipSupportedInCurrentNetwork())) {
						holder.mCallButton.setClickable(true);
						buttonHolder.mContactItem = item;
						buttonHolder.mVoip = false;
						// used for establishing IP call
						if (NetworkUtils.isVoipSupportedInCurrentNetwork() && (item.getCapabilities() != null) && 
								(item.getCapabilities().isIPVoiceCallSupported())
								&& mIsActivated && mRegistered && !IpCallCallStateListener.isCallActive(mContext)){
							buttonHolder.mVoip = true;
							holder.mCallButton.setImageResource(
									R.drawable.ic_favorite_item_button_voip_call);
							// used for establishing call from Telephony service
						} else if (mContext.getPackageManager().hasSystemFeature(
								PackageManager.FEATURE_TELEPHONY)) {
							holder.mCallButton.setImageResource(
									R.drawable.ic_favorite_item_button_call);
							// A circuit call is made clickable only when the number is a
							// well-formed SMS address; otherwise the disabled icon replaces the
							// call icon just set.
							if (PhoneUtils.isWellFormedSmsAddress(item.getPhoneNumber())){
								holder.mCallButton.setClickable(true);
							} else {
								holder.mCallButton.setImageResource(
										R.drawable.ic_favorite_item_button_call_disabled);
								holder.mCallButton.setClickable(false);
							}
						} else {
							holder.mCallButton.setImageResource(
									R.drawable.ic_favorite_item_button_call_disabled );
							holder.mCallButton.setClickable(false);
						}

					} else {
						holder.mCallButton.setImageResource(
								R.drawable.ic_favorite_item_button_call_disabled );
						holder.mCallButton.setClickable(false);
					}
				}
			}

			if(holder.mPhotoViewHolder.getImageView() != null) {
				if (item.isCoupiesContact()) {
					holder.mPhotoViewHolder.getImageView().setLayoutParams(mPhotoLayoutParams);
					// Decodes the bundled bitmap on every bind; ContactPhotoViewHolder crops it
					// once the view is measured.
					holder.mPhotoViewHolder.setPhoto(BitmapFactory.decodeResource(mContext.getResources(),
							R.drawable.ic_contact_image_coupies));
				} else if (item.isCustomContact()) {
					holder.mPhotoViewHolder.getImageView().setLayoutParams(mPhotoLayoutParams);
					Bitmap image = null;
					if (item.getCustomContactPhotoname() != null) {
						InputStream ims = null;
						try {
							String name = item.getCustomContactPhotoname();
							ims = mContext.getAssets().open(name);
							image = BitmapFactory.decodeStream(ims);
							ims.close();
						} catch(IOException ex) {
						}

						// ims stays null only when the asset open threw, so the private-file
						// lookup runs only for names not found in assets.
						if (ims == null) {
							try {
								String name = item.getCustomContactPhotoname();
								ims = mContext.openFileInput(name);
								image = BitmapFactory.decodeStream(ims);
								ims.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}

					if (image != null) {
						holder.mPhotoViewHolder.setPhoto(image);
					} else {
						holder.mPhotoViewHolder.setPhoto(BitmapFactory.decodeResource(mContext.getResources(),
								R.drawable.ic_contact_details_empty_contact_image));
					}
				} else {
					// The photo stream is opened here only to test whether the contact has a photo
					// and then closed; the real decode happens later from the URI. With no stream,
					// the placeholder is centered at its own size rather than stretched.
					if (item.getUri() != null && item.getIconSize() > 0) {
						InputStream photoStream = null;
						try {
							photoStream = ContactsContract.Contacts.openContactPhotoInputStream(
									mContext.getContentResolver(), item.getUri(), true);
						} catch (Exception ex) {
							// No photo stream; the default image is used below
						} finally {
							if (photoStream != null) {
								holder.mPhotoViewHolder.getImageView().setLayoutParams(mPhotoLayoutParams);
								holder.mPhotoViewHolder.setPhotoInputStream(item.getUri());
							} else {
								holder.mPhotoViewHolder.getImageView().setLayoutParams(mDefaultLayoutParams);
								holder.mPhotoViewHolder.setPhoto(BitmapFactory.decodeResource(mContext.getResources(),
										R.drawable.ic_contact_details_empty_contact_image));
							}

							if (photoStream != null)
								try {photoStream.close();} catch(IOException e) {}
						}

					} else {
						holder.mPhotoViewHolder.getImageView().setLayoutParams(mPhotoLayoutParams);
						holder.mPhotoViewHolder.setPhoto(BitmapFactory.decodeResource(mContext.getResources(),
								R.drawable.ic_contact_details_empty_contact_image));
					}
				}

				// The photo view opens the contact card, so it is made clickable and given the
				// item only when the item has a phone number; otherwise the tag's item is cleared.
				ButtonHolder buttonHolder = (ButtonHolder) holder.mPhotoViewHolder.getImageView().getTag();
				if (buttonHolder == null) {
					buttonHolder = new ButtonHolder();
					holder.mPhotoViewHolder.getImageView().setTag(buttonHolder);
				}

				if (item.getPhoneNumber() != null) {
					holder.mPhotoViewHolder.getImageView().setClickable(true);
					buttonHolder.mContactItem = item;
				} else {
					holder.mPhotoViewHolder.getImageView().setClickable(false);
					buttonHolder.mContactItem = null;
				}
			}

			PresenceInfo pi = item.getPresenceInfo();
			// The presence icon is shown only when PresenceUtils allows it and the item has
			// presence info; otherwise the frame is removed from layout with GONE.
			if (PresenceUtils.shouldShowStatusIcon(item) && pi != null) {
				holder.mStatusIconFrame.setVisibility(View.VISIBLE);
				holder.mStatusIconFrame.updatePresenceIcon(item);
			} else {
				holder.mStatusIconFrame.setVisibility(View.GONE);
			}
			
			if(holder.mName != null) {
				holder.mName.setText(item.getPbName());
			}

			if (holder.mUnreadMessageCounter != null) {        	
				int counter = item.getUnreadMessageCount();
				// Counts above 99 are shown as 99, so 150 unread messages display as the formatted
				// string for 99; zero or negative hides the counter.
				if (counter > 0) {
					if(99 < counter) {
						counter = 99;
					}
					String counterStr = mContext.getString(R.string.label_recent_unread_msg_counter, counter);
					holder.mUnreadMessageCounter.setText(counterStr);
					holder.mUnreadMessageCounter.setVisibility(View.VISIBLE);
				} else {
					holder.mUnreadMessageCounter.setVisibility(View.GONE);
				}
			}
		}

		// Runs for every bound cell, including when the item is null.
		setButtonClickListeners(holder);
		return convertView;
	}

	@Override
	public int getCount() {
		// A null list, possible if a filter result ever publishes null, is reported as an empty
		// adapter.
		return mItems != null ? mItems.size() : 0;
	}

	@Override
	public Filter getFilter() {
		// A new filter is created on each call; it reads the adapter's current fields, so no state
		// is kept between filter runs.
		return new FavoriteFilter();
	}

	/**
	 * Only replaces the source list; the shown list stays unchanged until the filter is run again.
	 */
	public void setOriginalItems(ArrayList<ContactItem> list) {
		mOriginalItems = list;
	}

	public ArrayList<ContactItem> getFilteredItems() {
		return mItems;
	}

	public void setSiltaFilterFlag(boolean showOnlySiltaContacts) {
		mShowOnlySiltaContacts = showOnlySiltaContacts;
	}

	public boolean getSiltaFilterFlag() {
		return mShowOnlySiltaContacts;
	}

	/**
	 * Updates the cached service flags and re-runs the filter, whose published result calls
	 * notifyDataSetChanged so every visible cell is rebound with the new flags; the empty prefix
	 * is ignored by the filter.
	 */
	public void handleServiceStatusChanged(boolean isRegistered, boolean isActivated) {
		mIsActivated = isActivated;
		mRegistered = isRegistered;
		getFilter().filter("");
	}

	@SuppressLint("NewApi")
	private void onFavItemBackgroundClick(View v) {
		((SiltaFragmentActivity) mContext).enableHapticFeedBack(v);
		ButtonHolder buttonHolder = (ButtonHolder) v.getTag();
		if (buttonHolder != null) {
			ContactItem cacheInfo = buttonHolder.mContactItem;
			if (cacheInfo != null) {
				Utils.sendEventToTracker((Activity)mContext, Utils.EVENT_GATEGORY_CC_BUTTON, "FavoritesFragment"); //tracker
				Intent intent = ContactsCardActivity.createIntent(cacheInfo);
				if (Build.VERSION.SDK_INT >= 21) {
					mContext.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(
							(SiltaFragmentActivity)mContext).toBundle());
				} else {
					mContext.startActivity(intent);
				}
			}
		}
	}

	/**
	 * setOnClickListener makes a view clickable, so each view's clickability chosen in getView is
	 * read before the listener is attached and restored afterwards.
	 */
	private void setButtonClickListeners(ViewHolder holder) {
		if (holder != null) {
			if(holder.mPhotoViewHolder.getImageView() != null) {
				boolean clickable = holder.mPhotoViewHolder.getImageView().isClickable();
				holder.mPhotoViewHolder.getImageView().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onFavItemBackgroundClick(v);	  				 
					}
				});
				holder.mPhotoViewHolder.getImageView().setClickable(clickable);
			}

			if(holder.mCommunicateButton != null) {
				boolean clickable = holder.mCommunicateButton.isClickable();
				holder.mCommunicateButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onChatButtonClick(v);   
					}
				});
				holder.mCommunicateButton.setClickable(clickable);
			}

			if(holder.mCallButton != null) {
				boolean clickable = holder.mCallButton.isClickable();
				holder.mCallButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onCallButtonClick(v);   
					}
				});
				holder.mCallButton.setClickable(clickable);
			}
		}
	}

	/**
	 * mVoip, set in getView, selects between starting IpCallService with an outgoing IP call
	 * intent and an ACTION_CALL to a tel: URI; a missing activity to handle the call is ignored.
	 */
	private void onCallButtonClick(View v) {
		((SiltaFragmentActivity) mContext).enableHapticFeedBack(v);
		ButtonHolder buttonHolder = (ButtonHolder) v.getTag();
		ContactItem item = buttonHolder.mContactItem;
		if (item != null && item.getPhoneNumber() != null) {
			try {
				if(buttonHolder.mVoip) {
					Utils.sendEventToTracker((Activity)mContext, Utils.EVENT_GATEGORY_VOIP, "FavoritesFragment"); //tracker
					ChatUtils.setContactItem(item);
					Intent i = IpCallIntentApi.createOutgoingIpCallIntent(item.getPhoneNumber(), "");
					i.setClass(mContext.getApplicationContext(), IpCallService.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startService(i);
				} else {
					Utils.sendEventToTracker((Activity)mContext, Utils.EVENT_GATEGORY_CS_CALL , "FavoritesFragment"); //tracker
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse(("tel:" + item.getPhoneNumber())));
					mContext.startActivity(callIntent);
				}
			} catch (ActivityNotFoundException activityException) {}
		}
	}

	@SuppressLint("NewApi")
	private void onChatButtonClick(View v) {
		((SiltaFragmentActivity) mContext).enableHapticFeedBack(v);
		ButtonHolder buttonHolder = (ButtonHolder) v.getTag();
		ContactItem item = buttonHolder.mContactItem;
		if (item != null && item.getPhoneNumber() != null) {
            if(buttonHolder.mChat) {
                Utils.sendEventToTracker((Activity)mContext, Utils.EVENT_GATEGORY_OPEN_CHAT, "FavoritesFragment"); //tracker
                ChatUtils.setContactItem(item);
                Intent i = new Intent();

                 if (Utils.isDualPaneLayoutSupported(mContext)) {
                    i.setClass(mContext.getApplicationContext(), SiltaHomeActivity.class);
                    i.putExtra("openRecentView", true);
                } else {
                    i.setAction(ChatUtils.NEUSOFT_SINGLE_CHAT);
                }

                i.putExtra("contactItem", item);
                i.putExtra("chatOpenVkb", true);
                i.putExtra("isOriginator", true);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                if (Build.VERSION.SDK_INT >= 21) {
                    mContext.startActivity(i, ActivityOptions.makeSceneTransitionAnimation(
                            (SiltaFragmentActivity)mContext).toBundle());
                } else {
                    mContext.startActivity(i);
                }
            }
			else {
				Utils.sendEventToTracker((Activity)mContext, Utils.EVENT_GATEGORY_SEND_SMS, "FavoritesFragment"); //tracker
				Utils.openSmsEditorWithMessage(mContext, Arrays.asList(item.getPhoneNumber()), "", false);
			}
		}
	}

	/**
	 * performFiltering runs on the Filter's worker thread and publishResults on the UI thread, so
	 * mItems is replaced only on the UI thread just before notifyDataSetChanged.
	 */
	private class FavoriteFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();
			List<ContactItem> filterList = new ArrayList<ContactItem>();
			// Sorting a shallow clone leaves mOriginalItems in its caller's order while the result
			// comes out sorted.
			ArrayList<ContactItem> tempOriginals = (ArrayList<ContactItem>) mOriginalItems.clone();
			Collections.sort(tempOriginals, new PopularityComparator());

			int numOfContacts = tempOriginals.size();
			for(int i=0; i<numOfContacts; i++){
				ContactItem current = tempOriginals.get(i);
				// Example: a favorite that is not an RCS contact is kept in normal mode but
				// dropped when mShowOnlySiltaContacts is true; isCoupiesContact items are kept in
				// both modes.
				if (mShowOnlySiltaContacts) {
					if ((current.isFavorite() && current.isRcsContact()) ||
							current.isCoupiesContact()) {
						filterList.add(current);
					}
				} else {
					if (current.isCoupiesContact() || current.isFavorite()) {
						filterList.add(current);
					}
				}
			}

			results.count = filterList.size();
			results.values = filterList;
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence prefix, FilterResults results) {
			mItems = (ArrayList<ContactItem>) results.values;
			FavoriteFragmentAdapter.this.notifyDataSetChanged();
		}
	}
	
	private class PopularityComparator implements Comparator<ContactItem> {
		public PopularityComparator() {
		}
		/**
		 * Coupies contact must be the first and displays first,
		 * after that contact are sorted by alphabetically
		 */
		@Override
		public int compare(ContactItem arg0, ContactItem arg1) {
			// Returns -1 or 1 when exactly one side is an isCoupiesContact item; when both or
			// neither are, the phonebook names decide, ignoring case.
			if (arg0.isCoupiesContact() && !arg1.isCoupiesContact()) {
				return -1;
			} else if (arg1.isCoupiesContact() && !arg0.isCoupiesContact()) {
				return 1;
			}
			return arg0.getPbName().compareToIgnoreCase(arg1.getPbName());
		}	
	}
}
