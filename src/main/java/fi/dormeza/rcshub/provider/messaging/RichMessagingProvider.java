/*
 * Serves the message history from one SQLite database through a ContentProvider: each call turns
 * its URI into one of two table names with getTable, runs the matching SQLiteDatabase call and
 * returns its result. The helper creates both tables on first open, and onCreate only builds the
 * helper, so the database file is opened on the first query or write. Queries register their URI
 * on the cursor and writes call notifyChange on that same URI, so observers of a table reload
 * after any insert, update or delete made through this provider.
 */
package fi.dormeza.rcshub.provider.messaging;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import fi.dormeza.rcshub.service.LauncherUtils;

/**
 * Message history provider: the messaging table (RichMessagingData.CONTENT_URI) and the
 * HTTP_FT_FILES table (RichMessagingData.HTTP_FT_CONTENT_URI). Every write notifies the URI it
 * changed. A row inserted without an owner account gets the current one.
 */
public class RichMessagingProvider extends ContentProvider {
    /**
     * Database file that holds both tables.
     */
    private static final String DATABASE_NAME = "rcs_messaging.db";
    /**
     * Raising this number makes onUpgrade drop and recreate both tables, losing every stored row.
     */
    private static final int DATABASE_VERSION = 1;
    static final String TABLE_MESSAGING = "messaging";
    static final String TABLE_HTTP_FT_FILES = "HTTP_FT_FILES";

    /**
     * Match codes returned by uriMatcher; getTable maps each one to its table name.
     */
    private static final int MESSAGING = 1;
    private static final int HTTP_FT_FILES = 2;
    /**
     * Only the two exact paths added below match; a URI with a row id appended, such as the one
     * insert returns, matches neither and gets NO_MATCH.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI(RichMessagingData.AUTHORITY, "messaging", MESSAGING);
        uriMatcher.addURI(RichMessagingData.AUTHORITY, "httpftfiles", HTTP_FT_FILES);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Both tables use an autoincrement id; numeric columns default to 0, so a row inserted
            // without them reads 0, while text columns left out read null.
            db.execSQL("CREATE TABLE " + TABLE_MESSAGING + " ("
                    + RichMessagingData.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + RichMessagingData.KEY_TYPE + " INTEGER, "
                    + RichMessagingData.KEY_CHAT_SESSION_ID + " TEXT, "
                    + RichMessagingData.KEY_CHAT_ID + " TEXT, "
                    + RichMessagingData.KEY_CHAT_REJOIN_ID + " TEXT, "
                    + RichMessagingData.KEY_CONTACT + " TEXT, "
                    + RichMessagingData.KEY_ALIAS + " TEXT, "
                    + RichMessagingData.KEY_DATA + " TEXT, "
                    + RichMessagingData.KEY_MIME_TYPE + " TEXT, "
                    + RichMessagingData.KEY_NAME + " TEXT, "
                    + RichMessagingData.KEY_SIZE + " INTEGER DEFAULT 0, "
                    + RichMessagingData.KEY_TOTAL_SIZE + " INTEGER DEFAULT 0, "
                    + RichMessagingData.KEY_STATUS + " INTEGER DEFAULT 0, "
                    + RichMessagingData.KEY_TIMESTAMP + " INTEGER DEFAULT 0, "
                    + RichMessagingData.KEY_SERVER_TIMESTAMP + " INTEGER DEFAULT 0, "
                    + RichMessagingData.KEY_MESSAGE_ID + " TEXT, "
                    + RichMessagingData.KEY_IS_SPAM + " INTEGER DEFAULT 0, "
                    + RichMessagingData.KEY_IMSI + " TEXT, "
                    + RichMessagingData.KEY_SUBJECT + " TEXT, "
                    + RichMessagingData.KEY_DURATION + " INTEGER DEFAULT 0, "
                    + RichMessagingData.KEY_MESSAGE_SYNC_STATUS + " INTEGER DEFAULT 0, "
                    + RichMessagingData.KEY_SYNC_UID + " INTEGER DEFAULT 0, "
                    + RichMessagingData.KEY_IS_READ + " INTEGER DEFAULT 0, "
                    + RichMessagingData.KEY_THUMBNAIL + " TEXT, "
                    + RichMessagingData.KEY_COMPRESSED_IMAGE + " TEXT, "
                    + RichMessagingData.KEY_HTTP_FT_MSG_ID + " TEXT, "
                    + RichMessagingData.KEY_IS_DOWNLOADED + " INTEGER DEFAULT 0)");
            // The file table keeps a subset of the messaging columns under the same names: message
            // id, contact, chat id, data, timestamp, account and the two sync fields.
            db.execSQL("CREATE TABLE " + TABLE_HTTP_FT_FILES + " ("
                    + RichMessagingData.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + RichMessagingData.KEY_MESSAGE_ID + " TEXT, "
                    + RichMessagingData.KEY_CONTACT + " TEXT, "
                    + RichMessagingData.KEY_CHAT_ID + " TEXT, "
                    + RichMessagingData.KEY_DATA + " TEXT, "
                    + RichMessagingData.KEY_TIMESTAMP + " INTEGER DEFAULT 0, "
                    + RichMessagingData.KEY_IMSI + " TEXT, "
                    + RichMessagingData.KEY_MESSAGE_SYNC_STATUS + " INTEGER DEFAULT 0, "
                    + RichMessagingData.KEY_SYNC_UID + " INTEGER DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops both tables before recreating them, so existing history is
            // not carried over.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGING);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_HTTP_FT_FILES);
            onCreate(db);
        }
    }

    private DatabaseHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // Creating the helper does not open the database; returning true tells the platform the
        // provider loaded.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    private String getTable(Uri uri) {
        switch (uriMatcher.match(uri)) {
        case MESSAGING:
            return TABLE_MESSAGING;
        case HTTP_FT_FILES:
            return TABLE_HTTP_FT_FILES;
        default:
            // Every public method passes its URI through here, so an unknown URI ends the call
            // with IllegalArgumentException and no rows are read or changed.
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Example: the messaging URI gives "vnd.android.cursor.dir/" followed by the authority and
        // ".messaging"; both types are directory types because no single-row URI is matched.
        return "vnd.android.cursor.dir/" + RichMessagingData.AUTHORITY + "." + getTable(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // No grouping or having clause; projection, selection, arguments and sort order pass
        // through unchanged.
        Cursor cursor = mOpenHelper.getReadableDatabase().query(getTable(uri), projection,
                selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to the requested URI so a later notifyChange on it from insert, update
        // or delete marks the cursor's content as changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        String table = getTable(uri);
        // Works on a copy so that adding the account below leaves the caller's ContentValues
        // unchanged.
        ContentValues values = new ContentValues(initialValues);
        // containsKey is true even when the caller put null, so an explicit null account is stored
        // as null rather than replaced.
        if (!values.containsKey(RichMessagingData.KEY_IMSI)) {
            values.put(RichMessagingData.KEY_IMSI, LauncherUtils.getCurrentUserAccount(getContext()));
        }
        // SQLiteDatabase.insert returns the new row id, or -1 when the row could not be inserted.
        long id = mOpenHelper.getWritableDatabase().insert(table, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        // Example: a new row with id 42 on the messaging URI returns that URI with "/42" appended.
        return Uri.withAppendedPath(uri, Long.toString(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().update(getTable(uri), values, selection,
                selectionArgs);
        // Observers are notified even when count is 0 and no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row of the table.
        int count = mOpenHelper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
