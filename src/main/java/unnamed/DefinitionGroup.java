/*
 * Gson-mapped group of dictionary senses that share one part of speech.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;
import java.util.List;

public final class DefinitionGroup {
    @SerializedName("partOfSpeech")
    String partOfSpeech;
    @SerializedName("definitions")
    List<DictionarySense> definitions;
}
