/*
 * Backs a list of chat contacts with a HashMap keyed by number strings, mapping list positions to
 * the map's key order and binding each row to a name, an inactivity label and a rounded avatar.
 * getView pulls each row through getItem, asks IContactListInterface whether the contact is
 * active, and tags the row with its ContactItem so a click is passed back to that interface. The
 * filter rebuilds the shown map from the interface's current participant list and full contact
 * map, then swaps it in on publish. mItems and mOriginalItems start out as the same map object.
 */
package fi.dormeza.rcshub.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.ContactItem;
import fi.dormeza.rcshub.utils.RoundedRectBitmapDrawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatContactListAdapter extends BaseAdapter implements Filterable{

	private static final String TAG = "ChatContactListAdapter";

	/**
	 * Layout resource inflated for each new row in getView.
	 */
	int 					mResource;
	private Context			mContext;			
	/**
	 * Map currently shown; publishResults replaces it, so row positions follow whatever map the
	 * last filter produced.
	 */
	private HashMap<String,ContactItem> mItems;		
	/**
	 * Source for filtering; each filter pass reassigns it from the interface, and while it is null
	 * every filter result is empty.
	 */
	private HashMap<String,ContactItem> mOriginalItems;	
	private IContactListInterface mContactsIf;
	/**
	 * Key snapshot that turns a position into a map key; its order is the HashMap's iteration
	 * order, not a sorted one.
	 */
	private String[] mKeys;
	/**
	 * Corner radius in pixels, read from a dimension resource and passed to every
	 * RoundedRectBitmapDrawable the adapter builds.
	 */
	private int mAvatarCornerRadius = 0; 


	/**
	 * Leaves every field unset, so getCount reports 0 because mItems is null.
	 */
	public ChatContactListAdapter(Context context, int textViewResourceId) {
	}

	public ChatContactListAdapter(IContactListInterface ContactsIf,Context context, int resource, int textViewResourceId,
			Map<String,ContactItem> items) {
		mResource = resource;
		mContext = context;
		mAvatarCornerRadius  = mContext.getResources().getDimensionPixelSize(R.dimen.contact_list_avatar_corner_radius);
		// The casts require the caller to pass a HashMap; any other Map implementation fails here
		// with a ClassCastException.
		mItems = (HashMap<String,ContactItem>)items;
		mOriginalItems = (HashMap<String,ContactItem>)items;
		mContactsIf = ContactsIf;

		mKeys = mItems.keySet().toArray(new String[items.size()]);
	}


	@Override
	public int getCount() {
		return mItems == null ? 0 : mItems.size() ;
	}


	@Override
	public ContactItem getItem(int position) {
		try{
			
			// Keys are recomputed on every call because a filter may have replaced mItems since
			// the last snapshot; positions at or past the size fall through to null.
			mKeys = mItems.keySet().toArray(new String[mItems.size()]);
			if(position < mItems.size())
			{
				Log.d(TAG,"if (position < mItems.size())");
				return mItems.get(mKeys[position]);
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}


		return null;
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids shift whenever the filter changes the map.
		return position;
	}

	/**
	 * Caches the row's child views in the convertView tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		public View 	rootLayout;
		public TextView itemView;
		public TextView inactivityView;
		public ImageView ChatContactlistPhoto;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d(TAG,"getView");
		final ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(mResource, null);
			holder = new ViewHolder();
			holder.itemView = (TextView) convertView
					.findViewById(R.id.chatContactListDisplayname);
			holder.inactivityView = (TextView) convertView
					.findViewById(R.id.chatContactListActivity);
			holder.ChatContactlistPhoto = (ImageView) convertView
					.findViewById(R.id.ChatContactlistPhoto);
			holder.rootLayout = convertView.findViewById(R.id.contact_item_layout);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Save contact for listener
		final ContactItem contact = getItem(position);

		if(contact != null)
		{
			// Inactive contacts get the visible inactive label; active ones clear and hide it so a
			// recycled row does not keep an earlier label.
			boolean bActive=mContactsIf.isActiveContact(contact.getPhoneNumber());
			Log.d(TAG,"building textview");
			if (holder.itemView != null) {
				
				Log.d(TAG,"setting displayname");
				holder.itemView.setText( ChatUtils.getDisplayForContactItem(contact));		
				
			}
			if((bActive==false)&&(holder.inactivityView!=null))
			{
				Log.d(TAG,"setting inactive text");
				holder.inactivityView.setText(mContext.getString(R.string.label_inactive));
				holder.inactivityView.setVisibility(View.VISIBLE);
			}
			else if(holder.inactivityView!=null)
			{
				Log.d(TAG,"hiding inactive text");
				holder.inactivityView.setText("");
				holder.inactivityView.setVisibility(View.GONE);


			}
			// set photo to item
			if(holder.ChatContactlistPhoto != null)
			{
				// Avatar choice runs in order: the coupies image, the silta image, the empty
				// placeholder when no phonebook name is set, then the contact's photo when it has
				// a URI and a positive icon size; the first match wins.
				Bitmap photo = null;
				
				// Stays true only when no fixed image was set and no photo decoded, for example a
				// phonebook contact with a null URI, and then triggers the placeholder below.
				boolean defaultPhoto=true;

				
				if (contact.isCoupiesContact() == true) {
					holder.ChatContactlistPhoto.setImageDrawable(new RoundedRectBitmapDrawable(BitmapFactory.decodeResource(mContext.getResources(),
										R.drawable.ic_contact_image_coupies), mAvatarCornerRadius, 0));
					
					defaultPhoto=false;
				} else if (contact.isNeusoftContact() == true) {
					holder.ChatContactlistPhoto.setImageDrawable(new RoundedRectBitmapDrawable(BitmapFactory.decodeResource(mContext.getResources(),
											R.drawable.ic_contact_image_silta), mAvatarCornerRadius, 0));
					
					defaultPhoto=false;
				}
				else if(contact.isPbNameSet()==false)
				{
					
					holder.ChatContactlistPhoto.setImageDrawable(new RoundedRectBitmapDrawable(BitmapFactory.decodeResource(mContext.getResources(),
										R.drawable.bg_contact_list_empty_contact_image), mAvatarCornerRadius, 0));
					
					defaultPhoto=false;	  		 
				}
				else if((contact.getUri() != null && contact.getIconSize()>0))
				{
					InputStream photoDataStream = null;
					try{
						
						// Read failures are caught and the stream is closed in finally; a failed
						// or null decode leaves photo null, so the placeholder is used.
						photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(mContext.getContentResolver(),contact.getUri());						
						if (photoDataStream != null) {
							photo = BitmapFactory.decodeStream(photoDataStream);						
						} 
					}
					catch(Exception e)
					{
						if (photo != null) {
							defaultPhoto=false;
						}
					}
					finally{
						if (photo != null) {
							defaultPhoto=false;
						}
						if(photoDataStream != null)try{photoDataStream.close();}catch(IOException e){}
					}
					if(photo!=null)
					{	   
						holder.ChatContactlistPhoto.setImageDrawable(new RoundedRectBitmapDrawable(photo, mAvatarCornerRadius, 0));
					}
				}
				
				if(photo==null && defaultPhoto==true)
				{	  		 
					holder.ChatContactlistPhoto.setImageDrawable(new RoundedRectBitmapDrawable(BitmapFactory.decodeResource(mContext.getResources(),
							R.drawable.bg_contact_list_empty_contact_image), mAvatarCornerRadius, 0));
				}
			}
			// The contact stored as the row's tag is what onContactClick reads back; any exception
			// from the click handler is swallowed.
			holder.rootLayout.setTag(contact);
			holder.rootLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						onContactClick(v);
					}
					catch(Exception e)
					{

					}
				}
			});	
		}
		return convertView;
	}

	public void onContactClick(View v) {

		ContactItem clickcontact = (ContactItem) v.getTag();
		mContactsIf.onContactClicked(clickcontact);
	}

	@Override
	public Filter getFilter() {
		return new MyFilter();
	}

	private class MyFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			HashMap<String,ContactItem> filteredMap = new HashMap<String,ContactItem>();
			if (mOriginalItems != null){
				List<String>currentContacts = mContactsIf.combineParticipantsList();
								
				String number; 
				mOriginalItems = mContactsIf.getChatContactsHashMap();
				
				for(int i = 0; i < currentContacts.size();i++)
				{
					number = currentContacts.get(i);
					if(number != null && mOriginalItems.containsKey(number)){
						filteredMap.put(number, mOriginalItems.get(number));
					}
				}

			}
			
			results.count = filteredMap.size();
			results.values = filteredMap;
			return results;			
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread, swapping in the filtered map and refreshing the list; the
			// next getItem rebuilds mKeys from it.
			mItems = (HashMap<String,ContactItem>)results.values;
			ChatContactListAdapter.this.notifyDataSetChanged();
		}		
	}

}
