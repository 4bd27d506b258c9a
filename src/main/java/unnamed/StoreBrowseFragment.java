/*
 * Shows one store page in a WebView, chosen by an ASIN, a browse node ID or a full URL that the
 * static factories pass as fragment arguments. onCreate reads the arguments and display metrics,
 * then onCreateView sets up the views and calls loadStorePage, which builds the URL through
 * Marketplace and hands it to StoreWebViewHelper. When the device is offline, loadStorePage shows
 * an error dialog instead and registers a connectivity receiver that reloads the page and
 * dismisses the dialog once the network returns. The receiver is dropped in onPause, on dismissal
 * and in returnToHome, and registered again in onResume only while the dialog is still showing.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.ProgressBar;

import com.amazon.klite.MainActivity;
import com.amazon.klite.R;
import com.amazon.klite.common.MainActionbar;
import com.amazon.klite.store.ListenableWebView;

public final class StoreBrowseFragment extends Fragment
{
    private String asin;
    private String browseNodeId;
    private String seeMoreUrl;
    private BroadcastReceiver networkReceiver;
    private MessageDialog errorDialog;
    private ProgressBar progressBar;
    private View loadingView;
    private MainActionbar actionBar;
    private DisplayMetrics displayMetrics;
    public ListenableWebView webView;
    /**
     * Set by the offline dialog's first button; onResume clears it and retries the load once.
     */
    boolean reloadOnResume;
    
    public StoreBrowseFragment() {
        this.reloadOnResume = false;
    }
    
    public static StoreBrowseFragment newAsinInstance(final String s) {
        return newInstance("asin", s);
    }
    
    /**
     * Each factory stores exactly one of the three argument keys, so loadStorePage sees one source
     * and null for the other two.
     */
    private static StoreBrowseFragment newInstance(final String s, final String s2) {
        final StoreBrowseFragment storeBrowseFragment = new StoreBrowseFragment();
        final Bundle arguments = new Bundle();
        arguments.putString(s, s2);
        storeBrowseFragment.setArguments(arguments);
        return storeBrowseFragment;
    }
    
    public static StoreBrowseFragment newBrowseNodeInstance(final String s) {
        return newInstance("browseNodeId", s);
    }
    
    public static StoreBrowseFragment newSeeMoreInstance(final String s) {
        return newInstance("see_more_url", s);
    }
    
    @SuppressLint({ "SetJavaScriptEnabled" })
    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View inflate = layoutInflater.inflate(R.layout.fragment_shop, viewGroup, false);
        // System bar padding is applied only on API level 19 and below.
        if (Build.VERSION.SDK_INT <= 19) {
            AppUtils.applySystemBarPadding(inflate, this.getActivity(), true);
        }
        this.webView = (ListenableWebView)inflate.findViewById(R.id.store_webview);
        this.progressBar = (ProgressBar)inflate.findViewById(R.id.store_progress_bar);
        this.loadingView = inflate.findViewById(R.id.store_loading_view);
        this.actionBar = (MainActionbar)inflate.findViewById(R.id.store_action_bar);
        if (ThemePreferences.isDarkTheme(this.getActivity())) {
            this.webView.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.secondaryDark));
        }
        this.actionBar.setVisibility(0);
        this.actionBar.setTitle(this.getString(R.string.main_store));
        this.actionBar.setHomeEnabled(true);
        final ProgressBar progressBar = (ProgressBar)inflate.findViewById(R.id.store_progress_bar);
        StoreWebViewHelper.attachProgressBar(this.webView, progressBar);
        final WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDisplayZoomControls(false);
        // Runs before the view is returned, so onCreate must already have filled the source fields
        // and displayMetrics.
        this.loadStorePage();
        return inflate;
    }
    
    @Override
    public final void onDetach() {
        super.onDetach();
        this.dismissErrorDialog();
    }
    
    @Override
    public final void onPause() {
        super.onPause();
        this.unregisterNetworkReceiver();
    }
    
    @Override
    public final void onResume() {
        super.onResume();
        // Re-registers the receiver that onPause dropped, but only while the offline dialog is up,
        // since otherwise there is nothing to retry.
        if (this.isErrorDialogShowing()) {
            this.registerNetworkReceiver();
        }
        if (this.reloadOnResume) {
            this.reloadOnResume = false;
            this.loadStorePage();
        }
        Metrics.logAccumulatedEvent(Metrics.Screen.STORE, Metrics.EventName.STORE_OPEN_COUNT, 1.0, this.getActivity().getApplicationContext());
        ReadingStreamsLogger.getInstance(this.getActivity().getBaseContext()).recordEventFlush(ReadingStreamsLogger.Screen.WEB_STORE_DP);
    }
    
    /**
     * getActivity returns null once the fragment is detached, hence the early return. The receiver
     * is unregistered here so a later connectivity change cannot reload a closed store.
     */
    public final void returnToHome() {
        final MainActivity mainActivity = (MainActivity)this.getActivity();
        if (mainActivity == null) {
            return;
        }
        mainActivity.setCurrentScreen(ReadingStreamsLogger.Screen.WEB_STORE_DP);
        mainActivity.closeStore(R.anim.slide_down);
        mainActivity.applyStatusBarTheme();
        this.unregisterNetworkReceiver();
    }
    
    private void loadStorePage() {
        // Offline: show an error dialog and wait for connectivity to come back
        if (!NetworkUtils.isOnline(this.getActivity())) {
            // The dialog is built once and reused on later offline attempts; its first listener
            // marks a reload for the next onResume and the second leaves the store.
            if (this.errorDialog == null) {
                this.errorDialog = MessageDialog.createErrorDialog(this.getActivity(), 0, (View.OnClickListener)new View.OnClickListener() {
                    @Override
                    public final void onClick(final View view) {
                        StoreBrowseFragment.this.reloadOnResume = true;
                    }
                }, (View.OnClickListener)new View.OnClickListener() {
                    @Override
                    public final void onClick(final View view) {
                        StoreBrowseFragment.this.returnToHome();
                    }
                });
            }
            this.registerNetworkReceiver();
            this.errorDialog.show();
            return;
        }
        String url;
        // Priority is ASIN, then browse node, then see-more URL; with none of them set the method
        // throws IllegalStateException.
        if (!StringUtils2.isEmpty(this.asin)) {
            url = Marketplace.fromLocale(this.getActivity()).getDeviceUrl(this.asin);
        }
        else if (!StringUtils2.isEmpty(this.browseNodeId)) {
            url = Marketplace.fromLocale(this.getActivity()).getClpUrl(this.browseNodeId);
        }
        else {
            if (StringUtils2.isEmpty(this.seeMoreUrl)) {
                throw new IllegalStateException("Store fragment requires one of: ASIN, browse node ASIN, or URL.");
            }
            url = this.seeMoreUrl;
        }
        StoreWebViewHelper.setupWebView(this.getActivity(), this.displayMetrics, this.webView, null, this.loadingView, this.progressBar, url, null, new StoreWebViewHelper.LoadCallback() {
            @Override
            public final void onDone() {
                // The callback can arrive after the fragment has left its activity, when there is
                // no activity to show a dialog on.
                if (!StoreBrowseFragment.this.isAdded()) {
                    return;
                }
                MessageDialog.showDialogWithResources(StoreBrowseFragment.this.getActivity(), R.string.store_open_book_error, R.string.store_open_book_error_message, null);
            }
        });
    }
    
    private void registerNetworkReceiver() {
        // Guards against registering twice, since the offline path can run repeatedly while the
        // dialog stays up.
        if (this.networkReceiver != null) {
            return;
        }
        this.networkReceiver = new BroadcastReceiver() {
            public final void onReceive(final Context context, final Intent intent) {
                // Both checks are needed: the broadcast also fires when connectivity is lost, and
                // the dialog may already be gone. loadStorePage runs before the dismissal, and
                // dismissErrorDialog also unregisters this receiver.
                if (NetworkUtils.isOnline(StoreBrowseFragment.this.getActivity()) && StoreBrowseFragment.this.isErrorDialogShowing()) {
                    StoreBrowseFragment.this.loadStorePage();
                    StoreBrowseFragment.this.dismissErrorDialog();
                }
            }
        };
        this.getActivity().registerReceiver(this.networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }
    
    private void unregisterNetworkReceiver() {
        if (this.networkReceiver != null) {
            this.getActivity().unregisterReceiver(this.networkReceiver);
            // Nulling the field lets registerNetworkReceiver create a new receiver later and keeps
            // a second call from unregistering again, which would throw IllegalArgumentException.
            this.networkReceiver = null;
        }
    }
    
    private boolean isErrorDialogShowing() {
        return this.errorDialog != null && this.errorDialog.isShowing();
    }
    
    private void dismissErrorDialog() {
        // Unregisters first so the receiver stops reacting once the dialog it checks is closed.
        if (this.errorDialog != null) {
            this.unregisterNetworkReceiver();
            this.errorDialog.dismiss();
        }
    }
    
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // A key that was not set yields null for that field.
        this.asin = this.getArguments().getString("asin");
        this.browseNodeId = this.getArguments().getString("browseNodeId");
        this.seeMoreUrl = this.getArguments().getString("see_more_url");
        this.displayMetrics = AppUtils.getRealDisplayMetrics(this.getActivity());
    }
}
