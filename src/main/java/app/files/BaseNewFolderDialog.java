package app.files;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.quadelix.lplayer.R;

/**
 * Asks for a folder name and hands a valid one to the listener; the browser makes the folder.
 */
public abstract class BaseNewFolderDialog extends AppCompatDialogFragment {

    public interface FolderCreatedListener {
        void onFolderCreated(String name);
    }

    private FolderCreatedListener listener;

    public void setFolderCreatedListener(FolderCreatedListener listener) {
        this.listener = listener;
    }

    protected abstract boolean isValidName(String name);

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EditText input = new EditText(requireContext());
        input.setSingleLine();
        input.setHint(R.string.picker_folder_name);
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.picker_new_folder)
                .setView(input)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // OK checks the name first: a bad one gets the message and the dialog stays open.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String name = input.getText().toString();
            if (!isValidName(name)) {
                input.setError(getString(R.string.createFolderFailed));
                return;
            }
            if (listener != null) listener.onFolderCreated(name);
            dismiss();
        }));
        return dialog;
    }
}
