/*
 * Image-load callback that puts a downloaded bitmap into the one image view it was created for,
 * with one instance per related-article tile.
 */
package com.amazon.klite.buzz.relatedarticles;

import android.graphics.Bitmap;
import android.widget.ImageView;

import unnamed.ImageLoader;

public final class RelatedArticleImageCallback implements ImageLoader.BitmapCallback {

  final RelatedArticlesShovelerView shoveler;
  final ImageView imageView;


  public RelatedArticleImageCallback(final RelatedArticlesShovelerView shoveler, final ImageView imageView) {
    this.shoveler = shoveler;
    this.imageView = imageView;
  }



  @Override
  public final void onBitmapLoaded(final Bitmap bitmap) {
    ImageLoader.setImageOrPlaceholder(imageView, bitmap);
  }

}
