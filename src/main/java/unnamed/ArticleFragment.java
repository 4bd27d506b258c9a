/*
 * Shows a horizontally paged reader with one article per page, switching between the full list and
 * a bookmarked-only subset according to connectivity. newInstance builds both lists and their
 * asin-to-index maps, onCreate picks which list is visible and builds the adapter, and
 * onCreateView wires the pager, snap helper and action bar. Snapping to a new page goes through
 * the scroll listener into the read timer, whose current article drives the share and bookmark
 * buttons. onResume registers a connectivity receiver that swaps the visible list and re-scrolls
 * to the same article, and onPause unregisters it and stops the read timer.
 */
package unnamed;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ToggleButton;

import com.amazon.klite.MainActivity;
import com.amazon.klite.R;
import com.amazon.klite.buzz.article.InterceptableRecyclerView;
import com.amazon.klite.common.MainActionbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ArticleFragment extends Fragment {

    /**
     * Highest scroll percentage reported for the current article; it is reset to 0 on each page
     * change and handed to the read timer when reading stops.
     */
    public int viewedPosition;
    List<BuzzArticle> articles;
    List<BuzzArticle> cachedArticles;
    BuzzArticleAdapter adapter;
    InterceptableRecyclerView pager;
    public Map<String, Integer> indexByAsin;
    Map<String, Integer> cachedIndexByAsin;
    /**
     * Holds either articles or cachedArticles; pager positions are looked up here, so the
     * adapter's contents and visibleIndexByAsin must always describe this same list.
     */
    List<BuzzArticle> visibleArticles;
    /**
     * Index map paired with visibleArticles; its positions are only valid for whichever list is
     * currently visible.
     */
    Map<String, Integer> visibleIndexByAsin;
    private int initialPosition;
    /**
     * Index into visibleArticles of the page last snapped to, used to restart reading on resume
     * and to build the resume link after login.
     */
    private int currentPosition;
    public ArticleReadTimer shareHelper;
    public BuzzFragment.RefreshCallback listener;
    private MainActionbar actionBar;
    private ArticleArchiver bookmarks;
    private LinearLayoutManager layoutManager;
    private BroadcastReceiver connectivityReceiver;
    /**
     * Last connectivity state seen; the receiver compares against it so it only reacts to an
     * actual change.
     */
    boolean offline;

    public ArticleFragment() {
        viewedPosition = 0;
    }

    /**
     * Builds both index maps in one pass: every asin maps to its index in articles, and bookmarked
     * items are also appended to cachedArticles with their index there. For example [A, B*, C*]
     * (starred = bookmarked) gives indexByAsin {A:0, B:1, C:2} and cachedIndexByAsin {B:0, C:1}.
     * With duplicate asins the map keeps the last index.
     */
    public static ArticleFragment newInstance(List<BuzzArticle> articles, int initialPosition,
                                              BuzzFragment.RefreshCallback listener) {
        ArticleFragment instance = new ArticleFragment();

        instance.articles = articles;

        instance.cachedArticles = new ArrayList<>();
        instance.indexByAsin = new HashMap<>();
        instance.cachedIndexByAsin = new HashMap<>();
        for (int i = 0; i < articles.size(); i++) {
            BuzzArticle item = articles.get(i);
            instance.indexByAsin.put(item.asin, i);

            if (item.isBookmarked) {
                instance.cachedArticles.add(item);
                instance.cachedIndexByAsin.put(item.asin, instance.cachedArticles.size() - 1);
            }
        }

        // The full list is assigned by reference, not copied, and stays visible unless onCreate
        // starts offline.
        instance.visibleArticles = articles;
        instance.visibleIndexByAsin = instance.indexByAsin;
        instance.initialPosition = initialPosition;
        instance.currentPosition = initialPosition;
        instance.shareHelper = new ArticleReadTimer(instance.getActivity());
        instance.listener = listener;
        instance.bookmarks = ArticleArchiver.getInstance(instance.getActivity());

        return instance;
    }

    /**
     * Updates the share button for the shown article.
     */
    private void updateShare() {
        // The shown article comes from the read timer, so nothing is updated until one exists.
        if (shareHelper == null) {
            return;
        }

        BuzzArticle shownArticle = shareHelper.article;
        ArticleManager manager = ArticleManager.getInstance(getActivity());
        boolean isArticleMissing = manager.isMissing(shownArticle);

        String KEY_REMOTE_BUZZ_SHARE_ENABLED = "SettingsFragment.buzz_share_feature_remote_enabled";
        boolean modelFlag = Preferences.getGlobalInstance(getActivity()).getBoolean(KEY_REMOTE_BUZZ_SHARE_ENABLED, false);
        // Sharing needs both the preference flag, which is false when unset, and an article the
        // manager does not report as missing.
        actionBar.setShareEnabled(modelFlag && !isArticleMissing);

        // The shared text embeds an https link whose path is the action's authority and whose
        // query is added by the action from the article's asin and batch id.
        Action shared = new OpenBuzzAction(shownArticle.asin, shownArticle.batchId);
        Uri.Builder uriBuilder = new Uri.Builder()
                .scheme("https")
                .authority("reader-app.example")
                .appendPath(shared.authority);
        uriBuilder = shared.appendQueryParams(uriBuilder);
        String message = String.format(getString(R.string.buzz_share_message), shownArticle.title, uriBuilder.build());
        actionBar.setShareOnClickListener(message);
    }

    /**
     * Updates the Bookmark Button for any metadata changes.
     */
    final void updateBookmark() {
        // Like updateShare, this relies on the read timer's current article.
        if (shareHelper == null) {
            return;
        }

        final BuzzArticle shownArticle = shareHelper.article;
        ArticleManager manager = ArticleManager.getInstance(getActivity());
        boolean isArticleMissing = manager.isMissing(shownArticle);

        // Offline or missing articles get a disabled button with its click listener and
        // accessibility delegate cleared.
        if (!NetworkUtils.isOnline(getActivity()) || isArticleMissing) {
            actionBar.setBookmarkButton(false, (View.OnClickListener) null, (View.AccessibilityDelegate) null);
        } else {
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A ToggleButton has already flipped by the time onClick runs, so isChecked is
                    // the new state: checked queues the article in the archiver and unchecked
                    // discards it. The description and the selection event then announce the new
                    // state.
                    ToggleButton bookmark = ((ToggleButton) v);

                    if (bookmark.isChecked()) {
                        bookmarks.enqueue(shownArticle, null);
                        v.setContentDescription(getActivity().getString(R.string.buzz_bookmark_checked_description));
                    } else {
                        bookmarks.discard(shownArticle);
                        v.setContentDescription(getActivity().getString(R.string.buzz_bookmark_unchecked_description));
                    }
                    v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
                }
            };

            // Initialize the AccessibilityDelegate to post the toggle state as action.
            View.AccessibilityDelegate delegate = new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    // Clearing the class name and checkable flag stops the node from being
                    // presented as a toggle, so only the description and the custom action below
                    // are exposed.
                    info.setClassName(null);
                    info.setCheckable(false);
                    info.setContentDescription(getActivity().getString(R.string.buzz_bookmark_description));

                    // AccessibilityAction only exists from API 21, so older devices get just the
                    // description.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Set the action which publishes the state of the bookmark icon.
                        String description = getActivity().getString(
                                ((ToggleButton) host).isChecked() ? R.string.buzz_bookmark_uncheck_action
                                        : R.string.buzz_bookmark_check_action);
                        info.addAction(
                                new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, description));
                    }
                }
            };
            // After enabling, the button shows as checked if a download is queued or the article
            // is already bookmarked.
            actionBar.setBookmarkButton(true, clickListener, delegate);
            // sync state
            actionBar.setBookmarkButtonChecked(bookmarks.isPending(shownArticle) || shownArticle.isBookmarked);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        offline = !NetworkUtils.isOnline(getActivity());

        // On an offline start, the bookmarked list is used only if the starting article is in it,
        // and the position is translated. For example, starting at C (index 2) in [A, B*, C*]
        // becomes index 1 of the cached list. A non-bookmarked start article keeps the full list.
        if (offline) {
            if (!cachedArticles.isEmpty()) {
                BuzzArticle current = articles.get(initialPosition);
                if (cachedIndexByAsin.containsKey(current.asin)) {
                    visibleArticles = cachedArticles;
                    visibleIndexByAsin = cachedIndexByAsin;
                    initialPosition = visibleIndexByAsin.get(current.asin);
                    currentPosition = initialPosition;
                }
            }
        }

        // With nothing to show, neither the read timer nor the adapter is started.
        if (CollectionUtils.isEmpty(visibleArticles)) {
            return;
        }

        // start timer for initial article
        shareHelper.startReading(visibleArticles.get(initialPosition));
        adapter = new BuzzArticleAdapter(getActivity(), this, visibleArticles,
                new BuzzArticleAdapter.ScrollPercentListener() {
                    @Override
                    public void onPercentageChanged(int percentage) {
                        // Keeps the maximum, so scrolling back up never lowers the recorded
                        // progress for this article.
                        viewedPosition = Math.max(percentage, viewedPosition);
                    }
                }, new RefreshCallback() {
                    @Override
                    public void onRefresh() {
                        // A refresh disables share and bookmark until the next page change runs
                        // updateShare and updateBookmark again.
                        actionBar.setShareEnabled(false);
                        actionBar.setBookmarkButton(false, (View.OnClickListener) null, (View.AccessibilityDelegate) null);
                        // A refresh also fetches the blacklist again.
                        BuzzSyncHelper.fetchBlacklist(getActivity(), null);
                    }
                }, new RelatedArticleListener() {
                    @Override
                    public void onRelatedArticleClick(BuzzArticle item) {
                        Metrics.logAccumulatedEvent(Metrics.Screen.SHORT_FORM_CONTENT,
                                Metrics.EventName.RELATED_ARTICLE_SHOVELER_CLICK, 1.0, getActivity());

                        // is article cached locally?
                        if (visibleIndexByAsin.containsKey(item.asin)) {
                            // The related article is already in the visible list, so the pager
                            // jumps to its page in place.
                            pager.scrollToPosition(visibleIndexByAsin.get(item.asin));
                        } else {
                            // Otherwise the article is looked up by asin among all stored
                            // articles, and a new reader is opened on that full list at its index.
                            // If it is not found, nothing happens.
                            MainActivity activity = ((MainActivity) getActivity());
                            ArticleManager manager = ArticleManager.getInstance(activity);
                            List<BuzzArticle> all = manager.store.getAllArticles();

                            for (int i = 0; i < all.size(); i++) {
                                BuzzArticle target = all.get(i);
                                if (target.asin.equals(item.asin)) {
                                    activity.openArticle(all, i, true, null);
                                    break;
                                }
                            }
                        }
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        View root = inflater.inflate(R.layout.buzz_article_view_container, parent, false);

        // Adjust padding for translucent system bar.
        if (Build.VERSION.SDK_INT <= 19) {
            AppUtils.applySystemBarPadding(root, getActivity(), true);
        }

        actionBar = (MainActionbar) root.findViewById(R.id.article_action_bar);
        pager = (InterceptableRecyclerView) root.findViewById(R.id.article_view_pager);

        // This check is evaluated on every scroll request, so connectivity or bookmark changes
        // take effect without replacing the layout manager.
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public boolean canScrollHorizontally() {
                // Paging is only allowed while online or when the shown article is bookmarked.
                return super.canScrollHorizontally() && (NetworkUtils.isOnline(getActivity()) || shareHelper.article.isBookmarked);
            }
        };

        pager.setLayoutManager(layoutManager);
        pager.setAdapter(adapter);
        // The adapter is set first so the start position exists when the pager scrolls to it.
        pager.scrollToPosition(initialPosition);

        final PagerSnapHelper snapHelper = new PagerSnapHelper();
        // Attach the snap helper to the pager.
        snapHelper.attachToRecyclerView(pager);
        pager.setScrollChangeListener(new InterceptableRecyclerView.ScrollChangeListener() {
            // -1 means no page has been seen yet, so the first snapped page always fires the
            // callback.
            private int lastPosition = -1;
            private ArticleCallback articleCallback = new ArticleCallback() {
                @Override
                public void onArticle(BuzzArticle article) {
                    // Update ArticleReadTimer's stop reading and start reading once the call-back is
                    // received.
                    ArticleReadTimer readHelper = shareHelper;
                    // The timer restarts only for a different article. The first callback for the
                    // initial article, whose timing began in onCreate or onResume, therefore keeps
                    // that session running, while viewedPosition is reset either way.
                    boolean hasArticleChanged = !readHelper.article.equals(article);
                    if (hasArticleChanged) {
                        readHelper.stopReading(ArticleFragment.this.viewedPosition);
                        readHelper.startReading(article);
                    }

                    viewedPosition = 0;
                    updateShare();
                    updateBookmark();
                }
            };

            @Override
            public void onScrollChanged() {
                RecyclerView.LayoutManager manager = pager.getLayoutManager();
                // The position stays -1 when there is no layout manager or no snapped view, and
                // the check below ignores that case.
                int position = -1;
                if (manager != null) {
                    View snapView = snapHelper.findSnapView(manager);
                    if (snapView != null) {
                        position = manager.getPosition(snapView);
                    }
                }
                // Only a valid position different from the last one counts, so repeated scroll
                // events on the same page do nothing.
                boolean hasPositionChanged = position != -1 && lastPosition != position;
                if (hasPositionChanged) {
                    // Invoke article call-backs whenever an article has been scrolled so that other
                    // UI elements can be updated as needed.
                    BuzzArticle currentArticle = visibleArticles.get(position);
                    articleCallback.onArticle(currentArticle);
                    lastPosition = position;
                    currentPosition = position;
                }
            }
        });

        actionBar.setVisibility(View.VISIBLE);
        actionBar.setTitle(getString(R.string.main_buzz));
        actionBar.setHomeEnabled(true);

        MapAccountHelper.LoginCallback cb = new MapAccountHelper.LoginCallback() {
            @Override
            public void onCancel() {
                // No-op.
            }

            @Override
            public void onSuccess(String code, boolean isAnonUser) {
                Metrics.logAccumulatedEvent(Metrics.Screen.SHORT_FORM_CONTENT, Metrics.EventName.ARTICLE_LOGIN, 1.0, getActivity());
                // currentPosition indexes visibleArticles, so the resume link points at the page
                // on screen when login finished.
                BuzzArticle scrolledArticle = visibleArticles.get(currentPosition);
                Uri resume = new OpenBuzzAction(scrolledArticle.asin, scrolledArticle.batchId).buildUri();

                MapAccountHelper.routeAfterLogin(getActivity(), code, resume, isAnonUser, true, true,
                        MapAccountHelper.getCor(getActivity()));
            }

            @Override
            public void onError(final int errorCode, final String message) {
                AppUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only error code 200 marks the dialog as returnable.
                        boolean returnable = errorCode == 200;
                        MapAccountHelper.showErrorDialog(getActivity(), message, returnable, 0);
                    }
                });
            }
        };

        boolean isAnonymous = MapAccountHelper.isAnonymousUser(getActivity());
        actionBar.setLoginButton(isAnonymous, getActivity(), cb);
        // Both updates need actionBar, so they can only run after it has been found above.
        updateShare();
        updateBookmark();
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detach the adapter from the pager.
        pager.setAdapter(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is null before the first onResume; each one registered there is
        // unregistered here.
        if (connectivityReceiver != null) {
            getActivity().unregisterReceiver(connectivityReceiver);
        }
        if (shareHelper != null) {
            // Stops timing with the furthest scroll percentage reached on the current page.
            shareHelper.stopReading(viewedPosition);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver acts only when connectivity actually flipped and the new state allows
        // paging (online, or the shown article bookmarked); otherwise it just records the state.
        // Going offline rebuilds the bookmarked list from the current flags, and going online
        // restores the full list.
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isOffline = !NetworkUtils.isOnline(getActivity());
                if (offline != isOffline
                        && (NetworkUtils.isOnline(getActivity()) || shareHelper.article.isBookmarked)) {
                    if (isOffline) {
                        cachedArticles = new ArrayList<>();
                        cachedIndexByAsin = new HashMap<>();
                        for (int i = 0; i < articles.size(); i++) {
                            BuzzArticle item = articles.get(i);
                            if (item.isBookmarked) {
                                cachedArticles.add(item);
                                cachedIndexByAsin.put(item.asin, cachedArticles.size() - 1);
                            }
                        }
                        visibleArticles = cachedArticles;
                        visibleIndexByAsin = cachedIndexByAsin;
                    } else {
                        visibleArticles = articles;
                        visibleIndexByAsin = indexByAsin;
                    }

                    // The adapter's own list is refilled in place, then the pager scrolls to the
                    // shown article's index in the new list. Going offline, the condition above
                    // guarantees that article is bookmarked and so present. For example, C at
                    // index 2 in [A, B*, C*] moves to index 1.
                    adapter.articles.clear();
                    adapter.articles.addAll(visibleArticles);
                    adapter.notifyDataSetChanged();
                    BuzzArticle current = shareHelper.article;
                    int position = visibleIndexByAsin.get(current.asin);
                    pager.scrollToPosition(position);
                    updateBookmark();
                }

                // The state is recorded even when no swap happened, so the next broadcast compares
                // against the latest connectivity.
                offline = isOffline;
            }
        };

        // A new receiver is registered on every resume, which is why onPause must unregister it.
        IntentFilter filter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(connectivityReceiver, filter);

        if (CollectionUtils.isEmpty(visibleArticles)) {
            return;
        }

        if (shareHelper == null) {  // this must be previously set in newInstance
            shareHelper = new ArticleReadTimer(getActivity());
        }

        // Resumes timing the page last snapped to, pairing with the stop in onPause.
        shareHelper.startReading(visibleArticles.get(currentPosition));
    }

    public interface RelatedArticleListener {
        void onRelatedArticleClick(BuzzArticle item);
    }

    public interface RefreshCallback {
        void onRefresh();
    }

    /**
     * Called by the scroll listener with the article at each newly snapped page.
     */
    interface ArticleCallback {
        void onArticle(BuzzArticle article);
    }
}
