/*
 * Click callback that DonateDialogFragment builds for each dialog. As a Kotlin Function1, its
 * invoke casts the argument to SkuItem, runs onSkuClicked and returns Unit.
 */
package billing;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.SkuDetails;

import app.files2.SkuItem;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

final class SkuClickHandler extends Lambda implements Function1 {

    final AlertDialog dialog;
    final DonateDialogFragment fragment;

    SkuClickHandler(AlertDialog alertDialog, DonateDialogFragment dialogFragment) {
        super(1);
        this.dialog = alertDialog;
        this.fragment = dialogFragment;
    }

    public final void onSkuClicked(SkuItem item) {
        Intrinsics.checkNotNullParameter(item, "it");
        // Dismisses before the checks below, so the dialog closes even when the item has no
        // details or the fragment has no listener.
        this.dialog.dismiss();
        SkuDetails sku = item.getSkuDetails();
        if (sku == null) { return; }
        DonateDialogFragment.InteractionListener listener = DonateDialogFragment.getInteractionListener(this.fragment);
        if (listener == null) { return; }
        listener.onSkuSelected(sku);
    }

    @Override
    public Object invoke(Object item) {
        onSkuClicked((SkuItem) item);
        return Unit.INSTANCE;
    }
}
