/*
 * Shows a list of articles filtered by category and by a bookmark toggle in the action bar, and
 * keeps it in step with local storage, the network and connectivity. Each change of category or
 * filter reads the list from the article library, diffs it against the adapter off the main
 * thread, and applies the result through loadArticles, which runs one diff at a time. refresh
 * removes missing versions or fetches a blacklist before reloading. Saved state restores an opened
 * article and category, and a broadcast receiver registered while resumed drives the offline
 * banner and forced refreshes.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.amazon.klite.MainActivity;
import com.amazon.klite.R;
import com.amazon.klite.buzz.InterceptableRelativeLayout;
import com.amazon.klite.common.SVGPathImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class BuzzFragment extends MainActivityBaseFragment {

	/**
	 * Read once by reloadArticles to scroll the list, then reset to 0.
	 */
	public int scrollPosition;
	/**
	 * Asin restored from saved state, waiting to be reopened; set to null once it is opened or
	 * reported as invalid.
	 */
	public String currentArticle;
	/**
	 * Version index that refresh targets while currentArticle is pending; set to -1 once that
	 * article is resolved.
	 */
	public int pendingIndex;
	/**
	 * Articles unchecked while bookmarks are shown; they stay listed until clearSelection removes
	 * them from the bookmark store.
	 */
	Set<BuzzArticle> selectedArticles;
	ArticleAdapter articleAdapter;
	TextView offlineText;
	SVGPathImageView offlineIndicator;
	View offlineMessage;
	View offlineState;
	RecyclerView recyclerView;

	boolean offline;
	/**
	 * True while a deleteArticles batch runs; blocks a second batch and stops sync service
	 * callbacks from reloading.
	 */
	boolean syncInProgress;
	private List<String> categories;
	private Debouncer relativeTimeUpdater;
	private RecyclerView tabIndicator;
	private CategoryListAdapter tabAdapter;
	private BroadcastReceiver connectivityReceiver;
	private SwipeRefreshLayout swipeRefreshLayout;
	private ArticleManager articleLibrary;
	private SpacingDecoration itemDecoration;
	private String currentCategory;
	private boolean showingBookmarks;
	private ArticleArchiver bookmarkStore;
	private List<BuzzArticle> articles;
	private Date lastResumeTime;
	private InterceptableRelativeLayout mainContainer;
	/**
	 * Single waiting slot: a newer request overwrites an older one that has not started, so the
	 * older callback never fires.
	 */
	private AsyncTask<Void, Void, DiffUtil.DiffResult> pendingLoad;
	private AsyncTask<Void, Void, DiffUtil.DiffResult> runningLoad;
	/**
	 * Position in articles of the article opened from the list, or -1; onSaveInstanceState reads
	 * it.
	 */
	int selectedIndex = -1;
	private final String articleKey = "current_article";
	private final String categoryKey = "current_category";

	/**
	 * The tab highlight and scroll are always updated, but articles reload only when the category
	 * differs ignoring case; for example "All" while on "all" reloads nothing.
	 */
	private void selectCategory(String category) {

		tabAdapter.selectedCategory = category;
		tabAdapter.notifyDataSetChanged();

		int index = CollectionUtils.isEmpty(categories) ? 0 :
				categories.indexOf(category);

		tabIndicator.scrollToPosition(index);

		if (!currentCategory.equalsIgnoreCase(category)) {
			setRefreshing(true);
			articles = articleLibrary.loadArticles(category, showingBookmarks);
			loadArticles(articles, new ArticlesLoadedCallback() {
				@Override
				public void onArticlesLoaded() {
					setRefreshing(false);
					MainActivity navActivity = (MainActivity)getActivity();
					navActivity.setActionBarTitle(getTitle());
				}
			});
		}

		// Set after the load starts, so a later call for the same category is skipped even while
		// this load is still in flight.
		currentCategory = category;
	}

	/**
	 * Diffs against the adapter list as it stands when the task runs, not when it was requested,
	 * so a queued load compares against the result of the load before it.
	 */
	private void loadArticles(final List<BuzzArticle> articlesToLoad, final ArticlesLoadedCallback callback) {
		AsyncTask task = new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] params) {
				return DiffUtil.calculateDiff(new ArticleDiffCallback(
						articleAdapter.articles, articlesToLoad));
			}

			@Override
			protected void onPostExecute(Object o) {
				DiffUtil.DiffResult result = (DiffUtil.DiffResult) o;
				Log.d("BuzzFragment", "Refreshed library with " + articlesToLoad.size() + " total articles.");
				// Adapter data is replaced in the same main-thread step as the dispatch, so the
				// next layout pass binds the new items at the positions the diff reported.
				result.dispatchUpdatesTo(articleAdapter);
				articleAdapter.articles.clear();
				articleAdapter.articles.addAll(articlesToLoad);
				callback.onArticlesLoaded();

				// Chains the one queued load, which keeps at most one diff running and applies
				// loads in order.
				if (pendingLoad != null) {
					BuzzFragment.this.runningLoad = BuzzFragment.this.pendingLoad;
					BuzzFragment.this.runningLoad.execute(new Void[0]);
					BuzzFragment.this.pendingLoad = null;
				}
			}
		};

		// Only one diff runs at a time; a newer request waits until it finishes.
		boolean isBusy = (runningLoad != null) && (runningLoad.getStatus() != AsyncTask.Status.FINISHED);
		if (isBusy) {
			pendingLoad = task;
		}
		else {
			runningLoad = task;
			runningLoad.execute(new Void[0]);
		}
	}

	/**
	 * Commits deselections made in the bookmarks view by removing those articles from the bookmark
	 * store.
	 */
	public final void clearSelection() {
		for (BuzzArticle article:selectedArticles) {
			bookmarkStore.discard(article);
		}
		selectedArticles.clear();
	}

	private static Date getLastRefreshedTime(final Context context) {
		Preferences preferences = Preferences.getInstance(context);
		// 0 means never refreshed; callers test getTime() == 0 for that case.
		long time = preferences.getLong("buzz_last_refreshed_timestamp", 0L);
		return new Date(time);
	}

	/**
	 * While enabled, the debouncer keeps the "last updated" subtitle current; disabling stops it
	 * and blanks the subtitle.
	 */
	private void updateActionBar(boolean enabled) {
		if (enabled) {
			updateLastRefreshedLabel();
			relativeTimeUpdater.setEnabled(true);
		}
		else {
			relativeTimeUpdater.setEnabled(false);
			((MainActivity)getActivity()).setSubtitle("");
		}

		((MainActivity)getActivity()).setShowHome(enabled);
	}

	/**
	 * Installs or removes the action bar's bookmark filter button with its click handler and
	 * accessibility delegate; onResume passes true and onPause passes false.
	 */
	private void setBookmarkToggle(boolean enabled) {
		MainActivity activity = (MainActivity) getActivity();

		View.OnClickListener toggleListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ToggleButton toggle = (ToggleButton) v;
				// The filter state follows the button; unchecking first commits pending
				// deselections, then the list reloads from local data only.
				showingBookmarks = toggle.isChecked();

				if (showingBookmarks) {
					v.setContentDescription(getActivity().getString(R.string.buzz_bookmark_filter_checked_description));
				}
				else {
					v.setContentDescription(getActivity().getString(R.string.buzz_bookmark_filter_unchecked_description));
					clearSelection();
				}

				v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
				reloadArticles(false);
			}
		};

		View.AccessibilityDelegate delegate = new View.AccessibilityDelegate() {
			@Override
			public void onInitializeAccessibilityNodeInfo(View v, AccessibilityNodeInfo info) {
				super.onInitializeAccessibilityNodeInfo(v, info);
				// A null class name and non-checkable node make screen readers read the custom
				// description instead of an on/off state.
				info.setClassName(null);
				info.setCheckable(false);
				info.setClickable(true);

				String action = ((ToggleButton)v).isChecked()
						? getActivity().getString(R.string.buzz_bookmark_filter_checked_description)
						: getActivity().getString(R.string.buzz_bookmark_filter_unchecked_description);
				info.setContentDescription(action);

				String label;

				// The click action label names the opposite state, e.g. a checked button offers
				// the uncheck action.
				if(((ToggleButton)v).isChecked()) {
					label = getActivity().getString(R.string.buzz_bookmark_filter_uncheck_action);
				}
				else {
					label = getActivity().getString(R.string.buzz_bookmark_filter_check_action);
				}

				// AccessibilityAction with a custom label needs API 21, so older devices keep only
				// the description.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					AccessibilityNodeInfo.AccessibilityAction clickAction = new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, label);
					info.addAction(clickAction);
				}
			}
		};

		activity.actionBar.setBookmarkButton(enabled, toggleListener, delegate);
	}

	public BuzzFragment() {
		this.scrollPosition = 0;
		this.offline = false;
		this.selectedIndex = -1;
		this.pendingLoad = null;
		this.runningLoad = null;
	}

	public static BuzzFragment newInstance() {
		return new BuzzFragment();
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.fragment_buzz;
	}

	private void setRefreshing(boolean refreshing) {
		swipeRefreshLayout.setRefreshing(refreshing);
	}

	/**
	 * Runs on the main thread after the diff has been applied to the adapter.
	 */
	interface ArticlesLoadedCallback {
		void onArticlesLoaded();
	}

	/**
	 * useNewData marks a reload after network data arrived: it stops the spinner, stores the
	 * refresh timestamp and lets an unmatched restored asin be reported.
	 */
	final void reloadArticles(final boolean useNewData) {
		articles = articleLibrary.loadArticles(currentCategory, showingBookmarks);

		loadArticles(articles, new ArticlesLoadedCallback() {
			@Override
			public void onArticlesLoaded() {
				// Categories depend on the bookmark filter, so they are rebuilt after each load.
				categories = articleLibrary.getArticleNames(showingBookmarks);

				// If the current category vanished under the new filter, falling back to "all"
				// starts another load through selectCategory.
				if (!categories.contains(currentCategory)) {
					selectCategory("all");
				}

				tabAdapter.categories = categories;
				tabAdapter.notifyDataSetChanged();

				if (useNewData) {
					setRefreshing(false);

					Preferences.getInstance(getActivity()).setLong("buzz_last_refreshed_timestamp", new Date().getTime());
				}

				recyclerView.scrollToPosition(scrollPosition);
				scrollPosition = 0;

				// The offline empty state is only shown here; connectivity changes and the back
				// button hide it.
				if (offline && articles.isEmpty()) {
					offlineState.setVisibility(View.VISIBLE);
				}

				updateLastRefreshedLabel();
				relativeTimeUpdater.schedule();

				final MainActivity navActivity = (MainActivity) getActivity();

				// The load may finish after the fragment is detached, so the title is set only
				// while added.
				if (isAdded()) {
					navActivity.setActionBarTitle(getTitle());
				}

				if (navActivity != null) {
					navActivity.updateLiteReadsBadge();
				}

				if (StringUtils2.isEmpty(BuzzFragment.this.currentArticle)) {
					return;
				}

				// The store's full list is used rather than the filtered one, so the restored
				// article can be found in any category.
				List<BuzzArticle> homeArticles = articleLibrary.store.getAllArticles();

				// Searches the store's full list rather than the filtered list, so the restored
				// article is found in any category. It is marked opened and read, and opened at its
				// index.
				for (int i = 0; i < homeArticles.size(); i++) {
					BuzzArticle article = homeArticles.get(i);
					if (article.asin.equals(BuzzFragment.this.currentArticle)) {
						BuzzFragment.this.currentArticle = null;
						BuzzFragment.this.pendingIndex = -1;
						articleLibrary.markOpened(article);
						// Index in the filtered list, used for saving state; it is -1 when the
						// article is not in the current filter, while openArticle receives the
						// index i in the full list.
						BuzzFragment.this.selectedIndex = articles.indexOf(article);
						articleLibrary.markRead(BuzzFragment.this.selectedIndex, article);
						((MainActivity) getActivity()).openArticle(homeArticles, i, false, new BuzzFragment.RefreshCallback() {
							@Override
							public void onSuccess() {
								selectedIndex = -1;
							}
						});
						return;
					}
				}

				// After a local-only reload the asin stays pending for a later network refresh;
				// only after new data is it reported as invalid and dropped.
				if (useNewData) {
					Toast.makeText(BuzzFragment.this.getActivity(), R.string.buzz_invalid_asin, Toast.LENGTH_LONG).show();
					BuzzFragment.this.currentArticle = null;
					BuzzFragment.this.pendingIndex = -1;
				}
			}
		});
	}

	/**
	 * Shows the largest whole unit: a gap of 26 hours gives "1 day ago", 90 minutes gives hours 1
	 * and "1 hour ago", and 30 seconds gives minutes 0 and the "just now" string.
	 */
	private void updateLastRefreshedLabel() {
		if (!isAdded()) {
			return;
		}

		Date lastUpdateTime = getLastRefreshedTime(getActivity());
		// Never refreshed: the subtitle is left unchanged.
		if (lastUpdateTime.getTime() == 0) {
			return;
		}

		Date nowDate = new Date();
		long diffInMillisec = nowDate.getTime() - lastUpdateTime.getTime();
		long days = TimeUnit.MILLISECONDS.toDays(diffInMillisec);
		long hours = TimeUnit.MILLISECONDS.toHours(diffInMillisec) - TimeUnit.DAYS.toHours(days);
		long minutes = TimeUnit.MILLISECONDS.toMinutes(diffInMillisec) - TimeUnit.HOURS.toMinutes(hours);

		String dayStr = (days == 1) ? "day" : "days";
		String hourStr = (hours == 1) ? "hour" : "hours";
		String minuteStr = (minutes == 1) ? "minute" : "minutes";

		String prefix = getString(R.string.buzz_last_updated) + ": ";
		String text;
		if (days > 0) {
			text = prefix + days + " " + dayStr + " " + "ago";
		} else if (hours > 0) {
			text = prefix + hours + " " + hourStr + " " + "ago";
		} else {
			if (minutes > 0) {
				text = prefix + minutes + " " + minuteStr + " " + "ago";
			} else {
				text = prefix + getString(R.string.buzz_last_updated_time_just_now);
			}
		}

		((MainActivity) getActivity()).setSubtitle(text);
	}

	/**
	 * Without network only local data reloads. With network, missing versions are deleted before
	 * reloading; with none missing, the blacklist is fetched instead.
	 */
	public final void refresh(boolean useNewData) {
		Log.d("BuzzFragment", "Refresh triggered " +
				(useNewData ? "with" : "without") + " network.");

		if (!useNewData) {
			reloadArticles(false);
			return;
		}

		setRefreshing(true);

		// This list is captured by the delete callbacks, which remove versions from it as they are
		// handled.
		List<Integer> deletedVersions = BuzzSyncHelper.getMissingVersions(getActivity());
		// The blacklist failure path stops the refresh spinner and reloads local data.
		if (CollectionUtils.isEmpty(deletedVersions)) {
			BuzzSyncHelper.fetchBlacklist(getActivity(), new ArticleManager.DeleteCallback() {
				@Override
				public void onSuccess() {
					reloadArticles(true);
				}

				@Override
				public void onFailure() {
					AppUtils.post(new Runnable() {
						@Override
						public void run() {
							setRefreshing(false);
							reloadArticles(false);
						}
					});
				}
			});
			return;
		}

		// With no pending article the highest missing version goes first, e.g. [3, 7, 5] gives 7;
		// with a pending article only its version is targeted, and if it is not missing the list
		// just reloads.
		final int targetIndex;
		if (StringUtils2.isEmpty(currentArticle)) {
			targetIndex = Collections.max(deletedVersions);
		} else {
			if (!deletedVersions.contains(pendingIndex)) {
				reloadArticles(true);
				return;
			}
			targetIndex = pendingIndex;
		}

		ArticleManager.deleteArticle(getActivity(), targetIndex, false, new ArticleManager.DeleteCallback() {
			@Override
			public void onSuccess() {
				AppUtils.post(new Runnable() {
					@Override
					public void run() {
						// The reload runs first; then the target leaves the list and any versions
						// still missing are deleted in one batch, e.g. [3, 5] after 7.
						reloadArticles(true);
						deletedVersions.remove(Integer.valueOf(targetIndex));
						// A batch already running covers the rest, so no second batch starts.
						if (syncInProgress) {
							return;
						}

						if (CollectionUtils.isEmpty(deletedVersions)) {
							reloadArticles(false);
						}
						else {
							syncInProgress = true;
							ArticleManager.deleteArticles(getActivity(), deletedVersions, new ArticleManager.DeleteCallback() {
								@Override
								public void onSuccess() {
									AppUtils.post(new Runnable() {
										@Override
										public void run() {
											syncInProgress = false;
											UniqueViewsSyncService service = UniqueViewsSyncService.getInstance(getActivity());
											Activity activity = getActivity();
											Log.d("UniqueViewsSyncService", "Restarting service.");
											// The sync task is cancelled and rescheduled only when
											// one is scheduled and the executor still exists.
											if (service.scheduledTask != null) {
												if (service.executor == null) {
													return;
												}
												service.scheduledTask.cancel(true);
												service.scheduleSync(activity);
											}
										}
									});
								}

								@Override
								public void onFailure() {
									AppUtils.post(new Runnable() {
										@Override
										public void run() {
											syncInProgress = false;
											// A failed batch still clears the flag and reloads
											// whatever was fetched.
											reloadArticles(true);
										}
									});
								}
							});
						}
					}
				});
			}

			@Override
			public void onFailure() {
				// Unlike success, a failed single delete does not reload first, but its version
				// still leaves the list so the batch does not retry it.
				AppUtils.post(new Runnable() {
					@Override
					public void run() {
						deletedVersions.remove(Integer.valueOf(targetIndex));
						if (syncInProgress) {
							return;
						}

						if (CollectionUtils.isEmpty(deletedVersions)) {
							reloadArticles(false);
						}
						else {
							syncInProgress = true;
							ArticleManager.deleteArticles(getActivity(), deletedVersions, new ArticleManager.DeleteCallback() {
								@Override
								public void onSuccess() {
									AppUtils.post(new Runnable() {
										@Override
										public void run() {
											syncInProgress = false;
											UniqueViewsSyncService service = UniqueViewsSyncService.getInstance(getActivity());
											Activity activity = getActivity();
											Log.d("UniqueViewsSyncService", "Restarting service.");
											if (service.scheduledTask != null) {
												if (service.executor == null) {
													return;
												}
												service.scheduledTask.cancel(true);
												service.scheduleSync(activity);
											}
										}
									});
								}

								@Override
								public void onFailure() {
									AppUtils.post(new Runnable() {
										@Override
										public void run() {
											syncInProgress = false;
											reloadArticles(true);
										}
									});
								}
							});
						}
					}
				});
			}
		});
	}

	/**
	 * Order matters: leaving the bookmarks view comes first and clicks the button so its listener
	 * runs. Hiding the offline state does not consume the press. Then the category resets to
	 * "all", then the child back stack pops, and false leaves the press to the activity.
	 */
	@Override
	public final boolean handleBackPressed() {
		if (showingBookmarks) {
			((MainActivity)getActivity()).actionBar.bookmarkButton.performClick();
			return true;
		} else if (offlineState.getVisibility() == View.VISIBLE) {
			offlineState.setVisibility(View.GONE);
		}

		if (!currentCategory.equalsIgnoreCase("all")) {
			selectCategory("all");
			return true;
		} else if (getChildFragmentManager().getBackStackEntryCount() > 0) {
			getChildFragmentManager().popBackStackImmediate();
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected final String getTitle() {
		// The bookmarks title carries the loaded count, e.g. " (3)" for three articles.
		return showingBookmarks ? getString(R.string.main_buzz_bookmarks) + String.format(" (%s)", articles.size()) :
				getString(R.string.main_buzz);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Defaults; saved state at the end of this method can override the category.
		currentCategory = "all";
		offline = !NetworkUtils.isOnline(getActivity());
		articles = new ArrayList<BuzzArticle>();
		selectedArticles = new HashSet<BuzzArticle>();
		BuzzArticle.getCacheDir(getActivity()).mkdirs();
		articleAdapter = new ArticleAdapter(BuzzFragment.this, offline,
				new ArticleListAdapter() {
					@Override
					public void onBookmarkClick(ArticleViewHolder holder, BuzzArticle article, boolean isChecked, final int index) {
						if (isChecked) {
							bookmarkStore.enqueue(article, new Runnable() {
								@Override
								public void run() {
									holder.setSaved(getActivity(), true);
								}
							});
						} else {
							if (showingBookmarks) {
								selectedArticles.add(article);
								articleAdapter.refreshItem(index);
								// A deselected bookmark returns before the flag below, so the
								// article stays marked bookmarked until clearSelection.
								return;
							} else {
								bookmarkStore.discard(article);
								holder.setSaved(getActivity(), false);

								if (offline) {
									articleAdapter.refreshItem(index);
								}
							}
						}

						// Keeps the adapter's model in step with the button so a rebind shows the
						// same state.
						articleAdapter.getItem(index).isBookmarked = isChecked;
					}

					@Override
					public void onShare(BuzzArticle article) {
						final Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_SUBJECT, article.title);
						shareIntent.putExtra(Intent.EXTRA_TEXT, "https://www.example.link/to/sfc/article.html");

						BuzzFragment buzzFragment = BuzzFragment.this;
						buzzFragment.startActivity(Intent.createChooser(shareIntent, "Share \"" + article.title + "\""));
					}

					@Override
					public void onArticleOpen(BuzzArticle article, int pos) {
						articleLibrary.markOpened(article);
						articleLibrary.markRead(pos, article);
						// Kept so onSaveInstanceState can store which article is open;
						// openArticle's callback resets it to -1.
						selectedIndex = pos;
						final List<BuzzArticle> targetArticles = articles;

						((MainActivity) getActivity()).openArticle(targetArticles, pos, false, new BuzzFragment.RefreshCallback() {
							@Override
							public void onSuccess() {
								selectedIndex = -1;
							}
						});
					}

					@Override
					public void onMenu(BuzzArticle article) {
						Toast.makeText(BuzzFragment.this.getActivity(), article.asin + " - Menu selected.", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onDeselect(BuzzArticle article, int index) {
						// Checking the article again in the bookmarks view cancels its pending
						// discard.
						selectedArticles.remove(article);
						articleAdapter.refreshItem(index);
					}
				});
				// Updates the subtitle on each timeout; reloadArticles calls schedule after each
				// load.
				this.relativeTimeUpdater = new Debouncer(new Debouncer.TimeoutCallback() {
					@Override
					public void onTimeout() {
						updateLastRefreshedLabel();
					}
				});

		syncInProgress = false;
		UniqueViewsSyncService service = UniqueViewsSyncService.getInstance(getActivity());
		// Sync results reload with new data unless a delete batch is running, which reloads itself
		// when done.
		service.callbacks.add(new Runnable() {
			@Override
			public void run() {
				if (syncInProgress) {
					return;
				}

				reloadArticles(true);
			}
		});
		// A fresh executor for each onCreate; onDestroy shuts it down and drops the service
		// instance.
		service.executor = Executors.newSingleThreadScheduledExecutor();
		service.scheduleSync(getActivity());

		// Both keys are needed; the article key is only saved while an opened article's index is
		// in range.
		if (savedInstanceState != null && savedInstanceState.containsKey(articleKey) && savedInstanceState.containsKey(categoryKey)) {
			currentArticle = savedInstanceState.getString(articleKey);
			currentCategory = savedInstanceState.getString(categoryKey);
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		mainContainer = (InterceptableRelativeLayout) view.findViewById(R.id.buzz_fragment_main_container);
		mainContainer.setGestureListener(new InterceptableRelativeLayout.GestureListener() {
			@Override
			public void onSwipeRight() {
				// Swiping right moves to the previous category and left to the next, stopping at
				// the ends; if the current category is not listed, indexOf gives -1, so a right
				// swipe does nothing and a left swipe goes to index 0.
				int currentIndex = categories.indexOf(currentCategory);
				if (currentIndex <= 0) {
					return;
				}

				selectCategory(categories.get(currentIndex - 1));
			}

			@Override
			public void onSwipeLeft() {
				int currentIndex = categories.indexOf(currentCategory);
				if (currentIndex >= categories.size() - 1) {
					return;
				}

				selectCategory(categories.get(currentIndex + 1));
			}
		});

		recyclerView = (RecyclerView) view.findViewById(R.id.buzz_recycler_view);

		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		itemDecoration = new SpacingDecoration(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(articleAdapter);
		recyclerView.addItemDecoration(itemDecoration);
  
		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_to_refresh);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Refreshing needs the network, so offline the spinner stops at once with a toast.
				if (offline) {
					Toast.makeText(BuzzFragment.this.getActivity(), R.string.home_offline_cant_refresh, Toast.LENGTH_SHORT).show();
					setRefreshing(false);
					return;
				}

				Log.d("BuzzFragment", "User pull to refresh.");
				refresh(true);
			}
		});

		bookmarkStore = ArticleArchiver.getInstance(getActivity());

		final MainActivity activity = (MainActivity) getActivity();
		activity.setActionBarTitle(this.getTitle());
		activity.hideReader();
		activity.setShowHome(false);
		activity.actionBar.setSearchEnabled(false);
		activity.setShowHome(true);

		setBookmarkToggle(true);

		offlineMessage = view.findViewById(R.id.offline_message);

		this.offlineIndicator = (SVGPathImageView) view.findViewById(R.id.offline_indicator);

		offlineText = (TextView) view.findViewById(R.id.offline_text);

		offlineState = view.findViewById(R.id.buzz_offline_state);

		TextView divider = (TextView) offlineState.findViewById(R.id.buzz_offline_state_divider);

		Context context = getActivity().getApplicationContext();
		// The divider drawable follows the night or normal reading theme.
		int resId = ThemePreferences.isDarkTheme(context) ? R.drawable.divider_fleuron_reader_night_mode : R.drawable.divider_fleuron_reader_normal_mode;
		divider.setBackground(ContextCompat.getDrawable(context, resId));

		articleLibrary = ArticleManager.getInstance(getActivity());
		// Marking an article read redraws its row.
		articleLibrary.listener = new ArticleManager.ReadListener() {
			@Override
			public void onMarkedRead(int pos) {
				articleAdapter.refreshItem(pos);
			}
		};

		categories = articleLibrary.getArticleNames(showingBookmarks);
		tabAdapter = new CategoryListAdapter(getActivity(), categories, new CategoryViewHolder.OnCategoryClickListener() {
			@Override
			public void onCategorySelected(int index) {
				selectCategory(categories.get(index));
			}
		});

		tabIndicator = (RecyclerView) view.findViewById(R.id.tab_indicator);

		tabIndicator.setAdapter(tabAdapter);

		LinearLayoutManager linearLayoutManager =
				new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

		tabIndicator.setLayoutManager(linearLayoutManager);
		
		// The filter state is read back from the action bar button, which survives the view being
		// recreated.
		showingBookmarks = ((MainActivity)getActivity()).actionBar.bookmarkButton.isChecked();

		// During a sync the spinner only shows and the sync callback reloads; otherwise the
		// network is used only if no refresh was ever stored, else local data reloads.
		if (syncInProgress) {
			setRefreshing(true);
		} else {
			boolean fetch = getLastRefreshedTime(getActivity()).getTime() == 0;
			refresh(fetch);
		}

		return view;
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		UniqueViewsSyncService service = UniqueViewsSyncService.getInstance(getActivity());
		if (service.executor != null) {
			service.executor.shutdown();
		}
		// Drops the singleton so the next getInstance builds a new service with a new executor.
		UniqueViewsSyncService.instance = null;
	}

	/**
	 * Undoes what onResume set up, commits pending deselections and logs the time spent in the tab
	 * since the last resume.
	 */
	public final void onPause() {
		super.onPause();
		if (connectivityReceiver != null) {
			getActivity().unregisterReceiver(connectivityReceiver);
		}

		((MainActivity) getActivity()).updateLiteReadsBadge();
		updateActionBar(false);
		setBookmarkToggle(false);
		clearSelection();

		if (lastResumeTime != null) {
			long elapsed = (new Date()).getTime() - lastResumeTime.getTime();
			Metrics.logEventValue(Metrics.Screen.SHORT_FORM_CONTENT, Metrics.EventName.IN_TAB_SESSION, elapsed, getActivity());
		}
	}

	public final void onResume() {
		super.onResume();
		connectivityReceiver = new BroadcastReceiver() {
             @Override
			 public void onReceive(Context context, Intent intent) {
				 // The sticky broadcast delivered on registration is ignored, so resuming alone
				 // does not trigger a refresh.
				 if (isInitialStickyBroadcast()) {
					 return;
				 }

				 boolean offline = !NetworkUtils.isOnline(getActivity());
				 // Only a real change updates the banner, the adapter and the list's
				 // accessibility; the list is hidden from accessibility while offline.
				 if (offline != BuzzFragment.this.offline) {
					 Log.i("BuzzFragment", "Connectivity changed: isOffline = " + offline);

					 CharSequence text = getText(offline ? R.string.library_offline_message : R.string.library_connection_restored);
					 int color = getResources().getColor(offline ? R.color.indicatorOffline : R.color.indicatorOnline);

					 offlineText.setText(text);
					 offlineIndicator.setColor(color);
					 BuzzFragment.this.offline = offline;

					 articleAdapter.offline = offline;
					 articleAdapter.notifyDataSetChanged();

					 AppUtils.toggleSlideAnimation(getActivity(), offlineMessage, 3000);

					 recyclerView.setImportantForAccessibility(offline ? View.IMPORTANT_FOR_ACCESSIBILITY_NO :
						 View.IMPORTANT_FOR_ACCESSIBILITY_YES);
				 }

				 // Every non-sticky broadcast while online hides the empty state and forces a
				 // network refresh, even without a change.
				 if (!offline) {
					 offlineState.setVisibility(View.GONE);
					 Log.d("BuzzFragment", "Network resumed, force refresh.");
					 refresh(true);
				 }
             }
		};

		getActivity().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		((MainActivity) getActivity()).showActionBar();
		((MainActivity) getActivity()).applyStatusBarTheme();
		updateActionBar(true);
		setBookmarkToggle(true);
		// Passing the current category redraws the tab highlight without reloading.
		selectCategory(currentCategory);

		lastResumeTime = new Date();
	}

	/**
	 * Passed to openArticle; onSuccess resets selectedIndex to -1.
	 */
	public interface RefreshCallback

	{
    public void onSuccess();
	}

	public final void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

        // Only an in-range selection is saved, so a stale or -1 index writes no article.
        if (!CollectionUtils.isEmpty(articles) && (selectedIndex >= 0) && (selectedIndex < articles.size())) {
			outState.putString(articleKey, articles.get(selectedIndex).asin);
		}

		if (!StringUtils2.isEmpty(currentCategory)) {
			outState.putString(categoryKey, currentCategory);
		}
	}

	public final void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Preferences preferences = Preferences.getInstance(getActivity());
		// The notice shows once: the flag is stored right after show, whether or not the dialog is
		// dismissed with its button.
		if (!preferences.getBoolean("has_seen_buzz_beta_notice", false)) {
			Context context = getActivity();
			BottomSheetDialog dialog = new BottomSheetDialog(context, context.getString(R.string.buzz_beta_message));

			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			};

			dialog.dismissText = dialog.context.getString(R.string.buzz_beta_dismiss);
			dialog.dismissListener = listener;
			dialog.show();

			preferences.setBoolean("has_seen_buzz_beta_notice", true);
		}
	}
}
