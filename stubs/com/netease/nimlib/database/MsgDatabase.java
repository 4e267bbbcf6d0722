package com.netease.nimlib.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Stand-in for the host messaging SDK's message database: a SQLite database holding the host's
 * msghistory table.
 */
public final class MsgDatabase {

    final Context context;
    private final SQLiteDatabase database;

    MsgDatabase(Context context) {
        this.context = context;
        database = context.openOrCreateDatabase("msg.db", Context.MODE_PRIVATE, null);
        database.execSQL("CREATE TABLE IF NOT EXISTS msghistory (messageid INTEGER PRIMARY KEY,"
                + " sessionid TEXT, sessiontype INTEGER, msgtype INTEGER, time INTEGER, content TEXT)");
    }

    public Cursor rawQuery(String sql, String... args) {
        return database.rawQuery(sql, args);
    }

    public void execSQL(String sql, Object... args) {
        database.execSQL(sql, args);
    }
}
