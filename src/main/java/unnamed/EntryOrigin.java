package unnamed;

/**
 * Etymology text of an entry.
 */
public final class EntryOrigin {
    @JsonName(value = "origin")
    String origin;
}
