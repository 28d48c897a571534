/*
 * Builds the player binding from an inflated view tree. mapBindings fills a 43-slot array from the
 * ID table and the include description, and the private constructor casts each slot into the
 * parent's fields. The included subtitle style layout is held as a child binding, so invalidation,
 * pending checks and executeBindings all cascade into it. The layout has no variables or
 * expressions, so the dirty flags only track whether a pass is due.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.quadelix.lplayer.R;

public class PlayerBindingImpl extends PlayerBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    /**
     * Starts with all bits set; invalidateAll replaces it with 2, onFieldChange adds 0x1 and
     * executeBindings clears it.
     */
    private long mDirtyFlags = -1L;

    static {
        // 43 matches the slot count given to mapBindings. Slot 0 is the root frame, 1 the overlay,
        // 2 the included binding, and 3 to 42 come from the ID table below.
        sIncludes = new ViewDataBinding.IncludedLayouts(43);
        // The view in slot 1 contains one include tagged layout_sub_style, and its binding is
        // placed in slot 2 of the array.
        sIncludes.setIncludes(1, new String[] {"layout_sub_style"}, new int[] {2}, new int[] {R.layout.layout_sub_style});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.video_layout, 3);
        sViewsWithIds.put(R.id.pbHeaderProgress, 4);
        sViewsWithIds.put(R.id.sub_view, 5);
        sViewsWithIds.put(R.id.sub_sec_view, 6);
        sViewsWithIds.put(R.id.subContainer, 7);
        sViewsWithIds.put(R.id.subSecContainer, 8);
        sViewsWithIds.put(R.id.nonPlayable, 9);
        sViewsWithIds.put(R.id.toolbar_player, 10);
        sViewsWithIds.put(R.id.screen_rotation, 11);
        sViewsWithIds.put(R.id.sub_on_off_btn, 12);
        sViewsWithIds.put(R.id.message, 13);
        sViewsWithIds.put(R.id.message_text_subs, 14);
        sViewsWithIds.put(R.id.message_text, 15);
        sViewsWithIds.put(R.id.settingWindow, 16);
        sViewsWithIds.put(R.id.settingWindowText, 17);
        sViewsWithIds.put(R.id.settingWindowClose, 18);
        sViewsWithIds.put(R.id.settingWindowMinus, 19);
        sViewsWithIds.put(R.id.syncValue, 20);
        sViewsWithIds.put(R.id.speedValue, 21);
        sViewsWithIds.put(R.id.valueMeasure, 22);
        sViewsWithIds.put(R.id.settingWindowPlus, 23);
        sViewsWithIds.put(R.id.settingWindowReset, 24);
        sViewsWithIds.put(R.id.bottomControls, 25);
        sViewsWithIds.put(R.id.position, 26);
        sViewsWithIds.put(R.id.time_bar, 27);
        sViewsWithIds.put(R.id.duration, 28);
        sViewsWithIds.put(R.id.bottomButtonsWrapper, 29);
        sViewsWithIds.put(R.id.aspect, 30);
        sViewsWithIds.put(R.id.prev, 31);
        sViewsWithIds.put(R.id.sub_prev, 32);
        sViewsWithIds.put(R.id.rewind, 33);
        sViewsWithIds.put(R.id.play, 34);
        sViewsWithIds.put(R.id.pause, 35);
        sViewsWithIds.put(R.id.ffwd, 36);
        sViewsWithIds.put(R.id.sub_next, 37);
        sViewsWithIds.put(R.id.next, 38);
        sViewsWithIds.put(R.id.sub_repeat, 39);
        sViewsWithIds.put(R.id.adViewWrapper, 40);
        sViewsWithIds.put(R.id.adClose, 41);
        sViewsWithIds.put(R.id.lockModeBtn, 42);
    }

    public PlayerBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 43, sIncludes, sViewsWithIds));
    }
    private PlayerBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 1 reserves field 0 for the included binding. Each argument is cast by
        // position, so a changed slot number or parameter order yields the wrong view or a
        // ClassCastException.
        super(bindingComponent, root, 1
            , (android.widget.ImageButton) bindings[41]
            , (android.widget.FrameLayout) bindings[40]
            , (android.widget.ImageButton) bindings[30]
            , (android.widget.LinearLayout) bindings[29]
            , (android.widget.LinearLayout) bindings[25]
            , (android.widget.TextView) bindings[28]
            , (android.widget.ImageButton) bindings[36]
            , (android.widget.FrameLayout) bindings[42]
            , (android.widget.RelativeLayout) bindings[13]
            , (android.widget.TextView) bindings[15]
            , (android.widget.TextView) bindings[14]
            , (android.widget.ImageButton) bindings[38]
            , (android.widget.TextView) bindings[9]
            , (android.widget.ImageButton) bindings[35]
            , (android.widget.ProgressBar) bindings[4]
            , (android.widget.ImageButton) bindings[34]
            , (android.widget.RelativeLayout) bindings[1]
            , (android.widget.TextView) bindings[26]
            , (android.widget.ImageButton) bindings[31]
            , (android.widget.ImageButton) bindings[33]
            , (android.widget.FrameLayout) bindings[0]
            , (android.widget.ImageButton) bindings[11]
            , (android.widget.LinearLayout) bindings[16]
            , (android.widget.ImageButton) bindings[18]
            , (android.widget.ImageButton) bindings[19]
            , (android.widget.ImageButton) bindings[23]
            , (android.widget.ImageButton) bindings[24]
            , (android.widget.TextView) bindings[17]
            , (androidx.appcompat.widget.AppCompatEditText) bindings[21]
            , (android.widget.RelativeLayout) bindings[7]
            , (android.widget.ImageButton) bindings[37]
            , (android.widget.ImageButton) bindings[12]
            , (android.widget.ImageButton) bindings[32]
            , (android.widget.ImageButton) bindings[39]
            , (android.widget.RelativeLayout) bindings[8]
            , (com.quadelix.lplayer.ui.SubtitleView) bindings[6]
            , (SubtitleStyleBinding) bindings[2]
            , (com.quadelix.lplayer.ui.SubtitleView) bindings[5]
            , (androidx.appcompat.widget.AppCompatEditText) bindings[20]
            , (com.quadelix.lplayer.ui.DefaultTimeBar) bindings[27]
            , (androidx.appcompat.widget.Toolbar) bindings[10]
            , (android.widget.TextView) bindings[22]
            , (org.videolan.libvlc.util.VLCVideoLayout) bindings[3]
            );
        // The root frame and the overlay are absent from the ID table, so mapBindings found them
        // by their tags; those tags are cleared once the views are mapped.
        this.overlayLayout.setTag(null);
        this.frameContainer.setTag(null);
        // Makes the included binding a child of this one, so it takes part in this binding's
        // rebind cycle.
        setContainedBinding(layoutSubStyle);
        // Stores this binding on the root view, where DataBindingUtil.getBinding can find it
        // later.
        setRootTag(root);
       // Marks this binding and its child dirty, then schedules the first pass.
       invalidateAll();
    }

    @Override
    protected void executeBindings() {
        // Only the child has work here: the flags are cleared, then the child's pending bindings
        // run at once in the same pass.
        synchronized(this) {
            this.mDirtyFlags = 0;
        }
        ViewDataBinding.executeBindingsOn(layoutSubStyle);
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // A child with pending work makes this binding report pending too, so
        // executePendingBindings on the parent reaches the child.
        if (layoutSubStyle.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 2;
        }
        // The child is invalidated before the request, so the scheduled pass finds it dirty as
        // well.
        layoutSubStyle.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    /** Local field 0 is the included layout_sub_style: any change in it rebinds this layout. */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only fieldId 0 counts, and any other field id is ignored. Returning true tells the
        // parent to request a rebind.
        if (localFieldId == 0 && fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

}
