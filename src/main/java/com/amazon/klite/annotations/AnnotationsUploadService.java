/*
 * Finds books flagged as needing an annotation upload and loads each book's map until it yields
 * content with a non-empty acr. It then queues a job carrying the book's asin, sample flag and
 * acr. That job looks the book up again, checks connectivity, builds an XML body from the sidecar
 * that AnnotationsManager builds, and posts it with an authenticated request run synchronously.
 * The database's needs-upload flag is the state the two halves share. A book flagged again by
 * onHandleWork is picked up by the next uploadPendingJournals call.
 */
package com.amazon.klite.annotations;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.util.Log;
import android.util.Xml;

import com.amazon.klite.R;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

import unnamed.Annotation;
import unnamed.AnnotationUploadException;
import unnamed.AnnotationsManager;
import unnamed.AppUtils;
import unnamed.AssetDownloader;
import unnamed.AuthenticatedPostRequest;
import unnamed.BookContent;
import unnamed.BookMapLoader;
import unnamed.BookMapLoaderRegistry;
import unnamed.BookTarget;
import unnamed.CollectionUtils;
import unnamed.ErrorReporter;
import unnamed.HeaderBuilder;
import unnamed.LayoutParams;
import unnamed.BookState;
import unnamed.LibraryDatabase;
import unnamed.NetworkManager;
import unnamed.NetworkUtils;
import unnamed.RequestResult;
import unnamed.SidecarWrapper;
import unnamed.StringUtils2;
import unnamed.TextSizeRegistry;

/**
 * A service to upload annotations in journals to the sidecar API.
 *
 */
public class AnnotationsUploadService extends JobIntentService {

    /**
     * Assigned at the start of every onHandleWork run and used only there to build the sidecar.
     */
    private AnnotationsManager journalManager;

    /**
     * Upload all pending annotation journals
     */
    public static void uploadPendingJournals(final Context context) {
        // When CollectionUtils.isEmpty reports no pending books, nothing is loaded or queued.
        List<BookState> pendingBooks = LibraryDatabase.getInstance(context).getBooksNeedingAnnotationUpload();
        if (CollectionUtils.isEmpty(pendingBooks)) {
            return;
        }

        final BookMapLoaderRegistry registry = BookMapLoaderRegistry.getInstance();
        final AssetDownloader downloader = AssetDownloader.getInstance(context);
        // Computed once from the saved text size setting and the screen metrics, then passed to
        // every book's loader in the loop below.
        LayoutParams layoutParams = TextSizeRegistry.getInstance(context).loadSetting(context, true).toLayoutParams(AppUtils.getScreenMetrics(context));
        for (final BookState book : pendingBooks) {
            // The loader comes from the shared registry; the callback below removes it again once
            // the upload has been queued.
            final BookMapLoader loader = registry.getOrCreate(downloader, book.bookId, layoutParams, null);
            BookMapLoader.LoadCallback callback = new BookMapLoader.LoadCallback() {
                @Override
                public final void onLoaded(BookContent content, int targetGroup) {
                    AnnotationsUploadService.startUpload(context, book.bookId, content.acr);
                    // The flag is cleared right after the upload is queued, not after it succeeds;
                    // the service sets it again when offline or when the upload fails.
                    LibraryDatabase.getInstance(context).setNeedsUploadAnnotations(book.bookId.asin, book.bookId.sample, false);
                    // Drops this book's loader from the registry once its content has been handed
                    // to startUpload.
                    registry.remove(loader);
                }
            };
            BookMapLoader.MapFilter filter = new BookMapLoader.MapFilter() {
                @Override
                public final boolean accept(BookContent content) {
                    // Content with an empty acr is rejected, because the acr is sent with the job
                    // and becomes the book element's guid attribute.
                    return !StringUtils2.isEmpty(content.acr);
                }
            };
            // The upload is queued from the callback, not from this loop, so this method can
            // return before any job is enqueued.
            loader.loadStreamed("APP_FULL_BOOKMAP", filter, callback);
        }
    }

    /**
     * Packs the book and acr into extras under the keys "asin", "isSample" and "acr", which
     * onHandleWork reads back under the same names.
     */
    public static void startUpload(Context context, BookTarget book, String acr) {
        Intent intent = new Intent(context, AnnotationsUploadService.class);
        intent.putExtra("asin", book.asin);
        intent.putExtra("isSample", book.sample);
        intent.putExtra("acr", acr);

        // Every call uses job id 1005; JobIntentService expects one consistent id for all work
        // sent to the same service class.
        enqueueWork(context, AnnotationsUploadService.class, 1005, intent);
    }

    @Override
    protected final void onHandleWork(Intent intent) {
        journalManager = AnnotationsManager.getInstance(this);

        String asin = intent.getStringExtra("asin");
        boolean isSample = intent.getBooleanExtra("isSample", false);
        String acr = intent.getStringExtra("acr");

        // Get relevant book from database
        BookState book = LibraryDatabase.getInstance(this).getBook(asin, isSample);
        // If the book is no longer in the database, an AnnotationUploadException carrying asin,
        // isSample and acr is reported when a reporter exists, and the job ends without
        // re-flagging the book.
        if (book == null) {
            ErrorReporter reporter = ErrorReporter.getInstance();
            if (reporter != null) {
                AnnotationUploadException exception = new AnnotationUploadException(asin, isSample, acr);
                reporter.logger.logException(exception, "data_app_exception");
                reporter.send();
            }
            return;
        }

        // Offline: the book is flagged again so a later uploadPendingJournals call retries it, and
        // no request is attempted.
        if (!NetworkUtils.isOnline(this)) {
            LibraryDatabase.getInstance(this).setNeedsUploadAnnotations(book.bookId.asin, book.bookId.sample, true);
            Log.e("AnnotationsService", "Could not upload latest annotation journal - Device offline.");
            return;
        }

        // Despite its name, salVersion holds the upload URL read from the sidecar_url string
        // resource.
        String salVersion = getString(R.string.sidecar_url);

        byte[] postData;
        try {
            SidecarWrapper sidecar = journalManager.buildSidecar(book.bookId, acr);
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();

            serializer.setOutput(writer);
            // Local time in the device's default zone, with no offset suffix.
            String timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
            // Builds one annotations root (timestamp, version "1.0") holding one book element,
            // whose attributes are the guid, the sidecar's key and type, version "0" and format
            // "YJBinary". Each annotation then writes its own child elements.
            serializer.startTag("", "annotations");
            serializer.attribute("", "timestamp", timestamp);
            serializer.attribute("", "version", "1.0");
            serializer.startTag("", "book");
            serializer.attribute("", "guid", acr);
            serializer.attribute("", "key", sidecar.sidecar.key);
            serializer.attribute("", "type", sidecar.sidecar.type);
            serializer.attribute("", "version", "0");
            serializer.attribute("", "format", "YJBinary");
            for (Annotation annotation : sidecar.sidecar.annotations) {
                annotation.writeXml(serializer);
            }
            serializer.endTag("", "book");
            serializer.endTag("", "annotations");
            serializer.endDocument();

            // String.getBytes() with no argument encodes using the platform default charset.
            postData = writer.toString().getBytes();
        } catch (IOException e) {
            Log.e("AnnotationsService", "Failed to serialize whispersync upload body", e);
            return;
        }

        HeaderBuilder headers = new HeaderBuilder().addHeader("Content-type", "application/x-octet-stream");
        // runSync blocks until the request finishes, which is acceptable because onHandleWork runs
        // on JobIntentService's background thread.
        RequestResult uploadResult = NetworkManager.runSync(new AuthenticatedPostRequest("Annotation Journal Upload", salVersion, postData, headers, getApplicationContext()));

        // A failed upload is logged and the book is flagged again so a later call retries it.
        if (uploadResult.success) {
            Log.i("AnnotationsService",  "Upload annotation journal - Response Code " + uploadResult.response.statusCode);
        } else {
            LibraryDatabase.getInstance(this).setNeedsUploadAnnotations(book.bookId.asin, book.bookId.sample, true);
            Log.e("AnnotationsService", "Annotation Journal Upload Failed", uploadResult.exception);
        }
    }
}
