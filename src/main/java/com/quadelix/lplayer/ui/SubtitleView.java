/*
 * Draws subtitle cues by handing each one to a pooled SubtitleRenderer that works inside a
 * separate root layout given by the caller. setCues stores the cue list and grows the pool. The
 * next dispatchDraw passes each cue, with the shared style, the padded bounds and the pixel text
 * size, to its renderer, and clears renderers beyond the cue count. Setters for margin, offset,
 * outline and alpha push the value to existing renderers and keep it in a field so that renderers
 * created later start with it. The text size is a fraction of the view's larger side, so it is
 * known only after onSizeChanged.
 */
package com.quadelix.lplayer.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import app.files2.AppSettings;
import app.files2.AttrIds;

import java.util.ArrayList;
import java.util.List;

import subtitle.SubtitleCue;
import subtitle.SubtitleStyle;

public final class SubtitleView extends RelativeLayout
{
    /**
     * Compared by reference in setCues; null means there is nothing to draw.
     */
    private List<SubtitleCue> cues;
    private DictionaryMovementMethod linkMovement;
    private RelativeLayout rootView;
    private boolean drawBorder;
    private boolean drawShadow;
    private float bottomMargin;
    private float textViewAlpha;
    /**
     * Pixel size, maxSize * textSizeScale; 0 means it has not been computed yet, which
     * onSizeChanged checks.
     */
    private int textSizePx;
    private float textSizeScale;
    private int outlineThickness;
    /**
     * Chooses which set of AppSettings values this view reads.
     */
    private boolean secondary = false;
    private float lineSpacing;
    private SubtitleStyle style;
    private int offsetX;
    private int offsetY;
    /**
     * Larger of the view's width and height, set in onSizeChanged; the base for textSizePx and for
     * new renderers.
     */
    private int maxSize;
    /**
     * Index-aligned with cues; it only grows, and entries past the cue count are cleared at draw
     * time.
     */
    private final List<SubtitleRenderer> cueViews = new ArrayList<>();

    public SubtitleView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initFromAttributes(context, attrs);
    }

    /**
     * secondary is read first because every AppSettings lookup below depends on it.
     */
    private void initFromAttributes(Context context, AttributeSet attrs)
    {
        if (attrs != null) {
            TypedArray typedArray = context
                    .getTheme()
                    .obtainStyledAttributes(attrs, AttrIds.SINGLE_ATTR, 0, 0);
            try {
                // Index 0 of AttrIds.SINGLE_ATTR; it stays false when the attribute is absent or
                // attrs is null.
                secondary = typedArray.getBoolean(0, false);
            }
            finally {
                typedArray.recycle();
            }
        }

        textSizeScale = AppSettings.getTextSize(secondary);
        bottomMargin  = AppSettings.getTextBottomMargin(secondary);
        outlineThickness = AppSettings.getOutlineThickness(secondary);
        textViewAlpha = AppSettings.getTextAlpha(secondary);
        drawBorder = true;
        drawShadow = true;
        // A copy, so the style setters below don't change the shared default.
        SubtitleStyle defaults = SubtitleStyle.DEFAULT;
        style = new SubtitleStyle(defaults.foregroundColor, defaults.backgroundColor, defaults.windowColor,
                defaults.edgeType, defaults.edgeColor, defaults.typeface);
        // Passed unchanged to every renderer on each draw.
        lineSpacing = 0.08f;
        linkMovement = new DictionaryMovementMethod(context);
    }

    /**
     * Hide all the video subtitles
     */
    public void hideCues()
    {
        // Both branches clear every pooled renderer; an empty pool does nothing.
        if (cueViews.size() == 1)
            cueViews.get(0).clear();
        else
            for (SubtitleRenderer cueView : cueViews)
                cueView.clear();
    }

    /**
     * Drops the current cues and clears what the renderers show, e.g. when another video starts.
     */
    public void reset()
    {
        cues = null;
        hideCues();
        invalidate();
    }

    /**
     * Dereferences rootView, so setRootView must be called first.
     */
    public boolean isSubVisible()
    {
        return (rootView.getVisibility() == VISIBLE);
    }

    /**
     * The fields keep the offsets for renderers that setCues creates later; the loop updates the
     * existing ones.
     */
    public void setOffset(int offsetX, int offsetY)
    {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        for (SubtitleRenderer view : cueViews)
            view.setLimits(offsetX, offsetY);
        invalidate();
    }

    /**
     * Relies on setCues having grown the pool to at least cues.size(), so cueViews.get(cueIndex)
     * always has an entry.
     */
    @Override
    public void dispatchDraw(Canvas canvas)
    {
        int cueIndex;
        final int cueCount = (cues == null) ? 0 : cues.size();
        final int top = getTop();
        final int bottom = getBottom();
        // Bounds lie inside the padding and are relative to the parent: for example, left 0 with
        // padding 16 gives drawableViewLeft 16.
        final int drawableViewLeft = getLeft() + getPaddingLeft();
        final int drawableViewTop = top + getPaddingTop();
        final int drawableViewRight = getRight() - getPaddingRight();
        final int drawableViewBottom = bottom - getPaddingBottom();
        if (cueCount > 0) {

            // Only one (subs text), just draw it
            if (cueCount == 1) {
                cueViews.get(0).updateContent(cues.get(0), drawBorder, drawShadow,
                        style, lineSpacing, canvas, drawableViewLeft, drawableViewTop,
                        drawableViewRight, drawableViewBottom, textSizePx);

            // More than one, keep going
            } else
                for (cueIndex = 0; cueIndex < cueCount; cueIndex++)
                    cueViews.get(cueIndex).updateContent(cues.get(cueIndex), drawBorder, drawShadow,
                            style, lineSpacing, canvas, drawableViewLeft, drawableViewTop,
                            drawableViewRight, drawableViewBottom, textSizePx);

            // Pool is larger than needed, clear unused
            if (cueViews.size() > cueCount)
                for (int i = cueCount; i < cueViews.size(); i++)
                    cueViews.get(i).clear();

        } else // No subtitles, hide the TextView
            hideCues();
    }

    public DictionaryMovementMethod getLinkTouchMovementMethod()
    {
        return linkMovement;
    }

    @Override
    protected void onSizeChanged(int w, int h, int old_w, int old_h)
    {
        super.onSizeChanged(w, h, old_w, old_h);
        // Example: 1080x1920 with textSizeScale 0.05 gives maxSize 1920 and textSizePx 96. Later
        // size changes keep that value until setTextSize recomputes it.
        if (w > h)
            maxSize = w;
        else
            maxSize = h;
        if (textSizePx == 0)
            textSizePx = (int)(maxSize * textSizeScale);
        linkMovement.updatePopupSize(w, h);
    }

    public void setAlwaysCopyText(boolean alwaysCopy)
    {
        linkMovement.ensureClipboard(alwaysCopy);
    }

    public void setBottomMargin(float bottomMargin)
    {
        this.bottomMargin = bottomMargin;
        for (SubtitleRenderer view : cueViews)
            view.setScale(bottomMargin);
        invalidate();
    }

    public void setCues(List<SubtitleCue> newCues)
    {
        // The same list reference returns early, so a list changed in place is not taken as new
        // cues.
        if (cues == newCues)
            return;
        cues = newCues;
        // Only adds renderers; a shorter list leaves the extra ones, which the next draw clears.
        // New renderers get the current maxSize, which is 0 before the first layout.
        int viewsNeeded = (newCues == null) ? 0 : newCues.size();

        // More views needed than we have existing, add them
        if (cueViews.size() < viewsNeeded)
            for (int i = cueViews.size(); i < viewsNeeded; i++)
                cueViews.add(new SubtitleRenderer(getContext(), rootView, offsetX, offsetY,
                        linkMovement, maxSize, bottomMargin, outlineThickness, textViewAlpha,
                        secondary));
        invalidate();
    }

    public void setEdgeColor(int color)
    {
        // The style setters change the style object in place; after setStyle, that is the object
        // the caller passed.
        style.edgeColor = color;
        invalidate();
    }

    public void setEdgeType(int type)
    {
        style.edgeType = type;
        invalidate();
    }

    public void setForegroundColor(int color)
    {
        style.foregroundColor = color;
        invalidate();
    }

    public void setLockMode(boolean enabled)
    {
        linkMovement.setTouchBlocked(enabled);
    }

    public void setOutlineThickness(int thickness)
    {
        outlineThickness = thickness;
        for (SubtitleRenderer view : cueViews)
            view.setEffectSize(thickness);
        invalidate();
    }

    /**
     * Set the rootView for this SubView to draw in.
     */
    public void setRootView(RelativeLayout rootView) {
        this.rootView = rootView;
    }

    public void setStyle(SubtitleStyle style) {
        if (this.style == style)
            return;
        this.style = style;
        invalidate();
    }

    public void setSubHidden(boolean hidden)
    {
        // Also dereferences rootView, so setRootView must come first.
        rootView.setVisibility(hidden ? GONE : VISIBLE);
    }

    public void setTextBold(boolean enabled)
    {
        style.typeface = enabled ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
        invalidate();
    }

    public void setTextSize(float percent)
    {
        textSizeScale = percent;
        // Example: percent 0.04 with maxSize 1920 gives 76 px, because the cast truncates 76.8.
        // Before layout maxSize is 0, so the result is 0 and onSizeChanged later recomputes it
        // from textSizeScale.
        textSizePx = (int)(maxSize * percent);
        invalidate();
    }

    public void setTextViewAlpha(float alpha)
    {
        textViewAlpha = alpha;
        for (SubtitleRenderer view : cueViews)
            view.setAlpha(alpha);
        invalidate();
    }
}
