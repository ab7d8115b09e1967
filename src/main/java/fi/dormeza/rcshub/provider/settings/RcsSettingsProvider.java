/*
 * Serves the settings table through the ContentProvider interface, backed by a SQLite database
 * whose single table is created and seeded from DEFAULTS the first time any operation opens it.
 * Rows are selected only by the caller's selection: query, update and delete pass it straight to
 * the table, and insert upserts by the unique key column. Each write notifies observers of the URI
 * the caller used, and query registers its cursor on that same URI. Raising DATABASE_VERSION
 * discards every stored value and reseeds.
 */
package fi.dormeza.rcshub.provider.settings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;

import fi.dormeza.rcshub.Config;

/**
 * Settings provider: one table of (_id, key, value) rows at
 * content://fi.dormeza.rcshub.settings/settings. A new database is filled with the defaults.
 */
public class RcsSettingsProvider extends ContentProvider {
    /**
     * Changing this name makes the helper open a new, freshly seeded database and leave the old
     * file unused.
     */
    private static final String DATABASE_NAME = "rcs_settings.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, which drops and reseeds
     * the table, so every changed value returns to its default.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Also the last segment of CONTENT_URI and the suffix of the type returned by getType.
     */
    static final String TABLE = "settings";

    /**
     * Default value of each key, as the code implies them (Config, the first-start writes of the
     * splash screen, the fallbacks of the settings screens).
     */
    static final String[][] DEFAULTS = {
        { RcsSettingsData.SERVICE_ACTIVATED, RcsSettingsData.TRUE },
        { RcsSettingsData.SERVICE_REGISTERED, RcsSettingsData.FALSE },
        { RcsSettingsData.ROAMING_AUTHORIZED, RcsSettingsData.FALSE },
        { RcsSettingsData.FIRST_START, RcsSettingsData.TRUE },
        { RcsSettingsData.PROVISIONING_STATE, "0" },
        { RcsSettingsData.INITIAL_PROVISIONING_DONE, RcsSettingsData.FALSE },
        { RcsSettingsData.AUTO_CONFIG_MODE, "1" },
        { RcsSettingsData.HTTPS_AUTO_CONF_IN_USE, RcsSettingsData.TRUE },
        { RcsSettingsData.AUTO_CONF_URL, Config.AUTOCONFURL },
        { RcsSettingsData.MANUALLY_CONFIGURED, RcsSettingsData.FALSE },
        { RcsSettingsData.LOCAL_CONFIGURATION, Boolean.toString(Config.ENABLELOCALCONFIGURATION) },
        { RcsSettingsData.DATA_SMS_AUTHENTICATION, Boolean.toString(Config.USEDATASMSFORPROVISIONING) },
        { RcsSettingsData.INITIAL_AUTH_HEADER, Boolean.toString(Config.ENABLEINITIALAUTHHEADER) },
        { RcsSettingsData.CUSTOMER_VARIANT, Config.CUSTOMERVARIANT },
        { RcsSettingsData.CUSTOM_CONTACTS_URL, "" },
        { RcsSettingsData.MULTIPLE_JOYN_CLIENTS, Boolean.toString(Config.MULTIPLEJOYNCLIENTS) },
        { RcsSettingsData.CPU_ALWAYS_ON, RcsSettingsData.FALSE },
        { RcsSettingsData.RD_LOGGING, Boolean.toString(Config.LOGGING) },

        { RcsSettingsData.USERPROFILE_IMS_USERNAME, "" },
        { RcsSettingsData.USERPROFILE_IMS_DISPLAY_NAME, "" },
        { RcsSettingsData.USERPROFILE_IMS_PRIVATE_ID, "" },
        { RcsSettingsData.USERPROFILE_IMS_PASSWORD, "" },
        { RcsSettingsData.USERPROFILE_IMS_HOME_DOMAIN, "" },
        { RcsSettingsData.USERPROFILE_IMS_REALM, "" },
        { RcsSettingsData.MSISDN, "" },
        { RcsSettingsData.COUNTRY_CODE, "" },
        { RcsSettingsData.COUNTRY_CODE_ISO, "" },
        { RcsSettingsData.IMSI, "" },

        { RcsSettingsData.IMS_PROXY_ADDR_MOBILE, Config.IMSPROXYADDRESS },
        { RcsSettingsData.IMS_PROXY_PORT_MOBILE, "5060" },
        { RcsSettingsData.IMS_PROXY_ADDR_WIFI, Config.IMSPROXYADDRESS },
        { RcsSettingsData.IMS_PROXY_PORT_WIFI, "5060" },
        { RcsSettingsData.SIP_DEFAULT_PROTOCOL_FOR_MOBILE, "UDP" },
        { RcsSettingsData.SIP_DEFAULT_PROTOCOL_FOR_WIFI, "TCP" },
        { RcsSettingsData.SIP_LISTENING_PORT, "5060" },
        { RcsSettingsData.SIP_TRANSACTION_TIMEOUT, "30" },
        { RcsSettingsData.SESSION_REFRESH_EXPIRE_PERIOD, "3600" },
        { RcsSettingsData.TEL_URI_FORMAT, RcsSettingsData.TRUE },
        { RcsSettingsData.GRUU, RcsSettingsData.TRUE },
        { RcsSettingsData.SIP_INSTANCE, RcsSettingsData.TRUE },
        { RcsSettingsData.TLS_CERTIFICATE_ROOT, "" },
        { RcsSettingsData.TLS_CERTIFICATE_INTERMEDIATE, "" },
        { RcsSettingsData.DEFAULT_MSRP_PORT, "7777" },
        { RcsSettingsData.MSRP_CHUNK_MAX_SIZE, "10000" },
        { RcsSettingsData.SECURE_MSRP_OVER_WIFI, RcsSettingsData.FALSE },
        { RcsSettingsData.SECURE_RTP_OVER_WIFI, RcsSettingsData.FALSE },
        { RcsSettingsData.IM_CONFERENCE_URI, "" },
        { RcsSettingsData.ENDUSER_CONFIRMATION_URI, "" },

        { RcsSettingsData.CAPABILITY_IM_SESSION, RcsSettingsData.TRUE },
        { RcsSettingsData.CAPABILITY_FILE_TRANSFER, RcsSettingsData.TRUE },
        { RcsSettingsData.CAPABILITY_FILE_TRANSFER_SF, RcsSettingsData.FALSE },
        { RcsSettingsData.CAPABILITY_FILE_TRANSFER_THUMBNAIL, RcsSettingsData.FALSE },
        { RcsSettingsData.CAPABILITY_GROUP_CHAT_SF, RcsSettingsData.FALSE },
        { RcsSettingsData.CAPABILITY_IMAGE_SHARING, RcsSettingsData.TRUE },
        { RcsSettingsData.CAPABILITY_VIDEO_SHARING, RcsSettingsData.TRUE },
        { RcsSettingsData.CAPABILITY_GEOLOCATION_PUSH, RcsSettingsData.TRUE },
        { RcsSettingsData.CAPABILITY_IP_VIDEO_CALL, Boolean.toString(Config.IPVIDEOCALLENABLED) },
        { RcsSettingsData.CAPABILITY_SOCIAL_PRESENCE, Boolean.toString(Config.PRESENCE) },
        { RcsSettingsData.CAPABILITY_POLLING_PERIOD, "3600" },
        { RcsSettingsData.CAPABILITY_EXPIRY_TIMEOUT, "3600" },
        { RcsSettingsData.SOCIAL_PRESENCE_ENABLED, Boolean.toString(Config.PRESENCE) },
        { RcsSettingsData.VOIP_ENABLED, RcsSettingsData.TRUE },
        { RcsSettingsData.IP_VIDEO_CALL_ENABLED, Boolean.toString(Config.IPVIDEOCALLENABLED) },
        { RcsSettingsData.IP_CALL_BREAKOUT, RcsSettingsData.FALSE },
        { RcsSettingsData.IP_CALL_BREAKOUT_CS, RcsSettingsData.FALSE },
        { RcsSettingsData.VOIP_CODECS, "amr,opus,silk,speex,g711,ilbc,g722,g7221" },
        { RcsSettingsData.INCALL_OPTIONS_POLLING, RcsSettingsData.TRUE },
        { RcsSettingsData.NOT_AVAILABLE_CONTACTS_TO_RCS_USER_LIST, Boolean.toString(Config.ADDUNAVAILABLEUSERSTORCSUSERLIST) },

        { RcsSettingsData.IM_ALWAYS_ON, RcsSettingsData.TRUE },
        { RcsSettingsData.FT_ALWAYS_ON, RcsSettingsData.FALSE },
        { RcsSettingsData.IM_USE_REPORTS, RcsSettingsData.TRUE },
        { RcsSettingsData.IM_DISPLAYED_NOTIFICATION, RcsSettingsData.TRUE },
        { RcsSettingsData.IM_CAP_NON_RCS, RcsSettingsData.FALSE },
        { RcsSettingsData.IM_SESSION_START, "0" },
        { RcsSettingsData.AUTO_ACCEPT_CHAT, RcsSettingsData.FALSE },
        { RcsSettingsData.AUTO_ACCEPT_GROUP_CHAT, RcsSettingsData.FALSE },
        { RcsSettingsData.AUTO_ACCEPT_FILE_TRANSFER, RcsSettingsData.FALSE },
        { RcsSettingsData.FT_AUTO_ACCEPT_VALUE, "0" },
        { RcsSettingsData.FIRST_MESSAGE_IN_INVITE, RcsSettingsData.TRUE },
        { RcsSettingsData.MULTIMEDIA_IN_CHAT, RcsSettingsData.TRUE },
        { RcsSettingsData.STANDALONE_MSG_AUTH, RcsSettingsData.FALSE },
        { RcsSettingsData.USE_STANDALONE_MESSAGING, RcsSettingsData.FALSE },
        { RcsSettingsData.STORE_FORWARD_WARNING, RcsSettingsData.FALSE },
        { RcsSettingsData.CHAT_MESSAGING_TECHNOLOGY, "0" },
        { RcsSettingsData.MAX_CHAT_MESSAGE_LENGTH, "500" },
        { RcsSettingsData.MAX_PAGER_MODE_MESSAGE_SIZE, "1300" },
        { RcsSettingsData.MAX_CHAT_PARTICIPANTS, "10" },
        { RcsSettingsData.MAX_CHAT_SESSIONS, "0" },
        { RcsSettingsData.CHAT_IDLE_DURATION, "300" },
        { RcsSettingsData.MAX_FREETXT_LENGTH, "100" },
        { RcsSettingsData.MAX_FILE_TRANSFER_SESSIONS, "10" },
        { RcsSettingsData.MAX_FILE_TRANSFER_SIZE, "10240" },
        { RcsSettingsData.WARN_FILE_TRANSFER_SIZE, "2048" },
        { RcsSettingsData.MAX_IMAGE_SHARE_SIZE, "3072" },
        { RcsSettingsData.MAX_RRAM_DURATION, "60" },
        { RcsSettingsData.FT_PROTOCOL, "MSRP" },
        { RcsSettingsData.FT_HTTP_SERVER, "" },
        { RcsSettingsData.FT_HTTP_LOGIN, "" },
        { RcsSettingsData.FT_HTTP_PASSWORD, "" },
        { RcsSettingsData.IMAGE_COMPRESSION, "0" },
        { RcsSettingsData.LARGE_FT_ICON_IN_CHAT_VIEW, RcsSettingsData.FALSE },
        { RcsSettingsData.BACKGROUND_IMAGE, "" },

        { RcsSettingsData.MESSAGE_STORE_URL, "" },
        { RcsSettingsData.MESSAGE_STORE_USER_NAME, "" },
        { RcsSettingsData.MESSAGE_STORE_USER_PWD, "" },
        { RcsSettingsData.MESSAGE_STORE_SYNC_TIMER, "0" },
        { RcsSettingsData.MESSAGE_STORE_FULL_SYNC_ONGOING, RcsSettingsData.FALSE },

        { RcsSettingsData.CSH_VIDEO_FORMAT, "H264" },
        { RcsSettingsData.CSH_VIDEO_SIZE, "QVGA" },
        { RcsSettingsData.H264_MAX_PACKET_FRAME_SIZE, "1300" },
        { RcsSettingsData.VIDEO_SHARE_IN_MOBILE_NETWORK, RcsSettingsData.FALSE },
        { RcsSettingsData.VIDEO_SHARE_IN_CALL_UI, RcsSettingsData.FALSE },
        { RcsSettingsData.WIFI_CALLS_ENABLED, Boolean.toString(Config.WIFICALLENABLEDBYDEFAULT) },
        { RcsSettingsData.WIFI_CALL_ACTIVE, RcsSettingsData.FALSE },
        { RcsSettingsData.VOWIFI_CALL_SIGNAL_STRENGTH, "60" },

        { RcsSettingsData.DUAL_PANE_LAYOUT, RcsSettingsData.FALSE },
        { RcsSettingsData.SHOW_SILTA_CONTACTS, RcsSettingsData.FALSE },
        { RcsSettingsData.PHOTO_ROOT_DIRECTORY,
            Environment.getExternalStorageDirectory().getPath() + "/rcs/photos/" },
        { RcsSettingsData.NEUSOFT_CONTACT_SALES, "" },
        { RcsSettingsData.NEUSOFT_CONTACT_HELPDESK, "" },
        { RcsSettingsData.NEUSOFT_CONTACT_ECHO_SERVICE, "" },
    };

    /**
     * Creates and seeds the table on the first open and rebuilds it on a version increase.
     * SQLiteOpenHelper runs both callbacks inside a transaction, so a failure leaves no
     * half-seeded table.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The UNIQUE key column is what lets insert act as an upsert. AUTOINCREMENT keeps ids
            // from being reused after a row is replaced or deleted.
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + RcsSettingsData.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + RcsSettingsData.KEY_KEY + " TEXT UNIQUE, "
                    + RcsSettingsData.KEY_VALUE + " TEXT)");
            // Rows are written in DEFAULTS order, so on a new database the ids follow the array
            // order. Entry index 0 is the key and index 1 is the value. A key listed twice would
            // hit the UNIQUE constraint, which insert reports by returning -1, so the first value
            // stays.
            for (String[] entry : DEFAULTS) {
                ContentValues values = new ContentValues();
                values.put(RcsSettingsData.KEY_KEY, entry[0]);
                values.put(RcsSettingsData.KEY_VALUE, entry[1]);
                // A plain insert is enough here because the table was just created empty.
                db.insert(TABLE, null, values);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // No stored value survives this; nothing is carried across versions.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            // Reuses onCreate, so an upgraded database ends with the same schema and defaults as a
            // new one.
            onCreate(db);
        }
    }

    /**
     * Set once in onCreate. The helper caches the database it opens, so all operations share it.
     */
    private DatabaseHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // The database is not opened here. The first get...Database call opens it and, on a new
        // install, runs the seeding, so the first operation bears that cost.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Returns the same directory type for every URI, e.g.
        // vnd.android.cursor.dir/fi.dormeza.rcshub.settings.settings.
        return "vnd.android.cursor.dir/" + RcsSettingsData.AUTHORITY + "." + TABLE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // The URI does not narrow the query; selection alone picks the rows. For example, "key=?"
        // with args {"Msisdn"} returns that key's single row, or an empty cursor when the key has
        // no row.
        Cursor cursor = mOpenHelper.getReadableDatabase().query(TABLE, projection, selection,
                selectionArgs, null, null, sortOrder);
        // Ties the cursor to the caller's URI, so a later notifyChange on that URI from insert,
        // update or delete marks the cursor changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // With CONFLICT_REPLACE, an existing row with the same key is deleted and a new one is
        // inserted, so the key keeps one row but gets a new id. Values without the value column
        // store null, and a failure returns -1.
        long id = mOpenHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        // Notifies on the caller's URI, not on the new row's URI, whatever the insert's result.
        getContext().getContentResolver().notifyChange(uri, null);
        // For example, id 12 gives CONTENT_URI with /12 appended, and -1 is appended the same way.
        // query does not read the id back from such a URI.
        return Uri.withAppendedPath(RcsSettingsData.CONTENT_URI, Long.toString(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes only rows that already exist: updating a key with no row returns 0 and creates
        // nothing, so such a key must be written with insert. A null selection updates every row.
        int count = mOpenHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row. A deleted key then has no row, so later updates of
        // it return 0 until it is inserted again.
        int count = mOpenHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
