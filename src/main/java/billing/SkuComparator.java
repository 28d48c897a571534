/*
 * Orders SKU items by purchase state alone, unpurchased before purchased; items in the same state
 * compare as equal.
 */
package billing;

import app.files2.SkuItem;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

public final class SkuComparator<T> implements Comparator<SkuItem> {

    @Override
    public final int compare(SkuItem itemA, SkuItem itemB) {
        return ComparisonsKt.compareValues(itemA.isPurchased(), itemB.isPurchased());
    }
}
