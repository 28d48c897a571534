/*
 * Checks that subtitle streams embedded in a local video become selectable subtitle tracks when
 * the video plays. video() builds a real 10 s file by running the ffmpeg executable and registers
 * its metadata with ShadowMediaMetadataRetriever; play() starts ActivityPlayer on it with a VIEW
 * intent. settle() then alternates short real sleeps with advances of the main looper's clock so
 * that background extraction can finish. The tests read the rows of the track picker, the text
 * drawn in the subtitle containers, and the files extracted into the app's "tmp" dir.
 */
package com.quadelix.lplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import app.files2.AppSettings;
import app.media.MediaInfo;
import app.media.VideoRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Issue 10: on playback a local file's embedded subtitle streams are extracted and become its tracks. */
@RunWith(RobolectricTestRunner.class)
public class EmbeddedSubtitlesTest {
    /**
     * Set by play() and used by trackList() and shown(), so those helpers only work after play()
     * has run.
     */
    private ActivityPlayer player;

    /** A 10 s video made by ffmpeg, with one subtitle stream per text given, known to the media framework. */
    private static File video(String name, String... cues) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Movies");
        dir.mkdirs();
        // Input 0 is a generated 64x48 solid-colour picture lasting 10 s.
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=s=64x48:d=10"));
        List<String> maps = new ArrayList<>(List.of("-map", "0"));
        for (int i = 0; i < cues.length; i++) {
            // Each cue text becomes its own SRT file, named by its index, with one cue running
            // from 0 to 9 s; it is added as input i+1 and mapped into the output.
            File srt = new File(dir, i + ".srt");
            Files.writeString(srt.toPath(), "1\n00:00:00,000 --> 00:00:09,000\n" + cues[i] + "\n");
            command.addAll(List.of("-i", srt.getPath()));
            maps.addAll(List.of("-map", String.valueOf(i + 1)));
        }
        // The -map options follow all the inputs because ffmpeg applies them to the output file
        // named last.
        command.addAll(maps);
        // The first subtitle stream gets a language tag and the second a title; the picker's
        // labels "Track 1 - eng" and "Track 2 - French" show that each form of tag is used.
        command.addAll(List.of("-metadata:s:s:0", "language=eng", "-metadata:s:s:1", "title=French", new File(dir, name).getPath()));
        // A nonzero ffmpeg exit fails the test here; inheritIO sends ffmpeg's errors to the test
        // output.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        DataSource source = DataSource.toDataSource(new File(dir, name).getAbsolutePath());
        // The registered values match the generated file: 10000 ms long, 64x48, with video.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        return new File(dir, name);
    }

    private void play(File video) throws InterruptedException {
        AppSettings.INSTANCE.setFirstRun(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        player = Robolectric.buildActivity(ActivityPlayer.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(video))).setup().get();
        // 2000 ms of looper clock takes 40 steps of 50 ms, each preceded by a 20 ms real sleep, so
        // about 0.8 s of real time for the worker threads.
        settle(2000);
    }

    /** Lets the extraction and subtitle loads run on their threads while the main looper's clock advances. */
    private static void settle(long ms) throws InterruptedException {
        // For example, 500 ms runs 10 steps. The final idle runs whatever is due at the new clock
        // time.
        for (long done = 0; done < ms; done += 50) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the track dialog on the given tab (0 primary, 1 secondary) and gives its rows. */
    private ListView trackList(int tab) {
        player.onOptionsItemSelected(new RoboMenuItem(R.id.menu_plr_subtitles_picker));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TabLayout) dialog.findViewById(R.id.subtitlesTabLayout)).getTabAt(tab).select();
        return dialog.findViewById(R.id.subtitleList);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Rows are the adapter items' string forms, so the labels compared come from each item's
        // toString.
        for (int i = 0; i < list.getCount(); i++) rows.add(String.valueOf(list.getAdapter().getItem(i)));
        return rows;
    }

    /** The text a subtitle container shows once the screen is drawn. */
    private String shown(int container) {
        View screen = player.getWindow().getDecorView();
        // The decor view is drawn into an offscreen bitmap because the subtitle views lay out
        // their cues while drawing; the idle that follows runs what the drawing posted.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup views = player.findViewById(container);
        StringBuilder text = new StringBuilder();
        // Joins the text of every child, each of which is expected to be a TextView.
        for (int i = 0; i < views.getChildCount(); i++) text.append(((TextView) views.getChildAt(i)).getText());
        return text.toString();
    }

    @Test
    public void twoEmbeddedStreamsBecomeTwoTracksThatShowTheirCues() throws Exception {
        play(video("two.mkv", "Hello there", "Bonjour"));
        File cache = RuntimeEnvironment.getApplication().getDir("tmp", 0);
        // Waits up to 200 × 50 ms = 10 s of real time for two extracted files (one per stream),
        // then idles ten more times so the results reach the main thread.
        for (int i = 0; i < 200 && cache.list().length < 2; i++) Thread.sleep(50);
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView list = trackList(0);
        // "Disable" always comes first, followed by one row per embedded stream.
        assertEquals(List.of("Disable", "Track 1 - eng", "Track 2 - French"), rows(list));
        // Position 1 on the primary tab picks track 1, and position 2 on the secondary tab picks
        // track 2, so each container should show a different stream's cue.
        list.performItemClick(null, 1, 1);
        trackList(1).performItemClick(null, 2, 2);
        settle(500);
        assertEquals("Hello there", shown(R.id.subContainer));
        assertEquals("Bonjour", shown(R.id.subSecContainer));

        // The video's extracted tracks go with its record.
        for (MediaInfo video : VideoRepository.INSTANCE.getLocalVideos(true)) {
            VideoRepository.removeVideo(VideoRepository.INSTANCE, video.getFile().getName(), video.getId(), video.getLastModified(), video.getSize());
        }
        assertEquals(0, cache.list().length);
    }

    @Test
    public void aFileWithoutSubtitleStreamsGivesNoTracksAndPlaysOn() throws Exception {
        play(video("none.mp4"));
        assertEquals(List.of("Disable"), rows(trackList(0)));
        ShadowDialog.getLatestDialog().dismiss();
        settle(1000);
        // play() advanced the clock 2000 ms and this settle another 1000 ms; 3000 ms of playback
        // reads 00:03, so playback continued without any tracks.
        assertEquals("00:03", ((TextView) player.findViewById(R.id.position)).getText().toString());
    }

    /** SLoad on its own: with no listener set the extraction still ends, and a folder that can't be listed has nothing beside. */
    @Test
    public void theLoaderRunsWithoutAListenerAndOutsideAListableFolder() throws Exception {
        File file = video("bare.mkv", "Hello");
        // A null listener is passed on purpose; the extraction must still finish during the settle
        // below.
        SLoad load = new SLoad(RuntimeEnvironment.getApplication(), null);
        load.setMediaFile(file);
        load.reload(VideoRepository.INSTANCE.openVideo(Uri.fromFile(file), false, true));
        settle(2000);
        // The path points into a folder that does not exist, and no external tracks are found
        // beside it.
        load.setMediaFile(new File(file.getParentFile(), "gone/clip.mp4"));
        assertEquals(0, load.getExternalTracks().size());
    }
}
