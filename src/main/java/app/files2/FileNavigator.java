package app.files2;

import ab.g_2;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import mb.f_2;

import yb.b_2;
import yb.c_2;
import yb.d_2;

public final class FileNavigator {
    private final VideoFileFilter fileFilter = new VideoFileFilter(false, false);
    private final ArrayList<File> files = new ArrayList<>();
    private int index;

    static {
        new Companion(null);
    }

    /**
     * Lists the siblings of file that pass the filter, sorted per settings, and points index at
     * file. Returns the listed count; on null it returns 0 and keeps the previous list and index.
     */
    public final int loadDirectory(File file) {
        File[] listFiles;
        if (file == null) {
            return 0;
        }
        // Sort orders 1, 2 and 3 pick their comparators; any other value uses d_2.p.
        Comparator<File> comparator;
        switch (AppSettings.INSTANCE.getSortOrder()) {
            case 1:
                comparator = d_2.q;
                f_2.c(comparator, "NAME_INSENSITIVE_REVERSE");
                break;
            case 2:
                comparator = c_2.n;
                f_2.c(comparator, "LASTMODIFIED_COMPARATOR");
                break;
            case 3:
                comparator = c_2.o;
                f_2.c(comparator, "LASTMODIFIED_REVERSE");
                break;
            default:
                comparator = d_2.p;
        }
        File parentFile = file.getParentFile();

        if (parentFile == null) {
            listFiles = null;
        } else {
            listFiles = parentFile.listFiles(fileFilter);
        }
        if (listFiles == null) {
            listFiles = new File[0];
        }
        File[] fileArr = listFiles;
        b_2 sorter = new b_2(comparator);
        this.files.clear();
        ArrayList<File> arrayList = this.files;
        File[] sortedFiles = sorter.b(Arrays.copyOf(fileArr, fileArr.length));
        f_2.c(sortedFiles, "comparator.sort(*files)");
        g_2.k(arrayList, sortedFiles);
        // This is -1 when file was filtered out or absent; next() then returns the first entry.
        this.index = this.files.indexOf(file);
        return fileArr.length;
    }

    public final int getIndex() {
        return this.index;
    }

    public final int size() {
        return this.files.size();
    }

    public final File next() {
        return hasNext() ? this.files.get(++this.index) : null;
    }

    public final File previous() {
        return hasPrevious() ? this.files.get(--this.index) : null;
    }

    /**
     * With 3 files, index 1 has a next and index 2 has none.
     */
    public final boolean hasNext() {
        return this.files.size() - 1 > this.index;
    }

    public final boolean hasPrevious() {
        return this.index - 1 >= 0;
    }

    public static final class Companion {
        private Companion(){}

        public Companion(mb.d_2 marker) {
            this();
        }
    }
}
