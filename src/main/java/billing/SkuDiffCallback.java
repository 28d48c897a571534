package billing;

import androidx.recyclerview.widget.DiffUtil;

import com.android.billingclient.api.SkuDetails;

import app.files2.SkuItem;

import kotlin.jvm.internal.Intrinsics;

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
    public boolean areContentsTheSame(SkuItem oldItem, SkuItem newItem) {
        Intrinsics.checkNotNullParameter(oldItem, "oldItem");
        Intrinsics.checkNotNullParameter(newItem, "newItem");
        return Intrinsics.areEqual(oldItem, newItem);
    }

    /**
     * Items are the same entry when their details give equal getSku() values. Items with no details all
     * match each other, because both sides are null.
     */
    @Override
    public boolean areItemsTheSame(SkuItem oldItem, SkuItem newItem) {
        Intrinsics.checkNotNullParameter(oldItem, "oldItem");
        Intrinsics.checkNotNullParameter(newItem, "newItem");
        SkuDetails detailsOld = oldItem.getSkuDetails();
        String skuOld = detailsOld == null ? null : detailsOld.getSku();
        SkuDetails detailsNew = newItem.getSkuDetails();
        String skuNew = detailsNew == null ? null : detailsNew.getSku();
        return Intrinsics.areEqual(skuOld, skuNew);
    }
}
