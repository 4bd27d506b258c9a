/*
 * Queues a reading-position upload as background work, then builds a small XML annotations
 * document naming the book and its last-read position and posts it with an authenticated request.
 * startUpload packs the book identifier, guid and position into intent extras, and onHandleWork
 * reads them back under the same key constants, so those keys are the contract between the two. An
 * offline device or a serialization error ends the work with only a log line.
 */
package com.amazon.klite.contentmanager;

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

import org.xmlpull.v1.XmlSerializer;

import unnamed.AuthenticatedPostRequest;
import unnamed.HeaderBuilder;
import unnamed.NetworkManager;
import unnamed.NetworkUtils;
import unnamed.RequestResult;

public class WhisperSyncUploadService extends JobIntentService {
    private static final String LOG_TAG = "WhisperSyncUploadService";
    private static final String INTENT_BOOKIDENTIFIER = "asin";
    private static final String INTENT_GUID = "acr";
    private static final String INTENT_POSITION = "position";

    public static void startUpload(Context context, String bookIdentifier, String guid, int position) {
        Intent intent = new Intent(context, WhisperSyncUploadService.class);
        intent.putExtra(INTENT_BOOKIDENTIFIER, bookIdentifier);
        intent.putExtra(INTENT_GUID, guid);
        intent.putExtra(INTENT_POSITION, position);
        // Every upload is enqueued with the same fixed job id 3.
        enqueueWork(context, WhisperSyncUploadService.class, 3, intent);
    }

    @Override
    protected final void onHandleWork(Intent intent) {
        String bookIdentifier = intent.getStringExtra(INTENT_BOOKIDENTIFIER);
        String guid = intent.getStringExtra(INTENT_GUID);
        // A missing position extra reads as 0 and is then sent as begin="0".
        int position = intent.getIntExtra(INTENT_POSITION, 0);
        // The connectivity check runs before any serialization, and an offline upload is dropped,
        // not retried here.
        if (!NetworkUtils.isOnline(this)) {
            Log.e(LOG_TAG, "Could not upload MRPR - device offline.");
            return;
        }
        // Device is online, upload the MRPR.
        String requestUrl = getString(R.string.whisper_sync_upload_mrpr_url);
        byte[] requestBody;
        try {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter stringWriter = new StringWriter();
            serializer.setOutput(stringWriter);

            // Formatted in the device's default time zone with no zone suffix; the same value is
            // written on both the annotations and last_read elements.
            String currentTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());

            serializer.startTag("", "annotations");
            serializer.attribute("", "timestamp", currentTime);
            serializer.attribute("", "version", "1.0");
            serializer.startTag("", "book");
            serializer.attribute("", "guid", guid);
            serializer.attribute("", "key", bookIdentifier);
            serializer.attribute("", "type", "EBOK");
            serializer.attribute("", "version", "0");
            serializer.attribute("", "format", "YJBinary");
            serializer.startTag("", "last_read");
            // The position is written as decimal text, so 1234 becomes begin="1234"; location
            // stays fixed at -1.
            serializer.attribute("", "begin", Integer.toString(position));
            serializer.attribute("", "location", "-1");
            serializer.attribute("", "timestamp", currentTime);
            serializer.endTag("", "last_read");
            serializer.endTag("", "book");
            serializer.endTag("", "annotations");
            // endDocument closes open tags and flushes output into stringWriter. No startDocument
            // call is made, so the body has no XML declaration.
            serializer.endDocument();
            String body = stringWriter.toString();
            requestBody = body.getBytes();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to serialize whispersync upload body", e);
            return;
        }

        HeaderBuilder headers = new HeaderBuilder();
        headers.addHeader("Content-type", "application/x-octet-stream");
        // onHandleWork already runs on a background thread, so the request is made inline here.
        RequestResult response = NetworkManager.runSync(new AuthenticatedPostRequest("WhisperSync Upload", requestUrl, requestBody, headers, getApplicationContext()));
        if (response.success) {
            Log.i(LOG_TAG, "Upload MRPR - Response Code " + response.response.statusCode);
        } else {
            Log.e(LOG_TAG, "Whispersync Upload Failed");
        }
    }

}
