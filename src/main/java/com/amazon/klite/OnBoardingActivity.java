/*
 * Shows the onboarding page in a WebView with JavaScript on, keeping a loading view up until the
 * page finishes. When it finishes, the content fades in, and as that fade starts the loading view
 * fades out and is removed from layout. Page script calls the JsBridge registered as
 * "AndroidCallback". Each bridge method moves to the UI thread and hands off to the listener built
 * in onCreate, which either opens the linked app through AppUtils or ends onboarding. Ending
 * onboarding stores false under show_on_boarding_screen and replaces this screen with
 * MainActivity.
 */
package com.amazon.klite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import unnamed.LoginNavigator;
import unnamed.AppUtils;
import unnamed.Preferences;
import unnamed.RegionConfig;

public class OnBoardingActivity extends Activity {
    private View loadingContainer;
    private View contentContainer;
    private WebView webView;
    /**
     * Percent value for WebSettings.setTextZoom; 100 leaves page text at its normal size.
     */
    private int textZoom = 100;

    /**
     * Back does not finish onboarding: the whole task goes to the background and this screen stays
     * on top.
     */
    @Override
    public void onBackPressed() {
        // Send the task to the background instead of closing the screen
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding);

        loadingContainer = findViewById(R.id.loading_container);
        contentContainer = findViewById(R.id.content_container);

        webView = findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be enabled for the page to reach the bridge registered on the next line.
        webSettings.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsBridge(new OnBoardingListener() {
            @Override
            public void onOpenKfa() {
                AppUtils.openKindle(OnBoardingActivity.this);
            }

            @Override
            public void onFinished() {
                Preferences.getInstance(OnBoardingActivity.this).setBoolean("show_on_boarding_screen", false);
                Intent intent = new Intent(OnBoardingActivity.this, MainActivity.class);
                intent.putExtra("RecentlyLoggedIn", true);
                // NEW_TASK together with CLEAR_TOP removes any activities above an existing
                // MainActivity, and applyDeepLink may adjust the intent before it is started.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                LoginNavigator.applyDeepLink(OnBoardingActivity.this, intent, null, false);
                AppUtils.startActivityAndFinish(OnBoardingActivity.this, intent);
            }
        }), "AndroidCallback");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The loading view's fade-out starts as the content's fade-in starts, so both run
                // at the same time.
                Animation.AnimationListener animationListener = new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        AppUtils.startAnimationWithVisibility(OnBoardingActivity.this.getApplicationContext(), loadingContainer, R.anim.fade_out_half_second, View.GONE, null);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                };
                AppUtils.startAnimationWithVisibility(OnBoardingActivity.this.getApplicationContext(), contentContainer, R.anim.fade_in_half_second, View.VISIBLE, animationListener);
            }
        });
        webSettings.setTextZoom(this.textZoom);

        // The page URL depends on the device's region configuration.
        String url = RegionConfig.fromDevice(this).getOnboardingUrl();
        webView.loadUrl(url);
    }

    interface OnBoardingListener {
        void onFinished();

        void onOpenKfa();
    }

    final class JsBridge {
        OnBoardingListener listener;

        public JsBridge(OnBoardingListener listener) {
            this.listener = listener;
        }

        @JavascriptInterface
        public final void onOpenKFA() {
            if (OnBoardingActivity.this == null) {
                return;
            }
            OnBoardingActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onOpenKfa();
                }
            });
        }

        @JavascriptInterface
        public final void onBoardingFinished() {
            if (OnBoardingActivity.this == null) {
                return;
            }
            OnBoardingActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onFinished();
                }
            });
        }
    }
}
