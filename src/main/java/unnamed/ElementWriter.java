package unnamed;

import org.w3c.dom.Element;

/**
 * Each subclass applies one change to an element, such as an attribute or child content.
 */
public abstract class ElementWriter {
    /**
     * Modifies the given XML element according to the parameters of this writer.
     *
     * @param element The element to write to.
     */
    /*package*/ abstract void writeTo(Element element);
}
