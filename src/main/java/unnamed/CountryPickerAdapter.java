/*
 * Shows countries as a list of radio buttons and checks the row at the index given at
 * construction.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

import com.amazon.klite.R;

import java.util.List;

public final class CountryPickerAdapter extends ArrayAdapter<CountryLocale> {
    private List<CountryLocale> countries;
    /**
     * Set only in the constructor, so the checked row never moves for the life of this adapter.
     */
    private int selectedIndex;
    private LayoutInflater inflater;

    public CountryPickerAdapter(Context context, List<CountryLocale> countries, int selectedIndex) {
        super(context, 0, countries);
        this.countries = countries;
        this.selectedIndex = selectedIndex;

        inflater = LayoutInflater.from(context);
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        // Inflates a fresh row on every call instead of reusing the recycled view that is passed
        // in.
        view = inflater.inflate(R.layout.picker_dialog_list_item_view, null);
        CountryLocale country = countries.get(i);
        RadioButton radioButton =
                (RadioButton) view.findViewById(R.id.picker_dialog_list_item_radio_button);
        // The label is the country name, rendered in the device's default locale.
        radioButton.setText(country.locale.getDisplayCountry());
        radioButton.setChecked(selectedIndex == i);
        return view;
    }
}
