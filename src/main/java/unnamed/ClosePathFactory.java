/*
 * Builds a ClosePath for any identifier, ignoring the values list.
 */
package unnamed;

import java.util.List;

public final class ClosePathFactory extends PathCommandHandler
{
    @Override
    public PathSegment createSegment(char identifier, List<String> values)
    {
        return new ClosePath();
    }
}
