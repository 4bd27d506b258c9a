package unnamed;

import java.util.List;

/**
 * Fields are filled by name from JSON.
 */
public final class DictionarySense {
    @bor(a = "definition")
    public String definition;
    @bor(a = "examples")
    public List<String> examples;
    @bor(a = "subDefinitions")
    public List<String> subDefinitions;
}
