// Stand-in for the push messaging SDK: the facts a device registers for push with.
package unnamed;

import java.util.Map;

public final class DeviceInfo3 {
    public String accountId;
    public String appVersion;
    public String deviceType;
    public String serialNumber;
    public String osVersion;
    public Map<String, Boolean> topics;
    public String locale;
    public String timeZone;
    public boolean notificationsEnabled;
}
