/*
 * Inflates the hero slide layout into this RelativeLayout and exposes its child views as public
 * fields for the home screen to fill. The views are looked up in onFinishInflate. After XML
 * inflation the framework calls it; the code-only constructor calls it itself. Click listeners set
 * on the widget are routed to the read-now button and the cover instead of the widget itself.
 */
package com.amazon.klite.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.klite.R;

import unnamed.BookState;

/**
 * Widget that shows the hero slide on the home screen
 */
public class HeroWidget extends RelativeLayout {

    public BookState book;
    public View coverPlaceholder;
    public ImageView cover;
    public TextView title;
    public TextView author;
    public TextView progressIndicator;
    public LinearLayout statusBadgeLayout;
    public TextView newStatusIndicator;
    public TextView sampleStatusIndicator;
    private TextView readNowButton;

    /**
     * Used for XML inflation. The child-view fields stay null until the framework calls
     * onFinishInflate after this constructor returns.
     */
    public HeroWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public HeroWidget(Context context) {
        super(context);
        inflateLayout(context);
        // No XML inflation follows when created in code, so look up the child views here.
        onFinishInflate();
    }

    /**
     * Passing this as the root attaches the inflated views directly as children of the widget.
     */
    private void inflateLayout(Context context) {
        LayoutInflater layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.hero_widget, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        coverPlaceholder = findViewById(R.id.heroWidgetCoverPlaceholder);
        cover = findViewById(R.id.heroWidgetCover);
        title = findViewById(R.id.heroWidgetTitle);
        author = findViewById(R.id.heroWidgetAuthor);
        progressIndicator = findViewById(R.id.heroWidgetProgressIndicator);
        statusBadgeLayout = findViewById(R.id.heroWidgetStatusBadgeLayout);
        newStatusIndicator = findViewById(R.id.heroWidgetNewStatusIndicator);
        sampleStatusIndicator = findViewById(R.id.heroWidgetSampleStatusIndicator);
        readNowButton = findViewById(R.id.heroWidgetReadNowButton);
    }

    /**
     * super is not called, so the widget itself gets no listener, and both targets share one
     * listener. Calling this before onFinishInflate would hit null fields.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        readNowButton.setOnClickListener(l);
        cover.setOnClickListener(l);
    }
}
