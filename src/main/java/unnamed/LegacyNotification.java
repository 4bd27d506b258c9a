/*
 * Deprecated package-private holder for an abstract notification data type, whose subclasses
 * supply title, text, text lines, people, ongoing state and extras, plus an empty marker
 * interface.
 */
package unnamed;

import android.os.Bundle;

import java.util.Set;

@Deprecated
final class LegacyNotification {
    public abstract static class NotificationData {

        protected abstract String getTitle();

        protected abstract CharSequence getText();

        protected abstract CharSequence[] getTextLines();

        protected abstract Set<String> getPeople();

        protected abstract boolean isOngoing();

        protected abstract Bundle getExtras();

        public interface Marker {}
    }
}
