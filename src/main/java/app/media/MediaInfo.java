/*
 * Carries one video's record between the database and the player. The constructor takes the stored
 * columns. Setters let the player update position, track choices, delays, picture size and
 * counters, and the getters give them back. Four flags (seekable, subtitle sync, orientation set,
 * tracks applied) hold state for the open session only and start false. The external subtitle list
 * can be replaced whole or edited one file at a time, and adds skip a file already in it.
 */
package app.media;

import android.net.Uri;

import app.files2.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One videoFile record: the video's uri with its saved playback state, and the external subtitle
 * files kept for it in textFile. fromDb tells whether the record was read from the table (false:
 * just inserted).
 */
public final class MediaInfo {
    /**
     * Key of the record. It has no setter, so it stays as the constructor got it.
     */
    private final int id;
    private final Uri uri;
    private long positionTime;
    private int textIdx;
    private int textSecIdx;
    private int audioIdx;
    /**
     * Subtitle delay. The sync window edits either this or audioSync, depending on subtitleSync.
     */
    private long textSync;
    private long audioSync;
    /**
     * local, aspect, lastModified and size have no setters. A changed value needs a new MediaInfo.
     */
    private final boolean local;
    private final int aspect;
    private boolean textHidden;
    private final long lastModified;
    private final long size;
    private boolean subReady;
    /**
     * If width and height are both 0, a record from the table with a known duration counts as
     * audio only in isAudioOnly.
     */
    private int width;
    private int height;
    private long duration;
    private int rotation;
    private long lastOpened;
    private int playSpeed;
    private boolean played;
    /**
     * Set by the constructor and changeable through setFromDb. Flipping it also changes the result
     * of isAudioOnly.
     */
    private boolean fromDb;
    /**
     * Not among the constructor's arguments, so it starts at 0.
     */
    private float scale;
    // Playback state kept while the video is open, not stored
    private boolean seekable;
    private boolean subtitleSync;
    private boolean orientationSet;
    private boolean tracksApplied;
    /**
     * Starts empty so addTextFile and removeTextFile work before setTextFiles. setTextFiles swaps
     * in the caller's list itself, so later edits change that list.
     */
    private List<File> textFiles = new ArrayList<>();

    /**
     * Arguments follow the videoFile column order with scale left out.
     */
    public MediaInfo(int id, Uri uri, long positionTime, int textIdx, int textSecIdx, int audioIdx, long textSync, long audioSync, boolean local, int aspect, boolean textHidden, long lastModified, long size, boolean subReady, int width, int height, long duration, int rotation, long lastOpened, int playSpeed, boolean played, boolean fromDb) {
        this.id = id;
        this.uri = uri;
        this.positionTime = positionTime;
        this.textIdx = textIdx;
        this.textSecIdx = textSecIdx;
        this.audioIdx = audioIdx;
        this.textSync = textSync;
        this.audioSync = audioSync;
        this.local = local;
        this.aspect = aspect;
        this.textHidden = textHidden;
        this.lastModified = lastModified;
        this.size = size;
        this.subReady = subReady;
        this.width = width;
        this.height = height;
        this.duration = duration;
        this.rotation = rotation;
        this.lastOpened = lastOpened;
        this.playSpeed = playSpeed;
        this.played = played;
        this.fromDb = fromDb;
    }

    public int getId() {
        return id;
    }

    public Uri getUri() {
        return uri;
    }

    public long getPositionTime() {
        return positionTime;
    }

    public void setPositionTime(long positionTime) {
        this.positionTime = positionTime;
    }

    public int getTextIdx() {
        return textIdx;
    }

    public void setTextIdx(int textIdx) {
        this.textIdx = textIdx;
    }

    public int getTextSecIdx() {
        return textSecIdx;
    }

    public void setTextSecIdx(int textSecIdx) {
        this.textSecIdx = textSecIdx;
    }

    public int getAudioIdx() {
        return audioIdx;
    }

    public void setAudioIdx(int audioIdx) {
        this.audioIdx = audioIdx;
    }

    public long getTextSync() {
        return textSync;
    }

    public void setTextSync(long textSync) {
        this.textSync = textSync;
    }

    public long getAudioSync() {
        return audioSync;
    }

    public void setAudioSync(long audioSync) {
        this.audioSync = audioSync;
    }

    public boolean isLocal() {
        return local;
    }

    public int getAspect() {
        return aspect;
    }

    public boolean isTextHidden() {
        return textHidden;
    }

    public void setTextHidden(boolean textHidden) {
        this.textHidden = textHidden;
    }

    public long getLastModified() {
        return lastModified;
    }

    public long getSize() {
        return size;
    }

    public boolean isSubReady() {
        return subReady;
    }

    public void setSubReady(boolean subReady) {
        this.subReady = subReady;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public long getLastOpened() {
        return lastOpened;
    }

    public void setLastOpened(long lastOpened) {
        this.lastOpened = lastOpened;
    }

    public int getPlaySpeed() {
        return playSpeed;
    }

    public void setPlaySpeed(int playSpeed) {
        this.playSpeed = playSpeed;
    }

    public boolean isPlayed() {
        return played;
    }

    public void setPlayed(boolean played) {
        this.played = played;
    }

    public boolean isFromDb() {
        return fromDb;
    }

    public void setFromDb(boolean fromDb) {
        this.fromDb = fromDb;
    }

    public boolean isSeekable() {
        return seekable;
    }

    public void setSeekable(boolean seekable) {
        this.seekable = seekable;
    }

    /** Whether the sync window edits the subtitle delay (else the audio delay). */
    public boolean isSubtitleSync() {
        return subtitleSync;
    }

    public void setSubtitleSync(boolean subtitleSync) {
        this.subtitleSync = subtitleSync;
    }

    public boolean isOrientationSet() {
        return orientationSet;
    }

    public void setOrientationSet(boolean orientationSet) {
        this.orientationSet = orientationSet;
    }

    public boolean isTracksApplied() {
        return tracksApplied;
    }

    public void setTracksApplied(boolean tracksApplied) {
        this.tracksApplied = tracksApplied;
    }

    /** A video played before whose length is known but that never showed a picture size. */
    public boolean isAudioOnly() {
        // Example: a record read from the table with duration 90000 and width and height 0 is
        // audio only. The same values with fromDb false are not.
        return fromDb && duration > 0 && width == 0 && height == 0;
    }

    public float getScale() {
        return scale;
    }

    /** The video's file; for a stream, the uri's path. */
    public File getFile() {
        return new File(uri.getPath());
    }

    /** The file's hash that subtitle services match videos by; null when the file isn't there. */
    public String getHash() {
        File file = getFile();
        // Checks existence first, so a path that names no local file yields null instead of being
        // hashed.
        return file.exists() ? AppUtils.computeFileHash(file) : null;
    }

    public List<File> getTextFiles() {
        return textFiles;
    }

    public void setTextFiles(List<File> textFiles) {
        this.textFiles = textFiles;
    }

    public void addTextFile(File file) {
        // contains relies on File.equals, which compares path strings. The same file reached
        // through two different paths is therefore added twice.
        if (!textFiles.contains(file)) textFiles.add(file);
    }

    public void removeTextFile(File file) {
        // Removes the first equal entry. A file not in the list leaves it unchanged.
        textFiles.remove(file);
    }
}
