/*
 * Path segment for the close command: it writes "Z" and closes the current contour of the Android
 * Path, returning null instead of a new pen position.
 */
package unnamed;

import android.graphics.Path;
import android.graphics.PointF;

public final class ClosePath extends PathSegment {
    public ClosePath() {
    }

    @Override
    public String toSvgCommand() {
        return "Z";
    }

    @Override
    public PointF apply(PointF previousPosition, Path path) {
        path.close();
        return null;
    }
}
