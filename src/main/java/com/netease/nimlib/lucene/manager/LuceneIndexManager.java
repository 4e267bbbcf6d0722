/*
 * Owns one process-wide Lucene message index and a dedicated handler thread that applies every
 * change to it. getInstance lazily opens the index at the IndexDir path and starts the thread.
 * release stops the thread, commits and closes the index, and clears the singleton so the next
 * getInstance rebuilds both. Callers post work as Message codes: 1 runs an incremental sync that
 * copies messages from the message database into the index in batches, and 2 to 5 run delete
 * operations. One looper thread handles every code, so index writes run one at a time and in
 * posting order.
 */
package com.netease.nimlib.lucene.manager;

import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.netease.nimlib.SdkInfo;
import com.netease.nimlib.database.DatabaseManager;
import com.netease.nimlib.log.Logger;
import com.netease.nimlib.lucene.document.LuceneIndex;
import com.netease.nimlib.search.util.SearchUtils;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.util.IOUtils;

/**
 * LuceneIndex 管理器
 */
public final class LuceneIndexManager {

    /**
     * Opened by the constructor; the search service reads it directly on the calling thread, while
     * writes go through the handler.
     */
    public LuceneIndex luceneIndex;
    /**
     * Set by startHandler and reset to null by stopHandler; message codes 1 to 5 are dispatched on
     * its thread.
     */
    public IndexHandler handler;
    private static LuceneIndexManager instance = null;

    /**
     * The index is assigned before the handler thread exists, so any message the handler receives
     * finds luceneIndex already set.
     */
    private LuceneIndexManager() {
        { // lucene index
            this.luceneIndex = new LuceneIndex(SdkInfo.getContext(), IndexDir.getPath());
        }

        { // handler
            startHandler();
        }
    }

    /**
     * 获取 LuceneIndexManager 实例
     *
     * @return LuceneIndexManager 实例
     */
    public static synchronized LuceneIndexManager getInstance() {
        if (instance == null) {
            instance = new LuceneIndexManager();
            Logger.info("LuceneIndexMsgManager", "create LuceneIndexMsgManager instance");
        }
        return instance;
    }

    // ------------------------------
    // interface
    // ------------------------------

    /**
     * 停止处理线程并关闭索引
     */
    public static synchronized void release() {
        // With no instance this does nothing, so a second release in a row has no effect.
        if (instance != null) {
            { // release resource
                // The looper is stopped first: quit() drops messages not yet delivered and the
                // running one is waited for, so no sync or delete runs against the index while it
                // is being closed.
                instance.stopHandler();
                LuceneIndex index = instance.luceneIndex;
                // An index that failed to open has no reopen thread, and may have no writer.
                if (index.reopenThread != null) {
                    index.reopenThread.interrupt();
                    index.reopenThread.close();
                }
                try {
                    // Commit comes before close so records added since the last commit are
                    // written. The closes run even when the commit fails, and skip what is null.
                    try {
                        if (index.indexWriter != null) {
                            index.indexWriter.commit();
                        }
                    } finally {
                        IOUtils.close(index.indexWriter, index.searcherManager, index.directory);
                    }
                    Logger.debug("LuceneIndex", "close lucene index success");
                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.error("LuceneIndex", "close lucene index error, e=" + e.getMessage(), e);
                }
            }

            // Clearing the reference lets a later getInstance open a fresh index and start a fresh
            // thread.
            instance = null;
            Logger.info("LuceneIndexMsgManager", "destroy LuceneIndexMsgManager instance");
        }
    }

    /**
     * 索引增量同步
     */
    public final void scheduleSync() {
        // Dropping any pending code 1 before posting a new one collapses bursts: three calls 200
        // ms apart leave a single sync, run 1000 ms after the last call.
        handler.removeMessages(1);
        handler.sendMessageDelayed(handler.obtainMessage(1), 1000L);
    }

    // ------------------------------
    // internal
    // ------------------------------

    private synchronized void startHandler() {
        // The null check keeps a second call from starting another thread.
        if (handler != null) {
            return;
        }

        // The thread must be started first; getLooper blocks until the started thread has prepared
        // its looper.
        HandlerThread handlerThread = new HandlerThread("LuceneIndexMsgManager");
        handlerThread.start();
        handler = new IndexHandler(handlerThread.getLooper());
    }

    private synchronized void stopHandler() {
        if (handler == null) {
            return;
        }

        // Stops the thread's loop. Pending messages are discarded, not processed; the one running
        // is finished before this returns.
        Looper looper = handler.getLooper();
        looper.quit();
        try {
            looper.getThread().join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        handler = null;
    }

    // ------------------------------
    // handler
    // ------------------------------

    public final class IndexHandler extends Handler {

        public IndexHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            // Codes: 1 sync, 2 delete one message by data id (a Long in obj), 3 delete by session
            // key (a String in obj), 4 deleteByType, 5 deleteAll; any other code is ignored.
            switch (msg.what) {
                case 1: { // sync
                    // Reads only the highest messageid in msghistory; an empty table or a null
                    // cursor leaves newest at -1, which skips the sync.
                    Cursor cursor = DatabaseManager.getInstance().getMsgDatabase()
                            .rawQuery("SELECT messageid FROM msghistory order by messageid desc LIMIT 1 OFFSET 0");
                    long newest = -1;
                    if (cursor != null) {
                        if (cursor.moveToNext()) {
                            newest = cursor.getLong(0);
                        }
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                    if (newest != -1) {
                        // The last synced id is kept in the index preferences under VERSION and
                        // defaults to 0, so a fresh index syncs from the start; a stored -1 skips
                        // the sync.
                        long local = luceneIndex.getPreferences().getLong("VERSION", 0L);
                        if (local != -1) {
                            Logger.info("LuceneIndexMsgManager", "try sync from " + local + " to " + newest);
                            final int unit = 1000;
                            // Walks from local to newest in steps of 1000, capping the last step:
                            // local 0 and newest 2500 give batches 0–1000, 1000–2000 and
                            // 2000–2500. If local is already at or above newest the loop does not
                            // run.
                            for (long from = local; from < newest; ) {
                                long next = from + unit;
                                if (next > newest) {
                                    next = newest;
                                }

                                List messages = SearchUtils.getMessagesBetween(from, next);
                                boolean result;
                                // VERSION is saved only after addRecords succeeds. An empty batch
                                // counts as success and moves on without saving. A failed batch
                                // stops the loop, so the next sync starts again from the last
                                // saved version.
                                if (messages != null && !messages.isEmpty()) {
                                    result = luceneIndex.addRecords(messages);
                                    if (result) {
                                        luceneIndex.saveVersion(next);
                                    } else {
                                        Logger.warn("LuceneIndex", "sync to seqId " + next + " failed");
                                    }
                                } else {
                                    result = true;
                                }

                                if (result) {
                                    Logger.info("LuceneIndexMsgManager", "done sync unit from " + from + " to " + next);
                                    from = next;
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                case 2: { // delete message
                    // obj must be a Long; Plugin posts Long.valueOf(dataId).
                    long seqId = (long) msg.obj;
                    boolean result = luceneIndex.deleteByDataId(seqId);
                    Logger.info("LuceneIndexMsgManager", "delete seqId " + seqId + ", result=" + result);
                    break;
                }
                case 3: { // delete session
                    String sessionKey = (String) msg.obj;
                    boolean result = luceneIndex.deleteById(sessionKey);
                    Logger.info("LuceneIndexMsgManager", "delete session " + sessionKey + ", result=" + result);
                    break;
                }
                case 4: { // delete msg type
                    boolean result = luceneIndex.deleteByType();
                    Logger.info("LuceneIndexMsgManager", "delete msg type, result=" + result);
                    break;
                }
                case 5: { // delete all
                    boolean result = luceneIndex.deleteAll();
                    Logger.info("LuceneIndexMsgManager", "delete all, result=" + result);
                    break;
                }
            }
        }
    }
}
