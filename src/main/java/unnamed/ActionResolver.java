/*
 * Asks DeepLinkRouter's parsers, in list order, to turn a NotificationAction into an Action, and
 * throws InvalidActionException when none recognises its name.
 */
package unnamed;

/**
 * Converts data models into actions, where the underlying representation is abstract and MainActivity agnostic.
 */
public final class ActionResolver {

    public static Action resolve(NotificationAction notificationAction) throws
            InvalidActionException {
        final Action action = DeepLinkRouter.fromAction(notificationAction);

        // An InvalidActionException a parser raises for bad extras passes through unchanged.
        if (action == null) {
            throw new InvalidActionException("Action not supported: " + notificationAction.name);
        }
        return action;
    }
}
