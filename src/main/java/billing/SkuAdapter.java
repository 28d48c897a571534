/*
 * RecyclerView adapter for the donation rows. List changes are diffed with SkuDiffCallback. Each
 * view holder gets a DonateItemDialogBinding inflated with the stored inflater, plus the shared
 * click callback. Binding a position hands that item to its holder.
 */
package billing;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ListAdapter;

import app.databinding.DonateItemDialogBinding;
import app.files2.SkuItem;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

public final class SkuAdapter extends ListAdapter<SkuItem, SkuViewHolder> {

    private final LayoutInflater inflater;
    private final Function1<SkuItem, Unit> onItemClicked;

    public SkuAdapter(LayoutInflater inflater, Function1<? super SkuItem,
            Unit> onItemClicked) {
        super(SkuDiffCallback.INSTANCE);
        this.inflater = inflater;
        // Unchecked cast from the wildcard type, so the same callback can be passed unchanged to
        // every holder.
        this.onItemClicked = (Function1<SkuItem, Unit>) onItemClicked;
    }

    @Override
    public void onBindViewHolder(SkuViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        SkuItem item = getItem(position);
        Intrinsics.checkNotNullExpressionValue(item, "getItem(position)");
        holder.bind(item);
    }

    @Override
    public SkuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        DonateItemDialogBinding binding = DonateItemDialogBinding.inflate(
                this.inflater,
                parent,
                false
        );
        Intrinsics.checkNotNullExpressionValue(binding,
                "inflate(\n               \u2026      false\n            )");
        return new SkuViewHolder(binding, this.onItemClicked);
    }

}
