/*
 * Action with no parameters that selects the library tab on MainActivity and counts one library
 * deep-link open.
 */
package unnamed;

import com.amazon.klite.MainActivity;
import com.amazon.klite.R;

public final class OpenLibraryAction extends Action {
    public OpenLibraryAction() {
        // Sets no query parameters; LibraryDeepLinkParser reads none either.
        super("OPEN_LIBRARY", "library", R.string.push_notification_open_library);
    }

    @Override
    public boolean perform(MainActivity activity) {
        activity.selectTab(activity.libraryTabId);

        Metrics.logAccumulatedEvent(Metrics.Screen.DEEP_LINK, Metrics.EventName.DEEP_LINK_LIBRARY_OPENED, 1.0,
                activity);
        return true;
    }
}
