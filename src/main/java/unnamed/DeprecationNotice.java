/*
 * Shows a notice dialog whose main button calls AppUtils.openKindle, adding a learn-more button
 * only when the device is online. That button opens a second, full-screen dialog that loads a
 * region-specific page in a WebView. Views inside the first dialog are looked up and styled only
 * after show().
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.klite.R;
import com.google.android.flexbox.FlexboxLayout;

public final class DeprecationNotice {
    public static void show(final Context context) {
        try {
            String deprecationTitle = context.getResources().getString(R.string.deprecation_dialog_end);
            MessageDialog dialog = new MessageDialog(context, null, null);

            // The label depends on AppUtils.isKindleInstalled, but either way the click calls
            // openKindle.
            dialog.setPositiveButtonResource(AppUtils.isKindleInstalled(context) ? R.string.deprecation_dialog_positive_button_open_text : R.string.deprecation_dialog_positive_button_download_text,
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            AppUtils.openKindle(context);
                        }
                    });
            if (NetworkUtils.isOnline(context)) {
                dialog.setLearnMoreButton(new View.OnClickListener() {
                    public void onClick(View v) {
                        DeprecationNotice.showLearnMoreDialog(context);
                    }
                });
            }

            // The title string is followed directly by the description, with no separator added.
            dialog.message = deprecationTitle + context.getResources().getString(R.string.deprecation_dialog_description);
            dialog.show();

            // show() runs first so the dialog's content exists before these lookups; a missing
            // view throws and is caught below.
            ImageView header = dialog.findViewById(R.id.dialog_deprecation_header);

            Drawable drawable = ContextCompat.getDrawable(context, ThemePreferences.isDarkTheme(context) ? R.drawable.lite_kindle_header_dark : R.drawable.lite_kindle_header);
            header.setBackground(drawable);
            // The header follows the dark-theme preference; the button container is then set to
            // wrap so buttons can flow onto new rows.
            header.setVisibility(View.VISIBLE);

            ((TextView) dialog.findViewById(R.id.dialog_message)).setGravity(Gravity.CENTER);
            ((FlexboxLayout) dialog.findViewById(R.id.buttonLayoutContainer)).setFlexWrap(1);
        } catch (Exception e) {
            // Any failure while building or styling is logged and swallowed, so callers never see
            // an exception, and the dialog may already be on screen.
            Log.e("DeprecationNotice", "Unable to render deprecation notice dialog", e);
        }
    }

    public static void showLearnMoreDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        WebView webView = new WebView(context);
        RegionConfig regionConfig = RegionConfig.fromDevice(context);
        String learnMoreUrl;

        builder.setIcon(R.drawable.primary_button_background_light);

        // Only the BR region gets its own page; every other region falls back to the IN page.
        if (regionConfig.equals(RegionConfig.BR)) {
            learnMoreUrl = "https://docs.example/learn-more/BR/learnMoreMobile.html";
        } else {
            learnMoreUrl = "https://docs.example/learn-more/IN/learnMoreMobile.html";
        }

        webView.loadUrl(learnMoreUrl);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        // Fixed at 100 percent so the page ignores the system font-size setting.
        webView.getSettings().setTextZoom(100);
        builder.setNegativeButton(R.string.deprecation_dialog_learn_more_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setView(webView);
        builder.setCancelable(true);
        builder.show();
    }
}
