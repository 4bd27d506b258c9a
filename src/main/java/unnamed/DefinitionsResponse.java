/*
 * Gson target holding the entries parsed from the "definitions" JSON array.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;
import java.util.List;

public class DefinitionsResponse implements ApiResponse {
    @SerializedName("definitions")
    List<DictionaryEntry> definitions;
}
