/*
 * A non-cancelable confirmation dialog with a title, description, checkbox and two buttons, themed
 * light or dark from ThemePreferences. One public constructor fills in the
 * library_remove_from_device strings with the checkbox unchecked; the other takes custom text and
 * starts it checked. Button texts and listeners come from setButtons and, like every other field,
 * reach the views only in onCreate, so they must be set before the dialog is first shown.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.amazon.klite.R;

public final class CheckboxDialog extends AlertDialog {
  /**
   * Null until onCreate has run; button listeners can read its checked state when clicked.
   */
  public CheckBox checkBox;
  private TextView checkboxDialogTitleTextView;
  private TextView checkboxDialogDescriptionTextView;
  private Button checkboxDialogPositiveButton;
  private Button checkboxDialogNegativeButton;
  private String title;
  private String description;
  private String checkboxText;
  private boolean checkBoxOnByDefault;
  private String positiveButtonText;
  private String negativeButtonText;
  private View.OnClickListener positiveButtonListener;
  private View.OnClickListener negativeButtonListener;

  /**
   * Takes its title, text and checkbox label from the library_remove_from_device string resources,
   * with the checkbox starting unchecked.
   */
  public CheckboxDialog(final Context context) {
    this(
        context,
        ThemePreferences.isLightTheme(context)
            ? R.style.AlertDialogTheme
            : R.style.AlertDialogTheme_Dark,
        context.getString(R.string.library_remove_from_device_dialog_title),
        context.getString(R.string.library_remove_from_device_dialog_text),
        context.getString(R.string.library_remove_from_device_dialog_checkbox_label),
        false);
  }

  private CheckboxDialog(
      final Context context,
      final int themeResId,
      final String title,
      final String description,
      final String checkboxText,
      final boolean checkBoxOnByDefault) {
    super(context, themeResId);
    this.title = title;
    this.description = description;
    this.checkboxText = checkboxText;
    this.checkBoxOnByDefault = checkBoxOnByDefault;
  }

  /**
   * Custom-text form; unlike the resource-based constructor, its checkbox starts checked.
   */
  public CheckboxDialog(
      final Context context,
      final String title,
      final String description,
      final String checkboxText) {
    this(
        context,
        ThemePreferences.isLightTheme(context)
            ? R.style.AlertDialogTheme
            : R.style.AlertDialogTheme_Dark,
        title,
        description,
        checkboxText,
        true);
  }

  /**
   * Only stores the values; calling it after onCreate has run leaves the already configured
   * buttons unchanged.
   */
  public final void setButtons(
      String positiveText,
      String negativeText,
      View.OnClickListener positiveButtonListener,
      View.OnClickListener negativeButtonListener) {
    this.positiveButtonText = positiveText;
    this.negativeButtonText = negativeText;
    this.positiveButtonListener = positiveButtonListener;
    this.negativeButtonListener = negativeButtonListener;
  }

  @Override
  protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Back presses and outside touches do not dismiss it, so closing is left to the button
    // listeners or the caller.
    setCancelable(false);
    setContentView(R.layout.checkbox_dialog_view);
    checkboxDialogTitleTextView =
        (TextView) findViewById(R.id.checkbox_dialog_title_text_view);
    checkboxDialogDescriptionTextView =
        (TextView) findViewById(R.id.checkbox_dialog_description_text_view);
    checkboxDialogPositiveButton =
        (Button) findViewById(R.id.checkbox_dialog_positive_button);
    checkboxDialogNegativeButton =
        (Button) findViewById(R.id.checkbox_dialog_negative_button);
    checkboxDialogTitleTextView.setText(title);
    checkboxDialogDescriptionTextView.setText(description);
    // Empty button text keeps the label from the layout, and a null listener leaves that button
    // without one.
    if (!StringUtils2.isEmpty(positiveButtonText)) {
      checkboxDialogPositiveButton.setText(positiveButtonText);
    }
    if (!StringUtils2.isEmpty(negativeButtonText)) {
      checkboxDialogNegativeButton.setText(negativeButtonText);
    }
    if (positiveButtonListener != null) {
      checkboxDialogPositiveButton.setOnClickListener(positiveButtonListener);
    }
    if (negativeButtonListener != null) {
      checkboxDialogNegativeButton.setOnClickListener(negativeButtonListener);
    }

    checkBox = (CheckBox) findViewById(R.id.checkbox_dialog_checkbox);
    // An empty checkbox label likewise keeps the layout's own text, while the checked state is
    // applied on every onCreate.
    if (!StringUtils2.isEmpty(checkboxText)) {
      checkBox.setText(checkboxText);
    }

    checkBox.setChecked(checkBoxOnByDefault);
  }
}
