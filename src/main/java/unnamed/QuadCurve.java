/*
 * Quadratic Bezier segment with one control point and an end point, absolute or relative. It
 * formats as a Q or q command and draws with quadTo or rQuadTo. It returns the end point as the
 * new pen position.
 */
package unnamed;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.Locale;

public final class QuadCurve extends PathSegment {
    private float controlX;
    private float controlY;
    private float x;
    private float y;
    private boolean relative;

    public QuadCurve(float controlX, float controlY, float x, float y, boolean relative) {
        this.controlX = controlX;
        this.controlY = controlY;
        this.x = x;
        this.y = y;
        this.relative = relative;
    }

    @Override
    public String toSvgCommand() {
        // Produces text such as "Q 1.0 2.0, 3.0 4.0", with a comma between the control and end
        // pairs.
        return String.format(Locale.ROOT, "%c %s %s, %s %s",
            relative ? 'q' : 'Q',
            controlX,
            controlY,
            x,
            y);
    }

    @Override
    public PointF apply(PointF previousPos, Path path) {
        // The relative branch needs the current point, so a null one is rejected.
        if (previousPos == null)
            throw new IllegalArgumentException("Path cannot have a null previous point.");
        return relative ? drawRelative(path, previousPos)
                        : drawAbsolute(path, previousPos);
    }

    private PointF drawAbsolute(Path path, PointF previousPos) {
        path.quadTo(controlX, controlY, x, y);
        return new PointF(x, y);
    }

    private PointF drawRelative(Path path, PointF previousPos) {
        // rQuadTo treats both points as offsets, but only the end offset moves the pen; from (2,
        // 2) with end (4, 0) the pen ends at (6, 2).
        path.rQuadTo(controlX, controlY, x, y);
        return new PointF(previousPos.x + x, previousPos.y + y);
    }
}
