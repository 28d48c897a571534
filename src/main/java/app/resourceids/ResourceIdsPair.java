/*
 * Exposes two fixed integer resource ids as compile-time constants, inlined wherever referenced.
 */
package app.resourceids;

public final class ResourceIdsPair {
    public static final int firstResourceId  = 2131493006;
    public static final int secondResourceId = 2131493054;
}
