/*
 * Manages the home screen's recent-books row and its hero widget. bindViews moves existing rows
 * and the existing hero widget into a newly inflated layout so that they survive a rebuilt root
 * view. bindShovelers then removes the row when no books remain, or inserts it at the top and
 * either installs a new ShovelerAdapter or diffs the new items into the current one.
 */
package unnamed;

import android.content.Context;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.klite.R;
import com.amazon.klite.home.HeroWidget;

import java.util.ArrayList;
import java.util.List;

public final class HomeShovelersView {

    ViewGroup shovelerContainer;
    HeroWidget heroWidget;

    /**
     * Static, so every instance passes the same value to new adapters; a change affects only
     * adapters that are created afterwards.
     */
    static boolean shovelerShownFlag;

    Context context;
    QuizManager recommendationStore;
    RecyclerView.RecycledViewPool recycledViewPool;

    /**
     * As an inner class it reads the outer context when it is constructed, so bindViews must have
     * run first.
     */
    final class RecentBooksShoveler {
        public String tag = "RECENT_BOOKS";
        public String title = context.getString(R.string.home_your_recent_books);
        public String seeAllText;
        public View.OnClickListener seeAllClickListener;
        public List<ShovelerItem> books = new ArrayList<>();

        RecentBooksShoveler(List<BookState> books) {
            // The first book is skipped
            for (int i = 1; i < books.size(); i++) {
                BookState book = books.get(i);
                this.books.add(new BookShovelerItem(book));
            }
        }
    }

    public HomeShovelersView(Context context, View view) {
        bindViews(context, view);
    }

    /**
     * With this feature name and version, the key is new_features_shoveler_shown_v1.11.
     */
    public static void markNewFeaturesShown(Context context) {
        Preferences pref = Preferences.getInstance(context);
        // The versioned key makes the flag apply per feature version. Note that the value written
        // here is true.
        pref.setBoolean(String.format("%s_v%s", "new_features_shoveler_shown", "1.11"), true);
    }

    public static void setShovelerShownFlag(boolean shown) {
        shovelerShownFlag = shown;
    }

    public final void setHeroVisibility(int visibility) {
        heroWidget.setVisibility(visibility);
    }

    /**
     * Can be called again with a new root view; the old container's children and the old hero
     * widget are carried over.
     */
    public final void bindViews(Context context, View view) {
        this.context = context;
        recommendationStore = QuizManager.getInstance(context);
        ViewGroup orphanContainer = (ViewGroup) view.findViewById(R.id.shovelers);
        ViewGroup reclaimParent;
        View yoinkView;

        // Always takes child 0, because removing it shifts the rest down, so the rows keep their
        // order. The loop is skipped on the first bind, when there is no old container.
        while (shovelerContainer != null && shovelerContainer.getChildCount() > 0) {
            yoinkView = shovelerContainer.getChildAt(0);
            shovelerContainer.removeView(yoinkView);
            orphanContainer.addView(yoinkView);
        }
        shovelerContainer = orphanContainer;
        // 2 is View.IMPORTANT_FOR_ACCESSIBILITY_NO.
        shovelerContainer.setImportantForAccessibility(2);

        ViewGroup newHeroContainer = (ViewGroup) view.findViewById(R.id.hero_widget_container);
        HeroWidget newHeroWidget = (HeroWidget) view.findViewById(R.id.hero_widget);
        
        if (heroWidget == null) {
            heroWidget = newHeroWidget;
        } else {
            // The old widget must leave its parent first, because addView rejects a view that
            // already has one.
            reclaimParent = (ViewGroup) heroWidget.getParent();
            reclaimParent.removeView(heroWidget);
            newHeroContainer.removeView(newHeroWidget);
            newHeroContainer.addView(heroWidget);
        }
    }

    public final void bindShovelers(
            List<BookState> books,
            boolean forceRebind,
            ShovelerAdapter.OnShovelerItemClickListener bookClickListener
    ) {

        // The row is located by its tag, and a new row is inserted only when none is found.
        View view = shovelerContainer.findViewWithTag("RECENT_BOOKS");
        RecentBooksShoveler data = this.new RecentBooksShoveler(books);
        // A list of one book leaves nothing to show, so an existing row is removed.
        if (data.books.isEmpty()) {
            if (view != null) {
                shovelerContainer.removeView(view);
                return;
            }
            return;
        }

        if (view == null) {
            // "layout_inflater" is the service name for LayoutInflater; attachToRoot is false so
            // that the row can be inserted at position 0 below.
            view = ((LayoutInflater) context.getSystemService("layout_inflater"))
                    .inflate(R.layout.home_shoveler, shovelerContainer, false);
            view.setTag(data.tag);
            View divi = view.findViewById(R.id.divider);
            if (divi != null) {
                // 8 is View.GONE.
                divi.setVisibility(8);
            }
        }

        ViewGroup parent = (ViewGroup) view.getParent();
        // A row already in the container keeps its place; a new row, or one under another parent,
        // is detached if needed and placed first.
        if (parent == null || !parent.equals(shovelerContainer)) {
            if (parent != null) {
                parent.removeView(view);
            }
            shovelerContainer.addView(view, 0);
        }

        TextView titleView = (TextView) view.findViewById(R.id.shoveler_title);
        titleView.setText(data.title);
        TextView seeAll = (TextView) view.findViewById(R.id.recommendation_shoveler_see_all);
        if (!StringUtils2.isEmpty(data.seeAllText)) {
            seeAll.setText(data.seeAllText);
            seeAll.setOnClickListener(data.seeAllClickListener);
        }

        boolean isTrue = false;
        if (data.tag.equals("RECENT_BOOKS")) {
            isTrue = true;
        }
        if (isTrue && data.books.isEmpty()) {
            titleView.setVisibility(8);
            seeAll.setVisibility(8);
            return;
        }
        // 0 is View.VISIBLE.
        if (data.tag.equals("RECENT_BOOKS")) {
            titleView.setVisibility(0);
        }

        RecyclerView recycler = (RecyclerView) view.findViewById(R.id.shoveler_recycler_view);
        ShovelerAdapter adapter = (ShovelerAdapter) recycler.getAdapter();
        // The recycler is set up only on the first bind, so a forced rebind does not add a second
        // spacing decoration.
        if (adapter == null || forceRebind) {
            ShovelerAdapter newAdapter;

            if (adapter == null) {
                recycler.setRecycledViewPool(recycledViewPool);
                // 0 is horizontal orientation, not reversed.
                recycler.setLayoutManager(new LinearLayoutManager(context, 0, false));
                recycler.addItemDecoration(AppUtils.createSpacingDecoration(context));
            }

            newAdapter = new ShovelerAdapter(context, shovelerShownFlag, data.books);
            recycler.setAdapter(newAdapter);
            newAdapter.itemClickListener = bookClickListener;

        } else {
            List<ShovelerItem> items = data.books;
            adapter.offline = !NetworkUtils.isOnline(adapter.context);
            // The diff is computed before the items are replaced so it can compare old with new;
            // false skips move detection.
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(adapter.new DiffCallback(adapter.items, items), false);
            adapter.items.clear();
            adapter.items.addAll(items);

            result.dispatchUpdatesTo(adapter);

            recycler.scrollToPosition(0);
            recycler.requestLayout();
        }
    }
}
