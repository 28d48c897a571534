/*
 * Exposes one fixed integer resource id as a compile-time constant, inlined by callers.
 */
package app.resourceids;

public final class ResourceIdsSingle {
    public static final int resourceId = 2131099698;
}
