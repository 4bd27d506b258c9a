/*
 * Gson model of a book chunk; positionRange is read elsewhere as start at index 0 and end at index
 * 1.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

/**
 * A book chunk.
 */
public final class Piece extends ManifestItem {
    @SerializedName("pageRange")
    public int[] pageRange;

    @SerializedName("positionRange")
    public int[] positionRange;
}
