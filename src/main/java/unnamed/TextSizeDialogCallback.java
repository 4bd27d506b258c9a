/*
 * Connects the text size settings dialog to the fragment. Saving first asks the fragment to check
 * the new size for the current book; if that check yields no pages while offline, the change is
 * refused. Otherwise the setting is saved and logged, the layout is invalidated, and content is
 * reloaded. Cancelling logs, invalidates the layout, resets the selection and reapplies the
 * default size.
 */
package unnamed;

import android.widget.Toast;

import com.amazon.klite.R;

final class TextSizeDialogCallback implements TextSizeSettingsFragment.TextSizeListener {
    final BookFragment fragment;

    TextSizeDialogCallback(BookFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onDone() {
        BookFragment.applyDefaultTextSize(fragment);
    }

    @Override
    public final void saveTextSize(final TextSetting setting, final TextSizeSettingsFragment.SaveResultCallback callback) {

        // The save outcome is reported to the dialog only from inside this result callback.
        fragment.checkTextSize(fragment.bookTarget, setting.getSettingKey(fragment.settingContext), new BookFragment.SizeCallback() {
            @Override
            public void onResult(int pages, int location) {
                // Each early exit reports failure with both flags false, so every path ends by
                // answering the dialog.
                if (!fragment.isAdded() || fragment.bookTarget == null) {
                    callback.onSaveResult(false, false);
                    return;
                }

                // A page count of zero or less is refused only when offline; online, it still
                // proceeds to save.
                if (pages <= 0 && fragment.offline) {
                    Toast.makeText(fragment.getActivity(), fragment.getString(R.string.book_offline_cant_change_text_size),
                            Toast.LENGTH_SHORT).show();
                    callback.onSaveResult(false, false);
                    return;
                }

                TextSizeRegistry.getInstance(fragment.getActivity()).saveSetting(fragment.getActivity(), setting);

                ReadingStreamsLogger.getInstance(fragment.getActivity())
                        .recordActionDetailed(ReadingStreamsLogger.Screen.TEXT_SIZE_PREFERENCE,
                                ReadingStreamsLogger.ActionEvent.SAVED_TEXT_SIZE_PREF,
                                setting.getSettingKey(fragment.getActivity()), null);
                ReadingStreamsLogger.getInstance(fragment.getActivity()).recordScreen(ReadingStreamsLogger.Screen.TEXT_SIZE_PREFERENCE);

                /* don't log if size isn't actually changing */
                if (!fragment.textSetting.equals(setting))
                {
                    Metrics.logAccumulatedEvent(Metrics.Screen.TEXT_LAYOUT, Metrics.EventName.TEXT_SIZE_PREFERENCE_CHANGED_COUNT, 1.0, fragment.getActivity());
                }

                BookFragment.invalidateLayout(fragment);

                // reopenBook runs before reloadContent when the fragment asks for a reload after
                // text size changes.
                if (fragment.reloadAfterTextSize) {
                    fragment.reopenBook();
                }

                BookFragment.reloadContent(fragment);

                callback.onSaveResult(true, false);
            }
        });
    }

    @Override
    public final void onCancel() {
        ReadingStreamsLogger.getInstance(fragment.getActivity()).recordScreen(ReadingStreamsLogger.Screen.TEXT_SIZE_PREFERENCE);
        ReadingStreamsLogger.getInstance(fragment.getActivity()).recordEventFlush(ReadingStreamsLogger.Screen.BOOK);

        BookFragment.invalidateLayout(fragment);
        // Selection goes back to the first entry before the default size is reapplied.
        fragment.textSizeView.setSelection(0);
        BookFragment.applyDefaultTextSize(fragment);
        fragment.updateMenu();
    }
}
