/*
 * Creates the playlist screen binding by mapping an 8-slot array and passing the views to
 * PlaylistBinding by position. The layout has no variables or expressions, so executeBindings only
 * clears the flag that invalidateAll sets.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.quadelix.lplayer.R;

public class PlaylistBindingImpl extends PlaylistBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    private long mDirtyFlags = -1L;

    static {
        sIncludes = null;
        // Slot 0 is the root layout, found without an ID; slots 1 to 7 come from this table.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.toolbar_playlist, 1);
        sViewsWithIds.put(R.id.ad_view_wrapper, 2);
        sViewsWithIds.put(R.id.videos_rv, 3);
        sViewsWithIds.put(R.id.pb_header_progress, 4);
        sViewsWithIds.put(R.id.no_videos, 5);
        sViewsWithIds.put(R.id.no_permission, 6);
        sViewsWithIds.put(R.id.fab, 7);
    }

    public PlaylistBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private PlaylistBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments are passed by slot, not in table order. Slot 2 is the ad wrapper, 7 the fab, 6
        // and 5 the no-permission and no-videos texts, 4 the progress bar, 0 the root, 1 the
        // toolbar and 3 the list. The superclass parameter order has to match this order.
        super(bindingComponent, root, 0
            , (android.widget.FrameLayout) bindings[2]
            , (com.google.android.material.floatingactionbutton.FloatingActionButton) bindings[7]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[5]
            , (android.widget.ProgressBar) bindings[4]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (androidx.appcompat.widget.Toolbar) bindings[1]
            , (androidx.recyclerview.widget.RecyclerView) bindings[3]
            );
        // Clears the tag on the root layout once it is mapped; setRootTag then stores this binding
        // on the root view.
        this.playlistLayout.setTag(null);
        setRootTag(root);
       invalidateAll();
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            this.mDirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 1;
        }
        requestRebind();
    }

    /**
     * No variables are declared, so every id returns false and nothing is stored.
     */
    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

}
