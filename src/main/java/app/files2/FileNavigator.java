/*
 * Builds a sorted list of the files that sit beside a chosen file and walks it with a cursor.
 * loadDirectory must run first. It lists the parent directory through the filter, sorts the
 * entries with the comparator picked from AppSettings, replaces the list and puts the cursor on
 * the chosen file. next and previous then move the cursor one step and return the file there, or
 * return null at either end.
 */
package app.files2;

import kotlin.collections.CollectionsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.apache.commons.io.comparator.CompositeFileComparator;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.comparator.NameFileComparator;

public final class FileNavigator {
    private final VideoFileFilter fileFilter = new VideoFileFilter(false, false);
    private final ArrayList<File> files = new ArrayList<>();
    /**
     * Cursor into files; it is -1 when the loaded file is not in the list, and then next returns
     * the first entry and previous returns null.
     */
    private int index;

    static {
        new Companion(null);
    }

    public final int loadDirectory(File file) {
        File[] listFiles;
        if (file == null) {
            return 0;
        }
        // Sort orders 1, 2 and 3 pick their comparators; any other value uses NAME_INSENSITIVE_COMPARATOR.
        Comparator<File> comparator;
        switch (AppSettings.INSTANCE.getSortOrder()) {
            case 1:
                comparator = NameFileComparator.NAME_INSENSITIVE_REVERSE;
                Intrinsics.checkNotNullExpressionValue(comparator, "NAME_INSENSITIVE_REVERSE");
                break;
            case 2:
                comparator = LastModifiedFileComparator.LASTMODIFIED_COMPARATOR;
                Intrinsics.checkNotNullExpressionValue(comparator, "LASTMODIFIED_COMPARATOR");
                break;
            case 3:
                comparator = LastModifiedFileComparator.LASTMODIFIED_REVERSE;
                Intrinsics.checkNotNullExpressionValue(comparator, "LASTMODIFIED_REVERSE");
                break;
            default:
                comparator = NameFileComparator.NAME_INSENSITIVE_COMPARATOR;
        }
        File parentFile = file.getParentFile();

        // A root file has no parent, and listFiles returns null on a listing error; both cases end
        // in an empty list.
        if (parentFile == null) {
            listFiles = null;
        } else {
            listFiles = parentFile.listFiles(fileFilter);
        }
        if (listFiles == null) {
            listFiles = new File[0];
        }
        File[] fileArr = listFiles;
        CompositeFileComparator sorter = new CompositeFileComparator(comparator);
        this.files.clear();
        ArrayList<File> arrayList = this.files;
        // Sorts a copy, so fileArr keeps the listing order; below, only its length is used.
        File[] sortedFiles = sorter.sort(Arrays.copyOf(fileArr, fileArr.length));
        Intrinsics.checkNotNullExpressionValue(sortedFiles, "comparator.sort(*files)");
        CollectionsKt.addAll(arrayList, sortedFiles);
        // Example: a sorted list [a, b, c] with file b gives index 1; next then returns c and
        // moves to 2, where hasNext checks 2 > 2, which is false.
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

    public final boolean hasNext() {
        return this.files.size() - 1 > this.index;
    }

    public final boolean hasPrevious() {
        return this.index - 1 >= 0;
    }

    public static final class Companion {
        private Companion(){}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
