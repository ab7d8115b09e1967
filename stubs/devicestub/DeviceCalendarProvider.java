// Stand-in for the device's calendar provider (authority com.android.calendar, android.provider.CalendarContract),
// which Robolectric does not have: keeps calendars (addCalendar) and the events inserted into them in memory;
// answers Calendars queries with the columns asked for and Events inserts and queries. Registered by the launcher
// and the tests as the device would have it: Robolectric.setupContentProvider(DeviceCalendarProvider.class,
// CalendarContract.AUTHORITY).
package devicestub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.List;

public class DeviceCalendarProvider extends ContentProvider {

    private final List<ContentValues> mCalendars = new ArrayList<ContentValues>();
    private final List<ContentValues> mEvents = new ArrayList<ContentValues>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Adds a calendar of an account.
     */
    public synchronized long addCalendar(String accountName, String ownerAccount) {
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars._ID, (long) (mCalendars.size() + 1));
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, accountName);
        calendar.put(CalendarContract.Calendars.OWNER_ACCOUNT, ownerAccount);
        mCalendars.add(calendar);
        return mCalendars.size();
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<ContentValues> rows = isEvents(uri) ? mEvents : mCalendars;
        if (projection == null) {
            projection = rows.isEmpty() ? new String[] { "_id" }
                    : rows.get(0).keySet().toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (!isEvents(uri)) {
            return null;
        }
        ContentValues event = new ContentValues(values);
        event.put(CalendarContract.Events._ID, (long) (mEvents.size() + 1));
        mEvents.add(event);
        return ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, mEvents.size());
    }

    private static boolean isEvents(Uri uri) {
        return uri.getPathSegments().size() > 0 && "events".equals(uri.getPathSegments().get(0));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
