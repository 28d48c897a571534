/*
 * Builder packs the initial colour, model and format into the fragment's arguments. onCreateDialog
 * reads them back and builds the layout in code: a preview strip above one row per channel. Each
 * slider move rewrites that channel in the working colour and repaints the preview and the value
 * text. The working colour survives recreation through the saved state, while the initial colour
 * stays in the arguments for onCancel. The listener is a plain field, so it must be set again on a
 * recreated fragment.
 */
package com.quadelix.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A colour picker: a preview and one 0-255 slider per channel of its ColorModel, values shown in
 * its ColorFormat. OK reports the picked colour, Cancel or back the initial one.
 */
public class ChromaDialog extends DialogFragment {
    /**
     * One key with two uses: the initial colour in the arguments and the working colour in the
     * saved state.
     */
    private static final String ARG_COLOR = "color";
    private static final String ARG_MODEL = "colorModel";
    private static final String ARG_FORMAT = "colorFormat";

    private ColorSelectionListener listener;
    private int color;

    public static class Builder {
        private int initialColor = 0xFF808080;
        private ColorModel colorModel = ColorModel.RGB;
        private ColorFormat colorFormat = ColorFormat.DECIMAL;

        public Builder initialColor(int initialColor) {
            this.initialColor = initialColor;
            return this;
        }

        public Builder colorModel(ColorModel colorModel) {
            this.colorModel = colorModel;
            return this;
        }

        public Builder colorFormat(ColorFormat colorFormat) {
            this.colorFormat = colorFormat;
            return this;
        }

        public ChromaDialog create() {
            Bundle args = new Bundle();
            args.putInt(ARG_COLOR, initialColor);
            // Model and format travel as ordinals, so reordering either enum changes what existing
            // arguments mean.
            args.putInt(ARG_MODEL, colorModel.ordinal());
            args.putInt(ARG_FORMAT, colorFormat.ordinal());
            ChromaDialog dialog = new ChromaDialog();
            dialog.setArguments(args);
            return dialog;
        }
    }

    public void setColorListener(ColorSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // Saved state wins over the arguments, so after recreation the sliders keep their edits
        // instead of restarting from the initial colour.
        color = (savedInstanceState != null ? savedInstanceState : args).getInt(ARG_COLOR);
        ColorModel model = ColorModel.values()[args.getInt(ARG_MODEL)];
        boolean hex = ColorFormat.values()[args.getInt(ARG_FORMAT)] == ColorFormat.HEX;
        Context context = requireContext();
        // Padding of 16 dp in pixels. For example, at density 2 it is 32 px, which makes the
        // preview 96 px tall.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, 0);
        View preview = new View(context);
        preview.setBackgroundColor(color);
        root.addView(preview, LinearLayout.LayoutParams.MATCH_PARENT, 3 * pad);
        for (int i = 0; i < model.channels.length; i++) {
            final int channel = i;
            LinearLayout row = new LinearLayout(context);
            TextView label = new TextView(context);
            label.setText(model.channels[i]);
            TextView value = new TextView(context);
            value.setMinEms(2);
            SeekBar bar = new SeekBar(context);
            bar.setMax(255);
            // Starting value of the slider. For example, RGB with 0xFF336699 and i = 1 shifts by 8
            // and masks to 0x66, which is 102.
            bar.setProgress(model.channel(color, i));
            value.setText(text(hex, bar.getProgress()));
            // The listener is attached after setProgress, so filling in the start value does not
            // rewrite the colour.
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    color = model.withChannel(color, channel, progress);
                    value.setText(text(hex, progress));
                    preview.setBackgroundColor(color);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            row.addView(label);
            // Zero width with weight 1 makes the bar take the space left between the label and the
            // value.
            row.addView(bar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(value);
            root.addView(row);
        }
        return new AlertDialog.Builder(context)
                .setView(root)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (listener != null) listener.onColorConfirmed(color);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onCancel(dialog))
                .create();
    }

    private static String text(boolean hex, int value) {
        // For example, 10 shows as "0A" in hex and as "10" in decimal.
        return hex ? String.format("%02X", value) : String.valueOf(value);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Reports the colour from the arguments, not the edited one.
        if (listener != null) listener.onColorDismissed(requireArguments().getInt(ARG_COLOR));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key that onCreateDialog prefers when state is restored.
        outState.putInt(ARG_COLOR, color);
    }
}
