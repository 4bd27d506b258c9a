// Stand-in for the outside preload attribution SDK, which tells the associate tag that the device
// maker's preload agreement gives for a marketplace. No such agreement exists on this machine, so
// no tag is found.
package unnamed;

import android.content.Context;
import android.util.Log;

public final class SessionFactoryRegistry {
    private static final SessionFactoryRegistry INSTANCE = new SessionFactoryRegistry();

    private SessionFactoryRegistry() {
    }

    public static SessionFactoryRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Opens a session through the given factory and asks it for the preload associate tag of the
     * marketplace.
     *
     * @return the tag, or null when the device carries no preload agreement
     */
    public String obtainSession(Context context, OdotSessionFactory factory, String marketplaceId) {
        factory.createSession();
        Log.i("SessionFactoryRegistry", "No preload agreement on this device for " + marketplaceId);
        return null;
    }
}
