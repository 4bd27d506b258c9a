/*
 * Binds one library book to a reused list row and routes the user's actions on that row to a
 * BookActionListener. Each bind first resets visibility and alpha, because a recycled row still
 * holds the previous book's settings. It then fills the title, authors, cover, reading progress
 * and status badges, and shows the download pane that matches the book's media state: progress,
 * completed size or error. For a downloading book it asks the asset downloader for the current
 * progress, then registers a local broadcast receiver for that book's download action to get later
 * updates; the next bind unregisters it. Supported books also get an overflow spinner whose
 * choices are forwarded to the listener, and a tap on the row opens the book.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.AccessibilityDelegateCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.amazon.klite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * View holder rendering a book item of the library list.
 */
public final class BookViewHolder extends LibraryItemHolder implements View.OnClickListener {
    /**
     * Each bind clears and hides this view before requesting the cover. The cover callback fills
     * it only if the row still shows the same ASIN.
     */
    ImageView coverView;
    /**
     * Stays visible while the cover loads; the cover callback hides it once a bitmap, or the
     * loader's placeholder, is set on the cover view.
     */
    View coverPlaceholder;

    private TextView titleView;
    private TextView authorView;
    private TextView notSupportedView;
    private TextView highlightedView;
    private TextView progressView;
    private TextView newStatusView;
    private TextView sampleStatusView;
    private LinearLayout availabilityContainer;
    private View fullBookDownloadInfoContainer;

    private View downloadProgressInfoContainer;
    /**
     * Shows the queued text, the starting text, or a "downloaded / total MB" string, depending on
     * the sizes last reported for the download.
     */
    TextView downloadedTextView;

    private View downloadProgressBarContainer;
    /**
     * A max of 1 with progress 0 draws an empty bar; the real sizes replace these once both are
     * non-zero.
     */
    ProgressBar downloadProgressBar;

    private View downloadCompletedContainer;
    private TextView downloadCompletedSizeView;

    private View downloadErrorContainer;
    private TextView downloadErrorLinkView;

    private RelativeLayout overflowContainer;
    Spinner overflowSpinner;
    /**
     * Rebuilt on every bind of a supported book. The spinner's selected position is used directly
     * as an index into this list, so entry 0 must stay the blank option.
     */
    List<SpinnerOption> spinnerItems;

    /**
     * Stays null until the first bind, which is why onClick checks it before use.
     */
    BookActionListener listener;
    /**
     * The callbacks below read this field when they run, not when they were created, so after the
     * row is rebound they act on the new item.
     */
    BookViewItem item;

    /**
     * Kept so that the next bind can unregister the receiver before this row shows another book.
     */
    BroadcastReceiver downloadReceiver;

    /**
     * Creates an instance of {@code BookViewHolder}, mapping the child views of
     * {@code itemView} to attributes within the local {@code BookViewHolder}
     * instance.
     *
     * @param itemView Represents an instance of {@code View} to bind values
     *                 to.
     */
    public BookViewHolder(View itemView) {
        // Looks up every child view once, so that later binds only change their state.
        super(itemView);

        coverView = (ImageView) itemView.findViewById(R.id.collectionItemCover);
        coverPlaceholder = itemView.findViewById(R.id.collectionCoverPlaceholder);
        titleView = (TextView)itemView.findViewById(R.id.collectionItemTitle);
        authorView = (TextView)itemView.findViewById(R.id.collectionItemAuthor);
        notSupportedView = (TextView)itemView.findViewById(R.id.collectionItemNotSupportedText);
        highlightedView = (TextView)itemView.findViewById(R.id.collectionItemHighlightedTextView);
        progressView = (TextView)itemView.findViewById(R.id.collectionItemProgressIndicator);
        newStatusView = (TextView)itemView.findViewById(R.id.collectionItemNewStatusIndicator);
        sampleStatusView = (TextView)itemView.findViewById(R.id.collectionItemSampleStatusIndicator);
        availabilityContainer = (LinearLayout)itemView.findViewById(R.id.collectionItemAvailabilityViewContainer);
        fullBookDownloadInfoContainer = itemView.findViewById(R.id.collectionItemFullBookDownloadInfoContainer);
        downloadProgressInfoContainer = itemView.findViewById(R.id.collectionItemFullBookDownloadProgressInfoContainer);
        downloadedTextView = (TextView) itemView.findViewById(R.id.collectionItemFullBookDownloadProgressDownloadedTextView);
        downloadProgressBarContainer = itemView.findViewById(R.id.collectionItemFullBookDownloadProgressBarContainer);
        downloadProgressBar = (ProgressBar) itemView.findViewById(R.id.collectionItemFullBookDownloadProgressBar);
        downloadCompletedContainer = itemView.findViewById(R.id.collectItemFullBookDownloadCompletedContainer);
        downloadCompletedSizeView = (TextView) itemView.findViewById(R.id.collectionItemFullBookDownloadCompletedSizeTextView);
        downloadErrorContainer = itemView.findViewById(R.id.collectionItemFullBookDownloadErrorContainer);
        downloadErrorLinkView = (TextView) itemView.findViewById(R.id.collectionItemFullBookDownloadErrorLinkTextView);
        overflowContainer = (RelativeLayout)itemView.findViewById(R.id.collectionItemOverflowContainer);
        overflowSpinner = (Spinner)itemView.findViewById(R.id.collectionItemSpinner);

        // A tap anywhere on the row goes to onClick, which opens the book.
        itemView.setOnClickListener(this);
    }

    /**
     * Dims or restores the row's content. The overflow container and the download sub-panes are
     * not included, so the overflow menu keeps full opacity on an unavailable row.
     */
    private void setContentAlpha(float alpha) {
        coverView.setAlpha(alpha);
        coverPlaceholder.setAlpha(alpha);
        titleView.setAlpha(alpha);
        authorView.setAlpha(alpha);
        progressView.setAlpha(alpha);
        newStatusView.setAlpha(alpha);
        fullBookDownloadInfoContainer.setAlpha(alpha);
        sampleStatusView.setAlpha(alpha);
        highlightedView.setAlpha(alpha);
        availabilityContainer.setAlpha(alpha);
        notSupportedView.setAlpha(alpha);
    }

    /**
     * The downloaded size comes first, then the total. Both pass through AppUtils.formatMegabytes,
     * which gives "x / y MB". The progress callback and the broadcast receiver both use this text.
     */
    static String formatDownloadProgress(int downloadedSize, int downloadSize) {
        return String.format("%s / %s MB", AppUtils.formatMegabytes(downloadedSize), AppUtils.formatMegabytes(downloadSize));
    }

    /**
     * Used only by the completed-download pane, which passes the book's page count.
     */
    private static String formatSize(int size) {
        return AppUtils.formatMegabytes(size) + " MB";
    }

    /**
     * Throws IllegalStateException for a non-book item before any field is written, so the holder
     * keeps its previous state in that case.
     */
    @Override
    public final void bind(final Context context, LibraryItem item, final BookActionListener listener,
                           String searchTerm) {
        if(item.getItemType() != LibraryItem.ItemType.BOOK) {
            throw new IllegalStateException("Incompatible types: BookViewItemHolder and " +
                item.getClass().getSimpleName());
        }

        // These are stored first because every anonymous callback created below reads them through
        // the holder.
        this.item = (BookViewItem)item;
        this.listener = listener;

        // Make everything visible first, and then hide the necessary ones. Visibility is not saved properly since
        // components are reused.
        coverView.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
        authorView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.VISIBLE);
        newStatusView.setVisibility(View.VISIBLE);
        fullBookDownloadInfoContainer.setAlpha(0);
        sampleStatusView.setVisibility(View.VISIBLE);
        availabilityContainer.setVisibility(View.VISIBLE);
        highlightedView.setVisibility(View.VISIBLE);
        notSupportedView.setVisibility(View.VISIBLE);

        // Components are reused, so reset the alpha to the available value first, then apply the one
        // matching the item's availability.
        float availableItemAlpha = AppUtils.getResourceFloat(context, R.dimen.alpha_available_item);
        setContentAlpha(availableItemAlpha);
        setContentAlpha(AppUtils.getResourceFloat(context,
                !this.item.isAvailable() ? R.dimen.alpha_unavailable_item : R.dimen.alpha_available_item));

        BookState book = this.item.book;
        titleView.setText(book.title);
        // FontUtils gets the book's cover URL along with the view; the same call is made for the
        // author line below.
        FontUtils.applyFallbackFont(context, book.coverUrl, titleView);

        List<String> authors = book.authors;
        // With no authors the line is removed with GONE. Otherwise the names are joined with a
        // comma and a space, so the authors A and B read "A, B".
        if (CollectionUtils.isEmpty(authors)) {
            authorView.setVisibility(View.GONE);
        } else {
            authorView.setVisibility(View.VISIBLE);
            authorView.setText(StringUtils2.join(authors, ", "));
            FontUtils.applyFallbackFont(context, book.coverUrl, authorView);
        }

        // Resets the cover before the download request, so a recycled row never shows the previous
        // book's bitmap while the new one loads.
        coverPlaceholder.setVisibility(View.VISIBLE);
        coverView.setVisibility(View.GONE);
        coverView.setImageBitmap(null);

        // The ASIN is captured at bind time so that a late callback can be compared with the item
        // the row shows when it arrives.
        final String asin = book.bookId.asin;
        CoverImageDownloadService.getInstance(context)
            .downloadCover(book.bookId.asin, new ImageLoader.BitmapCallback() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    // Ignore the bitmap if this holder has been bound to another book in the meantime.
                    if (!StringUtils2.equal(asin, BookViewHolder.this.item.book.bookId.asin)) {
                        return;
                    }

                    // The cover view shows the bitmap, or the placeholder image when it is not
                    // valid, so the separate placeholder view is no longer needed.
                    coverPlaceholder.setVisibility(View.GONE);
                    ImageLoader.setImageOrPlaceholder(coverView, bitmap);
                }
            });

        BookState bookForProgress = this.item.book;
        // The text is cleared as well as hidden, so a recycled row keeps no stale progress line.
        if (bookForProgress.isSupported() && bookForProgress.hasProgress()) {
            this.progressView.setVisibility(View.VISIBLE);
            this.progressView.setText(context.getString(R.string.library_page_x_of_y, bookForProgress.totalPositions, bookForProgress.progressEnd) +
                    " \u00b7 " + context.getString(R.string.library_percentage_read, bookForProgress.getProgressPercent()));
        } else {
            this.progressView.setVisibility(View.GONE);
            this.progressView.setText(null);
        }

        // The sample indicator is only shown for supported books.
        BookState bookForSample = this.item.book;
        boolean showSampleStatus = bookForSample.isSupported() && bookForSample.bookId.sample;
        this.sampleStatusView.setVisibility(showSampleStatus ? View.VISIBLE : View.GONE);

        // Only supported books can be labeled as NEW.
        boolean supported = this.item.book.isSupported();
        // canDownload holds only when the book's progress is missing, the book is new and it has
        // never been opened.
        boolean canDownload = this.item.canDownload();
        boolean showNewStatus = supported && canDownload;
        newStatusView.setVisibility(showNewStatus ? View.VISIBLE : View.GONE);

        // The availability hint is only shown for supported books that are not available.
        this.availabilityContainer.setVisibility(!this.item.isAvailable() && this.item.book.isSupported() ? View.VISIBLE : View.GONE);

        // This state decides which of the three download panes is visible, or whether the whole
        // download area is hidden.
        FullBookDownloadManager.DownloadStatus downloadStatus = this.item.book.mediaState;

        // Must run before the switch. Otherwise a recycled row would keep reacting to the
        // broadcasts of the book it showed before. The field is not cleared here.
        if (this.downloadReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this.downloadReceiver);
        }

        // Built from the text-size setting and the screen metrics; only the DOWNLOADING branch
        // uses it, to request the assets for this layout.
        final LayoutParams activeLayout =
                TextSizeRegistry.getInstance(context).loadSetting(context, true).toLayoutParams(AppUtils.getScreenMetrics(context));
        switch (downloadStatus) {
            case QUEUED_TO_DOWNLOAD:
            case DOWNLOADING:
                // Queued and downloading books share the progress pane. A tap on the bar cancels
                // the download of whichever item the row holds at that moment.
                fullBookDownloadInfoContainer.setVisibility(View.VISIBLE);
                downloadProgressInfoContainer.setVisibility(View.VISIBLE);
                downloadCompletedContainer.setVisibility(View.GONE);
                downloadErrorContainer.setVisibility(View.GONE);

                // cancel download on click
                downloadProgressBarContainer.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        BookViewHolder.this.getAdapterPosition();
                        BookViewHolder.this.listener.onCancelDownload(BookViewHolder.this.item);
                    }
                });

                // if queued to download or just initial DOWNLOADING
                this.downloadedTextView.setText(context.getText(R.string.library_item_download_status_queued));
                this.downloadedTextView.setContentDescription(context.getText(R.string.library_item_download_queued));
                // An empty bar is shown until the first progress report arrives.
                this.downloadProgressBar.setMax(1);
                this.downloadProgressBar.setProgress(0);

                // Only an active download requests progress. A queued book keeps the queued text
                // and gets no receiver.
                if (downloadStatus == FullBookDownloadManager.DownloadStatus.DOWNLOADING) {
                    AssetDownloader.getInstance(context).downloadAssets(this.item.book.bookId, activeLayout,
                            new AssetDownloader.ProgressListener() {
                                @Override
                                public void onProgress(ContentResult layout, List<PageRange> pieces, List<BookResource> assetKindsToLoad, final int downloadableSize, final int downloadedSize) {
                                    // The view updates are not made in the downloader callback
                                    // itself but wrapped in a Runnable and given to AppUtils.post.
                                    AppUtils.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // There are three cases. With showProgress off the bar
                                            // is emptied and the text is left alone. If either
                                            // size is zero the starting text is shown. Otherwise
                                            // the bar is exact: a size of 200 with 50 downloaded
                                            // gives max 200, progress 50 and a quarter-full bar.
                                            if (!BookViewHolder.this.item.showProgress) {
                                                BookViewHolder.this.downloadProgressBar.setMax(1);
                                                BookViewHolder.this.downloadProgressBar.setProgress(0);
                                            } else if (downloadableSize == 0 || downloadedSize == 0) {
                                                BookViewHolder.this.downloadProgressBar.setMax(1);
                                                BookViewHolder.this.downloadProgressBar.setProgress(0);
                                                BookViewHolder.this.downloadedTextView.setText(context.getString(R.string.library_item_download_status_starting));
                                                BookViewHolder.this.downloadedTextView.setContentDescription(context.getString(R.string.library_item_starting_download));
                                            } else {
                                                BookViewHolder.this.downloadProgressBar.setMax(downloadableSize);
                                                BookViewHolder.this.downloadProgressBar.setProgress(downloadedSize);
                                                BookViewHolder.this.downloadedTextView.setText(formatDownloadProgress(downloadedSize, downloadableSize));
                                                BookViewHolder.this.downloadedTextView.setContentDescription(context.getString(R.string.library_item_downloaded_content_description) + ", " + formatDownloadProgress(downloadedSize, downloadableSize));
                                            }

                                            //Register download receiver to be notified of future updates
                                            BookViewHolder.this.downloadReceiver = new BroadcastReceiver() {
                                                @Override
                                                public void onReceive(Context context, Intent intent) {
                                                    // get download size
                                                    Bundle b = intent.getBundleExtra("FullDownloadContentBundle");
                                                    // If a key is missing its size defaults to 0, which
                                                    // leads to the starting-text case below rather than
                                                    // an exact bar.
                                                    int newDownloadableSize = b.getInt("FullDownloadContentDownloadSize", 0);
                                                    int newDownloadedSize = b.getInt("FullDownloadContentCurrentSize", 0);
                                                    if (!BookViewHolder.this.item.showProgress) {
                                                        BookViewHolder.this.downloadProgressBar.setMax(1);
                                                        BookViewHolder.this.downloadProgressBar.setProgress(0);
                                                    } else if (newDownloadableSize == 0 || newDownloadedSize == 0) {
                                                        BookViewHolder.this.downloadProgressBar.setMax(1);
                                                        BookViewHolder.this.downloadProgressBar.setProgress(0);
                                                        BookViewHolder.this.downloadedTextView.setText(context.getString(R.string.library_item_download_status_starting));
                                                        BookViewHolder.this.downloadedTextView.setContentDescription(context.getString(R.string.library_item_starting_download));
                                                    } else {
                                                        BookViewHolder.this.downloadProgressBar.setMax(newDownloadableSize);
                                                        BookViewHolder.this.downloadProgressBar.setProgress(newDownloadedSize);
                                                        BookViewHolder.this.downloadedTextView.setText(formatDownloadProgress(newDownloadedSize, newDownloadableSize));
                                                        BookViewHolder.this.downloadedTextView.setContentDescription(context.getString(R.string.library_item_downloaded_content_description) + ", " + formatDownloadProgress(newDownloadedSize, newDownloadableSize));
                                                    }
                                                }
                                            };
                                            LocalBroadcastManager.getInstance(context).registerReceiver(BookViewHolder.this.downloadReceiver,
                                                    new IntentFilter(FullBookDownloadManager.getDownloadAction(BookViewHolder.this.item.book.bookId)));
                                        }
                                    });
                                }
                            });
                }
                break;

            // The completed pane shows the size derived from the page count. If the count is null
            // the text is set to empty.
            case FULLY_DOWNLOADED:
                fullBookDownloadInfoContainer.setVisibility(View.VISIBLE);
                downloadProgressInfoContainer.setVisibility(View.GONE);
                downloadCompletedContainer.setVisibility(View.VISIBLE);
                downloadErrorContainer.setVisibility(View.GONE);
                Integer pageCount = this.item.book.pageCount;
                if (pageCount != null) {
                    downloadCompletedSizeView.setText(formatSize(pageCount));
                    downloadCompletedSizeView.setContentDescription(context.getString(R.string.library_item_downloaded_content_description)+ ", " + formatSize(pageCount));
                } else {
                    downloadCompletedSizeView.setText("");
                }
                break;

            case ERROR:
                fullBookDownloadInfoContainer.setVisibility(View.VISIBLE);
                downloadProgressInfoContainer.setVisibility(View.GONE);
                downloadCompletedContainer.setVisibility(View.GONE);
                downloadErrorContainer.setVisibility(View.VISIBLE);
                // A tap on the error pane reports the error for the item the row holds at click
                // time.
                downloadErrorContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BookViewHolder.this.listener.onDownloadError(BookViewHolder.this.item);
                    }
                });
                break;

            // Any other state, such as NONE, hides the whole download area.
            default:
                fullBookDownloadInfoContainer.setVisibility(View.GONE);
                break;
        }

        // Tags the row view with the item's key.
        itemView.setTag(this.item.getKey());

        boolean bookSupported = this.item.book.isSupported();
        notSupportedView.setVisibility(bookSupported ? View.GONE : View.VISIBLE);

        // Unsupported books show the search term, if any, in the highlighted view.
        boolean showHighlightedText = !this.item.book.isSupported() && searchTerm != null;
        // An empty search term still counts here, since only null hides the view.
        if (showHighlightedText) {
            highlightedView.setVisibility(View.VISIBLE);
            highlightedView.setText(searchTerm);
        }
        else {
            highlightedView.setVisibility(View.GONE);
        }

        // The overflow menu is only available for supported books.
        BookState bookForMenu = this.item.book;
        // This one flag controls the menu's visibility and whether the spinner, long press and
        // accessibility actions are set up at all.
        final boolean showOverflowMenu = bookForMenu.isSupported();
        overflowContainer.setVisibility(showOverflowMenu ? View.VISIBLE : View.GONE);
        overflowSpinner.setVisibility(showOverflowMenu ? View.VISIBLE : View.GONE);

        if (showOverflowMenu) {
            // A fresh list on each bind, so options from the previous book never carry over.
            spinnerItems = new ArrayList<>();

            FullBookDownloadManager.DownloadStatus downloadStatusForMenu = this.item.book.mediaState;

            // Field at position 0 its always the 'blank' label
            spinnerItems.add(new SpinnerOption(-1, SpinnerOption.ItemKind.NAVIGATION_LEVEL_UP, null));

            // Download related option depending on the media state
            switch (downloadStatusForMenu) {
                case ERROR:
                case DOWNLOADING:
                case QUEUED_TO_DOWNLOAD:
                    spinnerItems.add(new SpinnerOption(R.string.library_item_options_cancel_download, SpinnerOption.ItemKind.SINGLE_ITEM,
                            context.getString(R.string.library_item_options_cancel_download)));
                    break;
                case FULLY_DOWNLOADED:
                    spinnerItems.add(new SpinnerOption(R.string.library_item_options_remove_from_downloads, SpinnerOption.ItemKind.SINGLE_ITEM,
                            context.getString(R.string.library_item_options_remove_from_downloads)));
                    break;
                case NONE:
                    spinnerItems.add(new SpinnerOption(R.string.library_item_options_full_download, SpinnerOption.ItemKind.SINGLE_ITEM,
                            context.getString(R.string.library_item_options_full_download)));
                    break;
            }

            // Sample books get one removal option. Its label, and with it its resource id, depends
            // on whether the user is anonymous; both ids lead to the same listener call.
            if (bookForMenu.bookId.sample) {
                // Sample books can be removed; the label depends on whether the user is anonymous
                int resId = MapAccountHelper.isAnonymousUser(context) ? R.string.library_item_options_remove : R.string.library_item_options_remove_from_account;
                spinnerItems.add(new SpinnerOption(resId, SpinnerOption.ItemKind.SINGLE_ITEM, context.getString(resId)));
            }

            // For example, a signed-in user with a sample book that is downloading sees four
            // entries: blank, cancel, remove from account and remove from device.
            if (!MapAccountHelper.isAnonymousUser(context)) {
                // Remove from device option
                spinnerItems.add(new SpinnerOption(R.string.library_item_options_remove_from_device, SpinnerOption.ItemKind.SINGLE_ITEM, context.getString(R.string.library_item_options_remove_from_device)));
            }

            // Attach selected listener
            overflowSpinner.setAdapter(new LibraryItemSpinnerAdapter(context, spinnerItems));
            // Options are told apart by their string resource id, so each label id used when
            // building the list must have a case here.
            overflowSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The blank entry at position 0 has id -1, so selecting it falls through to
                    // the default branch and does nothing.
                    SpinnerOption option = spinnerItems.get(position);
                    switch (option.id) {
                        case R.string.library_item_options_remove:
                        case R.string.library_item_options_remove_from_account:
                            // The account and device removals pass the BookState captured at this
                            // bind. The download options read the holder's current item when they
                            // run.
                            BookViewHolder.this.listener.onRemoveFromAccount(book);
                            break;
                        case R.string.library_item_options_full_download:
                            BookViewHolder.this.getAdapterPosition();
                            BookViewHolder.this.listener.onDownloadRequested(BookViewHolder.this.item);
                            break;
                        case R.string.library_item_options_cancel_download:
                            // The media state is read again at selection time. An item that is in
                            // the error state is removed from downloads rather than cancelled.
                            FullBookDownloadManager.DownloadStatus downloadStatusForOption = BookViewHolder.this.item.book.mediaState;
                            if (downloadStatusForOption == FullBookDownloadManager.DownloadStatus.ERROR) {
                                BookViewHolder.this.listener.onDownloadRemoved(BookViewHolder.this.item);
                            }
                            else {
                                BookViewHolder.this.getAdapterPosition();
                                BookViewHolder.this.listener.onCancelDownload(BookViewHolder.this.item);
                            }
                            break;
                        case R.string.library_item_options_remove_from_downloads:
                            BookViewHolder.this.listener.onDownloadRemoved(BookViewHolder.this.item);
                            break;
                        case R.string.library_item_options_remove_from_device:
                            BookViewHolder.this.listener.onHideFromLibrary(book);
                            break;
                        default:
                            break;
                    }

                    // Unselect item so that the previous one is not re-used if this view is recycled
                    overflowSpinner.setSelection(0);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Logs the opening of the menu only on ACTION_UP. It returns false so that the spinner
            // still gets the touch and opens.
            overflowSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }
                    Map<String, Object> data = new HashMap<>();
                    data.put("ASIN", book.bookId.asin);

                    ReadingStreamsLogger.getInstance(context).recordActionWithData(ReadingStreamsLogger.Screen.LIBRARY,
                            ReadingStreamsLogger.ActionEvent.BOOK_OVERFLOW_MENU_OPEN, data);
                    return false;
                }
            });
            // A long press opens the overflow menu; returning true consumes the long press.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    overflowSpinner.performClick();
                    return true;
                }
            });

            // Gives accessibility services labelled click and long-click actions, which match the
            // row's tap-to-open and long-press-for-menu behaviour.
            ViewUtils.setAccessibilityDelegate(itemView, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    AccessibilityNodeInfoCompat.AccessibilityActionCompat clickAction = new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                            AccessibilityNodeInfo.ACTION_CLICK,
                            context.getString(R.string.library_item_options_gesture_instruction_click)
                    );
                    AccessibilityNodeInfoCompat.AccessibilityActionCompat longClickAction = new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                            AccessibilityNodeInfo.ACTION_LONG_CLICK,
                            context.getString(R.string.library_item_options_gesture_instruction_long_click)
                    );

                    info.addAction(clickAction);
                    info.addAction(longClickAction);
                }
            });
        }
    }

    /**
     * Passes the current item and its adapter position. Before the first bind the listener is null
     * and the tap is ignored.
     */
    @Override
    public final void onClick(View view) {
        if(listener != null) {
            listener.onBookOpened(this.item, getAdapterPosition());
        }
    }

}
