/*
 * Supplies table-of-contents rows to a list view, one per entry found by index. Each row shows the
 * entry title in the given font family and is colored as current, locked or normal. The same
 * precedence drives getItemViewType and the title color. Rows are indented by depth using
 * cumulative offsets read once from a resource array. Callers set currentPosition and
 * filterEnabled directly; while the filter is off, every entry counts as accessible.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amazon.klite.R;

public final class TocAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * May be null, in which case getCount reports zero rows.
     */
    private TableOfContents toc;
    private final String fontFamily;
    private Context context;

    private int normalTextColor;
    /**
     * Index of the highlighted row; it defaults to 0 until a caller sets it.
     */
    int currentPosition;
    private int currentTextColor;
    private int lockedTextColor;
    private ChapterPredicate chapterFilter;

    // distances to left screen border, in pixels
    private float[] indentOffsets;
    /**
     * Off by default, so chapterFilter is consulted only after a caller enables it.
     */
    boolean filterEnabled;

    public interface ChapterPredicate {
        boolean isChapterAccessible(int chapter);
    }

    public TocAdapter(Context context, TableOfContents tocModel, String fontFamily, int normalTextColor, int currentTextColor, int lockedTextColor, ChapterPredicate chapterFilter) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        indentOffsets = loadIndentOffsets(context);
        this.context = context;
        this.toc = tocModel;
        this.fontFamily = fontFamily;
        this.normalTextColor = normalTextColor;
        this.currentTextColor = currentTextColor;
        this.lockedTextColor = lockedTextColor;
        this.chapterFilter = chapterFilter;
    }

    /**
     * The values 0 to 2 match the three types reported by getViewTypeCount.
     */
    private static final int ITEM_VIEW_TYPE_CURRENT = 0;
    private static final int ITEM_VIEW_TYPE_LOCKED = 1;
    private static final int ITEM_VIEW_TYPE_UNLOCKED = 2;

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return toc == null ? 0 : toc.count;
    }

    @Override
    public Object getItem(int position) {
        return toc.findByIndex(position);
    }

    @Override
    public int getViewTypeCount() {
        return 3; // unlocked, locked, current
    }

    @Override
    public int getItemViewType(int position) {
        TableOfContents.TocEntry chapterEntry = toc.findByIndex(position);
        // The current row wins over the locked check, so the current chapter is never typed as
        // locked.
        if (position == currentPosition) {
            return ITEM_VIEW_TYPE_CURRENT;
        } else if (!isEntryAccessible(chapterEntry)) {
            return ITEM_VIEW_TYPE_LOCKED;
        } else {
            return ITEM_VIEW_TYPE_UNLOCKED;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TableOfContents.TocEntry chapterEntry = toc.findByIndex(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.toc_item, parent, false);
        }

        TextView chapterTitleText = (TextView) convertView.findViewById(R.id.chapter_title);
        chapterTitleText.setText(chapterEntry.title);
        FontUtils.applyFallbackFont(context, fontFamily, chapterTitleText);

        int chapterTitleColor = position == currentPosition ? currentTextColor : (
                !isEntryAccessible(chapterEntry) ? lockedTextColor : normalTextColor);
        chapterTitleText.setTextColor(chapterTitleColor);
        int leftPadding;
        // Depth d uses offset d-1, and deeper entries clamp to the last offset. Example: with
        // three offsets, depth 5 uses index 2.
        if (chapterEntry.depth == 0) {
            leftPadding = 0;
        } else if (chapterEntry.depth <= indentOffsets.length) {
            leftPadding = (int) indentOffsets[chapterEntry.depth - 1];
        } else {
            leftPadding = (int) indentOffsets[indentOffsets.length - 1];
        }
        chapterTitleText.setPadding(leftPadding, 0, 0, 0);
        return convertView;
    }

    private boolean isEntryAccessible(final TableOfContents.TocEntry entry) {
        return (!filterEnabled || chapterFilter.isChapterAccessible(entry.position));
    }

    /**
     * Offsets accumulate. With dimensions 16, 8 and 8 px the result is [16, 24, 32], so depth 1 is
     * indented 16 px and depth 3 is indented 32 px.
     */
    private static float[] loadIndentOffsets(Context context) {
        TypedArray offsets = context.getResources().obtainTypedArray(R.array.toc_indentation);
        float[] result = new float[offsets.length()];
        for (int i = 0; i < offsets.length(); i++) {
            result[i] = (i == 0 ? 0f : result[i - 1]) + offsets.getDimension(i, 0f);
        }
        // The TypedArray is recycled once every value has been copied into the float array.
        offsets.recycle();
        return result;
    }
}
