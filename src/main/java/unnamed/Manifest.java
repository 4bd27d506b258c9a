/*
 * Gson model of a book manifest, holding the format version, page and position ranges as int
 * arrays, a completeness flag, the list of pieces and resources keyed by name. Each field maps to
 * the JSON key of the same name.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;
import java.util.List;
import java.util.Map;

/**
 * A book manifest.
 */
public final class Manifest {
    @SerializedName("formatVersion")
    public int formatVersion;

    @SerializedName("pageRange")
    public int[] pageRange;

    @SerializedName("positionRange")
    public int[] positionRange;

    @SerializedName("manifestComplete")
    public boolean manifestComplete;

    @SerializedName("pieces")
    public List<Piece> pieces;

    @SerializedName("resources")
    public Map<String, Resource> resources;
}
