package unnamed;

import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a format-1 manifest from layout JSON files whose names encode their ranges.
 */
public final class TextLayoutBook {
    /**
     * Matches names like "book_0_120_1_3.json": position range 0 to 120, page range 1 to 3.
     */
    static final Pattern pattern = Pattern.compile(".+_(\\d+)_(\\d+)_(\\d+)_(\\d+)\\.json");
    public Map<String, String> fileKeys = new HashMap();
    public Map<String, String> fileNames = new HashMap();
    public Manifest store = new Manifest();

    public TextLayoutBook() {
        this.store.formatVersion = 1;
        this.store.pieces = new ArrayList();
        this.store.resources = new HashMap();
    }

    /**
     * The matcher must already have matched pattern; a number beyond int range returns null
     * instead of throwing.
     */
    static Piece parseFileName(String fileName, Matcher nameMatcher) {
        try {
            Piece piece = new Piece();
            piece.url = fileName;
            piece.positionRange = new int[]{Integer.parseInt(nameMatcher.group(1)), Integer.parseInt(nameMatcher.group(2))};
            piece.pageRange = new int[]{Integer.parseInt(nameMatcher.group(3)), Integer.parseInt(nameMatcher.group(4))};
            return piece;
        } catch (NumberFormatException e) {
            Log.e("TextLayoutBook", e.getMessage());
            return null;
        }
    }

    /**
     * Orders the book's pieces as they are laid out: by first position, then by first page, so
     * that the first piece opens the book's ranges and the last one closes them.
     */
    static final class LayoutOrderComparator implements Comparator<Piece> {
        /**
         * Takes the book whose store pieces are sorted; the order needs only the pieces' ranges.
         */
        LayoutOrderComparator(TextLayoutBook book) {
        }

        @Override
        public int compare(Piece first, Piece second) {
            int byPosition = Integer.compare(first.positionRange[0], second.positionRange[0]);
            return byPosition != 0 ? byPosition : Integer.compare(first.pageRange[0], second.pageRange[0]);
        }
    }
}
