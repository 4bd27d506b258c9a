/*
 * Holds the message store that MessagePurgeRunnable purges.
 */
package unnamed;

public class OdotMessagePurger {

  /**
   * 15 * 60 * 1000 = 900000 ms. It serves as both the first delay and the repeat interval.
   */
  static long PURGE_AGE_MS = 15 * 60 * 1000;

  static String TAG = OdotLog.tagFor(OdotMessagePurger.class);


  /**
   * The message store that is purged periodically
   */
  final OdotMessageStore messageDao;

  private OdotMessagePurger(final OdotMessageStore messageStore) {

    if (messageStore == null) {
      // A null store would only fail later inside the purge loop.
      throw new IllegalArgumentException("odotClientDAO is null");
    }

    this.messageDao = messageStore;
  }

  public static OdotMessagePurger create(final OdotMessageStore messageStore) {
    return new OdotMessagePurger(messageStore);
  }
}
