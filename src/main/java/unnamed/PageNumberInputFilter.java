/*
 * Input filter for the page field that accepts an edit only if the resulting text parses as a page
 * number or is empty.
 */
package unnamed;

import android.text.InputFilter;
import android.text.Spanned;

final class PageNumberInputFilter implements InputFilter {
    final BookFragment fragment;

    PageNumberInputFilter(BookFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                               int dend) {

        // Builds the text as it would read after the edit: kept prefix, inserted text, kept
        // suffix.
        StringBuilder sb = new StringBuilder();
        sb.append(dest.subSequence(0, dstart));
        sb.append(source.subSequence(start, end));
        sb.append(dest.subSequence(dend, dest.length()));
        String s = sb.toString();

        Integer number = BookFragment.parsePageNumber(fragment, s);

        if (s.length() == 0 || number != null) {
            return source.subSequence(start, end);
        } else {
            // Returning an empty string rejects the insertion and leaves the field unchanged.
            return "";
        }
    }
}
