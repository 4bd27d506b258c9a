/*
 * Holds one stored message as a value object that the message store reads and writes and that
 * toMessage converts for sending. Most fields are fixed by the constructors; status, retries and
 * retryAfterUtc are public so callers such as the SQLite store can change them after construction.
 * equals and hashCode cover those mutable fields too, so a message's position in a hash-based
 * collection no longer matches once they change.
 */
package unnamed;

import java.util.Arrays;

/**
 * Implementation of {@link OdotMessage}; status, retries and retry-after time are mutable.
 *
 */
public final class OdotMessageImpl implements OdotMessage {
  private Long creationDateUtc;
  /**
   * The array is kept and returned as given, not copied, so changes a caller makes to it show
   * through getPayload, equals and hashCode.
   */
  private byte[] payload;
  public MessageStatus status;
  private String topic;
  private String messageId;
  private String signature;
  private Long crc;
  private String tokenId;
  private String transport;
  private Boolean anonymous;
  /**
   * Left null by both constructors; the store sets retries and retryAfterUtc directly after
   * reading a row, and its insert writes a null retries as 0.
   */
  public Integer retries;
  public Long retryAfterUtc;


  public OdotMessageImpl(String messageId, byte[] payload, String topic, MessageStatus status,
                         Long creationDateUtc, Long crc, String sig, String tokenId, String transport) {
    // Messages built without the flag are treated as non-anonymous.
    this(messageId, payload, topic, status, creationDateUtc, crc, sig, tokenId, transport, false);
  }

  /**
   * Full constructor.
   *
   * @param messageId {@link OdotMessage#getId()}
   * @param payload {@link OdotMessage#getPayload()}
   * @param topic {@link OdotMessage#getTopic()}
   * @param status {@link OdotMessage#getStatus()}
   * @param creationDateUtc {@link OdotMessage#getCreationDateUtc()}
   * @param crc {@link OdotMessage#getCrc()}
   * @param sig {@link OdotMessage#getSignature()}
   * @param tokenId {@link OdotMessage#getTokenId()}
   * @param transport {@link OdotMessage#getTransport()}
   * @param anonymous {@link OdotMessage#getAnonymous()}
   */
  public OdotMessageImpl(String messageId, byte[] payload, String topic, MessageStatus status,
                         Long creationDateUtc, Long crc, String sig, String tokenId, String transport, Boolean anonymous) {
    this.messageId = messageId;
    this.payload = payload;
    this.topic = topic;
    this.status = status;
    this.creationDateUtc = creationDateUtc;
    this.crc = crc;
    this.signature = sig;
    this.tokenId = tokenId;
    this.transport = transport;
    this.anonymous = anonymous;
  }

  @Override
  public final String getId() {
    return this.messageId;
  }

  @Override
  public final byte[] getPayload() {
    return this.payload;
  }

  @Override
  public final String getTopic() {
    return this.topic;
  }

  @Override
  public final MessageStatus getStatus() {
    return this.status;
  }

  @Override
  public final Long getCreationDateUtc() {
    return this.creationDateUtc;
  }

  @SuppressWarnings("checkstyle:NeedBraces")
  @Override
  public final boolean equals(Object obj) {
    if (obj == null)
      return false;
    else if (obj == this) {
      return true;
    } else if (!(obj instanceof OdotMessageImpl)) {
      return false;
    } else {
      // All twelve fields take part, null-safely through ObjectUtils.equal, so two messages with
      // the same id but a different status or retry count are not equal.
      OdotMessageImpl that = (OdotMessageImpl) obj;
      // Payload is compared by content, matching the content hash used in hashCode.
      boolean isEqual =
          ObjectUtils.equal(this.messageId, that.messageId)
              && Arrays.equals(this.payload, that.payload)
              && ObjectUtils.equal(this.topic, that.topic)
              && ObjectUtils.equal(this.status, that.status)
              && ObjectUtils.equal(this.creationDateUtc, that.creationDateUtc)
              && ObjectUtils.equal(this.crc, that.crc)
              && ObjectUtils.equal(this.signature, that.signature)
              && ObjectUtils.equal(this.retries, that.retries)
              && ObjectUtils.equal(this.tokenId, that.tokenId)
              && ObjectUtils.equal(this.transport, that.transport)
              && ObjectUtils.equal(this.retryAfterUtc, that.retryAfterUtc)
              && ObjectUtils.equal(this.anonymous, that.anonymous);
      return isEqual;
    }
  }

  @Override
  public final Long getCrc() {
    return this.crc;
  }

  @Override
  public final String getSignature() {
    return this.signature;
  }

  @Override
  public final Integer getRetries() {
    return this.retries;
  }

  @Override
  public final int hashCode() {
    // Each step multiplies the running value by 19 and adds the next field's hash, with 0 for
    // null; with a null id the first step gives 19 * 31 + 0 = 589. anonymous is left out, which
    // still keeps equal messages hashing alike, but messages differing only in that flag share a
    // hash.
    int prime = 19;
    int result = 31;
    result = prime * result + ((this.messageId == null) ? 0 : this.messageId.hashCode());
    // Content hash, so two equal payload copies give the same hash code.
    result = prime * result + Arrays.hashCode(this.payload);
    result = prime * result + ((this.topic == null) ? 0 : this.topic.hashCode());
    result = prime * result + ((this.status == null) ? 0 : this.status.hashCode());
    result = prime * result + ((this.creationDateUtc == null) ? 0 : this.creationDateUtc.hashCode());
    result = prime * result + ((this.crc == null) ? 0 : this.crc.hashCode());
    result = prime * result + ((this.signature == null) ? 0 : this.signature.hashCode());
    result = prime * result + ((this.retries == null) ? 0 : this.retries.hashCode());
    result = prime * result + ((this.tokenId == null) ? 0 : this.tokenId.hashCode());
    result = prime * result + ((this.transport == null) ? 0 : this.transport.hashCode());
    result = prime * result + (this.retryAfterUtc != null ? this.retryAfterUtc.hashCode() : 0);
    return result;
  }

  @Override
  public final String getTokenId() {
    return this.tokenId;
  }

  @Override
  public final String getTransport() {
    return this.transport;
  }

  @Override
  public final Long getRetryAfterUtc() {
    return this.retryAfterUtc;
  }

  @Override
  public final Boolean getAnonymous() {
    return this.anonymous;
  }

  @Override
  public final Message toMessage() {
    Message message = new Message();

    // This is a static call on Message, so it sets the credential-check switch for the class
    // rather than for the returned instance alone.
    Message.setSkipCredentialChecks(this.anonymous);

    // borrow logic from setters in the message
    String value = this.messageId;
    // Each field passes through the matching Message validator; an invalid value is logged and
    // left unset on the new Message instead of failing the conversion.
    if (!Message.isValidId(value)) {
      OdotLog.error(Message.logTag,
          "Message: setId:  Supplied id is invalid.  Cannot be set.");
    } else {
      message.messageId = value;
    }

    value = this.topic;
    if (!Message.isValidTopic(value)) {
      OdotLog.error(Message.logTag,
          "Message: setTopic:  Supplied topic is invalid.  Cannot be set.");
    } else {
      message.topic = value;
    }

    byte[] payload = this.payload;
    if (!Message.isValidPayload(payload)) {
      OdotLog.error(Message.logTag,
          "Message: setPayload:  Supplied payload is invalid.  Cannot be set.");
    } else {
      message.payload = payload;
    }

    // crc is copied without a check, and status, retries, creation date, transport and retry-after
    // time are not carried over.
    message.crc = this.crc;

    value = this.tokenId;
    if (!Message.isValidToken(value)) {
      OdotLog.error(Message.logTag,
          "Message: setToken:  Supplied token is invalid.  Cannot be set.");
    } else {
      message.token = value;
    }

    value = this.signature;
    if (!Message.isValidSignature(value)) {
      OdotLog.error(
          Message.logTag,
          "Message: setSignature:  Supplied signature is invalid.  Cannot be set.");
    } else {
      message.signature = value;
    }

    // signature algorithm and version
    message.algorithm = "SHA256withRSA:1.0";
    return message;
  }

  @Override
  public final String toString() {
    String id = "id: " + this.messageId + ", ";
    String topic = "topic: " + this.topic + ", ";
    // status must be non-null here since name() is called on it; the other fields print a null as
    // the text null.
    String status = "status: " + this.status.name() + ", ";
    String creationDateUtc = "creationDateUtc: " + this.creationDateUtc + ", ";
    String crc = "crc: " + this.crc + ", ";
    String tokenId = "tokenId: " + this.tokenId + ", ";
    String signature = "signature: " + this.signature + ", ";
    String retries = "retries: " + this.retries + ", ";
    String transport = "transport: " + this.transport + ", ";
    String retryAfter = "retryAfterUtc: " + this.retryAfterUtc + ", ";
    String anonymous = "anonymous: " + this.anonymous;
    String value =
        "[" + id + topic + status + creationDateUtc + crc + tokenId + signature + retries + transport + retryAfter
            + anonymous + "]";
    return value;
  }
}
