// Stand-in for the push messaging SDK: a received notification message, its metadata and content.
package unnamed;

public final class NotificationMessage {
    public NotificationMetadata metadata;
    public NotificationContent content;
}
