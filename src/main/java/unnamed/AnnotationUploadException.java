/*
 * Unchecked exception whose message reports the asin, sample flag and acr of a failed annotation
 * upload; it is built with no cause.
 */
package unnamed;

public final class AnnotationUploadException extends RuntimeException {

    private final String asin;
    private final boolean isSample;
    private final String acr;

    public AnnotationUploadException(String asin, boolean isSample, String acr) {
        this.asin = asin;
        this.isSample = isSample;
        this.acr = acr;
    }

    @Override
    public final String getMessage() {
        return String.format("Annotation uploading failed for asin = %s, isSample = %s, acr = %s", asin, isSample, acr);
    }
}
