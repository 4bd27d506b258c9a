package unnamed;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Processing state of an {@link OdotMessage}.
 */
public enum MessageStatus {
  /**
   * The default state before attempting to deliver to the server.
   */
  NOT_PROCESSED(0),

  /**
   * There was an error delivering the message and it might work with a future attempt.
   */
  RETRYABLE_ERROR(1),

  /**
   * There was an error delivering the message and it won't work with future attempts.
   */
  UNRECOVERABLE_ERROR(2),

  /**
   * Upload was successful.
   */
  SUCCESS(3);

  /**
   * Filled once in the static block; codes must be unique or a later constant replaces an earlier
   * one.
   */
  private static final Map<Integer, MessageStatus> byCode = new HashMap<Integer, MessageStatus>();

  static {
    for (MessageStatus status : EnumSet.allOf(MessageStatus.class)) {
      MessageStatus.byCode.put(status.code, status);
    }
  }

  // lookup value used by fromCode
  private int code;


  MessageStatus(int code) {
    this.code = code;
  }

  /**
   * Return an enum instance from an int value.
   * 
   * @param code lookup value for enum
   * @return enum instance of the code value
   */
  public static MessageStatus fromCode(int code) {
    // Returns null for an unknown code, since the map has no entry for it.
    return MessageStatus.byCode.get(code);
  }

}
