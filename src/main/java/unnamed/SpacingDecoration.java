/*
 * Turns 16 dp and 8 dp into pixels once, in the constructor. Every row gets left and right insets
 * of the larger value, and each side of a gap between two rows adds half of the smaller one.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Vertical spacing of a list of cards: a larger gap above the first and below the last row, a
 * smaller one between rows.
 */
public final class SpacingDecoration extends RecyclerView.ItemDecoration {
    private final int largeSpacing;
    private final int smallSpacing;

    public SpacingDecoration(Context context) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // The cast truncates: at density 1.5 this gives 24 px and 12 px, and at 2.0 it gives 32 px
        // and 16 px.
        largeSpacing = (int) (16 * scale);
        smallSpacing = (int) (8 * scale);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int position = parent.getChildAdapterPosition(view);
        final int lastPosition = state.getItemCount() - 1;
        // Two neighbouring rows each add smallSpacing / 2, so at density 2.0 the gap between them
        // is 8 + 8 = 16 px. A single row gets the large gap on both sides.
        outRect.top = position == 0 ? largeSpacing : smallSpacing / 2;
        outRect.bottom = position == lastPosition ? largeSpacing : smallSpacing / 2;
        outRect.left = largeSpacing;
        outRect.right = largeSpacing;
    }
}
