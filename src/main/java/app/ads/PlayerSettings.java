package app.ads;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import app.files2.AppSettings;
import app.files2.AppUtils;

import com.quadelix.lplayer.App;
import com.quadelix.lplayer.R;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Online subtitles: searches the subtitle service by title words, the chosen subtitle languages
 * and the video's hash, and downloads a chosen file into the external Subtitles folder. The
 * service's base address is the subtitle_service string, which the preference of the same key
 * overrides. The network work runs on its own thread; results, files and errors reach the
 * callback on the main thread. One instance serves one search dialog.
 */
public final class PlayerSettings {
    private static final int TIMEOUT_MS = 15000;
    private volatile boolean cancelled;
    private boolean searching;
    private SubDownloadCallback callback;

    public static final class SubResult {
        public final String fileName;
        public final String description;
        public final String rating;
        public final String link;

        public SubResult(String fileName, String description, String rating, String link) {
            this.fileName = fileName;
            this.description = description;
            this.rating = rating;
            this.link = link;
        }
    }

    public interface SubDownloadCallback {
        void onSubtitleFetched(File file);

        void onError();

        void onSearchComplete(boolean success, List<SubResult> results);
    }

    /** Reports onSearchComplete (success when something was found) or onError, unless cancelled first. */
    public void search(Context context, String hash, String query, SubDownloadCallback callback) {
        // One search at a time; the caller ends it with onSearchFinished.
        if (searching) return;
        searching = true;
        this.callback = callback;
        String base = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("subtitle_service", context.getString(R.string.subtitle_service));
        String langs = TextUtils.join(",", AppSettings.getSubLangs());
        new Thread(() -> {
            List<SubResult> results;
            try {
                results = fetchResults(new URL(new URL(base), "search?query=" + encode(query)
                        + "&langs=" + encode(langs) + (hash == null ? "" : "&hash=" + hash)));
            } catch (IOException | JSONException e) {
                results = null;
            }
            List<SubResult> found = results;
            App.getHandler().post(() -> {
                if (cancelled) return;
                if (found == null) {
                    reportError();
                    return;
                }
                if (found.isEmpty()) AppUtils.showShortToastRes(R.string.subtitles_not_found);
                callback.onSearchComplete(!found.isEmpty(), found);
            });
        }, "subtitle-search").start();
    }

    /** Saves the file at link as fileName in the Subtitles folder and reports it through onSubtitleFetched. */
    public void downloadSubtitle(String link, String fileName) {
        File file = new File(getSubtitlesDir(), fileName);
        new Thread(() -> {
            try {
                FileUtils.writeByteArrayToFile(file, read(new URL(link)));
                App.getHandler().post(() -> {
                    if (callback != null) callback.onSubtitleFetched(file);
                });
            } catch (IOException e) {
                App.getHandler().post(this::reportError);
            }
        }, "subtitle-download").start();
    }

    public boolean fileExists(String fileName) {
        return new File(getSubtitlesDir(), fileName).exists();
    }

    public void deleteFile(String fileName) {
        new File(getSubtitlesDir(), fileName).delete();
    }

    /** A cancelled search reports nothing. */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void onSearchFinished() {
        searching = false;
    }

    private void reportError() {
        AppUtils.showShortToastRes(R.string.subtitles_service_error);
        if (callback != null) callback.onError();
    }

    private static File getSubtitlesDir() {
        return new File(Environment.getExternalStorageDirectory(), "Subtitles");
    }

    private static List<SubResult> fetchResults(URL url) throws IOException, JSONException {
        JSONArray array = new JSONArray(new String(read(url), "UTF-8"));
        List<SubResult> results = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // Links are relative to the search address
            results.add(new SubResult(item.getString("fileName"), item.optString("description"),
                    item.optString("rating"), new URL(url, item.getString("link")).toString()));
        }
        return results;
    }

    private static byte[] read(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                return IOUtils.toByteArray(in);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }
}
