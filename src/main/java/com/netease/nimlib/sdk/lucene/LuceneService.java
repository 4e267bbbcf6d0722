/*
 * Declares message search over the index. Every query has a form that returns an InvocationFuture
 * and a Block form that returns the list at once, beside match and page counts and the index size
 * and clearing. LuceneServiceTest expects null lists, or 0 counts, for an empty or null keyword.
 */
package com.netease.nimlib.sdk.lucene;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.search.model.MsgIndexRecord;

import java.util.List;

/**
 * 基于Lucene的消息全文检索服务
 */
public interface LuceneService {

    /**
     * Per LuceneServiceTest, gives one record per matching session, its newest hit carrying the
     * session's match count; limit 0 keeps all sessions.
     */
    InvocationFuture<List<MsgIndexRecord>> searchAllSession(String keyword, int limit);

    List<MsgIndexRecord> searchAllSessionBlock(String keyword, int limit);

    InvocationFuture<List<MsgIndexRecord>> searchSession(String keyword, SessionTypeEnum sessionType, String sessionId);

    List<MsgIndexRecord> searchSessionBlock(String keyword, SessionTypeEnum sessionType, String sessionId);

    /**
     * pageIndex starts at 1.
     */
    InvocationFuture<List<MsgIndexRecord>> searchSessionPage(String keyword, SessionTypeEnum sessionType, String sessionId, int pageIndex, int limit);

    List<MsgIndexRecord> searchSessionPageBlock(String keyword, SessionTypeEnum sessionType, String sessionId, int pageIndex, int limit);

    InvocationFuture<List<MsgIndexRecord>> searchSessionNextPage(String keyword, SessionTypeEnum sessionType, String sessionId, MsgIndexRecord startRecord, int limit);

    List<MsgIndexRecord> searchSessionNextPageBlock(String keyword, SessionTypeEnum sessionType, String sessionId, MsgIndexRecord startRecord, int limit);

    int searchSessionMatchCount(String keyword, SessionTypeEnum sessionType, String sessionId);

    int searchSessionPageCount(String keyword, SessionTypeEnum sessionType, String sessionId, int pageSize);

    long getCacheSize();

    void clearCache();
}
