/*
 * Static file helpers for joining paths, listing a folder sorted, reading sizes and checking a
 * single folder name.
 */
package app.files;

import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FileUtils {

    public static String joinPath(String path1, String path2) {
        // Slashes collapse until none repeat, and a trailing one is cut unless the path is just
        // "/": "/a/" and "/b/" give "/a///b/", then "/a//b/", "/a/b/", "/a/b".
        String path = path1 + '/' + path2;
        while (path.contains("//")) path = path.replaceAll("//", "/");
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    public static List<File> listFilesSorted(File folder, FileFilter filter) {
        File[] files = folder.listFiles(filter);
        // listFiles returns null for a non-folder or an I/O error, giving an empty list; otherwise
        // the result is a fixed-size view of the array.
        if (files == null) return new ArrayList<File>();
        List<File> fileList = Arrays.asList(files);
        Collections.sort(fileList, new FileComparator());
        return fileList;
    }

    public static long getLength(File file) {
        return file.length();
    }

    public static long getSizeKb(File file) {
        return getLength(file) / 1024;
    }

    public static long getSizeMb(File file) {
        return getSizeKb(file) / 1024;
    }

    public static boolean isValidName(String name) {
        return !TextUtils.isEmpty(name) &&
               !name.contains("/") &&
               !name.equals(".") && !name.equals("..");
    }
}
