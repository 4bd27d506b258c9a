// Stand-in for the push messaging SDK: registers the device for push and tells whether a received
// notification is meant for this user.
package unnamed;

public interface NotificationsManager {
    void register(DeviceInfo3 deviceInfo, RegistrationListener listener);

    /**
     * True when the message targets another customer or marketplace, or a channel the user has
     * not opted in to.
     */
    boolean isOptedOutOfNotifications(NotificationMessage message, OptInSettings settings);
}
