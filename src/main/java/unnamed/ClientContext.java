package unnamed;

/**
 * Context of a client call that problems can be reported to, beside the log.
 */
public interface ClientContext {
    /**
     * Reports a problem met while serving the client.
     *
     * @param message what happened
     */
    void report(String message);
}
