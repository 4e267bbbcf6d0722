/*
 * Registers the Lucene message search service with the SDK and forwards message-store events to
 * LuceneIndexManager. start registers an IndexListener with PluginRegistry. Ready and insert
 * events schedule a debounced sync, delete events post handler codes 2 to 4, and the end event
 * releases the index. stop shuts down the registry engine only while the registry is enabled.
 */
package com.netease.nimlib.lucene.plugin;

import android.content.Context;

import com.netease.nimlib.core.handler.PacketHandler;
import com.netease.nimlib.core.packet.Packet;
import com.netease.nimlib.service.BaseService;
import com.netease.nimlib.lucene.manager.LuceneIndexManager;
import com.netease.nimlib.lucene.service.LuceneServiceImpl;
import com.netease.nimlib.log.Logger;
import com.netease.nimlib.index.IndexListener;
import com.netease.nimlib.plugin.SdkPlugin;
import com.netease.nimlib.sdk.lucene.LuceneService;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.search.PluginRegistry;
import com.netease.nimlib.search.util.SearchUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Plugin implements SdkPlugin {

    // ------------------------------
    // interface
    // ------------------------------

    @Override
    public final Map<Class<?>, Class<? extends BaseService>> getServices() {
        // Maps the public LuceneService interface to its implementing class; this is the only
        // service the plugin contributes.
        Map<Class<?>, Class<? extends BaseService>> services = new HashMap<>(1);

        services.put(LuceneService.class, LuceneServiceImpl.class);

        return services;
    }

    @Override
    public final Map<Class<? extends Packet>, PacketHandler> getInterceptors() {
        // The plugin adds no packet interceptors and parses no attachment types.
        return null;
    }

    @Override
    public final MsgAttachment parseAttachment(int type, JSONObject data) {
        return null;
    }

    @Override
    public final void start(Context context) {
        PluginRegistry.instance.register(listener);
    }

    @Override
    public final void stop(Context context) {
        PluginRegistry registry = PluginRegistry.instance;

        // When the registry is disabled the engine is left untouched.
        if (!registry.isEnabled()) {
            return;
        }

        registry.engine.shutdown();
    }

    // ------------------------------
    // 回调
    // ------------------------------

    private IndexListener listener = new IndexListener() {

        @Override
        public final void onReady() {
            Logger.debug("LuceneMsgIndexProxy", "onReady");
            // Each callback goes through getInstance, so a callback arriving after onEnd builds a
            // new manager and reopens the index.
            LuceneIndexManager.getInstance().scheduleSync();
        }

        @Override
        public final void onEnd() {
            Logger.debug("LuceneMsgIndexProxy", "onEnd");
            // release stops the handler before closing the index, so deletes still queued at this
            // point are dropped rather than run.
            LuceneIndexManager.release();
        }

        @Override
        public final void onInsertMessages() {
            Logger.debug("LuceneMsgIndexProxy", "onInsertMessages");
            LuceneIndexManager.getInstance().scheduleSync();
        }

        @Override
        public final void onDeleteMessage(long dataId) {
            Logger.debug("LuceneMsgIndexProxy", "onDeleteMessage");
            // The id is boxed as a Long because code 2 in IndexHandler casts obj back to long.
            LuceneIndexManager.getInstance().handler.obtainMessage(2, Long.valueOf(dataId)).sendToTarget();
        }

        @Override
        public final void onDeleteSession(SessionTypeEnum sessionType, String sessionId) {
            Logger.debug("LuceneMsgIndexProxy", "onDeleteSession");
            // The key is built by the same SearchUtils.buildSessionKey that the search service
            // uses for session queries.
            LuceneIndexManager.getInstance().handler.obtainMessage(3, SearchUtils.buildSessionKey(sessionType, sessionId)).sendToTarget();
        }

        @Override
        public final void onDeleteAllMessages() {
            Logger.debug("LuceneMsgIndexProxy", "onDeleteAllMessages");
            // Posts code 4, which the handler runs as deleteByType, not deleteAll.
            LuceneIndexManager.getInstance().handler.obtainMessage(4).sendToTarget();
        }
    };
}
