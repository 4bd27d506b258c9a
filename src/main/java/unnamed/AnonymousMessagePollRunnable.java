/*
 * Runs the anonymous message posting cycle on a Handler's thread. While Wi-Fi is connected, it
 * asks the poller to post one anonymous batch and repeats while the poller reports more pending.
 * It then reschedules itself after the poller's chosen delay. Any exception is logged rather than
 * thrown, so the next run is still scheduled.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

final class AnonymousMessagePollRunnable implements Runnable {
  final OdotMessagePoller poller;
  final Handler handler;

  AnonymousMessagePollRunnable(OdotMessagePoller poller, Handler handler) {
    this.poller = poller;
    this.handler = handler;
  }

  @Override
  public void run() {
    try {
      do {
        ConnectivityManager connMgr = (ConnectivityManager) poller.context.getSystemService(
            Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Without Wi-Fi the loop ends early, and the batch waits for the next scheduled run.
        if (!networkInfo.isConnected()) {
          break;
        }
        poller.processAnonymousMessages();
      } while (poller.hasMoreAnonymousMessages);
    } catch (Exception e) {
      OdotLog.error(OdotMessagePoller.TAG, "processAnonymousOdotMessages processAnonymousMessages" +
          " triggered an exception", e);
    }
    // nextAnonymousDelayMs starts at POLL_DELAY_MS and is overwritten by the poller after each
    // send.
    handler.postDelayed(this, poller.nextAnonymousDelayMs);
  }
}
