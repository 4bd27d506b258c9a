package unnamed;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Scroll listener that calls {@link #onHide()} after scrolling down past a
 * threshold, and {@link #onShow()} after scrolling back up past it or when
 * the first item is reached.
 */
public abstract class ScrollListener extends RecyclerView.OnScrollListener {
  private int scrollDistance = 0;
  private boolean toolbarVisible = true;
  private Context context;

  public ScrollListener(Context pContext) {
    context = pContext;
  }

  /**
   * Accumulates the vertical scroll distance and triggers {@link #onHide()}
   * or {@link #onShow()} once it exceeds 25 dp in either direction.
   *
   * @param pRecyclerView the scrolled list
   * @param pDx horizontal scroll delta, unused
   * @param pDy vertical scroll delta
   */
  @Override
  public final void onScrolled(RecyclerView pRecyclerView, int pDx, int pDy) {
    // Check if we are at the top of the list
    LinearLayoutManager linearLayoutManager = ((LinearLayoutManager)pRecyclerView.getLayoutManager());
    int firstItemIndex = linearLayoutManager.findFirstVisibleItemPosition();
    // The 25 dp threshold is turned into pixels on every call, so it follows the screen density.
    float threshold = AppUtils.dpToPx(context, 25);
    // Reaching the first item always shows the toolbar, whatever the distance.
    if (firstItemIndex == 0 && !toolbarVisible) {
      onShow();
      toolbarVisible = true;

    }
    // Scrolled far enough down
    else if (scrollDistance > threshold && toolbarVisible && firstItemIndex != 0) {
      onHide();
      toolbarVisible = false;
      // The distance restarts after each toggle, so the next toggle needs a full threshold of
      // movement.
      scrollDistance = 0;
    }
    // Scrolled far enough up
    else if (scrollDistance < -threshold && !toolbarVisible) {
      onShow();
      toolbarVisible = true;
      scrollDistance = 0;
    }

    // Sum up the dy values; a change of direction restarts the count
    if ((pDy > 0 && scrollDistance < 0) || (pDy < 0 && scrollDistance > 0)) {
      scrollDistance = 0;
    }
    else {
      scrollDistance += pDy;
    }
  }

  public abstract void onShow();
  public abstract void onHide();
}
