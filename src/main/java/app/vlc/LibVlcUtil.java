package app.vlc;

import android.net.Uri;

import com.quadelix.lplayer.App;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

import java.util.ArrayList;

import app.files2.AppSettings;

/**
 * Owns the player screen's LibVLC instance and its one MediaPlayer: the hardware acceleration
 * mode, the video surface, media loading, the aspect ratio and the volume.
 */
public final class LibVlcUtil {
    /**
     * LibVLC's Android audio output. OpenSL ES cannot raise the level above 100 %, AudioTrack can.
     */
    private static final String AUDIO_OUTPUT = "android_audiotrack";

    private final LibVLC libVLC;
    private MediaPlayer mediaPlayer;
    /**
     * -1 automatic, 0 disabled, 1 decoding only, 2 full, as stored in AppSettings.
     */
    private int hwAcceleration;
    /**
     * 0..200 in percent; kept here because the player reports no volume before audio starts.
     */
    private int volume = 100;

    public LibVlcUtil() {
        hwAcceleration = AppSettings.INSTANCE.getHwAcceleration();
        ArrayList<String> options = new ArrayList<>();
        options.add("--aout=" + AUDIO_OUTPUT);
        options.add(hwAcceleration == 0 ? "--avcodec-hw=none" : "--avcodec-hw=any");
        libVLC = new LibVLC(App.getContext(), options);
    }

    public MediaPlayer createPlayer() {
        mediaPlayer = new MediaPlayer(libVLC);
        mediaPlayer.setVideoScale(MediaPlayer.ScaleType.values()[AppSettings.INSTANCE.getAspect()]);
        return mediaPlayer;
    }

    public void attachToLayout(VLCVideoLayout layout, DisplayManager displayManager) {
        // VLC draws its own subtitle tracks on the layout; the app's files go to SubtitleView.
        mediaPlayer.attachViews(layout, displayManager, true, false);
    }

    public void detach() {
        mediaPlayer.detachViews();
    }

    /**
     * Sets a new Media for the uri with the current hardware acceleration mode. Reopening the
     * media already set (sameMedia) builds it anew too, so the player reports its events again and
     * the screen restores the saved position; autoStart then starts playback, else the player is
     * stopped, so that the screen shows it ready to play (after an end, too).
     */
    public void playMedia(Uri uri, boolean autoStart, boolean sameMedia) {
        Media media = new Media(libVLC, uri);
        if (hwAcceleration == 0) {
            media.setHWDecoderEnabled(false, false);
        } else if (hwAcceleration == 1 || hwAcceleration == 2) {
            media.setHWDecoderEnabled(true, true);
            // Decoding only: frames are copied back instead of rendered directly.
            if (hwAcceleration == 1) {
                media.addOption(":no-mediacodec-dr");
                media.addOption(":no-omxil-dr");
            }
        }
        mediaPlayer.setMedia(media);
        // The player holds its own reference.
        media.release();
        if (autoStart) mediaPlayer.play();
        else mediaPlayer.stop();
    }

    public void reloadMedia(Uri uri, boolean autoStart, boolean sameMedia) {
        playMedia(uri, autoStart, sameMedia);
    }

    /**
     * Takes effect with the next media set.
     */
    public void setHardwareAcceleration(int mode) {
        hwAcceleration = mode;
    }

    /**
     * Moves to the next MediaPlayer.ScaleType, stores it and returns its index.
     */
    public int cycleAspectRatio() {
        MediaPlayer.ScaleType[] types = MediaPlayer.ScaleType.values();
        int index = (mediaPlayer.getVideoScale().ordinal() + 1) % types.length;
        mediaPlayer.setVideoScale(types[index]);
        AppSettings.INSTANCE.setAspect(index);
        return index;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
        mediaPlayer.setVolume(volume);
    }

    /**
     * True when audio boost (volume above 100) is unavailable, which the OpenSL ES output causes.
     */
    public boolean isAudioBoostUnavailable() {
        return "opensles".equals(AUDIO_OUTPUT);
    }

    public void release() {
        mediaPlayer.release();
        libVLC.release();
    }
}
