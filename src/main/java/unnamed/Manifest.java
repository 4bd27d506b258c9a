package unnamed;

import java.util.List;
import java.util.Map;

/**
 * A book manifest.
 */
public final class Manifest {
    @JsonName(value = "formatVersion")
    public int formatVersion;

    @JsonName(value = "pageRange")
    public int[] pageRange;

    @JsonName(value = "positionRange")
    public int[] positionRange;

    @JsonName(value = "manifestComplete")
    public boolean manifestComplete;

    @JsonName(value = "pieces")
    public List<Piece> pieces;

    /**
     * Resources are keyed by name, and the name can encode a range or an image id.
     */
    @JsonName(value = "resources")
    public Map<String, Resource> resources;
}
