/*
 * Shows each dictionary in a DictionaryChoices as a themed radio-button row. A row is checked when
 * its dictionary equals the current selection. The adapter's backing list and the list read in
 * getView are the same dictionaries list, so positions match.
 */
package unnamed;

import android.support.v4.content.ContextCompat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

import com.amazon.klite.R;

public final class DictionaryPickerAdapter extends ArrayAdapter<DictionaryInfo> {
    private DictionaryChoices dialogData;

    public DictionaryPickerAdapter(Context context, DictionaryChoices dictionaryChoices) {
        // Resource id 0 is passed because getView inflates its own row layout instead of using
        // ArrayAdapter's default text view.
        super(context, 0, dictionaryChoices.dictionaries);
        this.dialogData = dictionaryChoices;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            // A row is inflated only when no recycled view is given. A recycled row gets its
            // drawable, text, colour and checked state set again below, which overwrites what it
            // showed at its previous position.
            view = LayoutInflater.from(getContext()).inflate(R.layout.picker_dialog_list_item_view, (ViewGroup) null);
        }
        DictionaryInfo dictionaryInfo = this.dialogData.dictionaries.get(i);
        int textColor = ThemeHelper.isNightTheme(getContext()) ? R.color.textPrimaryDark : R.color.textPrimaryLight;
        int radioDrawable = ThemeHelper.isNightTheme(getContext()) ? R.drawable.radio_button_dark : R.drawable.radio_button_light;
        RadioButton radioButton = (RadioButton) view.findViewById(R.id.picker_dialog_list_item_radio_button);
        radioButton.setCompoundDrawablesWithIntrinsicBounds(radioDrawable, 0, 0, 0);
        radioButton.setText(dictionaryInfo.title);
        radioButton.setTextColor(ContextCompat.getColor(getContext(), textColor));
        radioButton.setChecked(dictionaryInfo.equals(this.dialogData.getSelected()));
        return view;
    }
}
