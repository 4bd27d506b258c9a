/*
 * Horizontal line segment of an SVG path. It keeps one x value and a relative flag, writes itself
 * back as an h or H command, and draws onto an Android Path. It returns the new pen position so
 * the next segment can start from it.
 */
package unnamed;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.Locale;

public final class HorizontalLine extends PathSegment {
    private float x;
    private boolean relative;

    public HorizontalLine(float x, boolean relative) {
        this.x = x;
        this.relative = relative;
    }

    @Override
    public String toSvgCommand() {
        return String.format(Locale.ROOT, "%c %s",
            relative ? 'h' : 'H',
            x);
    }

    @Override
    public PointF apply(PointF previousPos, Path path) {
        // The line needs the current point for its y, so a missing point is rejected.
        if (previousPos == null)
            throw new IllegalArgumentException("Path cannot have a null previous point.");
        return relative ? drawRelative(path, previousPos)
                        : drawAbsolute(path, previousPos);
    }

    private PointF drawAbsolute(Path path, PointF previousPos) {
        // Keeps the previous y; from (3, 4) with x 10 the pen ends at (10, 4).
        path.lineTo(x, previousPos.y);
        return new PointF(x, previousPos.y);
    }

    private PointF drawRelative(Path path, PointF previousPos) {
        // Moves by x only; from (3, 4) with x 10 the pen ends at (13, 4), matching what rLineTo
        // drew.
        path.rLineTo(x, 0);
        return new PointF(previousPos.x + x, previousPos.y);
    }
}
