/*
 * Keeps RCS data in SQLite: one row per number in the contacts table and the user's own presence
 * in my_contact, both created by DatabaseHelper. Reads go through queryContact and writes through
 * updateContact, and both format the number first, so every notation of a number reaches the same
 * row. The read and put helpers map Capabilities and PresenceInfo onto flat columns and back
 * through the shared column constants. A single instance is made by createInstance. isSimAccount
 * reads the platform contacts provider rather than this database.
 */
package fi.dormeza.rcshub.provider.eab;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.ContactsContract.RawContacts;

import fi.dormeza.rcshub.service.api.client.capability.Capabilities;
import fi.dormeza.rcshub.service.api.client.contacts.ContactInfo;
import fi.dormeza.rcshub.service.api.client.presence.FavoriteLink;
import fi.dormeza.rcshub.service.api.client.presence.Geoloc;
import fi.dormeza.rcshub.service.api.client.presence.PhotoIcon;
import fi.dormeza.rcshub.service.api.client.presence.PresenceInfo;
import fi.dormeza.rcshub.utils.PhoneUtils;

/**
 * RCS data of the contacts (enhanced address book): for each number its RCS status, registration
 * state, capabilities, presence and blocking, and the user's own presence. Numbers are kept in
 * international form.
 */
public class ContactsManager {
    private static final String DATABASE_NAME = "rcs_eab.db";
    /**
     * Any version change runs onUpgrade, which drops both tables and recreates them, so all stored
     * data is lost.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_CONTACTS = "contacts";
    private static final String TABLE_MY_CONTACT = "my_contact";

    private static final String KEY_CONTACT = "contact";
    private static final String KEY_RCS_STATUS = "rcs_status";
    private static final String KEY_REGISTRATION_STATE = "registration_state";
    private static final String KEY_HAS_CAPABILITIES = "has_capabilities";
    private static final String KEY_IM_BLOCKED = "im_blocked";
    private static final String KEY_FT_BLOCKED = "ft_blocked";

    /** One 0/1 column per capability */
    private static final String[] CAPABILITY_COLUMNS = { "cap_im_session", "cap_file_transfer",
            "cap_ft_thumbnail", "cap_ft_http", "cap_geoloc_push", "cap_image_share",
            "cap_video_share", "cap_ip_voice_call", "cap_ip_video_call", "cap_social_presence",
            "cap_standalone_msg" };

    private static final String KEY_PRESENCE_STATUS = "presence_status";
    private static final String KEY_FREETEXT = "freetext";
    private static final String KEY_FAVORITE_LINK_NAME = "favorite_link_name";
    private static final String KEY_FAVORITE_LINK_URL = "favorite_link_url";
    private static final String KEY_PHOTO = "photo";
    private static final String KEY_PHOTO_WIDTH = "photo_width";
    private static final String KEY_PHOTO_HEIGHT = "photo_height";
    private static final String KEY_GEOLOC_LATITUDE = "geoloc_latitude";
    private static final String KEY_GEOLOC_LONGITUDE = "geoloc_longitude";
    private static final String KEY_GEOLOC_ALTITUDE = "geoloc_altitude";
    private static final String KEY_PRESENCE_TIMESTAMP = "presence_timestamp";

    /**
     * One shared column list gives contacts and my_contact the same presence columns, which lets
     * readPresence and putPresence serve both tables.
     */
    private static final String PRESENCE_COLUMNS_SQL = KEY_PRESENCE_STATUS + " TEXT, "
            + KEY_FREETEXT + " TEXT, " + KEY_FAVORITE_LINK_NAME + " TEXT, "
            + KEY_FAVORITE_LINK_URL + " TEXT, " + KEY_PHOTO + " BLOB, "
            + KEY_PHOTO_WIDTH + " INTEGER, " + KEY_PHOTO_HEIGHT + " INTEGER, "
            + KEY_GEOLOC_LATITUDE + " REAL, " + KEY_GEOLOC_LONGITUDE + " REAL, "
            + KEY_GEOLOC_ALTITUDE + " REAL, " + KEY_PRESENCE_TIMESTAMP + " INTEGER";

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Each fragment ends with ", ", so the joined capability columns fit between
            // has_capabilities and im_blocked in the statement below.
            StringBuilder capabilities = new StringBuilder();
            for (String column : CAPABILITY_COLUMNS) {
                capabilities.append(column).append(" INTEGER DEFAULT 0, ");
            }
            // The defaults matter for partial inserts: a row created by setImBlockedForContact
            // alone still reads as NO_INFO, unknown registration and no capabilities. UNIQUE on
            // the contact column keeps one row per number.
            db.execSQL("CREATE TABLE " + TABLE_CONTACTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_CONTACT + " TEXT UNIQUE, "
                    + KEY_RCS_STATUS + " INTEGER DEFAULT " + ContactInfo.NO_INFO + ", "
                    + KEY_REGISTRATION_STATE + " INTEGER DEFAULT " + ContactInfo.REGISTRATION_STATUS_UNKNOWN + ", "
                    + KEY_HAS_CAPABILITIES + " INTEGER DEFAULT 0, " + capabilities
                    + KEY_IM_BLOCKED + " INTEGER DEFAULT 0, "
                    + KEY_FT_BLOCKED + " INTEGER DEFAULT 0, "
                    + PRESENCE_COLUMNS_SQL + ")");
            // my_contact has no number column; createMyContact gives its single row _id 1.
            db.execSQL("CREATE TABLE " + TABLE_MY_CONTACT + " (_id INTEGER PRIMARY KEY, "
                    + PRESENCE_COLUMNS_SQL + ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_MY_CONTACT);
            onCreate(db);
        }
    }

    private static ContactsManager instance = null;

    private Context mContext;
    private DatabaseHelper mOpenHelper;

    /**
     * Being synchronized stops concurrent first calls from building two instances. Later calls are
     * ignored, whatever context they pass.
     */
    public static synchronized void createInstance(Context ctx) {
        if (instance == null) {
            instance = new ContactsManager(ctx);
        }
    }

    /**
     * @return the instance, or null before createInstance
     */
    public static ContactsManager getInstance() {
        return instance;
    }

    private ContactsManager(Context ctx) {
        // The application context is kept so the singleton does not hold a short-lived context.
        // ctx itself is used only when getApplicationContext returns null.
        mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        mOpenHelper = new DatabaseHelper(mContext);
    }

    private static String format(String number) {
        return PhoneUtils.formatNumberToInternational(number);
    }

    /**
     * The selection argument is the formatted number, so a lookup matches only rows stored in
     * international form.
     */
    private Cursor queryContact(String number) {
        return mOpenHelper.getReadableDatabase().query(TABLE_CONTACTS, null, KEY_CONTACT + "=?",
                new String[] { format(number) }, null, null, null);
    }

    /**
     * Stores the values for the number, adding its row when it is new.
     */
    private void updateContact(String number, ContentValues values) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        String contact = format(number);
        // update returns the number of rows changed; 0 means the number has no row yet. Only then
        // is the contact column added and the row inserted. Columns missing from values keep their
        // current data on update and take the table defaults on insert. This adds KEY_CONTACT to
        // the caller's values object.
        if (db.update(TABLE_CONTACTS, values, KEY_CONTACT + "=?", new String[] { contact }) == 0) {
            values.put(KEY_CONTACT, contact);
            db.insert(TABLE_CONTACTS, null, values);
        }
    }

    /**
     * The fixed indices must follow the order of CAPABILITY_COLUMNS, as in putCapabilities;
     * reordering the array would swap capabilities between columns.
     */
    private static Capabilities readCapabilities(Cursor c) {
        Capabilities caps = new Capabilities();
        // Flags are stored as 0/1, and only exactly 1 reads as supported.
        caps.setImSessionSupport(c.getInt(c.getColumnIndex(CAPABILITY_COLUMNS[0])) == 1);
        caps.setFileTransferSupport(c.getInt(c.getColumnIndex(CAPABILITY_COLUMNS[1])) == 1);
        caps.setFileTransferThumbnailSupport(c.getInt(c.getColumnIndex(CAPABILITY_COLUMNS[2])) == 1);
        caps.setFileTransferHttpSupport(c.getInt(c.getColumnIndex(CAPABILITY_COLUMNS[3])) == 1);
        caps.setGeolocationPushSupport(c.getInt(c.getColumnIndex(CAPABILITY_COLUMNS[4])) == 1);
        caps.setImageSharingSupport(c.getInt(c.getColumnIndex(CAPABILITY_COLUMNS[5])) == 1);
        caps.setVideoSharingSupport(c.getInt(c.getColumnIndex(CAPABILITY_COLUMNS[6])) == 1);
        caps.setIPVoiceCallSupport(c.getInt(c.getColumnIndex(CAPABILITY_COLUMNS[7])) == 1);
        caps.setIPVideoCallSupport(c.getInt(c.getColumnIndex(CAPABILITY_COLUMNS[8])) == 1);
        caps.setSocialPresenceSupport(c.getInt(c.getColumnIndex(CAPABILITY_COLUMNS[9])) == 1);
        caps.setStandAloneMessagingSupport(c.getInt(c.getColumnIndex(CAPABILITY_COLUMNS[10])) == 1);
        return caps;
    }

    private static void putCapabilities(ContentValues values, Capabilities caps) {
        // This marker lets getContactCapabilities tell apart "nothing received", which gives null,
        // from a received set that is all false.
        values.put(KEY_HAS_CAPABILITIES, 1);
        values.put(CAPABILITY_COLUMNS[0], caps.isImSessionSupported() ? 1 : 0);
        values.put(CAPABILITY_COLUMNS[1], caps.isFileTransferSupported() ? 1 : 0);
        values.put(CAPABILITY_COLUMNS[2], caps.isFileTransferThumbnailSupported() ? 1 : 0);
        values.put(CAPABILITY_COLUMNS[3], caps.isFileTransferHttpSupported() ? 1 : 0);
        values.put(CAPABILITY_COLUMNS[4], caps.isGeolocationPushSupported() ? 1 : 0);
        values.put(CAPABILITY_COLUMNS[5], caps.isImageSharingSupported() ? 1 : 0);
        values.put(CAPABILITY_COLUMNS[6], caps.isVideoSharingSupported() ? 1 : 0);
        values.put(CAPABILITY_COLUMNS[7], caps.isIPVoiceCallSupported() ? 1 : 0);
        values.put(CAPABILITY_COLUMNS[8], caps.isIPVideoCallSupported() ? 1 : 0);
        values.put(CAPABILITY_COLUMNS[9], caps.isSocialPresenceSupported() ? 1 : 0);
        values.put(CAPABILITY_COLUMNS[10], caps.isStandAloneMessagingSupported() ? 1 : 0);
    }

    private static PresenceInfo readPresence(Cursor c) {
        PresenceInfo info = new PresenceInfo();
        info.setPresenceStatus(c.getString(c.getColumnIndex(KEY_PRESENCE_STATUS)));
        info.setFreetext(c.getString(c.getColumnIndex(KEY_FREETEXT)));
        String linkUrl = c.getString(c.getColumnIndex(KEY_FAVORITE_LINK_URL));
        // The link is rebuilt only when its URL is non-null; the name may still be null.
        if (linkUrl != null) {
            info.setFavoriteLink(new FavoriteLink(c.getString(c.getColumnIndex(KEY_FAVORITE_LINK_NAME)), linkUrl));
        }
        byte[] photo = c.getBlob(c.getColumnIndex(KEY_PHOTO));
        // The size is applied only along with a non-null blob, so the 0 width and height written
        // when there is no photo are never used.
        if (photo != null) {
            info.setPhotoIcon(new PhotoIcon(photo, c.getInt(c.getColumnIndex(KEY_PHOTO_WIDTH)),
                    c.getInt(c.getColumnIndex(KEY_PHOTO_HEIGHT))));
        }
        // A null latitude alone stands for no geoloc, because putPresence writes all three
        // coordinates as NULL together.
        if (!c.isNull(c.getColumnIndex(KEY_GEOLOC_LATITUDE))) {
            info.setGeoloc(new Geoloc(c.getDouble(c.getColumnIndex(KEY_GEOLOC_LATITUDE)),
                    c.getDouble(c.getColumnIndex(KEY_GEOLOC_LONGITUDE)),
                    c.getDouble(c.getColumnIndex(KEY_GEOLOC_ALTITUDE))));
        }
        // When the column is null, the timestamp keeps whatever a new PresenceInfo holds.
        if (!c.isNull(c.getColumnIndex(KEY_PRESENCE_TIMESTAMP))) {
            info.setTimestamp(c.getLong(c.getColumnIndex(KEY_PRESENCE_TIMESTAMP)));
        }
        return info;
    }

    private static void putPresence(ContentValues values, PresenceInfo info) {
        values.put(KEY_PRESENCE_STATUS, info.getPresenceStatus());
        values.put(KEY_FREETEXT, info.getFreetext());
        FavoriteLink link = info.getFavoriteLink();
        // Absent parts are written as NULL, so storing presence without a link or photo clears the
        // old one instead of keeping it.
        values.put(KEY_FAVORITE_LINK_NAME, link != null ? link.getName() : null);
        values.put(KEY_FAVORITE_LINK_URL, link != null ? link.getLink() : null);
        PhotoIcon photo = info.getPhotoIcon();
        values.put(KEY_PHOTO, photo != null ? photo.getContent() : null);
        values.put(KEY_PHOTO_WIDTH, photo != null ? photo.getWidth() : 0);
        values.put(KEY_PHOTO_HEIGHT, photo != null ? photo.getHeight() : 0);
        Geoloc geoloc = info.getGeoloc();
        if (geoloc != null) {
            values.put(KEY_GEOLOC_LATITUDE, geoloc.getLatitude());
            values.put(KEY_GEOLOC_LONGITUDE, geoloc.getLongitude());
            values.put(KEY_GEOLOC_ALTITUDE, geoloc.getAltitude());
        } else {
            values.putNull(KEY_GEOLOC_LATITUDE);
            values.putNull(KEY_GEOLOC_LONGITUDE);
            values.putNull(KEY_GEOLOC_ALTITUDE);
        }
        // The timestamp is always written, so storing presence replaces any earlier timestamp.
        values.put(KEY_PRESENCE_TIMESTAMP, info.getTimestamp());
    }

    /**
     * @return what is known of the number; a number never seen has RCS status NO_INFO, unknown
     *         registration, no capabilities and empty presence
     */
    public ContactInfo getContactInfo(String number) {
        ContactInfo info = new ContactInfo();
        // The contact is the formatted number whether or not a row exists.
        info.setContact(format(number));
        info.setCapabilities(new Capabilities());
        info.setPresenceInfo(new PresenceInfo());
        Cursor c = queryContact(number);
        if (c.moveToFirst()) {
            info.setRcsStatus(c.getInt(c.getColumnIndex(KEY_RCS_STATUS)));
            info.setRegistrationState(c.getInt(c.getColumnIndex(KEY_REGISTRATION_STATE)));
            // The flags are read even when has_capabilities is 0, giving all-false capabilities
            // from the column defaults. getContactCapabilities returns null in that case.
            info.setCapabilities(readCapabilities(c));
            info.setPresenceInfo(readPresence(c));
        }
        c.close();
        return info;
    }

    /**
     * Stores the RCS status, registration state, capabilities (if any) and presence (if any).
     */
    public void setContactInfo(ContactInfo info) {
        ContentValues values = new ContentValues();
        values.put(KEY_RCS_STATUS, info.getRcsStatus());
        values.put(KEY_REGISTRATION_STATE, info.getRegistrationState());
        // A null part is left out of values, so an update keeps the stored columns and an insert
        // takes the defaults.
        if (info.getCapabilities() != null) {
            putCapabilities(values, info.getCapabilities());
        }
        if (info.getPresenceInfo() != null) {
            putPresence(values, info.getPresenceInfo());
        }
        updateContact(info.getContact(), values);
    }

    /**
     * @return the last capabilities received for the number, or null when none were
     */
    public Capabilities getContactCapabilities(String number) {
        Capabilities caps = null;
        Cursor c = queryContact(number);
        // Both a missing row and a row whose capabilities were never stored give null.
        if (c.moveToFirst() && c.getInt(c.getColumnIndex(KEY_HAS_CAPABILITIES)) == 1) {
            caps = readCapabilities(c);
        }
        c.close();
        return caps;
    }

    /**
     * @return true when the number is known as an RCS contact
     */
    public boolean isRcsValidNumber(String number) {
        // This goes through getContactInfo, so an unseen number is judged on the NO_INFO default.
        return getContactInfo(number).isRcsContact();
    }

    /**
     * @return true when presence is shared with the number (RCS status RCS_ACTIVE)
     */
    public boolean isNumberShared(String number) {
        return getContactInfo(number).getRcsStatus() == ContactInfo.RCS_ACTIVE;
    }

    /**
     * A number with no row reads as not blocked.
     */
    public boolean isImBlockedForContact(String number) {
        boolean blocked = false;
        Cursor c = queryContact(number);
        if (c.moveToFirst()) {
            blocked = c.getInt(c.getColumnIndex(KEY_IM_BLOCKED)) == 1;
        }
        c.close();
        return blocked;
    }

    public void setImBlockedForContact(String number, boolean blocked) {
        ContentValues values = new ContentValues();
        values.put(KEY_IM_BLOCKED, blocked ? 1 : 0);
        updateContact(number, values);
    }

    /**
     * This uses the same update-or-insert path, so blocking an unseen number creates its row.
     */
    public void setFtBlockedForContact(String number, boolean blocked) {
        ContentValues values = new ContentValues();
        values.put(KEY_FT_BLOCKED, blocked ? 1 : 0);
        updateContact(number, values);
    }

    /**
     * @return true when the raw contact of the address book belongs to a SIM account
     */
    public boolean isSimAccount(long rawContactId) {
        boolean sim = false;
        // The query goes to the platform contacts provider, not to this database. A null cursor or
        // no matching row counts as not SIM.
        Cursor c = mContext.getContentResolver().query(RawContacts.CONTENT_URI,
                new String[] { RawContacts.ACCOUNT_TYPE }, RawContacts._ID + "=?",
                new String[] { Long.toString(rawContactId) }, null);
        if (c != null) {
            if (c.moveToFirst()) {
                String type = c.getString(0);
                // The match is case-insensitive and partial: for example, "SIM_ACCOUNT" lowercases
                // to "sim_account", which contains "sim", so it counts.
                sim = type != null && type.toLowerCase().contains("sim");
            }
            c.close();
        }
        return sim;
    }

    /**
     * Creates the user's own contact (empty presence) unless it exists.
     */
    public void createMyContact() {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Any row counts as existing, whatever its _id.
        Cursor c = db.query(TABLE_MY_CONTACT, null, null, null, null, null, null);
        boolean exists = c.getCount() > 0;
        c.close();
        if (!exists) {
            ContentValues values = new ContentValues();
            // A fixed _id keeps at most one own row, since a second insert with _id 1 would clash
            // with the primary key.
            values.put("_id", 1);
            putPresence(values, new PresenceInfo());
            db.insert(TABLE_MY_CONTACT, null, values);
        }
    }

    public void deleteMyContact() {
        // This removes every row. Afterwards getMyPresenceInfo returns empty presence, and the
        // next setMyPresenceInfo creates the row again.
        mOpenHelper.getWritableDatabase().delete(TABLE_MY_CONTACT, null, null);
    }

    /**
     * @return the user's own presence; empty when the own contact does not exist
     */
    public PresenceInfo getMyPresenceInfo() {
        PresenceInfo info = new PresenceInfo();
        Cursor c = mOpenHelper.getReadableDatabase().query(TABLE_MY_CONTACT, null, null, null,
                null, null, null);
        if (c.moveToFirst()) {
            // Only the first row is read; createMyContact keeps the table at one row.
            info = readPresence(c);
        }
        c.close();
        return info;
    }

    /**
     * Stores the user's own presence (creating the own contact).
     */
    public void setMyPresenceInfo(PresenceInfo info) {
        // The row must exist first, because an update on an empty table changes nothing and the
        // presence would be lost.
        createMyContact();
        ContentValues values = new ContentValues();
        putPresence(values, info);
        // With no where clause, the update writes every row in my_contact, which is the single own
        // row.
        mOpenHelper.getWritableDatabase().update(TABLE_MY_CONTACT, values, null, null);
    }
}
