package unnamed;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Sync helper for the Buzz feature.
 */
public final class BuzzSyncHelper {
    /**
     * The date from which metadata versions are counted, one version per day.
     */
    private static final Date currentVersion = new GregorianCalendar(2019, 7, 1).getTime();

    /**
     * Get the current version number that will be used by sync metadata.
     */
    public static int getCurrentVersion() {
        return Version.VERSION_3;
    }

    /**
     * Get the version info about the current batch of article.
     */
    public static Map<String, Integer> getArticleVersions(Context context) {
        // Versions with no readable file on disk add nothing to the map.
        Map<String, Integer> versions = new HashMap<>();
        // The upper bound is inclusive, so today's version file is read as well; 30 whole days
        // after the start date gives versions 0 through 30.
        for (int i = 0; i <= BuzzSyncHelper.daysSinceEpoch(); i++) {
            List<BuzzSyncHelper.ArticleEntry> metadata = BuzzSyncHelper.readMetadata(context, i);
            if (metadata != null) {
                for (BuzzSyncHelper.ArticleEntry article : metadata) {
                    // Versions are visited in ascending order, so an article listed in several
                    // files maps to the newest version that lists it.
                    versions.put(article.asin, i);
                }
            }
        }

        return versions;
    }

    /**
     * Fetch the blacklist and delete all blacklisted articles.
     */
    public static void fetchBlacklist(final Activity activity, final ArticleManager.DeleteCallback callback) {
        // Database cleanup runs only when the download completed; a failed request returns before
        // this callback is reached.
        final BlacklistCallback blacklistCallback = new BlacklistCallback() {
            @Override
            public void onBlacklist(List<String> blacklist) {
                ArticleDatabase articleDb = ArticleDatabase.getInstance(activity);
                ArticleArchiver articleArchiver = ArticleArchiver.getInstance(activity);
                for (String blacklisted : blacklist) {
                    BuzzArticle article = articleDb.getArticle(blacklisted);
                    // Only articles that are bookmarked or still queued have archiver work to
                    // discard; the database rows go in one pass below.
                    if (article != null && (article.isBookmarked || articleArchiver.isPending(article))) {
                        // Discard the download jobs for blacklisted articles.
                        articleArchiver.discard(article);
                    }
                }
                // Every blacklisted id is passed, including ids for which no article was found.
                articleDb.deleteArticles(blacklist);
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        };
        String blacklistFileUrl = BuzzSyncHelper.buildBaseUri()
                .appendPath("blacklist.json").toString();
        HttpRequest getBlacklist = new GetRequest("Get Blacklist",
                blacklistFileUrl, null);
        getBlacklist.addListener(new HttpRequest.ResponseListener() {
            @Override
            public void onRequestComplete(RequestResult result) {
                if (!result.success) {
                    Log.e("BuzzSyncHelper", "Blacklist download failed", result.exception);
                    if (callback != null) {
                        callback.onFailure();
                    }
                    return;
                }

                // If parsing throws, this empty list is passed on, so nothing is deleted but the
                // callback still reports success.
                List<String> blacklist = new ArrayList<>();
                try {
                    Type valueType = new TypeToken<List<String>>() {
                    }.getType();
                    blacklist = (List<String>) result.response.parseAs(valueType);
                } catch (IOException e) {
                    Log.e("BuzzSyncHelper", "Failed to de-serialize blacklist response", e);
                }
                blacklistCallback.onBlacklist(blacklist);
            }
        }).deliverOnMainThread = true;
        NetworkManager.getInstance().submit(getBlacklist);
    }

    /**
     * Sync the metadata for the buzz structures while ensuring that blacklisted + deleted articles
     * are correctly handled while sycning.
     */
    public static void syncMetadata(final Activity activity,
                                    List<Integer> versions,
                                    boolean backgroundCallback,
                                    final ArticleManager.DeleteCallback callback) {
        final SyncCallback syncCallback = new SyncCallback() {
            @Override
            public void onSuccess(List<Integer> versions) {
                ArticleDatabase database = ArticleDatabase.getInstance(activity);
                mainloop:
                {
                    // Versions are inserted in the order they completed, not in numeric order,
                    // because succeeded is filled by response listeners.
                    for (int i : versions) {
                        List<ArticleEntry> metadata = readMetadata(activity, i);
                        if (metadata == null) {
                            Log.e("BuzzSyncHelper", "Could not load metadata from file version " + i);
                            // The labelled block is left so that stale files are kept when any
                            // version fails to load, while the blacklist fetch still runs below.
                            break mainloop;
                        }

                        for (ArticleEntry entry : metadata) {
                            database.insertArticle(entry.asin, entry.title,
                                    entry.category, entry.publisher, entry.contentSize, new Date(), i);
                        }
                    }

                    // At the last sync to db, delete all stale files.
                    deleteStaleFiles(activity);
                }
                // After sync is done always do a blacklist fetch too.
                fetchBlacklist(activity, callback);
            }

            @Override
            public void onError(Exception e) {
                Log.e("BuzzSyncHelper", "Could not sync database.", e);
                // The callback is dereferenced without a null check here, unlike in
                // fetchBlacklist, so this path needs a non-null callback.
                callback.onFailure();
            }
        };
        final RequestBatch batch = new RequestBatch();
        // Both lists are filled from response listeners and read only once the batch completion
        // listener runs.
        final List<Integer> failed = new ArrayList<>();
        final List<Integer> succeeded = new ArrayList<>();
        // Each version is its own request in one batch, so one failed version does not stop the
        // others.
        for (final int i : versions) {
            String metaFileUrl = BuzzSyncHelper.buildBaseUri()
                    .appendPath("meta_v2").appendPath(String.format("%s.json", i))
                    .toString();
            HttpRequest getMeta = new GetRequest("Buzz Metadata Sync",
                    metaFileUrl, null);
            // Set the callback on the main thread unless backgroundCallback asks for the
            // network thread.
            getMeta.deliverOnMainThread = !backgroundCallback;

            HttpRequest.ResponseListener metadataListener = new HttpRequest.ResponseListener() {
                @Override
                public void onRequestComplete(RequestResult result) {
                    if (!result.success) {
                        Log.e("BuzzSyncHelper",
                                "Buzz metadata sync for version " + i + " failed.", result.exception);
                        failed.add(i);
                        return;
                    }

                    try {
                        File metaFile = getMetadataFile(activity, i);
                        FileUtils.writeFile(metaFile, result.response.body);
                        Metrics.logSuffixedEventCount(Metrics.Screen.SHORT_FORM_CONTENT,
                                Metrics.EventName.BATCH_VERSION_SYNC, "_" + i, activity);
                        Log.d("BuzzSyncHelper", "Buzz metadata sync for version " + i + " succeeded.");
                        succeeded.add(i);
                    } catch (IOException e) {
                        Log.d("BuzzSyncHelper", "Failed to cache metadata version " + i + " file.", e);
                        // A version whose file could not be written is left out of both lists, so
                        // it neither counts as success nor as failure.
                        return;
                    }
                }
            };
            batch.add(getMeta, metadataListener);
        }
        batch.completionListener = new RequestBatch.CompletionListener() {
            @Override
            public void onComplete() {
                // One stored version is enough to count the whole sync as a success; the failed
                // versions are dropped silently.
                if (!succeeded.isEmpty()) {
                    syncCallback.onSuccess(succeeded);
                } else {
                    syncCallback.onError(new Exception("No completed syncs."));
                }
            }
        };
        NetworkManager.getInstance().submitAll(batch);
    }

    /**
     * Fetch the global enable flag. This is the flag that denotes that the buzz feature is enabled
     * globally.
     */
    public static void fetchEnabledFlag(RemoteSwitch.RemoteSwitchCallback callback) {
        Uri.Builder baseUri = BuzzSyncHelper.buildBaseUri();
        // Each call starts a fresh builder, so appended paths never pile up across calls.
        String enabledFlagUrl = baseUri.appendPath("ENABLED.json").toString();
        RemoteSwitch enabledFlag = new RemoteSwitch(enabledFlagUrl, "buzz");
        enabledFlag.fetchRemoteSwitch(callback);
    }

    /**
     * Fetch the buzz share enabled flag.
     */
    public static void fetchShareEnabledFlag(RemoteSwitch.RemoteSwitchCallback callback) {
        Uri.Builder baseUri = BuzzSyncHelper.buildBaseUri();
        String enabledFlagUrl = baseUri.appendPath("SHARE-ENABLED.json").toString();
        RemoteSwitch enabledFlag = new RemoteSwitch(enabledFlagUrl, "buzz share");
        enabledFlag.fetchRemoteSwitch(callback);
    }

    /**
     * Returns the base uri for querying S3 for buzz metadata
     */
    public static Uri.Builder buildBaseUri() {
        return Uri.parse("https://article-store.example").buildUpon();
    }

    /**
     * Read the metadata information from the disk as per a given metadata version.
     */
    private static List<ArticleEntry> readMetadata(Context context, int version) {
        File versionFile = getMetadataFile(context, version);
        // A missing file and an unreadable file both give null; callers treat null as "version not
        // available".
        if (versionFile.exists()) {
            try {
                Type valueType = new TypeToken<List<ArticleEntry>>() {
                }.getType();
                return (List<ArticleEntry>) AppUtils.fromJson(
                        FileUtils.readFile(versionFile, StandardCharsets.UTF_8), valueType);
            } catch (IOException e) {
                Log.e("BuzzSyncHelper",
                        "Failed to read metadata version " + version + " file", e);
            }
        }
        return null;
    }

    /**
     * Returns the {@link File} object corresponding to the metadata path for the given version.
     */
    static File getMetadataFile(Context context, int version) {
        File metadataDir = getMetadataDir(context);
        return AppUtils.resolveFile(metadataDir, version + ".json");
    }

    /**
     * Delete all metadata files that are not protected.
     */
    public static void deleteStaleFiles(Context context) {
        File metadataDir = getMetadataDir(context);
        // listFiles returns null when the directory is absent or unreadable, so both that and an
        // empty directory end the call early.
        if (metadataDir == null || ArrayUtils.isEmpty(metadataDir.listFiles())) {
            return;
        }
        for (File file : metadataDir.listFiles()) {
            // Files marked protected by FileDeleter are kept; all other cached metadata files are
            // removed.
            if (!FileDeleter.INSTANCE.isProtected(file)) {
                try {
                    FileDeleter.INSTANCE.delete(file);
                } catch (IOException e) {
                    Log.d("BuzzSyncHelper", "Could not delete file " + file.getName(), e);
                }
            }
        }
    }

    /**
     * Get the list of missing versions for the metadata given what has been stored in the current
     * system.
     */
    public static List<Integer> getMissingVersions(Context context) {
        List<Integer> missingVersions = new ArrayList<>();
        ArticleDatabase articleDatabase = ArticleDatabase.getInstance(context);
        Set<Integer> batchIds = articleDatabase.getBatchIds();
        int maxVersions = BuzzSyncHelper.daysSinceEpoch();
        // The upper bound is exclusive here, unlike getArticleVersions, so today's version is
        // never reported as missing.
        for (int i = 0; i < maxVersions; i++) {
            if (!batchIds.contains(i)) {
                missingVersions.add(i);
            }
        }
        return missingVersions;
    }

    /**
     * Debug behaviour is always off.
     */
    public static boolean isDebugEnabled() {
        return false;
    }

    /**
     * Return the number of days passed since the metadata start date.
     */
    private static int daysSinceEpoch() {
        Date now = new Date();
        // The difference is truncated to whole days, so a start less than a day old gives 0; a
        // clock set before the start date gives a negative count and no versions.
        return (int) TimeUnit.MILLISECONDS.toDays((now.getTime() - currentVersion.getTime()));
    }

    /**
     * The directory under which all metadata files are cached.
     */
    private static File getMetadataDir(Context context) {
        // Metadata files live under files/sfc/meta in app-private storage.
        return AppUtils.resolveFile(context.getFilesDir(), "sfc", "meta");
    }

    /**
     * A small util class that represents a single entry in the metadata json. An single entry in
     * the metadata represent a single article.
     */
    public final class ArticleEntry {
        @SerializedName("asin")
        String asin;
        @SerializedName("title")
        String title;
        @SerializedName("publisher")
        String publisher;
        @SerializedName("category")
        String category;
        @SerializedName("content_size")
        int contentSize;

        @Override
        public String toString() {
            return "ArticleEntry{"
                    + "asin='" + asin + '\''
                    + ", title='" + title + '\''
                    + ", publisher='" + publisher + '\''
                    + ", category='" + category + '\''
                    + ", contentSize=" + contentSize
                    + '}';
        }
    }

    interface BlacklistCallback {
        void onBlacklist(List<String> blacklist);
    }

    interface SyncCallback {
        void onSuccess(List<Integer> versions);

        void onError(Exception e);
    }

    /**
     * A class containing defining all versions available for buzz.
     */
    public static final class Version {
        public final static int VERSION_1 = 1;
        public final static int VERSION_2 = 2;
        public final static int VERSION_3 = 3;

        private static final int[] VALUES = new int[] {
                VERSION_1, VERSION_2, VERSION_3
        };

        protected Version() {
            // No instantiation needed.
        }

        /**
         * Returns all versions known to the app.
         */
        public static int[] values() {
            // A copy is returned so callers cannot change the shared array.
            return VALUES.clone();
        }
    }
}
