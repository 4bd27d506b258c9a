/*
 * Lets the user pick a reading text size with a seek bar while a WebView preview renders each
 * choice, then hands the choice to a listener to save. newInstance packs the arguments, onCreate
 * turns them into the book's initial setting and the selected setting, onCreateView binds the
 * views, and onViewCreated wires the preview, seek bar and buttons and picks the offline, welcome
 * or normal flow. In the normal online flow, refreshState does nothing until two flags are set:
 * one by a one-second delay and one by the preview's load callback. Only then does it choose the
 * offline, book-error or picker layout. Saving disables the buttons until the listener's
 * SaveResultCallback reports, and leaving goes through the hosting MainActivity.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.AccessibilityDelegateCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazon.klite.MainActivity;
import com.amazon.klite.R;
import com.amazon.klite.common.SVGPathImageView;
import com.amazon.klite.reader.TextLayoutSeekBar;

/**
 * Shows a text size settings UI with a preview.
 */
public final class TextSizeSettingsFragment extends Fragment {

    /**
     * Read from the arguments in onCreate; it selects the welcome flow in onViewCreated (blue
     * theme, no book loading) and the fade-out exit animation instead of slide_down in exitScreen.
     */
    private boolean welcomePreview;
    /**
     * The setting shown in the preview. It starts as the registry's loaded setting, is replaced by
     * the saved index when the fragment is recreated, and is updated by the seek bar. It is
     * written out in onSaveInstanceState and passed to the listener on save.
     */
    TextSetting selectedTextSize;
    /**
     * The setting at the book's index from the arguments; it is marked as the previous position on
     * the seek bar and compared against in hasSameTextSize.
     */
    private TextSetting initialTextSize;

    private DisplayMetrics displayMetrics;
    /**
     * Both this flag and previewLoaded start true, so the offline path passes the refreshState
     * gate at once. The normal online flow clears both, and each asynchronous completion sets its
     * own flag back, so whichever finishes last performs the refresh.
     */
    private boolean delayElapsed = true;
    /**
     * Stays false until the preview reports a successful load; the welcome flow sets it true
     * without loading a book.
     */
    private boolean bookLoaded = false;
    private boolean previewLoaded = true;
    /**
     * Sampled once in onViewCreated; later connectivity changes do not update it.
     */
    private boolean online;
    /**
     * Replaced in onCreate by the "language" argument, which also falls back to "en".
     */
    private String languageCode = "en";

    private View topContainer;
    View previewContainer;
    View pickerContainer;
    private View twoButtonContainer;
    private View topGradientView;
    private View buttonsContainer;
    View actionMessageContainer;
    private View networkMessageContainer;

    private Button cancelButton;
    private Button saveButton;
    private Button fullWidthSaveButton;
    private Button fullWidthCancelButton;
    private TextView titleText;
    private TextView descriptionText;
    private TextView webErrorText;
    private TextView differentSizeText;
    private TextView networkMessageText;
    private ImageView networkIcon;

    private WebView previewWebView;
    private ProgressBar progressBar;

    private TextLayoutSeekBar fontSeekBar;
    private SVGPathImageView smallSizeIcon;
    private SVGPathImageView largeSizeIcon;
    /**
     * Created in onViewCreated and given every newly selected setting to render.
     */
    TextLayoutPreview previewRenderer;

    /**
     * Set by the host and may be null: cancel still exits without it, and save does nothing
     * without it.
     */
    public TextSizeListener listener;

    /**
     * Stores the arguments under the keys onCreate reads back. textSizeForBook is an index into
     * TextSizeRegistry, not a size value.
     */
    public static TextSizeSettingsFragment newInstance(boolean welcomePreview, String bookLanguage, int textSizeForBook) {
        TextSizeSettingsFragment fragment = new TextSizeSettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_welcome_preview", welcomePreview);
        bundle.putString("language", bookLanguage);
        bundle.putInt("current_book_text_size_index", textSizeForBook);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Every parameter is a resource id except seekbarTheme, which goes straight to the seek bar
     * (callers pass 0 for light and 1 for dark). It needs the bound views and a non-null
     * getView(), so it can only run after onCreateView. The save and cancel styles go to both the
     * two-button and the full-width pair, so whichever layout is visible matches.
     */
    private void applyThemeColors(int backgroundId,
                                  int webviewBackgroundColor,
                                  int textColor,
                                  int concaveGradientId,
                                  int buttonContainerBackgroundColor,
                                  int saveButtonBackground,
                                  int saveButtonText,
                                  int cancelButtonBackground,
                                  int cancelButtonText,
                                  int seekbarTheme,
                                  int textLinkColor,
                                  int externalLinkIcon,
                                  int networkMessageColor,
                                  int dialogProgressIndicator) {
        // The background is loaded as a drawable rather than a color, so applyBlueTheme can pass a
        // gradient drawable here.
        getView().setBackground(ContextCompat.getDrawable(getActivity(), backgroundId));
        previewWebView.setBackgroundColor(ContextCompat.getColor(getActivity(), webviewBackgroundColor));

        titleText.setTextColor(ContextCompat.getColor(getActivity(), textColor));
        descriptionText.setTextColor(ContextCompat.getColor(getActivity(), textColor));

        fontSeekBar.setTheme(seekbarTheme);
        smallSizeIcon.setColor(ContextCompat.getColor(getActivity(), textColor));
        largeSizeIcon.setColor(ContextCompat.getColor(getActivity(), textColor));

        topGradientView.setBackground(ContextCompat.getDrawable(getActivity(), concaveGradientId));
        buttonsContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), buttonContainerBackgroundColor));
        saveButton.setBackground(ContextCompat.getDrawable(getActivity(), saveButtonBackground));
        saveButton.setTextColor(ContextCompat.getColor(getActivity(), saveButtonText));
        cancelButton.setBackground(ContextCompat.getDrawable(getActivity(), cancelButtonBackground));
        cancelButton.setTextColor(ContextCompat.getColor(getActivity(), cancelButtonText));
        fullWidthSaveButton.setBackground(ContextCompat.getDrawable(getActivity(), saveButtonBackground));
        fullWidthSaveButton.setTextColor(ContextCompat.getColor(getActivity(), saveButtonText));
        fullWidthCancelButton.setBackground(ContextCompat.getDrawable(getActivity(), cancelButtonBackground));
        fullWidthCancelButton.setTextColor(ContextCompat.getColor(getActivity(), cancelButtonText));


        // network message
        networkIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), externalLinkIcon));
        // The network message and the different-size hint share the link color because both act as
        // tappable prompts in the action message area.
        networkMessageText.setTextColor(ContextCompat.getColor(getActivity(), textLinkColor));
        differentSizeText.setTextColor(ContextCompat.getColor(getActivity(), textLinkColor));


        webErrorText.setTextColor(ContextCompat.getColor(getActivity(), networkMessageColor));

        // progress bar
        Drawable indeterminateDrawable = ContextCompat.getDrawable(getActivity(), dialogProgressIndicator);
        // The spinner size is rounded to whole pixels and used as square bounds, so the
        // indeterminate drawable is drawn at that fixed size whatever its own intrinsic size is.
        int progressDimension = Math.round(getResources().getDimension(R.dimen.progress_spinner_size));
        indeterminateDrawable.setBounds(0, 0, progressDimension, progressDimension);
        progressBar.setIndeterminateDrawable(indeterminateDrawable);
    }

    /**
     * Toggles all four buttons together. The save flow disables them while a save is pending and
     * re-enables them only when the save fails.
     */
    final void setButtonsEnabled(boolean enabled) {
        cancelButton.setEnabled(enabled);
        fullWidthCancelButton.setEnabled(enabled);
        saveButton.setEnabled(enabled);
        fullWidthSaveButton.setEnabled(enabled);
    }

    /**
     * Compares the setting the registry loads now with the book's initial setting, using
     * TextSetting.equals. The result picks the description text and decides whether the picker is
     * shown at once.
     */
    private boolean hasSameTextSize() {
        TextSetting currentTextSize = TextSizeRegistry.getInstance(getActivity()).loadSetting(getActivity(), true);
        return currentTextSize.equals(initialTextSize);
    }

    /**
     * The layout decision for the offline path and for the normal online flow. It is called
     * directly when offline, and from both the delay runnable and the preview load listener when
     * online, so it must tolerate running more than once.
     */
    private void refreshState() {
        if (!isAdded()) {
            // the fragment may already be detached when a callback fires
            return;
        }

        // Example: if the preview loads after 300 ms, previewLoaded is true but delayElapsed is
        // still false, so this returns. At 1000 ms the runnable sets delayElapsed and calls again,
        // and the refresh proceeds, which keeps the spinner up for at least one second.
        if (!delayElapsed || !previewLoaded) {
            return;
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        // The theme is reapplied each time the state resolves, so colors follow the night-theme
        // setting at that moment.
        applyCurrentTheme();

        // Offline layout: the picker is hidden and only the full-width cancel button is available.
        // The description says whether the saved and book sizes differ, and tapping the action
        // message opens the device settings screen.
        if (!online) {
            /* offline state */
            topContainer.setVisibility(View.VISIBLE);
            previewContainer.setVisibility(View.VISIBLE);

            boolean sameTextSize = hasSameTextSize();
            titleText.setText(R.string.text_size_settings_offline_title);
            descriptionText.setText(sameTextSize ? R.string.text_size_settings_offline_description : R.string.text_size_settings_offline_different_sizes_description);

            pickerContainer.setVisibility(View.GONE);
            actionMessageContainer.setVisibility(View.VISIBLE);
            networkMessageContainer.setVisibility(View.VISIBLE);
            differentSizeText.setVisibility(View.GONE);
            actionMessageContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    getActivity().startActivity(new Intent(Settings.ACTION_SETTINGS));
                }
            });
            fullWidthCancelButton.setVisibility(View.VISIBLE);
            fullWidthSaveButton.setVisibility(View.GONE);
            twoButtonContainer.setVisibility(View.GONE);

        } else {
            /* online state */
            AppUtils.startAnimationWithVisibility(getActivity(), topContainer, R.anim.fade_in_half_second, View.VISIBLE, null);
            AppUtils.startAnimationWithVisibility(getActivity(), previewContainer, R.anim.slide_up_half_second, View.VISIBLE, null);

            // Error layout: the web error text is shown, and the full-width cancel button is
            // relabelled as a dismiss button and is the only action.
            if (!bookLoaded) { // book preview failed to load
                titleText.setText(R.string.text_size_settings_book_error_title);
                descriptionText.setText(R.string.text_size_settings_book_error_description);

                pickerContainer.setVisibility(View.GONE);
                actionMessageContainer.setVisibility(View.VISIBLE);
                networkMessageContainer.setVisibility(View.GONE);
                differentSizeText.setVisibility(View.GONE);
                webErrorText.setVisibility(View.VISIBLE);

                fullWidthSaveButton.setVisibility(View.GONE);
                fullWidthCancelButton.setText(R.string.text_size_settings_book_error_dismiss_button_text);
                fullWidthCancelButton.setVisibility(View.VISIBLE);
                twoButtonContainer.setVisibility(View.GONE);

            } else { // book preview loaded

                // Loaded layout: when the sizes match, the picker fades in straight away. When
                // they differ, the picker stays hidden behind the action message and the
                // different-size hint, and tapping the message swaps it for the picker.
                boolean sameTextSize = hasSameTextSize();
                titleText.setText(R.string.text_size_settings_title);
                descriptionText.setText(sameTextSize ? R.string.text_size_settings_description : R.string.text_size_settings_different_sizes_description);

                actionMessageContainer.setVisibility(sameTextSize ? View.GONE : View.VISIBLE);
                differentSizeText.setVisibility(sameTextSize ? View.GONE : View.VISIBLE);
                networkMessageContainer.setVisibility(View.GONE);
                actionMessageContainer.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        actionMessageContainer.setVisibility(View.GONE);
                        pickerContainer.setVisibility(View.VISIBLE);
                    }
                });
                AppUtils.startAnimationWithVisibility(getActivity(), twoButtonContainer, R.anim.fade_in_half_second, View.VISIBLE, null);
                // if sizes are the same, show the text size picker right away
                if (sameTextSize) {
                    AppUtils.startAnimationWithVisibility(getActivity(), pickerContainer, R.anim.fade_in_half_second, View.VISIBLE, null);
                }
                fullWidthCancelButton.setVisibility(View.GONE);
                fullWidthSaveButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Casts the activity to MainActivity, so the host must be that activity. It plays the exit
     * animation (fade for the welcome preview, slide_down otherwise), then restores the status bar
     * theme and the tabs.
     */
    final void exitScreen() {
        ((MainActivity) getActivity())
                .animateOut(welcomePreview ? R.anim.fade_out_half_second : R.anim.slide_down);
        ((MainActivity) getActivity()).applyStatusBarTheme();
        ((MainActivity) getActivity()).updateTabs();
    }

    /**
     * Uses the dark palette when the night theme is active, the light one otherwise.
     */
    private void applyCurrentTheme() {
        if (ThemeHelper.isNightTheme(getActivity().getApplicationContext())) {
            applyDarkTheme();
        } else {
            // Light palette; the 0 passed for the seek bar theme is the value the dark palette
            // replaces with 1.
            applyThemeColors(R.color.secondaryLight,
                    R.color.readerPageBackgroundNormalMode,
                    R.color.textPrimaryLight,
                    R.drawable.text_size_settings_gradient_light,
                    R.color.readerChromeBackgroundNormalMode,
                    R.drawable.primary_button_background_light,
                    R.drawable.primary_button_text_light,
                    R.drawable.secondary_button_background_light,
                    R.drawable.primary_button_text_dark,
                    0,
                    R.color.textLinksLight,
                    R.drawable.ic_open_in_new_light,
                    R.color.textSecondaryLight,
                    R.drawable.progress_bar_spinner);
        }
    }

    /**
     * Shared by applyCurrentTheme and applyBlueTheme whenever the night theme is active, so night
     * mode wins over the welcome screen's blue look.
     */
    private void applyDarkTheme() {
        applyThemeColors(R.color.secondaryDark,
                R.color.readerPageBackgroundNightMode,
                R.color.textPrimaryDark,
                R.drawable.text_size_settings_gradient_dark,
                R.color.readerChromeBackgroundNightMode,
                R.drawable.primary_button_background_dark,
                R.drawable.primary_button_text_dark,
                R.drawable.secondary_button_background_dark,
                R.drawable.secondary_button_text_dark,
                1,
                R.color.textLinksDark,
                R.drawable.ic_open_in_new_dark,
                R.color.textSecondaryDark,
                R.drawable.progress_bar_spinner_dark);
    }

    /**
     * Identical to the light palette except for the gradient_blue background. It is used only by
     * the welcome flow.
     */
    private void applyBlueTheme() {
        if (ThemeHelper.isNightTheme(getActivity().getApplicationContext())) {
            applyDarkTheme();
        } else {
            applyThemeColors(R.drawable.gradient_blue,
                    R.color.readerPageBackgroundNormalMode,
                    R.color.textPrimaryLight,
                    R.drawable.text_size_settings_gradient_light,
                    R.color.readerChromeBackgroundNormalMode,
                    R.drawable.primary_button_background_light,
                    R.drawable.primary_button_text_light,
                    R.drawable.secondary_button_background_light,
                    R.drawable.primary_button_text_dark,
                    0,
                    R.color.textLinksLight,
                    R.drawable.ic_open_in_new_light,
                    R.color.textSecondaryLight,
                    R.drawable.progress_bar_spinner);
        }
    }

    /**
     * The listener is notified before the screen leaves, and the screen leaves even when no
     * listener is set.
     */
    public final void cancel() {
        if (listener != null) {
            listener.onCancel();
        }
        exitScreen();
    }

    /**
     * Requires the arguments set by newInstance. selectedTextSize first takes the stored setting,
     * then, if the fragment is being recreated, the index saved in onSaveInstanceState overrides
     * it, so a choice made on the seek bar survives recreation.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        welcomePreview = getArguments().getBoolean("is_welcome_preview", false);
        languageCode = getArguments().getString("language", "en");
        initialTextSize = (TextSizeRegistry.getInstance(getActivity())
                .getSettingAt(getArguments().getInt("current_book_text_size_index")));
        selectedTextSize = TextSizeRegistry.getInstance(getActivity()).loadSetting(getActivity(), true);
        if (bundle != null) {
            selectedTextSize = (TextSizeRegistry.getInstance(getActivity()).getSettingAt(bundle.getInt("selected_text_size")));
        }
        // The real display metrics are kept for the preview renderer built in onViewCreated.
        displayMetrics = AppUtils.getRealDisplayMetrics(getActivity());
    }

    /**
     * Only inflates and binds views. Listeners, state and visibility are set in onViewCreated,
     * which can rely on every field assigned here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text_size_settings, container, false);

        topContainer = view.findViewById(R.id.text_size_settings_top_container);
        previewContainer = view.findViewById(R.id.text_size_settings_preview_container);

        pickerContainer = view.findViewById(R.id.text_size_settings_picker_container);
        twoButtonContainer = view.findViewById(R.id.text_size_settings_two_button_container);
        topGradientView = view.findViewById(R.id.text_size_settings_button_container_top_gradient_view);
        buttonsContainer = view.findViewById(R.id.text_size_settings_buttons_container);

        actionMessageContainer = view.findViewById(R.id.text_size_settings_action_message_container);
        networkMessageContainer = view.findViewById(R.id.text_size_settings_network_message_container);

        previewWebView = (WebView) view.findViewById(R.id.text_size_settings_web_view);
        webErrorText = (TextView) view.findViewById(R.id.text_size_settings_web_view_error_text);

        fontSeekBar = (TextLayoutSeekBar) view.findViewById(R.id.text_size_settings_seekbar);
        smallSizeIcon = (SVGPathImageView) view.findViewById(R.id.text_size_settings_small_size_icon);
        largeSizeIcon = (SVGPathImageView) view.findViewById(R.id.text_size_settings_large_size_icon);

        cancelButton = (Button) view.findViewById(R.id.text_size_settings_cancel_button);
        saveButton = (Button) view.findViewById(R.id.text_size_settings_save_button);
        fullWidthSaveButton = (Button) view.findViewById(R.id.text_size_settings_full_width_save_button);
        fullWidthCancelButton = (Button) view.findViewById(R.id.text_size_settings_full_width_cancel_button);
        titleText = (TextView) view.findViewById(R.id.text_size_settings_title);
        descriptionText = (TextView) view.findViewById(R.id.text_size_settings_description);

        differentSizeText = (TextView) view.findViewById(R.id.text_size_settings_different_text_size_text_view);

        networkMessageText = (TextView) view.findViewById(R.id.text_size_settings_network_message_text_view);
        networkIcon = (ImageView) view.findViewById(R.id.text_size_settings_network_message_icon);

        progressBar = (ProgressBar) view.findViewById(R.id.text_size_progress_bar);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The screen is recorded only if the fragment is still visible when paused.
        if (isVisible()) {
            ReadingStreamsLogger.getInstance(getActivity()).recordScreen(ReadingStreamsLogger.Screen.TEXT_SIZE_PREFERENCE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ReadingStreamsLogger.getInstance(
                getActivity()).recordEventFlush(ReadingStreamsLogger.Screen.TEXT_SIZE_PREFERENCE);
        // The status bar color follows the dark-theme preference, and the light-theme flag is
        // passed separately to MainActivity.
        int colorId = ThemePreferences.isDarkTheme(getActivity()) ? R.color.statusBarColorDark : R.color.statusBarColorLight;
        ((MainActivity) getActivity()).setSystemUiMode(MainActivity.SystemUiMode.COLORED_STATUS_BAR, colorId,
                ThemePreferences.isLightTheme(getActivity()));
        // Announces the font size text to accessibility services each time the screen resumes.
        AccessibilityUtils.announce(getView(), getText(R.string.text_size_settings_font_size_alt_text));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as a registry index, which onCreate maps back with getSettingAt.
        outState.putInt("selected_text_size", (TextSizeRegistry.getInstance(getActivity()).indexOf(selectedTextSize)));
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        TextSizeRegistry settingRegistry = TextSizeRegistry.getInstance(getActivity());

        // The renderer receives selectedTextSize immediately, so the preview opens on a restored
        // choice rather than on the book's size.
        previewRenderer = new TextLayoutPreview(getActivity(), previewWebView, languageCode, displayMetrics, welcomePreview);
        previewRenderer.applyTextSetting(selectedTextSize);

        // The seek bar gets the registry's full list, with the book's initial setting marked as
        // the previous position.
        fontSeekBar.setFontsList(settingRegistry.settings);
        fontSeekBar.setPreviousSelectorIndex(settingRegistry.indexOf(initialTextSize));

        // Each seek bar change both updates the selection and re-renders the preview, so the two
        // never disagree.
        fontSeekBar.setFontChangeListener(new TextLayoutSeekBar.FontChangeListener() {

            @Override
            public void onFontSelected(TextSetting textSelected) {
                selectedTextSize = textSelected;
                previewRenderer.applyTextSetting(textSelected);
            }
        });

        View.OnClickListener cancelListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                cancel();
            }
        };
        // Does nothing when no listener is set. Otherwise it disables the buttons and waits for
        // the callback: on failure the buttons come back and the screen stays; on success the
        // download manager is reset and the screen exits, then onDone is called.
        View.OnClickListener saveListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (listener != null) {
                    setButtonsEnabled(false);
                    listener.saveTextSize(selectedTextSize, new SaveResultCallback() {
                        @Override
                        public void onSaveResult(boolean success, boolean isCachedSize) {
                            if (!success) {
                                setButtonsEnabled(true);
                                return;
                            }
                            FullBookDownloadManager.getInstance(getActivity()).reset();

                            // For a cached size, the picker fades out and the preview slides down
                            // before leaving; otherwise the screen exits at once.
                            if (isCachedSize) {
                                AppUtils.startAnimationWithVisibility(getActivity(), pickerContainer, R.anim.fade_out_half_second, View.INVISIBLE, null);
                                AppUtils.startAnimationWithVisibility(getActivity(), previewContainer, R.anim.slide_down, View.INVISIBLE, new Animation.AnimationListener() {

                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        // Exiting and onDone happen only when the slide-down ends,
                                        // so the screen leaves after the animation has finished.
                                        exitScreen();
                                        listener.onDone();
                                    }
                                });
                            } else {
                                exitScreen();
                                listener.onDone();
                            }
                        }
                    });
                }
            }
        };

        cancelButton.setOnClickListener(cancelListener);
        saveButton.setOnClickListener(saveListener);
        fullWidthCancelButton.setOnClickListener(cancelListener);
        fullWidthSaveButton.setOnClickListener(saveListener);

        if (fontSeekBar != null) {
            // Adds an accessibility-focus action whose label describes the seek bar for screen
            // readers.
            ViewUtils.setAccessibilityDelegate(fontSeekBar, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                            AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS,
                            getString(R.string.book_reader_seekerBar_info)
                    ));
                }
            });
        }

        online = NetworkUtils.isOnline(getActivity());
        // Offline: both gate flags still hold their default true, so refreshState resolves the
        // offline layout immediately.
        if (!online) {
            refreshState();
        } else {
            // Welcome flow: no load listener is set and refreshState is never called, so the
            // layout is set here. bookLoaded is forced true, only the full-width save button is
            // shown, and the picker and preview appear after one second.
            if (welcomePreview) {
                // no book loading; only the full width save button is shown
                bookLoaded = true;
                applyBlueTheme();
                getView().setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.gradient_blue));
                topContainer.setVisibility(View.VISIBLE);
                actionMessageContainer.setVisibility(View.GONE);
                twoButtonContainer.setVisibility(View.GONE);
                fullWidthSaveButton.setVisibility(View.VISIBLE);

                titleText.setVisibility(View.VISIBLE);
                titleText.setText(getString(R.string.text_size_settings_welcome_preview_title));
                descriptionText.setVisibility(View.VISIBLE);
                descriptionText.setText(getString(R.string.text_size_settings_welcome_preview_description));

                // The activity is captured now so the delayed runnable uses this reference instead
                // of calling getActivity later.
                final Activity activity = getActivity();
                AppUtils.postDelayed(1000, new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.startAnimationWithVisibility(activity, pickerContainer, R.anim.fade_in_one_second, View.VISIBLE, null);
                        AppUtils.startAnimationWithVisibility(activity, previewContainer, R.anim.slide_up_one_second, View.VISIBLE, null);
                    }
                });
                applyBlueTheme();
            } else {
                applyCurrentTheme();

                // Normal flow: the spinner shows until refreshState hides it once both the delay
                // and the preview load have completed.
                progressBar.setVisibility(View.VISIBLE);

                delayElapsed = false;
                AppUtils.postDelayed(1000, new Runnable() {

                    @Override
                    public void run() {
                        delayElapsed = true;
                        refreshState();
                    }
                });

                previewLoaded = false;
                // Reports whether the book preview loaded; refreshState uses that to choose
                // between the error and picker layouts.
                previewRenderer.loadListener = new TextLayoutPreview.PreviewLoadListener() {

                    @Override
                    public void onLoaded(boolean loaded) {
                        bookLoaded = loaded;
                        previewLoaded = true;
                        refreshState();
                    }
                };
            }
        }
    }

    /**
     * Listener used as a callback after the new text size is applied.
     */
    public interface TextSizeListener {

        /**
         * Saves the newly selected size.
         */
        void saveTextSize(TextSetting setting, SaveResultCallback callback);

        /**
         * Callback called when the 'cancel' button is clicked.
         */
        void onCancel();

        /**
         * Callback called when the text size was successfully changed.
         */
        void onDone();
    }

    /**
     * A false success re-enables the buttons and keeps the screen open. A true isCachedSize picks
     * the animated exit over the immediate one.
     */
    public interface SaveResultCallback {

        void onSaveResult(boolean success, boolean isCachedSize);
    }
}
