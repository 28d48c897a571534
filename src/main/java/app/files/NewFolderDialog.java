/*
 * Dialog that names a new folder; showDialog sets the listener before showing it, and name checks
 * defer to FileUtils.isValidName.
 */
package app.files;

import androidx.fragment.app.FragmentManager;

public class NewFolderDialog extends BaseNewFolderDialog {

    public static void showDialog(FragmentManager fm, FolderCreatedListener listener) {
        NewFolderDialog fragment = new NewFolderDialog();
        fragment.setFolderCreatedListener(listener);
        fragment.show(fm, "new_folder_fragment");
    }

    @Override
    protected boolean isValidName(String name) {
        return FileUtils.isValidName(name);
    }
}
