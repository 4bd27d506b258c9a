/*
 * Wraps the system alarm service to set an alarm for a PendingOperation's intent, logging rather
 * than throwing when the platform refuses with a SecurityException.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.content.Context;

@SuppressLint("MissingPermission")
public class AlarmManagerWrapper {
    static final String TAG = "ry";
    final AlarmManager alarmManager;
    private final Context context;

    public AlarmManagerWrapper(Context context) {
        this.alarmManager = (AlarmManager) context.getSystemService("alarm");
        this.context = context;
    }

    public AlarmManagerWrapper() {
        this.alarmManager = null;
        this.context = null;
    }

    public final void scheduleAlarm(long j, PendingOperation pendingOperation) {
        try {
            // Type 1 is AlarmManager.RTC, so j is wall-clock milliseconds and the alarm does not
            // wake the device; a null operation passes a null intent.
            this.alarmManager.set(1, j, pendingOperation != null ? pendingOperation.pendingIntent : null);
        } catch (SecurityException e) {
            Logger.error(TAG, "AlarmManagerWrapper set failed!", e);
        }
    }
}
