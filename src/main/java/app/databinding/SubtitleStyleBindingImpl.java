/*
 * Binds the subtitle style panel. mapBindings fills a 19-slot array, with slot 0 the root
 * LinearLayout and slots 1 to 18 the views listed by ID, and the constructor hands them to the
 * parent by position. No variables or expressions exist, so the dirty flag only marks whether a
 * pass is pending. When the panel is reached through the player layout's include, the player
 * binding invalidates and executes this one through its own methods.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.quadelix.lplayer.R;

public class SubtitleStyleBindingImpl extends SubtitleStyleBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Each slider's label, percentage text and slider take consecutive slots, for example 3, 4 and
     * 5 for font size.
     */
    private static final SparseIntArray sViewsWithIds;
    /**
     * All bits stay set until the constructor's invalidateAll sets 1; executeBindings resets it to
     * 0.
     */
    private long mDirtyFlags = -1L;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.subStyleClose, 1);
        sViewsWithIds.put(R.id.subtitlesTabLayout, 2);
        sViewsWithIds.put(R.id.fontSizeText, 3);
        sViewsWithIds.put(R.id.fontSizeTextPct, 4);
        sViewsWithIds.put(R.id.fontSizeSeekBar, 5);
        sViewsWithIds.put(R.id.textColorView, 6);
        sViewsWithIds.put(R.id.textOutlineColorView, 7);
        sViewsWithIds.put(R.id.outlineThickText, 8);
        sViewsWithIds.put(R.id.outlineThickTextPct, 9);
        sViewsWithIds.put(R.id.outlineThickSeekBar, 10);
        sViewsWithIds.put(R.id.edgeTypeSpinner, 11);
        sViewsWithIds.put(R.id.textBoldCheckBox, 12);
        sViewsWithIds.put(R.id.alphaText, 13);
        sViewsWithIds.put(R.id.alphaTextPct, 14);
        sViewsWithIds.put(R.id.alphaSeekBar, 15);
        sViewsWithIds.put(R.id.textBottomMargin, 16);
        sViewsWithIds.put(R.id.textBottomMarginPct, 17);
        sViewsWithIds.put(R.id.textBottomMarginSeekBar, 18);
    }
    private final android.widget.LinearLayout rootLayout;

    public SubtitleStyleBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 19, sIncludes, sViewsWithIds));
    }
    private SubtitleStyleBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Passes no local fields. Each argument is the slot whose view type matches the parent's
        // parameter at that position, for example alphaSeekBar from slot 15.
        super(bindingComponent, root, 0
            , (android.widget.SeekBar) bindings[15]
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[14]
            , (android.widget.Spinner) bindings[11]
            , (android.widget.SeekBar) bindings[5]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[4]
            , (android.widget.SeekBar) bindings[10]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[9]
            , (android.widget.ImageButton) bindings[1]
            , (com.google.android.material.tabs.TabLayout) bindings[2]
            , (androidx.appcompat.widget.AppCompatCheckBox) bindings[12]
            , (android.widget.TextView) bindings[16]
            , (android.widget.TextView) bindings[17]
            , (android.widget.SeekBar) bindings[18]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.ImageView) bindings[7]
            );
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        // Clears the mapping tag from the root layout, which mapBindings located as slot 0 without
        // an ID.
        this.rootLayout.setTag(null);
        setRootTag(root);
       invalidateAll();
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            this.mDirtyFlags = 0;
        }
    }

    /**
     * Reports pending from the flag alone; PlayerBindingImpl also asks this method when it decides
     * its own pending state.
     */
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

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

}
