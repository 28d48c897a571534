/*
 * Shows a donation dialog listing purchasable items, backed by a host context that must implement
 * InteractionListener. onAttach stores that host. onCreateDialog reads the dark-theme flag that
 * Companion.newInstance put in the arguments, asks the host for its items, and sorts them with
 * unpurchased ones first. It then builds an AlertDialog around a list and a progress bar counting
 * purchases. Item clicks go through SkuClickHandler, which reads the stored listener via
 * getInteractionListener, so onAttach must run before the dialog is created for clicks to reach
 * the host.
 */
package billing;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.SkuDetails;
import com.quadelix.lplayer.R;

import app.ads.Logs;
import app.ads.ToastUtil;
import app.databinding.DonateDialogBinding;
import app.files2.SkuItem;

import androidx.core.os.BundleKt;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;

public final class DonateDialogFragment extends DialogFragment {

    public static final Companion Companion = new Companion(null);

    /**
     * Also prefixes the argument key below and is what Companion.getTag returns.
     */
    private static final String TAG = Logs.Companion.tagOf(DonateDialogFragment.class);

    /**
     * Derived from TAG so the key is specific to this class; newInstance writes it and
     * onCreateDialog reads it.
     */
    private static final String darkThemeArgKey = TAG + ".ARG_DARK_THEME";

    /**
     * Null until onAttach runs; onCreateDialog treats a null listener the same as having no items.
     */
    private InteractionListener interactionListener;
    private boolean darkTheme;



    /**
     * Static accessor that lets SkuClickHandler, a separate class, reach the private listener;
     * returns null if the fragment was never attached.
     */
    public static final InteractionListener getInteractionListener(DonateDialogFragment fragment) {
        return fragment.interactionListener;
    }



    @Override
    public void onAttach(Context context) {
        // The try/catch lets the plain checked Exception thrown for a host without
        // InteractionListener escape through sneakyThrow, even though onAttach declares no checked
        // exceptions.
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            super.onAttach(context);

            if (!(context instanceof InteractionListener)) {
                throw new Exception("InteractionListener implementation is needed");
            }

            this.interactionListener = (InteractionListener) context;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }



    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Missing arguments mean light theme; the style id 0 used below then makes the builder
        // resolve the context's default alert dialog theme.
        this.darkTheme = args == null ? false : args.getBoolean(darkThemeArgKey);

        InteractionListener listener = this.interactionListener;
        List<SkuItem> unsortedSkuItems = listener == null ?
                null :
                listener.getSkus();
        // Kotlin's compareValues on Booleans orders false before true, so unpurchased items come
        // first; sortedWith is stable, so the host's order is kept within each group.
        List<SkuItem> skuItems = unsortedSkuItems == null ?
                null :
                CollectionsKt.sortedWith(unsortedSkuItems, new SkuComparator<SkuItem>());

        DonateDialogBinding binding = DonateDialogBinding.inflate(getLayoutInflater(), null, false);
        Intrinsics.checkNotNullExpressionValue(binding, "inflate(layoutInflater, null, false)");

        AlertDialog.Builder dialogUiBuilder = new AlertDialog.Builder(requireContext(),
                this.darkTheme ? R.style.CustomDialog : 0)
                .setTitle(R.string.support_app)
                .setView(binding.getRoot())
                .setIcon(R.drawable.charity)
                .setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = dialogUiBuilder.create();
        Intrinsics.checkNotNullExpressionValue(dialog,
                "Builder(requireContext()\u2026               }.create()");

        // A null or empty list is treated as still loading: the toast is shown and the dialog is
        // still returned, only without items or progress.
        if (skuItems == null || skuItems.isEmpty()) {
            ToastUtil.instance.showLong(requireContext(), R.string.purchase_info_loading_text);
        }
        else {
            ToastUtil.instance.cancel();

            LayoutInflater layoutInflater = getLayoutInflater();
            Intrinsics.checkNotNullExpressionValue(layoutInflater, "layoutInflater");
            // A click dismisses this dialog and forwards the item's SkuDetails to the listener.
            SkuClickHandler onSkuClicked = new SkuClickHandler(dialog, this);
            SkuAdapter adapter = new SkuAdapter(layoutInflater, onSkuClicked);
            binding.donationItems.setAdapter(adapter);
            adapter.submitList(skuItems);

            ProgressBar progressBar = binding.donationLevelProgress;
            // Progress counts purchased items out of all items; for example, 5 items with 2
            // purchased gives progress 2 of max 5.
            progressBar.setMax(skuItems.size());
            int valuesDonated = 0;
            if (!skuItems.isEmpty()) {
                Iterator<SkuItem> iterator = skuItems.iterator();
                while (iterator.hasNext()) {
                    SkuItem item = iterator.next();
                    boolean isPurchased = item.isPurchased();
                    // The counter is incremented only for purchased items. The negative check
                    // guards against int overflow, which cannot occur here because the count never
                    // exceeds the list size.
                    if (isPurchased && ++valuesDonated < 0) {
                        CollectionsKt.throwCountOverflow();
                    }
                }
            }
            progressBar.setProgress(valuesDonated);
        }

        return dialog;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }



    /**
     * The hosting context must implement this: getSkus supplies the list when the dialog is
     * created, and onSkuSelected receives the details of a tapped item that has them.
     */
    public interface InteractionListener {
        List<SkuItem> getSkus();
        void onSkuSelected(SkuDetails sku);
    }



    public static final class Companion {

        private Companion() { }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Kotlin default-argument bridge: when bit 0 of mask is set the caller omitted darkTheme,
         * so false is used; for example, mask 1 ignores the passed value.
         */
        public static DonateDialogFragment newInstance$default(Companion companion, boolean darkTheme,
                                                              int mask, Object marker) {
            return companion.newInstance((mask & 1) != 0 ? false : darkTheme);
        }

        public final String getTag() {
            return DonateDialogFragment.TAG;
        }

        public final DonateDialogFragment newInstance(boolean darkTheme) {
            DonateDialogFragment dialog = new DonateDialogFragment();
            // The flag travels in the arguments Bundle, so it survives fragment re-creation and
            // onCreateDialog can read it back.
            Bundle args = BundleKt.bundleOf(
                    TuplesKt.to(DonateDialogFragment.darkThemeArgKey, darkTheme)
            );
            dialog.setArguments(args);
            return dialog;
        }
    }
}
