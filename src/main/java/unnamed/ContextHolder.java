package unnamed;

import android.content.Context;

/**
 * Simple class for storing a reference to a {@link Context}.
 */
public final class ContextHolder {
    /**
     * The reference is held as given; nothing here copies it or clears it.
     */
    Context context = null;

    /**
     * Constructor.
     * @param ctx {@link Context} to store
     */
    public ContextHolder(Context ctx) {
        this.context = ctx;
    }
}
