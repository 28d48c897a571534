/*
 * Collects subtitle tracks for the current media from three sources: embedded tracks reported by
 * the VLC player, subtitle files beside the media file, and streams that native ffmpeg code
 * extracts into a private cache folder. reload cancels running work and calls the native stop,
 * whose return becomes the request id. It then starts a LoadTask only if that id still equals the
 * field. The task probes the file natively, builds a SubtitleFileTrack for each stream and runs a
 * single ffmpeg command to write the streams out. It posts progress, finished tracks and readiness
 * to the listener on the main thread.
 */
package com.quadelix.lplayer;

import android.content.Context;
import android.os.AsyncTask;

import app.files2.AppUtils;

import app.media.MediaInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import subtitle.PathSubtitleTrack;
import subtitle.SubtitleFileTrack;
import subtitle.SubtitleTrack;
import subtitle.VlcSubtitleTrack;

import org.apache.commons.io.FilenameUtils;

import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;

public class SLoad {
    static {
        // A failed library load is ignored. The native methods then throw UnsatisfiedLinkError
        // when called, which stopPlayback and the load task's probe catch.
        try {
            System.loadLibrary("jni");
        } catch (UnsatisfiedLinkError e) {
            // ignored
        }
    }
    /**
     * This is the app-private "tmp" directory where extracted subtitle files are written. The load
     * task clears it once it grows past 50 MB.
     */
    private final File cacheDir;
    private final MediaPlayer player;
    private final List<SubtitleTrack> embeddedTracks = new ArrayList<>();
    /**
     * The background task clears and fills this list while notifyTracksLoaded iterates it on the
     * main thread. Copy-on-write keeps that iteration working on a snapshot while the list
     * changes.
     */
    private final List<SubtitleTrack> extractedTracks = new CopyOnWriteArrayList<>();
    private final List<SubtitleTrack> externalTracks = new ArrayList<>();
    private File mediaFile;
    /**
     * Holds the id last returned by the native stop. A task whose parameter no longer equals this
     * value drops its work.
     */
    private int requestId;
    private LoadTask loadTask;
    private String fileName;
    /**
     * This makes the cache size check run once per SLoad, on the first task.
     */
    private boolean cacheChecked;
    private LoadListener listener;

    public SLoad(Context context, MediaPlayer player) {
        this.player = player;
        cacheDir = context.getDir("tmp", Context.MODE_PRIVATE);
    }

    /**
     * The folder is deleted and then recreated so that later extractions have somewhere to write.
     */
    private void clearCache() {
        if (cacheDir.exists()) {
            AppUtils.deleteRecursive(cacheDir);
            cacheDir.mkdirs();
        }
    }

    /**
     * Returns a flat array of strings in groups of three for each subtitle stream found in the
     * file.
     */
    public synchronized native String[] info(String file);

    public synchronized native int start(int port, String[] args, int requestId);

    public native int stop();

    /**
     * A task counts as running until it is both cancelled and FINISHED. onPostExecute sets the
     * field to null after a normal finish.
     */
    private boolean isTaskRunning() {
        return loadTask != null && (!loadTask.isCancelled() || loadTask.getStatus() == AsyncTask.Status.RUNNING || loadTask.getStatus() != AsyncTask.Status.FINISHED);
    }

    /**
     * cancel(true) also interrupts the worker thread. If the native library failed to load, the
     * request id stays unchanged.
     */
    public int stopPlayback() {
        if (isTaskRunning()) {
            loadTask.cancel(true);
        }
        try {
            requestId = stop();
        } catch (UnsatisfiedLinkError u) {
            u.printStackTrace();
        }

        return requestId;
    }

    /**
     * Extracted tracks are cleared before the new task starts, so isTrackLoading cannot refer to
     * tracks from the previous file.
     */
    public void reload(MediaInfo info) {
        int requestId = stopPlayback();
        extractedTracks.clear();
        startLoadTask(info, requestId);
    }

    /**
     * setMediaFile must be called first, because the folder and base name come from it. The same
     * list object is cleared and refilled on every call.
     */
    public List<SubtitleTrack> getExternalTracks() {
        externalTracks.clear();
        File dir = mediaFile.getParentFile();
        String name = FilenameUtils.getBaseName(fileName);
        File[] files = dir.listFiles((d, entryName) -> {
            return isSubtitleFile(name, d, entryName);
        });
        // A folder that can't be listed has no files beside the media.
        if (files == null) return externalTracks;
        for (File file : files) {
            // Files of 5 MB or more, by AppUtils' size in MB, are left out.
            if (AppUtils.getFileSizeMb(file) < 5) {
                SubtitleTrack track = new PathSubtitleTrack(2, file.getName(), 0, 0, file);
                this.externalTracks.add(track);
            }
        }

        return externalTracks;
    }

    /**
     * The extension is matched case-insensitively against srt, ass, ssa and vtt, and the name must
     * start with the media's base name. For example, for movie.mkv the file movie.en.srt matches
     * but Movie.srt does not, because startsWith is case-sensitive.
     */
    private static boolean isSubtitleFile(String baseName, File dir, String entryName) {
        String ext = FilenameUtils.getExtension(entryName);
        if (ext.length() == 0) {
            return false;
        } else if (!ext.matches("(?i:srt||ass||ssa||vtt)")) {
            return false;
        } else {
            return entryName.startsWith(baseName);
        }
    }

    /**
     * Rebuilds the embedded track list from the player's SPU track descriptions, numbering the
     * tracks in the order they are added.
     */
    public List<SubtitleTrack> getEmbeddedTracks() {
        embeddedTracks.clear();
        MediaPlayer.TrackDescription[] descriptions = player.getSpuTracks();
        if (descriptions != null && descriptions.length != 0) {
            IMedia media = player.getMedia();
            IMedia.Slave[] slaves = media.getSlaves();
            if (slaves != null && slaves.length > 0) {
                List<MediaPlayer.TrackDescription> filtered = new LinkedList<>(Arrays.asList(descriptions));

                // drop one trailing track per subtitle slave
                for (IMedia.Slave slave : slaves) {
                    int last = filtered.size() - 1;
                    if (slave.type == 0 && last >= 0) {
                        filtered.remove(filtered.size() - 1);
                    }
                }

                if (filtered.size() == 0) {
                    // The media from getMedia is released on both paths that used it: here when
                    // nothing is left, and just below otherwise.
                    media.release();
                    return embeddedTracks;
                }
                descriptions = new MediaPlayer.TrackDescription[filtered.size()];
                filtered.toArray(descriptions);
            }

            media.release();
            List<MediaPlayer.TrackDescription> unnamed = null;
            int j = 0;
            // The loop starts at 1, so the first description never becomes a track.
            for (int i = 1; i < descriptions.length; i++) {
                MediaPlayer.TrackDescription description = descriptions[i];
                // Descriptions that contain "-" or have id -1 are added in order first; the others
                // follow after them. For example, a description "x" followed by "Track 2 - fr"
                // gives "Track 2 - fr" position 0 and "x" position 1.
                if (!description.name.contains("-") && description.id != -1) {
                    if (unnamed == null) {
                        unnamed = new ArrayList<>();
                    }
                    unnamed.add(description);
                } else {
                    SubtitleTrack track = new VlcSubtitleTrack(1, description.name, j++, description.id, player);
                    embeddedTracks.add(track);
                }
            }
            if (unnamed != null) {
                for (MediaPlayer.TrackDescription description : unnamed) {
                    SubtitleTrack track = new VlcSubtitleTrack(1, description.name, j++, description.id, player);
                    embeddedTracks.add(track);
                }
            }

            return embeddedTracks;
        } else {
            return embeddedTracks;
        }
    }

    /**
     * Both the file and its name feed the load task and getExternalTracks, so this must run before
     * reload.
     */
    public void setMediaFile(File file) {
        mediaFile = file;
        fileName = file.getName();
    }

    public void setListener(LoadListener listener) {
        this.listener = listener;
    }

    /**
     * Synchronized with the native start, so a request made stale by a later stop is dropped here.
     */
    private synchronized void startLoadTask(MediaInfo info, int requestId) {
        if (requestId != this.requestId) return;
        this.loadTask = new LoadTask(this, info);
        // The thread-pool executor runs the task in parallel rather than queuing it on AsyncTask's
        // serial executor. The request id is the single parameter.
        this.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestId);
    }

    /**
     * Positions refer to extractedTracks, and a track counts as loading only while a task is
     * running.
     */
    public boolean isTrackLoading(int position) {
        return (position < this.extractedTracks.size()) && isTaskRunning();
    }

    /**
     * embedded
     */
    public void selectTrack(int position) {
        // The position indexes the list built by the last getEmbeddedTracks call; a position past
        // its end does nothing.
        if (position < this.embeddedTracks.size()) {
            this.embeddedTracks.get(position).select();
        }
    }

    /**
     * Holds SLoad through a WeakReference so the task does not keep it alive, and copies the
     * media's id, size, date and isSubReady flag when it is created.
     */
    private static class LoadTask extends AsyncTask<Integer, Void, Void> {
        private final boolean forceExtract;
        private final int sourceId;
        private final long sourceLength;
        private final long sourceModified;
        private final WeakReference<SLoad> owner;

        LoadTask(SLoad sl, MediaInfo info) {
            this.owner = new WeakReference<>(sl);
            this.sourceId = info.getId();
            this.sourceLength = info.getSize();
            this.sourceModified = info.getLastModified();
            this.forceExtract = info.isSubReady();
        }

        private static void notifyProgress(SLoad owner, int count) {
            // The maximum passed is the current size of the embedded list, not the count that was
            // probed.
            owner.listener.onProgress(count, owner.embeddedTracks.size());
        }

        /**
         * Reports only tracks that have a downloaded, non-empty file. Any other track marks the
         * extraction as incomplete in the final status call.
         */
        private void notifyTracksLoaded(SLoad owner) {
            // Without a listener there is no one to report to, as in notifyDone.
            if (owner.listener == null) return;
            boolean isExtractComplete = true;
            for (Object track : owner.extractedTracks) {
                SubtitleFileTrack sTrack = (SubtitleFileTrack) track;
                if (!sTrack.isDownloaded() || sTrack.getFile().length() <= 0) {
                    isExtractComplete = false;
                    continue;
                }
                owner.listener.onTrackAdded(sTrack);
            }
            owner.listener.onTrackStatus(sourceId, isExtractComplete);
        }

        private void notifyDone() {
            SLoad owner = owner();
            if (owner != null && owner.listener != null) {
                owner.listener.onReady();
            }
        }

        @Override
        synchronized protected Void doInBackground(Integer... params) {
            // Lowers the worker thread's priority so probing and extraction run behind the UI.
            android.os.Process.setThreadPriority(9);
            SLoad owner = owner();
            if (!owner.cacheChecked) {
                final long fileSize = AppUtils.getFolderSize(owner.cacheDir);
                /* Don't store more than 50 mb cache. Delete if the folder exceeds that amount */
                final long MEGA_BYTE = 1024L * 1024L;
                // 50 MB here is 52,428,800 bytes.
                if (fileSize > MEGA_BYTE * 50) {
                    owner.clearCache();
                }
                owner.cacheChecked = true;
            }
            // params[0] is unboxed and compared by value with the id of the latest stop.
            if (params[0] != owner.requestId) {
                return null;
            }
            if (isCancelled()) {
                return null;
            }
            String[] probeResult = null;
            try {
                probeResult = owner.info(owner.mediaFile.getAbsolutePath());
            } catch (UnsatisfiedLinkError u) {
                u.printStackTrace();
            }
            if (isCancelled()) return null;

            if (probeResult != null) {
                // Each stream takes three strings, so a result of 9 strings reports 3 tracks.
                int trackCount = (probeResult.length / 3);
                if (owner.listener != null) {
                    App.getHandler().post(() -> notifyProgress(owner, trackCount));
                }

                owner.extractedTracks.clear();
                List<String> extra = null;
                int extractTracksCount = 0;
                int x = 0;
                for (int i = 0; i < probeResult.length; i += 3) {
                    if (isCancelled()) break;

                    // Streams with a non-empty third string are numbered first, and streams with
                    // an empty one are added after them. For example, the labels "eng", "" and
                    // "fre" give "Track 1 - eng", "Track 2 - fre" and then "Track 3".
                    if (probeResult[i + 2].length() > 0) {
                        SubtitleFileTrack track = new SubtitleFileTrack(
                                0,
                                "Track " + (x + 1) + " - " + probeResult[i + 2],
                                x++,
                                Integer.valueOf(probeResult[i]),
                                owner.fileName,
                                owner.cacheDir,
                                sourceId,
                                sourceLength,
                                sourceModified,
                                probeResult[i + 1]
                        );
                        // extractTracksCount only ever becomes 0 or 1. It records whether at least
                        // one track still lacks a downloaded file.
                        if (extractTracksCount == 0) {
                            if (!track.isDownloaded()) {
                                extractTracksCount++;
                            }
                        }
                        owner.extractedTracks.add(track);
                    } else {
                        if (extra == null) extra = new ArrayList<>();
                        extra.add(probeResult[i]);
                        extra.add(probeResult[i + 1]);
                    }
                }
                if (extra != null) {
                    for (int i = 0; i < extra.size() && !isCancelled(); i += 2) {
                        SubtitleFileTrack track = new SubtitleFileTrack(
                                0,
                                "Track " + (x + 1),
                                x++,
                                Integer.valueOf(extra.get(i)),
                                owner.fileName,
                                owner.cacheDir,
                                sourceId,
                                sourceLength,
                                sourceModified,
                                extra.get(i + 1)
                        );
                        if (extractTracksCount == 0) {
                            if (!track.isDownloaded()) {
                                extractTracksCount++;
                            }
                        }
                        owner.extractedTracks.add(track);
                    }
                }
                if (isCancelled()) {
                    return null;
                }

                // When forceExtract is set and every track already has its file, ffmpeg is
                // skipped. In every other case all tracks are extracted again.
                if (extractTracksCount != 0 || !forceExtract) {
                    if (forceExtract && owner.listener != null) {
                        /* Notify calling class that tracks are changing */
                        App.getHandler().post(() -> owner.listener.onTrackStatus(sourceId, false));
                    }
                    List<String> args = new ArrayList<>();
                    args.add("ffmpeg");
                    args.add("-i");
                    args.add(owner.mediaFile.getAbsolutePath()); // input
                    args.add("-vn");
                    args.add("-an");    // Ignore audio and video
                    for (Object track : owner.extractedTracks) {
                        SubtitleFileTrack sTrack = (SubtitleFileTrack) track;
                        // Existing output files are deleted first, but every track is still
                        // mapped. The whole set is written again in one ffmpeg run.
                        if (sTrack.isDownloaded() && !isCancelled()) {
                            sTrack.getFile().delete();
                        }
                        args.add("-map"); // map subtitle track
                        // Each track adds "-map 0:<position>", an optional "-c copy" and its
                        // output path. This gives, for example, "ffmpeg -i <media> -vn -an -map
                        // 0:2 -c copy <cache file>".
                        args.add("0:" + Integer.toString(sTrack.getPosition()));
                        if (sTrack.hasExtension()) {
                            args.add("-c"); // copy the stream without re-encoding
                            args.add("copy");
                        }
                        args.add(sTrack.getFile().getAbsolutePath()); // output
                    }
                    if (isCancelled()) {
                        return null;
                    }

                    String[] command = new String[args.size()];
                    args.toArray(command);
                    // The request id is checked again right before the native start, because a
                    // reload may have run during the probe.
                    if (params[0] == owner.requestId) {
                        int s = owner.start(0, command, params[0]);
                        // A negative result deletes the files of tracks that count as downloaded,
                        // so notifyTracksLoaded does not report them.
                        if (s < 0) {
                            for (Object track : owner.extractedTracks) {
                                SubtitleFileTrack sTrack = (SubtitleFileTrack) track;
                                if (sTrack.isDownloaded()) {
                                    sTrack.getFile().delete();
                                }
                            }
                        }
                    } else {
                        return null;
                    }
                }

                if (!isCancelled()) {
                    // Track reports run on the main thread through App's handler, like every
                    // listener call here.
                    App.getHandler().post(() -> notifyTracksLoaded(owner));
                }
            }

            if (!isCancelled()) {
                // onReady is posted whether or not the probe returned streams, but not for a
                // cancelled task.
                App.getHandler().post(this::notifyDone);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // AsyncTask skips onPostExecute for cancelled tasks, so the field is cleared here only
            // after a normal finish.
            if (owner() != null) owner().loadTask = null;
        }

        private SLoad owner() {
            return owner.get();
        }
    }

    /**
     * Every callback is posted to the main-thread handler, so implementations may touch views.
     */
    public interface LoadListener {
        void onTrackAdded(SubtitleTrack track);

        void onProgress(int cur, int max);

        void onReady();

        void onTrackStatus(int sourceId, boolean isExtractComplete);
    }
}
