/*
 * One path segment that can print itself as an SVG path command or draw itself onto an Android
 * Path. apply takes the current point and returns the new one. Segments are chained by feeding
 * each result into the next segment's apply.
 */
package unnamed;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.Locale;

/**
 * Cubic Bezier curve; in relative form both control points and the end point are offsets from
 * the current point.
 */
public final class CurveTo extends PathSegment {
    private float controlX1;
    private float controlY1;
    private float controlX2;
    private float controlY2;
    private float x;
    private float y;
    private boolean relative;

    public CurveTo(float controlX1, float controlY1, float controlX2, float controlY2, float x, float y,
                   boolean relative) {
        this.controlX1 = controlX1;
        this.controlY1 = controlY1;
        this.controlX2 = controlX2;
        this.controlY2 = controlY2;
        this.x = x;
        this.y = y;
        this.relative = relative;
    }

    @Override
    public String toSvgCommand() {
        // With relative true and values 1, 2, 3, 4, 5 and 6 this gives c 1.0 2.0, 3.0 4.0, 5.0
        // 6.0, since %s prints each float through Float.toString.
        return String.format(Locale.ROOT, "%c %s %s, %s %s, %s %s",
            relative ? 'c' : 'C',
            controlX1,
            controlY1,
            controlX2,
            controlY2,
            x,
            y);
    }

    @Override
    public PointF apply(PointF previousPos, Path path) {
        // The check applies to both forms, although only the relative form reads the previous
        // point.
        if (previousPos == null)
            throw new IllegalArgumentException("Path cannot have a null previous point.");
        return relative ? drawRelative(path, previousPos)
                        : drawAbsolute(path, previousPos);
    }

    private PointF drawAbsolute(Path path, PointF previousPos) {
        path.cubicTo(controlX1, controlY1, controlX2, controlY2, x, y);
        return new PointF(x, y);
    }

    private PointF drawRelative(Path path, PointF previousPos) {
        // rCubicTo measures all three points from the path's last point, and the returned point
        // adds the same offset to previousPos. From (10, 20), an end offset of (5, -3) gives (15,
        // 17), which matches the path only while previousPos equals the path's last point.
        path.rCubicTo(controlX1, controlY1, controlX2, controlY2, x, y);
        // Only the end offset moves the current point.
        return new PointF(previousPos.x + x, previousPos.y + y);
    }
}
