/*
 * Slide-up panel on the library screen where the user picks a sample filter (all, full books or
 * samples), a downloaded-only toggle, a language and a sort order. populate() reads the current
 * settings and book counts from LibraryManager, builds one row per language and wires a click
 * listener on every option. Each click goes through a setAndSave* method, which updates the
 * matching public field, moves the checkmarks and calls applyFilters. applyFilters pushes all four
 * values to the manager, reloads it and refreshes the fragment's summary. show() and hide() slide
 * the touchable panel between its hidden and peek positions while fading the dead-zone overlay in
 * or out.
 */
package com.amazon.klite.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amazon.klite.R;
import com.amazon.klite.reader.dictionary.TouchEventListenerView;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import android.support.v4.content.ContextCompat;
import unnamed.AppUtils;
import unnamed.LanguageFilter;
import unnamed.LibraryDatabase;
import unnamed.LibraryDatabase.SampleFilter;
import unnamed.LibraryFragment;
import unnamed.LibraryManager;
import unnamed.Metrics;
import unnamed.PlayerControls;
import unnamed.ReadingStreamsLogger;
import unnamed.ReadingStreamsLogger.ActionEvent;
import unnamed.ReadingStreamsLogger.Screen;
import unnamed.FullBookDownloadManager;
import unnamed.SlideLayout;
import unnamed.SortOrder;
import unnamed.StorageMode;
import unnamed.BookState;
import unnamed.StringUtils2;
import unnamed.ViewUtils;

public class LibrarySortFilterView extends SlideLayout {

    /**
     * Used for both the slide and the overlay fade, in show() and hide(), so the two animations
     * finish together.
     */
    private int animationDuration = 400;
    /**
     * hide() checks this flag to skip a second request, and the overlay's end listener clears it.
     */
    private boolean hideInProgress = false;
    /**
     * Set to true as soon as show() starts, and back to false only when hide()'s slide animation
     * ends.
     */
    public boolean shown = false;

    Context context;

    private LibrarySortFilterTouchableView touchableView;
    private TouchEventListenerView titleContainer;
    private ScrollView scrollView;
    private View deadZone;
    private TouchEventListenerView closeButton;
    private LibrarySortFilterOptionItemView allBooksOption;
    private LibrarySortFilterOptionItemView fullBooksOption;
    private LibrarySortFilterOptionItemView sampleBooksOption;
    LibrarySortFilterOptionItemView downloadedOption;
    private LibrarySortFilterOptionItemView recentOption;
    private LibrarySortFilterOptionItemView authorOption;
    private LibrarySortFilterOptionItemView titleOption;
    private LibrarySortFilterOptionItemView purchaseDateOption;
    LinearLayout languageLayout;
    private TextView languageTitle;

    /**
     * Delegates to the AttributeSet constructor, which inflates the panel and binds its child views.
     */
    public LibrarySortFilterView(Context context) {
        this(context, null);
    }

    /**
     * Every findViewById must come before populate(), because populate() configures these option
     * views. The library fragment must also be found first, because applyFilters and hide() call
     * it.
     */
    public LibrarySortFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.library_sort_filter_view, this);

        this.context = context;

        this.touchableView = (LibrarySortFilterTouchableView) findViewById(R.id.library_sort_filter_touchable_view);
        this.titleContainer = (TouchEventListenerView) findViewById(R.id.library_sort_filter_title_container);
        this.scrollView = (ScrollView) findViewById(R.id.library_sort_filter_scrollview);

        // A tap on the area outside the panel closes it, the same as the close button.
        this.deadZone = findViewById(R.id.library_filter_dead_zone);
        this.deadZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                hide();
            }
        });
        this.deadZone.setBackgroundColor(ContextCompat.getColor(getContext(),
            R.color.transparentOverlayBackgroundDark));

        this.closeButton = (TouchEventListenerView) findViewById(R.id.library_sort_filter_close_button);
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                hide();
            }
        });

        // The touch helper drives the panel through this adapter. play() closes the panel.
        // setVolume and fadeTo move the panel's Y at once or with a decelerating animation.
        // getVolume reports the peek position and getDuration the current Y. isPaused, isCompleted
        // and stop read or clear the pressed flags of the close button and the title bar.
        this.touchableView.setViewTouchHelper(new PlayerControls() {
            @Override
            public void play() {
                hide();
            }

            @Override
            public void setVolume(float volume) {
                touchableView.setY(volume);
            }

            @Override
            public void fadeTo(float endVolume, long duration) {
                touchableView.animate().y(endVolume).setDuration(duration)
                    .setInterpolator(new DecelerateInterpolator(1.0f)).start();
            }

            @Override
            public void setMuted(boolean enabled) {
            }

            @Override
            public float getVolume() {
                return getPeekPosition();
            }

            @Override
            public float getDuration() {
                return touchableView.getY();
            }

            @Override
            public float getPosition() {
                return 0;
            }

            @Override
            public boolean isPlaying() {
                return false;
            }

            @Override
            public boolean isPaused() {
                return closeButton.pressed;
            }

            @Override
            public boolean isCompleted() {
                return titleContainer.pressed;
            }

            @Override
            public void stop() {
                titleContainer.pressed = false;
            }
        });

        this.allBooksOption = (LibrarySortFilterOptionItemView) findViewById(R.id.library_sort_filter_option_all_books);
        this.fullBooksOption = (LibrarySortFilterOptionItemView) findViewById(R.id.library_sort_filter_option_full_books);
        this.sampleBooksOption = (LibrarySortFilterOptionItemView) findViewById(R.id.library_sort_filter_option_sample_books);

        this.downloadedOption = (LibrarySortFilterOptionItemView) findViewById(R.id.library_sort_filter_option_downloaded);

        this.recentOption = (LibrarySortFilterOptionItemView) findViewById(R.id.library_sort_filter_option_recent);
        this.authorOption = (LibrarySortFilterOptionItemView) findViewById(R.id.library_sort_filter_option_author);
        this.titleOption = (LibrarySortFilterOptionItemView) findViewById(R.id.library_sort_filter_option_title);
        this.purchaseDateOption = (LibrarySortFilterOptionItemView) findViewById(R.id.library_sort_filter_option_purchase_date);

        languageLayout = (LinearLayout) findViewById(R.id.library_sort_filter_option_language_linear_layout);
        languageTitle = (TextView) findViewById(R.id.library_sort_filter_option_language_title);

        // The cast requires the view to be inflated with an Activity context. The fragment is
        // looked up by the "library" tag.
        libraryFragment = (LibraryFragment)((Activity)getContext()).getFragmentManager().findFragmentByTag("library");
        populate();
    }

    /**
     * Clicking an option that is already checked does nothing, so it causes no reload and no
     * logged action. The count is shown next to the option's title.
     */
    private void setupSampleOption(final LibrarySortFilterOptionItemView option,
        final SampleFilter sampleFilter, int count) {
        option.setCount(count);
        option.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (!option.checked) {
                    setAndSaveSampleFilter(sampleFilter);
                }
            }
        });
    }

    /**
     * As with the sample options, only an unchecked option reacts to a click, so the current order
     * is never reapplied.
     */
    private void setupSortOption(final LibrarySortFilterOptionItemView option, final SortOrder order) {
        option.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (!option.checked) {
                    setAndSaveSortOrder(order);
                }
            }
        });
    }

    /**
     * All four current field values are sent on every call, so populate() must have set each of
     * them before the first click.
     */
    private void applyFilters() {
        filterManager.setFilter(sampleFilter, sortOrder, fullyDownloadedOnly, language);
        filterManager.reload(true);
        libraryFragment.updateSortFilterInfo();
    }

    /**
     * The user action and the metric are recorded only when the filter is turned on, not when it
     * is turned off.
     */
    final void setAndSaveFullyDownloadedOnly(boolean fullyDownloadedOnly) {
        this.fullyDownloadedOnly = fullyDownloadedOnly;

        setFullyDownloadedChecked(fullyDownloadedOnly);

        if (fullyDownloadedOnly) {
            ReadingStreamsLogger.getInstance(getContext())
                .recordAction(Screen.LIBRARY, ActionEvent.SHOW_ONLY_FULLY_DOWNLOADED);

            Metrics.logAccumulatedEvent(Metrics.Screen.LIBRARY,
                Metrics.EventName.FULL_BOOK_DOWNLAODS_SHOW_DOWNLOADS_ONLY_FILTER_ON, 1.0, getContext());
        }

        applyFilters();
    }

    final void setAndSaveLanguageOption(LanguageFilter langFilter) {
        this.language = langFilter.languageCode;

        selectLanguage(langFilter);

        applyFilters();
    }

    private void setAndSaveSampleFilter(SampleFilter sampleFilter) {
        this.sampleFilter = sampleFilter;

        selectSampleFilter(sampleFilter);

        applyFilters();
    }

    /**
     * Any order other than purchase date, author or title, including RECENCY, is logged as
     * SORT_BY_MOST_RECENT.
     */
    private void setAndSaveSortOrder(SortOrder sortOrder) {
        this.sortOrder = sortOrder;

        ActionEvent sortEvent = ActionEvent.SORT_BY_MOST_RECENT;
        if (sortOrder == SortOrder.PURCHASE_DATE) {
            sortEvent = ActionEvent.SORT_BY_PURCHASE_DATE;
        } else if (sortOrder == SortOrder.AUTHOR) {
            sortEvent = ActionEvent.SORT_BY_AUTHOR;
        } else if (sortOrder == SortOrder.TITLE) {
            sortEvent = ActionEvent.SORT_BY_TITLE;
        }
        ReadingStreamsLogger.getInstance(getContext()).recordAction(Screen.LIBRARY, sortEvent);

        selectSortOrder(sortOrder);

        applyFilters();
    }

    /**
     * The order of this list matches the order of the rows in languageLayout. The row click
     * handler and selectLanguage both depend on that when they map a child index to a filter.
     */
    List<LanguageFilter> languages;

    public LibraryDatabase.SampleFilter sampleFilter;
    public SortOrder sortOrder;
    public boolean fullyDownloadedOnly;
    public String language;

    public LibraryManager filterManager;
    private LibraryFragment libraryFragment;
    private int fullBooksCount;
    private int sampleBooksCount;

    /**
     * Can be called again to rebuild the panel. It rereads the settings, replaces every language
     * row and replaces every click listener.
     */
    public final void populate() {
        // The manager is fetched only when none has been assigned yet, so one set on the public
        // field is kept.
        if (filterManager == null) {
            filterManager = LibraryManager.getInstance(getContext());
        }

        language = filterManager.getLanguage();
        languages = filterManager.library.countBooksByLanguage();
        // Languages are sorted by their display name in the current context.
        Collections.sort(languages, new Comparator<LanguageFilter>() {
            @Override
            public int compare(LanguageFilter lhs, LanguageFilter rhs) {
                return lhs.getDisplayName(getContext()).compareTo(rhs.getDisplayName(context));
            }
        });

        // The totals are summed across all language entries, with filterValue added to the
        // full-book count and filterType added to the sample count. For example, entries (5,2) and
        // (3,1) give 8 full books and 3 samples, which makes 11 for "all books".
        fullBooksCount = 0;
        sampleBooksCount = 0;
        for (LanguageFilter langFilter : languages) {
            fullBooksCount += langFilter.filterValue;
            sampleBooksCount += langFilter.filterType;
        }

        // With fewer than two languages the section is hidden. The row loop below still runs, so
        // languageLayout always mirrors the list.
        if (languages.size() < 2) {
            languageLayout.setVisibility(View.GONE);
            languageTitle.setVisibility(View.GONE);
        } else {
            LanguageFilter unknownLangFilter = new LanguageFilter(null);
            // If no entry equals a filter built with a null code, an entry built from the sample
            // and full totals is placed first, so it gets row 0.
            if (!languages.contains(unknownLangFilter)) {
                languages.add(0, new LanguageFilter(sampleBooksCount, fullBooksCount));
            }

            // An entry equal to a filter with an empty code, if present, is moved from its sorted
            // place to the end of the list.
            LanguageFilter englishLangFilter = new LanguageFilter("");
            if (languages.contains(englishLangFilter)) {
                LanguageFilter eng = languages.get(languages.indexOf(englishLangFilter));
                languages.remove(englishLangFilter);
                languages.add(eng);
            }
        }

        // The old rows are dropped before rebuilding, so repeated calls never add duplicates.
        languageLayout.removeAllViews();
        for (LanguageFilter langFilter : languages) {
            View view = inflate(getContext(), R.layout.library_filter_language_list_item_view, null);
            LibrarySortFilterOptionItemView langCheck = (LibrarySortFilterOptionItemView) view
                .findViewById(R.id.library_filter_language_list_item_check);
            // A row starts checked when its language code matches the manager's current language.
            langCheck.setChecked(StringUtils2.areEqual(language, langFilter.languageCode));
            langCheck.setTitle(langFilter.getDisplayName(context));
            // Each row shows that language's full books plus its samples.
            langCheck.setCount(langFilter.filterValue + langFilter.filterType);
            langCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // The clicked row's position among languageLayout's children is used as the
                    // index into languages, which holds because rows are added in list order.
                    int index = languageLayout.indexOfChild(v);
                    setAndSaveLanguageOption(languages.get(index));
                }
            });

            languageLayout.addView(langCheck);
        }

        sampleFilter = filterManager.getFilterType();
        setupSampleOption(allBooksOption, SampleFilter.ANY, fullBooksCount + sampleBooksCount);
        setupSampleOption(fullBooksOption, SampleFilter.FULL_BOOKS, fullBooksCount);
        setupSampleOption(sampleBooksOption, SampleFilter.SAMPLES, sampleBooksCount);
        // This also records a sample-filter action, so every populate() call logs one.
        selectSampleFilter(sampleFilter);

        fullyDownloadedOnly = filterManager.state.fullyDownloaded;
        LibrarySortFilterOptionItemView downloadedOption = this.downloadedOption;
        // Only permanently stored books are counted, and only those whose media state is
        // FULLY_DOWNLOADED.
        Collection<BookState> allBooks = filterManager.library.getBooksByDownloadType(
            StorageMode.PERMANENT);

        int downloadedCount = 0;
        for (BookState book : allBooks)
            if (book.mediaState == FullBookDownloadManager.DownloadStatus.FULLY_DOWNLOADED)
                downloadedCount++;

        downloadedOption.setCount(downloadedCount);
        this.downloadedOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Each click flips the current checked state and reapplies the filters, so this
                // option toggles rather than selects.
                setAndSaveFullyDownloadedOnly(!downloadedOption.checked);
            }
        });
        setFullyDownloadedChecked(this.fullyDownloadedOnly);

        // A stored value that fromValue cannot map falls back to RECENCY.
        sortOrder = SortOrder.fromValue(filterManager.getSortOrder(), SortOrder.RECENCY);
        setupSortOption(recentOption, SortOrder.RECENCY);
        setupSortOption(authorOption, SortOrder.AUTHOR);
        setupSortOption(titleOption, SortOrder.TITLE);
        setupSortOption(purchaseDateOption, SortOrder.PURCHASE_DATE);
        selectSortOrder(sortOrder);
    }

    /**
     * The row whose index equals the filter's position in languages is checked and every other row
     * is unchecked. A filter that is not in the list gets index -1, which leaves all rows
     * unchecked.
     */
    public final void selectLanguage(LanguageFilter langFilter) {
        for (int i = 0; i < languages.size(); i++) {
            LibrarySortFilterOptionItemView langOption = (LibrarySortFilterOptionItemView) languageLayout
                .getChildAt(i);
            if (i == languages.indexOf(langFilter)) {
                langOption.setChecked(true);
            } else {
                langOption.setChecked(false);
            }
        }
    }

    /**
     * Exactly one of the three options ends up checked. Any value other than ANY or FULL_BOOKS,
     * null included, selects samples. Every call records the matching action.
     */
    public final void selectSampleFilter(SampleFilter sampleFilter) {
        ActionEvent sampleEvent = ActionEvent.SHOW_ALL;
        if (sampleFilter == SampleFilter.ANY) {
            allBooksOption.setChecked(true);
            fullBooksOption.setChecked(false);
            sampleBooksOption.setChecked(false);
        } else if (sampleFilter == SampleFilter.FULL_BOOKS) {
            sampleEvent = ActionEvent.SHOW_FULL_BOOKS;
            allBooksOption.setChecked(false);
            fullBooksOption.setChecked(true);
            sampleBooksOption.setChecked(false);
        } else {
            sampleEvent = ActionEvent.SHOW_SAMPLES;
            allBooksOption.setChecked(false);
            fullBooksOption.setChecked(false);
            sampleBooksOption.setChecked(true);
        }

        ReadingStreamsLogger.getInstance(getContext()).recordAction(Screen.LIBRARY, sampleEvent);
    }

    /**
     * All four options are cleared first, then one is checked. Any value other than RECENCY,
     * AUTHOR or TITLE checks purchase date.
     */
    public final void selectSortOrder(SortOrder sortOrder) {
        recentOption.setChecked(false);
        authorOption.setChecked(false);
        titleOption.setChecked(false);
        purchaseDateOption.setChecked(false);

        (sortOrder == SortOrder.RECENCY ? recentOption
            : (sortOrder == SortOrder.AUTHOR ? authorOption
                : (sortOrder == SortOrder.TITLE ? titleOption : purchaseDateOption)))
            .setChecked(true);
    }

    /**
     * The parameter is the checked state of the downloaded option. It shadows the shown field and
     * does not change it.
     */
    public final void setFullyDownloadedChecked(boolean shown) {
        downloadedOption.setChecked(shown);
    }

    public final void show() {
        // The scroll area's height is the slide distance plus 12dp, minus the navigation bar. For
        // example, with hidden 1800px, peek 400px, 12dp = 24px and a 96px bar, the height is 24 +
        // 1800 - 400 - 96 = 1328.
        int height = (int) (
            AppUtils.dpToPx(this.getContext(), 12)
                + this.getHiddenPosition()
                - this.getPeekPosition()
                - (int) this.getContext().getResources().getDimension(R.dimen.navigation_bar_height)
        );
        this.scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));

        this.setVisibility(View.VISIBLE);

        // The panel is placed at the hidden position before the animation, so it always slides in
        // from there.
        this.touchableView.setY(this.getHiddenPosition());
        this.touchableView.setVisibility(View.VISIBLE);

        shown = true;
        this.touchableView.animate()
            .translationY(this.getPeekPosition())
            .setDuration(this.animationDuration)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public final void onAnimationEnd(Animator animation) {
                    // When the slide ends, the title bar's pressed state is cleared.
                    ViewUtils.resetPressed(titleContainer);
                }
            }).start();

        // The overlay is reset to fully transparent so that it fades in from zero every time.
        this.deadZone.setAlpha(0);
        this.deadZone.setVisibility(View.VISIBLE);
        this.deadZone.animate()
            .alpha(1)
            .setDuration(this.animationDuration)
            .start();
    }

    public final void hide() {
        // A panel that is already hidden is left alone, so a repeated hide() starts no animation.
        if (this.getVisibility() == View.INVISIBLE) {
            return;
        }

        if (this.hideInProgress) {
            return;
        }

        long duration = this.animationDuration;

        this.touchableView.animate().y(this.getHiddenPosition()).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animation) {
                shown = false;
                setVisibility(View.INVISIBLE);
                touchableView.setVisibility(View.INVISIBLE);
                // The listener is removed because a listener set on a view's animate() stays
                // attached to later animations on that view.
                touchableView.animate().setListener(null);
                // Once the panel is gone, the library fragment is marked important for
                // accessibility again.
                libraryFragment.setAccessibilityImportant(true);
            }
        }).start();

        this.deadZone.animate().alpha(0).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animation) {
                hideInProgress = false;
                deadZone.setVisibility(View.INVISIBLE);
                deadZone.animate().setListener(null);
            }
        }).start();
    }
}
