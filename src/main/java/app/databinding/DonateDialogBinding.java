/*
 * Exposes the donation dialog's item list and level progress bar as typed fields and inflates
 * layout_donate_dlg into a binding. The short inflate overload supplies the default binding
 * component and delegates to the deprecated overload. That overload passes the fixed layout id to
 * ViewDataBinding.inflateInternal and casts the result to this type.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.quadelix.lplayer.R;

public abstract class DonateDialogBinding extends ViewDataBinding {

    public final RecyclerView donationItems;

    public final ProgressBar donationLevelProgress;

    protected DonateDialogBinding(Object _bindingComponent, View _root, int _localFieldCount,
        RecyclerView donationItems, ProgressBar donationLevelProgress, TextView donationLevelText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.donationItems = donationItems;
        this.donationLevelProgress = donationLevelProgress;
    }

    /**
     * root may be null only when attachToRoot is false, as LayoutInflater requires; that inflates
     * the dialog content detached.
     */
    public static DonateDialogBinding inflate(LayoutInflater inflater,
            ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static DonateDialogBinding inflate(LayoutInflater inflater,
            ViewGroup root, boolean attachToRoot, Object component) {
        return (DonateDialogBinding)ViewDataBinding.inflateInternal(inflater, R.layout.layout_donate_dlg, root, attachToRoot, component);
    }
}
