/*
 * Draws a rounded tooltip bubble with a soft shadow and a downward arrow, placed above an anchor
 * inside its parent. Callers set anchorX and anchorY and call updatePosition, which centres the
 * view on the anchor, clamps it inside the parent, and stores how far it shifted so onDraw can
 * move the arrow back under the anchor. Size changes rerun the positioning, and the colour setters
 * rebuild the paint and redraw.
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

public class BookSeekBarTooltipView extends FrameLayout {

    /**
     * Anchor in the parent's coordinates; after updatePosition the arrow tip sits at anchorX and
     * shadowRadius above anchorY.
     */
    public float anchorX;
    public float anchorY;
    private int innerColor;
    private int shadowColor;
    private float cornerRadius;
    private float shadowRadius;
    private float arrowSize;

    /**
     * How far updatePosition shifted the view from centred; onDraw adds it to the arrow's x so the
     * tip still points at the anchor.
     */
    private float arrowOffset = 0;

    private Paint shadowPaint = null;

    public BookSeekBarTooltipView(Context context) {
        this(context, null);
    }

    public BookSeekBarTooltipView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // FrameLayout skips onDraw by default; this enables drawing the bubble.
        setWillNotDraw(false);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, ResourceIds.Styleable.BookSeekBarTooltipView, 0, 0);
        float density = context.getResources().getDisplayMetrics().density;
        try {
            // Attributes are read by index in the styleable array; unset ones fall back to these
            // defaults.
            int defaultBackgroundColor = 0xffeeeeee;
            innerColor = a.getColor(2, defaultBackgroundColor);
            // 8dp in pixels; on a density-2 screen this is 16 px.
            float defaultDpSize = 8.0f * density;
            cornerRadius = a.getDimension(1, defaultDpSize);
            shadowRadius = a.getDimension(4, defaultDpSize);
            int defaultShadowColor = 0x40000000;
            shadowColor = a.getColor(3, defaultShadowColor);
            arrowSize = a.getDimension(0, defaultDpSize);
        } finally {
            a.recycle();
        }

        initPaint();
        // Shadow layers on paths are not drawn under hardware acceleration on many Android
        // versions, so this view renders in software.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * One paint both fills the bubble with innerColor and casts the shadow.
     */
    private void initPaint() {
        shadowPaint = new Paint();
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(innerColor);
        shadowPaint.setShadowLayer(shadowRadius, 0, 0, shadowColor);
        shadowPaint.setAntiAlias(true);
    }

    public final void updatePosition() {
        View parent = (View) getParent();
        // Example: anchorX 100, width 80, parent width 300 gives preferredX 60, inside [0, 220],
        // so arrowOffset is 0; anchorX 20 gives preferredX -20, clamped to 0, so arrowOffset is
        // -20 and the arrow moves left.
        float preferredX = anchorX - (getWidth() / 2f);
        // Coerce the leftmost padding to zero and the rightmost padding to parent width - tooltip width
        float maxX = parent.getWidth() - getWidth();
        float minX = 0;
        // If the tooltip is wider than the parent, maxX is negative and wins, so the view starts
        // left of the parent's edge.
        float constrainedX = Math.min(maxX, Math.max(minX, preferredX));
        // Save the amount we had to adjust x, and pass it to our arrow draw method.
        arrowOffset = preferredX - constrainedX;

        setX(constrainedX);
        // The view's bottom edge sits on anchorY, so the bubble appears above the anchor.
        setY(anchorY - getHeight());
    }

    public int getInnerColor() {
        return innerColor;
    }

    public int getShadowColor() {
        return shadowColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (shadowPaint != null) {
            int width = getWidth();
            int height = getHeight();
            float baseRadius = cornerRadius;

            // Insetting by the shadow radius on every side keeps the blurred shadow inside the
            // view's bounds.
            float shadowMarginX = shadowRadius;
            float shadowMarginY = shadowRadius;

            float left = shadowMarginX;
            float top = shadowMarginY;
            float right = width - shadowMarginX;
            // Pad extra below the tooltip to draw the arrow pointing to the anchor
            float bottom = height - arrowSize - shadowMarginY;

            // Twice the corner radius: the side of the square each corner arc is cut from.
            float halfCurve = 2 * baseRadius;

            Path path = new Path();
            // Starts where the left edge meets the top-left arc, so the first arc begins without a
            // stray segment.
            path.moveTo(left, top + baseRadius);
            // Draw the top left corner
            path.arcTo(new RectF(left, top, left + halfCurve, top + halfCurve),
                    180, 90);
            // and the top right corner
            path.arcTo(new RectF(right - halfCurve, top, right, top + halfCurve),
                    270, 90);
            // and the bottom right corner
            path.arcTo(
                    new RectF(right - halfCurve, bottom - halfCurve, right, bottom), 0,
                    90);
            // Go to the anchor point
            path.lineTo(width / 2 + arrowOffset + arrowSize, bottom);
            // Draw the arrow
            path.lineTo(width / 2 + arrowOffset, bottom + arrowSize);
            // Back to the bottom edge, completing an arrow arrowSize tall and twice that wide;
            // width / 2 is integer division, so an odd width of 81 centres it at 40.
            path.lineTo(width / 2 + arrowOffset - arrowSize, bottom);
            // Draw the bottom left corner
            path.arcTo(
                    new RectF(left, bottom - halfCurve, left + halfCurve, bottom), 90,
                    90);

            // Joins the end of the bottom-left arc to the start point on the left edge.
            path.close();
            canvas.drawPath(path, shadowPaint);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Centring and clamping depend on the current width and height, so the position is
        // recomputed whenever they change.
        updatePosition();
    }

    /**
     * The fill colour is fixed into the paint when it is made, so the paint is rebuilt before
     * redrawing.
     */
    public void setInnerColor(int innerColor) {
        this.innerColor = innerColor;
        initPaint();
        invalidate();
    }

    /**
     * The shadow colour is set on the paint's shadow layer, so the paint is rebuilt before
     * redrawing.
     */
    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
        initPaint();
        invalidate();
    }

}
