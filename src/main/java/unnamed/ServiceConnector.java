/*
 * Picks the account communicator: the sso_map_account_manager_communicator system service when the
 * device supports SSO, otherwise the one from CommunicatorProvider.
 */
package unnamed;

import android.content.Context;

public final class ServiceConnector {
    public static AccountCommunicator getCommunicator(Context context) {
        if (DeviceCapabilities.isSsoSupported(context))
            return (SsoCommunicator) context.getSystemService("sso_map_account_manager_communicator");
        else return CommunicatorProvider.provide(context);
    }
}
