/*
 * Hosts the app's main screen and routes everything opened in it. Tab fragments go through the
 * FragmentSwitcher in tabStack, whose backStack list is the tab history. Store pages and articles
 * go in the overlay container, and books go in the reader container. Navigation bar taps reach
 * showTab only through navBarController's onItemSelected. The flags bookOpen, storeOpen and
 * keyboardShown decide whether the action bar, bottom bar and coloured status bar show, and every
 * path that opens or closes a page updates them together with the container visibility. The static
 * onLayoutChanged finds the running instance through a weak reference.
 */
package com.amazon.klite;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;

import com.amazon.klite.common.MainActionbar;
import com.amazon.klite.common.NavigationBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;
import unnamed.ArticleDatabase;
import unnamed.ArticleFragment;
import unnamed.BookFragment;
import unnamed.BookTarget;
import unnamed.BuzzArticle;
import unnamed.BuzzConfig;
import unnamed.BuzzFragment;
import unnamed.FragmentSwitcher;
import unnamed.FullBookDownloadManager;
import unnamed.HomeFragment;
import unnamed.LibraryFragment;
import unnamed.Marketplace;
import unnamed.MainActivityBaseFragment;
import unnamed.MessageDialog;
import unnamed.Metrics;
import unnamed.NavBarController;
import unnamed.NavBarItem;
import unnamed.Preferences;
import unnamed.ReadingStreamsLogger;
import unnamed.SettingsFragment;
import unnamed.StoreBrowseFragment;
import unnamed.StoreFragment;
import unnamed.StringUtils2;
import unnamed.TapActionHandler;
import unnamed.ThemePreferences;

/**
 * The main screen: an action bar, one tab fragment at a time above a bottom navigation bar
 * (home, library, store, lite reads when enabled, settings), and an overlay container for store pages,
 * articles and other full screen pages, and a reader container for the open book. Deep links
 * arrive in the intent data and are run once the tabs exist.
 */
public class MainActivity extends Activity implements MainActivityBaseFragment.AttachListener {

    /**
     * How the status bar is drawn: in a colour above the content, or hidden over a full screen
     * page such as the reader.
     */
    public enum SystemUiMode {
        COLORED_STATUS_BAR,
        FULLSCREEN
    }

    /**
     * Receives every touch of the activity before it is dispatched to the views.
     */
    public interface TouchListener {
        void onActivityTouch(Activity activity, MotionEvent ev);
    }

    /**
     * The running main screen, for the layout listeners that call the static onLayoutChanged.
     */
    private static WeakReference<MainActivity> current;

    /** Request code the settings use to start the theme picker. */
    private static final int THEME_REQUEST_CODE = 1;
    /**
     * The Bundle key of the tab history, and the tags by which the overlay and reader fragments
     * are found again after the activity is recreated.
     */
    private static final String TAB_HISTORY_KEY = "MainActivity.tabHistory";
    private static final String OVERLAY_TAG = "MainActivity.overlay";
    private static final String READER_TAG = "MainActivity.reader";

    /**
     * Tab ids serve as the NavBarItem keys and the history entries; createFragmentForTab matches
     * the same strings as literals, so a changed id must change there too.
     */
    public final String homeTabId = "home";
    public final String libraryTabId = "library";
    public final String storeTabId = "store";
    public final String buzzTabId = "buzz";
    public final String settingsTabId = "settings";

    /**
     * Shows one tab fragment in its container; showTab keeps each tab at most once in backStack,
     * oldest first, with the tab on screen last.
     */
    public FragmentSwitcher tabStack;
    /** One of BuzzConfig.Status; decides whether the lite reads tab is shown. */
    public int buzzStatus;
    public MainActionbar actionBar;
    /** Root of the content; its paddings keep the pages clear of the system bars. */
    public ViewGroup contentContainer;
    public NavigationBar navigationBar;
    /**
     * Holds the page above the tabs under OVERLAY_TAG; only the top page is in the container, and
     * stacked pages below it are kept on the fragment back stack.
     */
    private ViewGroup overlayContainer;
    private ViewGroup readerContainer;
    /** The library tab's fragment once it has started, so other screens can refresh it. */
    public LibraryFragment library;
    /**
     * Told of every touch before the views get it; it only watches and cannot consume the event.
     */
    public TouchListener touchListener;
    /**
     * True while the reader shows a book, and showBottomBar and onLayoutChanged keep the bottom
     * bar hidden while it is set; storeOpen is true while the top overlay page is a store page.
     */
    public boolean bookOpen;
    public boolean storeOpen;

    /**
     * The items in the order the bar shows them, rebuilt by buildTabs and searched by key in
     * findTabItem.
     */
    private List<NavBarItem> tabItems;
    /**
     * The last keyboard state onLayoutChanged saw; the bar is only touched when this state
     * changes.
     */
    private boolean keyboardShown;

    private final NavBarController navBarController = new NavBarController() {
        @Override
        public void onItemSelected(NavBarItem selectedItem) {
            showTab(selectedItem.key);
        }

        @Override
        public void onItemActivated(NavBarItem selectedItem) {
            // Tapping the store tab again goes back to the storefront.
            if (storeTabId.equals(selectedItem.key) && tabStack.hasFragment(storeTabId)) {
                ((StoreFragment) tabStack.findFragment(storeTabId))
                        .loadUrl(Marketplace.fromLocale(MainActivity.this).getStorefrontUrl());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView, because the views take
        // their colours from it when they are inflated.
        setTheme(ThemePreferences.isDarkTheme(this) ? R.style.AppTheme_Dark : R.style.AppTheme);
        super.onCreate(savedInstanceState);
        // The screen draws its own action bar (MainActionbar), so the window gets none.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // setContentView comes after requestWindowFeature, which the platform rejects once the
        // content is set.
        setContentView(R.layout.activity_main);
        // Set before any layout listener can call onLayoutChanged; it is a weak reference so the
        // static field does not keep a finished activity in memory.
        current = new WeakReference<>(this);

        contentContainer = (ViewGroup) findViewById(R.id.main_content_container);
        actionBar = (MainActionbar) findViewById(R.id.main_toolbar);
        navigationBar = (NavigationBar) findViewById(R.id.main_navigation_bar);
        overlayContainer = (ViewGroup) findViewById(R.id.main_overlay_container);
        readerContainer = (ViewGroup) findViewById(R.id.main_reader_container);

        // The tab history survives recreation through the bundle; a fresh start begins with an
        // empty history.
        ArrayList<String> history = null;
        if (savedInstanceState != null) {
            history = savedInstanceState.getStringArrayList(TAB_HISTORY_KEY);
        }
        tabStack = new FragmentSwitcher(getFragmentManager(),
                history != null ? history : new ArrayList<String>());

        buzzStatus = BuzzConfig.getStatus(this);
        buildTabs();
        // With no history the library tab opens first; otherwise the tab that was last on screen
        // opens.
        selectTab(tabStack.backStack.isEmpty() ? libraryTabId : tabStack.peekTag());

        // Pages that were open before the activity was recreated come back with their containers.
        final Fragment overlay = getFragmentManager().findFragmentByTag(OVERLAY_TAG);
        // The fragment manager restores the fragments by itself, but not the container visibility
        // or these flags, so they are set from what it restored.
        storeOpen = overlay instanceof StoreBrowseFragment;
        overlayContainer.setVisibility(overlay != null ? View.VISIBLE : View.GONE);
        // The coloured status bar is applied first so that a restored reader can switch to full
        // screen after it.
        applyStatusBarTheme();
        if (getFragmentManager().findFragmentByTag(READER_TAG) != null) {
            readerContainer.setVisibility(View.VISIBLE);
            bookOpen = true;
            actionBar.setVisibility(View.GONE);
            navigationBar.setVisibility(View.GONE);
            setSystemUiMode(SystemUiMode.FULLSCREEN, 0, false);
        }

        // This runs only on a fresh start, so a recreation such as a rotation or theme change
        // neither counts the session again nor reruns the intent.
        if (savedInstanceState == null) {
            Metrics.logAccumulatedEvent(Metrics.Screen.THEME, ThemePreferences.isDarkTheme(this)
                    ? Metrics.EventName.DARK_THEME_SESSION : Metrics.EventName.LIGHT_THEME_SESSION, 1.0, this);
            final Intent intent = getIntent();
            if (intent != null && intent.getBooleanExtra("RecentlyLoggedIn", false)) {
                Metrics.logAccumulatedEvent(Metrics.Screen.LOGIN, Metrics.EventName.LOGIN_INITIALIZATION, 1.0, this);
                // The extra is removed so the login is counted once, even if this intent is read
                // again.
                intent.removeExtra("RecentlyLoggedIn");
            }
            new TapActionHandler(this).handleIntent();
        }
        // Full downloads cut off when the app last ended (or cancelled by a text size change) go on.
        FullBookDownloadManager.getInstance(getApplicationContext()).resumePermanentDownloads();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first, so getIntent returns this intent rather than the one the activity
        // was started with.
        setIntent(intent);
        new TapActionHandler(this).handleIntent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The reference is taken again here so that it points to the instance in the foreground.
        current = new WeakReference<>(this);
        // The user may have turned lite reads on or off in the settings meanwhile.
        updateTabs();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The reference is cleared only when it still points to this instance, so a newer instance
        // that has already taken it stays reachable.
        if (current != null && current.get() == this) {
            current = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The history is copied into an ArrayList, the type the bundle stores, and onCreate reads
        // it back.
        outState.putStringArrayList(TAB_HISTORY_KEY, new ArrayList<>(tabStack.backStack));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The event always goes on to the views, and their result is what this method returns.
        if (touchListener != null) {
            touchListener.onActivityTouch(this, ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The theme picker answers request code 1 with the chosen theme in IsDark; a change is stored
     * and the screen is rebuilt in the new theme.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other requests, a cancelled picker or a missing result leave everything as it is.
        if (requestCode != THEME_REQUEST_CODE || resultCode != RESULT_OK || data == null) {
            return;
        }
        final boolean dark = data.getBooleanExtra("IsDark", false);
        // Choosing the theme already in use changes nothing and does not recreate the screen.
        if (dark == ThemePreferences.isDarkTheme(this)) {
            return;
        }
        Preferences.getInstance(this).setString("kindle_lite_theme_preference", dark ? "dark" : "light");
        Metrics.logAccumulatedEvent(Metrics.Screen.THEME, dark ? Metrics.EventName.THEME_SWITCH_TO_DARK_COUNT
                : Metrics.EventName.THEME_SWITCH_TO_LIGHT_COUNT, 1.0, this);
        // recreate runs onCreate again, and its setTheme call asks ThemePreferences for the theme.
        recreate();
    }

    /**
     * Back goes to the top page first (overlay, then reader), then lets the tab handle it; a tab
     * that has nothing to undo returns to the home tab, and the home tab leaves the app.
     */
    @Override
    public void onBackPressed() {
        final FragmentManager fragmentManager = getFragmentManager();
        final Fragment overlay = fragmentManager.findFragmentByTag(OVERLAY_TAG);
        // An open overlay takes Back even while a book or a tab lies under it.
        if (overlay != null) {
            if (overlay instanceof StoreBrowseFragment) {
                final StoreBrowseFragment page = (StoreBrowseFragment) overlay;
                // A store page goes back in its web history first, and leaves only when there is
                // no history left.
                if (page.webView != null && page.webView.canGoBack()) {
                    page.webView.goBack();
                } else {
                    page.returnToHome();
                }
            } else if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStackImmediate();
            } else {
                animateOut(R.anim.slide_down);
            }
            return;
        }
        // With no overlay, Back closes the book before the tab sees it.
        if (bookOpen) {
            hideReader();
            return;
        }
        // The tab on screen is the last history entry; an empty history gives null, which skips to
        // the checks below.
        Fragment fragment = tabStack.backStack.isEmpty() ? null : tabStack.findFragment(tabStack.peekTag());
        if (fragment instanceof SettingsFragment) {
            // The settings page shown (feedback, about, data and storage) handles Back first and
            // hands it to the settings container, which returns to the page before.
            final Fragment page = fragment.getChildFragmentManager().findFragmentById(R.id.settings_container);
            if (page instanceof MainActivityBaseFragment) {
                fragment = page;
            }
        }
        if (fragment instanceof MainActivityBaseFragment && ((MainActivityBaseFragment) fragment).handleBackPressed()) {
            return;
        }
        // Any tab but the library returns to the library tab first; Back on the library tab, or
        // with no history, goes to the platform, which finishes the activity.
        if (!tabStack.backStack.isEmpty() && !libraryTabId.equals(tabStack.peekTag())) {
            showHomeTab();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onAttached(MainActivityBaseFragment fragment) {
        // The reference is replaced whenever a new library fragment attaches, such as after
        // recreation.
        if (fragment instanceof LibraryFragment) {
            library = (LibraryFragment) fragment;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Tabs
    // ---------------------------------------------------------------------------------------

    /**
     * (Re)builds the navigation bar's items; lite reads is shown only while it is enabled.
     */
    private void buildTabs() {
        // The order added here is the order in the bar; lite reads sits between the store and
        // settings only while it is enabled.
        tabItems = new ArrayList<>();
        tabItems.add(new NavBarItem(this, homeTabId, getString(R.string.main_home),
                R.xml.nav_home, R.xml.nav_home_selected, false));
        tabItems.add(new NavBarItem(this, libraryTabId, getString(R.string.main_library),
                R.xml.nav_library, R.xml.nav_library_selected, false));
        tabItems.add(new NavBarItem(this, storeTabId, getString(R.string.main_store),
                R.xml.nav_store, R.xml.nav_store_selected, false));
        if (buzzStatus == BuzzConfig.Status.ENABLED) {
            tabItems.add(new NavBarItem(this, buzzTabId, getString(R.string.main_buzz),
                    R.xml.nav_buzz, R.xml.nav_buzz_selected, false));
        }
        tabItems.add(new NavBarItem(this, settingsTabId, getString(R.string.actionbar_title_settings),
                R.xml.nav_settings, R.xml.nav_settings_selected, false));
        // The old item views are removed first, so a rebuild does not leave the previous items'
        // views in the bar.
        navigationBar.removeAllViews();
        // The previous selection belongs to the old item list, so nothing is selected until the
        // caller runs selectTab, which onCreate and updateTabs both do right after.
        navBarController.selectedItem = null;
        navigationBar.setItems(this, tabItems, navBarController);
    }

    /**
     * Searches the items one by one by key, and gives null when the tab is not in the bar.
     */
    private NavBarItem findTabItem(String tabId) {
        for (NavBarItem item : tabItems) {
            if (item.key.equals(tabId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Selects the tab in the navigation bar and shows its fragment. A tab that is not shown (lite
     * reads while disabled) leads to the home tab.
     */
    public void selectTab(String tabId) {
        NavBarItem item = findTabItem(tabId);
        // An id not in the bar falls back to the library tab's item; buzz while lite reads is
        // disabled is one example.
        if (item == null) {
            Log.w("MainActivity", "Tab " + tabId + " is not available, showing the home tab.");
            item = findTabItem(libraryTabId);
        }
        navigationBar.select(item);
        // The badge is refreshed only for the lite reads id; after a fallback,
        // updateLiteReadsBadge finds no item and returns.
        if (tabId.equals(buzzTabId)) {
            updateLiteReadsBadge();
        }
    }

    public void showHomeTab() {
        selectTab(libraryTabId);
    }

    /**
     * Shows the tab's fragment, made on first use and kept detached while another tab is shown.
     * The tab moves to the end of the history, so peekTag names the tab on screen.
     */
    private void showTab(String tabId) {
        // The fragment in the container, if any, tells whether the tab is already on screen; in
        // that case no transaction is made.
        final Fragment visible = tabStack.fragmentManager.findFragmentById(tabStack.containerId);
        if (visible == null || !tabId.equals(visible.getTag())) {
            // A tab's fragment is made once and reused on later visits.
            final Fragment fragment = tabStack.hasFragment(tabId)
                    ? tabStack.findFragment(tabId) : createFragmentForTab(tabId);
            tabStack.showFragment(fragment, tabId);
        }
        // Removing and then adding moves the tab to the end without duplicates: history [library,
        // store, home] with store shown gives [library, home, store].
        tabStack.backStack.remove(tabId);
        tabStack.backStack.add(tabId);
    }

    public Fragment createFragmentForTab(String tabId) {
        // The cases are the tab id strings; any other id gets a library fragment.
        switch (tabId) {
            case "store":
                return StoreFragment.newInstance();
            case "buzz":
                return BuzzFragment.newInstance();
            case "settings":
                return SettingsFragment.newInstance();
            case "home":
                return HomeFragment.newInstance();
            case "library":
            default:
                return LibraryFragment.newInstance();
        }
    }

    /**
     * Reads the lite reads status again and rebuilds the tabs when it changed; otherwise the
     * items are restyled, so a theme or text change shows in the bar.
     */
    public void updateTabs() {
        final int status = BuzzConfig.getStatus(this);
        // The current tab is read before buildTabs, which resets the bar's selection.
        final String currentTab = tabStack.backStack.isEmpty() ? libraryTabId : tabStack.peekTag();
        if (status != buzzStatus) {
            buzzStatus = status;
            buildTabs();
            // With lite reads off, its entry leaves the history; if it was the current tab,
            // selectTab finds no item and falls back to the library tab.
            if (status != BuzzConfig.Status.ENABLED) {
                tabStack.backStack.remove(buzzTabId);
            }
            selectTab(currentTab);
            return;
        }
        // The status is unchanged, so only the selection styling is applied again, to the item
        // navBarController holds as selected.
        for (NavBarItem item : tabItems) {
            if (item == navBarController.selectedItem) {
                item.select();
            } else {
                item.deselect();
            }
        }
        updateLiteReadsBadge();
    }

    /**
     * Restyles the lite reads tab and shows on it how many articles were never opened.
     */
    public void updateLiteReadsBadge() {
        final NavBarItem item = findTabItem(buzzTabId);
        // Nothing is done while lite reads is not in the bar or its item has no label view.
        if (item == null || item.label == null) {
            return;
        }
        if (item == navBarController.selectedItem) {
            item.select();
        } else {
            item.deselect();
        }
        // Every article is read from the database on each call, and one with no last opened date
        // counts as unopened: three unopened articles give the tab name followed by (3), and none
        // give the name alone.
        int unopened = 0;
        for (BuzzArticle article : ArticleDatabase.getInstance(this).getAllArticles()) {
            if (article.lastOpenedDate == null) {
                unopened++;
            }
        }
        item.label.setText(unopened > 0 ? item.tabName + " (" + unopened + ")" : item.tabName);
    }

    // ---------------------------------------------------------------------------------------
    // Chrome
    // ---------------------------------------------------------------------------------------

    public void setActionBarTitle(String title) {
        actionBar.setTitle(title);
    }

    /**
     * Shows or hides the action bar's back (home) button.
     */
    public void setShowHome(boolean showHome) {
        actionBar.setHomeEnabled(showHome);
    }

    /**
     * The small text beside the title, such as the last update time; empty hides it.
     */
    public void setSubtitle(String subtitle) {
        actionBar.setLastUpdatedTimeText(subtitle);
        actionBar.setLastUpdatedTimeVisible(!StringUtils2.isEmpty(subtitle));
    }

    public void showActionBar() {
        actionBar.setVisibility(View.VISIBLE);
    }

    public void showBottomBar() {
        // The bar stays hidden while the keyboard is up or a book is open, whichever caller asks.
        navigationBar.setVisibility(keyboardShown || bookOpen ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns the action bar to its plain state: shown, without the tab specific controls.
     */
    public void updateActionBar() {
        showActionBar();
        actionBar.setSearchEnabled(false);
        actionBar.setShareEnabled(false);
        actionBar.setBookmarkButton(false, null, null);
        actionBar.setLoginButton(false, null, null);
        setSubtitle("");
    }

    public void applyStatusBarTheme() {
        final boolean dark = ThemePreferences.isDarkTheme(this);
        // The colour follows isDarkTheme and the dark icons follow isLightTheme, each asked
        // separately.
        setSystemUiMode(SystemUiMode.COLORED_STATUS_BAR,
                dark ? R.color.statusBarColorDark : R.color.statusBarColorLight,
                ThemePreferences.isLightTheme(this));
    }

    /**
     * @param colorId the status bar colour resource, used in COLORED_STATUS_BAR
     * @param lightStatusBar dark status bar icons, for a light colour
     */
    public void setSystemUiMode(SystemUiMode mode, int colorId, boolean lightStatusBar) {
        final Window window = getWindow();
        final View decorView = window.getDecorView();
        // Full screen uses neither colorId nor lightStatusBar; the callers pass 0 and false.
        if (mode == SystemUiMode.FULLSCREEN) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            return;
        }
        // The full screen flag set for the reader is cleared, and the window must draw the system
        // bar backgrounds for the status bar colour to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(colorId));
        // setSystemUiVisibility replaces all flags, so the full screen ones set earlier are
        // dropped; light status bar icons exist only from API 23, so older versions keep the
        // default icons.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (lightStatusBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }

    /**
     * Records the screen for reading streams as the one being left, as the fragments do in
     * onPause.
     */
    public void setCurrentScreen(ReadingStreamsLogger.Screen screen) {
        ReadingStreamsLogger.getInstance(this).recordScreen(screen);
    }

    /**
     * Called from global layout listeners of pages with text fields: while the soft keyboard
     * covers a quarter of the screen or more the bottom bar is hidden, so it does not ride on the
     * keyboard.
     */
    public static void onLayoutChanged() {
        // Returns without doing anything when no instance is running or its layout is not set up
        // yet.
        final MainActivity activity = current != null ? current.get() : null;
        if (activity == null || activity.contentContainer == null) {
            return;
        }
        final View root = activity.contentContainer.getRootView();
        final Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        final int rootHeight = root.getHeight();
        // The part of the window that is not visible is taken as the keyboard: with a root 2000 px
        // high and a visible frame 1400 px high, 600 exceeds 500, so the keyboard counts as shown.
        final boolean shown = rootHeight - visible.height() > rootHeight / 4;
        // Visibility changes only when the state flips, and an open book keeps the bar hidden when
        // the keyboard goes.
        if (shown != activity.keyboardShown) {
            activity.keyboardShown = shown;
            activity.navigationBar.setVisibility(!shown && !activity.bookOpen ? View.VISIBLE : View.GONE);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Content
    // ---------------------------------------------------------------------------------------

    public void openBook(String asin, boolean sample) {
        openBook(new BookTarget(asin, sample));
    }

    /**
     * Opens the book in the reader above the tabs. The reader gets the book under "BookID".
     */
    public void openBook(BookTarget target) {
        // A store page above the tabs is closed first so the reader is not left under it.
        if (storeOpen) {
            closeStore(R.anim.slide_down);
        }
        final Fragment reader = BookFragment.newInstance(target);
        // Replacing under the reader tag drops any book already open; allowing state loss lets the
        // call work after the state was saved, but the transaction then does not survive a
        // restore.
        getFragmentManager().beginTransaction()
                .replace(R.id.main_reader_container, reader, READER_TAG)
                .commitAllowingStateLoss();
        readerContainer.setVisibility(View.VISIBLE);
        // A sample is reported as not an ebook.
        onBookOpened(target.asin, !target.sample);
    }

    /**
     * A book was opened (from the library or from a store page): the tab chrome goes away while
     * it is read.
     */
    public void onBookOpened(String asin, boolean isEbook) {
        Log.i("MainActivity", "Book opened: " + asin + (isEbook ? "" : " (sample)"));
        // Sets the same state that onCreate applies when it restores a reader.
        bookOpen = true;
        actionBar.setVisibility(View.GONE);
        navigationBar.setVisibility(View.GONE);
        setSystemUiMode(SystemUiMode.FULLSCREEN, 0, false);
    }

    /**
     * Closes the reader and brings the tab chrome back.
     */
    public void hideReader() {
        final Fragment reader = getFragmentManager().findFragmentByTag(READER_TAG);
        if (reader != null) {
            getFragmentManager().beginTransaction().remove(reader).commitAllowingStateLoss();
        }
        // The container is hidden even when no book was open, but the chrome is touched only while
        // bookOpen is set.
        readerContainer.setVisibility(View.GONE);
        if (!bookOpen) {
            return;
        }
        // Cleared before showBottomBar, which would otherwise keep the bar hidden.
        bookOpen = false;
        showActionBar();
        showBottomBar();
        applyStatusBarTheme();
    }

    /**
     * @param storeTab true shows the page in the store tab, false on a store page above the tabs
     * @param source the screen the link came from
     */
    public void openUrl(String url, boolean storeTab, Metrics.Screen source) {
        // source is only used for the log line in openPage.
        if (storeTab) {
            openInStoreTab(url);
        } else {
            openPage(null, null, url, source);
        }
    }

    public void openInStoreTab(String url) {
        // The pages above the tabs are closed first so the store tab is visible.
        if (storeOpen) {
            closeStore(R.anim.slide_down);
        }
        if (bookOpen) {
            hideReader();
        }
        // The cast on the next line relies on selectTab having brought up the store fragment.
        selectTab(storeTabId);
        ((StoreFragment) tabStack.findFragment(storeTabId)).loadUrl(url);
    }

    /**
     * Opens a store page above the tabs for the first of: a book's ASIN, a browse node, a URL.
     */
    public void openPage(String asin, String browseNode, String url, Metrics.Screen source) {
        final StoreBrowseFragment page;
        // StringUtils2.isEmpty decides which argument counts; url is used when both of the others
        // are empty.
        if (!StringUtils2.isEmpty(asin)) {
            page = StoreBrowseFragment.newAsinInstance(asin);
        } else if (!StringUtils2.isEmpty(browseNode)) {
            page = StoreBrowseFragment.newBrowseNodeInstance(browseNode);
        } else {
            page = StoreBrowseFragment.newSeeMoreInstance(url);
        }
        Log.i("MainActivity", "Opening a store page from " + source);
        // The book is closed so the page does not open under the reader.
        if (bookOpen) {
            hideReader();
        }
        showOverlay(page, false);
    }

    /**
     * Slides the store page out with the given animation.
     */
    public void closeStore(int animation) {
        if (!storeOpen) {
            return;
        }
        // Cleared before the animation, so a second call while it plays does nothing.
        storeOpen = false;
        animateOut(animation);
    }

    /**
     * Opens the articles in the article reader above the lite reads tab, at the given position.
     *
     * @param stacked true keeps the article now shown under the new one, so back returns to it
     * @param callback told once the reader is shown, may be null
     */
    public void openArticle(List<BuzzArticle> articles, int position, boolean stacked,
                            BuzzFragment.RefreshCallback callback) {
        final ArticleFragment fragment = ArticleFragment.newInstance(articles, position, callback);
        showOverlay(fragment, stacked);
        // showOverlay has already run its transaction, so the callback hears of success with the
        // reader attached.
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * Opens a page of the reader (the text size screen, the end of a sample) above it.
     */
    public void openOverReader(Fragment page) {
        // Raises the overlay container above its sibling views so the page is drawn over the
        // reader.
        overlayContainer.bringToFront();
        showOverlay(page, false);
    }

    private void showOverlay(Fragment fragment, boolean stacked) {
        // storeOpen follows the newest page, so an article that replaces a store page clears it.
        storeOpen = fragment instanceof StoreBrowseFragment;
        // A slide out still playing is cancelled before the container is shown again.
        overlayContainer.clearAnimation();
        overlayContainer.setVisibility(View.VISIBLE);
        final android.app.FragmentTransaction transaction = getFragmentManager().beginTransaction()
                .replace(R.id.main_overlay_container, fragment, OVERLAY_TAG);
        if (stacked) {
            // Stacked pages go on the fragment back stack, which onBackPressed pops one at a time.
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
        // Runs the replace now, so the page's view exists before the slide up starts and before
        // the callers go on.
        getFragmentManager().executePendingTransactions();
        // Only a page over the tabs slides up; a stacked page appears in place over the page
        // already shown.
        if (!stacked) {
            overlayContainer.startAnimation(android.view.animation.AnimationUtils.loadAnimation(this, R.anim.slide_up));
        }
    }

    /**
     * Plays the animation on the page above the tabs, then removes the page (with any pages
     * stacked under it), unless another page was opened meanwhile.
     */
    public void animateOut(int animation) {
        final FragmentManager fragmentManager = getFragmentManager();
        // The page on top now, which is compared again when the animation ends.
        final Fragment leaving = fragmentManager.findFragmentByTag(OVERLAY_TAG);
        AppUtils.startAnimationWithVisibility(this, overlayContainer, animation, View.GONE,
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation a) {
                    }

                    @Override
                    public void onAnimationEnd(Animation a) {
                        // Nothing is removed once the activity is going away, or when another page
                        // has replaced this one during the animation.
                        if (isFinishing() || isDestroyed()
                                || fragmentManager.findFragmentByTag(OVERLAY_TAG) != leaving) {
                            return;
                        }
                        // A null name with the inclusive flag pops every stacked entry; the page
                        // left after that was never on the back stack, so it is removed by hand.
                        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        final Fragment overlay = fragmentManager.findFragmentByTag(OVERLAY_TAG);
                        if (overlay != null) {
                            fragmentManager.beginTransaction().remove(overlay).commitAllowingStateLoss();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation a) {
                    }
                });
    }
}
