/*
 * Kinds of library row, each carrying a fixed int code.
 */
package unnamed;

public enum LibraryRowType {

    EMPTY(0),
    ORDINARY(1),
    FLEURON(2);

    private final int value;

    LibraryRowType(int value) {
        this.value = value;
    }
}
