/*
 * Runs the plugin as a host would. It points SdkInfo and SdkDirs at a Robolectric context and a
 * temporary folder, builds the LuceneService class that the plugin maps, then starts the plugin.
 * Tests write msghistory rows with insert, fire the registered listener, and drain the index
 * handler with runIndexThread before asserting on searches or VERSION.
 */
package com.netease.nimlib.lucene;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.netease.nimlib.SdkDirs;
import com.netease.nimlib.SdkInfo;
import com.netease.nimlib.database.DatabaseManager;
import com.netease.nimlib.index.IndexListener;
import com.netease.nimlib.lucene.manager.LuceneIndexManager;
import com.netease.nimlib.lucene.plugin.Plugin;
import com.netease.nimlib.sdk.lucene.LuceneService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.search.model.MsgIndexRecord;
import com.netease.nimlib.search.PluginRegistry;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * The host's part: sets up the SDK, writes msghistory, loads Plugin and calls its listener.
 */
public final class Host {

    public final Context context = RuntimeEnvironment.getApplication();
    public final Plugin plugin = new Plugin();
    public final LuceneService service;
    private long nextId = 1;

    public Host(File root) throws Exception {
        SdkInfo.init(context, "demo_key");
        SdkDirs.rootPath = root.getPath();
        // Needs a no-argument constructor on the mapped class; a reflection failure propagates out
        // of this constructor.
        service = (LuceneService) plugin.getServices().get(LuceneService.class).getDeclaredConstructor().newInstance();
        plugin.start(context);
    }

    public IndexListener listener() {
        return PluginRegistry.instance.getListener();
    }

    /** Writes a message into msghistory with the next id, its time rising with the id. */
    public long insert(SessionTypeEnum type, String sessionId, String text) {
        // Ids count 1, 2, 3 per Host in call order, and id 3 gets time 3000, so a higher id is
        // always the newer message.
        long id = nextId++;
        DatabaseManager.getInstance().getMsgDatabase().execSQL(
                "INSERT INTO msghistory (messageid, sessionid, sessiontype, msgtype, time, content) VALUES (?, ?, ?, ?, ?, ?)",
                id, sessionId, type.ordinal(), 0, 1000L * id, text);
        return id;
    }

    /** Runs what the index thread has queued, the 1 s debounced sync included. */
    public void runIndexThread() {
        shadowOf(LuceneIndexManager.getInstance().handler.getLooper()).idleFor(Duration.ofSeconds(1));
    }

    public long version() {
        // Gives 0 until a sync has saved VERSION.
        return LuceneIndexManager.getInstance().luceneIndex.getPreferences().getLong("VERSION", 0L);
    }

    public static List<Long> ids(List<MsgIndexRecord> records) {
        List<Long> ids = new ArrayList<>();
        for (MsgIndexRecord record : records) {
            ids.add(record.getRecord().dataid);
        }
        return ids;
    }
}
