/*
 * Parses downloaded table of contents text and hands the result to the UI thread for display; a
 * parse failure is logged and routed to the table of contents error handler.
 */
package unnamed;

import android.util.Log;

import java.io.IOException;

final class TocLoadListener implements BookContentFetcher.ContentCallback {
    final BookFragment fragment;

    TocLoadListener(BookFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onContent(String content) {
        try {
            if (!fragment.isAdded()) {
                return;
            }

            // Parsing finishes before posting, so only a complete table reaches showToc.
            final TableOfContents toc = TableOfContents.parse(content);
            fragment.hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BookFragment.showToc(fragment, toc);
                }
            });
        } catch (IOException e) {
            Log.e("BookFragment", "Failed to open and parse TOC file", e);
            BookFragment.onTocError(fragment);
        }
    }
}
