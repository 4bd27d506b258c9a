/*
 * A category item whose title is set through setTitle. The text is passed through
 * StringUtils2.normalize, then written into the child TextView with id buzz_category_item_text.
 * The layout must contain that child before setTitle is called.
 */
package com.amazon.klite.buzz;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.klite.R;

import unnamed.StringUtils2;

public class CategoryView extends RelativeLayout {
    /**
     * Not used by isEnabled, which reports the view's own enabled state.
     */
    private boolean enabled;

    public CategoryView(Context context) {
        super(context);
    }

    public CategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CategoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isEnabled() {
        return super.isEnabled();
    }

    public void setTitle(String title) {
        getTitleView().setText(StringUtils2.normalize(title));
    }

    private TextView getTitleView() {
        // Looked up with findViewById on each call rather than cached.
        return (TextView) findViewById(R.id.buzz_category_item_text);
    }
}
