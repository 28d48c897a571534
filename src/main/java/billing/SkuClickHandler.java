package billing;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.SkuDetails;

import app.files2.SkuItem;

import functions.LongAction;

import jvminternal.Intrinsics;
import jvminternal.Lambda;

import kotlinbase.ItemResult;

/**
 * Click action for an SKU row. invoke casts its argument to SkuItem, so any other argument type
 * throws.
 */
final class SkuClickHandler extends Lambda implements LongAction {

    final AlertDialog dialog;
    final DonateDialogFragment fragment;

    SkuClickHandler(AlertDialog alertDialog, DonateDialogFragment dialogFragment) {
        super(1);
        this.dialog = alertDialog;
        this.fragment = dialogFragment;
    }

    public final void onSkuClicked(SkuItem item) {
        Intrinsics.d(item, "it");
        // Dismissed first, so the dialog closes even when the item has no details or no listener
        // is attached.
        this.dialog.dismiss();
        SkuDetails sku = item.getSkuDetails();
        if (sku == null) { return; }
        DonateDialogFragment.InteractionListener listener = DonateDialogFragment.getInteractionListener(this.fragment);
        if (listener == null) { return; }
        listener.onSkuSelected(sku);
    }

    @Override
    public Object invoke(Object p1) {
        onSkuClicked((SkuItem) p1);
        return ItemResult.INSTANCE;
    }
}
