/*
 * Gson-mapped description of one dictionary: source and target locale, title, and asin. Equality
 * and hashCode both use all four fields, so two parsed copies of the same dictionary compare
 * equal. The picker listener relies on this to detect a real change of dictionary.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;
import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class DictionaryInfo {
    @SerializedName("localeFrom")
    public String localeFrom;
    @SerializedName("localeTo")
    public String localeTo;
    @SerializedName("title")
    public String title;
    @SerializedName("asin")
    String asin;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        DictionaryInfo other = (DictionaryInfo) obj;
        return new EqualsBuilder()
                .append(this.asin, other.asin)
                .append(this.title, other.title)
                .append(this.localeFrom, other.localeFrom)
                .append(this.localeTo, other.localeTo)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return Objects.hash(new Object[]{this.asin, this.title, this.localeFrom, this.localeTo});
    }
}
