/*
 * Checked failure for a recognised notification action whose required extras are missing or
 * malformed.
 */
package unnamed;

/**
 * Handles exceptions that occur for improper (but supported)
 * push client data Intents or notification actions
 */
public final class InvalidActionException extends Exception {
    public InvalidActionException(String msg) {
        super(msg);
    }
}
