package unnamed;

import android.graphics.Bitmap;

import com.amazon.klite.R;

/**
 * Handler for a book cover load event.
 */
final class BookLoadingView$1 implements ImageLoader.BitmapCallback {
  final BookLoadingView bookLoadingView;

  BookLoadingView$1(BookLoadingView bookLoadingView) {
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
