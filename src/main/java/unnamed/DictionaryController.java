/*
 * Drives the dictionary panel for a book. showDefinition opens the panel and stores the word and
 * locale as the pending request. Depending on syncState, it then starts a dictionary list sync,
 * waits for a sync already running, or looks the word up at once. A successful sync posts
 * requestDefinition, which picks the dictionaries for the request's language, sets up the title
 * and picker, and starts a background lookup whose callback renders through DefinitionsRenderer or
 * FailureRunnable. pendingRequest, contentShown and syncState are shared by all these paths, and
 * completing the slide-down resets the first two.
 */
package unnamed;

import android.app.Dialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.amazon.klite.MainActivity;
import com.amazon.klite.R;
import com.amazon.klite.reader.BookWebView;
import com.amazon.klite.reader.dictionary.DictionaryView;
import com.amazon.klite.reader.dictionary.DictionaryPickerClickListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * Controls the dictionary's content using the {@link DictionaryView}.  Helps facilitate sending
 * dictionary requests to the dictionary service and rendering the results.
 *
 */
public final class DictionaryController {
    public MainActivity activity;
    private BookFragment fragment;
    DictionaryView dictionaryView;
    private BookWebView bookWebView;
    /**
     * The word and locale that are waiting for a lookup or its result, or null when nothing is
     * waiting. Each showDefinition that gets past the offline check replaces it. It is cleared on
     * render, on failure, on an unsupported language and when the slide-down completes.
     */
    DefinitionRequest pendingRequest;
    public int counter = 0;

    /**
     * Whether the content in the bottom sheet is currently displayed; otherwise, no request has
     * yet been made, or the user selected a new dictionary.
     */
    boolean contentShown = false;

    /**
     * Starts as NOT_SYNCED, so the first lookup triggers a sync. A failed sync returns it to
     * NOT_SYNCED, so the next lookup tries again.
     */
    int syncState = SyncState.NOT_SYNCED;

    public DictionaryController(final BookFragment fragment, DictionaryView dictionaryView,
                                final View webViewWrapper, BookWebView webView) {
        this.fragment = fragment;
        this.activity = (MainActivity) fragment.getActivity();
        this.dictionaryView = dictionaryView;
        this.bookWebView = webView;
        this.dictionaryView.setSlideDownListener(new SlideLayout.SlideListener() {
            @Override
            public final void onSlideStart(long duration) {
                // Notify the fragment once half of the slide-down duration has passed.
                if (!fragment.isClosing) {
                    // The delay is half the slide duration; for example, a 300 ms slide notifies
                    // the fragment after 150 ms.
                    AppUtils.postDelayed((long) (duration / 2.0f),
                            new Runnable() {
                                @Override
                                public final void run() {
                                    fragment.onDictionaryClosed();
                                }
                            });
                }
            }

            @Override
            public final void onSlideComplete() {
                // Clearing both lets the next showDefinition start fresh. A late lookup result now
                // finds no pending request and is dropped, and requestDefinition no longer skips
                // because content was shown.
                DictionaryController.this.pendingRequest = null;
                DictionaryController.this.contentShown = false;
                ReadingStreamsLogger.getInstance(DictionaryController.this.activity)
                        .recordScreen(ReadingStreamsLogger.Screen.DICTIONARY);
                AppUtils.post(new Runnable() {
                    @Override
                    public final void run() {
                        // Gives touch back to the book, which showDefinition disabled, and clears
                        // the text selection in the page.
                        bookWebView.touchEnabled = true;
                        fragment.executeJavascript("clearSelection()");
                        webViewWrapper.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                    }
                });
            }
        });

    }

    final void syncDictionaries() {
        // SYNCING is set before anything else, so showDefinition calls made during the sync only
        // replace pendingRequest and wait for it.
        this.syncState = SyncState.SYNCING;
        DictionaryPreferences preferenceManager = DictionaryPreferences.getInstance(this.activity);
        DictionaryPreferences.DictionarySyncListener listener = new DictionaryPreferences.DictionarySyncListener() {
            @Override
            public final void onSuccess() {
                // On success, the posted requestDefinition looks up whichever request is pending
                // at that moment, which is the latest one saved during the sync.
                DictionaryController.this.syncState = SyncState.SYNCED;
                AppUtils.post(new Runnable() {
                    @Override
                    public final void run() {
                        DictionaryController.this.requestDefinition();
                    }
                });
            }

            @Override
            public final void onFailure() {
                DictionaryController.this.syncState = SyncState.NOT_SYNCED;
                AppUtils.post(new Runnable() {
                    @Override
                    public final void run() {
                        // The error is shown only if the panel is still open when the post runs.
                        if (DictionaryController.this.isDictionaryVisible()) {
                            DictionaryController.this.dictionaryView.showError(DictionaryController.this.activity.getString(R.string.dictionary_generic_error), true);
                        }
                    }
                });
            }
        };
        long currentTimeMillis = System.currentTimeMillis();
        Long lastSynced = Preferences.getInstance(preferenceManager.context).getLongOrNull("dictionaries_last_synced");
        // The supported dictionaries are synced at most once a day.
        if (lastSynced != null && currentTimeMillis - lastSynced.longValue() < 86400000L) {
            Log.v("DictionaryPreferenceMgr", "Skipping sync for supported dictionaries from server");
            // A skipped sync still reports success at once, so the state becomes SYNCED and the
            // lookup is posted just as after a server sync. 86400000 ms is 24 hours; for example,
            // a sync 3 hours ago is skipped.
            listener.onSuccess();
            return;
        }
        Log.d("DictionaryPreferenceMgr", "Syncing supported dictionaries from the server");
        DictionaryApiClient apiClient = DictionaryApiClient.getInstance(preferenceManager.context);
        DictionaryListSyncCallback syncCallback = new DictionaryListSyncCallback(preferenceManager, currentTimeMillis, listener);
        // The list request runs on AsyncTask's shared thread pool, and its result reaches the
        // listener through DictionaryListSyncCallback.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new DictionaryListTask(apiClient, syncCallback));
    }

    public final void showDefinition(final String text, final String locale, boolean openView) {
        // openView is false when re-querying inside an already open panel, as the picker listener
        // does. That skips the opening call and the padding copied from the activity's content
        // container.
        if (openView) {
            this.fragment.onDictionaryOpening();
            int topPadding = this.activity.contentContainer.getPaddingTop();
            int bottomPadding = this.activity.contentContainer.getPaddingBottom();
            this.dictionaryView.setPadding(0, topPadding, 0, bottomPadding);
            this.dictionaryView.show(AccessibilityUtils.isAccessibilityEnabled(this.activity));
        }
        // Touch is disabled before the offline check, so it stays off even on the offline path
        // until the slide-down completes.
        bookWebView.touchEnabled = false;
        if (!NetworkUtils.isOnline(this.activity)) {
            this.dictionaryView.showError(this.activity.getString(R.string.dictionary_unavailable_offline), true);
            Metrics.logAccumulatedEvent(Metrics.Screen.DICTIONARY,
                    Metrics.EventName.DICTIONARY_UNAVAILABLE_OFFLINE, 1.0d, this.activity);
            return;
        }
        // The spinner is shown, and the old entries and error are hidden, before a new request is
        // recorded.
        this.dictionaryView.progressBar.setVisibility(View.VISIBLE);
        this.dictionaryView.entriesContainer.setVisibility(View.GONE);
        this.dictionaryView.errorMessage.setVisibility(View.GONE);
        // Each call replaces the request, so after several quick calls only the last word is
        // looked up once a sync finishes.
        this.pendingRequest = new DefinitionRequest(text, locale);
        switch (this.syncState) {
            case SyncState.NOT_SYNCED /*1*/:
                Log.v("DictionaryController", "Saving pending GetDefinition request params, starting dictionary sync");
                syncDictionaries();
                return;
            // No new sync is started here; the running sync's success callback picks up this
            // request.
            case SyncState.SYNCING /*2*/:
                Log.v("DictionaryController", "Saving pending GetDefinition request params, waiting for sync to complete.");
                return;
            case SyncState.SYNCED /*3*/:
                requestDefinition();
                return;
            default:
                return;
        }
    }

    final void requestDefinition() {
        if (this.pendingRequest == null) {
            Log.v("DictionaryController", "Skipping GetDefinition request. No pending request parameters saved.");
        } else if (this.contentShown) {
            Log.v("DictionaryController", "Skipping GetDefinition request. "
                    + "Dictionary content is already being displayed.");
        } else {
            ReadingStreamsLogger.getInstance(this.activity)
                    .recordScreenPair(ReadingStreamsLogger.Screen.BOOK, ReadingStreamsLogger.Screen.DICTIONARY);
            final String language = this.pendingRequest.locale;
            final String query = this.pendingRequest.word;
            DictionaryPreferences dictionariesPreferenceManager = DictionaryPreferences.getInstance(this.activity);
            // The saved dictionary choice is stored per language, under the key built from the
            // request locale.
            String savedDictionaryAsin = Preferences.getInstance(dictionariesPreferenceManager.context).getString(
                    DictionaryPreferences.preferenceKey(language), null);
            List<DictionaryInfo> dictionaries = dictionariesPreferenceManager.getSupportedDictionaries();
            List<DictionaryInfo> dictionariesForLanguage = new ArrayList();
            DictionaryInfo selected = null;
            // Keeps only the dictionaries whose localeFrom language code equals the request
            // locale. The saved asin is matched within that subset.
            for (DictionaryInfo dictionary : dictionaries) {
                if (StringUtils2.equals(AppUtils.getLanguageCode(dictionary.localeFrom), language)) {
                    dictionariesForLanguage.add(dictionary);
                    if (StringUtils2.equals(dictionary.asin, savedDictionaryAsin)) {
                        selected = dictionary;
                    }
                }
            }
            final DictionaryChoices choices = CollectionUtils.isEmpty(dictionariesForLanguage) ? null : new DictionaryChoices(dictionariesForLanguage, selected);
            if (choices == null) {
                Log.w("DictionaryController", String.format("No dictionary preference exists for language: '%s'", new Object[]{language}));
                this.dictionaryView.showError(this.activity.getString(R.string.dictionary_language_unavailable), true);
                Metrics.logSuffixedEventCount(Metrics.Screen.DICTIONARY,
                        Metrics.EventName.DICTIONARY_UNSUPPORTED_LANGUAGE, "_" + language, this.activity);
                // The request is dropped, so a later sync success does not retry a language that
                // has no dictionary.
                this.pendingRequest = null;
                return;
            }
            CountryPickerDialog.OnCountryPickedListener listener = new CountryPickerDialog.OnCountryPickedListener() {
                @Override
                public final void onItemPicked(Dialog dialog, int position) {
                    DictionaryInfo dictionary = choices.dictionaries.get(position);
                    // getSelected falls back to the first entry, so picking the first entry when
                    // nothing was saved counts as no change.
                    if (!dictionary.equals(choices.getSelected())) {
                        Metrics.logAccumulatedEvent(Metrics.Screen.DICTIONARY, Metrics.EventName.DICTIONARY_LANGUAGE_CHANGED, 1.0, DictionaryController.this.activity);
                        ReadingStreamsLogger.getInstance(DictionaryController.this.activity)
                                .recordAction(ReadingStreamsLogger.Screen.DICTIONARY,
                                        ReadingStreamsLogger.ActionEvent.CHANGE_DICTIONARY_LANGUAGE);
                        choices.selected = dictionary;
                        DictionaryPreferences preferenceManager = DictionaryPreferences.getInstance(DictionaryController.this.activity);
                        DictionaryInfo selected = choices.getSelected();
                        String string = selected.asin;
                        // The choice is saved under the key for the picked dictionary's source
                        // language, which the next requestDefinition reads back.
                        String str = DictionaryPreferences.preferenceKey(AppUtils.getLanguageCode(selected.localeFrom));
                        Preferences.getInstance(preferenceManager.context).setString(str, string);
                        // contentShown must be reset before showDefinition, or requestDefinition
                        // would skip the new lookup.
                        DictionaryController.this.contentShown = false;
                        DictionaryController.this.showDefinition(query, language, false);
                    }
                }
            };
            this.dictionaryView.titleText.setText(choices.getSelected().title);
            // With a single dictionary, the arrow is hidden and the click listener removed, so the
            // title no longer opens a picker.
            if (choices.dictionaries.size() == 1) {
                this.dictionaryView.dropdownArrow.setVisibility(View.GONE);
                this.dictionaryView.titleContainer.setOnClickListener(null);
            } else {
                this.dictionaryView.dropdownArrow.setVisibility(View.VISIBLE);
                this.dictionaryView.titleContainer.setOnClickListener(new DictionaryPickerClickListener(this.dictionaryView, choices, listener));
            }
            DictionaryInfo selectedDictionary = choices.getSelected();
            DictionaryApiClient apiClient = DictionaryApiClient.getInstance(this.activity);
            // The callback is built only after pendingRequest holds this lookup, because it
            // snapshots that request for DefinitionsRenderer's staleness check.
            DefinitionsCallback callback = new DefinitionsCallback(this, selectedDictionary);
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new DefinitionLookupTask(apiClient, selectedDictionary.asin, query, callback));
        }
    }

    /**
     * The callbacks check this so they never show results or errors into a hidden panel.
     */
    public final boolean isDictionaryVisible() {
        return this.dictionaryView.getVisibility() == View.VISIBLE;
    }

    public final void close() {
        this.dictionaryView.hide();
        ReadingStreamsLogger.getInstance(this.activity).recordScreen(ReadingStreamsLogger.Screen.DICTIONARY);
    }

    /**
     * Identifies a lookup by word and locale; equals compares both, and EqualsBuilder treats two
     * nulls as equal.
     */
    final class DefinitionRequest {
        String locale;
        String word;

        public DefinitionRequest(String word, String locale) {
            this.word = word;
            this.locale = locale;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            DefinitionRequest other = (DefinitionRequest) obj;
            return new EqualsBuilder()
                    .append(this.word, other.word)
                    .append(this.locale, other.locale)
                    .isEquals();
        }
    }

    /**
     * Integer sync states 1 to 3; getStates returns a clone, so callers cannot change the shared
     * array.
     */
    static final class SyncState {
        public static final int NOT_SYNCED = 1;
        public static final int SYNCING = 2;
        public static final int SYNCED = 3;
        private static final int[] allStates = new int[]{NOT_SYNCED, SYNCING, SYNCED};

        public static int[] getStates() {
            return allStates.clone();
        }

        protected SyncState() {
        }
    }
}
