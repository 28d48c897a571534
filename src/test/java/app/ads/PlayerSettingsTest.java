/*
 * Checks how PlayerSettings.search reports back through its SubDownloadCallback when it talks to a
 * local SubtitleService that serves a temporary folder holding one SubRip file. Each callback
 * method appends a word to reports, so a test can compare the exact sequence of calls, and
 * onSearchComplete also keeps the list it was given. The search posts its outcome to the main
 * looper, so each test runs awaitPost before it asserts.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import subtitleservice.SubtitleService;

@RunWith(RobolectricTestRunner.class)
public class PlayerSettingsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> reports = new ArrayList<>();
    private List<PlayerSettings.SubResult> results;

    private final PlayerSettings.SubDownloadCallback callback = new PlayerSettings.SubDownloadCallback() {
        @Override
        public void onSubtitleFetched(File file) {
            reports.add("fetched");
        }

        @Override
        public void onError() {
            reports.add("error");
        }

        @Override
        public void onSearchComplete(boolean success, List<PlayerSettings.SubResult> subs) {
            reports.add("complete " + success);
            results = subs;
        }
    };

    @Before
    public void startService() throws Exception {
        // The one-cue SubRip file is written before the service starts, so it is in the folder the
        // service is given.
        Files.writeString(new File(folder.getRoot(), "Sintel.eng.srt").toPath(), "1\n00:00:01,000 --> 00:00:02,000\nSintel\n");
        server = SubtitleService.start(folder.getRoot(), 0);
        // Points the subtitle_service preference at the port the server actually bound and limits
        // prefSubLangs to eng; commit writes at once, so the search reads these values.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("subtitle_service", "http://localhost:" + server.getAddress().getPort() + "/")
                .putStringSet("prefSubLangs", Set.of("eng"))
                .commit();
    }

    @After
    public void stopService() {
        server.stop(0);
    }

    /** Waits for the worker thread's post to the main looper, then runs it. */
    private static void awaitPost() throws InterruptedException {
        // The ten-second cap means a search that never posts lets the assertions run and fail
        // instead of hanging the test.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void searchWithTheServiceDownReachesOnError() throws Exception {
        // The server is stopped before the search, so no request can reach it; only onError must
        // follow, and results stays null because onSearchComplete is never called.
        server.stop(0);
        new PlayerSettings().search(context, null, "sintel", callback);
        awaitPost();
        assertEquals(List.of("error"), reports);
        assertNull(results);
    }

    @Test
    public void cancelledSearchReportsNothing() throws Exception {
        PlayerSettings settings = new PlayerSettings();
        settings.search(context, null, "sintel", callback);
        // Cancelling right after search, before the post runs, must suppress every callback; if
        // nothing is posted, awaitPost waits the full ten seconds.
        settings.setCancelled(true);
        awaitPost();
        assertEquals(List.of(), reports);
    }
}
