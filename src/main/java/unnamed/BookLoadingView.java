/*
 * Drives a book-opening overlay. The constructor looks up its child views once, and
 * incrementProgress animates a progress bar in fixed steps while loading is set. hide collapses
 * the whole overlay and clears that flag, and each increment updates the bar's accessibility
 * description along with its value.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.klite.R;

public final class BookLoadingView {

    Context context;
    View view;
    LibraryDatabase helper;

    RelativeLayout quickViewContainer;
    ProgressBar quickViewSpinner;
    TextView quickViewSpinnerLabel;

    View progressContainer;
    ImageView coverImageView;
    TextView titleTextView;
    TextView authorTextView;
    ProgressBar progressBar;
    TextView progressText;

    /**
     * Running total in bar units, starting at zero and growing by 100 per accepted increment,
     * measured against maxProgress.
     */
    int progress;
    int maxProgress;
    /**
     * Gate for incrementProgress; hide clears it, so progress calls that arrive after the overlay
     * is gone change nothing.
     */
    boolean loading;

    public BookLoadingView(Context context, View view) {
        this.context = context;
        this.view = view;
        this.helper = LibraryDatabase.getInstance(context);
        // Five steps of 100 fill the bar.
        this.maxProgress = 500;

        this.quickViewContainer = (RelativeLayout) view.findViewById(R.id.book_loading_quick_view_container);
        this.quickViewSpinner = (ProgressBar) view.findViewById(R.id.book_loading_quick_view_spinner);
        this.quickViewSpinnerLabel = (TextView)view.findViewById(R.id.book_loading_quick_view_spinner_label);
        this.progressContainer = view.findViewById(R.id.book_loading_progress_container);
        this.coverImageView = (ImageView) view.findViewById(R.id.book_loading_cover_imageview);
        this.titleTextView = (TextView) view.findViewById(R.id.book_loading_title_textview);
        this.authorTextView = (TextView) view.findViewById(R.id.book_loading_author_textview);
        this.progressBar = (ProgressBar) view.findViewById(R.id.book_loading_progress_bar);
        this.progressText = (TextView) view.findViewById(R.id.book_loading_progress_text);
    }

    public void hide() {
        loading = false;
        view.setVisibility(View.GONE);
        quickViewContainer.setVisibility(View.GONE);
        progressContainer.setVisibility(View.GONE);
    }

    public void incrementProgress() {
        if (!loading) {
            return;
        }

        progress += 100;
        ObjectAnimator animator;
        // Clamps the animation target so the bar never passes its maximum; after the fifth call
        // progress is 500 and the bar animates to 500 over 500 ms.
        animator = ObjectAnimator.ofInt(progressBar, "progress", Math.min(progress, maxProgress));
        animator.setDuration(500);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();

        updateProgressDescription();
    }

    void updateProgressDescription() {
        // Integer percentage of the unclamped total, e.g. progress 300 of 500 gives 100*300/500 =
        // "60%".
        progressBar.setContentDescription(Integer.toString(100 * progress / maxProgress) + "%");

    }

}
