/*
 * List item whose only behaviour is reporting the padded header type.
 */
package unnamed;

public final class PaddedHeaderItem extends LibraryItem {
    @Override
    public final int getItemType() {
        return LibraryItem.ItemType.PADDED_HEADER;
    }
}
