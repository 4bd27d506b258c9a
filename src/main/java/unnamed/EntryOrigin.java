/*
 * Gson-mapped origin text of an entry; a blank origin is not displayed.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

public final class EntryOrigin {
    @SerializedName("origin")
    String origin;
}
