package billing;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ListAdapter;

import app.databinding.DonateItemDialogBinding;
import app.files2.SkuItem;

import functions.LongAction;

import jvminternal.Intrinsics;

import kotlinbase.ItemResult;

/**
 * Lists arrive through submitList and are diffed against the previous list by SkuDiffCallback.
 */
public final class SkuAdapter extends ListAdapter<SkuItem, SkuViewHolder> {

    private final LayoutInflater inflater;
    private final LongAction<SkuItem, ItemResult> onItemClicked;

    public SkuAdapter(LayoutInflater inflater, LongAction<? super SkuItem,
            ItemResult> onItemClicked) {
        // Rows match by the SKU identifier and are rebound when the items differ as objects.
        super(SkuDiffCallback.INSTANCE);
        this.inflater = inflater;
        this.onItemClicked = (LongAction<SkuItem, ItemResult>) onItemClicked;
    }

    @Override
    public void onBindViewHolder(SkuViewHolder holder, int position) {
        Intrinsics.d(holder, "holder");
        Object item = b(position);
        Intrinsics.c(item, "getItem(position)");
        holder.bind((SkuItem) item);
    }

    @Override
    public SkuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.d(parent, "parent");
        DonateItemDialogBinding binding = DonateItemDialogBinding.inflate(
                this.inflater,
                parent,
                false
        );
        Intrinsics.c(binding,
                "inflate(\n               \u2026      false\n            )");
        return new SkuViewHolder(binding, this.onItemClicked);
    }

}
