package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.amazon.klite.R;

import java.io.File;
import java.io.IOException;

/**
 * Adds bitmap decoding and placeholder handling on top of FileDownloader.
 */
public abstract class ImageLoader extends FileDownloader {

    public interface BitmapCallback {

        /**
         * Returns the {@link Bitmap} that was loaded from an asynchronous request.
         *
         * @param bitmap Thumbnail
         */
        void onBitmapLoaded(Bitmap bitmap);
    }

    /**
     * Hides the placeholder view and shows the ImageView with the bitmap, or with the placeholder
     * image when the bitmap is not valid.
     */
    public static void setImageHidingPlaceholder(View placeholder, ImageView imageView, Bitmap bitmap) {
        placeholder.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        if (isValidBitmap(bitmap)) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(R.drawable.cover_image_placeholder);
        }
    }

    /**
     * Shows the ImageView with the bitmap, or with the placeholder image when the bitmap is not
     * valid.
     */
    public static void setImageOrPlaceholder(ImageView imageView, Bitmap bitmap) {
        imageView.setVisibility(View.VISIBLE);
        if (isValidBitmap(bitmap)) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(R.drawable.cover_image_placeholder);
        }
    }

    /**
     * Checks if a bitmap is valid (not null and larger than a single pixel).
     */
    public static boolean isValidBitmap(Bitmap bitmap) {
        // A 1x1 bitmap counts as invalid and gets the placeholder.
        return bitmap != null && (bitmap.getWidth() > 1 || bitmap.getHeight() > 1);
    }

    /**
     * Marks the downloader as cancelled and deletes the cache folder
     *
     * @throws IOException if cache cannot be removed
     */
    protected final synchronized void cancelAndDeleteFile(Context context, String cacheFolder) throws IOException {
        // Synchronized on the same monitor as the write in downloadAsync. Any download that has
        // not written yet will skip writing. The flag is never reset, so later downloads on this
        // instance are dropped too.
        cancelled = true;
        FileUtils.deleteRecursively(AppUtils.resolveFile(context.getFilesDir(), cacheFolder));
    }

    /**
     * Loads a bitmap from the file, downloading it to the file first when it does not exist
     *
     * @param file     File to save downloaded contents to
     * @param url      URL to read from
     * @param taskKey  Key of the download task
     * @param callback Callback to invoke when download/file creation is complete
     */
    protected final void loadBitmap(final File file, final String url, final String taskKey, final BitmapCallback callback) {

        if (file.exists()) {
            readFileAsync(file, new FileLoadCallback() {

                public Object readInBackground(File file) {
                    // decodeFile returns null for undecodable data; such a file is removed so that
                    // onResult can download it again.
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                    if (bitmap == null) {
                        file.delete();
                    }
                    return bitmap;
                }

                public void onResult(Object result) {
                    // A null result means the cached file was unreadable and removed, so it is
                    // downloaded again.
                    if (result == null && !file.exists()) {
                        loadBitmap(file, url, taskKey, callback);
                    } else if (callback != null && result != null) {
                        callback.onBitmapLoaded((Bitmap) result);
                    }
                }
            });
        } else {
            downloadAsync(file, url, taskKey, new FileLoadCallback() {
                public void onResult(Object result) {
                    if (callback != null && result != null) {
                        callback.onBitmapLoaded((Bitmap) result);
                    }
                }

                public Object readInBackground(File file) {
                    return BitmapFactory.decodeFile(file.getPath());
                }
            });
        }
    }
}
