/*
 * Orders pieces by the start of their position range, ascending. For example, a piece starting at
 * 40 sorts before one starting at 120.
 */
package unnamed;

import java.util.Comparator;

final class LayoutOrderComparator implements Comparator {
    final TextLayoutBook book;

    LayoutOrderComparator(TextLayoutBook textLayoutBook) {
        this.book = textLayoutBook;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        Piece pieceA = (Piece) obj;
        Piece pieceB = (Piece) obj2;
        return Integer.valueOf(pieceA.positionRange[0]).compareTo(Integer.valueOf(pieceB.positionRange[0]));
    }
}
