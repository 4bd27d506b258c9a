/*
 * Navigates to the chapter tapped in the table of contents, first logging the action and stamping
 * the time of the tap.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import java.util.concurrent.TimeUnit;

final class TocItemClickListener implements AdapterView.OnItemClickListener {
    final BookFragment fragment;

    TocItemClickListener(BookFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        fragment.getAnalytics().recordAction(ReadingStreamsLogger.Screen.TABLE_OF_CONTENTS, ReadingStreamsLogger.ActionEvent.TOC_CHAPTER);

        // The row id, not its position, picks the entry; the long id is narrowed to int.
        TableOfContents.TocEntry entry = fragment.toc.findByIndex((int) id);
        fragment.tocOpenTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
        BookFragment.navigateToPage(fragment, entry.position);
    }
}
