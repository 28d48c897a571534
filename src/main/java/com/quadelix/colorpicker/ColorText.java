package com.quadelix.colorpicker;

/** A colour as text: #RRGGBB, or #AARRGGBB with alpha. */
final class ColorText {
    static String toText(int color, boolean withAlpha) {
        return withAlpha ? String.format("#%08X", color) : String.format("#%06X", color & 0xFFFFFF);
    }
}
