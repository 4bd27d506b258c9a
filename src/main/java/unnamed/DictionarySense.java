/*
 * Gson-mapped single sense of a dictionary entry: its definition text, example sentences and
 * sub-definitions.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;
import java.util.List;

public final class DictionarySense {
    @SerializedName("definition")
    public String definition;
    @SerializedName("examples")
    public List<String> examples;
    @SerializedName("subDefinitions")
    public List<String> subDefinitions;
}
