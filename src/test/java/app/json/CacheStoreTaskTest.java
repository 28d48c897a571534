/*
 * Runs CacheStoreTask and CacheEvictTask and checks which CacheRegistry stores they change, each
 * entry keyed by the JSON's text with its time to live. Only stores named in the key set are
 * touched, the callback receives the JSON, and the listener is told on every run, even when
 * nothing is stored.
 */
package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.cache.CacheEntryHolder;
import app.registry.CacheRegistry;

@RunWith(RobolectricTestRunner.class)
public class CacheStoreTaskTest {
    private JSONObject current;
    private int notified;

    private final JsonAsyncTask.JsonCallback callback = new JsonAsyncTask.JsonCallback() {
        public JSONObject getJson() { return current; }
        public void setJson(JSONObject json) { current = json; }
    };

    /**
     * A fresh one-thread executor per run; get waits up to five seconds for the background work,
     * and idling the main looper then delivers the completion to the listener, which counts it in
     * notified.
     */
    private void run(JsonAsyncTask task) throws Exception {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        task.setListener(t -> notified++);
        task.executeOn(executor);
        task.get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        executor.shutdown();
    }

    @Test
    public void storesAndEvictsTheKeyInTheNamedStoresWithItsTimeToLive() throws Exception {
        CacheEntryHolder named = new CacheEntryHolder("subs"), other = new CacheEntryHolder("thumbs");
        CacheRegistry.getInstance().getEntries().add(named);
        CacheRegistry.getInstance().getEntries().add(other);
        HashSet<String> keys = new HashSet<>(Collections.singleton("subs"));
        JSONObject json = new JSONObject().put("lang", "en");

        run(new CacheStoreTask(callback, keys, json, 60000L));
        // The named store maps the JSON's string form to the 60000 ms time to live; assertSame
        // shows the callback got the very object passed in, not a copy.
        assertEquals(Collections.singletonMap(json.toString(), 60000L), named.getStore());
        assertTrue(other.getStore().isEmpty());
        assertSame(json, current);

        // unchanged JSON: nothing stored, the listener is still told
        named.getStore().clear();
        run(new CacheStoreTask(callback, keys, json, 60000L));
        assertTrue(named.getStore().isEmpty());
        assertEquals(2, notified);

        // Both stores are seeded, so the eviction can be shown to remove the entry from the named
        // subs store only.
        named.getStore().put(json.toString(), 60000L);
        other.getStore().put(json.toString(), 60000L);
        run(new CacheEvictTask(callback, keys, json, 60000L));
        assertTrue(named.getStore().isEmpty());
        assertEquals(Collections.singletonMap(json.toString(), 60000L), other.getStore());
        assertEquals(3, notified);
    }
}
