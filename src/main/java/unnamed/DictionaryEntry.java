package unnamed;

import java.util.List;

/**
 * A dictionary entry as filled from JSON; any field may be absent.
 */
public final class DictionaryEntry {
    @bor(a = "definitionsGroups")
    List<DefinitionGroup> definitionsGroups;
    @bor(a = "derivatives")
    String derivatives;
    @bor(a = "headword")
    String headword;
    @bor(a = "ipa")
    String ipa;
    @bor(a = "phrases")
    List<Phrase> phrases;
    @bor(a = "origin")
    EntryOrigin origin;
    @bor(a = "usage")
    String usage;
}
