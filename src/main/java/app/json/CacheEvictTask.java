/*
 * Produces its JSON object's text in the background. On delivery, that string is used as a key and
 * removed, with the TTL, from the store of each registered cache entry whose key is in the task's
 * key set. Only then is the listener told. Without a registry instance, eviction is skipped but
 * delivery still happens.
 */
package app.json;

import java.util.HashSet;

import org.json.JSONObject;

import app.cache.CacheEntryHolder;
import app.registry.CacheRegistry;

public class CacheEvictTask extends CachedJsonTask {

    public CacheEvictTask(JsonAsyncTask.JsonCallback callback, HashSet<String> keys, JSONObject json, long ttl) {
        super(callback, keys, json, ttl);
    }

    private void evictFromCache(String key) {
        CacheRegistry registry = CacheRegistry.getInstance();
        if (registry == null) return;
        for (CacheEntryHolder e: registry.getEntries()) {
            if (keys.contains(e.getKey())) {
                e.getStore().remove(key, ttl);
            }
        }
    }

    @Override
    protected void deliverResult(String key) {
        evictFromCache(key);
        super.deliverResult(key);
    }

    protected String runInBackground(Object... args) {
        return json.toString();
    }

    @Override
    protected Object doInBackground(Object args[]) {
        return runInBackground(args);
    }

    @Override
    protected void onPostExecute(Object value) {
        deliverResult((String)value);
    }
}
