/*
 * Binds one donation row in which a single TextView shows the donate label with the item's price.
 * Once the item is purchased, the view is disabled and shows a check icon; clicks go to the view
 * holder's item callback. Each setter stores a variable, sets its dirty bit and requests a rebind.
 * executeBindings later takes and clears the bits under the lock and updates only the views those
 * bits cover. Clicks read both variables at click time, so the listener is attached only on full
 * invalidation.
 */
package app.databinding;

import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.android.billingclient.api.SkuDetails;
import com.quadelix.lplayer.R;

import androidx.databinding.adapters.TextViewBindingAdapter;

import app.files2.SkuItem;

import billing.SkuViewHolder;


import callback.ViewClickListener;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import androidx.appcompat.content.res.AppCompatResources;

public class DonateItemDialogBindingImpl extends DonateItemDialogBinding implements ViewClickListener.ClickHandler {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    /**
     * Bits: 0x1 is the view model, 0x2 the item and 0x4 a full invalidation; 0x8 and 0x10 record
     * the not-purchased or purchased branch during a pass. Starts with all bits set until
     * invalidateAll replaces it with 0x4.
     */
    private long mDirtyFlags = -1L;

    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    private final TextView donateText;
    private final android.view.View.OnClickListener clickListener;

    public DonateItemDialogBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }
    private DonateItemDialogBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            );
        this.donateText = (TextView) bindings[0];
        this.donateText.setTag(null);
        setRootTag(root);
        // Source id 1 is handed back to onClick, which does not look at it.
        clickListener = new ViewClickListener(this, 1);
       invalidateAll();
    }

    @Override
    public void setViewModel(SkuViewHolder ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Only bit 0x1 is set, and executeBindings tests 0x6 and 0x4. A new view model alone
            // therefore updates no view; the next click picks it up.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    @Override
    public void setDonateItem(SkuItem DonateItem) {
        this.mDonateItem = DonateItem;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        // Property id 3 is the same id that setVariable routes to this setter.
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    /**
     * Does nothing when the view model or its callback is null; the item is passed on even when it
     * is null.
     */
    @Override
    public final void onClick(int sourceId, android.view.View callbackArg_0) {

        // viewModel
        SkuViewHolder viewModel = mViewModel;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;
        // donateItem
        SkuItem donateItem = mDonateItem;



        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {



            Function1<SkuItem, Unit> onItemClicked = viewModel.getOnItemClicked();
            // viewModel.onItemClicked != null
            boolean viewModelOnItemClickedJavaLangObjectNull = false;
            viewModelOnItemClickedJavaLangObjectNull = (onItemClicked) != (null);
            if (viewModelOnItemClickedJavaLangObjectNull) {


                Unit res = onItemClicked.invoke((donateItem));
            }
        }
    }

    @Override
    protected void executeBindings() {
        // The snapshot and the reset happen in one locked step. Bits that a setter sets meanwhile
        // are kept for the next pass instead of being wiped.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // donateItem
        SkuItem donateItem = mDonateItem;
        // donateItem.skuDetails
        SkuDetails donateItemSkuDetails = null;
        // donateItem.skuDetails text shown after the label
        java.lang.String donateItemSkuDetailsSku = null;
        // donateItem.isPurchased
        boolean donateItemIsPurchased = false;
        // String.format(@string/ph_space_2s, @string/donate, sku text)
        java.lang.String formattedDonateText = null;
        // donateItem.isPurchased ? @drawable/ic_baseline_check_24 : @null
        android.graphics.drawable.Drawable donateItemIsPurchasedCheckDrawable = null;
        // donateItem.isPurchased ? false : true
        boolean donateItemIsPurchasedFalseTrue3 = false;
        // @string/ph_space_2s
        java.lang.String stringPhSpace2s = null;


        // 0x6 covers a new item (0x2) or a full invalidation (0x4). Example: after setDonateItem
        // alone, dirtyFlags is 0x2, so the text, enabled state and icon are recomputed but the
        // click listener is not set again.
        if ((dirtyFlags & 0x6L) != 0) {
            // With a null item, the price stays null and isPurchased stays false, so the row shows
            // as enabled with no icon. The null price is handed to String.format as it is.
            if ((donateItem) != (null)) {


                donateItemSkuDetails = donateItem.getSkuDetails();

                donateItemIsPurchased = donateItem.isPurchased();
            }
            // Records the branch taken: 0x10 when purchased, 0x8 when not.
            dirtyFlags |= (donateItemIsPurchased) ? (0x10L) : (0x8L);
            // read donateItem.skuDetails != null ? donateItem.skuDetails.price : null
            donateItemSkuDetailsSku = (donateItemSkuDetails) != (null) ? (donateItemSkuDetails.getPrice()) : (null);
            // read donateItem.isPurchased ? false : true
            donateItemIsPurchasedFalseTrue3 = (donateItemIsPurchased) ? (false) : (true);
            // read donateItem.isPurchased ? @drawable/ic_baseline_check_24 : @null
            donateItemIsPurchasedCheckDrawable = (donateItemIsPurchased) ? (AppCompatResources.getDrawable(this.donateText.getContext(), R.drawable.ic_baseline_check_24)) : (null);
            // read @string/ph_space_2s
            stringPhSpace2s = donateText.getResources().getString(R.string.ph_space_2s);
            // read String.format(@string/ph_space_2s, @string/donate, sku text)
            formattedDonateText = String.format(stringPhSpace2s, donateText.getResources().getString(R.string.donate), donateItemSkuDetailsSku);
        }
        // A purchased item is disabled, so a disabled view stops firing clicks, and it gets the
        // check drawable at the start. An unpurchased one is enabled and has its start drawable
        // cleared.
        if ((dirtyFlags & 0x6L) != 0) {

            this.donateText.setEnabled(donateItemIsPurchasedFalseTrue3);
            TextViewBindingAdapter.setText(this.donateText, formattedDonateText);
            TextViewBindingAdapter.setDrawableStart(this.donateText, donateItemIsPurchasedCheckDrawable);
        }
        // The listener object never changes, so it is attached only on full invalidation, which
        // the constructor triggers.
        if ((dirtyFlags & 0x4L) != 0) {

            this.donateText.setOnClickListener(clickListener);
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

    /**
     * Sets only 0x4, which passes both the 0x6 and the 0x4 tests in executeBindings, so every view
     * is refreshed.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 4;
        }
        requestRebind();
    }

    /**
     * Ids 2 and 3 route to the typed setters, and a value of the wrong type makes the cast throw
     * ClassCastException. Any other id returns false, so the caller knows the value was not
     * consumed.
     */
    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId == 2) {
            setViewModel((SkuViewHolder) variable);
        } else if (variableId == 3) {
            setDonateItem((SkuItem) variable);
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

}
