package unnamed;

import java.util.List;

/**
 * One part of speech and its senses, filled from JSON.
 */
public final class DefinitionGroup {
    @bor(a = "partOfSpeech")
    String partOfSpeech;
    @bor(a = "definitions")
    List<DictionarySense> definitions;
}
