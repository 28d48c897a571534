/*
 * Filters directory listings down to readable, non-hidden video files over 10000 bytes, judged by
 * a case-insensitive extension list. When subdirectory scanning is on, it also keeps directories
 * that hold such a video at any depth. accept is the entry point. Directories go through
 * hasVideoInDirectory, which lists each level through acceptforScan and recurses only into the
 * subdirectories gathered there. With collectFound set, accepted directories are also kept in
 * foundFiles for callers to read and clear. The .nomedia check starts from the app setting and can
 * be changed with setCheckNoMedia.
 */
package app.files2;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

public final class VideoFileFilter implements FileFilter {
    private static final Pattern VIDEO_EXTENSIONS;
    private boolean scanSubdirs;
    private final boolean collectFound;
    private boolean checkNoMedia;
    /**
     * Null unless collectFound was set at construction, so getFoundFiles can return null.
     */
    private List<File> foundFiles;

    static {
        new Companion();
        // Case-insensitive, so "MKV" matches. matches() needs the whole
        // extension: "mp4" passes, "mp4a" does not.
        VIDEO_EXTENSIONS = Pattern.compile("3g2|3gp|3gp2|3gpp|amv|asf|avi|divx|drc|dv|f4v|flv|gvi|gxf|ismv|iso|m1v|m2v|m2t|m2ts|m4v|mkv|mov|mp2|mp2v|mp4|mp4v|mpe|mpeg|mpeg1|mpeg2|mpeg4|mpg|mpv2|mts|mtv|mxf|mxg|nsv|nut|nuv|ogm|ogv|ogx|ps|rec|rm|rmvb|tod|ts|tts|vob|vro|webm|wm|wmv|wtv|xesc", Pattern.CASE_INSENSITIVE);
    }

    public VideoFileFilter(boolean scanSubdirs, boolean collectFound) {
        this.scanSubdirs = scanSubdirs;
        this.collectFound = collectFound;
        checkNoMedia = AppSettings.INSTANCE.isNomediaScan();
        if (collectFound) {
            foundFiles = new ArrayList<>();
        }
    }

    // Aborts the listing with an exception when a .nomedia file is found and checking is enabled.
    private static final boolean acceptforScan(VideoFileFilter videoFileFilter, ArrayList<File> arrayList,
                                               File file) {
        // Returns true only for qualifying video files, so listFiles keeps just those. Readable,
        // non-hidden subdirectories are returned false but added to arrayList for the caller to
        // recurse into.
        if (!file.canRead()) {
            return false;
        }
        if (file.isFile()) {
            if (videoFileFilter.checkNoMedia && ".nomedia".equals(file.getName())) {
                // The exception escapes listFiles and lands in hasVideoInDirectory's catch, so
                // that directory and its subdirectories count as having no video.
                throw new RuntimeException();
            }
            if (!file.isHidden() && file.length() > 10000) {
                return videoFileFilter.isVideoFile(file);
            }
        } else if (!file.isHidden() && file.isDirectory()) {
            arrayList.add(file);
        }
        return false;
    }

    private final boolean hasVideoInDirectory(File file) {
        ArrayList<File> arrayList = new ArrayList<>();
        try {
            VideoFileFilter videoFileFilter = this;
            // The filter also fills arrayList as a side effect. A video at this level ends the
            // search before any subdirectory is visited.
            File[] fileArrListFiles = file.listFiles(child -> acceptforScan(videoFileFilter, arrayList, child));
            if ((fileArrListFiles != null ? fileArrListFiles.length : 0) > 0) {
                return true;
            }
        } catch (Exception unused) {
            return false;
        }
        for (File subDir : arrayList) {
            if (hasVideoInDirectory(subDir)) {
                return true;
            }
        }
        return false;
    }

    private final boolean isVideoFile(File file) {
        CharSequence fileExt = FilenameUtils.getExtension(file.getName());
        // getExtension takes the text after the last dot: clip.MP4 gives MP4, which matches, while
        // a name with no dot gives an empty extension and is rejected.
        return fileExt.length() > 0 && VIDEO_EXTENSIONS.matcher(fileExt).matches();
    }

    @Override
    public boolean accept(File f) {
        if (f.isHidden() || !f.canRead()) {
            return false;
        }
        if (f.isFile()) {
            // Files of 10000 bytes or less are rejected before the extension check.
            return f.length() > 10000 && isVideoFile(f);
        }
        if (!f.isDirectory()) {
            return false;
        }
        // Without scanSubdirs every directory is rejected, so listings keep only files.
        boolean hasVideo = scanSubdirs ? hasVideoInDirectory(f) : false;
        if (collectFound && hasVideo) {
            List<File> list = foundFiles;
            if (list != null) {
                list.add(f);
            }
        }
        return hasVideo;
    }

    public final void clearFoundFiles() {
        List<File> list = foundFiles;
        if (list != null) {
            list.clear();
        }
    }

    public final List<File> getFoundFiles() {
        return foundFiles;
    }

    public final void setCheckNoMedia(boolean checkNoMedia) {
        this.checkNoMedia = checkNoMedia;
    }

    public final void setScanSubdirs(boolean scanSubdirs) {
        this.scanSubdirs = scanSubdirs;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
