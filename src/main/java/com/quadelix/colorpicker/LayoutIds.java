/*
 * Gives the picker package one of the app's layout resource ids.
 */
package com.quadelix.colorpicker;

import com.quadelix.lplayer.R;

final class LayoutIds {
    static final int preference_widget_chroma = R.layout.preference_widget_chroma;
}
