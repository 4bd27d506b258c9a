/*
 * Pairs a name string with an EventName value.
 */
package unnamed;

public final class LabeledCallback
{
    final String name;
    final EventName callback;

    public LabeledCallback(final String name, final EventName callback) {
        this.name = name;
        this.callback = callback;
    }
}
