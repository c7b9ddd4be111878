/*
 * Content provider serving the events table under one authority. URI patterns select all events,
 * one event by numeric id, events by institute id, or a text search over name and description.
 * Every query also drops events whose end day is before today, and when the caller gives no sort
 * order it orders by start date, then span in days, then start time. Insert works as an upsert
 * keyed on the event id and keeps the locally stored favorite flag, while update and delete act on
 * all rows or on one id. Each write notifies the URI it was given.
 */
package cz.evdalio.eunicapp.model.dao;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import cz.evdalio.eunicapp.model.EUNICappDB;

import java.util.Arrays;
import java.util.HashSet;

public class EventContentProvider extends ContentProvider {

    private static final String APP_TAG = "EventContentProvider";

    public static final String AUTHORITY = "cz.evdalio.eunicapp.model.dao.eventContentProvider";

    // database
    private EUNICappDB database;

    // used for the UriMacher
    private static final int EVENTS = 10;

    private static final int EVENTS_BY_INSTITUTE = 40;

    private static final int EVENT_ID = 20;
    private static final int EVENT_BY_TITLE = 30;

    private static final String BASE_PATH = "events";
    public static final Uri CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + BASE_PATH);

    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
            + "/events";
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
            + "/event";

    /**
     * Registration order decides the match. "#" matches only digits, so events/42 maps to
     * EVENT_ID, while events/concert falls through to the "*" pattern for EVENT_BY_TITLE.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, BASE_PATH, EVENTS);
        // The institute filter takes a numeric segment, for example eventsinstitute/7.
        sURIMatcher.addURI(AUTHORITY, "eventsinstitute/#", EVENTS_BY_INSTITUTE);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/#", EVENT_ID);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/*", EVENT_BY_TITLE);
    }

    @Override
    public boolean onCreate() {
        database = new EUNICappDB(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Using SQLiteQueryBuilder instead of query() method
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // Set the table
        checkColumns(projection);
        queryBuilder.setTables("events_table");

        // appended WHERE chunks are concatenated as they are, so each filter ends with AND
        int uriType = sURIMatcher.match(uri);
        // Each filter appended below ends in AND so that the end-date condition after the switch
        // completes the clause.
        switch (uriType) {
            case EVENTS:
                break;
            // The segment is digits only because of the "#" pattern, so concatenating it yields a
            // numeric test such as "id=42 AND ".
            case EVENT_ID:
                // Adding the ID to the original query
                queryBuilder.appendWhere("id="
                        + uri.getLastPathSegment() + " AND ");
                break;
            case EVENT_BY_TITLE:
                // The search text is wrapped in % wildcards and quoted by sqlEscapeString, so a
                // quote in the segment stays literal. For "jazz" the clause becomes (name LIKE
                // '%jazz%' OR description LIKE '%jazz%') AND.
                String pattern = DatabaseUtils.sqlEscapeString("%" + uri.getLastPathSegment() + "%");
                queryBuilder.appendWhere("(name LIKE " + pattern + " OR description LIKE " + pattern + ") AND ");
                break;
            case EVENTS_BY_INSTITUTE:
                queryBuilder.appendWhere("institute_id = " + uri.getLastPathSegment() + " AND ");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // %Y%j gives a fixed-width string of the year plus a three-digit day of the year, so the
        // text comparison keeps events ending today or later whatever the hour. SQLite evaluates
        // 'now' in UTC.
        queryBuilder.appendWhere("strftime('%Y%j', ended_at) >= strftime('%Y%j', 'now')");

        // The first call opens or creates the database file, which runs onCreate or onUpgrade of
        // the helper as needed.
        SQLiteDatabase sqdb = database.getWritableDatabase();
        Cursor cursor;
        // The default order sorts by start date first. Next comes the difference of the end and
        // start year-day numbers, which within one year is the span in days, so a one-day event
        // comes before a longer one starting the same day. Start time breaks the remaining ties.
        if (sortOrder == null) {
            cursor = queryBuilder.query(sqdb, projection, selection, selectionArgs, null, null,
                    "date(started_at) ASC, strftime('%Y%j', ended_at) - strftime('%Y%j', started_at) ASC, time(started_at) ASC");
        } else {
            cursor = queryBuilder.query(sqdb, projection, selection, selectionArgs, null, null, sortOrder);
        }
        // Loaders watching the cursor reload when insert, update or delete notify this uri.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;

    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uriType = sURIMatcher.match(uri);
        // open connection
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        // recreate the tables when the event table is empty
        if (EUNICappDB.isTableEmpty("events_table", sqlDB)) {
            // Runs the IF NOT EXISTS statements again, which restores any missing table before the
            // lookups below.
            database.onCreate(sqlDB);
        }
        // check if event is already in database
        Cursor countCursor = sqlDB.rawQuery("SELECT COUNT(*) FROM events_table"
                + " WHERE id = ?", new String[]{values.getAsString("id")});
        // An empty result counts as absent, and exists is true only when COUNT(*) is nonzero.
        boolean exists = (countCursor.moveToNext() ? countCursor.getInt(0) != 0 : false);
        countCursor.close();
        long id = -1;
        // Both the insert and the update branch accept only the EVENTS URI; any other URI throws.
        if (!exists) {
            switch (uriType) {
                case EVENTS:
                    id = sqlDB.insert("events_table", null, values);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        } else {
            // keep the stored favorite flag
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables("events_table");
            Cursor cursor = queryBuilder.query(database.getWritableDatabase(),
                    new String[]{"favorite"},
                    "id = ?",
                    new String[]{values.getAsString("id")},
                    null, null, null);
            // exists guarantees at least one matching row, so moveToFirst lands on it. Its
            // favorite value is copied into values so the update below does not overwrite the
            // flag.
            cursor.moveToFirst();
            int favorite = cursor.getInt(cursor.getColumnIndex("favorite"));
            cursor.close();
            values.put("favorite", favorite);
            switch (uriType) {
                case EVENTS:
                    // In this branch id receives the number of updated rows rather than a row id,
                    // and that number ends up in the returned Uri.
                    id = sqlDB.update("events_table", values, "id = ?", new String[]{values.getAsString("id")});
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // The returned Uri is relative, for example events/15, with no scheme or authority.
        return Uri.parse(BASE_PATH + "/" + id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int rowsDeleted = 0;
        switch (uriType) {
            case EVENTS:
                // A null selection deletes every row of events_table.
                rowsDeleted = sqlDB.delete("events_table", selection,
                        selectionArgs);
                break;
            case EVENT_ID:
                String id = uri.getLastPathSegment();
                // When the caller passes a selection, it is ANDed with the id condition.
                // selectionArgs bind only the caller's own placeholders, since the id is inlined.
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("events_table",
                            "id=" + id,
                            null);
                } else {
                    rowsDeleted = sqlDB.delete("events_table",
                            "id=" + id
                                    + " and " + selection,
                            selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int rowsUpdated = 0;
        switch (uriType) {
            case EVENTS:
                // As with delete, a null selection updates every row of events_table.
                rowsUpdated = sqlDB.update("events_table",
                        values,
                        selection,
                        selectionArgs);
                break;
            case EVENT_ID:
                String id = uri.getLastPathSegment();
                // The id comes from a "#" segment and is inlined. A caller selection is ANDed onto
                // it, with its arguments passed through.
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("events_table",
                            values,
                            "id=" + id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update("events_table",
                            values,
                            "id=" + id
                                    + " and "
                                    + selection,
                            selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

    /**
     * A null projection passes and returns all columns. Any requested name outside this list,
     * including _id, makes query throw IllegalArgumentException before any SQL runs. Duplicate
     * names do no harm because both sides are turned into sets.
     */
    private void checkColumns(String[] projection) {
        String[] available = {"city", "favorite", "country", "cover_url",
                "description", "ended_at", "facebook_id", "id",
                "institute_id", "latitude", "location", "longitude",
                "name", "started_at", "street", "timezone", "ZIP"};
        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<>(
                    Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<>(
                    Arrays.asList(available));
            // check if all columns which are requested are available
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }
}
