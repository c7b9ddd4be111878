/*
 * Backs info_table with a single URI and the same column list as institute_table. query checks any
 * projection against that list and reads the table ungrouped. insert, update and delete pass the
 * caller's values and selection straight to SQLite and tell content observers of that URI about
 * the change.
 */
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

/**
 * Serves info_table, the EUNIC app_info record in institute form. NetworkManager deletes every row
 * before it inserts, so the table holds at most one row; insert itself does not replace anything.
 */
public class InstituteInfoContentProvider extends ContentProvider {

    private static final String APP_TAG = "InstituteInfoContentProvider";

    public static final String AUTHORITY = "cz.evdalio.eunicapp.model.dao.instituteInfoContentProvider";

    private static final String TABLE = "info_table";

    // database
    private EUNICappDB database;

    // used for the UriMacher
    private static final int INFO = 10;

    private static final String BASE_PATH = "info";
    public static final Uri CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + BASE_PATH);

    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
            + "/info";

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, BASE_PATH, INFO);
    }

    @Override
    public boolean onCreate() {
        database = new EUNICappDB(getContext());
        return false;
    }

    /**
     * Unlike InstituteContentProvider, the cursor gets no notification URI, so observers of a
     * returned cursor are not told of later inserts or deletes.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        checkUri(uri);
        // A null projection passes the check and returns every column, which is how InfoActivity
        // reads the row.
        checkColumns(projection);
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(TABLE);
        return queryBuilder.query(database.getWritableDatabase(), projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return sURIMatcher.match(uri) == INFO ? CONTENT_TYPE : null;
    }

    /**
     * Always adds a row. The returned Uri is CONTENT_URI/rowid, or null if the insert failed.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkUri(uri);
        // The returned URI carries SQLite's rowid, not the server id held in the "id" column;
        // SQLiteDatabase.insert gives -1 on failure.
        long rowId = database.getWritableDatabase().insert(TABLE, null, values);
        if (rowId == -1) {
            return null;
        }
        // Observers are notified only after a successful insert.
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.withAppendedPath(CONTENT_URI, String.valueOf(rowId));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkUri(uri);
        // A null selection deletes every row, and the count of removed rows is returned.
        int rowsDeleted = database.getWritableDatabase().delete(TABLE, selection, selectionArgs);
        // Observers are notified even when no row matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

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
        // Only the bare info path matches, so CONTENT_URI with a row id appended, as insert
        // returns it, is rejected here.
        if (sURIMatcher.match(uri) != INFO) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    private void checkColumns(String[] projection) {
        if (projection != null) {
            // Entries are compared as whole column names, so an aggregate such as "avg(latitude)"
            // is rejected here, unlike in InstituteContentProvider; duplicate entries collapse in
            // the set.
            HashSet<String> requestedColumns = new HashSet<>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<>(Arrays.asList(InstituteContentProvider.COLUMNS));
            // check if all columns which are requested are available
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }
}
