/*
 * Creates a VerticalLine from one parsed number; 'v' makes it relative and any other identifier
 * absolute.
 */
package unnamed;

import java.util.List;

public final class VerticalLineFactory extends PathCommandHandler
{
    @Override
    public PathSegment createSegment(char identifier, List<String> values) throws SvgParseException
    {
        float y = SvgNumberParser.parseFloats(1, values).get(0);
        PathSegment segment = new VerticalLine(y, identifier == 'v');
        return segment;
    }
}
