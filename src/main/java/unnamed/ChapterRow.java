/*
 * Builds a chapter heading in the notebook list, showing the chapter title and how many bookmarks
 * it holds. It reuses the given view or inflates the chapter layout, then colors both texts with
 * the first color passed to the constructor.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.klite.R;

final class ChapterRow extends BookmarkRow2 {
    private final String chapterTitle;
    private int bookmarkCount;

    ChapterRow(TableOfContents.TocEntry chapter, int bookmarkCount, Context context, LayoutInflater layoutInflater, boolean selected,
               String bookId, int horizontalPadding, int verticalPadding) {
        super(context, layoutInflater, selected, bookId, horizontalPadding, verticalPadding);
        this.chapterTitle = chapter.title;
        this.bookmarkCount = bookmarkCount;
    }

    @Override
    final int getViewType() {
        return BookmarkAdapter.ViewType.TYPE_BOOKMARK;
    }

    @Override
    final View bindView(View convertView, ViewGroup parent) {
        // A recycled view is reused as it is; only its texts, fonts and colors are set again.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.notebook_item_chapter, parent, false);
        }

        TextView chapterTitle = convertView.findViewById(R.id.bookmark_chapter);
        TextView bookmarkCountView = convertView.findViewById(R.id.chapter_bookmark_count);

        chapterTitle.setText(this.chapterTitle);
        FontUtils.applyFallbackFont(context, bookId, chapterTitle);
        chapterTitle.setTextColor(horizontalPadding);

        // The count is shown in parentheses, so 3 becomes (3). The content description formats the
        // same count into a localized sentence for screen readers.
        bookmarkCountView.setText(String.format("(%d)", bookmarkCount));
        FontUtils.applyFallbackFont(context, bookId, bookmarkCountView);
        bookmarkCountView.setContentDescription(String.format(context.getString(R.string.notebook_bookmarks_in_chapter), bookmarkCount));
        bookmarkCountView.setTextColor(horizontalPadding);                                       //Set text colors for display
        return convertView;
    }
}
