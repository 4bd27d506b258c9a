/*
 * Shows a themed picker dialog listing the dictionary choices when its view is clicked. A pick is
 * passed to the supplied listener first; then the dictionary view's title is set to the picked
 * dictionary's title and the dialog is dismissed.
 */
package com.amazon.klite.reader.dictionary;

import android.app.Dialog;
import android.view.View;

import com.amazon.klite.R;

import unnamed.CountryPickerDialog;
import unnamed.DictionaryChoices;
import unnamed.DictionaryPickerAdapter;
import unnamed.ThemeHelper;

public final class DictionaryPickerClickListener implements View.OnClickListener
{
    final DictionaryView dictionaryView;
    final DictionaryChoices choices;
    final CountryPickerDialog.OnCountryPickedListener pickerListener;

    public DictionaryPickerClickListener(DictionaryView dictionaryView, DictionaryChoices dictionaryChoices, CountryPickerDialog.OnCountryPickedListener listener)
    {
        this.dictionaryView = dictionaryView;
        this.choices = dictionaryChoices;
        this.pickerListener = listener;
    }

    @Override
    public void onClick(View v)
    {
        DictionaryPickerAdapter adapter = new DictionaryPickerAdapter(dictionaryView.getContext(), choices);
        int theme;
        // Night theme selects the dark dialog style; any other theme gets the default one.
        if(ThemeHelper.isNightTheme(dictionaryView.getContext()))
            theme = R.style.AlertDialogTheme_Dark;
        else
            theme = R.style.AlertDialogTheme;
        new CountryPickerDialog(dictionaryView.getContext(), adapter, theme, R.string.dictionary_picker_title, new CountryPickerDialog.OnCountryPickedListener() {
            @Override
            public void onItemPicked(Dialog dialog, int position) {
                pickerListener.onItemPicked(dialog, position);
                // The picked position is used directly as an index into choices.dictionaries, so
                // the adapter must list dictionaries in that same order.
                dictionaryView.titleText.setText(choices.dictionaries.get(position).title);
                dialog.dismiss();
            }
        }).show();
    }
}
