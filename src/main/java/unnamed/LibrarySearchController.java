/*
 * Runs the library search bar: it enters and leaves search mode, feeds typed text to the
 * LibraryManager as a query, and shows or hides the cursor together with the soft keyboard.
 * searchActive is the shared state. The touch, click, editor and activity-touch handlers all read
 * it, and updateSearchState is the one place that changes it, logging metrics and toggling the
 * sort/filter bar, pull-to-refresh, and the back and clear buttons. Typed text reaches the manager
 * only while search is active. saveState and restoreState carry the active flag and the query
 * across recreation.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.klite.MainActivity;
import com.amazon.klite.R;
import com.amazon.klite.common.SVGPathImageView;

public final class LibrarySearchController {
    /**
     * Null query used when search is switched off, the same value resetSearch in LibraryAdapter
     * uses to clear the search.
     */
    private static final String emptyQuery = null;
    private LibraryAdapter adapter;
    private SVGPathImageView backButton;
    private MainActivity activity;
    private RelativeLayout searchBarContainer;
    private EditText searchBar;
    private Button clearButton;
    private View sortFilterInfoContainer;
    private ImageView sortFilterIcon;
    private LibraryFragment fragment;
    private EmptyStateView libraryFilter;
    boolean searchActive;
    private LibraryManager collection;
    private boolean cursorVisible;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Installed on the activity by the constructor. While search is active and the bar has focus,
     * a touch-down anywhere outside the search bar container hides the cursor and keyboard.
     */
    private MainActivity.TouchListener touchListener = new MainActivity.TouchListener() {
        @Override
        public final void onActivityTouch(Activity activity, MotionEvent ev) {
            if (!LibrarySearchController.this.searchActive) {
                return;
            }
            // A null event is ignored; action 0 is ACTION_DOWN, so moves and ups fall through.
            if (ev != null) {
                if (ev.getAction() != 0) {
                    return;
                }
                View focus = activity.getCurrentFocus();
                if (!LibrarySearchController.this.searchBar.equals(focus)) {
                    return;
                }
                Rect rect = new Rect();
                LibrarySearchController.this.searchBarContainer.getGlobalVisibleRect(rect);
                // Raw screen coordinates are compared with the container's global visible
                // rectangle, so a touch inside the container keeps the keyboard up.
                if (!rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    LibrarySearchController.this.setCursorVisible(false);
                }
            }
        }
    };

    public LibrarySearchController(MainActivity activity2, EmptyStateView libraryFilter2, LibraryAdapter adapter2, LibraryManager collection2, LibraryFragment fragment2, View view) {
        this.activity = activity2;
        this.adapter = adapter2;
        this.libraryFilter = libraryFilter2;
        this.collection = collection2;
        this.fragment = fragment2;
        // Overwrites any touch listener the activity already had.
        this.activity.touchListener = this.touchListener;
        this.swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_to_refresh);
        this.searchBarContainer = (RelativeLayout) view.findViewById(R.id.library_search_bar_container);
        this.searchBar = (EditText) view.findViewById(R.id.library_search_bar);
        // While the sort/filter panel is shown, a touch only hides the cursor. Otherwise a
        // touch-up (action 1) enters search mode the first time, and later re-shows a hidden
        // cursor. Returning false lets the EditText still handle the touch itself.
        this.searchBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                if (LibrarySearchController.this.fragment.sortFilterView.shown) {
                    LibrarySearchController.this.setCursorVisible(false);
                } else if (event.getAction() == 1) {
                    if (!LibrarySearchController.this.searchActive) {
                        LibrarySearchController.this.setSearchActive(true);
                    } else if (!LibrarySearchController.this.cursorVisible) {
                        LibrarySearchController.this.setCursorVisible(true);
                    }
                }
                return false;
            }
        });
        // Repeats the touch handler's logic, but only when accessibility is enabled; otherwise
        // clicks are ignored here.
        this.searchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (LibrarySearchController.this.fragment.sortFilterView.shown) {
                    LibrarySearchController.this.setCursorVisible(false);
                } else if (!AccessibilityUtils.isAccessibilityEnabled(LibrarySearchController.this.activity)) {
                    return;
                } else {
                    if (!LibrarySearchController.this.searchActive) {
                        LibrarySearchController.this.setSearchActive(true);
                    } else if (!LibrarySearchController.this.cursorVisible) {
                        LibrarySearchController.this.setCursorVisible(true);
                    }
                }
            }
        });
        this.searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button shows only for non-empty text in search mode; visibility 0 is
                // VISIBLE and 8 is GONE.
                boolean hasSearch = LibrarySearchController.this.searchActive && s.length() > 0;
                LibrarySearchController.this.clearButton.setVisibility(hasSearch ? 0 : 8);
                // Empty-state views are allowed whenever the text is empty, even outside search.
                LibrarySearchController.this.libraryFilter.showEmptyStates = s.length() == 0;
                // When updateSearchState leaves search, it sets the text after searchActive is
                // already false, so that text never reaches the manager.
                if (LibrarySearchController.this.searchActive) {
                    LibrarySearchController.this.applySearchQuery(s.toString());
                }
            }

            @Override
            public final void afterTextChanged(Editable s) {
            }
        });
        this.searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView v, int id, KeyEvent event) {
                // Action id 3 is IME_ACTION_SEARCH and key code 66 is Enter on a key-down. Either
                // one hides the cursor and keyboard, and false is returned so default handling
                // still runs.
                boolean isDoneAction = id == 3;
                boolean isEnterKey = event != null && event.getAction() == 0 && event.getKeyCode() == 66;
                if (isDoneAction || isEnterKey) {
                    LibrarySearchController.this.setCursorVisible(false);
                }
                return false;
            }
        });
        this.backButton = (SVGPathImageView) view.findViewById(R.id.library_search_back_button);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                LibrarySearchController.this.setSearchActive(false);
            }
        });
        this.clearButton = (Button) view.findViewById(R.id.library_search_clear_text_button);
        this.clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Setting empty text goes through onTextChanged, which in search mode applies the
                // empty query and hides this button.
                LibrarySearchController.this.searchBar.setText("");
                LibrarySearchController.this.libraryFilter.updateVisibility(true);
            }
        });
        this.sortFilterIcon = (ImageView) view.findViewById(R.id.library_sort_filter_icon);
        this.sortFilterInfoContainer = view.findViewById(R.id.library_sort_filter_info_toolbar_container);
    }

    /**
     * Sets the query and reloads, then shows the empty-state view only when the manager reports
     * zero items in total.
     */
    private void applySearchQuery(String terms) {
        LibraryAdapter adapter = this.adapter;
        adapter.collection.setSearchQuery(terms);
        adapter.collection.reload(true);
        this.libraryFilter.updateVisibility(this.collection.getTotalCount() == 0);
    }

    /**
     * When search is inactive the bundle stays empty, so restoring it leaves search off with a
     * null query.
     */
    public final Bundle saveState() {
        Bundle outState = new Bundle();
        if (this.searchActive) {
            outState.putBoolean("isSearchActive", true);
            Editable editable = this.searchBar.getText();
            outState.putString("searchTerms", editable == null ? null : editable.toString());
        }
        return outState;
    }

    public final void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Passes false for the cursor flag, so restoration never reopens the keyboard.
            updateSearchState(savedInstanceState.getBoolean("isSearchActive", false), savedInstanceState.getString("searchTerms", null), false);
        }
    }

    /**
     * Samples stay hidden in the manager for the whole search session. Entering search starts with
     * an empty query and shows the cursor; leaving passes the null query and hides it.
     */
    public final void setSearchActive(boolean active) {
        this.collection.setHideSamples(active);
        updateSearchState(active, active ? "" : emptyQuery, active);
    }

    private void updateSearchState(boolean active, String query, boolean isActive) {
        // Metrics and screen logging fire only on a real transition, so repeated calls with an
        // unchanged state log nothing.
        if (active && !this.searchActive) {
            Metrics.logAccumulatedEvent(Metrics.Screen.LIBRARY, Metrics.EventName.LIBRARY_SEARCH_COUNT, 1.0d, this.activity);
            ReadingStreamsLogger.getInstance(this.activity).recordScreenPair(ReadingStreamsLogger.Screen.LIBRARY, ReadingStreamsLogger.Screen.LIBRARY_SEARCH);
        }
        if (!active && this.searchActive) {
            ReadingStreamsLogger.getInstance(this.activity).recordScreen(ReadingStreamsLogger.Screen.LIBRARY_SEARCH);
        }
        // The flag is updated before applySearchQuery and setText, because the text watcher reads
        // it.
        this.searchActive = active;
        this.libraryFilter.searchEmpty = this.searchActive;
        applySearchQuery(query);
        setCursorVisible(isActive);
        boolean visible = !active;
        this.sortFilterIcon.setVisibility(visible ? 0 : 8);
        // The info bar can appear only outside search and only when the manager asks for a header.
        // Outside search the fragment then refreshes its contents; inside search the bar is forced
        // off.
        this.sortFilterInfoContainer.setVisibility(visible && this.collection.shouldShowHeader() ? 0 : 8);
        if (visible) {
            this.fragment.updateSortFilterInfo();
        } else {
            this.sortFilterInfoContainer.setVisibility(8);
        }
        this.searchBar.setText(query);
        // Pull-to-refresh is disabled for the duration of search.
        this.swipeRefresh.setEnabled(!active);
        this.backButton.setVisibility(active ? 0 : 8);
        // Matches the text watcher's rule: the clear button shows only in search mode with a
        // non-empty query.
        this.clearButton.setVisibility((!this.searchActive || StringUtils2.isEmpty(query)) ? 8 : 0);
    }

    /**
     * The cursor and the soft keyboard are always switched together, and the flag records the last
     * request.
     */
    private void setCursorVisible(boolean active) {
        this.cursorVisible = active;
        this.searchBar.setCursorVisible(this.cursorVisible);
        AppUtils.toggleSoftInput(this.activity, this.cursorVisible);
    }
}
