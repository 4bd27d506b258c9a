/*
 * Collects this process's own logcat output and details of the device into one JSON body, then
 * posts it with authentication to the region's uploadLogs endpoint. enqueueUpload packs the report
 * type and session id into an intent and queues it under a fixed job id. onHandleWork later runs
 * on a background thread: it checks connectivity, builds the body with getAppVersionName and
 * readOwnLog, and sends it synchronously. Nothing is retried. Being offline, a body that can't be
 * built or a failed request each end the work with only a log line.
 */
package com.amazon.klite.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AuthenticatedPostRequest;
import unnamed.DeviceInfo2;
import unnamed.NetworkManager;
import unnamed.NetworkUtils;
import unnamed.RegionConfig;
import unnamed.RequestResult;
import unnamed.StreamUtils;

/**
 * Sends the app's recent log to the region's service, so that a report made through the feedback
 * form (its support session id) comes with the log of the device it was made on. The work runs in
 * the background; a failed upload is only logged.
 */
public class LogUploadService extends JobIntentService {
    private static final String TAG = "LogUploadService";
    /** 1003 is this service's job id. */
    private static final int JOB_ID = 1003;
    /**
     * Intent extra keys that enqueueUpload writes and onHandleWork reads back; they match the JSON
     * field names the values are sent under.
     */
    private static final String EXTRA_REPORT_TYPE = "reportType";
    private static final String EXTRA_SESSION_ID = "dtsSessionId";
    /** Only the newest part of the log is sent. */
    private static final int MAX_LOG_CHARS = 256 * 1024;

    /**
     * Why the log is sent; the name goes to the service with it.
     */
    public enum ReportType {
        /**
         * The only value; its name() string is what travels in the intent and in the JSON body.
         */
        CUSTOMER_SUPPORT
    }

    /**
     * Queues one upload. The session id may be null when the form gave none.
     */
    public static void enqueueUpload(Context context, ReportType reportType, String dtsSessionId) {
        Intent intent = new Intent(context, LogUploadService.class);
        // The enum travels as its name string, which is also the form the JSON body takes.
        intent.putExtra(EXTRA_REPORT_TYPE, reportType.name());
        intent.putExtra(EXTRA_SESSION_ID, dtsSessionId);
        // JobIntentService wants the same job id on every call for one class, so all uploads share
        // JOB_ID and onHandleWork handles them one after another.
        enqueueWork(context, LogUploadService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Checked once, before any work; when offline the queued upload is dropped rather than
        // kept for later.
        if (!NetworkUtils.isOnline(this)) {
            Log.e(TAG, "Could not upload the log - Device offline.");
            return;
        }
        // The URL's host comes from the region that RegionConfig derives from this device.
        String url = RegionConfig.fromDevice(this).serviceUriBuilder("/kindlelite/uploadLogs").build().toString();
        String body;
        try {
            JSONObject request = new JSONObject();
            request.put("reportType", intent.getStringExtra(EXTRA_REPORT_TYPE));
            // org.json's put removes the key for a null value, so a missing session id leaves
            // dtsSessionId out of the body instead of sending null.
            request.put("dtsSessionId", intent.getStringExtra(EXTRA_SESSION_ID));
            request.put("appName", getPackageName());
            // An empty string when the package lookup fails.
            request.put("appVersion", getAppVersionName());
            request.put("osVersion", Build.VERSION.SDK_INT);
            request.put("deviceName", Build.MODEL);
            request.put("manufacturer", Build.MANUFACTURER);
            request.put("deviceType", DeviceInfo2.getDeviceTypeId(this));
            request.put("deviceSerialNumber", DeviceInfo2.getDeviceSerialNumber(this));
            // At most MAX_LOG_CHARS characters of log, or a short text giving the reason when
            // logcat can't be run.
            request.put("log", readOwnLog());
            body = request.toString();
        } catch (JSONException e) {
            Log.e(TAG, "Failed to build the log upload body", e);
            return;
        }

        // onHandleWork already runs off the main thread, so blocking on the request here holds up
        // no UI.
        RequestResult result = NetworkManager.runSync(
                new AuthenticatedPostRequest("Log Upload", url, body, getApplicationContext()));
        if (result.success) {
            // The response is only read on success; on failure the exception is logged instead.
            Log.i(TAG, "Log uploaded - Response Code " + result.response.statusCode);
        } else {
            Log.e(TAG, "Log upload failed", result.exception);
        }
    }

    private String getAppVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Dumps this process's part of the system log (an app may read only its own entries). When the
     * log can't be read, the reason is sent in its place.
     */
    private static String readOwnLog() {
        // Fully qualified because android.os.Process, imported for myPid, takes the short name.
        java.lang.Process logcat = null;
        try {
            // -d dumps the buffer and exits, so the read below ends. --pid keeps only this
            // process's lines, and threadtime adds time, pid and tid to each line. Merging stderr
            // puts logcat's own errors into the text, and the child can't stall on an unread error
            // pipe.
            logcat = new ProcessBuilder("logcat", "-d", "-v", "threadtime",
                    "--pid=" + Process.myPid()).redirectErrorStream(true).start();
            InputStream in = logcat.getInputStream();
            String log = StreamUtils.readString(in, StandardCharsets.UTF_8);
            // Keeps the newest part. A 300000-char dump loses its first 37856 chars (300000 -
            // 262144), and the cut may fall mid-line.
            if (log.length() > MAX_LOG_CHARS) {
                log = log.substring(log.length() - MAX_LOG_CHARS);
            }
            return log;
        } catch (IOException e) {
            Log.w(TAG, "The log could not be read", e);
            // The exception text is sent in place of the log, so the server still learns why the
            // log is missing.
            return "log unavailable: " + e;
        } finally {
            if (logcat != null) {
                // Ends the child process on every path, including when reading throws.
                logcat.destroy();
            }
        }
    }
}
