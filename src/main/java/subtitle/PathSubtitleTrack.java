/*
 * A subtitle track backed by a file on disk; select does nothing, and the track only hands out the
 * file and its absolute path.
 */
package subtitle;

import java.io.File;

public class PathSubtitleTrack extends SubtitleTrack {

    private File file;

    public PathSubtitleTrack(int id, String name, int group, int sub_track, File file) {
        super(id, name, group, sub_track);
        this.file = file;
    }

    @Override
    public void select() {
    }

    public File getFile() {
        return file;
    }

    public String getFilePath() {
        return file.getAbsolutePath();
    }
}
