/*
 * Pairs a path's segments with an optional fill color and prints them as SVG path commands.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class SvgPath {
    public List<PathSegment> segments;
    /**
     * Null means no fill color was given.
     */
    public Integer fillColor;

    public SvgPath(List<PathSegment> segments, Integer fillColor) {
        this.segments = segments;
        this.fillColor = fillColor;
    }

    @Override
    public final String toString() {
        // Each segment's command text is joined with single spaces, in segment order.
        List<String> strSegments = new ArrayList<String>();
        for (PathSegment segment : segments) {
            strSegments.add(segment.toSvgCommand());
        }
        return StringUtils2.join(strSegments, " ");
    }
}
