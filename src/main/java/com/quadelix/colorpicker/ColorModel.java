package com.quadelix.colorpicker;

/**
 * The channels the picker shows, one slider each. Stored in XML as the ordinal, so the order is
 * fixed: RGB gives an opaque colour, ARGB adds the alpha channel.
 */
public enum ColorModel {
    RGB("R", "G", "B"),
    ARGB("A", "R", "G", "B");

    final String[] channels;

    ColorModel(String... channels) {
        this.channels = channels;
    }

    /** Bit shift of channel i in a colour int: A 24, R 16, G 8, B 0. */
    private int shift(int i) {
        return 8 * (channels.length - 1 - i);
    }

    int channel(int color, int i) {
        return (color >> shift(i)) & 0xFF;
    }

    int withChannel(int color, int i, int value) {
        int result = (color & ~(0xFF << shift(i))) | (value << shift(i));
        return this == RGB ? result | 0xFF000000 : result;
    }
}
