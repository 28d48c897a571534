package com.quadelix.colorpicker;

/** Told how a ChromaDialog ended: the picked colour on OK, the initial one otherwise. */
public interface ColorSelectionListener {
    void onColorConfirmed(int color);

    void onColorDismissed(int color);
}
