/*
 * Runs each subtitle feature of the player activity end to end under Robolectric. Before each
 * test, ffmpeg writes a one-second silent audio file beside four subtitle files, and fake duration
 * and size metadata are registered for it. Each test then opens the player with a VIEW intent and
 * drives it through its toolbar menu, buttons, dialogs and touch events. Time moves only through
 * run, which sleeps briefly for loader threads and advances the main looper's clock in 50 ms
 * steps, so position, cue display and long presses all follow it. Several tests destroy and
 * restart the activity to check that choices are kept for the video or in AppSettings.
 */
package com.quadelix.lplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Layout;
import android.text.Spanned;
import android.widget.SeekBar;
import android.widget.Spinner;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import com.quadelix.filepicker.SubPickerActivity;
import span.NoUnderlineSpan;
import com.sun.net.httpserver.HttpServer;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import subtitleservice.SubtitleService;
import java.util.Set;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.files2.AppSettings;
import app.media.VideoRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The subtitle jobs of the player, each as a user does it on ActivityPlayer opened for a video. */
@RunWith(RobolectricTestRunner.class)
public class PlayerSubtitlesTest {
    /**
     * Three cues: 1–4 s "Hello world", 5–8 s "Second line", 10–12 s "Third cue"; the tests'
     * expected lines are picked by these times.
     */
    private static final String SRT = "1\n00:00:01,000 --> 00:00:04,000\nHello world\n\n"
            + "2\n00:00:05,000 --> 00:00:08,000\nSecond line\n\n3\n00:00:10,000 --> 00:00:12,000\nThird cue\n";
    /**
     * Two cues, 1–4 s and 6–9 s, which differ from the SRT's, so the screen shows which file is in
     * which slot.
     */
    private static final String VTT = "WEBVTT\n\n00:00:01.000 --> 00:00:04.000\nTop one\n\n"
            + "00:00:06.000 --> 00:00:09.000\nTop two\n";
    /**
     * A single dialogue line from 2 to 5 s, so at 2.5 s only this file shows "Bonjour le monde".
     */
    private static final String ASS = "[Script Info]\nScriptType: v4.00+\n\n[Events]\n"
            + "Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
            + "Dialogue: 0,0:00:02.00,0:00:05.00,Default,,0,0,0,,Bonjour le monde\n";
    private final File storage = Environment.getExternalStorageDirectory();
    /**
     * Subtitle files named after this video's base name sit in its folder; other.srt sits there
     * too under a different base name.
     */
    private final File video = new File(storage, "Movies/movie.mp4");
    /**
     * Reassigned by every start, so after a restart it refers to the newest player.
     */
    private ActivityController<ActivityPlayer> controller;
    private ActivityPlayer player;

    @Before
    public void videoWithSubtitlesBeside() throws Exception {
        video.getParentFile().mkdirs();
        // a file with an audio stream: the player picks the preferred subtitles with the audio track
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "anullsrc", "-t", "1",
                video.getPath()).inheritIO().start().waitFor());
        write("movie.srt", SRT);
        write("movie.eng.vtt", VTT);
        write("movie.fre.ass", ASS);
        // other.srt has the same cues as movie.srt but another base name, and the first test
        // checks that it is not listed.
        write("other.srt", SRT);
        // The shadow retriever answers only what is registered for this exact data source, so a 60
        // s duration and a 320x240 size are added for the video's absolute path.
        DataSource source = DataSource.toDataSource(video.getAbsolutePath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Set before any activity is built, so each test starts as a returning user.
        AppSettings.INSTANCE.setFirstRun(false);
    }

    /** Leaves the player as a user does (its pause cancels the library clean-up it scheduled). */
    @After
    public void leave() {
        // Only the newest controller is closed here; every test that restarts the player destroys
        // the earlier one itself first.
        controller.pause().stop().destroy();
    }

    private File write(String name, String text) throws IOException {
        File file = new File(video.getParentFile(), name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    /** Opens the video as the app does (a VIEW intent) and lets it play for ms. */
    private void start(long ms) {
        // setup takes the activity through create, start and resume before any clock has moved;
        // run then gives it ms of playback.
        controller = Robolectric.buildActivity(ActivityPlayer.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(video))).setup();
        player = controller.get();
        run(ms);
    }

    /** Lets background loads finish and the main looper's clock advance by ms. */
    private static void run(long ms) {
        // Each pass sleeps 4 ms of real time for loader threads, then moves the looper's clock 50
        // ms, so start(300) is six passes. run(0) skips the loop and only runs tasks that are due
        // now.
        for (long t = 0; t < ms; t += 50) {
            try {
                Thread.sleep(4);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        ShadowLooper.idleMainLooper();
    }

    private int position() {
        String[] time = ((TextView) player.findViewById(R.id.position)).getText().toString().split(":");
        // The label is taken as minutes and seconds, so "01:05" gives 65.
        return Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]);
    }

    /** Plays until the position label shows the second. */
    private void playTo(int second) {
        // Stops once the label reaches the second, or after 400 steps (20 s of player clock), then
        // adds 100 ms so the screen catches up with that moment.
        for (int i = 0; i < 400 && position() < second; i++) run(50);
        run(100);
    }

    /**
     * Fires the item through the toolbar's menu, so the activity receives it as a menu selection;
     * run(0) then lets what it posted run.
     */
    private void menu(int id) {
        ((Toolbar) player.findViewById(R.id.toolbar_player)).getMenu().performIdentifierAction(id, 0);
        run(0);
    }

    private void tap(int id) {
        player.findViewById(id).performClick();
        run(0);
    }

    /** The cue lines the screen shows in a subtitle container (after a draw), joined by "|". */
    private String shown(int containerId) {
        // Draws the whole window into a throwaway bitmap first, so whatever the containers update
        // while drawing is in place before they are read. The 1-pixel minimum keeps createBitmap
        // from rejecting a zero-sized window.
        View decor = player.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                Bitmap.Config.ARGB_8888)));
        run(0);
        ViewGroup container = player.findViewById(containerId);
        // "(hidden)" means the container itself is not visible, while "" means it is visible with
        // no text, so tests can tell the two apart.
        if (container.getVisibility() != View.VISIBLE) return "(hidden)";
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            // Skips hidden and empty text views; two lines "A" and "B" come back as "A|B".
            if (child instanceof TextView && child.getVisibility() == View.VISIBLE
                    && ((TextView) child).length() > 0) lines.add(((TextView) child).getText().toString());
        }
        return String.join("|", lines);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Reads the adapter, not the child views, so rows scrolled out of view are counted too;
        // each item becomes text through String.valueOf.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(String.valueOf(list.getAdapter().getItem(i)));
        return rows;
    }

    /** Opens the track dialog, picks the tab, then the row naming the file. */
    private void chooseTrack(int tab, String name) {
        // Tab 0 fills the primary slot and tab 1 the secondary, as the later reads of subContainer
        // and subSecContainer show.
        menu(R.id.menu_plr_subtitles_picker);
        AlertDialog dialog = dialog();
        com.google.android.material.tabs.TabLayout tabs = dialog.findViewById(R.id.subtitlesTabLayout);
        tabs.getTabAt(tab).select();
        ListView list = dialog.findViewById(R.id.subtitleList);
        int row = rows(list).indexOf(name);
        // Clicking with no view still calls the list's item listener with this position and id.
        list.performItemClick(null, row, row);
        run(300);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
    public void theFilesBesideTheVideoAreListedAndThePreferredLanguageIsChosen() {
        // French is preferred before the player opens, so of the three files the one tagged fre is
        // chosen; at 2.5 s its 2–5 s line is the only one that can match.
        AppSettings.setPreferredSub("fre");
        start(2500);
        assertEquals("Bonjour le monde", shown(R.id.subContainer));
        run(100);
        TextView line = (TextView) ((ViewGroup) player.findViewById(R.id.subContainer)).getChildAt(0);
        assertEquals(1, line.getLineCount()); // it fits the width the renderer measured
        menu(R.id.menu_plr_subtitles_picker);
        ListView list = dialog().findViewById(R.id.subtitleList);
        List<String> rows = rows(list);
        // Four rows: a Disable entry plus the three files named after the video.
        assertEquals(4, rows.size());
        assertTrue(rows.containsAll(List.of("Disable", "movie.srt", "movie.eng.vtt", "movie.fre.ass")));
    }

    @Test
    public void primaryAndSecondaryChoicesShowAndAreRestoredForTheVideo() {
        start(300);
        chooseTrack(0, "movie.eng.vtt");
        chooseTrack(1, "movie.srt");
        // At 7 s the VTT's 6–9 s cue and the SRT's 5–8 s cue overlap, so both slots show a line at
        // once.
        playTo(7);
        assertEquals("Top two", shown(R.id.subContainer));
        assertEquals("Second line", shown(R.id.subSecContainer));

        controller.pause().stop().destroy();
        // A fresh player for the same file has to bring back both choices without any picking.
        start(300);
        playTo(7);
        assertEquals("Top two", shown(R.id.subContainer));
        assertEquals("Second line", shown(R.id.subSecContainer));
        chooseTrack(1, "Disable");
        assertEquals("", shown(R.id.subSecContainer));
        // Reads the stored record for the video from the repository; after Disable its secondary
        // index is -1.
        assertEquals(-1, VideoRepository.INSTANCE.openVideo(Uri.fromFile(video), false, false).getTextSecIdx());
    }

    @Test
    public void cuesFollowPauseSeekAndSpeedPrimaryBelowSecondaryAboveWithTheStyle() {
        // The false argument styles the primary subtitle, which the yellow check below reads.
        AppSettings.INSTANCE.setTextColor(Color.YELLOW, false);
        start(300);
        // Only the secondary is picked; the primary stays as start-up set it, which at 2 s shows
        // the SRT's first cue.
        chooseTrack(1, "movie.eng.vtt");
        playTo(2);
        assertEquals("Hello world", shown(R.id.subContainer));
        assertEquals("Top one", shown(R.id.subSecContainer));
        TextView line = (TextView) ((ViewGroup) player.findViewById(R.id.subContainer)).getChildAt(0);
        assertEquals(Color.YELLOW, line.getCurrentTextColor());
        // The primary line is pinned to the bottom of its container and the secondary to the top.
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) line.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        View top = ((ViewGroup) player.findViewById(R.id.subSecContainer)).getChildAt(0);
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) top.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_TOP));

        tap(R.id.pause);
        // Three seconds of clock pass while paused; had playback gone on, the 1–4 s cue would be
        // over.
        run(3000);
        assertEquals("Hello world", shown(R.id.subContainer));
        tap(R.id.play);
        tap(R.id.ffwd); // the seek step, 5 s by default
        run(300);
        // 2 s plus the 5 s step gives 7, inside the 5–8 s cue.
        assertEquals(7, position());
        assertEquals("Second line", shown(R.id.subContainer));

        menu(R.id.menu_plr_playback_speed);
        ((EditText) player.findViewById(R.id.speedValue)).setText("200");
        run(2000); // four seconds of video
        // From 7 s, 2000 ms of clock at double speed reaches at least 11 s, inside the 10–12 s
        // cue.
        assertTrue(position() >= 11);
        assertEquals("Third cue", shown(R.id.subContainer));
    }

    @Test
    public void showOnlyWhilePausedAndPreviousOnly() {
        start(300);
        // The menu item works as a toggle: fired here it turns the mode on, and fired again below
        // it turns it off.
        menu(R.id.menu_plr_show_sub_if_paused);
        playTo(2);
        // The 1–4 s cue is due at 2 s but stays hidden while playing.
        assertEquals("(hidden)", shown(R.id.subContainer));
        tap(R.id.pause);
        assertEquals("Hello world", shown(R.id.subContainer));
        tap(R.id.play);
        menu(R.id.menu_plr_show_sub_if_paused);
        menu(R.id.menu_plr_show_prev_sub_only);
        // The second cue (5–8 s) is due at 6 s, yet the screen stays hidden in this mode.
        playTo(6);
        assertEquals("(hidden)", shown(R.id.subContainer));
        tap(R.id.sub_prev); // back to a cue already seen
        assertEquals("Hello world", shown(R.id.subContainer));
    }

    /** Opens the sync window for the subtitles and types the seconds. */
    private void sync(String seconds) {
        menu(R.id.menu_plr_sub_sync);
        ((EditText) player.findViewById(R.id.syncValue)).setText(seconds);
        run(0);
    }

    private void press(int id, long ms) {
        View button = player.findViewById(id);
        long now = SystemClock.uptimeMillis();
        // Both events carry the same down time, so they form one gesture; (5, 5) lies inside the
        // button.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The clock advances while the finger is down, which is how a hold is made; with 0 ms it
        // is a plain tap.
        run(ms);
        button.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        run(0);
    }

    @Test
    public void syncShiftsTheCuesWithRepeatButtonsAndIsKeptForTheVideo() {
        start(300);
        sync("2");
        playTo(4);
        // With a 2 s shift the 1–4 s cue is shown from 3 to 6 s, so it is on at 4 s.
        assertEquals("Hello world", shown(R.id.subContainer)); // 1-4 s now shows 3-6 s
        press(R.id.settingWindowPlus, 0);
        press(R.id.settingWindowMinus, 0);
        press(R.id.settingWindowMinus, 0);
        // Starting from 2, one plus and two minus taps give 1.9, so each tap moves the value by
        // 0.1 s.
        assertEquals("1.9", ((EditText) player.findViewById(R.id.syncValue)).getText().toString());
        press(R.id.settingWindowPlus, 1000); // held: repeats every 30 ms once the long press starts
        double held = Double.parseDouble(((EditText) player.findViewById(R.id.syncValue)).getText().toString());
        // About a second of repeats at 30 ms should push the value well past 2.5, and only that
        // bound is checked.
        assertTrue(held > 2.5);

        controller.pause().stop().destroy();
        start(300);
        // Kept in milliseconds: a held value of 2.7 would be stored as 2700.
        assertEquals((long) Math.round(held * 1000), VideoRepository.INSTANCE.openVideo(Uri.fromFile(video), false, false).getTextSync());
        menu(R.id.menu_plr_sub_sync);
        // After the restart the reopened window shows the same text the field held before.
        assertEquals(String.valueOf(held), ((EditText) player.findViewById(R.id.syncValue)).getText().toString());
    }

    private String message() {
        return ((TextView) player.findViewById(R.id.message_text)).getText().toString();
    }

    @Test
    public void cueButtonsAndSideDoubleTapsJumpBetweenCues() {
        start(300);
        playTo(2);
        tap(R.id.sub_next);
        // From 2 s, next jumps to the start of cue 2 at 5 s, and the message gives its index out
        // of 3 and its time.
        assertEquals(5, position());
        assertTrue(message(), message().startsWith("Subtitle 2/3, 00:05"));
        assertEquals("Second line", shown(R.id.subContainer));
        tap(R.id.sub_prev);
        // From 5 s, previous lands on cue 1 at 1 s.
        assertEquals(1, position());
        assertTrue(message(), message().startsWith("Subtitle 1/3"));

        playTo(2); // the side double taps, on by default
        View frame = player.findViewById(R.id.video_layout);
        // A double tap 5 px from the right edge at mid-height works like next, and one 5 px from
        // the left edge works like previous.
        doubleTap(frame.getWidth() - 5, frame.getHeight() / 2f);
        assertEquals(5, position());
        doubleTap(5, frame.getHeight() / 2f);
        assertEquals(1, position());
    }

    private void doubleTap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Two taps 100 ms apart, each lifted 30 ms after it went down, fall inside the platform's
        // double-tap timeout. They are sent to the activity, so the window finds the view under
        // the point.
        for (long t : new long[]{now, now + 100}) {
            player.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            player.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
        }
        run(300);
    }

    @Test
    public void theCueListSearchesAndSeeksToTheLineLessTheSync() {
        start(300);
        sync("2");
        menu(R.id.menu_plr_subtitles_cues);
        AlertDialog cues = dialog();
        ListView list = cues.findViewById(R.id.listView1);
        assertEquals(3, list.getAdapter().getCount());
        ((EditText) cues.findViewById(R.id.search_cue)).setText("THIRD");
        // "THIRD" still matches "Third cue", so the search ignores case.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        run(500);
        // Cue three starts at 10 s; with the 2 s shift it is shown from 12 s, and that is where
        // the seek lands.
        assertEquals(12, position());
        assertEquals("Third cue", shown(R.id.subContainer));
    }

    private static void drag(SeekBar bar, float fraction) {
        long now = SystemClock.uptimeMillis();
        // Maps the fraction onto the track between the paddings: 0 is the left padding edge and 1
        // is the width minus the right padding.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, 5, 0));
    }

    private static void seekBars(View view, List<SeekBar> found) {
        if (view instanceof SeekBar) found.add((SeekBar) view);
        // Depth first in child order, so the list follows the view tree.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            seekBars(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /** Taps a colour well of the style panel and confirms red in the picker. */
    private void pickRed(int well) {
        tap(well);
        AlertDialog picker = (AlertDialog) ((DialogFragment) player.getSupportFragmentManager()
                .findFragmentByTag("ChromaDialog")).getDialog();
        List<SeekBar> channels = new ArrayList<>();
        seekBars(picker.getWindow().getDecorView(), channels);
        // The first bar found is set to 255 and the next two to 0; the tests then expect
        // Color.RED, so tree order is taken as red, green, blue.
        for (int channel = 0; channel < 3; channel++) channels.get(channel).setProgress(channel == 0 ? 255 : 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(0);
    }

    private TextView line(int containerId) {
        // Called for its draw and run, so the child returned below has current text and style.
        shown(containerId);
        return (TextView) ((ViewGroup) player.findViewById(containerId)).getChildAt(0);
    }

    @Test
    public void theStylePanelPreviewsAndKeepsEachValueForEitherSubtitle() {
        start(300);
        chooseTrack(1, "movie.eng.vtt");
        playTo(2);
        tap(R.id.pause);
        menu(R.id.menu_plr_sub_size_style);
        run(100);
        assertTrue(player.findViewById(R.id.subStyleClose).isShown());
        float size = line(R.id.subContainer).getTextSize();
        drag(player.findViewById(R.id.fontSizeSeekBar), 1f);
        assertTrue(line(R.id.subContainer).getTextSize() > size);
        // After the drag to the far end, the stored primary size reads 0.05.
        assertEquals(0.05f, AppSettings.getTextSize(false), 0.001f);
        pickRed(R.id.textColorView);
        assertEquals(Color.RED, line(R.id.subContainer).getCurrentTextColor());
        pickRed(R.id.textOutlineColorView);
        drag(player.findViewById(R.id.outlineThickSeekBar), 1f);
        ((Spinner) player.findViewById(R.id.edgeTypeSpinner)).setSelection(2);
        tap(R.id.textBoldCheckBox);
        drag(player.findViewById(R.id.alphaSeekBar), 0f);
        drag(player.findViewById(R.id.textBottomMarginSeekBar), 0.5f);
        run(100);
        assertFalse(line(R.id.subContainer).getTypeface().isBold()); // bold by default
        // The alpha bar dragged fully left gives 0.25, not 0.
        assertEquals(0.25f, line(R.id.subContainer).getAlpha(), 0.01f);
        assertEquals(Color.RED, AppSettings.INSTANCE.getOutlineColor(false));
        // The outline bar at its far end stores 8, and the half-way margin drag below stores 0.1.
        assertEquals(8, AppSettings.getOutlineThickness(false));
        assertEquals(2, AppSettings.INSTANCE.getEdgeType(false));
        assertEquals(0.1f, AppSettings.getTextBottomMargin(false), 0.01f);

        TabLayout tabs = player.findViewById(R.id.subtitlesTabLayout);
        tabs.getTabAt(1).select();
        run(0);
        // On the secondary tab the margin label reads as a top margin, matching that subtitle's
        // place at the top.
        assertEquals(player.getString(R.string.font_top_margin), ((TextView) player.findViewById(R.id.textBottomMargin)).getText().toString());
        pickRed(R.id.textColorView);
        assertEquals(Color.RED, line(R.id.subSecContainer).getCurrentTextColor());
        assertEquals(Color.RED, AppSettings.INSTANCE.getTextColor(true));
        tap(R.id.subStyleClose);
        assertFalse(player.findViewById(R.id.subStyleClose).isShown());
        menu(R.id.menu_plr_sub_size_style); // opens again on the primary subtitle
        assertEquals(0, tabs.getSelectedTabPosition());
        assertEquals(player.getString(R.string.font_bottom_margin), ((TextView) player.findViewById(R.id.textBottomMargin)).getText().toString());

        controller.pause().stop().destroy();
        start(300);
        playTo(2);
        // After the restart the red colour and the plain weight are still applied to the primary
        // line.
        assertEquals(Color.RED, line(R.id.subContainer).getCurrentTextColor());
        assertFalse(line(R.id.subContainer).getTypeface().isBold());
    }

    @Test
    public void subtitlesHideForThisVideoAndComeBack() {
        start(300);
        playTo(2);
        menu(R.id.menu_plr_sub_hide);
        assertEquals("(hidden)", shown(R.id.subContainer));
        controller.pause().stop().destroy();
        start(300);
        // The hidden state is kept for the video across a restart.
        assertEquals("(hidden)", shown(R.id.subContainer));

        menu(R.id.menu_plr_subtitles_picker); // the question: show them again?
        AlertDialog question = dialog();
        assertEquals(player.getString(R.string.sub_hidden_msg), ((TextView) question.findViewById(android.R.id.message)).getText().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        playTo(2);
        assertEquals("Hello world", shown(R.id.subContainer));
        menu(R.id.menu_plr_sub_hide);
        assertEquals("(hidden)", shown(R.id.subContainer));
        menu(R.id.menu_plr_sub_hide);

        // The menu item is fired before the button is first tapped.
        menu(R.id.menu_plr_sub_on_off_button);
        tap(R.id.sub_on_off_btn);
        assertEquals("(hidden)", shown(R.id.subContainer));
        // Hiding with the button also posts the hidden message.
        assertEquals(player.getString(R.string.sub_hidden), message());
        tap(R.id.sub_on_off_btn);
        assertEquals("Hello world", shown(R.id.subContainer));
        tap(R.id.sub_on_off_btn);
        menu(R.id.menu_plr_sub_hide); // the menu turns back on what the button hid
        assertEquals("Hello world", shown(R.id.subContainer));
        tap(R.id.sub_on_off_btn); // kept for the video, as the menu's choice is
        controller.pause().stop().destroy();
        start(300);
        assertEquals("(hidden)", shown(R.id.subContainer));
    }

    /** Touches the cue line at the middle of the character at offset (down, optionally moved to end, up). */
    private void touchLine(TextView line, int offset, int end) {
        Layout layout = line.getLayout();
        // Two pixels below the first line's top, so the touch falls on that line.
        float y = line.getTotalPaddingTop() + layout.getLineTop(0) + 2;
        long now = SystemClock.uptimeMillis();
        int[] at = {offset, end};
        int action = MotionEvent.ACTION_DOWN;
        // Three events: down at offset, then move and up at end (index 1 is reused for the last
        // two), one millisecond apart.
        for (int i = 0; i < 3; i++) {
            int o = at[Math.min(i, 1)];
            // The middle of the character: e.g. offset 7 in "Hello world" is the "o" of "world",
            // halfway between its left edge and the next one.
            float x = line.getTotalPaddingLeft() + (layout.getPrimaryHorizontal(o) + layout.getPrimaryHorizontal(o + 1)) / 2;
            line.dispatchTouchEvent(MotionEvent.obtain(now, now + i, action, x, y, 0));
            action = i == 0 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
        }
        run(0);
    }

    @Test
    public void tappingOrDraggingWordsPausesAndOpensTheChosenDictionary() {
        start(300);
        playTo(2);
        touchLine(line(R.id.subContainer), 7, 7); // "world"
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility()); // paused
        Intent lookUp = shadowOf(player).getNextStartedActivity();
        // The package a lookup goes to when no dictionary has been picked.
        assertEquals("com.google.android.apps.translate", lookUp.getPackage()); // the default dictionary
        assertEquals("world", lookUp.getStringExtra(Intent.EXTRA_PROCESS_TEXT));

        menu(R.id.menu_plr_dict_picker);
        ListView dictionaries = dialog().getListView();
        // One row for each entry of the listDict string array.
        assertEquals(player.getResources().getStringArray(R.array.listDict).length, dictionaries.getAdapter().getCount());
        dictionaries.performItemClick(null, 19, 19); // copy to clipboard
        assertEquals(19, AppSettings.getDictIdx());
        touchLine(line(R.id.subContainer), 1, 8); // dragged from "Hello" to "world"
        ClipboardManager clipboard = (ClipboardManager) player.getSystemService(Context.CLIPBOARD_SERVICE);
        // The drag starts inside "Hello" and ends inside "world", yet the clip holds both whole
        // words.
        assertEquals("Hello world", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        menu(R.id.menu_plr_dict_picker);
        dialog().getListView().performItemClick(null, 1, 1); // GoldenDict, not installed here
        // Makes Robolectric refuse intents that no installed activity resolves, so the dictionary
        // launch fails as on a device without the app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        touchLine(line(R.id.subContainer), 1, 1);
        assertEquals(player.getString(R.string.app_not_installed, player.getString(R.string.golden_dict)),
                ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        menu(R.id.menu_plr_sub_single_character);
        Spanned text = (Spanned) line(R.id.subContainer).getText();
        // Every character carries its own NoUnderlineSpan, e.g. 11 spans for "Hello world".
        assertEquals(text.length(), text.getSpans(0, text.length(), NoUnderlineSpan.class).length);
    }

    @Test
    public void preferredLanguageDialogsKeepWhatIsTyped() {
        start(300);
        menu(R.id.menu_plr_preferred_languages_sub);
        ((EditText) dialog().findViewById(R.id.editText)).setText("fre, eng");
        // The second dialog opens while the first is still up; neither is confirmed, so typing
        // alone has to store both values.
        menu(R.id.menu_plr_preferred_languages_audio);
        ((EditText) dialog().findViewById(R.id.editText)).setText("jpn");
        assertEquals("fre, eng", AppSettings.getPreferredSub());
        assertEquals("jpn", AppSettings.getPreferredAudio());
    }

    private List<String> trackRows() {
        menu(R.id.menu_plr_subtitles_picker);
        AlertDialog dialog = dialog();
        List<String> rows = rows(dialog.findViewById(R.id.subtitleList));
        // Dismissed so the next menu action starts with no track dialog open.
        dialog.dismiss();
        run(0);
        return rows;
    }

    @Test
    public void openSubtitlesAddsAndSelectsThePickedFileAndRemovingForgetsIt() throws IOException {
        // Stored at the root of storage, away from the video's folder, so it only comes in through
        // the picker; its one cue runs from 0.5 to 9 s.
        Files.writeString(new File(storage, "added.srt").toPath(), "1\n00:00:00,500 --> 00:00:09,000\nAdded cue\n");
        start(300);
        menu(R.id.menu_plr_open_subtitles);
        ShadowActivity.IntentForResult request = shadowOf(player).getNextStartedActivityForResult();
        // Robolectric only records the start, so the test builds the picker activity itself from
        // the same intent.
        assertEquals(25, request.requestCode);
        Activity picker = Robolectric.buildActivity(SubPickerActivity.class, request.intent).setup().get();
        run(300);
        RecyclerView entries = picker.findViewById(R.id.entry_list);
        // Only the rows that are laid out are searched for the file.
        for (int i = 0; i < entries.getChildCount(); i++) {
            View row = entries.getChildAt(i);
            if (((TextView) row.findViewById(R.id.entry_name)).getText().toString().equals("added.srt")) row.performClick();
        }
        picker.findViewById(R.id.button_ok).performClick();
        // Hands the picker's result code and intent back to the player as the answer to that
        // request.
        shadowOf(player).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        playTo(2);
        assertEquals("Added cue", shown(R.id.subContainer));
        assertTrue(trackRows().contains("added.srt"));

        menu(R.id.menu_plr_subtitles_picker); // the dialog's "add" tab opens the picker too
        ((TabLayout) dialog().findViewById(R.id.subtitlesTabLayout)).getTabAt(2).select();
        dialog().findViewById(R.id.applyButton).performClick();
        // Checks only that the request went out with the same code; no second picker is built.
        assertEquals(25, shadowOf(player).getNextStartedActivityForResult().requestCode);

        menu(R.id.menu_plr_sub_clear_ext);
        // The container is visible but holds no line once the added files are cleared.
        assertEquals("", shown(R.id.subContainer));
        assertFalse(trackRows().contains("added.srt"));
        controller.pause().stop().destroy();
        start(300);
        // The removal is kept, so the file is not listed after a restart either.
        assertFalse(trackRows().contains("added.srt"));
    }

    @Test
    public void onlineSearchFromTheTrackDialogEndsWithTheDownloadSelected() throws Exception {
        File served = RuntimeEnvironment.getTempDirectory().create("service").toFile();
        Files.writeString(new File(served, "movie.eng.srt").toPath(), "1\n00:00:00,500 --> 00:00:09,000\nFound online\n");
        // Serves the folder over local HTTP; port 0 lets the system pick a free port, read back
        // from the server's address.
        HttpServer service = SubtitleService.start(served, 0);
        try {
            // player is still null here, since each test runs on a fresh instance, so the
            // application's default preferences get the service address.
            PreferenceManager.getDefaultSharedPreferences(player == null ? RuntimeEnvironment.getApplication() : player).edit()
                    .putString("subtitle_service", "http://localhost:" + service.getAddress().getPort() + "/").commit();
            AppSettings.setSubLangs(Set.of("eng"));
            start(300);
            menu(R.id.menu_plr_subtitles_picker);
            ((TabLayout) dialog().findViewById(R.id.subtitlesTabLayout)).getTabAt(2).select();
            // On the add tab, the cancel button leads to the online search dialog, which then
            // becomes the latest dialog.
            dialog().findViewById(R.id.cancelButton).performClick();
            run(0);
            AlertDialog search = dialog();
            // The name field starts with the video's base name.
            assertEquals("movie", ((EditText) search.findViewById(R.id.fileNameEdit)).getText().toString());
            search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Waits up to 200 steps of 50 ms for a new dialog to replace the search dialog, which
            // is the list of results.
            for (int i = 0; i < 200 && dialog() == search; i++) run(50);
            ((ListView) dialog().findViewById(R.id.listView1)).performItemClick(null, 0, 0);
            // Waits until the download appears under Subtitles in storage, then gives the player
            // 500 ms more.
            for (int i = 0; i < 200 && !new File(storage, "Subtitles/movie.eng.srt").exists(); i++) run(50);
            run(500);
            assertFalse(search.isShowing());
            tap(R.id.play);
            playTo(2);
            assertEquals("Found online", shown(R.id.subContainer));
            assertTrue(trackRows().contains("movie.eng.srt"));
        } finally {
            // Stopped in finally with no delay, so the port is freed even when an assertion fails.
            service.stop(0);
        }
    }
}
