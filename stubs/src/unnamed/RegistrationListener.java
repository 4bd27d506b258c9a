// Stand-in for the push messaging SDK: hears how a device registration for push went.
package unnamed;

public interface RegistrationListener {
    /** Nothing changed since the last registration, so none was sent. */
    void onSkipped();

    /** The device is registered; endpoint names where pushes for it are sent. */
    void onSuccess(String endpoint);

    void onFailure(Exception e);
}
