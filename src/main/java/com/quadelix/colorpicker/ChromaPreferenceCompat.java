/*
 * Shows a colour swatch and summary in a preference row and opens a colour picker when tapped. The
 * starting colour, colour model, number format and swatch shape come from the layout attributes,
 * and a colour saved under the key replaces the starting colour. updateView draws the swatch only
 * after onBindViewHolder has captured the two image views, but it refreshes the summary every
 * time, putting the colour text in place of the [color] tag. A confirmed dialog choice goes into
 * the field, is persisted as an int and is redrawn.
 */
package com.quadelix.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceViewHolder;

public class ChromaPreferenceCompat extends DialogPreference {
    /**
     * These three defaults apply when there are no attributes at all, or when a given attribute is
     * missing.
     */
    private static final ColorModel DEFAULT_COLOR_MODE = ColorModel.RGB;
    private static final ColorFormat DEFAULT_FORMAT = ColorFormat.DECIMAL;
    private static final PickerShape DEFAULT_SHAPE = PickerShape.CIRCLE;
    private PickerShape shape;
    private ColorModel colorMode;
    /**
     * This starts at the default because the branch for null attributes in readAttributes never
     * sets it.
     */
    private ColorFormat colorFormat = DEFAULT_FORMAT;
    /**
     * This keeps the summary as a template with its [color] tag. Each setSummary call works from
     * this template rather than the already substituted text, so the tag can be filled in again
     * after every colour change.
     */
    private CharSequence summaryText;
    private int color;
    /**
     * Both views stay null until onBindViewHolder runs, and updateView skips drawing while
     * shapeImage is null.
     */
    private AppCompatImageView shapeImage;
    private AppCompatImageView previewImage;

    public ChromaPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Draws an anti-aliased round rect of the given size. Then src is drawn with SRC_ATOP, so src
     * pixels land only where the rect already has pixels. The result is src cut to a circle, a
     * rounded square or a square, depending on the radius.
     */
    private Bitmap createMaskedBitmap(Bitmap src, int sideLength, int sideSize, float radius) {
        Bitmap result = Bitmap.createBitmap(sideLength, sideSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        final RectF rectf = new RectF(new Rect(0, 0, sideLength, sideSize));
        canvas.drawRoundRect(rectf, radius, radius, paint);
        paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        // This centres src on the result. For example, a 100 px wide src on a 60 px side gives an
        // x offset of -(100-60)/2 = -20, so the middle 60 columns are kept.
        canvas.drawBitmap(src, -(src.getWidth() - sideLength) / 2, -(src.getHeight() - sideSize) / 2, paint);
        return result;
    }

    private void init(Context context, AttributeSet attrs) {
        // The widget layout must contain the chroma_shape and chroma_preview views that
        // onBindViewHolder looks up.
        setWidgetLayoutResource(LayoutIds.preference_widget_chroma);
        readAttributes(attrs);
        // At construction no views are bound yet, so this call only sets the summary.
        updateView();
    }

    private void readAttributes(AttributeSet attrs) {
        // Without attributes the preference is white, RGB and circular, and its summary is the
        // bare "[color]" tag that setSummary fills in.
        if (attrs == null) {
            color = Color.WHITE;
            colorMode = DEFAULT_COLOR_MODE;
            shape = DEFAULT_SHAPE;
            summaryText = "[color]";
        } else {
            TypedArray values = getContext().obtainStyledAttributes(attrs, StyleableIds.ChromaPreference);
            try {
                color = values.getColor(StyleableIds.ChromaPreference_color, Color.WHITE);
                // The stored int is used as an index into values(), so it must be a valid ordinal;
                // for example, 1 selects the second constant.
                colorMode = ColorModel.values()[values.getInt(StyleableIds.ChromaPreference_colorMode, DEFAULT_COLOR_MODE.ordinal())];
                colorFormat = ColorFormat.values()[values.getInt(StyleableIds.ChromaPreference_colorFormat, DEFAULT_FORMAT.ordinal())];
                shape = PickerShape.values()[values.getInt(StyleableIds.ChromaPreference_shape, DEFAULT_SHAPE.ordinal())];
                // The summary from the XML becomes the template that setSummary fills in.
                summaryText = getSummary();
            } finally {
                // Recycling in finally returns the TypedArray even when reading an attribute
                // throws.
                values.recycle();
            }
        }
    }

    synchronized private void updateView() {
        try {
            if (shapeImage != null) {
                int side = getContext().getResources().getDimensionPixelSize(DimenIds.preview_size);
                // Half the side, rounded down for odd sizes, makes the round rect a full circle;
                // for example, a 48 px side gives a radius of 24.
                float radius = side / 2;
                // Any shape other than the two squares, including CIRCLE, takes the default case
                // with the circle drawable and a half-side radius.
                switch (shape) {
                    case ROUNDED_SQUARE:
                        shapeImage.setImageResource(DrawableIds.bg_rounded_square);
                        radius = getContext().getResources().getDimension(DimenIds.preview_corner_radius);
                        break;
                    case SQUARE:
                        shapeImage.setImageResource(DrawableIds.bg_square);
                        radius = 0;
                        break;
                    default:
                        shapeImage.setImageResource(DrawableIds.bg_circle);
                        break;
                }
                // MULTIPLY tints the shape drawable with the colour. White parts take on the
                // colour, and black parts stay black.
                shapeImage.getDrawable().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
                // The transparent drawable is cut to the same shape and size, then shown in the
                // preview image above the tinted shape.
                Bitmap mask = BitmapFactory.decodeResource(getContext().getResources(), DrawableIds.bg_transparent);
                Bitmap bitmap = createMaskedBitmap(mask, side, side, radius);
                previewImage.setImageBitmap(bitmap);
                shapeImage.invalidate();
                previewImage.invalidate();
            }
            // This runs whether or not views are bound, so the summary follows the colour even
            // before the row is shown.
            setSummary(summaryText);
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Sets the text with the [color] tag replaced by the current color.
     */
    @Override
    public void setSummary(CharSequence summary) {
        // The boolean passed to ColorText.toText is true only for the ARGB model. A null summary
        // clears the summary instead of being substituted.
        super.setSummary(summary != null ? summary.toString().replace("[color]", ColorText.toText(color, colorMode == ColorModel.ARGB)) : null);
    }

    /** Takes the swatch views of the widget layout and draws the current colour in them. */
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The views are looked up again on each bind because the holder can carry a different row
        // view from the last bind.
        shapeImage = (AppCompatImageView) holder.findViewById(ViewIds.chroma_shape);
        previewImage = (AppCompatImageView) holder.findViewById(ViewIds.chroma_preview);
        updateView();
    }

    /** Shows the colour saved under this preference's key, if any. */
    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // getPersistedInt returns the saved int, or the colour already read from the attributes
        // when nothing is saved.
        color = getPersistedInt(color);
        updateView();
    }

    /** Opens the picker on the current colour; a confirmed colour is kept, saved and shown. */
    @Override
    protected void onClick() {
        // The dialog opens with the current colour, model and format, so reopening it continues
        // from the last confirmed choice.
        ChromaDialog dialog = new ChromaDialog.Builder()
                .initialColor(color)
                .colorModel(colorMode)
                .colorFormat(colorFormat)
                .create();
        dialog.setColorListener(new ColorSelectionListener() {
            @Override
            public void onColorConfirmed(int selected) {
                // The field is set before updateView so that the redraw and the summary use the
                // new colour.
                color = selected;
                persistInt(selected);
                updateView();
            }

            // A dismissed dialog leaves the colour, the saved value and the view as they were.
            @Override
            public void onColorDismissed(int initial) {
            }
        });
        // This cast requires the preference's context to be a FragmentActivity; any other context
        // throws ClassCastException.
        dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "ChromaDialog");
    }
}
