/*
 * A bottom-anchored, full-width alert dialog that shows a message and an optional dismiss button,
 * themed light or dark from ThemePreferences.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.amazon.klite.R;

public final class BottomSheetDialog extends AlertDialog {
  /**
   * dismissListener and dismissText must be assigned before the dialog is first shown, because
   * onCreate reads them once; with no listener the dismiss button is hidden.
   */
  public View.OnClickListener dismissListener;
  public String dismissText;
  public Context context;
  private TextView bottomSheetTitle;
  private TextView bottomSheetMessage;
  private TextView bottomSheetDismissButton;
  private String title;
  private String message;

  public BottomSheetDialog(Context context, String message) {
    super(
        context,
        ThemePreferences.isLightTheme(context)
            ? R.style.BottomSheetTheme
            : R.style.BottomSheetTheme_Dark);
    this.context = context;
    // No title is ever assigned other than this null.
    this.title = null;
    this.message = message;
  }

  @Override
  protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.bottom_sheet_dialog);
    Window window = getWindow();
    // Without a window the layout is set but none of the views are looked up, filled or toggled.
    if (window == null) {
      return;
    }
    window.setGravity(80);
    window.setLayout(-1, -2);
    bottomSheetTitle = (TextView) findViewById(R.id.bottom_sheet_title);
    bottomSheetMessage = (TextView) findViewById(R.id.bottom_sheet_message);
    bottomSheetDismissButton = (TextView) findViewById(R.id.bottom_sheet_dismiss_button);
    // Each text view is shown with its text only when StringUtils2.isEmpty reports it non-empty,
    // and hidden otherwise.
    if (!StringUtils2.isEmpty(title)) {
      bottomSheetTitle.setVisibility(0);
      bottomSheetTitle.setText(title);
    } else {
      bottomSheetTitle.setVisibility(8);
    }
    if (!StringUtils2.isEmpty(message)) {
      bottomSheetMessage.setVisibility(0);
      bottomSheetMessage.setText(message);
    } else {
      bottomSheetMessage.setVisibility(8);
    }
    if (dismissListener != null) {
      bottomSheetDismissButton.setOnClickListener(dismissListener);
      bottomSheetDismissButton.setText(dismissText);
      return;
    }
    bottomSheetDismissButton.setVisibility(8);
  }
}
