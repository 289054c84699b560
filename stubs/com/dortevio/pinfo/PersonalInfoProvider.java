/*
 * Stand-in for the personal-info provider of the user-center app com.dortevio.pinfo, another app on
 * the device (content://com.dortevio.provider.personalinfo/personalinfo). It keeps its rows in
 * SQLite and answers query with the given selection. It is not in this app's manifest: tests
 * register it.
 */
package com.dortevio.pinfo;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class PersonalInfoProvider extends ContentProvider {
    public static final String AUTHORITY = "com.dortevio.provider.personalinfo";
    private static final String TABLE = "personalinfo";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "personalinfo.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " uid TEXT, username TEXT, realname TEXT, headUrl TEXT, head BLOB,"
                        + " current INTEGER DEFAULT 0, register_type INTEGER DEFAULT 1,"
                        + " edu_stage TEXT, grade_id TEXT, province_name TEXT, city_name TEXT,"
                        + " district_name TEXT, school_name TEXT, phone TEXT, type INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/" + TABLE;
    }
}
