/*
 * SQLite helper that owns the local database file, holding an event table and two institute tables
 * with identical columns. Creation runs CREATE TABLE IF NOT EXISTS statements. Any change of the
 * version number drops all three tables and recreates them empty, so stored rows, favorite flags
 * included, do not survive an upgrade. Static helpers count the rows of a named table for callers
 * that already hold an open database.
 */
package cz.evdalio.eunicapp.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EUNICappDB extends SQLiteOpenHelper {
    private static final String DB_NAME = "eunicapp_database.db";
    /**
     * Raising this number makes the next open call onUpgrade, which wipes and recreates every
     * table.
     */
    private static final int DB_VERSION = 22;

    /*===========================================================================================*
     * SQL commands                                                                              *
     *===========================================================================================*/

    public static final String SQL_CREATE_EVENT_TABLE = "CREATE TABLE IF NOT EXISTS events_table ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT"
            + ", id INTEGER"
            + ", institute_id INTEGER"
            + ", name TEXT"
            + ", started_at TEXT"
            + ", ended_at TEXT"
            + ", timezone TEXT"
            + ", location TEXT"
            + ", facebook_id TEXT"
            + ", cover_url TEXT"
            + ", description TEXT"
            + ", city TEXT"
            + ", country TEXT"
            + ", latitude TEXT"
            + ", longitude TEXT"
            + ", street TEXT"
            + ", ZIP TEXT"
            + ", favorite INTEGER"
            + ");";

    /**
     * IF EXISTS lets dropTable run even when this table was never created.
     */
    public static final String SQL_DROP_EVENT_TABLE = "DROP TABLE IF EXISTS events_table";

    /**
     * This table has no primary key or unique constraint, so the schema does not reject rows with
     * the same id.
     */
    public static final String SQL_CREATE_INSTITUTE_TABLE = "CREATE TABLE IF NOT EXISTS institute_table ("
            + "id INTEGER"
            + ", name TEXT"
            + ", initials TEXT"
            + ", email TEXT"
            + ", picture_url TEXT"
            + ", facebook_page_url TEXT"
            + ", facebook_id TEXT"
            + ", cover_picture_url TEXT"
            + ", color1 TEXT"
            + ", color2 TEXT"
            + ", location TEXT"
            + ", street TEXT"
            + ", city_id TEXT"
            + ", ZIP TEXT"
            + ", phone TEXT"
            + ", description TEXT"
            + ", latitude TEXT"
            + ", website_url TEXT"
            + ", longitude TEXT"
            + ", city_name TEXT"
            + ");";
    public static final String SQL_DROP_INSTITUTE_TABLE = "DROP TABLE IF EXISTS institute_table";

    /**
     * Uses the same columns as institute_table but is kept as a separate table.
     */
    public static final String SQL_CREATE_INSTITUTE_INFO_TABLE = "CREATE TABLE IF NOT EXISTS info_table ("
            + "id INTEGER"
            + ", name TEXT"
            + ", initials TEXT"
            + ", email TEXT"
            + ", picture_url TEXT"
            + ", facebook_page_url TEXT"
            + ", facebook_id TEXT"
            + ", cover_picture_url TEXT"
            + ", color1 TEXT"
            + ", color2 TEXT"
            + ", location TEXT"
            + ", street TEXT"
            + ", city_id TEXT"
            + ", ZIP TEXT"
            + ", phone TEXT"
            + ", description TEXT"
            + ", latitude TEXT"
            + ", website_url TEXT"
            + ", longitude TEXT"
            + ", city_name TEXT"
            + ");";
    public static final String SQL_DROP_INSTITUTE_INFO_TABLE = "DROP TABLE IF EXISTS info_table";

    /**
     * Deletes every institute whose id no event row references through institute_id.
     */
    public static final String SQL_TRIM_INSTITUTES = "DELETE FROM institute_table WHERE "
            + "id NOT IN (SELECT institute_id FROM events_table);";

    // constructor
    public EUNICappDB(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_EVENT_TABLE);
        db.execSQL(SQL_CREATE_INSTITUTE_TABLE);
        // Because each statement uses IF NOT EXISTS, calling onCreate on an existing database only
        // adds missing tables and leaves existing rows alone. The provider relies on this when it
        // calls onCreate directly.
        db.execSQL(SQL_CREATE_INSTITUTE_INFO_TABLE);
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL(SQL_DROP_EVENT_TABLE);
        db.execSQL(SQL_DROP_INSTITUTE_TABLE);
        db.execSQL(SQL_DROP_INSTITUTE_INFO_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Tables are dropped before onCreate runs, so the current schema is created instead of
        // being skipped by IF NOT EXISTS.
        dropTable(db);
        onCreate(db);
    }

    //Check if table is empty
    public static boolean isTableEmpty(String tableName, SQLiteDatabase sqdb) {
        int rowcount;
        rowcount = getRowsCount(tableName, sqdb);

        // A count of zero means the table is empty.
        if (rowcount <= 0) {
            return true;
        }
        return false;
    }

    public static int getRowsCount(String tableName, SQLiteDatabase sqdb) {
        int rowcount = 0;

        // The table name is concatenated into the SQL, so it has to name an existing table, and a
        // missing table makes rawQuery throw. All rows are selected and only the cursor's count is
        // read.
        String query = "SELECT * FROM " + tableName;
        Cursor cursor = sqdb.rawQuery(query, null);

        rowcount = cursor.getCount();
        cursor.close();
        return rowcount;
    }
}
