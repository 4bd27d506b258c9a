package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;

/**
 * Downloads and caches book cover images. It also deletes all cached cover
 * images.
 */
public class CoverImageDownloadService extends ImageLoader {

  /**
   * The ASIN is put into this URL with the root locale so its formatting never depends on the
   * device locale.
   */
  private static final String COVER_IMAGE_URL_FORMAT =
      "https://m.media-amazon.com/images/P/%s.01._SCLZZZZZZZ_SX240_.jpg";
  private static final String COVER_IMAGE_CACHE_DIR =
      "cover_images";

  private Context context;
  private static volatile CoverImageDownloadService instance = null;

  private CoverImageDownloadService(Context pContext) {
    context = pContext;
  }

  /**
   * Double-checked lazy creation; the first caller's context is kept for the life of the instance.
   */
  public static CoverImageDownloadService getInstance(Context pContext) {
    if (instance == null) {
      synchronized (CoverImageDownloadService.class) {
        if (instance == null) {
          instance = new CoverImageDownloadService(pContext);
        }
      }
    }
    return instance;
  }

  /**
   * On clear the cache directory is deleted and the instance of the service is set back to null.
   */
  public final void clearCache() {
    try {
      cancelAndDeleteFile(context, COVER_IMAGE_CACHE_DIR);
    } catch (IOException e) {
      Log.e(CoverImageDownloadService.class.getSimpleName(), "Not able to delete all images", e);
    }
    // Clearing drops the singleton, so the next getInstance builds a fresh one with the caller's
    // context.
    instance = null;
  }

  /**
   * Given an ASIN value, the cover image is downloaded and cached, and
   * passed to the given callback.
   *
   * @param pAsin An Amazon Standard Item Number to retrieve a cover image for.
   */
  public final void downloadCover(String pAsin, BitmapCallback pCallback) {
    // Each cover is cached as the ASIN plus .jpg under the cover directory, and the key is
    // prefixed so it cannot collide with other loaders.
    loadBitmap(AppUtils.resolveFile(context.getFilesDir(), COVER_IMAGE_CACHE_DIR, pAsin + ".jpg"),
        String.format(Locale.ROOT, COVER_IMAGE_URL_FORMAT, pAsin),
        "COVER_IMAGE:" + pAsin, pCallback);
  }

  @Override
  public final DataUsageDatabase.DataType getRequestKey() {
    // Downloads are counted as cover image data in data usage.
    return DataUsageDatabase.DataType.COVER_IMAGE;
  }

  @Override
  public final Context getContext() {
    return context;
  }
}
