/*
 * Holds one PendingIntent in a public final field, which the constructor sets and nothing changes
 * afterwards.
 */
package unnamed;

import android.app.PendingIntent;

/**
 * An operation to run later, held as the {@link PendingIntent} that starts it.
 */
public final class PendingOperation {
    public final PendingIntent pendingIntent;

    public PendingOperation(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }
}
