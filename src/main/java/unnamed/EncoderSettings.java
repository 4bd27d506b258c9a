/*
 * Holds the two fixed inputs a stream encoder needs, a source id and named string tables, in final
 * fields set once by the constructor.
 */
package unnamed;

import java.util.Collections;
import java.util.Map;

/**
 * Settings of the reading-stream encoder: the id of the source that writes the stream and the
 * fixed string tables (by table name) that both ends know beforehand. Strings not in a fixed table
 * are written into the message itself.
 */
public final class EncoderSettings {
    /**
     * This app's settings: the stream source is the app's platform, and no fixed tables are used,
     * so every string travels in the message.
     */
    public static final EncoderSettings INSTANCE =
            new EncoderSettings(Platform.KLITE.ordinal, Collections.<String, String[]>emptyMap());

    public final int sourceId;
    /**
     * Stored as given, not copied; the shared instance uses an immutable empty map, so putting
     * into its tables throws UnsupportedOperationException.
     */
    public final Map<String, String[]> tables;

    public EncoderSettings(int sourceId, Map<String, String[]> tables) {
        this.sourceId = sourceId;
        this.tables = tables;
    }
}
