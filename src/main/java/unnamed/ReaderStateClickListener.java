/*
 * On click, asks the download manager to mark the current book permanent using the normal download
 * mode.
 */
package unnamed;

import android.view.View;

final class ReaderStateClickListener implements View.OnClickListener {
    final BookFragment fragment;

    ReaderStateClickListener(BookFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.downloadManager.markPermanent(fragment.bookTarget, DownloadManager.DownloadMode.NORMAL);
    }
}
