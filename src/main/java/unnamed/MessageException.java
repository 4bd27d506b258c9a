package unnamed;

/** Exception thrown when there was an error with constructing a message request. */
public final class MessageException extends RuntimeException {

  /**
   * Unchecked, so callers are not forced to catch it.
   */
  MessageException(String message) {
    super(message);
  }

  MessageException(String message, Throwable e) {
    super(message, e);
  }

}
