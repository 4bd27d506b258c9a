/*
 * Builds a custom-layout alert dialog whose title, message, optional text input and up to three
 * buttons are configured before showing and applied when the dialog is created. Constructors and
 * setters only store strings, listeners and input settings in fields. onCreate, which runs on the
 * first show(), inflates the layout and uses those fields to fill views or hide them. The static
 * helpers assemble common dialogs from string resources and either show or return them.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.klite.R;
import com.google.android.flexbox.FlexboxLayout;

import org.apache.commons.lang3.ArrayUtils;

/** A general purpose alert dialog that allows for a custom title message and buttons. */
public final class MessageDialog extends AlertDialog {
    private Context context;
    private Button learnMoreButton;
    private ImageView headerImage;
    private Button negativeButton;
    /**
     * Assigned in onCreate; dismiss reads its window token, so this is set only once the dialog
     * has been created.
     */
    public EditText inputField;
    private FlexboxLayout buttonLayout;
    private Button positiveButton;
    private TextView titleView;
    private TextView messageView;
    private ViewGroup contentContainer;
    /**
     * Title and message are held until onCreate; a null or empty value hides the matching text
     * view.
     */
    private String title;
    public String message;
    /**
     * A button appears only when its listener is non-null; its text field is used just in that
     * case.
     */
    private View.OnClickListener learnMoreListener;
    private View.OnClickListener positiveListener;
    /**
     * Attached to the input field in onCreate, and only when inputType is non-zero.
     */
    public TextView.OnEditorActionListener editorActionListener;
    private View.OnClickListener negativeListener;
    private String positiveText;
    private String negativeText;
    private String learnMoreText;
    /**
     * Prefilled into the input field when non-empty and inputType is non-zero.
     */
    public String inputText;
    /**
     * Zero, set by the constructor, hides the input field; any other value is passed to
     * EditText.setInputType, for example InputType.TYPE_CLASS_TEXT to show a plain text field.
     */
    public int inputType;
    /**
     * Applied to the input field only when the array is non-null and non-empty.
     */
    public InputFilter[] inputFilters;

    public MessageDialog(Context context, int titleResourceId, int messageResourceId) {
        this(context, titleResourceId, messageResourceId, 0);
    }

    public MessageDialog(
            Context context, int titleResourceId, int messageResourceId, int errorCode) {
        this(context, context.getString(titleResourceId), context.getString(messageResourceId), errorCode);
    }

    public MessageDialog(Context context, String title, String message) {
        this(context, title, message, 0);
    }

    /**
     * errorCode selects the theme: 1 gives AlertDialogTheme, 2 gives AlertDialogTheme_Dark, and
     * any other value passes 0, letting AlertDialog fall back to the context theme's default alert
     * dialog style.
     */
    public MessageDialog(Context context, String title, String message, int errorCode) {
        super(
                context,
                errorCode == 1 ? R.style.AlertDialogTheme : (errorCode == 2 ? R.style.AlertDialogTheme_Dark : 0));
        this.context = context;
        this.title = title;
        this.message = message;
        this.inputType = 0;
    }

    /**
     * Builds but does not show the connectivity error dialog, so the caller can adjust it first;
     * errorCode picks the theme as in the constructor.
     */
    public static MessageDialog createErrorDialog(
            final Activity activity,
            int errorCode,
            final View.OnClickListener onSettingsBtnListener,
            final View.OnClickListener onCancelBtnListener) {
        final String title;
        final String message;
        // Airplane mode gets its own wording; otherwise the generic no-connection text is used.
        if (NetworkUtils.isAirplaneModeOn(activity.getApplicationContext())) {
            title = activity.getString(R.string.error_dialog_airplane_mode_on_title);
            message = activity.getString(R.string.error_dialog_airplane_mode_on_message);
        } else {
            title = activity.getString(R.string.error_dialog_no_connection_title);
            message = activity.getString(R.string.error_dialog_no_connection_message);
        }
        final MessageDialog dialog = new MessageDialog(activity, title, message, errorCode);
        // The settings action sits in the negative slot and cancel in the positive slot.
        dialog.setNegativeButton(
                activity.getString(R.string.dialog_settings_button),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onSettingsBtnListener != null) {
                            // The caller's listener runs before the settings screen is launched
                            // and the dialog dismissed.
                            onSettingsBtnListener.onClick(v);
                        }
                        // Started for a result with request code 0, so the activity gets an
                        // onActivityResult call when the user returns from settings.
                        activity.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                        dialog.dismiss();
                    }
                });
        dialog.setPositiveButton(
                activity.getString(R.string.dialog_cancel_button),
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if (onCancelBtnListener != null) {
                            onCancelBtnListener.onClick(v);
                        }
                        dialog.dismiss();
                    }
                });
        return dialog;
    }

    public static void showErrorDialog(Activity activity) {
        showErrorDialogForCode(activity, 0);
    }

    public static void showErrorDialogForCode(Activity activity, int errorCode) {
        createErrorDialog(activity, errorCode, null, null).show();
    }

    /**
     * Unlike the error dialog, settings is the positive button and is started with startActivity,
     * so no result comes back; outside airplane mode the text describes unavailable content
     * instead of a missing connection.
     */
    public static void showOfflineDialog(final Context context) {
        final String messageTitle;
        final String message;
        if (NetworkUtils.isAirplaneModeOn(context)) {
            messageTitle = context.getString(R.string.error_dialog_airplane_mode_on_title);
            message = context.getString(R.string.error_dialog_airplane_mode_on_message);
        } else {
            messageTitle = context.getString(R.string.unavailable_book_title);
            message = context.getString(R.string.unavailable_book_message);
        }
        final MessageDialog dialog = new MessageDialog(context, messageTitle, message);
        dialog.setPositiveButton(
                context.getString(R.string.error_dialog_network_settings_button),
                new View.OnClickListener() {
                    public void onClick(View v) {
                        context.startActivity(new Intent(Settings.ACTION_SETTINGS));
                        dialog.dismiss();
                    }
                });
        dialog.setNegativeButton(
                context.getString(R.string.dialog_cancel_button),
                new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * Shows a single-button OK dialog with resolved strings and the default theme; okHandler may
     * be null.
     */
    public static void showDialogWithResources(
            Context context,
            int titleResourceId,
            int messageResourceId,
            View.OnClickListener okHandler) {
        showOkDialog(
                context,
                context.getString(titleResourceId),
                context.getString(messageResourceId),
                0,
                okHandler);
    }

    public static void showMessageDialog(Context context, String message) {
        // A null title makes onCreate hide the title view, leaving only the message and the OK
        // button.
        showOkDialog(context, null, message, 0, null);
    }

    /**
     * Offers to dismiss, or to hand asin and isFixedLayout to AppUtils and then dismiss.
     */
    public static void showUnsupportedBookDialog(
            final Context context, final String asin, final Boolean isFixedLayout) {
        final MessageDialog dialog =
                new MessageDialog(context, R.string.unsupported_book_dialog_title, R.string.unsupported_book_dialog_message);
        dialog.setNegativeButtonResource(
                R.string.library_learn_more_button_cancel,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        dialog.setPositiveButtonResource(
                R.string.library_learn_more_button_open_app,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        AppUtils.openKindleBook(context, asin, isFixedLayout);
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * The OK button runs onOkHandler, if any, before dismissing; setCancelable(false) means only
     * the button closes the dialog.
     */
    public static void showOkDialog(
            Context context, String title, String message, int errorCode, final View.OnClickListener onOkHandler) {
        final MessageDialog dialog = new MessageDialog(context, title, message, errorCode);
        dialog.setPositiveButton(
                context.getString(R.string.dialog_ok_button),
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if (onOkHandler != null) {
                            onOkHandler.onClick(v);
                        }
                        dialog.dismiss();
                    }
                });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Resolves the text now and defers to setPositiveButton; like the other setters it only stores
     * values, so it must be called before the first show.
     */
    public final void setPositiveButtonResource(int textResourceId, View.OnClickListener listener) {
        setPositiveButton(context.getString(textResourceId), listener);
    }

    /**
     * The label always comes from the fixed learn-more string resource; only the listener varies.
     */
    public final void setLearnMoreButton(View.OnClickListener listener) {
        String text = context.getString(R.string.deprecation_dialog_learn_more_button_text);
        this.learnMoreListener = listener;
        this.learnMoreText = text;
    }

    public final void setPositiveButton(String text, View.OnClickListener listener) {
        this.positiveListener = listener;
        this.positiveText = text;
    }

    public final void setNegativeButtonResource(int textResourceId, View.OnClickListener listener) {
        setNegativeButton(context.getString(textResourceId), listener);
    }

    /**
     * Replaces any earlier negative text and listener; passing a null listener hides the button.
     */
    public final void setNegativeButton(String text, View.OnClickListener listener) {
        this.negativeListener = listener;
        this.negativeText = text;
    }

    /**
     * Hides the soft keyboard through the input field's window token when the input method is
     * accepting text, then dismisses; it reads inputField, which onCreate assigns.
     */
    public final void dismiss() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText()) {
            imm.hideSoftInputFromWindow(this.inputField.getWindowToken(), 0);
        }
        super.dismiss();
    }

    /**
     * Runs when the dialog is first shown and turns the stored fields into view state, so changes
     * made to those fields afterwards are not applied.
     */
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches do not cancel the dialog; a button listener has to
        // dismiss it.
        setCancelable(false);
        setContentView(R.layout.dialog);
        this.contentContainer = (ViewGroup) findViewById(R.id.dialog_main_container);
        this.titleView = (TextView) findViewById(R.id.dialog_title);
        this.messageView = (TextView) findViewById(R.id.dialog_message);
        this.inputField = (EditText) findViewById(R.id.dialog_edit_text);
        this.buttonLayout = (FlexboxLayout) findViewById(R.id.buttonLayoutContainer);
        this.positiveButton = (Button) findViewById(R.id.dialog_positive_button);
        this.negativeButton = (Button) findViewById(R.id.dialog_negative_button);
        this.learnMoreButton = (Button) findViewById(R.id.dialog_learn_more_button);
        this.headerImage = (ImageView) findViewById(R.id.dialog_deprecation_header);
        this.headerImage.setVisibility(View.GONE);
        // Text views start hidden for a null or empty value and shown otherwise; the branches
        // below fill in the text only when there is some.
        this.titleView.setVisibility(StringUtils2.isEmpty(this.title) ? View.GONE : View.VISIBLE);
        this.messageView.setVisibility(StringUtils2.isEmpty(this.message) ? View.GONE : View.VISIBLE);
        if (!StringUtils2.isEmpty(this.title)) {
            this.titleView.setText(this.title);
        } else {
            this.titleView.setVisibility(View.GONE);
        }
        if (!StringUtils2.isEmpty(this.message)) {
            this.messageView.setText(this.message);
        } else {
            this.messageView.setVisibility(View.GONE);
        }
        if (this.inputType == 0) {
            this.inputField.setVisibility(View.GONE);
        } else {
            this.inputField.setVisibility(View.VISIBLE);
            this.inputField.setInputType(this.inputType);
            if (!(this.inputText == null || this.inputText.isEmpty())) {
                this.inputField.setText(this.inputText);
            }
            // On focus, the window flags that block focus and the input method are cleared and the
            // soft keyboard is asked to stay visible, so the user can type.
            this.inputField.setOnFocusChangeListener(
                    new View.OnFocusChangeListener() {
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                MessageDialog.this.getWindow().clearFlags(
                                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                                MessageDialog.this
                                        .getWindow()
                                        .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                        }
                    });
            if (!ArrayUtils.isEmpty(this.inputFilters)) {
                this.inputField.setFilters(this.inputFilters);
            }
            this.inputField.setOnEditorActionListener(this.editorActionListener);
        }
        // Each button shows only when its listener was set; for example the OK dialog shows just
        // the positive button with the OK label.
        if (this.positiveListener != null) {
            this.positiveButton.setOnClickListener(positiveListener);
            this.positiveButton.setText(positiveText);
        } else {
            this.positiveButton.setVisibility(View.GONE);
        }
        if (this.negativeListener != null) {
            this.negativeButton.setOnClickListener(negativeListener);
            this.negativeButton.setText(negativeText);
        } else {
            this.negativeButton.setVisibility(View.GONE);
        }
        if (this.learnMoreListener != null) {
            this.learnMoreButton.setOnClickListener(learnMoreListener);
            this.learnMoreButton.setText(learnMoreText);
            // Returns early so the learn-more button stays visible; without a listener, control
            // falls through and the button is hidden.
            return;
        }
        this.learnMoreButton.setVisibility(View.GONE);
    }
}
