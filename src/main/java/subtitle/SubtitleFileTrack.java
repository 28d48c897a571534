package subtitle;

import java.io.File;

public class SubtitleFileTrack extends SubtitleTrack {

    private File file;
    private boolean hasExtension;

    /**
     * streamIndex becomes the track position; sourceId, sourceLength and sourceModified only feed
     * the file name.
     */
    public SubtitleFileTrack(int id, String name, int group, int streamIndex, String fileName, File subDir, int sourceId, long sourceLength, long sourceModified, String ext) {
        super(id, name, group, streamIndex);
        if (ext.length() == 0) {
            hasExtension = false;
            ext = "srt";
        } else {
            hasExtension = true;
        }
        // Encodes all identifying values so each variant gets its own file in subDir (a slash in
        // fileName becomes "_"); an empty ext falls back to srt.
        file = new File(subDir, sourceId + "_" + sourceLength + "_" + sourceModified + "_" + fileName.replace('/', '_') + "_" + streamIndex + "." + ext);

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
