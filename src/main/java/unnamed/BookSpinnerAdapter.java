/*
 * Binds book entries in a spinner's drop-down list, showing each item's label and icon in colors
 * that follow the reader's night or normal theme. Items of any other kind are passed to hideView
 * instead. The icon and label fields are looked up again on every bind, and applyColors colors
 * whichever views were found last, so it must run after those lookups.
 */
package unnamed;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.amazon.klite.R;
import com.amazon.klite.common.SVGPathImageView;

import java.util.List;

public final class BookSpinnerAdapter extends ItemSpinnerAdapter {
    private SVGPathImageView icon;
    private TextView label;

    public BookSpinnerAdapter(Context context, List<SpinnerOption> items) {
        super(context, R.layout.spinner_book_view, items);
    }

    @Override
    public final View bindDropDownView(SpinnerOption item, View convertView) {
        icon = convertView.findViewById(R.id.book_spinner_icon);
        label = convertView.findViewById(R.id.book_spinner_text_view);
        if (item.kind != SpinnerOption.ItemKind.BOOK) {                                       //Other item kinds are not shown here
            return hideView(convertView);
        }
        label.setText(item.label);                                                                  //Set the item's label
        icon.setImageResource(item.iconResId);                                                      //Set SVG icon
        int textColorResId;
        int iconColorResId;
        // Each theme picks one text color and one icon color resource; applyColors resolves both
        // through the adapter's context.
        if (ThemeHelper.isNightTheme(context)) {                                            //Set reader style colors
            textColorResId = R.color.readerChromeTextNightMode;
            iconColorResId = R.color.readerIconsNightMode;
        } else {
            textColorResId = R.color.readerChromeTextNormalMode;
            iconColorResId = R.color.readerIconsNormalMode;
        }
        applyColors(textColorResId, iconColorResId);
        return convertView;
    }

    private void applyColors(int colorRes, int iconColorRes) {
        label.setTextColor(ContextCompat.getColor(context, colorRes));
        icon.setColor(ContextCompat.getColor(context, iconColorRes));
    }
}
