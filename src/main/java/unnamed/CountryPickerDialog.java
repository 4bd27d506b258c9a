/*
 * Builds an AlertDialog from a custom layout with a title text view and a list view bound to an
 * adapter the caller supplies. A tap on a row goes to the listener with the dialog and the row
 * position. Nothing here dismisses the dialog, so the listener has to. The short constructor picks
 * a light or dark dialog style from the theme preference and uses a fixed title string.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.klite.R;

/**
 * Dialog to select an item from a plain text list view, with a title.
 */
public final class CountryPickerDialog extends AlertDialog {
   private Context context;
   private OnCountryPickedListener listener;
   private ArrayAdapter adapter;
   /**
    * String resource id, turned into the title text in onCreate rather than at construction.
    */
   private int titleResId;

   public CountryPickerDialog(Context context,
                              ArrayAdapter adapter, int theme, int title,
                              OnCountryPickedListener listener) {
      super(context, theme);
      this.context = context;
      this.adapter = adapter;
      this.titleResId = title;
      this.listener = listener;
   }

   public CountryPickerDialog(Context context, ArrayAdapter adapter,
                              OnCountryPickedListener listener) {
      // AlertDialogTheme is used when ThemePreferences reports a light theme, and
      // AlertDialogTheme_Dark otherwise.
      this(context, adapter,
           ThemePreferences.isLightTheme(context) ? R.style.AlertDialogTheme :
                 R.style.AlertDialogTheme_Dark,
           R.string.country_picker_title_text, listener);
   }

   @Override
   protected final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.picker_dialog_view);
      ListView listView = (ListView) this
            .findViewById(R.id.picker_dialog_list_view);
      // The adapter is bound only when the dialog is first created, so it must be passed in before
      // show().
      listView.setAdapter(this.adapter);

      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public final void onItemClick(AdapterView<?> parent, View view,
                                       int index, long id) {
            // Only the row position is passed on. The listener has to map it back into the
            // adapter's data itself.
            listener.onItemPicked(CountryPickerDialog.this, index);
         }
      });
      TextView titleText = (TextView) this
            .findViewById(R.id.picker_dialog_title_text_view);
      titleText.setText(context.getResources().getString(this.titleResId));
   }

   /**
    * Callback for row taps. It receives the dialog so that it can dismiss it.
    */
   public interface OnCountryPickedListener {
      void onItemPicked(Dialog dialog, int index);
   }
}
