package com.quadelix.colorpicker;

/**
 * Number format of a color value.
 */

public enum ColorFormat {
    DECIMAL(0),
    HEX(1);

    ColorFormat(int value) {
    }

    /**
     * Only 1 maps to HEX. Every other value, out-of-range ones included, yields DECIMAL.
     */
    public static ColorFormat fromValue(int val) {
        if (val == 1) {
            return HEX;
        }

        return DECIMAL;
    }
}
