/*
 * Checks whether a phone number belongs to any address book contact by using the platform phone
 * lookup provider.
 */
package fi.dormeza.rcshub.utils;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import fi.dormeza.rcshub.platform.AndroidFactory;

public class ContactUtils {

    /**
     * True when a contact of the device address book has this phone number.
     */
    public static boolean isNumberInAddressBook(String number) {
        // A null or empty number is answered with false without querying the provider.
        if (StringUtils.isEmpty(number)) {
            return false;
        }
        // Uri.encode keeps characters such as '+' or '#' from breaking the lookup path.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = AndroidFactory.getApplicationContext().getContentResolver().query(uri,
                new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);
        if (cursor == null) {
            return false;
        }
        try {
            // Any matching row is enough, and the cursor is closed on every path.
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }
}
