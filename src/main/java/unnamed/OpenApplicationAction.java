package unnamed;

import com.amazon.klite.MainActivity;
import com.amazon.klite.R;

public final class OpenApplicationAction extends Action {

    public OpenApplicationAction() {
        super("OPEN_APPLICATION", "application",
                R.string.push_notification_open_library);
    }

    @Override
    public final boolean perform(MainActivity activity) {
        Metrics.logAccumulatedEvent(Metrics.Screen.DEEP_LINK,
                Metrics.EventName.DEEP_LINK_APP_OPENED, 1.0, activity);
        return true;
    }

}
