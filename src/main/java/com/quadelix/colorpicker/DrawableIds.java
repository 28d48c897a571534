/*
 * Gives the picker package its own names for four of the app's drawable resource ids.
 */
package com.quadelix.colorpicker;

import com.quadelix.lplayer.R;

final class DrawableIds {
    static final int bg_circle = R.drawable.bg_circle;
    static final int bg_square = R.drawable.bg_square;
    static final int bg_rounded_square = R.drawable.bg_rounded_square;
    static final int bg_transparent = R.drawable.bg_transparent;
}
