/*
 * Shows a help-and-feedback survey in a WebView, with its URL taken from the device's
 * RegionConfig. Before loading, onViewCreated sets cookies for that URL that describe the app,
 * device, network, marketplace, theme and locale. A custom web client watches finished pages: when
 * a page whose last path segment starts with "thankyou" loads, it sets thankYouShown and queues a
 * customer-support log upload tagged with the page's dtsSessionId. The back key then restarts the
 * form instead of stepping back; otherwise it walks WebView history or defers to a parent
 * SettingsFragment.
 */
package unnamed;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.amazon.klite.MainActivity;
import com.amazon.klite.R;
import com.amazon.klite.settings.LogUploadService;

public final class UserFeedbackFragment extends MainActivityBaseFragment {
    WebView webView;
    String feedbackUrl;
    /**
     * True after a thank-you page loads; cleared by the next finished page, which also clears
     * history.
     */
    boolean thankYouShown;
    private Bundle webViewState;
    private ProgressBar progressBar;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Returns an empty string when the package lookup fails, so the version cookie is still set.
     */
    private String getAppVersionName() {
        try {
            return getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e("UserFeedbackFragment", e.getMessage());
            return "";
        }
    }

    @Override
    public final boolean handleBackPressed() {
        // After the thank-you page, going back restarts the feedback form
        if (thankYouShown) {
            webView.loadUrl(feedbackUrl);
            return true;
        }
        else if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        else {
            final Fragment parentFragment = getParentFragment();
            if (parentFragment instanceof SettingsFragment) {
                return ((SettingsFragment) parentFragment).handleBackPressed();
            }
            else {
                return false;
            }
        }
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.fragment_user_feedback;
    }

    @Override
    protected final String getTitle() {
        return getString(R.string.settings_help_and_feedback);
    }

    public static UserFeedbackFragment newInstance() {
        final UserFeedbackFragment userFeedbackFragment = new UserFeedbackFragment();
        final Bundle args = new Bundle();
        // Tells MainActivityBaseFragment to show the home control on this screen.
        args.putBoolean("MainActivityBaseFragment.showHome", true);
        userFeedbackFragment.setArguments(args);
        return userFeedbackFragment;
    }

    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle savedInstanceState) {
        final View onCreateView = super.onCreateView(layoutInflater, viewGroup, savedInstanceState);
        webView = (WebView) onCreateView.findViewById(R.id.user_feedback_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        if (ThemePreferences.isDarkTheme(getActivity())) {
            webView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.secondaryDark));
        }
        progressBar = (ProgressBar) onCreateView.findViewById(R.id.user_feedback_prog_bar);
        StoreWebViewHelper.attachProgressBar(webView, progressBar);
        return onCreateView;
    }

    public final void onDestroyView() {
        super.onDestroyView();
        this.getView().getViewTreeObserver().removeOnGlobalLayoutListener(this.layoutListener);
    }

    public final void onPause() {
        super.onPause();
        // Same rule as the store tab: save only after a full load or when history exists.
        // onViewCreated restores this bundle when the same instance builds its view again.
        if (webView.getProgress() == 100 || webView.canGoBack()) {
            this.webViewState = new Bundle();
            this.webView.saveState(this.webViewState);
        }
    }

    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.feedbackUrl = RegionConfig.fromDevice(getActivity()).surveyUrl;
        // Cookies describe the app and device to the feedback page
        final CookieManager instance = CookieManager.getInstance();
        // Each cookie is scoped to the survey URL with path /csad, so it goes only with requests
        // under that path.
        instance.setCookie(this.feedbackUrl, String.format("appName=%s; path=/csad", getActivity().getPackageName()));
        instance.setCookie(this.feedbackUrl, String.format("appVersionCode=%s; path=/csad", getAppVersionName()));
        instance.setCookie(this.feedbackUrl, String.format("osVersion=%s; path=/csad", Build.VERSION.SDK_INT));
        instance.setCookie(this.feedbackUrl, String.format("osName=%s; path=/csad", getString(R.string.os_name)));
        instance.setCookie(this.feedbackUrl, String.format("deviceName=%s; path=/csad", Build.MODEL));
        instance.setCookie(this.feedbackUrl, String.format("deviceType=%s; path=/csad", DeviceInfo2.getDeviceTypeId(getActivity())));
        instance.setCookie(this.feedbackUrl, String.format("deviceSerialNumber=%s; path=/csad", DeviceInfo2.getDeviceSerialNumber(getActivity())));
        instance.setCookie(this.feedbackUrl, String.format("manufacturer=%s; path=/csad", Build.MANUFACTURER));
        final String feedbackUrl = this.feedbackUrl;
        final String s = "connectivity=%s; path=/csad";
        final Object[] array = {null};
        final NetworkInfo activeNetworkInfo = ((ConnectivityManager) getActivity().getSystemService("connectivity")).getActiveNetworkInfo();
        // With no active network the cookie value is an empty string.
        array[0] = ((activeNetworkInfo == null) ? "" : activeNetworkInfo.getTypeName());
        instance.setCookie(feedbackUrl, String.format(s, array));
        instance.setCookie(this.feedbackUrl, String.format("appMarketplace=%s; path=/csad", MapAccountHelper.getPfm(getActivity())));
        instance.setCookie(this.feedbackUrl, String.format("theme=%s; path=/csad", ThemePreferences.isDarkTheme(getActivity()) ? "dark" : "light"));
        instance.setCookie(this.feedbackUrl, String.format("displayLocale=%s; path=/csad", RegionConfig.fromDevice(getActivity()).locale.toString()));
        final String feedbackUrl2 = this.feedbackUrl;
        webView.setWebViewClient(new OfflineAwareWebClient(getActivity(), null, progressBar) {
            public final void onPageFinished(final WebView webView, final String s) {
                super.onPageFinished(webView, s);
                if (UserFeedbackFragment.this.isAdded()) {
                    final Uri parse = Uri.parse(s);
                    // Runs before the thank-you check: the first page finished after a thank-you
                    // page, or the form URL itself, leaves history empty, so back cannot return
                    // into a finished survey.
                    if (UserFeedbackFragment.this.thankYouShown || StringUtils2.equals(s, UserFeedbackFragment.this.feedbackUrl)) {
                        UserFeedbackFragment.this.thankYouShown = false;
                        UserFeedbackFragment.this.webView.clearHistory();
                    }
                    // A thank-you page such as .../thankyou?dtsSessionId=42 logs that ID and
                    // queues the upload with it; without the parameter the upload is still queued,
                    // with a null ID.
                    if (parse.getLastPathSegment() != null && parse.getLastPathSegment().startsWith("thankyou")) {
                        String queryParameter = parse.getQueryParameter("dtsSessionId");
                        if (queryParameter == null) {
                            Log.w("UserFeedbackFragment", "No DTS Session ASIN found in thankyou url");
                        }
                        else {
                            Log.i("UserFeedbackFragment", "DTS Session ASIN found: " + queryParameter);
                        }
                        UserFeedbackFragment.this.thankYouShown = true;
                        LogUploadService.enqueueUpload(UserFeedbackFragment.this.getActivity(), LogUploadService.ReportType.CUSTOMER_SUPPORT, queryParameter);
                    }
                }
            }
        });
        // A bundle saved in onPause brings back the previous pages and position; otherwise the
        // form loads fresh.
        if (webViewState != null) {
            this.webView.restoreState(this.webViewState);
        }
        else {
            this.webView.loadUrl(feedbackUrl2);
        }
        // Removed in onDestroyView using this same instance.
        this.layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public final void onGlobalLayout() {
                MainActivity.onLayoutChanged();
            }
        };
        this.getView().getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
    }
}
