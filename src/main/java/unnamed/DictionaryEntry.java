/*
 * Gson-mapped dictionary entry: a headword with its pronunciation, sense groups by part of speech,
 * phrases, origin, derivatives and usage text, each filled from its JSON field name.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;
import java.util.List;

public final class DictionaryEntry {
    @SerializedName("definitionsGroups")
    List<DefinitionGroup> definitionsGroups;
    @SerializedName("derivatives")
    String derivatives;
    @SerializedName("headword")
    String headword;
    @SerializedName("ipa")
    String ipa;
    @SerializedName("phrases")
    List<Phrase> phrases;
    @SerializedName("origin")
    EntryOrigin origin;
    @SerializedName("usage")
    String usage;
}
