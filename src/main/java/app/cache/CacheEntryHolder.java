package app.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * A cache store registered under a key. The store maps each cached key to its time to live.
 */
public class CacheEntryHolder {
    private final String key;
    private final Map<String, Long> store = new HashMap<>();

    public CacheEntryHolder(String key) {
        this.key = key;
    }

    public String getKey() { return key; }

    public Map<String, Long> getStore() { return store; }
}
