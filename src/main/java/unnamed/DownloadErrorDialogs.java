/*
 * Builds the error dialog for a failed book download and wires its buttons to act on the download
 * through the given FullBookDownloadManager. create may first adjust the category, then
 * buildDialog picks the buttons for that category. The actions cancel or remove the download, open
 * the Wi-Fi settings, retry the download, or open another app. Every button handler that closes
 * the dialog does so only after calling the manager.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.amazon.klite.R;

import unnamed.ReadingStreamsLogger.Screen;

public final class DownloadErrorDialogs {
  public static MessageDialog create(final Context context, final Screen screen, final BookTarget bookId, final FullBookDownloadManager manager, DownloadError errorCategory) {
    // An offline category is downgraded to a poor-connection one when NetworkUtils reports the
    // device online at dialog time, so the user gets a retry button instead of a settings button.
    if (errorCategory == DownloadError.DEVICE_OFFLINE && NetworkUtils.isOnline(context)) errorCategory = DownloadError.RETRIABLE_NETWORK_ERROR;
    return buildDialog(context, screen, bookId, manager, errorCategory);
  }

  /**
   * The dialog's title and message come from the category. Each branch sets its own button pair
   * and returns at once. The final branch covers GENERIC_ERROR and shares the retry behaviour of
   * RETRIABLE_NETWORK_ERROR, but its dismiss button uses the OK label.
   */
  private static MessageDialog buildDialog(final Context context, final Screen screen, final BookTarget bookId, final FullBookDownloadManager manager, DownloadError error) {
    final MessageDialog alert = new MessageDialog(context, error.titleRes, error.messageRes);
    if (error == DownloadError.DEVICE_OFFLINE) {
      alert.setNegativeButtonResource(R.string.book_offline_reader_error_settings, new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
          // Opens the system Wi-Fi settings screen from the given context and leaves the dialog
          // and the download as they are.
          context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        }
      });
      alert.setPositiveButtonResource(R.string.dialog_cancel_button, new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
          // Cancelling while offline drops the book's download through the manager before the
          // dialog closes.
          manager.cancelOrRemoveDownload(bookId);
          alert.dismiss();
        }
      });
      return alert;
    } else if (error == DownloadError.RETRIABLE_NETWORK_ERROR) {
      alert.setNegativeButtonResource(R.string.dialog_cancel_button, new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
          manager.cancelOrRemoveDownload(bookId);
          alert.dismiss();
        }
      });
      alert.setPositiveButtonResource(R.string.book_poor_connection_reader_error_try_again, new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
          // A retry is recorded in both the reading-streams log and the accumulated metrics before
          // the book is handed back to the manager.
          ReadingStreamsLogger.getInstance(context).recordAction(screen, ReadingStreamsLogger.ActionEvent.RETRY_BOOK_DOWNLOAD);
          Metrics.logAccumulatedEvent(Metrics.Screen.FULL_BOOK_DOWNLOADS, Metrics.EventName.FULL_BOOK_DOWNLOADS_DOWNLOAD_RETRY, 1.0, context);
          // The retry works by calling markPermanent on the manager with the same arguments as the
          // generic branch, rather than by restarting the download here.
          manager.markPermanent(bookId, 2);
          alert.dismiss();
        }
      });
      return alert;
    } else if (error == DownloadError.BOOK_LICENSE_LIMIT_EXCEEDED) {
      alert.setPositiveButtonResource(R.string.dialog_ok_button, new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
          // The license-limit dialog has only one button, and acknowledging it also removes the
          // download.
          manager.cancelOrRemoveDownload(bookId);
          alert.dismiss();
        }
      });
      return alert;
    } else if (error == DownloadError.UNSUPPORTED_BOOK_ERROR) {
      alert.setNegativeButtonResource(R.string.dialog_cancel_button, new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
          manager.cancelOrRemoveDownload(bookId);
          alert.dismiss();
        }
      });
      alert.setPositiveButtonResource(R.string.book_unsupported_format_error_button_open_app, new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
          // The download is removed before the other app opens, so the unsupported book does not
          // remain queued.
          manager.cancelOrRemoveDownload(bookId);
          alert.dismiss();
          AppUtils.openKindle(context);
        }
      });
      return alert;
    } else {
      // Generic errors offer both choices. OK drops the download, and the positive button retries
      // exactly as in the poor-connection branch.
      alert.setNegativeButtonResource(R.string.dialog_ok_button, new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
          manager.cancelOrRemoveDownload(bookId);
          alert.dismiss();
        }
      });
      alert.setPositiveButtonResource(R.string.book_poor_connection_reader_error_try_again, new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
          ReadingStreamsLogger.getInstance(context).recordAction(screen, ReadingStreamsLogger.ActionEvent.RETRY_BOOK_DOWNLOAD);
          Metrics.logAccumulatedEvent(Metrics.Screen.FULL_BOOK_DOWNLOADS, Metrics.EventName.FULL_BOOK_DOWNLOADS_DOWNLOAD_RETRY, 1.0, context);
          manager.markPermanent(bookId, 2);
          alert.dismiss();
        }
      });
      return alert;
    }
  }
}
