/*
 * Creates a HorizontalLine from one parsed number; 'h' makes it relative and any other identifier
 * absolute.
 */
package unnamed;

import java.util.List;

public final class HorizontalLineFactory extends PathCommandHandler
{
    @Override
    public PathSegment createSegment(char identifier, List<String> values) throws SvgParseException
    {
        float x = SvgNumberParser.parseFloats(1, values).get(0);
        PathSegment segment = new HorizontalLine(x, identifier == 'h');
        return segment;
    }
}
