package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.rma.rs.encoding.MessageEncoderV4;

import java.io.IOException;
import java.util.Map;

/**
 * Main entry point for encoding user events in Reading Streams format. General workflow is:
 * <ol>
 *   <li>Call: {@link #getInstance(Context)}</li>
 *   <li>Call any of the {@code record} methods when new events occur</li>
 *   <li>Repeat #1 and #2 as necessary</li>
 *   <li>When done with the current encoding session, call: {@link #flushInstance()}</li>
 * </ol>
 */
public final class ReadingStreamsLogger implements ByteStreamListener {
    /**
     * Encoded size at which flushIfFull publishes and resets the buffer; kept below the 6 KiB
     * (6144 bytes) limit checked in publishPayload.
     */
    private static int BUFFER_THRESHOLD = 5632;
    private static final String TAG = "ReadingStreams";

    private static final String DATA_SETTING = "SettingsFragment.userdata_collection_enabled";
    private static ReadingStreamsLogger instance;
    /**
     * Static and overwritten by every new instance, so flushInstance publishes through the sink of
     * the current instance.
     */
    private static ByteStreamListener sink;
    private final MessageEncoder encoder;
    private Context context;

    /**
     * Creates an instance of {@link ReadingStreamsLogger}. If user data collection is disabled,
     * encoded data goes to a no-op listener instead. {@link #flushInstance()} must be called
     * afterwards so that buffered data is flushed.
     *
     * @param context an Android context
     */
    private ReadingStreamsLogger(Context context) {
        // Collection is on unless the setting has been stored as false.
        boolean isCollectionEnabled =
                Preferences.getInstance(context).getBoolean(DATA_SETTING, true);
        sink = this;
        // With collection off, encoded bytes go to the no-op listener, while encoding and
        // buffering still happen.
        if (!isCollectionEnabled) {
            sink = new NoOpStreamLogger();
        }
        // The encoder holds the sink for its lifetime, so toggling the setting takes effect only
        // after flushInstance and a new instance.
        encoder = new MessageEncoderV4(sink, new MessageSink(), EncoderSettings.INSTANCE);
        this.context = context;
    }

    /**
     * Returns a singleton instance of {@link ReadingStreamsLogger}, creating it if it does not
     * already exist. It is the responsibility of the caller to call {@link #flushInstance()}
     * when ready to publish metrics.
     *
     * @param context an Android context
     * @return a ReadingStreamsLogger instance
     */
    public static synchronized ReadingStreamsLogger getInstance(Context context) {
        // The context from the first call is kept until flushInstance; later contexts are ignored.
        if (instance == null) {
            instance = new ReadingStreamsLogger(context);
        }
        return instance;
    }

    /**
     * If an instance of {@link ReadingStreamsLogger} exists, this flushes any remaining
     * data out to the listener and resets the buffers. Afterwards a new instance can be created.
     */
    public static synchronized void flushInstance() {
        if (instance != null) {
            synchronized (instance) {
                try {
                    byte[] flushBuffer = instance.encoder.finishMessage(System.currentTimeMillis());
                    // Reset only after a successful encode; on IOException the buffer is dropped
                    // with the instance anyway.
                    instance.encoder.reset();
                    sink.publishPayload(flushBuffer);
                } catch (IOException e) {
                    Log.e(TAG, "Message encoding failed.", e);
                }
            }
            // Cleared even when encoding failed, so the next getInstance rereads the collection
            // setting.
            instance = null;
        }
    }

    /**
     * Screens of the Kindle Android reading application.
     */
    public enum Screen {
        LOGIN("Login"),
        REGISTER("Register"),
        HOME("Home"),
        LIBRARY("Library"),
        LIBRARY_SEARCH("LibrarySearch"),
        UNSUPPORTED_LIBRARY("UnsupportedLibrary"),
        STORE("Store"),
        WEB_STORE_DP("WebStoreDetailPage"),
        SSO_LOGIN("SSOLogin"),
        SETTINGS("Settings"),
        BOOK("Book"),
        READING("Reading"),
        DATA_AND_STORAGE("DataAndStorage"),
        CONTROLS("Controls"),
        TABLE_OF_CONTENTS("TableOfContents"),
        GOTO("GoToDialog"),
        TERMS_OF_USE("TermsOfUse"),
        LEGAL_NOTICES("LegalNotices"),
        PRIVACY_POLICY("PrivacyPolicy"),
        COOKIE_NOTIFICATION("CookieNotification"),
        INTEREST_BASED_ADS_NOTIFICATION("InterestBasedAdsNotification"),
        IMAGE_VIEWER("ImageViewer"),
        THEME_PREFERENCE("ThemePreference"),
        TEXT_SIZE_PREFERENCE("TextSizePreference"),
        POOR_CONNECTION_DIALOG("PoorConnectionDialog"),
        OFFLINE_DIALOG("OfflineDialog"),
        DICTIONARY("Dictionary");

        private final String label;

        private Screen(String label) {
            this.label = label;
        }

        @Override
        public final String toString() {
            return this.label;
        }
    }

    /**
     * User actions in the Kindle Android reading application.
     */
    public enum ActionEvent {
        APP_BACK_BUTTON("AppBackButton"),
        SYS_BACK_BUTTON("SystemBackButton"),
        SEEKBAR_USE("SeekBarUse"),
        BREADCRUMB_USE("BreadcrumbUse"),
        TOC_CHAPTER("TOCChapterSelect"),
        TOC_BEGINNING("TOCBeginningSelect"),
        TOC_COVER("TOCCoverSelect"),
        TOC_TOGGLE("TOCToggle"),
        GOTO_EXECUTION("GoToExecution"),
        CLEAR_CACHE("ClearCache"),
        RESET_USAGE_DATA("ResetUsageData"),
        LOGOUT("Logout"),
        OPEN_BOOK_UNAVAILABLE_OFFLINE("BookOpenUnavailableOfflineTap"),
        OPEN_BOOK_NOT_SUPPORTED("BookOpenNotSupportedTap"),
        NETWORK_REFRESH_LIBRARY("NetworkRefreshLibrary"),
        DISMISS_NEW_FEATURES_INTRO_CARD("DismissNewFeaturesIntroCard"),
        ADD_BOOK_TO_DOWNLOAD("FullDownloadBook"),
        CANCEL_BOOK_DOWNLOAD("CancelBookDownload"),
        REMOVE_BOOK_FROM_DOWNLOADS("RemoveBookFromDownloads"),
        RETRY_BOOK_DOWNLOAD("RetryBookDownload"),
        SHOW_ONLY_FULLY_DOWNLOADED("ShowOnlyFullyDownloaded"),
        SHOW_SAMPLES("ShowSamples"),
        SHOW_FULL_BOOKS("ShowFullBooks"),
        SHOW_ALL("ShowAll"),
        SORT_BY_MOST_RECENT("SortByMostRecent"),
        SORT_BY_TITLE("SortByTitle"),
        SORT_BY_AUTHOR("SortByAuthor"),
        SORT_BY_PURCHASE_DATE("SortByPurchaseDate"),
        RESET_FILTERS("ResetFilters"),
        SEE_IN_STORE("SeeInStore"),
        OPEN_KFA_POPUP("OpenKFAPopup"),
        SHOVELER_OPEN_STORE("ShovelerOpenToStore"),
        BOOK_OVERFLOW_MENU_OPEN("BookOverflowMenuOpen"),
        SEEKBAR_NAVIGATE_TO_UNAVAILABLE_PAGE_OFFLINE("SeekbarNavigateToUnavailablePageOffline"),
        SEEKBAR_NAVIGATE_TO_UNAVAILABLE_PAGE_ONLINE("SeekbarNavigateToUnavailablePageOnline"),
        TOC_NAVIGATE_TO_UNAVAILABLE_PAGE_OFFLINE("TOCNavigateToUnavailablePageOffline"),
        TOC_NAVIGATE_TO_UNAVAILABLE_PAGE_ONLINE("TOCNavigateToUnavailablePageOnline"),
        GOTO_UNAVAILABLE_PAGE_ONLINE("GotoUnavailablePageOnline"),
        GOTO_UNAVAILABLE_PAGE_OFFLINE("GotoUnavailablePageOffline"),
        PULL_TO_REFRESH("PullToRefresh"),
        TAP_LIGHT_RADIO("TapLightRadioButton"),
        TAP_DARK_RADIO("TapDarkRadioButton"),
        SAVED_TEXT_SIZE_PREF("SavedTextSizePreference"),
        PROMO_CREDIT_LEARN_MORE("PromotionCreditLearnMore"),
        CHANGE_DICTIONARY_LANGUAGE("ChangeDictionaryLanguage");

        private final String label;

        private ActionEvent(String label) {
            this.label = label;
        }

        @Override
        public final String toString() {
            return this.label;
        }
    }

    /**
     * Content types recorded for typed screens.
     */
    public enum ContentType {
        TYPE_TEXT("Text");

        private final String label;

        private ContentType(String label) {
            this.label = label;
        }

        @Override
        public final String toString() {
            return this.label;
        }
    }

    /**
     * Record an event for the given {@link Screen} and {@link ActionEvent}, with the current
     * timestamp.
     *
     * @param screen the screen
     * @param action the action
     */
    public final synchronized void recordAction(Screen screen, ActionEvent action) {
        recordActionWithData(screen, action, null);
    }

    /**
     * Record an event for the given {@link Screen} and {@link ActionEvent}, with the current
     * timestamp.
     *
     * @param screen the screen
     * @param action the action
     * @param data   key-value pairs to associate with this action, may be null
     */
    public final synchronized void recordActionWithData(Screen screen, ActionEvent action,
                                                        Map<String, Object> data) {
        recordActionDetailed(screen, action, null, data);
    }

    /**
     * Record an event for the given {@link Screen} and {@link ActionEvent}, with the current
     * timestamp. The action specifiers are appended to the action name.
     *
     * @param screen           the screen
     * @param action           the action
     * @param actionSpecifiers text appended to the action name, may be null
     * @param data             key-value pairs to associate with this action, may be null
     */
    public final synchronized void recordActionDetailed(Screen screen, ActionEvent action,
                                                        String actionSpecifiers,
                                                        Map<String, Object> data) {
        // A null specifier becomes empty, so the action label is used unchanged.
        actionSpecifiers = actionSpecifiers == null ? "" : actionSpecifiers;
        try {
            if (data != null) {
                encoder.recordActionWithMetadata(screen.toString(), action.toString() + actionSpecifiers,
                        System.currentTimeMillis(), data);
            } else {
                encoder.recordAction(screen.toString(),  action.toString() + actionSpecifiers,
                        System.currentTimeMillis());
            }
            flushIfFull();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Record data associated with a {@link Screen}.
     *
     * @param screen the screen
     * @param data   key-value pairs to associate with the screen
     */
    public final synchronized void recordScreenData(Screen screen, Map<String, Object> data) {
        try {
            encoder.recordMetadata(screen.toString(), data, System.currentTimeMillis());
            flushIfFull();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Record a screen event with the current timestamp.
     *
     * @param screen the screen
     */
    public final synchronized void recordScreen(Screen screen) {
        recordEventOnly(screen);
    }

    /**
     * Record a screen timeout event with the current timestamp.
     *
     * @param screen the screen
     */
    public final synchronized void recordEventFlush(Screen screen) {
        recordEventTimed(screen);
    }

    /**
     * Record a navigation between two screens.
     *
     * @param screen1 The screen from which the navigation occurred
     * @param screen2 The screen to which the navigation occurred
     */
    public final synchronized void recordScreenPair(Screen screen1, Screen screen2) {
        recordPair(screen1, screen2);
    }

    /**
     * Record an event for a {@link Screen} with a {@link ContentType}.
     *
     * @param screen   An instance of {@link Screen}
     * @param type     An instance of {@link ContentType}
     * @param details  detail value recorded with the event
     * @param pageDiff page difference recorded with the event
     */
    public final synchronized void recordTypedScreen(Screen screen, ContentType type,
                                                     int details, int pageDiff) {
        recordTyped(screen, type, details, pageDiff);
    }

    /**
     * Record an entry event from the given {@link EventSource}, with the current timestamp.
     *
     * @param entry      the event source
     * @param entryType  Type of entry used
     * @param entryValue Value of entry used
     * @param startPage  Start page
     * @param endPage    End page
     */
    public final synchronized void recordEntry(EventSource entry, String entryType,
                                               String entryValue, int startPage, int endPage) {
        // Entry sub value is always 0 on this path.
        recordEntryDetailed(entry, entryType, entryValue, 0, startPage, endPage, null);
    }

    /**
     * Record an entry event with its fields and optional descriptors.
     *
     * @param entry         an instance of EventSource
     * @param entryType     the type of entry
     * @param entryValue    the value of entry
     * @param entrySubValue the sub value of entry
     * @param startPage     the start page
     * @param endPage       the end page
     * @param descriptors   additional descriptors (key-value pairs), may be null
     */
    public final synchronized void recordEntryDetailed(EventSource entry, String entryType,
                                                       String entryValue, int entrySubValue,
                                                       int startPage, int endPage,
                                                       Map<String, Object> descriptors) {

        try {
            if (descriptors != null) {
                encoder.recordEventWithMetadata(entry, entryType, entryValue, entrySubValue, startPage,
                        endPage, System.currentTimeMillis(), descriptors);
            } else {
                encoder.recordEvent(entry, entryType, entryValue, entrySubValue, startPage,
                        endPage, System.currentTimeMillis());
            }
            flushIfFull();
        } catch (Exception e) {
            return;
        }
    }

    @Override
    public final Integer getBufferThreshold() {
        return BUFFER_THRESHOLD;
    }

    /**
     * Publishes a "Reading Streams" payload in the background.
     *
     * @param payload a serialized stream of bytes
     */
    @Override
    public final void publishPayload(final byte[] payload) {
        if (payload != null && payload.length != 0) {
            // Oversized payloads are counted and dropped, not split; the threshold of 5632
            // normally keeps flushes below 6144 bytes, but one large event can push past it.
            if (payload.length > 6 * 1024) {  // ODOT has a 6KiB payload upper limit
                Metrics.logAccumulatedEvent(Metrics.Screen.READING_STREAMS,
                        Metrics.EventName.READING_STREAMS_OVER_MAX_SIZE, payload.length, context);
                Log.e(TAG, "Data Loss! " + payload.length
                        + "-Byte payload size exceeded the max allowed by ODOT (6KiB)."
                        + " Clearing the buffer...");
                return;
            }
            Metrics.logAccumulatedEvent(Metrics.Screen.READING_STREAMS,
                    Metrics.EventName.READING_STREAMS_PAYLOAD_SIZE, payload.length, context);
            // Publishing runs on the shared AsyncTask pool so that synchronized record calls are
            // not held up by network work.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public final void run() {
                    try {
                        // Wi-Fi is used when available, otherwise WAN; the network type is checked
                        // at send time, not at record time.
                        OdotMessageProcessor.Transport transportType =
                                NetworkUtils.getNetworkType(context).isUnmetered()
                                        ? OdotMessageProcessor.Transport.WIFI : OdotMessageProcessor.Transport.WAN;
                        PreferenceStoreProvider.getStore(context)
                                .enqueue("Kindle.DeviceReadingStreams", payload,
                                        transportType);
                    } catch (Exception e) {
                        // Failures count 1 per lost payload; nothing is retried.
                        Metrics.logAccumulatedEvent(Metrics.Screen.READING_STREAMS,
                                Metrics.EventName.READING_STREAMS_ODOT_ERROR, 1.0, context);
                        Log.e(TAG, "Data Loss! "
                                + "Failed to publish the reading streams message to server", e);
                    }
                }
            });
        }
    }

    private synchronized void recordPair(Screen screen1, Screen screen2) {
        try {
            encoder.recordPair(screen1.toString(), screen2.toString(), System.currentTimeMillis());
            flushIfFull();
        } catch (Exception e) {
            // prevents any exceptions from buffer logging from disturbing
            // the calling application
        }
    }

    private synchronized void recordTyped(Screen screen, ContentType type, int details,
                                          int pageDiff) {
        try {
            encoder.recordSpan(screen.toString(), type.toString(), details, pageDiff,
                    System.currentTimeMillis());
            flushIfFull();
        } catch (Exception e) {
            return;
        }

    }

    /**
     * Callers hold the instance lock, so encoding, resetting and publishing do not interleave with
     * other record calls.
     */
    private void flushIfFull() {
        // Below 5632 bytes the data stays buffered until a later record or flushInstance.
        if (encoder.computeSize() < BUFFER_THRESHOLD) {
            return;
        }
        byte[] buffer;
        try {
            // On IOException the encoder is not reset, so the buffered data is attempted again on
            // the next full check.
            buffer = encoder.finishMessage(System.currentTimeMillis());
            encoder.reset();
        } catch (IOException e) {
            Log.e(TAG, "Message encoding failed.", e);
            return;
        }
        sink.publishPayload(buffer);
    }

    private synchronized void recordEventOnly(Screen screen) {
        try {
            encoder.recordRoot(screen.toString(), System.currentTimeMillis());
            flushIfFull();
        } catch (Exception e) {
            return;
        }

    }

    private synchronized void recordEventTimed(Screen screen) {
        try {
            encoder.recordPoint(screen.toString(), System.currentTimeMillis());
            flushIfFull();
        } catch (Exception e) {
            return;
        }
    }
}
