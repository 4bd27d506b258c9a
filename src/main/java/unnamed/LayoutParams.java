/*
 * Value object for layout settings with field-wise equals, a matching hashCode and a readable
 * toString, so it can serve as a map key. Floats compare with Float.compare, so NaN equals NaN and
 * 0.0 differs from -0.0, which keeps equals consistent with the boxed hash.
 */
package unnamed;

import java.util.Locale;
import java.util.Objects;

/**
 * The render settings a book layout is made for: page size in pixels, screen dpi, and the text
 * settings (font size, line height, margins). Two params are equal when every value is equal, so
 * one set identifies one cached layout and one book map loader.
 */
public final class LayoutParams {
    /**
     * The fields are mutable; changing one while the object is a map key would strand that entry.
     */
    int pageWidth;
    int pageHeight;
    int dpi;
    float fontSize;
    float lineHeight;
    float marginLeft;
    float marginRight;
    float marginTop;
    float marginBottom;

    public LayoutParams(int pageWidth, int pageHeight, int dpi, float fontSize, float lineHeight,
                        float marginLeft, float marginRight, float marginTop, float marginBottom) {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.dpi = dpi;
        this.fontSize = fontSize;
        this.lineHeight = lineHeight;
        this.marginLeft = marginLeft;
        this.marginRight = marginRight;
        this.marginTop = marginTop;
        this.marginBottom = marginBottom;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LayoutParams that = (LayoutParams) o;
        return pageWidth == that.pageWidth
                && pageHeight == that.pageHeight
                && dpi == that.dpi
                && Float.compare(fontSize, that.fontSize) == 0
                && Float.compare(lineHeight, that.lineHeight) == 0
                && Float.compare(marginLeft, that.marginLeft) == 0
                && Float.compare(marginRight, that.marginRight) == 0
                && Float.compare(marginTop, that.marginTop) == 0
                && Float.compare(marginBottom, that.marginBottom) == 0;
    }

    @Override
    public int hashCode() {
        // Hashes the same nine values that equals compares, so equal params always land in the
        // same bucket.
        return Objects.hash(pageWidth, pageHeight, dpi, fontSize, lineHeight, marginLeft, marginRight, marginTop, marginBottom);
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps a dot as the decimal point whatever the device language; %f prints six
        // decimals, so 12.5 becomes 12.500000.
        return String.format(Locale.ROOT, "page: %dx%d; dpi: %d; font size: %f; line height: %f; margins: %f, %f, %f, %f",
                pageWidth, pageHeight, dpi, fontSize, lineHeight, marginLeft, marginRight, marginTop, marginBottom);
    }
}
