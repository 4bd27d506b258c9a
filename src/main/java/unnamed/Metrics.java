/*
 * Routes app metrics through one cached MetricsBackend. Every public method first calls
 * getBackend, which on first use picks a no-op backend or a PmetManager from the stored
 * user-data-collection preference and keeps it in sBackend until reset clears it. Logging follows
 * one order: createEvent or createTimedEvent, then add or record calls on that event, then
 * sendEvent. The log* helpers do all three steps in a single call. Every created event gets an
 * app-version attribute and a stream name chosen from the account and sync state. The three enums
 * map constants to the exact strings the backend receives.
 */
package unnamed;

import android.content.Context;

public class Metrics {

    /**
     * Aggregation handed to both the metric builder and its event in createTimedEvent; no other
     * method reads it.
     */
    private static final AggregationType aggregationType = AggregationType.AVERAGING;

    /**
     * Backend shared by every static method. Null means the next getBackend call chooses a backend
     * again from the preference as it stands at that moment.
     */
    private static MetricsBackend sBackend;

    /**
     * Lazily creates the backend; a no-op backend is used when user data collection is disabled.
     *
     * @param context android context
     */
    private static MetricsBackend getBackend(final Context context) {

        // The outer check avoids taking the lock once a backend exists. The inner check, made
        // while holding the class lock, stops two threads that both saw null from each building a
        // backend.
        if (sBackend == null) {
            synchronized (Metrics.class) {
                if (null == sBackend) {
                    // The preference defaults to true, so with no stored value metrics go to
                    // PmetManager; only an explicit false selects the no-op backend. The choice
                    // stays fixed until reset, so changing the setting later does not by itself
                    // swap the cached backend.
                    if (!Preferences.getInstance(context)
                            .getBoolean(
                                    "SettingsFragment.userdata_collection_enabled",
                                    true)) {
                        sBackend = new NoOpAnalytics();
                    } else {
                        sBackend = new PmetManager(context);
                    }
                }
            }
        }

        // Callers never get null here, because both branches above assign a backend before this
        // point.
        return sBackend;

    }

    /**
     * Drops the cached backend without calling flush or publish on it. The next call to any method
     * in this class builds a new backend from the current preference.
     */
    public static void reset() {
        sBackend = null;
    }

    /**
     * Convenience method for calling {@link #getBackend(android.content.Context)}
     *
     * @param c android context
     */
    public static void initialize(final Context c) {
        // Only forces the backend choice to happen now; the returned backend is discarded.
        getBackend(c);
    }

    /**
     * The preferred marketplace is passed through to the backend unchanged.
     */
    public static void setPreferredMarketplace(final Context context, final String pfm) {
        // Forwarded as is; this class does not check or store the value.
        getBackend(context).setPreferredMarketplace(pfm);
    }

    /**
     * Log a metric, with a distinguishing suffix appended.
     *
     * @param screen the screen
     * @param eventName the metric key
     * @param suffix The distinguishing suffix to append to the given eventName.
     * @param value the metric value
     * @param context android context
     */
    public static void logSuffixedEventValue(final Screen screen, final EventName eventName, final String suffix, final double value, final Context context) {

        // Each call builds a fresh event, so this value is sent alone, together with the
        // app-version attribute added at creation.
        final MetricEvent2 event = createEvent(screen, context);
        // The key is the metric string with the suffix appended directly. For example,
        // CACHED_PAGE_LOAD_TIME with suffix "_x" is recorded under "CachedPageLoadTime_x".
        getBackend(context).recordValue(event, eventName.toString() + suffix, value);
        sendEvent(event, context);
    }

    /**
     * Log a count metric, with a distinguishing suffix appended.
     *
     * @param screen the screen
     * @param eventName the metric key
     * @param suffix The distinguishing suffix to append to the given eventName.
     * @param context android context
     */
    public static void logSuffixedEventCount(final Screen screen, final EventName eventName, final String suffix, final Context context) {

        final MetricEvent2 event = createEvent(screen, context);
        // A count is recorded as an accumulated value of 1.0 for each call, the same backend path
        // logAccumulatedEvent uses with a caller-given value.
        getBackend(context).recordAccumulated(event, eventName.toString() + suffix, 1.0);
        sendEvent(event, context);
    }

    /**
     * Log a metric with a value
     *
     * @param screen the screen
     * @param eventName the metric key
     * @param value the metric value
     * @param context android context
     */
    public static void logEventValue(final Screen screen, final EventName eventName, final double value, final Context context) {
        // Same create, record, send order as logSuffixedEventValue, but the key is the bare metric
        // string with no suffix.
        final MetricEvent2 event = Metrics.createEvent(screen, context);
        addEventValue(event, eventName, value, context);
        sendEvent(event, context);
    }

    /**
     *
     * Composes and creates an averaging event for logging metrics
     *
     * @param screen the screen
     * @param context android context
     */
    public static MetricEvent2 createTimedEvent(final Screen screen, final Context context) {
        //construct metric builder object
        //Use the metric builder to create the event
        final MetricEvent2 event = getBackend(context)
                .createMetricBuilder(getStreamName(context), screen.toString(), aggregationType)
                .createEvent(getStreamName(context), screen.toString(), aggregationType);

        // Unlike createEvent, this event comes from a metric builder set up with the stream name,
        // the screen string and AVERAGING aggregation. The version attribute is added after
        // building, so it lands on the returned event.
        addAppVersion(event, context);
        return event;
    }


    /**
     *
     * Sends the event to the metrics backend
     *
     * @param mEvent the event that is sent off
     * @param context android context
     */
    public static void sendEvent(final MetricEvent2 mEvent, final Context context) {
        // Call this only after all values and attributes are on the event, as the log helpers do.
        // What then happens to the event depends on which backend getBackend chose.
        getBackend(context).recordEvent(mEvent);
    }

    public static void addAttribute(final MetricEvent2 event, final Attribute attribute, final Context context) {
        // Records the attribute key alone, with no value, using the enum's string; for example,
        // SAMPLE gives "IsSample".
        getBackend(context).recordAttribute(event, attribute.toString());
    }

    public static void addAttributeValue(final MetricEvent2 event, final Attribute attribute,
            final String value, final Context context) {
        // The key is the attribute's string. addAppVersion uses this method to stamp every created
        // event.
        getBackend(context).recordAttributeValue(event,  attribute.toString(), value);
    }

    public static void addEventValue(final MetricEvent2 event, final EventName eventName, final double value, final Context context) {
        // Records under the bare metric string through recordValue. Accumulated values go instead
        // through recordAccumulated in addAccumulatedValue.
        getBackend(context).recordValue(event, eventName.toString(), value);
    }

    /**
     * Create a new {@link MetricEvent2} from the {@link Screen} specified
     * @param screen the screen for the event
     * @param context The android context
     */
    public static MetricEvent2 createEvent(final Screen screen, final Context context) {

        // Builds a plain event through the backend's event builder, keyed by the stream name and
        // the screen's string; for example, Screen.BOOK gives "BookFragment".
        final MetricEvent2 event = getBackend(context).getEventBuilder().newEvent(getStreamName(context), screen.toString());
        // The version is added at creation, so events from here and from createTimedEvent carry it
        // without callers adding it.
        addAppVersion(event, context);
        return event;
    }

    /**
     * Flush the metrics backend
     * @param context The android context
     */
    public static void flush(final Context context) {
        // Forwards to the backend's flush. This is a different backend call from publish, which
        // sendPending uses.
        getBackend(context).flush();
    }

    public static void setCountryOfResidence(final Context context, final String cor) {
        // Forwarded as is, like setPreferredMarketplace.
        getBackend(context).setCountryOfResidence(cor);
    }

    /**
     * Convenience method for calling {@link #createEvent(Screen, Context)}, {@link #addAccumulatedValue(MetricEvent2, EventName, double, Context)},
     * and {@link #sendEvent(MetricEvent2, Context)} at once. This is for accumulated metrics
     *
     * @param screen the screen
     * @param eventName the metric key
     * @param value the accumulated value
     * @param context android context
     */
    public static void logAccumulatedEvent(final Screen screen, final EventName eventName, final double value, final Context context) {
        // Uses recordAccumulated rather than recordValue, so the value is reported as accumulated
        // under the bare metric string.
        final MetricEvent2 event = Metrics.createEvent(screen, context);
        addAccumulatedValue(event, eventName, value, context);
        sendEvent(event, context);
    }

    private static void addAppVersion(final MetricEvent2 mEvent, final Context context) {
        // A fixed version string stored under the AppVersion key. It goes through
        // addAttributeValue, so it reaches the same cached backend.
        addAttributeValue(mEvent, Attribute.APP_VERSION, "1.17", context);
    }

    /**
     * Add metrics to the datastructure
     * @param mEvent event indicating the metric key and value
     * @param eventName EventName that is added to the datastructure
     * @param context android context
     * @param metric Metric value that is added to the datastructure
     *
     */
    public static void addAccumulatedValue(final MetricEvent2 mEvent, final EventName eventName, final double metric, final Context context) {
        // The key is the bare metric string. logAccumulatedEvent and logSuffixedEventCount reach
        // the same backend call.
        getBackend(context).recordAccumulated(mEvent, eventName.toString(), metric);
    }

    public static void sendPending(final Context context) {
        // Forwards to the backend's publish, which is separate from the flush call in flush.
        getBackend(context).publish();
    }

    /**
     * Picks the metrics stream for anonymous users, for version 1 sync, or the default one.
     *
     * @param context android context
     * @return the stream name
     */
    private static String getStreamName(final Context context) {
        // Anonymous users are checked first, so they always get the anonymous stream whatever the
        // sync version.
        if (MapAccountHelper.isAnonymousUser(context)) {
            return "KindleLite_Metrics_Anonymous";
        } else {
            // For signed-in users, sync version 1 selects the SFC stream and any other version
            // selects the default stream.
            return (BuzzSyncHelper.getCurrentVersion() == BuzzSyncHelper.Version.VERSION_1) ? "KindleLite_Metrics_SFC" : "KindleLite_Metrics";
        }
    }

    /**
     * Metric keys. Each constant carries the exact string the backend receives through toString,
     * and the log*Suffixed methods append to that string. A constant's name and its string can
     * differ; for example, SESSION maps to "SessionStart".
     */
    public enum EventName {
        CACHED_BOOK_REOPEN("CachedBookReopen"),
        FULLY_CACHED_BOOK_OPEN("FullyCachedBookOpen"),
        WIFI_UNCACHED_BOOK_OPEN("WifiUncachedBookOpen"),
        MOBILE_UNCACHED_BOOK_OPEN("MobileUncachedBookOpen"),
        WIFI_UNCACHED_BOOK_OPEN_WHISPERSYNC("WifiUncachedBookOpen_WithWhisperSync"),
        MOBILE_UNCACHED_BOOK_OPEN_WHISPERSYNC("MobileUncachedBookOpen_WithWhisperSync"),
        WIFI_PARTIALLY_CACHED_SRL_BOOK_OPEN("WifiPartiallyCachedBookOpen_WithSRL"),
        MOBILE_PARTIALLY_CACHED_SRL_BOOK_OPEN("MobilePartiallyCachedBookOpen_WithSRL"),
        WIFI_PARTIALLY_CACHED_NO_SRL_BOOK_OPEN("WifiPartiallyCachedBookOpen_NoSRL"),
        MOBILE_PARTIALLY_CACHED_NO_SRL_BOOK_OPEN("MobilePartiallyCachedBookOpen_NoSRL"),
        GOTO_NAVIGATED_PAGE_DISPLAY("GotoNavigatedPageDisplay"),
        NAV_BAR_PAGE_DISPLAY("NavigationBarPageDisplay"),
        TOC_NAVIGATED_PAGE_DISPLAY("TOCNavigatedPageDisplay"),

        TOC_OPEN("TOCOpen"),
        PAGE_UNAVAILABLE_OFFLINE("PageUnavailableOffline"),
        PAGE_UNAVAILABLE_POOR_CONNECTION("PageUnavailablePoorConnection"),
        WIFI_UNCACHED_PAGE_LOAD_TIME("WifiUncachedPageLoadTime"),
        MOBILE_UNCACHED_PAGE_LOAD_TIME("MobileUncachedPageLoadTime"),
        CACHED_PAGE_LOAD_TIME("CachedPageLoadTime"),
        CHROME_OPEN("ChromeOpen"),
        CONNECTION_PRIMING("ConnectionPriming"),
        CONNECTION_PRIMING_COUNT("ConnectionPrimingCount"),

        /**
         * Indicate that a dialog about poor Internet connection was shown during app run time.
         */
        POOR_INTERNET_DIALOG("PoorInternetError"),
        MDS_LICENSE_LIMIT_DIALOG("MDSLicenseLimitError"),
        MDS_UNSUPPORTED_BOOK_DIALOG("MDSUnsupportedBookError"),
        MANIFEST_RENDER_STATUS_ERROR("ManifestRenderStatusError"),
        MANIFEST_RENDER_STATUS_EXCLUDED("ManifestRenderStatusExcluded"),
        GENERIC_READER_ERROR_DIALOG("GenericReaderErrorDialog"),
        GENERIC_RENDERER_ERROR_DIALOG("GenericRendererErrorDialog"),
        /**
         * The following metrics indicate that the indicated type of error was encountered during app execution.
         */
        RENDERER_ERROR_EMPTY("RendererErrorEmpty"),
        RENDERER_ERROR_INVALID_PAGE_NUMBER("RendererErrorInvalidPageNumber"),
        RENDERER_ERROR_INVALID_POSITION("RendererErrorInvalidPosition"),
        RENDERER_ERROR_RESOURCE_NOT_FOUND("RendererErrorResourceNotFound"),
        RENDERER_ERROR_DRAWING_IMAGE("RendererErrorDrawingImage"),
        RENDERER_ERROR_LOADING_IMAGE("RendererErrorLoadingImage"),
        RENDERER_ERROR_INVALID_CONTENT_REQUEST("RendererErrorInvalidContentRequest"),
        RENDERER_ERROR_INVALID_COLOR("RendererErrorInvalidColor"),
        RENDERER_ERROR_MISSING_GLYPH_DATA("RendererErrorMissingGlyphData"),
        RENDERER_ERROR_MISSING_GLYPH_PROPERTY_ID("RendererErrorMissingGlyphPropertyID"),
        RENDERER_ERROR_MISSING_GLYPH_TO_RENDER("RendererErrorMissingGlyphToRender"),
        RENDERER_ERROR_UNKNOWN("RendererErrorUnknown"),
        WHISPERSYNC_DIALOG("WhisperSyncError"),

        TOGGLE_NIGHT_MODE_ON("ToggleNightModeOn"),
        TOGGLE_NIGHT_MODE_OFF("ToggleNightModeOff"),
        TOGGLE_NIGHT_MODE_OPEN("ToggleNightModeOpen"),

        FIRST_TIME_BOOK_OPEN_LOCAL_CACHE_HIT("FirstTimeBookOpen_LocalCacheHit"),
        FIRST_TIME_BOOK_OPEN_LOCAL_CACHE_MISS("FirstTimeBookOpen_LocalCacheMiss"),

        STREAMED_BOOK_OPEN_COUNT("StreamedBookOpenCount"),
        OFFLINE_SAVED_BOOK_OPEN_COUNT("OfflineSavedBookOpenCount"),
        WIFI_BOOK_FRAGMENT_DOWNLOAD("WifiBookFragmentDownload"),
        MOBILE_BOOK_FRAGMENT_DOWNLOAD("MobileBookFragmentDownload"),
        WIFI_BOOK_RESOURCE_DOWNLOAD("WifiBookResourceDownload"),
        MOBILE_BOOK_RESOURCE_DOWNLOAD("MobileBookResourceDownload"),

        /**
         * These strings carry their unit, kbit per second. Callers must pass values already in
         * that unit, because nothing in this class converts them.
         */
        WIFI_BOOK_FRAGMENT_DOWNLOAD_SPEED("WifiBookFragmentDownloadSpeed_kbitPerSec"),
        MOBILE_BOOK_FRAGMENT_DOWNLOAD_SPEED("MobileBookFragmentDownload_kbitPerSec"),
        WIFI_BOOK_RESOURCE_DOWNLOAD_SPEED("WifiBookResourceDownloadSpeed_kbitPerSec"),
        MOBILE_BOOK_RESOURCE_DOWNLOAD_SPEED("MobileBookResourceDownload_kbitPerSec"),

        /**
         * Size keys are in bytes, as their strings state; values are recorded unchanged.
         */
        WIFI_BOOK_FRAGMENT_DOWNLOAD_SIZE("WifiBookFragmentDownloadSize_Bytes"),
        WIFI_BOOK_RESOURCE_DOWNLOAD_SIZE("WifiBookResourceDownloadSize_Bytes"),
        MOBILE_BOOK_FRAGMENT_DOWNLOAD_SIZE("MobileBookFragmentDownloadSize_Bytes"),
        MOBILE_BOOK_RESOURCE_DOWNLOAD_SIZE("MobileBookResourceDownloadSize_Bytes"),

        /**
         * Mixed units in one group: purge time in milliseconds, size in bytes, and count per
         * session, each as named in its string.
         */
        CACHE_PURGE_TIME("ContentCachePurgeTime_ms"),
        CACHE_PURGE_SIZE("ContentCachePurgeSize_Bytes"),
        CACHE_PURGE_COUNT("ContentCachePurgeCount_perSession"),

        LOCAL_BOOK_CACHE_MISS("LocalBookCacheMiss"),
        LOCAL_BOOK_CACHE_HIT("LocalBookCacheHit"),
        HOME_OPEN("HomeOpen"),

        WIFI_VOLTRON_LATENCY("WifiVoltronLatency"),
        MOBILE_VOLTRON_LATENCY("MobileVoltronLatency"),

        OVERSIZED_HOME_PAYLOAD("OversizedHomePayload"),

        DISMISS_NEW_FEATURES_INTRO_CARD("DismissNewFeaturesIntroCard"),

        TELEMETRY_TOGGLE_ON_COUNT("TelemetryToggleOnCount"),
        TELEMETRY_TOGGLE_OFF_COUNT("TelemetryToggleOffCount"),

        STORE_OPEN_COUNT("StoreOpenCount"),

        WIFI_SYNC_PROMO_LATENCY("WifiSyncPromotionCreditLatency"),
        MOBILE_SYNC_PROMO_LATENCY("MobileSyncPromotionCreditLatency"),

        PROMO_BANNER_SHOWN("PromotionBannerShown"),
        PROMO_BANNER_LEARN_MORE_TAP("PromotionBannerLearnMoreTap"),

        WIFI_SYNC_METADATA("WifiSyncMetadataLatency"),
        MOBILE_SYNC_METADATA("MobileSyncMetadataLatency"),
        PULL_TO_REFRESH_COUNT("PullToRefreshCount"),

        SAMPLE_TO_FULL_BOOK_COUNT("SampleToFullBookCount"),
        DELETE_SAMPLE("DeleteSample"),
        REMOVE_FROM_DEVICE("RemoveFromDevice"),

        LOGIN_INITIALIZATION("LoginInitialization"),
        SESSION("SessionStart"),
        LIGHT_THEME_SESSION("SessionStart_LightTheme"),
        DARK_THEME_SESSION("SessionStart_DarkTheme"),
        APP_ACTIVE("AppActive"),
        APP_INACTIVE("AppInactive"),
        /**
         * The value is expected in milliseconds, matching the _Millis in the key string.
         */
        IN_APPLICATION_TIME("InApplicationTime_Millis"),

        COR_RETRIEVAL_TIME("CorRetrievalTime_Millis"),
        PFM_RETRIEVAL_TIME("PfmRetrievalTime_Millis"),

        CONVERT_AA_TO_AUTH("ConvertAAUserToAuthUser"),
        READING_STREAMS_PAYLOAD_SIZE("ReadingStreamsPayloadSize_Bytes"),
        READING_STREAMS_ODOT_ERROR("ReadingStreamsOdotError"),
        READING_STREAMS_OVER_MAX_SIZE("ReadingStreamsOverMaxSize"),

        THEME_SWITCH_TO_LIGHT_COUNT("ThemeSwitchCount_Light"),
        THEME_SWITCH_TO_DARK_COUNT("ThemeSwitchCount_Dark"),
        TEXT_SIZE_PREFERENCE_CHANGED_COUNT("TextSizePreferenceChangedCount"),

        BOOK_OPEN_IN_TEXT_SIZE("BookOpenTextSize"),

        NO_NETWORK_ERROR_DIALOG("NoNetworkErrorDialog"),

        BOOK_OPEN_COUNT("BookOpenCount"),
        BOOK_OPEN_KFA_COUNT("BookOpenKFACount"),
        NIGHT_MODE_BOOK_OPEN("NightModeBookOpen"),
        LIGHT_MODE_BOOK_OPEN("LightModeBookOpen"),
        NIGHT_MODE_PAGE_TURN("NightModePageTurn"),
        LIGHT_MODE_PAGE_TURN("LightModePageTurn"),

        LIBRARY_SEARCH_COUNT("LibrarySearch"),

        NOTIFICATION_COUNT("NotificationCount"),
        NOTIFICATION_DISMISSED("NotificationDismissed"),

        DEEP_LINK_APP_OPENED("DeepLinkApplicationOpened"),
        DEEP_LINK_BOOK_OPENED("DeepLinkBookOpened"),
        DEEP_LINK_STORE_ASIN("DeepLinkGotoStoreWithAsin"),
        DEEP_LINK_STORE_URI("DeepLinkGotoStoreWithUri"),
        DEEP_LINK_STORE_FRONT_BY_DEFAULT("DeepLinkGoToStoreFrontByDefault"),
        DEEP_LINK_BROWSE_PAGE("DeepLinkBrowsePage"),
        DEEP_LINK_LIBRARY_OPENED("DeepLinkLibraryOpened"),

        COUNTRY_SELECTED("CountrySelected"),

        LOCAL_NOTIFICATION_PUSHED("LocalNotificationPushed"),
        LOCAL_NOTIFICATION_TAPPED("LocalNotificationTapped"),
        LOCAL_NOTIFICATION_DISMISSED("LocalNotificationDismissed"),
        LOCAL_NOTIFICATION_LOGIN("LoggedInFromLocalNotification"),

        FULL_BOOK_DOWNLOADS_BOOK_DOWNLOAD_SIZE("BookDownloadSize"),
        FULL_BOOK_DOWNLOADS_DOWNLOAD_FROM_LIBRARY("DownloadFromLibrary"),
        FULL_BOOK_DOWNLOADS_CANCEL_DOWNLOAD_FROM_LIBRARY("CancelDownloadFromLibrary"),
        FULL_BOOK_DOWNLOADS_REMOVE_DOWNLOADED_BOOK_FROM_LIBRARY("RemoveDownloadedBookFromLibrary"),
        FULL_BOOK_DOWNLOADS_DOWNLOAD_RETRY("RetryAfterError"),
        FULL_BOOK_DOWNLOADS_APP_BACKGROUNDED_WHILE_DOWNLOADING("AppBackgroundedWhileDownloading"),
        FULL_BOOK_DOWNLOADS_DOWNLOAD_FROM_READER("DownloadFromReader"),
        FULL_BOOK_DOWNLOADS_CANCEL_DOWNLOAD_FROM_READER("CancelDownloadFromReader"),
        FULL_BOOK_DOWNLOADS_DOWNLOAD_FOR_NEW_FONT("NewFont"),
        FULL_BOOK_DOWNLAODS_SHOW_DOWNLOADS_ONLY_FILTER_ON("ShowDownloadsOnlyFilterOn"),

        BOOK_OPENED_WITH_ACCESSIBILITY_ENABLED("BookOpenedWithAccessibilityEnabled"),
        SESSION_WITH_ACCESSIBILITY("SessionStartWithAccessibility"),
        APP_ACTIVE_WITH_ACCESSIBILITY("AppActiveWithAccessibility"),

        /**
         * Latency keys end in _ms, so the recorded values should be milliseconds.
         */
        DICTIONARY_GET_DEFINITION_LATENCY("DictionaryGetDefinitionLatency_ms"),
        DICTIONARY_GET_DICTIONARIES_LATENCY("DictionaryGetDictionariesLatency_ms"),
        DICTIONARY_COGNITO_LATENCY("DictionaryCognitoLatency_ms"),
        DICTIONARY_SESSION_COUNT("DictionarySessionCount"),
        DICTIONARY_SESSION_LOOKUPS("DictionaryLookupCount_perSession"),
        DICTIONARY_LANGUAGE_CHANGED("DictionaryLanguageChanged"),
        DICTIONARY_UNSUPPORTED_LANGUAGE("DictionaryUnsupportedLanguage"),
        DICTIONARY_UNAVAILABLE_OFFLINE("DictionaryUnavailableOffline"),
        DICTIONARY_WORD_NOT_FOUND("DictionaryWordNotFound"),

        IN_TAB_SESSION("InTabSession"),
        ARTICLE_READ_COUNT("ArticleReadCount"),
        ARTICLE_READ_TIME("ArticleReadTime_ms"),
        CATEGORY_READ_COUNT("CategoryReadCount"),
        FEATURE_DISABLED_LOCALLY("FeatureDisabledLocally"),
        FEATURE_ENABLED_LOCALLY("FeatureEnabledLocally"),
        ARTICLE_SHARE_SENT("ArticleShareSent"),
        ARTICLE_SHARE_RECEIVED("ArticleShareReceived"),
        BATCH_VERSION_SYNC("BatchVersionSync"),
        ARTICLE_LOGIN("LoggedInFromSFCArticle"),
        RELATED_ARTICLE_SHOVELER_CLICK("RelatedArticleShovelerClick"),

        BOOKMARK_MADE("BookmarkMade"),
        BOOKMARK_NAVIGATED_TO("BookmarkNavigatedTo"),
        BOOKMARK_LIST_VIEWED("BookmarkListViewed"),

        JOB_INTENT_SERVICE_SECURITY_EXCEPTION("JobIntentServiceSecurityException"),
        JOB_INTENT_SERVICE_ILLEGAL_ARGUMENT_EXCEPTION("JobIntentServiceIllegalArgumentException");

        private final String metricName;

        EventName(String metricName) {
            this.metricName = metricName;
        }

        /**
         * Final and returns metricName, so changing a string renames that metric for the backend
         * while call sites keep using the constant.
         */
        @Override
        public final String toString() {
            return metricName;
        }
    }

    /**
     * The screen's string becomes the metric name of each event in createEvent and
     * createTimedEvent; for example, LIBRARY yields "LibraryFragment".
     */
    public enum Screen {
        BOOK("BookFragment"),
        LIBRARY("LibraryFragment"),
        UNSUPPORTED_LIBRARY("UnsupportedLibraryFragment"),
        HOME("HomeFragment"),
        CONTENT_MANAGER("ContentManager"),
        LOGIN("LoginActivity"),
        NAVIGATION_BAR("NavigationBar"),
        READING_STREAMS("ReadingStreams"),
        SETTINGS("SettingsFragment"),
        STORE("StoreFragment"),
        DEEP_LINK("DeepLink"),
        THEME("ThemeActivity"),
        TEXT_LAYOUT("TextLayoutFragment"),
        COUNTRY_PICKER("CountryPickerActivity"),
        NOTIFICATION("Notification"),
        FULL_BOOK_DOWNLOADS("FullBookDownloads"),
        DICTIONARY("Dictionary"),
        SHORT_FORM_CONTENT("ShortFormContent"),
        BOOKMARK("Bookmark"),
        JOB_INTENT_SERVICE("JobIntentService");

        private final String screenName;

        Screen(String screenName) {
            this.screenName = screenName;
        }

        /**
         * Final, so the backend always receives screenName rather than the constant's name.
         */
        @Override
        public final String toString() {
            return screenName;
        }
    }

    /**
     * Attribute keys. addAppVersion adds APP_VERSION to every created event, and the others are
     * added only when callers pass them.
     */
    public enum Attribute {
        ASIN("ASIN"),
        SAMPLE("IsSample"),
        APP_VERSION("AppVersion");

        private final String key;

        Attribute(String key) {
            this.key = key;
        }

        @Override
        public final String toString() {
            return key;
        }
    }
}
