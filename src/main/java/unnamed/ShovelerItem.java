package unnamed;

import android.content.Context;

/**
 * One item in a horizontal shoveler row. The adapter uses these accessors to render and badge the
 * item.
 */
public abstract class ShovelerItem {

    /**
     * This is nullable, because it returns Integer.
     */
    public abstract Integer getRank();

    public abstract String getAsin();

    public abstract String getSubtitle();

    public abstract String getAuthorsLine();

    public abstract boolean isSample();

    public abstract boolean isSampleOrPreviewable();

    public abstract boolean isAvailable();

    public abstract FullBookDownloadManager.DownloadStatus getBadgeType();

    public abstract BookState getBookData();

    /**
     * @param context used to get the image downloader
     * @param observer called on image load completion
     */
    public abstract void loadImage(Context context, ImageLoader.BitmapCallback observer);
}
