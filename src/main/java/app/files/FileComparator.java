package app.files;

import java.io.File;
import java.util.Comparator;

/** Folders before files; names within each group compare without case. */
public class FileComparator implements Comparator<File> {
    @Override
    public int compare(File lhs, File rhs) {
        if (lhs.isDirectory() != rhs.isDirectory()) return lhs.isDirectory() ? -1 : 1;
        return lhs.getName().compareToIgnoreCase(rhs.getName());
    }
}
