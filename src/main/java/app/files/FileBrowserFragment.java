/*
 * Shows one folder of the device file system, listed on a background loader and listed again
 * whenever a FileObserver sees entries created, deleted or moved in that folder. Each listing
 * passes through a filter built in onCreate from a directory filter and an extension pattern
 * picked by mode, then through a hidden-file check. Folders come first, then names. Opening a
 * folder may wait on the storage permission, with the folder kept until the grant arrives.
 */
package app.files;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import app.filters.CompositeFileFilter;
import app.filters.DirectoryFilter;
import app.filters.RegexFileFilter;
import com.quadelix.lplayer.R.string;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class FileBrowserFragment extends BaseFileBrowser<File> {
    /**
     * When false, isVisibleFile drops hidden entries; it starts true, so hidden files are listed.
     */
    protected boolean showHiddenFiles = true;
    /**
     * Built in onCreate and read by the loader, so listing needs onCreate to have run first.
     */
    private CompositeFileFilter fileFilter;
    /**
     * Folder to open once the storage permission is granted; set just before the request is made.
     */
    private File pendingFolder = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The mode comes from setup()'s arguments, which the base reads in onCreate.
        super.onCreate(savedInstanceState);
        List<FileFilter> filters = new ArrayList();
        // Mode 0 picks subtitle extensions and any other mode picks audio extensions, matched
        // without regard to case.
        Pattern pattern = Pattern.compile(mode == 0 ? ".*\\.srt||.*\\.ass||.*\\.ssa||.*\\.vtt"
                : ".*\\.3ga||.*\\.aac||.*\\.ac3||.*\\.adt||.*\\.adts||.*\\.dts||.*\\.flac||.*\\.m4a||.*\\.mp3||.*\\.ogg||.*\\.wav||.*\\.wma",
                Pattern.CASE_INSENSITIVE);
        filters.add(new DirectoryFilter());
        filters.add(new RegexFileFilter(pattern, false));
        fileFilter = new CompositeFileFilter(filters);
    }

    /**
     * Folders sort before files, and names within each group compare without case, so "b" comes
     * before "C" (after it when the user sorts Z to A).
     */
    protected int compareFiles(File lhs, File rhs) {
        // Only the name comparison is negated below, so folders stay ahead of files in both sort
        // directions; two folders or two files fall through to the name.
        if (lhs.isDirectory() && !rhs.isDirectory()) return -1;
        if (rhs.isDirectory() && !lhs.isDirectory()) return 1;
        int byName = lhs.getName().compareToIgnoreCase(rhs.getName());
        return sortDescending ? -byName : byName;
    }

    @Override
    public String getFilePath(File entry) {
        return entry.getPath();
    }

    @Override
    public String getFileName(File entry) {
        return entry.getName();
    }

    @Override
    public File getParentFile(File entry) {
        // Going up from the root gives the root, so "/music" gives "/" and "/" gives "/" again;
        // paths are compared because getRoot builds a new File on every call.
        if (entry.getPath().equals(getRoot().getPath())) return entry;
        return entry.getParentFile() != null ? entry.getParentFile() : entry;
    }

    @Override
    public File toFile(String entry) {
        return new File(entry);
    }

    @Override
    public File getRoot() {
        return new File("/");
    }

    @Override
    protected void requestStoragePermission(File entry) {
        pendingFolder = entry;
        requestPermissions(
            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
            1
        );
    }

    @Override
    protected boolean hasStoragePermission(File entry) {
        return ContextCompat.checkSelfPermission(
            getContext(),
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean isFolder(File entry) {
        return entry.isDirectory();
    }

    protected boolean isVisibleFile(File entry) {
        if (!showHiddenFiles && entry.isHidden()) return false;
        return super.accept(entry);
    }

    @Override
    public Uri toUri(File entry) {
        // The authority is the package name plus ".provider" and must match a FileProvider
        // declared with it; files outside that provider's shared paths can't be converted.
        return FileProvider.getUriForFile(
            getContext(), getContext().getApplicationContext().getPackageName() + ".provider", entry
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Empty arrays mean the request was interrupted, which counts as a cancelled selection.
        if (permissions.length == 0) {
           if (selectionCallback != null) selectionCallback.onCancelled();
           return;
        }
        // One permission is requested, so only the first result is read; a grant opens the folder
        // that was waiting.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (pendingFolder != null) navigateTo(pendingFolder);
            return;
        }
        Toast.makeText(
            getContext(), string.permissionDenied, Toast.LENGTH_SHORT
        ).show();
        if (selectionCallback != null) selectionCallback.onCancelled();
    }

    @Override
    public Loader<SortedList<File>> createLoader() {
        return new AsyncTaskLoader<SortedList<File>>(getActivity()) {
            FileObserver observer;

            @Override
            public SortedList<File> loadInBackground() {
                // FileUtils orders this list with its own comparator, but the SortedList below
                // sorts again by compareFiles, so that order does not carry through.
                List<File> fileList = FileUtils.listFilesSorted(currentFolder, fileFilter);
                // When /storage/emulated lists empty, the primary external storage directory is
                // added so there is still an entry to open.
                if (currentFolder.getAbsolutePath().equals("/storage/emulated") && fileList.size() == 0) {
                    // The sorted listing may be a fixed-size list, so copy it before adding
                    fileList = new ArrayList<>(fileList);
                    fileList.add(Environment.getExternalStorageDirectory());
                }
                File[] files = fileList.toArray(new File[fileList.size()]);
                int length = files == null ? 0 : files.length;
                // The adapter callback reports inserts to the adapter; two items match when
                // absolute path and file-or-not agree, and order comes from compareFiles.
                SortedList<File> entries = new SortedList<File>(
                    File.class, new SortedListAdapterCallback<File>(getAdapter()) {
                        @Override
                        public boolean areContentsTheSame(File item1, File item2) {
                            return item1.getAbsolutePath().equals(item2.getAbsolutePath()) && item1.isFile() == item2.isFile();
                        }
                        @Override
                        public boolean areItemsTheSame(File item1, File item2) {
                            return areContentsTheSame(item1, item2);
                        }
                        @Override
                        public int compare(File item1, File item2) {
                            return compareFiles(item1, item2);
                        }
                    }, length
                );
                entries.beginBatchedUpdates();
                if (files != null) {
                    for (File entry: files) {
                        if (isVisibleFile(entry)) entries.add(entry);
                    }
                }
                entries.endBatchedUpdates();
                return entries;
            }

            @Override
            protected void onReset() {
                super.onReset();
                // Reset can come before any start, so there may be no observer to stop.
                if (observer == null) return;
                observer.stopWatching();
                observer = null;
            }

            @Override
            protected void onStartLoading() {
                super.onStartLoading();
                // Falls back to the root when no folder is set or the current one is no longer a
                // directory, for example after it was deleted.
                if (currentFolder == null || !currentFolder.isDirectory())
                    currentFolder = getRoot();
                // The observer watches just this folder, not its subfolders, and any of the four
                // events calls onContentChanged, which makes a started loader load again.
                observer = new FileObserver(
                    currentFolder.getPath(),
                    FileObserver.CREATE | FileObserver.DELETE |
                    FileObserver.MOVED_FROM | FileObserver.MOVED_TO
                ) {
                    @Override
                    public void onEvent(int event, String path) {
                        onContentChanged();
                    }
                };
                observer.startWatching();
                forceLoad();
            }
        };
    }

    @Override
    public void createFolder(String name) {
        File newFolder = new File(currentFolder, name);
        // mkdir returns false when the folder already exists or can't be made, and then only a
        // toast is shown; on success the new folder is opened.
        if (newFolder.mkdir()) {
            navigateTo(newFolder);
        } else {
            Toast.makeText(
                getActivity(), string.createFolderFailed, Toast.LENGTH_SHORT
            ).show();
        }
    }
}
