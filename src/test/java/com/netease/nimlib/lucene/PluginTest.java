/*
 * Each test builds a fresh Host over its own temporary folder, fills msghistory, then fires
 * listener calls and drains the index thread before searching through the service. count searches
 * P2P sessions only. deleteRows removes the rows first, so each index change is checked against a
 * table that already reflects it.
 */
package com.netease.nimlib.lucene;

import static com.netease.nimlib.sdk.msg.constant.SessionTypeEnum.P2P;
import static com.netease.nimlib.sdk.msg.constant.SessionTypeEnum.Team;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.netease.nimlib.database.DatabaseManager;
import com.netease.nimlib.lucene.manager.LuceneIndexManager;
import com.netease.nimlib.lucene.service.LuceneServiceImpl;
import com.netease.nimlib.sdk.lucene.LuceneService;
import com.netease.nimlib.search.PluginRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 1 to 7: the index upkeep that the host drives through Plugin and its listener.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host(folder.getRoot());
    }

    @After
    public void tearDown() {
        host.listener().onEnd();
    }

    private int count(String keyword, String session) {
        return host.service.searchSessionMatchCount(keyword, P2P, session);
    }

    /** Deletes the rows as the host does before calling the listener. */
    private void deleteRows(String where, Object... args) {
        // args bind to the ? placeholders in where.
        DatabaseManager.getInstance().getMsgDatabase().execSQL("DELETE FROM msghistory WHERE " + where, args);
    }

    @Test
    public void loadMapsServiceAndRegistersListener() {
        assertSame(LuceneServiceImpl.class, host.plugin.getServices().get(LuceneService.class));
        // isEnabled is true once the plugin has registered a listener.
        assertTrue(PluginRegistry.instance.isEnabled());
    }

    @Test
    public void syncIndexesNewMessagesInBatchesSavingVersionEachTime() {
        for (int i = 0; i < 1500; i++) {
            host.insert(P2P, "a", "note " + i);
        }
        // A save that changes VERSION notifies once: one for each batch.
        List<String> saved = new ArrayList<>();
        // Records every key written to the index preferences.
        SharedPreferences.OnSharedPreferenceChangeListener versions = (preferences, key) -> saved.add(key);
        LuceneIndexManager.getInstance().luceneIndex.getPreferences().registerOnSharedPreferenceChangeListener(versions);
        host.listener().onReady();
        host.runIndexThread();
        // SharedPreferences delivers change callbacks on the main thread, so the main looper must
        // run before saved is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Two saves for 1500 rows means two sync batches.
        assertEquals(asList("VERSION", "VERSION"), saved);
        // VERSION ends at the highest id synced.
        assertEquals(1500L, host.version());
        // The boundary ids and the newest one are each indexed exactly once.
        assertEquals(1500, count("note", "a"));
        // Only the text note 1000, id 1001, has a word starting with 1000, so this finds it once.
        assertEquals(1, count("1000", "a"));

        host.insert(P2P, "a", "note again");
        host.listener().onInsertMessages();
        // Two notifications before the thread runs still index the new row once, giving 1501 and
        // not 1502.
        host.listener().onInsertMessages();
        host.runIndexThread();
        assertEquals(1501, count("note", "a"));
        assertEquals(1501L, host.version());
    }

    @Test
    public void deleteMessageRemovesOnlyThatMessage() {
        long gone = host.insert(P2P, "a", "apple pie");
        host.insert(P2P, "a", "apple tart");
        host.listener().onReady();
        host.runIndexThread();

        deleteRows("messageid = ?", gone);
        host.listener().onDeleteMessage(gone);
        host.runIndexThread();
        // apple tart stays; pie was only in the deleted message.
        assertEquals(1, count("apple", "a"));
        assertEquals(0, count("pie", "a"));
    }

    @Test
    public void deleteSessionRemovesThatSessionsMessages() {
        host.insert(P2P, "a", "apple");
        host.insert(P2P, "b", "apple");
        host.insert(Team, "a", "apple");
        host.listener().onReady();
        host.runIndexThread();

        // Only P2P session a goes. Team a has the same id, but its session key carries a different
        // type ordinal, so it survives.
        deleteRows("sessionid = ? AND sessiontype = ?", "a", P2P.ordinal());
        host.listener().onDeleteSession(P2P, "a");
        host.runIndexThread();
        assertEquals(0, count("apple", "a"));
        assertEquals(1, count("apple", "b"));
        assertEquals(1, host.service.searchSessionMatchCount("apple", Team, "a"));
    }

    @Test
    public void deleteAllMessagesEmptiesIndexAndResetsVersion() {
        host.insert(P2P, "a", "apple");
        host.listener().onReady();
        host.runIndexThread();
        assertEquals(1L, host.version());

        deleteRows("1 = 1");
        host.listener().onDeleteAllMessages();
        host.runIndexThread();
        assertEquals(0, count("apple", "a"));
        // Emptying the index also drops VERSION back to its default.
        assertEquals(0L, host.version());
    }

    @Test
    public void endClosesIndexAndNextCallReopensCommitted() {
        host.insert(P2P, "a", "apple");
        host.listener().onReady();
        host.runIndexThread();
        LuceneIndexManager before = LuceneIndexManager.getInstance();

        host.listener().onEnd();
        // onEnd has closed the writer by the time it returns.
        assertFalse(before.luceneIndex.indexWriter.isOpen());
        // A search after onEnd still finds apple, so the synced message was committed and the
        // index reopens for the call.
        assertEquals(1, count("apple", "a"));
    }

    @Test
    public void endWaitsForTheMessageThatTheIndexThreadIsRunning() throws Exception {
        host.insert(P2P, "a", "apple");
        LuceneIndexManager.IndexHandler handler = LuceneIndexManager.getInstance().handler;
        // onEnd runs on its own thread, so the index thread can be held busy while onEnd waits.
        Thread ending = new Thread(() -> host.listener().onEnd());
        CountDownLatch running = new CountDownLatch(1);
        // The sync runs once onEnd is waiting for it, or has closed the index.
        handler.post(() -> {
            running.countDown();
            // Spins until ending has started and either waits (Thread.State.WAITING) or has
            // already finished.
            while (ending.getState() == Thread.State.NEW
                    || ending.isAlive() && ending.getState() != Thread.State.WAITING) {
                Thread.yield();
            }
            // Handles message what 1 inside the running message, so its result only counts if
            // onEnd has not closed the index beneath it.
            handler.handleMessage(handler.obtainMessage(1));
        });
        // ending starts only once the index thread is inside the runnable.
        running.await();
        ending.start();
        ending.join();
        assertEquals(1, count("apple", "a"));
    }

    @Test
    public void stopShutsEngineDownWhichEndsIndex() {
        LuceneIndexManager before = LuceneIndexManager.getInstance();
        // stop shuts the registry's engine down, which calls the listener's onEnd.
        host.plugin.stop(host.context);
        // The manager drops its handler and closes its writer.
        assertNull(before.handler);
        assertFalse(before.luceneIndex.indexWriter.isOpen());
    }
}
