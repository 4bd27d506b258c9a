/*
 * Wraps a DeviceContext so RegisterDeviceResponse objects can hold one.
 */
package unnamed;

public final class AdpDelegate {

    final DeviceContext delegate;

    public AdpDelegate(final DeviceContext dc) {
        this.delegate = dc;
    }
}
