package unnamed;

import java.util.List;

/**
 * JSON body of a definitions lookup.
 */
public class DefinitionsResponse implements ApiResponse {
    @JsonName(value = "definitions")
    List<DictionaryEntry> definitions;
}
