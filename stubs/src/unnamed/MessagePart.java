// Stand-in for the push messaging SDK: the parts of a push payload, by their keys in the bundle.
package unnamed;

public enum MessagePart {
    METADATA("metadata"),
    CONTENT("content");

    private final String key;

    MessagePart(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
