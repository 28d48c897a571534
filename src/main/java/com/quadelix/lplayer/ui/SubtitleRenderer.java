/*
 * Draws one subtitle cue in a TextView that it adds to a RelativeLayout, stacking the view on the
 * container's last child when there is one. updateContent compares the cue and style with the
 * cached fields. When anything differs, it stores the new values and layoutText builds
 * StaticLayouts sized to the bounds. applySpans then wraps the text in spans, sets the margins and
 * posts applyLayout to App's handler, which pushes size, typeface, width and text to the view. The
 * view's onDraw paints outline or shadow effects from outlineLayout before the normal text. The
 * setters change scale, limits, effect size and alpha, and these apply on later calls.
 */
package com.quadelix.lplayer.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.Layout;
import android.text.Layout.Alignment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.quadelix.lplayer.App;
import com.quadelix.lplayer.R;

import androidx.core.content.ContextCompat;

import app.files2.AppSettings;
import app.files2.AppUtils;

import subtitle.SubtitleCue;
import subtitle.SubtitleStyle;

import span.NoUnderlineSpan;

final class SubtitleRenderer {
	private final RelativeLayout container;
	private final TextView textView;
	/**
	 * Height in pixels that both the fixed 0.8% gap and the scaled margin in applySpans are
	 * computed from.
	 */
	private final int viewHeight;
	private final float lineSpacingExtra;
	private final float lineSpacingMultiplier;
	/**
	 * Pixel distances from the container edge; zero means no limit, so the margin comes from scale
	 * alone.
	 */
	private int bottomLimit;
	private int topLimit;
	/**
	 * Fraction of viewHeight used as the bottom or top margin of an unstacked renderer.
	 */
	private float scale;

	private final TextPaint paint;
	private final Context context;
	private final DictionaryMovementMethod movementMethod;

	private CharSequence text;
	private boolean richText;
	private boolean keepSpans;
	private Layout.Alignment alignment;
	private int textColor;
	private int backColor;
	private int shadowColor;
	/**
	 * Selects the edge effect in onDraw: 1 outline, 2 drop shadow, 3 and 4 the paired light/dark
	 * shadows; any other value draws plain text.
	 */
	private int effectType;
	private int effectColor;
	private int textSize;
	private float shadowRadius;
	private float shadowOffset;
	private float outlineWidth;
	private float textScale;
	private int boundsLeft;
	private int boundsTop;
	private int boundsRight;
	private int boundsBottom;
	private int margin;
	private boolean anchorTop = false;
	private boolean stacked;
	/**
	 * Compared by reference only in updateContent, so a new bitmap object with the same pixels
	 * still counts as a change.
	 */
	private Bitmap bitmap;
	private float verticalFraction;
	private int verticalMode;
	private int verticalAnchor;
	private float horizontalFraction;
	private int horizontalAnchor;
	/**
	 * maxWidthFraction, horizontalFraction and verticalFraction use Float.MIN_VALUE to mean unset,
	 * as layoutText checks.
	 */
	private float maxWidthFraction;
	private float spacingFraction;
	/**
	 * layout supplies the width and acts as a readiness check, while outlineLayout is what onDraw
	 * paints the effect with; both share this.paint.
	 */
	private StaticLayout layout;
	private StaticLayout outlineLayout;
	/**
	 * Reference check first, so two nulls count as equal.
	 */
	private static boolean sameText(CharSequence first, CharSequence second) {
		return first == second || (first != null && first.equals(second));
	}

	public SubtitleRenderer(Context context, RelativeLayout container, int bottomLimit, int topLimit, DictionaryMovementMethod movementMethod, int viewHeight, float scale, int outlineThickness, float alpha, boolean anchorTop) {

		this.container = container;
		this.context = context;
		this.bottomLimit = bottomLimit;
		this.topLimit = topLimit;
		this.viewHeight = viewHeight;
		this.anchorTop = anchorTop;
		this.scale = scale;

		// Reads line spacing from the context theme, falling back to 0 extra pixels and a 1x
		// multiplier.
		var ta = context.obtainStyledAttributes(null,
				new int[]{android.R.attr.lineSpacingExtra, android.R.attr.lineSpacingMultiplier}, 0, 0);
		lineSpacingExtra = ta.getDimensionPixelSize(0, 0);
		lineSpacingMultiplier = ta.getFloat(1, 1f);
		ta.recycle();

		// Integer arithmetic truncates before rounding, e.g. thickness 3 at 240 dpi gives 720/160
		// = 4 px, and at 480 dpi gives 9 px.
		this.outlineWidth = Math.round(outlineThickness * context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
		this.shadowRadius = outlineWidth;
		// The shadow radius is capped at 25 px, while the offset keeps the full outline width.
		if (outlineWidth > 25) this.shadowRadius = 25;

		this.shadowOffset = outlineWidth;

		this.paint = new TextPaint();
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);

		int selectionColor = ContextCompat.getColor(context, R.color.select_color);

		this.movementMethod = movementMethod;

		margin  = (int)context.getResources().getDimension(R.dimen.subtitles_margin);

		// onDraw paints the effect from outlineLayout with the shared paint first, then lets the
		// TextView draw its own text on top.
		this.textView = new AppCompatTextView(context) {
			@Override
			protected void onDraw(Canvas canvas) {

				// Before the first layout, or after clear, only the default drawing runs.
				if (layout == null || outlineLayout == null || getText() == null || getText().length() == 0) {
					super.onDraw(canvas);
					return;
				}

				paint.setAntiAlias(true);
				paint.setTypeface(paint.getTypeface());
				paint.setSubpixelText(true);

				getPaint().setAntiAlias(true);
				getPaint().setTypeface(paint.getTypeface());
				getPaint().setSubpixelText(true);

				//Draw Border/Outline
				if (effectType == 1) {
					// The stroke-only copy is drawn first, so the filled text that super.onDraw
					// paints afterwards covers its inner half and leaves a border.
					paint.setStrokeJoin(Paint.Join.ROUND);
					paint.setStrokeWidth(outlineWidth);
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(effectColor);
					outlineLayout.draw(canvas);
				}
				else if (effectType == 2) {
					// A drop shadow goes down and right by the full outline width, in the effect
					// color, under the view's own text.
					getPaint().setShadowLayer(shadowRadius, shadowOffset, shadowOffset, effectColor);
				}
				else if (effectType == 3 || effectType == 4) {

					// Types 3 and 4 swap the colors: 3 puts white up-left and the effect color
					// down-right, and 4 does the reverse.
					int outColor = effectType == 3 ? Color.WHITE : effectColor;
					int inColor = effectType == 3 ? effectColor : Color.WHITE;

					// Half the radius, so radius 8 gives a shadow at (-4,-4) behind the outline
					// copy and at (4,4) behind the text.
					float shadowOffset = shadowRadius/2;

					paint.setColor(textColor);
					paint.setStyle(Paint.Style.FILL);

					paint.setShadowLayer(shadowRadius, -shadowOffset, -shadowOffset, outColor);
					outlineLayout.draw(canvas);

					getPaint().setShadowLayer(shadowRadius, shadowOffset, shadowOffset, inColor);
				}

				getPaint().setColor(textColor);
				getPaint().setStyle(Paint.Style.FILL);
				super.onDraw(canvas);

				// Shadows are reset after each draw so an effect does not carry over after
				// effectType changes.
				paint.setShadowLayer(0, 0, 0, 0);
				getPaint().setShadowLayer(0, 0, 0, 0);
			}
		};
		textView.setAlpha(alpha);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// When anchorTop is set, the view is pinned to the container top and uses topMargin;
		// otherwise it is pinned to the bottom and uses bottomMargin.
		// A renderer added after another stacks on it (above it at the bottom, below it at the top),
		// so cues shown at the same time don't cover each other.
		View previous = container.getChildAt(container.getChildCount() - 1);
		// getChildAt returns null for index -1, so the first renderer in an empty container is
		// pinned to the parent edge.
		stacked = previous != null;
		textView.setId(View.generateViewId());
		if (stacked)
			lp.addRule(anchorTop ? RelativeLayout.BELOW : RelativeLayout.ABOVE, previous.getId());
		else
			lp.addRule(anchorTop ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.leftMargin = lp.rightMargin = margin;

		// 0.8% of the view height, e.g. 1080 gives 8 px.
		int limit = (int) (viewHeight * 0.008f);

		if (!anchorTop)
			lp.bottomMargin = limit;
		else
			lp.topMargin = limit;



		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		textView.setTextColor(textColor);
		textView.setLayoutParams(lp);
		// highlight color used for selected text
		textView.setHighlightColor(selectionColor);

		container.addView(textView);
	}

	/**
	 * Rebuilds the span text and margins from the last layout; a cached layout is needed because
	 * the text and width come from it.
	 */
	private void applySpans() {
		StaticLayout layout = this.layout;
		if (layout == null )
			return;

		// While the movement method holds a selection, the text is left alone so the selection is
		// not reset.
		if (!movementMethod.isSelectionEmpty()) {
			return;
		}

		var str = new SpannableString(text);
		int len = text.length() - 1;

		// Single-character mode places a zero-length span at every index instead of one span per
		// word.
		if (AppSettings.getSubSingleCharacter()) {
			for (int i = 0; i <= len; i++) {

				NoUnderlineSpan underline = new NoUnderlineSpan() {
					@Override
					public void updateDrawState(TextPaint ds) {
					}
				};
				// Its updateDrawState is empty, so each span marks a range without changing how
				// the text looks.
				str.setSpan(underline, i,i, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
		}
		else {
			// Each word runs from start up to the next space or newline; the last word is closed
			// at the final character.
			int start = 0;
			for (int i = 0; i <= len; i++) {

				if (text.charAt(i) == ' ' || text.charAt(i) == '\n' || i == len) {

					// Pushes the end past the last character so it falls inside the span, e.g. "ab
					// cd" gives [0,2) and [3,5); the raised i also ends the loop.
					if (i == len) i++;

					NoUnderlineSpan underline = new NoUnderlineSpan() {
						@Override
						public void updateDrawState(TextPaint ds) {
						}
					};
					str.setSpan(underline, start, i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					start = i + 1;
				}
			}
		}

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) textView.getLayoutParams();

		// A stacked renderer keeps its small gap to the one it sits on.
		if (!stacked && !anchorTop) {
			// Uses the scaled height unless a nonzero limit is larger, e.g. height 1000, scale
			// 0.05 and limit 120 give 120 + 8 = 128. A stacked renderer keeps the margin it was
			// given in the constructor.
			if (bottomLimit == 0 || viewHeight * scale > bottomLimit)
				lp.bottomMargin = (int) (viewHeight * scale);
			else
				lp.bottomMargin = bottomLimit + (int) (viewHeight * 0.008f);
		}
		else if (!stacked) {
			if (topLimit == 0 || viewHeight * scale > topLimit)
				lp.topMargin = (int) (viewHeight * scale);
			else
				lp.topMargin = topLimit + (int) (viewHeight * 0.008f);
		}

		textView.setMovementMethod(movementMethod);

		// The lambda captures this layout and span text, so a rebuild before it runs does not
		// change what it applies.
		App.getHandler().post(() -> applyLayout(lp, layout, str));
	}

	private void applyLayout(RelativeLayout.LayoutParams lp, StaticLayout layout, SpannableString str) {

		textView.setLayoutParams(lp);

		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		// It measures with the layout's typeface, or a line that just fits may wrap.
		textView.setTypeface(paint.getTypeface());

		// Setting the width to the StaticLayout width makes the view wrap its lines at the same
		// points.
		textView.setWidth(layout.getWidth());

		textView.setText(str);
	}

	/**
	 * API 23 and later use the builder; older versions use the constructor, which takes multiplier
	 * then extra, the reverse of setLineSpacing. Both include font padding.
	 */
	public StaticLayout buildLayout(CharSequence text, TextPaint paint, int width, Alignment alignment, float lineSpacingMultiplier, float lineSpacingExtra) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
					.setAlignment(alignment)
					.setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
					.setIncludePad(true)
					.build();
		}
		return new StaticLayout(text, paint, width, alignment, lineSpacingMultiplier, lineSpacingExtra, true);
	}

	/**
	 * Cues with empty text return at once and leave the current text shown. A fully matching cue
	 * and style skip relayout but still reapply spans, so margin changes from setScale or
	 * setLimits take effect.
	 */
	public void updateContent(SubtitleCue cue, boolean hasExplicitStyle, boolean keepSpans, SubtitleStyle style, float textScale, Canvas canvas, int boundsLeft, int boundsTop, int boundsRight, int boundsBottom, int textSize) {
		CharSequence text;
		int backColor;
		// Text cues take the cue color only when it is enabled and an explicit style is given, and
		// the window color otherwise; bitmap cues always use black.
		if (cue.bitmap == null) {
			text = cue.text;
			if (TextUtils.isEmpty(text)) {
				return;
			}
			backColor = Color.BLACK;
			if (cue.useCueColor && hasExplicitStyle) {
				backColor = cue.cueColor;
			}
			else {
				backColor = style.windowColor;
			}
		}
		else {
			text = cue.text;
			// Only text is laid out, so a bitmap cue without text also leaves the shown text.
			if (TextUtils.isEmpty(text)) {
				return;
			}
			backColor = Color.BLACK;
		}
		if (sameText(this.text, cue.text) && AppUtils.equalsNullSafe(this.alignment, cue.alignment) && this.bitmap == cue.bitmap && this.verticalFraction == cue.verticalFraction && this.verticalMode == cue.verticalMode && AppUtils.equalsNullSafe(this.verticalAnchor, cue.verticalAnchor) && this.horizontalFraction == cue.horizontalFraction && AppUtils.equalsNullSafe(this.horizontalAnchor, cue.horizontalAnchor) && this.maxWidthFraction == cue.maxWidthFraction && this.spacingFraction == cue.spacingFraction && this.richText == hasExplicitStyle && this.keepSpans == keepSpans && this.textColor == style.foregroundColor && this.backColor == style.backgroundColor && this.shadowColor == backColor && this.effectType == style.edgeType && this.effectColor == style.edgeColor && AppUtils.equalsNullSafe(this.paint.getTypeface(), style.typeface) && this.textSize == textSize && this.textScale == textScale && this.boundsLeft == boundsLeft && this.boundsTop == boundsTop && this.boundsRight == boundsRight && this.boundsBottom == boundsBottom) {
			applySpans();
			return;
		}
		this.text = text;
		this.alignment = cue.alignment;
		this.bitmap = cue.bitmap;
		this.verticalFraction = cue.verticalFraction;
		this.verticalMode = cue.verticalMode;
		this.verticalAnchor = cue.verticalAnchor;
		this.horizontalFraction = cue.horizontalFraction;
		this.horizontalAnchor = cue.horizontalAnchor;
		this.maxWidthFraction = cue.maxWidthFraction;
		this.spacingFraction = cue.spacingFraction;
		this.richText = hasExplicitStyle;
		this.keepSpans = keepSpans;
		this.textColor = style.foregroundColor;
		// The color is set on the view at once because onDraw relies on it when drawing the effect
		// layers.
		textView.setTextColor(style.foregroundColor);
		this.backColor = style.backgroundColor;
		this.shadowColor = backColor;
		this.effectType = style.edgeType;

		this.effectColor = style.edgeColor;
		this.paint.setTypeface(style.typeface);
 		this.textScale = textScale;
		this.boundsLeft = boundsLeft;
		this.boundsTop = boundsTop;
		this.boundsRight = boundsRight;
		this.boundsBottom = boundsBottom;
		this.textSize = textSize;
		// The layout must be rebuilt before applySpans, which reads this.layout.
		layoutText();
		applySpans();
	}

	/**
	 * With no text, onDraw falls back to the default drawing.
	 */
	public void clear() {
		if (textView != null)
			textView.setText(null);
	}

	/**
	 * Used at the next applySpans call, when the margins are recomputed.
	 */
	public void setScale(float scale) {
		this.scale = scale;
	}

	public void setLimits(int bottomLimit, int topLimit) {
		this.bottomLimit = bottomLimit;
		this.topLimit = topLimit;
	}

	public void setEffectSize(int effectSize)
	{
		// Same conversion and 25 px shadow cap as the constructor; affects the next draw.
		outlineWidth = Math.round(effectSize * context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);

		shadowRadius = outlineWidth;
		if (outlineWidth > 25) shadowRadius = 25;
		shadowOffset = outlineWidth;
	}
	
	public void setAlpha(float alpha) {
		if (this.textView != null)
			textView.setAlpha(alpha);
	}

	/**
	 * Measures the text once at the maximum width, then shrinks and places the box within the
	 * bounds, and builds the final layouts at that width.
	 */
	public void layoutText() {
		float width = boundsRight - boundsLeft;
		float height = boundsBottom - boundsTop;
		paint.setTextSize(textSize);
		int availableWidth = ((int) width) - (margin * 2);
		// Takes the width between the side margins, scaled by the fraction if set, e.g. bounds
		// 1920 wide with margin 32 give 1856, and fraction 0.5 gives 928.
		int maxWidth = maxWidthFraction != Float.MIN_VALUE ? (int)(availableWidth * maxWidthFraction) : availableWidth;
		// A non-positive width returns early and keeps the previous layouts.
		if (maxWidth <= 0)
			return;
		CharSequence transformed;
		// Rich text with keepSpans is used unchanged; without an explicit style the text becomes a
		// plain string with no spans.
		if (keepSpans && richText) {
			transformed = this.text;
		}
		else if (!richText) {
			transformed = this.text.toString();
		}
		else {
			// Size spans are removed from a copy so every character uses the paint's text size.
			SpannableStringBuilder builder = new SpannableStringBuilder(this.text);
			transformed = builder;
			int transformedLength = builder.length();
			AbsoluteSizeSpan[] absSpans = builder.getSpans(0, transformedLength, AbsoluteSizeSpan.class);
			RelativeSizeSpan[] relSpans = builder.getSpans(0, transformedLength, RelativeSizeSpan.class);
			for (AbsoluteSizeSpan span : absSpans) {
				builder.removeSpan(span);
			}
			for (RelativeSizeSpan span : relSpans) {
				builder.removeSpan(span);
			}
		}
		Alignment layoutAlign = this.alignment;
		if (layoutAlign == null) {
			layoutAlign = Alignment.ALIGN_CENTER;
		}
		// This first pass only measures line widths; it is replaced at the end.
		this.layout = buildLayout(transformed, this.paint, maxWidth, layoutAlign, this.lineSpacingMultiplier, this.lineSpacingExtra);
		int layoutHeight = this.layout.getHeight();
		int actualWidth = 0;
		int lineCount = layout.getLineCount();
		for (int i = 0; i < lineCount; i++) {
			// Takes the widest line, rounded up, as the width the text actually needs.
			actualWidth = Math.max((int) Math.ceil(layout.getLineWidth(i)), actualWidth);
		}
		// Without a fraction, or when the text fills the allowed width, the box shrinks to the
		// widest line.
		if (this.maxWidthFraction == Float.MIN_VALUE || actualWidth >= maxWidth) {
			maxWidth = actualWidth;
		}
		int textLeft;
		int textRight;
		if (this.horizontalFraction != Float.MIN_VALUE) {
			// Anchor 2 puts the right edge at the point and anchor 1 centers on it, e.g. width
			// 1000, fraction 0.5 and box 400 give left 300.
			textLeft = Math.round(width * this.horizontalFraction) + this.boundsLeft;
			if (this.horizontalAnchor == 2) {
				textLeft -= maxWidth;
			}
			else if (this.horizontalAnchor == 1) {
				textLeft = ((2 * textLeft) - maxWidth) / 2;
			}
			// Clamped to the bounds, so the final width can be smaller than the box.
			textLeft = Math.max(textLeft, this.boundsLeft);
			textRight = Math.min(textLeft + maxWidth, this.boundsRight);
		}
		else {
			// Without a horizontal fraction, the box is centered in the bounds width.
			textLeft = (((int) width) - maxWidth) / 2;
			textRight = textLeft + maxWidth;
		}
		int textWidth = textRight - textLeft;
		// A zero or negative width returns early and keeps the previous layouts.
		if (textWidth <= 0) {
			return;
		}
		int alignHeight;
		if (this.verticalFraction != Float.MIN_VALUE) {
			if (this.verticalMode == 0) {
				alignHeight = this.boundsTop + Math.round(height * this.verticalFraction);
			}
			else {
				int lineHeight = layout.getLineBottom(0) - layout.getLineTop(0);
				if (this.verticalFraction >= 0.0f) {
					alignHeight = this.boundsTop + Math.round(this.verticalFraction * lineHeight);
				}
				else {
					alignHeight = Math.round((this.verticalFraction + 1.0f) * lineHeight) + this.boundsBottom;
				}
			}
			int textTop = alignHeight;
			if (this.verticalAnchor == 2) {
				textTop -= layoutHeight;
			}
			else if (this.verticalAnchor == 1) {
				textTop = (((2 * textTop) - layoutHeight) / 2);
			}
			int textBottom = textTop + layoutHeight;
			int roundedBottom = this.boundsBottom;
		}
		// The layout and the outline copy are built at the same width so they line up when onDraw
		// paints them.
		this.layout = buildLayout(transformed, this.paint, textWidth, layoutAlign, this.lineSpacingMultiplier, this.lineSpacingExtra);
		this.outlineLayout = buildLayout(transformed, this.paint, textWidth, layoutAlign, this.lineSpacingMultiplier, this.lineSpacingExtra);
	}
}
