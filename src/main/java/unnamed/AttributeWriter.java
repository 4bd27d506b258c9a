package unnamed;

import org.w3c.dom.Element;

/**
 * A writer for an attribute with the given name and value.
 */
public final class AttributeWriter extends ElementWriter {
    private final String name;
    private final String value;

    /**
     * Creates a new attribute with the given name and value.
     *
     * @param name The name of the attribute.
     * @param value The value of the attribute.
     */
    public AttributeWriter(final String name, final String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    /*package*/ final void writeTo(final Element element) {
        // Setting an attribute that already exists replaces its value rather than adding a second
        // one.
        element.setAttribute(name, value);
    }
}
