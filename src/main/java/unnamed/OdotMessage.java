package unnamed;

/**
 * Representation of an OCD message.
 */
public interface OdotMessage {
  /**
   * Identify the {@link OdotMessage}.
   *
   * @return the id of the OCD message
   */
  String getId();

  /**
   * The data associated with the payload of the {@link OdotMessage}.
   *
   * @return the payload of the OCD message
   */
  byte[] getPayload();

  /**
   * Partitioning topic for the the {@link OdotMessage}.
   *
   * @return the topic of the OCD message
   */
  String getTopic();

  /**
   * Get the current delivery status.
   *
   * @return the {@link MessageStatus} of the {@link OdotMessage}
   */
  MessageStatus getStatus();

  /**
   * Time of message creation (e.g. in device timestamp).
   *
   * @return the Time in utc time, in milliseconds elapsed
   */
  Long getCreationDateUtc();

  /**
   * CRC value of the message.
   *
   * @return the crc value of the {@link OdotMessage}.
   */
  Long getCrc();

  /**
   * Signature belonging to this message.
   *
   * @return signature
   */
  String getSignature();

  /**
   * Number of retries.
   *
   * @return retry count
   */
  Integer getRetries();

  /**
   * Token id of this {@link OdotMessage}.
   *
   * @return token ID of the OCD message
   */
  String getTokenId();

  /**
   * Transport for this message.
   *
   * @return transport
   */
  String getTransport();

  /**
   * Earliest possible time to retry.
   *
   * @return time in utc milliseconds
   */
  Long getRetryAfterUtc();


  /**
   * Flag that indicates if message should be uploaded anonymously.
   *
   * @return flag
   */
  Boolean getAnonymous();

  /**
   * Representation of {@link OdotMessage} as a {@link Message} object,
   * the internal representation of inbound message objects.
   *
   * @return a {@link Message} representation of an {@link OdotMessage}
   */
  Message toMessage();
}
