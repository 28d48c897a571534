// Stand-in for LibVLC's MediaPlayer: nothing is decoded or drawn, but it keeps a player's state and
// fires its events on the main looper as a player does. play gives Playing, then TimeChanged as the
// looper clock advances (times the rate), and EndReached at the media's length; pause, stop and
// setTime act on that clock. Length and video size come from android.media.MediaMetadataRetriever
// for the media's file (0 when unknown); a file that doesn't exist gives EncounteredError. Its audio
// and subtitle tracks are the file's audio and subtitle streams (as ffprobe lists them, when it is
// installed).
package org.videolan.libvlc;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {
    private static final long TICK_MS = 250;

    public static class Event {
        public static final int MediaChanged = 0x100;
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int SeekableChanged = 0x10d;
        public static final int LengthChanged = 0x111;
        public static final int Vout = 0x112;
        public static final int ESSelected = 0x116;

        public final int type;
        private final long arg1;
        private final float argf;

        public Event(int type, long arg1, float argf) {
            this.type = type;
            this.arg1 = arg1;
            this.argf = argf;
        }

        public long getTimeChanged() { return arg1; }
        public long getLengthChanged() { return arg1; }
        public int getVoutCount() { return (int) arg1; }
        public int getEsChangedType() { return (int) arg1; }
        public float getBuffering() { return argf; }
        public boolean getSeekable() { return arg1 != 0; }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public enum ScaleType {
        SURFACE_BEST_FIT, SURFACE_FIT_SCREEN, SURFACE_FILL, SURFACE_16_9, SURFACE_4_3, SURFACE_ORIGINAL
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::onTick;
    private EventListener listener;
    private Media media;
    private boolean playing;
    private boolean started;
    private long time;
    private long clockBase;
    private long length;
    private int videoWidth;
    private int videoHeight;
    private int videoRotation;
    private final List<String> audioStreams = new ArrayList<>();
    private final List<String> embeddedSubtitles = new ArrayList<>();
    private boolean missing;
    private float rate = 1f;
    private int volume = 100;
    private int audioTrack = -1;
    private int spuTrack = -1;
    private long audioDelay;
    private ScaleType videoScale = ScaleType.SURFACE_BEST_FIT;

    public MediaPlayer(LibVLC libVLC) { }

    public void setEventListener(EventListener listener) { this.listener = listener; }

    private void fire(int type, long arg1, float argf) {
        Event event = new Event(type, arg1, argf);
        handler.post(() -> {
            if (listener != null) listener.onEvent(event);
        });
    }

    public void setMedia(IMedia newMedia) {
        stopClock();
        media = (Media) newMedia;
        playing = false;
        started = false;
        time = 0;
        length = videoWidth = videoHeight = videoRotation = 0;
        missing = false;
        audioStreams.clear();
        embeddedSubtitles.clear();
        spuTrack = -1;
        audioTrack = -1;
        Uri uri = media != null ? media.getUri() : null;
        if (uri != null && "file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            missing = !file.isFile();
            if (!missing) probe(file.getAbsolutePath());
        }
        if (!audioStreams.isEmpty()) audioTrack = 1;
        fire(Event.MediaChanged, 0, 0);
    }

    private void probe(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            length = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            videoWidth = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoHeight = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            videoRotation = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        } catch (RuntimeException e) {
            // unknown media: length and size stay 0
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        probeStreams(path);
    }

    /** Names the file's audio and subtitle streams as the player does: "Track N - [language]" or "Track N". */
    private void probeStreams(String path) {
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                    "stream=codec_type:stream_tags=language", "-of", "default=nw=1", path).redirectErrorStream(true).start();
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                List<String> streams = null;
                for (String line; (line = out.readLine()) != null; ) {
                    if (line.startsWith("codec_type=")) {
                        streams = line.equals("codec_type=audio") ? audioStreams
                                : line.equals("codec_type=subtitle") ? embeddedSubtitles : null;
                        if (streams != null) streams.add("Track " + (streams.size() + 1));
                    } else if (line.startsWith("TAG:language=") && streams != null) {
                        int last = streams.size() - 1;
                        streams.set(last, streams.get(last) + " - [" + line.substring(13) + "]");
                    }
                }
            }
            if (process.waitFor() != 0) {
                audioStreams.clear();
                embeddedSubtitles.clear();
            }
        } catch (IOException e) {
            audioStreams.clear();
            embeddedSubtitles.clear();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static long parse(String value) {
        try {
            return value != null ? Long.parseLong(value.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public IMedia getMedia() { return media; }

    public void play() {
        if (media == null || playing) return;
        if (missing) {
            fire(Event.EncounteredError, 0, 0);
            return;
        }
        if (length > 0 && time >= length) time = 0;
        playing = true;
        clockBase = SystemClock.uptimeMillis();
        boolean first = !started;
        started = true;
        if (first) {
            fire(Event.Opening, 0, 0);
            fire(Event.LengthChanged, length, 0);
            fire(Event.SeekableChanged, length > 0 ? 1 : 0, 0);
            fire(Event.ESSelected, IMedia.Track.Type.Video, 0);
            fire(Event.Buffering, 0, 100f);
        }
        fire(Event.Playing, 0, 0);
        if (first && videoWidth > 0) fire(Event.Vout, 1, 0);
        handler.postDelayed(tick, TICK_MS);
    }

    private void advance() {
        if (!playing) return;
        long now = SystemClock.uptimeMillis();
        time += (long) ((now - clockBase) * rate);
        clockBase = now;
        if (length > 0 && time > length) time = length;
    }

    private void onTick() {
        if (!playing) return;
        advance();
        fire(Event.TimeChanged, time, 0);
        if (length > 0 && time >= length) {
            playing = false;
            fire(Event.EndReached, 0, 0);
            return;
        }
        handler.postDelayed(tick, TICK_MS);
    }

    private void stopClock() {
        advance();
        handler.removeCallbacks(tick);
    }

    public void pause() {
        if (!playing) return;
        stopClock();
        playing = false;
        fire(Event.Paused, 0, 0);
    }

    public void stop() {
        stopClock();
        playing = false;
        started = false;
        time = 0;
        fire(Event.Stopped, 0, 0);
    }

    public boolean isPlaying() { return playing; }

    public long getTime() {
        advance();
        return time;
    }

    public void setTime(long newTime) {
        advance();
        time = Math.max(0, length > 0 ? Math.min(newTime, length) : newTime);
        fire(Event.TimeChanged, time, 0);
    }

    public long getLength() { return length; }

    public void setPosition(float position) { setTime((long) (position * length)); }

    public float getRate() { return rate; }

    public void setRate(float rate) {
        advance();
        this.rate = rate;
    }

    public int getVolume() { return volume; }

    public int setVolume(int volume) {
        this.volume = Math.max(0, Math.min(200, volume));
        return 0;
    }

    public int getAudioTracksCount() {
        TrackDescription[] tracks = getAudioTracks();
        return tracks != null ? tracks.length : 0;
    }

    /** After "Disable" (-1): the audio streams, with ids from 1. */
    public TrackDescription[] getAudioTracks() { return tracks(audioStreams); }

    public int getAudioTrack() { return audioTrack; }

    public boolean setAudioTrack(int index) {
        if (index != -1 && (index < 1 || index >= getAudioTracksCount())) return false;
        audioTrack = index;
        fire(Event.ESSelected, IMedia.Track.Type.Audio, 0);
        return true;
    }

    public long getAudioDelay() { return audioDelay; }

    public boolean setAudioDelay(long delay) {
        audioDelay = delay;
        return true;
    }

    /** After "Disable" (-1): the embedded subtitle streams, with ids from 1. */
    public TrackDescription[] getSpuTracks() { return tracks(embeddedSubtitles); }

    private static TrackDescription[] tracks(List<String> streams) {
        List<TrackDescription> tracks = new ArrayList<>();
        for (String name : streams) tracks.add(new TrackDescription(tracks.size() + 1, name));
        if (tracks.isEmpty()) return null;
        tracks.add(0, new TrackDescription(-1, "Disable"));
        return tracks.toArray(new TrackDescription[0]);
    }

    public int getSpuTracksCount() {
        TrackDescription[] tracks = getSpuTracks();
        return tracks != null ? tracks.length : 0;
    }

    public int getSpuTrack() { return spuTrack; }

    public boolean setSpuTrack(int index) {
        if (index != -1 && (index < 1 || index >= getSpuTracksCount())) return false;
        spuTrack = index;
        fire(Event.ESSelected, IMedia.Track.Type.Text, 0);
        return true;
    }

    public boolean setSpuDelay(long delay) { return true; }

    public IMedia.VideoTrack getCurrentVideoTrack() {
        // LibVLC reports rotation as an orientation: 90 degrees is RightTop (6), 180 BottomRight
        // (3), 270 LeftBottom (5); upright is TopLeft (0).
        int orientation = videoRotation == 90 ? 6 : videoRotation == 180 ? 3 : videoRotation == 270 ? 5 : 0;
        return videoWidth > 0 ? new IMedia.VideoTrack(videoWidth, videoHeight, orientation) : null;
    }

    public void setVideoScale(ScaleType type) { videoScale = type; }

    public ScaleType getVideoScale() { return videoScale; }

    /** Nothing is drawn here, so there is no surface to attach. */
    public void attachViews(VLCVideoLayout layout, DisplayManager displayManager, boolean enableSubtitles,
            boolean useTextureView) {
    }

    public void detachViews() { }

    public void updateVideoSurfaces() { }

    public void release() {
        stopClock();
        playing = false;
        listener = null;
        media = null;
    }
}
