/*
 * Keeps a position and a duration set from outside and draws them as a line filled up to the
 * played fraction. Touch is handled only while the bar is enabled, has a positive duration and has
 * a listener. Down starts a scrub, moves follow the finger, and up or cancel ends it. Each step
 * sets the position before the listener is told, so the bar already shows it. Positions map
 * linearly between two ends inset from the edges and are clamped to the range 0 to duration.
 */
package com.quadelix.lplayer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The player's seek bar: a plain track with the played part and a thumb. Dragging on it reports
 * the position under the finger to the listener as a scrub (start, moves, stop).
 */
public class DefaultTimeBar extends View implements PlaybackController {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint playedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private PlaybackListener listener;
    private long position;
    private long duration;
    private boolean scrubbing;

    public DefaultTimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        trackPaint.setColor(0x66FFFFFF);
        trackPaint.setStrokeWidth(4 * density);
        playedPaint.setColor(Color.WHITE);
        playedPaint.setStrokeWidth(4 * density);
    }

    @Override
    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPosition(long position) {
        this.position = position;
        invalidate();
    }

    @Override
    public void setDuration(long duration) {
        this.duration = duration;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Defaults to 24 dp, which is 72 px at density 3, unless the parent's spec limits it.
        int height = resolveSize((int) (24 * density), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The 8 dp inset on each side leaves room for the 6 dp thumb at either end.
        float left = getPaddingLeft() + 8 * density;
        float right = getWidth() - getPaddingRight() - 8 * density;
        float y = getHeight() / 2f;
        // Example: width 1000, no padding, density 1 gives ends at 8 and 992. Position 30000 of
        // 120000 is 0.25, so x = 8 + 984 * 0.25 = 254.
        float x = left + (right - left) * fraction();
        canvas.drawLine(left, y, right, y, trackPaint);
        canvas.drawLine(left, y, x, y, playedPaint);
        if (isEnabled()) canvas.drawCircle(x, y, 6 * density, playedPaint);
    }

    private float fraction() {
        // A duration of 0 or less draws an empty bar and avoids dividing by zero.
        if (duration <= 0) return 0f;
        return Math.max(0f, Math.min(1f, (float) position / duration));
    }

    private long positionAt(float x) {
        float left = getPaddingLeft() + 8 * density;
        float right = getWidth() - getPaddingRight() - 8 * density;
        // Clamped, so a touch in the padding maps to 0 or to the duration. With the ends above, x
        // 500 gives 0.5, which is 60000 of 120000.
        float f = Math.max(0f, Math.min(1f, (x - left) / (right - left)));
        return (long) (f * duration);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here for a down event means the rest of that gesture is not delivered.
        if (!isEnabled() || duration <= 0 || listener == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scrubbing = true;
                // Stops a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                setPosition(positionAt(event.getX()));
                listener.onScrubStart(this, position);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves arrive without a scrub in progress if the down was not handled here. These
                // are consumed but ignored.
                if (scrubbing) {
                    setPosition(positionAt(event.getX()));
                    listener.onScrubMove(this, position);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (scrubbing) {
                    scrubbing = false;
                    // Reports the last scrub position and whether the gesture was cancelled rather
                    // than released.
                    listener.onScrubStop(this, position,
                            event.getActionMasked() == MotionEvent.ACTION_CANCEL);
                }
                return true;
        }
        return false;
    }
}
