package unnamed;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;

/**
 * A writer for some CDATA text element.
 */
public final class CdataWriter extends ElementWriter {
    private final String text;

    /**
     * Creates a new CDATA text element.
     *
     * @param text The CDATA text.
     */
    public CdataWriter(final String text) {
        this.text = text;
    }

    @Override
    /*package*/ final void writeTo(final Element element) {
        // The section must be created by the element's owner document, since DOM nodes cannot be
        // appended across documents.
        final CDATASection cdataSection = element.getOwnerDocument().createCDATASection(text);
        element.appendChild(cdataSection);
    }
}
