/*
 * Purges the message store, then reposts itself every PURGE_AGE_MS, which is 15 minutes. A failed
 * purge is only logged, so the periodic schedule continues.
 */
package unnamed;

import android.os.Handler;

final class MessagePurgeRunnable implements Runnable {
  final OdotMessagePurger purger;
  final Handler handler;
  MessagePurgeRunnable(OdotMessagePurger purger, Handler handler) {
    this.purger = purger;
    this.handler = handler;
  }

  @Override
  public void run() {
    try {
      purger.messageDao.purge();
    } catch (Exception e) {
      OdotLog.error(OdotMessagePurger.TAG, "purgeMessages failed due to an" +
          " exception", e);
    }
    handler.postDelayed(this, OdotMessagePurger.PURGE_AGE_MS);
  }
}
