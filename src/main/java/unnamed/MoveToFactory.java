/*
 * Parses two numbers into a MoveTo, relative when the identifier is 'm' and absolute otherwise.
 */
package unnamed;

import java.util.List;

public final class MoveToFactory extends PathCommandHandler
{
    @Override
    public PathSegment createSegment(char identifier, List<String> values) throws SvgParseException
    {
        List<Float> floats = SvgNumberParser.parseFloats(2, values);
        PathSegment segment = new MoveTo(floats.get(0), floats.get(1), identifier == 'm');
        return segment;
    }
}
