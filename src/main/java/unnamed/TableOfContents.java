/*
 * Parses a nested JSON table of contents into TocEntry trees and looks entries up either by book
 * position or by flat index. parse builds entries recursively with parent links, depth and sibling
 * index. It then numbers every entry in depth-first pre-order as flatIndex, and the total number
 * of entries becomes count. Lookups binary-search one level's list and then descend into the found
 * entry's children. So each level must be sorted by the searched key: flat indices are sorted by
 * construction, positions only if the JSON lists them in order.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import com.google.gson.Gson;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Functions for reading and navigating the table of contents.
 */
public final class TableOfContents {
    /**
     * Orders by position using explicit comparisons rather than subtraction.
     */
    private static final Comparator<TocEntry> BY_POSITION = new Comparator<TocEntry>() {
        @Override
        public int compare(final TocEntry left, final TocEntry right) {
            return left.position < right.position ?
                    -1 :
                    (left.position > right.position ? 1 : 0);
        }
    };

    private static final Comparator<TocEntry> BY_INDEX = new Comparator<TocEntry>() {
        @Override
        public int compare(final TocEntry left, final TocEntry right) {
            return left.flatIndex < right.flatIndex ?
                    -1 :
                    (left.flatIndex > right.flatIndex ? 1 : 0);
        }
    };

    List<TocEntry> entries;
    int count;

    private TableOfContents(final List<TocEntry> entries, final int count)
    {
        this.entries = entries;
        this.count = count;
    }

    /**
     * Set flatIndex property of given list. All content items will have a unique flatIndex within
     * toc. The flat index is the index of the item when all content items in toc are put into a
     * flat list.
     */
    private static int assignIndices(final List<TocEntry> entries, final int start_index) {
        // Example: [A[B, C], D] gives A 0, B 1, C 2, D 3, and the call returns 4.
        int total = 0;
        for (final TocEntry entry : entries) {
            entry.flatIndex = start_index + total;
            ++total;

            if (entry.hasChildren()) {
                // Adds the subtree's size, so the next sibling's index skips past all of it.
                total += TableOfContents.assignIndices(entry.children, start_index + total);
            }
        }
        return total;
    }

    private static TocEntry findEntry(final Comparator<TocEntry> comparator, final List<TocEntry> entries,
                                      final TocEntry key, final boolean is_bookmark) {
        // binarySearch returns the index on an exact match; otherwise it returns -(insertion
        // point) - 1. A result of -1 means the key comes before the first entry.
        final int search = Collections.binarySearch(entries, key, comparator);
        if (search == -1) {
            return null;
        }
        int index = search;
        if (index < 0) {
            // Turns the insertion point into the entry just before the key. With positions [100,
            // 500], key 300 gives -2, then 1, then index 0; key 900 gives -3, then index 1.
            index = -index - 1;
            --index;
        }
        final TocEntry item = entries.get(index);
        if (item.hasChildren()) {
            // Bookmark mode stops at the first level searched, so from the top level it returns
            // only top-level entries.
            if (is_bookmark) {
                return item;
            }
            // Falls back to the parent when the key precedes its first child. For a chapter at 100
            // with a child at 150, key 120 yields the chapter. For flat index 2 in [A[B, C], D],
            // the search finds A, then C exactly.
            final TocEntry sub_item = findEntry(comparator, item.children, key, is_bookmark);
            return sub_item != null ?
                    sub_item :
                    item;
        } else {
            return item;
        }
    }

    public static TableOfContents parse(final String data) throws IOException {
        try (Reader reader = new StringReader(data)) {
            // An empty JSON array yields no entries, and parse then returns null.
            final List<TocEntry> entries = buildEntries(new Gson().fromJson(reader, TocEntryJson[].class),
                    null, 0);
            if (null != entries) {
                return new TableOfContents(entries,
                        TableOfContents.assignIndices(entries, 0));
            }
            return null;
        }
    }

    private static List<TocEntry> buildEntries(final TocEntryJson[] entries_json,
                                               final TocEntry parent, final int depth) {
        // An empty children array is stored as null, which hasChildren treats as a leaf.
        if (ArrayUtils.isEmpty(entries_json)) {
            return null;
        }
        final List<TocEntry> entries;
        entries = new ArrayList<>(entries_json.length);
        int index = 0;
        for (final TocEntryJson entry_json : entries_json) {
            final TableOfContents.TocEntry entry;
            entry = new TableOfContents.TocEntry();
            entry.position = entry_json.position;
            entry.title = entry_json.label;
            entry.siblingIndex = index;
            entry.parent = parent;
            entry.children = buildEntries(entry_json.entries, entry, depth + 1);
            entry.depth = depth;
            entries.add(entry);
            ++index;
        }
        return entries;
    }

    public TocEntry findByIndex(final int index) {
        // A probe entry carrying only the search key.
        TocEntry item = new TocEntry();
        item.flatIndex = index;
        return findEntry(BY_INDEX, entries, item, false);
    }

    public TocEntry findByPosition(final int in_pos, final boolean bookmark_mode) {
        final TocEntry item;
        item = new TocEntry();
        item.position = in_pos;
        final TocEntry result;
        result = findEntry(BY_POSITION, entries, item, bookmark_mode);
        return result;
    }

    static class TocEntryJson
    {
        @SerializedName("pos")
        public int position;

        @SerializedName("label")
        public String label;

        @SerializedName("entries")
        public TocEntryJson[] entries;

        private TocEntryJson() {}
    }

    public static final class TocEntry {
        int position;
        // Index within parent children.
        int siblingIndex;
        // Unique index within whole table of contents.  Zero-indexed.
        int flatIndex;

        String title;

        // null only for root item.
        TocEntry parent;
        List<TocEntry> children;
        // Indent.  Root items will have depth 0.
        int depth;

        public boolean hasChildren() {
            return !CollectionUtils.isEmpty(this.children);
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "%s [%s]", title, position);
        }
    }
}
