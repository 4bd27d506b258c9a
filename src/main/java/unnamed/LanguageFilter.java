package unnamed;

import android.content.Context;

import com.amazon.klite.R;

import java.util.Locale;
import java.util.Objects;

/**
 * Represents an object containing a filter value for sort and filter options.
 * This represents languages or other "localizable" types.
 */
public final class LanguageFilter {
    public int filterType;
    public int filterValue;
    /**
     * A null code means the all-languages filter; a blank one means other.
     */
    public String languageCode = null;

    public LanguageFilter(int filterType, int filterValue) {
        this.filterType = filterType;
        this.filterValue = filterValue;
    }

    public LanguageFilter(String languageCode) {
        this.languageCode = languageCode;
    }

    /**
     * Maps the given language filter to its display value.
     *
     * @param context A <code>Context</code> object which represents the current
     *                running context for the application in question
     * @return A <code>String</code> indicating the display name of this
     *         language filter
     */
    public final String getDisplayName(Context context) {
        // Null is checked before blank, since null and blank give different labels.
        if (this.languageCode == null) {
            return context.getString(R.string.library_sort_filter_options_all_text);
        }
        else if (StringUtils2.isBlank(this.languageCode)) {
            return context.getString(R.string.library_sort_filter_options_other_text);
        }

        // The display language comes from the device's default locale.
        String language = new Locale(this.languageCode).getDisplayLanguage();
        return StringUtils2.capitalize(language);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        // Only languageCode counts for equality, so filters built from type and value alone are
        // all equal; hashCode uses the same field to match.
        return Objects.equals(((LanguageFilter) obj).languageCode, this.languageCode);
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(this.languageCode);
    }
}
