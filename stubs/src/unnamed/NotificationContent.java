// Stand-in for the push messaging SDK: the shown part of a notification message.
package unnamed;

public final class NotificationContent {
    public String title;
    public String contentText;
    public String largeIconUrl;
    public NotificationStyleData bigViewStyle;
    public NotificationAction tapAction;
}
