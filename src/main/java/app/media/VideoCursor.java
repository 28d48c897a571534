/*
 * Wraps a cursor over videoFile rows and turns the row it is on into a MediaInfo, the read side of
 * the columns VideoRepository.toContentValues writes.
 */
package app.media;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;

import app.files2.AppSettings;

public final class VideoCursor extends CursorWrapper {
    public VideoCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * Reads only the row the cursor is on, so callers must first move it with moveToFirst or a
     * loop.
     */
    public final MediaInfo toEntry() {
        int id = getInt(getColumnIndex("id_file"));
        String uriString = getString(getColumnIndex("uri"));
        // The saved position is used only while the last-position setting is on; otherwise every
        // entry starts at 0, whatever the row holds.
        long positionTime = AppSettings.INSTANCE.isLastPosition() ? getLong(getColumnIndex("positionTime")) : 0;

        int textIdx = getInt(getColumnIndex("textIdx"));
        int textSecIdx = getInt(getColumnIndex("textSecIdx"));
        int audioIdx = getInt(getColumnIndex("audioIdx"));
        long textSync = getLong(getColumnIndex("textSync"));
        long audioSync = getLong(getColumnIndex("audioSync"));
        // Booleans are stored as integers, so any value above 0, not just 1, reads as true.
        boolean local = getInt(getColumnIndex("local")) > 0;
        int aspect = getInt(getColumnIndex("aspect"));
        boolean textHidden = getInt(getColumnIndex("textHidden")) > 0;
        long lastModified = getLong(getColumnIndex("lastModified"));
        long size = getLong(getColumnIndex("size"));
        boolean subReady = getInt(getColumnIndex("subReady")) > 0;
        int width = getInt(getColumnIndex("width"));
        int height = getInt(getColumnIndex("height"));
        long duration = getLong(getColumnIndex("duration"));
        int rotation = getInt(getColumnIndex("rotation"));
        long lastOpened = getLong(getColumnIndex("lastOpened"));
        int playSpeed = getInt(getColumnIndex("playSpeed"));
        boolean played = getInt(getColumnIndex("played")) > 0;

        Uri uri = Uri.parse(uriString);

        // Arguments follow MediaInfo's positional order; the last one is true here, while
        // VideoRepository.insertVideo passes false for new rows.
        return new MediaInfo(
                id, uri, positionTime, textIdx, textSecIdx, audioIdx, textSync, audioSync,
                local, aspect, textHidden, lastModified, size, subReady, width, height, duration,
                rotation, lastOpened, playSpeed, played, true
        );
    }
}
