package unnamed;

/**
 * One server instruction; value is set only for items of type ACSR.
 */
public final class TodoItem {
    String key;
    String action;
    String type;
    public String value;
}
