/*
 * One instance per adapter, shared by every holder. Because the adapter's listener is looked up on
 * each click, setting it late loses only the clicks made before it was set.
 */
package unnamed;

/**
 * Forwards clicks to the adapter's current listener. The listener is read at click time, so it can
 * be replaced later.
 */
final class ShovelerClickForwarder implements ShovelerAdapter.OnShovelerItemClickListener {
    final ShovelerAdapter adapter;

    ShovelerClickForwarder(ShovelerAdapter anAdapter) {
        adapter = anAdapter;
    }

    @Override
    public final void onItemClick(ShovelerItem item) {
        if (adapter.itemClickListener != null) {
            adapter.itemClickListener.onItemClick(item);
        }
    }
}
