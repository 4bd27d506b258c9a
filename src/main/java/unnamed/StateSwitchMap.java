/*
 * Maps each SyncState value to an ordinal in an array sized from getStates(). The index is the
 * state minus one; for example, SYNCING (2) stores 2 at index 1.
 */
package unnamed;

final class StateSwitchMap {
    static final int[] stateOrdinals = new int[DictionaryController.SyncState.getStates().length];

    static {
        try {
            stateOrdinals[DictionaryController.SyncState.NOT_SYNCED - 1] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            stateOrdinals[DictionaryController.SyncState.SYNCING - 1] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            stateOrdinals[DictionaryController.SyncState.SYNCED - 1] = 3;
        } catch (NoSuchFieldError e3) {
        }
    }
}
