/*
 * Base view holder for library rows: subclasses fill the row from an item and report user actions
 * through the given BookActionListener.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class LibraryItemHolder extends RecyclerView.ViewHolder {
    public LibraryItemHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(Context context, LibraryItem libraryItem, BookActionListener listener,
                              String languageCode);
}
