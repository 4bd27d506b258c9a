/*
 * Draws a row of evenly spaced marks under a seek bar, plus one distinct mark for an earlier
 * choice, from drawables and counts that its owner sets. Each setter stores its value and
 * invalidates, so onDraw always works from the latest values. onDraw places every mark by working
 * out its centre with positionX and then drawing it there with drawCentered.
 */
package com.amazon.klite.settings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawn under the text size seek bar: one tick mark for each position and a mark on the position
 * that was selected before. The positions are spread over the width less half the thumb on each
 * side, like the seek bar's track, so each mark sits under the thumb's centre at that position.
 */
public class FontSettingsSeekBarIndicatorView extends View {
    private Drawable indicatorDrawable;
    private Drawable currentThumbSelectorDrawable;
    private Drawable previousSelectedDrawable;
    private int numberOfIndicators;
    /** Position selected before; null while there is none. */
    private Integer previousSelectorIndex;

    public FontSettingsSeekBarIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIndicatorDrawable(Drawable drawable) {
        indicatorDrawable = drawable;
        invalidate();
    }

    /**
     * The seek bar's thumb; only its width is used, to inset the positions.
     */
    public void setCurrentThumbSelectorDrawable(Drawable drawable) {
        currentThumbSelectorDrawable = drawable;
        invalidate();
    }

    public void setPreviousSelectedDrawable(Drawable drawable) {
        previousSelectedDrawable = drawable;
        invalidate();
    }

    public void setNumberOfIndicators(int count) {
        numberOfIndicators = count;
        invalidate();
    }

    public void setPreviousSelectorIndex(Integer index) {
        previousSelectorIndex = index;
        invalidate();
    }

    /**
     * Centre x of a position. A single position sits in the middle.
     */
    private float positionX(int index) {
        // Half the thumb is cut from each end: with a width of 300, no padding and a 40 px thumb,
        // the positions run from 20 to 280, and with five positions index 2 lands at 20 + 260 * 2
        // / 4 = 150.
        float inset = currentThumbSelectorDrawable == null ? 0f
                : currentThumbSelectorDrawable.getIntrinsicWidth() / 2.0f;
        float start = getPaddingLeft() + inset;
        float end = getWidth() - getPaddingRight() - inset;
        // A count of one or less would divide by zero below, so it is handled first.
        if (numberOfIndicators <= 1) {
            return (start + end) / 2.0f;
        }
        return start + (end - start) * index / (numberOfIndicators - 1);
    }

    private static void drawCentered(Canvas canvas, Drawable drawable, float centerX, float centerY) {
        // An intrinsic size of -1, meaning the drawable has none, is clamped to 0, so such a
        // drawable gets empty bounds.
        int width = Math.max(drawable.getIntrinsicWidth(), 0);
        int height = Math.max(drawable.getIntrinsicHeight(), 0);
        int left = Math.round(centerX - width / 2.0f);
        int top = Math.round(centerY - height / 2.0f);
        drawable.setBounds(left, top, left + width, top + height);
        drawable.draw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The vertical centre of the area inside the padding, shared by all the marks.
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2.0f;
        if (indicatorDrawable != null) {
            for (int i = 0; i < numberOfIndicators; i++) {
                drawCentered(canvas, indicatorDrawable, positionX(i), centerY);
            }
        }
        // Drawn after the ticks so that it lies on top; a null or out of range index draws
        // nothing.
        if (previousSelectedDrawable != null && previousSelectorIndex != null
                && previousSelectorIndex >= 0 && previousSelectorIndex < numberOfIndicators) {
            drawCentered(canvas, previousSelectedDrawable, positionX(previousSelectorIndex), centerY);
        }
    }
}
