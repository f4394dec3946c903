/*
 * The app's store of live channels: one SQLite table that the Live TV loading fills, read by the
 * Sports guide and the search screen. PlayerApplication opens it, and with() returns it.
 */
package com.braveren.player.helper;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.braveren.player.models.EPGChannel;

import java.util.ArrayList;
import java.util.List;

public class RealmController {
    public static final String DATABASE = "channels.db";
    private static RealmController instance;
    private final Application application;
    private final SQLiteOpenHelper helper;

    private RealmController(Application application) {
        this.application = application;
        helper = new SQLiteOpenHelper(application, DATABASE, null, 1) {
            @Override public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE live_channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL,"
                        + " category_id TEXT, category_name TEXT, stream_id TEXT, m3u INTEGER NOT NULL)");
            }

            @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
        };
    }

    public static synchronized RealmController with(Application application) {
        if (instance == null || instance.application != application) instance = new RealmController(application);
        return instance;
    }

    public static synchronized RealmController with() { return instance; }

    /**
     * The channels of one kind (M3U or provider) whose name contains the key, ignoring ASCII case,
     * in stored order; an empty key gives all of them.
     */
    public List<EPGChannel> getLiveChannelsByKey(String key, boolean m3u) {
        List<EPGChannel> channels = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT name, category_id, category_name, stream_id FROM live_channels"
                        + " WHERE m3u = ? AND instr(lower(name), lower(?)) > 0 ORDER BY _id",
                new String[]{m3u ? "1" : "0", key})) {
            while (cursor.moveToNext()) {
                channels.add(new EPGChannel(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
            }
        }
        return channels;
    }
}
