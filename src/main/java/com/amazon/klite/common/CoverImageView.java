/*
 * Image view that, once given an asin, asks the cover download service for that cover and shows
 * the bitmap its callback delivers.
 */
package com.amazon.klite.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import unnamed.CoverImageDownloadService;
import unnamed.ImageLoader;

public class CoverImageView extends ImageView {

  private Context context;
  private String asin;

  public CoverImageView(Context context) {
    super(context);
    this.context = context;
  }

  public CoverImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }

  public String getAsin() {
    return asin;
  }

  public void setAsin(String asin) {
    // Each call stores the asin and starts a new download, and the view shows whatever bitmap that
    // download's callback hands back.
    this.asin = asin;

    CoverImageDownloadService coverImageService = CoverImageDownloadService.getInstance(context);
    coverImageService.downloadCover(asin, new ImageLoader.BitmapCallback() {
      @Override
      public final void onBitmapLoaded(final Bitmap bitmap) {
        setImageBitmap(bitmap);
      }
    });
  }
}
