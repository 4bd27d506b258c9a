package unnamed;

/**
 * Columns for {@link OdotMessageStore}
 */
enum MessageColumn {
  /**
   * Names are used verbatim as SQL column names, so renaming a constant changes the schema.
   */
  ID, PAYLOAD, TOPIC, STATUS, CREATION_DATE_UTC, 
  CRC, SIGNATURE, RETRIES, TOKEN_ID, TRANSPORT, RETRY_AFTER_UTC, ANONYMOUS;
}
