/*
 * On every resume, queries the library database for up to ten supported books not removed from the
 * device, ordered by recency, and fills the home screen from them. The first book fills the hero
 * widget with title, authors, progress, badges and a cover download; the whole list, first book
 * included, is then bound to the shoveler row. Both click paths open the book through
 * MainActivity.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

import com.amazon.klite.MainActivity;
import com.amazon.klite.R;
import com.amazon.klite.home.HeroCoverCallback;

import java.util.EnumSet;
import java.util.List;

/**
 * The home tab (Metrics.Screen.HOME): the most recently read book in the hero widget and the
 * other recent books in a row below it (HomeShovelersView); tapping a book opens it.
 */
public final class HomeFragment extends MainActivityBaseFragment {
    /**
     * Created in onViewCreated and used in onResume, so it relies on the view existing before
     * resume.
     */
    private HomeShovelersView shovelersView;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.main_home);
    }

    @Override
    public boolean handleBackPressed() {
        // Never consumes the back press.
        return false;
    }

    @Override
    public void onViewCreated(View rootView, Bundle bundle) {
        super.onViewCreated(rootView, bundle);
        shovelersView = new HomeShovelersView(getActivity(), rootView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires MainActivity as host; any other activity throws ClassCastException.
        final MainActivity activity = (MainActivity) getActivity();
        // Asked again on every resume, so a book read since the last visit moves to the front.
        final List<BookState> books = LibraryDatabase.getInstance(activity).getBooksInRange(
                10, 0, SortOrder.RECENCY, false, LibraryDatabase.SampleFilter.ANY, null,
                EnumSet.of(LibraryFilter.SupportStatus.SUPPORTED), null, null,
                LibraryDatabase.RemovedFromDeviceFilter.NOT_REMOVED, PagesCachedFilter.ANY);
        // With no books the hero is hidden, but the row below is still bound with the empty list.
        if (books.isEmpty()) {
            shovelersView.setHeroVisibility(View.GONE);
        } else {
            final BookState book = books.get(0);
            shovelersView.setHeroVisibility(View.VISIBLE);
            shovelersView.heroWidget.book = book;
            shovelersView.heroWidget.title.setText(book.title);
            // A null author list shows an empty string; two authors show as "A, B".
            shovelersView.heroWidget.author.setText(book.authors != null ? String.join(", ", book.authors) : "");
            // Progress and badges as the library row shows them.
            final Integer percent = book.getProgressPercent();
            // A null percent clears the progress text rather than showing 0.
            shovelersView.heroWidget.progressIndicator.setText(percent != null
                    ? getString(R.string.library_percentage_read, percent) : null);
            shovelersView.heroWidget.newStatusIndicator.setVisibility(book.isNew() ? View.VISIBLE : View.GONE);
            shovelersView.heroWidget.sampleStatusIndicator.setVisibility(book.bookId.sample ? View.VISIBLE : View.GONE);
            shovelersView.heroWidget.coverPlaceholder.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the cover's space in the layout while the
            // placeholder shows.
            shovelersView.heroWidget.cover.setVisibility(View.INVISIBLE);
            CoverImageDownloadService.getInstance(activity).downloadCover(book.bookId.asin,
                    new HeroCoverCallback(shovelersView.heroWidget));
            // The listener is replaced on each resume and captures the current book, so a tap
            // opens the book shown now.
            shovelersView.heroWidget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.openBook(book.bookId);
                }
            });
        }
        // Gets the full list, so the hero book also appears in the row.
        shovelersView.bindShovelers(books, false, new ShovelerAdapter.OnShovelerItemClickListener() {
            @Override
            public void onItemClick(ShovelerItem item) {
                activity.openBook(item.getAsin(), item.isSample());
            }
        });
    }
}
