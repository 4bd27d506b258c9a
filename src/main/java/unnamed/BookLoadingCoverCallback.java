/*
 * Puts a loaded cover into the loading view's cover image. When the loader reports the bitmap
 * invalid it puts in the placeholder drawable instead, and because both branches set the image, an
 * earlier cover never stays shown.
 */
package unnamed;

import android.graphics.Bitmap;

import com.amazon.klite.R;

/**
 * Handler for a book cover load event.
 */
final class BookLoadingCoverCallback implements ImageLoader.BitmapCallback {
  final BookLoadingView bookLoadingView;

  BookLoadingCoverCallback(BookLoadingView bookLoadingView) {
    this.bookLoadingView = bookLoadingView;
  }

  /**
   * Load book cover bitmap into image view
   */
  @Override
  public void onBitmapLoaded(Bitmap bitmap) {
    if (ImageLoader.isValidBitmap(bitmap)) {
      bookLoadingView.coverImageView.setImageBitmap(bitmap);
    } else {
      bookLoadingView.coverImageView.setImageResource(R.drawable.cover_image_placeholder);
    }
  }
}
