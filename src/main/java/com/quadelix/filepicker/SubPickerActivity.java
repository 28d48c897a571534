/*
 * Builds the File-based browser fragment for the file-picker activity and hands on the caller's
 * options unchanged.
 */
package com.quadelix.filepicker;

import android.annotation.SuppressLint;
import android.os.Environment;

import app.files.BaseFileBrowser;
import app.files.FileBrowserFragment;
import filebrowser.FilePickerActivity;

import java.io.File;

@SuppressLint("Registered")
public class SubPickerActivity extends FilePickerActivity<File> {

    @Override
    protected BaseFileBrowser<File> createBrowser(String path, int browserType, boolean multipleSelection, boolean showSort, boolean allowFolders,
                                                  boolean allowCreate, int nameMode) {
        BaseFileBrowser<File> browser = new FileBrowserFragment();
        // Without a starting path, the browser opens at the root of primary external storage.
        if (path == null) {
            path = Environment.getExternalStorageDirectory().getPath();
        }
        browser.setup(path, browserType, multipleSelection, showSort, allowFolders, allowCreate, nameMode);
        return browser;
    }
}
