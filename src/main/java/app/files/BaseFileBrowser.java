/*
 * Drives a folder-browsing picker whose storage details (toFile, getParentFile, isFolder,
 * createLoader, permissions, folder creation) come from the concrete class. onCreate reads the
 * arguments from setup, and onViewCreated calls navigateTo. That checks permission, clears the
 * checked set and restarts loader 0; onLoadFinished then gives the loaded SortedList to the inner
 * Adapter, which puts the parent folder at row 0 and the entries after it. One Listener takes
 * every click: folders navigate, files toggle in the checked set, and OK hands the checked
 * entries' URIs to the SelectionCallback activity. currentFolder and sortDescending survive
 * recreation through the saved state.
 */
package app.files;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.quadelix.lplayer.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A picker page over entries of type T: the current folder's path, a ".." row to its parent, its
 * folders and files as the subclass's loader lists them, and OK / Cancel / New folder / Sort.
 * Tapping a folder opens it; tapping a file checks it (only one at a time without multiple
 * selection); OK hands the checked files' URIs to the activity.
 */
public abstract class BaseFileBrowser<T> extends Fragment
        implements FileBrowserCallbacks<T>, LoaderManager.LoaderCallbacks<SortedList<T>> {
    /**
     * View types from getItemType; createViewHolder inflates the same row layout for both.
     */
    private static final int TYPE_FOLDER = 1;
    private static final int TYPE_FILE = 2;

    /** The activity side: what was picked, or that the picker was left with nothing. */
    public interface SelectionCallback {
        void onFilePicked(Uri uri);

        void onFilesPicked(List<Uri> uris);

        void onCancelled();
    }

    /** 0 lists subtitle files, any other value audio files (FileBrowserFragment). */
    protected int mode;
    protected T currentFolder;
    protected SelectionCallback selectionCallback;
    /** Set by the Sort button: names run Z to A. */
    protected boolean sortDescending;
    /**
     * When false, onEntryClicked keeps at most one file checked, and OK reports it through
     * onFilePicked.
     */
    private boolean multiple;
    /**
     * A LinkedHashSet keeps tap order, so onFilesPicked gets the URIs in the order the files were
     * checked; bindViewHolder finds marks by equals.
     */
    private final Set<T> checked = new LinkedHashSet<>();
    /**
     * The one adapter the RecyclerView shows; it has no rows until the first load finishes.
     */
    private final Adapter adapter = new Adapter();
    /**
     * Set in onCreate before any view exists, so the button and row click handlers made later find
     * it non-null.
     */
    private Listener listener;
    private TextView folderView;

    /**
     * Must be called before the fragment is added: onCreate reads these arguments through
     * requireArguments, which throws when none were set.
     */
    public void setup(String path, int type, boolean multiple, boolean showSort, boolean allowFolders,
                      boolean allowCreate, int nameMode) {
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putInt("mode", type);
        args.putBoolean("multiple", multiple);
        args.putBoolean("showSort", showSort);
        args.putBoolean("allowCreate", allowCreate);
        setArguments(args);
    }

    protected abstract void requestStoragePermission(T entry);

    protected abstract boolean hasStoragePermission(T entry);

    public abstract void createFolder(String name);

    /** Whether a listed entry is shown; subclasses narrow it. */
    protected boolean accept(T entry) {
        return true;
    }

    /**
     * The adapter a loader's SortedList reports its changes to. The list is filled off the main
     * thread, so it reports to an adapter no view observes; the shown one takes the finished list.
     */
    public RecyclerView.Adapter<?> getAdapter() {
        return new Adapter();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // An activity without SelectionCallback leaves it null, and OK and Cancel then report
        // nothing.
        if (context instanceof SelectionCallback) selectionCallback = (SelectionCallback) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        mode = args.getInt("mode");
        multiple = args.getBoolean("multiple");
        String path = args.getString("path");
        // After recreation the saved folder and sort order win over the arguments, so the user
        // returns to the folder last opened.
        if (savedInstanceState != null) {
            path = savedInstanceState.getString("path");
            sortDescending = savedInstanceState.getBoolean("sortDescending");
        }
        currentFolder = toFile(path);
        setListener(new Listener());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.file_browser, container, false);
        folderView = view.findViewById(R.id.current_folder);
        RecyclerView list = view.findViewById(R.id.entry_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        Bundle args = requireArguments();
        view.findViewById(R.id.button_new_folder).setVisibility(args.getBoolean("allowCreate") ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.button_sort).setVisibility(args.getBoolean("showSort") ? View.VISIBLE : View.GONE);
        // All four buttons share listener, which tells them apart by view id.
        for (int id : new int[]{R.id.button_new_folder, R.id.button_sort, R.id.button_cancel, R.id.button_ok}) {
            view.findViewById(id).setOnClickListener(listener);
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts only once the view exists, because onLoadFinished writes to folderView.
        navigateTo(currentFolder);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("path", getFilePath(currentFolder));
        outState.putBoolean("sortDescending", sortDescending);
    }

    /** Opens a folder, asking for the storage permission first when it is missing. */
    public void navigateTo(T folder) {
        // Without permission nothing changes here: currentFolder, the checked set and the shown
        // list stay as they were.
        if (!hasStoragePermission(folder)) {
            requestStoragePermission(folder);
            return;
        }
        currentFolder = folder;
        // Checks belong to one folder, so every navigation drops them; a sort reload doesn't pass
        // through here and keeps them.
        checked.clear();
        // restartLoader discards any running load for id 0 and calls onCreateLoader again, so a
        // fresh loader is built for the new folder.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @NonNull
    @Override
    public Loader<SortedList<T>> onCreateLoader(int id, Bundle args) {
        return createLoader();
    }

    @Override
    public void onLoadFinished(@NonNull Loader<SortedList<T>> loader, SortedList<T> entries) {
        // The loader may have fallen back to the root, so the path is shown from here.
        folderView.setText(getFilePath(currentFolder));
        // Swapping in the finished list and calling notifyDataSetChanged replaces all rows at
        // once.
        adapter.entries = entries;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<SortedList<T>> loader) {
        // With the reference dropped, getItemCount is 0 and no row reads a list the loader
        // released.
        adapter.entries = null;
        adapter.notifyDataSetChanged();
    }

    @Override
    public int getItemType(int position, T entry) {
        return isFolder(entry) ? TYPE_FOLDER : TYPE_FILE;
    }

    @Override
    public void setListener(Listener l) {
        listener = l;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        return new EntryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.file_browser_item, parent, false));
    }

    @Override
    public void bindViewHolder(EntryViewHolder holder, int position, T entry) {
        holder.entry = entry;
        boolean folder = isFolder(entry);
        // Row 0 is the current folder's parent.
        holder.name.setText(position == 0 ? ".." : getFileName(entry));
        holder.name.setTypeface(null, folder ? Typeface.BOLD : Typeface.NORMAL);
        // Folders, the ".." row included, get no checkbox, since tapping them navigates instead.
        holder.check.setVisibility(folder ? View.GONE : View.VISIBLE);
        holder.check.setChecked(checked.contains(entry));
    }

    private void pickChecked() {
        // With nothing checked, a toast asks for a pick and no callback runs.
        if (checked.isEmpty()) {
            Toast.makeText(getContext(), R.string.picker_pick_first, Toast.LENGTH_SHORT).show();
            return;
        }
        if (selectionCallback == null) return;
        if (multiple) {
            List<Uri> uris = new ArrayList<>();
            for (T entry : checked) uris.add(toUri(entry));
            selectionCallback.onFilesPicked(uris);
        } else {
            // Without multiple the set holds at most one entry, so its first element is the pick.
            selectionCallback.onFilePicked(toUri(checked.iterator().next()));
        }
    }

    /** Takes the rows' and buttons' clicks and the new folder's name. */
    public class Listener implements View.OnClickListener, BaseNewFolderDialog.FolderCreatedListener {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.button_ok) {
                pickChecked();
            } else if (id == R.id.button_cancel) {
                if (selectionCallback != null) selectionCallback.onCancelled();
            } else if (id == R.id.button_new_folder) {
                NewFolderDialog.showDialog(getChildFragmentManager(), this);
            } else if (id == R.id.button_sort) {
                sortDescending = !sortDescending;
                // Restarts the loader without navigateTo, so the folder and the checked files stay
                // while the list is rebuilt in the flipped order.
                LoaderManager.getInstance(BaseFileBrowser.this).restartLoader(0, null, BaseFileBrowser.this);
            }
        }

        public void onEntryClicked(EntryViewHolder holder) {
            if (isFolder(holder.entry)) {
                navigateTo(holder.entry);
                return;
            }
            // remove returning true means the file was checked, so a second tap unchecks it;
            // otherwise it is added, after a clear in single mode: with a checked, tapping b
            // leaves {b}.
            if (!checked.remove(holder.entry)) {
                if (!multiple) checked.clear();
                checked.add(holder.entry);
            }
            // The whole list is rebound because in single mode another row's box may have changed
            // too.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onFolderCreated(String name) {
            // Only names the dialog's isValidName accepted reach here.
            createFolder(name);
        }
    }

    public class EntryViewHolder extends RecyclerView.ViewHolder {
        T entry;
        final TextView name;
        final CheckBox check;

        EntryViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.entry_name);
            check = view.findViewById(R.id.entry_check);
            // Taps go through listener, so whichever Listener setListener installed receives them.
            view.setOnClickListener(v -> listener.onEntryClicked(this));
        }
    }

    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        SortedList<T> entries;

        T entry(int position) {
            // Entries are shifted by one behind the parent row: row 3 shows entries.get(2).
            return position == 0 ? getParentFile(currentFolder) : entries.get(position - 1);
        }

        @Override
        public int getItemViewType(int position) {
            return getItemType(position, entry(position));
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return BaseFileBrowser.this.createViewHolder(parent, viewType);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createViewHolder always returns an EntryViewHolder.
            BaseFileBrowser.this.bindViewHolder((EntryViewHolder) holder, position, entry(position));
        }

        @Override
        public int getItemCount() {
            // One extra for the ".." row; before any list is loaded there are no rows at all, not
            // even "..".
            return entries == null ? 0 : entries.size() + 1;
        }
    }
}
