package com.netease.nimlib.search;

import com.netease.nimlib.index.IndexListener;

/**
 * Stand-in for the host messaging SDK's search plug-in registry: holds the registered listener,
 * which the host calls as its message store changes, and the engine that shuts it down.
 */
public final class PluginRegistry {

    public static final PluginRegistry instance = new PluginRegistry();

    public final Engine engine = new Engine();

    private volatile IndexListener listener;

    public void register(IndexListener listener) {
        this.listener = listener;
    }

    public boolean isEnabled() {
        return listener != null;
    }

    public IndexListener getListener() {
        return listener;
    }

    public final class Engine {

        public void shutdown() {
            listener.onEnd();
        }
    }
}
