/*
 * Each test starts from eight messages synced by onReady. P2P session a holds ids 1, 3, 5, 7 and
 * 8, each containing hello in some case; Team session t holds 2 and 6; P2P session b holds only 4.
 * The expected lists follow from that data, newest id first, since time rises with id.
 */
package com.netease.nimlib.lucene;

import static com.netease.nimlib.lucene.Host.ids;
import static com.netease.nimlib.sdk.msg.constant.SessionTypeEnum.P2P;
import static com.netease.nimlib.sdk.msg.constant.SessionTypeEnum.Team;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.netease.nimlib.lucene.manager.IndexDir;
import com.netease.nimlib.lucene.service.LuceneServiceImpl;
import com.netease.nimlib.sdk.lucene.LuceneService;
import com.netease.nimlib.sdk.search.model.MsgIndexRecord;

import java.nio.file.Paths;
import java.util.List;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 8 to 15: searches through LuceneService after the messages are synced through Plugin.
 */
@RunWith(RobolectricTestRunner.class)
public class LuceneServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Host host;
    private LuceneService service;

    @Before
    public void setUp() throws Exception {
        host = new Host(folder.getRoot());
        service = host.service;
        host.insert(P2P, "a", "Hello world");      // 1
        host.insert(Team, "t", "hello team");      // 2
        host.insert(P2P, "a", "hello there");      // 3
        host.insert(P2P, "b", "goodbye");          // 4
        host.insert(P2P, "a", "你好世界 hello");    // 5
        host.insert(Team, "t", "世和界");           // 6
        host.insert(P2P, "a", "HELLO again");      // 7
        host.insert(P2P, "a", "hello, world!");    // 8
        // onReady queues the first sync, and runIndexThread lets it finish before any search.
        host.listener().onReady();
        host.runIndexThread();
    }

    @After
    public void tearDown() {
        host.listener().onEnd();
    }

    @Test
    public void searchAllSessionGivesNewestHitAndCountPerSessionNewestFirst() {
        List<MsgIndexRecord> sessions = service.searchAllSessionBlock("hello", 0);
        // Session a's newest hit is 8 (time 8000) and t's is 2 (time 2000), so a comes first; b
        // has no hello.
        assertEquals(asList(8L, 2L), ids(sessions));
        // Session a has five hits: ids 1, 3, 5, 7 and 8.
        assertEquals(5, sessions.get(0).getRecord().count);
        assertEquals("hello, world!", sessions.get(0).getRecord().content);
        assertEquals(1, sessions.get(1).getRecord().count);
        // limit 1 keeps only the first session, while limit 0 above keeps all of them.
        assertEquals(asList(8L), ids(service.searchAllSessionBlock("hello", 1)));
    }

    @Test
    public void searchSessionGivesAllMatchesOfThatSessionNewestFirst() {
        assertEquals(asList(8L, 7L, 5L, 3L, 1L), ids(service.searchSessionBlock("hello", P2P, "a")));
        assertEquals(asList(2L), ids(service.searchSessionBlock("hello", Team, "t")));
        // A session without hits gives an empty list, not null.
        assertEquals(emptyList(), ids(service.searchSessionBlock("hello", P2P, "b")));
    }

    @Test
    public void matchingIsByWordPrefixAnyCaseAdjacentCjkAndEveryToken() {
        // Keywords are lower-cased and match as word prefixes, so HEL finds every hello.
        assertEquals(asList(8L, 7L, 5L, 3L, 1L), ids(service.searchSessionBlock("HEL", P2P, "a")));
        // ello is inside hello but does not start any word.
        assertEquals(emptyList(), ids(service.searchSessionBlock("ello", P2P, "a")));
        // Every token must match. Only 1 and 8 have both words, and the comma in 8 just separates
        // them.
        assertEquals(asList(8L, 1L), ids(service.searchSessionBlock("hello world", P2P, "a")));
        // CJK tokens match as adjacent characters. Message 6 has 世 and 界 but with 和 between them,
        // so only 5 matches.
        assertEquals(asList(5L), ids(service.searchAllSessionBlock("世界", 0)));
        // A CJK phrase and a word prefix together still need both in one message.
        assertEquals(asList(5L), ids(service.searchAllSessionBlock("好世 hel", 0)));
        assertEquals(asList(6L), ids(service.searchAllSessionBlock("和", 0)));
    }

    @Test
    public void searchSessionPageGivesOneBasedPagesWithoutOverlap() {
        // The five hits 8, 7, 5, 3, 1 in pages of 2 give 8,7 then 5,3 then 1; a fourth page is
        // empty.
        assertEquals(asList(8L, 7L), ids(service.searchSessionPageBlock("hello", P2P, "a", 1, 2)));
        assertEquals(asList(5L, 3L), ids(service.searchSessionPageBlock("hello", P2P, "a", 2, 2)));
        assertEquals(asList(1L), ids(service.searchSessionPageBlock("hello", P2P, "a", 3, 2)));
        assertEquals(emptyList(), ids(service.searchSessionPageBlock("hello", P2P, "a", 4, 2)));
    }

    @Test
    public void searchSessionNextPageFollowsTheGivenRecord() {
        // A null startRecord gives the first page.
        List<MsgIndexRecord> first = service.searchSessionNextPageBlock("hello", P2P, "a", null, 2);
        assertEquals(asList(8L, 7L), ids(first));
        // Passing the last record of a page gives the records after it.
        List<MsgIndexRecord> second = service.searchSessionNextPageBlock("hello", P2P, "a", first.get(1), 2);
        assertEquals(asList(5L, 3L), ids(second));
        assertEquals(asList(1L), ids(service.searchSessionNextPageBlock("hello", P2P, "a", second.get(1), 2)));
    }

    @Test
    public void countsGiveMatchesAndCeilingPages() {
        assertEquals(5, service.searchSessionMatchCount("hello", P2P, "a"));
        // Pages round up: 5 hits in pages of 2 give 3, and in pages of 5 give 1.
        assertEquals(3, service.searchSessionPageCount("hello", P2P, "a", 2));
        assertEquals(1, service.searchSessionPageCount("hello", P2P, "a", 5));
        assertEquals(0, service.searchSessionPageCount("nothing", P2P, "a", 2));
    }

    @Test
    public void emptyKeywordGivesNullAndZero() {
        assertNull(service.searchAllSessionBlock("", 0));
        // A null keyword is treated like an empty one.
        assertNull(service.searchSessionBlock(null, P2P, "a"));
        assertNull(service.searchSessionPageBlock("", P2P, "a", 1, 2));
        assertNull(service.searchSessionNextPageBlock("", P2P, "a", null, 2));
        assertEquals(0, service.searchSessionMatchCount("", P2P, "a"));
        assertEquals(0, service.searchSessionPageCount("", P2P, "a", 2));
    }

    @SuppressWarnings("unchecked")
    private List<Long> replied() {
        // Reads the list that the service's transaction last replied with; the cast is unchecked
        // because the test takes it to hold MsgIndexRecord.
        return ids((List<MsgIndexRecord>) ((LuceneServiceImpl) service).getTransaction().getReplied());
    }

    @Test
    public void asyncVariantsReplyTheSameListThroughTheTransaction() {
        // Each async call has replied by the time it returns, so the reply can be read straight
        // away.
        service.searchAllSession("hello", 0);
        assertEquals(ids(service.searchAllSessionBlock("hello", 0)), replied());
        service.searchSession("hello", P2P, "a");
        assertEquals(ids(service.searchSessionBlock("hello", P2P, "a")), replied());
        service.searchSessionPage("hello", P2P, "a", 2, 2);
        assertEquals(asList(5L, 3L), replied());
        service.searchSessionNextPage("hello", P2P, "a", null, 2);
        assertEquals(asList(8L, 7L), replied());
    }

    @Test
    public void cacheSizeGrowsWithSyncAndClearCacheEmptiesIndex() {
        // The index files written by the setup sync already take some bytes.
        long synced = service.getCacheSize();
        assertTrue(synced > 0);
        for (int i = 0; i < 200; i++) {
            host.insert(P2P, "c", "more words to index " + i);
        }
        // Queues a sync of the two hundred new rows in session c.
        host.listener().onInsertMessages();
        host.runIndexThread();
        assertTrue(service.getCacheSize() > synced);

        // The test drains the index thread before checking, then expects no hits and VERSION back
        // at 0.
        service.clearCache();
        host.runIndexThread();
        assertEquals(emptyList(), ids(service.searchAllSessionBlock("hello", 0)));
        assertEquals(0L, host.version());
    }

    @Test
    public void indexThatFailsToOpenGivesEmptyResultsAndSyncsOnceFreed() throws Exception {
        // Closes the index, so the next call has to open it again; message 9 is written while it
        // is closed.
        host.listener().onEnd();
        host.insert(P2P, "a", "hello later");     // 9
        // A second IndexWriter on the plugin's index folder holds Lucene's write lock for as long
        // as it stays open, so the plugin cannot open its own writer there.
        try (Directory directory = FSDirectory.open(Paths.get(IndexDir.getPath()));
             IndexWriter locker = new IndexWriter(directory, new IndexWriterConfig(new WhitespaceAnalyzer()))) {
            // All-session search gives an empty list here, while the other list calls give null
            // and the count gives 0.
            assertEquals(emptyList(), ids(service.searchAllSessionBlock("hello", 0)));
            assertNull(service.searchSessionBlock("hello", P2P, "a"));
            assertNull(service.searchSessionPageBlock("hello", P2P, "a", 2, 2));
            assertNull(service.searchSessionNextPageBlock("hello", P2P, "a", null, 2));
            assertEquals(0, service.searchSessionMatchCount("hello", P2P, "a"));
            // Syncs and deletes requested while the lock is held change nothing: VERSION stays 8,
            // and message 1 is still found after the lock is gone.
            host.listener().onInsertMessages();
            host.listener().onDeleteMessage(1);
            host.listener().onDeleteAllMessages();
            host.runIndexThread();
            assertEquals(8L, host.version());
            host.listener().onEnd();
        }
        // Once try-with-resources has closed the writer and the folder, the next sync indexes 9.
        host.listener().onInsertMessages();
        host.runIndexThread();
        assertEquals(asList(9L, 8L, 7L, 5L, 3L, 1L), ids(service.searchSessionBlock("hello", P2P, "a")));
    }
}
