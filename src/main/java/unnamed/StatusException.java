/*
 * Exception that HttpRequest uses to report a non-200 HTTP status, with a message holding the
 * request name and status code.
 */
package unnamed;

public final class StatusException extends Exception {

    public StatusException(String message) {
        super(message);
    }

}
