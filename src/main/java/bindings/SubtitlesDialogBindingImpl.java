/*
 * Maps the subtitle dialog's layout views into binding slots and turns the dirty variable into
 * their visibility. setDirty, and setVariable through it, sets flag bit 0 and requests a rebind;
 * invalidateAll sets bit 1 instead. executeBindings takes and clears the flags under the instance
 * lock, then applies visibility when either bit is set.
 */
package bindings;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.quadelix.lplayer.R;

import app.databinding.SubtitlesDialogBinding;

/**
 * Binds the subtitle track dialog. The one variable, dirty, switches the views: true (the "Add"
 * tab) shows the two buttons and hides the track list, false shows the list.
 */
public class SubtitlesDialogBindingImpl extends SubtitlesDialogBinding {

    /** Binding variable id of dirty (DataBinderMapperImpl.convertBrIdToString). */
    private static final int BR_DIRTY = 1;
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    // bit 0: dirty changed, bit 1: invalidateAll
    private long mDirtyFlags = -1L;

    static {
        // Each value is the view's slot in the bindings array that the private constructor casts:
        // 1 tabs, 2 list, 3 apply, 4 cancel.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.subtitlesTabLayout, 1);
        sViewsWithIds.put(R.id.subtitleList, 2);
        sViewsWithIds.put(R.id.applyButton, 3);
        sViewsWithIds.put(R.id.cancelButton, 4);
    }

    public SubtitlesDialogBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // 5 slots: the root at 0 and the four views with ids.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private SubtitlesDialogBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (androidx.appcompat.widget.AppCompatButton) bindings[3]
            , (androidx.appcompat.widget.AppCompatButton) bindings[4]
            , (com.google.android.material.tabs.TabLayout) bindings[1]
            , (android.widget.ListView) bindings[2]
            );
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        // Replaces the initial -1 with bit 1, so the first binding pass sets visibility even if
        // setDirty is never called.
        invalidateAll();
    }

    @Override
    public void setDirty(boolean Dirty) {
        this.mDirty = Dirty;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR_DIRTY);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId == BR_DIRTY) {
            // A null variable throws here when unboxed to boolean.
            setDirty((Boolean) variable);
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            // Copying and clearing together under the lock means a setDirty during binding leaves
            // its bit for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // 0x3 covers both bits; e.g. after only setDirty(true) the flags are 0x1, so both buttons
        // become VISIBLE and the list GONE.
        if ((dirtyFlags & 0x3L) != 0) {
            int buttons = mDirty ? View.VISIBLE : View.GONE;
            applyButton.setVisibility(buttons);
            cancelButton.setVisibility(buttons);
            subtitleList.setVisibility(mDirty ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }
}
