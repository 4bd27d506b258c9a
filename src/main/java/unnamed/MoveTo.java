/*
 * Move command that starts a new subpath without drawing. It formats as M or m and returns the new
 * pen position.
 */
package unnamed;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.Locale;

public final class MoveTo extends PathSegment {
    private float x;
    private float y;
    private boolean relative;

    public MoveTo(float x, float y, boolean relative) {
        this.x = x;
        this.y = y;
        this.relative = relative;
    }

    @Override
    public String toSvgCommand() {
        return String.format(Locale.ROOT, "%c %s %s",
            relative ? 'm' : 'M',
            x,
            y);
    }

    @Override
    public PointF apply(PointF previousPos, Path path) {
        // There is no null check here; absolute moves never read the previous point, so they can
        // open a path.
        return relative ? drawRelative(path, previousPos)
                        : drawAbsolute(path, previousPos);
    }

    private PointF drawAbsolute(Path path, PointF previousPos) {
        path.moveTo(x, y);
        return new PointF(x, y);
    }

    private PointF drawRelative(Path path, PointF previousPos) {
        // From (5, 5) with (1, -2) the pen ends at (6, 3).
        path.rMoveTo(x, y);
        return new PointF(previousPos.x + x, previousPos.y + y);
    }
}
