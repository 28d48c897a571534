/*
 * Keeps one SQLite row per video URI in videoFile, the text files linked to each video in
 * textFile, and a folder list in dir, always through DataBaseHelper.instance. openVideo finds or
 * creates the row for a URI, replaces it when a file URI's modification time or size has changed,
 * and can make it the current entry. The set* methods then change that entry in memory and in its
 * row. Removing a video also deletes its subtitle files, its tmp files and its thumbnail.
 * scheduleCleanup later runs CleanupTask on a Timer thread to trim thumbnails and forget vanished
 * local videos.
 */
package app.media;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Environment;

import com.quadelix.lplayer.App;

import app.files2.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.MediaPlayer;

public final class VideoRepository {

    /**
     * Holds the timer from the last scheduleCleanup call. It stays set after cancelling, which is
     * harmless because cancelling a Timer a second time has no effect.
     */
    private static Timer cleanupTimer;
    /**
     * The entry that the set*, addTextFile, removeTextFile and refreshSubtitleList methods act on.
     * Only openVideo with setCurrent true assigns it, and while it is null those methods leave the
     * database unchanged.
     */
    private static MediaInfo currentEntry;

    public static final VideoRepository INSTANCE = new VideoRepository();

    private VideoRepository() {
    }

    /**
     * Creates and stores a fresh row for a URI. File URIs take their modification time and length
     * from disk; other URIs get the current time and size 0, which openVideo never compares
     * because it checks for changes only on file URIs.
     */
    private final MediaInfo insertVideo(Uri uri, boolean local) {
        long lastModified;
        long size;
        if (AppUtils.isFileUri(uri)) {
            File file = new File(uri.getPath());
            lastModified = file.lastModified();
            size = file.length();
        } else {
            lastModified = System.currentTimeMillis();
            size = 0;
        }

        // The id is predicted before the insert because toContentValues carries no id_file. The
        // entry's id matches the new row only while nextVideoId equals the value SQLite assigns.
        int id = nextVideoId();
        long timestamp = System.currentTimeMillis();

        // Starting values in the order VideoCursor.toEntry reads them: textSecIdx -1, audioIdx 1,
        // lastOpened now and playSpeed 100. Apart from local, lastModified and size, every other
        // field is 0 or false.
        MediaInfo entry = new MediaInfo(
                id, uri, 0, 0, -1, 1, 0,
                0, local, 0, false, lastModified, size, false,
                0, 0, 0, 0, timestamp,
                100, false, false
        );

        ContentValues values = toContentValues(entry);
        DataBaseHelper.instance.getWritableDatabase().insert("videoFile", null, values);
        return entry;
    }

    /**
     * Deletes from disk the files listed in textFile for a video, but leaves the rows. Callers
     * therefore run this before deleteTextFilesForVideo, since once the rows are gone there is
     * nothing left to look up.
     */
    private final void deleteSubtitleFiles(int videoId) {
        // The root of the shared Subtitles folder, matched as a substring anywhere in each file's
        // absolute path.
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "Subtitles");
        String externalDir = dir.getAbsolutePath();

        SQLiteDatabase db = DataBaseHelper.instance.getWritableDatabase();
        Cursor cursor = db.query("textFile", null, "videoFileId=?",
                new String[]{Integer.toString(videoId)}, null, null, null);
        FileCursor fileCursor = new FileCursor(cursor);
        try {
            fileCursor.moveToFirst();
            while (!fileCursor.isAfterLast()) {
                // addTextFile stores paths as file URI strings, so they are parsed back here
                // rather than read as plain paths.
                File file = fileCursor.getFileFromUri("path");
                if (file.exists()) {
                    String path = file.getAbsolutePath();
                    // Only subtitle files inside the shared Subtitles folder are removed from disk
                    if (path.contains(externalDir)) {
                        file.delete();
                    }
                }
                fileCursor.moveToNext();
            }
        } finally {
            fileCursor.close();
        }
    }

    /**
     * Removes the thumbnail found from the name, size and modification time; size comes before
     * lastModified in the AppUtils.getThumbnailFile call. A null or absent file is skipped.
     */
    private final void deleteCachedFile(String fileName, long lastModified, long size) {
        File thumb = AppUtils.getThumbnailFile(fileName, size, lastModified);
        if (thumb != null && thumb.exists()) {
            thumb.delete();
        }
    }

    /**
     * Deletes files whose names start with the prefix from the app's private tmp directory. getDir
     * creates the directory if it is absent, and when listFiles returns null nothing is deleted.
     */
    private final void deleteTmpFilesWithPrefix(String prefix) {
        File tmpDir = App.getContext().getDir("tmp", Context.MODE_PRIVATE);
        File[] files = tmpDir.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (name.startsWith(prefix)) {
                    file.delete();
                }
            }
        }
    }

    // The id the next videoFile row gets, read from sqlite_sequence
    private final int nextVideoId() {
        String[] columns = new String[]{"name", "seq"};
        SQLiteDatabase db = DataBaseHelper.instance.getWritableDatabase();
        // sqlite_sequence only has a row for a table once an insert has used AUTOINCREMENT. With
        // no videoFile row, maxSeq stays 0 and the next id is 1; a seq of 41 gives 42.
        Cursor cursor = db.query("sqlite_sequence", columns, null, null, null, null, null);
        int count = cursor.getCount();
        int maxSeq = 0;
        if (count > 0) {
            int nameIndex = cursor.getColumnIndex(columns[0]);
            int seqIndex = cursor.getColumnIndex(columns[1]);
            while (cursor.moveToNext()) {
                String tableName = cursor.getString(nameIndex);
                if ("videoFile".equals(tableName)) {
                    maxSeq = cursor.getInt(seqIndex);
                    break;
                }
            }
        }

        cursor.close();
        return maxSeq + 1;
    }

    /**
     * Rebuilds the current entry's text file list from its textFile rows, keeping files that exist
     * and deleting the rows of those that do not. With no current entry it does nothing.
     */
    private final void refreshSubtitleList() {
        Integer currentId = currentEntry != null ? currentEntry.getId() : null;
        if (currentId == null) {
            return;
        }

        int videoId = currentId;
        SQLiteDatabase db = DataBaseHelper.instance.getWritableDatabase();
        Cursor cursor = db.query("textFile", null, "videoFileId=?",
                new String[]{String.valueOf(videoId)}, null, null, null);
        FileCursor fileCursor = new FileCursor(cursor);
        try {
            ArrayList<File> files = new ArrayList<>();
            fileCursor.moveToFirst();
            while (!fileCursor.isAfterLast()) {
                File file = fileCursor.getFileFromUri("path");
                if (file.exists()) {
                    files.add(file);
                } else {
                    // removeTextFile deletes the row by the file's URI string and the current
                    // video id, and also drops the file from the entry's in-memory list.
                    INSTANCE.removeTextFile(file);
                }
                fileCursor.moveToNext();
            }
            if (currentEntry != null) {
                // The list is replaced, not merged, so afterwards the entry holds only the
                // existing files found in this pass.
                currentEntry.setTextFiles(files);
            }
        } finally {
            fileCursor.close();
        }
    }

    /**
     * Maps every stored field except id_file, which the database keeps as the key. Boolean values
     * are bound as 1 or 0, which matches the > 0 test in VideoCursor.
     */
    private final ContentValues toContentValues(MediaInfo entry) {
        ContentValues values = new ContentValues();
        values.put("uri", entry.getUri().toString());
        values.put("positionTime", entry.getPositionTime());
        values.put("textIdx", entry.getTextIdx());
        values.put("textSecIdx", entry.getTextSecIdx());
        values.put("audioIdx", entry.getAudioIdx());
        values.put("textSync", entry.getTextSync());
        values.put("audioSync", entry.getAudioSync());
        values.put("local", entry.isLocal());
        values.put("aspect", entry.getAspect());
        values.put("textHidden", entry.isTextHidden());
        values.put("scale", entry.getScale());
        values.put("lastModified", entry.getLastModified());
        values.put("size", entry.getSize());
        values.put("subReady", entry.isSubReady());
        values.put("width", entry.getWidth());
        values.put("height", entry.getHeight());
        values.put("duration", entry.getDuration());
        values.put("rotation", entry.getRotation());
        values.put("lastOpened", entry.getLastOpened());
        values.put("playSpeed", entry.getPlaySpeed());
        values.put("played", entry.isPlayed());
        return values;
    }

    private final void clearDirs() {
        SQLiteDatabase db = DataBaseHelper.instance.getWritableDatabase();
        db.execSQL("delete from dir");
    }

    /**
     * Deletes the dir row whose path equals the absolute path, which is the form saveDirs stores.
     */
    private final void removeDir(File dir) {
        SQLiteDatabase db = DataBaseHelper.instance.getWritableDatabase();
        db.delete("dir", "path=?", new String[]{dir.getAbsolutePath()});
    }

    /**
     * Deletes a video's textFile rows only; deleteSubtitleFiles has to run first to find the files
     * on disk.
     */
    private final void deleteTextFilesForVideo(int videoId) {
        SQLiteDatabase db = DataBaseHelper.instance.getWritableDatabase();
        db.delete("textFile", "videoFileId=?", new String[]{String.valueOf(videoId)});
    }

    /**
     * Static entry point used by CleanupTask; it forwards to removeVideoRecord on the given
     * repository.
     */
    public static void removeVideo(VideoRepository videoRepository, String fileName, int videoId, long lastModified, long size) {
        videoRepository.removeVideoRecord(fileName, videoId, lastModified, size);
    }

    /**
     * Forgets a video: its row, its subtitle files under the Subtitles folder, its textFile rows,
     * its tmp files and its thumbnail. The size and modification time passed in must be the ones
     * stored with the row, or the tmp prefix and thumbnail will not match.
     */
    private final void removeVideoRecord(String fileName, int videoId, long lastModified, long size) {
        SQLiteDatabase db = DataBaseHelper.instance.getWritableDatabase();
        db.delete("videoFile", "id_file=?", new String[]{Integer.toString(videoId)});
        deleteSubtitleFiles(videoId);
        deleteTextFilesForVideo(videoId);
        // Example: id 7, size 300 and lastModified 5000 give "7_300_5000_", the order SLoad names
        // its files in. The trailing underscore stops 5000 from also matching "7_300_50000_".
        deleteTmpFilesWithPrefix(videoId + "_" + size + "_" + lastModified + "_");
        deleteCachedFile(fileName, lastModified, size);
    }

    /**
     * Writes values to the row with the given id, whether or not that row is the current entry. It
     * is synchronized on the singleton together with updateCurrentVideo.
     */
    private final synchronized void updateVideoById(int videoId, ContentValues values) {
        try {
            SQLiteDatabase db = DataBaseHelper.instance.getWritableDatabase();
            db.update("videoFile", values, "id_file=?", new String[]{String.valueOf(videoId)});
        } catch (SQLiteException sqLiteException) {
            // Every SQLiteException is caught. A null message, or one without "no such", ends the
            // call silently, and even after the upgrade the update is not tried again.
            String message = sqLiteException.getMessage();
            if (message != null) {
                // A missing table or column: rerun the schema upgrade
                boolean isError = message.contains("no such");
                if (isError) {
                    DataBaseHelper dataBaseHelper = DataBaseHelper.instance;
                    SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
                    dataBaseHelper.onUpgrade(db, 5, 6);
                }
            }
        }
    }

    /**
     * Applies values to the current entry's row, or writes nothing when there is no current entry.
     * Errors are handled as in updateVideoById.
     */
    private final synchronized void updateCurrentVideo(ContentValues values) {
        Integer currentId = currentEntry != null ? currentEntry.getId() : null;
        if (currentId == null) {
            return;
        }

        int videoId = currentId;
        try {
            SQLiteDatabase db = DataBaseHelper.instance.getWritableDatabase();
            db.update("videoFile", values, "id_file=?", new String[]{String.valueOf(videoId)});
        } catch (SQLiteException sqLiteException) {
            String message = sqLiteException.getMessage();
            if (message != null) {
                boolean isError = message.contains("no such");
                if (isError) {
                    DataBaseHelper dataBaseHelper = DataBaseHelper.instance;
                    SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
                    dataBaseHelper.onUpgrade(db, 5, 6);
                }
            }
        }
    }

    /**
     * Each set* method follows this pattern: change the in-memory current entry, then write that
     * one column to its row through updateCurrentVideo, so memory and database stay in step. With
     * no current entry, both steps are skipped.
     */
    public final void setDuration(long duration) {
        if (currentEntry != null) {
            currentEntry.setDuration(duration);
        }

        ContentValues values = new ContentValues();
        values.put("duration", duration);
        updateCurrentVideo(values);
    }

    public final void setLastOpened(long lastOpened) {
        if (currentEntry != null) {
            currentEntry.setLastOpened(lastOpened);
        }

        ContentValues values = new ContentValues();
        values.put("lastOpened", lastOpened);
        updateCurrentVideo(values);
    }

    public final void setPlaySpeed(int playSpeed) {
        if (currentEntry != null) {
            currentEntry.setPlaySpeed(playSpeed);
        }

        ContentValues values = new ContentValues();
        values.put("playSpeed", playSpeed);
        updateCurrentVideo(values);
    }

    public final void setPlayed(boolean played) {
        if (currentEntry != null) {
            currentEntry.setPlayed(played);
        }

        ContentValues values = new ContentValues();
        values.put("played", played);
        updateCurrentVideo(values);
    }

    /**
     * VideoCursor reads this column back only while the last-position setting is on.
     */
    public final void setPositionTime(long position) {
        if (currentEntry != null) {
            currentEntry.setPositionTime(position);
        }

        ContentValues values = new ContentValues();
        values.put("positionTime", position);
        updateCurrentVideo(values);
    }

    public final void setRotation(int rotation) {
        if (currentEntry != null) {
            currentEntry.setRotation(rotation);
        }

        ContentValues values = new ContentValues();
        values.put("rotation", rotation);
        updateCurrentVideo(values);
    }

    public final void setTextHidden(boolean hidden) {
        if (currentEntry != null) {
            currentEntry.setTextHidden(hidden);
        }

        ContentValues values = new ContentValues();
        values.put("textHidden", hidden);
        updateCurrentVideo(values);
    }

    public final void setSubReady(boolean ready) {
        if (currentEntry != null) {
            currentEntry.setSubReady(ready);
        }

        ContentValues values = new ContentValues();
        values.put("subReady", ready);
        updateCurrentVideo(values);
    }

    public final void setTextSync(long textSync) {
        if (currentEntry != null) {
            currentEntry.setTextSync(textSync);
        }

        ContentValues values = new ContentValues();
        values.put("textSync", textSync);
        updateCurrentVideo(values);
    }

    public final void setTextIdx(int textIdx) {
        if (currentEntry != null) {
            currentEntry.setTextIdx(textIdx);
        }

        ContentValues values = new ContentValues();
        values.put("textIdx", textIdx);
        updateCurrentVideo(values);
    }

    public final void setTextSecIdx(int textSecIdx) {
        if (currentEntry != null) {
            currentEntry.setTextSecIdx(textSecIdx);
        }

        ContentValues values = new ContentValues();
        values.put("textSecIdx", textSecIdx);
        updateCurrentVideo(values);
    }

    /**
     * Both dimensions go into one update, so width and height change in the row together.
     */
    public final void setVideoSize(int width, int height) {
        if (currentEntry != null) {
            currentEntry.setWidth(width);
        }
        if (currentEntry != null) {
            currentEntry.setHeight(height);
        }

        ContentValues values = new ContentValues();
        values.put("width", width);
        values.put("height", height);
        updateCurrentVideo(values);
    }

    /**
     * Updates by id rather than through the current entry, and changes only the row. An in-memory
     * entry with the same id keeps its old values until it is read again.
     */
    public final void updateVideoInfo(int id, int width, int height, long duration, int rotation) {
        ContentValues values = new ContentValues();
        values.put("width", width);
        values.put("height", height);
        values.put("duration", duration);
        values.put("rotation", rotation);

        updateVideoById(id, values);
    }

    /**
     * Replaces the whole dir table with the given folders: clearDirs empties it first, then every
     * absolute path is inserted inside one transaction that is committed only after the loop. An
     * empty list leaves the table empty.
     */
    public final void saveDirs(List<? extends File> dirFiles) {
        clearDirs();

        SQLiteDatabase db = DataBaseHelper.instance.getWritableDatabase();
        db.beginTransaction();
        try {
            for (File dir : dirFiles) {
                ContentValues values = new ContentValues();
                values.put("path", dir.getAbsolutePath());
                db.insert("dir", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Links a file to the current video as a textFile row, with position, enabled and
     * enabled_position set to 0 and the path stored as a file URI string. It then adds the file to
     * the entry's list; with no current entry nothing happens.
     */
    public final void addTextFile(File textFile) {
        Integer currentId = currentEntry != null ? currentEntry.getId() : null;
        if (currentId == null) {
            return;
        }

        int videoId = currentId;
        ContentValues values = new ContentValues();
        values.put("videoFileId", videoId);
        values.put("path", Uri.fromFile(textFile).toString());
        values.put("position", 0);
        values.put("enabled", 0);
        values.put("enabled_position", 0);

        SQLiteDatabase db = DataBaseHelper.instance.getWritableDatabase();
        db.insert("textFile", null, values);

        if (currentEntry != null) {
            currentEntry.addTextFile(textFile);
        }
    }

    /**
     * Removes only rows with local=0, since it reads getLocalVideos(false). For each one it
     * deletes the row, the subtitle files and the textFile rows, but leaves tmp files and
     * thumbnails, and it does not clear currentEntry.
     */
    public final void removeAllVideos() {
        List<MediaInfo> videos = getLocalVideos(false);
        Iterator<MediaInfo> iterator = videos.iterator();
        while (iterator.hasNext()) {
            MediaInfo entry = iterator.next();
            SQLiteDatabase db = DataBaseHelper.instance.getWritableDatabase();
            db.delete("videoFile", "id_file=?", new String[]{Integer.toString(entry.getId())});
            deleteSubtitleFiles(entry.getId());
            deleteTextFilesForVideo(entry.getId());
        }
    }

    /**
     * Returns the saved folders that still exist and deletes the rows of those that do not, so
     * reading also prunes the table. Paths are plain absolute paths, read with getFile.
     */
    public final List<File> getDirs() {
        SQLiteDatabase db = DataBaseHelper.instance.getWritableDatabase();
        Cursor cursor = db.query("dir", null, null, null, null, null, null);
        FileCursor fileCursor = new FileCursor(cursor);
        try {
            ArrayList<File> dirs = new ArrayList<>();
            fileCursor.moveToFirst();
            while (!fileCursor.isAfterLast()) {
                File dir = fileCursor.getFile("path");
                if (dir.exists()) {
                    dirs.add(dir);
                } else {
                    INSTANCE.removeDir(dir);
                }
                fileCursor.moveToNext();
            }
            return dirs;
        } finally {
            fileCursor.close();
        }
    }

    /**
     * Returns the row whose uri string equals the given one, inserting a new row when none exists.
     * With several matches the first one is used.
     */
    public final MediaInfo openVideo(Uri uri, boolean updateTextFiles, boolean setCurrent) {
        SQLiteDatabase db = DataBaseHelper.instance.getWritableDatabase();
        Cursor cursor = db.query("videoFile", null, "uri=?", new String[]{uri.toString()}, null, null, null);
        VideoCursor videoCursor = new VideoCursor(cursor);
        try {
            MediaInfo entry;
            if (videoCursor.getCount() == 0) {
                entry = INSTANCE.insertVideo(uri, AppUtils.isFileUri(uri));
            } else {
                videoCursor.moveToFirst();
                entry = videoCursor.toEntry();
                // Only file URIs are checked against disk, so a file replaced by one with the same
                // modification time and length keeps its old row.
                if (AppUtils.isFileUri(uri)) {
                    File file = new File(uri.getPath());
                    // The file changed on disk: drop the old record and start a fresh one
                    if (file.lastModified() != entry.getLastModified() || file.length() != entry.getSize()) {
                        VideoRepository repo = INSTANCE;
                        String name = file.getName();
                        // The old id, time and size are passed so that the old tmp files and
                        // thumbnail are removed; the new row then gets a fresh id from
                        // nextVideoId.
                        repo.removeVideoRecord(name, entry.getId(), entry.getLastModified(), entry.getSize());
                        entry = repo.insertVideo(uri, true);
                    }
                }
            }

            // currentEntry is set before the refresh because refreshSubtitleList reads it. With
            // updateTextFiles true but setCurrent false, the refresh applies to whichever entry
            // was current before.
            if (setCurrent) {
                currentEntry = entry;
            }
            if (updateTextFiles) {
                INSTANCE.refreshSubtitleList();
            }
            return entry;
        } finally {
            videoCursor.close();
        }
    }

    /**
     * Returns every row whose local column is 1 when the flag is true, or 0 when it is false, each
     * converted by VideoCursor.toEntry. No matching rows gives an empty list.
     */
    public final List<MediaInfo> getLocalVideos(boolean local) {
        ArrayList<MediaInfo> videos = new ArrayList<>();

        String localValue = local ? "=1" : "=0";
        String selection = "local" + localValue;

        SQLiteDatabase db = DataBaseHelper.instance.getWritableDatabase();
        Cursor cursor = db.query("videoFile", null, selection, null, null, null, null);
        VideoCursor videoCursor = new VideoCursor(cursor);
        try {
            videoCursor.moveToFirst();
            while (!videoCursor.isAfterLast()) {
                videos.add(videoCursor.toEntry());
                videoCursor.moveToNext();
            }
            return videos;
        } finally {
            videoCursor.close();
        }
    }

    /**
     * Runs CleanupTask once, 20000 ms (20 s) later, on the timer's own thread. Each call cancels
     * the timer of the call before, so only the latest runs and cancelCleanup reaches it.
     */
    public final void scheduleCleanup() {
        cancelCleanup();
        Timer timer = new Timer();
        cleanupTimer = timer;
        timer.schedule(new VideoRepository.CleanupTask(), 20000);
    }

    /**
     * Deletes the row matching both the file's URI string and the current video id, then drops the
     * file from the in-memory list. With no current entry nothing happens.
     */
    public final void removeTextFile(File textFile) {
        Integer currentId = currentEntry != null ? currentEntry.getId() : null;
        if (currentId == null) {
            return;
        }

        int videoId = currentId;
        SQLiteDatabase db = DataBaseHelper.instance.getWritableDatabase();
        db.delete("textFile", "path=? AND videoFileId=?",
                new String[]{Uri.fromFile(textFile).toString(), String.valueOf(videoId)});

        if (currentEntry != null) {
            currentEntry.removeTextFile(textFile);
        }
    }

    /**
     * Timer.cancel stops future runs but does not interrupt a CleanupTask that is already running;
     * purge then clears cancelled tasks from the timer's queue.
     */
    public final void cancelCleanup() {
        if (cleanupTimer != null) {
            cleanupTimer.cancel();
        }
        if (cleanupTimer != null) {
            cleanupTimer.purge();
        }
    }

    public final void setAudioIdx(int audioIdx) {
        if (currentEntry != null) {
            currentEntry.setAudioIdx(audioIdx);
        }

        ContentValues values = new ContentValues();
        values.put("audioIdx", audioIdx);
        updateCurrentVideo(values);
    }

    /**
     * Stores the array index, not the id, of the first description whose id equals trackId. For
     * example, ids -1, 3, 5 with trackId 5 store 2. Arrays of two or fewer entries, or no match,
     * store nothing.
     */
    public final void selectAudioTrack(MediaPlayer.TrackDescription[] trackDescriptions, int trackId) {
        if (trackDescriptions.length <= 2) {
            return;
        }

        int index = 0;
        int lastIndex = trackDescriptions.length - 1;
        if (0 > lastIndex) {
            return;
        }

        while (true) {
            MediaPlayer.TrackDescription desc = trackDescriptions[index];
            if (desc.id == trackId) {
                setAudioIdx(index);
                return;
            }
            if (index + 1 > lastIndex) {
                return;
            }
            index++;
        }
    }

    public final void setAudioSync(long audioSync) {
        if (currentEntry != null) {
            currentEntry.setAudioSync(audioSync);
        }

        ContentValues values = new ContentValues();
        values.put("audioSync", audioSync);
        updateCurrentVideo(values);
    }

    /**
     * Runs on the Timer's own thread, not the one that scheduled it, and uses the same database
     * and singleton as the rest of the repository.
     */
    public static final class CleanupTask extends TimerTask {
        CleanupTask() {
        }

        @Override
        public void run() {
            File cacheRoot = App.getContext().getExternalCacheDir();
            File thumbDir = new File(cacheRoot, "thumbs");

            // The limit is 1024 * 1024 * 100 = 104857600 bytes of files in thumbs. Past it, every
            // .png in thumbs is deleted, not just the oldest.
            if (thumbDir.exists() && thumbDir.isDirectory() && AppUtils.getFolderSize(thumbDir) > 1024 * 1024 * 100) {
                File[] files = thumbDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        String name = file.getName();
                        if (name.endsWith(".png")) {
                            file.delete();
                        }
                    }
                }
            }

            // Only local=1 rows are checked. removeVideo receives the stored size and modification
            // time so that the tmp prefix and thumbnail match the record.
            VideoRepository repo = VideoRepository.INSTANCE;
            List<MediaInfo> videos = repo.getLocalVideos(true);

            // Forget local videos whose file no longer exists
            for (MediaInfo entry : videos) {
                File videoFile = entry.getFile();
                if (!videoFile.exists()) {
                    String name = videoFile.getName();
                    VideoRepository.removeVideo(repo, name, entry.getId(), entry.getLastModified(), entry.getSize());
                }
            }
        }
    }
}
