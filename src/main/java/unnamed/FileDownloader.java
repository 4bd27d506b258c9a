package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;

/**
 * Abstract class focusing on handling the basics of downloading and storing files in the device
 * memory.
 */
public abstract class FileDownloader {
    private static final String LOG_TAG = "FileDownloadService";
    /**
     * Static, so every downloader subclass shares one queue, and one task key dedupes across all
     * of them.
     */
    private static KeyedTaskQueue sharedExecutor;
    boolean cancelled = false;

    /** Lazily returns the executor used for downloading file tasks. */
    private KeyedTaskQueue getExecutor() {
        if (sharedExecutor == null) {
            // Double-checked locking on this instance, not the class, while the field is static
            // and not volatile. Two downloaders can still race to create the queue.
            synchronized (this) {
                if (sharedExecutor == null) {
                    sharedExecutor = new KeyedTaskQueue(Executors.newCachedThreadPool());
                }
            }
        }
        return sharedExecutor;
    }

    /**
     * Reads the full response body of the given URL.
     *
     * @param url           URL to read from
     * @param authenticated Whether to open an authenticated connection
     * @return Response body
     * @throws IOException if the request fails or the response code is not 200
     */
    private byte[] readUrl(String url, boolean authenticated) throws IOException {
        HttpURLConnection connection;
        if (authenticated) {
            connection = MapAccountHelper.openAuthenticatedConnection(getContext(), url);
        } else {
            connection = (HttpURLConnection) new URL(url).openConnection();
        }
        // Only an exact 200 is accepted; redirects and other 2xx codes become IOExceptions.
        int responseCode = connection.getResponseCode();
        if (responseCode != 200) {
            throw new IOException("HTTP response code " + responseCode + " for URL: " + url);
        }
        return StreamUtils.readAll(connection.getInputStream());
    }

    public abstract Context getContext();

    public abstract DataUsageDatabase.DataType getRequestKey();

    /**
     * Loads a given file.
     *
     * @param cacheFile The location of the cache file
     * @param url       URL to get the file
     * @param cacheOnly If set, only an existing {@code cacheFile} is read and nothing is
     *                  downloaded
     * @param taskKey   Key of the download task
     * @param callback  Callback for the async task
     */
    public final void load(
            File cacheFile, String url, boolean cacheOnly, String taskKey, FileLoadCallback callback) {
        // With cacheOnly and no file, the callback fires synchronously with null on the caller's
        // thread, unlike the asynchronous paths.
        if (cacheOnly && !cacheFile.exists()) {
            callback.onResult((Object) null);
            Log.w(
                    LOG_TAG,
                    String.format(
                            "The file '%s' was requested from the cache but does not exist",
                            cacheFile.toString()));
        } else if (cacheFile.exists()) {
            readFileAsync(cacheFile, callback);
        } else {
            downloadAsync(cacheFile, url, taskKey, callback);
        }
    }

    /**
     * Loads a (previously) cached file
     *
     * @param file     File to read
     * @param callback Callback to invoke when the file has been read
     */
    protected final void readFileAsync(final File file, final FileLoadCallback callback) {
        new AsyncTask<Void, Void, Object>() {
            protected Object doInBackground(Void... params) {
                return loadFile();
            }

            protected void onPostExecute(Object result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }

            private Object loadFile() {
                try {
                    // Any exception while reading becomes a null result, so callers cannot tell a
                    // failed read from a missing value.
                    return callback == null ? null : callback.readInBackground(file);
                } catch (Exception e) {
                    return null;
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Downloads a file and saves it to the specified location
     *
     * @param file     File to save downloaded contents to
     * @param url      URL to read from
     * @param taskKey  Key of the download task
     * @param callback Callback to invoke when download/file creation is complete
     */
    protected final void downloadAsync(final File file, final String url, final String taskKey, final FileLoadCallback callback) {
        getExecutor().enqueue(new KeyedTaskQueue.Task() {
            public Object getKey() {
                return taskKey;
            }

            public Object compute() {
                try {
                    // Downloads are never authenticated here; the whole body is held in memory
                    // before it is written.
                    byte[] fileData = readUrl(url, false);
                    long downloadSize = fileData.length;
                    // Data usage is recorded before the cancel check, so cancelled downloads still
                    // count their bytes.
                    if (downloadSize > 0) {
                        DownloadRequest downloadRequest = new DownloadRequest(getContext());
                        DataUsageDatabase dataUsageDatabase = DataUsageDatabase.getInstance(getContext());
                        dataUsageDatabase.recordUsage(
                                getRequestKey(), downloadRequest.getTransportType(), downloadSize, System.currentTimeMillis());
                    }
                    // Synchronized on the downloader to pair with cancelAndDeleteFile. After a
                    // cancel, no file is written into the deleted folder.
                    synchronized (FileDownloader.this) {
                        if (cancelled) {
                            return null;
                        }
                        FileUtils.writeBytes(file, fileData);
                    }
                    // Runs outside the lock; this callback's exceptions are not caught here, since
                    // only IOException is.
                    return callback.readInBackground(file);
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Failed to download file", e);
                    return null;
                }
            }

            public void deliver(final Object result) {
                AppUtils.post(
                        new Runnable() {
                            public void run() {
                                // onResult is posted via AppUtils.post, while the cache-only miss
                                // in load calls it directly.
                                callback.onResult(result);
                            }
                        });
            }
        });
    }

    /** Interface to handle the callback when reading a file from disk. */
    public interface FileLoadCallback {
        /**
         * Reads a file. This method executes on a background thread.
         *
         * @param file File to read
         * @return File content
         */
        Object readInBackground(File file);

        /**
         * Callback with the results when the file has been read
         *
         * @param result Result from {@link #readInBackground(File)}
         */
        void onResult(Object result);
    }
}
