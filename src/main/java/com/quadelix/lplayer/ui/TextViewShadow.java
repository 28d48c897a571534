/*
 * Text view that takes its compound drawables from four custom attributes and always draws a black
 * shadow behind its text. The drawables are resolved once, in the constructor.
 */
package com.quadelix.lplayer.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;

import app.files2.AttrIds;

public class TextViewShadow extends AppCompatTextView
{
    public TextViewShadow(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    void applyAttributes(Context context, AttributeSet attrs)
    {
        if (attrs != null) {

            // Indices into AttrIds.EXTRA_ATTRS are 0 bottom, 1 right, 2 left, 3 top.
            TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.EXTRA_ATTRS);

            Drawable top = null;
            Drawable left = null;
            Drawable bottom = null;
            Drawable right = null;

            // From Lollipop on, the TypedArray resolves the drawables itself. Older versions
            // resolve the resource ids through AppCompatResources.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                left   = a.getDrawable(2);
                right  = a.getDrawable(1);
                bottom = a.getDrawable(0);
                top    = a.getDrawable(3);

            } else {
                // -1 marks an unset attribute, which leaves that side's drawable null.
                int leftId   = a.getResourceId(2, -1);
                int rightId  = a.getResourceId(1, -1);
                int bottomId = a.getResourceId(0, -1);
                int topId    = a.getResourceId(3, -1);

                if (leftId   != -1) left   = AppCompatResources.getDrawable(context, leftId);
                if (rightId  != -1) right  = AppCompatResources.getDrawable(context, rightId);
                if (bottomId != -1) bottom = AppCompatResources.getDrawable(context, bottomId);
                if (topId    != -1) top    = AppCompatResources.getDrawable(context, topId);
            }

            // In the relative variant, left acts as start and right as end, so the two swap in
            // right-to-left layouts.
            setCompoundDrawablesRelativeWithIntrinsicBounds(left, top, right, bottom);
            a.recycle();
        }
        // Radius 5 with zero offset spreads the black shadow evenly around each glyph like a soft
        // outline; it is applied even when attrs is null.
        setShadowLayer(5, 0, 0, Color.parseColor("#000000"));
    }
}
