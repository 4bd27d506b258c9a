/*
 * A non-cancelable AlertDialog that shows a progress layout with an optional message. The message
 * comes either from a string resource or as plain text, and the message view is hidden when the
 * text fails the empty check.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amazon.klite.R;

public final class LoadingDialog extends AlertDialog {

   private String message;
   private TextView messageView;

   public LoadingDialog(Context context, int message) {
      super(context);
      // The resource is resolved right away, so the dialog keeps the text and not the id.
      this.message = context.getString(message);
   }

   public LoadingDialog(Context context, String message) {
      super(context);
      this.message = message;
   }

   @Override protected final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.progress_dialog);

      messageView = (TextView) findViewById(R.id.dialog_progress_text);

      if (!StringUtils2.isEmpty(message)) {
         messageView.setVisibility(View.VISIBLE);
         messageView.setText(message);
      } else {
         messageView.setVisibility(View.GONE);
      }

      // The user cannot cancel the dialog, for example with the back key. The owner must dismiss
      // it.
      setCancelable(false);
   }
}
