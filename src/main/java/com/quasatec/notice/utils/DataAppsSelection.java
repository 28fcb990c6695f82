/*
 * Stores the blocked-app list in one SQLite table, with one row per added app holding the package,
 * class, display name and a notice text. Each write, the lookup and the list read open the
 * database through the helper and close it within the same call. onUpgrade drops and recreates the
 * table, so raising DATABASE_VERSION discards every stored row. getAllApps returns rows sorted by
 * display name.
 */
package com.quasatec.notice.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.internal.StringUtil;

public class DataAppsSelection extends SQLiteOpenHelper {
    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 4;
    // Database Name
    private static final String DATABASE_NAME = "appsSelection";
    // Apps table name
    private static final String TABLE = "appsSelectionTable";
    // Apps table column names
    private static final String KEY_ID = "id";
    private static final String KEY_PKG_NAME = "pkgName";
    private static final String KEY_CLASS_NAME = "ClassName";
    private static final String KEY_APP_NAME = "appName";
    /**
     * The only public column name. It holds the notice content that addApp stores with each app.
     */
    public static final String KEY_OTHER_INFO = "appOtherInfo";

    public DataAppsSelection(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // 3rd argument to be passed is CursorFactory instance
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // KEY_ID is an INTEGER PRIMARY KEY, so SQLite assigns it on insert; addApp never supplies
        // it. pkgName has no UNIQUE constraint, so adding one package twice stores two rows, and
        // removeApp deletes both.
        String CREATE_APPS_TABLE = "CREATE TABLE " + TABLE + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_PKG_NAME + " TEXT,"
                + KEY_CLASS_NAME + " TEXT," + KEY_APP_NAME + " TEXT," + KEY_OTHER_INFO + " TEXT)";
        db.execSQL(CREATE_APPS_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        // Create tables again
        onCreate(db);
    }

    // Adding new App to blocked list
    public void addApp(InfoAppsSelection appInfo) {
        // A blank name is replaced by the package name before storing. That row then sorts by its
        // package name under the ORDER BY in getAllApps.
        if (StringUtil.isBlank(appInfo.getAppName()))
            appInfo.setAppName(appInfo.getAppPkg());
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_PKG_NAME, appInfo.getAppPkg());
        values.put(KEY_CLASS_NAME, appInfo.getAppClass());
        values.put(KEY_APP_NAME, appInfo.getAppName());
        values.put(KEY_OTHER_INFO, appInfo.getNoticeContent());
        // Inserting Row
        db.insert(TABLE, null, values);
        db.close(); // Closing database connection
    }

    // Removing App from Blocked List
    public void removeApp(String pkgName) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The package is bound as a parameter in the where clause. Every row with this package is
        // deleted, and nothing happens if none match.
        db.delete(TABLE, KEY_PKG_NAME + "=?", new String[] { pkgName });
        db.close();
    }

    public boolean hasApp(String pkgName) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Only the package column is selected because only the row count matters. Any count above
        // zero means the package is stored.
        Cursor cursor = db.query(TABLE, new String[] { KEY_PKG_NAME }, KEY_PKG_NAME + "=?", new String[] { pkgName }, null, null, null);
        try {
            if (cursor != null) {
                int count = cursor.getCount();
                if (count > 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
            if (cursor != null)
                cursor.close();
        }
        return false;
    }

    // Getting All blocked Apps
    public List<InfoAppsSelection> getAllApps() {
        List<InfoAppsSelection> finalList = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        // The column indexes 0 to 4 below depend on SELECT * returning the columns in CREATE TABLE
        // order: id, pkgName, ClassName, appName, appOtherInfo.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE + " ORDER BY " + KEY_APP_NAME + " ASC", null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        InfoAppsSelection info = new InfoAppsSelection();
                        // The id is read as text and parsed. That works because an INTEGER PRIMARY
                        // KEY column always holds an integer.
                        info.setId(Integer.parseInt(cursor.getString(0)));
                        info.setAppPkg(cursor.getString(1));
                        info.setAppClass(cursor.getString(2));
                        info.setAppName(cursor.getString(3));
                        info.setNoticeContent(cursor.getString(4));
                        finalList.add(info);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            // An exception while reading stops the loop, and the rows read before it are still
            // returned. An empty table returns an empty list.
            e.printStackTrace();
        } finally {
            db.close();
            if (cursor != null)
                cursor.close();
        }
        return finalList;
    }

    // Getting App Count
    public int getAppCount() {
        int count = 0;
        // Counts by fetching every row and taking the cursor's row count. An empty table gives 0.
        String countQuery = "SELECT * FROM " + TABLE;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        if (cursor != null && !cursor.isClosed()) {
            try {
                count = cursor.getCount();
            } finally {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * A null where clause deletes every row but keeps the table, so later inserts need no
     * re-creation.
     */
    public void deleteAllApps() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE, null, null);
        db.close();
    }
}
