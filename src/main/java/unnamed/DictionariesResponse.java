/*
 * Gson target holding the dictionary descriptions parsed from the "dictionaries" JSON array.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;
import java.util.List;

public class DictionariesResponse implements ApiResponse {
    @SerializedName("dictionaries")
    List<DictionaryInfo> dictionaries;
}
