/*
 * Plain mutable holder whose public fields are read directly. toString gives log text such as
 * "OPEN_BOOK {key=value}", or only the name when data is null.
 */
package unnamed;

import java.util.Map;

/**
 * An action carried by a notification: its name (for example "OPEN_BOOK") and the values it
 * needs, by key. Deep-link parsers turn it into an {@link Action}.
 */
public final class NotificationAction {
    public String name;
    public Map<String, Object> data;

    public NotificationAction() {
    }

    public NotificationAction(String name, Map<String, Object> data) {
        this.name = name;
        this.data = data;
    }

    @Override
    public String toString() {
        return name + (data == null ? "" : " " + data);
    }
}
