package com.orhanobut.hawk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Replacement for Hawk 1.x's SQLite storage: one table "hawk" of key, type (class name) and value
 * (JSON), in the database "hawk.db".
 */
public class SqliteStorage extends SQLiteOpenHelper {

    private static final String TABLE = "hawk";

    SqliteStorage(Context context) {
        super(context, "hawk.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE
                + " (key TEXT PRIMARY KEY, type TEXT NOT NULL, value TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    void put(String key, String type, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("type", type);
        values.put("value", value);
        getWritableDatabase().insertWithOnConflict(TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns {type, value}, or null when the key is absent.
     */
    String[] get(String key) {
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"type", "value"},
                "key = ?", new String[]{key}, null, null, null);
        try {
            return cursor.moveToFirst()
                    ? new String[]{cursor.getString(0), cursor.getString(1)} : null;
        } finally {
            cursor.close();
        }
    }
}
