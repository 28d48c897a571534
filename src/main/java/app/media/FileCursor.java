/*
 * Wraps a cursor so that a column of the current row can be read as a File, either from a plain
 * path or from a URI.
 */
package app.media;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;

import java.io.File;

public final class FileCursor extends CursorWrapper {
    public FileCursor(Cursor cursor) {
        super(cursor);
    }

    public final File getFile(String columnName) {
        String path = getString(getColumnIndex(columnName));
        return new File(path);
    }

    public final File getFileFromUri(String columnName) {
        String uriString = getString(getColumnIndex(columnName));
        Uri uri = Uri.parse(uriString);
        String path = uri.getPath();
        return new File(path);
    }
}
