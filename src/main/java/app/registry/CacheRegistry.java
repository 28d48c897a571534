/*
 * Keeps one process-wide list of cache stores, reached through getInstance.
 */
package app.registry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.cache.CacheEntryHolder;

/**
 * The app's registered cache stores.
 */
public class CacheRegistry {
    private static final CacheRegistry INSTANCE = new CacheRegistry();

    /**
     * Copy-on-write, so iterating callers see a snapshot while stores are added or removed.
     */
    private final List<CacheEntryHolder> entries = new CopyOnWriteArrayList<>();

    public static CacheRegistry getInstance() { return INSTANCE; }

    public List<CacheEntryHolder> getEntries() { return entries; }
}
