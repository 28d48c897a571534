/*
 * Declares the hooks a generic file browser needs over an entry type T: a root, folder tests,
 * names and paths, conversion from a path and to a parent or URI, a loader of sorted listings, and
 * creation and binding of row view holders.
 */
package app.files;

import android.net.Uri;
import android.view.ViewGroup;

import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

public interface FileBrowserCallbacks<T> {
    public T getRoot();
    public boolean isFolder(T entry);
    public String getFileName(T entry);
    public String getFilePath(T entry);
    public T toFile(String path);
    public T getParentFile(T entry);
    public Uri toUri(T entry);
    public Loader<SortedList<T>> createLoader();
    public int getItemType(int position, T entry);
    public void setListener(BaseFileBrowser<T>.Listener l);
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType);
    public void bindViewHolder(BaseFileBrowser<T>.EntryViewHolder holder, int position, T entry);
}
