/*
 * Builds the rows of a bookmark list from a book's bookmarks and serves them to a list widget.
 * When a non-empty table of contents is given, each bookmark is grouped under a heading row for
 * its top-level chapter. Otherwise the bookmarks are listed flat in input order. The row list is
 * built once in the constructor. After that, count, item, view type and view lookups all index
 * into it and hand the view work to the row objects.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.amazon.klite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BookmarkAdapter extends BaseAdapter {
    private Context appContext;
    private int horizontalPadding;
    private int verticalPadding;
    private AdapterListener listener;
    private final String bookId;
    private LayoutInflater inflater;
    /**
     * Taken from the connectivity state at construction and passed to every row; later
     * connectivity changes do not alter it.
     */
    private boolean singleColumn;
    /**
     * In TOC mode this holds each chapter row followed by its bookmark rows, in table-of-contents
     * order.
     */
    List<BookmarkRow2> items;

    BookmarkAdapter(final Context context, final List<Bookmark> bookmarks,
                    final TableOfContents toc, final String bookId,
                    final int horizontal_padding, final int vertical_padding,
                    final AdapterListener listener) {
        // Rows receive the application context rather than the context passed in.
        this.appContext = context.getApplicationContext();
        this.bookId = bookId;
        this.horizontalPadding = horizontal_padding;
        this.verticalPadding = vertical_padding;
        this.listener = listener;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.singleColumn = !NetworkUtils.isOnline(context);
        // Must stay last, because buildItems reads the listener, inflater, context, padding and
        // singleColumn fields set above.
        this.items = this.buildItems(toc, bookmarks);
    }

    private List<BookmarkRow2> buildItems(final TableOfContents toc, final List<Bookmark> bookmarks) {
        final List<BookmarkRow2> items = new ArrayList<>();
        // With no table of contents, or one with no entries, every bookmark becomes a row in input
        // order and no chapter rows are made.
        if (toc == null || toc.count <= 0) {
            for (final Bookmark bookmark : bookmarks) {
                items.add(new BookmarkRow(bookmark, this.listener,
                        this.appContext, this.inflater,
                        this.singleColumn, this.bookId,
                        this.horizontalPadding, this.verticalPadding));
            }
        } else {
            // This synthetic entry at position 0 is placed first, so bookmarks that fall before
            // the first TOC entry still get a heading.
            final TableOfContents.TocEntry front_matter;
            front_matter = new TableOfContents.TocEntry();
            front_matter.title = this.appContext.getString(R.string.bookmark_front_matter_title);
            front_matter.position = 0;
            final List<TableOfContents.TocEntry> chapters;
            chapters = new ArrayList<>();
            chapters.add(front_matter);
            // Only top-level entries are listed. That is enough because findByPosition in bookmark
            // mode never returns a child entry.
            chapters.addAll(toc.entries);

            // group bookmarks by chapter
            final Map<
                    TableOfContents.TocEntry,
                    List<Bookmark>> grouping;
            grouping = new HashMap<>();
            for (final Bookmark bookmark : bookmarks) {
                TableOfContents.TocEntry chapter;
                // Returns the top-level entry at or before the bookmark's position, or null if it
                // precedes them all. With entries at 100 and 500, a bookmark at 300 maps to the
                // entry at 100 and one at 50 maps to null.
                chapter = toc.findByPosition(bookmark.position, true);

                // if the toc does not have a front_matter entry, then the first chapter will actually
                // start from front matter.
                if (chapter == null) {
                    chapter = front_matter;
                }
                // TocEntry defines no equals or hashCode, so groups are keyed by the very objects
                // iterated in chapters below.
                List<Bookmark> group = grouping.get(chapter);
                if (group == null) {
                    group = new ArrayList<>();
                }
                group.add(bookmark);
                grouping.put(chapter, group);
            }

            // Walking chapters rather than the map gives TOC order. Chapters with no bookmarks
            // produce no rows, and bookmarks keep their input order within a chapter.
            for (final TableOfContents.TocEntry chapter : chapters) {
                final List<Bookmark> group = grouping.get(chapter);
                if (group != null) {
                    // The heading row receives the number of bookmarks in its chapter.
                    items.add(new ChapterRow(chapter, group.size(), this.appContext,
                            this.inflater, this.singleColumn, this.bookId,
                            this.horizontalPadding, this.verticalPadding));
                    for (final Bookmark bookmark : group) {
                        items.add(new BookmarkRow(bookmark, this.listener,
                                this.appContext, this.inflater,
                                this.singleColumn, this.bookId,
                                this.horizontalPadding, this.verticalPadding));
                    }
                }
            }
        }
        return items;
    }

    @Override
    public int getCount() {
        return CollectionUtils.isEmpty(this.items) ?
                0 :
                this.items.size();
    }

    @Override
    public Object getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the item id.
        return i;
    }

    @Override
    public int getItemViewType(final int position) {
        // Row types are the 1-based ViewType constants (1 to 3). Subtracting one gives 0 to 2,
        // which fits within getViewTypeCount's 3 as BaseAdapter requires.
        return this.items.get(position).getViewType() - 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return this.items.get(position).bindView(convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        return ViewType.values().length;
    }

    /**
     * Only bookmark rows receive this listener; chapter rows are built without it.
     */
    public interface AdapterListener {
        boolean isItemSelectable(final int position);
        void onItemSelected(final int position, final boolean is_dismiss);
        void onItemDismissed(final int position);
    }

    static final class ViewType {
        public static final int TYPE_HEADER = 1;
        public static final int TYPE_CHAPTER = 2;
        public static final int TYPE_BOOKMARK = 3;

        private static final int[] VALUES;
        static {
            VALUES = new int[] {
                    TYPE_HEADER,
                    TYPE_CHAPTER,
                    TYPE_BOOKMARK
            };
        }

        public static int[] values() {
            // Returns a copy, so callers cannot change the shared array.
            return VALUES.clone();
        }

        protected ViewType() {

        }
    }
}
