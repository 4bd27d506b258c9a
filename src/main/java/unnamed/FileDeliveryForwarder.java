/*
 * Handles a file delivered by a piece download with the same three-way format dispatch as
 * retrieve's file listener, working through the fetcher's package-private fields. Plain files are
 * read and their text posted. Compressed files are read through AppUtils.readFileBytes and the
 * result is posted. Voucher files go through the book-map voucher lookup, the voucher fetch and
 * the account-secret check before the fetcher's decryptBook runs. Errors along the way are
 * reported through fetcher.notifyError.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class FileDeliveryForwarder implements AssetDownloader.PieceListener {
    final BookContentFetcher fetcher;
    final Context context;
    final String name;
    final BookContentFetcher.ContentCallback contentCallback;
    final BookContentFetcher.ErrorCallback errorCallback;
    FileDeliveryForwarder(BookContentFetcher fetcher, Context context,
                                 String name, BookContentFetcher.ContentCallback contentCallback,
                                 BookContentFetcher.ErrorCallback errorCallback) {
        this.fetcher = fetcher;
        this.context = context;
        this.name = name;
        this.contentCallback = contentCallback;
        this.errorCallback = errorCallback;
    }

    @Override
    public final void onPiece(final File file) {
        // A piece arriving after the fetcher closed is ignored and no callback fires.
        if (fetcher.closed) {
            return;
        }

        try {
            // An IOException from header detection is caught by the outer handler at the end of
            // this method.
            final int format = BookContentFetcher.detectFormat(file);
            if (format == BookContentFetcher.ResultFormat.PLAIN_FORMAT) {
                try {
                    if (Profiler.isEnabled()) {
                        // The key has the same form as the one retrieve starts, "Retrieve: " plus
                        // the local file name of name.
                        Profiler.endTimer("Retrieve: " + AssetUrlNames.toLocalFileName(name));
                    }

                    // The text is read on the listener's thread and only its delivery is posted.
                    final String text = FileUtils.readText(file, StandardCharsets.UTF_8);
                    AppUtils.post(new Runnable() {
                        @Override
                        public final void run() {
                            contentCallback.onContent(text);
                        }
                    });
                } catch (IOException e) {
                    fetcher.notifyError(errorCallback, e);
                }
            } else if (format == BookContentFetcher.ResultFormat.VOUCHER_FORMAT) {
                // A null result means readVoucherFile has already reported the error.
                final byte[] bookData = fetcher.readVoucherFile(file, errorCallback);
                if (bookData == null) {
                    return;
                }

                // Asks the book map for content that holds a voucher entry; onLoaded repeats the
                // lookup and reports an error if it comes back null.
                fetcher.bridge.loadStreamedWithError("APP_GET_VOUCHER", new BookMapLoader.MapFilter() {
                    @Override
                    public final boolean accept(BookContent content) {
                        return CachedAssetLookup.findEntryByType(content, BookResource.ResourceType.VOUCHER) != null;
                    }
                }, new BookMapLoader.LoadCallback() {
                    @Override
                    public final void onLoaded(BookContent content, int index) {
                        final Resource voucher = CachedAssetLookup.findEntryByType(content, BookResource.ResourceType.VOUCHER);

                        if (voucher == null) {
                            fetcher.notifyError(errorCallback, new Exception("Failed to retrieve book voucher"));
                            return;
                        }

                        // Downloads the voucher named by the map entry, using the fetcher's
                        // version; failures go through ErrorForwarderB.
                        fetcher.resourceStore.fetch(fetcher.version, voucher.url, new AssetDownloader.FileListener() {
                            @Override
                            public final void onFile(File voucherFileName) {
                                byte[] fileContent = fetcher.readVoucherFile(voucherFileName, errorCallback);
                                if (fileContent == null) {
                                    return;
                                }

                                try {
                                    boolean requiresAccountSecrets;
                                    // The temporary voucher copy is handed to decryptBook, whose
                                    // background task deletes it after decryption.
                                    File voucherFile = File.createTempFile(fetcher.bookId + "_", ".voucher.temp");
                                    FileUtils.writeBytes(voucherFile, fileContent);
                                    byte[] fileBytes = FileUtils.readBytes(voucherFile);
                                    // The voucher needs account secrets if it contains the bytes
                                    // of EMPTY_BYTES anywhere.
                                    requiresAccountSecrets = AppUtils.indexOfBytes(fileBytes, BookContentFetcher.EMPTY_BYTES) != -1;

                                    if (requiresAccountSecrets && !AccountSecretManager.hasSecrets(context)) {
                                        Log.i("BookContentProvider", "Account secret needed and not in storage");
                                        TodoManager.fetchTodos(context, "Customer", new TodoManager.Callback() {
                                            @Override
                                            public final void onComplete() {
                                                Log.i("BookContentProvider", "todo items processed");

                                                if (!AccountSecretManager.hasSecrets(context)) {
                                                    Log.e("BookContentProvider", "Account secret not found after processing TODO.");
                                                    fetcher.notifyError(errorCallback, new Exception("Account secret not found after processing TODO."));
                                                    return;
                                                }

                                                final List<String> secrets = AccountSecretManager.getSecrets(context);
                                                fetcher.decryptBook(name, voucher.url, voucherFile, bookData, secrets, contentCallback, errorCallback);
                                            }
                                        });
                                    } else {
                                        Log.i("BookContentProvider", "Account secret " + (requiresAccountSecrets ? "needed" : "not needed"));
                                        // Stored secrets are read only when the voucher needs
                                        // them; otherwise decryptBook receives an empty list.
                                        final List<String> secrets = requiresAccountSecrets ? AccountSecretManager.getSecrets(context) : new ArrayList<String>();
                                        fetcher.decryptBook(name, voucher.url, voucherFile, bookData, secrets, contentCallback, errorCallback);
                                    }
                                } catch (IOException e) {
                                    Log.e("BookContentProvider", "Error determining if voucher needs account secret.", e);
                                    fetcher.notifyError(errorCallback, new Exception("Error determining if voucher needs account secret.", e));
                                }
                            }
                        }, new ErrorForwarderB(fetcher, errorCallback));
                    }
                }, new BookMapLoader.ErrorCallback() {
                    @Override
                    public final void onError(Exception e) {
                        // A book-map load failure during the voucher lookup is forwarded through
                        // notifyError.
                        fetcher.notifyError(errorCallback, e);
                    }
                });
            } else if (format == BookContentFetcher.ResultFormat.COMPRESSED_FORMAT) {
                try {
                    // Ends the retrieve timer, then times the unpacking separately with a session
                    // keyed by the local file name.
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
                    // The bytes from AppUtils.readFileBytes are what the UTF-8 text is built from.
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

                    final String s = new String(unpackedData, StandardCharsets.UTF_8);
                    AppUtils.post(new Runnable() {
                        @Override
                        public final void run() {
                            contentCallback.onContent(s);
                        }
                    });
                } catch (IOException e) {
                    fetcher.notifyError(errorCallback, e);
                }
            } else {
                // detectFormat yields only the three handled values; this unchecked exception
                // escapes the IOException handler below.
                throw new RuntimeException("Unsupported file format");
            }
        } catch (final IOException error) {
            fetcher.notifyError(errorCallback, error);
        }
    }
}
