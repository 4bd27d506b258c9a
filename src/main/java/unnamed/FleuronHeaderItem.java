/*
 * List item whose row is tagged as a fleuron row and which reports the fleuron header type.
 */
package unnamed;

public final class FleuronHeaderItem extends LibraryItem {
    FleuronHeaderItem() {
        this.rowType = LibraryRowType.FLEURON;
    }

    @Override
    public final int getItemType() {
        return LibraryItem.ItemType.FLEURON_HEADER;
    }
}
