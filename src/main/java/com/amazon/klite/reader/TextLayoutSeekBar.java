package com.amazon.klite.reader;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.amazon.klite.R;
import com.amazon.klite.settings.FontSettingsSeekBarIndicatorView;

import java.util.List;

import android.support.v4.content.ContextCompat;
import unnamed.ResourceIds;
import unnamed.TextSetting;

/**
 * Custom seek bar control for selecting between fonts. Each position change
 * is reported to the font change listener.
 */

public class TextLayoutSeekBar extends FrameLayout implements
		SeekBar.OnSeekBarChangeListener {

	/** Background behind the seek bar */
	private RelativeLayout seekBarBackground;
	/** Container for other elements */
	private RelativeLayout seekBarContainer;
	/** View drawing the tick marks and the previous selection */
	private FontSettingsSeekBarIndicatorView indicatorView;
	/** The seek bar control */
	private SeekBar seekBar;
	/** The list of fonts to select from */
	private List<TextSetting> fontsList;
	/** The listener to dispatch font change events to. */
	private FontChangeListener fontChangeListener;
	/** Background drawable for the seek bar */
	private Drawable backgroundDrawable;
	/** Drawable for the seek bar thumb */
	private Drawable thumbDrawable;
	/** The drawable to draw the tickmarks */
	private Drawable indicatorDrawable;
	/** The drawable to draw the previous selection */
	private Drawable previousSelectedDrawable;
	/** Padding of content area of the container */
	private int containerPadding;

	/**
	 * Receives the font at the seek bar's new position. It is called on every progress change,
	 * whether from the user or from code.
	 */
	public interface FontChangeListener {
		public void onFontSelected(TextSetting fontData);
	}

	/**
	 * Creates the view and reads in the drawable configurations from the XML
	 * settings.
	 */
	public TextLayoutSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Reads the styled attributes by index, so the index order must match the
		// TextLayoutSeekBar styleable declaration.
		TypedArray array = context.getTheme().obtainStyledAttributes(attrs,
				ResourceIds.Styleable.TextLayoutSeekBar, 0, 0);
		try {
			backgroundDrawable = array.getDrawable(0);
			indicatorDrawable = array.getDrawable(1);
			containerPadding = array.getDimensionPixelOffset(2, 0);
			previousSelectedDrawable = array.getDrawable(3);
			thumbDrawable = array.getDrawable(4);
		} finally {
			// A TypedArray must be recycled exactly once. The finally block makes that happen even
			// if reading an attribute throws.
			array.recycle();
		}

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = layoutInflater.inflate(R.layout.font_selector_seekbar, this,
				true);

		seekBarContainer = (RelativeLayout) v
				.findViewById(R.id.seekbar_container);
		seekBarBackground = (RelativeLayout) v
				.findViewById(R.id.seekbar_background);
		seekBar = (SeekBar) v.findViewById(R.id.seekbar);
		indicatorView = (FontSettingsSeekBarIndicatorView) v
				.findViewById(R.id.seekbar_indicator_view);

		// Left and right padding come from the styled attribute. It defaults to 0 when the
		// attribute is absent.
		seekBarContainer.setPadding(containerPadding, 0, containerPadding, 0);
		seekBarBackground.setBackgroundDrawable(backgroundDrawable);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Insets the background by half the thumb width on each side. At both extremes the thumb
		// centre then lines up with the background edge. For example, a 40 px thumb gives 20 px
		// margins.
		lp.leftMargin = Math.round(thumbDrawable.getIntrinsicWidth() / 2.0f);
		lp.rightMargin = Math.round(thumbDrawable.getIntrinsicWidth() / 2.0f);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		seekBarBackground.setLayoutParams(lp);
		
		// thumbDrawable must be set in the XML attributes. The margins above and the padding below
		// dereference it, and a missing thumb throws here.
		seekBar.setThumb(thumbDrawable);

		int padding = Math.round(thumbDrawable.getIntrinsicWidth() / 2.0f);
		// 8 dp of vertical padding converted to pixels. At density 2.0 this is 16 px.
		int px = Math.round(8 * getResources().getDisplayMetrics().density);
		// Horizontal padding of half the thumb width matches the background margins, so the track
		// ends and tick marks line up.
		seekBar.setPadding(padding, px, padding, px);
		seekBar.setOnSeekBarChangeListener(this);

		indicatorView.setIndicatorDrawable(indicatorDrawable);
		// The indicator view gets the same thumb drawable as the seek bar. It can then position
		// tick marks against the thumb's size.
		indicatorView.setCurrentThumbSelectorDrawable(thumbDrawable);
		indicatorView.setPreviousSelectedDrawable(previousSelectedDrawable);
	}

	/**
	 * Applies the drawables of a theme to the view
	 */
	private void applyTheme(int backgroundId, int thumbId, int previousId,
			int indicatorsId) {
		// Only the seek bar's thumb is replaced here. The indicator view keeps the thumb drawable
		// from the constructor.
		seekBarBackground.setBackgroundDrawable(getResources().getDrawable(
				backgroundId));
		seekBar.setThumb(ContextCompat.getDrawable(getContext(), thumbId));
		indicatorView.setIndicatorDrawable(getResources().getDrawable(
				indicatorsId));
		indicatorView.setPreviousSelectedDrawable(ContextCompat.getDrawable(
				getContext(), previousId));
		invalidate();
	}

	/**
	 * Seek bar callbacks; position changes are dispatched back to the
	 * listener.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (fontChangeListener == null) {
			return;
		}
		// progress is used as a list index. setFontsList must be called before any progress
		// change, or fontsList is null.
		fontChangeListener.onFontSelected(fontsList.get(progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/** Sets the listener for dispatching font change events to. */
	public void setFontChangeListener(FontChangeListener fontChangeListener) {
		this.fontChangeListener = fontChangeListener;
	}

	/**
	 * Sets the list of fonts the user has to select from. Font index position
	 * in list corresponds to the seek bar position that will trigger the change
	 */
	public void setFontsList(List<TextSetting> fontsDisplayList) {
		fontsList = fontsDisplayList;
		// The seek bar runs from 0 to size-1, one position per font. For example, 5 fonts give max
		// 4. An empty list gives max -1.
		seekBar.setMax(fontsList.size() - 1);
		indicatorView.setNumberOfIndicators(fontsList.size());
	}

	/** Updates the index position of the previously selected item. */
	public void setPreviousSelectorIndex(Integer previousSelectorIndex) {
		// null means no previous selection, and the seek bar keeps its current position.
		if (previousSelectorIndex == null) {
			return;
		}
		// This fires onProgressChanged, so a registered listener receives the font at this index.
		seekBar.setProgress(previousSelectorIndex);
		indicatorView.setPreviousSelectorIndex(previousSelectorIndex);
	}

	/** Sets the color and drawables based on the selected theme */
	public void setTheme(int activeThemeId) {

		int backgroundId = R.drawable.font_settings_seekbar_background_light, previousId = R.drawable.font_settings_seekbar_previous_selector_light, thumbId = R.drawable.font_settings_seekbar_thumb_selector_light, indicatorsId = R.drawable.font_settings_seekbar_indicator_marks_light;

		// Theme id 1 selects the dark drawables. Every other id falls back to the light set.
		if (activeThemeId == 1) {
			backgroundId = R.drawable.font_settings_seekbar_background_dark;
			previousId = R.drawable.font_settings_seekbar_previous_selector_dark;
			thumbId = R.drawable.font_settings_seekbar_thumb_selector_dark;
			indicatorsId = R.drawable.font_settings_seekbar_indicator_marks_dark;
		}

		applyTheme(backgroundId, thumbId, previousId, indicatorsId);
	}
}
