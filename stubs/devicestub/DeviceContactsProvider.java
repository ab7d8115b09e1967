// Stand-in for the device's contacts provider (authority com.android.contacts, android.provider.ContactsContract),
// which Robolectric does not have: a plain SQLite provider answering the URIs, columns, selections and sort
// orders the app uses (contacts, contacts/#, contacts/#/photo, contacts/as_vcard and as_multi_vcard, raw_contacts,
// data, data/#, data/phones, phone_lookup/<number>), the raw contact and data inserts, the starring update and the
// deletion of a contact.
// Each raw contact forms its own contact (no aggregation). Registered by the launcher and the tests as the device
// would have it: attach(context) and then ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, ...).
package devicestub;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.telephony.PhoneNumberUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DeviceContactsProvider extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int CONTACTS_ID = 2;
    private static final int CONTACTS_ID_PHOTO = 3;
    private static final int CONTACTS_AS_VCARD = 4;
    private static final int CONTACTS_AS_MULTI_VCARD = 5;
    private static final int RAW_CONTACTS = 6;
    private static final int RAW_CONTACTS_ID = 7;
    private static final int DATA = 8;
    private static final int DATA_ID = 9;
    private static final int PHONES = 10;
    private static final int PHONES_ID = 11;
    private static final int PHONE_LOOKUP = 12;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACTS_ID);
        MATCHER.addURI(a, "contacts/#/photo", CONTACTS_ID_PHOTO);
        MATCHER.addURI(a, "contacts/as_vcard/*", CONTACTS_AS_VCARD);
        MATCHER.addURI(a, "contacts/as_multi_vcard/*", CONTACTS_AS_MULTI_VCARD);
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACTS_ID);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/#", DATA_ID);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/phones/#", PHONES_ID);
        MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
    }

    /** Data rows joined with their raw contact and contact, as ContactsContract.Data shows them. */
    private static final String VIEW_DATA = "view_data";

    /** Columns of a phone_lookup row. */
    private static final String[] PHONE_LOOKUP_COLUMNS = { "_id", "lookup", "display_name", "has_phone_number",
            "photo_id", "starred", "number", "type", "label" };

    private SQLiteOpenHelper mHelper;
    private boolean mInBatch = false;

    /**
     * Creates the provider for the authority com.android.contacts and attaches it to the context
     * (this runs onCreate). Registering it with the content resolver is left to the caller.
     */
    public static DeviceContactsProvider attach(Context context) {
        DeviceContactsProvider provider = new DeviceContactsProvider();
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        info.exported = true;
        provider.attachInfo(context, info);
        return provider;
    }

    @Override
    public boolean onCreate() {
        // In memory: a fresh device address book per process.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT,"
                        + " display_name TEXT, has_phone_number INTEGER NOT NULL DEFAULT 0, photo_id INTEGER,"
                        + " starred INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " account_name TEXT, account_type TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                        + " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
                        + " is_super_primary INTEGER NOT NULL DEFAULT 0, data1 TEXT, data2 TEXT, data3 TEXT,"
                        + " data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT,"
                        + " data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB)");
                db.execSQL("CREATE VIEW " + VIEW_DATA + " AS SELECT data._id AS _id,"
                        + " data.raw_contact_id AS raw_contact_id, raw_contacts.contact_id AS contact_id,"
                        + " data.mimetype AS mimetype, data.is_primary AS is_primary,"
                        + " data.is_super_primary AS is_super_primary, data.data1 AS data1, data.data2 AS data2,"
                        + " data.data3 AS data3, data.data4 AS data4, data.data5 AS data5, data.data6 AS data6,"
                        + " data.data7 AS data7, data.data8 AS data8, data.data9 AS data9, data.data10 AS data10,"
                        + " data.data11 AS data11, data.data12 AS data12, data.data13 AS data13,"
                        + " data.data14 AS data14, data.data15 AS data15, contacts.lookup AS lookup,"
                        + " contacts.display_name AS display_name, contacts.has_phone_number AS has_phone_number,"
                        + " contacts.photo_id AS photo_id, contacts.starred AS starred,"
                        + " raw_contacts.account_name AS account_name, raw_contacts.account_type AS account_type"
                        + " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id"
                        + " JOIN contacts ON raw_contacts.contact_id = contacts._id"
                        + " WHERE raw_contacts.deleted = 0");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor cursor;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                cursor = db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case CONTACTS_ID:
                cursor = db.query("contacts", projection, and("_id=?", selection),
                        args(uri.getLastPathSegment(), selectionArgs), null, null, sortOrder);
                break;
            case CONTACTS_ID_PHOTO:
                // The contact's photo row, the super primary one first.
                cursor = db.query(VIEW_DATA, projection, and("contact_id=? AND mimetype=?", selection),
                        args(uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE, selectionArgs), null, null,
                        "is_super_primary DESC, _id", "1");
                break;
            case RAW_CONTACTS:
                cursor = db.query("raw_contacts", projection, and("deleted=0", selection), selectionArgs, null,
                        null, sortOrder);
                break;
            case RAW_CONTACTS_ID:
                cursor = db.query("raw_contacts", projection, and("_id=?", selection),
                        args(uri.getLastPathSegment(), selectionArgs), null, null, sortOrder);
                break;
            case DATA:
                cursor = db.query(VIEW_DATA, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case DATA_ID:
                cursor = db.query(VIEW_DATA, projection, and("_id=?", selection),
                        args(uri.getLastPathSegment(), selectionArgs), null, null, sortOrder);
                break;
            case PHONES:
                cursor = db.query(VIEW_DATA, projection, and("mimetype=?", selection),
                        args(Phone.CONTENT_ITEM_TYPE, selectionArgs), null, null, sortOrder);
                break;
            case PHONES_ID:
                cursor = db.query(VIEW_DATA, projection, and("mimetype=? AND _id=?", selection),
                        args(Phone.CONTENT_ITEM_TYPE, uri.getLastPathSegment(), selectionArgs), null, null,
                        sortOrder);
                break;
            case PHONE_LOOKUP:
                cursor = lookupPhone(db, uri.getLastPathSegment(), projection);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    /**
     * The phone rows whose number matches, compared the way the telephony code compares numbers.
     */
    private Cursor lookupPhone(SQLiteDatabase db, String number, String[] projection) {
        String[] columns = projection != null ? projection : PHONE_LOOKUP_COLUMNS;
        MatrixCursor result = new MatrixCursor(columns);
        Cursor phones = db.query(VIEW_DATA, new String[] { "contact_id", "lookup", "display_name",
                "has_phone_number", "photo_id", "starred", "data1", "data2", "data3" }, "mimetype=?",
                new String[] { Phone.CONTENT_ITEM_TYPE }, null, null, "_id");
        try {
            while (phones.moveToNext()) {
                if (!PhoneNumberUtils.compare(number, phones.getString(6))) {
                    continue;
                }
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    int index = indexOf(PHONE_LOOKUP_COLUMNS, columns[i]);
                    if (index < 0) {
                        // Only these nine columns are accepted. A projection that names any other
                        // PhoneLookup column, such as normalized_number or custom_ringtone, throws
                        // here, while the platform provider returns those columns.
                        throw new IllegalArgumentException("Invalid column " + columns[i]);
                    }
                    switch (phones.getType(index)) {
                        case Cursor.FIELD_TYPE_NULL:
                            row[i] = null;
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            row[i] = phones.getLong(index);
                            break;
                        default:
                            row[i] = phones.getString(index);
                            break;
                    }
                }
                result.addRow(row);
            }
        } finally {
            phones.close();
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Uri result;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: {
                ContentValues contact = new ContentValues();
                contact.putNull("lookup");
                long contactId = db.insert("contacts", null, contact);
                ContentValues raw = new ContentValues(values);
                raw.put("contact_id", contactId);
                long rawId = db.insert("raw_contacts", null, raw);
                ContentValues lookup = new ContentValues();
                lookup.put("lookup", "0r" + rawId);
                db.update("contacts", lookup, "_id=?", new String[] { String.valueOf(contactId) });
                result = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawId);
                break;
            }
            case DATA: {
                ContentValues data = new ContentValues(values);
                Integer superPrimary = data.getAsInteger("is_super_primary");
                if (superPrimary != null && superPrimary != 0) {
                    data.put("is_primary", 1);
                }
                long dataId = db.insert("data", null, data);
                refreshContact(db, data.getAsLong("raw_contact_id"));
                result = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        notifyContactsChanged();
        return result;
    }

    /**
     * Contacts carry their display name (structured name, else the first number), whether they
     * have a number, and their photo (the super primary one first).
     */
    private void refreshContact(SQLiteDatabase db, long rawContactId) {
        // The display name falls back only from the structured name to the first phone number. The
        // platform provider also draws on nickname and organization rows ahead of a phone number,
        // and on email rows after it.
        db.execSQL("UPDATE contacts SET"
                + " display_name = COALESCE((SELECT data1 FROM view_data WHERE contact_id=contacts._id"
                + " AND mimetype=? AND data1 IS NOT NULL ORDER BY _id LIMIT 1),"
                + " (SELECT data1 FROM view_data WHERE contact_id=contacts._id AND mimetype=?"
                + " ORDER BY _id LIMIT 1)),"
                + " has_phone_number = EXISTS (SELECT 1 FROM view_data WHERE contact_id=contacts._id"
                + " AND mimetype=?),"
                + " photo_id = (SELECT _id FROM view_data WHERE contact_id=contacts._id AND mimetype=?"
                + " ORDER BY is_super_primary DESC, _id LIMIT 1)"
                + " WHERE _id = (SELECT contact_id FROM raw_contacts WHERE _id=?)",
                new Object[] { StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE,
                        Photo.CONTENT_ITEM_TYPE, rawContactId });
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                count = db.update("contacts", values, selection, selectionArgs);
                break;
            case CONTACTS_ID:
                count = db.update("contacts", values, and("_id=?", selection),
                        args(uri.getLastPathSegment(), selectionArgs));
                break;
            // Only contacts and contacts/# can be updated. The raw_contacts and data URIs throw
            // here, unlike the platform provider, which updates them; a changed data row would in
            // any case not reach refreshContact.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (count > 0) {
            notifyContactsChanged();
        }
        return count;
    }

    /**
     * Deletes contacts/# (the contact with its raw contacts and data), as the phone book app does.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only contacts/# is deleted, and the caller's selection and arguments are ignored. The
        // platform provider also deletes through raw_contacts and data URIs, which throw here.
        if (MATCHER.match(uri) != CONTACTS_ID) {
            throw new UnsupportedOperationException("delete " + uri);
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String[] id = { uri.getLastPathSegment() };
        db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id=?)", id);
        db.delete("raw_contacts", "contact_id=?", id);
        int count = db.delete("contacts", "_id=?", id);
        if (count > 0) {
            notifyContactsChanged();
        }
        return count;
    }

    /**
     * One transaction and one change notification for the whole batch.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentProviderResult[] results;
        db.beginTransaction();
        mInBatch = true;
        try {
            results = super.applyBatch(operations);
            db.setTransactionSuccessful();
        } finally {
            mInBatch = false;
            db.endTransaction();
        }
        notifyContactsChanged();
        return results;
    }

    private void notifyContactsChanged() {
        if (!mInBatch) {
            getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return Contacts.CONTENT_TYPE;
            case CONTACTS_ID:
                return Contacts.CONTENT_ITEM_TYPE;
            case CONTACTS_AS_VCARD:
            case CONTACTS_AS_MULTI_VCARD:
                return Contacts.CONTENT_VCARD_TYPE;
            case RAW_CONTACTS:
                return ContactsContract.RawContacts.CONTENT_TYPE;
            case PHONES:
                return Phone.CONTENT_TYPE;
            case DATA_ID:
            case PHONES_ID: {
                Cursor c = mHelper.getReadableDatabase().query("data", new String[] { "mimetype" }, "_id=?",
                        new String[] { uri.getLastPathSegment() }, null, null, null);
                try {
                    return c.moveToFirst() ? c.getString(0) : null;
                } finally {
                    c.close();
                }
            }
            // URIs such as raw_contacts/#, data, contacts/#/photo and phone_lookup give null here.
            // The platform provider reports a MIME type for them.
            default:
                return null;
        }
    }

    /**
     * contacts/as_vcard/LOOKUP and contacts/as_multi_vcard/LOOKUP:LOOKUP:... give the contacts as
     * vCard 2.1 text.
     */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        int match = MATCHER.match(uri);
        if (match != CONTACTS_AS_VCARD && match != CONTACTS_AS_MULTI_VCARD) {
            return super.openAssetFile(uri, mode);
        }
        StringBuilder vcard = new StringBuilder();
        for (String lookup : uri.getLastPathSegment().split(":")) {
            appendVcard(vcard, lookup);
        }
        try {
            File file = File.createTempFile("contacts", ".vcf", getContext().getCacheDir());
            file.deleteOnExit();
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(vcard.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(fd, 0, file.length());
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    private void appendVcard(StringBuilder vcard, String lookup) throws FileNotFoundException {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor contact = db.query("contacts", new String[] { "_id", "display_name" }, "lookup=?",
                new String[] { lookup }, null, null, null);
        try {
            if (!contact.moveToFirst()) {
                throw new FileNotFoundException("No contact " + lookup);
            }
            String name = contact.getString(1) != null ? contact.getString(1) : "";
            // The card carries only the name and phone numbers, with the whole display name put in
            // the given-name slot of N. The platform provider writes the separate structured name
            // parts and the contact's other data, such as emails and postal addresses.
            vcard.append("BEGIN:VCARD\r\nVERSION:2.1\r\n");
            vcard.append("N:;").append(name).append(";;;\r\n");
            vcard.append("FN:").append(name).append("\r\n");
            Cursor phones = db.query(VIEW_DATA, new String[] { "data1", "data2" }, "contact_id=? AND mimetype=?",
                    new String[] { contact.getString(0), Phone.CONTENT_ITEM_TYPE }, null, null, "_id");
            try {
                while (phones.moveToNext()) {
                    vcard.append("TEL;").append(vcardPhoneType(phones.getInt(1))).append(":")
                            .append(phones.getString(0)).append("\r\n");
                }
            } finally {
                phones.close();
            }
            vcard.append("END:VCARD\r\n");
        } finally {
            contact.close();
        }
    }

    private static String vcardPhoneType(int type) {
        switch (type) {
            case Phone.TYPE_HOME:
                return "HOME";
            case Phone.TYPE_MOBILE:
                return "CELL";
            case Phone.TYPE_WORK:
                return "WORK";
            default:
                // Phone types other than home, mobile and work, including custom labels, all
                // collapse to VOICE. The platform exporter maps further types such as fax, pager
                // and main.
                return "VOICE";
        }
    }

    private static String and(String fixed, String selection) {
        return selection == null || selection.length() == 0 ? fixed : fixed + " AND (" + selection + ")";
    }

    /** The URI's own arguments first, then the caller's. */
    private static String[] args(String first, String[] selectionArgs) {
        return args(first, null, selectionArgs);
    }

    private static String[] args(String first, String second, String[] selectionArgs) {
        ArrayList<String> all = new ArrayList<String>();
        all.add(first);
        if (second != null) {
            all.add(second);
        }
        if (selectionArgs != null) {
            for (String arg : selectionArgs) {
                all.add(arg);
            }
        }
        return all.toArray(new String[all.size()]);
    }

    private static int indexOf(String[] columns, String column) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].equals(column)) {
                return i;
            }
        }
        return -1;
    }
}
