package unnamed;

/**
 * Access to the message limits.
 */
public class MessageLimits
{
    /**
     * The class logger.
     */
    private static final String logTag = OdotLog.tagFor(MessageLimits.class);

    /**
     * Default values for the limits.
     */
    private static final DefaultMessageLimits defaultLimits =
            new DefaultMessageLimits();

    /**
     * Holds the default set; getMaxPayloadSize does not read it.
     */
    private static MessageLimitSet activeLimits = defaultLimits;

    /**
     * Hidden constructor.
     */
    private MessageLimits()
    {
    }
    
    /**
     * Fixed at 6144 bytes; Message rejects longer payloads.
     */
    public static int getMaxPayloadSize()
    {
        return 6144;
    }

    /**
     * Identity function that returns argument.
     *
     * @param limit the limit value
     * @return the value passed in
     */
    public static String identity(final String limit)
    {
        return limit;
    }
}
