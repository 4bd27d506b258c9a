/*
 * Vertical line segment of an SVG path. It keeps one y value and a relative flag, writes itself as
 * a v or V command, draws on the Path, and returns the new pen position for the next segment.
 */
package unnamed;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.Locale;

public final class VerticalLine extends PathSegment {
    private float y;
    private boolean relative;

    public VerticalLine(float y, boolean relative) {
        this.y = y;
        this.relative = relative;
    }

    @Override
    public String toSvgCommand() {
        return String.format(Locale.ROOT, "%c %s",
            relative ? 'v' : 'V',
            y);
    }

    @Override
    public PointF apply(PointF previousPos, Path path) {
        // The line needs the current point for its x, so a missing point is rejected.
        if (previousPos == null)
            throw new IllegalArgumentException("Path cannot have a null previous point.");
        return relative ? drawRelative(path, previousPos)
                        : drawAbsolute(path, previousPos);
    }

    private PointF drawAbsolute(Path path, PointF previousPos) {
        // Keeps the previous x; from (3, 4) with y 9 the pen ends at (3, 9).
        path.lineTo(previousPos.x, y);
        return new PointF(previousPos.x, y);
    }

    private PointF drawRelative(Path path, PointF previousPos) {
        // Moves by y only; from (3, 4) with y 9 the pen ends at (3, 13).
        path.rLineTo(0, y);
        return new PointF(previousPos.x, previousPos.y + y);
    }
}
