/*
 * Wraps one on-disk Lucene index for an Android app. The constructor opens the directory and
 * builds one IndexWriter with a per-field analyzer. Around it, it wires a TrackingIndexWriter for
 * writes, a SearcherManager for reads and a background thread that reopens searchers. Write
 * methods go through the tracking writer and call commit in a finally block, so anything already
 * applied is persisted even when a later step throws. Queries and the targeted deletes match only
 * documents whose TYPE term is the text of 65536; queries build a BooleanQuery from the keyword,
 * sort newest first, and always release the acquired searcher. A version number kept in
 * SharedPreferences is reset to 0 when the type's documents or all documents are deleted.
 */
package com.netease.nimlib.lucene.document;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.netease.nimlib.SdkInfo;
import com.netease.nimlib.log.Logger;
import com.netease.nimlib.search.analyze.TermSplitter;
import com.netease.nimlib.search.model.NIMIndexRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TrackingIndexWriter;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ControlledRealTimeReopenThread;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ReferenceManager;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherFactory;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.grouping.GroupDocs;
import org.apache.lucene.search.grouping.GroupingSearch;
import org.apache.lucene.search.grouping.TopGroups;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.lukhnos.portmobile.file.Paths;

/**
 * 基于Lucene实现的单个索引文件操作类。
 */
public final class LuceneIndex {

    /**
     * Log tag passed to Logger and Log by every method here.
     */
    private final String TAG = "LuceneIndex";

    /**
     * SharedPreferences key under which saveVersion stores the index version inside the store
     * returned by getPreferences.
     */
    private final String versionKey = "VERSION";

    /**
     * queryAll未指定limit时的默认上限
     */
    private final int defaultPageSize = 1000;

    /**
     * 分页查询中一页最大记录条数
     */
    private final int maxPageSize = 10000;

    private final boolean optionOne = false;
    private final boolean optionTwo = false;

    /**
     * Used only by getPreferences to open the version store.
     */
    private final Context context;
    /**
     * File-system location handed to FSDirectory.open; the same text appears in the open-success
     * log line.
     */
    private final String path;

    /**
     * Directory作为下层IndexWriter的数据源
     */
    public Directory directory;

    /**
     * 全量操作索引文件
     */
    public IndexWriter indexWriter;

    /**
     * 增量操作索引文件
     */
    private TrackingIndexWriter trackingWriter;

    /**
     * IndexSearch管理器
     */
    public ReferenceManager<IndexSearcher> searcherManager;

    /**
     * IndexSearcher的热重开线程
     */
    public ControlledRealTimeReopenThread<IndexSearcher> reopenThread;

    /**
     * 创建基于Lucene实现的基础索引类(打开或新建文件)
     */
    public LuceneIndex(Context context, String path) {
        // Context and path are assigned before the try so they stay set even if opening the index
        // fails.
        this.context = context;
        this.path = path;

        // If any step below throws IOException, the fields assigned after it stay null; the null
        // checks in acquireSearcher and the write methods make the instance return false, null or
        // empty results instead of failing.
        try {
            directory = FSDirectory.open(Paths.get(this.path));
            // The writer owns the directory lock and uses the per-field analyzer from
            // buildIndexWriterConfig, so CONTENT is split on whitespace and other fields use the
            // standard analyzer.
            indexWriter = new IndexWriter(directory, buildIndexWriterConfig());
            trackingWriter = new TrackingIndexWriter(indexWriter);
            // Passing true applies pending deletes when a searcher is opened, so deleted documents
            // disappear from results after the next refresh.
            searcherManager = new SearcherManager(indexWriter, true, new SearcherFactory());
            // The reopen thread refreshes searchers at most every 5.0 seconds when no caller waits
            // for a generation, and as often as every 0.025 seconds when one does.
            reopenThread = new ControlledRealTimeReopenThread<>(trackingWriter, searcherManager, 5.0, 0.025);
            // Daemon so the refresh thread never keeps the process alive on its own.
            reopenThread.setDaemon(true);
            reopenThread.setName("LuceneIndexPersist");
            reopenThread.start();
            Logger.debug(TAG, "open lucene index success, path=" + this.path);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.error(TAG, "open lucene index error, e=" + e.getMessage(), e);
        }
    }

    /**
     * 持久化lucene索引文件
     */
    private void commit() {
        try {
            // Makes all added and deleted documents durable on disk; failures are only logged, so
            // callers' success flags do not reflect commit errors.
            indexWriter.commit();
        } catch (IOException e) {
            e.printStackTrace();
            Logger.error(TAG, "IndexWriter commit error, e=" + e.getMessage(), e);
        }
    }

    /**
     * 获取一个查询索引对象
     */
    private IndexSearcher acquireSearcher() {
        // An index that failed to open has no searcher manager.
        if (searcherManager == null) {
            return null;
        }
        IndexSearcher searcher = null;
        try {
            // maybeRefresh picks up changes written since the last searcher was opened, so a query
            // sees records added just before it without waiting for the reopen thread.
            searcherManager.maybeRefresh();
            // Every searcher acquired here must be handed back through searcherManager.release;
            // each query method does that in its finally block.
            searcher = searcherManager.acquire();
        } catch (IOException e) {
            Logger.error(TAG, "getSearcher error, e=" + e.getMessage(), e);
        }
        // A null searcher is returned to callers, which then give their empty result unsearched.
        if (searcher == null) {
            Logger.warn(TAG, "getSearcher return null");
        }
        return searcher;
    }

    /**
     * 构建索引写入设置对象
     */
    private IndexWriterConfig buildIndexWriterConfig() {
        // StandardAnalyzer is the fallback for every field not listed in the map.
        Analyzer defaultAnalyzer = new StandardAnalyzer();
        // Whitespace analysis keeps each space-separated piece of CONTENT as one token;
        // buildPhraseQuery and the PrefixQuery in buildQuery match against those tokens.
        Analyzer contentAnalyzer = new WhitespaceAnalyzer();
        Map<String, Analyzer> analyzerMap = new HashMap<>();
        analyzerMap.put(IndexFields.CONTENT, contentAnalyzer);
        PerFieldAnalyzerWrapper perFieldAnalyzerWrapper = new PerFieldAnalyzerWrapper(defaultAnalyzer, analyzerMap);
        return new IndexWriterConfig(perFieldAnalyzerWrapper);
    }

    /**
     * 保存当前索引文件的版本号
     */
    public final void saveVersion(long version) {
        // Writes go to the store chosen by getPreferences, one per app key.
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(versionKey, version);
        // commit writes synchronously and returns a boolean that is ignored here.
        editor.commit();
    }

    /**
     * 获取保存版本号的SP存储
     */
    public final SharedPreferences getPreferences() {
        // The store name includes the upper-cased app key, so each app key keeps its own version.
        String key = "LUCENE_" + SdkInfo.getAppKey().toUpperCase() + "_65536";
        return context.getSharedPreferences(key, Context.MODE_PRIVATE);
    }

    /* lucene底层API调用(索引操作) */

    /**
     * 添加索引
     */
    public final boolean addRecords(Collection<NIMIndexRecord> list) {
        // A null or empty collection counts as success and never touches the index or commits.
        if (list == null || list.isEmpty()) {
            return true;
        }

        // An index that failed to open has no writer.
        if (trackingWriter == null) {
            return false;
        }

        boolean success = false;

        try {

            // Records that are null or have empty content are skipped silently; they do not make
            // the call return false.
            for (NIMIndexRecord record : list) {
                boolean isIntact = record != null && !TextUtils.isEmpty(record.content);
                if (isIntact) {
                    // Documents are built by RecordDocumentMapper, which decides the field values
                    // that the queries and deletes here filter on.
                    trackingWriter.addDocument(RecordDocumentMapper.toDocument(record));
                }
            }

            // Reached only if every add succeeded; an IOException partway leaves the earlier
            // documents added, and the finally commit persists them.
            success = true;
        } catch (IOException e) {
            Logger.error(TAG, "insert index error, e=" + e.getMessage(), e);
        } finally {
            commit();
        }

        return success;
    }

    /**
     * 按dataId删除索引
     */
    public final boolean deleteByDataId(long dataId) {
        // An index that failed to open has no writer.
        if (trackingWriter == null) {
            return false;
        }

        boolean success = false;

        try {

            // The id is matched as its decimal text, for example 42 becomes the term "42", so it
            // must be indexed in the same form to be found.
            Query dataQueryTerm = new TermQuery(new Term(IndexFields.DATA_ID, Long.toString(dataId)));
            Query typeQueryTerm = new TermQuery(new Term(IndexFields.TYPE, Long.toString(65536L)));
            BooleanQuery.Builder filterBuilder = new BooleanQuery.Builder();
            // Both clauses are MUST, so only documents with this data id and the fixed type value
            // 65536 are removed.
            filterBuilder.add(dataQueryTerm, BooleanClause.Occur.MUST);
            filterBuilder.add(typeQueryTerm, BooleanClause.Occur.MUST);
            trackingWriter.deleteDocuments(filterBuilder.build());
            success = true;
        } catch (IOException e) {
            Logger.error(TAG, "delete (type,dataid) error, e=" + e.getMessage(), e);
        } finally {
            commit();
        }

        if (success) {
            Logger.info(TAG, "delete (type,dataid) success");
        }

        return success;
    }

    /**
     * 按id删除该组下的所有文档
     */
    public final boolean deleteById(final String id) {
        // An index that failed to open has no writer.
        if (trackingWriter == null) {
            return false;
        }

        boolean success = false;

        try {

            // Every document of the given session id that also carries the type term is deleted,
            // not just one.
            Query idQueryTerm = new TermQuery(new Term(IndexFields.SESSION_ID, id));
            Query typeQueryTerm = new TermQuery(new Term(IndexFields.TYPE, Long.toString(65536L)));
            BooleanQuery.Builder filterBuilder = new BooleanQuery.Builder();
            filterBuilder.add(idQueryTerm, BooleanClause.Occur.MUST);
            filterBuilder.add(typeQueryTerm, BooleanClause.Occur.MUST);
            trackingWriter.deleteDocuments(filterBuilder.build());
            success = true;
        } catch (IOException e) {
            Logger.error(TAG, "delete (type,id) error, e=" + e.getMessage(), e);
        } finally {
            commit();
        }

        if (success) {
            Logger.info(TAG, "delete (type,id) success");
        }

        return success;
    }

    /**
     * 删除当前类型的所有索引
     */
    public final boolean deleteByType() {
        // An index that failed to open has no writer.
        if (trackingWriter == null) {
            return false;
        }

        boolean success = false;

        try {
            // Deletes every document whose TYPE term is "65536", regardless of session or data id.
            trackingWriter.deleteDocuments(new Term(IndexFields.TYPE, Long.toString(65536L)));

            if (65536L == 65536L) {
                // Resets the stored version to 0 along with the documents of this type.
                saveVersion(0L);
            }

            success = true;
        } catch (IOException e) {
            Logger.error(TAG, "delete (type) error, e=" + e.getMessage(), e);
        } finally {
            commit();
        }

        if (success) {
            Logger.info(TAG, "delete (type) success");
        }

        return success;
    }

    /**
     * 删除所有索引
     */
    public final boolean deleteAll() {
        // An index that failed to open has no writer.
        if (trackingWriter == null) {
            return false;
        }

        boolean success = false;

        try {
            // Unlike deleteByType, this removes every document in the index whatever its type,
            // then resets the stored version.
            trackingWriter.deleteAll();

            saveVersion(0L);

            success = true;
        } catch (IOException e) {
            Logger.error(TAG, "delete all error, e=" + e.getMessage(), e);
        } finally {
            commit();
        }

        if (success) {
            Logger.info(TAG, "delete all success");
        }

        return success;
    }

    /* lucene底层API调用(查询操作) */

    /**
     * 查找所有与keyword匹配的session的数据
     */
    public final synchronized List<NIMIndexRecord> queryAll(String keyword, int limit) {

        // A limit of zero or below falls back to defaultPageSize, 1000; for example queryAll(k, 0)
        // returns at most 1000 sessions.
        int pageSize = limit <= 0 ? defaultPageSize : limit;
        Sort sort = buildSort();

        // 按分组查询
        GroupingSearch groupingSearch = new GroupingSearch(IndexFields.SESSION_ID);
        // Groups and the documents inside each group are both ordered newest first, so
        // setGroupDocsLimit(1) keeps each session's most recent match.
        groupingSearch.setGroupSort(sort);
        groupingSearch.setSortWithinGroup(sort);
        groupingSearch.setGroupDocsLimit(1);
        // Sort values must be filled for grouping by a sort field.
        groupingSearch.setFillSortFields(true);
        // Caches up to 16 MB of hits, including scores, so the second grouping pass need not rerun
        // the query.
        groupingSearch.setCachingInMB(16.0, true);
        groupingSearch.setIncludeScores(false);
        groupingSearch.setIncludeMaxScore(false);

        List<NIMIndexRecord> records = new ArrayList<>();
        IndexSearcher searcher = acquireSearcher();
        // With no searcher an empty list is returned, while querySession and the paged queries
        // return null in the same case.
        if (searcher == null) {
            return records;
        }
        try {
            Logger.debug(TAG, "queryAll keyword=" + keyword);
            // The offset 0 and pageSize limit count groups (sessions), not documents.
            TopGroups topGroups = groupingSearch.search(searcher, buildQuery(keyword, null), 0, pageSize);
            for (GroupDocs groupDocs : topGroups.groups) {
                for (ScoreDoc scoreDoc : groupDocs.scoreDocs) {
                    Document document = searcher.doc(scoreDoc.doc);
                    // The group's totalHits, the number of matches in that session, is passed to
                    // the mapper together with the newest document.
                    NIMIndexRecord record = RecordDocumentMapper.toRecord(document, groupDocs.totalHits);
                    records.add(record);
                }
            }
        } catch (ParseException e) {
            Logger.error(TAG, "queryAll parse error, keyword=" + keyword + ", e=" + e.getMessage(), e);
        } catch (IOException e) {
            Logger.error(TAG, "queryAll error, keyword=" + keyword + ", e=" + e.getMessage(), e);
        } finally {
            try {
                searcherManager.release(searcher);
            } catch (IOException e) {
                Logger.error(TAG, "searchManager release error, e=" + e.getMessage(), e);
            }
        }

        return records;
    }

    /**
     * 查找指定session中与keyword匹配的数据
     */
    public final synchronized List<NIMIndexRecord> querySession(String keyword, String sessionId) {
        // Stays null when no searcher is available or the search throws, so callers must handle
        // null as well as an empty list.
        List<NIMIndexRecord> records = null;
        IndexSearcher searcher = acquireSearcher();
        if (searcher == null) {
            return records;
        }
        try {
            Logger.debug(TAG, "querySession keyword=" + keyword);
            // At most maxPageSize (10000) hits are returned, newest first; the two false flags
            // skip score computation.
            TopDocs docs = searcher.search(buildQuery(keyword, sessionId), maxPageSize, buildSort(), false, false);
            // totalHits only sizes the list; it can exceed the number of hits actually returned
            // when more than 10000 match.
            records = new ArrayList<>(docs.totalHits);
            for (ScoreDoc scoreDoc : docs.scoreDocs) {
                Document document = searcher.doc(scoreDoc.doc);
                records.add(RecordDocumentMapper.toRecord(document, scoreDoc));
            }
        } catch (ParseException e) {
            Logger.error(TAG, "querySession parse error", e);
        } catch (IOException e) {
            Logger.error(TAG, "querySession error", e);
        } finally {
            try {
                searcherManager.release(searcher);
            } catch (IOException e) {
                Logger.error(TAG, "searchManager release error, e=" + e.getMessage(), e);
            }
        }
        return records;
    }

    /**
     * 分页查询指定session中与keyword匹配的数据
     */
    public final synchronized List<NIMIndexRecord> querySessionPage(String keyword, String sessionId, int pageIndex, int pageSize) {
        // Page numbers start at 1; zero or negative values mean the first page.
        if (pageIndex <= 0) {
            pageIndex = 1;
        }

        // A non-positive page size becomes maxPageSize, 10000.
        if (pageSize <= 0) {
            pageSize = maxPageSize;
        }

        List<NIMIndexRecord> records = null;
        final Sort sort = buildSort();
        IndexSearcher searcher = acquireSearcher();
        if (searcher == null) {
            return records;
        }
        try {
            Logger.debug(TAG, "querySessionPage keyword=" + keyword + ", pageIndex=" + pageIndex + ", pageSize=" + pageSize);
            BooleanQuery query = buildQuery(keyword, sessionId);
            ScoreDoc lastDocument;
            if (pageIndex == 1) {
                lastDocument = null;
            } else {
                // 取出前面所有页的记录，以最后一条作为本页的起点
                int sectionSearchLimit = pageSize * (pageIndex - 1);
                TopDocs docs = searcher.search(query, sectionSearchLimit, sort, false, false);
                // When fewer hits exist than the earlier pages would hold, the cursor becomes the
                // last real hit. With 30 hits, sectionSearchLimit drops from 40 to 30 and
                // scoreDocs[29] is used, so searchAfter then returns nothing.
                if (sectionSearchLimit > docs.totalHits) {
                    sectionSearchLimit = docs.totalHits;
                }
                // With zero hits the cursor is null and searchAfter starts from the top, which is
                // empty too.
                lastDocument = sectionSearchLimit > 0 ? docs.scoreDocs[sectionSearchLimit - 1] : null;
            }

            // searchAfter continues after the cursor in the same sort, so the query and sort must
            // match those used to find the cursor.
            records = toRecords(searcher.searchAfter(lastDocument, query, pageSize, sort, false, false), searcher);
        } catch (ParseException e) {
            Logger.error(TAG, "querySessionPage parse error", e);
        } catch (IOException e) {
            Logger.error(TAG, "querySessionPage error", e);
        } finally {
            try {
                searcherManager.release(searcher);
            } catch (IOException e) {
                Logger.error(TAG, "searchManager release error, e=" + e.getMessage(), e);
            }
        }
        return records;
    }

    /**
     * 从上一页最后一条记录之后查询下一页的数据
     *
     * @param prevNIMIndexRecord 上一页的最后一条记录，为null时从头查询
     */
    public final synchronized List<NIMIndexRecord> querySessionNextPage(String keyword, String sessionId, NIMIndexRecord prevNIMIndexRecord, int pageSize) {
        if (pageSize <= 0) {
            pageSize = maxPageSize;
        }

        List<NIMIndexRecord> records = null;
        final Sort sort = buildSort();
        // The cursor is the record's doc field cast to ScoreDoc, so prevNIMIndexRecord must come
        // from a result produced by a search with the same query and sort. A null record or doc
        // starts from the first hit.
        ScoreDoc prevScoreDoc = prevNIMIndexRecord != null && prevNIMIndexRecord.doc != null ? (ScoreDoc) prevNIMIndexRecord.doc : null;
        IndexSearcher searcher = acquireSearcher();
        if (searcher == null) {
            return records;
        }
        try {
            Logger.debug(TAG, "querySessionNextPage keyword=" + keyword);
            // Unlike querySessionPage, no earlier pages are re-read; the search resumes right
            // after the given hit.
            TopDocs docs = searcher.searchAfter(prevScoreDoc, buildQuery(keyword, sessionId), pageSize, sort, false, false);
            records = toRecords(docs, searcher);
        } catch (ParseException e) {
            e.printStackTrace();
            Logger.error(TAG, "querySessionNextPage parse error", e);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.error(TAG, "querySessionNextPage error", e);
        } finally {
            try {
                searcherManager.release(searcher);
            } catch (IOException e) {
                Logger.error(TAG, "searchManager release error, e=" + e.getMessage(), e);
            }
        }
        return records;
    }

    /**
     * 获取所有满足keyword的数据总条数
     */
    public final synchronized int countMatches(String keyword, String sessionId) {
        int count = 0;

        IndexSearcher searcher = acquireSearcher();
        if (searcher == null) {
            return count;
        }
        try {

            // Integer.MAX_VALUE as the top-n is only used to obtain totalHits, the full match
            // count.
            TopDocs docs = searcher.search(buildQuery(keyword, sessionId), Integer.MAX_VALUE);
            count = docs.totalHits;
            Log.i(TAG, "total match count=" + docs.totalHits);
        } catch (ParseException e) {
            e.printStackTrace();
            Logger.error(TAG, "querySessionMatchCount parse error", e);
        } catch (IOException e) {
            Logger.error(TAG, "querySessionMatchCount error", e);
        } finally {
            try {
                searcherManager.release(searcher);
            } catch (IOException e) {
                Logger.error(TAG, "searchManager release error, e=" + e.getMessage(), e);
            }
        }

        // Zero when no searcher is available or the search fails, which callers cannot tell apart
        // from no matches.
        return count;
    }

    /**
     * 计算所有满足keyword的数据总共分页后的页数
     */
    public final synchronized int countPages(String keyword, String sessionId, int pageSize) {
        // A non-positive page size makes all matches one page; for example 5 matches give 1 page
        // and 0 matches give 0 pages.
        if (pageSize <= 0) {
            pageSize = Integer.MAX_VALUE;
        }
        int pageCount = 0;
        int count = countMatches(keyword, sessionId);
        // Ceiling division: 25 matches with pageSize 10 give 25 / 10 + 1 = 3 pages, while 20
        // matches give exactly 2.
        if (count % pageSize == 0) {
            pageCount = count / pageSize;
        } else {
            pageCount = count / pageSize + 1;
        }
        return pageCount;
    }

    /* utility */

    private static BooleanQuery buildQuery(String rawKeyword, String sessionId) throws ParseException {
        // Only outer whitespace is trimmed; splitting into tokens is left to TermSplitter.
        String keyword = rawKeyword.trim();
        BooleanQuery.Builder queryBuilder = new BooleanQuery.Builder();
        // A null sessionId drops the session filter, so the query spans all sessions.
        if (sessionId != null) {
            // FILTER clauses restrict hits without affecting scores.
            queryBuilder.add(new TermQuery(new Term(IndexFields.SESSION_ID, sessionId)), BooleanClause.Occur.FILTER);
        }

        queryBuilder.add(new TermQuery(new Term(IndexFields.TYPE, Long.toString(65536L))), BooleanClause.Occur.FILTER);
        // Each pair holds a token and a flag; a true flag selects an exact phrase match, a false
        // one a prefix match.
        List<Pair<String, Boolean>> tokens = TermSplitter.Holder.INSTANCE.split(keyword);
        for (Pair<String, Boolean> p : tokens) {
            if (p.second) {
                // Every token is MUST, so a hit has to contain all of them. With no tokens only
                // the filters remain, so every document of the type (and session) matches.
                queryBuilder.add(buildPhraseQuery(p.first), BooleanClause.Occur.MUST);
            } else {
                // Matches any CONTENT token that starts with this text.
                queryBuilder.add(new PrefixQuery(new Term(IndexFields.CONTENT, p.first)), BooleanClause.Occur.MUST);
            }
        }

        return queryBuilder.build();
    }

    private static Sort buildSort() {
        // The third argument reverses the order, so larger TIMESTAMP values, the newest, come
        // first.
        SortField timeSortField = new SortField(IndexFields.TIMESTAMP, SortField.Type.LONG, true);
        return new Sort(timeSortField);
    }

    private static List<NIMIndexRecord> toRecords(TopDocs topDocs, IndexSearcher searcher) throws IOException {
        // A null TopDocs yields null rather than an empty list.
        if (topDocs == null) {
            return null;
        }
        List<NIMIndexRecord> records = new ArrayList<>(topDocs.scoreDocs.length);
        for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
            Document document = searcher.doc(scoreDoc.doc);
            // Each ScoreDoc is handed to the mapper with the document, so a record can later serve
            // as a cursor for querySessionNextPage.
            NIMIndexRecord record = RecordDocumentMapper.toRecord(document, scoreDoc);
            records.add(record);
        }
        return records;
    }

    private static PhraseQuery buildPhraseQuery(String keyword) {
        PhraseQuery.Builder builder = new PhraseQuery.Builder();
        // Slop 0 requires the terms at adjacent positions in exact order.
        builder.setSlop(0);
        for (int i = 0; i < keyword.length(); i++) {
            // Each character becomes its own term, so "ab" matches only where CONTENT has the
            // tokens "a" and "b" one right after the other.
            builder.add(new Term(IndexFields.CONTENT, keyword.charAt(i) + ""));
        }
        return builder.build();
    }

}
