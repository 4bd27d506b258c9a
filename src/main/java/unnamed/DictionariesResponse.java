package unnamed;

import java.util.List;

/**
 * JSON body listing supported dictionaries.
 */
public class DictionariesResponse implements ApiResponse {
    @JsonName(value = "dictionaries")
    List<DictionaryInfo> dictionaries;
}
