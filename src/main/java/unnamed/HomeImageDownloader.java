/*
 * Provides the home screen's image cache as one lazily created instance, and configures the shared
 * ImageDiskCache with its own folder, log tag and data-usage category.
 */
package unnamed;

import android.content.Context;

public class HomeImageDownloader extends ImageDiskCache {
    /**
     * volatile lets the double-checked getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile HomeImageDownloader instance;

    private HomeImageDownloader(Context context) {
        super(context);
    }

    public static HomeImageDownloader getInstance(Context context) {
        if (instance == null) {
            synchronized (HomeImageDownloader.class) {
                if (instance == null) {
                    instance = new HomeImageDownloader(context);
                }
            }
        }
        return instance;
    }

    @Override
    public final void clearCache() {
        super.clearCache();
        // Dropping the instance after clearing makes the next getInstance call build a new cache.
        instance = null;
    }

    @Override
    public final String getCacheFolder() {
        return "home_images";
    }

    @Override
    public final String getLogTag() {
        return "HomeImageDownloadService";
    }

    @Override
    public final DataUsageDatabase.DataType getRequestKey() {
        return DataUsageDatabase.DataType.HOME_IMAGE;
    }
}
