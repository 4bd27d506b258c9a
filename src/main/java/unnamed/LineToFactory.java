/*
 * Parses two numbers into a LineTo, relative when the identifier is 'l' and absolute otherwise.
 */
package unnamed;

import java.util.List;

public final class LineToFactory extends PathCommandHandler
{
    @Override
    public PathSegment createSegment(char identifier, List<String> values) throws SvgParseException
    {
        List<Float> floats = SvgNumberParser.parseFloats(2, values);
        PathSegment segment = new LineTo(floats.get(0), floats.get(1), identifier == 'l');
        return segment;
    }
}
