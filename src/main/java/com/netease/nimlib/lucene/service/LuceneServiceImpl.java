/*
 * Implements LuceneService by querying the singleton LuceneIndex for keyword matches and
 * converting the hits into MsgIndexRecord lists. Each asynchronous method computes its result on
 * the calling thread through the matching Block method, hands it to the current transaction,
 * replies, and returns null; the transaction carries the result. Session-scoped queries identify
 * the session by the key SearchUtils.buildSessionKey derives from its type and id. Cache size is
 * measured from the index directory on disk, while clearing is queued onto the index handler
 * thread.
 */
package com.netease.nimlib.lucene.service;

import android.text.TextUtils;

import com.netease.nimlib.service.BaseService;
import com.netease.nimlib.lucene.manager.IndexDir;
import com.netease.nimlib.lucene.manager.LuceneIndexManager;
import com.netease.nimlib.lucene.document.IndexUtils;
import com.netease.nimlib.search.util.SearchUtils;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.lucene.LuceneService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.search.model.MsgIndexRecord;
import com.netease.nimlib.search.model.NIMIndexRecord;

import java.io.File;
import java.util.List;

public class LuceneServiceImpl extends BaseService implements LuceneService {

    // ------------------------------
    // 检索
    // ------------------------------

    @Override
    public InvocationFuture<List<MsgIndexRecord>> searchAllSession(String keyword, int limit) {
        // The search runs to completion before reply, and the result travels through the
        // transaction, so the returned future is null.
        getTransaction().setResult(searchAllSessionBlock(keyword, limit)).reply();
        return null;
    }

    @Override
    public List<MsgIndexRecord> searchAllSessionBlock(String keyword, int limit) {
        // A null or empty keyword returns null before getInstance is called, so no index is opened
        // for it.
        if (TextUtils.isEmpty(keyword)) {
            return null;
        }

        return SearchUtils.toMsgIndexRecords(LuceneIndexManager.getInstance().luceneIndex.queryAll(keyword, limit), keyword);
    }

    @Override
    public InvocationFuture<List<MsgIndexRecord>> searchSession(String keyword, SessionTypeEnum sessionType, String sessionId) {
        getTransaction().setResult(searchSessionBlock(keyword, sessionType, sessionId)).reply();
        return null;
    }

    @Override
    public List<MsgIndexRecord> searchSessionBlock(String keyword, SessionTypeEnum sessionType, String sessionId) {
        if (TextUtils.isEmpty(keyword)) {
            return null;
        }

        // Type and id are combined into one key, the same form the delete-session path uses.
        String sessionKey = SearchUtils.buildSessionKey(sessionType, sessionId);
        return SearchUtils.toMsgIndexRecords(LuceneIndexManager.getInstance().luceneIndex.querySession(keyword, sessionKey), keyword);
    }

    @Override
    public InvocationFuture<List<MsgIndexRecord>> searchSessionPage(String keyword, SessionTypeEnum sessionType, String sessionId, int pageIndex, int limit) {
        getTransaction().setResult(searchSessionPageBlock(keyword, sessionType, sessionId, pageIndex, limit)).reply();
        return null;
    }

    @Override
    public List<MsgIndexRecord> searchSessionPageBlock(String keyword, SessionTypeEnum sessionType, String sessionId, int pageIndex, int limit) {
        if (TextUtils.isEmpty(keyword)) {
            return null;
        }

        String sessionKey = SearchUtils.buildSessionKey(sessionType, sessionId);
        return SearchUtils.toMsgIndexRecords(LuceneIndexManager.getInstance().luceneIndex.querySessionPage(keyword, sessionKey, pageIndex, limit), keyword);
    }

    @Override
    public InvocationFuture<List<MsgIndexRecord>> searchSessionNextPage(String keyword, SessionTypeEnum sessionType, String sessionId, MsgIndexRecord startRecord, int limit) {
        getTransaction().setResult(searchSessionNextPageBlock(keyword, sessionType, sessionId, startRecord, limit)).reply();
        return null;
    }

    @Override
    public List<MsgIndexRecord> searchSessionNextPageBlock(String keyword, SessionTypeEnum sessionType, String sessionId, MsgIndexRecord startRecord, int limit) {
        if (TextUtils.isEmpty(keyword)) {
            return null;
        }

        // A null startRecord is passed on to querySessionNextPage as a null record.
        NIMIndexRecord record = (startRecord == null ? null : startRecord.getRecord());
        String sessionKey = SearchUtils.buildSessionKey(sessionType, sessionId);
        return SearchUtils.toMsgIndexRecords(LuceneIndexManager.getInstance().luceneIndex.querySessionNextPage(keyword, sessionKey, record, limit), keyword);
    }

    @Override
    public int searchSessionMatchCount(String keyword, SessionTypeEnum sessionType, String sessionId) {
        // The count methods return 0 rather than null for a null or empty keyword.
        if (TextUtils.isEmpty(keyword)) {
            return 0;
        }

        String sessionKey = SearchUtils.buildSessionKey(sessionType, sessionId);
        return LuceneIndexManager.getInstance().luceneIndex.countMatches(keyword, sessionKey);
    }

    @Override
    public int searchSessionPageCount(String keyword, SessionTypeEnum sessionType, String sessionId, int pageSize) {
        if (TextUtils.isEmpty(keyword)) {
            return 0;
        }

        String sessionKey = SearchUtils.buildSessionKey(sessionType, sessionId);
        return LuceneIndexManager.getInstance().luceneIndex.countPages(keyword, sessionKey, pageSize);
    }

    // ------------------------------
    // 存储管理
    // ------------------------------

    @Override
    public long getCacheSize() {
        // Measures the directory at IndexDir.getPath without calling getInstance, so it does not
        // open the index.
        return IndexUtils.getDirectorySize(new File(IndexDir.getPath()));
    }

    @Override
    public void clearCache() {
        // Posts code 5 and returns at once; deleteAll runs on the handler thread after any
        // messages already queued, not before this method returns.
        LuceneIndexManager.getInstance().handler.obtainMessage(5).sendToTarget();
    }
}
