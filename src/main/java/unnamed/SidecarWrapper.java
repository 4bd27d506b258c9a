/*
 * Wraps one SidecarDocument built from the same book and acr.
 */
package unnamed;

public final class SidecarWrapper {
    public SidecarDocument sidecar;

    public SidecarWrapper(BookTarget bookTarget, String acr) {
        this.sidecar = new SidecarDocument(bookTarget, acr);
    }
}
