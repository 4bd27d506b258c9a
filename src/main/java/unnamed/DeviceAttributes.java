/*
 * Process-wide cache of device attribute values, read on the first request and kept until clear is
 * called. get returns a cached value or else reads it through the attribute itself. A value read
 * as null or as an empty string is not retained, so it is read again on every request.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.EnumMap;

public final class DeviceAttributes {

    private static final String TAG = "qg";

    private static final DeviceAttributes INSTANCE = new DeviceAttributes();
    /**
     * Every accessor is synchronized, so this map is guarded by the instance lock.
     */
    private final EnumMap<DeviceAttribute, Object> attributeCache =
            new EnumMap<DeviceAttribute, Object>(DeviceAttribute.class);

    private DeviceAttributes() {
    }

    public static DeviceAttributes getInstance() {
        return INSTANCE;
    }

    @Nullable
    private synchronized Object loadAttribute(@NonNull final Context context,
                                              @NonNull final DeviceAttribute attribute) {
        final Object attributeValue = attribute.read(context);

        // Empty strings are returned but not cached
        if (attributeValue instanceof String) {
            if (TextUtils.isEmpty((String) attributeValue)) {
                return attributeValue;
            }
        }

        Logger.info(TAG, String.format("Setting device attribute %s to %s",
                attribute.toString(), attributeValue));
        this.attributeCache.put(attribute, attributeValue);

        return attributeValue;
    }

    @Nullable
    public final synchronized Object get(@NonNull final Context context,
                                         @NonNull final DeviceAttribute attribute) {
        final Object attributeValue = this.attributeCache.get(attribute);

        // A stored null looks the same as a miss here, so attributes whose value is null fall
        // through to a fresh read.
        if (attributeValue != null) {
            return attributeValue;
        }

        return this.loadAttribute(context, attribute);
    }

    public final synchronized void clear() {
        // Forces the next get of each attribute to read from its source again.
        this.attributeCache.clear();
    }

}
