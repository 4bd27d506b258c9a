/*
 * Singleton disk cache for article images, stored in its own folder and counted under the article
 * image data type; clearing the cache drops the instance so the next getInstance builds a new one.
 */
package unnamed;

import android.content.Context;

public class BuzzImageDownloadService extends ImageDiskCache {

	private static volatile BuzzImageDownloadService instance = null;

	private BuzzImageDownloadService(Context context) {
		super(context);
	}

	/**
	 * Double-checked locking on a volatile field; only the first caller's context is used, and
	 * later contexts are ignored until clearCache resets the instance.
	 */
	public static BuzzImageDownloadService getInstance(Context context) {
		if (instance == null) {
			synchronized (BuzzImageDownloadService.class) {
				if (instance == null) {
					instance = new BuzzImageDownloadService(context);
				}
			}
		}

		return instance;
	}

	@Override
	public final String getLogTag() {
		return "BuzzImageDownloadService";
	}

	@Override
	public final DataUsageDatabase.DataType getRequestKey() {
		return DataUsageDatabase.DataType.ARTICLE_IMAGE;
	}

	@Override
	public final String getCacheFolder() {
		return "buzz_images";
	}

	@Override
	public final void clearCache() {
		super.clearCache();
		instance = null;
	}
}
