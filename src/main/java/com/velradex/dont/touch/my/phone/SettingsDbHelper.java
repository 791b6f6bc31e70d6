/*
 * Stores the alarm settings as one row of text columns in an SQLite table and reads them back by
 * key. The constructor opens and closes a writable database, so the table is created and seeded
 * with defaults as soon as a helper is built. saveSettings replaces the contents by deleting all
 * rows and inserting one, and getSetting reads the first row, so the table is expected to hold a
 * single row.
 */
package com.velradex.dont.touch.my.phone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SettingsDbHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes onUpgrade run on existing installs. That drops the table and
     * recreates the default row, discarding saved settings.
     */
    private static final int DATABASE_VERSION = 4;
    String createTableSql = "CREATE TABLE table1(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "sens text," + "sire text," + "vibr text," + "volu text," + "loop text," + "pass text"
            + ")";

    public SettingsDbHelper(Context context) {
        super(context, "data_dont_touch.db", null, DATABASE_VERSION);
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * clearSettings runs first in its own database session, then one row is inserted. If the
     * insert does not happen, the table stays empty and getSetting returns null for every key.
     */
    void saveSettings(String sens, String sire, String vibr, String volu, String loop, String pass) {
        try {
            clearSettings();
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
                values.put(AppState.SENS, sens);
            values.put(AppState.SIRE, sire);
            values.put(AppState.VIBR, vibr);
            values.put(AppState.VOLU, volu);
            values.put(AppState.LOOP, loop);
            values.put(AppState.PASS, pass);
            db.insert("table1", null, values);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearSettings() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String sql = "DELETE FROM table1";
            db.execSQL(sql);
            db.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public String getSetting(String key) {
        // The cursor and the database are closed on every return.
        try (SQLiteDatabase db = this.getReadableDatabase();
             Cursor cursor = db.query("table1", new String[]{"id", "sens", "sire", "vibr", "volu", "loop", "pass"}, null, null, null, null, null)) {
            // An empty table gives null, as does a key not matched below. Column indexes follow
            // the projection order, with id at 0.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            if (key.equals(AppState.SENS)) {
                return cursor.getString(1);
            } else if (key.equals(AppState.SIRE)) {
                return cursor.getString(2);
            } else if (key.equals(AppState.VIBR)) {
                return cursor.getString(3);
            } else if (key.equals(AppState.VOLU)) {
                return cursor.getString(4);
            } else if (key.equals(AppState.LOOP)) {
                return cursor.getString(5);
            } else if (key.equals(AppState.PASS)) {
                return cursor.getString(6);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(createTableSql);
            // Default row: sens "1", siren index "0", vibration and loop "true", and an empty
            // passcode. The volume is maxVolume - maxVolume / 2, which is 15 - 7 = 8 with the
            // default maximum. It is written as a bare number, but the column's text affinity
            // stores it as the text "8".
            db.execSQL("INSERT INTO table1(sens, sire, vibr, volu, loop, pass) VALUES ('1','0','true'," + (AppState.maxVolume - AppState.maxVolume / 2) + ",'true', ''" + ")");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        try {
            if (oldVersion != newVersion) {
                // Any version change drops the table. onCreate then recreates and reseeds it, so
                // an upgrade loses saved settings.
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS '" + "table1" + "'");
                Log.e("DATABASE-###->", " ONUPGRADE 2");
            }
            onCreate(sqLiteDatabase);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
