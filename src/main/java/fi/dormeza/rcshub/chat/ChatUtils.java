/*
 * Static chat helpers built around one process-wide cache, mRecentContacts, which maps a phone
 * number string to a ContactItem. Name lookups read that cache first, then the Android contacts
 * provider, then the latest display name stored by RichMessaging. Names taken from that last
 * source are wrapped in the localized quotation mark and written back through addAliasItem, so
 * later lookups hit the cache. The other helpers format timestamps, durations and call-log texts,
 * reduce SIP addresses to numbers and load contact avatars, with bundled placeholder drawables as
 * the fallback. Entries leave the cache only through replacement, removeContactPublicName or
 * clearRecentContacts.
 */
package fi.dormeza.rcshub.chat;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.ContactItem;
import fi.dormeza.rcshub.application.ContactPhoneNumbers;
import fi.dormeza.rcshub.platform.AndroidFactory;
import fi.dormeza.rcshub.provider.eab.ContactsManager;
import fi.dormeza.rcshub.provider.messaging.RichMessaging;
import fi.dormeza.rcshub.service.api.client.capability.Capabilities;
import fi.dormeza.rcshub.utils.TextFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ChatUtils {

    /**
     * Keyed by the exact number string, so "+12345" and "12345" are separate entries. Holds both
     * phonebook-named items and alias-only items created by addAliasItem.
     */
    private static HashMap<String, ContactItem> mRecentContacts = new HashMap<String, ContactItem>();

	/**
	 * Event codes 1 to 14, kept unique so that each one stands for a single event.
	 */
	public static final int STATE_API_CONNECTED = 1;
	public static final int STATE_API_DISABLED = 2;
	public static final int STATE_API_DISCONNECTED = 3;
	public static final int STATE_IMS_CONNECTED = 4;
	public static final int STATE_IMS_DISCONNECTED = 5;
	public static final int STATE_NEW_MESSAGE_RECEIVED = 6;
    public static final int STATE_MESSAGE_SENT = 7;
    public static final int STATE_MESSAGE_STATE_CHANGED = 8;
    public static final int STATE_SESSION_STARTED = 9;
    public static final int STATE_SESSION_ABORTED = 10;
    public static final int STATE_SESSION_TERMINATED = 11;
    public static final int STATE_INVITATION_DECLINED = 12;
    public static final int STATE_INVITATION_FAILED = 13;
    public static final int STATE_GROUP_CHAT_ENDED_NO_PARTICIPANTS = 14;
    
    public static final String CHAT_OPEN_VKB = "chatOpenVkb";
    
    static public String NEUSOFT_SINGLE_CHAT = "fi.dormeza.rcshub.CHAT";
    static public String NEUSOFT_CHAT_REFRESH_SESSION = "fi.dormeza.rcshub.CHAT_REFRESH";
    static public String NEUSOFT_GROUP_CHAT = "fi.dormeza.rcshub.GROUPCHAT";
    static public String NEUSOFT_GROUP_CHAT_INVITATION = "fi.dormeza.rcshub.GROUP_CHAT_INVITATION";
    
	public static String timestampToString(Context c, long timestamp) {
		String timeString = DateUtils.formatDateTime(c, timestamp,
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
		return timeString;
	}

	/**
	 * Negative input is clamped to zero, giving "00:00". The hour field appears only when
	 * non-zero: 3,725,000 ms gives 1 h, 2 min, 5 s and "1:02:05", while 65,000 ms gives "01:05".
	 */
	public static String millisecondsToDuration(Context c, long ms) {
		String timeString;
		if (ms < 0) {
			ms = 0;
		}
		int hr = (int) (ms / 1000 / 3600);
		int min = (int) ((ms / 1000 % 3600) / 60);
		int sec = (int) ((ms / 1000) % 60);

		if (hr > 0) {
			timeString = String.format(Locale.getDefault(), "%d:%02d:%02d", hr, min, sec);
		} else {
			timeString = String.format(Locale.getDefault(), "%02d:%02d", min, sec);
		}

		return timeString;
	}

	/**
	 * The video or voice label is placed into one of three templates. Status 2 uses the failed
	 * text, 17 and 28 both use the busy text, and any other status uses the outgoing text with the
	 * formatted duration.
	 */
	public static String createOutgoingVoipCallEventText(Context c,
			boolean isVQ, int status, long ms) {

		int typeResourceId;

		if (isVQ) {
			typeResourceId = R.string.log_msg_call_type_video;
		} else {
			typeResourceId = R.string.log_msg_call_type_voip;
		}

		String outgoingTxt = c.getResources().getString(typeResourceId);
		String retTxt;
		if (status == 2) {
			String txt = c.getResources().getString(R.string.log_msg_failed,
					outgoingTxt);
			retTxt = txt;
		} else if (status == 17) {
			String txt = c.getResources().getString(R.string.log_msg_busy,
					outgoingTxt);
			retTxt = txt;
		} else if (status == 28) {
			String txt = c.getResources().getString(R.string.log_msg_busy,
					outgoingTxt);
			retTxt = txt;
		} else {
			String durationTxt = millisecondsToDuration(c, ms);
			String txt = c.getResources().getString(R.string.log_msg_outgoing,
					outgoingTxt, durationTxt);
			retTxt = txt;
		}

		return retTxt;
	}

	/**
	 * Status 26 and 6 both give the missed text, 2 the failed text and 17 the rejected text. Any
	 * other status gives the incoming text with the formatted duration.
	 */
	public static String createIncomingVoipCallEventText(Context c,
			boolean isVQ, int status, long ms) {

		int typeResourceId;

		if (isVQ) {
			typeResourceId = R.string.log_msg_call_type_video;
		} else {
			typeResourceId = R.string.log_msg_call_type_voip;
		}
		String incomingTxt = c.getResources().getString(typeResourceId);
		String retTxt;

		if (status == 26) {
			String txt = c.getResources().getString(R.string.log_msg_missed,
					incomingTxt);
			retTxt = txt;
		} else if (status == 6) {
			String txt = c.getResources().getString(R.string.log_msg_missed,
					incomingTxt);
			retTxt = txt;
		} else if (status == 2) {
			String txt = c.getResources().getString(R.string.log_msg_failed,
					incomingTxt);
			retTxt = txt;
		} else if (status == 17) {
			String txt = c.getResources().getString(R.string.log_msg_rejected,
					incomingTxt);
			retTxt = txt;
		} else {
			String durationTxt = millisecondsToDuration(c, ms);
			String txt = c.getResources().getString(R.string.log_msg_incoming,
					incomingTxt, durationTxt);
			retTxt = txt;
		}

		return retTxt;
	}

	/**
	 * Strips SIP address.
	 * 
	 * @param unformatted
	 *            Full SIP address in format <sip:+10000000000@host.example>
	 * @return The number part of the address, so "<sip:+1@host>" gives "+1"
	 * 
	 */
	public static String stripSIPAddress(String unformatted) {
		String formatted = null;
		if (unformatted == null) {
			return formatted;
		}
		// The input must contain '@', or substring(0, -1) throws StringIndexOutOfBoundsException.
		// Tracing "<sip:+1@host>": removing "sip:" gives "<+1@host>", cutting at '@' gives "<+1",
		// and removing '<' gives "+1".
		formatted = unformatted.replace("sip:", "");
		String number = formatted.substring(0, formatted.indexOf("@"));
		formatted = number.replace("<", "");
		return formatted;
	}

	/**
	 * Scans every contact, and for each one that has a phone number queries its phone rows, so the
	 * cost grows with the size of the address book. Numbers must match as exact strings, and when
	 * several contacts match, the last one scanned wins. Returns null if none match.
	 */
	public static String getNameFromAddressbook(Context c, String mobileNumber) {
		String name = null;

		ContentResolver cr = c.getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
				null, null, null);
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				String id = cur.getString(cur
						.getColumnIndex(ContactsContract.Contacts._ID));
				String contactName = cur
						.getString(cur
								.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				if (Integer
						.parseInt(cur.getString(cur
								.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
					Cursor pCur = cr
							.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
									null,
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID
											+ " = ?", new String[] { id }, null);
					while (pCur.moveToNext()) {
						String phoneNo = pCur
								.getString(pCur
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						if (phoneNo.equals(mobileNumber)) {
							name = contactName;
						}
					}
					pCur.close();
				}
			}
		}
		cur.close();

		return name;
	}


	/**
	 * Gets public name for given contact.
	 * 
	 * @param mobileNumber the contact's phone number
	 * @param displayname fallback display name
	 * @return the address book name, the display name or the number
	 */
	public static String getContactPublicName(String mobileNumber,
			String displayname) {
		Context context = AndroidFactory.getApplicationContext();
		String csDisplayname = getNameFromAddressbook(context, mobileNumber);

		// A phonebook name equal to the number itself is treated as no name. Then a non-empty
		// display name is used, or else the number.
		if (csDisplayname == null || csDisplayname.equals(mobileNumber)) {
			if (displayname != null && displayname.length() > 0) {
				csDisplayname = displayname;
			} else {
				csDisplayname = mobileNumber;
			}
		}

		return csDisplayname;
	}

	public static CharSequence formatMessageWithTransparentSpaceOnLastLine(
			String txt, int flags, String ref, int textStyleRef, Context ctx) {

		SpannableStringBuilder result = TextFormatter.makeSpannableText(txt,
				flags, ctx);

		// Dont mess with the parameters if no timestamp and/or style.
		if (ref.length() > 0 && textStyleRef > 0) {

			int sSStartIndex = result.length();
			result.append(ref);
			int sSEndIndex = result.length();

			result.setSpan(new TextAppearanceSpan(ctx, textStyleRef),
					sSStartIndex, sSEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return result;
	}

	/**
	 * Lookup order is the cache (phonebook name or alias), then the contacts PhoneLookup provider,
	 * then RichMessaging's latest display name. That last name is quoted and cached, and if all
	 * sources fail the number itself is returned. Any exception is printed and the input number is
	 * returned.
	 */
	public static String getContactNameFromNumber(String number, Context ctx) {
		String r = null;
		try {
			String contactDisplayName = null;

			// First check if we have already a name for this contact
			contactDisplayName = getContactPublicName(number);
			if (contactDisplayName != null) {
				number = contactDisplayName;
			} else {
				Uri phoneUri = Uri.withAppendedPath(
						ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
						Uri.encode(number));
				Cursor c = ctx.getContentResolver().query(phoneUri, null, null,
						null, null);
				if (c != null) {
					if (c.moveToFirst()) {
						String displayName = c
								.getString(c
										.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
						contactDisplayName = displayName;
					}
					c.close();
				}

				if (contactDisplayName == null) {
                    String displayname = RichMessaging.getInstance().getLatestDisplayName(number);
                    if ( displayname != null ){
                        // Names that already start with a double quote are not wrapped again.
                        // addAliasItem makes the same check, so the cached alias gets one pair of
                        // marks.
                        if ( !displayname.startsWith("\"") ){
                            String quotationMark = ctx.getResources().getString(R.string.contact_name_quotation_mark);
                            displayname = quotationMark + displayname + quotationMark;

                        }
                        addAliasItem(ctx, number, displayname);
                    }
                    if ( displayname != null ){
                        contactDisplayName = displayname;
                    } else {
                        contactDisplayName = number;
                    }
                }

			}

			if (contactDisplayName != null) {
				r = contactDisplayName;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (r != null) {
			number = r;
		}
		return number;
	}

    /**
     * The caller's displayName is used only when the first overload found no name and so returned
     * null or the number itself. In that case it is quoted unless it already starts and ends with
     * a double quote. Otherwise this repeats the RichMessaging fallback; on any exception the
     * number is returned.
     */
    public static String getContactNameFromNumber(String number, String displayName, Context ctx) {
        String r = null;
        try {
            String contactDisplayName = null;

            // First check if we have already a name for this contact
            contactDisplayName = getContactNameFromNumber(number,ctx);
            if (contactDisplayName == null || contactDisplayName.equals(number) ) {
                if ( displayName != null && displayName.length() > 0 ){
                    String quotationMark = ctx.getResources().getString(R.string.contact_name_quotation_mark);
                    if ( !(displayName.startsWith("\"") && displayName.endsWith("\"")) ){
                        displayName = quotationMark + displayName + quotationMark;
                    }
                    contactDisplayName = displayName;

                } else {
                    String displayname = RichMessaging.getInstance().getLatestDisplayName(number);
                    if ( displayname != null ){
                        if ( !displayname.startsWith("\"") ){
                            String quotationMark = ctx.getResources().getString(R.string.contact_name_quotation_mark);
                            displayname = quotationMark + displayname + quotationMark;

                        }
                        addAliasItem(ctx, number, displayname);
                    }
                    if ( displayname != null ){
                        contactDisplayName = displayname;
                    } else {
                        contactDisplayName = number;
                    }
                }
            }

            if (contactDisplayName != null) {
                r = contactDisplayName;
            }

        } catch (Exception e) {
			e.printStackTrace();
		}

		if (r != null) {
			number = r;
		}
	    return number;
    }

    /**
     * Builds one ContactItem per number, in input order. A cached item is added as the same
     * instance held in the cache; an uncached number gets a new item with that number as its
     * single primary mobile number, and that item is not added to the cache.
     */
    public static ArrayList<ContactItem> createContactItemList(ArrayList<String> list, Context ctx) {
        ArrayList<ContactItem> participantContactItemList = new ArrayList<ContactItem>();
        for (int i = 0; i < list.size(); i++) {
            ContactItem ci = getContactItem(list.get(i));
            if (ci == null) {
                ArrayList<ContactPhoneNumbers> defaultNumberSet = new ArrayList<ContactPhoneNumbers>();
                ContactPhoneNumbers cpm = new ContactPhoneNumbers();
                ci = new ContactItem();
                cpm.setPhoneNumber(list.get(i));
                cpm.setPrimaryStatus(true);
                cpm.setPhoneNumberType(ctx
                        .getString(R.string.phoneTypeMobile));
                defaultNumberSet.add(cpm);
                ci.setPhoneNumList(defaultNumberSet);
            }
            participantContactItemList.add(ci);
        }
        return participantContactItemList;

    }

    /**
     * Cache-only lookup: the phonebook name if the item has one, else its alias, which may be
     * null. A null or uncached number returns null.
     */
    public static String getContactPublicName(String number) {
        String name = null;
        if ( number != null ){
            if ( mRecentContacts.containsKey(number)) {
                if ( mRecentContacts.get(number).isPbNameSet() ){
                    name = mRecentContacts.get(number).getPbName();
                } else {
                    name = mRecentContacts.get(number).getAlias();
                }
            }
        }
        return name;
    }

    public static ContactItem getContactItem(String number) {
        ContactItem item = null;
        if ( number != null ){
            if ( mRecentContacts.containsKey(number) ) {
                item = mRecentContacts.get(number);
            }
        }
        return item;
    }

    /**
     * Falls back from phonebook name to alias to phone number; a null item gives null.
     */
    public static String getDisplayForContactItem(ContactItem item) {
        String display = null;
        if ( item==null ) {
            return null;
        } else if ( item.isPbNameSet() ) {
            display = item.getPbName();
        } else {
            if ( item.getAlias()!= null ) {
                display = item.getAlias();
            } else {
                display = item.getPhoneNumber();
            }
        }
        return display;
    }

    /**
     * Replaces any entry for the item's phone number with new ContactItem(item).
     */
    public static void setContactItem(ContactItem item ) {
        if ( mRecentContacts.containsKey(item.getPhoneNumber())) {
            mRecentContacts.remove(item.getPhoneNumber());
        }
        mRecentContacts.put(item.getPhoneNumber(), new ContactItem(item));
    }

    /**
     * Only numbers already in the cache are updated. Items for which the item's contact-type check
     * returns true keep their current capabilities.
     */
    public static void updateContactCapabilities(String phoneNumber, Capabilities myCapabilities) {
        if ( mRecentContacts.containsKey( phoneNumber) ) {
            ContactItem ci = mRecentContacts.get(phoneNumber);
            if ( !ci.isNeusoftContact() ) {
                ci.setCapabilities(myCapabilities);
                mRecentContacts.put(phoneNumber, ci );
            }
        }
    }

    /**
     * Ignores null or empty arguments. A cached item that has a phonebook name is never
     * overwritten. An item with no alias or a different alias is replaced with a new alias item,
     * and an unknown number gets one.
     */
    public static void changeDisplaynameIfNeeded(final Context ctx, String number, String displayname) {

        if ( number==null || number.length()==0 || displayname==null || displayname.length() == 0) {
            return;
        }

        try {

            if ( mRecentContacts.containsKey(number)) {
                ContactItem ci = mRecentContacts.get(number);
                if (!ci.isPbNameSet()) {
                    if ( ci.getAlias() == null || !ci.getAlias().equals(displayname)) {
                        addAliasItem(ctx, number, displayname);
                    }
                }
            } else {
                addAliasItem(ctx, number, displayname);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new item rather than changing an existing one, so it overwrites any cached entry
     * for the number. RCS status and capabilities are read again from ContactsManager. The alias
     * is wrapped in the quotation mark unless it already starts with a double quote.
     */
    private static void addAliasItem(Context ctx, String number, String aliasName) {
        ArrayList<ContactPhoneNumbers> numbers;
        boolean rcsStatus = false;
        Capabilities myCapabilities = null;

        rcsStatus = ContactsManager.getInstance().isRcsValidNumber(number);
        myCapabilities = ContactsManager.getInstance().getContactCapabilities(number);
        ContactItem ci = new ContactItem();

        if ( !aliasName.startsWith("\"") ) {
            String quotationMark = ctx.getResources().getString(R.string.contact_name_quotation_mark);
            aliasName = quotationMark + aliasName + quotationMark;

        }

        numbers = new ArrayList<ContactPhoneNumbers>();
        ContactPhoneNumbers cpNumbers = new ContactPhoneNumbers();

        cpNumbers.setPhoneNumber(number);
        cpNumbers.setPrimaryStatus(true);
        cpNumbers.setPhoneNumberType(ctx.getString(R.string.phoneTypeMobile));
        numbers.add(cpNumbers);

        ci.setAlias(aliasName);
        ci.setPhoneNumList(numbers);
        ci.setRcsContactStatus(rcsStatus);
        ci.setCapabilities(myCapabilities);

        mRecentContacts.put(number, ci);
    }


    public static void removeContactPublicName(String number) {
        if ( mRecentContacts.containsKey(number)) {
            mRecentContacts.remove(number);
        }
    }

    public static void clearRecentContacts() {
        if ( mRecentContacts !=null ) {
            mRecentContacts.clear();
        }
    }

    /**
     * Group chats and uncached numbers always get the placeholder drawable. Custom contacts load
     * their photo by name, first from assets and then from app-private files. Other contacts use
     * the contacts provider photo scaled to a square of contact_list_avatar_size pixels. Failures
     * are caught, and the matching placeholder is decoded when no bitmap results.
     */
    public static Bitmap getChatContactBitmap(Context context, String number,
                                                boolean isGroupChat) {
        Bitmap bitmap = null;
        try {
            if (!isGroupChat) {
                ContactItem contactItem = getContactItem(number);
                if (contactItem != null) {
                    if (contactItem.isCustomContact()) {
                        if (contactItem.getCustomContactPhotoname() != null) {
                            InputStream ims = null;
                            try {
                                String tmp = contactItem.getCustomContactPhotoname();
                                ims = context.getAssets().open(tmp);
                                bitmap = BitmapFactory.decodeStream(ims);
                                ims.close();
                            } catch (IOException e) {
                                // failed, try other path
                            }
                            // The private-file attempt runs only when opening the asset failed,
                            // leaving ims null. An asset that opened but decoded to null does not
                            // lead to a second attempt.
                            if (ims == null) {
                                try {
                                    String tmp = contactItem.getCustomContactPhotoname();
                                    ims = context.openFileInput(tmp);
                                    bitmap = BitmapFactory
                                            .decodeStream(ims);
                                    ims.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        // Normal contact
                        InputStream input = null;
                        try {
                            input = ContactsContract.Contacts
                                    .openContactPhotoInputStream(
                                            context.getContentResolver(),
                                            contactItem.getUri());
                            if (input != null) {
                                Bitmap temp = BitmapFactory.decodeStream(input);
                                if (temp != null) {
                                    int tempSize = context
                                            .getResources()
                                            .getDimensionPixelSize(
                                                    R.dimen.contact_list_avatar_size);
                                    bitmap = Bitmap.createScaledBitmap(temp,
                                            tempSize, tempSize, true);
                                }
                            }
                        } catch (Exception e) {
                        } finally {
                            if (input != null) {
                                input.close();
                            }
                        }
                    }
                } else {
                    Log.d("chatutils- getChatContactBitmap", "contact item null");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // May still return null if decoding the placeholder resource fails as well.
        if (bitmap == null) {
            int emptyImageId;
            if (isGroupChat) {
                emptyImageId = R.drawable.bg_contact_list_empty_group_image;
            } else {
                emptyImageId = R.drawable.bg_contact_list_empty_contact_image;
            }
            try {
                bitmap = BitmapFactory.decodeResource(context.getResources(), emptyImageId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

}
