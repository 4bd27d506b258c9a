/*
 * Holds one short-form article's metadata in public mutable fields and derives where its content
 * lives. The local copy is a ".mhtml" file named after asin inside a fixed "sfc_cache" directory
 * under the app's files directory. Remote URLs start from the base URI supplied by BuzzSyncHelper,
 * add "content_v2" and the asin as path segments, then a relative path. Equality and hashing use
 * only asin, so instances that differ in title, dates or flags still count as the same article in
 * sets and maps.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.Date;
import java.util.Objects;

/**
 * A short-form article with its metadata and the URLs of its content.
 */

public final class BuzzArticle {
    public String asin;
    public String title;
    public String category;
    public String publisher;
    public long contentLength;
    public boolean isBookmarked;
    public Date creationDate;
    /**
     * Unlike the other dates this one is private; within this class only toString reads it.
     */
    private Date lastModifiedDate;
    public Date lastOpenedDate;
    public Date lastReadDate;
    public Date bookmarkedDate;
    public int batchId;
    public boolean isReadingSynced;
    public int uniqueViews;

    /**
     * Every argument is stored as given, with no checks. asin should not be null, because equals
     * calls a method on it.
     */
    public BuzzArticle(String asin, String title, String category, String publisher, long contentLength,
                       boolean isBookmarked, Date creationDate, Date lastModifiedDate, Date lastOpenedDate,
                       Date lastReadDate, Date bookmarkedDate, int batchId, boolean isReadingSynced,
                       int uniqueViews) {
        this.asin = asin;
        this.title = title;
        this.category = category;
        this.publisher = publisher;
        this.contentLength = contentLength;
        this.isBookmarked = isBookmarked;
        this.creationDate = creationDate;
        this.lastModifiedDate = lastModifiedDate;
        this.lastOpenedDate = lastOpenedDate;
        this.lastReadDate = lastReadDate;
        this.bookmarkedDate = bookmarkedDate;
        this.batchId = batchId;
        this.isReadingSynced = isReadingSynced;
        this.uniqueViews = uniqueViews;
    }

    /**
     * @return a directory under the app's local file system in which to store
     * SFC cached data.
     */
    public static File getCacheDir(Context context) {
        return AppUtils.resolveFile(context.getFilesDir(), "sfc_cache");
    }

    /**
     * Example: asin "B01" gives the file B01.mhtml inside the sfc_cache directory, which the
     * adapter loads while offline when the article is bookmarked.
     */
    public File getCacheFile(Context context) {
        File dir = BuzzArticle.getCacheDir(context);
        return AppUtils.resolveFile(dir, asin + ".mhtml");
    }

    /**
     * @return the URI for the article contents.
     */
    public String getHtmlUrl() {
        // appendEncodedPath keeps the slash, so this adds two segments and the URL ends in
        // content_v2/<asin>/html/index.html.
        return getContentUriBuilder().appendEncodedPath("html/index.html").toString();
    }

    /**
     * @return the URL of the article's thumbnail image.
     */
    public String getThumbnailUrl() {
        return getContentUriBuilder().appendEncodedPath("images/thumbnail.jpg").toString();
    }

    /**
     * @return a Uri builder that can be customized to point to specific content -- ie. html/index.html for the title page.
     */
    public Uri.Builder getContentUriBuilder() {
        // appendPath encodes asin as one path segment, so any slash inside it cannot split the
        // path.
        Uri.Builder builder = BuzzSyncHelper.buildBaseUri();
        return builder.appendPath("content_v2")
                .appendPath(asin);
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test also returns false for null, before any cast.
        if (!(o instanceof BuzzArticle)) {
            return false;
        }

        if (o == this) {
            return true;
        }

        BuzzArticle article = (BuzzArticle) o;
        // Only asin takes part in the comparison.
        return asin.equals(article.asin);
    }

    @Override
    public int hashCode() {
        // Hashes only asin so it stays consistent with equals; Objects.hash also accepts a null
        // asin.
        return Objects.hash(asin);
    }

    @Override
    public String toString() {
        // Covers only part of the fields; length, batch, bookmark date, sync flag and view count
        // are left out.
        return "BuzzArticle{"
                + "asin='" + asin + '\''
                + ", title='" + title + '\''
                + ", category=" + category
                + ", publisher='" + publisher + '\''
                + ", bookmarked=" + isBookmarked
                + ", createdDate=" + creationDate
                + ", lastModifiedDate=" + lastModifiedDate
                + ", lastOpenedDate=" + lastOpenedDate
                + ", lastReadDate=" + lastReadDate
                + '}';
    }
}
