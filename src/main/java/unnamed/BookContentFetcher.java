package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Retrieves and decrypts book content.
 */
public final class BookContentFetcher {

    /*
     * File format values.
     */
    public static final class ResultFormat {
        private static final int[] FORMAT_VALUES = {};
        /*
         * Book keys file type.
         */
        public static final int VOUCHER_FORMAT = 1;
        /*
         * Compressed file type.
         */
        public static final int COMPRESSED_FORMAT = 2;
        /*
         * Plain file type.
         */
        public static final int PLAIN_FORMAT = 3;

        /*
         * Unused constructor.
         */
        protected ResultFormat() {
        }
    }

    /*
     * The callback interface for preloading the first glyph file.
     */
    public interface ReadyCallback {
        /**
         * FirstGlyphPreloader calls this after the first glyph file of the requested type has been
         * fetched, and only when a callback was given.
         */
        void onReady();
    }

    /*
     * The callback interface for preloading a book fragment.
     */
    public interface PreloadCallback {
        /**
         * FirstFragmentPreloader calls this once the piece covering the requested position has
         * been fetched; a failed or impossible preload never calls it.
         */
        void onComplete();
    }
    /*
    * The callback interface for looking up a resource in the book map; the resource is null if not found.
    */
    interface ResourceCallback {
        /**
         * loadResource also passes null when the book map load reports an error, so a receiver
         * cannot tell a missing entry from a failed load.
         */
        void onResource(Resource resource);
    }

    /*
     * The callback interface for preloading a book resource.
     */
    public interface DoneCallback {
        /**
         * ResourcePreloader calls this after the resource file is fetched, unless the fetcher was
         * closed in the meantime.
         */
        void onDone();
    }

    /*
     * The API return callback interface for a successful operation where the result is text content.
     */
    public interface ContentCallback {
        /**
         * Receives the decoded UTF-8 text, either from a runnable given to AppUtils.post or from
         * AsyncTask.onPostExecute after decryption.
         */
        void onContent(String text);
    }

    /*
     * The callback interface for an operation that has succeeded with an optional text or file return value.
     */
    public interface TextCallback {
        void onText(String text);
    }

    /*
     * The API return callback interface for any type of error.
     */
    public interface ErrorCallback {
        /**
         * When reached through notifyError this is skipped once the fetcher is closed, both at
         * posting time and again when the posted runnable runs.
         */
        void onError(Exception exception);
    }

    /*
     * Decryption result with text or error.
     */
    final static class DecryptResult {
        /*
         * a text result.
         */
        String text;
        /*
         * An error result.
         */
        Exception error;

        /*
         * Constructor.
         */
        DecryptResult(Exception error, String s) {
            // Exactly one of the two is expected to be set: failure leaves text null, and the
            // success path in decryptBook passes a null error; onPostExecute checks error first.
            this.error = error;
            this.text = s;
        }

        /*
         * Return an error result.
         */
        public static DecryptResult failure(Exception e) {
            return new DecryptResult(e, null);
        }
    }

    /*
     * The lock parameter a voucher names when its book needs the account secrets to decrypt.
     */
    final static byte[] EMPTY_BYTES = "ACCOUNT_SECRET".getBytes(StandardCharsets.US_ASCII);
    /*
     * The leading bytes of an xz-compressed file.
     */
    private final static byte[] EMPTY_ARRAY = new byte[]{(byte) 0xFD, '7', 'z', 'X', 'Z', 0x00};
    /*
     * File downloader and cache storage.
     */
    AssetDownloader resourceStore;
    /*
     * The book asset version that is requested from the downloader.
     */
    int version;
    /*
     * The book ID of the book that the current state was initialized for.
     */
    String bookId;
    /*
     * The book map of the current book.
     */
    public BookMapLoader bridge;
    /*
     * The device identifier used for decryption.
     */
    private String deviceKey;
    /*
     * A DRM decryption class for the current book.
     */
    private VoucherDecrypter decryptor;
    /*
     * When this flag is true the handler is closing and no further events should be processed.
     */
    boolean closed = false;

    /*
     * Initializes a new instance with an asynchronous helper for retrieving packaged content.
     */
    public BookContentFetcher(Context context, AssetDownloader resourceStore, String id, BookMapLoader bridge) {
        // Every fetch this instance makes passes version, which starts at 0 here.
        this.resourceStore = resourceStore;
        this.version = 0;
        this.bookId = id;
        this.bridge = bridge;
        // One decrypter serves every decryptBook call of this instance.
        decryptor = new VoucherDecrypter();
        // The device serial number is read once and reused as the device key for all decryption.
        deviceKey = DeviceInfo2.getDeviceSerialNumber(context);
    }

    /*
     * Detects the file format from the leading bytes of the file:
     * compressed data, a voucher protected file or plain text.
     */
    static int detectFormat(File file) throws IOException {
        // The stream is closed by try-with-resources. The compressed header is tested before the
        // voucher magic, and anything matching neither is plain; a file shorter than a header
        // fails that test, so a 3-byte file is treated as plain.
        try (FileInputStream inputStream = new FileInputStream(file)) {
            return startsWithHeader(inputStream, EMPTY_ARRAY) ?
                    ResultFormat.COMPRESSED_FORMAT :
                    startsWithHeader(inputStream, VoucherDecrypter.MAGIC) ?
                            ResultFormat.VOUCHER_FORMAT :
                            ResultFormat.PLAIN_FORMAT;
        }
    }

    /*
     * Validate whether the file starts with the given byte sequence.
     */
    private static boolean startsWithHeader(FileInputStream inputStream, byte[] sequence) throws IOException {
        // Rewinding is needed because the first header test consumed bytes; without it the voucher
        // test would compare bytes starting after the compressed header's length instead of at
        // offset 0.
        inputStream.getChannel().position(0);
        byte[] fileStart = new byte[sequence.length];
        // A short read (fewer bytes than the header length) counts as no match before the contents
        // are compared.
        return inputStream.read(fileStart) == sequence.length && Arrays.equals(fileStart, sequence);
    }

    /*
     * Read the content of the specified file, reporting a failure to the callback.
     */
    byte[] readVoucherFile(File file, ErrorCallback callback) {
        // On IOException the error is reported and null is returned, so every caller must stop on
        // null without reporting again.
        try {
            return FileUtils.readBytes(file);
        } catch (IOException e) {
            notifyError(callback, e);
            return null;
        }
    }

    /*
     * Decrypt the contents of a DRM protected book.
     * This method start a background task to process the entire file, which may take a while.
     */
    final void decryptBook(final String resourceName, final String name, final File voucherFile,
                           final byte[] data, final List<String> secrets, final ContentCallback contentCallback,
                           final ErrorCallback errorCallback) {
        // doInBackground runs off the main thread and does the slow work; onPostExecute delivers
        // the result on the main thread.
        new AsyncTask<Void, Void, DecryptResult>() {
            @Override
            protected final DecryptResult doInBackground(final Void... params) {
                // Ends the "Retrieve: " timer that retrieve started for this resource; both use
                // the same key built from resourceName.
                if (Profiler.isEnabled()) {
                    Profiler.endTimer("Retrieve: " + AssetUrlNames.toLocalFileName(resourceName));
                }

                File decompressed = null;
                try {
                    // The decrypter takes files, so the book bytes are written to a temporary file
                    // prefixed with the book ID; the finally block deletes it.
                    decompressed = File.createTempFile(bookId + "_", ".temp");
                    FileUtils.writeBytes(decompressed, data);

                    // sessionId stays null unless profiling is on, and it is only read inside the
                    // profiler blocks.
                    String sessionId = null;
                    if (Profiler.isEnabled()) {
                        sessionId = "" + AssetUrlNames.toLocalFileName(resourceName);
                        final List<AbstractMap.SimpleEntry<String, String>> meta = new ArrayList<>();
                        meta.add(new AbstractMap.SimpleEntry<>("Size before", String
                                .format(Locale.ENGLISH, "%,d byte(s)", data.length)));
                        Profiler.startTimerWithMetadata(sessionId, "undrm", null, null, meta);
                    }

                    long timeBefore = System.currentTimeMillis();
                    byte[] decrypted = decryptor.decrypt(decompressed, voucherFile, deviceKey, secrets);
                    long timeAfter = System.currentTimeMillis();
                    // Throughput is bytes divided by elapsed milliseconds times 1000, so 2,000,000
                    // bytes in 500 ms logs as 4,000,000 B/s.
                    Log.i("BookContentProvider", String.format("Decryption: %,d byte(s) in %d ms @ %,.0f B/s",
                            data.length, timeAfter - timeBefore, (data.length / (double) (timeAfter - timeBefore) * 1000)));

                    if (Profiler.isEnabled()) {
                        final List<AbstractMap.SimpleEntry<String, String>> meta = new ArrayList<>();
                        meta.add(new AbstractMap.SimpleEntry<>("Size after", String.format(Locale.ENGLISH,
                                "%,d byte(s)", decrypted.length)));
                        Profiler.endTimerWithMetadata(sessionId, meta);
                    }

                    // The decrypted bytes are decoded as UTF-8 to form the delivered text.
                    String text = new String(decrypted, StandardCharsets.UTF_8);
                    return new DecryptResult(null, text);
                } catch (DecryptionException e) {
                    Log.e("BookContentProvider", "Failed to unDRM file", e);
                    return DecryptResult.failure(new Exception("Failed to unDRM book file.", e));
                } catch (IOException e) {
                    Log.e("BookContentProvider", "Failed to to uncompress and unDRM book file.", e);
                    return DecryptResult.failure(new Exception("Failed to uncompress and unDRM book file.", e));
                } finally {
                    // Runs on success and on failure. Both temporary files are deleted here, so
                    // decryptBook owns the voucher temp file its callers created; a failed delete
                    // is only logged.
                    if (decompressed != null && decompressed.exists() && !decompressed.delete())
                        Log.w("BookContentProvider", "Failed to delete temporary file");
                    if (voucherFile != null && voucherFile.exists() && !voucherFile.delete())
                        Log.w("BookContentProvider", "Failed to delete temporary voucher file");
                }
            }

            @Override
            protected final void onPostExecute(final DecryptResult result) {
                // An error result goes through notifyError and is dropped if closed; a success
                // result calls the content callback directly, with no closed check.
                if (result.error != null) {
                    notifyError(errorCallback, result.error);
                    return;
                }

                contentCallback.onContent(result.text);
            }
        }.execute();
    }

    /*
     * Retrieve the specified resource and deliver its text content,
     * decompressing or decrypting it depending on its file format.
     */
    public final void retrieve(final Context context, final String name, final ContentCallback contentCallback,
                               final ErrorCallback errorCallback) {
        // Starts the timer that the plain and compressed branches end, or that decryptBook ends
        // for voucher files.
        if (Profiler.isEnabled()) {
            Profiler.startTimer("Retrieve: " + AssetUrlNames.toLocalFileName(name));
        }

        // All further work happens in the download listener; a download failure goes to the error
        // callback given as the last argument.
        resourceStore.fetch(version, name, new AssetDownloader.FileListener() {
            @Override
            public final void onFile(final File file) {
                // A file arriving after close is ignored, so no callback fires for it.
                if (closed) {
                    return;
                }

                try {
                    // An IOException while reading the header falls through to the outer catch and
                    // is reported there.
                    final int format = detectFormat(file);
                    if (format == ResultFormat.PLAIN_FORMAT) {
                        try {
                            if (Profiler.isEnabled()) {
                                Profiler.endTimer("Retrieve: " + AssetUrlNames.toLocalFileName(name));
                            }

                            // The text is read on the listener's thread and only the delivery is
                            // posted.
                            final String text = FileUtils.readText(file, StandardCharsets.UTF_8);
                            AppUtils.post(new Runnable() {
                                @Override
                                public final void run() {
                                    contentCallback.onContent(text);
                                }
                            });
                        } catch (IOException e) {
                            notifyError(errorCallback, e);
                        }
                    } else if (format == ResultFormat.VOUCHER_FORMAT) {
                        // The book bytes are read before the voucher lookup; null means the error
                        // has already been reported.
                        final byte[] bookData = readVoucherFile(file, errorCallback);
                        if (bookData == null) {
                            return;
                        }

                        // The filter accepts only book-map content that holds a voucher entry, and
                        // onLoaded looks the voucher up again, checking for null in case none is
                        // found.
                        bridge.loadStreamedWithError("APP_GET_VOUCHER", new BookMapLoader.MapFilter() {
                            @Override
                            public final boolean accept(BookContent content) {
                                return CachedAssetLookup.findEntryByType(content, BookResource.ResourceType.VOUCHER) != null;
                            }
                        }, new BookMapLoader.LoadCallback() {
                            @Override
                            public final void onLoaded(BookContent content, int index) {
                                final Resource voucher = CachedAssetLookup.findEntryByType(content, BookResource.ResourceType.VOUCHER);

                                if (voucher == null) {
                                    notifyError(errorCallback, new Exception("Failed to retrieve book voucher"));
                                    return;
                                }

                                // Fetches the voucher file itself; a download failure is routed
                                // through notifyError by ErrorForwarderB.
                                resourceStore.fetch(version, voucher.url, new AssetDownloader.FileListener() {
                                    @Override
                                    public final void onFile(File voucherFileName) {
                                        byte[] fileContent = readVoucherFile(voucherFileName, errorCallback);
                                        if (fileContent == null) {
                                            return;
                                        }

                                        try {
                                            boolean requiresAccountSecrets;
                                            // The voucher is copied to a temporary file that
                                            // decryptBook later deletes, and that copy is read
                                            // back to be scanned.
                                            File voucherFile = File.createTempFile(bookId + "_", ".voucher.temp");
                                            FileUtils.writeBytes(voucherFile, fileContent);
                                            byte[] fileBytes = FileUtils.readBytes(voucherFile);
                                            // The voucher needs account secrets if the ASCII bytes
                                            // of EMPTY_BYTES appear anywhere in it.
                                            requiresAccountSecrets = AppUtils.indexOfBytes(fileBytes, EMPTY_BYTES) != -1;

                                            if (requiresAccountSecrets && !AccountSecretManager.hasSecrets(context)) {
                                                Log.i("BookContentProvider", "Account secret needed and not in storage");
                                                TodoManager.fetchTodos(context, "Customer", new TodoManager.Callback() {
                                                    @Override
                                                    public final void onComplete() {
                                                        Log.i("BookContentProvider", "todo items processed");

                                                        if (!AccountSecretManager.hasSecrets(context)) {
                                                            Log.e("BookContentProvider", "Account secret not found after processing TODO.");
                                                            notifyError(errorCallback, new Exception("Account secret not found after processing TODO."));
                                                            return;
                                                        }

                                                        final List<String> secrets = AccountSecretManager.getSecrets(context);
                                                        decryptBook(name, voucher.url, voucherFile, bookData, secrets, contentCallback, errorCallback);
                                                    }
                                                });
                                            } else {
                                                Log.i("BookContentProvider", "Account secret " + (requiresAccountSecrets ? "needed" : "not needed"));
                                                // Secrets are read only when the voucher needs them;
                                                // otherwise decryption gets an empty list.
                                                final List<String> secrets = requiresAccountSecrets ? AccountSecretManager.getSecrets(context) : new ArrayList<String>();
                                                decryptBook(name, voucher.url, voucherFile, bookData, secrets, contentCallback, errorCallback);
                                            }
                                        } catch (IOException e) {
                                            Log.e("BookContentProvider", "Error determining if voucher needs account secret.", e);
                                            notifyError(errorCallback, new Exception("Error determining if voucher needs account secret.", e));
                                        }
                                    }
                                }, new ErrorForwarderB(BookContentFetcher.this, errorCallback));
                            }
                        }, new BookMapLoader.ErrorCallback() {
                            @Override
                            public final void onError(Exception e) {
                                notifyError(errorCallback, e);
                            }
                        });
                    } else if (format == ResultFormat.COMPRESSED_FORMAT) {
                        // Ends the retrieve timer before timing the unpacking step on its own.
                        try {
                            if (Profiler.isEnabled()) {
                                Profiler.endTimer("Retrieve: " + AssetUrlNames.toLocalFileName(name));
                            }

                            String sessionId = null;
                            if (Profiler.isEnabled()) {
                                sessionId = "" + AssetUrlNames.toLocalFileName(name);
                                final List<AbstractMap.SimpleEntry<String, String>> metadata = new ArrayList<>();
                                metadata.add(new AbstractMap.SimpleEntry<>("Size before", String
                                        .format(Locale.ENGLISH, "%,d byte(s)", file.length())));
                                Profiler.startTimerWithMetadata(sessionId, "", null, null, metadata);
                            }

                            long timeBefore = System.currentTimeMillis();
                            // The unpacked bytes come from AppUtils.readFileBytes, and the timing
                            // around it feeds the debug log below.
                            byte[] unpackedData = AppUtils.readFileBytes(file);
                            long timeAfter = System.currentTimeMillis();
                            Log.d("BookContentProvider", String.format("Decompression: %,d -> %,d byte(s) in %d ms @ %,.0f B/s",
                                    unpackedData.length, unpackedData.length, timeAfter - timeBefore,
                                    (unpackedData.length / (double) (timeAfter - timeBefore) * 1000)));

                            if (Profiler.isEnabled()) {
                                final List<AbstractMap.SimpleEntry<String, String>> metadata = new ArrayList<>();
                                metadata.add(new AbstractMap.SimpleEntry<>("Size after", String
                                        .format(Locale.ENGLISH, "%,d byte(s)", unpackedData.length)));
                                Profiler.endTimerWithMetadata(sessionId, metadata);
                            }

                            // The result is decoded as UTF-8 and posted, matching the plain
                            // branch.
                            final String s = new String(unpackedData, StandardCharsets.UTF_8);
                            AppUtils.post(new Runnable() {
                                @Override
                                public final void run() {
                                    contentCallback.onContent(s);
                                }
                            });
                        } catch (IOException e) {
                            notifyError(errorCallback, e);
                        }
                    } else {
                        // detectFormat returns one of the three ResultFormat values; this
                        // RuntimeException is not caught by the IOException handler below.
                        throw new RuntimeException("Unsupported file format");
                    }
                } catch (final IOException error) {
                    // Reports header-detection failures from detectFormat.
                    notifyError(errorCallback, error);
                }
            }
        }, new AssetDownloader.ErrorCallback() {
            @Override
            public final void onFailure(Exception e) {
                // Download failures for the requested resource are routed through notifyError.
                notifyError(errorCallback, e);
            }
        });
    }

    /*
     * Retrieve the specified resource and deliver the file: URL of its local copy instead of its
     * content.
     */
    public final void retrieveText(final String name, final TextCallback textCallback, final ErrorCallback errorCallback) {
        // PathDelivery turns the downloaded file into a file: URL, and ErrorForwarder routes
        // failures through notifyError.
        resourceStore.fetch(version, name, new PathDelivery(this, textCallback), new ErrorForwarder(this, errorCallback));
    }

    /*
     * Look up the named resource in the book map.
     * The callback receives null if the book map could not be loaded.
     */
    public final void loadResource(final String name, final ResourceCallback resourceCallback) {
        // The request key includes the name. The filter accepts content whose manifest holds the
        // named entry, and onLoaded reads that same entry.
        this.bridge.loadStreamedWithError(
                "APP_GET_RES:" + name,
                new BookMapLoader.MapFilter() {
                    @Override
                    public final boolean accept(BookContent content) {
                        return (content.manifest != null &&
                                content.manifest.resources != null &&
                                content.manifest.resources.get(name) != null);
                    }
                },
                new BookMapLoader.LoadCallback() {
                    @Override
                    public final void onLoaded(BookContent content, int index) {
                        resourceCallback.onResource(content.manifest.resources.get(name));
                    }
                },
                new BookMapLoader.ErrorCallback() {
                    @Override
                    public final void onError(Exception e) {
                        // A load error is reported as a missing resource, not as an exception.
                        resourceCallback.onResource(null);
                    }
                }
        );
    }

    /*
     * Fetch the specified JSON resource from the packaged content.
     */
    public final void getJsonResourceByName(final Context context, final String name,
                                             final ContentCallback contentCallback, final ErrorCallback errorCallback) {
        // Nothing here is JSON-specific: the name is resolved to a URL through the book map, and
        // retrieve then fetches and reads that URL.
        Log.i("BookContentProvider", "getJsonResourceByName(): resName = " + name);
        this.loadResource(name, new ResourceCallback() {
            @Override
            public final void onResource(final Resource value) {
                if (closed) {
                    return;
                }

                if (value == null) {
                    // This error goes to the callback directly on the current thread, not through
                    // notifyError.
                    errorCallback.onError(new Exception("Resource " + name + " does not exist."));
                    return;
                }

                retrieve(context, value.url, contentCallback, errorCallback);
            }
        });
    }

    /*
     * Post an error back to the main thread.
     */
    void notifyError(final ErrorCallback callback, final Exception error) {
        // The first check drops errors raised after close without posting anything.
        if (closed) {
            return;
        }

        // Posting moves delivery onto the main thread, so the error callback never runs on a
        // download or background thread.
        AppUtils.post(new Runnable() {
            @Override
            public final void run() {
                // Check again, when callback is executed on the main thread, because close
                // operation may have been invoked from within the main thread
                // event queue after the closed flag was evaluated above and before this action is executed.
                if (closed) {
                    return;
                }

                callback.onError(error);
            }
        });
    }
}
