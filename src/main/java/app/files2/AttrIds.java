/*
 * Keeps three fixed int arrays of attribute ids as public constants; since Java arrays are
 * mutable, writing to an element changes it for every reader.
 */
package app.files2;

/** Attribute id arrays. */
public final class AttrIds {

    public static final int[] VIEW_ATTRS = {2130968619, 2130968620, 2130968665, 2130968701, 2130969333, 2130969334, 2130969388,
            2130969389, 2130969390, 2130969391, 2130969602, 2130969622};

    public static final int[] SINGLE_ATTR = {2130969467};

    public static final int[] EXTRA_ATTRS = {2130968908, 2130968909, 2130968913, 2130968916};
}
