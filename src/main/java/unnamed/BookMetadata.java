/*
 * Gson fills this holder from renderer metadata JSON by the serialized names. The Integer fields
 * stay null when the JSON leaves them out, so readers must check them before unboxing.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

/**
 * The renderer metadata of a book: title, authors, language, the start and end reading limits and
 * the cover position.
 */
public final class BookMetadata {
    @SerializedName("title")
    public String title;

    @SerializedName("authors")
    public String authors;

    @SerializedName("language")
    public String language;

    @SerializedName("srl")
    public Integer srl;

    @SerializedName("erl")
    public Integer erl;

    @SerializedName("coverPosition")
    public Integer coverPosition;
}
