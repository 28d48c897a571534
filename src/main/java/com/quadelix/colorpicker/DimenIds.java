/*
 * Gives the picker package names for two app dimension ids.
 */
package com.quadelix.colorpicker;

import com.quadelix.lplayer.R;

final class DimenIds {
    static final int preview_size = R.dimen.preview_size;
    static final int preview_corner_radius = R.dimen.preview_corner_radius;
}
