package app.filters;

import org.apache.commons.io.filefilter.DirectoryFileFilter;

/** Accepts folders only. */
public class DirectoryFilter extends DirectoryFileFilter {
}
