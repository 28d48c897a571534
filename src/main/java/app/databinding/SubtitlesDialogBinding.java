/*
 * Declares the binding for the subtitles dialog: apply and cancel buttons, a tab layout and a
 * list, plus one boolean variable, mDirty, set through setDirty. The inflate overloads load
 * layout_subtitles_dlg and cast the result to this type; the short overload uses the default
 * binding component.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.tabs.TabLayout;
import com.quadelix.lplayer.R;

public abstract class SubtitlesDialogBinding extends ViewDataBinding {

    public final AppCompatButton applyButton;

    public final AppCompatButton cancelButton;

    public final TabLayout subtitlesTabLayout;

    public final ListView subtitleList;

    protected boolean mDirty;

    protected SubtitlesDialogBinding(Object _bindingComponent, View _root, int _localFieldCount,
        AppCompatButton applyButton, AppCompatButton cancelButton, TabLayout subtitlesTabLayout,
        ListView subtitleList) {
      super(_bindingComponent, _root, _localFieldCount);
      this.applyButton = applyButton;
      this.cancelButton = cancelButton;
      this.subtitlesTabLayout = subtitlesTabLayout;
      this.subtitleList = subtitleList;
    }

    /**
     * The concrete binding implements this; the value is the layout's only variable.
     */
    public abstract void setDirty(boolean Dirty);

    public static SubtitlesDialogBinding inflate(LayoutInflater inflater,
        ViewGroup root, boolean attachToRoot) {
      return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    /**
     * Serves callers that pass their own binding component. The resource id is fixed, so every
     * call inflates the same layout.
     */
    @Deprecated
    public static SubtitlesDialogBinding inflate(LayoutInflater inflater,
        ViewGroup root, boolean attachToRoot, Object component) {
      return (SubtitlesDialogBinding)ViewDataBinding.inflateInternal(inflater, R.layout.layout_subtitles_dlg, root, attachToRoot, component);
    }
}
