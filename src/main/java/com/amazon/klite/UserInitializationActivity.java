/*
 * Runs the setup that comes between launch or sign-in and the main screen, chaining asynchronous
 * steps through the small callback interfaces at the bottom. onCreate reads and strips its intent
 * extras, then opens the databases off the main thread, makes the COR and PFM values available,
 * optionally prunes the library and calls setUpUser to register the user with the app's services.
 * Without a recent login the chain ends by opening MainActivity directly. After a login it starts
 * home feed sync, library sync, a preview book download and a two-second timer; each sets its own
 * flag and calls closeFirstInitializationScreen, which moves on only once all four are set.
 */
package com.amazon.klite;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.amazon.klite.home.HomeFeedService;
import com.amazon.klite.library.LibrarySyncService;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import unnamed.AccountProfile;
import unnamed.AdRegistration;
import unnamed.Analytics;
import unnamed.AppUtils;
import unnamed.AssociateTagLoader;
import unnamed.AssociateTagSaveListener;
import unnamed.BookCacheDatabase;
import unnamed.BookOwnershipHelper;
import unnamed.DeviceInfo2;
import unnamed.DownloadError;
import unnamed.FontUtils;
import unnamed.HomeDatabaseHelper;
import unnamed.HomeShovelersView;
import unnamed.BookState;
import unnamed.LibraryDatabase;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.LoginNavigator;
import unnamed.MapAccountHelper;
import unnamed.MetricsManager;
import unnamed.Metrics;
import unnamed.Preferences;
import unnamed.PushRegistrationManager;
import unnamed.ProfileSyncer;
import unnamed.RendererFiles;
import unnamed.StringUtils2;
import unnamed.TextLayoutBook;
import unnamed.TextLayoutBookManager;

public class UserInitializationActivity extends Activity {

    private static final String TAG = "UserInitActivity";
    private TextView descriptionView;
    /**
     * COR and PFM taken from the launching intent; startUserSetup writes them to the account store
     * only when both stored values are blank.
     */
    private String corValue;
    private String pfmValue;
    /**
     * Set by the two refresh callbacks in startUserSetup; whichever callback finishes second sees
     * the other flag already true and fires the start callback.
     */
    private boolean corDone;
    private boolean pfmDone;
    /**
     * Readiness flags for the post-login tasks; each is reset to false just before its task starts
     * and set true when it ends, and closeFirstInitializationScreen waits for all four.
     */
    boolean homeSynced;
    boolean librarySynced;
    boolean previewBookDownloaded;
    boolean delayElapsed;
    /**
     * Read from preferences with a default of true, and only on the recent-login path.
     */
    boolean showOnBoarding;
    /**
     * Kept so each receiver can unregister itself after its first broadcast.
     */
    BroadcastReceiver libraryReceiver;
    BroadcastReceiver homeFeedReceiver;
    /**
     * Millisecond start times taken from System.nanoTime, a monotonic clock, so the logged
     * retrieval times are not skewed by wall-clock changes.
     */
    private long corStartMillis;
    private long pfmStartMillis;

    /**
     * Opens both local databases in the background so that they are created or upgraded
     * before the user setup continues.
     */
    private void openDatabases(final Context context, final SyncCallback callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void[] voids) {
                LibraryDatabase libraryDatabase = new LibraryDatabase(context);
                BookCacheDatabase cacheDatabase = new BookCacheDatabase(context, libraryDatabase);

                // getReadableDatabase forces creation or upgrade; the finally block closes both
                // helpers so no handle stays open once they are ready.
                try {
                    libraryDatabase.getReadableDatabase();
                    cacheDatabase.getReadableDatabase();
                } finally {
                    cacheDatabase.close();
                    libraryDatabase.close();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void o) {
                // onPostExecute runs on the main thread, so the next step of the chain starts
                // there.
                callback.onSynced();
            }
        }.execute();
    }

    /**
     * Without a transfer the completion runs at once on the caller's thread; otherwise the pruning
     * runs on AsyncTask.SERIAL_EXECUTOR and the completion is invoked on that executor's thread
     * after it.
     */
    private void cleanUpLibraryIfNeeded(boolean transferAnonymousUserData, final Completion completion) {
        if (!transferAnonymousUserData) {
            completion.onComplete();
            return;
        }
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                removeBooksWithoutOwnership();
                completion.onComplete();
            }
        });
    }

    /**
     * The flag tells MainActivity whether it follows a fresh login; NEW_TASK with CLEAR_TOP opens
     * it at the top of the stack, and LoginNavigator.applyDeepLink receives the intent before it
     * is started.
     */
    final void openMainActivity(boolean recentlyLoggedIn) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("RecentlyLoggedIn", recentlyLoggedIn);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        LoginNavigator.applyDeepLink(this, intent, null, false);
        startActivity(intent);
    }

    /**
     * Start the user setup state machine
     *
     * @param useStoredCorAndPfm should the code check if COR and PFM values exist, and use them if if do exist?
     * @param startCallback      called once the COR and PFM values are available
     */
    final void startUserSetup(boolean useStoredCorAndPfm, final StartCallback startCallback) {
        // The stored path makes no request and calls the start callback synchronously. Intent
        // values are written only when both stored values are blank: with a stored COR and a blank
        // PFM, nothing is overwritten.
        if (useStoredCorAndPfm) {
            // fall back to the values passed with the intent when nothing is stored yet
            if (StringUtils2.isBlank(MapAccountHelper.getCor(getApplicationContext()))
                    && StringUtils2.isBlank(MapAccountHelper.getPfm(getApplicationContext()))) {
                MapAccountHelper.setCor(getApplicationContext(), corValue);
                MapAccountHelper.setPfm(getApplicationContext(), pfmValue);
            }
            startCallback.onStart();
        } else {
            // Cleared so that flags left from an earlier run cannot make the first callback fire
            // the start callback too early.
            corDone = false;
            pfmDone = false;
            corStartMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
            pfmStartMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
            MapAccountHelper.refreshStoredValue(this, "COR", "cor", new MapAccountHelper.TokenResultCallback() {
                @Override
                public void onResult(String aString) {
                    // Marked done even for a null result so a failed lookup does not stall setup;
                    // only a non-null value is recorded and timed.
                    corDone = true;
                    if (aString != null) {
                        Metrics.setCountryOfResidence(getApplicationContext(), aString);
                        // If the request started at 1000 ms and this runs at 1350 ms, the logged
                        // retrieval time is 350 ms.
                        final long end = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                        Metrics.logEventValue(Metrics.Screen.LOGIN,
                                Metrics.EventName.COR_RETRIEVAL_TIME,
                                end - corStartMillis,
                                getApplicationContext());
                    }
                    // Only the later of the two callbacks gets here with the other flag set, so
                    // the start callback waits for both values.
                    if (pfmDone) {
                        startCallback.onStart();
                    }
                }
            });
            MapAccountHelper.refreshStoredValue(this, "PFM", "pfm", new MapAccountHelper.TokenResultCallback() {
                @Override
                public void onResult(String aString) {
                    pfmDone = true;
                    if (aString != null) {
                        Metrics.setPreferredMarketplace(getApplicationContext(), aString);
                        final long end = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                        Metrics.logEventValue(Metrics.Screen.LOGIN,
                                Metrics.EventName.PFM_RETRIEVAL_TIME,
                                end - pfmStartMillis,
                                getApplicationContext());
                    }
                    if (corDone) {
                        startCallback.onStart();
                    }
                }
            });
        }
    }

    /**
     * Every user gets a metrics reset, the library sync marked running, renderer asset extraction
     * and font setup. Only signed-in users also get the profile request, associate tag fetch, push
     * re-registration, ad identification and the metrics manager start; anonymous users get
     * initAnonymousUser instead.
     */
    private void setUpUser() {
        boolean anonymous = MapAccountHelper.isAnonymousUser(this);
        Metrics.reset();
        LibrarySyncService.markRunning();
        if (!anonymous) {
            MapAccountHelper.ProfileResultHandler resultHandler = new MapAccountHelper.ProfileResultHandler(this);
            String deviceId = DeviceInfo2.getDeviceSerialNumber(this);
            String accountId = MapAccountHelper.newAuthClient(this).getAccountId();
            new ProfileSyncer(this).requestProfile(accountId, deviceId, null,
                    new MapAccountHelper.ProfileResponseListener(resultHandler));
        } else {
            MapAccountHelper.initAnonymousUser(this);
        }
        if (!anonymous) {
            AssociateTagLoader.fetchAssociateTag(this, new AssociateTagSaveListener(this));
        }
        if (!anonymous) {
            PushRegistrationManager.getInstance(this).reregister();
        }
        if (!anonymous) {
            // Ad identification is tried only for a registered account, and an
            // IllegalStateException from it is logged and swallowed so setup continues.
            if (!MapAccountHelper.isRegistered(this)) {
                Log.e("AdsRegistrationHelper", "Unable to identify user. An account must first be registered");
            } else {
                try {
                    AdRegistration.identifyUser();
                } catch (IllegalStateException e) {
                    Log.e("AdsRegistrationHelper", "Unable to identify user: ", e);
                }
            }
        }
        if (!anonymous) {
            MetricsManager.getInstance(this).start();
        }
        // A failed extraction is rethrown unchecked, which ends setup here rather than continuing
        // without the renderer files.
        try {
            AppUtils.extractAsset(this, "renderer.tar.xz", RendererFiles.getRendererDir(this));
        } catch (IOException e) {
            throw new RuntimeException("Failed to extract Karamel renderer", e);
        }
        FontUtils.ensureInitialized(this);
    }

    private void startHomeFeedSync() {
        // Any broadcast status counts as synced, so a failed feed still lets the screen close;
        // STATUS 0 is logged as success, and a missing extra reads as 99.
        homeFeedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("STATUS", 99) == 0) {
                    Log.i(TAG, "Home feed successfully loaded");
                }
                homeSynced = true;
                unregisterHomeFeedReceiver();
                closeFirstInitializationScreen();
            }
        };
        // The receiver is registered before the sync starts so that its broadcast cannot be
        // missed.
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(homeFeedReceiver, new IntentFilter("HomeFeedService.Broadcast"));
        // Cached home rows are deleted before the fresh sync fills them.
        HomeDatabaseHelper.getInstance(this).deleteAll();
        HomeFeedService.startSync(this);
    }

    private void startLibrarySync() {
        // Any broadcast on this action is treated as the end of the sync, whatever it carries.
        libraryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "SyncMetaData Finished");
                librarySynced = true;
                unregisterLibraryReceiver();
                closeFirstInitializationScreen();
            }
        };
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(libraryReceiver, new IntentFilter("LibrarySyncServiceBroadcast"));
        LibrarySyncService.start(this);
    }

    private void downloadPreviewBook() {
        TextLayoutBookManager downloader = TextLayoutBookManager.getInstance(AppUtils.getScreenMetrics(this), this);
        // Success and failure both set the flag, so a failed preview download never blocks the
        // screen from closing.
        TextLayoutBookManager.TextLayoutBookCallback listener = new TextLayoutBookManager.TextLayoutBookCallback() {
            @Override
            public void onSuccess(TextLayoutBook book) {
                previewBookDownloaded = true;
                closeFirstInitializationScreen();
            }

            @Override
            public void onFailure() {
                previewBookDownloaded = true;
                closeFirstInitializationScreen();
            }
        };
        // The welcome book in the app language is the text size preview; a copy that is already
        // cached is read from disk without a network request.
        downloader.download(TextLayoutBookManager.LayoutLanguage.fromCode(AppUtils.getSystemLanguage()).getWelcomeKey(), false, listener);
    }

    /**
     * For example, with library, home and book done but the two-second timer still pending, this
     * only logs; the timer's later call finds all four set and moves on. A recent login with
     * onboarding enabled and a non-blank profile name opens OnBoardingActivity; otherwise
     * MainActivity opens with the login flag set.
     */
    private void closeFirstInitializationScreen() {
        Log.d(TAG, "closeFirstInitializationScreen(): library synced: " + (librarySynced ? "YES" : "NO")
                + ", home synced: " + (homeSynced ? "YES" : "NO")
                + ", text size preview book downloaded: " + (previewBookDownloaded ? "YES" : "NO")
                + ", 2s delay reached: " + (delayElapsed ? "YES" : "NO"));
        if (librarySynced && homeSynced && previewBookDownloaded && delayElapsed) {
            if (showOnBoarding && !StringUtils2.isBlank(AccountProfile.getInstance(this).getName())) {
                Intent intent = new Intent(this, OnBoardingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                LoginNavigator.applyDeepLink(this, intent, null, false);
                startActivity(intent);
                return;
            }
            openMainActivity(true);
        }
    }

    /**
     * Each stored book gets a GRANT ownership update; any book for which that update returns false
     * is deleted by its asin and sample flag.
     */
    private void removeBooksWithoutOwnership() {
        for (BookState book : LibraryDatabase.getInstance(this).getAllBooks()) {
            boolean success = BookOwnershipHelper.updateOwnership(this, book,
                    BookOwnershipHelper.OwnershipAction.GRANT);
            if (!success) {
                LibraryDatabase.getInstance(this).deleteBook(book.bookId.asin, book.bookId.sample);
            }
        }
    }

    private void unregisterHomeFeedReceiver() {
        // The null check covers a call before the receiver was ever created.
        if (homeFeedReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(homeFeedReceiver);
        }
    }

    private void unregisterLibraryReceiver() {
        if (libraryReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(libraryReceiver);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_initialization);
        descriptionView = (TextView) findViewById(R.id.description_text_view);

        // The extras are read once and then removed from the intent.
        final boolean recentlyLoggedIn = getIntent().getBooleanExtra("RecentlyLoggedIn", false);
        corValue = getIntent().getStringExtra("cor");
        pfmValue = getIntent().getStringExtra("pfm");

        getIntent().removeExtra("RecentlyLoggedIn");
        getIntent().removeExtra("cor");
        getIntent().removeExtra("pfm");

        // The description is shown only while a fresh login is being set up.
        descriptionView.setVisibility(recentlyLoggedIn ? View.VISIBLE : View.GONE);
        if (!recentlyLoggedIn) {
            final boolean anonymousUser = getIntent().getBooleanExtra("AnonymousUser", false);
            getIntent().removeExtra("AnonymousUser");

            // Stored values are used when the user is anonymous or both COR and PFM are stored;
            // otherwise both are refreshed. For example, a signed-in user with a stored COR and a
            // blank PFM gets false here, so both values are requested.
            startUserSetup(anonymousUser || !(StringUtils2.isBlank(MapAccountHelper.getCor(this))
                    || StringUtils2.isBlank(MapAccountHelper.getPfm(this))), new StartCallback() {
                @Override
                public void onStart() {
                    openDatabases(UserInitializationActivity.this, new SyncCallback() {
                        @Override
                        public void onSynced() {
                            setUpUser();
                            openMainActivity(false);
                        }
                    });
                }
            });
        } else {
            final boolean transferAnonymousUserData =
                    getIntent().getBooleanExtra("TransferAnonymousUserData", false);
            getIntent().removeExtra("TransferAnonymousUserData");
            // Read only on this path, because only closeFirstInitializationScreen uses it.
            showOnBoarding = Preferences.getInstance(this).getBoolean("show_on_boarding_screen", true);

            // Records the anonymous state in preferences, stores the account id as last_logged for
            // signed-in users, then chains database opening, COR and PFM setup, optional pruning
            // and setUpUser before starting the four parallel tasks.
            final DoneCallback doneCallback = new DoneCallback() {
                @Override
                public void onDone() {
                    final boolean anonymousUser = getIntent().getBooleanExtra("AnonymousUser", false);
                    getIntent().removeExtra("AnonymousUser");

                    if (anonymousUser) {
                        Preferences.getInstance(UserInitializationActivity.this).setBoolean("anonymous_user", true);
                    } else {
                        Preferences.getInstance(UserInitializationActivity.this).remove(new String[]{"anonymous_user"});
                    }

                    if (!anonymousUser) {
                        String accountId = MapAccountHelper.newAuthClient(UserInitializationActivity.this).getAccountId();
                        Preferences.getInstance(UserInitializationActivity.this).setString("last_logged", accountId);
                    }

                    openDatabases(UserInitializationActivity.this, new SyncCallback() {
                        @Override
                        public void onSynced() {
                            startUserSetup(anonymousUser, new StartCallback() {
                                @Override
                                public void onStart() {
                                    cleanUpLibraryIfNeeded(transferAnonymousUserData, new Completion() {
                                        @Override
                                        public void onComplete() {
                                            setUpUser();
                                            // Each flag is reset just before its task starts, so a
                                            // task that completes at once is not later cleared
                                            // back to false.
                                            homeSynced = false;
                                            startHomeFeedSync();
                                            librarySynced = false;
                                            startLibrarySync();
                                            previewBookDownloaded = false;
                                            downloadPreviewBook();
                                            delayElapsed = false;
                                            // keep the initialization screen visible for at least two seconds
                                            AppUtils.postDelayed(2000L, new Runnable() {
                                                @Override
                                                public void run() {
                                                    delayElapsed = true;
                                                    closeFirstInitializationScreen();
                                                }
                                            });
                                            // Logged once per completed setup, right after the
                                            // four tasks and the timer have been started.
                                            Analytics.logEvent(UserInitializationActivity.this, "Registration", null);
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            };
            // Keeping anonymous data skips the account data wipe and marks new features as shown;
            // otherwise all account data is cleared on a background thread before the chain
            // continues.
            if (transferAnonymousUserData) {
                HomeShovelersView.markNewFeaturesShown(this);
                doneCallback.onDone();
            } else {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(final Void[] params) {
                        MapAccountHelper.clearAllData(UserInitializationActivity.this);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        doneCallback.onDone();
                    }
                }.execute();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed so the user cannot leave while setup is running; every other
        // key gets the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;

            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called once the COR and PFM values are available, either at once from storage or after both
     * refreshes finish.
     */
    interface StartCallback {
        void onStart();
    }

    /**
     * Called after the optional library pruning, on whichever thread ran it.
     */
    public interface Completion {
        void onComplete();
    }

    /**
     * Called on the main thread after both databases have been opened.
     */
    interface SyncCallback {
        void onSynced();
    }

    /**
     * Called once the account data has been kept or cleared, to start the rest of the login chain.
     */
    interface DoneCallback {
        void onDone();
    }

}
