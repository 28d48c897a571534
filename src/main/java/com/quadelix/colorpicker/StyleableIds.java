/*
 * Gives the picker package the ChromaPreference attribute array and the indexes into it.
 */
package com.quadelix.colorpicker;

import com.quadelix.lplayer.R;

/** The picker preference's XML attributes (res/values/res_subtitles.xml). */
final class StyleableIds {
    /**
     * The indexes below are positions in this array. They are only valid with a TypedArray
     * obtained for it.
     */
    static final int[] ChromaPreference = R.styleable.ChromaPreference;
    static final int ChromaPreference_color = R.styleable.ChromaPreference_color;
    static final int ChromaPreference_colorMode = R.styleable.ChromaPreference_colorMode;
    static final int ChromaPreference_colorFormat = R.styleable.ChromaPreference_colorFormat;
    static final int ChromaPreference_shape = R.styleable.ChromaPreference_shape;
}
