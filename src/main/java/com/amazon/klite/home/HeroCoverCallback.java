/*
 * Hands a bitmap loaded by ImageLoader to the widget it holds, where
 * ImageLoader.setImageHidingPlaceholder sets the cover and its placeholder; the callback keeps a
 * strong reference to that widget.
 */
package com.amazon.klite.home;

import android.graphics.Bitmap;

import unnamed.ImageLoader;

/**
 * Shows the loaded cover bitmap, or the placeholder when the bitmap is missing, on the widget it
 * was created for.
 */
public final class HeroCoverCallback implements ImageLoader.BitmapCallback {
    public HeroCoverCallback(HeroWidget thisArg) {
        this.widget = thisArg;
    }

    final HeroWidget widget;

    @Override
    public final void onBitmapLoaded(Bitmap b) {
        ImageLoader.setImageHidingPlaceholder(this.widget.coverPlaceholder, this.widget.cover, b);
    }
}
