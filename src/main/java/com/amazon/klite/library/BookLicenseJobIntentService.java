/*
 * Records book license consumption and release with the server from a background job queue. The
 * static enqueue methods put an action, plus an asin for CONSUME and RELEASE, into an Intent under
 * job id 1001, and onHandleWork dispatches it. The local license state in the library database
 * decides whether a server call is needed at all. updateLicenseOnServer posts the asin to a region
 * endpoint, then stores CONSUMED or RELEASED on success and TO_CONSUME or TO_RELEASE on failure.
 * PROCESS_PENDING retries those pending states later, and licenseStore must be set by onHandleWork
 * before any other method reads it.
 */
package com.amazon.klite.library;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AuthenticatedPostRequest;
import unnamed.BookState;
import unnamed.LibraryDatabase;
import unnamed.NetworkManager;
import unnamed.RegionConfig;
import unnamed.RequestResult;

public class BookLicenseJobIntentService extends JobIntentService {

    /**
     * Each constant carries the label that toString returns, and fromLabel matches that label
     * rather than the enum name.
     */
    public enum LicenseState {
        RELEASED("released"),
        CONSUMED("consumed"),
        TO_CONSUME("toConsume"),
        TO_RELEASE("toRelease");

        private final String label;

        LicenseState(String label) {
            this.label = label;
        }

        /**
         * Returns null when no label matches; for example "toConsume" gives TO_CONSUME but
         * "TO_CONSUME" gives null.
         */
        public static LicenseState fromLabel(String label) {
            for (LicenseState licenseState : values()) {
                if (licenseState.toString().equals(label)) {
                    return licenseState;
                }
            }
            return null;
        }

        @Override
        public final String toString() {
            return label;
        }
    }

    public enum LicenseAction {
        RELEASE,
        CONSUME,
        PROCESS_PENDING,
    }

    /**
     * Assigned at the start of every onHandleWork call, so it is null until the first job runs.
     */
    private LibraryDatabase licenseStore;

    public static void enqueueProcessPending(Context context) {
        Intent intent = new Intent(context, BookLicenseJobIntentService.class);
        intent.putExtra("action", LicenseAction.PROCESS_PENDING);
        // JobIntentService expects one job id for all work enqueued to a service class, so all
        // three enqueue methods use 1001.
        enqueueWork(context, BookLicenseJobIntentService.class, 1001, intent);
    }

    /**
     * Only CONSUME and RELEASE do work per book; any other action passes over the list without
     * changes. The monitor is the service instance and is reentrant, so the synchronized consume
     * and release calls inside do not block.
     */
    private synchronized void processLicenses(List<BookState> libraryBooks, LicenseAction licenseAction) {
        for (BookState libraryBook : libraryBooks) {
            switch (licenseAction) {
                case CONSUME:
                    consumeLicense(libraryBook.bookId.asin);
                    break;
                case RELEASE:
                    releaseLicense(libraryBook.bookId.asin);
                    break;
            }
        }
    }

    public static void enqueueConsume(Context context, String bookId) {
        Intent intent = new Intent(context, BookLicenseJobIntentService.class);
        intent.putExtra("asin", bookId);
        intent.putExtra("action", LicenseAction.CONSUME);
        enqueueWork(context, BookLicenseJobIntentService.class, 1001, intent);
    }

    /**
     * A TO_RELEASE book still holds its license on the server, so a new consume only changes the
     * local state back to CONSUMED. A CONSUMED book is left as is. A missing, RELEASED or
     * TO_CONSUME (pending) book leads to a server call.
     */
    private synchronized void consumeLicense(String asin) {
        BookState existingBook = this.licenseStore.getBook(asin, false);
        if (existingBook != null && existingBook.licenseState != LicenseState.RELEASED
                && existingBook.licenseState != LicenseState.TO_CONSUME) {
            if (existingBook.licenseState == LicenseState.TO_RELEASE) {
                this.licenseStore.setLicenseState(asin, LicenseState.CONSUMED);
                return;
            }
            return;
        }
        // For a TO_CONSUME book this is a retry; if it fails again the state stays TO_CONSUME for
        // a later PROCESS_PENDING.
        updateLicenseOnServer(asin, LicenseAction.CONSUME);
    }

    public static void enqueueRelease(Context context, String bookId) {
        Intent intent = new Intent(context, BookLicenseJobIntentService.class);
        intent.putExtra("asin", bookId);
        intent.putExtra("action", LicenseAction.RELEASE);
        enqueueWork(context, BookLicenseJobIntentService.class, 1001, intent);
    }

    /**
     * An unknown asin is ignored. CONSUMED or TO_RELEASE books need the server to free the
     * license. A TO_CONSUME book never reached the server, so it is only marked RELEASED locally.
     * An already RELEASED book is left unchanged.
     */
    private synchronized void releaseLicense(String bookId) {
        BookState book = this.licenseStore.getBook(bookId, false);
        if (book == null) {
            return;
        }
        if (book.licenseState == LicenseState.CONSUMED || book.licenseState == LicenseState.TO_RELEASE) {
            updateLicenseOnServer(bookId, LicenseAction.RELEASE);
        } else if (book.licenseState == LicenseState.TO_CONSUME) {
            this.licenseStore.setLicenseState(bookId, LicenseState.RELEASED);
        }
    }

    private void updateLicenseOnServer(String bookId, LicenseAction licenseAction) {
        RegionConfig regionConfig;
        String path;
        // Both branches read the same device region config; only the endpoint path differs between
        // release and consume.
        if (licenseAction == LicenseAction.RELEASE) {
            regionConfig = RegionConfig.fromDevice(getBaseContext());
            path = "/kindlelite/removeLicenseConsumption";
        } else {
            regionConfig = RegionConfig.fromDevice(getBaseContext());
            path = "/kindlelite/addLicenseConsumption";
        }
        String url = regionConfig.serviceUriBuilder(path).build().toString();
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("asin", bookId);

            AuthenticatedPostRequest authenticatedPostRequest = new AuthenticatedPostRequest("Book License " + licenseAction.name(), url, requestBody.toString(), getApplicationContext());

            // The request blocks the calling thread, which here is the JobIntentService worker
            // rather than the main thread.
            RequestResult requestResult = NetworkManager.runSync(authenticatedPostRequest);
            if (requestResult.success) {
                Log.i("BookLicenseJobIntentService", String.format("License %s", licenseAction == LicenseAction.CONSUME ? "consumed" : "released"));
                this.licenseStore.setLicenseState(bookId, licenseAction == LicenseAction.CONSUME ? LicenseState.CONSUMED : LicenseState.RELEASED);
                return;
            }
            Log.e("BookLicenseJobIntentService", licenseAction.name() + " request failed.", requestResult.exception);
            // Marking the book pending lets the next PROCESS_PENDING job retry the same action.
            this.licenseStore.setLicenseState(bookId, licenseAction == LicenseAction.CONSUME ? LicenseState.TO_CONSUME : LicenseState.TO_RELEASE);
        } catch (JSONException e) {
            Log.e("BookLicenseJobIntentService", "Unable to update licensing", e);
        }
    }

    @Override
    protected final void onHandleWork(Intent intent) {
        this.licenseStore = LibraryDatabase.getInstance(getApplicationContext());
        // The enum travels as a Serializable extra, so it is cast back from getSerializableExtra.
        LicenseAction licenseAction = (LicenseAction) intent.getSerializableExtra("action");
        switch (licenseAction) {
            case PROCESS_PENDING:
                // Pending releases run before pending consumes, each list being read fresh from
                // the database.
                processLicenses(this.licenseStore.getBooksByLicenseState(LicenseState.TO_RELEASE), LicenseAction.RELEASE);
                processLicenses(this.licenseStore.getBooksByLicenseState(LicenseState.TO_CONSUME), LicenseAction.CONSUME);
                return;
            case CONSUME:
            case RELEASE:
                String bookId = intent.getStringExtra("asin");
                if (licenseAction == LicenseAction.CONSUME) {
                    consumeLicense(bookId);
                } else {
                    releaseLicense(bookId);
                }
            default:
        }
    }
}
