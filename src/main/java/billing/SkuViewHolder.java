/*
 * Holds one donation row. bind gives the data-binding layout both the item and this holder, so the
 * layout can reach getOnItemClicked, the adapter's shared callback.
 */
package billing;

import androidx.recyclerview.widget.RecyclerView;

import app.databinding.DonateItemDialogBinding;
import app.files2.SkuItem;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

public final class SkuViewHolder extends RecyclerView.ViewHolder {

    private final DonateItemDialogBinding binding;
    private final Function1<SkuItem, Unit> onItemClicked;

    public SkuViewHolder(DonateItemDialogBinding binding, Function1<? super SkuItem,
            Unit> onItemClicked) {
        super(binding.getRoot());
        this.binding = binding;
        // Unchecked cast narrows the wildcard so the getter can return a plain Function1 type.
        this.onItemClicked = (Function1<SkuItem, Unit>) onItemClicked;
    }

    public final void bind(SkuItem sku) {
        Intrinsics.checkNotNullParameter(sku, "sku");
        // The holder itself is set as the view model; that is how getOnItemClicked is made
        // available to the layout alongside the item.
        binding.setViewModel(this);
        binding.setDonateItem(sku);
    }

    public final Function1<SkuItem, Unit> getOnItemClicked() {
        return this.onItemClicked;
    }
}
