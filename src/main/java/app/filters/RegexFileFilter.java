package app.filters;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Accepts files whose whole name matches the pattern; folders only when acceptDirectories is set.
 */
public class RegexFileFilter extends org.apache.commons.io.filefilter.RegexFileFilter {
    private final boolean acceptDirectories;

    public RegexFileFilter(Pattern pattern, boolean acceptDirectories) {
        super(pattern);
        this.acceptDirectories = acceptDirectories;
    }

    @Override
    public boolean accept(File file) {
        return (acceptDirectories || !file.isDirectory()) && super.accept(file);
    }
}
