package com.netease.nimlib.search.util;

import android.database.Cursor;

import com.netease.nimlib.database.DatabaseManager;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.search.model.MsgIndexRecord;
import com.netease.nimlib.search.model.NIMIndexRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host messaging SDK's SearchUtils: session keys, and the msghistory rows that the
 * index is synced from.
 */
public final class SearchUtils {

    public static String buildSessionKey(SessionTypeEnum sessionType, String sessionId) {
        return sessionType.ordinal() + "|" + sessionId;
    }

    /**
     * The messages with from < messageid <= to, as index records.
     */
    public static List<NIMIndexRecord> getMessagesBetween(long from, long to) {
        List<NIMIndexRecord> records = new ArrayList<>();
        Cursor cursor = DatabaseManager.getInstance().getMsgDatabase().rawQuery(
                "SELECT messageid, sessionid, sessiontype, msgtype, time, content FROM msghistory"
                        + " WHERE messageid > ? AND messageid <= ? ORDER BY messageid",
                String.valueOf(from), String.valueOf(to));
        try {
            while (cursor.moveToNext()) {
                NIMIndexRecord record = new NIMIndexRecord();
                record.type = 65536L;
                record.dataid = cursor.getLong(0);
                record.id = buildSessionKey(SessionTypeEnum.values()[cursor.getInt(2)], cursor.getString(1));
                record.subtype = cursor.getLong(3);
                record.time = cursor.getLong(4);
                record.content = cursor.getString(5);
                records.add(record);
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    public static List<MsgIndexRecord> toMsgIndexRecords(List<NIMIndexRecord> records, String keyword) {
        if (records == null) {
            return null;
        }
        List<MsgIndexRecord> result = new ArrayList<>(records.size());
        for (NIMIndexRecord record : records) {
            result.add(new MsgIndexRecord(record));
        }
        return result;
    }
}
