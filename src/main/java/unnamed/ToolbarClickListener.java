/*
 * On click, toggles the fragment's toolbar through BookFragment.toggleToolbar.
 */
package unnamed;

import android.view.View;

final class ToolbarClickListener implements View.OnClickListener {
    final BookFragment fragment;

    ToolbarClickListener(BookFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        BookFragment.toggleToolbar(fragment);
    }
}
