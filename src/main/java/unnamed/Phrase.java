package unnamed;

import java.util.List;

/**
 * A phrase and its senses.
 */
public final class Phrase {
    @JsonName(value = "definitions")
    List<DictionarySense> definitions;
    @JsonName(value = "phrase")
    String phrase;
}
