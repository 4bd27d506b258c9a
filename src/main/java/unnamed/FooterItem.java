/*
 * List item whose only behaviour is reporting the footer item type.
 */
package unnamed;

public final class FooterItem extends LibraryItem {
    FooterItem() {
    }

    @Override
    public final int getItemType() {
        return LibraryItem.ItemType.FOOTER;
    }
}
