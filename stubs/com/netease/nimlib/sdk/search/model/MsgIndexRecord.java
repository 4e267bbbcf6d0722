package com.netease.nimlib.sdk.search.model;

import com.netease.nimlib.search.model.NIMIndexRecord;

/**
 * Stand-in for the host messaging SDK's public search result: wraps an index record.
 */
public class MsgIndexRecord {

    private final NIMIndexRecord record;

    public MsgIndexRecord(NIMIndexRecord record) {
        this.record = record;
    }

    public NIMIndexRecord getRecord() {
        return record;
    }
}
