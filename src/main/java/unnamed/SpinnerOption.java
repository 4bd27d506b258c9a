/*
 * Immutable except for iconResId, which is assigned after construction to rows that need an icon.
 */
package unnamed;

/**
 * One entry of an overflow spinner: the string resource id that names its action, the kind of
 * row it is drawn as, and its label. The entry at position 0 of a library item's spinner is the
 * blank NAVIGATION_LEVEL_UP row with id -1 and no label.
 */
public final class SpinnerOption {
    /**
     * How the spinner adapters draw an entry: SEPARATOR rows are collapsed, BOOK rows carry an
     * icon, and the other kinds show their label.
     */
    public enum ItemKind {
        NAVIGATION_LEVEL_UP,
        SINGLE_ITEM,
        SEPARATOR,
        BOOK
    }

    public final int id;
    public final ItemKind kind;
    public final String label;
    /** Drawable shown beside the label of a BOOK row; 0 when the entry has no icon. */
    public int iconResId;

    /**
     * Leaves iconResId at 0, so an entry has no icon until one is assigned.
     */
    public SpinnerOption(int id, ItemKind kind, String label) {
        this.id = id;
        this.kind = kind;
        this.label = label;
    }
}
