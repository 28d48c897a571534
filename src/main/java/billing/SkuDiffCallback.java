package billing;

import androidx.recyclerview.widget.DiffUtil;

import com.android.billingclient.api.SkuDetails;

import app.files2.SkuItem;

import jvminternal.Intrinsics;

final class SkuDiffCallback extends DiffUtil.ItemCallback<SkuItem> {

    /**
     * Single shared instance, since the callback holds no state.
     */
    public static final SkuDiffCallback INSTANCE = new SkuDiffCallback();

    private SkuDiffCallback() { }

    /**
     * Contents count as unchanged only when the two items are equal as whole objects.
     */
    @Override
    public boolean a(SkuItem oldItem, SkuItem newItem) {
        Intrinsics.d(oldItem, "oldItem");
        Intrinsics.d(newItem, "newItem");
        return Intrinsics.areEqual(oldItem, newItem);
    }

    /**
     * Items are the same entry when their details give equal d() values. Items with no details all
     * match each other, because both sides are null.
     */
    @Override
    public boolean b(SkuItem oldItem, SkuItem newItem) {
        Intrinsics.d(oldItem, "oldItem");
        Intrinsics.d(newItem, "newItem");
        SkuDetails detailsOld = oldItem.getSkuDetails();
        String skuOld = detailsOld == null ? null : detailsOld.d();
        SkuDetails detailsNew = newItem.getSkuDetails();
        String skuNew = detailsNew == null ? null : detailsNew.d();
        return Intrinsics.areEqual(skuOld, skuNew);
    }
}
