/*
 * Builds one row per phone number of a contact for the contact card list, showing the number, its
 * type, an unread-message counter and action buttons whose icons, colors, clickability and
 * visibility follow that number's capability flags and adapter-wide settings. getView inflates a
 * VoIP or non-VoIP layout depending on RcsSettings, caches its views in a ViewHolder and attaches
 * click listeners once per inflated row. On every call it rewrites each button's position tag and
 * all row state, so a recycled row shows its current item. Clicks read the tag and forward the
 * position to the hosting activity, which must be a ContactsCardActivity.
 */
package fi.dormeza.rcshub.application;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.ipcall.IpCallCallStateListener;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.utils.PhoneUtils;

import java.util.List;

/**
 * Main adapter to take care of displaying contact details in Contacts Card UI.
 * 
 */
public class ContactsCardListAdapter extends ArrayAdapter<ContactsCardListItem> {

	/**
	 * A ViewHolder records the references to the views in a layout.
	 */
	public static class ViewHolder {
		protected TextView mPhoneNumber;
		protected TextView mPhoneNumberType;
		protected TextView mUnreadMessages;
		protected View mCallLayout;
		protected View mFtLayout;
		protected View mChatLayout;
		protected View mSmsLayout;
		/**
		 * These two layouts can be null when the inflated layout lacks their ids, so every use
		 * checks for null first.
		 */
		protected View mSiltaCallLayout;
		protected View mSiltaVideoCallLayout;
		protected View mInviteLayout;
		protected int mPosition;
	}

	/**
	 * Same list handed to ArrayAdapter; getView and setupListItems index into it directly by
	 * position.
	 */
	private List<ContactsCardListItem> mItems;
	private Activity mContactsCardActivity = null;
	/**
	 * Applies to every row, not per item: while false, the invite button shows on all rows.
	 */
	private boolean mIsRcsContact = false;
	/**
	 * Starts false, so the CS call and SMS row stays hidden until setTelephonySupportStatus(true)
	 * is called.
	 */
	private boolean mHasTelephony = false;
	/**
	 * Read once here, so a later settings change does not reach this adapter; because it is fixed,
	 * hiding the video button never has to be undone on a recycled row.
	 */
	private boolean mHasVideoCallSupport = false;

	/**
	 * Constructor
	 * 
	 * @param context Context
	 * @param items List of ContactsCardListItem
	 */
	public ContactsCardListAdapter(Activity context,
			List<ContactsCardListItem> items) {
		// Same layout choice as getView, which is overridden, so rows always come from the
		// inflation there.
		super(context, RcsSettings.getInstance().isVoipSessionSupported() ? R.layout.contacts_card_list_item_voip
				: R.layout.contacts_card_list_item, items);
		mItems = items;
		mContactsCardActivity = context;
		mHasVideoCallSupport = RcsSettings.getInstance().isIPVideoCallSupported();
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder viewHolder;
		// Only a freshly inflated row looks up its views and gets listeners; a recycled row reuses
		// the holder stored in its tag.
		if (rowView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater inflator = mContactsCardActivity
					.getLayoutInflater();
			rowView = inflator.inflate(RcsSettings.getInstance().isVoipSessionSupported() ? R.layout.contacts_card_list_item_voip
					: R.layout.contacts_card_list_item, null);
			viewHolder.mPosition = position;
			viewHolder.mPhoneNumber = (TextView) rowView
					.findViewById(R.id.number_text);
			viewHolder.mPhoneNumberType = (TextView) rowView
					.findViewById(R.id.number_type_text);
			viewHolder.mUnreadMessages = (TextView) rowView
					.findViewById(R.id.unreadMsgCounter);
			viewHolder.mFtLayout = rowView.findViewById(R.id.share_layout);
			viewHolder.mCallLayout = rowView.findViewById(R.id.cs_call_layout);
			viewHolder.mChatLayout = rowView.findViewById(R.id.chat_layout);
			viewHolder.mSmsLayout = rowView.findViewById(R.id.sms_layout);
			viewHolder.mSiltaCallLayout = rowView.findViewById(R.id.joyn_call_layout);
			viewHolder.mSiltaVideoCallLayout = rowView.findViewById(R.id.joyn_video_call_layout);
			viewHolder.mInviteLayout = rowView
					.findViewById(R.id.invite_to_silta_layout);
			// Tags must be set before any click, because every listener casts the clicked view's
			// tag to Integer.
			viewHolder.mCallLayout.setTag(position);
			viewHolder.mFtLayout.setTag(position);
			viewHolder.mChatLayout.setTag(position);
			viewHolder.mSmsLayout.setTag(position);
			if (viewHolder.mSiltaCallLayout != null) {
				viewHolder.mSiltaCallLayout.setTag(position);
			}
			if (viewHolder.mSiltaVideoCallLayout != null) {
				viewHolder.mSiltaVideoCallLayout.setTag(position);
			}
			viewHolder.mInviteLayout.setTag(position);
			// Listeners are attached once and read the position from the view's tag at click time
			// instead of capturing it, so a recycled row dispatches for whatever item it now
			// shows.
			setupButtonListeners(viewHolder);
			rowView.setTag(viewHolder);
		} else {
			// Assumes convertView is a row this adapter built, so its tag is a ViewHolder.
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.mPosition = position;
		viewHolder.mPhoneNumber.setText(mItems.get(position).phoneNumber());
		viewHolder.mPhoneNumberType.setText(mItems.get(position)
				.phoneNumberType());
		// A count of 3 shows the counter formatted with 3; 0 or less uses GONE, so the counter
		// takes no space.
		if (mItems.get(position).mUnreadMessageCount > 0) {
			viewHolder.mUnreadMessages.setVisibility(View.VISIBLE);
			viewHolder.mUnreadMessages
					.setText(mContactsCardActivity.getString(
							R.string.label_recent_unread_msg_counter,
							mItems.get(position).mUnreadMessageCount));
		} else {
			viewHolder.mUnreadMessages.setVisibility(View.GONE);
		}
		// Rewritten for recycled rows: a row first built for position 0 and reused at position 5
		// now carries tag 5, so its clicks go to item 5.
		viewHolder.mCallLayout.setTag(position);
		viewHolder.mFtLayout.setTag(position);
		viewHolder.mChatLayout.setTag(position);
		viewHolder.mSmsLayout.setTag(position);
		if (viewHolder.mSiltaCallLayout != null) {
			viewHolder.mSiltaCallLayout.setTag(position);
		}
		if (viewHolder.mSiltaVideoCallLayout != null) {
			viewHolder.mSiltaVideoCallLayout.setTag(position);
		}
		viewHolder.mInviteLayout.setTag(position);
		// Every piece of state is set in both directions because a recycled row still carries the
		// previous item's visibility and enabled state.
		setupListItems(rowView, position);
		// Depends on the adapter-wide flag, so all rows show or hide the invite button together.
		if (!mIsRcsContact) {
			viewHolder.mInviteLayout.setVisibility(View.VISIBLE);
		} else {
			viewHolder.mInviteLayout.setVisibility(View.GONE);
		}
		return rowView;
	}

	/**
	 * Sets the item icons & texts based on RCS capabilities
	 * 
	 * @param rowView
	 * @param position
	 */
	private void setupListItems(View rowView, int position) {
		// Views are looked up on each bind instead of through the holder; the joyn views are
		// touched only inside the VoIP branch below.
		ImageView ft = (ImageView) rowView.findViewById(R.id.ft_image);
		TextView ftText = (TextView) rowView.findViewById(R.id.ft_text);
		ImageView chat = (ImageView) rowView.findViewById(R.id.chat_image);
		TextView chatText = (TextView) rowView.findViewById(R.id.chat_text);
		ImageView joynCall = (ImageView) rowView
				.findViewById(R.id.joyn_call_image);
		TextView joynText = (TextView) rowView
				.findViewById(R.id.joyn_call_text);
		ImageView joynVideoCall = (ImageView) rowView
				.findViewById(R.id.joyn_video_call_image);
		TextView joynVideoText = (TextView) rowView
				.findViewById(R.id.joyn_video_call_text);
		ImageView smsImage = (ImageView) rowView
				.findViewById(R.id.sms_image);
		TextView smsText = (TextView) rowView.findViewById(R.id.sms_text);

		// hide silta-related elements if none of them is supported
		if ((!mItems.get(position).mRcsCapable) 
				&& (!mItems.get(position).mIpVoiceCallCapable) 
				&& (!mItems.get(position).mFtCapable)
				&& (!mItems.get(position).mIsImCapable)) {
			// The VoIP layout splits these buttons over two rows, the other layout uses one row.
			if (RcsSettings.getInstance().isVoipSessionSupported()) {
				rowView.findViewById(R.id.silta_call_and_chat_row).setVisibility(View.GONE);
				rowView.findViewById(R.id.live_video_and_ft_row).setVisibility(View.GONE);				
			} else {
				rowView.findViewById(R.id.chat_and_ft_row).setVisibility(View.GONE);
			}
		} else {
			if (RcsSettings.getInstance().isVoipSessionSupported()) {
				rowView.findViewById(R.id.silta_call_and_chat_row).setVisibility(View.VISIBLE);
				rowView.findViewById(R.id.live_video_and_ft_row).setVisibility(View.VISIBLE);
			} else {
				rowView.findViewById(R.id.chat_and_ft_row).setVisibility(View.VISIBLE);
			}
		}

		// if telephony is supported, check if the phone number is a valid
		// SMS address
		if (mHasTelephony) {
			rowView.findViewById(R.id.cs_call_and_sms_row).setVisibility(View.VISIBLE);
			boolean isPhoneNumberValidForSMS = (PhoneUtils
					.isWellFormedSmsAddress(mItems.get(position).phoneNumber()));
			// PhoneUtils.isWellFormedSmsAddress decides between the enabled and disabled icon and
			// text color.
			if (isPhoneNumberValidForSMS) {
				smsImage.setImageResource(R.drawable.ic_contact_details_button_text);
				smsImage.setEnabled(true);
				smsText.setTextColor(mContactsCardActivity.getResources().getColor(
						R.color.contacts_card_regular_button_text_enabled));
			} else {
				smsImage.setImageResource(R.drawable.ic_contact_details_button_text_disabled);
				smsImage.setEnabled(false);
				smsText.setTextColor(mContactsCardActivity.getResources().getColor(
						R.color.contacts_card_regular_button_text_disabled));
			}
		} else {
			rowView.findViewById(R.id.cs_call_and_sms_row).setVisibility(View.GONE);
		}

		// FT capability
		if (mItems.get(position).mFtCapable) {
			ft.setImageResource(R.drawable.ic_contact_details_button_share);
			ftText.setTextColor(mContactsCardActivity.getResources().getColor(
					R.color.contacts_card_silta_button_text_enabled));
			ft.setEnabled(true);
			rowView.findViewById(R.id.share_layout).setClickable(true);
			rowView.findViewById(R.id.share_layout).setBackgroundResource(
					R.drawable.bg_generic_clickable_selector);
		} else {
			ft.setImageResource(R.drawable.ic_contact_details_button_share_disabled);
			ftText.setTextColor(mContactsCardActivity.getResources().getColor(
					R.color.contacts_card_silta_button_text_disabled));
			ft.setEnabled(false);
			rowView.findViewById(R.id.share_layout).setClickable(false);
			rowView.findViewById(R.id.share_layout).setBackgroundResource(
					android.R.color.transparent);
		}
		// IM capability
		if (mItems.get(position).mIsImCapable) {
			chat.setImageResource(R.drawable.ic_contact_details_button_chat);
			chatText.setTextColor(mContactsCardActivity.getResources().getColor(
					R.color.contacts_card_silta_button_text_enabled));
			chat.setEnabled(true);
			rowView.findViewById(R.id.chat_layout).setClickable(true);
			rowView.findViewById(R.id.chat_layout).setBackgroundResource(
					R.drawable.bg_generic_clickable_selector);
		} else {
			chat.setImageResource(R.drawable.ic_contact_details_button_chat_disabled);
			chatText.setTextColor(mContactsCardActivity.getResources().getColor(
					R.color.contacts_card_silta_button_text_disabled));
			chat.setEnabled(false);
			rowView.findViewById(R.id.chat_layout).setClickable(false);
			rowView.findViewById(R.id.chat_layout).setBackgroundResource(
					android.R.color.transparent);
		}

		// VoIP capability
		if (RcsSettings.getInstance().isVoipSessionSupported()) {
			// Enabled only if the number supports IP voice and IpCallCallStateListener reports no
			// active call; this is checked at bind time, so a row keeps its state until it is
			// bound again.
			if (mItems.get(position).mIpVoiceCallCapable
					&& !IpCallCallStateListener.isCallActive(mContactsCardActivity)) {
				joynCall.setImageResource(R.drawable.ic_contact_details_button_voip_call);
				joynText.setTextColor(mContactsCardActivity.getResources().getColor(
						R.color.contacts_card_silta_button_text_enabled));
				joynCall.setEnabled(true);
				rowView.findViewById(R.id.joyn_call_layout).setBackgroundResource(
						R.drawable.bg_generic_clickable_selector);
				rowView.findViewById(R.id.joyn_call_layout).setClickable(true);
			} else {
				joynCall.setImageResource(R.drawable.ic_contact_details_button_voip_call_disabled);
				joynText.setTextColor(mContactsCardActivity.getResources().getColor(
						R.color.contacts_card_silta_button_text_disabled));
				joynCall.setEnabled(false);
				rowView.findViewById(R.id.joyn_call_layout).setBackgroundResource(
						android.R.color.transparent);
				rowView.findViewById(R.id.joyn_call_layout).setClickable(false);
			}
			
			// hide video call button if IP video calls are not supported
			if (!mHasVideoCallSupport) {
				// The video button is hidden outright rather than shown disabled when the device
				// lacks IP video call support.
				rowView.findViewById(R.id.joyn_video_call_layout).setVisibility(View.GONE);
			} else {
				// Live video capability
				if (mItems.get(position).mIpVideoCallCapable
						&& !IpCallCallStateListener.isCallActive(mContactsCardActivity)) {
					joynVideoCall.setImageResource(R.drawable.ic_contact_details_button_video_call);
					joynVideoText
					.setTextColor(mContactsCardActivity.getResources().getColor(
							R.color.contacts_card_silta_button_text_enabled));
					joynVideoCall.setEnabled(true);
					rowView.findViewById(R.id.joyn_video_call_layout).setBackgroundResource(
							R.drawable.bg_generic_clickable_selector);
					rowView.findViewById(R.id.joyn_video_call_layout).setClickable(true);
				} else {
					joynVideoCall
					.setImageResource(R.drawable.ic_contact_details_button_video_call_disabled);
					joynVideoText
					.setTextColor(mContactsCardActivity.getResources().getColor(
							R.color.contacts_card_silta_button_text_disabled));
					joynVideoCall.setEnabled(false);
					rowView.findViewById(R.id.joyn_video_call_layout).setBackgroundResource(
							android.R.color.transparent);
					rowView.findViewById(R.id.joyn_video_call_layout).setClickable(false);
				}				
			}
		}
	}

	/**
	 * Each handler casts mContactsCardActivity to ContactsCardActivity; the constructor accepts
	 * any Activity, so a host of another type throws ClassCastException on the first click.
	 */
	private void setupButtonListeners(ViewHolder viewHolder) {
		viewHolder.mCallLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				((ContactsCardActivity) mContactsCardActivity)
						.callButtonClick(position);
			}
		});
		viewHolder.mChatLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				((ContactsCardActivity) mContactsCardActivity)
						.chatButtonClick(position);
			}
		});
		viewHolder.mSmsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				((ContactsCardActivity) mContactsCardActivity)
						.sendSMSButtonClick(position);
			}
		});
		if (viewHolder.mSiltaCallLayout != null) { // only for voip. otherwise
			// crashes
			viewHolder.mSiltaCallLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					((ContactsCardActivity) mContactsCardActivity)
							.joynCallButtonClick(position, false);
				}
			});			
		}
		// Uses the same activity method as the voice button, with true selecting a video call.
		if (viewHolder.mSiltaVideoCallLayout != null) { // only for voip. otherwise
			// crashes
			viewHolder.mSiltaVideoCallLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					((ContactsCardActivity) mContactsCardActivity)
							.joynCallButtonClick(position, true);
				}
			});			
		}
		viewHolder.mFtLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				((ContactsCardActivity) mContactsCardActivity)
						.sendFileButtonClick(position);
			}
		});
		viewHolder.mInviteLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				((ContactsCardActivity) mContactsCardActivity)
						.inviteToSiltaButtonClick(position);
			}
		});
	}

	/**
	 * Set if the current contact has RCS capability
	 * 
	 * @param isRcsContact True if the current contact has RCS capability.
	 */
	public void setRcsContactStatus(boolean isRcsContact) {
		// Takes effect only for rows bound after this call.
		mIsRcsContact = isRcsContact;
	}

	/**
	 * Set if the device supports telephony
	 * 
	 * @param hasTelephonySupport True if the device supports telephony.
	 */
	public void setTelephonySupportStatus(boolean hasTelephonySupport) {
		// Controls the CS call and SMS row on every row bound after this call.
		mHasTelephony = hasTelephonySupport;
	}
}
