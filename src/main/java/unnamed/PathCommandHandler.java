package unnamed;

import java.util.List;

/**
 * Base class for an object that handles a path data command.
 */
public abstract class PathCommandHandler {
    /**
     * args holds the raw argument strings for one command letter; the parser reuses and clears
     * this list after the call.
     */
    public abstract PathSegment createSegment(char command, List<String> args)
            throws SvgParseException;
}
