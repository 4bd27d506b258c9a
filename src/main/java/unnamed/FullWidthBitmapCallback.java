/*
 * Receives a bitmap from the image loader, resizes it to the screen width with the height scaled
 * by the same factor, and passes the result to HomeImageDownloader together with the view and
 * image view it was built with.
 */
package unnamed;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

/**
 * Scales a loaded bitmap to the full screen width while keeping its aspect ratio.
 */
final class FullWidthBitmapCallback implements ImageLoader.BitmapCallback {

    final HomeShovelersView owner;
    final View view;
    final ImageView imageView;

    FullWidthBitmapCallback(HomeShovelersView aView, View ppView, ImageView imv) {
        owner = aView;
        view = ppView;
        imageView = imv;
    }

    @Override
    public final void onBitmapLoaded(Bitmap image) {
        // Uses the screen width, not the image view's width, so the result always spans the full
        // display.
        DisplayMetrics display = AppUtils.getScreenMetrics(owner.context);
        int viewWidth = display.widthPixels;
        int bitmapWidth = image.getWidth();
        int bitmapHeight = image.getHeight();
        // For example, a 1080 px screen and a 540x300 bitmap give a factor of 2.0 and a result of
        // 1080x600.
        float percentage = (float) viewWidth / (float) bitmapWidth;
        // The cast truncates: a 1080 px screen and a 1000x333 bitmap give 1.08 times 333, which is
        // 359.64, so 359.
        int viewHeight = (int) ((float) bitmapHeight * percentage);
        // The filter flag set to true smooths the scaled pixels.
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(image, viewWidth, viewHeight, true);
        HomeImageDownloader.setImageHidingPlaceholder(view, imageView, resizedBitmap);
    }
}
