package com.netease.nimlib.database;

import android.content.Context;

import com.netease.nimlib.SdkInfo;

/**
 * Stand-in for the host messaging SDK's DatabaseManager: hands out the message database of the
 * context that the host set in SdkInfo.
 */
public final class DatabaseManager {

    private static final DatabaseManager instance = new DatabaseManager();

    private MsgDatabase msgDatabase;

    public static DatabaseManager getInstance() {
        return instance;
    }

    public synchronized MsgDatabase getMsgDatabase() {
        Context context = SdkInfo.getContext();
        // A host started again with another context gets that context's database.
        if (msgDatabase == null || msgDatabase.context != context) {
            msgDatabase = new MsgDatabase(context);
        }
        return msgDatabase;
    }
}
