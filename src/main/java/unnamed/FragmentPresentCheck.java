/*
 * Book-map filter that accepts content whose manifest has a piece with an inclusive position range
 * holding fragmentIndex; the range test is the same one FirstFragmentPreloader uses to pick its
 * piece.
 */
package unnamed;

public final class FragmentPresentCheck implements BookMapLoader.MapFilter {
    final BookContentFetcher fetcher;
    final int fragmentIndex;
    public FragmentPresentCheck(BookContentFetcher fetcher, int fragmentIndex) {
        this.fetcher = fetcher;
        this.fragmentIndex = fragmentIndex;
    }

    @Override
    public final boolean accept(BookContent content) {
        Piece fragment = null;
        if (content.manifest != null && !CollectionUtils.isEmpty(content.manifest.pieces)) {
            for (Piece element : content.manifest.pieces) {
                if (element.positionRange[0] <= fragmentIndex &&
                        fragmentIndex <= element.positionRange[1]) {
                    fragment = element;
                    break;
                }
            }
        }

        // An absent manifest or an empty piece list yields false.
        return fragment != null;
    }
}
