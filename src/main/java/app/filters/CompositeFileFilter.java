package app.filters;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

/**
 * Accepts a file when any of its filters does, so folders and matching files are listed together.
 */
public class CompositeFileFilter implements FileFilter {
    private final List<FileFilter> filters;

    public CompositeFileFilter(List<FileFilter> filters) {
        this.filters = filters;
    }

    @Override
    public boolean accept(File file) {
        for (FileFilter filter : filters) {
            if (filter.accept(file)) return true;
        }
        return false;
    }
}
