/*
 * Holds the message and button text views of an undo-deletion row, looked up once from the
 * inflated item view so binding can reuse them.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.amazon.klite.R;

final class UndoViewHolder extends RecyclerView.ViewHolder {
    final TextView messageView;
    final TextView buttonView;

    UndoViewHolder(View itemView) {
        super(itemView);
        messageView = itemView.findViewById(R.id.buzz_undo_deletion_message);
        buttonView = itemView.findViewById(R.id.buzz_undo_deletion_button);
    }
}
