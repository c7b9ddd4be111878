package cz.evdalio.eunicapp.model.dao;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import cz.evdalio.eunicapp.model.EUNICappDB;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves institute_table, the institutes of the saved events. Rows are keyed by the server id:
 * inserting an id that is already stored updates that row, so each institute is kept once.
 */
public class InstituteContentProvider extends ContentProvider {

    private static final String APP_TAG = "InstituteContentProvider";

    public static final String AUTHORITY = "cz.evdalio.eunicapp.model.dao.instituteContentProvider";

    private static final String TABLE = "institute_table";

    // database
    private EUNICappDB database;

    // used for the UriMacher
    private static final int INSTITUTES = 10;

    private static final String BASE_PATH = "institutes";
    public static final Uri CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + BASE_PATH);

    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
            + "/institutes";

    /**
     * The columns of institute_table; info_table has the same.
     */
    static final String[] COLUMNS = {"id", "name", "initials", "email", "picture_url",
            "facebook_page_url", "facebook_id", "cover_picture_url", "color1", "color2",
            "location", "street", "city_id", "ZIP", "phone", "description", "latitude",
            "website_url", "longitude", "city_name"};

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, BASE_PATH, INSTITUTES);
    }

    /**
     * An avg(column) call inside a projection entry, e.g. "(50.0 - avg(latitude)) as distance".
     */
    private static final Pattern AVG_CALL = Pattern.compile("avg\\(\\s*([A-Za-z_]+)\\s*\\)",
            Pattern.CASE_INSENSITIVE);

    @Override
    public boolean onCreate() {
        // The helper opens the database lazily, on the first getWritableDatabase call.
        database = new EUNICappDB(getContext());
        return false;
    }

    /**
     * Gives every stored institute as a row, except when the projection holds an avg(...)
     * aggregate. Then rows are grouped by city_id, so the cursor has one averaged row per city,
     * in the caller's sortOrder (NetworkManager sorts by its "distance" alias to get the nearest
     * city first). No sortOrder keeps insertion order.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        checkUri(uri);
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        boolean grouped = checkColumns(projection);
        // A null projection returns every column.
        queryBuilder.setTables(TABLE);

        SQLiteDatabase sqdb = database.getWritableDatabase();
        Cursor cursor = queryBuilder.query(sqdb, projection, selection, selectionArgs,
                grouped ? "city_id" : null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return sURIMatcher.match(uri) == INSTITUTES ? CONTENT_TYPE : null;
    }

    /**
     * Works as an upsert keyed on the server id, which the values must hold. A new id is inserted
     * and the returned Uri is CONTENT_URI/id. A stored id has its rows updated with the given
     * values only, so columns the values leave out (e.g. city_name) keep their stored content.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkUri(uri);
        String id = String.valueOf(values.getAsLong("id"));
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        // check if institute is already in database
        Cursor cursor = sqlDB.rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE id = ?",
                new String[]{id});
        boolean exists = cursor.moveToNext() && cursor.getInt(0) != 0;
        cursor.close();
        if (exists) {
            sqlDB.update(TABLE, values, "id = ?", new String[]{id});
        } else if (sqlDB.insert(TABLE, null, values) == -1) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.withAppendedPath(CONTENT_URI, id);
    }

    /**
     * A null selection deletes every row.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkUri(uri);
        int rowsDeleted = database.getWritableDatabase().delete(TABLE, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    /**
     * A null selection updates every row.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        checkUri(uri);
        int rowsUpdated = database.getWritableDatabase().update(TABLE, values, selection,
                selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

    private void checkUri(Uri uri) {
        if (sURIMatcher.match(uri) != INSTITUTES) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * Rejects projections naming columns outside this list. An entry holding avg(column) of a
     * listed column is an aggregate and is allowed. Returns whether such an aggregate is present.
     * A null projection passes unchecked.
     */
    private boolean checkColumns(String[] projection) {
        boolean aggregate = false;
        if (projection != null) {
            HashSet<String> availableColumns = new HashSet<>(Arrays.asList(COLUMNS));
            for (String column : projection) {
                if (column != null && column.toLowerCase(Locale.US).contains("avg(")) {
                    Matcher matcher = AVG_CALL.matcher(column);
                    boolean found = false;
                    while (matcher.find()) {
                        found = true;
                        if (!availableColumns.contains(matcher.group(1))) {
                            throw new IllegalArgumentException("Unknown columns in projection");
                        }
                    }
                    if (!found) {
                        throw new IllegalArgumentException("Unknown columns in projection");
                    }
                    aggregate = true;
                } else if (!availableColumns.contains(column)) {
                    throw new IllegalArgumentException("Unknown columns in projection");
                }
            }
        }
        return aggregate;
    }
}
