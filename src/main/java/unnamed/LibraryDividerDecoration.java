/*
 * Draws a divider under each library row, choosing a fleuron or an ordinary drawable from the row
 * type stored as the child view's tag. Both drawables are picked once, in the constructor,
 * according to the dark-theme preference. getItemOffsets reserves space beneath every child.
 * onDraw walks the visible children, skips rows that are tagged EMPTY or have no tag, and paints
 * the chosen drawable into the rectangle from computeDividerBounds.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.amazon.klite.R;

public class LibraryDividerDecoration extends RecyclerView.ItemDecoration {
    private final int orientation;
    protected Drawable fleuronDivider;
    private Context mContext;
    protected Drawable ordinaryDivider;

    public LibraryDividerDecoration(Context context) {
        this.orientation = 1;
        this.mContext = context;
        if (ThemePreferences.isDarkTheme(this.mContext)) {
            this.ordinaryDivider = ContextCompat.getDrawable(this.mContext, R.drawable.divider_library_dark);
            this.fleuronDivider = ContextCompat.getDrawable(this.mContext, R.drawable.divider_fleuron_reader_night_mode);
            return;
        }
        this.ordinaryDivider = ContextCompat.getDrawable(this.mContext, R.drawable.divider_library_light);
        this.fleuronDivider = ContextCompat.getDrawable(this.mContext, R.drawable.divider_fleuron_reader_normal_mode);
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Reserves half the ordinary divider's intrinsic height below each child, e.g. a 2 px
        // drawable gives a 1 px bottom offset. The drawn divider uses the fleuron height, so it
        // can reach up into the row.
        outRect.set(0, 0, 0, this.ordinaryDivider.getIntrinsicHeight() / 2);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent) {
        if (parent.getLayoutManager() == null) {
            return;
        }
        int childCount = parent.getChildCount();
        // The canvas is saved before the loop because computeDividerBounds may clip it; restore
        // removes that clip once all dividers are drawn.
        c.save();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            // A row without a tag is treated as EMPTY and gets no divider.
            LibraryRowType type = (LibraryRowType) child.getTag();
            if (type == null) {
                type = LibraryRowType.EMPTY;
            }
            if (type != LibraryRowType.EMPTY) {
                Rect dRect = computeDividerBounds(c, parent, child);
                // Only FLEURON rows use the fleuron drawable; every other non-empty type uses the
                // ordinary one.
                Drawable dividerDrawable = type == LibraryRowType.FLEURON ? this.fleuronDivider : this.ordinaryDivider;
                dividerDrawable.setBounds(dRect);
                dividerDrawable.draw(c);
            }
        }
        c.restore();
    }

    @SuppressLint({"NewApi"})
    protected final Rect computeDividerBounds(Canvas c, RecyclerView parent, View child) {
        // When the list clips to padding, drawing is confined to 16 dp in from each side and
        // inside the top and bottom padding. The same clip is applied again for every child.
        if (parent.getClipToPadding()) {
            c.clipRect((int) AppUtils.dpToPx(this.mContext, 16), parent.getPaddingTop(), parent.getWidth() - ((int) AppUtils.dpToPx(this.mContext, 16)), parent.getHeight() - parent.getPaddingBottom());
        }
        // Centres the divider using the fleuron drawable's width for both kinds, e.g. a 1080 px
        // list and a 200 px drawable give left 440 and right 640.
        int dividerMid = parent.getWidth() / 2;
        int dividerLeft = dividerMid - (this.fleuronDivider.getIntrinsicWidth() / 2);
        int dividerRight = (this.fleuronDivider.getIntrinsicWidth() / 2) + dividerMid;
        Rect childBounds = new Rect();
        // The bottom edge comes from the child's decorated bounds, which include the offset from
        // getItemOffsets, and the rectangle extends upward by the fleuron drawable's height.
        parent.getLayoutManager().getDecoratedBoundsWithMargins(child, childBounds);
        int dividerBottom = childBounds.bottom;
        return new Rect(dividerLeft, dividerBottom - this.fleuronDivider.getIntrinsicHeight(), dividerRight, dividerBottom);
    }
}
