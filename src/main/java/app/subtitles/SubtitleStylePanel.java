/*
 * Shows the subtitle style panel and wires its controls to either the primary or the secondary
 * subtitle view. Starting values come from AppSettings, and user changes go both to the chosen
 * SubtitleView and back to AppSettings. The constructor and refresh both run bindControls, which
 * makes the panel visible, fills each control from the settings for the chosen view and attaches
 * fresh listeners that capture that choice. The tab bar is built only on the first bind, and
 * choosing a tab calls refresh with the other view. Seek bars preview while moving and save when
 * the drag ends, while the check box, spinner and colour dialogs save at once.
 */
package app.subtitles;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;
import com.quadelix.lplayer.R;
import com.quadelix.lplayer.ui.SubtitleView;

import androidx.core.content.ContextCompat;
import com.quadelix.colorpicker.ColorModel;
import app.databinding.PlayerBinding;
import app.databinding.SubtitleStyleBinding;
import app.files2.AppSettings;
import app.files2.AppUtils;
import androidx.core.graphics.ColorUtils;
import com.quadelix.colorpicker.ChromaDialog;
import com.quadelix.colorpicker.ColorSelectionListener;

import kotlin.jvm.internal.Intrinsics;

public final class SubtitleStylePanel {

    /**
     * Each reference argument is checked with Intrinsics, which throws on null, and the controls
     * are bound at once, so a new panel is visible and live as soon as it is built.
     */
    public SubtitleStylePanel(Context context, PlayerBinding binding, SubtitleView subView, SubtitleView subSecView, boolean secondary, FragmentManager fm, Runnable hideControls) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(binding, "binding");
        Intrinsics.checkNotNullParameter(subView, "subView");
        Intrinsics.checkNotNullParameter(subSecView, "subSecView");
        Intrinsics.checkNotNullParameter(fm, "fm");
        Intrinsics.checkNotNullParameter(hideControls, "hideControls");
        bindControls(context, binding, subView, subSecView, secondary, fm, hideControls);
    }

    /**
     * Rebinds an existing panel without creating a new one; the tab listener calls this with the
     * selected tab's view choice.
     */
    public static final void refresh(SubtitleStylePanel panel, Context context, PlayerBinding binding, SubtitleView subView, SubtitleView subSecView, boolean secondary, FragmentManager fm, Runnable hideControls) {
        panel.bindControls(context, binding, subView, subSecView, secondary, fm, hideControls);
    }

    private final void bindControls(
            final Context context,
            final PlayerBinding binding,
            final SubtitleView subView,
            final SubtitleView subSecView,
            final boolean secondary,
            final FragmentManager fm,
            final Runnable hideControls) {

        // The view is chosen once per bind: false gives subView and true gives subSecView. The
        // listeners set below capture this choice and replace those of the previous bind, so later
        // changes go to this view.
        SubtitleView target = !secondary ? subView : subSecView;
        final SubtitleStyleBinding subStyle = binding.layoutSubStyle;
        Intrinsics.checkNotNullExpressionValue(subStyle, "binding.subStyle");

        // --- Panel sichtbar machen
        subStyle.getRoot().setVisibility(View.VISIBLE);

        // Close
        subStyle.subStyleClose.setOnClickListener(v -> hideStylePanel(subStyle, v));

        // --- Tabs (einmalig initialisieren)
        TabLayout tabLayout = binding.layoutSubStyle.subtitlesTabLayout;
        Intrinsics.checkNotNullExpressionValue(tabLayout, "binding.subStyle.subtitlesTabLayout");
        // Tabs and their listener are added only while the bar is empty, so repeated binds do not
        // stack duplicate tabs or listeners. As a result, the listener keeps the context, views,
        // fragment manager and callback from the first bind.
        if (tabLayout.getTabCount() == 0) {
            tabLayout.addTab(tabLayout.newTab().setText(context.getString(R.string.subtitles_number_text, 1)));
            tabLayout.addTab(tabLayout.newTab().setText(context.getString(R.string.subtitles_number_text, 2)));
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override // com.google.android.material.tabs.TabLayout.OnTabSelectedListener
                public void onTabReselected(TabLayout.Tab tab) {
                    Intrinsics.checkNotNullParameter(tab, "tab");
                }

                @Override // com.google.android.material.tabs.TabLayout.OnTabSelectedListener
                public void onTabSelected(TabLayout.Tab tab) {
                    Intrinsics.checkNotNullParameter(tab, "tab");
                    // Wenn Tab != 0 => Secondary View
                    refresh(SubtitleStylePanel.this, context, binding, subView, subSecView, tab.getPosition() != 0, fm, hideControls);
                }

                @Override // com.google.android.material.tabs.TabLayout.OnTabSelectedListener
                public void onTabUnselected(TabLayout.Tab tab) {
                    Intrinsics.checkNotNullParameter(tab, "tab");
                }
            });
        }

        // --- Font-Size
        SeekBar fontSizeSeekBar = subStyle.fontSizeSeekBar;
        Intrinsics.checkNotNullExpressionValue(fontSizeSeekBar, "subStyleLayout.fontSizeSeekBar");
        // Clearing the listener first stops setProgress below from firing the previous bind's
        // listener, which would push this view's stored size into the previously chosen view.
        fontSizeSeekBar.setOnSeekBarChangeListener(null);
        float initialFontSize = AppSettings.getTextSize(secondary);
        // The stored size is passed to AppUtils.interpolate with the bounds 0.02 and 0.05 and the
        // bar range 0 to 100. onProgressChanged passes the same bounds in swapped order to turn
        // progress back into a size.
        fontSizeSeekBar.setProgress((int) AppUtils.interpolate(0.02f, initialFontSize, 0.05f, 0f, 100f));
        fontSizeSeekBar.getProgressDrawable().setColorFilter(
                new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.MULTIPLY)
        );
        fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Seeded from settings, so a touch that ends without any move saves the stored value
            // unchanged.
            private float currentFontSize = AppSettings.getTextSize(secondary);

            @Override // android.widget.SeekBar.OnSeekBarChangeListener
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Intrinsics.checkNotNullParameter(seekBar, "seekBar");
                float newSize = AppUtils.interpolate(0f, progress, 100f, 0.02f, 0.05f);
                currentFontSize = newSize;
                // Each move resizes the subtitle at once. The setting is written only in
                // onStopTrackingTouch, so mid-drag values and later programmatic progress changes
                // are never saved by this listener.
                target.setTextSize(newSize);
            }

            @Override // android.widget.SeekBar.OnSeekBarChangeListener
            public void onStartTrackingTouch(SeekBar seekBar) {
                Intrinsics.checkNotNullParameter(seekBar, "seekBar");
            }

            @Override // android.widget.SeekBar.OnSeekBarChangeListener
            public void onStopTrackingTouch(SeekBar seekBar) {
                Intrinsics.checkNotNullParameter(seekBar, "seekBar");
                AppSettings.INSTANCE.setTextSize(currentFontSize, secondary);
            }
        });

        // --- Text Farbe
        ImageView textColorPicker = subStyle.textColorView;
        Intrinsics.checkNotNullExpressionValue(textColorPicker, "subStyleLayout.textColorView");
        // aktuelle Farbe holen und mit Alpha setzen
        {
            AppSettings appSettings = AppSettings.INSTANCE;
            int currentTextColor = appSettings.getTextColor(secondary);
            int alpha = (int) AppUtils.interpolate(
                    0f, AppSettings.getTextAlpha(secondary), 1f, 0f, 255f
            );
            // The swatch tint is the stored colour with the text alpha scaled from 0..1 to 0..255,
            // so the icon reflects the current transparency setting.
            textColorPicker.setColorFilter(ColorUtils.setAlphaComponent(currentTextColor, alpha));
        }
        textColorPicker.setOnClickListener(v ->
                pickTextColor(secondary, fm, textColorPicker, target, v));

        // --- Outline Farbe
        ImageView textOutlineColorPicker = subStyle.textOutlineColorView;
        Intrinsics.checkNotNullExpressionValue(textOutlineColorPicker, "subStyleLayout.textOutlineColorView");
        {
            AppSettings appSettings = AppSettings.INSTANCE;
            int currentOutlineColor = appSettings.getOutlineColor(secondary);
            int alpha = (int) AppUtils.interpolate(
                    0f, AppSettings.getTextAlpha(secondary), 1f, 0f, 255f
            );
            // The outline swatch also takes its alpha from the text alpha setting, and the alpha
            // seek bar retints both swatches.
            textOutlineColorPicker.setColorFilter(ColorUtils.setAlphaComponent(currentOutlineColor, alpha));
        }
        textOutlineColorPicker.setOnClickListener(v ->
                pickOutlineColor(secondary, fm, textOutlineColorPicker, target, v));

        // --- Outline Thickness
        SeekBar outlineThickSeekBar = subStyle.outlineThickSeekBar;
        Intrinsics.checkNotNullExpressionValue(outlineThickSeekBar, "subStyleLayout.outlineThickSeekBar");
        outlineThickSeekBar.setOnSeekBarChangeListener(null);
        // With max 7 and an offset of one, the bar covers thicknesses 1 to 8. A stored thickness
        // of 3 sets progress 2, and progress 7 yields 8 on change. SeekBar clamps stored values
        // outside 1..8 to the bar's ends.
        outlineThickSeekBar.setMax(7);
        outlineThickSeekBar.setProgress(AppSettings.getOutlineThickness(secondary) - 1);
        outlineThickSeekBar.getProgressDrawable().setColorFilter(
                new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.MULTIPLY)
        );
        outlineThickSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private int currentThickness = AppSettings.getOutlineThickness(secondary);

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Intrinsics.checkNotNullParameter(seekBar, "seekBar");
                int newThickness = progress + 1;
                currentThickness = newThickness;
                target.setOutlineThickness(newThickness);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Intrinsics.checkNotNullParameter(seekBar, "seekBar");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Intrinsics.checkNotNullParameter(seekBar, "seekBar");
                AppSettings.INSTANCE.setOutlineThickness(currentThickness, secondary);
            }
        });

        // --- Text BottomMargin
        TextView textBottomMargin = subStyle.textBottomMargin;
        Intrinsics.checkNotNullExpressionValue(textBottomMargin, "subStyleLayout.textBottomMargin");
        // The secondary view's margin is labelled as a top margin and the primary's as a bottom
        // margin. Both use the same getter, setter and view method, keyed only by secondary.
        textBottomMargin.setText(
                context.getString(secondary ? R.string.font_top_margin : R.string.font_bottom_margin)
        );
        SeekBar textBottomMarginSeekBar = subStyle.textBottomMarginSeekBar;
        Intrinsics.checkNotNullExpressionValue(textBottomMarginSeekBar, "subStyleLayout.textBottomMarginSeekBar");
        textBottomMarginSeekBar.setOnSeekBarChangeListener(null);
        {
            float currentMargin = AppSettings.getTextBottomMargin(secondary);
            // Stored margins are paired with the bounds 0 and 0.2 against progress 0 to 100, and
            // onProgressChanged makes the call with the bounds swapped.
            int index = (int) AppUtils.interpolate(0f, currentMargin, 0.2f, 0f, 100f);
            textBottomMarginSeekBar.setProgress(index);
        }
        textBottomMarginSeekBar.getProgressDrawable().setColorFilter(
                new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.MULTIPLY)
        );
        textBottomMarginSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private float currentMargin = AppSettings.getTextBottomMargin(secondary);

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Intrinsics.checkNotNullParameter(seekBar, "seekBar");
                float mapped = AppUtils.interpolate(0f, progress, 100f, 0f, 0.2f);
                currentMargin = mapped;
                target.setBottomMargin(mapped);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Intrinsics.checkNotNullParameter(seekBar, "seekBar");
                // Starting a margin drag runs the hideControls callback; none of the other
                // controls in this panel calls it.
                hideControls.run();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Intrinsics.checkNotNullParameter(seekBar, "seekBar");
                AppSettings.INSTANCE.setTextBottomMargin(currentMargin, secondary);
            }
        });

        // --- EdgeType Spinner
        Spinner edgeTypeSpinner = subStyle.edgeTypeSpinner;
        Intrinsics.checkNotNullExpressionValue(edgeTypeSpinner, "subStyleLayout.edgeTypeSpinner");
        // The listener is cleared before setSelection, so the previous bind's listener cannot
        // write this view's edge type into the previously chosen view and its setting.
        edgeTypeSpinner.setOnItemSelectedListener(null);
        edgeTypeSpinner.setPopupBackgroundResource(R.color.background_ui_control);
        edgeTypeSpinner.getBackground().setColorFilter(
                context.getResources().getColor(R.color.white),
                PorterDuff.Mode.SRC_ATOP
        );
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                context,
                R.array.edge_type_array,
                R.layout.spinner_item
        );
        Intrinsics.checkNotNullExpressionValue(adapter, "createFromResource(\n    \u2026ut.spinner_item\n        )");
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        edgeTypeSpinner.setAdapter(adapter);
        // The stored edge type is used directly as the list position, so its values must follow
        // the order of entries in edge_type_array.
        edgeTypeSpinner.setSelection(AppSettings.INSTANCE.getEdgeType(secondary));
        edgeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Anonymous class => wir greifen auf [secondary] etc. zu
            @Override // android.widget.AdapterView.OnItemSelectedListener
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Unlike the seek bars, a selection is saved and applied at once. The setting is
                // written before the view is updated.
                AppSettings.INSTANCE.setEdgeType(position, secondary);
                target.setEdgeType(position);
            }

            @Override // android.widget.AdapterView.OnItemSelectedListener
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // --- Text Bold
        CheckBox textBoldCheckBox = subStyle.textBoldCheckBox;
        Intrinsics.checkNotNullExpressionValue(textBoldCheckBox, "subStyleLayout.textBoldCheckBox");
        // Cleared first, so setChecked cannot fire the old listener and change bold on the
        // previously chosen view and its setting.
        textBoldCheckBox.setOnCheckedChangeListener(null);
        textBoldCheckBox.setChecked(AppSettings.INSTANCE.isTextBold(secondary));
        textBoldCheckBox.setOnCheckedChangeListener((buttonView, isChecked) ->
                toggleBold(secondary, target, buttonView, isChecked));

        // --- Alpha
        SeekBar alphaSeekBar = subStyle.alphaSeekBar;
        Intrinsics.checkNotNullExpressionValue(alphaSeekBar, "subStyleLayout.alphaSeekBar");
        alphaSeekBar.setOnSeekBarChangeListener(null);
        float currentAlpha = AppSettings.getTextAlpha(secondary);
        // The stored alpha is paired with the bounds 0.25 and 1 against progress 0 to 100.
        // onProgressChanged passes 0.25 and 1 as the output bounds, so progress 0 maps to the
        // lower bound and not to zero.
        alphaSeekBar.setProgress((int) AppUtils.interpolate(0.25f, currentAlpha, 1f, 0f, 100f));
        alphaSeekBar.getProgressDrawable().setColorFilter(
                new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.MULTIPLY)
        );
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private float currentAlpha = AppSettings.getTextAlpha(secondary);

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Intrinsics.checkNotNullParameter(seekBar, "seekBar");
                float mapped = AppUtils.interpolate(0f, progress, 100f, 0.25f, 1f);
                currentAlpha = mapped;
                target.setTextViewAlpha(mapped);
                // Each move also retints both swatches, combining the stored colours with the new
                // alpha scaled to 0..255, so the swatches follow the preview before anything is
                // saved.
                textColorPicker.setColorFilter(ColorUtils.setAlphaComponent(
                        AppSettings.INSTANCE.getTextColor(secondary),
                        (int) AppUtils.interpolate(0f, currentAlpha, 1f, 0f, 255f)
                ));
                textOutlineColorPicker.setColorFilter(ColorUtils.setAlphaComponent(
                        AppSettings.INSTANCE.getOutlineColor(secondary),
                        (int) AppUtils.interpolate(0f, currentAlpha, 1f, 0f, 255f)
                ));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Intrinsics.checkNotNullParameter(seekBar, "seekBar");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Intrinsics.checkNotNullParameter(seekBar, "seekBar");
                // Only the alpha value is saved. The swatch tints are not stored, and the next
                // bind rebuilds them from the settings.
                AppSettings.INSTANCE.setTextAlpha(currentAlpha, secondary);
            }
        });
    }

    /**
     * The panel is only hidden, and its listeners stay attached for the next show.
     */
    private static final void hideStylePanel(SubtitleStyleBinding subStyle, View it) {
        Intrinsics.checkNotNullParameter(subStyle, "$subStyleLayout");
        // GONE also frees the panel's layout space; the next bindControls call makes it visible
        // again.
        subStyle.getRoot().setVisibility(View.GONE);
    }

    private static final void pickTextColor(
            final boolean secondary,
            final FragmentManager fm,
            final ImageView textColorPicker,
            final SubtitleView subViewLocal,
            View view
    ) {
        Intrinsics.checkNotNullParameter(fm, "$fm");
        Intrinsics.checkNotNullParameter(textColorPicker, "$textColorPicker");
        Intrinsics.checkNotNullParameter(subViewLocal, "$subViewLocal");

        // The dialog opens on the stored text colour for the chosen view, in the RGB model with
        // decimal channel values.
        final ChromaDialog colorDialog = new ChromaDialog.Builder()
                .initialColor(AppSettings.INSTANCE.getTextColor(secondary))
                .colorModel(ColorModel.RGB)
                .colorFormat(com.quadelix.colorpicker.ColorFormat.DECIMAL)
                .create();

        colorDialog.setColorListener(new ColorSelectionListener() {
            @Override
            public void onColorDismissed(int color) {
                // no-op
            }

            @Override
            public void onColorConfirmed(int color) {
                // A confirmed colour tints the swatch using the current stored alpha, recolours
                // the subtitle text and is then saved. Dismissing the dialog leaves the view and
                // the settings unchanged.
                textColorPicker.setColorFilter(ColorUtils.setAlphaComponent(
                        color,
                        (int) AppUtils.interpolate(0f, AppSettings.getTextAlpha(secondary), 1f, 0f, 255f)
                ));
                subViewLocal.setForegroundColor(color);
                AppSettings.INSTANCE.setTextColor(color, secondary);
            }
        });
        // Both colour dialogs are shown under this same fragment tag.
        colorDialog.show(fm, "ChromaDialog");
    }

    private static final void pickOutlineColor(
            final boolean secondary,
            final FragmentManager fm,
            final ImageView outlineColorPicker,
            final SubtitleView subViewLocal,
            View view
    ) {
        Intrinsics.checkNotNullParameter(fm, "$fm");
        Intrinsics.checkNotNullParameter(outlineColorPicker, "$outlineColorPicker");
        Intrinsics.checkNotNullParameter(subViewLocal, "$subViewLocal");

        final ChromaDialog colorDialog = new ChromaDialog.Builder()
                .initialColor(AppSettings.INSTANCE.getOutlineColor(secondary))
                .colorModel(ColorModel.RGB)
                .colorFormat(com.quadelix.colorpicker.ColorFormat.DECIMAL)
                .create();

        colorDialog.setColorListener(new ColorSelectionListener() {
            @Override
            public void onColorDismissed(int color) {
                // no-op
            }

            @Override
            public void onColorConfirmed(int color) {
                outlineColorPicker.setColorFilter(ColorUtils.setAlphaComponent(
                        color,
                        (int) AppUtils.interpolate(0f, AppSettings.getTextAlpha(secondary), 1f, 0f, 255f)
                ));
                // The outline colour is applied as the view's edge colour, and the swatch alpha
                // above still comes from the text alpha setting.
                subViewLocal.setEdgeColor(color);
                AppSettings.INSTANCE.setOutlineColor(color, secondary);
            }
        });
        colorDialog.show(fm, "ChromaDialog");
    }

    private static final void toggleBold(
            final boolean secondary,
            final SubtitleView subViewLocal,
            CompoundButton button,
            boolean isChecked
    ) {
        Intrinsics.checkNotNullParameter(subViewLocal, "$subViewLocal");
        // The setting is written first and then applied to the view. This runs for each checked
        // change after the listener is attached, but not for the setChecked call made during
        // binding.
        AppSettings.INSTANCE.setTextBold(isChecked, secondary);
        subViewLocal.setTextBold(isChecked);
    }
}
