package unnamed;

/**
 * A set of limits that messages are checked against; {@link MessageLimits} holds the active set.
 */
public abstract class MessageLimitSet
{
}
