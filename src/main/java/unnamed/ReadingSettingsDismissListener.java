/*
 * Clears the fragment's dialog-showing flag when the reading settings dialog closes, reaching the
 * fragment through the click listener that opened it.
 */
package unnamed;

import android.content.DialogInterface;

final class ReadingSettingsDismissListener implements DialogInterface.OnDismissListener {
    final ReadingSettingsClickListener outer;

    ReadingSettingsDismissListener(ReadingSettingsClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        outer.fragment.dialogShowing = false;
    }
}
