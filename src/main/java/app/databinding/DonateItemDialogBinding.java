/*
 * Declares the binding for one donation row layout with two variables: the SKU item shown and the
 * view holder whose click callback receives that item. Subclasses store each one through the
 * abstract setters. The static inflate overloads load layout_donate_item_dlg, and the short one
 * supplies the default binding component.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.ViewDataBinding;

import com.quadelix.lplayer.R;

import app.files2.SkuItem;

import billing.SkuViewHolder;

public abstract class DonateItemDialogBinding extends ViewDataBinding {

    /**
     * The subclass reads this field at bind time and again on each click, so replacing it changes
     * what a later click passes.
     */
    protected SkuItem mDonateItem;
    protected SkuViewHolder mViewModel;

    protected DonateItemDialogBinding(Object _bindingComponent, View _root, int _localFieldCount
        ) {
        super(_bindingComponent, _root, _localFieldCount);
    }

    public abstract void setDonateItem(SkuItem DonateItem);

    public abstract void setViewModel(SkuViewHolder ViewModel);

    public static DonateItemDialogBinding inflate(LayoutInflater inflater,
            ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static DonateItemDialogBinding inflate(LayoutInflater inflater,
            ViewGroup root, boolean attachToRoot, Object component) {
        return (DonateItemDialogBinding)ViewDataBinding.inflateInternal(inflater, R.layout.layout_donate_item_dlg, root, attachToRoot, component);
    }
}
