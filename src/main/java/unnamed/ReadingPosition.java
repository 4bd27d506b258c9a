package unnamed;

/**
 * A synced reading position. The text and sourceDevice fields are private and have no accessors.
 */
public final class ReadingPosition {

    public int position;
    public long annotationTime;
    private String text;
    private String sourceDevice;

    /**
     * @param position       reading position.
     * @param text           excerpt text.
     * @param sourceDevice   source device.
     * @param annotationTime timestamp.
     */
    public ReadingPosition(
        final int position, final String text, final String sourceDevice,
        final long annotationTime) {
        this.position = position;
        this.text = text;
        this.sourceDevice = sourceDevice;
        this.annotationTime = annotationTime;
    }
}
