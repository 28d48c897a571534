/*
 * Robolectric tests start ActivityPlayer with ACTION_VIEW intents, as the app does, and check its
 * playback behaviour end to end. video() writes small files into Movies and registers their
 * duration and size with the shadow metadata retriever. open() builds the activity and records its
 * subtitle loader. Tests drive the player with clicks, synthesized touch, key and joystick events
 * and menu selections. They read state from views, the toolbar, AppSettings and private fields
 * through ReflectionHelpers. Time passes only through run(ms), which advances the paused main
 * looper, so panel timeouts, playback progress and the end of a video happen deterministically.
 * Setup resets the static state of AdManager, and leave() waits for leftover background work.
 */
package com.quadelix.lplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.ads.AdManager;
import app.files2.AppSettings;
import app.files2.AppUtils;
import app.media.MediaInfo;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** The player's playback jobs, through ActivityPlayer started as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPlayerTest {
    /**
     * Controller and activity of the player opened last. Tests that reopen a file replace both
     * after destroying the previous one.
     */
    private ActivityController<ActivityPlayer> controller;
    private ActivityPlayer player;
    /**
     * Subtitle loaders of every player a test opened, kept so that leave() can wait for each of
     * their tasks, not just the last one.
     */
    private final List<SLoad> scans = new ArrayList<>();

    @Before
    public void grantStorageSkipTipsAndStartAfresh() {
        // Granted by default so the player starts playback on open; the permission test denies it
        // again before opening.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With first run cleared, the tips layout is not shown and playback starts at once. One
        // test sets it back to true.
        AppSettings.INSTANCE.setFirstRun(false);
        // A fresh process: the ads SDK not yet started, its start lock free.
        ReflectionHelpers.setStaticField(AdManager.class, "initialized", false);
        // Draining and then releasing leaves the semaphore with exactly one permit, whatever an
        // earlier test left in it.
        Semaphore lock = ReflectionHelpers.getStaticField(AdManager.class, "initLock");
        lock.drainPermits();
        lock.release();
    }

    /**
     * The user leaves the player (which cancels its cleanup timer); the ads start-up and subtitle
     * scans still running finish here, so that no later test gets their results.
     */
    @After
    public void leave() throws InterruptedException {
        // Several tests have already destroyed the player themselves, so it is only torn down when
        // still alive.
        if (!player.isDestroyed()) controller.pause().stop().destroy();
        // Waits up to 300 rounds of 10 ms of real time, about 3 s, plus a looper idle, while the
        // ads start-up is unfinished or any recorded scan still has a running task. After that it
        // gives up without failing.
        for (int i = 0; i < 300 && (!AdManager.INSTANCE.isInitialized() || scans.stream().anyMatch(scan -> {
            // A loader whose task was never created counts as done.
            AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(scan, "loadTask");
            return task != null && task.getStatus() != AsyncTask.Status.FINISHED;
        })); i++) {
            Thread.sleep(10);
            run(0);
        }
    }

    /** An empty video file in the storage's Movies folder that the media framework knows. */
    static File video(String name, long durationMs) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "Movies/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 12 000 bytes is enough to pass the 10 kB size filter that the folder listing
            // applies.
            out.write(new byte[12_000]); // the folder lists videos over 10 kB
        }
        DataSource source = DataSource.toDataSource(file.getAbsolutePath());
        // The shadow retriever answers by data source, so the metadata is keyed by the same
        // absolute path the player opens. The 320 by 240 size makes every plain video landscape,
        // which the rotation test relies on.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        return file;
    }

    private void open(Uri uri) {
        // setup() runs create, start and resume, and run(0) then drains what they posted to the
        // main looper.
        controller = Robolectric.buildActivity(ActivityPlayer.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
        player = controller.get();
        scans.add(ReflectionHelpers.getField(player, "mSLoad"));
        run(0);
    }

    /** Lets ms of the main looper's clock pass. */
    private static void run(long ms) {
        // Advances the looper clock by ms and runs what falls due. The second idle then runs work
        // posted during the first one that is due immediately.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MediaPlayer vlc() {
        return ReflectionHelpers.getField(player, "mVlcPlayer");
    }

    private MediaInfo media() {
        return ReflectionHelpers.getField(player, "currentMedia");
    }

    private View view(int id) {
        return player.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        view(id).performClick();
        run(0);
    }

    private String title() {
        return ((Toolbar) view(R.id.toolbar_player)).getTitle().toString();
    }

    private MenuItem item(int id) {
        return ((Toolbar) view(R.id.toolbar_player)).getMenu().findItem(id);
    }

    private void menu(int id) {
        player.onOptionsItemSelected(item(id));
        run(0);
    }

    private void swipe(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        // Four moves at evenly spaced points. For example, swipe(280, 300, 280, 60) moves through
        // y 240, 180, 120 and 60 before lifting at 60.
        for (int i = 1; i <= 4; i++) touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
        touch(MotionEvent.ACTION_UP, x1, y1);
        run(0);
    }

    /**
     * The two taps are 100 ms of looper time apart, close enough for the player to count them as a
     * double tap.
     */
    private void doubleTap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        run(100);
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        run(0);
    }

    private void touch(int action, float x, float y) {
        // Both down time and event time are set to the current uptime. The event is recycled after
        // the activity has dispatched it.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        player.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aViewIntentOpensAndPlaysTheVideoOnceStorageIsGranted() throws IOException {
        File a = video("a.mp4", 60_000);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Opened while storage is denied, the player holds the video back until the permission
        // result arrives.
        open(Uri.fromFile(a));
        assertFalse(vlc().isPlaying());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 231 is the request code the player is given back here, and grant result 0 is
        // PackageManager.PERMISSION_GRANTED.
        player.onRequestPermissionsResult(231, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        run(0);
        assertTrue(vlc().isPlaying());
        assertEquals("a.mp4", ((Toolbar) view(R.id.toolbar_player)).getTitle().toString());
        // 60 000 ms is shown as minutes and seconds, "01:00".
        assertEquals("01:00", text(R.id.duration));
        run(3000);
        // 3000 ms of looper clock advance the tracked position by at least 2000 ms.
        assertTrue(media().getPositionTime() >= 2000);
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
    }

    @Test
    public void theButtonsAndADoubleTapPlayAndPause() throws IOException {
        open(Uri.fromFile(video("a.mp4", 60_000)));
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // The keep-screen-on window flag is set while playing and cleared on pause.
        assertEquals(keepOn, player.getWindow().getAttributes().flags & keepOn);
        tap(R.id.pause);
        assertFalse(vlc().isPlaying());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(0, player.getWindow().getAttributes().flags & keepOn);
        tap(R.id.play);
        assertTrue(vlc().isPlaying());

        // A double tap in the video area toggles play and pause, and it does not show the bottom
        // controls.
        doubleTap(160, 235);
        assertFalse(vlc().isPlaying());
        doubleTap(160, 235);
        assertTrue(vlc().isPlaying());
        assertEquals(View.GONE, view(R.id.bottomControls).getVisibility());
    }

    @Test
    public void aTapShowsTheControlsWhichHideAfterThePanelTimeoutWhilePlaying() throws IOException {
        open(Uri.fromFile(video("a.mp4", 60_000)));
        assertEquals(View.GONE, view(R.id.bottomControls).getVisibility());
        touch(MotionEvent.ACTION_DOWN, 160, 235);
        touch(MotionEvent.ACTION_UP, 160, 235);
        run(400);
        assertEquals(View.VISIBLE, view(R.id.bottomControls).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.toolbar_player).getVisibility());
        // The subtitles sit between the bars.
        View frame = view(R.id.video_layout);
        // With the bars shown, offsetX holds the height that the bottom controls take from the
        // bottom of the frame, and offsetY holds the bottom edge of the toolbar.
        assertEquals(frame.getHeight() - view(R.id.bottomControls).getTop(), (int) ReflectionHelpers.getField(view(R.id.sub_view), "offsetX"));
        assertEquals(view(R.id.toolbar_player).getBottom(), (int) ReflectionHelpers.getField(view(R.id.sub_view), "offsetY"));
        // 2900 ms after the tap, the default panel timeout has hidden the controls while playing,
        // and offsetX is back to 0.
        run(2500);
        assertEquals(View.GONE, view(R.id.bottomControls).getVisibility());
        assertEquals(0, (int) ReflectionHelpers.getField(view(R.id.sub_view), "offsetX"));
    }

    @Test
    public void aHorizontalSwipeSeeksAndTheLiftCommitsTheSeek() throws IOException {
        // A 600 s video makes a 160 pixel horizontal drag worth more than 5 s.
        open(Uri.fromFile(video("a.mp4", 600_000)));
        run(1000);
        long start = media().getPositionTime();
        touch(MotionEvent.ACTION_DOWN, 60, 235);
        touch(MotionEvent.ACTION_MOVE, 140, 235);
        touch(MotionEvent.ACTION_MOVE, 220, 235);
        // Playback stops while the finger is still dragging.
        assertFalse(vlc().isPlaying());
        touch(MotionEvent.ACTION_UP, 220, 235);
        run(0);
        long target = media().getPositionTime();
        // The seek is committed only on lift, and the message shows the signed jump, such as "(+".
        assertTrue("seeked to " + target, target > start + 5000);
        assertTrue(text(R.id.message_text).contains("(+"));
        // Playback resumes after the seek, so 2000 ms later the position has moved more than 1000
        // ms past the target.
        run(2000);
        assertTrue(vlc().isPlaying());
        assertTrue(media().getPositionTime() > target + 1000);
    }

    @Test
    public void theSeekBarSeeksWhereItIsDraggedTo() throws IOException {
        open(Uri.fromFile(video("a.mp4", 100_000)));
        touch(MotionEvent.ACTION_DOWN, 160, 235);
        touch(MotionEvent.ACTION_UP, 160, 235);
        run(400);
        View bar = view(R.id.time_bar);
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        // The drag runs from a quarter to three quarters of the bar's width. On a 100 s video, a
        // drop at 75 s is expected, and the 70 to 80 s window allows for the thumb's padding.
        float y = at[1] + bar.getHeight() / 2f, x0 = at[0] + bar.getWidth() / 4f, x1 = at[0] + bar.getWidth() * 3 / 4f;
        touch(MotionEvent.ACTION_DOWN, x0, y);
        assertFalse(vlc().isPlaying());
        touch(MotionEvent.ACTION_MOVE, x1, y);
        touch(MotionEvent.ACTION_UP, x1, y);
        run(0);
        assertTrue(vlc().isPlaying());
        // After the drag, the tracked position and libVLC's time agree within 100 ms.
        assertEquals(media().getPositionTime(), vlc().getTime(), 100);
        assertTrue(media().getPositionTime() > 70_000 && media().getPositionTime() < 80_000);
    }

    @Test
    public void fastForwardAndRewindStepByTheChosenSeekStep() throws IOException {
        open(Uri.fromFile(video("a.mp4", 100_000)));
        // The seek buttons are hidden until this menu item turns them on, and the default step is
        // 5000 ms.
        menu(R.id.menu_plr_show_seek_buttons);
        assertEquals(View.VISIBLE, view(R.id.ffwd).getVisibility());
        tap(R.id.pause);
        long at = media().getPositionTime();
        tap(R.id.ffwd);
        assertEquals(at + 5000, media().getPositionTime());
        menu(R.id.menu_plr_seek_step_10000);
        tap(R.id.ffwd);
        // 5000 ms from the first tap plus 10 000 ms from the second, after the step was changed.
        assertEquals(at + 15000, media().getPositionTime());
        assertEquals(at + 15000, vlc().getTime());
        tap(R.id.rewind);
        assertEquals(at + 5000, media().getPositionTime());
        // The rewind message ends with the signed step, "(-00:10)" for 10 s.
        assertTrue(text(R.id.message_text).endsWith("(-00:10)"));
    }

    @Test
    public void verticalSwipesSetTheVolumeOnTheRightAndTheBrightnessOnTheLeft() throws IOException {
        open(Uri.fromFile(video("a.mp4", 100_000)));
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // From half volume, a 240 pixel upward swipe on the right side takes the system stream to
        // its maximum.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0);
        swipe(280, 300, 280, 60);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("Volume 100%", text(R.id.message_text));
        // Two further 100 pixel upward swipes keep the system stream at its maximum and raise
        // libVLC's own volume above 100.
        swipe(280, 300, 280, 200);
        swipe(280, 300, 280, 200);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(vlc().getVolume() > 100);

        // An 80 pixel upward swipe on the left side raises the window brightness above 0.6, and
        // the message shows it rounded to a percentage.
        swipe(40, 300, 40, 220);
        float brightness = player.getWindow().getAttributes().screenBrightness;
        assertTrue(brightness > 0.6f);
        assertEquals("Brightness " + Math.round(brightness * 100) + "%", text(R.id.message_text));
    }

    @Test
    public void gamepadAxesSeekSetTheBrightnessAndTheVolume() throws Exception {
        open(Uri.fromFile(video("a.mp4", 100_000)));
        // Joystick with id 7 and three axes, each ranging from -1 to 1 with a flat zone of 0.1,
        // registered with the input manager so the player can look up its ranges.
        InputDevice pad = InputDeviceBuilder.newBuilder().setId(7).setSources(InputDevice.SOURCE_JOYSTICK)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0)
                .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0)
                .addMotionRange(MotionEvent.AXIS_RZ, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0).build();
        shadowOf(player.getSystemService(InputManager.class)).addInputDevice(pad);
        tap(R.id.pause);
        long at = media().getPositionTime();
        stick(MotionEvent.AXIS_X, 0.9f);
        // Pushing X to 0.9 seeks forward 10 s while paused.
        assertEquals(at + 10_000, media().getPositionTime());
        stick(MotionEvent.AXIS_Y, -0.5f);
        // Pushing Y to -0.5 sets the brightness to 0.65.
        assertEquals(0.65f, player.getWindow().getAttributes().screenBrightness, 0.001f);
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // A negative RZ push raises the system volume above the 5 set just before.
        stick(MotionEvent.AXIS_RZ, -0.7f);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 5);
    }

    /** A stick pushed on one axis; the player takes one push per 300 ms of the wall clock. */
    private void stick(int axis, float value) throws InterruptedException {
        // Sleeping 310 ms of real time clears the 300 ms gate between pushes. Without the sleep,
        // the second and third pushes would be dropped.
        Thread.sleep(310);
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(axis, value);
        // One pointer with only the given axis set, from device 7 with source SOURCE_JOYSTICK.
        // setDevice then attaches the registered device so its motion ranges are found.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[]{properties}, new MotionEvent.PointerCoords[]{coords},
                0, 0, 1, 1, 7, 0, InputDevice.SOURCE_JOYSTICK, 0);
        shadowOf(event).setDevice(InputDevice.getDevice(7));
        // The player must consume the event, or the assertion fails.
        assertTrue(player.dispatchGenericMotionEvent(event));
        run(0);
    }

    @Test
    public void theMuteAndVolumeKeysSetTheVolumeWithBoostAboveTheMaximum() throws IOException {
        open(Uri.fromFile(video("a.mp4", 100_000)));
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Mute sets libVLC's volume to 0, and the next volume up brings it back to 100.
        key(KeyEvent.KEYCODE_VOLUME_MUTE);
        assertEquals(0, vlc().getVolume());
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(100, vlc().getVolume());
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        key(KeyEvent.KEYCODE_VOLUME_UP);
        // At the system maximum, volume up boosts libVLC one step beyond it. For example, with a
        // maximum of 15, Math.round(100 * 16 / 15) gives 107.
        assertEquals(Math.round(100f * (max + 1) / max), vlc().getVolume());
        // The first volume down leaves the boost and returns to 100. The second lowers the system
        // stream to max - 1 while libVLC stays at 100. With a maximum of 15, the message reads
        // "Volume 93%".
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(100, vlc().getVolume());
        assertEquals(max - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("Volume " + Math.round(100f * (max - 1) / max) + "%", text(R.id.message_text));
    }

    private void key(int code) {
        // A press is a down and an up event for the same key code, followed by a looper idle.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        run(0);
    }

    @Test
    public void aLongPressOnAButtonTellsWhatItDoes() throws IOException {
        open(Uri.fromFile(video("a.mp4", 100_000)));
        // A long click on a control shows its description as a toast.
        view(R.id.next).performLongClick();
        assertEquals(player.getString(R.string.description_next), ShadowToast.getTextOfLatestToast());
        view(R.id.aspect).performLongClick();
        assertEquals(player.getString(R.string.description_aspect), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nextAndPreviousOpenTheFolderNeighboursAndPreviousRestartsPastThreeSeconds() throws IOException {
        video("a.mp4", 100_000);
        File b = video("b.mp4", 100_000);
        video("c.mp4", 100_000);
        open(Uri.fromFile(b));
        // Opening the middle of three videos in Movies shows its place in the folder, "Video 2/3".
        assertEquals("Video 2/3", text(R.id.message_text));
        tap(R.id.next);
        assertEquals("c.mp4", title());
        assertTrue(vlc().isPlaying());
        // From c, two taps on previous step back through b to a.
        tap(R.id.prev);
        tap(R.id.prev);
        assertEquals("a.mp4", title());
        assertEquals("Video 1/3", text(R.id.message_text));

        // This menu item changes the previous button: 4 s into b, previous restarts b near 0. One
        // second later, when the position is under 3 s, previous opens a.
        menu(R.id.menu_plr_replay_prev_button);
        tap(R.id.next);
        run(4000);
        tap(R.id.prev);
        assertEquals("b.mp4", title());
        assertTrue(media().getPositionTime() < 1000);
        run(1000);
        tap(R.id.prev);
        assertEquals("a.mp4", title());
    }

    @Test
    public void atTheEndTheNextVideoPlaysOrTheVideoRepeatsOrStops() throws IOException {
        File a = video("a.mp4", 3000);
        video("b.mp4", 3000);
        open(Uri.fromFile(a));
        // The 3 s video ends within 3500 ms, and in the default mode the next file in the folder
        // starts.
        run(3500);
        assertEquals("b.mp4", title());
        assertTrue(vlc().isPlaying());

        // Choosing repeat unchecks the next mode, and at the end b starts over from under 1 s.
        menu(R.id.menu_player_playback_repeat);
        assertFalse(item(R.id.menu_player_playback_next).isChecked());
        run(3500);
        assertEquals("b.mp4", title());
        assertTrue(vlc().isPlaying());
        assertTrue(vlc().getTime() < 1000);

        // The pause mode is stored as playback mode 2. At the end, b stops at position 0 with the
        // play button shown, and play starts it again from the beginning.
        menu(R.id.menu_player_playback_pause);
        run(3500);
        assertEquals("b.mp4", title());
        assertFalse(vlc().isPlaying());
        assertEquals(0, media().getPositionTime());
        assertEquals(2, AppSettings.INSTANCE.getPlaybackMode());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        tap(R.id.play);
        assertTrue(vlc().isPlaying());
        assertTrue(vlc().getTime() < 1000);
    }

    @Test
    public void aVideoThatCannotPlayShowsNotPlayableThenTheNextOnePlays() throws IOException {
        File a = video("a.mp4", 60_000);
        video("b.mp4", 60_000);
        open(Uri.fromFile(a));
        run(5000);
        // Switching hardware decoding reopens the media near the same 5000 ms, within 300 ms, with
        // the hardware decoder enabled.
        menu(R.id.menu_plr_hw_acceleration_full);
        assertTrue(vlc().isPlaying());
        assertEquals(5000, vlc().getTime(), 300);
        assertTrue(((Media) vlc().getMedia()).isHWDecoderEnabled());
        // The file is deleted, so the next reopening fails. The not-playable message and the
        // controls appear, and 2000 ms later the next video plays with hardware decoding off.
        assertTrue(a.delete());
        menu(R.id.menu_plr_hw_acceleration_disabled);
        assertEquals(View.VISIBLE, view(R.id.nonPlayable).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.bottomControls).getVisibility());
        assertEquals(0, AppSettings.INSTANCE.getHwAcceleration());
        run(2000);
        assertEquals("b.mp4", title());
        assertTrue(vlc().isPlaying());
        assertEquals(View.GONE, view(R.id.nonPlayable).getVisibility());
        assertFalse(((Media) vlc().getMedia()).isHWDecoderEnabled());
    }

    @Test
    public void theAudioSyncWindowDelaysTheAudio() throws IOException {
        open(Uri.fromFile(video("a.mp4", 60_000)));
        menu(R.id.menu_plr_audio_sync);
        assertEquals(View.VISIBLE, view(R.id.settingWindow).getVisibility());
        assertEquals("Audio sync", text(R.id.settingWindowText));
        ((EditText) view(R.id.syncValue)).setText("1.5");
        assertEquals(1_500_000, vlc().getAudioDelay());
        // The plus button adds 0.1 s. The media keeps the value as 1600 ms, and libVLC gets 1 600
        // 000.
        press(R.id.settingWindowPlus);
        assertEquals("1.6", text(R.id.syncValue));
        assertEquals(1600, media().getAudioSync());
        assertEquals(1_600_000, vlc().getAudioDelay());
    }

    /** A short press on a button that acts on touch. */
    private void press(int id) {
        // The buttons act on touch rather than click, so a DOWN then an UP are dispatched at local
        // point (1, 1).
        View button = view(id);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, 1, 0);
            button.dispatchTouchEvent(event);
            event.recycle();
        }
        run(0);
    }

    @Test
    public void theSpeedWindowSetsTheSpeedFrom25To400Percent() throws IOException {
        // The speed is entered in percent and clamped to 25..400. For example, 999 becomes a rate
        // of 4 and 10 becomes a rate of 0.25.
        open(Uri.fromFile(video("a.mp4", 60_000)));
        menu(R.id.menu_plr_playback_speed);
        EditText speed = (EditText) view(R.id.speedValue);
        assertEquals("100", speed.getText().toString());
        speed.setText("150");
        assertEquals(1.5f, vlc().getRate(), 0);
        speed.setText("999");
        assertEquals(4f, vlc().getRate(), 0);
        speed.setText("10");
        assertEquals(0.25f, vlc().getRate(), 0);

        speed.setText("200");
        View minus = view(R.id.settingWindowMinus);
        // Holding minus with a long click over 300 ms of looper time lowers the speed repeatedly,
        // from 200 to below 190. After the UP, a further 300 ms leave it unchanged.
        minus.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        minus.performLongClick();
        run(300);
        minus.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        int held = media().getPlaySpeed();
        assertTrue(held < 190);
        run(300);
        assertEquals(held, media().getPlaySpeed());
        assertEquals(held / 100f, vlc().getRate(), 0.001f);
    }

    @Test
    public void thePreferredAudioLanguagePlaysFirstAndTheTrackChosenInTheDialogIsKept() throws Exception {
        open(Uri.fromFile(video("a.mp4", 60_000)));
        menu(R.id.menu_plr_preferred_languages_audio);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText("ger, rus");
        assertEquals("ger, rus", AppSettings.getPreferredAudio());
        controller.pause().stop().destroy();

        // The ffmpeg command must be on the path. It writes a 5 s file with one video stream and
        // two audio streams, mapping input 1 twice, tagged eng and rus.
        File two = new File(Environment.getExternalStorageDirectory(), "Movies/two.mkv");
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=s=64x48:d=5",
                "-f", "lavfi", "-i", "sine=d=5", "-map", "0", "-map", "1", "-map", "1", "-metadata:s:a:0", "language=eng",
                "-metadata:s:a:1", "language=rus", two.getPath()).inheritIO().start().waitFor());
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(two.getAbsolutePath()), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        open(Uri.fromFile(two));
        // libVLC reports 3 audio tracks for the two streams. Track 2, the rus one, plays first
        // because ger is absent and rus is next in the preferred list.
        assertEquals(3, vlc().getAudioTracksCount());
        assertEquals(2, vlc().getAudioTrack());
        menu(R.id.menu_plr_audio_picker);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Track 1 - [eng]", vlc().getAudioTracks()[1].name);
        // Picking list item 1 selects the eng track. The choice is kept for this file, so
        // reopening it plays track 1 again.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        run(0);
        assertEquals(1, vlc().getAudioTrack());
        assertTrue(vlc().isPlaying());
        controller.pause().stop().destroy();
        open(Uri.fromFile(two));
        assertEquals(1, vlc().getAudioTrack());
    }

    @Test
    public void theAspectButtonCyclesTheAspectRatios() throws IOException {
        open(Uri.fromFile(video("a.mp4", 60_000)));
        // The first tap switches from best fit to fit screen. Five more taps come back to best
        // fit, so the cycle has six states, and setting 0 is best fit.
        tap(R.id.aspect);
        assertEquals(MediaPlayer.ScaleType.SURFACE_FIT_SCREEN, vlc().getVideoScale());
        assertEquals("Aspect ratio: Fit screen", text(R.id.message_text));
        for (int i = 0; i < 5; i++) tap(R.id.aspect);
        assertEquals(MediaPlayer.ScaleType.SURFACE_BEST_FIT, vlc().getVideoScale());
        assertEquals(0, AppSettings.INSTANCE.getAspect());
    }

    @Test
    public void aStreamPlaysWithoutSeeking() {
        // A network URI plays at once, and the title is the last path segment. The forward
        // button's tag is 0 and the time bar is disabled, so no seeking is offered.
        open(Uri.parse("https://example.com/live/stream.mp4"));
        assertTrue(vlc().isPlaying());
        assertEquals("stream.mp4", title());
        assertEquals(0, view(R.id.ffwd).getTag());
        assertFalse(view(R.id.time_bar).isEnabled());
    }

    @Test
    public void positionTracksDelaysAndSpeedAreKeptPerVideoAndTheLastFileReopens() throws IOException {
        File a = video("a.mp4", 100_000);
        File b = video("b.mp4", 100_000);
        open(Uri.fromFile(a));
        run(4000);
        menu(R.id.menu_plr_playback_speed);
        ((EditText) view(R.id.speedValue)).setText("150");
        menu(R.id.menu_plr_audio_sync);
        ((EditText) view(R.id.syncValue)).setText("0.5");
        tap(R.id.pause);
        long at = media().getPositionTime();
        controller.pause().stop().destroy();
        open(Uri.fromFile(b));
        // Speed and audio delay set on a are not carried over to b, which opens at rate 1 and
        // delay 0.
        assertEquals(1f, vlc().getRate(), 0);
        assertEquals(0, vlc().getAudioDelay());
        controller.pause().stop().destroy();

        open(Uri.fromFile(a));
        // Reopening a restores its position within 100 ms, its 1.5 rate and its 500 000 audio
        // delay.
        assertEquals(at, vlc().getTime(), 100);
        assertEquals(1.5f, vlc().getRate(), 0);
        assertEquals(500_000, vlc().getAudioDelay());
        controller.pause().stop().destroy();

        // Reopened from recents: the intent is old, the last file opens where it was left.
        controller = Robolectric.buildActivity(ActivityPlayer.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(b))
                .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).setup();
        player = controller.get();
        scans.add(ReflectionHelpers.getField(player, "mSLoad"));
        run(0);
        assertEquals("a.mp4", title());
        assertEquals(at, media().getPositionTime(), 100);

        // This menu item turns resuming off, so a now starts from under 1 s.
        menu(R.id.menu_plr_start_last_pos);
        controller.pause().stop().destroy();
        open(Uri.fromFile(a));
        assertTrue(vlc().getTime() < 1000);
    }

    @Test
    public void rotationFollowsTheVideoTheButtonOrAFixedMode() throws IOException {
        open(Uri.fromFile(video("a.mp4", 60_000)));
        // The 320 by 240 video asks for sensor landscape. After the tap, the rotation button is
        // shown.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());
        touch(MotionEvent.ACTION_DOWN, 160, 235);
        touch(MotionEvent.ACTION_UP, 160, 235);
        run(400);
        assertEquals(View.VISIBLE, view(R.id.screen_rotation).getVisibility());
        // With the device now landscape, the rotation button switches the request to sensor
        // portrait.
        RuntimeEnvironment.setQualifiers("+land");
        tap(R.id.screen_rotation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, player.getRequestedOrientation());

        // A fixed landscape mode hides both the rotation button and its menu item, and it still
        // applies to the next video opened.
        menu(R.id.menu_plr_orientation_landscape);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());
        assertEquals(View.GONE, view(R.id.screen_rotation).getVisibility());
        assertFalse(item(R.id.menu_plr_screen_rotation).isVisible());
        controller.pause().stop().destroy();
        open(Uri.fromFile(video("b.mp4", 60_000)));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());

        // A phone video filmed upright follows the video again.
        menu(R.id.menu_plr_orientation_video);
        controller.pause().stop().destroy();
        File upright = video("c.mp4", 60_000);
        // A rotation of 90 marks the video as filmed upright, so in video mode the player asks for
        // sensor portrait.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(upright.getAbsolutePath()),
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        open(Uri.fromFile(upright));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, player.getRequestedOrientation());
    }

    @Test
    public void lockModeIgnoresTouchesUntilUnlocked() throws IOException {
        open(Uri.fromFile(video("a.mp4", 60_000)));
        // In lock mode, the lock button hides after 2500 ms. A double tap neither pauses nor shows
        // the controls, only the lock button, and after unlocking, a double tap pauses again.
        menu(R.id.menu_plr_lock_mode);
        run(2500);
        assertEquals(View.GONE, view(R.id.lockModeBtn).getVisibility());
        doubleTap(60, 100);
        run(400);
        assertTrue(vlc().isPlaying());
        assertEquals(View.GONE, view(R.id.bottomControls).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.lockModeBtn).getVisibility());
        tap(R.id.lockModeBtn);
        doubleTap(160, 235);
        assertFalse(vlc().isPlaying());
    }

    @Test
    public void withoutAudioBoostTheVolumeStopsAtTheMaximum() throws IOException {
        open(Uri.fromFile(video("a.mp4", 60_000)));
        // This menu item toggles audio boost off. Volume up at the system maximum then leaves
        // libVLC at 100.
        menu(R.id.menu_plr_audio_boost);
        assertFalse(AppSettings.INSTANCE.getAudioBoost());
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(100, vlc().getVolume());
    }

    @Test
    public void theGestureAndPanelSettingsChangeWhatTouchesDo() throws IOException {
        open(Uri.fromFile(video("a.mp4", 600_000)));
        // With seek gestures off, a horizontal swipe leaves the position within 300 ms of where it
        // was.
        menu(R.id.menu_plr_gesture_seek);
        long at = media().getPositionTime();
        swipe(60, 235, 220, 235);
        assertEquals(at, media().getPositionTime(), 300);
        // With volume gestures off, the upward swipe on the right side raises the brightness above
        // 0.6 instead.
        menu(R.id.menu_plr_gesture_volume);
        swipe(280, 300, 280, 200);
        assertTrue(player.getWindow().getAttributes().screenBrightness > 0.6f);

        // With a 1000 ms panel timeout, the controls shown by a tap hide within 1400 ms. With a
        // timeout of 0, they are still shown after 10 s.
        menu(R.id.menu_plr_panel_timeout_1000);
        touch(MotionEvent.ACTION_DOWN, 160, 235);
        touch(MotionEvent.ACTION_UP, 160, 235);
        run(400);
        assertEquals(View.VISIBLE, view(R.id.bottomControls).getVisibility());
        run(1000);
        assertEquals(View.GONE, view(R.id.bottomControls).getVisibility());
        menu(R.id.menu_plr_panel_timeout_0);
        touch(MotionEvent.ACTION_DOWN, 160, 235);
        touch(MotionEvent.ACTION_UP, 160, 235);
        run(10_000);
        assertEquals(View.VISIBLE, view(R.id.bottomControls).getVisibility());

        // With the navigation bar hidden, a tap leaves the bottom controls gone and the window
        // keeps SYSTEM_UI_FLAG_HIDE_NAVIGATION.
        menu(R.id.menu_internal_player_hide_navigation);
        assertTrue(AppSettings.INSTANCE.isHideNavigationBar());
        assertTrue(item(R.id.menu_internal_player_hide_navigation).isChecked());
        touch(MotionEvent.ACTION_DOWN, 160, 235);
        touch(MotionEvent.ACTION_UP, 160, 235);
        run(400);
        assertEquals(View.GONE, view(R.id.bottomControls).getVisibility());
        assertTrue((player.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
    }

    @Test
    public void theFileBrowserOpensTheList() throws IOException {
        open(Uri.fromFile(video("a.mp4", 60_000)));
        menu(R.id.menu_plr_file_browser);
        // The file browser item starts ActivityPlaylist, read from the next started intent.
        assertEquals(ActivityPlaylist.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theFirstRunShowsTipsAndPlaysOnceTheyAreClosed() throws IOException {
        // On the first run, the tips layout is added and playback waits. Closing the tips removes
        // the layout, starts playback and clears the first-run flag.
        AppSettings.INSTANCE.setFirstRun(true);
        open(Uri.fromFile(video("a.mp4", 60_000)));
        assertNotNull(view(R.id.player_tips_layout));
        assertFalse(vlc().isPlaying());
        tap(R.id.button_hide_tips);
        assertTrue(vlc().isPlaying());
        assertEquals(null, view(R.id.player_tips_layout));
        assertFalse(AppSettings.INSTANCE.isFirstRun());
    }

    @Test
    public void theBrightnessIsKeptForTheNextStart() throws IOException {
        open(Uri.fromFile(video("a.mp4", 60_000)));
        swipe(40, 300, 40, 220);
        float brightness = player.getWindow().getAttributes().screenBrightness;
        // The brightness is saved when the player is destroyed and applied to the window on the
        // next open.
        controller.pause().stop().destroy();
        assertEquals(brightness, AppSettings.INSTANCE.getBrightnessValue(), 0);
        open(Uri.fromFile(video("a.mp4", 60_000)));
        assertEquals(brightness, player.getWindow().getAttributes().screenBrightness, 0);
    }

    @Test
    public void unpaidTheMenuOffersTheFullVersionAndABannerIsMadeWhichAPurchaseRemoves() throws Exception {
        open(Uri.fromFile(video("a.mp4", 60_000)));
        // Without a purchase, the menu offers the full version and an AdView is put into the
        // wrapper.
        assertTrue(item(R.id.menu_full_version).isVisible());
        assertTrue(((ViewGroup) view(R.id.adViewWrapper)).getChildAt(0) instanceof AdView);

        // After ListPurchasesAdsTest.storeReports feeds the player's billingHelper the app_all
        // product, the full-version item hides and the wrapper is emptied.
        ListPurchasesAdsTest.storeReports(ReflectionHelpers.getField(player, "billingHelper"), "app_all", "$2.99", true);
        assertFalse(item(R.id.menu_full_version).isVisible());
        assertEquals(0, ((ViewGroup) view(R.id.adViewWrapper)).getChildCount());
    }

    /**
     * Applies new resource qualifiers as a configuration change and drains the looper. It then
     * zeroes the player's private startTime field; the ad test does this after each turn before
     * expecting an interstitial.
     */
    private void turn(String orientation) {
        RuntimeEnvironment.setQualifiers(orientation);
        controller.configurationChange();
        run(0);
        ReflectionHelpers.setField(player, "startTime", 0L);
    }

    @Test
    public void theAdsStartUpLoadsTheBannerShownOnPauseAndInterstitialsGatePlayNextAndTheEnd() throws Exception {
        // rigDice returns the previous value of AppUtils.random, which the finally block puts back
        // so that later tests see the usual value.
        Object dice = ListPurchasesAdsTest.rigDice();
        try {
            File a = video("a.mp4", 60_000);
            video("b.mp4", 3000);
            video("c.mp4", 3000);
            open(Uri.fromFile(a));
            // Waits up to 100 rounds of 10 ms for the player's adEnabled flag, with no assertion
            // if it never turns on.
            for (int i = 0; i < 100 && !(boolean) ReflectionHelpers.getField(player, "adEnabled"); i++) {
                Thread.sleep(10);
                run(0);
            }
            tap(R.id.pause);
            // Pausing shows the banner wrapper.
            assertEquals(View.VISIBLE, view(R.id.adViewWrapper).getVisibility());
            // A turn of the device loads an interstitial; one is shown at most every 40 s.
            turn("+land");
            // The play click is held back until the looper runs, so playback starts only after
            // run(0).
            view(R.id.play).performClick();
            assertFalse(vlc().isPlaying());
            run(0);
            assertTrue(vlc().isPlaying());

            turn("+port");
            // Next is held back the same way: the title stays a.mp4 until the looper runs, and
            // then b opens.
            view(R.id.next).performClick();
            assertEquals("a.mp4", title());
            run(0);
            assertEquals("b.mp4", title());

            turn("+land");
            // When the 3 s b ends, the next video c opens after the turn.
            run(3500);
            assertEquals("c.mp4", title());
        } finally {
            ReflectionHelpers.setStaticField(AppUtils.class, "random", dice);
        }
    }
}
