/*
 * Gives the picker package names for two app view ids.
 */
package com.quadelix.colorpicker;

import com.quadelix.lplayer.R;

final class ViewIds {
    static final int chroma_preview = R.id.chroma_preview;
    static final int chroma_shape = R.id.chroma_shape;
}
