/*
 * Hands its JSON object to the callback in the background. On delivery, the resulting text is put
 * with the TTL into the store of each registered cache entry whose key is in the task's key set,
 * and then the listener is notified.
 */
package app.json;

import android.text.TextUtils;

import java.util.HashSet;

import org.json.JSONObject;

import app.cache.CacheEntryHolder;
import app.registry.CacheRegistry;
import java.util.Objects;

public class CacheStoreTask extends CachedJsonTask {

    public CacheStoreTask(JsonAsyncTask.JsonCallback callback, HashSet<String> keys, JSONObject json, long ttl) {
        super(callback, keys, json, ttl);
    }

    private void storeInCache(String key) {
        CacheRegistry registry = CacheRegistry.getInstance();
        if (registry == null) return;
        for (CacheEntryHolder e: registry.getEntries()) {
            if (keys.contains(e.getKey())) {
                e.getStore().put(key, ttl);
            }
        }
    }

    @Override
    protected void deliverResult(String key) {
        if (!TextUtils.isEmpty(key)) {
            storeInCache(key);
        }
        super.deliverResult(key);
    }

    protected String runCachedInBackground(Object... args) {
        // Returns null when the callback already holds an equal object, so deliverResult skips
        // caching but still notifies.
        if (Objects.equals(json, callback.getJson())) return null;
        callback.setJson(json);
        return json.toString();
    }

    @Override
    protected Object doInBackground(Object args[]) {
        return runCachedInBackground(args);
    }

    @Override
    protected void onPostExecute(Object value) {
        deliverResult((String)value);
    }
}
