/*
 * Slide-up panel that shows dictionary definitions above a dead zone that fades in and out with
 * it. The constructor inflates the layout and wires the close button and dead zone to hide(). It
 * also gives the touchable panel a PlayerControls helper that maps its calls onto the panel's Y,
 * the peek position, the scroll view's offset and scrolling flag, and the pressed flags of the
 * title and close views. show() slides the panel up and fades the dead zone in. hide() slides the
 * panel to the hidden position and fades the dead zone out, and only then makes the views
 * invisible. addDefinition, setFormattedText, showError and clearEntries fill or reset the entries
 * area.
 */
package com.amazon.klite.reader.dictionary;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazon.klite.R;
import com.amazon.klite.common.SVGPathImageView;

import java.util.List;

import android.support.v4.view.AccessibilityDelegateCompat;
import android.support.v4.content.ContextCompat;
import unnamed.CollectionUtils;
import unnamed.DictionaryInfo;
import unnamed.DictionarySense;
import unnamed.FontUtils;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import unnamed.PlayerControls;
import unnamed.SlideLayout;
import unnamed.StringUtils2;
import unnamed.ThemeHelper;
import unnamed.ViewUtils;

public class DictionaryView extends SlideLayout
{
    /**
     * Public because other classes write it; the dictionary picker click listener sets it to the
     * picked dictionary's title.
     */
    public TextView titleText;
    public SVGPathImageView dropdownArrow;
    public ViewGroup entriesContainer;
    public TextView errorMessage;
    public ProgressBar progressBar;
    /**
     * Told when a hide slide starts and when it completes; may be null, and every use checks for
     * that.
     */
    private SlideListener slideDownListener;
    /**
     * Its pressed flag is read and cleared through the touch helper to tell taps on the title from
     * drags.
     */
    public TouchEventListenerView titleContainer;
    private View headerDivider;
    private TouchEventListenerView closeButton;
    private DictionaryScrollView scrollView;
    private DictionaryTouchableView touchableView;
    private View deadZone;
    /**
     * True from the start of hide() until a hide animation ends; while it is set, further hide()
     * calls return early.
     */
    private boolean hiding = false;

    public DictionaryView(Context context)
    {
        this(context, null);
    }

    public DictionaryView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Views are inflated only in this constructor. The single-argument constructor delegates
        // here.
        inflate(context, R.layout.dictionary_view, this);

        touchableView = (DictionaryTouchableView) findViewById(R.id.dictionary_touchable_view);

        titleContainer = (TouchEventListenerView) findViewById(R.id.dictionary_title_container);
        titleText = (TextView) findViewById(R.id.dictionary_title_text_view);
        dropdownArrow = (SVGPathImageView) findViewById(R.id.dropdown_arrow);
        scrollView = (DictionaryScrollView) findViewById(R.id.dictionary_scroll_view);
        entriesContainer = (ViewGroup) findViewById(R.id.dictionary_entries_container);
        errorMessage = (TextView) findViewById(R.id.dictionary_error_message);
        progressBar = (ProgressBar) findViewById(R.id.dictionary_progress_bar);
        headerDivider = findViewById(R.id.header_divider);
        deadZone = findViewById(R.id.dead_zone);
        // Tapping the dead zone hides the panel, in the same way as the close button.
        deadZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        closeButton = (TouchEventListenerView) findViewById(R.id.dictionary_view_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        // accessibility
        ViewUtils.setAccessibilityDelegate(titleContainer, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Adds an action labeled with the switch-language string to the title's node, so
                // accessibility services can offer it.
                info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(16, getContext().getString(R.string.dictionary_view_switch_language)));
            }
        });

        // setVolume and getDuration write and read the panel's Y, and getVolume is the peek
        // position. getPosition is the scroll offset, while setMuted and isPlaying write and read
        // the scrolling flag. play hides the panel. isPaused and isCompleted report whether the
        // close button or the title is pressed, and stop clears the title's flag.
        touchableView.setViewTouchHelper(new PlayerControls() {
            @Override
            public void setVolume(float position) {
                touchableView.setY(position);
            }

            @Override
            public float getVolume() {
                return getPeekPosition();
            }

            @Override
            public float getDuration() {
                return touchableView.getY();
            }

            @Override
            public float getPosition() {
                return scrollView.getScrollY();
            }

            @Override
            public void fadeTo(float position, long duration) {
                // Decelerating animation of the panel's Y; ViewPropertyAnimator takes the duration
                // in milliseconds.
                touchableView.animate()
                        .y(position)
                        .setDuration(duration)
                        .setInterpolator(new DecelerateInterpolator(1))
                        .start();
            }

            @Override
            public void setMuted(boolean enabled) {
                scrollView.setScrollingEnabled(enabled);
            }

            @Override
            public void play() {
                hide();
            }

            @Override
            public boolean isPlaying() {
                return scrollView.scrollingEnabled;
            }

            @Override
            public boolean isPaused() {
                return closeButton.pressed;
            }

            @Override
            public boolean isCompleted() {
                return titleContainer.pressed;
            }

            @Override
            public void stop() {
                titleContainer.pressed = false;
            }
        });
        // Colors are applied here once and again in each show(), so a theme change between shows
        // takes effect.
        applyTheme();
    }

    /**
     * Each color resource is resolved against the current context. The spinner drawable is given
     * explicit square bounds of progress_spinner_size before it becomes the indeterminate
     * drawable.
     */
    private void applyColors(int backgroundRes, int textRes, int dividerRes, int overlayRes, int progressSpinnerRes) {
        deadZone.setBackgroundColor(ContextCompat.getColor(getContext(), overlayRes));
        touchableView.setBackgroundColor(ContextCompat.getColor(getContext(), backgroundRes));
        titleContainer.setBackgroundColor(ContextCompat.getColor(getContext(), backgroundRes));
        titleText.setTextColor(ContextCompat.getColor(getContext(), textRes));
        dropdownArrow.setColor(ContextCompat.getColor(getContext(), textRes));
        headerDivider.setBackgroundColor(ContextCompat.getColor(getContext(), dividerRes));
        scrollView.setBackgroundColor(ContextCompat.getColor(getContext(), backgroundRes));
        entriesContainer.setBackgroundColor(ContextCompat.getColor(getContext(), backgroundRes));
        errorMessage.setTextColor(ContextCompat.getColor(getContext(), textRes));

        Drawable spinner = ContextCompat.getDrawable(getContext(), progressSpinnerRes);
        int spinnerSize = Math.round(getResources().getDimension(R.dimen.progress_spinner_size));
        spinner.setBounds(0, 0, spinnerSize, spinnerSize);
        this.progressBar.setIndeterminateDrawable(spinner);
    }
    private void applyTheme() {
        if (ThemeHelper.isNightTheme(getContext())) {
            // The night theme pairs dark surfaces with the light overlay color, and the day theme
            // does the reverse.
            applyColors(R.color.primaryDark, R.color.textPrimaryDark, R.color.tertiaryDark, R.color.transparentOverlayBackgroundLight, R.drawable.progress_bar_spinner_dark);
        } else {
            applyColors(R.color.primaryLight, R.color.textPrimaryLight, R.color.tertiaryLight, R.color.transparentOverlayBackgroundDark, R.drawable.progress_bar_spinner);
        }
    }
    public final void hide()
    {
        // Ignore when already hidden or while a hide animation is running
        if (getVisibility() == View.INVISIBLE || hiding) return;
        hiding = true;

        // One duration drives both the panel slide and the dead-zone fade, and the listener
        // receives it before either animation starts.
        long duration = getDragDuration(touchableView);
        if (slideDownListener != null)
            slideDownListener.onSlideStart(duration);
        touchableView.animate()
                .y(getHiddenPosition())
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Either animation's end clears hiding. The views become invisible only
                        // here, after the slide has finished.
                        hiding = false;
                        if (slideDownListener != null) {
                            slideDownListener.onSlideComplete();
                        }
                        setVisibility(View.INVISIBLE);
                        touchableView.setVisibility(View.INVISIBLE);
                        // The view's animator keeps its listener for later animations, so it is
                        // removed here; otherwise a later fadeTo drag animation would run this
                        // handler and hide the view again.
                        touchableView.animate().setListener(null);
                    }
                }).start();
        deadZone.animate()
                .alpha(0)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        hiding = false;
                        deadZone.setVisibility(View.INVISIBLE);
                        // Removed for the same reason, because the fade-in in show() sets no
                        // listener of its own.
                        deadZone.animate().setListener(null);
                    }
                }).start();
    }

    public final void addDefinition(ViewGroup parent, DictionarySense sense, DictionaryInfo info)
    {
        // Inflated without a parent; its sections are filled first, and the view is added to the
        // given parent at the end.
        View entryView = inflate(getContext(), R.layout.definition_view, null);

        TextView definitionTextView = (TextView) entryView.findViewById(R.id.definition_text_view);
        setFormattedText(definitionTextView, sense.definition, info);

        List<String> examples = sense.examples;
        // The examples section is made visible only when the list is non-empty, and each example
        // becomes one bullet row with themed text.
        if(!CollectionUtils.isEmpty(examples))
        {
            ViewGroup examplesContainer = (ViewGroup) entryView.findViewById(R.id.examples_container);
            examplesContainer.setVisibility(View.VISIBLE);
            TextView examplesHeading = (TextView) entryView.findViewById(R.id.examples_heading);
            examplesHeading.setTextColor(getThemedTextColor());
            ViewGroup examplesItemsContainer = (ViewGroup) entryView.findViewById(R.id.example_items_container);
            for(String example : examples)
            {
                View exampleBulletView = inflate(getContext(), R.layout.dictionary_bullet_view, null);
                TextView exampleBullet = (TextView) exampleBulletView.findViewById(R.id.bullet);
                exampleBullet.setTextColor(getThemedTextColor());
                TextView exampleTextView = (TextView) exampleBulletView.findViewById(R.id.bullet_text);
                setFormattedText(exampleTextView, example, info);
                examplesItemsContainer.addView(exampleBulletView);
            }
        }

        List<String> subDefinitions = sense.subDefinitions;
        if(!CollectionUtils.isEmpty(subDefinitions))
        {
            ViewGroup subDefinitionsContainer = (ViewGroup) entryView.findViewById(R.id.sub_definitions_container);
            subDefinitionsContainer.setVisibility(View.VISIBLE);
            for(String subDefinition : subDefinitions)
            {
                // Blank sub-definitions are skipped, so a list of only blank strings leaves the
                // section visible but empty.
                if(StringUtils2.isBlank(subDefinition))
                    continue;
                // Created in code rather than inflated, so it keeps TextView defaults apart from
                // the color, text and font that setFormattedText applies.
                TextView subDefinitionTextView = new TextView(getContext());
                setFormattedText(subDefinitionTextView, subDefinition, info);
                subDefinitionsContainer.addView(subDefinitionTextView);
            }
        }

        parent.addView(entryView);
    }

    public final void setFormattedText(TextView textView, String text, DictionaryInfo info)
    {
        textView.setTextColor(getThemedTextColor());
        // Android N and later use the overload that takes flags, here 0; older versions only have
        // the single-argument form.
        textView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(text, 0) : Html.fromHtml(text));

        // The fallback font is chosen from the source locale if it has one, otherwise the target
        // locale, otherwise none. For example, if only localeTo has a fallback font, that font is
        // applied.
        String fallbackFontLocale = FontUtils.hasFallbackFont(getContext(), info.localeFrom) ? info.localeFrom :
                FontUtils.hasFallbackFont(getContext(), info.localeTo) ? info.localeTo :
                        null;
        if (fallbackFontLocale != null)
            FontUtils.applyFallbackFont(getContext(), fallbackFontLocale, textView);
    }

    public final void showError(String message, boolean isLanguageMismatch)
    {
        // On a language mismatch the title shows fallback text and the picker is disabled: the
        // arrow is hidden and the title's click listener is removed.
        if(isLanguageMismatch)
        {
            titleText.setText(R.string.dictionary_title_fallback);
            dropdownArrow.setVisibility(View.GONE);
            titleContainer.setOnClickListener(null);
        }

        // clearEntries hides errorMessage, so it must run before the message is made visible.
        clearEntries();
        errorMessage.setVisibility(View.VISIBLE);
        errorMessage.setText(message);
    }

    public final void show(boolean scrollingEnabled)
    {
        applyTheme();
        // With scrolling enabled the panel opens fully. Otherwise it stops at the peek position,
        // and content scrolling stays off until a drag expands the panel.
        scrollView.setScrollingEnabled(scrollingEnabled);
        setVisibility(View.VISIBLE);

        // The panel is reset to the hidden position, so each show slides up from there, even if a
        // previous animation stopped midway.
        touchableView.setY(getHiddenPosition());
        touchableView.setVisibility(View.VISIBLE);
        touchableView.animate()
                .translationY(scrollingEnabled ? 0 : getPeekPosition())
                .setDuration(getSlideUpDuration())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Accessibility focus moves to the title only once the slide-up has ended.
                        ViewUtils.sendAccessibilityFocus(titleContainer);
                    }
                })
                .start();

        // fade in the dead zone
        deadZone.setAlpha(0.0f);
        deadZone.setVisibility(View.VISIBLE);
        deadZone.animate()
                .alpha(1.0f)
                .setDuration(getSlideUpDuration())
                .start();
    }

    public void setSlideDownListener(SlideListener listener)
    {
        this.slideDownListener = listener;
    }

    public final void clearEntries()
    {
        // Removes old entries and hides the entries, error and spinner; callers then make visible
        // whichever of them they need.
        entriesContainer.removeAllViews();
        entriesContainer.setVisibility(View.GONE);
        errorMessage.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public float getPeekPosition() {
        // The peek position is 60% of the hidden position; for example, a hidden position of 1000
        // gives 600.
        return getHiddenPosition() * 0.6f;
    }
    /**
     * The color is looked up on each call, so newly added definitions follow the current day or
     * night theme.
     */
    public int getThemedTextColor()
    {
        int colorId;
        if(ThemeHelper.isNightTheme(getContext()))
            colorId = R.color.textPrimaryDark;
        else
            colorId = R.color.textPrimaryLight;

        return ContextCompat.getColor(getContext(), colorId);
    }
}
