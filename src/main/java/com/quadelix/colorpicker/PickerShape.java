package com.quadelix.colorpicker;

/**
 * Shape of the preview circle/square in the Preference Button
 */
public enum PickerShape {

    /**
     * Shows a full circle
     */
    CIRCLE,
    /**
     * Shows a sharp square
     */
    SQUARE,
    /**
     * Shows a rounded square
     */
    ROUNDED_SQUARE;
}
