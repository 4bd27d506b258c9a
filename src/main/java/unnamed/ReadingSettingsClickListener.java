/*
 * Shows a download error dialog for the current book, built from its library record's sync state,
 * and keeps the fragment's dialog flag set until that dialog is dismissed.
 */
package unnamed;

import android.view.View;

final class ReadingSettingsClickListener implements View.OnClickListener {
    final BookFragment fragment;

    ReadingSettingsClickListener(BookFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.dialogShowing = true;
        BookState loaded = BookFragment.loadLibraryBook(fragment, fragment.bookTarget);
        MessageDialog dialog = DownloadErrorDialogs.create(fragment.hostActivity, ReadingStreamsLogger.Screen.READING, fragment.bookTarget, fragment.downloadManager, loaded.syncState);
        dialog.setOnDismissListener(new ReadingSettingsDismissListener(this));
        dialog.show();
    }
}
