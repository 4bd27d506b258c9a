/*
 * Shows one option row in the library sort and filter list. The constructor reads display mode,
 * title and count from XML attributes, inflates the row layout and shows the count in parentheses
 * or hides it. Mode 0 shows a toggle button and mode 1 shows a check image. Each setter updates
 * its view, then rebuilds the accessibility description from the title, the count if visible and a
 * checked or unchecked string.
 */
package com.amazon.klite.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.amazon.klite.R;

import unnamed.ResourceIds;

public class LibrarySortFilterOptionItemView extends FrameLayout {
    private String title;
    private Integer count;
    boolean checked;
    // 0 shows the toggle button, 1 shows the check mark image
    private int displayMode;

    private TextView titleView;
    private TextView countView;
    private ImageView checkImageView;
    private ToggleButton toggleButton;

    public LibrarySortFilterOptionItemView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedArray a = context.getTheme().obtainStyledAttributes(attributeSet, ResourceIds.Styleable.LibrarySortFilterOptionItemView, 0, 0);
        try {
            // Attributes are read by styleable index; a missing mode or count defaults to -1,
            // which hides both indicators or the count view respectively.
            displayMode = a.getInteger(2, -1);
            title = a.getString(1);
            count = a.getInteger(0, -1);
        } finally {
            a.recycle();
        }
        inflate(getContext(), R.layout.library_sort_filter_option_item, this);

        titleView = findViewById(R.id.library_sort_filter_option_title_text_view);
        countView = findViewById(R.id.library_sort_filter_option_count_text_view);
        checkImageView = findViewById(R.id.library_sort_filter_option_check_image_view);
        toggleButton = findViewById(R.id.library_sort_filter_option_toggle_button);

        titleView.setText(title);

        if (count == -1) {
            countView.setVisibility(View.GONE);
        } else {
            countView.setVisibility(View.VISIBLE);
            countView.setText("(" + count + ")");
        }

        toggleButton.setVisibility(displayMode == 0 ? VISIBLE : INVISIBLE);
        // In mode 1 the check image starts visible whatever checked is, until setChecked sets its
        // visibility.
        checkImageView.setVisibility(displayMode == 1 ? VISIBLE : INVISIBLE);
    }

    private void updateContentDescription() {
        // Parts are joined without separators; for example title "Novels", count 3 and checked
        // give "Novels(3)" followed by the checked string.
        StringBuilder contentDescriptionBuilder = new StringBuilder(titleView.getText());
        if (countView.getVisibility() == VISIBLE) {
            contentDescriptionBuilder.append(countView.getText());
        }
        contentDescriptionBuilder.append(getContext().getString(checked ? R.string.library_sort_filter_checked : R.string.library_sort_filter_unchecked));
        setContentDescription(contentDescriptionBuilder.toString());
    }

    public void setChecked(boolean z) {
        this.checked = z;
        if (this.displayMode == 0) {
            this.toggleButton.setChecked(this.checked);
        }
        if (this.displayMode == 1) {
            this.checkImageView.setVisibility(this.checked ? VISIBLE : INVISIBLE);
        }
        updateContentDescription();
        invalidate();
    }

    /**
     * The count view is made visible even if the constructor hid it for a missing count.
     */
    public void setCount(int n) {
        countView.setVisibility(VISIBLE);
        countView.setText("(" + n + ")");
        updateContentDescription();
        invalidate();
    }

    public void setTitle(String str) {
        titleView.setText(str);
        updateContentDescription();
        invalidate();
    }
}
