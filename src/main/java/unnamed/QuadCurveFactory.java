/*
 * Parses four numbers (control x, control y, end x, end y) into a QuadCurve, relative for 'q'.
 */
package unnamed;

import java.util.List;

public final class QuadCurveFactory extends PathCommandHandler
{
    @Override
    public PathSegment createSegment(char identifier, List<String> values) throws SvgParseException
    {
        List<Float> floats = SvgNumberParser.parseFloats(4, values);
        PathSegment segment = new QuadCurve(floats.get(0), floats.get(1), floats.get(2), floats.get(3), identifier == 'q');
        return segment;
    }
}
