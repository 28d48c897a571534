package app.json;

import java.util.HashSet;

import org.json.JSONObject;

/**
 * A JSON task for the cache: its result goes to the registered stores whose holder key is in keys,
 * with the time to live ttl.
 */
abstract public class CachedJsonTask extends JsonAsyncTask {
    protected final HashSet<String> keys;
    protected final JSONObject json;
    protected final long ttl;

    public CachedJsonTask(JsonAsyncTask.JsonCallback callback, HashSet<String> keys, JSONObject json, long ttl) {
        super(callback);
        this.keys = keys;
        this.json = json;
        this.ttl = ttl;
    }
}
