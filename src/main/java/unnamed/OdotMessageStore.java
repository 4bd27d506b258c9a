package unnamed;

import java.util.List;

/**
 * Persistence store for inbound {@link OdotMessage} instances.
 */
public interface OdotMessageStore {
  /**
   * Retrieve an {@link OdotMessage} by the id property
   * 
   * @param id
   *          the id to use as a filter
   * @return the {@link OdotMessage} with the supplied id, or null if there is none
   */
  OdotMessage getById(String id);

  /**
   * Retrieve an {@link List} of {@link OdotMessage} objects that are <b>non-anonymous</b> and
   * ready to be processed (e.g. not successful...not failed after max attempts made)
   * 
   * @param limit
   *          the number of objects to return (useful for batching)
   * @return a {@link List} of {@link OdotMessage} objects ready to be delivered
   */
  List<OdotMessage> getNonAnonymous(int limit);

  /**
   * Purges the oldest messages beyond the store limit, then messages that failed unrecoverably
   * or have exceeded the retry threshold.
   * 
   * @return true if success, false otherwise
   */
  boolean purge();

  /**
   * Insert a single {@link OdotMessage}.
   * 
   * @param message
   *          the {@link OdotMessage} to insert
   * @return {@code true} if the message was inserted; {@code false} if an error occurs when
   *         attempting to insert the message
   */
  boolean insert(OdotMessage message);

  /**
   * Retrieve an {@link List} of {@link OdotMessage} objects that are <b>anonymous</b> and
   * ready to be processed (e.g. not successful...not failed after max attempts made)
   * 
   * @param limit
   *          the number of objects to return (useful for batching)
   * @return a {@link List} of {@link OdotMessage} objects ready to be delivered
   */
  List<OdotMessage> getAnonymous(int limit);

  /**
   * Update the status, retries and retry-after time of the stored message with the same id.
   * 
   * @param m
   *          a {@link OdotMessage} whose status, retries and retry-after values will replace the
   *          existing values.
   * @return {@code true} if the message was updated; {@code false} if no row was updated
   */
  boolean update(OdotMessage m);

  /**
   * Delete a {@link OdotMessage} from the store.
   * 
   * @param odotId
   *          the id of the message to delete
   * @return {@code true} if deleted; {@code false} if an error occurs when
   *         attempting to delete the object
   */
  boolean deleteById(String odotId);
}
