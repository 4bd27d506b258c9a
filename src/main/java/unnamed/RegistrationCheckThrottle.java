package unnamed;

import android.content.Context;

import java.util.concurrent.TimeUnit;

/**
 * Throttles registration checks per application by storing the time of the last check.
 */
public final class RegistrationCheckThrottle
{
    /** The minimum time between two registration checks. */
    private static final long REGISTRATION_CHECK_INTERVAL = TimeUtils.toMillis(1L, TimeUnit.MILLISECONDS);

    private final SsoPlatformService ssoPlatform;
    private final RegistrationStore registrationStore;

    public RegistrationCheckThrottle(final Context context, final RegistrationStore registrationStore)
    {
        this.ssoPlatform = (SsoPlatformService)AppContext.getInstance(context).getSystemService("sso_platform");
        this.registrationStore = registrationStore;
    }

    /**
     * Determines if we should check for registration.
     *
     * @return
     *  Returns true if no check was recorded for the application, or the last one is at least
     *  the check interval old.
     */
    public synchronized boolean shouldCheckRegistration(final String appId)
    {
        // On unsupported devices no check is ever requested, and recordRegistrationCheck stores
        // nothing.
        if (DeviceChecks.isUnsupported(this.ssoPlatform.context))
        {
            return false;
        }

        final String lastCheckString = this.registrationStore.getValue(appId, "3PLastRegistrationCheckTimeKey");
        // A missing stored value means no check was recorded, so a check is due.
        final Long lastCheckTime = (lastCheckString == null) ? null : LongParser.parseLong(lastCheckString);
        if (lastCheckTime == null)
        {
            return true;
        }

        // If the clock moved back past the stored time, the difference is negative and no check
        // runs until the clock catches up.
        return (System.currentTimeMillis() - lastCheckTime) >= REGISTRATION_CHECK_INTERVAL;
    }

    /**
     * Records the time of a registration check for the application.
     */
    public void recordRegistrationCheck(final String appId)
    {
        if (!DeviceChecks.isUnsupported(this.ssoPlatform.context))
        {
            this.registrationStore.setValue(appId, "3PLastRegistrationCheckTimeKey", Long.toString(System.currentTimeMillis()));
        }
    }
}
