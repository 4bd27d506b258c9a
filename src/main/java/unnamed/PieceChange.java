/*
 * Queued task carrying a piece and its listener. conflictsWith reports a conflict only with
 * another PieceChange whose piece is equal, whatever the type, priority or callback of either
 * task.
 */
package unnamed;

final class PieceChange extends QueuedTask {
    PageRange piece;
    AssetDownloader.PieceListener source;

    public PieceChange(
        final int type, final int priority,
        final PageRange piece, final AssetDownloader.PieceListener source,
        final AssetDownloader.ErrorCallback callback) {
        super(type, priority, callback);
        this.piece = piece;
        this.source = source;
    }

    @Override
    public final boolean conflictsWith(final QueuedTask other) {
        // a change for the same piece conflicts with this one.
        return (other instanceof PieceChange) && ((PieceChange) other).piece.equals(piece);
    }
}
