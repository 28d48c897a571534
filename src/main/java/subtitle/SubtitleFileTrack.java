package subtitle;

import java.io.File;

public class SubtitleFileTrack extends SubtitleTrack {

    private File file;
    private boolean hasExtension;

    /**
     * sub_track becomes the track position; the position argument only feeds the file name.
     */
    public SubtitleFileTrack(int id, String name, int group, int sub_track, String url, File subDir, int position, long start, long end, String ext) {
        super(id, name, group, sub_track);
        if (ext.length() == 0) {
            hasExtension = false;
            ext = "srt";
        } else {
            hasExtension = true;
        }
        // Encodes all identifying values so each variant gets its own file in subDir (a slash in
        // url becomes "_"); an empty ext falls back to srt.
        file = new File(subDir, position + "_" + start + "_" + end + "_" + url.replace('/', '_') + "_" + sub_track + "." + ext);

    }

    @Override
    public void select() {
    }

    public File getFile() {
        return file;
    }

    public boolean isDownloaded() {
        return file.exists();
    }

    public boolean hasExtension() {
        return hasExtension;
    }
}
