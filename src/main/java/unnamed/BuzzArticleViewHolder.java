package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.amazon.klite.R;
import com.amazon.klite.buzz.relatedarticles.RelatedArticlesShovelerView;

/**
 * One article page: a web view, a related-articles panel that slides in at the page end, and an
 * offline message.
 */
public final class BuzzArticleViewHolder extends RecyclerView.ViewHolder {
    private final ArticleFragment.RelatedArticleListener clickListener;
    private View offlineMessage;

    WebView webView;
    final RelatedArticlesShovelerView relatedShoveler;
    Activity activity;
    /**
     * Set and cleared by BuzzArticleAdapter when this holder is attached and detached.
     */
    BroadcastReceiver connectivityReceiver;
    final ScrollBridge scrollBridge;
    /**
     * True while the panel is slid in. It keeps the show and hide animations from running again on
     * every scroll event.
     */
    boolean relatedVisible = false;
    /**
     * Set in onBindViewHolder before loading. onPageFinished reads it, so a page must not finish
     * before a bind.
     */
    BuzzArticle article;

    public BuzzArticleViewHolder(final Activity activity, View view, BuzzArticleAdapter.ScrollPercentListener listener,
            final ArticleFragment.RefreshCallback deprecatedListener,
            final ArticleFragment.RelatedArticleListener articleListener) {
        super(view);
        this.activity = activity;
        clickListener = articleListener;

        offlineMessage = view.findViewById(R.id.offline_message);
        relatedShoveler = (RelatedArticlesShovelerView) view.findViewById(R.id.buzz_related_article_shoveler);
        webView = (WebView) view.findViewById(R.id.buzz_article_web_view);
        webView.setVerticalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);

        scrollBridge = new ScrollBridge(listener);
        // The injected scripts call this bridge by the name "AndroidCallback", so the two names
        // must match.
        webView.addJavascriptInterface(scrollBridge, "AndroidCallback");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The web view stays hidden from the start of loading until onPageFinished, so the
                // page is not shown before the theme overrides are applied.
                webView.setVisibility(View.INVISIBLE);
                offlineMessage.setVisibility(View.INVISIBLE);

                // Reset the related article shoveler.
                relatedShoveler.setVisibility(View.INVISIBLE);
                webView.setTranslationY(0f);
                // Puts the panel one full height below its resting spot, ready to slide up. A
                // height of 0 means it has not been laid out yet, and the panel then starts at
                // rest.
                relatedShoveler.setTranslationY(relatedShoveler.getHeight());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Inject style overrides for our custom theme
                if (ThemePreferences.isDarkTheme(activity)) {
                    // Set the webpage's background to the dark color, set the text color to white, and
                    // override link colors to #29ABE2
                    webView.evaluateJavascript("document.body.style.backgroundColor = \"#1d1d1d\";", null);
                    webView.evaluateJavascript("document.body.style.color = \"white\";", null);
                    webView.evaluateJavascript("var links = document.getElementsByTagName(\"a\"); " +
                            "for(var i=0;i<links.length;i++) {links[i].style.color = \"#29ABE2\";}", null);
                }

                // Append the unique view count after the first H1 element
                if (article.uniqueViews > 0) {
                    String viewString;
                    // Counts below 1,000,000 use the plural string with the number, for example
                    // 1,500. One million or more gets a fixed "million plus" string.
                    if (article.uniqueViews < 1000000) {
                        viewString = activity.getResources().getQuantityString(R.plurals.buzz_article_unique_views,
                                article.uniqueViews, article.uniqueViews);
                    } else {
                        viewString = activity.getResources().getString(
                                R.string.buzz_article_unique_million_plus_views);
                    }
                    // viewString is placed inside a single-quoted JS string as raw HTML, so the
                    // localized text must contain no single quotes.
                    webView.evaluateJavascript("var h1s = document.getElementsByTagName(\"h1\");" +
                            "if (h1s.length > 0) {" +
                                "var title = h1s[0];" +
                                "title.insertAdjacentHTML('afterend', '<p id=\"unique_views\">" + viewString + "</p>');" +
                            "}", null);
                }

                // Report the scroll position as a percentage of the page back to the app through our
                // JavascriptInterface.
                webView.evaluateJavascript(
                        "       function calculateScroll() {" +
                        "       return 100 * (window.pageYOffset + window.innerHeight) / document.body.scrollHeight;" +
                        "   };" +

                        "   document.addEventListener('scroll', function(){" +
                        "       AndroidCallback.returnScrollPositionPercentage(calculateScroll());" +
                        "   });", null);

                // calculateScroll is defined by the previous script, which must run first. A
                // touchend reports the position even if no scroll event fires afterwards.
                webView.evaluateJavascript(
                        "       document.addEventListener('touchstart', function() {" +
                        "       window.isBeingTouched = true;" +
                        "   });" +
                        "   document.addEventListener('touchend', function() {" +
                        "       window.isBeingTouched = false;" +
                        "       AndroidCallback.returnTouchEnd(calculateScroll());" +
                        "   });", null);

                // A 'deprecated_sfc' meta tag marks a replaced article: trigger a refresh in that case,
                // otherwise show the related articles.
                webView.evaluateJavascript("(function () {" +
                        "    var tags = document.getElementsByTagName('meta');" +
                        "    for (var i = 0; i < tags.length; i++) {" +
                        "        if (tags[i].getAttribute('name') === 'deprecated_sfc') {" +
                        "            return true;" +
                        "        }" +
                        "    }" +
                        "    return false;" +
                        "})();", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String deprecatedValue) {
                        // The result arrives as the JSON text "true" or "false", which
                        // Boolean.valueOf reads case-insensitively.
                        if (Boolean.valueOf(deprecatedValue)) {
                            deprecatedListener.onRefresh();
                        } else {
                            relatedShoveler.setArticle(article, articleListener);
                        }
                    }
                });

                // Shown after the scripts are queued. Their callbacks may still arrive after this
                // point.
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (!request.isForMainFrame()) {
                    return;
                }

                // The offline message appears only when the load failed while the device has no
                // connection. Other main-frame errors just hide the page.
                if (!NetworkUtils.isOnline(activity)) {
                    offlineMessage.setVisibility(View.VISIBLE);
                }

                webView.setVisibility(View.INVISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link leaves the app for an external handler. Returning true stops the web
                // view from navigating itself.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No installed app handles this link; the web view still stays on the article.
                }
                return true;
            }
        });
    }

    /**
     * Shows the related articles once the page is scrolled to its end and hides them again when scrolled back.
     *
     * @param percentage -- the current scroll percentage.
     */
    void updateRelatedArticles(float percentage) {
        if (!relatedShoveler.hasRelatedArticles()) {
            // Don't even bother if we don't have any related articles to display anyway.
            return;
        } else if (!NetworkUtils.isOnline(activity)) {
            return;
        } else if (percentage >= 99.5 && !relatedVisible) {
            // Moves the page up by the panel's height so that the panel sits under its end.
            final int offset = -relatedShoveler.getHeight();
            animateTranslationY(webView, offset);
            animateTranslationY(relatedShoveler, 0);
            relatedVisible = true;
        } else if (percentage < 99.5 && relatedVisible) {
            collapseRelated();
        }
    }

    /**
     * Makes the given view visible and animates it to the specified Y translation.
     *
     * @param view -- the view to translate.
     * @param yTrans -- the vertical translation (final yValue).
     */
    private static void animateTranslationY(View view, int yTrans) {
        view.setVisibility(View.VISIBLE);

        view.animate()
                .setDuration(750)
                .setInterpolator(new DecelerateInterpolator(2f))
                .translationY(yTrans)
                .start();
    }

    /**
     * Slides the related article shoveler out and the web view back into place.
     */
    void collapseRelated() {
        animateTranslationY(webView, 0);
        animateTranslationY(relatedShoveler, relatedShoveler.getHeight());
        relatedVisible = false;
    }

    /**
     * Provides an implementation for a class to be called from Javascript
     * embedded in the WebView.
     */
    final class ScrollBridge {
        /**
         * The last position reported by JS. The connectivity receiver reads it to redraw the
         * panel.
         */
        float scrollPercentage;

        BuzzArticleAdapter.ScrollPercentListener listener;

        public ScrollBridge(BuzzArticleAdapter.ScrollPercentListener listener) {
            this.listener = listener;
        }

        @JavascriptInterface
        public void returnScrollPositionPercentage(final float percentage) {
            // @JavascriptInterface methods run on a WebView binder thread, not the UI thread. Only
            // this field is set here, and all view work is posted.
            scrollPercentage = percentage;
            AppUtils.post(new Runnable() {
                @Override
                public void run() {
                    // Notify the parent listener, if applicable.
                    if (listener != null) {
                        // Rounds the position and caps it at 100, for example 100.4 becomes 100.
                        // Overscroll can push the raw value above 100.
                        listener.onPercentageChanged(Math.min(Math.round(percentage), 100));
                    }

                    // Do nothing while the user is still touching the page; the touchend listener handles that case.
                    webView.evaluateJavascript("window.isBeingTouched", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            // If the page never set window.isBeingTouched, the value arrives as
                            // "null", which counts as not touching.
                            if (!Boolean.valueOf(value)) {
                                if (!relatedShoveler.hasRelatedArticles()) {
                                    // Don't even bother if we don't have any related articles to display anyway.
                                    return;
                                } else if (!NetworkUtils.isOnline(activity)) {
                                    return;
                                } else if (percentage >= 99.5 && !relatedVisible) {
                                    final int offset = -relatedShoveler.getHeight();
                                    animateTranslationY(webView, offset);
                                    animateTranslationY(relatedShoveler, 0);
                                    relatedVisible = true;
                                } else if (percentage < 99.5 && relatedVisible) {
                                    collapseRelated();
                                }
                            }
                        }
                    });
                }
            });
        }

        /**
         * Called from Javascript when a touch ends; shows or hides the related articles for the
         * given scroll position.
         * @param percentage - the current scroll percentage.
         */
        @JavascriptInterface
        public void returnTouchEnd(final float percentage) {
            // Posted for the same thread reason as returnScrollPositionPercentage. It skips the
            // touch check because the touch has just ended.
            AppUtils.post(new Runnable() {
                @Override
                public void run() {
                    if (!relatedShoveler.hasRelatedArticles()) {
                        // Don't even bother if we don't have any related articles to display anyway.
                        return;
                    } else if (!NetworkUtils.isOnline(activity)) {
                        return;
                    } else if (percentage >= 99.5 && !relatedVisible) {
                        final int offset = -relatedShoveler.getHeight();
                        animateTranslationY(webView, offset);
                        animateTranslationY(relatedShoveler, 0);
                        relatedVisible = true;
                    } else if (percentage < 99.5 && relatedVisible) {
                        collapseRelated();
                    }
                }
            });
        }
    }
}
