package app.media;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The videos database: videoFile (one row per opened video with its playback state), textFile
 * (external subtitle files per video) and dir (the storage folders found to hold videos). App
 * creates the instance; VideoRepository reaches it through {@link #instance}.
 */
public final class DataBaseHelper extends SQLiteOpenHelper {
    public static DataBaseHelper instance;

    private static final String[][] TABLES = {
            {"videoFile", "id_file INTEGER PRIMARY KEY AUTOINCREMENT", "uri TEXT", "positionTime INTEGER",
                    "textIdx INTEGER", "textSecIdx INTEGER", "audioIdx INTEGER", "textSync INTEGER",
                    "audioSync INTEGER", "local INTEGER", "aspect INTEGER", "textHidden INTEGER", "scale REAL",
                    "lastModified INTEGER", "size INTEGER", "subReady INTEGER", "width INTEGER", "height INTEGER",
                    "duration INTEGER", "rotation INTEGER", "lastOpened INTEGER", "playSpeed INTEGER",
                    "played INTEGER"},
            {"textFile", "videoFileId INTEGER", "path TEXT", "position INTEGER", "enabled INTEGER",
                    "enabled_position INTEGER"},
            {"dir", "path TEXT"},
    };

    public DataBaseHelper(Context context) {
        super(context, "videos.db", null, 6);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String[] table : TABLES) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table[0]).append(" (");
            for (int i = 1; i < table.length; i++) {
                sql.append(i > 1 ? ", " : "").append(table[i]);
            }
            db.execSQL(sql.append(")").toString());
        }
    }

    /** Creates the tables that are missing. */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
