/*
 * One book's sidecar: key and originalKey both start as the acr, type is EBSP for samples and EBOK
 * otherwise, and the annotation list starts empty.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class SidecarDocument {
    public String key;
    private String originalKey;
    public String type;
    public String asin;
    public List<Annotation> annotations;

    SidecarDocument(BookTarget bookTarget, String acr) {
        this.key = acr;
        this.originalKey = acr;
        this.type = bookTarget.sample ? "EBSP" : "EBOK";
        this.asin = bookTarget.asin;
        this.annotations = new ArrayList<>();
    }
}
