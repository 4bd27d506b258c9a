/*
 * Gson-mapped phrase within an entry, holding its text and its own senses.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;
import java.util.List;

public final class Phrase {
    @SerializedName("definitions")
    List<DictionarySense> definitions;
    @SerializedName("phrase")
    String phrase;
}
