package billing;

import androidx.recyclerview.widget.RecyclerView;

import app.databinding.DonateItemDialogBinding;
import app.files2.SkuItem;

import functions.LongAction;

import jvminternal.Intrinsics;

import kotlinbase.ItemResult;

public final class SkuViewHolder extends RecyclerView.ViewHolder {

    private final DonateItemDialogBinding binding;
    private final LongAction<SkuItem, ItemResult> onItemClicked;

    public SkuViewHolder(DonateItemDialogBinding binding, LongAction<? super SkuItem,
            ItemResult> onItemClicked) {
        super(binding.getRoot());
        this.binding = (DonateItemDialogBinding) binding;
        // Unchecked cast narrows the wildcard so the getter can return a plain LongAction type.
        this.onItemClicked = (LongAction<SkuItem, ItemResult>) onItemClicked;
    }

    public final void bind(SkuItem sku) {
        Intrinsics.d(sku, "sku");
        // The holder itself is the layout's view model, letting the layout reach getOnItemClicked.
        // The item is set after it.
        binding.setViewModel(this);
        binding.setDonateItem(sku);
    }

    public final LongAction<SkuItem, ItemResult> getOnItemClicked() {
        return this.onItemClicked;
    }
}
