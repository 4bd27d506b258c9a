/*
 * Straight line segment to a point, absolute or relative. It formats itself as an L or l command
 * and, when applied, draws on the Path. It returns the resulting pen position so the caller can
 * chain segments.
 */
package unnamed;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.Locale;

public final class LineTo extends PathSegment {
    private float x;
    private float y;
    private boolean relative;

    public LineTo(float x, float y, boolean relative) {
        this.x = x;
        this.y = y;
        this.relative = relative;
    }

    @Override
    public String toSvgCommand() {
        return String.format(Locale.ROOT, "%c %s %s",
            relative ? 'l' : 'L',
            x,
            y);
    }

    @Override
    public PointF apply(PointF previousPos, Path path) {
        // Rejects a null current point, which the relative branch adds to.
        if (previousPos == null)
            throw new IllegalArgumentException("Path cannot have a null previous point.");
        return relative ? drawRelative(path, previousPos)
                        : drawAbsolute(path, previousPos);
    }

    private PointF drawAbsolute(Path path, PointF previousPos) {
        path.lineTo(x, y);
        // The absolute target becomes the new position regardless of the previous point.
        return new PointF(x, y);
    }

    private PointF drawRelative(Path path, PointF previousPos) {
        // From (1, 2) with (3, 4) the pen ends at (4, 6); the returned point must match what
        // rLineTo drew.
        path.rLineTo(x, y);
        return new PointF(previousPos.x + x, previousPos.y + y);
    }
}
