/*
 * Holds four ints for a piece; any field never set stays 0, which cannot be told from a real 0.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

/**
 * The page and position range a piece covers, both ends inclusive.
 */
public final class KaramelPieceMetadata {
    @SerializedName("pageStart")
    public int pageStart;

    @SerializedName("pageEnd")
    public int pageEnd;

    @SerializedName("positionStart")
    public int positionStart;

    @SerializedName("positionEnd")
    public int positionEnd;
}
