/*
 * A FrameLayout that paints a rounded rectangle filled with innerColor, with a blurred shadow in
 * shadowColor, behind its children. The shape is inset by shadowRadius on every side so the blur
 * fits inside the view's bounds. Corner radius, shadow radius and both colours come from styled
 * attributes with density-scaled defaults. The colour setters rebuild the single Paint that onDraw
 * uses.
 */
package com.amazon.klite.reader;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import unnamed.ResourceIds;

public class RoundedCornerView extends FrameLayout {

    private int innerColor;
    private int shadowColor;

    private float cornerRadius;
    private float shadowRadius;

    private Paint shadowPaint = null;

    public RoundedCornerView(Context context) {
        this(context, null);
    }

    public RoundedCornerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // FrameLayout skips onDraw by default; this turns drawing back on so the shape appears.
        setWillNotDraw(false);

        // The numeric arguments are indexes into the styleable array, and each default applies
        // when its attribute is unset.
        TypedArray array = context.getTheme().obtainStyledAttributes(
                attributeSet, ResourceIds.Styleable.RoundedCornerView, 0, 0);
        float density = context.getResources().getDisplayMetrics().density;
        try {
            innerColor = array.getColor(1,
                    0xffeeeeee);
            cornerRadius = array.getDimension(0,
                    8 * density);
            shadowRadius = array.getDimension(3,
                    8 * density);
            shadowColor = array.getColor(2,
                    0x40000000);
        } finally {
            array.recycle();
        }

        updatePaint();
        // The shadow comes from Paint.setShadowLayer, which the software rendering path draws for
        // shapes; hardware-accelerated drawing does not draw it on many platform versions.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    private void updatePaint() {
        shadowPaint = new Paint();
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(innerColor);
        shadowPaint.setShadowLayer(shadowRadius, 0, 0, shadowColor);
        shadowPaint.setAntiAlias(true);

        invalidate();
    }

    public int getInnerColor() {
        return innerColor;
    }

    public int getShadowColor() {
        return shadowColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (shadowPaint == null) {
            return;
        }

        int width = getWidth();
        int height = getHeight();
        float r = cornerRadius;
        // Example: a 200 × 100 view with shadow and corner radii of 8 gives a shape spanning
        // 8..192 by 8..92, with each corner arc fitted in a 16 × 16 box.
        float left = shadowRadius;
        float top = shadowRadius;
        float right = width - shadowRadius;
        float bottom = height - shadowRadius;
        float r2 = 2 * r;

        Path path = new Path();
        path.moveTo(left, top - r);

        // The arcs run clockwise from top-left (180°) through top-right, bottom-right and
        // bottom-left. arcTo joins each arc to the previous point with a straight line, forming
        // the edges, and the fill style closes the path.
        path.arcTo(
                new RectF(
                        left,
                        top,
                        left + r2,
                        top + r2),
                180f,
                90f);
        path.arcTo(
                new RectF(
                        right - r2,
                        top,
                        right,
                        top + r2),
                270f,
                90f);
        path.arcTo(
                new RectF(
                        right - r2,
                        bottom - r2,
                        right,
                        bottom),
                0f,
                90f);
        path.arcTo(
                new RectF(
                        left,
                        bottom - r2,
                        left + r2,
                        bottom),
                90f,
                90f);

        canvas.drawPath(path, shadowPaint);
    }

    /**
     * Only the colours have setters; the corner and shadow radii stay as read in the constructor.
     */
    public void setInnerColor(int color) {
        innerColor = color;

        updatePaint();
    }

    public void setShadowColor(int color) {
        shadowColor = color;

        updatePaint();
    }

}
