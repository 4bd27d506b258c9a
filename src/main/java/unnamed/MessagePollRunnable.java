/*
 * Runs the authenticated counterpart of the anonymous poll cycle. While Wi-Fi is connected, it
 * calls processMessages until hasMoreMessages is false, which happens once a batch smaller than
 * BATCH_SIZE is sent. It then reposts itself to the same Handler. Exceptions are logged, so
 * rescheduling still happens.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

final class MessagePollRunnable implements Runnable {
  final OdotMessagePoller poller;
  final Handler handler;

  MessagePollRunnable(OdotMessagePoller poller, Handler handler) {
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
        if (!networkInfo.isConnected()) {
          break;
        }
        poller.processMessages();
      } while (poller.hasMoreMessages);
    } catch (Exception e) {
      OdotLog.error(OdotMessagePoller.TAG, "processOdotMessages processMessages triggered an " +
          "exception", e);
    }
    // The delay comes from the server response's retry value or from the initial POLL_DELAY_MS.
    handler.postDelayed(this, poller.nextDelayMs);
  }
}
