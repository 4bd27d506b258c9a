package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Class responsible for handling disk caching of bitmap images/thumbnails.
 */
public abstract class ImageDiskCache extends ImageLoader {
    private LinkedHashMap<String, CacheEntry> entries;
    private Context context;

    public ImageDiskCache(Context context) {
        this.context = context;
        this.entries = new LinkedHashMap<>();

        // load up existing entries on disk
        List<CacheEntry> cacheEntries = new ArrayList<>();
        // listFiles returns null when the directory is missing, which is normal before the first
        // download.
        if (getCacheDir().listFiles() != null) {
            for (File file : getCacheDir().listFiles()) {
                cacheEntries.add(new CacheEntry(file));
            }

            // sort by modification time, oldest first, so the oldest entries are evicted first
            Collections.sort(cacheEntries, new Comparator() {
                public int compare(Object entry1, Object entry2) {
                    CacheEntry cacheEntry1 = (CacheEntry) entry1;
                    CacheEntry cacheEntry2 = (CacheEntry) entry2;
                    return cacheEntry1.lastModified > cacheEntry2.lastModified ? 1
                            : (cacheEntry1.lastModified < cacheEntry2.lastModified ? -1 : 0);
                }
            });

            // store in the in-memory map
            for (CacheEntry entry : cacheEntries) {
                // Insertion order is oldest first, so the map iterator yields the eviction
                // candidate.
                entries.put(entry.key, entry);
            }
        }
    }

    /**
     * Adds a new entry to the cache map, replacing the existing oldest file in the cache if the
     * cache size has exceeded the max.
     *
     * @param key   Key to lookup the file pointer
     * @param value Local file reference to put in the cache
     */
    private synchronized void putEntry(String key, File value) {
        // Removed before it is put back, so a re-added key moves to the newest end. LinkedHashMap
        // put alone keeps the old position.
        entries.remove(key);
        entries.put(key, new CacheEntry(value));
        // Evicts at most one entry per put; the cap is 200 entries, not bytes.
        if (entries.size() > 200) {
            Iterator<Map.Entry<String, CacheEntry>> iterator = entries.entrySet().iterator();
            if (iterator.hasNext()) {
                Map.Entry<String, CacheEntry> entry = iterator.next();
                FileUtils.delete(entry.getValue().file);
                entries.remove(entry.getKey());
            }
        }
    }

    /** Returns the directory in which to store cached bitmaps. */
    private File getCacheDir() {
        return AppUtils.resolveFile(context.getFilesDir(), getCacheFolder());
    }

    @Override
    public final Context getContext() {
        return context;
    }

    /**
     * Holder for a cached {@code File}, its {@code key}, and its {@code lastModified} date.
     */
    final class CacheEntry {
        File file;
        String key;
        long lastModified;

        public CacheEntry(File file) {
            this.file = file;
            // Disk entries are keyed by the normalized file name, while loadImage uses the raw hex
            // name. Those keys match only if normalization leaves hex unchanged.
            this.key = StringNormalizer.normalize(file.getName());
            this.lastModified = file.lastModified();
        }
    }

    public abstract String getCacheFolder();

    public abstract String getLogTag();

    public void clearCache() {
        try {
            cancelAndDeleteFile(context, getCacheFolder());
        } catch (IOException ioException) {
            Log.e(getLogTag(), "Not able to delete all images", ioException);
        }
    }

    /**
     * Loads a given file.
     *
     * @param source The source URL of the file
     * @param target Target to return the bitmap
     */
    public final void loadImage(final String source, final BitmapCallback target) {

        // The file name is the hex MD5 of the URL, giving a fixed-length name that is unique per
        // source URL.
        char[] localFileName = HexUtils.encodeHex(MessageDigests.get("MD5"
        ).digest(source.getBytes(StandardCharsets.UTF_8)));
        final String key = new String(localFileName);
        final File file = AppUtils.resolveFile(getCacheDir(), key);
        loadBitmap(
                file,
                source,
                getCacheFolder().toUpperCase() + ": " + source,
                new BitmapCallback() {
                    public void onBitmapLoaded(Bitmap bitmap) {
                        // This guard always holds, because ImageLoader never delivers a null
                        // bitmap.
                        if (bitmap != null) {
                            putEntry(key, file);
                        }
                        target.onBitmapLoaded(bitmap);
                    }
                });
    }
}
