/*
 * Shows the end-of-sample screen for a book: cover, title, authors, a store link, and a button
 * that opens or offers to download a companion app. The book's asin, title, authors, night flag
 * and notch height come from the fragment arguments on first creation and from the saved state
 * afterwards, under the keys that onSaveInstanceState writes. onCreateView looks up every view,
 * fills in the content, then calls applyTheme, which needs those view fields set and builds the
 * clickable link text.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.klite.R;
import com.amazon.klite.common.CoverImageView;
import com.amazon.klite.common.MainActionbar;
import com.amazon.klite.common.SVGPathImageView;

public final class SampleEndFragment extends MainActivityBaseFragment {
    private String asin;
    private TextView authorView;
    private MainActionbar actionBar;
    private View actionBarDivider;
    private View actionBarView;
    private TextView actionBarTitle;
    private SVGPathImageView backButton;
    private TextView titleView;
    private Button downloadButton;
    private CoverImageView coverImage;
    private ImageView fleuronImage;
    private TextView notSupportedText;
    private TextView linkView;
    private ImageView deprecationHeader;
    private ViewGroup container;
    private String title;
    private String authors;
    private int notchHeight;
    private boolean nightMode;

    @Override
    public final boolean handleBackPressed() {
        return false;
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.fragment_end_of_sample;
    }

    @Override
    protected final String getTitle() {
        return getString(R.string.sample_end_title);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is preferred when present; otherwise getArguments() is dereferenced
        // directly, so arguments must be supplied on first creation.
        if (savedInstanceState != null) {
            this.asin = savedInstanceState.getString("asin");
            this.title = savedInstanceState.getString("title");
            this.authors = savedInstanceState.getString("authors");
            this.nightMode = savedInstanceState.getBoolean("nightMode");
        } else {
            this.asin = getArguments().getString("asin");
            this.title = getArguments().getString("title");
            this.authors = getArguments().getString("authors");
            this.nightMode = getArguments().getBoolean("nightMode");
        }
        // The notch height follows the same rule for its source; a missing key reads as 0.
        this.notchHeight = (savedInstanceState != null ? savedInstanceState : getArguments()).getInt("notchHeight");
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = super.onCreateView(layoutInflater, viewGroup, bundle);
        this.container = inflate.findViewById(R.id.sample_container);
        this.actionBar = inflate.findViewById(R.id.sample_action_bar);
        // The back button, title and divider are looked up inside the action bar, not in the whole
        // layout.
        this.actionBarView = this.actionBar.findViewById(R.id.main_action_bar);
        this.backButton = this.actionBar.findViewById(R.id.main_action_bar_back_button);
        this.actionBarTitle = this.actionBar.findViewById(R.id.main_action_bar_title);
        this.actionBarDivider = this.actionBar.findViewById(R.id.main_action_bar_divider);
        this.titleView = inflate.findViewById(R.id.sample_title);
        this.authorView = inflate.findViewById(R.id.sample_author);
        this.linkView = inflate.findViewById(R.id.sample_amazon_link);
        this.downloadButton = inflate.findViewById(R.id.sample_download_kfa_button);
        this.coverImage = inflate.findViewById(R.id.sample_cover_image);
        this.fleuronImage = inflate.findViewById(R.id.fleuron_divider_image_view);
        this.notSupportedText = inflate.findViewById(R.id.sample_not_supported_text);
        this.deprecationHeader = inflate.findViewById(R.id.sample_deprecation_header);
        // The top padding is the status bar height minus the notch height. For example, a 72 px
        // status bar with a 24 px notch gives 48 px.
        this.container.setPadding(0, AppUtils.getStatusBarHeight(getActivity()) - this.notchHeight, 0, 0);
        this.titleView.setText(this.title);
        if (StringUtils2.isEmpty(this.authors)) {                                      //Set title, author name view text
            // Without authors, the author view is removed from the layout rather than left empty.
            this.authorView.setVisibility(View.GONE);
        } else {
            this.authorView.setText(this.authors);
        }
        this.coverImage.setAsin(this.asin);
        this.actionBar.setHomeEnabled(true);
        this.actionBar.setTitle(getString(R.string.sample_end_title));
        // The header drawable is chosen directly from the night flag, separately from applyTheme.
        this.deprecationHeader.setBackground(ContextCompat.getDrawable(getActivity(), this.nightMode ? R.drawable.lite_kindle_header_dark : R.drawable.lite_kindle_header));
        // The label depends on whether AppUtils finds the companion app installed; either way, a
        // click hands off to AppUtils with the host activity.
        this.downloadButton.setText(AppUtils.isKindleInstalled(getActivity()) ? R.string.sample_end_open_kindle_app : R.string.sample_end_download_kindle_app);
        this.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AppUtils.openKindle(getActivity());
            }
        });
        if (this.nightMode) {                                                               //Apply theme
            applyTheme(R.color.readerChromeBackgroundNightMode, R.color.readerSeparatorNightMode, R.color.readerIconsNightMode, R.color.readerActiveNightMode, R.color.readerChromeTextNightMode);
        } else {
            applyTheme(R.color.readerChromeBackgroundNormalMode, R.color.readerSeparatorNormalMode, R.color.readerIconsNormalMode, R.color.readerActiveNormalMode, R.color.readerChromeTextNormalMode);
        }
        return inflate;
    }

    /**
     * Resolves the five color resources once and applies them across the container, action bar,
     * texts and button, then builds the description and store link. It relies on every view field
     * having been assigned in onCreateView.
     */
    private void applyTheme(int backgroundColorRes, int separatorColorRes, int iconColorRes, int activeColorRes, int textColorRes) {
        final int backgroundColor = ContextCompat.getColor(getActivity(), backgroundColorRes);
        int separatorColor = ContextCompat.getColor(getActivity(), separatorColorRes);
        int iconColor = ContextCompat.getColor(getActivity(), iconColorRes);
        final int activeColor = ContextCompat.getColor(getActivity(), activeColorRes);
        int textColor = ContextCompat.getColor(getActivity(), textColorRes);
        Drawable fleuron = ContextCompat.getDrawable(getActivity(), R.drawable.divider_fleuron_reader_night_mode);
        this.container.setBackgroundColor(backgroundColor);
        this.actionBarView.setBackgroundColor(backgroundColor);
        this.backButton.setColor(iconColor);                                                       //Color visible content based on theme
        this.actionBarTitle.setTextColor(textColor);
        this.actionBarDivider.setBackgroundColor(separatorColor);
        this.titleView.setTextColor(textColor);
        this.authorView.setTextColor(textColor);
        // The button inverts the scheme: its fill is the text color and its label is the
        // background color.
        this.downloadButton.setBackgroundColor(textColor);
        this.downloadButton.setTextColor(backgroundColor);
        this.fleuronImage.setImageDrawable(fleuron);
        this.notSupportedText.setTextColor(textColor);
        this.linkView.setTextColor(textColor);
        // A highlight color of 0 is fully transparent, so tapping the link leaves no highlight
        // behind.
        this.linkView.setHighlightColor(0);
        // The link label is the display form of the locale's marketplace domain. The link target
        // is that marketplace's base URL plus /dp/ and the asin.
        final String linkText = StringUtils2.toDisplayText(Marketplace.fromLocale(getActivity()).domain);
        TextView textView = this.linkView;
        // The final text is the description, a space, then the clickable domain.
        CharSequence[] charSequenceArr = new CharSequence[3];
        charSequenceArr[0] = getString(R.string.sample_end_screen_description);
        charSequenceArr[1] = " ";
        SpannableString spannableString = new SpannableString(linkText);
        final String str = Marketplace.fromLocale(getActivity()).getBaseUrl() + "/dp/" + this.asin;
        ClickableSpan linkSpan = new ClickableSpan() {
            @Override
            public final void updateDrawState(TextPaint textPaint) {
                super.updateDrawState(textPaint);
                // Underlining is turned off, so the link is marked only by the active color span.
                textPaint.setUnderlineText(false);
            }

            @Override
            public final void onClick(View view) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(str));                                             //Set domain and append ASIN to create ASIN web URL
                SampleEndFragment.this.startActivity(intent);                                   //Open the book's store page
            }
        };
        // Flag 18 is Spanned.SPAN_INCLUSIVE_INCLUSIVE. Both spans cover the whole domain text, and
        // this one gives it the theme's active color.
        spannableString.setSpan(new ForegroundColorSpan(activeColor), 0, linkText.length(), 18);
        spannableString.setSpan(linkSpan, 0, linkText.length(), 18);
        charSequenceArr[2] = spannableString;
        textView.setText(TextUtils.concat(charSequenceArr));
        // LinkMovementMethod routes taps on the text to the ClickableSpan; without it, the link
        // would not respond.
        this.linkView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        // Writes under the same keys that onCreate reads back, so renaming a key on one side
        // breaks restoration.
        super.onSaveInstanceState(bundle);
        bundle.putString("asin", this.asin);
        bundle.putString("title", this.title);
        bundle.putString("authors", this.authors);
        bundle.putBoolean("nightMode", this.nightMode);
        bundle.putInt("notchHeight", this.notchHeight);
    }
}
