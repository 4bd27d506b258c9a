package unnamed;

/**
 * The default message limits.
 */
public class DefaultMessageLimits extends MessageLimitSet
{
    /**
     * The class logger.
     */
    private static final String logTag = OdotLog.tagFor(DefaultMessageLimits.class);
}
