/*
 * Reads three flags from the preference's XML attributes to decide whether its row shows no state
 * widget, a switch or a check box. It adds that widget to the row's widget frame when the view is
 * created. The stored state lives in toggleState and reaches the widget only in onBindView, so
 * setToggleState asks for a rebind after a change.
 */
package com.amazon.klite.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;

import unnamed.ResourceIds;

/**
 * Settings entry of the account page: a title, a description line under it, and, for toggle or
 * check box entries, a switch or check box showing the stored state. The state is changed only
 * through setToggleState; a tap goes to the entry's click listener, which decides (mostly after a
 * confirmation dialog) whether the state flips.
 */
public class KindleLiteIconPreference extends Preference {
    /** The entry opens something (another screen or a dialog); it shows no state widget. */
    private final boolean action;
    /** The entry shows its state with a switch. */
    private final boolean toggle;
    /** The entry shows its state with a check box. */
    private final boolean checkBox;
    private boolean toggleState;

    public KindleLiteIconPreference(Context context, AttributeSet attrs) {
        // Title and description are set only when their attribute is present, so whatever the
        // superclass read from the standard attributes stays in force otherwise.
        super(context, attrs);
        // Indexes follow the order of ResourceIds.Styleable.KindleLiteIconPreference.
        TypedArray array = context.obtainStyledAttributes(attrs,
                ResourceIds.Styleable.KindleLiteIconPreference, 0, 0);
        try {
            CharSequence title = array.getText(ResourceIds.Styleable.KindleLiteIconPreference_title);
            if (title != null) {
                setTitle(title);
            }
            CharSequence description = array.getText(ResourceIds.Styleable.KindleLiteIconPreference_description);
            if (description != null) {
                setSummary(description);
            }
            action = array.getBoolean(ResourceIds.Styleable.KindleLiteIconPreference_preferenceAction, false);
            toggle = array.getBoolean(ResourceIds.Styleable.KindleLiteIconPreference_preferenceToggle, false);
            checkBox = array.getBoolean(ResourceIds.Styleable.KindleLiteIconPreference_preferenceCheckBox, false);
        } finally {
            // The array is recycled in finally, so it is returned even when a read throws.
            array.recycle();
        }
    }

    /**
     * Sets the line shown under the title; null or empty hides it.
     */
    public void setDescription(String description) {
        setSummary(description);
    }

    /**
     * Sets the state shown by the switch or check box. Entries without one only keep the value.
     */
    public void setToggleState(boolean state) {
        // An unchanged state does not rebind the row; a change calls notifyChanged, which makes
        // the list bind the row again and so runs onBindView.
        if (toggleState == state) {
            return;
        }
        toggleState = state;
        notifyChanged();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        ViewGroup widgetFrame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
        // action wins over the other flags, and a switch wins over a check box when both are set;
        // the frame is made visible because the platform hides it for preferences without a widget
        // layout.
        if (widgetFrame != null && !action && (toggle || checkBox)) {
            CompoundButton stateView = toggle ? new Switch(getContext()) : new CheckBox(getContext());
            // The widget takes the standard check box id so that onBindView can find it, including
            // in a reused row.
            stateView.setId(android.R.id.checkbox);
            // The row takes the tap; the widget only shows the state.
            stateView.setClickable(false);
            stateView.setFocusable(false);
            widgetFrame.addView(stateView);
            widgetFrame.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // super.onBindView fills in the title and summary; the widget is then set to the stored
        // state, and rows without a widget find no view and skip this step.
        View stateView = view.findViewById(android.R.id.checkbox);
        if (stateView instanceof CompoundButton) {
            ((CompoundButton) stateView).setChecked(toggleState);
        }
    }
}
