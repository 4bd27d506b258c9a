package unnamed;

import android.graphics.Path;
import android.graphics.PointF;

/**
 * This class represents a segment contained in an SVG path. The segment types correspond to
 * SVG path drawing commands and are applied to a provided <code>Path</code> object.
 */
public abstract class PathSegment {

    /**
     * Adds this segment to path and returns the new current point, which the next segment takes as
     * its start.
     */
    public abstract PointF apply(PointF currentPosition, Path path);

    public abstract String toSvgCommand();

    @Override
    public String toString() {
        return toSvgCommand();
    }
}
