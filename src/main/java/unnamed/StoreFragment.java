/*
 * Hosts the main store tab in a WebView and loads store URLs on request through loadUrl. Any URL
 * whose authority differs from the marketplace's www host is replaced by the storefront URL. Calls
 * that arrive before the view exists are held in pendingUrl and replayed when onCreateView
 * finishes, with the ready flag telling whether the WebView can take a load. onPause saves WebView
 * state that later loads hand back to StoreWebViewHelper, and the back key either steps back in
 * history, leaves the key to the caller at the store home, or swaps in a fresh fragment for the
 * current tab.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.amazon.klite.MainActivity;
import com.amazon.klite.R;
import com.amazon.klite.store.ListenableWebView;

public final class StoreFragment extends MainActivityBaseFragment
{
    private DisplayMetrics displayMetrics;
    /**
     * Filled in onPause and passed to every later setupWebView call; stays null until the first
     * save.
     */
    private Bundle webViewState;
    /**
     * Only the latest URL is kept; an earlier call made before the view exists is overwritten.
     */
    private String pendingUrl;
    /**
     * True from the end of onCreateView until onDestroyView or onDetach. While false, loadUrl only stores the URL.
     */
    private boolean ready;
    private ListenableWebView webView;
    private ProgressBar progressBar;
    private View loadingView;
    private RelativeLayout promoBanner;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    
    public static StoreFragment newInstance() {
        return new StoreFragment();
    }

    public final void loadUrl(String s) {
        // URLs outside the marketplace host fall back to the storefront
        final Marketplace marketplace = Marketplace.fromLocale(this.getActivity());
        // Compares the marketplace's www host with the URL's authority; a URL on another host
        // loads the storefront instead. The check runs before buffering, so pendingUrl only ever
        // holds an accepted URL.
        if (!StringUtils2.equals(marketplace.getWwwHost(), Uri.parse(s).getAuthority())) {
            s = Marketplace.fromLocale(this.getActivity()).getStorefrontUrl();
        }
        if (!this.ready) {
            Log.i("StoreFragment", "Store has not been initiated, persisting URL to be used after initiation.");
            this.pendingUrl = s;
            return;
        }
        // The callback only shows an error dialog, and only while the fragment is still added.
        StoreWebViewHelper.setupWebView(this.getActivity(), this.displayMetrics, this.webView, this.webViewState, this.loadingView, this.progressBar, s, this.promoBanner, new StoreWebViewHelper.LoadCallback() {
            @Override
            public final void onDone() {
                if (!StoreFragment.this.isAdded()) {
                    return;
                }
                MessageDialog.showDialogWithResources(StoreFragment.this.getActivity(), R.string.store_open_book_error, R.string.store_open_book_error_message, null);
            }
        });
    }
    
    @Override
    public final boolean handleBackPressed() {
        ReadingStreamsLogger.getInstance(this.getActivity().getBaseContext()).recordAction(ReadingStreamsLogger.Screen.STORE, ReadingStreamsLogger.ActionEvent.SYS_BACK_BUTTON);
        // Three cases: history to go back to consumes the key; the store home page with no history
        // returns false so the caller handles it; any other page replaces this fragment.
        if (this.webView.canGoBack() || StoreWebViewHelper.isStoreHomeUrl(this.webView, this.getActivity())) {
            if (this.webView.canGoBack()) {
                this.webView.goBack();
                return true;
            }
            return false;
        }
        else {
            // Not on the store home page: replace this fragment with a fresh one for the current tab
            final MainActivity mainActivity = (MainActivity)this.getActivity();
            final String peekTag = mainActivity.tabStack.peekTag();
            final Fragment forTab = mainActivity.createFragmentForTab(peekTag);
            final FragmentSwitcher tabStack = mainActivity.tabStack;
            final Fragment peekTagFragment = tabStack.findFragment(tabStack.peekTag());
            // The new fragment goes into the same container under the same tag, and
            // executePendingTransactions applies the swap before the method returns true.
            tabStack.fragmentManager.beginTransaction().remove(peekTagFragment).add(tabStack.containerId, forTab, peekTag).commit();
            tabStack.fragmentManager.executePendingTransactions();
            return true;
        }
    }
    
    @Override
    protected final int getLayoutId() {
        return R.layout.fragment_shop;
    }
    
    @Override
    protected final String getTitle() {
        return this.getString(R.string.main_store);
    }
    
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View onCreateView = super.onCreateView(layoutInflater, viewGroup, bundle);
        this.webView = (ListenableWebView)onCreateView.findViewById(R.id.store_webview);
        this.loadingView = onCreateView.findViewById(R.id.store_loading_view);
        this.promoBanner = (RelativeLayout)onCreateView.findViewById(R.id.promo_credit_banner);
        // Hidden at start; 8 is View.GONE.
        this.promoBanner.setVisibility(8);
        this.promoBanner.setOnClickListener((View.OnClickListener)new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                final Activity activity = StoreFragment.this.getActivity();
                // Offline taps show an error dialog; online taps open the marketplace orders path
                // as a VIEW intent. The action and the metric are logged in both cases.
                if (!NetworkUtils.isOnline(activity)) {
                    MessageDialog.showErrorDialog(activity);
                }
                else {
                    final Marketplace fromLocale = Marketplace.fromLocale(activity);
                    final String string = fromLocale.buildUri(fromLocale.ordersPath).build().toString();
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(string)));
                }
                ReadingStreamsLogger.getInstance(StoreFragment.this.getActivity()).recordAction(ReadingStreamsLogger.Screen.STORE, ReadingStreamsLogger.ActionEvent.PROMO_CREDIT_LEARN_MORE);
                Metrics.logAccumulatedEvent(Metrics.Screen.STORE, Metrics.EventName.PROMO_BANNER_LEARN_MORE_TAP, 1.0, StoreFragment.this.getActivity());
            }
        });
        if (ThemePreferences.isDarkTheme(this.getActivity())) {
            this.webView.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.secondaryDark));
        }
        this.progressBar = (ProgressBar)onCreateView.findViewById(R.id.store_progress_bar);
        StoreWebViewHelper.attachProgressBar(this.webView, this.progressBar);
        final WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDisplayZoomControls(false);
        // Read before ready is set and loadUrl runs, because setupWebView receives these metrics.
        this.displayMetrics = AppUtils.getRealDisplayMetrics(this.getActivity());
        // ready must be true before loadUrl, or the call would just store the URL in pendingUrl
        // again; pendingUrl is cleared afterwards so a later view does not replay it.
        this.ready = true;
        String s;
        if (this.pendingUrl != null) {
            s = this.pendingUrl;
        }
        else {
            s = StoreWebViewHelper.getStoreUrl(this.getActivity());
        }
        this.loadUrl(s);
        this.pendingUrl = null;
        return onCreateView;
    }
    
    public final void onDestroyView() {
        super.onDestroyView();
        this.ready = false;
        // Removes the same listener instance added in onViewCreated; a different instance would
        // leave this one attached.
        this.getView().getViewTreeObserver().removeOnGlobalLayoutListener(this.layoutListener);
    }
    
    public final void onDetach() {
        super.onDetach();
        this.ready = false;
    }
    
    public final void onPause() {
        super.onPause();
        // State is saved only once a page has fully loaded (progress 100 of 100) or there is
        // history to keep, so a half-loaded first page is not stored.
        if (this.webView.getProgress() == 100 || this.webView.canGoBack()) {
            this.webViewState = new Bundle();
            this.webView.saveState(this.webViewState);
        }
        ReadingStreamsLogger.getInstance(this.getActivity().getBaseContext()).recordScreen(ReadingStreamsLogger.Screen.WEB_STORE_DP);
    }
    
    public final void onResume() {
        super.onResume();
        final MainActivity mainActivity = (MainActivity)this.getActivity();
        mainActivity.showBottomBar();
        mainActivity.showActionBar();
        mainActivity.setShowHome(false);
        mainActivity.setActionBarTitle(this.getString(R.string.main_store));
        Metrics.logAccumulatedEvent(Metrics.Screen.STORE, Metrics.EventName.STORE_OPEN_COUNT, 1.0, this.getActivity().getApplicationContext());
        ReadingStreamsLogger.getInstance(this.getActivity().getBaseContext()).recordEventFlush(ReadingStreamsLogger.Screen.WEB_STORE_DP);
    }
    
    public final void onViewCreated(final View view, final Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Forwards every layout pass of this fragment's view to MainActivity.onLayoutChanged.
        this.layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public final void onGlobalLayout() {
                MainActivity.onLayoutChanged();
            }
        };
        this.getView().getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
    }
}
