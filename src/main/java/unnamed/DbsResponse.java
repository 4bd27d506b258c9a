/*
 * Carries parse results: the list of book sets, and the promotion key if one was found.
 */
package unnamed;

import java.util.List;

public final class DbsResponse {
    public List<BookSet> items;
    PromotionKey promotion;

    public DbsResponse(List<BookSet> items, PromotionKey promotion) {
        this.items = items;
        this.promotion = promotion;
    }
}
