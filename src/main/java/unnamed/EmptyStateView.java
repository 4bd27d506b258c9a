/*
 * Binds the library and search empty-state panels found under a parent view and wires their
 * buttons. The constructor looks up every view, picks header images by the current dark-theme
 * setting, and labels the download buttons by whether Kindle is installed. It also makes the store
 * domain text open the marketplace base URL. These choices are made once, so later theme, locale
 * or install changes are not reflected until a new instance is built. updateVisibility then shows
 * at most one of the two panels, based on its argument and the searchEmpty and showEmptyStates
 * flags.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.klite.MainActivity;
import com.amazon.klite.R;

public final class EmptyStateView {
  private RelativeLayout libraryEmptyState;

  private Button libraryLearnMoreButton;

  private Button libraryDownloadButton;

  private RelativeLayout searchEmptyState;

  private Button searchLearnMoreButton;

  private ImageView searchDeprecationHeader;

  private ImageView libraryDeprecationHeader;

  private Button searchDownloadButton;

  /**
   * Read only by updateVisibility; it is package-private so code in the same package can set it
   * before calling that method.
   */
  boolean searchEmpty = false;

  boolean showEmptyStates = true;

  boolean deprecated = false;

  private MainActivity activity;

  private TextView storeDomainText;

  public EmptyStateView(MainActivity activity, View parent) {
    this.activity = activity;
    this.libraryEmptyState = parent.findViewById(R.id.library_empty_state);
    this.libraryLearnMoreButton = parent.findViewById(R.id.empty_library_learn_more_button);
    this.libraryDownloadButton = parent.findViewById(R.id.empty_library_download_kfa_button);
    this.searchEmptyState = parent.findViewById(R.id.search_empty_state);
    this.storeDomainText = parent.findViewById(R.id.empty_search_store_domain_text);
    this.searchLearnMoreButton = parent.findViewById(R.id.empty_search_learn_more_button);
    this.searchDownloadButton = parent.findViewById(R.id.empty_search_download_kfa_button);
    this.searchDeprecationHeader = parent.findViewById(R.id.empty_search_deprecation_header);
    this.libraryDeprecationHeader = parent.findViewById(R.id.empty_library_deprecation_header);
    // Captured by the click listener below, so the URL opened is the one for the locale at
    // construction time.
    String baseUrl = Marketplace.fromLocale(this.activity).getBaseUrl();
    String domainFormatted =
        StringUtils2.formatDomain(Marketplace.fromLocale(this.activity).domain);
    // Picks the header image from the theme as it is now; switching theme later leaves the old
    // image in place.
    this.libraryDeprecationHeader.setBackground(
        ContextCompat.getDrawable(
            this.activity,
            ThemePreferences.isDarkTheme(this.activity)
                ? R.drawable.lite_kindle_header_dark
                : R.drawable.lite_kindle_header));
    this.libraryLearnMoreButton.setText(R.string.deprecation_dialog_learn_more_button_text);
    this.libraryLearnMoreButton.setOnClickListener(
        view -> {
          DeprecationNotice.showLearnMoreDialog(activity);
        });
    // Both download buttons call AppUtils.openKindle, and only the label differs by whether Kindle
    // is installed.
    this.libraryDownloadButton.setText(
        AppUtils.isKindleInstalled(activity)
            ? R.string.deprecation_dialog_positive_button_open_text
            : R.string.deprecation_dialog_positive_button_download_text);
    this.libraryDownloadButton.setOnClickListener(
        view -> {
          AppUtils.openKindle(activity);
        });
    this.searchDeprecationHeader.setBackground(
        ContextCompat.getDrawable(
            this.activity,
            ThemePreferences.isDarkTheme(this.activity)
                ? R.drawable.lite_kindle_header_dark
                : R.drawable.lite_kindle_header));
    this.storeDomainText.setText(domainFormatted);
    this.storeDomainText.setOnClickListener(
        view -> {
          // This is the standard Intent.ACTION_VIEW action, so the base URL opens in whatever app
          // handles it.
          Intent searchIntent = new Intent("android.intent.action.VIEW");
          searchIntent.setData(Uri.parse(baseUrl));
          activity.startActivity(searchIntent);
        });
    this.searchLearnMoreButton.setText(R.string.deprecation_dialog_learn_more_button_text);
    this.searchLearnMoreButton.setOnClickListener(
        view -> {
          DeprecationNotice.showLearnMoreDialog(activity);
        });
    this.searchDownloadButton.setText(
        AppUtils.isKindleInstalled(activity)
            ? R.string.deprecation_dialog_positive_button_open_text
            : R.string.deprecation_dialog_positive_button_download_text);
    this.searchDownloadButton.setOnClickListener(
        view -> {
          AppUtils.openKindle(activity);
        });
  }

  /**
   * Truth table: show false hides both panels; show true with searchEmpty false shows the library
   * panel; with searchEmpty true it shows the search panel only when showEmptyStates is false, and
   * hides both when it is true.
   */
  public final void updateVisibility(boolean show) {
    if (show && (!this.searchEmpty || !this.showEmptyStates)) {
      if (this.searchEmpty) {
        this.libraryEmptyState.setVisibility(View.GONE);
        this.searchEmptyState.setVisibility(View.VISIBLE);
      } else {
        this.libraryEmptyState.setVisibility(View.VISIBLE);
        this.searchEmptyState.setVisibility(View.GONE);
      }
    } else {
      this.libraryEmptyState.setVisibility(View.GONE);
      this.searchEmptyState.setVisibility(View.GONE);
    }
  }
}
