/*
 * Turns a cubic curve command into a CurveTo built from six parsed numbers.
 */
package unnamed;

import java.util.List;

public final class CurveToFactory extends PathCommandHandler
{
    @Override
    public PathSegment createSegment(char identifier, List<String> values) throws SvgParseException
    {
        // Lower-case 'c' makes the curve relative; any other identifier, such as 'C', makes it
        // absolute.
        List<Float> floats = SvgNumberParser.parseFloats(6, values);
        CurveTo curve = new CurveTo(floats.get(0),
                floats.get(1),
                floats.get(2),
                floats.get(3),
                floats.get(4),
                floats.get(5),
                identifier == 'c');
        return curve;
    }
}
