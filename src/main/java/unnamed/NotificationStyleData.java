/*
 * Mutable holder with public fields and no logic; both fields stay null until a caller assigns
 * them.
 */
package unnamed;

/**
 * The expanded view of a notification: the style name ("BigTextStyle" or "BigPictureStyle") and
 * the data that style shows.
 */
public final class NotificationStyleData {
    public String style;
    public BigPictureStyleData bigViewData;
}
