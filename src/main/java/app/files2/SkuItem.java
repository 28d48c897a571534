/*
 * Holds one purchasable billing item: a fixed sku string, its SkuDetails, which may be null, and a
 * purchased flag. The details and the flag can be updated after construction, and equality and
 * hashing cover all three fields, with toString labelled "Sku".
 */
package app.files2;

import com.android.billingclient.api.SkuDetails;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SkuItem {

    private final String sku;
    private SkuDetails skuDetails;
    private boolean purchased;

    public SkuItem(String sku, SkuDetails skuDetails, boolean purchased) {
        this.sku = sku;
        this.skuDetails = skuDetails;
        this.purchased = purchased;
    }

    // Bits in mask select arguments that fall back to their defaults (no details, not purchased).
    public SkuItem(String sku, SkuDetails skuDetails, boolean purchased, int mask, DefaultConstructorMarker marker) {
        // Bit 2 drops skuDetails to null and bit 4 forces purchased to false; for example mask 6
        // gives (sku, null, false), while mask 2 keeps the purchased argument.
        this(sku, (mask & 2) != 0 ? null : skuDetails, (mask & 4) != 0 ? false : purchased);
    }

    public final boolean isPurchased() {
        return purchased;
    }

    public final SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public final void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public final void setSkuDetails(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SkuItem)) {
            return false;
        }
        SkuItem item = (SkuItem) other;
        // areEqual compares with null handled, so two items whose details are both null still
        // match on that field.
        if (!Intrinsics.areEqual(sku, item.sku)) {
            return false;
        }
        if (!Intrinsics.areEqual(skuDetails, item.skuDetails)) {
            return false;
        }
        return purchased == item.purchased;
    }

    @Override
    public int hashCode() {
        // Fields are combined with a multiplier of 31, and sku must be non-null or this throws
        // NullPointerException.
        int result = sku.hashCode() * 31;
        // A null skuDetails adds 0. Because skuDetails and purchased can be changed through the
        // setters, the hash changes too, so an item should not be mutated while it sits in a
        // hash-based set or map.
        result = (result + (skuDetails == null ? 0 : skuDetails.hashCode())) * 31;
        int purchasedHash = purchased ? 1 : 0;
        // purchased adds 1 when true and 0 when false.
        return result + (purchasedHash != 0 ? 1 : purchasedHash);
    }

    @Override
    public String toString() {
        return "Sku(sku=" + sku + ", skuDetails=" + skuDetails + ", purchased=" + purchased + ')';
    }

}
